public final class Events {
    // @@player@@
}
