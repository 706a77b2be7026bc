package game.hud;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import engine.core.Draw;

/**
 * Paints the banner text in Draw's current text style, unrolled from its centre as far as the
 * model is open.
 */
public class BannerView {

    private final BannerModel model;
    private String text = "";
    private int width;
    private int height;

    public BannerView(BannerModel model) {
        this.model = model;
    }

    public void setText(String text, Font font) {
        this.text = text;
        width = font.stringWidth(text) + 4;
        height = font.getHeight() + 4;
    }

    /** The text's box is centred on x; anchor's vertical part places it as for drawString. */
    public void paint(Graphics g, int x, int y, int anchor) {
        int w = width * model.openness() / 100;
        int top = (anchor & Graphics.BOTTOM) != 0 ? y - height + 2 : y - 2;
        Draw.pushClip(g);
        g.clipRect(x - w / 2, top, w, height);
        Draw.styledText(g, text, x, y, anchor);
        Draw.popClip(g);
    }
}
