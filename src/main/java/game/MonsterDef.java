/*
 * Holds the stats of one enemy type, read as eleven shorts in a fixed order; Enemy uses hp,
 * attack, speed, sight, range, cooldown, score and the drop fields.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

// An enemy or boss type from configure.cfg. Speeds are pixels per frame, ranges pixels.
public class MonsterDef {
    public short id;
    public short imageId;
    public short hp;
    public short attack;
    public short speed;
    public short sight;
    public short range;
    public short cooldown;
    public short score;
    public short dropId;
    public short dropCount;

    /**
     * The read order must match the file exactly, because no field carries a tag.
     */
    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        imageId = in.readShort();
        hp = in.readShort();
        attack = in.readShort();
        speed = in.readShort();
        sight = in.readShort();
        range = in.readShort();
        cooldown = in.readShort();
        score = in.readShort();
        dropId = in.readShort();
        dropCount = in.readShort();
    }
}
