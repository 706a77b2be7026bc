package game;

import java.io.DataInputStream;
import java.io.IOException;

// A weapon (category 1), skill (2) or item (3) definition from configure.cfg.
// Items are what props carry: kind 1 heals value hp, 2 heals fully, 3 raises attack by value,
// 4 is value coins, 5 adds one carried item of index value.
public class EquipDef {
    public byte category;
    public short id;
    public byte kind;
    public short imageId;
    public short value;

    public static EquipDef create(byte category) {
        EquipDef def = new EquipDef();
        def.category = category;
        return def;
    }

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        kind = in.readByte();
        imageId = in.readShort();
        value = in.readShort();
    }

    public int getValue() {
        return value;
    }
}
