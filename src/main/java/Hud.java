public final class Hud {
    // @@controller@@
}
