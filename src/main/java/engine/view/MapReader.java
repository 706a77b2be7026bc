package engine.view;

import engine.core.Resource;
import engine.core.Util;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Reads a map file: short layers, short rows, short cols, then layers * rows * cols shorts
 * (tile values, row by row, layer by layer), big-endian.
 */
public final class MapReader {

    private MapReader() {
    }

    /** [layer][row][col]; null if the file is short. */
    public static short[][][] read(Resource res) {
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(res.getBytes()));
        try {
            short[][][] map = new short[in.readShort()][in.readShort()][in.readShort()];
            for (int l = 0; l < map.length; l++) {
                for (int r = 0; r < map[l].length; r++) {
                    for (int c = 0; c < map[l][r].length; c++) {
                        map[l][r][c] = in.readShort();
                    }
                }
            }
            return map;
        } catch (IOException e) {
            Util.log(e);
            return null;
        }
    }
}
