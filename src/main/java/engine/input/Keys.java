package engine.input;

/**
 * Key state as bit masks. A mask may hold several keys; isPressed/isHeld are true when any of
 * them is. "Pressed" means went down since the last frame; the frame loop calls endFrame.
 */
public final class Keys {

    public static final int NUM0 = 1;
    public static final int NUM1 = 1 << 1;
    public static final int NUM2 = 1 << 2;
    public static final int NUM3 = 1 << 3;
    public static final int NUM4 = 1 << 4;
    public static final int NUM5 = 1 << 5;
    public static final int NUM6 = 1 << 6;
    public static final int NUM7 = 1 << 7;
    public static final int NUM8 = 1 << 8;
    public static final int NUM9 = 1 << 9;
    public static final int ARROW_UP = 1 << 10;
    public static final int ARROW_DOWN = 1 << 11;
    public static final int ARROW_LEFT = 1 << 12;
    public static final int ARROW_RIGHT = 1 << 13;
    public static final int SELECT = 1 << 14;
    public static final int SOFT_LEFT = 1 << 15;
    public static final int SOFT_RIGHT = 1 << 16;

    public static final int UP = NUM2 | ARROW_UP;
    public static final int DOWN = NUM8 | ARROW_DOWN;
    public static final int LEFT = NUM4 | ARROW_LEFT;
    public static final int RIGHT = NUM6 | ARROW_RIGHT;
    public static final int FIRE = NUM5 | SELECT | SOFT_LEFT;
    public static final int MENU = SOFT_LEFT;
    public static final int BACK = SOFT_RIGHT;
    public static final int SOFT = SOFT_RIGHT;

    private int held;
    private int pressed;
    // frame counter and, per key bit, the frame of its previous press (for double presses)
    private int frame;
    private final int[] lastPress = new int[17];
    private int doubled;
    private int doublePressDelay = 8;

    public Keys() {
        clear();
    }

    /** Marks the keys of mask as gone down. */
    public synchronized void press(int mask) {
        for (int i = 0; i < lastPress.length; i++) {
            if ((mask & (1 << i)) != 0) {
                if (frame - lastPress[i] <= doublePressDelay) {
                    doubled |= 1 << i;
                }
                lastPress[i] = frame;
            }
        }
        held |= mask;
        pressed |= mask;
    }

    public synchronized void release(int mask) {
        held &= ~mask;
    }

    /** Ends a frame: the presses seen in it (seen = pressed at the frame start) are dropped. */
    public synchronized void endFrame(int seen) {
        pressed &= ~seen;
        doubled &= ~seen;
        frame++;
    }

    public synchronized int pressedMask() {
        return pressed;
    }

    public boolean isPressed(int mask) {
        return (pressed & mask) != 0;
    }

    public boolean isHeld(int mask) {
        return (held & mask) != 0;
    }

    public boolean isAnyPressed() {
        return pressed != 0;
    }

    /** True when a key of mask went down again within the double-press delay (in frames). */
    public boolean isDoublePressed(int mask) {
        return (doubled & mask) != 0;
    }

    public void setDoublePressDelay(int frames) {
        doublePressDelay = frames;
    }

    public synchronized void clear() {
        held = 0;
        pressed = 0;
        doubled = 0;
        for (int i = 0; i < lastPress.length; i++) {
            lastPress[i] = -1000;
        }
    }
}
