/** A notice shown in game after a load starts; Alert2 shows it. */
public final class MessageBox {
    public static final void show(short bank, short id) {
        Alert2.alertWith(bank, id);
    }
}
