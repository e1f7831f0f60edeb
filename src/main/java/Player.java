public final class Player {
    // @@player@@
}
