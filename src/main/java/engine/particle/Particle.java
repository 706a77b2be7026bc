package engine.particle;

import engine.core.Fixed;

/**
 * One particle: position and velocity in 16.16 fixed point, age and life in updates. frame picks
 * the renderer's sprite; angle is the phase (degrees) of a small up-and-down bob that turns by
 * drift degrees per update.
 */
public class Particle {

    public int frame;
    public int angle;
    public int drift;
    long x;
    long y;
    long vx;
    long vy;
    int age;
    int life;

    void move() {
        x += vx;
        y += vy;
        angle += drift;
    }

    int screenX() {
        return Fixed.toInt(x);
    }

    int screenY() {
        return Fixed.toInt(y) + (int) (Math.sin(Math.toRadians(angle)) * 4);
    }
}
