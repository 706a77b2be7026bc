/*
 * Shows a single picture page through a lazily created singleton. open loads extra.png from the
 * /r1 pack; picture is null until then, so open must come before paint. paint clears the screen
 * and centres the picture with a soft key. update, on FIRE or BACK, drops the image and sets the
 * canvas to state 8.
 */
package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.ResourcePack;
import engine.core.Screen;
import engine.input.Keys;

/**
 * A picture page a level script opens (canvas state 21); either soft key returns to the game.
 */
public final class ExtraScreen {

    private static ExtraScreen instance;
    private Image picture;

    private ExtraScreen() {
    }

    public static ExtraScreen getInstance() {
        if (instance == null) {
            instance = new ExtraScreen();
        }
        return instance;
    }

    public void open() {
        picture = new ResourcePack("/r1", false).load("extra.png").toImage();
    }

    public void update() {
        // A single mask holds both keys, so either one closes the page.
        if (Screen.keys.isPressed(Keys.FIRE | Keys.BACK)) {
            picture = null;
            MainCanvas.getInstance().setState((byte) 8);
        }
    }

    public void paint(Graphics g) {
        Draw.clear(g);
        g.drawImage(picture, Screen.halfWidth, Screen.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        MainCanvas.getInstance().drawSoftKey(g, (byte) 2, (byte) 4);
    }
}
