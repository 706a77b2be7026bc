package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Hashtable;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import engine.core.Screen;
import engine.input.Keys;

/**
 * Runs the MIDlet headless and buys through the billing stand-in: unpaid grants nothing; set to
 * paid (from here only), the store unlocks the chapter and the save point keeps its contract.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PurchaseTest {

    private static MainCanvas canvas;

    @BeforeClass
    public static void startGame() {
        canvas = Harness.menu();
    }

    @After
    public void unpaid() {
        Harness.billing(false);
    }

    @Test
    public void a_storeUnlocksOnlyWhenPaid() throws Exception {
        Hashtable unlocked = (Hashtable) field(SaveData.class, "unlocked").get(SaveData.getInstance());
        unlocked.clear();
        for (int round = 0; round < 2; round++) {
            Harness.billing(round == 1);
            canvas.setState((byte) 14);
            sleep(300);
            press(Keys.FIRE);
            waitCanvas(12);
            press(Keys.DOWN);
            press(Keys.FIRE);
            waitCanvas(16);
            press(Keys.FIRE);
            waitCanvas(15);
            sleep(300);
            assertEquals(round == 1, unlocked.containsKey(new Integer(101)));
            assertEquals(round == 1, unlocked.containsKey(new Integer(104)));
            assertTrue(!unlocked.containsKey(new Integer(201)));
            press(Keys.FIRE);
            waitCanvas(12);
            press(Keys.BACK);
            waitCanvas(5);
        }
    }

    @Test
    public void b_savePointContractOnlyWhenPaid() throws Exception {
        press(Keys.FIRE);
        for (int i = 0; i < 60 && canvas.getState() != 8; i++) {
            sleep(250);
        }
        GameScreen gs = GameScreen.getInstance();
        for (int i = 0; i < 200 && !(canvas.getState() == 8 && gs.getState() == 2); i++) {
            sleep(200);
            if (i % 10 == 9) {
                press(Keys.FIRE);
            }
        }
        assertEquals(2, gs.getState());
        Field pendingKind = field(GameScreen.class, "pendingKind");
        for (int round = 0; round < 2; round++) {
            Harness.billing(round == 1);
            gs.setMenuIndex((short) 1);
            gs.setState((byte) 6);
            sleep(300);
            press(Keys.FIRE);
            sleep(300);
            assertEquals(round == 1 ? 3 : 2, ((Byte) pendingKind.get(gs)).intValue());
            assertEquals(round == 1 ? 1 : 0, gs.getMenuIndex());
            if (round == 0) {
                press(Keys.FIRE);
            }
            for (int i = 0; i < 40 && gs.getState() != 2; i++) {
                sleep(100);
            }
            assertEquals(2, gs.getState());
        }
    }

    private static void waitCanvas(int state) {
        for (int i = 0; i < 40 && canvas.getState() != state; i++) {
            sleep(50);
        }
        assertEquals(state, canvas.getState());
    }

    private static Field field(Class owner, String name) throws Exception {
        Field f = owner.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    private static void press(int mask) {
        Screen.keys.press(mask);
        sleep(150);
        Screen.keys.release(mask);
        sleep(250);
    }

    private static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }
}
