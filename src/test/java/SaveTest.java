import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import org.junit.Test;

public class SaveTest {
    /**
     * The options and a won arcade fight are written to the records and read back as at a start;
     * the ladder goes on to its next stage, and resumes there after a restart.
     */
    @Test
    public void settingsAndProgressAreSavedAndRead() throws Exception {
        Phone.start(360, 640);
        StreamOpener.runCommand(StreamOpener.LEVEL);
        StreamOpener.runCommand(StreamOpener.GUARD);
        StreamOpener.confirmOption(1);
        int level = StreamOpener.aiLevel;
        int guard = Actor.autoGuard;
        Phone.fight(StreamOpener.ARCADE);
        Phone.knockOut(StreamOpener.bossActor);
        Phone.until(200, () -> StreamOpener.gameState == 70);
        Phone.paint();
        Phone.key(Canvas.KEY_NUM5);
        Phone.key(-6);
        assertEquals(20, StreamOpener.gameState);
        assertEquals(1, StreamOpener.chapter);
        StreamOpener.aiLevel = -1;
        Actor.autoGuard = -1;
        StreamOpener.readRecords();
        assertEquals(level, StreamOpener.aiLevel);
        assertEquals(guard, Actor.autoGuard);
        assertEquals(1, TextEngine.loadRecord(1).read());
        StreamOpener.chapter = 0;
        StreamOpener.runCommand(StreamOpener.ARCADE);
        assertEquals(1, StreamOpener.chapter);
        StreamOpener.runCommand(StreamOpener.QUIT);
        StreamOpener.runCommand(StreamOpener.ARCADE);
        assertEquals(0, StreamOpener.chapter);
        StreamOpener.confirmOption(0);
    }
}
