/*
 * Builds the item lists of the game's menu screens and turns each selection into the id of the
 * next screen to show. loadMenus reads two script tables from /menus.bin; runScript later copies a
 * screen's item rows from them into MenuView.items. showScreen(id) resets the item count and the
 * shared MenuView.textStore, then fills items by hand, by script, or both, and sets the layout
 * mode and back screen. onCommand(screen, index) applies the chosen action and returns the next
 * screen id. selectItem fills the detail buffers that screen 400 shows. The shop screens share
 * pendingIndex, lastIndex and savedLayout across their calls.
 */
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.midlet.MIDlet;

/**
 * Menu system for the game: manages the main menu, pause menu, and in-game menus.
 * Handles navigation, item display, and command processing.
 */
public final class MenuScreens
{
    public static int currentMenu;
    // Shop entries: kind at [i], id at [i + 37], quantity at [i + 74]
    private static final byte[] menuKinds;
    /**
     * List price of each shop entry, indexed by the same entry index i as menuKinds. It refers to
     * the same array as App.shortsTable8, so changes made through either name are seen by both.
     */
    private static final short[] shopPrices;
    /**
     * Script headers read by loadMenus, stored as pairs of ints. The first int of a pair carries a
     * screen id in its low 16 bits and a back screen in its high 16 bits. The second carries a
     * layout mode, an item count and a start position into itemTable. runScript decodes them.
     */
    private static int[] actionTable;
    /**
     * Script item rows, two ints per menu item: a label id with flags, then an item value with a
     * description id. runScript reads them starting at the position taken from an actionTable
     * pair.
     */
    private static int[] itemTable;
    /**
     * Set by screen 307. Once it is true, the first item of each shop screen leads back to 307
     * instead of to screen 0.
     */
    public static boolean registered;
    /**
     * Shop entry index chosen in a shop list. It is set by onCommand before moving to purchase
     * screen 309, and it indexes menuKinds and shopPrices there.
     */
    public static int pendingIndex;
    /**
     * Entry index of the last purchase attempt. Screen 309 compares it with pendingIndex to decide
     * whether to reuse the previous offer. loadMenus sets it to -1 so the first visit shows the
     * list price.
     */
    public static int lastIndex;
    /**
     * Percentage applied to the list price when an offer is checked on screen 309. With the static
     * value of 0, the accept threshold is 0 and any offer above zero passes the price test.
     */
    public static int scale;
    public static boolean needsRedraw;
    /**
     * Screen state that is released through GameWorld.releaseScreen when a shop is left without a
     * completed purchase. It is cleared to null whenever a shop is left through its first item.
     */
    public static Screen savedState;
    /**
     * Set once a purchase is accepted (screen 311). While it is true, leaving a shop does not
     * release savedState.
     */
    public static boolean stateSaved;
    /**
     * Shared scratch text built by showTextId, the quantity label on screen 303 and the memory
     * pair on screen 203. Each user clears it first, so its contents never outlive the call that
     * built them.
     */
    public static StringBuffer scratchBuffer;
    public static StringBuffer textBuffer;
    /**
     * Level id passed to Game.startLevel when screen 1 is confirmed and the game is not finished.
     */
    public static short lastMenuId;
    /**
     * Id of the inventory item that use-confirm screen 505 names and that onCommand hands to
     * Player.useItem.
     */
    private static byte menuChoice;
    /**
     * itemBuffer holds an entry's body text and hintBuffer its heading text. Both are filled by
     * selectItem and read when screen 400 is built.
     */
    private static StringBuffer itemBuffer;
    private static StringBuffer hintBuffer;
    /**
     * Entity descriptor of the entry being detailed. selectItem sets it, and screen 400 reads its
     * flipX, flipY and alpha to choose extra info. selectItem returns without switching screens
     * while it is null.
     */
    private static FrameHeader currentItem;
    /**
     * Holds 11 saved list positions, two ints per slot: the selected index at 2n and the scroll
     * offset at 2n+1. Slots 0 to 4 belong to screens 502, 501, 503, 504 and 500, and slots 6 to 10
     * to shops 303, 304, 305, 306 and 308.
     */
    public static int[] savedLayout;
    /**
     * Vibration setting captured when the settings screen opens, compared later by
     * saveVibrationChange.
     */
    private static boolean vibrationOnOpen;

    /**
     * menuKinds and shopPrices are assigned references to the App tables, so they share those
     * arrays. The three StringBuffer capacities are starting sizes only and grow when needed.
     */
    static
    {
        MenuScreens.currentMenu = 1;
        menuKinds = App.bytesTable7;
        shopPrices = App.shortsTable8;
        MenuScreens.registered = false;
        MenuScreens.pendingIndex = 0;
        MenuScreens.lastIndex = 0;
        MenuScreens.scale = 0;
        MenuScreens.needsRedraw = false;
        MenuScreens.savedState = null;
        MenuScreens.stateSaved = false;
        MenuScreens.scratchBuffer = new StringBuffer(48);
        MenuScreens.textBuffer = new StringBuffer(48);
        MenuScreens.lastMenuId = 0;
        MenuScreens.itemBuffer = new StringBuffer(512);
        MenuScreens.hintBuffer = new StringBuffer(32);
        MenuScreens.savedLayout = new int[22];
        MenuScreens.vibrationOnOpen = false;
    }

    /**
     * Load menu data from /menus.bin
     *
     * Format: header (4 bytes)
     *         - 2 bytes: action table size
     *         - 2 bytes: item table size
     *         followed by both tables as 4-byte integers.
     *
     * @return always true
     */
    public static final boolean loadMenus() {
        // Reads a 4-byte header, then each table in chunks of at most 256 bytes. Each 4-byte group
        // within a chunk becomes one int. actionTable must be read fully before itemTable, because
        // both come from the same stream in that order.
        try {
            final InputStream loadStream = App.getResourceLogged("/menus.bin");
            // The header holds two shorts: the entry count of actionTable at offset 0 and that of
            // itemTable at offset 2. Each entry takes 4 bytes in the file.
            ResourceReader.fillBuffer(loadStream, 4);
            final short n = ResourceReader.peekShort(0);
            final short n2 = ResourceReader.peekShort(2);
            MenuScreens.actionTable = new int[n];
            MenuScreens.itemTable = new int[n2];
            int n3 = 0;
            int n4 = 0;
            int n5 = 0;
            while (true) {
                // Chunk size is the bytes left in the table, capped at 256. For 100 action entries
                // (400 bytes), the chunks are 256 and then 144 bytes, yielding 64 and then 36
                // ints.
                n5 = ((n << 2) - n4 > 256) ? 256 : ((n << 2) - n4);
                ResourceReader.fillBuffer(loadStream, n5);
                int n6 = 4;
                // Reads one int per full 4 bytes of the current chunk, advancing n3 through
                // actionTable. Chunk sizes stay multiples of 4 because both the cap and the table
                // length are multiples of 4.
                while (n6 <= n5) {
                    MenuScreens.actionTable[n3++] = ResourceReader.readInt();
                    n6 += 4;
                }
                // The loop ends once the bytes consumed reach the table's byte length (count
                // shifted left by 2).
                if ((n4 += n5) >= n << 2) {
                    break;
                }
            }
            int n7 = 0;
            int n8 = 0;
            int n9 = 0;
            while (true) {
                // Same chunked read as above, this time for itemTable using the second header
                // count. For 10 item entries (40 bytes) it runs a single 40-byte chunk.
                n9 = ((n2 << 2) - n8 > 256) ? 256 : ((n2 << 2) - n8);
                ResourceReader.fillBuffer(loadStream, n9);
                int n10 = 4;
                while (n10 <= n9) {
                    MenuScreens.itemTable[n7++] = ResourceReader.readInt();
                    n10 += 4;
                }
                if ((n8 += n9) >= n2 << 2) {
                    break;
                }
            }
            loadStream.close();
        }
        catch (IOException ex) {
            // A read failure is reported with code 21. The method still resets the indexes below
            // and returns true.
            App.showError(ex, 21);
        }
        // Starts the shop purchase state fresh. Because lastIndex is -1, it cannot equal any entry
        // index on the first visit to screen 309.
        MenuScreens.pendingIndex = 0;
        MenuScreens.lastIndex = -1;
        return true;
    }

    /**
     * Pack a text bank and text id into one value.
     * @return (bank << 10) | id
     */
    private static final int packIds(final short bank, final short id) {
        // The bank is shifted left by 10, so id must stay below 1024 to avoid colliding with the
        // bank bits. For example, packIds(3, 126) = 3072 | 126 = 3198.
        return (bank << 10) | id;
    }

    /**
     * Append text from packed value.
     * @param n packed (start, end) range
     * @param sb StringBuffer to append to
     */
    public static final void appendText(int n, final StringBuffer sb) {
        // Low 16 bits give the start offset and high 16 bits the end offset, which is exclusive.
        // For 786442 (12 << 16 | 10), characters 10 and 11 of textStore are appended.
        final int start = n & 0xFFFF;
        n = ((n >> 16) & 0xFFFF);
        for (int i = start; i < n; ++i) {
            sb.append(MenuView.textStore.charAt(i));
        }
    }

    /**
     * Store text string and return packed (start, end) reference.
     * @param s The string value to store
     * @return Packed (start, end) integer reference.
     */
    public static final int storeText(final String s) {
        // The reference is start | end << 16, taken from textStore's length before and after the
        // append. If the store holds 10 characters, storing "42" returns 10 | 12 << 16 = 786442.
        // Offsets fit only while the store stays below 65536 characters.
        final int length = MenuView.textStore.length();
        MenuView.textStore.append(s);
        return length | MenuView.textStore.length() << 16;
    }

    /**
     * Store StringBuffer content in text storage and return packed reference.
     *
     * @param sb StringBuffer containing the text to save
     * @return Packed int with start and end positions
     */
    public static final int storeBuffer(final StringBuffer sb) {
        return storeText(sb.toString());
    }

    /**
     * Store integer value as text and return text reference.
     *
     * @param n Integer value to convert and store as text
     * @return Packed text reference from the stored integer value
     */
    public static final int storeInt(final int n) {
        return storeText(String.valueOf(n));
    }

    /**
     * Clear menu text storage.
     * Called before populating a new menu screen.
     */
    private static final void clearText() {
        // Every reference from storeText made before this call now points at text that is gone or
        // replaced. A screen must therefore store its texts only after clearing.
        MenuView.textStore.setLength(0);
    }

    /**
     * Show menu screen with items from menus.bin.
     * @param n Menu screen ID
     */
    public static final void showScreen(final int n) {
        // Fills MenuView.items for screen n. Most cases return directly. Cases that break out of
        // the switch end in runScript(n), and unknown ids add nothing at all.
        final TextBox[] items = MenuView.items;
        // Scroll and selection are kept when the same screen is rebuilt, so refreshing a screen
        // after a toggle does not move the cursor.
        if (n != MenuView.screenId) {
            MenuView.scrollOffset = 0;
            MenuView.selectedIndex = 0;
        }
        // The item count and the text store are reset together, so every text reference stored
        // below is fresh.
        MenuView.itemCount = 0;
        clearText();
        switch (n) {
            // Three items (the map palette label, text 126 and a spacer) come before the overall
            // and session detail lines. The script rows for screen 1 are added after the details,
            // and track 0 is stopped.
            case 1: {
                addPlainItem(Renderer.mapPaletteId, 3368, 8);
                addPlainItem(packIds((short)3, (short)126), 3368, 8);
                addPlainItem(3368, 3368, 1);
                buildDetails(true, false, false);
                runScript(n);
                Sound.stopTrack(0);
                Game.refresh();
                return;
            }
            // The first item depends on whether a complete save exists. The overlay is restored
            // from savedOverlay before the script rows are appended.
            case 3: {
                if (GameWorld.hasCompleteSave()) {
                    addPlainItem(packIds((short)3, (short)67), 3368, 8);
                }
                else {
                    addPlainItem(3368, 3368, 4);
                }
                MenuView.overlay = MenuView.savedOverlay;
                runScript(n);
                return;
            }
            // Relies on the script for screen 4 producing at least 9 items. Item 8 gets style bit
            // 4 when MoreGamesMenu reports it is disabled.
            case 4: {
                MenuView.overlay = null;
                runScript(n);
                if (!MoreGamesMenu.isEnabled()) {
                    items[8].style |= 4;
                }
                return;
            }
            // Cases 5 to 12 (except 8) show one info text from bank 2 with layout 5, no overlay
            // and back screen 4. Only the info id differs between them.
            case 5: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)4);
                return;
            }
            case 6: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)5);
                return;
            }
            case 7: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)6);
                return;
            }
            // Builds the version page, whose back screen is 3 rather than 4.
            case 8: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 3;
                showVersion();
                return;
            }
            case 9: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)1);
                return;
            }
            case 10: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)2);
                return;
            }
            case 11: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)3);
                return;
            }
            case 12: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = 4;
                showInfo((short)7);
                return;
            }
            // Cases 13 to 15 show a bank 3 text with two choice items, the second preselected
            // (mode 0). Their answers are handled in onCommand.
            case 13: {
                MenuView.layoutMode = 6;
                showTextId((short)95, 0);
                MenuView.overlay = null;
                MenuView.backScreen = 3;
                return;
            }
            case 14: {
                MenuView.layoutMode = 6;
                showTextId((short)96, 0);
                MenuView.overlay = null;
                MenuView.backScreen = 3;
                return;
            }
            case 15: {
                MenuView.layoutMode = 6;
                showTextId((short)97, 0);
                MenuView.overlay = null;
                MenuView.backScreen = 3;
                return;
            }
            // Breaks rather than returns, so the items come from runScript at the end of the
            // method.
            case 16: {
                MenuView.overlay = null;
                break;
            }
            // Screens 17 and 102 share the rows of script 102. Only the back screen and layout
            // mode differ, depending on which id was requested.
            case 17:
            case 102: {
                runScript(102);
                if (n == 102) {
                    MenuView.backScreen = 100;
                    MenuView.layoutMode = 1;
                }
                else {
                    MenuView.backScreen = 3;
                    MenuView.layoutMode = 8;
                }
                // Items 1 and 2 from the script get their text replaced by the current vibration
                // and sound settings.
                items[1].top = boolText(Game.vibrationEnabled);
                items[2].top = boolText(Sound.enabled);
                // Records the vibration setting now, so saveVibrationChange can tell whether it
                // changed while the screen was open.
                MenuScreens.vibrationOnOpen = Game.vibrationEnabled;
                return;
            }
            // Layout: two headings, a spacer, the session details only, a spacer, then two more
            // lines. A back screen of -1 is used here and by screens 19 and 20.
            case 18: {
                addPlainItem(packIds((short)3, (short)128), 3368, 8);
                addPlainItem(packIds((short)3, (short)130), 3368, 8);
                addPlainItem(3368, 3368, 1);
                buildDetails(false, false, true);
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)127), 3368, 8);
                addPlainItem(packIds((short)3, (short)67), 3368, 8);
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = -1;
                return;
            }
            // Scroll and selection are reset even when screen 19 is rebuilt, because showScores
            // builds a fresh page.
            case 19: {
                MenuView.layoutMode = 5;
                MenuView.overlay = null;
                MenuView.backScreen = -1;
                MenuView.scrollOffset = 0;
                MenuView.selectedIndex = 0;
                showScores();
                return;
            }
            // Yes/no prompt using text 228 with the first choice preselected. It uses the saved
            // overlay and layout 4.
            case 20: {
                showTextId((short)228, 1);
                MenuView.scrollOffset = 0;
                MenuView.backScreen = -1;
                MenuView.layoutMode = 4;
                MenuView.overlay = MenuView.savedOverlay;
                return;
            }
            // These screens have no code of their own here: they break to runScript(n), so their
            // items come entirely from menus.bin.
            case 21:
            case 22:
            case 116:
            case 310:
            case 311:
            case 312:
            case 313:
            case 506:
            case 507:
            case 508:
            case 509: {
                break;
            }
            // The selection starts on item 1. After the script runs, items 1, 2 and 5 get style 4
            // when the player has full access or a positive statusCounts[8], and style 0
            // otherwise.
            case 100: {
                MenuView.selectedIndex = 1;
                runScript(n);
                int style = 0;
                if (Player.fullAccess || Player.statusCounts[8] > 0) {
                    style = 4;
                }
                // Plain assignment, not OR, so any style the script gave these three items is
                // replaced.
                items[5].style = style;
                items[2].style = style;
                items[1].style = style;
                return;
            }
            // Script rows first, then all three detail sections: stats, overall and session.
            case 101: {
                runScript(n);
                buildDetails(true, true, true);
                return;
            }
            // The first two items are added by hand before the script rows. That is why the
            // script's 'more games' item sits at index 9 here, while on screen 4 it is at index 8.
            case 103: {
                addItem(packIds((short)3, (short)75), 3368, 0, 100, packIds((short)3, (short)77));
                addPlainItem(packIds((short)3, (short)125), 3368, 73);
                runScript(n);
                if (!MoreGamesMenu.isEnabled()) {
                    items[9].style |= 4;
                }
                return;
            }
            // Cases 104 to 111 (except 108) are the in-game counterparts of the info pages: layout
            // 7 and back screen 103.
            case 104: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)1);
                return;
            }
            case 105: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)2);
                return;
            }
            case 106: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)3);
                return;
            }
            case 107: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)7);
                return;
            }
            // Reached from the in-game menu (back screen 100), this shows the script rows. From
            // anywhere else it shows confirmation text 145. onCommand reads the answer with the
            // same backScreen test.
            case 108: {
                if (MenuView.backScreen == 100) {
                    runScript(n);
                }
                else {
                    showTextId((short)145, 0);
                }
                MenuView.layoutMode = 6;
                return;
            }
            case 109: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)4);
                return;
            }
            case 110: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)5);
                return;
            }
            case 111: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 103;
                showInfo((short)6);
                return;
            }
            // The quest log, built by buildList, which also scrolls to the end.
            case 112: {
                MenuView.layoutMode = 7;
                MenuView.backScreen = 100;
                buildList();
                return;
            }
            // Cases 114, 117 and 118 are yes/no prompts from the in-game menu with the first
            // choice preselected. Their answers are read as token 1 (first choice) in onCommand.
            case 114: {
                MenuView.layoutMode = 6;
                MenuView.scrollOffset = 0;
                MenuView.backScreen = 100;
                showTextId((short)121, 1);
                return;
            }
            // Selection starts on item 2 and scroll resets, even when the screen is rebuilt.
            case 115: {
                MenuView.scrollOffset = 0;
                MenuView.selectedIndex = 2;
                runScript(n);
                return;
            }
            case 117: {
                MenuView.layoutMode = 6;
                MenuView.scrollOffset = 0;
                MenuView.backScreen = 100;
                showTextId((short)119, 1);
                return;
            }
            case 118: {
                MenuView.layoutMode = 6;
                MenuView.scrollOffset = 0;
                MenuView.backScreen = 100;
                showTextId((short)120, 1);
                return;
            }
            // The script must yield at least 22 items, because indexes 6 to 21 get their on/off
            // texts filled here. The back screen depends on whether a session is running.
            case 200: {
                runScript(n);
                if (Game.sessionState == 0) {
                    MenuView.backScreen = 3;
                }
                else {
                    MenuView.backScreen = 100;
                }
                items[6].top = boolText(Player.debugOption6);
                items[7].top = boolText(GameWorld.suspended);
                items[8].top = boolText(Player.debugOption8);
                items[9].top = boolText(Player.debugOption9);
                items[10].top = boolText(Game.debugOption10);
                // Item 11 shows the detail level as a number rather than on/off text, and gets
                // style bit 0x2000.
                items[11].top = storeText(Integer.toString(Game.detailLevel));
                items[11].style |= 0x2000;
                items[12].top = boolText(Game.debugOption12);
                items[13].top = boolText(Renderer.disableFloor);
                items[14].top = boolText(Renderer.disableWalls);
                items[15].top = boolText(Renderer.disableFloorPass);
                items[16].top = boolText(Renderer.disableSpriteEdges);
                items[17].top = boolText(Renderer.disableSprites);
                items[18].top = boolText(Game.debugOption18);
                items[19].top = boolText(Renderer.disableClipping);
                items[20].top = boolText(Renderer.noViewShift);
                items[21].top = boolText(Renderer.lightingDisabled);
                return;
            }
            // Item 0 is the back entry. The level entry at index i+1 carries value i, which
            // onCommand turns into level i+1.
            case 201: {
                MenuView.layoutMode = 1;
                addItemAt(packIds((short)3, (short)75), 3368, 0, 0);
                for (int i = 0; i < GameWorld.levelNameIds.length; ++i) {
                    addItemAt(packIds((short)3, GameWorld.levelNameIds[i]), 3368, 0, i);
                }
                return;
            }
            // Memory report. Every figure is converted to kilobytes, rounding up, and each value
            // item gets style bit 0x2000.
            case 203: {
                // A collection is requested before the memory figures are read, so they are less
                // affected by garbage not yet collected.
                System.gc();
                runScript(n);
                // (x + 1023) / 1024 rounds up to whole kilobytes. For example, 1025 bytes gives
                // 2048 / 1024 = 2, and 1024 bytes gives 1.
                items[1].top = storeText(Integer.toString((App.totalMemory() + 1023) / 1024));
                items[1].style |= 0x2000;
                items[2].top = storeText(Long.toString((App.usedMemoryAtStart + 1023L) / 1024L));
                items[2].style |= 0x2000;
                items[3].top = storeInt((App.usedMemory() + 1023) / 1024);
                items[3].style |= 0x2000;
                items[4].top = storeText(Long.toString((App.freeMemory() + 1023) / 1024));
                items[4].style |= 0x2000;
                items[5].top = storeText(Long.toString((App.largestAllocatable() + 1023) / 1024));
                items[5].style |= 0x2000;
                items[6].top = storeInt((Renderer.spriteSlotCount + 1023) / 1024);
                items[6].style |= 0x2000;
                items[7].top = storeInt((Renderer.thingLoadTime + 1023) / 1024);
                items[7].style |= 0x2000;
                items[8].top = storeInt((Renderer.vertexLoadTime + 1023) / 1024);
                items[8].style |= 0x2000;
                items[9].top = storeInt((Renderer.sectorLoadTime + 1023) / 1024);
                items[9].style |= 0x2000;
                MenuScreens.scratchBuffer.setLength(0);
                // Item 10 shows two rounded figures as "size/end". Item 13 sums four sizes before
                // rounding once.
                MenuScreens.scratchBuffer.append((Renderer.wallDataSize + 1023) / 1024).append('/').append((Renderer.wallDataEnd + 1023) / 1024);
                items[10].top = storeText(MenuScreens.scratchBuffer.toString());
                items[10].style |= 0x2000;
                items[11].top = storeInt((Renderer.sectorDataSize + 1023) / 1024);
                items[11].style |= 0x2000;
                items[12].top = storeInt((Renderer.paletteSize + 1023) / 1024);
                items[12].style |= 0x2000;
                items[13].top = storeInt((Renderer.wallDataSize + Renderer.wallDataEnd + Renderer.sectorDataSize + Renderer.paletteSize + 1023) / 1024);
                items[13].style |= 0x2000;
                items[14].top = storeInt((App.loadMemory + 1023) / 1024);
                items[14].style |= 0x2000;
                MenuView.backScreen = 200;
                return;
            }
            // Shop for entries 0 to 8. The back item is added first, then a spacer, then a section
            // heading for entries 0 and 1 and another for entries 2 to 6. Entries 7 and 8 follow
            // under a third heading, and the list position is restored from slot 6.
            case 303: {
                MenuView.layoutMode = 1;
                if (MenuScreens.registered) {
                    MenuView.backScreen = 307;
                    addItem(packIds((short)3, (short)75), 3368, 0, -1, packIds((short)3, (short)77));
                }
                else {
                    MenuView.backScreen = 0;
                    addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)235), 3368, 73);
                int n8 = 0;
                for (int n9 = 0; n9 <= 1; ++n9) {
                    // n10 is the entry kind and b9 the entry id, taken from the two halves of
                    // menuKinds.
                    final byte n10 = MenuScreens.menuKinds[n9];
                    final byte b9 = MenuScreens.menuKinds[n9 + 37];
                    // Only kind 1 entries are filtered. Entry id 1 is hidden when ownedUnits bit 7
                    // (0x80) is set, and id 5 when bit 6 (0x40) is set.
                    if (MenuScreens.menuKinds[n9] == 1) {
                        switch (b9) {
                            case 1: {
                                if ((Player.ownedUnits & 0x80) != 0x0) {
                                    continue;
                                }
                                break;
                            }
                            case 5: {
                                if ((Player.ownedUnits & 0x40) != 0x0) {
                                    continue;
                                }
                                break;
                            }
                            default: {
                                break;
                            }
                        }
                        // A kind 1 entry is also hidden once the unit with bit b9 is owned or has
                        // been bought. The 'continue' skips both the counter and the item.
                        if ((Player.ownedUnits & 1 << b9) != 0x0 || (Player.purchasedUnits & 1 << b9) != 0x0) {
                            continue;
                        }
                    }
                    ++n8;
                    // The descriptor supplies the name and description ids. The price is turned
                    // into text through Game.workBuffer and stored.
                    final FrameHeader entityExact7 = EntityTable.findEntityExact(6, n10, b9);
                    Game.workBuffer.setLength(0);
                    Game.workBuffer.append(MenuScreens.shopPrices[n9]);
                    addItem(packIds((short)1, entityExact7.nameId), storeBuffer(Game.workBuffer), 8224, n9, packIds((short)1, entityExact7.descId));
                }
                // When both entries are hidden, a single line with text 263 is shown in their
                // place.
                if (n8 == 0) {
                    addPlainItem(packIds((short)3, (short)263), 3368, 9);
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)247), 3368, 73);
                // Entries 2 to 6 are always listed. Kind 3 entries with ids 3, 4 and 5 use the
                // kind 1 descriptors for ids 10, 9 and 8. These match the units that applyAction
                // grants with those purchases.
                for (int n11 = 2; n11 <= 6; ++n11) {
                    FrameHeader frameHeader;
                    if (MenuScreens.menuKinds[n11] == 3 && MenuScreens.menuKinds[n11 + 37] == 3) {
                        frameHeader = EntityTable.findEntityExact(6, 1, 10);
                    }
                    else if (MenuScreens.menuKinds[n11] == 3 && MenuScreens.menuKinds[n11 + 37] == 4) {
                        frameHeader = EntityTable.findEntityExact(6, 1, 9);
                    }
                    else if (MenuScreens.menuKinds[n11] == 3 && MenuScreens.menuKinds[n11 + 37] == 5) {
                        frameHeader = EntityTable.findEntityExact(6, 1, 8);
                    }
                    else {
                        frameHeader = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n11], MenuScreens.menuKinds[n11 + 37]);
                    }
                    int n12 = 8224;
                    int n13 = packIds((short)1, frameHeader.nameId);
                    Game.workBuffer.setLength(0);
                    Game.appendStored(n13, Game.workBuffer);
                    // When an entry's quantity is above 1, the label becomes text 264 filled with
                    // the name and the quantity. The flags change from 8224 to 12320, which differ
                    // only in bit 0x1000.
                    if (MenuScreens.menuKinds[n11 + 74] > 1) {
                        MenuScreens.scratchBuffer.setLength(0);
                        Game.clearArgs();
                        Game.pushArg(Game.workBuffer);
                        Game.pushInt(MenuScreens.menuKinds[n11 + 74]);
                        Game.getText((short)3, (short)264, MenuScreens.scratchBuffer);
                        n13 = storeBuffer(MenuScreens.scratchBuffer);
                        n12 = 12320;
                    }
                    Game.workBuffer.setLength(0);
                    Game.workBuffer.append(MenuScreens.shopPrices[n11]);
                    addItem(n13, storeBuffer(Game.workBuffer), n12, n11, packIds((short)1, frameHeader.descId));
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)4), 3368, 73);
                // A kind 7 entry is hidden once Player.upgradeLevel has reached the entry's id.
                // Entries of other kinds in this range are always listed.
                for (int n14 = 7; n14 <= 8; ++n14) {
                    final FrameHeader entityExact8 = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n14], MenuScreens.menuKinds[n14 + 37]);
                    if (MenuScreens.menuKinds[n14] != 7 || Player.upgradeLevel < MenuScreens.menuKinds[n14 + 37]) {
                        Game.workBuffer.setLength(0);
                        Game.workBuffer.append(MenuScreens.shopPrices[n14]);
                        addItem(packIds((short)1, entityExact8.nameId), storeBuffer(Game.workBuffer), 8224, n14, packIds((short)1, entityExact8.descId));
                    }
                }
                // Restores the selection and scroll that onCommand or selectItem saved in slot 6
                // for this screen.
                restoreLayout(6);
                return;
            }
            // Shop for entries 26 to 29, with its list position kept in slot 7.
            case 304: {
                MenuView.layoutMode = 1;
                if (MenuScreens.registered) {
                    MenuView.backScreen = 307;
                    addItem(packIds((short)3, (short)75), 3368, 0, -1, packIds((short)3, (short)77));
                }
                else {
                    MenuView.backScreen = 0;
                    addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)265), 3368, 73);
                // n17 is 1 only while Game.sessionState is 2.
                final int n17 = (Game.sessionState == 2) ? 1 : 0;
                for (int n18 = 26; n18 <= 29; ++n18) {
                    final FrameHeader entityExact11 = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n18], MenuScreens.menuKinds[n18 + 37]);
                    // When flipY is 0, entries with alpha 13 show only while sessionState is 2,
                    // and entries with alpha 12 only while it is not. Any other entry shows in
                    // both cases.
                    if (entityExact11.flipY != 0
                            || (entityExact11.alpha != 13 || n17 != 0) && (entityExact11.alpha != 12 || n17 == 0)) {
                        addItem(packIds((short)1, entityExact11.nameId), storeInt(MenuScreens.shopPrices[n18]), 8224, n18, packIds((short)1, entityExact11.descId));
                    }
                }
                restoreLayout(7);
                return;
            }
            // Shop for entries 9 to 15, with its list position kept in slot 8.
            case 305: {
                MenuView.layoutMode = 1;
                if (MenuScreens.registered) {
                    MenuView.backScreen = 307;
                    addItem(packIds((short)3, (short)75), 3368, 0, -1, packIds((short)3, (short)77));
                }
                else {
                    MenuView.backScreen = 0;
                    addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)241), 3368, 73);
                int n19 = 0;
                for (int n20 = 9; n20 <= 15; ++n20) {
                    final FrameHeader entityExact12 = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n20], MenuScreens.menuKinds[n20 + 37]);
                    // An entry is hidden once the spell bit with its id is set in
                    // Player.ownedSpells. n19 counts the entries still offered.
                    if ((Player.ownedSpells & 1 << MenuScreens.menuKinds[n20 + 37]) == 0x0) {
                        Game.workBuffer.setLength(0);
                        Game.workBuffer.append(MenuScreens.shopPrices[n20]);
                        addItem(packIds((short)1, entityExact12.nameId), storeBuffer(Game.workBuffer), 8224, n20, packIds((short)1, entityExact12.descId));
                        ++n19;
                    }
                }
                // When every entry is already owned, text 263 is shown as a single line.
                if (n19 == 0) {
                    addPlainItem(packIds((short)3, (short)263), 3368, 9);
                }
                restoreLayout(8);
                return;
            }
            // Shop for entries 16 to 25, all listed unconditionally, with its list position kept
            // in slot 9.
            case 306: {
                MenuView.layoutMode = 1;
                if (MenuScreens.registered) {
                    MenuView.backScreen = 307;
                    addItem(packIds((short)3, (short)75), 3368, 0, -1, packIds((short)3, (short)77));
                }
                else {
                    MenuView.backScreen = 0;
                    addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                }
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)238), 3368, 73);
                for (int n16 = 16; n16 <= 25; ++n16) {
                    final FrameHeader entityExact10 = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n16], MenuScreens.menuKinds[n16 + 37]);
                    Game.workBuffer.setLength(0);
                    Game.workBuffer.append(MenuScreens.shopPrices[n16]);
                    addItem(packIds((short)1, entityExact10.nameId), storeBuffer(Game.workBuffer), 8224, n16, packIds((short)1, entityExact10.descId));
                }
                restoreLayout(9);
                return;
            }
            // Hub of the shop lists. Entries at indexes 2 to 5 lead to screens 303 to 306 through
            // onCommand's 302 + (n2 - 1).
            case 307: {
                MenuView.backScreen = 0;
                MenuView.layoutMode = 1;
                // Set before the items are built, so the back item of every shop opened from here
                // returns to 307.
                MenuScreens.registered = true;
                addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                addPlainItem(3368, 3368, 1);
                addItem(packIds((short)3, (short)267), 3368, 0, -1, packIds((short)3, (short)357));
                addItem(packIds((short)3, (short)268), 3368, 0, -1, packIds((short)3, (short)358));
                addItem(packIds((short)3, (short)242), 3368, 0, -1, packIds((short)3, (short)242));
                addItem(packIds((short)3, (short)239), 3368, 0, -1, packIds((short)3, (short)359));
                return;
            }
            // Shop for entries 30 to 36, with its list position kept in slot 10.
            case 308: {
                MenuView.backScreen = 0;
                MenuView.layoutMode = 1;
                addItem(packIds((short)3, (short)259), 3368, 0, -1, packIds((short)3, (short)260));
                addPlainItem(3368, 3368, 1);
                addPlainItem(packIds((short)3, (short)269), 3368, 73);
                for (int n15 = 30; n15 <= 36; ++n15) {
                    final FrameHeader entityExact9 = EntityTable.findEntityExact(6, MenuScreens.menuKinds[n15], MenuScreens.menuKinds[n15 + 37]);
                    addItem(packIds((short)1, entityExact9.nameId), storeInt(MenuScreens.shopPrices[n15]), 8224, n15, packIds((short)1, entityExact9.descId));
                }
                restoreLayout(10);
                return;
            }
            // Purchase screen for entry pendingIndex. Item 0 is the name heading, item 1 the list
            // price, and item 2 the editable offer, whose value onCommand reads as the offer.
            case 309: {
                MenuView.layoutMode = 1;
                MenuView.inputMode = 5;
                MenuView.editActive = true;
                MenuScreens.needsRedraw = true;
                final FrameHeader header = EntityTable.findEntityExact(6, MenuScreens.menuKinds[MenuScreens.pendingIndex], MenuScreens.menuKinds[MenuScreens.pendingIndex + 37]);
                addPlainItem(packIds((short)1, header.nameId), 3368, 73);
                addItem(packIds((short)3, (short)272), storeInt(MenuScreens.shopPrices[MenuScreens.pendingIndex]), 8193, 0, 3368);
                MenuView.editBuffer.setLength(0);
                int value;
                // Returning here from 310 or 312 keeps the last typed offer, because onCommand set
                // lastIndex to pendingIndex. A new entry starts from its list price.
                if (MenuScreens.pendingIndex == MenuScreens.lastIndex) {
                    value = MenuView.editValue;
                }
                else {
                    value = MenuScreens.shopPrices[MenuScreens.pendingIndex];
                }
                MenuView.editBuffer.append(value);
                // The offer value is also written into MenuView.editBuffer just above, so the edit
                // field starts with the same number.
                addItem(packIds((short)3, (short)273), 3368, 16, value, packIds((short)1, header.descId));
                addPlainItem(3368, 3368, 9);
                addPlainItem(3368, 3368, 73);
                addItem(packIds((short)3, (short)274), 3368, 8, 0, packIds((short)1, header.descId));
                addItem(packIds((short)3, (short)275), 3368, 8, 0, packIds((short)1, header.descId));
                return;
            }
            // Detail page built from the buffers that selectItem filled. Every item produced from
            // the heading text gets style bit 0x8. The body text follows after a spacer.
            case 400: {
                MenuView.layoutMode = 7;
                MenuView.setText(0, MenuScreens.hintBuffer);
                for (int k = 0; k < MenuView.itemCount; ++k) {
                    items[k].style |= 0x8;
                }
                addPlainItem(3368, 3368, 73);
                MenuView.setText(MenuView.itemCount, MenuScreens.itemBuffer);
                // Extra info is added only for descriptors with flipX 6. flipY 1 (alpha other than
                // 4) gets unit info by alpha. flipY 7 gets skill info by alpha, and flipY 0 with
                // alpha 10 gets skill info for -1.
                if (MenuScreens.currentItem.flipX == 6) {
                    if (MenuScreens.currentItem.flipY == 1 && MenuScreens.currentItem.alpha != 4) {
                        addPlainItem(3368, 3368, 73);
                        final StringBuffer info = Achievements.buildUnitInfo(MenuScreens.currentItem.alpha);
                        MenuView.setText(MenuView.itemCount, info);
                        return;
                    }
                    if (MenuScreens.currentItem.flipY == 7) {
                        addPlainItem(3368, 3368, 73);
                        final StringBuffer info = Achievements.buildSkillInfo(MenuScreens.currentItem.alpha);
                        MenuView.setText(MenuView.itemCount, info);
                        return;
                    }
                    if (MenuScreens.currentItem.flipY == 0 && MenuScreens.currentItem.alpha == 10) {
                        addPlainItem(3368, 3368, 73);
                        final StringBuffer info = Achievements.buildSkillInfo(-1);
                        MenuView.setText(MenuView.itemCount, info);
                    }
                }
                return;
            }
            // Two hand-made items and a heading come before the script rows, and the list position
            // is restored from slot 4.
            case 500: {
                addItem(packIds((short)3, (short)75), 3368, 0, 100, packIds((short)3, (short)77));
                addItem(packIds((short)3, (short)98), 3368, 0, 0, packIds((short)3, (short)99));
                addPlainItem(packIds((short)3, (short)100), 3368, 73);
                runScript(n);
                restoreLayout(4);
                return;
            }
            // Unit list: script rows, the position from slot 1, then item 2 reconfigured as a
            // heading. One item follows for each of the 11 unit bits set in Player.ownedUnits.
            case 501: {
                runScript(n);
                restoreLayout(1);
                items[2].configure(packIds((short)3, (short)235), 3368, 73);
                for (int u = 0; u < 11; ++u) {
                    if ((Player.ownedUnits & 1 << u) != 0x0) {
                        int selected = 0;
                        final FrameHeader unitHeader = EntityTable.findEntityExact(6, 1, (byte)u);
                        if (Player.playerStats.kind == u) {
                            selected = 2048;
                        }
                        // unitParams has 10 values per unit. Column 5 indexes Player.equipCounts,
                        // and a zero there shows Game.defaultLabel instead of a count.
                        final int row = u * 10;
                        Game.workBuffer.setLength(0);
                        if (Achievements.unitParams[row + 5] != 0) {
                            Game.workBuffer.append(Player.equipCounts[Achievements.unitParams[row + 5]]);
                        }
                        else {
                            Game.workBuffer.append(Game.defaultLabel);
                        }
                        // Flag 2048 marks the unit equal to Player.playerStats.kind. The item
                        // value is the unit index u, which onCommand passes to Player.selectUnit.
                        addItem(packIds((short)1, unitHeader.nameId), storeBuffer(Game.workBuffer), selected | 0x20 | 0x2000, u, packIds((short)1, unitHeader.descId));
                    }
                }
                return;
            }
            // Spell list over indexes 0 to 8, with the list position kept in slot 0. Flag 2048
            // marks Player.activeSpell.
            case 502: {
                runScript(n);
                restoreLayout(0);
                items[2].configure(packIds((short)3, (short)241), 3368, 73);
                for (int l = 0; l < 9; ++l) {
                    int n3 = 3368;
                    int n4 = 3368;
                    boolean b6 = false;
                    int n5 = 0;
                    if (l == Player.activeSpell) {
                        n5 = 2048;
                    }
                    // Index 0 is always listed with texts 248 and 249, and without flag 0x20. The
                    // other indexes appear only when their bit is set in Player.ownedSpells.
                    if (l == 0) {
                        n3 = packIds((short)3, (short)248);
                        n4 = packIds((short)3, (short)249);
                        b6 = true;
                    }
                    else if ((Player.ownedSpells & 1 << l) != 0x0) {
                        n5 |= 0x20;
                        final FrameHeader entityExact = EntityTable.findEntityExact(6, 2, l);
                        n3 = packIds((short)1, entityExact.nameId);
                        n4 = packIds((short)1, entityExact.descId);
                        b6 = true;
                    }
                    if (b6) {
                        addItem(n3, 3368, n5, l, n4);
                    }
                }
                return;
            }
            // Item list for Player.itemCounts indexes 0 to 9. An entry appears only with a
            // positive count, which is shown as its value text.
            case 503: {
                runScript(n);
                restoreLayout(2);
                items[2].configure(packIds((short)3, (short)238), 3368, 73);
                for (int n6 = 0; n6 < 10; ++n6) {
                    final byte b7 = Player.itemCounts[n6 - 0];
                    if (b7 > 0) {
                        Game.workBuffer.setLength(0);
                        Game.workBuffer.append(b7);
                        final FrameHeader entityExact2 = EntityTable.findEntityExact(6, 0, n6);
                        addItem(packIds((short)1, entityExact2.nameId), storeBuffer(Game.workBuffer), 8224, n6, packIds((short)1, entityExact2.descId));
                    }
                }
                return;
            }
            // Equipment page: item 3 shows the class and item 4 the current upgrade, both labelled
            // with their descriptor's clipRight text. The items for indexes 10 to 14 follow when
            // their count is positive.
            case 504: {
                runScript(n);
                restoreLayout(3);
                items[2].configure(packIds((short)3, (short)244), 3368, 73);
                final FrameHeader entityExact3 = EntityTable.findEntityExact(6, 9, Player.classId);
                // setFields overwrites items 3 and 4 from the script in place rather than
                // appending. Their values are the class id and 0.
                items[3].setFields(packIds((short)1, entityExact3.clipRight), 3368, 32, Player.classId, packIds((short)1, entityExact3.descId));
                final FrameHeader entityExact4 = EntityTable.findEntityExact(6, 7, Player.currentUpgrade());
                items[4].setFields(packIds((short)1, entityExact4.clipRight), 3368, 32, 0, packIds((short)1, entityExact4.descId));
                for (int n7 = 10; n7 < 15; ++n7) {
                    final byte b8 = Player.itemCounts[n7 - 0];
                    if (b8 > 0) {
                        final FrameHeader entityExact5 = EntityTable.findEntityExact(6, 0, n7);
                        addItem(packIds((short)1, entityExact5.nameId), storeInt(b8), 8224, n7, packIds((short)1, entityExact5.descId));
                    }
                }
                return;
            }
            // Use confirmation. The chosen item's name becomes the argument of text 251, and the
            // first choice (value 1, meaning use) is preselected.
            case 505: {
                final FrameHeader entityExact6 = EntityTable.findEntityExact(6, 0, MenuScreens.menuChoice);
                Game.workBuffer.setLength(0);
                Game.getText((short)1, entityExact6.nameId, Game.workBuffer);
                Game.clearArgs();
                Game.pushArg(Game.workBuffer);
                showTextId((short)251, 1);
                MenuView.layoutMode = 6;
                MenuView.scrollOffset = 0;
                return;
            }
            // Unknown ids return here without running any script, leaving an empty list.
            default: {
                return;
            }
        }
        // Reached only by the cases that break, such as 16 and the script-only screens.
        runScript(n);
    }

    /**
     * Handle menu command (select option).
     * @param screenId Screen ID the command came from
     * @param n2 Index of the selected item
     * @return Next screen ID
     */
    public static final int onCommand(final int screenId, final int n2) {
        // The token is the selected item's align value. It stays 0 when the item's left field
        // equals 3368. For showText prompts, the first choice gives token 1 and the second gives
        // 0.
        int token = 0;
        if (MenuView.items[n2].left != 3368) {
            token = MenuView.items[n2].align;
        }
        int n3 = 0;
        // Each case returns the next screen id. Cases that break fall through to return n3, which
        // is 0 unless a case sets it.
        switch (screenId) {
            // After the game is finished, confirming goes to screen 18, then 19, then state 14.
            // Before that, it starts level lastMenuId.
            case 1: {
                if (Game.finished) {
                    return 18;
                }
                Game.startLevel(MenuScreens.lastMenuId, true);
                return 0;
            }
            // Item 0 continues through resetGame(false) and returns 0. Items 1 to 5 map to screens
            // 16 or 14, 17, 4, 8 and 13.
            case 3: {
                if (n2 == 0) {
                    resetGame(false);
                    break;
                }
                if (n2 == 1) {
                    // Render buffers are released while the save check runs and reallocated on
                    // both branches before returning. An existing save leads to overwrite prompt
                    // 14, otherwise straight to new game screen 16.
                    Renderer.releaseBuffers();
                    if (GameWorld.hasCompleteSave()) {
                        Renderer.allocateBuffers();
                        return 14;
                    }
                    Renderer.allocateBuffers();
                    return 16;
                }
                else if (n2 == 2) {
                    return 17;
                }
                else if (n2 == 3) {
                    return 4;
                }
                else if (n2 == 4) {
                    return 8;
                }
                else if (n2 == 5) {
                    return 13;
                }
                break;
            }
            // Item 0 returns to the stored back screen. Items 1 to 7 open the info pages, and item
            // 8 switches the game to state 14 and returns -1.
            case 4: {
                switch (n2) {
                    case 0: {
                        return MenuView.backScreen;
                    }
                    case 1: {
                        return 9;
                    }
                    case 2: {
                        return 10;
                    }
                    case 3: {
                        return 11;
                    }
                    case 4: {
                        return 12;
                    }
                    case 5: {
                        return 5;
                    }
                    case 6: {
                        return 7;
                    }
                    case 7: {
                        return 6;
                    }
                    case 8: {
                        Game.setState(14);
                        return -1;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Every info page returns to help screen 4.
            case 5:
            case 6:
            case 7:
            case 9:
            case 10:
            case 11:
            case 12: {
                return 4;
            }
            case 8: {
                return 3;
            }
            // The first choice quits and returns 13. The other returns to screen 3.
            case 13: {
                if (token == 1) {
                    App.instance.quitGame();
                    return 13;
                }
                return 3;
            }
            // Confirming the overwrite refreshes the game and opens new game screen 16.
            case 14: {
                if (token == 1) {
                    Game.refresh();
                    return 16;
                }
                return 3;
            }
            // Items 2, 3 and 4 choose game modes 1, 2 and 4, and any other item keeps the current
            // mode. Every item then prepares a new game and does a full reset.
            case 16: {
                switch (n2) {
                    case 2: {
                        GameWorld.gameMode = 1;
                        break;
                    }
                    case 3: {
                        GameWorld.gameMode = 2;
                        break;
                    }
                    case 4: {
                        GameWorld.gameMode = 4;
                        break;
                    }
                    default: {
                        break;
                    }
                }
                Game.prepareNewGame();
                resetGame(true);
                break;
            }
            // Item 0 leaves, reporting a vibration change first. Items 1 and 2 toggle a setting
            // and rewrite their own label. Every path other than item 0 returns
            // MenuView.returnScreen.
            case 17:
            case 102: {
                switch (n2) {
                    case 0: {
                        saveVibrationChange();
                        return MenuView.backScreen;
                    }
                    case 1: {
                        // Turning vibration on gives a 500 test pulse. The config is saved on
                        // every toggle.
                        Game.vibrationEnabled = !Game.vibrationEnabled;
                        if (Game.vibrationEnabled) {
                            Game.vibrate(0, 0, 500);
                        }
                        MenuView.items[n2].top = boolText(Game.vibrationEnabled);
                        GameWorld.saveConfig();
                        break;
                    }
                    case 2: {
                        // Enabling sound starts track 3 when opened from the in-game menu (back
                        // screen 100), otherwise track 1. Disabling it stops and releases the
                        // sound system.
                        Sound.enabled = !Sound.enabled;
                        if (Sound.enabled) {
                            Sound.init();
                            if (MenuView.backScreen == 100) {
                                Sound.play(3, 0);
                            }
                            else {
                                Sound.play(1, 1);
                            }
                        }
                        else {
                            Sound.stop();
                            Sound.release();
                        }
                        MenuView.items[n2].top = boolText(Sound.enabled);
                        break;
                    }
                    default: {
                        break;
                    }
                }
                n3 = MenuView.returnScreen;
                return n3;
            }
            case 18: {
                return 19;
            }
            case 19: {
                Game.setState(14);
                return 0;
            }
            // The first choice (token 1) turns sound on and starts track 1. Both answers then go
            // to screen 3.
            case 20: {
                if (token == 1) {
                    Sound.enabled = true;
                    Sound.init();
                    Sound.play(1, 1);
                }
                return 3;
            }
            // Token 0 queues task 259 with text 283 and returns 0. Any other answer opens screen
            // 22.
            case 21: {
                if (token == 0) {
                    Game.queueTask(259, (short)3, (short)283);
                    return 0;
                }
                return 22;
            }
            // Token 0 restores the saved position and facing, reloads the map and player, and
            // enters state 3. Any other answer leaves the game and goes to screen 3.
            case 22: {
                if (token == 0) {
                    Game.posX = Game.savedX;
                    Game.posY = Game.savedY;
                    Game.facing = Game.savedFacing;
                    Game.reloadMap(true);
                    Player.reload();
                    Game.setState(3);
                    return 0;
                }
                Game.leave(false);
                return 3;
            }
            // backScreen is cleared first. Item 10 sets it back to 100 so the opened screen can
            // return here. Items 3 and 4 are handled specially, item 5 also sets state 5, and
            // every other item returns its own token.
            case 100: {
                MenuView.backScreen = 0;
                if (n2 == 3) {
                    Game.queueTask(131, (short)3, (short)283);
                    return 0;
                }
                if (n2 == 4) {
                    Renderer.releaseBuffers();
                    if (GameWorld.hasCompleteSave()) {
                        Renderer.allocateBuffers();
                        return 114;
                    }
                    Renderer.allocateBuffers();
                    return 115;
                }
                if (n2 == 5) {
                    Game.setState(5);
                }
                else if (n2 == 10) {
                    MenuView.backScreen = 100;
                }
                return token;
            }
            case 101: {
                if (n2 == 0) {
                    return 100;
                }
                return 101;
            }
            // Help menu reached in game: items 2 to 8 open pages 104 to 111, and item 9 switches
            // to state 14 and returns -1.
            case 103: {
                switch (n2) {
                    case 0: {
                        return MenuView.backScreen;
                    }
                    case 2: {
                        return 104;
                    }
                    case 3: {
                        return 105;
                    }
                    case 4: {
                        return 106;
                    }
                    case 5: {
                        return 107;
                    }
                    case 6: {
                        return 109;
                    }
                    case 7: {
                        return 111;
                    }
                    case 8: {
                        return 110;
                    }
                    case 9: {
                        Game.setState(14);
                        return -1;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            case 104:
            case 105:
            case 106:
            case 107:
            case 109:
            case 110:
            case 111: {
                return 103;
            }
            // The answer is read the same way the screen was built. From 100, token 0 queues task
            // 7, token 2 goes back, and anything else leaves. Otherwise only token 1 leaves, and
            // both leaving paths end at screen 3.
            case 108: {
                if (MenuView.backScreen == 100) {
                    if (token == 0) {
                        Game.queueTask(7, (short)3, (short)283);
                        return 0;
                    }
                    if (token == 2) {
                        return MenuView.backScreen;
                    }
                    Game.leave(false);
                }
                else {
                    if (token != 1) {
                        return MenuView.backScreen;
                    }
                    Game.leave(false);
                }
                return 3;
            }
            case 112: {
                return 100;
            }
            // Token 1 begins a task for the current slot and shows alert 282, returning 0 through
            // break. Any other answer returns to 100.
            case 114: {
                if (token == 1) {
                    Game.beginTask(Game.currentSlot(), (short)3, (short)281);
                    Alerts.alertWith((short)3, (short)282);
                    break;
                }
                return 100;
            }
            case 115: {
                return MenuView.backScreen;
            }
            // This case reads items[n2].align directly rather than the token, so the value is used
            // even when the item's left field is 3368.
            case 116: {
                switch (MenuView.items[n2].align) {
                    case 0: {
                        Renderer.releaseBuffers();
                        if (GameWorld.hasCompleteSave()) {
                            Renderer.allocateBuffers();
                            Game.beginTask(Game.currentSlot(), (short)3, (short)281);
                            break;
                        }
                        Renderer.allocateBuffers();
                        return 115;
                    }
                    case 1: {
                        Game.beginTask(2, (short)3, (short)281);
                        break;
                    }
                    case 2: {
                        return 108;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Same pattern as 114, but the task uses slot 2.
            case 117: {
                if (token == 1) {
                    Game.beginTask(2, (short)3, (short)281);
                    Alerts.alertWith((short)3, (short)282);
                    break;
                }
                return 100;
            }
            // Token 1 queues task 67 and keeps screen 118 open. Any other answer returns to 100.
            case 118: {
                if (token == 1) {
                    Game.queueTask(67, (short)3, (short)283);
                    return 118;
                }
                return 100;
            }
            // Every selection here sets Game.debugUsed, including going back. Most options toggle
            // a flag and return 200, so the page is rebuilt with new labels.
            case 200: {
                Game.debugUsed = true;
                switch (n2) {
                    case 0: {
                        return MenuView.backScreen;
                    }
                    case 1: {
                        return 203;
                    }
                    case 2: {
                        return 201;
                    }
                    case 3: {
                        // Raises the level by the gap to the cap. For example, at level 7 with cap
                        // 20 it adds 13.
                        Player.addLevels(Player.levelCap - Player.level);
                        return 200;
                    }
                    case 4: {
                        // 2047 sets the low 11 unit bits and 511 the low 9 spell bits, matching
                        // the 11 units and 9 spells that screens 501 and 502 list. Items are given
                        // as well, and Player.cheated is set.
                        Player.ownedUnits = 2047;
                        Player.ownedSpells = 511;
                        for (int k = 0; k < 7; ++k) {
                            Player.give(3, k, 10);
                        }
                        for (int n34 = 0; n34 < 15; ++n34) {
                            Player.give(0, (byte)n34, 5);
                            Game.refreshTimer = 0;
                        }
                        Player.give(4, 0, 1000);
                        Player.cheated = true;
                        return 200;
                    }
                    case 5: {
                        GameWorld.markRegionVisible(0, 0, 32, 32);
                        return 200;
                    }
                    case 6: {
                        Player.debugOption6 = !Player.debugOption6;
                        return 200;
                    }
                    case 7: {
                        GameWorld.suspended = !GameWorld.suspended;
                        return 200;
                    }
                    case 8: {
                        Player.debugOption8 = !Player.debugOption8;
                        GameWorld.saveConfig();
                        return 200;
                    }
                    case 9: {
                        Player.debugOption9 = !Player.debugOption9;
                        return 200;
                    }
                    case 10: {
                        Game.debugOption10 = !Game.debugOption10;
                        return 200;
                    }
                    case 11: {
                        // The detail level cycles upward and wraps from 15 back to 2. For example,
                        // 15 becomes 16, which exceeds 15, so 2 is applied and the config is
                        // saved.
                        int detail;
                        if ((detail = Game.detailLevel + 1) > 15) {
                            detail = 2;
                        }
                        Game.setDetailLevel(detail);
                        GameWorld.saveConfig();
                        return 200;
                    }
                    case 12: {
                        Game.debugOption12 = !Game.debugOption12;
                        return 200;
                    }
                    case 13: {
                        Renderer.disableFloor = !Renderer.disableFloor;
                        return 200;
                    }
                    case 14: {
                        Renderer.disableWalls = !Renderer.disableWalls;
                        return 200;
                    }
                    case 15: {
                        Renderer.disableFloorPass = !Renderer.disableFloorPass;
                        return 200;
                    }
                    case 16: {
                        Renderer.disableSpriteEdges = !Renderer.disableSpriteEdges;
                        return 200;
                    }
                    case 17: {
                        Renderer.disableSprites = !Renderer.disableSprites;
                        return 200;
                    }
                    case 18: {
                        Game.debugOption18 = !Game.debugOption18;
                        return 200;
                    }
                    case 19: {
                        Renderer.disableClipping = !Renderer.disableClipping;
                        return 200;
                    }
                    case 20: {
                        Renderer.noViewShift = !Renderer.noViewShift;
                        return 200;
                    }
                    case 21: {
                        Renderer.lightingDisabled = !Renderer.lightingDisabled;
                        return 200;
                    }
                    case 22: {
                        Player.resetProgress(Game.sessionState);
                        MenuView.returnScreen = 0;
                        return 200;
                    }
                    default: {
                        break;
                    }
                }
                break;
            }
            // Item 0 goes back. Item i+1 carries token i, so it starts level i+1 with target cell
            // 0.
            case 201: {
                if (n2 == 0) {
                    return MenuView.backScreen;
                }
                GameWorld.targetCell = 0;
                Game.startLevel(token + 1, false);
                return 0;
            }
            case 203: {
                return 200;
            }
            // Shops fall through in the order 303, 304, 305, 308, 306. Since n3 starts at 0, only
            // the first case sets its layout slot. For example, 304 sets 7, and the following
            // cases leave it unchanged.
            case 303: {
                if (n3 == 0) {
                    n3 = 6;
                }
            }
            case 304: {
                if (n3 == 0) {
                    n3 = 7;
                }
            }
            case 305: {
                if (n3 == 0) {
                    n3 = 8;
                }
            }
            case 308: {
                if (n3 == 0) {
                    n3 = 10;
                }
            }
            case 306: {
                if (n3 == 0) {
                    n3 = 9;
                }
                // The list position is saved before the choice is handled, so the shop reopens at
                // the same place.
                saveLayout(n3);
                if (n2 == 0) {
                    // Leaving through item 0 releases savedState only when no purchase was
                    // accepted, then forgets it either way.
                    if (!MenuScreens.stateSaved && MenuScreens.savedState != null) {
                        GameWorld.releaseScreen(MenuScreens.savedState);
                    }
                    MenuScreens.savedState = null;
                    return MenuView.backScreen;
                }
                // Any other item's token is a shop entry index into menuKinds.
                final byte kind = MenuScreens.menuKinds[token];
                final byte id = MenuScreens.menuKinds[token + 37];
                MenuView.backScreen = screenId;
                // Kind 5, id 2 is refused with screen 506 while the player's hp equals maxHp.
                // Every other entry goes to purchase screen 309.
                if (kind == 5 && id == 2 && Player.playerStats.hp == Player.playerStats.maxHp) {
                    return 506;
                }
                MenuScreens.pendingIndex = token;
                return 309;
            }
            case 307: {
                if (n2 == 0) {
                    if (!MenuScreens.stateSaved && MenuScreens.savedState != null) {
                        GameWorld.releaseScreen(MenuScreens.savedState);
                    }
                    MenuScreens.savedState = null;
                    return MenuView.backScreen;
                }
                return 302 + (n2 - 1);
            }
            // Checks run in order: not enough gold (310), a stock of 99 for kind 3 or kind 0
            // (313), a zero offer (312), then the price test.
            case 309: {
                final TextBox textBox = MenuView.items[2];
                MenuScreens.lastIndex = MenuScreens.pendingIndex;
                if (Player.gold < textBox.align) {
                    return 310;
                }
                final byte kind = MenuScreens.menuKinds[MenuScreens.pendingIndex];
                final byte id = MenuScreens.menuKinds[MenuScreens.pendingIndex + 37];
                if ((kind == 3 && Player.equipCounts[id] == 99) || (kind == 0 && Player.itemCounts[id] == 99)) {
                    return 313;
                }
                final int offer = textBox.align;
                final short price = MenuScreens.shopPrices[MenuScreens.pendingIndex];
                final byte quantity = MenuScreens.menuKinds[MenuScreens.pendingIndex + 74];
                if (offer == 0) {
                    n3 = 312;
                }
                else if (price * MenuScreens.scale / 100 <= offer) {
                    applyAction(MenuScreens.menuKinds[MenuScreens.pendingIndex], MenuScreens.menuKinds[MenuScreens.pendingIndex + 37], textBox.align, quantity);
                    n3 = 311;
                }
                else {
                    n3 = 312;
                }
                return n3;
            }
            case 310: {
                return 309;
            }
            // Marks the purchase so leaving the shop keeps savedState, then returns to the shop
            // list.
            case 311: {
                MenuScreens.stateSaved = true;
                return MenuView.backScreen;
            }
            case 312: {
                return 309;
            }
            case 313: {
                return MenuView.backScreen;
            }
            case 400: {
                return MenuView.backScreen;
            }
            // Saves slot 4, then follows the selected item's token.
            case 500: {
                saveLayout(4);
                return token;
            }
            // Screens 501 to 504 save their slot first. Items 0 and 1 navigate by token, and later
            // items act on the entry. A unit choice selects it and returns 0.
            case 501: {
                saveLayout(1);
                if (n2 > 1) {
                    Player.selectUnit((short)token);
                    return 0;
                }
                return token;
            }
            case 502: {
                saveLayout(0);
                if (n2 > 1) {
                    Player.selectSpell((short)token);
                    MenuView.returnScreen = 0;
                    return 502;
                }
                return token;
            }
            case 503: {
                saveLayout(2);
                if (n2 > 1) {
                    MenuScreens.menuChoice = (byte)token;
                    MenuView.backScreen = 503;
                    return 505;
                }
                return token;
            }
            case 504: {
                saveLayout(3);
                if (n2 <= 1) {
                    return token;
                }
                // Items 3 and 4 (class and upgrade) and tokens of 256 or more only rebuild screen
                // 504. Token 14 opens level select 201 with back screen 504, and other items go to
                // use confirmation 505.
                if (n2 != 3 && n2 != 4 && token < 256) {
                    if (token == 14) {
                        MenuView.backScreen = 504;
                        return 201;
                    }
                    MenuScreens.menuChoice = (byte)token;
                    MenuView.backScreen = 504;
                    return 505;
                }
                return 504;
            }
            // Token 1 uses the item and flushes a turn. The menu closes (returns 0) unless
            // Game.flowState is still 2.
            case 505: {
                if (token == 1) {
                    final boolean used = Player.useItem(MenuScreens.menuChoice);
                    GameWorld.flushTurn(true);
                    if (Game.flowState != 2) {
                        return 0;
                    }
                    // A refused use shows a reason screen: 506 for items 0 and 1, 509 for item 10,
                    // 507 for item 11, and 508 otherwise.
                    if (!used) {
                        if (MenuScreens.menuChoice == 1 || MenuScreens.menuChoice == 0) {
                            return 506;
                        }
                        if (MenuScreens.menuChoice == 10) {
                            return 509;
                        }
                        if (MenuScreens.menuChoice == 11) {
                            return 507;
                        }
                        return 508;
                    }
                }
                return MenuView.backScreen;
            }
            case 506:
            case 507:
            case 508:
            case 509: {
                return MenuView.backScreen;
            }
            default: {
                break;
            }
        }
        // Cases that break (such as 3, 16, 114, 116 and 117) return 0 here.
        return n3;
    }

    /**
     * Pay for a shop entry and grant it.
     * @param kind Entry kind
     * @param id Entry id
     * @param price Price
     * @param quantity Quantity
     */
    private static void applyAction(final int kind, final int id, final int price, final int quantity) {
        // The amount passed in is the accepted offer, not the list price. It is taken away through
        // kind 4, id 0, before the entry is granted.
        Player.grant(4, 0, -price, false);
        Player.grant(kind, id, quantity, false);
        // Marking the bought unit in purchasedUnits hides it from screen 303 afterwards.
        if (kind == 1) {
            Player.purchasedUnits |= 1 << id;
        }
        // Only one bonus applies because of the else-if chain. Kind 3 ids 3, 4 and 5 grant units
        // 10, 9 and 8 when not yet owned. Kind 1 ids 5 and 6 add 20 of kind 3, id 2.
        if (kind == 3 && id == 3 && (Player.ownedUnits & 1 << 10) == 0x0) {
            Player.grant(1, 10, 1, false);
        }
        else if (kind == 3 && id == 4 && (Player.ownedUnits & 1 << 9) == 0x0) {
            Player.grant(1, 9, 1, false);
        }
        else if (kind == 3 && id == 5 && (Player.ownedUnits & 1 << 8) == 0x0) {
            Player.grant(1, 8, 1, false);
        }
        else if (kind == 1 && (id == 5 || id == 6)) {
            Player.grant(3, 2, 20, false);
        }
    }

    /**
     * Reset game state.
     * @param fullReset True for full reset
     */
    private static final void resetGame(final boolean fullReset) {
        // Both overlays are dropped on either path.
        MenuView.overlay = null;
        MenuView.savedOverlay = null;
        // A full reset deletes saves, zeroes session, time and battle counters, clears the player,
        // refreshes and enters state 8. A partial reset only begins a task for the current slot.
        if (fullReset) {
            Game.nameBuffer.setLength(0);
            GameWorld.deleteSaves(true);
            GameWorld.playTime = 0;
            GameWorld.loadSource = 0;
            Game.sessionLevel = 0;
            Game.sessionState = 0;
            Game.sessionStage = 0;
            Player.clear();
            Player.battleCount = 0;
            Player.winCount = 0;
            Player.lossCount = 0;
            Player.fleeCount = 0;
            Player.comboCount = 0;
            Player.maxCombo = 0;
            Game.refresh();
            Game.setState(8);
            return;
        }
        Game.beginTask(Game.currentSlot(), (short)3, (short)281);
    }

    /**
     * Show text from ID.
     * @param textId Text ID
     * @param mode Display mode
     */
    private static final void showTextId(final short textId, final int mode) {
        // Looks up the text in bank 3 and hands it to showText, which rebuilds the whole item
        // list.
        MenuScreens.scratchBuffer.setLength(0);
        Game.getText((short)3, textId, MenuScreens.scratchBuffer);
        showText(MenuScreens.scratchBuffer.toString(), mode);
    }

    /**
     * Show text string followed by two choice items.
     * @param s Text to show
     * @param mode Display mode (1 preselects the first choice)
     */
    private static final void showText(final String s, final int mode) {
        // Clears the text store but not the item count. Callers such as showScreen reset the count
        // before calling.
        clearText();
        // Each '\n'-separated line becomes its own item. For example, "A\nB" adds items for "A"
        // and "B".
        if (s.indexOf(10) >= 0) {
            int n2 = 0;
            int index;
            while ((index = s.indexOf(10, n2)) >= 0) {
                addPlainItem(storeText(s.substring(n2, index)), 3368, 4105);
                n2 = index + 1;
            }
            addPlainItem(storeText(s.substring(n2)), 3368, 4105);
        }
        else {
            addPlainItem(storeText(s), 3368, 4105);
        }
        // After a spacer, choice 286 carries value 1 and choice 287 value 0. onCommand reads these
        // values as the token.
        addPlainItem(3368, 3368, 9);
        addItem(packIds((short)3, (short)286), 3368, 8, 1, 3368);
        addItem(packIds((short)3, (short)287), 3368, 8, 0, 3368);
        // With one text line the list holds 4 items, so mode 1 selects index 2 (the first choice)
        // and any other mode selects index 3.
        if (mode == 1) {
            MenuView.selectedIndex = MenuView.itemCount - 2;
        }
        else {
            MenuView.selectedIndex = MenuView.itemCount - 1;
        }
    }

    /**
     * Show info screen.
     * @param infoId Info ID
     */
    public static final void showInfo(final short infoId) {
        // Scroll and selection reset even when the same screen is rebuilt. Text comes from bank 2
        // and is wrapped into lines by showBuffer.
        MenuView.scrollOffset = 0;
        MenuView.selectedIndex = 0;
        Game.selectFont(2);
        final StringBuffer sb = new StringBuffer();
        Game.getText((short)2, infoId, sb);
        showBuffer(sb);
    }

    /**
     * Show version screen.
     */
    private static final void showVersion() {
        // Adds a heading, text 129, text 365 and the MIDlet-Version property from the application
        // descriptor, then a spacer. Info page 8 is appended after these lines.
        clearText();
        addPlainItem(packIds((short)3, (short)288), 3368, 73);
        addPlainItem(packIds((short)3, (short)129), 3368, 0);
        Game.workBuffer.setLength(0);
        Game.getText((short)3, (short)365, Game.workBuffer);
        addPlainItem(storeText(Game.workBuffer.toString()), 3368, 4096);
        addPlainItem(storeText(((MIDlet)App.instance).getAppProperty("MIDlet-Version")), 3368, 4096);
        addPlainItem(3368, 3368, 1);
        // showInfo resets selection and scroll, so the page opens at its top.
        showInfo((short)8);
    }

    /**
     * Show the score screen after completing the game.
     * The shown score is raised to a minimum tier depending on the game mode.
     */
    private static final void showScores() {
        // a is the raw score and b the bonus. The shown score n2 can be raised to a tier depending
        // on the game mode.
        final int a = Player.score();
        final int b = Player.bonus();
        short n;
        addPlainItem(3368, 3368, 0);
        int n2;
        int n3;
        // Mode 1 shows the raw score.
        if (GameWorld.gameMode == 1) {
            addPlainItem(packIds((short)3, (short)289), 3368, 72);
            n2 = a;
        }
        else if (GameWorld.gameMode == 2) {
            addPlainItem(packIds((short)3, (short)290), 3368, 72);
            if (a < 15000) {
                n2 = 15000;
            }
            else if (a < 18000) {
                n2 = 18000;
            }
            else if (a < 20000) {
                n2 = 20000;
            }
            else {
                n2 = a;
            }
        }
        else {
            // Any other mode raises further: below 15000 shows 18000, below 18000 shows 20000, and
            // 18000 or more stays raw. For example, 17000 shows 20000.
            addPlainItem(packIds((short)3, (short)291), 3368, 72);
            n2 = a;
            if (a < 15000) {
                n2 = 18000;
            }
            else if (a < 18000) {
                n2 = 20000;
            }
        }
        // n3 (odd, 19 to 25) and n (even, 20 to 26) are chosen by the same tiers. For example, n2
        // = 18500 gives 23 and 24.
        if (n2 >= 20000) {
            n3 = 25;
        }
        else if (n2 >= 18000) {
            n3 = 23;
        }
        else if (n2 >= 15000) {
            n3 = 21;
        }
        else {
            n3 = 19;
        }
        if (n2 >= 20000) {
            n = 26;
        }
        else if (n2 >= 18000) {
            n = 24;
        }
        else if (n2 >= 15000) {
            n = 22;
        }
        else {
            n = 20;
        }
        // The items added above use packed ids rather than stored text, so clearing the store here
        // leaves them valid.
        clearText();
        addPlainItem(3368, 3368, 1);
        addPlainItem(packIds((short)3, (short)292), 3368, 8);
        addPlainItem(storeInt(n2), 3368, 4872);
        addPlainItem(packIds((short)3, (short)293), 3368, 8);
        addPlainItem(storeInt(b), 3368, 4872);
        addPlainItem(packIds((short)3, (short)294), 3368, 8);
        addPlainItem(packIds((short)0, (short)n3), 3368, 776);
        addPlainItem(3368, 3368, 1);
        Game.workBuffer.setLength(0);
        Game.getText((short)0, n, Game.workBuffer);
        showBuffer(Game.workBuffer);
    }

    /**
     * Build list screen.
     */
    private static final void buildList() {
        // Adds items directly through configure, so this path skips the item-count check in
        // addItem.
        MenuView.items[MenuView.itemCount++].configure(Renderer.mapPaletteId, 3368, 8);
        MenuView.items[MenuView.itemCount++].configure(3368, 3368, 73);
        // Each quest gives its wrapped text and a trailing blank item.
        for (int i = 0; i < Player.questCount; ++i) {
            MenuScreens.itemBuffer.setLength(0);
            int style = 0;
            Game.getText(Game.textBank, Player.questIds[i], MenuScreens.itemBuffer);
            if (Player.isFinished(i)) {
                MenuView.items[MenuView.itemCount++].configure(packIds((short)3, (short)346), 3368, 0);
                style = 4;
            }
            else if (Player.isNew(i)) {
                MenuScreens.itemBuffer.insert(0, '\u0087');
                MenuScreens.itemBuffer.insert(1, " ");
            }
            showWrapped(MenuScreens.itemBuffer, style);
            MenuView.items[MenuView.itemCount++].configure(3368, 3368, 0);
        }
        // Scrolls so the last rows are visible. With viewport height 200 that is (200 - 26) / 12 =
        // 14 rows, so 30 items give an offset of 16. Short lists clamp to 0.
        final int visibleRows = (Game.viewport[3] - 26) / 12;
        MenuView.selectedIndex = (MenuView.scrollOffset = MenuView.itemCount - visibleRows);
        if (MenuView.selectedIndex < 0 || MenuView.scrollOffset < 0) {
            MenuView.selectedIndex = 0;
            MenuView.scrollOffset = 0;
        }
    }

    /**
     * Show StringBuffer as wrapped text.
     * @param sb StringBuffer to show
     */
    private static final void showBuffer(final StringBuffer sb) {
        showWrapped(sb, 0);
    }

    /**
     * Show StringBuffer as wrapped text; lines starting with '@' are shown as headings.
     * @param sb StringBuffer to show
     * @param n Extra style flags for each line
     */
    static final void showWrapped(final StringBuffer sb, final int n) {
        // TextWrap writes the wrapped text into Game.wrapBuffer with '|' between lines, using
        // Game.font for the measurements.
        Game.wrapBuffer.setLength(0);
        TextWrap.wrap(sb, Game.font, Game.wrapBuffer);
        final String string = Game.wrapBuffer.toString();
        int n2 = 0;
        int index;
        // Each '|'-ended segment becomes an item. A leading '@' is dropped and the line uses
        // 0x104A instead of 0x1002, with n ORed into both. "A|@B|C" gives A plain, B heading, C
        // plain.
        while ((index = string.indexOf(124, n2)) >= 0) {
            final String substring;
            // The length check keeps empty segments from '||' as empty plain items instead of
            // reading their first character.
            if ((substring = string.substring(n2, index)).length() > 0 && substring.charAt(0) == '@') {
                addPlainItem(storeText(substring.substring(1)), 3368, 0x104A | n);
            }
            else {
                addPlainItem(storeText(substring), 3368, 0x1002 | n);
            }
            n2 = index + 1;
        }
        // The text after the last '|' is added only when non-empty, so a trailing '|' adds nothing
        // more.
        if (n2 < string.length()) {
            final String substring;
            if ((substring = string.substring(n2)).charAt(0) == '@') {
                addPlainItem(storeText(substring.substring(1)), 3368, 0x104A | n);
            }
            else {
                addPlainItem(storeText(substring), 3368, 0x1002 | n);
            }
        }
    }

    /**
     * Format value for display.
     * @param n Current value
     * @param n2 Maximum value, or -1 for none
     * @param n3 Modifier value
     * @param sb StringBuffer to write to
     */
    private static void formatValue(final int n, final int n2, final int n3, final StringBuffer sb) {
        // Examples: (5, 10, 0) gives "5/10", (5, -1, 0) gives "5", (5, 10, 3) gives "5/(10+3)" and
        // (7, -1, 2) gives "7+2".
        sb.setLength(0);
        if (n3 != 0) {
            sb.append(n);
            if (n2 != -1) {
                sb.append("/(");
                sb.append(n2);
            }
            sb.append((n3 > 0) ? '+' : '-');
            sb.append(n3);
            if (n2 != -1) {
                sb.append(")");
            }
        }
        else {
            sb.append(n);
            if (n2 != -1) {
                sb.append("/");
                sb.append(n2);
            }
        }
    }

    /**
     * Build info display lines.
     * @param showOverall Show overall progress
     * @param showStats Show character stats
     * @param showSession Show current session stats
     */
    private static final void buildDetails(final boolean showOverall, final boolean showStats, final boolean showSession) {
        // All sections share Game.workBuffer. formatValue clears it itself, and the time lines
        // clear or overwrite it before reuse.
        final StringBuffer sb = Game.workBuffer;
        int n = 0;
        // Player.accuracy packs two halves. Low half shifted left 8, divided by the high half,
        // shifted right 6, plus 1. Low 30, high 60: 7680 / 60 = 128, 128 >> 6 = 2, giving 3.
        if (Player.accuracy != 0) {
            n = ((((Player.accuracy & 0xFFFF) << 8) / (Player.accuracy >> 16)) >> 6) + 1;
        }
        // Stats section: hp and mana as "current/max". Power, accuracy and speed show the base
        // value and the bonus from current stats over base stats.
        if (showStats) {
            addPlainItem(packIds((short)3, (short)0), 3368, 73);
            formatValue(Player.playerStats.hp, Player.playerStats.maxHp, 0, sb);
            addItem(packIds((short)3, (short)1), storeBuffer(sb), 9216, 0, packIds((short)3, (short)2));
            formatValue(Player.mana(), Player.maxMana(), 0, sb);
            addItem(packIds((short)3, (short)3), storeBuffer(sb), 9216, 0, packIds((short)3, (short)5));
            addItem(packIds((short)3, (short)6), storeInt(Player.gold), 9216, 0, packIds((short)3, (short)7));
            addItem(packIds((short)3, (short)8), storeInt(Player.experience), 9216, 0, packIds((short)3, (short)9));
            addItem(packIds((short)3, (short)10), storeInt(Player.level), 9216, 0, packIds((short)3, (short)11));
            addItem(packIds((short)3, (short)12), storeInt(Player.levelCap), 9216, 0, packIds((short)3, (short)13));
            final int powerBonus = Player.playerStats.power - Player.baseStats.power;
            formatValue(Player.baseStats.power, -1, powerBonus, sb);
            addItem(packIds((short)3, (short)14), storeBuffer(sb), 9216, 0, packIds((short)3, (short)15));
            final int accuracyBonus = Player.playerStats.accuracy - Player.baseStats.accuracy;
            formatValue(Player.baseStats.accuracy, -1, accuracyBonus, sb);
            addItem(packIds((short)3, (short)16), storeBuffer(sb), 9216, 0, packIds((short)3, (short)17));
            final int speedBonus = Player.playerStats.speed - Player.baseStats.speed;
            formatValue(Player.baseStats.speed, -1, speedBonus, sb);
            addItem(packIds((short)3, (short)18), storeBuffer(sb), 9216, 0, packIds((short)3, (short)19));
        }
        // Play time adds the time since GameWorld.lastPlayClock to the stored total. Progress and
        // collection are recomputed just before they are read.
        if (showOverall) {
            addPlainItem(packIds((short)3, (short)20), 3368, 73);
            Player.formatTime(GameWorld.playTime + (App.elapsedStart - GameWorld.lastPlayClock), sb);
            addItem(packIds((short)3, (short)21), storeBuffer(sb), 9216, 0, packIds((short)3, (short)22));
            Player.computeProgress();
            formatValue(Player.progress[0], Player.progress[1], 0, sb);
            addItem(packIds((short)3, (short)23), storeBuffer(sb), 9216, 0, packIds((short)3, (short)24));
            Player.computeCollection();
            formatValue(Player.collection[0], Player.collection[1], 0, sb);
            addItem(packIds((short)3, (short)25), storeBuffer(sb), 9216, 0, packIds((short)3, (short)26));
            addItem(packIds((short)3, (short)27), storeInt(Player.totalSteps), 9216, 0, packIds((short)3, (short)28));
            // The ratio line n is shown here only when the session section is absent, so it
            // appears once either way.
            if (!showSession) {
                addItem(packIds((short)3, (short)53), storeInt(n), 9216, 0, packIds((short)3, (short)54));
            }
            addItem(packIds((short)3, (short)29), storeInt(Player.totalTurns), 9216, 0, packIds((short)3, (short)30));
        }
        // The session heading is 31 when another section precedes it, otherwise 32.
        if (showSession) {
            if (showOverall || showStats) {
                addPlainItem(packIds((short)3, (short)31), 3368, 73);
            }
            else {
                addPlainItem(packIds((short)3, (short)32), 3368, 73);
            }
            sb.setLength(0);
            Player.formatTime(Player.sessionTime + (App.elapsedStart - Player.sessionStart), sb);
            addItem(packIds((short)3, (short)21), storeBuffer(sb), 9216, 0, packIds((short)3, (short)33));
            // Experience is repeated here only when the stats section, which already shows it, is
            // absent.
            if (!showStats) {
                addItem(packIds((short)3, (short)8), storeInt(Player.experience), 9216, 0, packIds((short)3, (short)9));
            }
            addItem(packIds((short)3, (short)27), storeInt(Player.sessionSteps), 9216, 0, packIds((short)3, (short)34));
            addItem(packIds((short)3, (short)35), storeInt(Player.battleCount), 9216, 0, packIds((short)3, (short)36));
            addItem(packIds((short)3, (short)37), storeInt(Player.killCounts[0]), 9216, 0, packIds((short)3, (short)38));
            addItem(packIds((short)3, (short)39), storeInt(Player.killCounts[1]), 9216, 0, packIds((short)3, (short)40));
            addItem(packIds((short)3, (short)41), storeInt(Player.killCounts[2]), 9216, 0, packIds((short)3, (short)42));
            addItem(packIds((short)3, (short)43), storeInt(Player.killCounts[3]), 9216, 0, packIds((short)3, (short)44));
            addItem(packIds((short)3, (short)45), storeInt(Player.killCounts[5]), 9216, 0, packIds((short)3, (short)46));
            addItem(packIds((short)3, (short)47), storeInt(Player.killCounts[4]), 9216, 0, packIds((short)3, (short)48));
            addItem(packIds((short)3, (short)49), storeInt(Player.killCounts[7]), 9216, 0, packIds((short)3, (short)50));
            addItem(packIds((short)3, (short)51), storeInt(Player.killCounts[6]), 9216, 0, packIds((short)3, (short)52));
            addItem(packIds((short)3, (short)53), storeInt(n), 9216, 0, packIds((short)3, (short)54));
            addPlainItem(packIds((short)3, (short)64), 3368, 73);
            // Each of the 9 low bits of doneMask (and of missedMask below) adds that level's name.
            // An empty mask shows text 66 instead.
            if (Player.doneMask != 0) {
                for (int i = 0; i < 9; ++i) {
                    if ((Player.doneMask & 1 << i) != 0x0) {
                        addItemAt(packIds((short)3, GameWorld.levelNameIds[i]), 3368, 1024, packIds((short)3, GameWorld.levelNameIds[i]));
                    }
                }
            }
            else {
                addItem(packIds((short)3, (short)66), 3368, 1024, 0, packIds((short)3, (short)66));
            }
            addPlainItem(packIds((short)3, (short)65), 3368, 73);
            if (Player.missedMask != 0) {
                for (int j = 0; j < 9; ++j) {
                    if ((Player.missedMask & 1 << j) != 0x0) {
                        addItemAt(packIds((short)3, GameWorld.levelNameIds[j]), 3368, 1024, packIds((short)3, GameWorld.levelNameIds[j]));
                    }
                }
            }
            else {
                addItem(packIds((short)3, (short)66), 3368, 1024, 0, packIds((short)3, (short)66));
            }
        }
    }

    /**
     * Save current layout.
     * @param n Save slot index
     */
    private static final void saveLayout(final int n) {
        // Slot n occupies two ints, selected index then scroll offset. For example, slot 6 writes
        // indexes 12 and 13.
        MenuScreens.savedLayout[n * 2] = MenuView.selectedIndex;
        MenuScreens.savedLayout[n * 2 + 1] = MenuView.scrollOffset;
    }

    /**
     * Restore saved layout.
     * @param n Save slot to restore
     */
    private static final void restoreLayout(final int n) {
        // Reads back what saveLayout stored. Before any save, a slot holds the initial 0 and 0.
        MenuView.selectedIndex = MenuScreens.savedLayout[n * 2];
        MenuView.scrollOffset = MenuScreens.savedLayout[n * 2 + 1];
    }

    /**
     * Select item for action and open its detail screen.
     * @param screenId The screen the selection came from (used to determine what item data to retrieve)
     * @param n2 Index of the selected item
     */
    public static final void selectItem(final int screenId, final int n2) {
        // Clears both detail buffers and currentItem first, so a selection that matches no case
        // leaves them empty and the method returns early.
        final TextBox textBox = MenuView.items[n2];
        MenuScreens.itemBuffer.setLength(0);
        MenuScreens.hintBuffer.setLength(0);
        MenuScreens.currentItem = null;
        // Only items after the first two (n2 > 1) are details. Each case saves its screen's layout
        // slot and looks up the descriptor from the item's align value.
        switch (screenId) {
            case 303: {
                if (n2 > 1) {
                    saveLayout(6);
                    // Same mapping as screen 303 uses when listing entries: kind 3 ids 3, 4 and 5
                    // show the unit descriptors 10, 9 and 8.
                    if (MenuScreens.menuKinds[textBox.align] == 3 && MenuScreens.menuKinds[textBox.align + 37] == 3) {
                        MenuScreens.currentItem = EntityTable.findEntityExact(6, 1, 10);
                        break;
                    }
                    if (MenuScreens.menuKinds[textBox.align] == 3 && MenuScreens.menuKinds[textBox.align + 37] == 4) {
                        MenuScreens.currentItem = EntityTable.findEntityExact(6, 1, 9);
                        break;
                    }
                    if (MenuScreens.menuKinds[textBox.align] == 3 && MenuScreens.menuKinds[textBox.align + 37] == 5) {
                        MenuScreens.currentItem = EntityTable.findEntityExact(6, 1, 8);
                        break;
                    }
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, MenuScreens.menuKinds[textBox.align], MenuScreens.menuKinds[textBox.align + 37]);
                    break;
                }
                break;
            }
            case 304: {
                if (n2 > 1) {
                    saveLayout(7);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, MenuScreens.menuKinds[textBox.align], MenuScreens.menuKinds[textBox.align + 37]);
                    break;
                }
                break;
            }
            case 305: {
                if (n2 > 1) {
                    saveLayout(8);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, MenuScreens.menuKinds[textBox.align], MenuScreens.menuKinds[textBox.align + 37]);
                    break;
                }
                break;
            }
            case 306: {
                if (n2 > 1) {
                    saveLayout(9);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, MenuScreens.menuKinds[textBox.align], MenuScreens.menuKinds[textBox.align + 37]);
                    break;
                }
                break;
            }
            case 308: {
                if (n2 > 1) {
                    saveLayout(10);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, MenuScreens.menuKinds[textBox.align], MenuScreens.menuKinds[textBox.align + 37]);
                    break;
                }
                break;
            }
            case 501: {
                if (n2 > 1) {
                    saveLayout(1);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 1, textBox.align);
                    break;
                }
                break;
            }
            case 502: {
                if (n2 > 1) {
                    saveLayout(0);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 2, textBox.align);
                    break;
                }
                break;
            }
            case 503: {
                if (n2 > 1) {
                    saveLayout(2);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 0, textBox.align);
                    break;
                }
                break;
            }
            // Item 3 is the class and item 4 the current upgrade. Items from index 5 are inventory
            // entries, and item 2, the heading, gives nothing.
            case 504: {
                if (n2 == 3) {
                    saveLayout(3);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 9, textBox.align);
                }
                else if (n2 == 4) {
                    saveLayout(3);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 7, Player.currentUpgrade());
                }
                else if (n2 > 3) {
                    saveLayout(3);
                    MenuScreens.currentItem = EntityTable.findEntityExact(6, 0, textBox.align);
                    break;
                }
                break;
            }
            default: {
                break;
            }
        }
        if (MenuScreens.currentItem == null) {
            return;
        }
        // The descriptor's clipRight text becomes the heading and its descId text the body. Screen
        // 400 shows both, then returns to screenId.
        Game.getText((short)1, MenuScreens.currentItem.clipRight, MenuScreens.hintBuffer);
        Game.getText((short)1, MenuScreens.currentItem.descId, MenuScreens.itemBuffer);
        MenuView.backScreen = screenId;
        MenuView.switchTo(400);
    }

    /**
     * Add menu item.
     * @param n Label text reference
     * @param n2 Value text reference
     * @param n3 Flags
     * @param n4 Item value
     * @param n5 Description text reference
     */
    private static final void addItem(final int n, final int n2, final int n3, final int n4, final int n5) {
        // The item array is filled in order. Reaching 100 items reports error code 100.
        if (MenuView.itemCount == 100) {
            App.showErrorCode(100);
        }
        MenuView.items[MenuView.itemCount++].setFields(n, n2, n3, n4, n5);
    }

    /**
     * Add item with a value and no description.
     * @param n Label text reference
     * @param n2 Value text reference
     * @param n3 Flags
     * @param n4 Item value
     */
    private static final void addItemAt(final int n, final int n2, final int n3, final int n4) {
        addItem(n, n2, n3, n4, 3368);
    }

    /**
     * Add plain item with no value or description.
     * @param n Label text reference
     * @param n2 Value text reference
     * @param n3 Flags
     */
    private static final void addPlainItem(final int n, final int n2, final int n3) {
        addItem(n, n2, n3, 0, 3368);
    }

    /**
     * Run menu script to add items.
     * @param screenId Screen ID to run
     */
    private static final void runScript(final int screenId) {
        // Scans the actionTable pairs in order and uses the first one whose low 16 bits match
        // screenId. When none matches, error 29 is reported and no items are added.
        for (int length = MenuScreens.actionTable.length, i = 0; i < length; i += 2) {
            if ((MenuScreens.actionTable[i] & 0xFFFF) == screenId) {
                final int n2 = MenuScreens.actionTable[i + 0];
                final int k = MenuScreens.actionTable[i + 1];
                // The top byte of the second int is the layout mode. The signed shift makes top
                // bytes of 0x80 or more negative, as with the back screen taken from the first
                // int.
                MenuView.layoutMode = (k & 0xFF000000) >> 24;
                int n3;
                // 23 means "keep the current back screen"
                if ((n3 = (n2 & 0xFFFF0000) >> 16) != 23) {
                    MenuView.backScreen = n3;
                }
                // The next byte is the item count and the low 16 bits the start position. For k =
                // 0x05030010: layout 5, 3 items, reading itemTable[16] to itemTable[21].
                n3 = (k & 0xFF0000) >> 16;
                int itemPos = k & 0xFFFF;
                for (int j = 0; j < n3; ++j) {
                    // First int: high 16 bits label id (bank 3), low 16 bits flags. Second int:
                    // high 16 bits item value, low 16 bits description id (bank 3).
                    final int labelAndFlags = MenuScreens.itemTable[itemPos + 0];
                    final int valueAndDescription = MenuScreens.itemTable[itemPos + 1];
                    final int label = packIds((short)3, (short)(labelAndFlags >> 16));
                    final int flags = labelAndFlags & 0xFFFF;
                    final int description = packIds((short)3, (short)(valueAndDescription & 0xFFFF));
                    itemPos += 2;
                    // The signed shift lets a script item carry a negative value such as -1.
                    addItem(label, 3368, flags, valueAndDescription >> 16, description);
                }
                return;
            }
        }
        App.showErrorCode(29);
    }

    /**
     * Convert boolean to text ID.
     * @param b Boolean value
     * @return Text ID
     */
    private static final int boolText(final boolean b) {
        // True maps to text 132 and false to text 133, both in bank 3. For example, true gives 3
        // << 10 | 132 = 3204.
        return packIds((short)3, b ? ((short)132) : ((short)133));
    }

    /**
     * When the vibration setting changed since the settings screen was opened,
     * show a notice and save the configuration.
     */
    public static final void saveVibrationChange() {
        // Compares with the value captured when screen 17 or 102 opened. If it differs, the
        // message timer is reset, text 361 is shown, and the config is saved once more.
        if (Game.vibrationEnabled != MenuScreens.vibrationOnOpen) {
            Game.messageTimer = 0;
            Game.workBuffer.setLength(0);
            Game.getText((short)3, (short)361, Game.workBuffer);
            Game.showMessage(Game.workBuffer.toString());
            GameWorld.saveConfig();
        }
    }
}
