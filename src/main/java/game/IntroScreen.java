package game;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import engine.core.Draw;
import engine.core.ResourcePack;
import engine.core.Screen;
import engine.input.Keys;

/**
 * Edition 4's picture page between 1_1 and 1_2 (GameScreen state 16). It is shown once; the
 * left soft key goes on into the next level.
 */
public class IntroScreen {

    private Image picture;
    private boolean finished;

    public void enter() {
        picture = new ResourcePack("/r1", false).load("intro.png").toImage();
    }

    public void update() {
        if (Screen.keys.isPressed(Keys.FIRE)) {
            finished = true;
            picture = null;
            GameScreen.getInstance().enterNextStageCore();
        }
    }

    public void paint(Graphics g) {
        Draw.clear(g);
        g.drawImage(picture, Screen.halfWidth, Screen.halfHeight, Graphics.HCENTER | Graphics.VCENTER);
        MainCanvas.getInstance().drawSoftKey(g, (byte) 1, (byte) 3);
    }

    public boolean isFinished() {
        return finished;
    }
}
