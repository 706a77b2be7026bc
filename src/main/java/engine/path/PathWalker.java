package engine.path;

import engine.core.Fixed;

/**
 * A position on a Path that moves forward by speed * PathConfig speed points per step and
 * wraps round at the end.
 */
public class PathWalker {

    private final Path path;
    private long position;
    private int speed;

    PathWalker(Path path) {
        this.path = path;
    }

    public void setSpeed(int speed) {
        this.speed = speed;
    }

    public void setIndex(int index) {
        position = Fixed.fromInt(index);
    }

    public int getIndex() {
        return Fixed.toInt(position);
    }

    public void step() {
        position = (position + speed * PathConfig.speed) % Fixed.fromInt(path.length());
    }
}
