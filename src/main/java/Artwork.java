import javax.microedition.lcdui.Image;

/**
 * Each image stays null until App.loadAssets loads it; GameCanvas checks titleImage for null
 * before drawing it.
 */
public final class Artwork {
    // Loaded by App.loadAssets (image index in brackets)
    public static Image titleImage;       // 2
    public static Image panelImage;       // 4
    public static Image stripImage;       // 5
    public static Image stripImageExtra;  // 6, only if the strip is narrower than GameCanvas.imageSizes[2]
    public static Image iconImage;        // 7
    public static Image frameImage;       // 8
    public static Image cursorImage;      // 9
    public static Image fontImage;        // 10
}
