/*
 * Tests TextEngine's line breaking, alignment flags, language packs, character encoding,
 * bottom-anchored wrapping and font loading, plus ChunkedResourceReader's reopening, on the
 * running emulator. The helpers drawn, inked and boxed paint onto a white off-screen image and
 * read its pixels back, so results are compared as ink rather than through TextEngine's fields.
 * Two tests write files into target/test-classes under the names of real resources, and delete
 * them in finally blocks so the tests after them get the usual files again.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.util.function.Consumer;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class TextTest {
    /**
     * The emulator and TextEngine keep static state between tests, so each test first returns to
     * option 0, the first language, and to font 0.
     */
    @Before
    public void start() throws Exception {
        Phone.start(360, 640);
        StreamOpener.confirmOption(0);
        TextEngine.selectFont(0);
    }

    /**
     * The pixels that draw leaves on a white image 360 wide and height high.
     */
    private static int[] drawn(int height, Consumer<Graphics> draw) {
        // The white fill lets callers count any non-white pixel as ink; setFrame(0) runs before
        // each draw so every draw starts from the same frame.
        Image image = Image.createImage(360, height);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 360, height);
        TextEngine.setFrame(0);
        draw.accept(graphics);
        int[] pixels = new int[360 * height];
        image.getRGB(pixels, 0, 360, 0, 0, 360, height);
        return pixels;
    }

    /**
     * The x range of the pixels that a draw call leaves on a white image.
     */
    private static int[] inked(String text, int x, int flags) {
        int[] pixels = drawn(60, graphics -> TextEngine.drawString(graphics, text, x, 30, flags));
        // An empty range, minimum 360 and maximum -1; a draw that leaves no ink returns it
        // unchanged.
        int[] range = {360, -1};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                // i % 360 is the pixel's column, since each row of the image is 360 pixels wide.
                range[0] = Math.min(range[0], i % 360);
                range[1] = Math.max(range[1], i % 360);
            }
        }
        return range;
    }

    @Test
    public void linesBreakAtNewlinesAndAtTheWidth() {
        assertEquals(2, TextEngine.countLinesById(1, 340));
        // Id 201 is in pack 1, so the pack is loaded before it is counted; halving the width from
        // 340 to 170 must add lines.
        TextEngine.loadPack(1);
        int wide = TextEngine.countLinesById(201, 340);
        int narrow = TextEngine.countLinesById(201, 170);
        assertTrue(narrow > wide);
        short[] word = TextEngine.encodeText("Unbreakablewordlongerthanthewidth");
        // The word has no break point and is wider than 60 pixels, yet it must still count as at
        // least one line, not zero.
        assertTrue(TextEngine.countLines(word, 60) >= 1);
    }

    @Test
    public void alignmentFlagsPlaceTheTextAroundX() {
        // Flags 0, 1 and 8 anchor the text's left edge, centre and right edge at x; each check
        // allows a few pixels for blank columns at the sides of a glyph's cell.
        int width = TextEngine.measureText("Menu");
        int[] left = inked("Menu", 100, 0);
        int[] centred = inked("Menu", 180, 1);
        int[] right = inked("Menu", 300, 8);
        assertTrue(left[0] >= 100 && left[0] < 104);
        // Centred text passes when the midpoint of its inked columns is within 3 pixels of 180.
        assertTrue(Math.abs((centred[0] + centred[1]) / 2 - 180) <= 3);
        assertTrue(right[1] <= 300 && right[1] > 300 - 6);
        // Right-aligned ink may span no more than the width measureText reports.
        assertTrue(right[1] - right[0] <= width);
    }

    /**
     * About's string carries the game's name and the version segment read from the JAD.
     */
    @Test
    public void theAboutTextSplicesItsSegments() {
        TextEngine.loadPack(1);
        // getExpandedString gives the codes with the referenced segments spliced in; decodeText
        // turns them into a Java string so indexOf can search it.
        String about = TextEngine.decodeText(TextEngine.getExpandedString(200));
        assertTrue(about, about.indexOf("Fist Duel") >= 0);
        assertTrue(about, about.indexOf("1.0.0, 1") >= 0);
        // Unloading pack 1 keeps it from staying loaded into the tests that follow.
        TextEngine.unloadPack(1);
    }

    @Test
    public void choosingALanguageSwitchesEveryString() {
        // Option 1 switches to the German strings; id 9, the game's name, reads the same in both
        // languages.
        StreamOpener.confirmOption(1);
        assertEquals("Spielen", TextEngine.getTextById(20));
        assertEquals("Fist Duel", TextEngine.getTextById(9));
        StreamOpener.confirmOption(0);
        assertEquals("Play", TextEngine.getTextById(20));
    }

    @Test
    public void aCharacterMissingFromTheTableGivesNoCodes() {
        // é is not in the character table, so encodeText gives null rather than a partial array,
        // while text of plain letters still measures wider than zero.
        assertNull(TextEngine.encodeText("caf\u00e9"));
        assertTrue(TextEngine.measureText("cafe") > 0);
    }

    /**
     * The pixels of text drawn wrapped into a box as wide as the image and height high.
     */
    private static int[] boxed(String text, int height, int flags) {
        return drawn(height, graphics -> TextEngine.drawWrappedLines(graphics, TextEngine.encodeText(text), 0, 0, 360,
                height, flags));
    }

    @Test
    public void bottomAnchoredTextTooTallForItsBoxShowsItsLastLines() {
        // The box holds exactly two lines; with flag 32 the four-line text must draw pixel for
        // pixel like "Three\nFour" drawn with flag 0, so the lines that overflow are dropped from
        // the top.
        int height = 2 * TextEngine.cellHeight;
        assertArrayEquals(boxed("Three\nFour", height, 0), boxed("One\nTwo\nThree\nFour", height, 32));
    }

    /**
     * Font 1 is given one composed glyph, which takes the extended header; font 0, plain, is
     * loaded after it.
     */
    @Test
    public void aPlainFontLoadsAfterOneWithComposedGlyphs() throws Exception {
        // /fn2 is a chunk file with a single entry, so its first int is that entry's length and
        // the entry is the font's metrics.
        DataInputStream in = new DataInputStream(TextTest.class.getResourceAsStream("/fn2"));
        byte[] plain = new byte[in.readInt()];
        in.readFully(plain);
        in.close();
        // Written under the same name into the test classpath, so the next load of font 1 reads
        // this copy.
        File shadow = new File("target/test-classes/fn2");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(shadow));
        // The new length adds 18 bytes: 3 for the marker, 2 for the inserted short and 13 for the
        // glyph record appended at the end.
        out.writeInt(plain.length + 18);
        out.writeBytes("FAC");
        // The first six header bytes are kept, a count of 1 goes in after them, then the rest of
        // the original metrics follow unchanged.
        out.write(plain, 0, 6);
        out.writeShort(1);
        out.write(plain, 6, plain.length - 6);
        out.write(new byte[] {0, 2, 10, 10, 12, 0, 3, 0, 0, 0, 4, 5, 0});
        out.close();
        // Measured with the usual fonts, before the reload, to compare against afterwards.
        int width = TextEngine.measureText("Menu");
        try {
            // Font 1 is loaded before font 0 so that any state its extended header leaves behind
            // would change font 0's measurement of "Menu".
            TextEngine.resetFontState();
            TextEngine.loadFont(1);
            TextEngine.loadFont(0);
            TextEngine.selectFont(0);
            assertEquals(width, TextEngine.measureText("Menu"));
        } finally {
            // The copy is deleted and both fonts are loaded again in their usual order, so later
            // tests measure with the unmodified fonts.
            shadow.delete();
            TextEngine.resetFontState();
            TextEngine.loadFont(0);
            TextEngine.loadFont(1);
        }
    }

    /**
     * A chunk file that could not be opened is opened again on the next read, and an entry lying
     * beyond what the stream holds buffered is read from its own offset.
     */
    @Test
    public void chunkEntriesAreReadWholeFromTheirOffsets() throws Exception {
        File file = new File("target/test-classes/chunk0");
        ChunkedResourceReader.init("chunk", new int[] {0, 2});
        // chunk0 does not exist yet, so this first read fails and returns null.
        assertNull(ChunkedResourceReader.readEntry(1));
        byte[] far = {1, 2, 3};
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The layout the resource tool writes: the length of each entry (10000, then 3) and then
        // their bytes, so entry 1 begins 10000 bytes into the data.
        out.writeInt(10000);
        out.writeInt(far.length);
        out.write(new byte[10000]);
        out.write(far);
        out.close();
        try {
            assertArrayEquals(far, ChunkedResourceReader.readEntry(1));
        } finally {
            // Runs even when the assertion fails, so the reader is released and the file deleted
            // before other tests read chunks.
            ChunkedResourceReader.release();
            file.delete();
        }
    }
}
