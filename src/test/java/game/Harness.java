package game;

import javax.microedition.lcdui.Display;

import engine.core.Screen;
import engine.input.Keys;

/**
 * Starts the MIDlet once per test JVM in MicroEmulator's headless device and drives it as a
 * player would: keys go in through the shared Keys, the game's own frame loop runs the frames.
 */
public final class Harness {

    public interface Check {
        boolean ok();
    }

    private static MainCanvas canvas;

    private Harness() {
    }

    /** The running canvas once shown; it may still be at the start overlay (state 32). */
    public static synchronized MainCanvas start() {
        if (canvas == null) {
            new Thread() {
                public void run() {
                    org.microemu.app.Headless.main(new String[]{
                        "--appclassloader", "system", "--resizableDevice", "240", "320", "game.App"
                    });
                }
            }.start();
            waitFor(new Check() {
                public boolean ok() {
                    return MainCanvas.getInstance() != null && MainCanvas.getInstance().isShown();
                }
            }, 20000);
            canvas = MainCanvas.getInstance();
            // showNotify clears the keys: let it pass before the first press
            sleep(1000);
        }
        return canvas;
    }

    /** Back to the main menu (canvas state 5) through the game's own ways back. */
    public static MainCanvas menu() {
        final MainCanvas c = start();
        if (c.getState() == 32) {
            press(Keys.SOFT_LEFT);
        } else if (c.getState() != 5) {
            run(new Runnable() {
                public void run() {
                    if (c.getState() == 8) {
                        GameScreen.getInstance().exitToMenu();
                    } else {
                        c.restartLoading();
                    }
                }
            });
        }
        waitCanvas(5, 20000);
        return c;
    }

    /** Starts stage_level the way the menu does and waits until it is in play (state 2). */
    public static GameScreen play(final int stage, final int level) {
        final MainCanvas c = menu();
        run(new Runnable() {
            public void run() {
                c.startBattle(stage, level);
            }
        });
        return inPlay();
    }

    /** Presses FIRE through story text and hints until play (GameScreen state 2) runs. */
    public static GameScreen inPlay() {
        final GameScreen gs = GameScreen.getInstance();
        long end = System.currentTimeMillis() + 30000;
        while (!(canvas.getState() == 8 && gs.getState() == 2 && gs.isWaiting())
                && System.currentTimeMillis() < end) {
            sleep(300);
            if (canvas.getState() == 8 && gs.getState() == 1) {
                press(Keys.FIRE);
            }
        }
        if (gs.getState() != 2) {
            throw new AssertionError("not in play: canvas " + canvas.getState() + ", game " + gs.getState());
        }
        return gs;
    }

    /** Puts a paid (test-only) or the unpaid stand-in billing service behind the purchase session. */
    public static void billing(boolean paid) {
        try {
            java.lang.reflect.Field f = FrameHook.class.getDeclaredField("service");
            f.setAccessible(true);
            f.set(start().gameSession, paid ? new billing.PaidBilling() : new billing.BillingService());
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** The value of o's private field name, declared in o's own class. */
    public static Object field(Object o, String name) {
        try {
            java.lang.reflect.Field f = o.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Runs r between two frames (Display.callSerially) and waits until it has run. */
    public static void run(final Runnable r) {
        final boolean[] done = new boolean[1];
        Display.getDisplay(App.getInstance()).callSerially(new Runnable() {
            public void run() {
                r.run();
                done[0] = true;
            }
        });
        waitFor(new Check() {
            public boolean ok() {
                return done[0];
            }
        }, 10000);
    }

    public static void press(int mask) {
        Screen.keys.press(mask);
        sleep(150);
        Screen.keys.release(mask);
        sleep(150);
    }

    public static void hold(int mask, int ms) {
        Screen.keys.press(mask);
        sleep(ms);
        Screen.keys.release(mask);
        sleep(100);
    }

    public static void waitCanvas(final int state, int ms) {
        waitFor(new Check() {
            public boolean ok() {
                return canvas.getState() == state;
            }
        }, ms);
    }

    public static void waitGame(final int state, int ms) {
        waitFor(new Check() {
            public boolean ok() {
                return GameScreen.getInstance().getState() == state;
            }
        }, ms);
    }

    public static void waitFor(Check check, int ms) {
        long end = System.currentTimeMillis() + ms;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out after " + ms + " ms");
            }
            sleep(50);
        }
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
