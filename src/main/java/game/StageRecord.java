package game;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * The saved state of one level: what the player carried out of it (hp, items, score) and the
 * totals shown on the score panel, plus where a level entered with this record starts.
 */
public class StageRecord {
    public short maxHp;
    public short hp;
    public short[] items;
    public int kills;
    public int bestCombo;
    public int combos;
    public int coins;
    public int score;
    // entry position and direction, -1 for the level's own start
    public int entryX;
    public int entryY;
    public byte entryDirection;
    // id of the kind-16 entity (save point) that is triggered on entry, 0 for none
    public short eventIndex;
    // level totals from GameScreen.countTotals
    public int enemyCount;
    public int enemyHp;
    public int treasure;

    public StageRecord() {
    }

    public StageRecord(StageRecord other) {
        copyFrom(other);
    }

    /** Copies every field; the item array is copied, not shared. */
    public void copyFrom(StageRecord r) {
        maxHp = r.maxHp;
        hp = r.hp;
        items = null;
        if (r.items != null) {
            items = new short[r.items.length];
            System.arraycopy(r.items, 0, items, 0, items.length);
        }
        kills = r.kills;
        bestCombo = r.bestCombo;
        combos = r.combos;
        coins = r.coins;
        score = r.score;
        entryX = r.entryX;
        entryY = r.entryY;
        entryDirection = r.entryDirection;
        eventIndex = r.eventIndex;
        enemyCount = r.enemyCount;
        enemyHp = r.enemyHp;
        treasure = r.treasure;
    }

    /** read must match this layout. */
    public void write(DataOutputStream out) throws IOException {
        out.writeShort(maxHp);
        out.writeShort(hp);
        int n = items == null ? 0 : items.length;
        out.writeShort(n);
        for (int i = 0; i < n; i++) {
            out.writeShort(items[i]);
        }
        out.writeInt(kills);
        out.writeInt(bestCombo);
        out.writeInt(combos);
        out.writeInt(coins);
        out.writeInt(score);
        out.writeInt(entryX);
        out.writeInt(entryY);
        out.writeByte(entryDirection);
        out.writeShort(eventIndex);
        out.writeInt(enemyCount);
        out.writeInt(enemyHp);
        out.writeInt(treasure);
    }

    public void read(DataInputStream in) throws IOException {
        maxHp = in.readShort();
        hp = in.readShort();
        items = new short[in.readShort()];
        for (int i = 0; i < items.length; i++) {
            items[i] = in.readShort();
        }
        kills = in.readInt();
        bestCombo = in.readInt();
        combos = in.readInt();
        coins = in.readInt();
        score = in.readInt();
        entryX = in.readInt();
        entryY = in.readInt();
        entryDirection = in.readByte();
        eventIndex = in.readShort();
        enemyCount = in.readInt();
        enemyHp = in.readInt();
        treasure = in.readInt();
    }
}
