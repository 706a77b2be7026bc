package game;

import java.io.DataInputStream;
import java.io.IOException;

// A bullet type from configure.cfg: speed in pixels per frame, range in pixels.
public class BulletDef {
    public short id;
    public short imageId;
    public short speed;
    public short damage;
    public short range;

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        imageId = in.readShort();
        speed = in.readShort();
        damage = in.readShort();
        range = in.readShort();
    }
}
