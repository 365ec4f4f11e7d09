/**
 * One touch rectangle of the SoftKeyMenu layouts. id names what the area is (an entry index, or
 * a negative value for soft keys and arrows) and command what it runs or, on the HUD, the sprite
 * frame it draws.
 */
final class TouchArea {
    int x;
    int y;
    int width;
    int height;
    int command;
    int id;
    boolean pressed;

    void set(int x, int y, int width, int height, boolean pressed, int command, int id) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.pressed = pressed;
        this.command = command;
        this.id = id;
    }

    boolean contains(int px, int py) {
        return px >= x && px < x + width && py >= y && py < y + height;
    }
}
