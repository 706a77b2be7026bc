package engine.text;

import engine.core.Size;

import java.util.Vector;

/**
 * Text laid out in lines by a TextLayout. Each line holds runs: a String drawn in its Style's
 * colour (null style = the painter's colour), or an Icon.
 */
public class TextBlock {
    final TextLayout layout;
    final Vector lines = new Vector();
    private final Size size = new Size(0, 0);

    public TextBlock(TextLayout layout) {
        this.layout = layout;
    }

    /** Width of the widest line, height of all lines. */
    public Size getSize() {
        return size;
    }

    void addLine(Line line) {
        lines.addElement(line);
        size.width = Math.max(size.width, line.width);
        size.height += line.height;
    }

    static class Line {
        Object[] runs;
        Style[] styles;
        int[] xs;
        int width;
        int height;
    }
}
