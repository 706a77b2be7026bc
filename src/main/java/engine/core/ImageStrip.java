package engine.core;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/** An image cut into equal cells, numbered row by row from 0. */
public class ImageStrip {

    private final Image image;
    private final int cols;
    private final int cellW;
    private final int cellH;

    private ImageStrip(Image image, int cellW, int cellH) {
        this.image = image;
        this.cellW = cellW;
        this.cellH = cellH;
        this.cols = image.getWidth() / cellW;
    }

    /** Cuts img into cols x rows cells. */
    public static ImageStrip split(Image img, int cols, int rows) {
        return new ImageStrip(img, img.getWidth() / cols, img.getHeight() / rows);
    }

    /** Cuts img into cells of cellW x cellH pixels. */
    public static ImageStrip fromCells(Image img, int cellW, int cellH) {
        return new ImageStrip(img, cellW, cellH);
    }

    public int cellWidth() {
        return cellW;
    }

    public int cellHeight() {
        return cellH;
    }

    /** Draws cell with a MIDP TRANS_* transform at (x, y) by anchor. */
    public void drawCell(Graphics g, int cell, int transform, int x, int y, int anchor) {
        g.drawRegion(image, cell % cols * cellW, cell / cols * cellH, cellW, cellH, transform, x, y, anchor);
    }

    /**
     * Draws digits, least significant first (digits[0] rightmost; cell i shows digit i), in a
     * row, spacing pixels apart. The anchor's
     * horizontal part places the whole row (LEFT starts, RIGHT ends, HCENTER centres at x);
     * its vertical part applies to each cell.
     */
    public void drawDigits(Graphics g, int[] digits, int x, int y, int spacing, int anchor) {
        int step = cellW + spacing;
        int width = digits.length * step - spacing;
        if ((anchor & Graphics.RIGHT) != 0) {
            x -= width;
        } else if ((anchor & Graphics.HCENTER) != 0) {
            x -= width / 2;
        }
        int v = anchor & (Graphics.TOP | Graphics.BOTTOM | Graphics.VCENTER);
        for (int i = 0; i < digits.length; i++) {
            drawCell(g, digits[digits.length - 1 - i], 0, x + i * step, y, Graphics.LEFT | (v == 0 ? Graphics.TOP : v));
        }
    }
}
