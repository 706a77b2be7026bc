/*
 * Runs three canvas states that share one cursor: state 12 moves it over the option list, state 16
 * asks to confirm the selected option, and state 15 bills that option and reports the result. init
 * must run before createLists, because createLists cuts its rows out of the panel that init sized.
 * The cursor keeps its selection while the confirm and purchase pages are up, so openPage and
 * onAnswer act on the option chosen in the list. The page field blocks input until an answer
 * arrives.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.Rect;
import engine.core.Screen;
import engine.input.Keys;
import game.menu.MenuCursor;
import game.menu.MenuList;

/**
 * The store (canvas states 12, 16, 15): the list of GameData.unlockOptions, the confirm page of
 * the chosen option, and the purchase page that waits for the purchase session (FrameHook) and
 * shows its answer. Option 0 unlocks chapters 1-3, option n chapter n; it is billed at point
 * n + 1. Unpaid unlocks nothing.
 */
public class StoreScreen {

    private static final int ROW = 24;
    private static final int GAP = 6;
    private static final int TITLE = 40;

    /**
     * Created on first use by getInstance and kept from then on, so the cursor survives moves
     * between the three states.
     */
    private static StoreScreen instance;
    private Rect area;
    private MenuList list;
    private MenuCursor cursor;
    private Image title;
    private Image border;
    // purchase page: 1 waiting, 2 paid, 3 unpaid
    private byte page;

    public static StoreScreen getInstance() {
        if (instance == null) {
            instance = new StoreScreen();
        }
        return instance;
    }

    /** The panel: a title band and one row per option, centred above the soft keys. */
    public void init() {
        // Example: three options give 40 + 3 × 30 = 130 pixels, and the panel keeps 16 pixels of
        // margin on each side.
        int height = TITLE + GameData.unlockOptions.length * (ROW + GAP);
        area = new Rect(16, MainCanvas.getInstance().centerYFor(height), Screen.screenWidth - 32, height);
    }

    /** The shop title and item border MainCanvas loaded. */
    public void loadImages() {
        title = MainCanvas.getInstance().shopTextImage;
        border = MainCanvas.getInstance().shopBorderImage;
    }

    public void createLists() {
        // The rows start under the title band and take the rest of the panel, n × (ROW + GAP)
        // pixels.
        Rect rows = new Rect(area.x, area.y + TITLE, area.width, area.height - TITLE);
        list = new MenuList(rows, GameData.unlockOptions.length, ROW, GAP);
        cursor = list.getCursor();
    }

    public void reset() {
        cursor.reset();
        // Page 0 means no purchase page is open.
        page = 0;
    }

    public void open() {
        reset();
    }

    public void update() {
        MainCanvas canvas = MainCanvas.getInstance();
        if (Screen.keys.isPressed(Keys.UP)) {
            cursor.moveUp(1);
        } else if (Screen.keys.isPressed(Keys.DOWN)) {
            cursor.moveDown(1);
        } else if (Screen.keys.isPressed(Keys.FIRE)) {
            // Only the state changes here; the selection stays in the cursor for openDetail and
            // openPage to read.
            canvas.setState((byte) 16);
        } else if (Screen.keys.isPressed(Keys.BACK)) {
            canvas.enterMainMenu();
        }
    }

    public void paint(Graphics g) {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.paintBackground(g, 0, 0);
        canvas.drawTextFrame(g, area.x, area.y, area.width, area.height);
        g.drawImage(title, area.centerX(), area.y + 8, Graphics.TOP | Graphics.HCENTER);
        int x = list.centerX();
        int y = list.top();
        int side = area.width / 2 - 12;
        // Only the cursor's visible window, from first to last, is drawn, with each row ROW + GAP
        // below the one before.
        for (int i = cursor.first(); i <= cursor.last(); i++) {
            int mid = y + ROW / 2;
            boolean on = i == cursor.selected();
            if (on) {
                g.drawImage(border, x, mid, Graphics.VCENTER | Graphics.HCENTER);
                canvas.drawRightArrow(g, x - side, mid);
                canvas.drawLeftArrow(g, x + side, mid);
            }
            // The text is centred in the row: with a 16-pixel font it starts (24 - 16) / 2 = 4
            // pixels down, and the selected row takes its own fill and outline colours.
            Draw.outlinedText(g, GameData.unlockOptions[i], x, y + (ROW - Screen.fontHeight) / 2,
                    on ? 15790136 : 13817245, on ? 8402984 : 3750201, Graphics.TOP | Graphics.HCENTER);
            y += ROW + GAP;
        }
        canvas.drawSoftKey(g, (byte) 2, (byte) 2);
    }

    /** Asks to confirm the chosen option. */
    public void openDetail() {
        MainCanvas.getInstance().setMessage("是否" + GameData.unlockOptions[cursor.selected()] + "？");
    }

    public void updateDetail() {
        if (Screen.keys.isPressed(Keys.FIRE)) {
            MainCanvas.getInstance().setState((byte) 15);
        } else if (Screen.keys.isPressed(Keys.BACK)) {
            MainCanvas.getInstance().setState((byte) 12);
        }
    }

    public void paintDetail(Graphics g) {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.paintBackground(g, 0, 0);
        canvas.paintTextBox(g);
        canvas.drawSoftKey(g, (byte) 2, (byte) 2);
    }

    /** Page 1 starts the purchase of the chosen option; 2 and 3 show its answer. */
    public void openPage(byte page) {
        this.page = page;
        MainCanvas canvas = MainCanvas.getInstance();
        switch (page) {
            case 1:
                canvas.setMessage("请等待……");
                // The billing point is the option index plus one, so option 0 bills at point 1;
                // onAnswer takes the session's answer.
                canvas.gameSession.start(cursor.selected() + 1, 1);
                break;
            case 2:
                canvas.setMessage("购买成功，关卡已开启。");
                break;
            default:
                canvas.setMessage("购买未成功，关卡仍未开启。");
                break;
        }
    }

    /** The purchase session's answer; paid unlocks the option's chapters and saves. */
    public void onAnswer(boolean paid) {
        if (paid) {
            SaveData data = SaveData.getInstance();
            int option = cursor.selected();
            // Chapter 0 is never unlocked here. Example with four options: option 0 unlocks
            // chapters 1, 2 and 3, while option 2 unlocks only chapter 2.
            for (int chapter = 1; chapter < GameData.unlockOptions.length; chapter++) {
                if (option == 0 || option == chapter) {
                    data.unlock(chapter);
                }
            }
            data.save();
        }
        openPage(paid ? (byte) 2 : (byte) 3);
    }

    public void updatePage() {
        // While page 1 waits for the answer, keys are ignored, so the page can't be left before
        // the purchase ends.
        if (page != 1 && (Screen.keys.isPressed(Keys.FIRE) || Screen.keys.isPressed(Keys.BACK))) {
            MainCanvas.getInstance().setState((byte) 12);
        }
    }

    public void paintPage(Graphics g) {
        MainCanvas canvas = MainCanvas.getInstance();
        canvas.paintBackground(g, 0, 0);
        canvas.paintTextBox(g);
    }
}
