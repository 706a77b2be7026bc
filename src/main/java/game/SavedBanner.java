package game;

import engine.core.Screen;

/**
 * The horizontal slide of the "level recorded" banner (GameScreen state 15). Phases: 0 hidden,
 * 4 sliding in from the left, 1 resting at the centre x, 5 sliding out to the right.
 */
public class SavedBanner {

    private int restX;
    private int x;
    private byte phase;

    public void setCenterX(int x) {
        restX = x;
        this.x = x;
    }

    public int getCenterX() {
        return x;
    }

    public byte getPhase() {
        return phase;
    }

    public void show() {
        x = -Screen.halfWidth;
        phase = 4;
    }

    public void hide() {
        phase = 5;
    }

    /** eased: moves half the remaining way each frame; otherwise a fixed 24 pixels. */
    public void slideIn(boolean eased) {
        x = step(x, restX, eased);
        if (x == restX) {
            phase = 1;
        }
    }

    public void slideOut(boolean eased) {
        int end = Screen.screenWidth + Screen.halfWidth;
        x = step(x, end, eased);
        if (x == end) {
            phase = 0;
        }
    }

    private static int step(int from, int to, boolean eased) {
        int d = eased ? (to - from) / 2 : 24;
        if (d < 4) {
            d = 4;
        }
        return from + d >= to ? to : from + d;
    }
}
