/*
 * Runs the game on its own thread: after App.loadAssets and the load sequence, it steps one frame
 * about every FRAME_MS and repaints synchronously. Key events arrive on the platform's event
 * thread and go into a synchronized queue of keyCode/gameAction pairs, which step drains in order
 * and routes to More Games, an open menu or GameController. Game.flowState and Game.sessionState
 * choose both what step updates and what paint draws, and the loading screen shows while busy is
 * set or running is still false. tick advances App.frameCount only by the time passed since
 * App.elapsedStart, so resetting elapsedStart in resume keeps a pause out of play time.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
    public static GameCanvas instance;
    /** Screen size. */
    public static int width, height;
    /** Loading layout: screen width, screen height, width the bottom strip art must cover. */
    public static int[] imageSizes;
    /** Loading-screen art (App.loadAssets). */
    public static Image logoImage, bannerImage;
    /** The loop runs while true (App.quitGame clears it). */
    public static boolean running;
    /** The screen changed size after initGame laid it out (sizeChanged); the loop lays it out again. */
    public static boolean needsRestart;
    /**
     * Target frame length: a step that took 20 ms is followed by a 30 ms sleep.
     */
    private static final int FRAME_MS = 50;
    /**
     * The loading bar fills over 18 steps, then starts again from empty (loadSteps modulo 19).
     */
    private static final int LOAD_STEPS = 18;
    private static final int SPLASH_MS = 1500;
    private static boolean paused;
    private static boolean busy;
    private static int loadSteps;
    /**
     * Set to 0 until the logo is first painted; paintLoading sets the low bit so a real timestamp
     * is never 0.
     */
    private static int logoShownAt;
    private static int frameTime;
    private static boolean menuShown;
    /** Keys from the event thread: keyCode, gameAction pairs. */
    private static final int[] keyQueue = new int[32];
    private static int keyCount;
    private static MoreGamesMenu moreGames;
    /**
     * The flowState to return to when More Games closes.
     */
    private static int moreGamesFrom;

    public GameCanvas(App app) {
        instance = this;
        setFullScreenMode(true);
        // Lays out with the size known now; initGame lays out again once the canvas is shown.
        layout(getWidth(), getHeight());
        moreGames = new MoreGamesMenu(app, app.isAllowed(0), -6, -7);
    }

    private static final void layout(int w, int h) {
        width = w;
        height = h;
        imageSizes = new int[] { w, h, w };
        Game.viewport[2] = w;
        Game.viewport[3] = h;
    }

    public final void start() {
        new Thread(this).start();
    }

    public final void resume() {
        // the pause is no time of play
        App.elapsedStart = App.elapsedMillis();
        paused = false;
        Game.playTrack();
        // Forces a full view refresh in the next frame.
        Game.refresh();
        repaint();
    }

    public final void pause() {
        paused = true;
        // While paused, the loop keeps sleeping FRAME_MS per pass without stepping.
        Sound.stop();
    }

    public static final void shutdown() {
        running = false;
    }

    /** The game thread: art, load steps, then one frame every FRAME_MS while running. */
    public final void run() {
        App.loadAssets();
        App.instance.runLoadSequence();
        // If running is still false after the load sequence, the thread ends here.
        while (running) {
            int start = App.elapsedMillis();
            if (!paused) {
                step();
            }
            frameTime = App.elapsedMillis() - start;
            try {
                // debugOption18 removes the frame cap; a step of 70 ms also gets no sleep, only a
                // yield.
                if (paused || !Game.debugOption18 && frameTime < FRAME_MS) {
                    Thread.sleep(paused ? FRAME_MS : FRAME_MS - frameTime);
                }
                else {
                    Thread.yield();
                }
            }
            catch (InterruptedException e) {}
        }
    }

    private static final void step() {
        // Adds the ms since the last tick; paint hides the message once this passes 2000.
        Game.messageTimer += tick();
        if (needsRestart) {
            needsRestart = false;
            layout(instance.getWidth(), instance.getHeight());
            Game.refresh();
        }
        // Taken before the queue is drained, so a key pressed in More Games still causes a
        // repaint.
        boolean keyed = keyCount > 0;
        if (Game.taskPending()) {
            // The queued save or load runs before any key; flushInput then drops keys pressed
            // while its text was shown.
            Game.runTask();
            flushInput();
        }
        while (keyCount > 0) {
            int keyCode, action;
            // Removal happens under the same lock as keyPressed; with 3 pairs queued, taking the
            // first leaves keyCount 2 and shifts 4 ints forward from index 2.
            synchronized (keyQueue) {
                keyCode = keyQueue[0];
                action = keyQueue[1];
                keyCount--;
                System.arraycopy(keyQueue, 2, keyQueue, 0, keyCount * 2);
            }
            // Routing order: More Games first, then an open menu, then the running game; with none
            // of these, the key is dropped.
            if (Game.flowState == 14) {
                moreGames.mapKey(keyCode, action);
                // update answering false means the More Games screen was left.
                if (!moreGames.update()) {
                    closeMoreGames();
                }
            }
            else if (MenuView.active) {
                MenuView.keyPressed(keyCode, action);
            }
            else if (Game.sessionState != 0) {
                GameController.keyPressed(keyCode, action);
            }
        }
        // Opening or closing a menu forces a full view refresh.
        if (MenuView.active != menuShown) {
            menuShown = MenuView.active;
            Game.refresh();
        }
        // Post-increment: a reset timer of 0 refreshes the view once, then keeps counting up.
        if (Game.refreshTimer++ == 0 && Game.sessionState != 0) {
            GameController.refreshView();
        }
        if (Game.flowState != 14) {
            if (Game.sessionState == 0) {
                Game.flowState = 0;
                // The main menu (3) opens on the title only when no menu is open and no task is
                // queued.
                if (!MenuView.active && !Game.taskPending()) {
                    MenuView.switchTo(3);
                }
            }
            else if (MenuView.active) {
                Game.flowState = 2;
            }
            else if (Game.finished) {
                // The statistics screen (18) follows once the last level was left.
                MenuView.switchTo(18);
            }
            else {
                Game.flowState = 1;
                GameController.update();
            }
        }
        // In More Games, repaints happen only after a key or when the menu asks for one.
        if (Game.flowState != 14 || keyed || moreGames.isRepaintNeeded()) {
            instance.repaint();
            instance.serviceRepaints();
        }
    }

    /** Animator: shows a frame in the middle of a script (GameWorld.runTasks) and moves the clocks on. */
    public static final void flush() {
        // Advances the clocks so time passes while a script holds the thread.
        tick();
        instance.repaint();
        instance.serviceRepaints();
        Thread.yield();
    }

    /** The game's clock: moves App.frameCount (ms of play) on to now; answers the ms passed. */
    private static final int tick() {
        int now = App.elapsedMillis();
        // Example: elapsedStart 1000 and now 1050 give ms 50, add 50 to frameCount and move
        // elapsedStart to 1050.
        int ms = now - App.elapsedStart;
        App.frameCount += ms;
        App.elapsedStart = now;
        return ms;
    }

    /** Load step: the canvas is shown, so its size is final. */
    public static final boolean initGame() {
        layout(instance.getWidth(), instance.getHeight());
        needsRestart = false;
        return true;
    }

    /** Pumps the loading screen; true while the logo has not been shown for SPLASH_MS yet. */
    public static final boolean isBusy() {
        // Each call moves the loading bar one step on.
        loadSteps++;
        instance.repaint();
        instance.serviceRepaints();
        // Without a logo this answers false at once; once the logo is painted at 3001, a clock of
        // 4000 (999 ms later) still answers true.
        return logoImage != null && (logoShownAt == 0 || App.elapsedMillis() - logoShownAt < SPLASH_MS);
    }

    /** Shows (on) or hides the loading screen; wait: paint it before returning. */
    public static final void setBusy(boolean on, boolean wait) {
        busy = on;
        if (on) {
            // Turning the loading screen on also moves the bar one step.
            loadSteps++;
        }
        instance.repaint();
        if (wait) {
            instance.serviceRepaints();
        }
    }

    public static final void flushInput() {
        synchronized (keyQueue) {
            keyCount = 0;
        }
    }

    /** Starts the game on the front-end screen given (after loading). */
    public static final void setMode(int screen) {
        start(true);
        MenuView.switchTo(screen);
    }

    /** After loading: the game runs and asks whether to enable sound (20, then 3). */
    public static final void setRunning(boolean on) {
        start(on);
        if (on) {
            MenuView.switchTo(20);
        }
    }

    private static final void start(boolean on) {
        busy = false;
        running = on;
        // Keeps the debug menu's value in line with the controller's current step frames.
        Game.detailLevel = GameController.stepFrames;
    }

    /** State 14: More Games, if the JAD offers it; keeps the menu it came from. */
    static final void showMoreGames() {
        // When More Games is not enabled, flowState stays unchanged.
        if (MoreGamesMenu.isEnabled()) {
            moreGamesFrom = Game.flowState;
            MoreGamesMenu.loadImages();
            Game.flowState = 14;
        }
    }

    /** More Games closed: hand its WAP link to the platform, then back where it came from. */
    private static final void closeMoreGames() {
        Game.flowState = moreGamesFrom;
        String uri = moreGames.moreGamesUri;
        moreGames.moreGamesUri = null;
        if (uri != null) {
            try {
                // In MIDP, platformRequest answering true means the MIDlet must exit before the
                // request is served.
                if (App.instance.platformRequest(uri)) {
                    App.instance.quitGame();
                }
            }
            catch (Exception e) {
                App.showError(e, 58);
            }
        }
        Game.refresh();
    }

    protected final void keyPressed(int keyCode) {
        int action = 0;
        try {
            // getGameAction may throw for a key code with no game action; the action then stays 0.
            action = getGameAction(keyCode);
        }
        catch (Exception e) {}
        synchronized (keyQueue) {
            // When the queue is full, the key is silently lost.
            if (keyCount < keyQueue.length / 2) {
                keyQueue[keyCount * 2] = keyCode;
                keyQueue[keyCount * 2 + 1] = action;
                keyCount++;
            }
        }
    }

    protected final void keyRepeated(int keyCode) {
        // Held keys queue repeats exactly as fresh presses.
        keyPressed(keyCode);
    }

    protected final void sizeChanged(int w, int h) {
        // Ignored while width is still 0; any real change sets needsRestart, and step lays out
        // again in the game thread.
        needsRestart = width != 0 && (w != width || h != height);
    }

    protected final void paint(Graphics g) {
        g.setClip(0, 0, width, height);
        g.setFont(Game.font);
        // Loading screen while busy or before running is set.
        if (busy || !running) {
            paintLoading(g);
            return;
        }
        if (Game.flowState == 14) {
            paintMoreGames(g);
            return;
        }
        if (Game.sessionState != 0) {
            GameController.paint(g);
        }
        else {
            g.setColor(0);
            g.fillRect(0, 0, width, height);
            if (Artwork.titleImage != null) {
                g.drawImage(Artwork.titleImage, width / 2, height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (MenuView.active) {
            MenuView.draw(g);
        }
        // The text of a queued task takes the place of the ordinary message.
        if (Game.taskPending()) {
            paintBox(g, Game.taskText.toString(), height - 4);
        }
        else if (Game.message != null && Game.messageTimer < 2000) {
            paintBox(g, Game.message, height - 4);
        }
        g.setColor(0xFFFF00);
        if (Game.debugOption10) {
            g.drawString(frameTime + " ms", 1, 1, Graphics.LEFT | Graphics.TOP);
        }
        if (Game.debugOption12) {
            g.drawString((Runtime.getRuntime().freeMemory() >> 10) + " KB", width - 1, 1, Graphics.RIGHT | Graphics.TOP);
        }
    }

    private static final void paintLoading(Graphics g) {
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        if (logoImage != null) {
            g.drawImage(logoImage, width / 2, height / 3, Graphics.HCENTER | Graphics.VCENTER);
            if (logoShownAt == 0) {
                // The low bit keeps the stamp non-zero even if the clock reads 0.
                logoShownAt = App.elapsedMillis() | 1;
            }
        }
        if (bannerImage != null) {
            g.drawImage(bannerImage, width / 2, height * 2 / 3, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (Game.taskText.length() > 0) {
            paintBox(g, Game.taskText.toString(), height - 16);
        }
        int w = width * 3 / 4;
        int x = (width - w) / 2;
        g.setColor(0xFFFFFF);
        g.drawRect(x, height - 12, w, 5);
        // Example: width 240 gives w 180 at x 30; loadSteps 9 fills (177*9)/18 = 88 px, and
        // loadSteps 19 empties the bar again.
        g.fillRect(x + 2, height - 10, (w - 3) * (loadSteps % (LOAD_STEPS + 1)) / LOAD_STEPS, 2);
    }

    /** A one-line box centred above bottom. */
    private static final void paintBox(Graphics g, String text, int bottom) {
        Font f = g.getFont();
        // Text wider than the screen still gets a box no wider than the screen.
        int w = Math.min(f.stringWidth(text) + 8, width);
        int h = f.getHeight() + 6;
        int y = bottom - h;
        g.setColor(0x202040);
        g.fillRect((width - w) / 2, y, w, h);
        g.setColor(0xFFFFFF);
        g.drawRect((width - w) / 2, y, w - 1, h - 1);
        g.drawString(text, width / 2, y + 3, Graphics.HCENTER | Graphics.TOP);
    }

    /** State 14: MoreGamesMenu's title, image (paged with left/right), labels, commands and soft keys. */
    private static final void paintMoreGames(Graphics g) {
        MoreGamesMenu menu = moreGames;
        Font f = g.getFont();
        int fh = f.getHeight();
        g.setColor(0);
        g.fillRect(0, 0, width, height);
        g.setColor(0xFFFFFF);
        g.drawString(menu.getTitle(), width / 2, 2, Graphics.HCENTER | Graphics.TOP);
        int y = fh + 4;
        Image img = menu.getImage();
        if (img != null) {
            g.drawImage(img, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            if (menu.hasPages()) {
                g.drawString("<", 2, y + img.getHeight() / 2, Graphics.LEFT | Graphics.TOP);
                g.drawString(">", width - 2, y + img.getHeight() / 2, Graphics.RIGHT | Graphics.TOP);
            }
            y += img.getHeight() + 2;
        }
        y = paintLines(g, menu.getPageLabels(), y, -1);
        String prompt = menu.getPrompt();
        if (prompt != null) {
            g.drawString(prompt, width / 2, y, Graphics.HCENTER | Graphics.TOP);
            y += fh;
        }
        // on the WAP prompt the first command (the link) is chosen while isRepaintNeeded() answers true
        paintLines(g, menu.getCommands(), y, menu.getRightCommand() == null ? -1 : menu.isRepaintNeeded() ? 0 : 1);
        g.setColor(0xFFFFFF);
        // Soft-key labels sit one font height above the screen bottom, and the footer one more
        // line above them.
        int bottom = height - fh - 1;
        g.drawString(menu.getFooter(), width / 2, bottom - fh, Graphics.HCENTER | Graphics.TOP);
        String command = menu.getLeftCommand();
        if (command != null) {
            g.drawString(command, 1, bottom, Graphics.LEFT | Graphics.TOP);
        }
        command = menu.getRightCommand();
        if (command != null) {
            g.drawString(command, width - 1, bottom, Graphics.RIGHT | Graphics.TOP);
        }
    }

    /**
     * Draws each line centred, highlighting index selected (-1 highlights none), and answers the y
     * below the last line; a null list leaves y unchanged.
     */
    private static final int paintLines(Graphics g, String[] lines, int y, int selected) {
        if (lines != null) {
            int fh = g.getFont().getHeight();
            for (int i = 0; i < lines.length; i++) {
                g.setColor(i == selected ? 0xFFFF00 : 0xC0C0C0);
                g.drawString(lines[i], width / 2, y, Graphics.HCENTER | Graphics.TOP);
                y += fh;
            }
        }
        return y;
    }
    // Text: hands on to Text.
    public static final StringBuffer messageBuffer = new StringBuffer();

    /**
     * Text-argument helpers delegate to Text; resetMessage clears the pushed arguments.
     */
    public static final void resetMessage() {
        Text.clearArgs();
    }

    /**
     * Pushes code as the next integer argument for Text's messages.
     */
    public static final void appendCode(int code) {
        Text.pushInt(code);
    }

    public static final void appendMessage(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }
}
