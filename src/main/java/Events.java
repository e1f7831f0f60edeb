public final class Events {
    /** Counts one event of statistic k (Player.killCounts; 3 = pickup). */
    public static final void record(int k) {
        Player.killCounts[k]++;
    }

    /** Event 0: every monster of the level is dead; level (0 = the current one) leaves the missed list. */
    public static final void trigger(int event, int level) {
        if (event == 0) {
            record(5);
            Player.missedMask &= ~(1 << (level > 0 ? level : GameController.levelIndex) - 1);
        }
    }
}
