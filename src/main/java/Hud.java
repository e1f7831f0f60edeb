/**
 * GameController.setState sets mode to 1 for state 7 and to 0 otherwise.
 */
public final class Hud {
    /** 0 the HUD (weapon, particle overlay) over the view, 1 off (camera paths). */
    public static int mode;
}
