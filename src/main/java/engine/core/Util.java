package engine.core;

import java.util.Random;

import javax.microedition.lcdui.Graphics;

public final class Util {

    private static final Random RANDOM = new Random();

    private Util() {
    }

    /** Errors are only reported, never fatal. */
    public static void log(Exception e) {
        System.out.println("error: " + e);
    }

    /** 0 .. n-1 (0 when n <= 0). */
    public static int random(int n) {
        return n > 0 ? (RANDOM.nextInt() >>> 1) % n : 0;
    }

    /** min .. max-1. */
    public static int randomBetween(int min, int max) {
        return min + random(max - min);
    }

    /** The decimal digits of a non-negative value, least significant first; 0 gives {0}. */
    public static int[] toDigits(int value) {
        int count = 1;
        for (int v = value / 10; v > 0; v /= 10) {
            count++;
        }
        int[] digits = new int[count];
        for (int i = 0; i < count; i++) {
            digits[i] = value % 10;
            value /= 10;
        }
        return digits;
    }

    public static void fill(Object[] array, Object value) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = value;
        }
    }

    public static void fillInts(int[] array, int value) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = value;
        }
    }

    public static void fillBooleans(boolean[] array, boolean value) {
        for (int i = array.length - 1; i >= 0; i--) {
            array[i] = value;
        }
    }

    /** Draws lines one font height apart, the first at y, in the current colour and font. */
    public static void drawLines(Graphics g, String[] lines, int x, int y, int anchor) {
        int step = g.getFont().getHeight();
        for (int i = 0; i < lines.length; i++) {
            g.drawString(lines[i], x, y + i * step, anchor);
        }
    }
}
