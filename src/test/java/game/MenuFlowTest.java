package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.input.Keys;

/** Start overlay, loading bar and the sliding main menu. */
public class MenuFlowTest {

    @Test
    public void startOverlayLoadsIntoTheMainMenu() {
        MainCanvas canvas = Harness.start();
        if (canvas.getState() == 32) {
            Harness.press(Keys.SOFT_RIGHT);
            Harness.waitCanvas(4, 5000);
            assertEquals(0, SaveData.volume);
        }
        Harness.waitCanvas(5, 20000);
    }
}
