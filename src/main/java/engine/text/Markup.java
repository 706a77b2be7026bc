package engine.text;

import engine.core.Sprite;

import java.util.Hashtable;

/**
 * The tags a text may carry: styles (colours) and icons, each written after a backslash.
 */
public class Markup {
    /** Drawers of the icons, by Icon index. */
    public Sprite[] sprites;
    private final Hashtable tags = new Hashtable();
    private int longest;

    public static Style style(String tag, int color, byte effect) {
        return new Style(tag, color, effect);
    }

    public void addStyles(Style[] styles) {
        for (int i = 0; i < styles.length; i++) {
            add(styles[i].tag, styles[i]);
        }
    }

    public void addIcons(Icon[] icons) {
        for (int i = 0; i < icons.length; i++) {
            if (icons[i] != null) {
                add(icons[i].id, icons[i]);
            }
        }
    }

    private void add(String tag, Object value) {
        tags.put(tag, value);
        longest = Math.max(longest, tag.length());
    }

    /** The Style or Icon with the longest tag starting at text[at], or null. */
    Object match(String text, int at) {
        for (int len = Math.min(longest, text.length() - at); len > 0; len--) {
            Object value = tags.get(text.substring(at, at + len));
            if (value != null) {
                return value;
            }
        }
        return null;
    }
}
