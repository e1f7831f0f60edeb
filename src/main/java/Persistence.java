// setSaveSlot(2) ends the player's attack (Achievements); no save state fits it ("load" takes the last save's slot).
public final class Persistence {

    /**
     * Empty: the slot is neither stored nor used.
     */
    public static final void setSaveSlot(int slot) {
    }
}
