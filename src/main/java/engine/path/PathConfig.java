package engine.path;

import engine.core.Fixed;

/**
 * Shared walker speed scale (16.16 fixed, from the settings data): a walker of speed s moves
 * s times this many points per step.
 */
public final class PathConfig {

    static long speed = Fixed.ONE;

    private PathConfig() {
    }

    public static void setSpeed(long fixed) {
        speed = fixed;
    }
}
