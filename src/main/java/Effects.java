public final class Effects {
    /**
     * Load step: scales the particle effect (Menu) to the screen that Renderer.initRenderState laid out.
     * @return always true
     */
    public static final boolean prepare() {
        Menu.initScale();
        Menu.clearAll();
        return true;
    }
}
