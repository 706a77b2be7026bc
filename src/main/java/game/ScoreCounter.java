package game;

/**
 * A score-panel number that counts up to its target. getDigits gives the fixed number of digits,
 * lowest first like Util.toDigits (ImageStrip.drawDigits draws index 0 rightmost), zero-padded.
 */
public class ScoreCounter {

    private final int[] digits;
    private int value;
    private int target;
    private boolean running;

    public ScoreCounter(int digitCount) {
        digits = new int[digitCount];
    }

    public void setTarget(int target) {
        this.target = target;
    }

    public void start() {
        value = 0;
        running = value != target;
    }

    /** Raises the target; a stopped counter counts on to it. */
    public void add(int amount) {
        target += amount;
        running = value != target;
    }

    /** Each step covers an eighth of the rest, at least 1. */
    public void update() {
        if (running) {
            int step = (target - value) / 8;
            if (step == 0) {
                step = target > value ? 1 : -1;
            }
            value += step;
            running = value != target;
        }
    }

    /** Skips the counting: shows the target at once. */
    public void finish() {
        value = target;
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    public int[] getDigits() {
        int v = value < 0 ? 0 : value;
        for (int i = 0; i < digits.length; i++) {
            digits[i] = v % 10;
            v /= 10;
        }
        return digits;
    }
}
