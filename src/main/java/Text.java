/*
 * Loads four text banks from resources into arrays indexed by id, then expands a fetched text's %k
 * placeholders from a small argument stack. Callers clear the stack, push arguments with pushArg
 * or pushInt, then call getText or appendStored, which append into the caller's buffer. Arguments
 * stay pushed until the next clearArgs.
 */
import java.io.ByteArrayOutputStream;
import java.io.InputStream;

/**
 * The text banks and their arguments. Banks are /text0.txt../text3.txt, UTF-8, one "id=text" a line
 * ('#' lines ignored; escapes \n \\ \\uXXXX). %0..%9 is the k-th pushed argument, %% a '%'.
 * Arguments are held by reference and converted when a text is fetched.
 */
public final class Text {
    /**
     * Each bank has 1024 slots indexed by text id; a bank stays null until load reaches it, and
     * unused ids stay null.
     */
    private static final String[][] banks = new String[4][];
    private static final Object[] args = new Object[10];
    private static final int[] intArgs = new int[10];
    private static int argCount;
    /** Name argument buffers (Buffers.scratchBuffer, Ui.tempText/GameController.tempBuffer) and the wrap output. */
    public static final StringBuffer scratchBuffer = new StringBuffer();
    public static final StringBuffer tempBuffer = new StringBuffer();
    public static final StringBuffer wrapBuffer = new StringBuffer();

    /** Loads the four banks (a load step). */
    public static final boolean load() {
        try {
            for (int b = 0; b < 4; b++) {
                InputStream in = App.getResourceLogged("/text" + b + ".txt");
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                byte[] chunk = new byte[1024];
                int n;
                while ((n = in.read(chunk)) > 0) {
                    bytes.write(chunk, 0, n);
                }
                in.close();
                String s = new String(bytes.toByteArray(), "UTF-8");
                String[] bank = banks[b] = new String[1024];
                // Skips a leading byte order mark; each pass takes one line up to the next '\n',
                // or to the end for a last line without one.
                for (int pos = s.startsWith("\uFEFF") ? 1 : 0, end; pos < s.length(); pos = end + 1) {
                    if ((end = s.indexOf('\n', pos)) < 0) {
                        end = s.length();
                    }
                    String line = s.substring(pos, end);
                    int eq = line.indexOf('=');
                    // A line needs a non-empty key before '='. A key that is not a number, or an
                    // id of 1024 or more, throws and fails the whole load through the catch below.
                    if (eq > 0 && line.charAt(0) != '#') {
                        bank[Integer.parseInt(line.substring(0, eq).trim())] = unescape(line.substring(eq + 1));
                    }
                }
            }
        } catch (Exception e) {
            App.showError(e, 60);
            return false;
        }
        GameController.textLimit = GameCanvas.width - 16;
        return true;
    }

    private static String unescape(String s) {
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            // An escaped character other than n or u is kept as it stands, so \\ gives one
            // backslash; a '\r' outside an escape is dropped, so CRLF files read like LF ones.
            if (c == '\\' && i + 1 < s.length()) {
                c = s.charAt(++i);
                if (c == 'n') {
                    c = '\n';
                } else if (c == 'u') {
                    c = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16);
                    i += 4;
                }
            } else if (c == '\r') {
                continue;
            }
            sb.append(c);
        }
        return sb.toString();
    }

    /** Appends text (bank, id) to out with the arguments expanded; a missing text appends nothing. */
    public static final void getText(short bank, short id, StringBuffer out) {
        String s;
        if (bank < 0 || bank > 3 || banks[bank] == null || id < 0 || id >= 1024 || (s = banks[bank][id]) == null) {
            return;
        }
        for (int i = 0, n = s.length(); i < n; i++) {
            char c = s.charAt(i);
            // Example: with "rat" pushed as argument 0 and the int 5 as argument 1, "Hit %0 for
            // %1%%" gives "Hit rat for 5%". A digit at or past argCount expands to nothing.
            if (c == '%' && i + 1 < n) {
                int k = s.charAt(i + 1) - '0';
                if (k >= 0 && k <= 9) {
                    i++;
                    if (k < argCount) {
                        if (args[k] != null) {
                            out.append(args[k]);
                        } else {
                            out.append(intArgs[k]);
                        }
                    }
                    continue;
                }
                // For %%, skipping the second '%' leaves c, the first one, to be appended once.
                if (k == '%' - '0') {
                    i++;
                }
            }
            out.append(c);
        }
    }

    /** Appends a packed text: (bank << 10 | id), or a MenuView.textStore range (start | end << 16). */
    public static final void appendStored(int ref, StringBuffer out) {
        // A bit above 15 marks a range; otherwise ref 2085 splits into bank 2 (2085 >> 10) and id
        // 37 (2085 & 1023).
        if (ref >>> 16 != 0) {
            MenuScreens.appendText(ref, out);
        } else {
            getText((short) (ref >> 10), (short) (ref & 1023), out);
        }
    }

    public static final void clearArgs() {
        while (argCount > 0) {
            args[--argCount] = null;
        }
    }

    public static final void pushArg(Object o) {
        if (argCount < 10) {
            args[argCount++] = o;
        }
    }

    public static final void pushInt(int n) {
        if (argCount < 10) {
            // A null reference marks this slot as an int; pushes beyond ten are dropped.
            intArgs[argCount] = n;
            args[argCount++] = null;
        }
    }
}
