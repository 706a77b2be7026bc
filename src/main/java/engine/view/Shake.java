package engine.view;

/**
 * Camera shake: while active, each update moves the target view by an offset that alternates
 * sides and dies away over DURATION frames.
 */
public class Shake {

    private static final int DURATION = 10;
    private static int level;
    private View target;
    private int power;
    private int time;

    public void setTarget(View target) {
        this.target = target;
    }

    /** Largest displacement is twice the power, in pixels. */
    public void setPower(int power) {
        this.power = power;
    }

    public void start() {
        time = DURATION;
        level = power;
    }

    /** Power of the most recently started shake. */
    public static int getLevel() {
        return level;
    }

    public boolean isActive() {
        return time > 0;
    }

    public void update() {
        time--;
        if (time <= 0) {
            stop();
            return;
        }
        int amp = (power * 2 * time + DURATION - 1) / DURATION;
        target.setOffset((time & 1) == 0 ? amp : -amp, (time & 2) == 0 ? amp / 2 : -amp / 2);
    }

    public void stop() {
        time = 0;
        if (target != null) {
            target.setOffset(0, 0);
        }
    }
}
