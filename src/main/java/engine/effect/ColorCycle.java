package engine.effect;

/**
 * Steps back and forth through a list of colours, one step per call, so text drawn with
 * next() pulses from the first colour to the last and back.
 */
public class ColorCycle {

    private final int[] colors;
    private int index = -1;
    private int dir = 1;

    public ColorCycle(int[] colors) {
        this.colors = colors;
    }

    public int next() {
        if (index + dir < 0 || index + dir >= colors.length) {
            dir = -dir;
        }
        index += dir;
        return colors[index];
    }
}
