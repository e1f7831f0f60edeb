public final class Events {
    /** Counts one event of statistic k (Player.killCounts; 3 = pickup). */
    public static final void record(int k) {
        // K is not checked; it must index Player.killCounts.
        Player.killCounts[k]++;
    }

    /** Event 0: every monster of the current level is dead; the level leaves the missed list (Unit passes level 0). */
    public static final void trigger(int event, int level) {
        if (event == 0) {
            record(5);
            // The bit comes from GameController.levelIndex, not from level: level 1 is bit 0,
            // level 7 bit 6.
            Player.missedMask &= ~(1 << GameController.levelIndex - 1);
        }
    }
}
