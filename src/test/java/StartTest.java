import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class StartTest {
    /**
     * The first start offers the languages, then the start screen, and any key leads to the main
     * menu, drawn with its entries.
     */
    @Test
    public void startsAndReachesTheMainMenu() throws Exception {
        Phone.start(360, 640);
        assertEquals(50, StreamOpener.gameState);
        assertEquals(9, StreamOpener.menuId);
        Phone.key(-6);
        assertEquals(40, StreamOpener.gameState);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(50, StreamOpener.gameState);
        assertEquals(0, StreamOpener.menuId);
        assertEquals("Play", TextEngine.getTextById(StreamOpener.menuItems[StreamOpener.focusedItem]));
        int[] pixels = new int[360 * 500];
        Phone.paint().getRGB(pixels, 0, 360, 0, 60, 360, 500);
        int yellow = 0;
        for (int i = 0; i < pixels.length; i++) {
            yellow += (pixels[i] & 0xFFFFFF) == 0xFFD040 ? 1 : 0;
        }
        assertTrue("the focused entry is drawn in yellow", yellow > 20);
    }
}
