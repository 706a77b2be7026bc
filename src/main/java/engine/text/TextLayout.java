package engine.text;

import javax.microedition.lcdui.Font;

/**
 * Wraps tagged text into a TextBlock. Lines break at '\n' and at the width: between any two
 * CJK characters, beside an icon, or after a space; a word wider than the line is cut.
 */
public class TextLayout {
    final Markup markup;
    final Font font;
    final int margin;
    final int lineGap;

    /** margin is kept free on both sides of the width; lineGap is added below every line. */
    public TextLayout(Markup markup, Font font, int margin, int lineGap) {
        this.markup = markup;
        this.font = font;
        this.margin = margin;
        this.lineGap = lineGap;
    }

    public TextBlock layout(String text, int width) {
        width -= 2 * margin;
        // One atom per char or icon: chars[i] is 0 for an icon, refs[i] the Icon or the Style.
        int n = text.length();
        char[] chars = new char[n];
        Object[] refs = new Object[n];
        int count = 0;
        Style style = null;
        for (int i = 0; i < n; i++) {
            char c = text.charAt(i);
            Object tag = c == '\\' && markup != null ? markup.match(text, i + 1) : null;
            if (tag instanceof Style) {
                style = (Style) tag;
                i += style.tag.length();
                continue;
            }
            if (tag != null) {
                i += ((Icon) tag).id.length();
                c = 0;
            }
            chars[count] = c;
            refs[count++] = tag != null ? tag : style;
        }

        TextBlock block = new TextBlock(this);
        int start = 0;
        int w = 0;
        int brk = -1;
        for (int i = 0; i <= count; i++) {
            if (i == count || chars[i] == '\n') {
                if (i > start || i < count) {
                    block.addLine(line(chars, refs, start, i));
                }
                start = i + 1;
                w = 0;
                brk = -1;
                continue;
            }
            if (i > start && breakable(chars[i - 1], chars[i])) {
                brk = i;
            }
            int cw = chars[i] == 0 ? ((Icon) refs[i]).bounds.width : font.charWidth(chars[i]);
            if (w + cw > width && i > start) {
                int end = brk > start ? brk : i;
                block.addLine(line(chars, refs, start, end));
                start = end;
                while (start < count && chars[start] == ' ') {
                    start++;
                }
                i = start - 1;
                w = 0;
                brk = -1;
                continue;
            }
            w += cw;
        }
        return block;
    }

    private static boolean breakable(char prev, char c) {
        return prev == ' ' || c == ' ' || prev == 0 || c == 0 || prev >= 0x2e80 || c >= 0x2e80;
    }

    /** Merges atoms from..to-1, less trailing spaces, into runs of one style; icons are runs of their own. */
    private TextBlock.Line line(char[] chars, Object[] refs, int from, int to) {
        while (to > from && chars[to - 1] == ' ') {
            to--;
        }
        int runs = 0;
        for (int i = from; i < to; i++) {
            if (i == from || chars[i] == 0 || chars[i - 1] == 0 || refs[i] != refs[i - 1]) {
                runs++;
            }
        }
        TextBlock.Line line = new TextBlock.Line();
        line.runs = new Object[runs];
        line.styles = new Style[runs];
        line.xs = new int[runs];
        int height = font.getHeight();
        int r = -1;
        int i = from;
        while (i < to) {
            r++;
            line.xs[r] = line.width;
            if (chars[i] == 0) {
                Icon icon = (Icon) refs[i++];
                line.runs[r] = icon;
                line.width += icon.bounds.width;
                height = Math.max(height, icon.bounds.height);
                continue;
            }
            int end = i + 1;
            while (end < to && chars[end] != 0 && refs[end] == refs[i]) {
                end++;
            }
            String s = new String(chars, i, end - i);
            line.runs[r] = s;
            line.styles[r] = (Style) refs[i];
            line.width += font.stringWidth(s);
            i = end;
        }
        line.height = height + lineGap;
        return line;
    }
}
