package game;

/**
 * Counts taken from the definitions in configure.cfg.
 */
public final class Tables {

    private static int itemKinds;

    private Tables() {
    }

    /** Runs after configure.cfg was read (GameScreen.readLists). */
    public static void init() {
        itemKinds = GameScreen.getInstance().itemDefs.length;
    }

    /** The number of item kinds: the length of a StageRecord's item array. */
    public static int itemKindCount() {
        return itemKinds;
    }
}
