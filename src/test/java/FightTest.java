/*
 * Drives a fight through Phone's simulated canvas and checks the fighters' state, action and
 * health after keys, taps and ticks. Each test starts from a fresh 360 by 640 arcade fight between
 * the player and the boss. hold presses a key, advances the given ticks, then releases it, so a
 * direction counts as held across those ticks; the combo, grab and sweep tests build their inputs
 * this way. Phone.until caps each wait at a tick count, so a reaction that never comes fails an
 * assertion instead of hanging.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;
import org.junit.Before;
import org.junit.Test;

public class FightTest {
    private Actor player;
    private Actor opponent;

    @Before
    public void fight() throws Exception {
        Phone.start(360, 640);
        Phone.fight(StreamOpener.ARCADE);
        player = StreamOpener.playerActor;
        opponent = StreamOpener.bossActor;
        Phone.face(opponent, 50);
    }

    private void hold(int keyCode, int ticks) {
        Phone.canvas.keyPressed(keyCode);
        Phone.ticks(ticks);
        Phone.canvas.keyReleased(keyCode);
    }

    /**
     * A press of 5 starts the jab, whose hit takes the opponent's health.
     */
    @Test
    public void aKeyStartsAnActionWhoseHitTakesHealth() {
        Phone.key(Canvas.KEY_NUM5);
        // State 28 with action 0 is the pair these tests treat as the jab; the block and HUD tests
        // check the same pair.
        assertEquals(28, player.state);
        assertEquals(0, player.action);
        Phone.ticks(6);
        assertTrue(opponent.health < 100);
    }

    @Test
    public void downThenForwardAndAMatchTheComboOfSlotZero() {
        hold(Canvas.KEY_NUM8, 2);
        hold(Canvas.KEY_NUM6, 2);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(28, player.state);
        assertEquals(11, player.action);
    }

    @Test
    public void aSecondKickInItsWindowChainsTheRoundhouse() {
        Phone.key(Canvas.KEY_NUM7);
        assertEquals(1, player.action);
        Phone.ticks(3);
        Phone.key(Canvas.KEY_NUM7);
        // The chain shows only some ticks after the second kick, so the test waits up to 20 ticks
        // for action 1 to end before checking for 5.
        Phone.until(20, () -> player.action != 1);
        assertEquals(5, player.action);
    }

    @Test
    public void holdingBackBlocksAHit() {
        Phone.canvas.keyPressed(Canvas.KEY_NUM4);
        Phone.ticks(1);
        // Setting action 0 and then state 28 makes the opponent jab on demand while back is held.
        opponent.action = 0;
        opponent.setState(28);
        Phone.until(6, () -> player.state == 16);
        Phone.canvas.keyReleased(Canvas.KEY_NUM4);
        assertEquals(16, player.state);
        assertEquals(100, player.health);
    }

    @Test
    public void forwardAndAGrabs() {
        hold(Canvas.KEY_NUM6, 2);
        Phone.key(Canvas.KEY_NUM5);
        assertEquals(9, player.action);
        Phone.until(6, () -> opponent.state == 19);
        assertEquals(19, opponent.state);
        assertEquals(18, player.state);
    }

    @Test
    public void aSweepKnocksDownAndTheFighterGetsUp() {
        hold(Canvas.KEY_NUM8, 2);
        Phone.ticks(1);
        hold(Canvas.KEY_NUM8, 2);
        Phone.canvas.keyPressed(Canvas.KEY_NUM7);
        Phone.ticks(1);
        Phone.canvas.keyReleased(Canvas.KEY_NUM7);
        assertEquals(17, player.action);
        boolean down = false;
        // The loop ends early only after state 20 has been seen and state 0 has followed it, so a
        // fighter who never goes down or never gets up runs all 120 ticks and fails an assert
        // below.
        for (int i = 0; i < 120 && !(down && opponent.state == 0); i++) {
            Phone.ticks(1);
            down |= opponent.state == 20;
        }
        assertTrue(down);
        assertEquals(0, opponent.state);
        assertTrue(opponent.health > 0);
    }

    @Test
    public void theAiChoosesAndActs() {
        opponent.noInput = false;
        opponent.aiControlled = true;
        Phone.until(100, () -> opponent.state == 28);
        assertEquals(28, opponent.state);
    }

    /**
     * The HUD's pad holds a direction while touched, and its button A starts the jab.
     */
    @Test
    public void theHudTurnsTapsIntoKeys() {
        // The pad's top is the bottom of the 640 screen, less HUD frame 0's height, less 60; a
        // cell is a third of that frame's width plus one, so the tap hits the middle of the pad's
        // left cell in its middle row.
        int padTop = 640 - StreamOpener.hudSprite.getFrameHeight(0) - 60;
        int cell = StreamOpener.hudSprite.getFrameWidth(0) / 3 + 1;
        Phone.canvas.pointerPressed(cell / 2, padTop + cell + cell / 2);
        Phone.ticks(1);
        assertTrue(StreamOpener.isHeld(32768L, 32768L));
        Phone.canvas.pointerReleased(cell / 2, padTop + cell + cell / 2);
        assertTrue(!StreamOpener.isHeld(32768L, 32768L));
        int button = StreamOpener.hudSprite.getFrameWidth(7);
        Phone.ticks(10);
        // The button is tapped at the centre of a square as wide as frame 7, at the right edge and
        // level with the pad's top, and must give the same jab as key 5.
        Phone.canvas.pointerPressed(360 - button / 2, padTop + button / 2);
        Phone.ticks(1);
        Phone.canvas.pointerReleased(360 - button / 2, padTop + button / 2);
        assertEquals(28, player.state);
        assertEquals(0, player.action);
    }
}
