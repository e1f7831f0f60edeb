public final class GameCanvas extends javax.microedition.lcdui.Canvas implements Runnable {
    // @@canvas@@
    // Text: hands on to Text.
    public static final StringBuffer messageBuffer = new StringBuffer();

    public static final void resetMessage() {
        Text.clearArgs();
    }

    public static final void appendCode(int code) {
        Text.pushInt(code);
    }

    public static final void appendMessage(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }
}
