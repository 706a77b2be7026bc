/*
 * Holds one playable character's base values. read fills them from eight big-endian shorts in
 * field order, so the stream must sit at the start of a record; a stream that ends early throws an
 * IOException to the caller.
 */
package game;

import java.io.DataInputStream;
import java.io.IOException;

// A playable character's base values, from configure.cfg.
public class CharacterDef {
    public short id;
    public short baseHp;
    public short attack;
    public short walkSpeed;
    public short dashSpeed;
    public short jumpSpeed;
    public short maxCharge;
    public short maxArrowRainCharge;

    public void read(DataInputStream in) throws IOException {
        id = in.readShort();
        baseHp = in.readShort();
        attack = in.readShort();
        walkSpeed = in.readShort();
        dashSpeed = in.readShort();
        jumpSpeed = in.readShort();
        maxCharge = in.readShort();
        maxArrowRainCharge = in.readShort();
    }
}
