import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** The combat and pickup messages (Messages hands on here): a few lines at the top of the view, each for a while. */
public final class Alerts {
    /** Outcome of the last attack on the player: -1 missed, 0 no damage, >0 hurt (vibrates when the attack ends). */
    public static int alertState;
    /** When the oldest line goes (App.elapsedStart ms). */
    public static int alertTimer;
    /** Lines shown. */
    public static int alertCount;
    /** Side of the last attacker (Player.directionOf, 0 = none) until alertEnd (App.frameCount); nothing draws it. */
    public static int alertIcon;
    /**
     * Ends the time alertIcon holds; it is compared with App.frameCount, not with
     * App.elapsedStart.
     */
    public static int alertEnd;
    /** The message being written (takeBuffer..flush); GameWorld.resetWorld drops it. */
    public static Object pendingAlert;
    /**
     * Colour kind of the pending message; takeBuffer resets it to 0 (combat), so set it after
     * taking the buffer.
     */
    static int pendingKind;
    private static final StringBuffer buffer = new StringBuffer();
    private static final StringBuffer line = new StringBuffer();
    private static final StringBuffer wrapped = new StringBuffer();
    private static final String[] lines = new String[4];
    private static final int[] colors = new int[4];
    /**
     * Indexed by kind & 3, so any kind picks one of these four colours.
     */
    private static final int[] KIND_COLORS = {0xFFFFFF, 0xFFE060, 0x80E0FF, 0xFF9060};

    /** Shows bank-0 text id with the current arguments. */
    public static final void alert(short id) {
        alert(id, 0);
    }

    /** Same, in the colour of kind (0 combat, 1 pickup, 2 hint, 3 special). */
    public static final void alert(short id, int kind) {
        line.setLength(0);
        Text.getText((short) 0, id, line);
        post(line, kind);
    }

    /** Shows a text of any bank as a hint. */
    public static final void alertWith(short bank, short id) {
        line.setLength(0);
        Text.getText(bank, id, line);
        post(line, 2);
    }

    /** Starts a message written in parts; flush() shows it. */
    public static final StringBuffer takeBuffer() {
        buffer.setLength(0);
        pendingKind = 0;
        pendingAlert = buffer;
        return buffer;
    }

    public static final void flush() {
        // Only a message opened by takeBuffer and not dropped since is posted, so a second flush
        // shows nothing.
        if (pendingAlert != null) {
            post(buffer, pendingKind);
        }
        pendingAlert = null;
    }

    /** Adds text as message lines (wrapped to the screen; '|' and '\n' break lines). */
    static final void post(StringBuffer text, int kind) {
        wrapped.setLength(0);
        // Wrapped to the screen width less 8 px, with '\n' as the break mark the loop below splits
        // on.
        TextWrap.wrapText(text, GameCanvas.width - 8, wrapped, 0, '\n', null);
        Messages.format(wrapped);
        String s = wrapped.toString();
        // Empty text adds no line, and a trailing '\n' adds no empty line; two '\n' in a row do
        // add one.
        for (int from = 0, end; from < s.length(); from = end + 1) {
            if ((end = s.indexOf('\n', from)) < 0) {
                end = s.length();
            }
            // With four lines shown, the oldest goes before each new one, so a long message keeps
            // only its last four lines.
            if (alertCount == lines.length) {
                drop();
            }
            // The 3000 ms start only when the list was empty, so lines added later do not extend
            // the oldest line's time.
            if (alertCount == 0) {
                alertTimer = App.elapsedStart + 3000;
            }
            colors[alertCount] = KIND_COLORS[kind & 3];
            lines[alertCount++] = s.substring(from, end);
        }
    }

    private static void drop() {
        for (int i = 1; i < alertCount; i++) {
            lines[i - 1] = lines[i];
            colors[i - 1] = colors[i];
        }
        lines[--alertCount] = null;
        alertTimer = App.elapsedStart + 1500;
    }

    /** Draws the message lines centred in x..x+w from y down, then the open dialog (Ui.showDialog) in the area w x h. */
    public static final void draw(Graphics g, int x, int y, int w, int h) {
        // The signed difference stays right when the clock wraps; because drop sets the timer 1500
        // ms ahead, one call drops at most one line.
        while (alertCount > 0 && App.elapsedStart - alertTimer >= 0) {
            drop();
        }
        Font f = Game.font;
        g.setFont(f);
        for (int i = 0; i < alertCount; i++) {
            int ty = y + i * f.getHeight();
            g.setColor(0);
            // A black copy 1 px down and right, under the coloured text, as a shadow.
            g.drawString(lines[i], x + (w >> 1) + 1, ty + 1, Graphics.TOP | Graphics.HCENTER);
            g.setColor(colors[i]);
            g.drawString(lines[i], x + (w >> 1), ty, Graphics.TOP | Graphics.HCENTER);
        }
        Ui.drawDialog(g, x, y, w, h);
    }
}
