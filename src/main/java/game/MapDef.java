package game;

import java.io.DataInputStream;
import java.io.IOException;

// A map entry from configure.cfg: the tile image and map resource names.
public class MapDef {
    public short id;
    public String tiles;
    public String map;

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        tiles = in.readUTF();
        map = in.readUTF();
    }
}
