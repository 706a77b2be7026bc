package game;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

import engine.core.Util;

/**
 * The save, kept in the record store "save", one record per part.
 * Each load or read call restores one part; save writes them all. Levels are keyed
 * chapter * 100 + level.
 */
public class SaveData {

    private static final int SETTINGS = 1;
    private static final int FLAGS = 2;
    private static final int PROGRESS = 3;
    private static final int UNLOCKS = 4;
    private static final int RECORDS = 5;
    private static final int POSITION = 6;

    /** Volume in percent, 0-100 in steps of 20. */
    public static byte volume;
    /** The options toggle; it also switches vibration. */
    public static boolean sound = true;

    private static SaveData instance;
    private static RecordStore store;

    /** Max hp of a fresh record, the first character's base hp. */
    public short startHp;
    private boolean saved;
    private int itemKinds;
    // level key -> StageRecord
    private final Hashtable records = new Hashtable();
    // levels reached in play, and levels unlocked (the store's unlocks); key -> key
    private final Hashtable reached = new Hashtable();
    private final Hashtable unlocked = new Hashtable();

    /** Opens the record store and restores the settings, before the sound prompt. */
    public static void init() {
        instance = new SaveData();
        try {
            store = RecordStore.openRecordStore("save", true);
        } catch (Exception e) {
            Util.log(e);
        }
        instance.restore(SETTINGS);
    }

    public static SaveData getInstance() {
        return instance;
    }

    /** Writes the settings and closes the store. Runs at exit, perhaps twice. */
    public static void close() {
        if (store != null) {
            instance.store(SETTINGS);
            try {
                store.closeRecordStore();
            } catch (Exception e) {
                Util.log(e);
            }
            store = null;
        }
    }

    /** A new game: the level records and the levels reached are dropped, the entry is 1_1. */
    public static void clear() {
        instance.records.clear();
        instance.reached.clear();
        GameScreen.getInstance().resetStageEntry();
    }

    /** Restores the saved flag. */
    public void load() {
        restore(FLAGS);
    }

    /** Takes the item kind count (Tables) that new records' item arrays are sized by. */
    public void loadItems() {
        itemKinds = Tables.itemKindCount();
    }

    /** Restores the levels reached. */
    public void loadProgress() {
        restore(PROGRESS);
    }

    /** Restores the unlocked levels, keeping those unlocked since start-up. */
    public void loadShop() {
        restore(UNLOCKS);
    }

    /** The start hp comes from the character definitions; with no save the entry is 1_1. */
    public void apply() {
        startHp = GameScreen.getInstance().characterDefs[0].baseHp;
        if (!saved) {
            GameScreen.getInstance().resetStageEntry();
        }
    }

    /** Restores the level records (on every menu visit). */
    public void readRecords() {
        restore(RECORDS);
    }

    /** Restores GameScreen's savedStage and savedLevel, where "continue" starts. */
    public void readPosition() {
        restore(POSITION);
    }

    public void save() {
        for (int id = SETTINGS; id <= POSITION; id++) {
            store(id);
        }
    }

    /** Writes the level records. */
    public void commit() {
        store(RECORDS);
    }

    public boolean hasSave() {
        return saved;
    }

    public void setSaved(boolean saved) {
        this.saved = saved;
    }

    /** Marks every level from 1_1 up to chapter_level as reached. */
    public void setStage(int chapter, int level) {
        for (int c = 1; c <= chapter; c++) {
            int last = c < chapter ? GameScreen.getChapterLength(c) : level;
            for (int l = 1; l <= last; l++) {
                mark(reached, c, l);
            }
        }
    }

    /** Unlocks every level of a chapter. */
    public void unlock(int chapter) {
        for (int l = 1; l <= GameScreen.getChapterLength(chapter); l++) {
            mark(unlocked, chapter, l);
        }
    }

    public void unlockStage(int chapter, int level) {
        mark(unlocked, chapter, level);
    }

    /** The level being played counts as reached; the levels outside the story (4_1...) do not. */
    public void updateProgress() {
        GameScreen gs = GameScreen.getInstance();
        if (!gs.isOutsideStory(gs.stage, gs.level)) {
            setStage(gs.stage, gs.level);
        }
    }

    public boolean hasRecord(int chapter, int level) {
        return records.containsKey(key(chapter, level));
    }

    /** A blank record; a level never played reads as one. */
    public StageRecord createRecord(int chapter, int level) {
        StageRecord record = new StageRecord();
        record.items = new short[itemKinds];
        records.put(key(chapter, level), record);
        return record;
    }

    public StageRecord getRecord(int chapter, int level) {
        StageRecord record = (StageRecord) records.get(key(chapter, level));
        return record != null ? record : createRecord(chapter, level);
    }

    private static Integer key(int chapter, int level) {
        return new Integer(chapter * 100 + level);
    }

    private static void mark(Hashtable set, int chapter, int level) {
        Integer k = key(chapter, level);
        set.put(k, k);
    }

    private void restore(int id) {
        try {
            if (id < store.getNextRecordID()) {
                byte[] data = store.getRecord(id);
                if (data != null) {
                    read(id, new DataInputStream(new ByteArrayInputStream(data)));
                }
            }
        } catch (Exception e) {
            Util.log(e);
        }
    }

    private void store(int id) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            write(id, new DataOutputStream(bytes));
            byte[] data = bytes.toByteArray();
            while (store.getNextRecordID() <= id) {
                store.addRecord(null, 0, 0);
            }
            store.setRecord(id, data, 0, data.length);
        } catch (Exception e) {
            Util.log(e);
        }
    }

    private void read(int id, DataInputStream in) throws IOException {
        switch (id) {
            case SETTINGS:
                volume = in.readByte();
                sound = in.readBoolean();
                break;
            case FLAGS:
                saved = in.readBoolean();
                break;
            case PROGRESS:
                reached.clear();
                readKeys(in, reached);
                break;
            case UNLOCKS:
                readKeys(in, unlocked);
                break;
            case RECORDS:
                records.clear();
                for (int n = in.readShort(); n > 0; n--) {
                    Integer k = new Integer(in.readShort());
                    StageRecord record = new StageRecord();
                    record.read(in);
                    records.put(k, record);
                }
                break;
            case POSITION:
                GameScreen.getInstance().readSaved(in);
                break;
            default:
                break;
        }
    }

    private void write(int id, DataOutputStream out) throws IOException {
        switch (id) {
            case SETTINGS:
                out.writeByte(volume);
                out.writeBoolean(sound);
                break;
            case FLAGS:
                out.writeBoolean(saved);
                break;
            case PROGRESS:
                writeKeys(out, reached);
                break;
            case UNLOCKS:
                writeKeys(out, unlocked);
                break;
            case RECORDS:
                out.writeShort(records.size());
                for (Enumeration e = records.keys(); e.hasMoreElements();) {
                    Integer k = (Integer) e.nextElement();
                    out.writeShort(k.intValue());
                    ((StageRecord) records.get(k)).write(out);
                }
                break;
            case POSITION:
                GameScreen.getInstance().writeSaved(out);
                break;
            default:
                break;
        }
    }

    private static void readKeys(DataInputStream in, Hashtable set) throws IOException {
        for (int n = in.readShort(); n > 0; n--) {
            Integer k = new Integer(in.readShort());
            set.put(k, k);
        }
    }

    private static void writeKeys(DataOutputStream out, Hashtable set) throws IOException {
        out.writeShort(set.size());
        for (Enumeration e = set.keys(); e.hasMoreElements();) {
            out.writeShort(((Integer) e.nextElement()).intValue());
        }
    }
}
