package engine.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import org.junit.Test;

/** Action timing: each step lasts its duration in ticks, then the action is done and loops. */
public class SpriteTest {

    /** One 8x8 module; frame f shows it with a box at x = f; action 0 = frame 0 for 2 ticks, frame 1 for 3. */
    private static Sprite sprite() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.writeByte(1);
        out.writeShort(0);
        out.writeShort(0);
        out.writeShort(8);
        out.writeShort(8);
        out.writeByte(2);
        for (int f = 0; f < 2; f++) {
            out.writeByte(1);
            out.writeByte(0);
            out.writeShort(0);
            out.writeShort(0);
            out.writeByte(0);
            out.writeByte(1);
            out.writeShort(f);
            out.writeShort(0);
            out.writeShort(1);
            out.writeShort(1);
        }
        out.writeByte(1);
        out.write(new byte[]{2, 0, 2, 1, 3});
        return new Sprite((javax.microedition.lcdui.Image) null, new SpriteData(new Resource(bytes.toByteArray())));
    }

    /** The frame shown now, read from its box. */
    private static int frame(Sprite s) {
        return s.getBox(0).x;
    }

    private static void tick(Sprite s, int n) {
        for (int i = 0; i < n; i++) {
            s.update();
        }
    }

    @Test
    public void stepsLastTheirDurationsThenTheActionIsDoneAndLoops() throws IOException {
        Sprite s = sprite();
        s.setAction(0);
        tick(s, 1);
        assertEquals(0, frame(s));
        tick(s, 1);
        assertEquals(1, frame(s));
        tick(s, 2);
        assertEquals(1, frame(s));
        assertFalse(s.isActionDone());
        tick(s, 1);
        assertTrue(s.isActionDone());
        assertEquals(1, frame(s));
        tick(s, 1);
        assertEquals(0, frame(s));
        assertTrue("done stays until setAction", s.isActionDone());
        s.setAction(0);
        assertFalse(s.isActionDone());
    }
}
