/*
 * Draws a number or a text that rises from a world point. Each update ages it by one and lifts it
 * 2 world pixels, so it has risen 40 pixels when isDone turns true after 20 frames. A non-null
 * text selects the outlined-text path; otherwise the number is drawn from the shared digit strip.
 * setDigitImage must run before any number is painted, and release clears the strip for all
 * instances.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.ImageStrip;
import engine.core.Util;

/**
 * A score (digits from score.png, a 10x1 strip of 0-9) or a short text that rises from a world
 * point for 20 frames.
 */
public class FloatingText {

    private static ImageStrip digits;

    private String text;
    private int value;
    private int x;
    private int y;
    private int age;

    public static void setDigitImage(Image image) {
        // Splitting into 10 cells across makes cell i the image of digit i.
        digits = ImageStrip.split(image, 10, 1);
    }

    public static void release() {
        digits = null;
    }

    public FloatingText(int value, int x, int y) {
        this.value = value;
        this.x = x;
        this.y = y;
    }

    public FloatingText(String text, int x, int y) {
        this.text = text;
        this.x = x;
        this.y = y;
    }

    public void update() {
        age++;
        // Decreasing y moves the text up, since the world y axis grows downward here.
        y -= 2;
    }

    public boolean isDone() {
        return age >= 20;
    }

    public void paint(Graphics g) {
        int sx = Actor.toScreenX(x);
        int sy = Actor.toScreenY(y);
        if (text != null) {
            Draw.outlinedText(g, text, sx, sy, 16766038, 5913891, Graphics.BOTTOM | Graphics.HCENTER);
        } else {
            digits.drawDigits(g, Util.toDigits(value), sx, sy, 0, Graphics.BOTTOM | Graphics.HCENTER);
        }
    }
}
