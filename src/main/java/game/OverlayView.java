package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.Rect;
import engine.core.Resource;
import engine.core.ResourcePack;
import engine.core.Screen;
import engine.input.Keys;

/**
 * Edition 2's full-screen pages. new OverlayView(true) is the start prompt asking whether to
 * turn sound on. new OverlayView(rect) is the main menu's sub view, which shows in canvas state
 * 33 either the channel page (show) or the exit page (open(6)); neither reaches the network.
 */
public class OverlayView {

    private static final byte PAGE_CHANNEL = 0;
    private static final byte PAGE_EXIT = 6;
    private static final int TEXT = 15790136;
    private static final int OUTLINE = 8402984;

    /** The prompt's answer, valid once isDone. */
    public boolean accepted;
    private boolean done;
    private Image question;
    private Image answer;
    private Rect rect;
    private Image backdrop;
    private byte page;

    /** The sound prompt. */
    public OverlayView(boolean prompt) {
        Resource[] files = new ResourcePack("/r1", false).loadAll(new String[]{
            "openSound.png", "openSoundGood.png"
        });
        question = files[0].toImage();
        answer = files[1].toImage();
    }

    /** The sub view inside rect; load brings its backdrop. */
    public OverlayView(Rect rect) {
        this.rect = rect;
    }

    public void load() {
        backdrop = new ResourcePack("/r1", false).load("subView.png").toImage();
    }

    public void release() {
        backdrop = null;
    }

    /** The channel page. The menu stays in state 5 when it calls this, so the state is set here. */
    public void show() {
        MainCanvas.getInstance().setState((byte) 33);
        open(PAGE_CHANNEL);
    }

    /** Shows a page: 6 is the exit page. */
    public void open(byte page) {
        this.page = page;
    }

    public boolean isDone() {
        return done;
    }

    /**
     * Prompt: the left soft key answers yes, the right no. Sub view: the right soft key goes
     * back to the menu; on the exit page the left soft key quits.
     */
    public void update() {
        boolean yes = Screen.keys.isPressed(Keys.FIRE);
        boolean no = Screen.keys.isPressed(Keys.BACK);
        if (rect == null) {
            if (yes || no) {
                accepted = yes;
                done = true;
            }
        } else if (no) {
            MainCanvas.getInstance().enterMainMenu();
        } else if (yes && page == PAGE_EXIT) {
            MainCanvas.getInstance().exitApp();
        }
    }

    public void paint(Graphics g) {
        MainCanvas canvas = MainCanvas.getInstance();
        Draw.clear(g);
        if (rect == null) {
            int y = Screen.screenHeight <= 240 ? 124 : 174;
            g.drawImage(question, Screen.halfWidth, y, Graphics.HCENTER | Graphics.TOP);
            g.drawImage(answer, Screen.halfWidth, y + 18, Graphics.HCENTER | Graphics.TOP);
            canvas.drawSoftKey(g, (byte) 1, (byte) 1);
            canvas.drawSoftKey(g, (byte) 2, (byte) 2);
            return;
        }
        Draw.pushClip(g);
        g.setClip(rect.x, rect.y, rect.width, rect.height);
        g.drawImage(backdrop, rect.centerX(), rect.centerY(), Graphics.HCENTER | Graphics.VCENTER);
        String[] lines = page == PAGE_EXIT ? GameData.exitPrompts : GameData.channelLinks;
        int step = Screen.fontHeight + 4;
        int y = rect.centerY() - lines.length * step / 2;
        for (int i = 0; i < lines.length; i++) {
            Draw.outlinedText(g, lines[i], rect.centerX(), y + i * step, TEXT, OUTLINE, Graphics.HCENTER | Graphics.TOP);
        }
        Draw.popClip(g);
        if (page == PAGE_EXIT) {
            canvas.drawSoftKey(g, (byte) 1, (byte) 1);
            canvas.drawSoftKey(g, (byte) 2, (byte) 2);
        } else {
            canvas.drawSoftKey(g, (byte) 2, (byte) 4);
        }
    }
}
