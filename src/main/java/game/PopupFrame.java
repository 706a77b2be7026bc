package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Rect;
import engine.core.Sprite;
import engine.view.View;

/**
 * The popup of the options, help and about screens and of the score panel: a slate that slides
 * up from below its area, stays open, and slides back down. Phases: 2 opening, 1 open,
 * 3 closing, 0 closed.
 */
public final class PopupFrame {

    /** The frame, a WIDTH x HEIGHT slate whose pivot is its bottom centre. */
    public static Sprite slate;

    private static final int WIDTH = 224;
    private static final int HEIGHT = 256;
    // space kept free under the frame for the soft keys
    private static final int MARGIN = 28;
    private static final int TITLE_HEIGHT = 44;
    private static final int STEP = HEIGHT / 6;

    private static PopupFrame instance;
    private byte phase;
    // how far the frame is below its open position
    private int drop;
    private int areaX;
    private int areaY;
    private int areaWidth;
    private int areaHeight;

    private PopupFrame() {
    }

    public static PopupFrame getInstance() {
        if (instance == null) {
            instance = new PopupFrame();
        }
        return instance;
    }

    public byte getPhase() {
        return phase;
    }

    public void open() {
        phase = 2;
        drop = HEIGHT + MARGIN;
    }

    public void close() {
        phase = 3;
    }

    /** One frame of sliding in; instant ends it at once. Reaching the top makes the phase 1. */
    public void animateOpen(boolean instant) {
        drop -= STEP;
        if (instant || drop <= 0) {
            drop = 0;
            phase = 1;
        }
    }

    /** One frame of sliding out; once below the area the phase is 0. */
    public void animateClose(boolean instant) {
        drop += STEP;
        if (instant || drop >= HEIGHT + MARGIN) {
            drop = HEIGHT + MARGIN;
            phase = 0;
        }
    }

    /** The area the frame is laid out in, moved by the view's shake offset. */
    public void setArea(View area) {
        areaX = area.getClipX() + area.getOffsetX();
        areaY = area.getClipY() + area.getOffsetY();
        areaWidth = area.getClipWidth();
        areaHeight = area.getClipHeight();
    }

    public int centerX() {
        return areaX + areaWidth / 2;
    }

    /** The frame's bottom edge at its current position. */
    public int bottom() {
        return areaY + areaHeight - MARGIN + drop;
    }

    /** The text area inside the frame (under the title, over the tabs), cut at the area's bottom. */
    public Rect contentRect(View area) {
        setArea(area);
        Rect r = inner();
        r.height = Math.max(0, Math.min(r.height, areaY + areaHeight - r.y));
        return r;
    }

    /** The frame with a darker panel behind the content. */
    public void paint(Graphics g) {
        paintFrame(g);
        Rect r = inner();
        g.setColor(0x2A2018);
        g.fillRect(r.x, r.y, r.width, r.height);
        g.setColor(0x8C7A5A);
        g.drawRect(r.x, r.y, r.width - 1, r.height - 1);
    }

    public void paintFrame(Graphics g) {
        slate.paint(g, centerX(), bottom());
    }

    /** The title image centred at the top of the frame. */
    public void paintTitle(Graphics g, Image title) {
        g.drawImage(title, centerX(), bottom() - HEIGHT + TITLE_HEIGHT / 2, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** Tabs first..last along the frame's bottom edge; the current one is filled. */
    public void paintTabs(Graphics g, int first, int last, int current) {
        int y = bottom() - 16;
        int x = centerX() - (last - first) * 8 - 4;
        for (int i = first; i <= last; i++) {
            g.setColor(i == current ? 0xF0E6A0 : 0x6E5E40);
            g.fillRect(x, y, 8, 8);
            x += 16;
        }
    }

    /** The page arrows on the frame's sides, each only when that page exists. */
    public void paintArrows(Graphics g, boolean left, boolean right) {
        int y = bottom() - HEIGHT / 2;
        if (left) {
            MainCanvas.getInstance().drawBigArrowLeft(g, centerX() - WIDTH / 2 + 8, y);
        }
        if (right) {
            MainCanvas.getInstance().drawBigArrowRight(g, centerX() + WIDTH / 2 - 8, y);
        }
    }

    private Rect inner() {
        int top = bottom() - HEIGHT + TITLE_HEIGHT;
        return new Rect(centerX() - WIDTH / 2 + 12, top, WIDTH - 24, HEIGHT - TITLE_HEIGHT - 24);
    }
}
