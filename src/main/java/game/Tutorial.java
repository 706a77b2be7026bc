package game;

/**
 * Tips that go with GameScreen's hints. A walk-in hint (showJumpTip/showComboTip/showCounterTip)
 * makes the heroine show the move while the hint is up; the score-panel tip lasts until its
 * counters are done, and a key pressed while they run skips the counting.
 */
public class Tutorial {

    private static final int NONE = 0;
    private static final int SCORE = 4;

    private static Tutorial instance;
    private int tip;

    public static Tutorial getInstance() {
        if (instance == null) {
            instance = new Tutorial();
        }
        return instance;
    }

    public void reset() {
        tip = NONE;
    }

    public void showJumpTip() {
        showMove(1);
    }

    public void showComboTip() {
        showMove(2);
    }

    public void showCounterTip() {
        showMove(3);
    }

    private void showMove(int move) {
        tip = move;
        GameScreen.getInstance().player.playDemo(move);
    }

    public void onScoreShown() {
        tip = SCORE;
    }

    /** Any key while the counters run makes them all show their totals. */
    public void onCounterSkipped(int counter) {
        ScoreCounter[] counters = GameScreen.getInstance().counters;
        for (int i = counter; i < counters.length; i++) {
            counters[i].finish();
        }
    }

    /** Advances the current tip; true when no tip is running any more. */
    public boolean update() {
        if (tip == SCORE) {
            ScoreCounter[] counters = GameScreen.getInstance().counters;
            tip = NONE;
            for (int i = 0; i < counters.length; i++) {
                if (counters[i].isRunning()) {
                    tip = SCORE;
                }
            }
        } else if (tip != NONE) {
            GameScreen.getInstance().player.animation.update();
        }
        return tip == NONE;
    }
}
