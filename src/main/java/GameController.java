public final class GameController {
    // @@controller@@
    // Text: hands on to Text.
    public static final StringBuffer tempBuffer = Text.tempBuffer;
    public static final StringBuffer wrapBuffer = Text.wrapBuffer;
    /** Width (pixels) of a one-line hint (TextBox.formatText); set when the banks load. */
    public static int textLimit;

    public static final void clearBuffer() {
        Text.clearArgs();
    }

    public static final void showMessage(StringBuffer arg) {
        Text.pushArg(arg);
    }

    public static final void appendNumber(int n) {
        Text.pushInt(n);
    }

    public static final void appendMessage(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }

    public static final void appendUnitName(short id, StringBuffer out) {
        Text.appendStored(id, out);
    }

    public static final void appendText(int ref, StringBuffer out) {
        Text.appendStored(ref, out);
    }

    public static final void expandText(int ref, StringBuffer out) {
        Text.appendStored(ref, out);
    }
}
