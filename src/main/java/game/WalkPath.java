package game;

import java.util.Vector;

/**
 * A queue of tweens that moves one value (the heroine's x in the walk-in and walk-out) from
 * waypoint to waypoint. Mode 1 walks at a fixed speed in pixels per frame.
 */
public class WalkPath {

    private final Vector steps = new Vector();
    private int index;
    private boolean moving;

    /** A leg of the walk: from, to, speed, then a pause of wait frames. */
    public static class Step {
        int from;
        int to;
        int speed;
        int wait;
        int value;

        /** The current value of the leg: the x the walker stands at. */
        public int getValue() {
            return value;
        }
    }

    /** Starts a new list of waypoints; mode 1 (the only one used) is the fixed-speed walk. */
    public void setMode(int mode) {
        steps.removeAllElements();
        moving = false;
    }

    public void addWaypoint(int from, int to, int speed, int wait) {
        Step s = new Step();
        s.from = from;
        s.to = to;
        s.speed = speed;
        s.wait = wait;
        s.value = from;
        steps.addElement(s);
    }

    public void start() {
        index = 0;
        moving = steps.size() > 0;
    }

    public void update() {
        if (!moving) {
            return;
        }
        Step s = current();
        if (s.value != s.to) {
            int d = s.to - s.value;
            s.value += d > 0 ? Math.min(d, s.speed) : Math.max(d, -s.speed);
        } else if (s.wait > 0) {
            s.wait--;
        } else if (index + 1 < steps.size()) {
            index++;
        } else {
            moving = false;
        }
    }

    public Step current() {
        return (Step)steps.elementAt(index);
    }

    public boolean isMoving() {
        return moving;
    }
}
