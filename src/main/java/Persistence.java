// Called with 2 when the player's attack ends (Achievements). Which save "load" takes (GameController.fastMode) is
// only the last save's: GameWorld.saveGame sets it, SDCONFIG keeps it; a fight must not turn "load" to the backup.
public final class Persistence {

    public static final void setSaveSlot(int slot) {
    }
}
