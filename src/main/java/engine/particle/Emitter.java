package engine.particle;

import engine.core.Fixed;
import engine.core.Util;

/**
 * Where and how particles are born: anywhere in a box centred on the position, moving at a
 * random speed in the direction angle +- spread (degrees clockwise from straight up, so 90 is
 * to the right), living a random number of updates.
 */
public class Emitter {

    private int x;
    private int y;
    private int angle;
    private int spread;
    private long minSpeed;
    private long maxSpeed;
    private int minLife;
    private int maxLife;
    private int width;
    private int height;

    public void setPosition(int x, int y) {
        this.x = x;
        this.y = y;
    }

    public void setAngle(int angle) {
        this.angle = angle;
    }

    public void setSpread(int spread) {
        this.spread = spread;
    }

    /** Pixels per update, 16.16 fixed. */
    public void setSpeedRange(long min, long max) {
        minSpeed = min;
        maxSpeed = max;
    }

    public void setLifeRange(int min, int max) {
        minLife = min;
        maxLife = max;
    }

    /** Size of the birth box. */
    public void setBounds(int width, int height) {
        this.width = width;
        this.height = height;
    }

    void emit(Particle p) {
        p.x = Fixed.fromInt(x - width / 2 + Util.random(width));
        p.y = Fixed.fromInt(y - height / 2 + Util.random(height));
        long speed = minSpeed + (maxSpeed - minSpeed) * Util.random(257) / 256;
        double dir = Math.toRadians(angle - spread + Util.random(2 * spread + 1));
        p.vx = (long) (Math.sin(dir) * speed);
        p.vy = (long) (-Math.cos(dir) * speed);
        p.life = Util.randomBetween(minLife, maxLife + 1);
        p.age = 0;
    }
}
