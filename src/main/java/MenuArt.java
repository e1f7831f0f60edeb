import javax.microedition.lcdui.Image;

public final class MenuArt {
    public static Image menuImage;

    /** Puts the menu art (image 1) behind the main menu, loading it again if it was released. */
    public static final void load() {
        // Loads only when null, so repeated calls reuse the image.
        if (menuImage == null) {
            App.loadIndex();
            menuImage = App.loadImage(1);
            App.releaseImages();
        }
        MenuView.savedOverlay = menuImage;
    }
}
