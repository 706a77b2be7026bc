/*
 * Draws the paused game with an item panel over it and handles its keys, and also runs the save
 * point's saving screen. In the panel a wrapping cursor picks one row per item kind: mode 2 spends
 * coins to add one item, any other mode uses one, and BACK or a successful use returns to play.
 * For saving, setRecord supplies the record to fill and startSaving sets the exit. updateSaving
 * then writes the save on its first frame and leaves SAVE_TICKS frames later.
 */
package game;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.core.Draw;
import engine.core.Screen;
import engine.core.Util;
import engine.input.Keys;

/**
 * GameScreen state 5 over the paused game. Mode 1 lists the items the player carries (FIRE uses
 * one); mode 2 is the shop that sells them for the coins collected in play at
 * GameData.itemPrices. BACK returns to play. Also the saving screen of a save point.
 */
public class SubMenu {

    private static final int ROW_HEIGHT = 40;
    private static final int SAVE_TICKS = 15;
    private static SubMenu instance;

    private byte mode;
    private int cursor;
    /**
     * Filled in place on the first saving frame; when it is null, only the save progress is
     * committed.
     */
    private StageRecord record;
    private byte saveNext;
    private int saveTicks;

    public static SubMenu getInstance() {
        if (instance == null) {
            instance = new SubMenu();
        }
        return instance;
    }

    public void setMode(byte mode) {
        this.mode = mode;
    }

    public void enter() {
        cursor = 0;
    }

    /** The save point's record, filled by the saving screen. */
    public void setRecord(StageRecord record) {
        this.record = record;
    }

    public void update() {
        int count = GameData.itemPrices.length;
        Player player = GameScreen.getInstance().player;
        if (Screen.keys.isPressed(Keys.UP)) {
            // Wraps both ways over the item kinds: with 4 kinds, UP from 0 gives (0 + 3) % 4 = 3,
            // and DOWN from 3 gives 0.
            cursor = (cursor + count - 1) % count;
        } else if (Screen.keys.isPressed(Keys.DOWN)) {
            cursor = (cursor + 1) % count;
        } else if (Screen.keys.isPressed(Keys.FIRE)) {
            if (mode == 2) {
                int price = GameData.itemPrices[cursor];
                // A purchase happens only when the coins cover the price, and the shop stays open
                // either way, so several items can be bought.
                if (player.getCoins() >= price) {
                    player.addCoins(-price);
                    player.addItem(cursor, 1);
                }
            } else if (player.useItem(cursor)) {
                GameScreen.getInstance().goToState2();
            }
        } else if (Screen.keys.isPressed(Keys.BACK)) {
            GameScreen.getInstance().goToState2();
        }
    }

    public void paint(Graphics g) {
        GameScreen screen = GameScreen.getInstance();
        MainCanvas canvas = MainCanvas.getInstance();
        Player player = screen.player;
        // The game is painted first so that the panel sits over the paused scene.
        screen.paintGame(g);
        Draw.resetClip(g);
        GameScreen.paintDialogRect(g, 0, 60);
        int cx = Screen.halfWidth;
        g.drawImage(canvas.shopTextImage, cx, 8, Graphics.TOP | Graphics.HCENTER);
        // Coins at the top right: the money sign, then the digits.
        int coinY = 8 + canvas.shopTextImage.getHeight() + 4;
        canvas.coinDigits.drawDigits(g, Util.toDigits(player.getCoins()), Screen.screenWidth - 8, coinY, 1, Graphics.TOP | Graphics.RIGHT);
        // digitsWidth measures the digits so the sign lands to their left: 250 coins with 8-pixel
        // cells give 3 × 9 = 27, which puts the sign's right edge at screenWidth - 37.
        g.drawImage(canvas.coinSignImage, Screen.screenWidth - 10 - digitsWidth(player.getCoins()), coinY, Graphics.TOP | Graphics.RIGHT);
        Font font = Screen.getUiFont();
        g.setFont(font);
        int y = coinY + canvas.coinDigits.cellHeight() + 6;
        for (int i = 0; i < GameData.itemPrices.length; i++) {
            // The number is the price in the shop and the owned count otherwise; the description
            // changes colour when the player can't afford the item or owns none.
            int value = mode == 2 ? GameData.itemPrices[i] : player.getItemCount(i);
            boolean usable = mode == 2 ? player.getCoins() >= value : value > 0;
            g.drawImage(canvas.shopBorderImage, cx, y, Graphics.TOP | Graphics.HCENTER);
            Draw.outlinedText(g, GameData.itemDescriptions[i], cx, y + 4, usable ? 0xFFD456 : 0x9A9A9A, 0x5A3C23, Graphics.TOP | Graphics.HCENTER);
            int numY = y + 6 + font.getHeight();
            canvas.coinDigits.drawDigits(g, Util.toDigits(value), cx + 4, numY, 1, Graphics.TOP | Graphics.LEFT);
            if (mode == 2) {
                g.drawImage(canvas.coinSignImage, cx, numY, Graphics.TOP | Graphics.RIGHT);
            }
            if (i == cursor) {
                canvas.drawRightArrow(g, cx - 110, y + ROW_HEIGHT / 2);
                canvas.drawLeftArrow(g, cx + 110, y + ROW_HEIGHT / 2);
            }
            y += ROW_HEIGHT;
        }
        canvas.drawSoftKey(g, (byte)1, (byte)1);
        canvas.drawSoftKey(g, (byte)2, (byte)2);
    }

    private static int digitsWidth(int value) {
        // Each digit is one cell plus one pixel, matching the spacing of 1 that is passed to
        // drawDigits.
        return Util.toDigits(value).length * (MainCanvas.getInstance().coinDigits.cellWidth() + 1);
    }

    /**
     * Shows the wait note for a few frames, stores the player's state in the save point's record
     * as the restart point and commits the save. Then next 3 follows the pending exit
     * (applyPending); any other value returns to play.
     */
    public void startSaving(byte next) {
        saveNext = next;
        saveTicks = 0;
        MainCanvas.getInstance().setMessage("\u8bf7\u7b49\u5f85\u2026\u2026");
    }

    public void updateSaving() {
        GameScreen screen = GameScreen.getInstance();
        // The post-increment makes the first call do the whole save and set saveTicks to 1; calls
        // 2 to 14 only wait, and the 15th leaves.
        if (saveTicks++ == 0) {
            if (record != null) {
                Player player = screen.player;
                record.maxHp = player.getMaxHp();
                record.hp = player.getHp();
                // A new array sized to the number of item kinds, so the record holds its own
                // counts in StageRecord's item layout.
                record.items = new short[Tables.itemKindCount()];
                for (int i = 0; i < record.items.length; i++) {
                    record.items[i] = player.getItemCount(i);
                }
                record.kills = player.getKills();
                record.bestCombo = player.getBestCombo();
                record.combos = player.getCombos();
                record.coins = player.getCoins();
                record.score = player.getScore();
                record.entryX = player.getX();
                record.entryY = player.getY();
                record.entryDirection = player.getDirection();
                record.eventIndex = (short)screen.getMenuIndex();
                screen.addStageData(record);
            }
            SaveData data = SaveData.getInstance();
            // Progress and the saved flag are set before save so that the commit includes them.
            data.updateProgress();
            data.setSaved(true);
            data.save();
        } else if (saveTicks >= SAVE_TICKS) {
            if (saveNext == 3) {
                screen.applyPending();
            } else {
                screen.goToState2();
            }
        }
    }

    public void paintSaving(Graphics g) {
        GameScreen.getInstance().paintGame(g);
        Draw.resetClip(g);
        MainCanvas.getInstance().paintTextBox(g);
    }
}
