package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import engine.core.Screen;
import engine.input.Keys;

/**
 * Level exit with its records, the boss levels, the ending and the tutorial steps, played through
 * the running game; then the level files of every chapter and the record carried between levels.
 */
public class LevelTest {

    private static GameScreen gs() {
        return GameScreen.getInstance();
    }

    /** Puts the heroine at world x on her ground, between two frames. */
    private static void moveTo(final int x) {
        Harness.run(new Runnable() {
            public void run() {
                gs().player.setPosition(x, gs().player.getY());
            }
        });
    }

    private static void startBattle(final int stage, final int level) {
        Harness.run(new Runnable() {
            public void run() {
                MainCanvas.getInstance().startBattle(stage, level);
            }
        });
    }

    /** Starts stage_level from the menu and waits for GameScreen state (FIRE through story text). */
    private static GameScreen enter(int stage, int level, int state) {
        MainCanvas c = Harness.menu();
        startBattle(stage, level);
        for (int i = 0; i < 150 && gs().getState() != state; i++) {
            Harness.sleep(200);
            if (c.getState() == 8 && gs().getState() == 1) {
                Harness.press(Keys.FIRE);
            }
        }
        assertEquals(state, gs().getState());
        return gs();
    }

    /** FIRE skips the score panel's counters, then closes it; the boss fight starts in play. */
    private static void closePanel() {
        for (int i = 0; i < 20 && gs().getState() == 3; i++) {
            Harness.press(Keys.FIRE);
        }
        Harness.waitGame(2, 5000);
    }

    @Test
    public void exitSavesTheRecordsAndLoadsTheNextLevel() {
        final GameScreen gs = Harness.play(1, 1);
        final StageRecord carried = new StageRecord();
        Harness.run(new Runnable() {
            public void run() {
                carried.maxHp = gs.player.getMaxHp();
                carried.hp = (short) (carried.maxHp - 1);
                carried.score = 4321;
                carried.items = new short[Tables.itemKindCount()];
                carried.items[0] = 2;
                gs.player.applyRecord(carried);
            }
        });
        moveTo(gs.findEntity(Entity.EXIT, 1).getX() - 24);
        Harness.hold(Keys.RIGHT, 600);
        Harness.waitGame(15, 5000);
        Harness.waitGame(13, 10000);
        Harness.waitFor(new Harness.Check() {
            public boolean ok() {
                return gs.level == 2 && gs.getSubStateTimer() == 100;
            }
        }, 20000);
        assertEquals(1, gs.stage);
        assertEquals(carried.hp, gs.player.getHp());
        assertEquals(4321, gs.player.getScore());
        assertEquals(2, gs.player.getItemCount(0));
        SaveData data = SaveData.getInstance();
        assertTrue(data.hasRecord(1, 2));
        Harness.run(new Runnable() {
            public void run() {
                SaveData.getInstance().readRecords();
            }
        });
        StageRecord saved = data.getRecord(1, 1);
        assertEquals(carried.hp, saved.hp);
        assertEquals(4321, saved.score);
        assertEquals(2, saved.items[0]);
    }

    @Test
    public void scorePanelOpensTheBossFight() {
        GameScreen gs = enter(1, 4, 3);
        Boss boss = gs.bossSprite;
        assertTrue(boss.isActive());
        short max = boss.getMaxHp();
        assertEquals(max, boss.getHp());
        // the record saved for the panel counts the boss with the enemies
        StageRecord saved = SaveData.getInstance().getRecord(1, 4);
        assertEquals(gs.enemies.size() + 1, saved.enemyCount);
        assertTrue(saved.enemyHp >= max);
        closePanel();
        moveTo(boss.getX() - 30);
        for (int i = 0; i < 10 && boss.getHp() == max; i++) {
            Harness.press(Player.attackKey);
        }
        assertTrue(boss.getHp() < max);
    }

    @Test
    public void lastBossLeadsToTheEnding() {
        final GameScreen gs = enter(3, 1, 2);
        moveTo(gs.bossSprite.getX() - 60);
        Harness.waitGame(3, 5000);
        closePanel();
        Harness.run(new Runnable() {
            public void run() {
                gs.bossSprite.takeDamage(gs.bossSprite.getHp(), false, gs.player);
            }
        });
        Harness.waitCanvas(20, 15000);
    }

    @Test
    public void tutorialStepsAdvanceWithTheKeys() {
        GameScreen gs = Harness.play(4, 1);
        // the script triggers (kind 12) run their op 9 when she touches them
        moveTo(gs.findEntity(Entity.TRIGGER, 1).getX());
        Harness.waitGame(19, 5000);
        // step 1: 6+6 dashes (step 5), then step 4 waits for 5, which attacks back into play
        Screen.keys.press(Keys.NUM6);
        Harness.sleep(60);
        Screen.keys.release(Keys.NUM6);
        Harness.press(Keys.NUM6);
        assertEquals(19, gs.getState());
        assertEquals(Player.DASH, gs.player.getState());
        for (int i = 0; i < 20 && gs.getState() == 19; i++) {
            Harness.press(Keys.FIRE);
        }
        assertEquals(Player.ATTACK, gs.player.getState());
        Harness.waitGame(2, 3000);
        // step 2 (next trigger): holding 0 casts the arrow rain, state 12
        moveTo(gs.findEntity(Entity.TRIGGER, 2).getX());
        Harness.waitGame(19, 5000);
        Harness.hold(Player.arrowRainKey, 300);
        assertEquals(12, gs.getState());
    }

    /**
     * Every level file reads to its end (its props) and loads; each exits to the next level in
     * chapter order (4_1 to 1_1), boss levels end each chapter, and 3_1's boss ends in a script.
     */
    @Test
    public void everyLevelFileLoads() {
        Harness.menu();
        GameScreen gs = gs();
        // 4_1, then the chapters in order; each level exits to the one after it
        int n = 1;
        for (int c = 1; c < GameScreen.getChapterCount(); c++) {
            n += GameScreen.getChapterLength(c);
        }
        int[] order = new int[n];
        order[0] = 41;
        n = 1;
        for (int c = 1; c < GameScreen.getChapterCount(); c++) {
            for (int l = 1; l <= GameScreen.getChapterLength(c); l++) {
                order[n++] = c * 10 + l;
            }
        }
        for (int i = 0; i < order.length; i++) {
            int c = order[i] / 10;
            int l = order[i] % 10;
            startBattle(c, l);
            for (int k = 0; k < 100 && gs.getSubStateTimer() != 100; k++) {
                Harness.sleep(50);
            }
            String at = c + "_" + l;
            assertEquals(at, 100, gs.getSubStateTimer());
            assertEquals(at, order[i], gs.stage * 10 + gs.level);
            assertTrue(at, gs.props.size() > 0);
            assertEquals(at, i > 0 && l == GameScreen.getChapterLength(c), gs.hasBoss());
            if (i + 1 < order.length) {
                Entity exit = gs.findEntity(Entity.EXIT, 1);
                assertEquals(at, order[i + 1], exit.getTargetStage() * 10 + exit.getTargetLevel());
            } else {
                assertEquals(at, Entity.TRIGGER, gs.findEntity(Entity.TRIGGER, 1).getKind());
            }
        }
    }

    /** previousLevel and the getters: a level's entry record comes from the level before it. */
    @Test
    public void entryRecordComesFromTheLevelBefore() {
        Harness.menu();
        assertEquals(12, at(GameScreen.previousLevel(1, 3)));
        assertEquals(14, at(GameScreen.previousLevel(2, 1)));
        assertEquals(0, at(GameScreen.previousLevel(1, 1)));
        assertEquals(31, at(GameScreen.previousLevel(4, 1)));
        final int[] v = new int[12];
        Harness.run(new Runnable() {
            public void run() {
                GameScreen gs = gs();
                SaveData data = SaveData.getInstance();
                StageRecord r = data.getRecord(1, 4);
                r.maxHp = 9;
                r.hp = 5;
                r.score = 700;
                r.items[1] = 3;
                // first level of a chapter: the last level of the chapter before
                v[0] = gs.getPreviousMaxHp(2, 1);
                v[1] = gs.getPreviousHp(2, 1);
                v[2] = gs.getPreviousScore(2, 1);
                v[3] = gs.getPreviousItems(2, 1)[1];
                // stored zeros and no items fall back to the base hp and empty items
                r = data.getRecord(1, 1);
                r.maxHp = 0;
                r.hp = 0;
                r.items = null;
                v[4] = gs.getPreviousMaxHp(1, 2);
                v[5] = gs.getPreviousHp(1, 2);
                v[6] = gs.getPreviousItems(1, 2).length;
                // 1_1 (and so 1_1 after the tutorial) has no level before it
                r.score = 50;
                v[7] = gs.getPreviousScore(1, 1);
                v[8] = gs.getPreviousHp(1, 1);
                v[9] = gs.characterDefs[0].baseHp;
                data.readRecords();
            }
        });
        assertEquals(9, v[0]);
        assertEquals(5, v[1]);
        assertEquals(700, v[2]);
        assertEquals(3, v[3]);
        assertEquals(v[9], v[4]);
        assertEquals(v[9], v[5]);
        assertEquals(Tables.itemKindCount(), v[6]);
        assertEquals(0, v[7]);
        assertEquals(v[9], v[8]);
    }

    private static int at(int[] chapterLevel) {
        return chapterLevel[0] * 10 + chapterLevel[1];
    }
}
