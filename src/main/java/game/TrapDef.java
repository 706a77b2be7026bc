package game;

import java.io.DataInputStream;
import java.io.IOException;

// A trap type from configure.cfg: damage dealt on touch and frames between hits.
public class TrapDef {
    public short id;
    public short imageId;
    public short damage;
    public short interval;

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        imageId = in.readShort();
        damage = in.readShort();
        interval = in.readShort();
    }
}
