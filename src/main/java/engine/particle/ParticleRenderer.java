package engine.particle;

import engine.core.Sprite;
import engine.core.Util;
import java.util.Vector;
import javax.microedition.lcdui.Graphics;

/**
 * Draws particles with a list of sprites: a particle uses the sprite numbered by its frame and
 * shows the step of that sprite's action matching its age, so the action's steps play the
 * particle's fade-out over its life; near the end it is also drawn on fewer frames.
 */
public class ParticleRenderer {

    private final Vector sprites = new Vector();

    public void add(Sprite sprite) {
        sprites.addElement(sprite);
    }

    void paint(Graphics g, Particle p) {
        Sprite s = (Sprite) sprites.elementAt(p.frame);
        int action = s.getAction();
        int n = s.data.stepCount(action);
        int left = p.life - p.age;
        // Over the last quarter of its life the particle shows on fewer and fewer frames.
        if (n > 0 && (left * 4 > p.life || Util.random(p.life / 4 + 1) < left)) {
            s.paintFrame(g, s.data.stepFrame(action, p.age * n / p.life), 0, p.screenX(), p.screenY());
        }
    }
}
