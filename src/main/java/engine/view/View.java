package engine.view;

import engine.core.Rect;
import java.util.Vector;

/**
 * A rectangle on screen showing part of the world. The scroll position (getX/getY) is the world
 * point at the top left of the rectangle; the offset is a shake displacement added when world
 * points are turned into screen points, and it passes to the enabled children.
 */
public class View {

    private int x;
    private int y;
    private int width;
    private int height;
    private int scrollX;
    private int scrollY;
    private int limitWidth;
    private int limitHeight;
    private int mode;
    private int offsetX;
    private int offsetY;
    private boolean enabled = true;
    private boolean visible = true;
    private final Vector children = new Vector();
    private final Rect area = new Rect();

    public View(int x, int y, int width, int height) {
        setPosition(x, y);
        setSize(width, height);
    }

    /** Screen position of the top left corner. */
    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setSize(int width, int height) {
        this.width = width;
        this.height = height;
    }

    public int getClipX() {
        return x;
    }

    public int getClipY() {
        return y;
    }

    public int getClipWidth() {
        return width;
    }

    public int getClipHeight() {
        return height;
    }

    /** Mode 1 keeps the scroll position inside the world size given to setLimits. */
    public void setMode(int mode) {
        this.mode = mode;
    }

    /** World size in pixels. */
    public void setLimits(int width, int height) {
        limitWidth = width;
        limitHeight = height;
    }

    public int getX() {
        return scrollX;
    }

    public int getY() {
        return scrollY;
    }

    public void moveTo(int x, int y) {
        scrollX(x);
        scrollY(y);
    }

    public void scrollX(int x) {
        scrollX = mode == 1 ? clamp(x, limitWidth - width) : x;
    }

    public void scrollY(int y) {
        scrollY = mode == 1 ? clamp(y, limitHeight - height) : y;
    }

    private static int clamp(int v, int max) {
        return v > max ? Math.max(max, 0) : v < 0 ? 0 : v;
    }

    /** Shake displacement; enabled children take the same one. */
    public void setOffset(int dx, int dy) {
        offsetX = dx;
        offsetY = dy;
        for (int i = 0; i < children.size(); i++) {
            View child = (View) children.elementAt(i);
            if (child.enabled) {
                child.setOffset(dx, dy);
            }
        }
    }

    public int getOffsetX() {
        return offsetX;
    }

    public int getOffsetY() {
        return offsetY;
    }

    public int toScreenX(int worldX) {
        return worldX - scrollX + x + offsetX;
    }

    public int toScreenY(int worldY) {
        return worldY - scrollY + y + offsetY;
    }

    public int toWorldX(int screenX) {
        return screenX - x - offsetX + scrollX;
    }

    /** The world rectangle in view; the same Rect is refreshed on each call. */
    public Rect getArea() {
        area.set(scrollX, scrollY, width, height);
        return area;
    }

    public void addChild(View child) {
        children.addElement(child);
    }

    /** Drops the children and returns to the world origin with no offset. */
    public void release() {
        children.removeAllElements();
        scrollX = 0;
        scrollY = 0;
        offsetX = 0;
        offsetY = 0;
    }

    /** A disabled child keeps its own offset when its parent shakes. */
    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Shown/hidden flag; GameScreen creates its overlay view hidden. */
    public void setVisible(boolean visible) {
        this.visible = visible;
    }
}
