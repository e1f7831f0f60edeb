import java.io.InputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * This class wraps up the "More Games" menu and related logic.
 * In WAP mode it also hands out the link read from the "MoreGames_WAP_URI" property.
 */

public final class MoreGamesMenu
{
  public static final boolean isEnabled() { return enabled; }
  public static final boolean isLoaded() { return loaded; }

  public final String getTitle() { return pageData[0][0]; }

  public final Image getImage() { return visible ? images[currentPage] : null; }

  public final String[] getPageLabels() { return visible ? pageData[8 + currentPage * 4 + 1] : null; }

  public final String[] getCommands() { return visible ? pageData[8 + currentPage * 4 + 2] : ((wapMode) ? pageData[6] : pageData[7]); }

  public final String getPrompt() { return ((visible) || (wapMode)) ? pageData[2][0] : null; }

  public final String getFooter() { return pageData[3][0]; }

  public final String getLeftCommand() { return (wapMode) ? ((visible) ? pageData[1][0] : pageData[4][0]) : null; }

  public final String getRightCommand() { return (((visible) || (!wapMode)) ? null : pageData[5][0]); }

  public static final void loadImages()
  {
    // Static, but works on the last constructed instance, which must exist. A page whose image
    // fails to load keeps a null entry.
    String[][] mgMenu = instance.pageData;
    instance.images = new Image[5];
    for (int i = 0; i < 5; i++) {
      if (mgMenu[8 + i * 4] != null) {
        try {
          instance.images[i] = Image.createImage("/" + mgMenu[8 + i * 4][0].toLowerCase() + ".png");
        }
        catch (Exception e) { /* no operation */ }
      }
    }
    needsRepaint = true;
    visible = true;
    loaded = true;
  }

  /**
   * Constructs and initializes More Games menu components. Queries MIDlet property
   * "MoreGames_Impl" to determine what type of menu to display.
   *
   * Recognised values for "MoreGames_Impl" are "wap", "wapstatic", and "off".
   *
   * @param midlet
   *        The running MIDlet.
   * @param enableWAP
   *        Flag indicating whether should offer direct WAP access (if "wapstatic" is specified in JAD).
   * @param backKeyCode
   *        The back-soft-key-code.
   * @param menuKeyCode
   *        The menu-soft-key-code.
   */
  public MoreGamesMenu(MIDlet midlet, boolean enableWAP, int backKeyCode, int menuKeyCode)
  {
    this.midlet = midlet;
    instance = this;
    backKey = backKeyCode;
    menuKey = menuKeyCode;

    String impl = "off";
    try {
      impl = this.midlet.getAppProperty("MoreGames_Impl");
    } catch (Exception e) { /* no op */ }

    if ((impl != null) && (!impl.equals("off"))) {
      // "wapstatic" needs enableWAP; any value other than "off" still loads pages.
      if (((impl.equals("wapstatic")) && (enableWAP)) || (impl.equals("wap"))) wapMode = true;
      loadPageData();
      String uri = null;
      try { uri = this.midlet.getAppProperty("MoreGames_WAP_URI"); } catch (Exception e) { /* no op */ }
      // This applies in every mode: without a URI of at least 10 characters the menu is disabled.
      if ((uri == null) || (uri.length() < 10)) { wapMode = false; pageCount = 0; }
    }

    if (pageCount > 0) {
      for (int i = 0; i < 5; i++) {
        if (pageData[8 + i * 4] != null) { currentPage = i; break; }
      }

      enabled = true;
    }
  }

  /**
   * Maps a key press to a menu action for the next call of update().
   *
   * @param rawKey
   *        The key code of the currently pressed key; soft keys and
   *        numeric keypad keys are mapped here.
   * @param navKey
   *        The action used when rawKey is neither a soft key nor a keypad key.
   */
  public final void mapKey(int rawKey, int navKey)
  {
    action = 0;
    if (rawKey == backKey) action = 8;
    else if (rawKey == menuKey) action = 35;
    else {
      // 42 and 35 are '*' and '#'. Keypad keys without a case below give no action rather than
      // navKey.
      boolean foundKey = ((rawKey >= '0') && (rawKey <= '9')) || (rawKey == 42) || (rawKey == 35);
      if (foundKey) switch (rawKey) {
          // Actions follow the Canvas game action values: UP 1, LEFT 2, RIGHT 5, DOWN 6, FIRE 8.
          case '2':  action = 1;  break;
          case '8':  action = 6;  break;
          case '4':  action = 2;  break;
          case '6':  action = 5;  break;
          case '5':  action = 8;  break;
          default:   break;
      } else action = navKey;
    }
  }

  /**
   * Processes the action set by mapKey() and clears it.
   *
   * @return Flag indicating whether the menu is still loaded; false once it
   * has been closed.
   */
  public final boolean update()
  {
    if (visible) {
      if (pageCount > 1) {
        if (action == 5) {
          for (int i = 1; i < 5; i++) {
            // This wraps over the five slots and skips absent pages; if no other page exists,
            // currentPage stays.
            if (instance.pageData[8 + (currentPage + i) % 5 * 4] != null) {
              currentPage = (currentPage + i) % 5;
              break;
            }
          }
        }
        else if (action == 2) {
          for (int i = 1; i < 5; i++) {
            int idx = currentPage - i;
            if (idx < 0) idx += 5;
            if (instance.pageData[8 + idx * 4] != null) {
              currentPage = idx;
              break;
            }
          }
        }
      }
      // Hiding sets toggled, so in WAP mode the next FIRE follows the link unless UP or DOWN flips
      // the choice.
      if (action == 8) { visible = false; toggled = true; }
      else if (action == 35) { images = null; System.gc(); loaded = false; }
    }
    else {
      if (wapMode) {
        if ((action == 1) || (action == 6)) toggled = !toggled;
        else if ((action == 8) && (toggled)) {
          images = null; System.gc();
          loaded = false;
          moreGamesUri = midlet.getAppProperty("MoreGames_WAP_URI");
        }
      }
      // The menu key, or FIRE with the choice not toggled, shows the pages again.
      if ((action == 35) || ((action == 8) && (!toggled) && (wapMode))) { visible = true; needsRepaint = true; }
    }
    action = 0;
    return loaded;
  }

  public final boolean hasPages() { return visible & pageCount > 1; }

  public final boolean isRepaintNeeded() { return (visible) ? needsRepaint : toggled; }

  private MIDlet midlet;
  private static boolean enabled;
  private static boolean loaded;
  private static boolean visible;
  private static boolean needsRepaint;
  private static boolean toggled;
  private static boolean wapMode;
  private int pageCount;
  private int currentPage;
  private Image[] images;
  private String[][] pageData;
  public String moreGamesUri;
  private int backKey;
  private int menuKey;
  private int action;
  private static MoreGamesMenu instance;

  /** Reads "meta"-data from the page file contained in the MIDlet's resources. */
  private void loadPageData()
  {
    // Eight header entries, then four per page for up to five pages. Header: 0 title, 1 and 4 left
    // commands, 2 prompt, 3 footer, 5 right command, 6 and 7 WAP and non-WAP commands. Page i
    // starts at 8 + i * 4 with its image name, then labels and commands.
    pageData = new String[8 + 5 * 4][];
    int pageCount = 0;
    try {
      InputStream is = getClass().getResourceAsStream("/mg_en.txt");
      StringBuffer readLine = new StringBuffer();
      int readState = 0;
      while (readState != -1) {
        readState = readLine(is, readLine);
        if (readLine.length() > 0) pageData[pageCount++] = split(readLine.toString(), '\n');
      }
      is.close();
    } catch (Exception e) { /* no op */ }
    // Blank lines are skipped, so 17 non-empty lines give (17 - 8) / 4 = 2 pages and fewer than 12
    // give none. A missing resource ends in the catch with no pages, which leaves the menu
    // disabled.
    this.pageCount = Math.max(Math.min((pageCount - 8) / 4, 5), 0);
  }

  /**
   * A simple line reader for the pages resource file. An entry ends at a
   * newline or a tilde (~); a backslash takes the next character as it is,
   * a caret (^) becomes a newline and carriage returns are skipped.
   */
  private int readLine(InputStream is, StringBuffer append) throws java.lang.Exception
  {
    append.setLength(0);
    int read;
    // Returns the character that ended the entry: -1 at end of stream, which stops the caller,
    // otherwise 10 or 126.
    while (((read = is.read()) > -1) && (read != 10) && (read != 126)) {
      if (read == 92) {
        append.append((char)is.read());
      }
      else if (read == 94) {
        append.append('\n');
      }
      else if (read != 13) {
        append.append((char)read);
      }
    }
    return read;
  }

  private String[] split(String append, char separator)
  {
    Vector v = new Vector();
    StringBuffer splitter = new StringBuffer();
    if (append != null) {
      for (int i = 0; i < append.length(); i++) {
        char curChar;
        // Pieces are trimmed and empty ones dropped; null or empty input gives an empty array.
        if (((curChar = append.charAt(i)) == separator) || (i == append.length() - 1)) {
          if (i == append.length() - 1) splitter.append(curChar);
          String s = splitter.toString().trim();
          splitter.setLength(0);
          if (s.length() > 0) v.addElement(s);
        } else splitter.append(curChar);
      }
    }

    String[] split = new String[v.size()];
    for (int i = 0; i < split.length; i++) split[i] = v.elementAt(i).toString();
    return split;
  }
}
