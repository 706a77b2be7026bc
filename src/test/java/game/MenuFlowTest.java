package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.core.Screen;
import engine.input.Keys;
import engine.text.TextBlock;

/**
 * Start overlay, loading bar, the sliding main menu and its entries (stage 2 order: new game,
 * continue, more games, options, help, about, exit), pause and the ending scroll.
 */
public class MenuFlowTest {

    /** The main menu after a fresh load, so the cursor stands on the first entry (new game). */
    private static MainCanvas home(final boolean saved) {
        final MainCanvas c = Harness.menu();
        Harness.run(new Runnable() {
            public void run() {
                c.restartLoading();
            }
        });
        Harness.waitCanvas(5, 20000);
        Harness.run(new Runnable() {
            public void run() {
                SaveData.getInstance().setSaved(saved);
            }
        });
        return c;
    }

    /** One slide step: a slide takes 12 frames, during which keys are ignored. */
    private static void slide(int mask) {
        Harness.press(mask);
        Harness.sleep(900);
    }

    /** FIRE and wait for the canvas state it leads to. */
    private static void fire(int state) {
        Harness.press(Keys.FIRE);
        Harness.waitCanvas(state, 20000);
    }

    private static void back(int state) {
        Harness.press(Keys.BACK);
        Harness.waitCanvas(state, 10000);
    }

    private static void waitPopupOpen() {
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return PopupFrame.getInstance().getPhase() == 1;
            }
        }, 10000);
    }

    private static Object subViewPage(MainCanvas c) {
        return Harness.field(c.subView, "page");
    }

    /** The sound prompt (canvas state 32, the start of this edition), answered with key. */
    private static void overlay(final MainCanvas c, int key) {
        Harness.run(new Runnable() {
            public void run() {
                c.setState((byte) 32);
            }
        });
        Harness.press(key);
        Harness.waitCanvas(4, 5000);
        Harness.waitCanvas(5, 20000);
    }

    @Test
    public void startOverlaySetsTheSoundAndLoadsIntoTheMainMenu() {
        MainCanvas c = Harness.menu();
        overlay(c, Keys.BACK);
        assertEquals(0, SaveData.volume);
        overlay(c, Keys.FIRE);
        assertEquals(60, SaveData.volume);
    }

    @Test
    public void slidingMenuWrapsBothWays() {
        home(true);
        // left from the first entry wraps to the last, right from the last back to the first;
        // without the wraps FIRE would land on exit (33) or continue (play)
        slide(Keys.LEFT);
        slide(Keys.RIGHT);
        fire(23);
        back(5);
    }

    @Test
    public void newGameWithoutSaveStartsTheTutorial() {
        home(false);
        fire(8);
        assertEquals(4, GameScreen.getInstance().stage);
        assertEquals(1, GameScreen.getInstance().level);
    }

    @Test
    public void newGameWithSaveConfirmsAndWipes() {
        home(true);
        Harness.run(new Runnable() {
            public void run() {
                SaveData.getInstance().getRecord(1, 2).score = 77;
            }
        });
        fire(23);
        back(5);
        assertTrue(SaveData.getInstance().hasSave());
        fire(23);
        fire(8);
        assertEquals(4, GameScreen.getInstance().stage);
        assertFalse(SaveData.getInstance().hasSave());
        assertFalse(SaveData.getInstance().hasRecord(1, 2));
    }

    @Test
    public void continueWithoutSaveShowsTheNote() {
        MainCanvas c = home(false);
        slide(Keys.RIGHT);
        fire(23);
        Harness.press(Keys.BACK);
        Harness.sleep(300);
        assertEquals(23, c.getState());
        fire(5);
    }

    @Test
    public void continueWithSaveStartsTheSavedLevel() {
        home(true);
        Harness.run(new Runnable() {
            public void run() {
                GameScreen.getInstance().savedStage = 2;
                GameScreen.getInstance().savedLevel = 1;
            }
        });
        slide(Keys.RIGHT);
        fire(8);
        assertEquals(2, GameScreen.getInstance().stage);
        assertEquals(1, GameScreen.getInstance().level);
    }

    @Test
    public void optionsToggleSoundStepVolumeAndSave() {
        final MainCanvas c = home(true);
        final boolean sound = SaveData.sound;
        Harness.run(new Runnable() {
            public void run() {
                SaveData.volume = 100;
            }
        });
        slide(Keys.RIGHT);
        slide(Keys.RIGHT);
        slide(Keys.RIGHT);
        fire(9);
        waitPopupOpen();
        // RIGHT on one row, DOWN, RIGHT on the other: sound flips, volume steps 5 -> 0 (wraps)
        Harness.press(Keys.RIGHT);
        Harness.press(Keys.DOWN);
        Harness.press(Keys.RIGHT);
        back(5);
        assertEquals(!sound, SaveData.sound);
        assertEquals(0, SaveData.volume);
        // start-up again from the record store (no close: that would write these fields itself)
        Harness.run(new Runnable() {
            public void run() {
                SaveData.volume = 40;
                SaveData.sound = sound;
                SaveData.init();
                c.loadSaveData();
                SaveData.getInstance().readRecords();
                SaveData.getInstance().readPosition();
            }
        });
        assertEquals(!sound, SaveData.sound);
        assertEquals(0, SaveData.volume);
    }

    @Test
    public void helpTurnsSevenPages() {
        MainCanvas c = home(true);
        slide(Keys.LEFT);
        slide(Keys.LEFT);
        slide(Keys.LEFT);
        fire(10);
        waitPopupOpen();
        TextBlock page = c.infoPanel.getContent();
        Harness.press(Keys.LEFT);
        assertSame("no page before the first", page, c.infoPanel.getContent());
        for (int i = 1; i < 7; i++) {
            Harness.press(Keys.RIGHT);
            assertNotSame("page " + (i + 1), page, c.infoPanel.getContent());
            page = c.infoPanel.getContent();
        }
        Harness.press(Keys.RIGHT);
        assertSame("no page after the seventh", page, c.infoPanel.getContent());
        Harness.press(Keys.LEFT);
        assertNotSame(page, c.infoPanel.getContent());
        back(5);
    }

    @Test
    public void aboutTextScrollsByItself() {
        MainCanvas c = home(true);
        slide(Keys.LEFT);
        slide(Keys.LEFT);
        fire(11);
        waitPopupOpen();
        int y = c.infoPanel.offsetY();
        Harness.sleep(600);
        assertTrue(c.infoPanel.offsetY() < y);
        back(5);
    }

    @Test
    public void subViewShowsExitAndMoreGamesPages() {
        MainCanvas c = home(true);
        // never FIRE on the exit page: its left soft key quits the shared MIDlet
        slide(Keys.LEFT);
        fire(33);
        assertEquals((byte) 6, subViewPage(c));
        back(5);
        slide(Keys.RIGHT);
        slide(Keys.RIGHT);
        slide(Keys.RIGHT);
        fire(33);
        assertEquals((byte) 0, subViewPage(c));
        back(5);
    }

    @Test
    public void hidePausesUntilTheRightSoftKey() {
        final MainCanvas c = home(true);
        Harness.run(new Runnable() {
            public void run() {
                c.hideNotify();
            }
        });
        Harness.press(Keys.FIRE);
        Harness.sleep(300);
        assertEquals(5, c.getState());
        Harness.press(Keys.BACK);
        fire(23);
        back(5);
    }

    @Test
    public void endingScrollsBackToTheMainMenu() {
        final MainCanvas c = Harness.start();
        Harness.play(1, 2);
        Harness.run(new Runnable() {
            public void run() {
                c.setState((byte) 20);
            }
        });
        Harness.press(Keys.FIRE);
        assertEquals("a key before the end does nothing", 20, c.getState());
        // DOWN held doubles the scroll speed; keep pressing another key until the scroll has ended
        Screen.keys.press(Keys.DOWN);
        try {
            long end = System.currentTimeMillis() + 30000;
            while (c.getState() == 20 && System.currentTimeMillis() < end) {
                Harness.press(Keys.NUM5);
            }
        } finally {
            Screen.keys.release(Keys.DOWN);
        }
        Harness.waitCanvas(5, 20000);
    }
}
