/*
 * Plays the survival, practice and group modes through Phone and checks the counters, picker
 * settings and fighter states that StreamOpener exposes. Fights end with Phone.knockOut, and every
 * wait is capped at a tick count. same compares an 80 by 40 region of two paints around one
 * fighter to tell whether that fighter blinks.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import org.junit.Before;
import org.junit.Test;

public class ModesTest {
    @Before
    public void start() throws Exception {
        Phone.start(360, 640);
    }

    /**
     * A won survival fight counts one win, and the next fight keeps the count.
     */
    @Test
    public void survivalCountsItsWins() {
        Phone.fight(StreamOpener.SURVIVAL);
        Phone.knockOut(StreamOpener.bossActor);
        // The game reaches state 70 within 200 ticks of the knockout; the win count is checked
        // there and again once the next fight reaches state 60.
        Phone.until(200, () -> StreamOpener.gameState == 70);
        assertEquals(70, StreamOpener.gameState);
        assertEquals(1, StreamOpener.survivalWins);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(39, StreamOpener.menuId);
        assertEquals(53, StreamOpener.menuItems[StreamOpener.focusedItem]);
        Phone.key(-6);
        assertEquals(20, StreamOpener.gameState);
        Phone.ticks(20);
        assertEquals(60, StreamOpener.gameState);
        assertEquals(1, StreamOpener.survivalWins);
    }

    /**
     * The picker sets the dummy to crouch and to guard always; the dummy then does so.
     */
    @Test
    public void theDummyFollowsThePicker() {
        StreamOpener.runCommand(StreamOpener.PRACTICE);
        Phone.key(-6);
        Phone.key(-6);
        assertEquals(6, StreamOpener.getMenuType(StreamOpener.menuId));
        // In the picker, the keys 6, 8, 6, 6 leave dummyAction at 1 and guardSetting at 2, the
        // crouch and the always-guard.
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM8);
        Phone.key(Canvas.KEY_NUM6);
        Phone.key(Canvas.KEY_NUM6);
        assertEquals(1, StreamOpener.dummyAction);
        assertEquals(2, StreamOpener.guardSetting);
        Phone.key(-7);
        Phone.untilFight();
        Actor dummy = StreamOpener.bossActor;
        assertTrue(dummy.practiceDummy);
        Phone.face(dummy, 50);
        Phone.ticks(22);
        assertEquals(5, dummy.state);
        // With dummyAction cleared but guardSetting still 2, the dummy blocks the jab at state 16
        // and keeps full health.
        StreamOpener.dummyAction = 0;
        Phone.ticks(2);
        Phone.key(Canvas.KEY_NUM5);
        Phone.until(6, () -> dummy.state == 16);
        assertEquals(16, dummy.state);
        assertEquals(100, dummy.health);
    }

    /**
     * In the group battle every opponent turns to the leader, and one that is down and out blinks.
     */
    @Test
    public void theGroupTargetsTheLeaderAndADefeatedOneBlinks() {
        Phone.fight(StreamOpener.GROUP);
        assertEquals(4, StreamOpener.actors.length);
        assertTrue(StreamOpener.leader == StreamOpener.playerActor);
        Actor down = StreamOpener.actors[1];
        Phone.knockOut(down);
        Phone.until(60, () -> down.state == 20);
        Phone.ticks(20);
        assertEquals(20, down.state);
        assertEquals(150, StreamOpener.fightPhase);
        for (int i = 2; i < 4; i++) {
            // Positions hold pixels shifted left by 8, so this puts each remaining opponent 100
            // pixels left of the player; each is expected to face 1 two ticks later.
            StreamOpener.actors[i].position[0] = StreamOpener.playerActor.position[0] - (100 << 8);
        }
        Phone.ticks(2);
        for (int i = 2; i < 4; i++) {
            assertEquals(1, StreamOpener.actors[i].facing);
        }
        assertFalse(same(Phone.paint(), Phone.paint(), down));
    }

    private static boolean same(Image first, Image second, Actor actor) {
        // The region starts 40 pixels left of and above the fighter's screen point, which is its
        // position in pixels less the camera, and it must lie inside the image for getRGB to read
        // it.
        int x = (actor.position[0] >> 8) - StreamOpener.cameraX - 40;
        int y = (actor.position[1] >> 8) - StreamOpener.cameraY - 40;
        int[] a = new int[80 * 40];
        int[] b = new int[80 * 40];
        first.getRGB(a, 0, 80, x, y, 80, 40);
        second.getRGB(b, 0, 80, x, y, 80, 40);
        return java.util.Arrays.equals(a, b);
    }
}
