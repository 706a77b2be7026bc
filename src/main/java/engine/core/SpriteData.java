package engine.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Modules (rectangles of an image), frames (parts: a module at an offset with a transform, plus
 * boxes) and actions (steps: a frame shown for a number of ticks), read from a .sprite file.
 * Offsets and boxes are relative to the sprite position.
 */
public class SpriteData {

    // MIDP TRANS_* as matrices {a, b, c, d}: x' = a x + b y, y' = c x + d y
    private static final int[] MATRIX = {
        1, 0, 0, 1, 1, 0, 0, -1, -1, 0, 0, 1, -1, 0, 0, -1,
        0, 1, 1, 0, 0, -1, 1, 0, 0, 1, -1, 0, 0, -1, -1, 0
    };

    private short[] modules;    // x, y, w, h per module
    private int[] partStart;    // per frame, index of its first part (frameCount + 1 entries)
    private short[] parts;      // module, dx, dy, transform per part
    private int[] boxStart;
    private short[] boxes;      // x, y, w, h per box
    private int[] stepStart;    // per action, index of its first step
    private byte[] steps;       // frame, duration per step (unsigned)

    public SpriteData(Resource resource) {
        try {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(resource.getBytes()));
            modules = readShorts(in, in.readUnsignedByte() * 4);
            int frames = in.readUnsignedByte();
            partStart = new int[frames + 1];
            boxStart = new int[frames + 1];
            short[][] partLists = new short[frames][];
            short[][] boxLists = new short[frames][];
            for (int f = 0; f < frames; f++) {
                partLists[f] = new short[in.readUnsignedByte() * 4];
                for (int i = 0; i < partLists[f].length; i += 4) {
                    partLists[f][i] = (short) in.readUnsignedByte();
                    partLists[f][i + 1] = in.readShort();
                    partLists[f][i + 2] = in.readShort();
                    partLists[f][i + 3] = (short) in.readUnsignedByte();
                }
                boxLists[f] = readShorts(in, in.readUnsignedByte() * 4);
                partStart[f + 1] = partStart[f] + partLists[f].length / 4;
                boxStart[f + 1] = boxStart[f] + boxLists[f].length / 4;
            }
            parts = join(partLists, partStart[frames] * 4);
            boxes = join(boxLists, boxStart[frames] * 4);
            int actions = in.readUnsignedByte();
            stepStart = new int[actions + 1];
            byte[][] stepLists = new byte[actions][];
            for (int a = 0; a < actions; a++) {
                stepLists[a] = new byte[in.readUnsignedByte() * 2];
                in.readFully(stepLists[a]);
                stepStart[a + 1] = stepStart[a] + stepLists[a].length / 2;
            }
            steps = new byte[stepStart[actions] * 2];
            for (int a = 0; a < actions; a++) {
                System.arraycopy(stepLists[a], 0, steps, stepStart[a] * 2, stepLists[a].length);
            }
        } catch (IOException e) {
            Util.log(e);
            modules = parts = boxes = new short[0];
            partStart = boxStart = stepStart = new int[1];
            steps = new byte[0];
        }
    }

    private static short[] readShorts(DataInputStream in, int n) throws IOException {
        short[] values = new short[n];
        for (int i = 0; i < n; i++) {
            values[i] = in.readShort();
        }
        return values;
    }

    private static short[] join(short[][] lists, int total) {
        short[] all = new short[total];
        int at = 0;
        for (int i = 0; i < lists.length; i++) {
            System.arraycopy(lists[i], 0, all, at, lists[i].length);
            at += lists[i].length;
        }
        return all;
    }

    private int partCount(int frame) {
        return partStart[frame + 1] - partStart[frame];
    }

    public int stepCount(int action) {
        return stepStart[action + 1] - stepStart[action];
    }

    public int stepFrame(int action, int step) {
        return steps[(stepStart[action] + step) * 2] & 0xFF;
    }

    /** Ticks (update calls) the step lasts, at least 1. */
    public int stepDuration(int action, int step) {
        int d = steps[(stepStart[action] + step) * 2 + 1] & 0xFF;
        return d > 0 ? d : 1;
    }

    /** Part of a frame: its module's size at the part's offset. */
    public Rect moduleBounds(int frame, int part) {
        int p = (partStart[frame] + part) * 4;
        int m = parts[p] * 4;
        return new Rect(parts[p + 1], parts[p + 2], modules[m + 2], modules[m + 3]);
    }

    /** Union of a frame's parts. */
    public Rect frameBounds(int frame) {
        int n = partCount(frame);
        if (n == 0) {
            return new Rect();
        }
        Rect r = moduleBounds(frame, 0);
        int right = r.x + r.width;
        int bottom = r.y + r.height;
        for (int i = 1; i < n; i++) {
            Rect p = moduleBounds(frame, i);
            r.x = Math.min(r.x, p.x);
            r.y = Math.min(r.y, p.y);
            right = Math.max(right, p.x + p.width);
            bottom = Math.max(bottom, p.y + p.height);
        }
        r.width = right - r.x;
        r.height = bottom - r.y;
        return r;
    }

    public int getFrameWidth(int frame) {
        return frameBounds(frame).width;
    }

    public int getFrameHeight(int frame) {
        return frameBounds(frame).height;
    }

    /** Box of a frame as placed by transform at (x, y). */
    public Rect getBox(int frame, int index, int transform, int x, int y) {
        int b = (boxStart[frame] + index) * 4;
        Rect r = new Rect(boxes[b], boxes[b + 1], boxes[b + 2], boxes[b + 3]);
        place(r, transform);
        r.x += x;
        r.y += y;
        return r;
    }

    /** Moves r (relative to the sprite position) to where transform puts it. */
    private static void place(Rect r, int transform) {
        int t = transform * 4;
        int x0 = MATRIX[t] * r.x + MATRIX[t + 1] * r.y;
        int y0 = MATRIX[t + 2] * r.x + MATRIX[t + 3] * r.y;
        int x1 = MATRIX[t] * (r.x + r.width) + MATRIX[t + 1] * (r.y + r.height);
        int y1 = MATRIX[t + 2] * (r.x + r.width) + MATRIX[t + 3] * (r.y + r.height);
        r.set(Math.min(x0, x1), Math.min(y0, y1), Math.abs(x1 - x0), Math.abs(y1 - y0));
    }

    /** The transform that applies first then second. */
    static int compose(int first, int second) {
        int p = first * 4;
        int q = second * 4;
        int a = MATRIX[q] * MATRIX[p] + MATRIX[q + 1] * MATRIX[p + 2];
        int b = MATRIX[q] * MATRIX[p + 1] + MATRIX[q + 1] * MATRIX[p + 3];
        int c = MATRIX[q + 2] * MATRIX[p] + MATRIX[q + 3] * MATRIX[p + 2];
        int d = MATRIX[q + 2] * MATRIX[p + 1] + MATRIX[q + 3] * MATRIX[p + 3];
        for (int t = 0; t < 32; t += 4) {
            if (MATRIX[t] == a && MATRIX[t + 1] == b && MATRIX[t + 2] == c && MATRIX[t + 3] == d) {
                return t / 4;
            }
        }
        return 0;
    }

    /** Draws a frame of img with the frame transformed by transform around (x, y). */
    public void paintFrame(Graphics g, Image img, int frame, int transform, int x, int y) {
        int end = partStart[frame + 1] * 4;
        Rect r = new Rect();
        for (int p = partStart[frame] * 4; p < end; p += 4) {
            int m = parts[p] * 4;
            r.set(parts[p + 1], parts[p + 2], modules[m + 2], modules[m + 3]);
            place(r, transform);
            g.drawRegion(img, modules[m], modules[m + 1], modules[m + 2], modules[m + 3],
                    compose(parts[p + 3], transform), x + r.x, y + r.y, Graphics.TOP | Graphics.LEFT);
        }
    }
}
