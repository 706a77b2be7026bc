package engine.text;

import engine.core.Rect;

/**
 * A TextBlock moving vertically in a viewport. After reset() the content stands at the
 * viewport top and moves only if it is taller than the viewport; after rollIn() it enters from
 * below the viewport and always moves, until it has passed the top (atEnd).
 */
public class ScrollPanel {
    private Rect viewport;
    private TextBlock content;
    // Content top relative to the viewport top.
    private int pos;
    private boolean rolling;

    public void setViewport(Rect viewport) {
        this.viewport = viewport;
    }

    public void setContent(TextBlock content) {
        this.content = content;
    }

    public TextBlock getContent() {
        return content;
    }

    public void reset() {
        pos = 0;
        rolling = false;
    }

    /** Places the content just below the viewport, to scroll in from there. */
    public void rollIn() {
        pos = viewport.height;
        rolling = true;
    }

    /** Negative delta moves the text up; it never drops below its starting place. */
    public void scroll(int delta) {
        if (rolling || content.getSize().height > viewport.height) {
            pos = Math.min(pos + delta, rolling ? viewport.height : 0);
        }
    }

    /** True once the content's bottom has passed the viewport top. */
    public boolean atEnd() {
        return pos + content.getSize().height <= 0;
    }

    /** The y to paint the content's top at. */
    public int offsetY() {
        return viewport.y + pos;
    }
}
