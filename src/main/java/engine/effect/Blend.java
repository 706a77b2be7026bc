package engine.effect;

/**
 * ARGB alpha helpers.
 */
public final class Blend {

    private Blend() {
    }

    /** Alpha bits for an opacity in percent: 100 gives 0xFF000000, 0 gives 0. */
    public static int alpha(int percent) {
        return (percent * 255 / 100) << 24;
    }

    /** The rgb colour with its alpha bits replaced by alpha (as returned by alpha()). */
    public static int withAlpha(int alpha, int rgb) {
        return (alpha & 0xFF000000) | (rgb & 0xFFFFFF);
    }
}
