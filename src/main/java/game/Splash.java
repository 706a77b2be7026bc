package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.Resource;
import engine.core.ResourcePack;

/**
 * The logo shown for a moment at start (canvas state 18) and the ending picture under the
 * closing text (state 20).
 */
public class Splash {

    // about two and a half seconds at 60 ms a frame
    private static final int FRAMES = 40;

    private final Image logo;
    private final Image ending;
    private int ticks;

    public Splash() {
        Resource[] files = new ResourcePack("/r1", false).loadAll(new String[]{
            "splash.png", "ending.png"
        });
        logo = files[0].toImage();
        ending = files[1].toImage();
    }

    public void update() {
        ticks++;
    }

    public boolean isDone() {
        return ticks >= FRAMES;
    }

    /** White screen, the logo centred on (x, y). */
    public void paint(Graphics g, int x, int y) {
        Draw.resetClip(g);
        Draw.fill(g, 0xFFFFFF);
        g.drawImage(logo, x, y, Graphics.HCENTER | Graphics.VCENTER);
    }

    /** The ending picture hangs from (x, y), its top centre. */
    public void paintEnding(Graphics g, int x, int y) {
        g.drawImage(ending, x, y, Graphics.HCENTER | Graphics.TOP);
    }
}
