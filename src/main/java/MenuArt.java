import javax.microedition.lcdui.Image;

public final class MenuArt {
    public static Image menuImage;

    /**
     * Load step: puts the menu art (image 1) behind the main menu; loads it again if it was
     * released (App.releaseImages drops the image index, so reopen it).
     * @return true if the art is there
     */
    public static final boolean load() {
        if (menuImage == null) {
            App.loadIndex();
            menuImage = App.loadImage(1);
            App.releaseImages();
        }
        MenuView.savedOverlay = menuImage;
        return menuImage != null;
    }
}
