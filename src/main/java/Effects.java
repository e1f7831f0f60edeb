public final class Effects {
    /** Load step: scales the particle effect (Menu) to the screen Renderer.initRenderState laid out. */
    public static final boolean prepare() {
        // Always answers true, so the step is done in one call.
        Menu.initScale();
        return true;
    }
}
