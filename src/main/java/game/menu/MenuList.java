package game.menu;

import engine.core.Rect;

/**
 * Rows of equal height stacked in a rectangle, as many as fit shown at once and centred in it.
 */
public class MenuList {

    public int rowHeight;
    public int rowGap;
    private final Rect bounds;
    private final MenuCursor cursor;

    public MenuList(Rect bounds, int count, int rowHeight, int rowGap) {
        this.bounds = bounds;
        this.rowHeight = rowHeight;
        this.rowGap = rowGap;
        int fit = (bounds.height + rowGap) / (rowHeight + rowGap);
        cursor = new MenuCursor(count, Math.max(1, Math.min(fit, count)));
    }

    public MenuCursor getCursor() {
        return cursor;
    }

    /** The y of the first visible row. */
    public int top() {
        int rows = cursor.last() - cursor.first() + 1;
        return bounds.y + (bounds.height - rows * (rowHeight + rowGap) + rowGap) / 2;
    }

    public int centerX() {
        return bounds.x + bounds.width / 2;
    }
}
