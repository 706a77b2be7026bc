package engine.input;

/**
 * Touch input. The game is played on the keypad, so touch controls stay disabled (isEnabled);
 * a tap is still recorded until the next reset.
 */
public final class Pointer {

    public int x;
    public int y;
    public boolean pressed;
    private boolean enabled;

    public boolean isEnabled() {
        return enabled;
    }

    public void press(int px, int py) {
        x = px;
        y = py;
        pressed = true;
    }

    public void reset() {
        pressed = false;
    }
}
