package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.Test;

import engine.core.Screen;
import engine.input.Keys;

/** Level opening and play in 1_1: the heroine driven by keys as a player would. */
public class PlayTest {

    /** Records every change of value() while it runs (polled far faster than a frame). */
    abstract static class Trace extends Thread {
        final Vector seen = new Vector();
        volatile boolean stop;

        abstract int value();

        Trace go() {
            setDaemon(true);
            start();
            return this;
        }

        public void run() {
            while (!stop) {
                record();
                Harness.sleep(5);
            }
        }

        synchronized void record() {
            Integer v = new Integer(value());
            if (seen.isEmpty() || !seen.lastElement().equals(v)) {
                seen.addElement(v);
            }
        }

        /** Stops and records the value as it is now, so the last change is never missed. */
        Vector end() {
            stop = true;
            try {
                join();
            } catch (InterruptedException e) {
                throw new RuntimeException(e);
            }
            record();
            return seen;
        }
    }

    static Trace playerStates() {
        return new Trace() {
            int value() {
                Player p = GameScreen.getInstance().player;
                return p == null ? -1 : p.getState();
            }
        }.go();
    }

    static Trace gameStates() {
        return new Trace() {
            int value() {
                return GameScreen.getInstance().getState();
            }
        }.go();
    }

    static boolean has(Vector seen, int v) {
        return seen.contains(new Integer(v));
    }

    static Player hero() {
        return GameScreen.getInstance().player;
    }

    static void waitPlayer(final int state, int ms) {
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return hero().getState() == state;
            }
        }, ms);
    }

    /** Loading, story text, walk-in, hint, walk-out, opening transition, chapter banner, play. */
    @Test
    public void levelOneOpensWithStoryWalkInHintAndBanner() {
        final MainCanvas c = Harness.menu();
        final GameScreen gs = GameScreen.getInstance();
        Harness.run(new Runnable() {
            public void run() {
                c.startBattle(1, 1);
            }
        });
        // state * 10 + sub state (the sub state only counts in state 1), and the load percentage
        Trace t = new Trace() {
            int value() {
                int s = gs.getState();
                return s == 1 ? 10 + ((Byte) Harness.field(gs, "subState")).intValue() : s * 10;
            }
        }.go();
        final int[] percent = new int[1];
        long end = System.currentTimeMillis() + 30000;
        while (!(gs.getState() == 2 && gs.isWaiting()) && System.currentTimeMillis() < end) {
            if (gs.getState() == 1 && gs.getSubStateTimer() > 0 && gs.getSubStateTimer() < 100) {
                percent[0] = Math.max(percent[0], gs.getSubStateTimer());
            }
            Object sub = Harness.field(gs, "subState");
            if (gs.getState() == 1 && (((Byte) sub).intValue() == 4 || ((Byte) sub).intValue() == 2)) {
                Harness.press(Keys.SELECT);
            }
            Harness.sleep(20);
        }
        Vector seen = t.end();
        assertTrue("load percentage shown", percent[0] > 0);
        int[] passage = {10, 14, 11, 12, 13, 130, 20};
        int at = 0;
        for (int i = 0; i < seen.size() && at < passage.length; i++) {
            if (((Integer) seen.elementAt(i)).intValue() == passage[at]) {
                at++;
            }
        }
        assertEquals("passage " + seen, passage.length, at);
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return ((game.hud.BannerModel) Harness.field(gs, "rollerModel")).isVisible();
            }
        }, 3000);
        assertEquals(8, c.getState());
    }

    static Trace height(final int ground) {
        return new Trace() {
            int value() {
                return ground - hero().y;
            }
        }.go();
    }

    static int max(Vector v) {
        int m = Integer.MIN_VALUE;
        for (int i = 0; i < v.size(); i++) {
            m = Math.max(m, ((Integer) v.elementAt(i)).intValue());
        }
        return m;
    }

    /**
     * 0, 7 and 9 do nothing with empty gauges. Walk, crouch, jump, double jump and dash; then
     * the first enemy fought with 5: combo steps, damage numbers, its hp down, the kill's score
     * and the rolling HUD reels; the counter stance after a swing and the jump attack. With full
     * gauges 0, 7 and 9 run arrow rain, special and big combo (states 12, 14, 20, back to 2).
     */
    @Test
    public void heroineMovesFightsAndCastsWhenCharged() {
        final GameScreen gs = Harness.play(1, 1);
        final Player p = hero();
        Trace t = gameStates();
        Harness.press(Keys.NUM0 | Keys.NUM7 | Keys.NUM9);
        assertEquals("[2]", t.end().toString());
        int x0 = p.x;
        int ground = p.y;
        Trace states = playerStates();
        Harness.hold(Keys.RIGHT, 500);
        assertTrue("walks right", p.x > x0 + 10);
        Harness.hold(Keys.DOWN, 300);
        Harness.sleep(300);
        Trace ys = height(ground);
        Harness.press(Keys.UP);
        waitPlayer(Player.STAND, 3000);
        int single = max(ys.end());
        ys = height(ground);
        Screen.keys.press(Keys.UP);
        Harness.sleep(100);
        Screen.keys.release(Keys.UP);
        Harness.sleep(150);
        Harness.press(Keys.UP);
        waitPlayer(Player.STAND, 3000);
        int twice = max(ys.end());
        assertTrue("jumps: " + single, single > 30);
        assertTrue("double jump goes higher: " + single + " " + twice, twice > single + 20);
        assertEquals(ground, p.y);
        Harness.sleep(500);
        int x1 = p.x;
        Harness.press(Keys.RIGHT);
        Harness.press(Keys.RIGHT);
        waitPlayer(Player.STAND, 3000);
        assertTrue("dash covers ground: " + (p.x - x1), p.x - x1 > 40);

        Enemy e = (Enemy) gs.enemies.elementAt(0);
        int score = p.getScore();
        Trace reel = new Trace() {
            int value() {
                return ((Byte) Harness.field(gs, "selectMode")).intValue();
            }
        }.go();
        int popups = 0;
        boolean hurt = false;
        long end = System.currentTimeMillis() + 30000;
        while (!e.isDead() && System.currentTimeMillis() < end) {
            if (e.x - p.x > 36) {
                Harness.hold(Keys.RIGHT, 100);
            } else {
                // 5-5-5: the three combo steps
                Harness.press(Keys.NUM5);
                Harness.press(Keys.NUM5);
                Harness.press(Keys.NUM5);
            }
            popups = Math.max(popups, gs.popups.size());
            hurt |= e.getHp() < e.getMaxHp();
        }
        assertTrue("enemy killed", e.isDead());
        assertTrue("damage numbers", popups > 0);
        assertTrue("hp went down before the kill", hurt);
        assertEquals(1, p.getKills());
        assertEquals(score + e.getScoreValue(), p.getScore());
        Harness.press(Keys.NUM5);
        waitPlayer(Player.COUNTER, 2000);
        Harness.press(Keys.UP);
        Harness.press(Keys.NUM5);
        waitPlayer(Player.STAND, 3000);
        assertEquals("score reels rolled", "[1, 2, 1]", reel.end().toString());
        Vector seen = states.end();
        int[] moves = {Player.WALK, Player.CROUCH, Player.JUMP, Player.DASH, Player.ATTACK,
            Player.ATTACK + 1, Player.ATTACK3, Player.JUMP_ATTACK};
        for (int i = 0; i < moves.length; i++) {
            assertTrue(moves[i] + " in " + seen, has(seen, moves[i]));
        }

        Harness.run(new Runnable() {
            public void run() {
                p.arrowRainCharge = p.profile.maxArrowRainCharge;
                p.specialCharge = p.profile.maxCharge;
                p.comboCharge = p.profile.maxCharge;
            }
        });
        int[] keys = {Keys.NUM0, Keys.NUM7, Keys.NUM9};
        int[] casts = {12, 14, 20};
        for (int i = 0; i < 3; i++) {
            t = gameStates();
            Harness.press(keys[i]);
            Harness.waitGame(casts[i], 5000);
            Harness.waitFor(new Harness.Check() {
                public boolean ok() {
                    return gs.getState() == 2 && p.getState() == Player.STAND;
                }
            }, 15000);
            assertEquals("[2, " + casts[i] + ", 2]", t.end().toString());
        }
        assertEquals(0, p.arrowRainCharge + p.specialCharge + p.comboCharge);
    }

    /**
     * Coins and a carried item dropped at her feet (the enemies' drop hook) are taken by touch;
     * the right soft key's shop then sells an item for its price and nothing without the coins.
     */
    @Test
    public void coinsAndItemsAreTakenAndSpentInTheShop() {
        final GameScreen gs = Harness.play(1, 1);
        final Player p = hero();
        int coin = 0;
        int item = 0;
        for (int i = gs.itemDefs.length - 1; i >= 0; i--) {
            EquipDef d = gs.itemDefs[i];
            if (d.kind == 4) {
                coin = d.id;
            } else if (d.kind == 5 && d.value == 0) {
                item = d.id;
            }
        }
        final int coinId = coin;
        final int itemId = item;
        final int price = GameData.itemPrices[0];
        final int drops = price / gs.findItemDef(coinId).value;
        Harness.run(new Runnable() {
            public void run() {
                for (int i = 0; i < drops; i++) {
                    gs.spawnProp(coinId, p.x, p.y - 1, p.getDirection());
                }
                gs.spawnProp(itemId, p.x, p.y - 1, p.getDirection());
            }
        });
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return p.getCoins() == price && p.getItemCount(0) == 1;
            }
        }, 5000);
        Harness.press(Keys.SOFT);
        Harness.waitGame(5, 2000);
        Harness.press(Keys.SELECT);
        Harness.press(Keys.SELECT);
        assertEquals(0, p.getCoins());
        assertEquals(2, p.getItemCount(0));
        Harness.press(Keys.DOWN);
        Harness.press(Keys.SELECT);
        assertEquals(0, p.getItemCount(1));
        Harness.press(Keys.BACK);
        Harness.waitGame(2, 2000);
    }

    /**
     * Left soft key: resume, restart (back at the start), items (SubMenu), options (canvas 9,
     * back into the menu), and back to the main menu after the confirm (BACK cancels it).
     */
    @Test
    public void inGameMenuRows() {
        Harness.play(1, 1);
        openRow(0);
        Harness.waitGame(2, 2000);
        Harness.hold(Keys.RIGHT, 600);
        int moved = hero().x;
        openRow(1);
        Harness.waitGame(2, 10000);
        assertTrue("restart puts her back at the start", hero().x < moved);
        openRow(2);
        Harness.waitGame(5, 2000);
        Harness.press(Keys.BACK);
        Harness.waitGame(2, 2000);
        openRow(3);
        Harness.waitCanvas(9, 3000);
        closePopup();
        Harness.waitCanvas(8, 5000);
        Harness.waitGame(4, 2000);
        Harness.press(Keys.RIGHT);
        Harness.press(Keys.RIGHT);
        Harness.press(Keys.SELECT);
        assertTrue("confirm asked", GameScreen.getInstance().pauseRequested);
        Harness.press(Keys.BACK);
        assertFalse(GameScreen.getInstance().pauseRequested);
        assertEquals(4, GameScreen.getInstance().getState());
        Harness.press(Keys.SELECT);
        Harness.press(Keys.SELECT);
        Harness.waitCanvas(4, 3000);
        Harness.waitCanvas(5, 20000);
    }

    /** Waits until the options/help frame is open, then closes it with BACK. */
    static void closePopup() {
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return PopupFrame.getInstance().getPhase() == 1;
            }
        }, 3000);
        Harness.press(Keys.BACK);
    }

    /** From play, opens the in-game menu and runs the given row. */
    static void openRow(int row) {
        Harness.press(Keys.MENU);
        Harness.waitGame(4, 2000);
        for (int i = 0; i < row; i++) {
            Harness.press(Keys.RIGHT);
        }
        assertEquals(row, MainCanvas.getInstance().gameMenuCursor.selected());
        Harness.press(Keys.SELECT);
    }

    /** An enemy's hit that takes all her hp (repeated while she blinks after an earlier hit). */
    static void die() {
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                Harness.run(new Runnable() {
                    public void run() {
                        Player p = hero();
                        p.takeDamage(p.getHp(), false, (Actor) GameScreen.getInstance().enemies.elementAt(0));
                    }
                });
                return hero().getState() >= Player.DYING;
            }
        }, 5000);
        waitPlayer(Player.DEAD, 5000);
        Harness.waitGame(8, 5000);
    }

    /**
     * In 1_2: death shows game over (state 8), FIRE retries the level at full hp from its start;
     * after the save point is signed (paid stand-in, test only) the retry is the revive cutscene
     * (player state 32 at the save point); BACK leaves for the main menu.
     */
    @Test
    public void gameOverRetriesRevivesOrLeaves() {
        final GameScreen gs = Harness.play(1, 2);
        int startX = hero().x;
        Harness.hold(Keys.RIGHT, 300);
        die();
        Harness.press(Keys.SELECT);
        Harness.waitGame(2, 10000);
        assertEquals(hero().getMaxHp(), hero().getHp());
        assertEquals(startX, hero().x);

        final Entity stone = (Entity) gs.savePoints.elementAt(0);
        Harness.billing(true);
        try {
            Harness.run(new Runnable() {
                public void run() {
                    hero().setPosition(stone.x - 40, stone.y);
                }
            });
            Screen.keys.press(Keys.RIGHT);
            Harness.waitGame(6, 5000);
            Screen.keys.release(Keys.RIGHT);
            Harness.press(Keys.SELECT);
            Harness.waitGame(2, 5000);
        } finally {
            Screen.keys.release(Keys.RIGHT);
            Harness.billing(false);
        }
        assertEquals(stone.getId(), gs.getMenuIndex());
        int savedX = hero().x;
        Harness.hold(Keys.LEFT, 300);
        die();
        Trace t = playerStates();
        Harness.press(Keys.SELECT);
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return gs.getState() == 2 && hero().getState() == Player.STAND;
            }
        }, 10000);
        assertTrue(t.end().toString(), has(t.seen, Player.REVIVE));
        assertEquals(savedX, hero().x);

        die();
        Harness.press(Keys.BACK);
        Harness.waitCanvas(4, 5000);
        Harness.waitCanvas(5, 20000);
    }
}
