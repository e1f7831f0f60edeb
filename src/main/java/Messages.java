/** The message calls of Unit and App; Alerts holds the messages. */
public final class Messages {
    /** A second name argument (the first is Buffers.scratchBuffer). */
    public static final StringBuffer outBuffer = new StringBuffer();

    public static final StringBuffer newBuffer() {
        return Alerts.takeBuffer();
    }

    /** Starts a message in the colour of kind (1 = pickup). */
    public static final StringBuffer beginMessage(int kind) {
        StringBuffer sb = Alerts.takeBuffer();
        Alerts.pendingKind = kind;
        return sb;
    }

    public static final void finish() {
        Alerts.flush();
    }

    public static final void showAlert(short id) {
        Alerts.alert(id);
    }

    public static final void showHint(short id) {
        Alerts.alertWith((short) 0, id);
    }

    public static final void showMessage(StringBuffer sb) {
        Alerts.post(sb, 0);
    }

    /** Makes text plain for a system font: '|' breaks lines, heading '@' goes, glyphs \u007f (ellipsis) and \u0087 (new) become "..." and '*'. */
    public static final void format(StringBuffer sb) {
        // A copy is taken because sb is rebuilt in place.
        String s = sb.toString();
        sb.setLength(0);
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            if (c == '|') {
                sb.append('\n');
            } else if (c == '\u007f') {
                sb.append("...");
            } else if (c == '\u0087') {
                sb.append('*');
            } else if (c != '@' || i > 0 && s.charAt(i - 1) != '|' && s.charAt(i - 1) != '\n') {
                sb.append(c);
            }
        }
    }
}
