package game.menu;

/**
 * The selected row of a list, wrapping at both ends, and the window of visible rows that
 * follows it.
 */
public class MenuCursor {

    private final int count;
    private final int visible;
    private int selected;
    private int first;

    public MenuCursor(int count, int visible) {
        this.count = count;
        this.visible = visible;
    }

    public int selected() {
        return selected;
    }

    public int count() {
        return count;
    }

    public void reset() {
        selected = 0;
        first = 0;
    }

    /** Moves n rows back, wrapping from the first to the last. */
    public void moveUp(int n) {
        select(((selected - n) % count + count) % count);
    }

    /** Moves n rows on, wrapping from the last to the first. */
    public void moveDown(int n) {
        select((selected + n) % count);
    }

    public int first() {
        return first;
    }

    public int last() {
        return first + visible - 1;
    }

    private void select(int index) {
        selected = index;
        if (selected < first) {
            first = selected;
        } else if (selected > last()) {
            first = selected - visible + 1;
        }
    }
}
