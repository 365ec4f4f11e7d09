import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import org.microemu.app.Headless;

/**
 * Starts the game once in MicroEmulator without a window, stops its loop thread and lets the
 * tests drive StreamOpener.tick, the canvas callbacks and paint by hand.
 */
final class Phone {
    static StreamOpener canvas;

    static synchronized void start(int width, int height) throws Exception {
        if (canvas == null) {
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad",
                "src/main/jad/fistduel.jad", "GameMIDlet"});
            while (StreamOpener.gameMode != 2) {
                Thread.sleep(10);
            }
            ((GameMIDlet) StreamOpener.game).destroyApp(true);
            Thread.sleep(300);
            canvas = (StreamOpener) StreamOpener.display.getCurrent();
        }
        canvas.sizeChanged(width, height);
    }

    static void ticks(int count) {
        for (int i = 0; i < count; i++) {
            StreamOpener.tick();
        }
    }

    static void key(int keyCode) {
        canvas.keyPressed(keyCode);
        StreamOpener.tick();
        canvas.keyReleased(keyCode);
    }

    static void tap(int x, int y) {
        canvas.pointerPressed(x, y);
        StreamOpener.tick();
        canvas.pointerReleased(x, y);
    }

    static Image paint() {
        Image image = Image.createImage(StreamOpener.screenWidth, StreamOpener.screenHeight);
        Graphics graphics = image.getGraphics();
        canvas.paint(graphics);
        return image;
    }
}
