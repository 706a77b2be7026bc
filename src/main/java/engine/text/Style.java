package engine.text;

/**
 * A colour switched on by a tag such as \y1 in the text. The effect is a Draw text style
 * (0 keeps the painter's own).
 */
public class Style {
    final String tag;
    final int color;
    final byte effect;

    Style(String tag, int color, byte effect) {
        this.tag = tag;
        this.color = color;
        this.effect = effect;
    }
}
