import javax.microedition.lcdui.Font;

public final class Game {
    /** The last level; leaving it finishes the game. */
    private static final int LAST_LEVEL = 7;
    /** Set when the last level was left: the statistics (18) and score (19) follow, then the title. */
    public static boolean finished;
    /** 0 front end, 1 playing, 2 a menu over the game, 14 More Games. */
    public static int flowState;
    /** 0 front end, 1 a game runs. */
    public static int sessionState;
    /** Cleared by a new game (MenuScreens); nothing reads them. */
    public static int sessionLevel;
    /**
     * Cleared by a new game with sessionLevel; nothing reads it.
     */
    public static int sessionStage;
    /** Position and facing (view angle) that reloadMap(true) starts from. */
    public static int posX, posY, facing;
    /** The checkpoint: where the game was last saved or a level began. */
    public static int savedX, savedY, savedFacing;
    /** GameController.stepFrames, kept here for the debug menu. */
    public static int detailLevel = 2;
    /** Menu area: x, y, width, height. */
    public static final int[] viewport = new int[4];
    /** Frames since the last full refresh; 0 refreshes the view in the next frame. */
    public static int refreshTimer;
    /** Milliseconds the message has been shown. */
    public static int messageTimer;
    /**
     * Null shows nothing; GameCanvas shows it while messageTimer is under 2000 ms.
     */
    static String message;
    public static boolean vibrationEnabled;
    /**
     * 10 shows the frame time, 12 free memory in KB, 18 runs frames back to back without the 50 ms
     * sleep.
     */
    public static boolean debugOption10, debugOption12, debugOption18, debugUsed;
    /** The queued save (GameWorld.saveGame flags) or load (slot), run in the next frame. */
    private static int taskFlags, taskSlot;
    /**
     * Text of the queued task; GameCanvas shows it while the task is pending and on the loading
     * screen.
     */
    static final StringBuffer taskText = new StringBuffer(32);

    /** Game flow: 8 starts a new game at level 1, 14 shows More Games, others go to GameController. */
    public static final void setState(int state) {
        if (state == 8) {
            startLevel(1, false);
        }
        else if (state == 14) {
            // Leaving first makes More Games return to the front end instead of the finished game.
            if (finished) {
                leave(false);
            }
            GameCanvas.showMoreGames();
        }
        else {
            GameController.setState(state);
        }
    }

    /** Starts a level; past the last level the game is finished (GameCanvas shows the statistics, 18). */
    public static final void startLevel(int level, boolean fromSummary) {
        sessionState = 1;
        flowState = 1;
        // Only finished changes here; the states are already 1, and GameCanvas's next frame opens
        // the statistics (18).
        if (level > LAST_LEVEL) {
            finished = true;
            return;
        }
        // The screen is set before markCheckpoint, which reads GameController's new position and
        // angle.
        GameController.setScreen(level, fromSummary);
        // Keys pressed during the level load are dropped.
        GameCanvas.flushInput();
        markCheckpoint();
        playTrack();
        refresh();
    }

    /** A new game: nothing carried over from a finished or left one. */
    public static final void prepareNewGame() {
        finished = false;
        posX = posY = facing = 0;
        savedX = savedY = savedFacing = 0;
        GameWorld.targetCell = 0;
        GameWorld.lastPlayClock = App.elapsedStart;
    }

    /** Quits to the title: front-end art and track; openMenu opens the main menu (3) too. */
    public static final void leave(boolean openMenu) {
        sessionState = 0;
        flowState = 0;
        finished = false;
        // Leaving cancels any queued save or load.
        taskFlags = taskSlot = 0;
        MenuArt.load();
        playTrack();
        if (openMenu) {
            MenuView.switchTo(3);
        }
    }

    /** The track of where the player is: the game's (3) or the front end's (1); silent if sound is off. */
    static final void playTrack() {
        if (sessionState != 0) {
            Sound.play(3, 0);
        }
        else {
            Sound.play(1, 1);
        }
    }

    public static final void refresh() {
        refreshTimer = 0;
    }

    /** Loads the current level again, at posX/posY/facing if atPos (a checkpoint). */
    public static final void reloadMap(boolean atPos) {
        GameWorld.targetCell = 0;
        // Posx and posY both 0 mean no position, so a checkpoint at cell 0,0 is not used;
        // targetCell 0 is none.
        if (atPos && (posX != 0 || posY != 0)) {
            // Bits 0-4 x cell, 5-9 y cell, 10-11 facing code: posX 200, posY 330, facing 64 give 3
            // | 5 << 5 | 2 << 10 = 2211.
            GameWorld.targetCell = posX >> 6 & 31 | (posY >> 6 & 31) << 5 | Console.nearestCode(facing & 255) << 10;
        }
        GameController.setScreen(GameController.levelIndex, false);
        refresh();
    }

    private static final void markCheckpoint() {
        savedX = GameController.posX;
        savedY = GameController.posY;
        savedFacing = GameController.targetAngle;
    }

    public static final void setDetailLevel(int frames) {
        GameController.setStepFrames(frames);
        // Kept in step with GameController.stepFrames.
        detailLevel = frames;
    }

    /** Shows a short message over the screen; messageTimer counts how long it has shown. */
    public static final void showMessage(String text) {
        message = text;
    }

    /** Vibrates for millis ms if vibration is on (a, b: unused here, see GameController.shakeView). */
    public static final void vibrate(int a, int b, int millis) {
        // Millis of 0 or less never vibrates.
        if (vibrationEnabled && millis > 0) {
            App.display.vibrate(millis);
        }
    }

    /** The save slot to continue from: 2 after a brief (flag 32) save, else 1 (GameWorld.loadGame). */
    public static final int currentSlot() {
        return GameController.fastMode ? 2 : 1;
    }

    /**
     * Queues a save (GameWorld.saveGame flags: 1 player, 2 world, 32 brief) shown with text (bank, id).
     * After it: 4 quits the game, 16 shows the level screen (1), 64 the pause menu (100); before it 256 brings
     * the defeated player back where he fell (screen 21, Continue).
     */
    public static final void queueTask(int flags, short bank, short id) {
        // Replaces any queued task; a queued load is cancelled.
        taskFlags = flags;
        taskSlot = 0;
        setTaskText(bank, id);
    }

    /** Queues loading the game saved in slot (1 full, 2 brief) shown with text (bank, id). */
    public static final void beginTask(int slot, short bank, short id) {
        // Replaces any queued task; a queued save is cancelled.
        taskSlot = slot;
        taskFlags = 0;
        setTaskText(bank, id);
    }

    private static final void setTaskText(short bank, short id) {
        taskText.setLength(0);
        getText(bank, id, taskText);
    }

    static final boolean taskPending() {
        return taskFlags != 0 || taskSlot != 0;
    }

    /** Runs the queued save or load (GameCanvas, the frame after its text was shown). */
    static final void runTask() {
        int flags = taskFlags;
        int slot = taskSlot;
        // Cleared before running, so a task queued by this one is kept and a task that throws does
        // not run again every frame.
        taskFlags = taskSlot = 0;
        runTask(flags, slot);
        // The text is kept until the task returns, so the loading screen can show it while the
        // task runs.
        taskText.setLength(0);
    }

    private static final void runTask(int flags, int slot) {
        if (slot != 0) {
            // A failed load leaves the session as it was.
            if (GameWorld.loadGame(slot)) {
                sessionState = 1;
                flowState = 1;
                finished = false;
                GameWorld.lastPlayClock = App.elapsedStart;
                markCheckpoint();
                playTrack();
                refresh();
            }
            return;
        }
        // The player is revived before the save, so the save holds him at full health.
        if ((flags & 256) != 0) {
            Player.playerStats.setHp(Player.playerStats.maxHp);
            Player.setMode(true, false, false);
            Player.refreshStatus();
            GameController.setState(3);
        }
        GameWorld.saveGame(GameController.levelIndex, GameController.posX, GameController.posY, GameController.targetAngle,
                GameController.seedA, GameController.seedB, 0, flags);
        // After the save, so the checkpoint is where the game was saved.
        markCheckpoint();
        if ((flags & 4) != 0) {
            App.instance.quitGame();
        }
        else if ((flags & 16) != 0) {
            finished = MenuScreens.lastMenuId > LAST_LEVEL;
            MenuView.switchTo(1);
        }
        else if ((flags & 64) != 0) {
            MenuView.switchTo(100);
        }
    }
    // Text: hands on to Text.
    public static final StringBuffer workBuffer = new StringBuffer();
    public static final StringBuffer wrapBuffer = Text.wrapBuffer;
    /** A name buffer, cleared by a new game. */
    public static final StringBuffer nameBuffer = new StringBuffer();
    /** The font of menus and messages; TextWrap measures with it. */
    public static Font font = Font.getFont(Font.FACE_PROPORTIONAL, 0, Font.SIZE_SMALL);
    /** Shown for a unit with no ammunition count. */
    public static final String defaultLabel = "-";
    /** The bank of quest texts and tile-script texts. */
    public static short textBank = 2;

    /** 0 medium bold (titles), 1 small bold, 2 small plain (text, the default). */
    public static final void selectFont(int n) {
        // Any n of 2 or more gives small plain.
        font = Font.getFont(Font.FACE_PROPORTIONAL, n < 2 ? Font.STYLE_BOLD : 0, n == 0 ? Font.SIZE_MEDIUM : Font.SIZE_SMALL);
    }

    public static final void getText(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }

    public static final void appendStored(int ref, StringBuffer out) {
        Text.appendStored(ref, out);
    }

    public static final void clearArgs() {
        Text.clearArgs();
    }

    public static final void pushArg(Object arg) {
        Text.pushArg(arg);
    }

    public static final void pushInt(int n) {
        Text.pushInt(n);
    }
}
