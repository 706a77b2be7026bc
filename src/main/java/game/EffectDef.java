package game;

import java.io.DataInputStream;
import java.io.IOException;

// An effect type from configure.cfg: the image and sprite action it plays and its life in frames.
public class EffectDef {
    public short id;
    public short imageId;
    public short action;
    public short life;

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        imageId = in.readShort();
        action = in.readShort();
        life = in.readShort();
    }
}
