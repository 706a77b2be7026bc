package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * An animated sprite: plays the actions of its SpriteData over an Image, or over a PixelImage
 * whose palette it may swap. Each update() is one tick.
 */
public class Sprite {

    // transforms are MIDP's (javax.microedition.lcdui.game.Sprite TRANS_*, 0..7)
    public static final int TRANS_NONE = 0;
    public static final int TRANS_MIRROR = 2;

    public final SpriteData data;
    private Image image;
    private PixelImage pixels;
    private int x;
    private int y;
    private int transform;
    private int action;
    private int step;
    private int tick;
    private boolean ended;
    private boolean done;

    public Sprite(Image image, SpriteData data) {
        this.image = image;
        this.data = data;
    }

    public Sprite(PixelImage pixels, SpriteData data) {
        this(pixels.getImage(), data);
        this.pixels = pixels;
    }

    /** Starts action a from its first step, even when it is the current one. */
    public void setAction(int a) {
        action = a;
        step = 0;
        tick = 0;
        ended = false;
        done = false;
    }

    public int getAction() {
        return action;
    }

    private int getFrame() {
        return data.stepFrame(action, step);
    }

    /**
     * One tick: a step lasts its duration; after the last step's duration the action is done,
     * and the next tick starts it over.
     */
    public void update() {
        int n = data.stepCount(action);
        if (n == 0) {
            return;
        }
        if (ended) {
            ended = false;
            step = 0;
            tick = 0;
        } else if (++tick >= data.stepDuration(action, step)) {
            tick = 0;
            if (step + 1 < n) {
                step++;
            } else {
                ended = true;
                done = true;
            }
        }
    }

    /** True once the action has played to its end since setAction. */
    public boolean isActionDone() {
        return done;
    }

    public void setTransform(int t) {
        transform = t;
    }

    /** Mirrored draws the sprite flipped horizontally around its position (facing left). */
    public void setFlip(boolean mirrored) {
        transform = mirrored ? TRANS_MIRROR : TRANS_NONE;
    }

    /** Draws from the PixelImage with palette entry i in colors[i]. */
    public void setPalette(int[] colors) {
        if (pixels != null) {
            image = pixels.recolor(colors);
        }
    }

    public void setX(int x) {
        this.x = x;
    }

    public void setY(int y) {
        this.y = y;
    }

    /** Box i of the current frame, placed at the sprite position. */
    public Rect getBox(int i) {
        return data.getBox(getFrame(), i, transform, x, y);
    }

    public void paint(Graphics g) {
        paint(g, x, y);
    }

    public void paint(Graphics g, int px, int py) {
        if (data.stepCount(action) > 0) {
            data.paintFrame(g, image, getFrame(), transform, px, py);
        }
    }

    /** Draws any frame with the given transform. */
    public void paintFrame(Graphics g, int frame, int t, int px, int py) {
        data.paintFrame(g, image, frame, t, px, py);
    }
}
