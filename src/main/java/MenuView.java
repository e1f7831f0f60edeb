/*
 * Holds the open menu in static fields that every method shares. switchTo has MenuScreens fill
 * items and itemCount for a screen id, then moves the selection onto a selectable item and scrolls
 * it into view. keyPressed edits a number field, goes back, selects an item or runs its command; a
 * positive result opens that screen, 0 closes the menu and a negative one stays. draw calls scroll
 * first, so the row count follows the current canvas size and overlay, and it clears
 * MenuScreens.needsRedraw. Style bit 0x1000 makes a line's text come from MenuScreens.appendText;
 * without it the text comes from Game.appendStored.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The open menu screen: its items (built by MenuScreens), selection, scrolling, keys and drawing.
 * Layouts: 1 in-game list, 7 in-game text page (both drawn as a panel over the game),
 * 5 text page, 2/4/6 centred menu / prompt / question, others a plain list.
 */
public final class MenuView {
    public static boolean active;
    /**
     * The static block creates all 100 boxes once, and every screen reuses them; only the first
     * itemCount are shown or selected.
     */
    public static final TextBox[] items = new TextBox[100];
    public static int itemCount;
    public static int screenId;
    public static int selectedIndex;
    public static int scrollOffset;
    public static int layoutMode;
    public static int backScreen;
    // where a command that changes an item in place leads: -1 stays on the screen
    public static int returnScreen = -1;
    public static int inputMode;
    public static int editValue;
    public static boolean editActive;
    public static final StringBuffer editBuffer = new StringBuffer(8);
    public static final StringBuffer textStore = new StringBuffer(1024);
    public static Image overlay;
    public static Image savedOverlay;
    private static final StringBuffer hint = new StringBuffer(64);
    private static final StringBuffer line = new StringBuffer(64);
    private static int lineHeight;
    private static int top;
    private static int rows = 1;

    static {
        for (int i = 0; i < items.length; i++) {
            items[i] = new TextBox();
        }
    }

    /** Wraps sb into text items from index start on; lines starting with '@' are headings. */
    public static final void setText(int start, StringBuffer sb) {
        itemCount = start;
        MenuScreens.showWrapped(sb, 0);
    }

    public static final void switchTo(int screen) {
        editActive = false;
        returnScreen = -1;
        MenuScreens.showScreen(screen);
        screenId = screen;
        active = true;
        // showScreen may turn on editing for a screen with a number field; the starting value is
        // read from item 2's align, and keyPressed writes typed values back to the selected item's
        // align.
        if (editActive) {
            editValue = items[2].align;
        }
        // Clamps into 0..itemCount-1; with itemCount 0 this gives -1 then 0, both seeks return -1,
        // and the selection stays 0.
        if (selectedIndex >= itemCount) {
            selectedIndex = itemCount - 1;
        }
        if (selectedIndex < 0) {
            selectedIndex = 0;
        }
        int i = seek(selectedIndex, 1);
        if (i < 0) {
            i = seek(selectedIndex, -1);
        }
        // On a text page the sought item is not applied; scroll later sets the selection to the
        // first shown line instead.
        if (i >= 0 && !page()) {
            selectedIndex = i;
        }
        fit();
    }

    public static final void close() {
        active = false;
    }

    public static final void keyPressed(int keyCode, int gameAction) {
        TextBox item = items[selectedIndex];
        // Digits, key -8 and LEFT edit only while editing is on and the selected item has style
        // 0x10; otherwise these keys fall through to the branches below.
        if (editActive && (item.style & 0x10) != 0 && (keyCode >= 48 && keyCode <= 57 || keyCode == -8 || gameAction == Canvas.LEFT)) {
            int len = editBuffer.length();
            if (keyCode >= 48 && keyCode <= 57) {
                // While the value is 0, the first digit replaces the buffer, so a shown 0 does not
                // stay as a leading zero.
                if (editValue == 0) {
                    editBuffer.setLength(0);
                }
                // Five digits at most, so parseInt gives no more than 99999.
                if (editBuffer.length() < 5) {
                    editBuffer.append((char) keyCode);
                }
            } else if (len > 0) {
                editBuffer.setLength(len - 1);
            }
            // An emptied buffer counts as 0.
            editValue = editBuffer.length() == 0 ? 0 : Integer.parseInt(editBuffer.toString());
            item.align = editValue;
            MenuScreens.needsRedraw = true;
        } else if (keyCode == -7) {
            // A positive backScreen opens that screen, 0 closes the menu, and a negative one makes
            // the key do nothing.
            if (backScreen > 0) {
                switchTo(backScreen);
            } else if (backScreen == 0) {
                close();
            }
        } else if (keyCode == 35 || gameAction == Canvas.GAME_A) {
            MenuScreens.selectItem(screenId, selectedIndex);
        } else if (gameAction == Canvas.UP || gameAction == Canvas.DOWN) {
            move(gameAction == Canvas.UP ? -1 : 1);
        } else if (gameAction == Canvas.FIRE) {
            // The command's result picks the next step in the same way as backScreen: a screen id,
            // 0 to close, or negative to stay.
            int next = MenuScreens.onCommand(screenId, selectedIndex);
            if (next > 0) {
                switchTo(next);
            } else if (next == 0) {
                close();
            }
        }
    }

    private static boolean page() {
        return layoutMode == 5 || layoutMode == 7;
    }

    /** The first selectable item from i on in direction d, or -1. */
    private static int seek(int i, int d) {
        // Items with style bit 0x1 or 0x4 cannot be selected; draw also shows 0x4 items grey.
        while (i >= 0 && i < itemCount && (items[i].style & 0x5) != 0) {
            i += d;
        }
        return i >= 0 && i < itemCount ? i : -1;
    }

    /** Moves the selection to the next selectable item in direction d, or scrolls a text page. */
    private static void move(int d) {
        if (page()) {
            scrollOffset += d;
        } else {
            int i = seek(selectedIndex + d, d);
            if (i >= 0) {
                selectedIndex = i;
            } else {
                // No selectable item lies further in that direction, so the view jumps to the top
                // or past the end; scroll then clamps it, which shows the last page.
                scrollOffset = d < 0 ? 0 : itemCount;
            }
        }
        fit();
    }

    /** Keeps the selection in view and takes its hint. */
    private static void fit() {
        scroll();
        hint.setLength(0);
        if (!page() && itemCount > 0) {
            items[selectedIndex].formatText(hint);
            glyphs(hint);
        }
    }

    /** Keeps the selection in view; a text page's selection is its first shown line. */
    private static void scroll() {
        measure();
        if (!page()) {
            if (selectedIndex < scrollOffset) {
                scrollOffset = selectedIndex;
            }
            if (selectedIndex >= scrollOffset + rows) {
                scrollOffset = selectedIndex - rows + 1;
            }
        }
        // With 12 items and 5 rows the offset is at most 7; with fewer items than rows the result
        // is negative, and the next check sets it to 0.
        if (scrollOffset > itemCount - rows) {
            scrollOffset = itemCount - rows;
        }
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
        if (page()) {
            // On a page the selection follows the scroll, so move changes what is shown and not
            // which item is chosen.
            selectedIndex = scrollOffset;
        }
    }

    private static boolean panel() {
        return layoutMode == 1 || layoutMode == 7;
    }

    /** Line height, first list line and the number of lines the list shows. */
    private static void measure() {
        int h = GameCanvas.height;
        int margin = panel() ? 6 : 2;
        lineHeight = Game.font.getHeight() + 1;
        top = margin;
        if (overlay != null) {
            // The overlay image takes at most half the screen height above the list.
            top += Math.min(overlay.getHeight(), h / 2);
        }
        // Lists keep a hint line of lineHeight+2 at the bottom, and pages do not. Example: h 200,
        // panel margin 6, no overlay, font height 15 gives lineHeight 16 and rows (200-6-18-6)/16
        // = 10.
        rows = (h - margin - (page() ? 0 : lineHeight + 2) - top) / lineHeight;
        if (rows < 1) {
            rows = 1;
        }
    }

    private static void text(int ref, boolean stored, StringBuffer sb) {
        sb.setLength(0);
        if (stored) {
            MenuScreens.appendText(ref, sb);
        } else {
            Game.appendStored(ref, sb);
        }
        glyphs(sb);
    }

    /** The ellipsis (0x7f) and new-entry (0x87) marks as plain characters. */
    private static void glyphs(StringBuffer sb) {
        // The loop runs backwards so the two characters inserted for an ellipsis do not shift
        // indices still to be checked; each 0x7f becomes "..." (set '.', insert "..").
        for (int i = sb.length() - 1; i >= 0; i--) {
            if (sb.charAt(i) == '\u007f') {
                sb.setCharAt(i, '.');
                sb.insert(i, "..");
            } else if (sb.charAt(i) == '\u0087') {
                sb.setCharAt(i, '*');
            }
        }
    }

    public static final void draw(Graphics g) {
        int w = GameCanvas.width;
        int h = GameCanvas.height;
        int margin = panel() ? 3 : 0;
        Font f = Game.font;
        scroll();
        g.setClip(margin, margin, w - 2 * margin, h - 2 * margin);
        g.setColor(panel() ? 0x101830 : 0);
        g.fillRect(margin, margin, w - 2 * margin, h - 2 * margin);
        if (margin > 0) {
            g.setColor(0xA08040);
            g.drawRect(margin, margin, w - 2 * margin - 1, h - 2 * margin - 1);
        }
        if (overlay != null) {
            g.drawImage(overlay, w / 2, margin, Graphics.TOP | Graphics.HCENTER);
        }
        g.setFont(f);
        boolean centre = layoutMode == 2 || layoutMode == 4 || layoutMode == 6;
        int shown = Math.min(itemCount - scrollOffset, rows);
        // Centred layouts with fewer items than rows start lower; with rows 10, shown 4 and
        // lineHeight 16 the list starts 48 pixels below top.
        int y = top + (centre && shown < rows ? (rows - shown) * lineHeight / 2 : 0);
        int left = margin + 4;
        int right = w - margin - 4;
        for (int i = scrollOffset; i < scrollOffset + shown; i++, y += lineHeight) {
            TextBox item = items[i];
            int style = item.style;
            if (i == selectedIndex && !page()) {
                g.setColor(0x305090);
                g.fillRect(margin + 2, y, w - 2 * margin - 4, lineHeight);
            }
            // The checks run in order, so grey (0x4) wins over 0x40, then 0x800, then 0x300; any
            // other item is white.
            g.setColor((style & 0x4) != 0 ? 0x707070 : (style & 0x40) != 0 ? 0xF0C040 : (style & 0x800) != 0 ? 0x70F070
                    : (style & 0x300) != 0 ? 0xFFFF80 : 0xFFFFFF);
            // Items with 0x400 are drawn 8 pixels further right.
            text(item.left, (style & 0x1000) != 0, line);
            if (centre || (style & 0x8) != 0) {
                g.drawString(line.toString(), w / 2, y + 1, Graphics.TOP | Graphics.HCENTER);
            } else {
                g.drawString(line.toString(), left + ((style & 0x400) != 0 ? 8 : 0), y + 1, Graphics.TOP | Graphics.LEFT);
            }
            // Style 0x2000 adds a second, right-aligned text taken from item.top through
            // Game.appendStored.
            if ((style & 0x2000) != 0) {
                text(item.top, false, line);
                g.drawString(line.toString(), right, y + 1, Graphics.TOP | Graphics.RIGHT);
            }
            if ((style & 0x10) != 0) {
                line.setLength(0);
                line.append(editBuffer);
                if (editActive && i == selectedIndex) {
                    line.append('_');
                }
                // The box always leaves room for the '_' cursor, so its width is the same whether
                // or not the cursor shows.
                int boxWidth = f.stringWidth(editBuffer.toString()) + f.charWidth('_') + 6;
                g.drawRect(right - boxWidth, y, boxWidth, lineHeight - 1);
                g.drawString(line.toString(), right - boxWidth + 3, y + 1, Graphics.TOP | Graphics.LEFT);
            }
        }
        g.setColor(0xF0C040);
        if (scrollOffset > 0) {
            g.fillTriangle(w - margin - 8, top + 4, w - margin - 4, top, w - margin, top + 4);
        }
        // The down arrow shows while items lie below the last shown row.
        if (scrollOffset + rows < itemCount) {
            y = top + rows * lineHeight;
            g.fillTriangle(w - margin - 8, y - 4, w - margin - 4, y, w - margin, y - 4);
        }
        if (hint.length() > 0) {
            y = h - margin - 2 - lineHeight;
            g.setColor(0x303030);
            g.fillRect(margin, y, w - 2 * margin, lineHeight + 2);
            g.setColor(0xD0D0D0);
            g.drawString(hint.toString(), left, y + 1, Graphics.TOP | Graphics.LEFT);
        }
        // Resets the clip to the whole canvas so that later painting is not held inside the panel.
        g.setClip(0, 0, w, h);
        MenuScreens.needsRedraw = false;
    }
}
