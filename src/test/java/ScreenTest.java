/*
 * Checks, by reflection on SoftKeyMenu's private static touch list, that the touch areas for the
 * main menu and for the fight HUD land on the screen in portrait, in landscape and at a shorter
 * height. areas() copies out only the first itemCount entries, and assertInside tests the centre
 * of each one. Phone.start with a new size only resizes the one shared canvas, so game state
 * carries over from step to step and from other tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import org.junit.Test;

public class ScreenTest {
    /**
     * get(null) works only because both fields are static; the copy is cut to itemCount, so
     * entries past the count are never checked.
     */
    private static TouchArea[] areas() throws Exception {
        Field items = SoftKeyMenu.class.getDeclaredField("touchItems");
        Field count = SoftKeyMenu.class.getDeclaredField("itemCount");
        items.setAccessible(true);
        count.setAccessible(true);
        TouchArea[] all = (TouchArea[]) items.get(null);
        TouchArea[] used = new TouchArea[count.getInt(null)];
        System.arraycopy(all, 0, used, 0, used.length);
        return used;
    }

    /**
     * Only the centre point is tested, so an area that sticks partly off an edge still passes.
     */
    private static void assertInside(TouchArea area) {
        int x = area.x + area.width / 2;
        int y = area.y + area.height / 2;
        assertTrue("area " + area.id + " on the screen", x >= 0 && y >= 0 && x < StreamOpener.screenWidth
                && y < StreamOpener.screenHeight);
    }

    /**
     * After a turn of the phone the main menu's areas stay on the screen, and a tap on each entry's
     * area focuses that entry.
     */
    @Test
    public void theMenuFollowsATurn() throws Exception {
        // Portrait first, then the same screen turned; each start call only passes the new size to
        // the running canvas.
        int[][] sizes = {{360, 640}, {640, 360}};
        for (int s = 0; s < sizes.length; s++) {
            Phone.start(sizes[s][0], sizes[s][1]);
            // The tick after the state change lets the menu act on the new state and size before
            // its areas are read.
            StreamOpener.dispatchState(0);
            Phone.ticks(1);
            assertEquals(sizes[s][0], StreamOpener.screenWidth);
            TouchArea[] areas = areas();
            for (int i = 0; i < areas.length; i++) {
                assertInside(areas[i]);
                // Only areas with a positive id are tapped, and that id must then equal
                // focusedItem; areas with id 0 or below are only checked for position.
                if (areas[i].id > 0) {
                    Phone.tap(areas[i].x + areas[i].width / 2, areas[i].y + areas[i].height / 2);
                    assertEquals(areas[i].id, StreamOpener.focusedItem);
                }
            }
        }
    }

    /**
     * The fight's pad, buttons and soft keys follow the screen; a shorter screen than the full one
     * moves the soft keys above the pad.
     */
    @Test
    public void theHudFollowsTheScreen() throws Exception {
        Phone.start(360, 640);
        Phone.fight(StreamOpener.ARCADE);
        // The sizes are applied one after another during a single fight; the last, 360x560, is
        // shorter than the 640 the fight started at.
        int[][] sizes = {{640, 360}, {360, 640}, {360, 560}};
        for (int s = 0; s < sizes.length; s++) {
            Phone.start(sizes[s][0], sizes[s][1]);
            Phone.ticks(1);
            // The resize leaves the game in state 50, the menu state, and the soft key with code
            // -7 brings it back to state 60, the fight.
            assertEquals(50, StreamOpener.gameState);
            Phone.key(-7);
            assertEquals(60, StreamOpener.gameState);
            Phone.ticks(1);
            TouchArea[] areas = areas();
            // The fight HUD has eleven areas; entry 9 is the soft key whose bottom edge is
            // measured below.
            assertEquals(11, areas.length);
            for (int i = 0; i < areas.length; i++) {
                assertInside(areas[i]);
            }
            int pad = StreamOpener.hudSprite.getFrameHeight(0);
            int softBottom = areas[9].y + areas[9].height;
            // Example: at 360x560 the soft keys must end pad pixels above 560, pad being the
            // height of frame 0 of the HUD sprite; at 640x360 and 360x640 they end on the screen's
            // bottom edge.
            assertEquals(s == 2 ? 560 - pad : sizes[s][1], softBottom);
        }
        // The 560 resize does not lower fullHeight, which stays at 640.
        assertEquals(640, StreamOpener.fullHeight);
    }
}
