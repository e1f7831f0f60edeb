import javax.microedition.midlet.MIDlet;

/**
 * STAND-IN. Launcher is outside code: the publisher's wrapper that starts the MIDlet.
 * It is not part of the project and cannot be had; this stand-in only does what App needs:
 * launch() calls back App.initOrResume (again after every pause), isReady() refuses.
 */
public final class Launcher {
    /** Called by App.startApp, on the first start and on every resume. */
    public static void launch(MIDlet midlet, App app) {
        app.initOrResume(0, true);
    }

    /** The wrapper's own check; a stand-in must refuse. */
    public static boolean isReady() {
        return false;
    }

    /** Called by App.destroyApp; the stand-in holds nothing to release. */
    public static void shutdown() {
    }
}
