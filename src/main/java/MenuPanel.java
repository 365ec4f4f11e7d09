import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The image of a font: the sheet of a font entry holds the glyphs in white, and load builds one
 * image per colour of COLOURS from it. setIndex picks the colour that draw uses.
 */
final class MenuPanel {
    /**
     * Frame colours: 0 black, 1 white, 2 yellow, 3 grey.
     */
    static final int[] COLOURS = {0x000000, 0xFFFFFF, 0xFFD040, 0x909090};

    private Image[] images;
    private int index;

    /**
     * Builds the frames from the PNG bytes of a sheet; with plain set only the sheet itself.
     */
    void load(byte[] data, boolean plain) {
        Image sheet = Image.createImage(data, 0, data.length);
        if (plain) {
            images = new Image[] {sheet};
            return;
        }
        int width = sheet.getWidth();
        int height = sheet.getHeight();
        int[] argb = new int[width * height];
        sheet.getRGB(argb, 0, width, 0, 0, width, height);
        images = new Image[COLOURS.length];
        for (int i = 0; i < COLOURS.length; i++) {
            for (int p = 0; p < argb.length; p++) {
                argb[p] = (argb[p] & 0xFF000000) | COLOURS[i];
            }
            images[i] = Image.createRGBImage(argb, width, height, true);
        }
    }

    void setIndex(int index) {
        this.index = index;
    }

    void draw(Graphics graphics, int x, int y, int anchor) {
        graphics.drawImage(images[index], x, y, anchor);
    }
}
