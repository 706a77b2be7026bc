/*
 * Writes a stage record, the saved flag and the saved stage and level inside Harness.run, closes
 * the record store, clears the position, then repeats the start-up loading calls and checks that
 * each value came back.
 */
package game;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The save comes back after the record store is closed and opened again as at start-up. */
public class SaveDataTest {

    @Test
    public void recordsSavedFlagAndPositionSurviveAReopen() {
        final MainCanvas c = Harness.menu();
        final GameScreen gs = GameScreen.getInstance();
        // These one-element arrays carry the results out of the anonymous Runnable.
        final StageRecord[] back = new StageRecord[1];
        final boolean[] saved = new boolean[1];
        Harness.run(new Runnable() {
            public void run() {
                SaveData data = SaveData.getInstance();
                StageRecord r = data.getRecord(9, 9);
                r.score = 1234;
                r.coins = 56;
                r.items[0] = 7;
                r.entryDirection = 2;
                r.treasure = 3;
                data.setSaved(true);
                gs.savedStage = 2;
                gs.savedLevel = 3;
                data.save();
                SaveData.close();
                // Zeroing these means the later 2 and 3 can only come from readPosition.
                gs.savedStage = 0;
                gs.savedLevel = 0;
                // the MIDlet's start-up: constructor, loading steps 40 (loadSaveData), 60 and 70
                SaveData.init();
                c.loadSaveData();
                SaveData.getInstance().readRecords();
                SaveData.getInstance().readPosition();
                saved[0] = SaveData.getInstance().hasSave();
                // A missing record leaves null, so the first check on r fails with a
                // NullPointerException instead of an assert message.
                back[0] = SaveData.getInstance().hasRecord(9, 9) ? SaveData.getInstance().getRecord(9, 9) : null;
            }
        });
        assertTrue(saved[0]);
        StageRecord r = back[0];
        assertEquals(1234, r.score);
        assertEquals(56, r.coins);
        assertEquals(7, r.items[0]);
        assertEquals(2, r.entryDirection);
        assertEquals(3, r.treasure);
        assertEquals(2, gs.savedStage);
        assertEquals(3, gs.savedLevel);
    }
}
