import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The start: shows the StreamOpener canvas in full screen and runs its loop. A pause of the phone
 * pauses the audio, and the next startApp resumes it.
 */
public final class GameMIDlet extends MIDlet {
    private StreamOpener canvas;

    protected void startApp() {
        if (canvas != null) {
            TextEngine.resumeAudio();
            return;
        }
        StreamOpener.game = this;
        StreamOpener.display = Display.getDisplay(this);
        canvas = new StreamOpener();
        canvas.setFullScreenMode(true);
        StreamOpener.display.setCurrent(canvas);
        canvas.start();
    }

    protected void pauseApp() {
        if (TextEngine.threadStarted) {
            TextEngine.pauseAudio();
        }
    }

    protected void destroyApp(boolean unconditional) {
        canvas.stop();
    }
}
