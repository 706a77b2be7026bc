package engine.particle;

import engine.core.Util;
import javax.microedition.lcdui.Graphics;

/**
 * A fixed set of particles that an emitter keeps alive: when one's life is over it is born
 * again from the emitter with a new bob phase from the angle range.
 */
public class ParticleSystem {

    private final Particle[] particles;
    private Emitter emitter;
    private ParticleRenderer renderer;
    private int minAngle;
    private int maxAngle;
    private boolean active;

    public ParticleSystem(int count) {
        particles = new Particle[count];
        for (int i = 0; i < count; i++) {
            particles[i] = new Particle();
        }
    }

    public int size() {
        return particles.length;
    }

    public Particle get(int index) {
        return particles[index];
    }

    public void setAngleRange(int min, int max) {
        minAngle = min;
        maxAngle = max;
    }

    public void setEmitter(Emitter emitter) {
        this.emitter = emitter;
    }

    public Emitter getEmitter() {
        return emitter;
    }

    public void setRenderer(ParticleRenderer renderer) {
        this.renderer = renderer;
    }

    /** Births every particle, each already part way through its life so they do not pulse together. */
    public void start() {
        for (int i = 0; i < particles.length; i++) {
            emitter.emit(particles[i]);
            particles[i].age = Util.random(particles[i].life);
        }
        active = true;
    }

    public boolean isActive() {
        return active;
    }

    public void update() {
        for (int i = 0; i < particles.length; i++) {
            Particle p = particles[i];
            if (++p.age >= p.life) {
                emitter.emit(p);
                p.angle = Util.randomBetween(minAngle, maxAngle + 1);
            } else {
                p.move();
            }
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < particles.length; i++) {
            renderer.paint(g, particles[i]);
        }
    }
}
