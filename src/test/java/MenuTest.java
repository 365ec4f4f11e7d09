/*
 * Opens menu sections on screens of several sizes and checks focus, scrolling, dialogs and back
 * navigation after key presses and taps. open restarts the phone at the given size, switches to
 * the section and runs one tick before any test reads layout fields such as itemsTop or
 * lineHeight. Keys -6 and -7 act as the two soft keys.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class MenuTest {
    /**
     * The middle of row i of a full-screen list, as SoftKeyMenu lays it out.
     */
    private static int row(int i) {
        int arrow = StreamOpener.arrowSprite.getFrameHeight(0);
        // Rows are 60 high and +30 picks a row's middle; the list top is shifted down by how far
        // the arrow frame's height differs from 60 and up by half the gap between 60 and
        // lineHeight. For row 1 this gives itemsTop + |60 - arrow| - (60 - lineHeight) / 2 + 90.
        return StreamOpener.itemsTop + Math.abs(60 - arrow) - (60 - StreamOpener.lineHeight) / 2 + 60 * i + 30;
    }

    private static void open(int width, int height, int section) throws Exception {
        Phone.start(width, height);
        StreamOpener.dispatchState(section);
        Phone.ticks(1);
    }

    @Test
    public void aTapFocusesAndASecondTapConfirmsAfterTheBlink() throws Exception {
        open(360, 640, 0);
        Phone.tap(180, row(1));
        assertEquals(1, StreamOpener.focusedItem);
        Phone.tap(180, row(1));
        assertTrue(SoftKeyMenu.actionPending);
        // Right after the second tap the action is only pending and the section is still 0; it
        // switches to 3 only after twelve ticks of blinking.
        assertEquals(0, StreamOpener.currentSection);
        Phone.ticks(12);
        assertEquals(3, StreamOpener.currentSection);
    }

    @Test
    public void aLongListScrollsAndLockedEntriesStayHidden() throws Exception {
        open(640, 360, 0);
        assertEquals(3, StreamOpener.visibleItems);
        for (int i = 0; i < 5; i++) {
            Phone.key(Canvas.KEY_NUM8);
        }
        // Only three rows fit on the 640 by 360 screen, so moving focus to item 5 scrolls to 3 and
        // leaves the focused item on the last visible row (5 - 3 + 1 = 3).
        assertEquals(5, StreamOpener.focusedItem);
        assertEquals(3, StreamOpener.scrollIndex);
        StreamOpener.dispatchState(2);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM8);
        // Section 2 has locked entries hidden, so two presses down stop at item 1, and a tap where
        // a third row would be leaves the focus on 1.
        assertEquals(1, StreamOpener.focusedItem);
        assertFalse(StreamOpener.allItemsUnlocked);
        Phone.tap(320, row(2));
        assertEquals(1, StreamOpener.focusedItem);
    }

    @Test
    public void helpPagesScrollByKeysAndByHoldingTheDragBand() throws Exception {
        open(240, 320, 0);
        StreamOpener.runCommand(StreamOpener.HELP);
        assertTrue(StreamOpener.lineCount > StreamOpener.visibleLines);
        Phone.key(Canvas.KEY_NUM8);
        assertEquals(1, StreamOpener.textScroll);
        // Holding a point 20 pixels below the middle of the text area for two ticks scrolls one
        // more line, from 1 to 2.
        Phone.canvas.pointerPressed(120, StreamOpener.textTop + StreamOpener.visibleLines * TextEngine.cellHeight / 2 + 20);
        Phone.ticks(2);
        Phone.canvas.pointerReleased(0, 0);
        assertEquals(2, StreamOpener.textScroll);
        Phone.key(-6);
        assertEquals(202, StreamOpener.textId);
        assertEquals(0, StreamOpener.textScroll);
        Phone.key(-6);
        Phone.key(-6);
        assertEquals(201, StreamOpener.textId);
        Phone.key(-7);
        assertEquals(0, StreamOpener.currentSection);
    }

    @Test
    public void theExitQuestionReturnsOnNo() throws Exception {
        open(360, 640, 0);
        Phone.tap(340, 620);
        assertEquals(3, StreamOpener.getMenuType(StreamOpener.menuId));
        assertEquals(5, StreamOpener.currentSection);
        int[] column = new int[640];
        Phone.paint().getRGB(column, 0, 1, 6, 0, 1, 640);
        int top = 320;
        int bottom = 320;
        // Walks up and then down column 6 from row 320 while the pixel is the box colour 0x202020,
        // so the box must cover row 320 and end before either screen edge.
        while ((column[top - 1] & 0xFFFFFF) == 0x202020) {
            top--;
        }
        while ((column[bottom + 1] & 0xFFFFFF) == 0x202020) {
            bottom++;
        }
        assertEquals("the box holds the question's lines", TextEngine.countLinesById(10, 350) * TextEngine.cellHeight + 9,
                bottom - top + 1);
        Phone.tap(340, 620);
        assertEquals(0, StreamOpener.currentSection);
    }

    @Test
    public void theSoundDialogTogglesAndSetsTheVolume() throws Exception {
        open(360, 640, 3);
        StreamOpener.runCommand(StreamOpener.SOUND);
        assertEquals(5, StreamOpener.getMenuType(StreamOpener.menuId));
        int firstRow = StreamOpener.titleSprite.getFrameHeight(3) + StreamOpener.titleSprite.getFrameHeight(1)
                + StreamOpener.lineHeight;
        Phone.tap(180, firstRow + 10);
        assertEquals(1, StreamOpener.toggleState);
        assertFalse(StreamOpener.soundOn);
        Phone.tap(360 / 8, StreamOpener.sliderY - 20);
        assertEquals(9, StreamOpener.volume);
        Phone.tap(180, firstRow - 10);
        assertTrue(StreamOpener.soundOn);
        Phone.key(-6);
        assertEquals(3, StreamOpener.currentSection);
    }

    /**
     * The About popup opens over the main menu, and a tap on the top-left corner of a submenu goes
     * back.
     */
    @Test
    public void aboutIsAPopupAndTheCornerGoesBack() throws Exception {
        open(360, 640, 0);
        StreamOpener.runCommand(StreamOpener.ABOUT);
        assertEquals(33, StreamOpener.menuId);
        assertEquals(8, StreamOpener.getMenuType(StreamOpener.menuId));
        Phone.key(-7);
        assertEquals(0, StreamOpener.menuId);
        StreamOpener.dispatchState(3);
        Phone.tap(10, 10);
        assertEquals(0, StreamOpener.currentSection);
        assertEquals(0, StreamOpener.cornerTouchFlags);
    }
}
