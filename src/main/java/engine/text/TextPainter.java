package engine.text;

import engine.core.Draw;
import engine.core.Rect;
import engine.core.Sprite;

import javax.microedition.lcdui.Graphics;

/**
 * Draws a TextBlock line by line. Runs without a style take the painter's colour; the text
 * effect (a Draw text style: 0 plain, others use the outline colour) is the run style's, or the
 * painter's when that is 0.
 */
public class TextPainter {
    private int color;
    private int outlineColor;
    private int style;
    private TextBlock text;
    // Line tops relative to the block top, set by relayout().
    private int[] tops;

    public void setColor(int color) {
        this.color = color;
    }

    public void setOutlineColor(int outlineColor) {
        this.outlineColor = outlineColor;
    }

    public void setStyle(int style) {
        this.style = style;
    }

    public void setText(TextBlock text) {
        this.text = text;
    }

    public TextBlock getText() {
        return text;
    }

    /** Recomputes the line positions of the current text. */
    public void relayout() {
        int count = text.lines.size();
        tops = new int[count];
        int y = 0;
        for (int i = 0; i < count; i++) {
            tops[i] = y;
            y += ((TextBlock.Line) text.lines.elementAt(i)).height;
        }
    }

    /** Anchor as for Graphics: HCENTER or RIGHT place each line about x; y is the block top. */
    public void paint(Graphics g, int x, int y, int anchor) {
        TextLayout layout = text.layout;
        g.setFont(layout.font);
        int fontHeight = layout.font.getHeight();
        Sprite[] sprites = layout.markup != null ? layout.markup.sprites : null;
        Draw.setOutlineColor(outlineColor);
        for (int i = 0; i < tops.length; i++) {
            TextBlock.Line line = (TextBlock.Line) text.lines.elementAt(i);
            int left = x;
            if ((anchor & Graphics.HCENTER) != 0) {
                left -= line.width / 2;
            } else if ((anchor & Graphics.RIGHT) != 0) {
                left -= line.width;
            }
            int top = y + tops[i];
            int inner = line.height - layout.lineGap;
            for (int r = 0; r < line.runs.length; r++) {
                Object run = line.runs[r];
                if (run instanceof Icon) {
                    Rect b = ((Icon) run).bounds;
                    sprites[((Icon) run).index].paintFrame(g, 0, 0, left + line.xs[r] - b.x,
                            top + (inner - b.height) / 2 - b.y);
                } else {
                    Style s = line.styles[r];
                    Draw.setTextStyle(s != null && s.effect != 0 ? s.effect : style);
                    Draw.setTextColor(s != null ? s.color : color);
                    Draw.styledText(g, (String) run, left + line.xs[r],
                            top + (inner - fontHeight) / 2, Graphics.LEFT | Graphics.TOP);
                }
            }
        }
    }
}
