import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import javax.microedition.media.Player;
import org.junit.Before;
import org.junit.Test;

/**
 * The audio thread's rules, with the shipped tracks: a0 the fight's music, a1 the menus' loop,
 * a2 and a3 effects.
 */
public class AudioTest {
    @Before
    public void start() throws Exception {
        Phone.start(360, 640);
        TextEngine.stopMusic();
    }

    private static Object field(String name) throws Exception {
        Field field = TextEngine.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(null);
    }

    private static boolean playing(int track) throws Exception {
        for (int i = 0; i < 200; i++) {
            Player player = (Player) field("player");
            if (player != null && player.getState() == Player.STARTED && (Integer) field("currentTrack") == track) {
                return true;
            }
            Thread.sleep(10);
        }
        return false;
    }

    /**
     * The menu's loop plays; an effect does not cut into it and neither does music of the same
     * priority.
     */
    @Test
    public void aPlayingPriorityTrackIsNotInterrupted() throws Exception {
        TextEngine.requestTrack(32769, -1);
        assertTrue(playing(32769));
        Thread.sleep(350);
        TextEngine.requestTrack(8194, 1);
        Thread.sleep(100);
        TextEngine.requestTrack(32768, 1);
        Thread.sleep(100);
        assertTrue(playing(32769));
    }

    @Test
    public void aSecondEffectWithinTheThrottleIsDropped() throws Exception {
        Thread.sleep(350);
        TextEngine.requestTrack(8194, 1);
        TextEngine.requestTrack(8195, 1);
        assertTrue(playing(8194));
    }

    @Test
    public void aRepeatCountPlaysTheTrackThatOftenThenStops() throws Exception {
        Thread.sleep(350);
        TextEngine.requestTrack(8194, 2);
        assertTrue(playing(8194));
        boolean second = false;
        for (int i = 0; i < 300 && (Integer) field("repeatCount") != 0; i++) {
            second |= (Integer) field("repeatCount") == 1;
            Thread.sleep(10);
        }
        assertTrue(second);
        Thread.sleep(1500);
        Player player = (Player) field("player");
        assertTrue(player == null || player.getState() != Player.STARTED);
    }

    /**
     * A pause closes the player and keeps the loop; the resume plays it again.
     */
    @Test
    public void pauseAndResumeRestartTheLoop() throws Exception {
        TextEngine.requestTrack(32769, -1);
        assertTrue(playing(32769));
        TextEngine.pauseAudio();
        assertEquals(null, field("player"));
        TextEngine.resumeAudio();
        assertTrue(playing(32769));
    }
}
