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

    /** One 8x8 module, frames 0 and 1 showing it; action 0 = frame 0 for 2 ticks, frame 1 for 3. */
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
            out.writeByte(0);
        }
        out.writeByte(1);
        out.write(new byte[]{2, 0, 2, 1, 3});
        return new Sprite((javax.microedition.lcdui.Image) null, new SpriteData(new Resource("t.sprite", bytes.toByteArray())));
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
        assertEquals(0, s.getFrame());
        tick(s, 1);
        assertEquals(1, s.getFrame());
        tick(s, 2);
        assertEquals(1, s.getFrame());
        assertFalse(s.isActionDone());
        tick(s, 1);
        assertTrue(s.isActionDone());
        assertEquals(1, s.getStep());
        tick(s, 1);
        assertEquals(0, s.getStep());
        assertTrue("done stays until setAction", s.isActionDone());
        s.setAction(0);
        assertFalse(s.isActionDone());
    }
}
