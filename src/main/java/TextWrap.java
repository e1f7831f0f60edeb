import javax.microedition.lcdui.Font;

/** Word wrapping by font widths. '\n' and '|' in the source break lines; a line starting with '@' is a heading. */
public final class TextWrap {

    /** Wraps src to the menu width: lines separated by '|', headings keep their '@'. */
    public static final void wrap(StringBuffer src, Font font, StringBuffer out) {
        // Leaves a 16 px margin and breaks lines on '|' with no cut flag.
        wrap(src, font, GameCanvas.width - 16, out, 0, '|', null);
    }

    /** Wraps src from start to width pixels in Game.font into out, lines separated by sep; cut[0] tells a line was broken. */
    public static final void wrapText(StringBuffer src, int width, StringBuffer out, int start, char sep, boolean[] cut) {
        wrap(src, Game.font, width, out, start, sep, cut);
    }

    private static void wrap(StringBuffer src, Font font, int width, StringBuffer out, int start, char sep, boolean[] cut) {
        int length = src.length();
        int from = start;
        int space = -1;
        int lineWidth = 0;
        boolean first = true;
        boolean heading = false;
        for (int i = start; i <= length; i++) {
            // A virtual '\n' after the end flushes the last line.
            char c = i < length ? src.charAt(i) : '\n';
            // Decided by the first character of each source line, so a '@' later in a line does
            // not count.
            if (i == from && lineWidth == 0) {
                heading = c == '@';
            }
            // '|' always breaks a line, whatever sep is.
            if (c == '\n' || c == '|') {
                first = appendLine(src, from, i, out, sep, first);
                from = i + 1;
                lineWidth = 0;
                space = -1;
                continue;
            }
            if (c == ' ') {
                space = i;
            }
            lineWidth += font.charWidth(c);
            // i > from keeps at least one character per line, so a glyph wider than width still
            // moves forward.
            if (lineWidth > width && i > from) {
                // Breaks at the last space in the line and drops that space. With no space, the
                // line is cut hard before i.
                int end = space > from ? space : i;
                first = appendLine(src, from, end, out, sep, first);
                from = space > from ? space + 1 : i;
                space = -1;
                lineWidth = 0;
                // Re-measures the characters carried to the new line, including c, which was
                // already counted.
                for (int k = from; k <= i; k++) {
                    lineWidth += font.charWidth(src.charAt(k));
                }
                // Continuation lines of a heading get their own '@'. first = true stops appendLine
                // from adding a second separator.
                if (heading) {
                    out.append(sep).append('@');
                    first = true;
                }
                if (cut != null) {
                    cut[0] = true;
                }
            }
        }
    }

    private static boolean appendLine(StringBuffer src, int from, int end, StringBuffer out, char sep, boolean first) {
        if (!first) {
            out.append(sep);
        }
        for (int k = from; k < end; k++) {
            out.append(src.charAt(k));
        }
        // Every later line is preceded by sep.
        return false;
    }
}
