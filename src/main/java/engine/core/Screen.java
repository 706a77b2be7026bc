package engine.core;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.input.Keys;
import engine.input.Pointer;

/**
 * Full-screen canvas with a frame loop. Each frame repaints; paint calls render, which runs the
 * frame's update itself. Key events feed the shared keys.
 */
public abstract class Screen extends Canvas implements Runnable {

    private static final int FRAME_MS = 60;

    public static int screenWidth = 240;
    public static int screenHeight = 320;
    public static int halfWidth = screenWidth / 2;
    public static int halfHeight = screenHeight / 2;
    /** Height of the UI font, set by the constructor (font metrics need the device). */
    public static int fontHeight;
    /** screenHeight / 20: 16 on 240x320, 12 on screens 240 px tall. */
    public static int sizeClass = screenHeight / 20;
    public static final Keys keys = new Keys();
    public static final Pointer pointer = new Pointer();
    /** Vibration milliseconds per shake level. */
    public static int vibrateScale = 50;
    /** 1: full-screen mode. */
    public static int displayMode = 1;
    /** The command chosen on the current screen, or null. */
    public Command pendingCommand;

    private static Screen current;
    private Thread loop;

    protected Screen() {
        current = this;
        setFullScreenMode(displayMode == 1);
        updateMetrics(getWidth(), getHeight());
        fontHeight = getUiFont().getHeight();
    }

    private static void updateMetrics(int w, int h) {
        if (w > 0 && h > 0) {
            screenWidth = w;
            screenHeight = h;
            halfWidth = w / 2;
            halfHeight = h / 2;
            sizeClass = h / 20;
        }
    }

    public static Font getUiFont() {
        return Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_MEDIUM);
    }

    public static void setMode(int mode) {
        displayMode = mode;
        if (current != null) {
            current.setFullScreenMode(mode == 1);
            updateMetrics(current.getWidth(), current.getHeight());
        }
    }

    /** Starts the frame loop (once). */
    public void activate() {
        if (loop == null) {
            loop = new Thread(this);
            loop.setDaemon(true);
            loop.start();
        }
    }

    public void run() {
        while (true) {
            long start = System.currentTimeMillis();
            if (isShown()) {
                repaint();
                serviceRepaints();
            }
            long wait = FRAME_MS - (System.currentTimeMillis() - start);
            try {
                Thread.sleep(wait > 5 ? wait : 5);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    protected abstract void updateFrame();

    protected abstract void render(Graphics g);

    /** One frame: update and paint, then the presses seen in it are dropped. */
    protected void paint(Graphics g) {
        int seen = keys.pressedMask();
        render(g);
        keys.endFrame(seen);
    }

    protected void sizeChanged(int w, int h) {
        updateMetrics(w, h);
    }

    /** Public so tests can inject keys. */
    public void keyPressed(int code) {
        keys.press(maskFor(code));
    }

    public void keyReleased(int code) {
        keys.release(maskFor(code));
    }

    protected void pointerPressed(int x, int y) {
        pointer.press(x, y);
    }

    /** Maps a key code: digits, the soft keys (-6 left, -7 right), select (-5), then game actions. */
    private int maskFor(int code) {
        if (code >= KEY_NUM0 && code <= KEY_NUM9) {
            return Keys.NUM0 << (code - KEY_NUM0);
        }
        switch (code) {
            case -6:
                return Keys.SOFT_LEFT;
            case -7:
                return Keys.SOFT_RIGHT;
            case -5:
                return Keys.SELECT;
            default:
                break;
        }
        int action;
        try {
            action = getGameAction(code);
        } catch (IllegalArgumentException e) {
            return 0;
        }
        switch (action) {
            case UP:
                return Keys.ARROW_UP;
            case DOWN:
                return Keys.ARROW_DOWN;
            case LEFT:
                return Keys.ARROW_LEFT;
            case RIGHT:
                return Keys.ARROW_RIGHT;
            case FIRE:
                return Keys.SELECT;
            default:
                return 0;
        }
    }
}
