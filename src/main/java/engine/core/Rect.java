/*
 * A mutable rectangle with its top-left corner at (x, y), used for module bounds and sprite boxes,
 * with an overlap test and fill helpers.
 */
package engine.core;

import javax.microedition.lcdui.Graphics;

public class Rect {

    public int x;
    public int y;
    public int width;
    public int height;

    public Rect() {
    }

    public Rect(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public int centerX() {
        // Integer division rounds down here for positive sizes: x 0, width 5 gives 2.
        return x + width / 2;
    }

    public int centerY() {
        return y + height / 2;
    }

    public boolean intersects(Rect r) {
        // Strict comparisons, so rectangles that only touch do not intersect: (0,0,10,10) and
        // (10,0,5,5) fail 10 < 10.
        return x < r.x + r.width && r.x < x + width && y < r.y + r.height && r.y < y + height;
    }

    /** Fills the rectangle in the current colour. */
    public void paint(Graphics g) {
        g.fillRect(x, y, width, height);
    }

    /** Fills the rectangle moved by (dx, dy) in the current colour. */
    public void fill(Graphics g, int dx, int dy) {
        g.fillRect(x + dx, y + dy, width, height);
    }
}
