import javax.microedition.lcdui.Graphics;

/**
 * Plays the animations of a SpriteSheet. advance moves the clock by StreamOpener.tickDelta;
 * done is set once the animation has played to its end, and a looping one wraps frameTime.
 */
final class Animator {
    private final SpriteSheet sheet;
    private short anim;
    private int skin;
    /**
     * Milliseconds into the animation.
     */
    int frameTime;
    boolean done;
    /**
     * Where an animation that stands alone, as on the loading screen, is drawn.
     */
    int centerX;
    int centerY;

    Animator(SpriteSheet sheet) {
        this.sheet = sheet;
    }

    /**
     * Starts the animation from its beginning, even when it is the one already playing.
     */
    void setAnim(short id) {
        anim = id;
        reset();
    }

    void reset() {
        frameTime = 0;
        done = false;
    }

    void advance() {
        int length = getAnimLength(anim);
        frameTime += StreamOpener.tickDelta;
        if (frameTime >= length) {
            done = true;
            frameTime = sheet.looping[anim] && length > 0 ? frameTime % length : length;
        }
    }

    int getAnimLength(int id) {
        short[] steps = sheet.anims[id];
        int length = 0;
        for (int i = 1; i < steps.length; i += 2) {
            length += steps[i];
        }
        return length;
    }

    void setSkin(int skin) {
        this.skin = skin;
    }

    void setCenter(int x, int y) {
        centerX = x;
        centerY = y;
    }

    /**
     * Draws the step that frameTime falls in; flip 1 mirrors it.
     */
    void draw(Graphics graphics, int x, int y, int flip) {
        short[] steps = sheet.anims[anim];
        int i = 0;
        for (int time = steps[1]; time <= frameTime && i < steps.length - 2; time += steps[i + 1]) {
            i += 2;
        }
        sheet.drawFrame(graphics, steps[i] + skin * sheet.skinStride, x, y, flip);
    }
}
