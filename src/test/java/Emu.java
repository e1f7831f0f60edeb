import java.io.FileInputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Random;

import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.microemu.EmulatorContext;
import org.microemu.MIDletBridge;
import org.microemu.MIDletContext;
import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

/**
 * Hosts the MIDlet in MicroEmulator once per JVM (its headless display, a memory record store, the
 * JAD's properties). start() runs startApp until the load sequence opens a menu, then pauses the game
 * loop (pauseApp): tests then run the loop's frames (GameCanvas.step) on their own thread, with keys.
 */
final class Emu {
    static App app;
    static int firstScreen;
    static Displayable firstShown;
    static boolean destroyed;
    static String request;
    private static Image screen;

    static synchronized void start() throws Exception {
        // Starts only once per JVM; synchronized so concurrent callers also share the one
        // instance.
        if (app != null) {
            return;
        }
        // Reads Headless's private context by reflection to build Common on the headless display.
        Field f = Headless.class.getDeclaredField("context");
        f.setAccessible(true);
        Common c = new Common((EmulatorContext) f.get(new Headless())) {
            {
                // Resolved against the working directory.
                jad.read(new FileInputStream("Program.jad"));
            }

            public void notifyDestroyed(MIDletContext m) {
                // Records the MIDlet's destroy request so tests can check for it.
                destroyed = true;
            }

            public boolean platformRequest(String url) {
                // Records the URL. Returning false tells the MIDlet it need not exit for the
                // request.
                request = url;
                return false;
            }
        };
        // Keeps record stores in memory, so saves last only for this JVM.
        c.initParams(new ArrayList(Arrays.asList(new String[] { "--rms", "memory" })),
                new DeviceEntry("Default device", null, "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
        app = new App();
        MIDletBridge.setCurrentMIDlet(app);
        app.startApp();
        // Waits up to 400 × 50 ms = 20 s for the loop and a menu. After that it goes on and
        // records whatever shows.
        for (int i = 0; i < 400 && !(GameCanvas.running && MenuView.active); i++) {
            Thread.sleep(50);
        }
        firstScreen = MenuView.screenId;
        firstShown = App.display.getCurrent();
        // Pauses so that only the test thread drives frames; the sleep gives the loop thread time
        // to stop.
        app.pauseApp();
        Thread.sleep(200);
    }

    /** Lets the game loop run for ms (resume), then pauses it again. */
    static void run(int ms) throws Exception {
        app.startApp();
        Thread.sleep(ms);
        app.pauseApp();
        Thread.sleep(150);
    }

    /** n frames of the game loop (GameCanvas.step: keys, tasks, menus, update, paint), 50 ms apart. */
    static void frames(int n) {
        try {
            Method step = GameCanvas.class.getDeclaredMethod("step");
            step.setAccessible(true);
            for (int i = 0; i < n; i++) {
                // Moves startTime back 50 ms per frame, so time measured from it advances as if 50
                // ms had passed, without sleeping.
                App.startTime -= 50;
                step.invoke(null);
            }
        } catch (Exception e) {
            // Rethrows the game's own exception instead of the reflection wrapper.
            throw new RuntimeException(e.getCause() != null ? e.getCause() : e);
        }
    }

    /** A key pressed on the phone (RUNNING.md's codes: -1..-4 arrows, -5 fire, -6/-7 soft keys), then a frame. */
    static void key(int keyCode) {
        GameCanvas.instance.keyPressed(keyCode);
        frames(1);
    }

    /** A key in play, then the frames a step or a turn takes. */
    static void move(int keyCode) {
        key(keyCode);
        frames(12);
    }

    /** Fire on item n of the open menu. */
    static void choose(int n) {
        MenuView.selectedIndex = n;
        key(-5);
    }

    /** Types an offer of n gold into the shop's price screen (309): the clear key, then the digits. */
    static void offer(int n) {
        MenuView.selectedIndex = 2;
        for (int i = 0; i < 6; i++) {
            // -8 is pressed six times before the digits.
            key(-8);
        }
        String s = String.valueOf(n);
        for (int i = 0; i < s.length(); i++) {
            // Characters '0'..'9' are the key codes 48..57, the MIDP number keys.
            key(s.charAt(i));
        }
    }

    /** Item n of the pause menu (the left soft key opens it). */
    static void pause(int n) {
        key(-6);
        choose(n);
    }

    /** The labels and values of the open menu's items. */
    static String text() {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < MenuView.itemCount; i++) {
            // left and top hold packed text references.
            Game.appendStored(MenuView.items[i].left, sb);
            sb.append('=');
            Game.appendStored(MenuView.items[i].top, sb);
            sb.append('|');
        }
        return sb.toString();
    }

    /** A new game from the mode menu (16), with the game's random numbers seeded. */
    static void newGame() throws Exception {
        Field f = App.class.getDeclaredField("random");
        f.setAccessible(true);
        ((Random) f.get(null)).setSeed(7);
        MenuView.switchTo(16);
        choose(2);
    }

    /** Restarts the level at cell (x, y) facing angle a, as the checkpoint does (Game.reloadMap). */
    static void at(int x, int y, int a) {
        // Cells are 64 units wide, +32 is the cell centre: cell 2 gives 160.
        Game.posX = x * 64 + 32;
        Game.posY = y * 64 + 32;
        Game.facing = a;
        Game.reloadMap(true);
    }

    /** The screen as the canvas paints it; its pixels. */
    static int[] paint() {
        if (screen == null) {
            screen = Image.createImage(GameCanvas.width, GameCanvas.height);
        }
        GameController.refreshView();
        GameCanvas.instance.paint(screen.getGraphics());
        int[] px = new int[GameCanvas.width * GameCanvas.height];
        screen.getRGB(px, 0, GameCanvas.width, 0, 0, GameCanvas.width, GameCanvas.height);
        return px;
    }
}
