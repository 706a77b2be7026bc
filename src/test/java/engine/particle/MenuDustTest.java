/*
 * Checks that the main menu's overlay particles move: it records every particle's coordinates
 * between two frames, waits 300 ms while the game's own frame loop runs, then records them again
 * and counts the coordinates that changed.
 */
package engine.particle;

import static org.junit.Assert.assertTrue;

import org.junit.Test;

import game.GameScreen;
import game.Harness;

/** The dust drifting over the main menu. */
public class MenuDustTest {

    /**
     * Reads x then y of each particle, layer by layer, inside Harness.run so no frame moves them
     * mid-read; slots past the last particle stay 0.
     */
    private static long[] positions() {
        final long[] xy = new long[64];
        Harness.run(new Runnable() {
            public void run() {
                ParticleSystem[] layers = GameScreen.getInstance().overlayLists;
                int n = 0;
                for (int i = 0; i < layers.length; i++) {
                    for (int j = 0; j < layers[i].size(); j++) {
                        xy[n++] = layers[i].get(j).x;
                        xy[n++] = layers[i].get(j).y;
                    }
                }
            }
        });
        return xy;
    }

    @Test
    public void dustMovesOnTheMenu() {
        Harness.menu();
        long[] before = positions();
        Harness.sleep(300);
        long[] after = positions();
        int moved = 0;
        for (int i = 0; i < before.length; i++) {
            if (before[i] != after[i]) {
                moved++;
            }
        }
        assertTrue("moved " + moved, moved > 10);
    }
}
