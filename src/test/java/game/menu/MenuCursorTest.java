package game.menu;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import engine.core.Rect;

/** The selection wraps at both ends; the window of visible rows follows it. */
public class MenuCursorTest {

    private static void check(MenuCursor c, int selected, int first, int last) {
        assertEquals(selected, c.selected());
        assertEquals(first, c.first());
        assertEquals(last, c.last());
    }

    @Test
    public void selectionWrapsAndTheWindowFollows() {
        // 100 px fit (100 + 10) / (20 + 10) = 3 of 6 rows
        MenuCursor c = new MenuList(new Rect(0, 0, 100, 100), 6, 20, 10).getCursor();
        check(c, 0, 0, 2);
        c.moveUp(1);
        check(c, 5, 3, 5);
        c.moveDown(1);
        check(c, 0, 0, 2);
        c.moveDown(3);
        check(c, 3, 1, 3);
        c.moveUp(1);
        check(c, 2, 1, 3);
        c.moveUp(2);
        check(c, 0, 0, 2);
    }

    @Test
    public void fewerRowsThanFitAreAllShownCentred() {
        MenuList list = new MenuList(new Rect(0, 50, 100, 300), 2, 20, 10);
        MenuCursor c = list.getCursor();
        check(c, 0, 0, 1);
        c.moveDown(1);
        c.moveDown(1);
        check(c, 0, 0, 1);
        // two rows of 20 with a 10 gap in 300 px: (300 - 50) / 2 below the top
        assertEquals(50 + 125, list.top());
    }
}
