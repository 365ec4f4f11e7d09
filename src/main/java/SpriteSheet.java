import java.io.DataInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/**
 * An image cut into frames, with the animations that Animator plays. A sheet resource holds the
 * frame table (source rectangle and anchor), the animations (a loop flag and frame, duration
 * pairs), the skin count, then the PNG. Frames are laid out skin by skin, skinStride apart.
 */
final class SpriteSheet {
    short[] frameWidths;
    short[] frameHeights;
    private short[] frameX;
    private short[] frameY;
    private short[] anchorX;
    private short[] anchorY;
    /**
     * Per animation: frame and duration in ms, in turn.
     */
    short[][] anims;
    boolean[] looping;
    int skinCount;
    int skinStride;
    private Image image;

    /**
     * Reads the named sheet; null when it is missing or damaged.
     */
    static SpriteSheet load(String name) {
        try {
            DataInputStream stream = StreamOpener.openResource(name);
            SpriteSheet sheet = new SpriteSheet();
            int count = stream.readShort();
            sheet.frameX = new short[count];
            sheet.frameY = new short[count];
            sheet.frameWidths = new short[count];
            sheet.frameHeights = new short[count];
            sheet.anchorX = new short[count];
            sheet.anchorY = new short[count];
            for (int i = 0; i < count; i++) {
                sheet.frameX[i] = stream.readShort();
                sheet.frameY[i] = stream.readShort();
                sheet.frameWidths[i] = stream.readShort();
                sheet.frameHeights[i] = stream.readShort();
                sheet.anchorX[i] = stream.readShort();
                sheet.anchorY[i] = stream.readShort();
            }
            int animCount = stream.readShort();
            sheet.anims = new short[animCount][];
            sheet.looping = new boolean[animCount];
            for (int i = 0; i < animCount; i++) {
                sheet.looping[i] = stream.readByte() != 0;
                short[] steps = sheet.anims[i] = new short[stream.readShort() << 1];
                for (int k = 0; k < steps.length; k++) {
                    steps[k] = stream.readShort();
                }
            }
            sheet.skinCount = stream.readShort();
            sheet.skinStride = count / sheet.skinCount;
            byte[] png = new byte[stream.readInt()];
            stream.readFully(png);
            stream.close();
            sheet.image = Image.createImage(png, 0, png.length);
            return sheet;
        } catch (Exception e) {
            return null;
        }
    }

    int getFrameWidth(int frame) {
        return frameWidths[frame];
    }

    int getFrameHeight(int frame) {
        return frameHeights[frame];
    }

    /**
     * Draws the frame with its anchor at x, y; flags 1 mirrors it around the anchor.
     */
    void drawFrame(Graphics graphics, int frame, int x, int y, int flags) {
        int width = frameWidths[frame];
        if (flags == 1) {
            graphics.drawRegion(image, frameX[frame], frameY[frame], width, frameHeights[frame], Sprite.TRANS_MIRROR,
                    x - width + anchorX[frame], y - anchorY[frame], Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawRegion(image, frameX[frame], frameY[frame], width, frameHeights[frame], Sprite.TRANS_NONE,
                    x - anchorX[frame], y - anchorY[frame], Graphics.TOP | Graphics.LEFT);
        }
    }
}
