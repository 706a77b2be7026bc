/*
 * Moves a phase from 1 (opening, OPEN frames) to 2 (holding, HOLD frames) to 3 (closing, OPEN
 * frames) and back to 0 (hidden), one frame per update; openness turns the phase and tick count
 * into a percentage.
 */
package game.hud;

/**
 * Timing of the chapter banner: it opens, holds, closes, then hides.
 */
public class BannerModel {

    private static final int OPEN = 8;
    private static final int HOLD = 40;

    private int phase;
    private int ticks;

    public void show() {
        phase = 1;
        ticks = 0;
    }

    public void update() {
        if (phase == 0) {
            return;
        }
        ticks++;
        if (phase == 2 ? ticks >= HOLD : ticks >= OPEN) {
            phase = phase == 3 ? 0 : phase + 1;
            ticks = 0;
        }
    }

    public boolean isVisible() {
        return phase != 0;
    }

    /** How far the banner is open, 0..100. */
    public int openness() {
        switch (phase) {
            case 1:
                // Example: 4 ticks into opening give 4 × 100 / 8 = 50.
                return ticks * 100 / OPEN;
            case 2:
                return 100;
            case 3:
                return 100 - ticks * 100 / OPEN;
            default:
                return 0;
        }
    }
}
