import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class TextTest {
    @Before
    public void start() throws Exception {
        Phone.start(360, 640);
        StreamOpener.confirmOption(0);
        TextEngine.selectFont(0);
    }

    /**
     * The x range of the pixels that a draw call leaves on a white image.
     */
    private static int[] inked(String text, int x, int flags) {
        Image image = Image.createImage(360, 60);
        Graphics graphics = image.getGraphics();
        graphics.setColor(0xFFFFFF);
        graphics.fillRect(0, 0, 360, 60);
        TextEngine.setFrame(0);
        TextEngine.drawString(graphics, text, x, 30, flags);
        int[] pixels = new int[360 * 60];
        image.getRGB(pixels, 0, 360, 0, 0, 360, 60);
        int[] range = {360, -1};
        for (int i = 0; i < pixels.length; i++) {
            if ((pixels[i] & 0xFFFFFF) != 0xFFFFFF) {
                range[0] = Math.min(range[0], i % 360);
                range[1] = Math.max(range[1], i % 360);
            }
        }
        return range;
    }

    @Test
    public void linesBreakAtNewlinesAndAtTheWidth() {
        assertEquals(2, TextEngine.countLinesById(1, 340));
        TextEngine.loadPack(1);
        int wide = TextEngine.countLinesById(201, 340);
        int narrow = TextEngine.countLinesById(201, 170);
        assertTrue(narrow > wide);
        short[] word = TextEngine.encodeText("Unbreakablewordlongerthanthewidth");
        assertTrue(TextEngine.countLines(word, 60) >= 1);
    }

    @Test
    public void alignmentFlagsPlaceTheTextAroundX() {
        int width = TextEngine.measureText("Menu");
        int[] left = inked("Menu", 100, 0);
        int[] centred = inked("Menu", 180, 1);
        int[] right = inked("Menu", 300, 8);
        assertTrue(left[0] >= 100 && left[0] < 104);
        assertTrue(Math.abs((centred[0] + centred[1]) / 2 - 180) <= 3);
        assertTrue(right[1] <= 300 && right[1] > 300 - 6);
        assertTrue(right[1] - right[0] <= width);
    }

    /**
     * About's string carries the game's name and the version segment read from the JAD.
     */
    @Test
    public void theAboutTextSplicesItsSegments() {
        TextEngine.loadPack(1);
        String about = TextEngine.decodeText(TextEngine.getExpandedString(200));
        assertTrue(about, about.indexOf("Fist Duel") >= 0);
        assertTrue(about, about.indexOf("1.0.0, 1") >= 0);
        TextEngine.unloadPack(1);
    }

    @Test
    public void choosingALanguageSwitchesEveryString() {
        StreamOpener.confirmOption(1);
        assertEquals("Spielen", TextEngine.getTextById(20));
        assertEquals("Fist Duel", TextEngine.getTextById(9));
        StreamOpener.confirmOption(0);
        assertEquals("Play", TextEngine.getTextById(20));
    }

    @Test
    public void aCharacterMissingFromTheTableGivesNoCodes() {
        assertNull(TextEngine.encodeText("caf\u00e9"));
        assertTrue(TextEngine.measureText("cafe") > 0);
    }
}
