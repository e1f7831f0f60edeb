/** A notice shown in game after a load starts; Alerts shows it. */
public final class MessageBox {
    public static final void show(short bank, short id) {
        Alerts.alertWith(bank, id);
    }
}
