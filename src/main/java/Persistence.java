// Which save "load" takes: slot 1 the full save, 2 the brief one (GameController.fastMode, as GameWorld.saveGame sets it).
public final class Persistence {

    public static final void setSaveSlot(int slot) {
        GameController.fastMode = slot == 2;
    }
}
