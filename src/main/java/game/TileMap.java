package game;

import javax.microedition.lcdui.Graphics;

import engine.core.ImageStrip;
import engine.view.MapLayer;
import engine.view.View;

/**
 * The level's tile layer and its collision. map[row][col]: 0 is empty, v > 0 a solid tile drawn
 * with strip cell v - 1, v < 0 a passable decoration drawn with cell -v - 1. Outside the map
 * everything is empty.
 */
public class TileMap {

    private final int tileWidth;
    private final int tileHeight;
    private View view;
    private ImageStrip tiles;
    private short[][] map;
    private MapLayer layer;
    private int rows;
    private int cols;

    public TileMap(int tileWidth, int tileHeight) {
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
    }

    public void setView(View view) {
        this.view = view;
    }

    /** The view's scroll is limited to the map from now on. */
    public void setData(ImageStrip tiles, short[][] map) {
        this.tiles = tiles;
        this.map = map;
        rows = map.length;
        cols = map[0].length;
        view.setLimits(getPixelWidth(), getPixelHeight());
    }

    /** An extra layer painted over the tiles with the same view, or null for none. */
    public void setLayer(MapLayer layer) {
        this.layer = layer;
    }

    public int getPixelWidth() {
        return cols * tileWidth;
    }

    public int getPixelHeight() {
        return rows * tileHeight;
    }

    /** True when the map is wider than the view, so the camera follows the player in x. */
    public boolean isScrollable() {
        return getPixelWidth() > view.getClipWidth();
    }

    /** Brings the view back inside the map after the view was moved or resized. */
    public void resetScroll() {
        view.setLimits(getPixelWidth(), getPixelHeight());
        view.moveTo(view.getX(), view.getY());
    }

    /** Keeps the view's scroll inside the map. */
    public void update() {
        view.moveTo(view.getX(), view.getY());
    }

    public void release() {
        tiles = null;
        map = null;
        layer = null;
        rows = 0;
        cols = 0;
    }

    /** Draws the tiles that fall inside the view's clip. */
    public void paint(Graphics g) {
        int sx = view.getX() - view.getOffsetX();
        int sy = view.getY() - view.getOffsetY();
        int c0 = Math.max(0, floorDiv(sx, tileWidth));
        int r0 = Math.max(0, floorDiv(sy, tileHeight));
        int c1 = Math.min(cols - 1, floorDiv(sx + view.getClipWidth() - 1, tileWidth));
        int r1 = Math.min(rows - 1, floorDiv(sy + view.getClipHeight() - 1, tileHeight));
        for (int r = r0; r <= r1; r++) {
            short[] row = map[r];
            int y = view.toScreenY(r * tileHeight);
            for (int c = c0; c <= c1; c++) {
                int v = row[c];
                if (v != 0) {
                    tiles.drawCell(g, (v > 0 ? v : -v) - 1, 0, view.toScreenX(c * tileWidth), y, Graphics.TOP | Graphics.LEFT);
                }
            }
        }
        if (layer != null) {
            layer.paint(g, view);
        }
    }

    private static int floorDiv(int a, int b) {
        return a >= 0 ? a / b : (a - b + 1) / b;
    }

    /** True when the world pixel lies in a solid tile; outside the map nothing is solid. */
    public boolean isSolid(int px, int py) {
        return px >= 0 && px < getPixelWidth() && py >= 0 && py < getPixelHeight()
                && map[py / tileHeight][px / tileWidth] > 0;
    }
}
