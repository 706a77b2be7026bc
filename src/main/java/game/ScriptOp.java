package game;

import java.io.DataInputStream;
import java.io.IOException;

// One step of a trigger script; GameScreen.runOp starts it and runOpCheck steps it until done.
public class ScriptOp {
    public short type;
    public int[] args;

    public ScriptOp() {
    }

    public ScriptOp(short type) {
        this.type = type;
    }

    public void read(DataInputStream in) throws IOException {
        type = in.readByte();
        args = new int[in.readByte()];
        for (int i = 0; i < args.length; i++) {
            args[i] = in.readInt();
        }
    }
}
