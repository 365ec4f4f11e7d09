import java.util.function.BooleanSupplier;
import javax.microedition.lcdui.Canvas;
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
            while (canvas == null) {
                canvas = (StreamOpener) StreamOpener.display.getCurrent();
                Thread.sleep(10);
            }
        }
        canvas.sizeChanged(width, height);
    }

    /**
     * Runs a mode's command, picks the first fighter and colour and ticks until the fight is on;
     * the opponents then stand still unless a test gives them their AI back.
     */
    static void fight(int command) {
        StreamOpener.keyState = 0L;
        StreamOpener.runCommand(command);
        key(-6);
        key(-6);
        untilFight();
        for (int i = 1; i < StreamOpener.actors.length; i++) {
            StreamOpener.actors[i].aiControlled = false;
            StreamOpener.actors[i].noInput = true;
        }
    }

    /**
     * Puts the opponent at distance from the player, both on the ground and idle.
     */
    static void face(Actor opponent, int distance) {
        opponent.position[0] = StreamOpener.playerActor.position[0] + (distance << 8);
        ticks(2);
    }

    static void untilFight() {
        until(200, () -> StreamOpener.gameState == 60 && StreamOpener.fightPhase == 150);
    }

    /**
     * Ticks until done holds, at most count times.
     */
    static void until(int count, BooleanSupplier done) {
        for (int i = 0; i < count && !done.getAsBoolean(); i++) {
            StreamOpener.tick();
        }
    }

    /**
     * Leaves the opponent one point of health and lands the jab that takes it.
     */
    static void knockOut(Actor opponent) {
        opponent.health = 1;
        face(opponent, 50);
        key(Canvas.KEY_NUM5);
        until(30, () -> opponent.health <= 0);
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
