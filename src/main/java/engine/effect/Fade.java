package engine.effect;

import javax.microedition.lcdui.Graphics;

/**
 * A blinds fade over an area, painted in the current colour over whatever is on screen.
 * The area is cut into stripes of the last step's size; each stripe's filled part grows from
 * the first step's size to the whole stripe as the fade runs from 0 to 100 percent.
 */
public class Fade {

    private final int x;
    private final int y;
    private final int width;
    private final int height;
    private int first;
    private int last;
    private byte direction;
    private int speed;
    private int percent;

    public Fade(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public void setSteps(int first, int last) {
        this.first = first;
        this.last = last;
    }

    /** 0: horizontal stripes, 1: vertical stripes. */
    public void setDirection(byte direction) {
        this.direction = direction;
    }

    /** Percent added per update. */
    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void update() {
        percent = Math.min(100, percent + speed);
    }

    public boolean isDone() {
        return percent >= 100;
    }

    public void paint(Graphics g) {
        int fill = first + (last - first) * percent / 100;
        if (direction == 0) {
            for (int off = 0; off < height; off += last) {
                g.fillRect(x, y + off, width, fill);
            }
        } else {
            for (int off = 0; off < width; off += last) {
                g.fillRect(x + off, y, fill, height);
            }
        }
    }
}
