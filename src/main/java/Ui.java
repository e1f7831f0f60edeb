import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Unit's text calls (handed on to Text and Alerts), the in-game dialog box and the player's knockback. */
public final class Ui {
    /**
     * The same buffer as Text.tempBuffer, so both names write to one shared buffer.
     */
    public static final StringBuffer tempText = Text.tempBuffer;
    /** Two buffers in turn for showText. */
    public static final StringBuffer[] lineBuffers = {new StringBuffer(), new StringBuffer()};
    public static int lineIndex;
    /** Starts each line of a reward summary (argument %0 of texts 156-158). */
    public static final String headerText = "- ";
    /** Set by Unit before showDialog: the dialog (6, 7) and its mode (7 = reward summary); nothing reads them. */
    public static int dialogState;
    public static int dialogMode;
    /** Knockback of the player (moveStep): direction and distance in cells, for the controller to apply. */
    public static int moveDx;
    public static int moveDy;
    public static int moveDist;
    /**
     * An empty array means no dialog; dialogOpen() and keyPressed() depend on this.
     */
    private static String[] dialogLines = new String[0];
    private static int dialogTop;
    private static final StringBuffer dialogBuffer = new StringBuffer();

    public static final void clearLine() {
        Text.clearArgs();
    }

    public static final void print(Object arg) {
        Text.pushArg(arg);
    }

    public static final void appendInt(int n) {
        Text.pushInt(n);
    }

    public static final void appendText(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }

    /** Appends the name of a packed text id (bank << 10 | id), e.g. a unit's targetId. */
    public static final void appendName(short id, StringBuffer out) {
        Text.appendStored(id, out);
    }

    /** Shows text as message lines ('\n' or '|' between lines). */
    public static final void showText(StringBuffer text) {
        Alerts.post(text, 1);
    }

    public static final void refresh() {
        GameController.refreshView();
    }

    public static final void redraw() {
        GameController.markDirty();
    }

    /** Opens a box with text ('|' between lines) over the view until a key closes it. */
    public static final void showDialog(Object image, StringBuffer text, int type, int wait) {
        dialogBuffer.setLength(0);
        // Wraps 24 px narrower than the screen and separates with '\n', which the split below
        // relies on.
        TextWrap.wrapText(text, GameCanvas.width - 24, dialogBuffer, 0, '\n', null);
        Messages.format(dialogBuffer);
        String s = dialogBuffer.toString();
        // Newline count plus one, e.g. "a\nb" gives 2. Empty text gives one empty line, so the
        // dialog still opens.
        int lineCount = 1;
        for (int i = s.indexOf('\n'); i >= 0; i = s.indexOf('\n', i + 1)) {
            lineCount++;
        }
        dialogLines = new String[lineCount];
        for (int i = 0, from = 0; i < lineCount; i++) {
            int end = s.indexOf('\n', from);
            dialogLines[i] = s.substring(from, end < 0 ? s.length() : end);
            // On the last line end is -1; from becomes 0, but the loop ends.
            from = end + 1;
        }
        dialogTop = 0;
    }

    /** True while a dialog is open (the controller holds the world then). */
    public static final boolean dialogOpen() {
        return dialogLines.length > 0;
    }

    /** Keys while a dialog is open: up/down scroll, others close it. Returns false when no dialog is open. */
    public static final boolean keyPressed(int keyCode, int gameAction) {
        if (dialogLines.length == 0) {
            return false;
        }
        // UP at the top and DOWN at the bottom are used up without closing the box. Only other
        // keys close it.
        if (gameAction == Canvas.UP && dialogTop > 0) {
            dialogTop--;
        } else if (gameAction == Canvas.DOWN && dialogTop + linesThatFit(GameCanvas.height) < dialogLines.length) {
            dialogTop++;
        } else if (gameAction != Canvas.UP && gameAction != Canvas.DOWN) {
            dialogLines = new String[0];
        }
        return true;
    }

    private static int linesThatFit(int h) {
        // Example: h = 160 with a 16 px font fits (160 - 24) / 16 = 8 lines.
        return (h - 24) / Game.font.getHeight();
    }

    static final void drawDialog(Graphics g, int x, int y, int w, int h) {
        int shown = dialogLines.length - dialogTop;
        if (shown <= 0) {
            return;
        }
        Font f = Game.font;
        if (shown > linesThatFit(h)) {
            shown = linesThatFit(h);
        }
        int boxHeight = shown * f.getHeight() + 12;
        // '-' binds tighter than '>>', so this is (h - boxHeight) / 2, centring the box.
        int boxY = y + (h - boxHeight >> 1);
        g.setColor(0x101838);
        g.fillRect(x + 6, boxY, w - 12, boxHeight);
        g.setColor(0xC0C0C0);
        // drawRect covers one pixel more in each direction than its size, so w - 13 and boxHeight
        // - 1 outline the filled area exactly.
        g.drawRect(x + 6, boxY, w - 13, boxHeight - 1);
        g.setFont(f);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < shown; i++) {
            g.drawString(dialogLines[dialogTop + i], x + 12, boxY + 6 + i * f.getHeight(), Graphics.TOP | Graphics.LEFT);
        }
    }
}
