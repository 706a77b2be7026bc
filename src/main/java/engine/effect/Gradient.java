package engine.effect;

import engine.core.Draw;
import javax.microedition.lcdui.Graphics;

/**
 * A band of colours, one per row (or column). An opaque band holds plain RGB colours drawn
 * solid; otherwise the colours are ARGB and drawn with alpha blending.
 */
public class Gradient {

    private final int[] colors;
    private final boolean opaque;

    public Gradient(int size, boolean opaque) {
        this.colors = new int[size];
        this.opaque = opaque;
    }

    /** Fills the whole band with one colour, alpha bits as from Blend.alpha. */
    public void init(int rgb, int alpha) {
        int c = Blend.withAlpha(alpha, rgb);
        for (int i = 0; i < colors.length; i++) {
            colors[i] = c;
        }
    }

    /** Entries from..to (inclusive) run from c1 to c2, each channel and alpha interpolated. */
    public void setRange(int from, int to, int c1, int c2) {
        int n = to - from;
        for (int i = from; i <= to; i++) {
            int c = 0;
            for (int shift = 0; shift < 32; shift += 8) {
                int a = (c1 >>> shift) & 0xFF;
                int b = (c2 >>> shift) & 0xFF;
                c |= (n == 0 ? a : a + (b - a) * (i - from) / n) << shift;
            }
            colors[i] = c;
        }
    }

    public void setColors(int c1, int c2) {
        setRange(0, colors.length - 1, c1, c2);
    }

    public int size() {
        return colors.length;
    }

    public int colorAt(int index) {
        return colors[index];
    }

    /** Rows as horizontal lines from y down; flipped puts the first colour at the bottom. */
    public void paintHorizontal(Graphics g, int x, int y, int width, boolean flipped) {
        int last = colors.length - 1;
        for (int i = 0; i <= last; i++) {
            fill(g, x, y + i, width, 1, colors[flipped ? last - i : i]);
        }
    }

    /** Columns as vertical lines from x rightwards; flipped puts the first colour at the right. */
    public void paintVertical(Graphics g, int x, int y, int height, boolean flipped) {
        int last = colors.length - 1;
        for (int i = 0; i <= last; i++) {
            fill(g, x + i, y, 1, height, colors[flipped ? last - i : i]);
        }
    }

    private void fill(Graphics g, int x, int y, int w, int h, int color) {
        if (opaque) {
            g.setColor(color & 0xFFFFFF);
            g.fillRect(x, y, w, h);
        } else {
            Draw.fillAlphaRect(g, x, y, w, h, color);
        }
    }
}
