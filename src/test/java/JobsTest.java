/*
 * Drives the game through the shared emulator by pressing keys, running game-loop frames and
 * reading back menu screens, pixels and static game fields, one test per job. The tests run in
 * name order and share one emulator and all static game state. Each later test therefore starts a
 * new game or switches to the screen it needs, and a test that stops part-way can leave a menu or
 * level behind for the next one. The helpers wait a bounded number of frames for a turn to end or
 * a menu to open, so a hang shows as a failed assertion and not as a stuck run.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** One test per job of JOBS.md: keys into the game loop's frames, the screens read back. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class JobsTest {
    /**
     * Phone key codes as Emu.key takes them.
     */
    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;

    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    static Unit unitAt(int x, int y) {
        // Looks up a unit of the given type at the centre of cell (x, y); each cell is 64 units
        // wide, so the centre is x * 64 + 32.
        return GameWorld.findUnitOfType(x * 64 + 32, y * 64 + 32, 29885);
    }

    static int cellX() {
        // Shifting by 6 divides by 64, which gives the cell column.
        return GameController.posX >> 6;
    }

    /** Frames until the player may act again (or a menu opens). */
    static void turnEnds() {
        // The player may act again in screen state 3 with moveMode 0. The loop stops after 400
        // frames so that a stuck turn fails an assertion instead of hanging.
        for (int i = 0; i < 400 && !MenuView.active && (GameController.screenState != 3 || GameWorld.moveMode != 0); i++) {
            Emu.frames(1);
        }
    }

    /** Frames until a menu opens. */
    static void menu() {
        for (int i = 0; i < 100 && !MenuView.active; i++) {
            Emu.frames(1);
        }
    }

    @Test
    public void j01StartLoadsAsksForSoundThenMainMenu() throws Exception {
        // The canvas being current proves no error alert replaced it during loading; screen 20 is
        // the first menu the load sequence opened.
        assertSame("no error alert", GameCanvas.instance, Emu.firstShown);
        assertEquals(20, Emu.firstScreen);
        MenuView.switchTo(20);
        assertEquals("Yes preselected", 1, MenuView.items[MenuView.selectedIndex].align);
        Emu.choose(MenuView.selectedIndex + 1);
        assertEquals(3, MenuView.screenId);
        // Each item prints as label=value|, so the first item here has both parts empty.
        assertTrue(Emu.text(), Emu.text().startsWith("=|New game=|Options=|Help=|About=|Quit=|"));
        Emu.newGame();
        Emu.move(UP);
        Emu.run(300);
        // Emu.run resumes the real game loop for 300 ms and pauses it again; the player must still
        // be in the cell the step reached.
        assertEquals("pause and resume keep the game", 3, cellX());
        assertEquals(1, GameController.levelIndex);
        assertFalse(MenuView.active);
        assertSame(GameCanvas.instance, App.display.getCurrent());
    }

    @Test
    public void j02FrontEndMenus() {
        MenuView.switchTo(3);
        Emu.choose(3);
        Emu.choose(1);
        assertEquals("a help page", 9, MenuView.screenId);
        assertTrue(Emu.text(), Emu.text().length() > 60);
        Emu.choose(0);
        assertEquals(4, MenuView.screenId);
        MenuView.switchTo(3);
        Emu.choose(4);
        assertTrue(Emu.text(), Emu.text().indexOf("|1.0.0=|") > 0);
        MenuView.switchTo(3);
        Emu.choose(5);
        assertEquals(13, MenuView.screenId);
        Emu.choose(MenuView.itemCount - 1);
        assertEquals("no returns", 3, MenuView.screenId);
        Emu.choose(2);
        assertEquals(17, MenuView.screenId);
        boolean on = Game.vibrationEnabled;
        Emu.choose(1);
        assertEquals(!on, Game.vibrationEnabled);
        assertTrue(Emu.text(), Emu.text().indexOf("Vibration=" + (on ? "Off" : "On")) > 0);
        // Only the in-memory flag is restored. Reloading the config then shows the toggled value,
        // which proves the toggle was written to storage.
        Game.vibrationEnabled = on;
        GameWorld.loadConfig();
        assertEquals("kept in SDCONFIG", !on, Game.vibrationEnabled);
    }

    @Test
    public void j03NewGameDrawsLevelOneWithTheWeapon() throws Exception {
        Emu.newGame();
        assertEquals(1, GameController.levelIndex);
        assertEquals(3, GameController.screenState);
        assertEquals("the map's start", 2 * 64 + 32, GameController.posX);
        int[] view = Emu.paint();
        // A drawn 3D view has many colours; a blank or failed paint would give only a few.
        assertTrue(Arrays.stream(view).distinct().count() > 8);
        int kind = Player.playerStats.kind;
        // Kind -1 leaves the player with no weapon, so the two paints can differ only by the
        // weapon overlay.
        Player.playerStats.kind = -1;
        int[] bare = Emu.paint();
        Player.playerStats.kind = kind;
        assertFalse("the weapon is drawn over the view", Arrays.equals(view, bare));
        assertEquals("the ceiling's colour above", Renderer.ceilColor, Renderer.colorBufferA[0]);
        assertEquals("the floor's below", Renderer.floorColor, Renderer.colorBufferB[0]);
        Emu.move(LEFT);
        assertFalse("the view follows the player", Arrays.equals(view, Emu.paint()));
    }

    @Test
    public void j04ExploreStepsWallsDoorsPickupsAndExit() throws Exception {
        Emu.newGame();
        Emu.move(UP);
        assertEquals(3, cellX());
        Emu.move(LEFT);
        Emu.move(UP);
        assertEquals("a wall blocks", 2, GameController.posY >> 6);
        Emu.at(2, 7, 0);
        int gold = Player.gold;
        Emu.move(UP);
        // On level 1 the gold tile pays 15 + 5 * 1 = 20.
        assertEquals("the gold tile pays 15 + 5 * level", gold + 20, Player.gold);
        Emu.at(3, 4, 0);
        int potions = Player.itemCounts[0];
        Emu.move(UP);
        assertEquals(potions + 1, Player.itemCounts[0]);
        Emu.at(7, 8, 0);
        Emu.move(UP);
        // The first step into the closed door leaves the player in cell 7; the frames let the door
        // open before the next keys.
        assertEquals("the closed door stops the step and opens", 7, cellX());
        Emu.frames(20);
        Emu.move(FIRE);
        Emu.frames(20);
        Emu.move(UP);
        // After fire, a step is blocked again at cell 7.
        assertEquals("closed again", 7, cellX());
        Emu.frames(20);
        Emu.move(UP);
        Emu.move(UP);
        menu();
        assertEquals("the exit's level screen", 1, MenuView.screenId);
        // The last item of the level screen moves on to the next level.
        Emu.choose(MenuView.itemCount - 1);
        assertEquals(2, GameController.levelIndex);
    }

    @Test
    public void j05MonstersWakeMoveAndAttack() throws Exception {
        Emu.newGame();
        Emu.at(7, 3, 0);
        Unit rat = unitAt(10, 3);
        int cell = rat.tileIndex, hp = Player.playerStats.hp;
        Emu.move(UP);
        turnEnds();
        assertNotEquals("the rat saw the player and moved", cell, rat.tileIndex);
        boolean fought = false;
        for (int i = 0; i < 10 && Player.playerStats.hp == hp; i++) {
            Emu.pause(5);
            // Pause item 5 ends the turn. The test waits while screen state 5 lasts and counts a
            // fight whenever state 4 follows it.
            for (int j = 0; j < 400 && GameController.screenState == 5; j++) {
                Emu.frames(1);
            }
            fought |= GameController.screenState == 4;
            turnEnds();
        }
        assertTrue("the rat attacked", fought && Player.playerStats.hp < hp);
        assertEquals("the player's turn again", 3, GameController.screenState);
    }

    @Test
    public void j06FightsKillsAndDeath() throws Exception {
        Emu.newGame();
        // Facing 64 from (9, 5) points at cell (9, 4). The test fires only when the rat has come
        // to that cell and passes the turn otherwise, for at most 60 rounds.
        Emu.at(9, 5, 64);
        Unit rat = unitAt(10, 3);
        int xp = Player.experience, hp = Player.playerStats.hp, ratHp = rat.task.stats.hp;
        for (int i = 0; i < 60 && rat.task.stats.hp > 0; i++) {
            if (unitAt(9, 4) == rat) {
                Emu.move(FIRE);
            } else {
                Emu.pause(5);
            }
            turnEnds();
        }
        assertTrue(rat.task.stats.hp <= 0 && rat.task.stats.hp < ratHp);
        assertNotSame("the dead rat leaves its cell", rat, unitAt(9, 4));
        assertTrue("experience for the kill", Player.experience > xp);
        assertTrue("the rat hurt the player", Player.playerStats.hp < hp);
        Emu.at(7, 3, 0);
        hp = Player.playerStats.hp;
        Emu.move(UP);
        turnEnds();
        // With 1 hp left, the next hit from the rat kills the player, which opens the death menu.
        Player.playerStats.hp = 1;
        for (int i = 0; i < 10 && !MenuView.active; i++) {
            Emu.pause(5);
            menu();
        }
        assertEquals("death offers the checkpoint", 21, MenuView.screenId);
        Emu.choose(3);
        assertEquals(22, MenuView.screenId);
        Emu.choose(2);
        assertFalse(MenuView.active);
        // hp was read right after Emu.at, which sets the checkpoint, so restarting from it must
        // restore that value and the saved position.
        assertEquals("as at the checkpoint", hp, Player.playerStats.hp);
        assertEquals(Game.savedX, GameController.posX);
    }

    @Test
    public void j07InventoryAndStatus() throws Exception {
        Emu.newGame();
        Emu.at(3, 4, 0);
        Emu.move(UP);
        Emu.pause(1);
        assertEquals(500, MenuView.screenId);
        Emu.choose(5);
        assertEquals(503, MenuView.screenId);
        Emu.choose(3);
        assertEquals(505, MenuView.screenId);
        Emu.choose(2);
        assertEquals("refused at full health", 506, MenuView.screenId);
        Player.playerStats.hp = 50;
        MenuView.switchTo(503);
        Emu.choose(3);
        Emu.choose(2);
        // One potion adds 25 to 50 hp; the count drops to 0 because only the one picked up at (3,
        // 4) was held.
        assertEquals(75, Player.playerStats.hp);
        assertEquals(0, Player.itemCounts[0]);
        MenuView.switchTo(501);
        // Bit 0x800 of an item's style marks the weapon in hand; key 35 ('#') on it opens its
        // details.
        assertEquals("the weapon in hand is marked", 0x800, MenuView.items[3].style & 0x800);
        MenuView.selectedIndex = 3;
        Emu.key(35);
        assertEquals("details", 400, MenuView.screenId);
        assertTrue(Emu.text(), Emu.text().length() > 30);
        for (int s : new int[] { 502, 504, 101, 112 }) {
            MenuView.switchTo(s);
            assertTrue(s + ": " + Emu.text(), Emu.text().length() > 12);
        }
    }

    @Test
    public void j08ShopBuys() throws Exception {
        Emu.newGame();
        Emu.at(2, 7, 0);
        Emu.move(UP);
        int gold = Player.gold, potions = Player.itemCounts[0];
        Emu.at(8, 6, 0);
        Emu.move(UP);
        assertEquals(307, MenuView.screenId);
        Emu.choose(5);
        assertEquals(306, MenuView.screenId);
        Emu.choose(3);
        assertEquals(309, MenuView.screenId);
        // Offers two gold above the listed price of the item being bought; the assertion below
        // checks that the whole offer is paid.
        Emu.offer(App.shortsTable8[MenuScreens.pendingIndex] + 2);
        Emu.choose(6);
        assertEquals("bought", 311, MenuView.screenId);
        assertEquals("the offer is paid", gold - App.shortsTable8[MenuScreens.pendingIndex] - 2, Player.gold);
        assertEquals(potions + 1, Player.itemCounts[0]);
        Emu.choose(2);
        assertEquals(306, MenuView.screenId);
        Player.gold = 100;
        MenuView.switchTo(303);
        int i = 0;
        // Finds the item with align 3, which is then bought at its listed price of
        // shortsTable8[3].
        while (MenuView.items[i].align != 3) {
            i++;
        }
        Emu.choose(i);
        Emu.offer(App.shortsTable8[3]);
        Emu.choose(6);
        assertEquals(311, MenuView.screenId);
        assertTrue("the ammunition's weapon comes with it", (Player.ownedUnits & 1 << 9) != 0);
    }

    @Test
    public void j09SaveAndLoad() throws Exception {
        Emu.newGame();
        int startX = GameController.posX;
        Emu.move(UP);
        Emu.pause(3);
        // One frame lets the save chosen from the pause menu run before the check.
        Emu.frames(1);
        assertTrue(GameWorld.hasCompleteSave());
        Game.startLevel(2, false);
        Emu.pause(4);
        assertEquals(114, MenuView.screenId);
        Emu.choose(2);
        Emu.frames(1);
        assertEquals("loaded", 1, GameController.levelIndex);
        assertEquals(3, cellX());
        assertEquals(Renderer.ceilColor, Renderer.colorBufferA[0]);
        GameController.pickX = startX;
        GameController.pickY = GameController.posY;
        GameController.pickZ = GameController.angle;
        // Applying the state at the picked point moves control to a unit at the start cell while
        // the body stays in cell 3; saving and loading below must return control to the body.
        Player.applyState(true, false, false);
        assertEquals("a remote unit at the start, the body waits", 2, cellX());
        Emu.pause(3);
        Emu.frames(1);
        Emu.pause(4);
        Emu.choose(2);
        Emu.frames(1);
        assertFalse(Player.dungeonMode);
        assertEquals("loaded back into the body", 3, cellX());
        Emu.move(UP);
        Game.leave(true);
        assertTrue(Emu.text(), Emu.text().startsWith("Continue="));
        Emu.choose(0);
        Emu.frames(1);
        assertEquals(1, Game.sessionState);
        assertEquals(3, cellX());
    }

    @Test
    public void j10EndOfTheGame() throws Exception {
        Emu.newGame();
        Game.startLevel(7, false);
        Emu.at(10, 8, 0);
        Emu.move(UP);
        menu();
        assertEquals(1, MenuView.screenId);
        Emu.choose(MenuView.itemCount - 1);
        assertEquals("statistics", 18, MenuView.screenId);
        Emu.choose(MenuView.itemCount - 1);
        assertEquals("score and rank", 19, MenuView.screenId);
        assertTrue(Emu.text(), Emu.text().indexOf("Rank=") > 0);
        Emu.choose(0);
        // Leaving the score screen sets flow state 14 and ends the session (sessionState 0).
        assertEquals(14, Game.flowState);
        assertEquals(0, Game.sessionState);
    }

    @Test
    public void j11MoreGamesPagesAndLink() {
        Game.leave(true);
        Emu.choose(3);
        Emu.choose(8);
        assertEquals(14, Game.flowState);
        int[] page = Emu.paint();
        Emu.key(RIGHT);
        int[] next = Emu.paint();
        assertFalse("the next page", Arrays.equals(page, next));
        // The first soft key only shows the link's prompt; the second makes the platform request,
        // which Emu records.
        Emu.key(-6);
        assertFalse("the link's prompt", Arrays.equals(next, Emu.paint()));
        assertEquals(null, Emu.request);
        Emu.key(-6);
        assertEquals("http://localhost/games", Emu.request);
        assertNotEquals(14, Game.flowState);
    }

    @Test
    public void j12SoundTracksThroughMmapi() throws Exception {
        MenuView.switchTo(17);
        // Sound starts off for the test: item 2 of the options screen toggles it, so it is pressed
        // first only if sound is on.
        if (Sound.enabled) {
            Emu.choose(2);
        }
        assertTrue(TestAudio.playing.isEmpty());
        Emu.choose(2);
        assertFalse(TestAudio.open.isEmpty());
        assertEquals("the front end's track", 1, TestAudio.playing.size());
        Object front = TestAudio.playing.iterator().next();
        Emu.newGame();
        assertEquals(1, TestAudio.playing.size());
        assertNotEquals("the game's track", front, TestAudio.playing.iterator().next());
        Emu.pause(7);
        assertEquals(102, MenuView.screenId);
        Emu.choose(2);
        assertFalse(Sound.enabled);
        assertTrue(TestAudio.playing.isEmpty());
        // Turning sound off from the pause menu must stop and close every player that TestAudio
        // saw opened.
        assertTrue("released", TestAudio.open.isEmpty());
    }

    @Test
    public void j13DebugMenu() throws Exception {
        Emu.newGame();
        Emu.pause(9);
        assertEquals(200, MenuView.screenId);
        Emu.choose(1);
        assertEquals(203, MenuView.screenId);
        // Besides a header item, the stats screen must list exactly 14 items of the form
        // label=number or label=number/number.
        assertTrue(Emu.text(), Emu.text().matches("[^=]*=\\|([^=|]+=-?\\d+(/\\d+)?\\|){14}"));
        Emu.choose(0);
        int gold = Player.gold;
        Emu.choose(4);
        assertEquals(gold + 1000, Player.gold);
        // 2047 is the eleven low bits set, so every unit flag 0 to 10 becomes owned.
        assertEquals(2047, Player.ownedUnits);
        boolean floor = Renderer.disableFloor;
        Emu.choose(13);
        assertEquals(!floor, Renderer.disableFloor);
        // Choosing the floor toggle a second time restores it for later tests.
        Emu.choose(13);
        Emu.choose(2);
        assertEquals(201, MenuView.screenId);
        assertEquals("back and seven levels", 8, MenuView.itemCount);
        Emu.choose(3);
        assertEquals(3, GameController.levelIndex);
    }

    @Test
    public void j14QuitSavesAndEnds() throws Exception {
        Emu.newGame();
        Emu.move(UP);
        Emu.pause(10);
        assertEquals(108, MenuView.screenId);
        Emu.choose(2);
        Emu.frames(1);
        assertTrue("saved", GameWorld.hasCompleteSave());
        // Emu sets destroyed when the MIDlet ends, and the game loop must stop running; the flag
        // is reset so the second quit below can be detected.
        assertTrue("ended", Emu.destroyed && !GameCanvas.running);
        Emu.destroyed = false;
        Game.leave(true);
        boolean on = Game.vibrationEnabled;
        Game.vibrationEnabled = !on;
        Emu.choose(5);
        assertEquals(13, MenuView.screenId);
        // On the quit screen the next-to-last item quits, while the last item returns to the main
        // menu, as j02 shows.
        Emu.choose(MenuView.itemCount - 2);
        assertTrue(Emu.destroyed);
        Game.vibrationEnabled = on;
        GameWorld.loadConfig();
        assertEquals("what the game keeps is saved", !on, Game.vibrationEnabled);
    }

    @Test
    public void j15NewGameOverASaveAsksInLinesThatFit() throws Exception {
        Emu.newGame();
        Emu.pause(3);
        Emu.frames(1);
        Game.leave(true);
        Emu.choose(1);
        assertEquals(14, MenuView.screenId);
        String[] lines = Emu.text().split("[=|]");
        assertTrue(Emu.text(), lines.length > 3);
        for (int i = 0; i < lines.length; i++) {
            // Splitting on '=' and '|' yields every label and value line of the prompt, and each
            // one must fit the screen width in the game font.
            assertTrue(lines[i], Game.font.stringWidth(lines[i]) <= GameCanvas.width);
        }
        Emu.choose(MenuView.itemCount - 1);
        assertEquals("No", 3, MenuView.screenId);
        Emu.choose(1);
        Emu.choose(MenuView.itemCount - 2);
        assertEquals("Yes", 16, MenuView.screenId);
    }
}
