/*
 * Converts decimal text and ints to 16.16 fixed-point values held in longs, and back to ints;
 * parse builds the whole part and the fraction separately and adds them.
 */
package engine.core;

/** 16.16 fixed point held in a long. */
public final class Fixed {

    private static final int SHIFT = 16;
    public static final long ONE = 1L << SHIFT;

    private Fixed() {
    }

    /** Parses a decimal such as "2.5", "-0.25" or "12". */
    public static long parse(String text) {
        text = text.trim();
        // The sign is stripped first so the fraction adds to the magnitude: "-0.25" gives
        // -(16384).
        boolean negative = text.startsWith("-");
        if (negative) {
            text = text.substring(1);
        }
        int dot = text.indexOf('.');
        String whole = dot < 0 ? text : text.substring(0, dot);
        long value = whole.length() > 0 ? Long.parseLong(whole) << SHIFT : 0;
        if (dot >= 0) {
            String frac = text.substring(dot + 1);
            long scale = 1;
            long digits = 0;
            // Digits past the ninth are ignored and the fraction is truncated; "2.5" gives 2<<16 =
            // 131072 plus (5<<16)/10 = 32768, so 163840.
            for (int i = 0; i < frac.length() && i < 9; i++) {
                digits = digits * 10 + (frac.charAt(i) - '0');
                scale *= 10;
            }
            value += (digits << SHIFT) / scale;
        }
        return negative ? -value : value;
    }

    public static long fromInt(int value) {
        return (long) value << SHIFT;
    }

    /** Rounds toward minus infinity. */
    public static int toInt(long value) {
        // An arithmetic shift, so -1.5 (-98304) gives -2.
        return (int) (value >> SHIFT);
    }
}
