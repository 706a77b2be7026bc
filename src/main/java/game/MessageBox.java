package game;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;

import engine.core.ResourcePack;
import engine.core.Screen;
import engine.core.Util;
import engine.input.Keys;
import engine.text.TextBlock;
import engine.text.TextPainter;
import engine.view.View;

/**
 * In-game dialogue at the bottom of the view. A text is shown as pages; FIRE turns the page and
 * closes the box after the last one. Scripts come from /r5/message.dat.
 */
public class MessageBox {

    private static final int OPEN_TICKS = 4;
    private static String[][] scripts;

    private final TextPainter painter = new TextPainter();
    private String[] pages;
    private int page;
    private int ticks;

    /** Reads the message scripts. */
    public static void loadAssets() {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(
                    new ResourcePack("/r5", false).load("message.dat").getBytes()));
            scripts = new String[in.readShort()][];
            for (int i = 0; i < scripts.length; i++) {
                scripts[i] = new String[in.readShort()];
                for (int j = 0; j < scripts[i].length; j++) {
                    scripts[i][j] = in.readUTF();
                }
            }
            in.close();
        } catch (IOException e) {
            Util.log(e);
        }
    }

    public static void releaseAssets() {
        scripts = null;
    }

    public void showText(String text) {
        show(new String[]{text});
    }

    public void showScript(int id) {
        show(scripts[id]);
    }

    private void show(String[] texts) {
        pages = texts;
        page = 0;
        reset();
    }

    public boolean isShowing() {
        return pages != null;
    }

    /** Restarts the opening of the current page; a shown text stays shown. */
    public void reset() {
        ticks = 0;
        if (pages != null) {
            painter.setText(MainCanvas.getInstance().skillMenu.layout(pages[page], Screen.screenWidth - 24));
            painter.relayout();
        }
    }

    public void update() {
        if (ticks < OPEN_TICKS) {
            ticks++;
        } else if (Screen.keys.isPressed(Keys.FIRE)) {
            if (++page < pages.length) {
                reset();
            } else {
                pages = null;
            }
        }
    }

    /** The box opens from its middle over OPEN_TICKS frames, then shows the text. */
    public void paint(Graphics g) {
        View view = GameScreen.getInstance().viewport;
        int textHeight = painter.getText().getSize().height;
        int h = textHeight + 16;
        int w = view.getClipWidth() - 8;
        int x = view.getClipX() + 4;
        int y = view.getClipY() + view.getClipHeight() - h - 4;
        int open = h * ticks / OPEN_TICKS;
        MainCanvas.getInstance().drawTextFrame(g, x, y + (h - open) / 2, w, open);
        if (ticks >= OPEN_TICKS) {
            painter.setColor(0xD2D59D);
            painter.setOutlineColor(0x393939);
            painter.paint(g, x + w / 2, y + 8, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
