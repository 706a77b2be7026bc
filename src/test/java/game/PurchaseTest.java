package game;

import static org.junit.Assert.assertEquals;

import java.util.Hashtable;

import org.junit.After;
import org.junit.Test;

import engine.input.Keys;

/**
 * Buys through the billing stand-in: unpaid grants nothing; set to paid (from here only), the
 * store unlocks the chapter and the save point keeps its contract.
 */
public class PurchaseTest {

    @After
    public void unpaid() {
        Harness.billing(false);
    }

    @Test
    public void storeUnlocksOnlyWhenPaid() {
        final MainCanvas canvas = Harness.menu();
        Hashtable unlocked = (Hashtable) Harness.field(SaveData.getInstance(), "unlocked");
        unlocked.clear();
        for (int round = 0; round < 2; round++) {
            Harness.billing(round == 1);
            // the "not bought" note (no menu path enters it), then the store
            Harness.run(new Runnable() {
                public void run() {
                    canvas.setState((byte) 14);
                }
            });
            Harness.press(Keys.FIRE);
            Harness.waitCanvas(12, 3000);
            Harness.press(Keys.DOWN);
            Harness.press(Keys.FIRE);
            Harness.waitCanvas(16, 3000);
            Harness.press(Keys.FIRE);
            Harness.waitCanvas(15, 3000);
            Harness.sleep(300);
            assertEquals(round == 1, unlocked.containsKey(new Integer(101)));
            assertEquals(round == 1, unlocked.containsKey(new Integer(104)));
            assertEquals(false, unlocked.containsKey(new Integer(201)));
            Harness.press(Keys.FIRE);
            Harness.waitCanvas(12, 3000);
            Harness.press(Keys.BACK);
            Harness.waitCanvas(5, 3000);
        }
    }

    @Test
    public void savePointContractOnlyWhenPaid() {
        final GameScreen gs = Harness.play(1, 2);
        // unpaid: touching the save point (kind 16, id 1) asks; FIRE signs, the answer is "not paid"
        final Entity point = gs.findEntity(Entity.SAVE_POINT, 1);
        Harness.run(new Runnable() {
            public void run() {
                gs.player.setPosition(point.getX() - 24, gs.player.getY());
            }
        });
        Harness.hold(Keys.RIGHT, 600);
        Harness.waitGame(6, 5000);
        Harness.press(Keys.FIRE);
        Harness.sleep(300);
        assertEquals(2, ((Byte) Harness.field(gs, "pendingKind")).intValue());
        assertEquals(0, gs.getMenuIndex());
        Harness.press(Keys.FIRE);
        Harness.waitGame(2, 5000);
        // paid: the same screen keeps the contract (menuIndex) and saves
        Harness.billing(true);
        Harness.run(new Runnable() {
            public void run() {
                gs.setMenuIndex((short) 1);
                gs.setState((byte) 6);
            }
        });
        Harness.press(Keys.FIRE);
        Harness.sleep(300);
        assertEquals(3, ((Byte) Harness.field(gs, "pendingKind")).intValue());
        assertEquals(1, gs.getMenuIndex());
        Harness.waitGame(2, 5000);
    }
}
