/*
 * Checks game rules against the running program: damage and hit rolls, the bounds Player.transact
 * keeps, level-ups, the shop's refusals, a rejected config record, the resource index tables and
 * text arguments. The code under test reads shared static fields, so tests either reset with
 * Emu.newGame or set those fields right before each call. Random outcomes are sampled many times
 * and checked by spread or by count within a tolerance.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.InputStream;
import java.util.TreeSet;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules, branches and error paths the jobs rest on. */
public class RulesTest {
    @BeforeClass
    public static void start() throws Exception {
        // Started once for the whole class, so every test works on the same static game state.
        Emu.start();
    }

    /**
     * Builds a combatant of the given kind; on a target the accuracy field is read as armour, as
     * the damage test shows.
     */
    static Stats fighter(int kind, int accuracy) {
        Stats s = new Stats(100, accuracy, 10, 10);
        s.kind = kind;
        return s;
    }

    @Test
    public void damageRollsFromMinToMaxCritsDoubleTheMaxArmourAbsorbs() {
        // Pinned so the rolls depend only on the two fighters.
        GameWorld.gameMode = 1;
        Player.armourPoints = 0;
        int min = Achievements.unitParams[10], max = Achievements.unitParams[11];
        Stats sword = fighter(1, 10), target = fighter(11, 0);
        TreeSet seen = new TreeSet();
        for (int i = 0; i < 300; i++) {
            // Reset before every roll, since computeDamage reads it; the value 2 below asks for a
            // critical hit.
            Achievements.attackFlags = 1;
            seen.add(Integer.valueOf(Stats.computeDamage(sword, target, false, 0)));
        }
        // The rolls must take exactly max - min distinct values with min the smallest: with min 5
        // and max 9 that is four values from 5.
        assertEquals("rolls " + seen, max - min, seen.size());
        assertEquals(Integer.valueOf(min), seen.first());
        Achievements.attackFlags = 2;
        assertEquals("a critical hit", 2 * max, Stats.computeDamage(sword, target, false, 0));
        target.accuracy = 60;
        Achievements.attackFlags = 2;
        // Armour 60 gives (60 - 20) / 4 = 10, multiplied by getUnitCost(1) and then shifted right
        // by 8; a cost of 256 absorbs 10.
        int absorbed = (60 - 20) / 4 * Achievements.getUnitCost(1) >> 8;
        assertEquals(2 * max - absorbed, Stats.computeDamage(sword, target, false, 0));
    }

    @Test
    public void hitsFollowTheWeaponsHitChanceAndMeleeMissesOutOfReach() {
        GameWorld.gameMode = 1;
        Stats sword = fighter(1, 12), target = fighter(11, 12);
        int hits = 0;
        for (int i = 0; i < 2000; i++) {
            Achievements.attackFlags = 0;
            Stats.computeEffect(sword, target, true, Achievements.rangeSteps[0], 0);
            // Bit 0 of attackFlags marks a hit.
            hits += Achievements.attackFlags & 1;
        }
        // unitParams[14] is a percentage: 70 expects 1400 hits of 2000, give or take 100.
        assertEquals(Achievements.unitParams[14] * 20, hits, 100);
        Achievements.attackFlags = 0;
        Stats.computeEffect(sword, target, true, Achievements.rangeSteps[3], 0);
        // At rangeSteps[3] bit 0x200 is set and bits 0 and 1 are clear, with no splash damage.
        assertEquals(0x200, Achievements.attackFlags & 0x203);
        assertEquals(0, Achievements.splashDamage);
    }

    @Test
    public void transactKeepsCountsAndGoldInBounds() {
        Player.itemCounts[0] = 97;
        // Counts stop at 99: 97 + 5 is clamped to 99 and still succeeds, but adding to a full
        // count fails.
        assertTrue(Player.transact(0, 0, 5, false));
        assertEquals(99, Player.itemCounts[0]);
        assertFalse("full", Player.transact(0, 0, 1, false));
        Player.equipCounts[2] = 99;
        assertFalse(Player.transact(3, 2, 20, false));
        Player.gold = 99990;
        // Kind 4 is gold, capped at 99999; 99990 + 50 is clamped, and any further gain or a
        // payment below zero is refused, leaving gold unchanged.
        assertTrue(Player.transact(4, 0, 50, false));
        assertEquals(99999, Player.gold);
        assertFalse(Player.transact(4, 0, 1, false));
        Player.gold = 5;
        assertFalse("no debt", Player.transact(4, 0, -10, false));
        assertEquals(5, Player.gold);
    }

    @Test
    public void experienceRaisesLevelsAtTheirCosts() throws Exception {
        Emu.newGame();
        int level = Player.level, hp = Player.playerStats.maxHp;
        Player.playerStats.hp = 1;
        // Brings experience to one point below the next level's cost, so only the following point
        // levels up, raises maxHp and refills hp.
        Player.addExperience(Player.costFor(level) - Player.experience - 1);
        assertEquals(level, Player.level);
        Player.addExperience(1);
        assertEquals(level + 1, Player.level);
        assertTrue(Player.playerStats.maxHp > hp);
        assertEquals(Player.playerStats.maxHp, Player.playerStats.hp);
        Player.addExperience(1 << 24);
        assertEquals(Player.levelCap, Player.level);
    }

    @Test
    public void shopRefusesWithoutGoldAZeroOrLowOfferAndWhenFull() throws Exception {
        Emu.newGame();
        // Walks into a shop and picks entries up to the offer screen 309; choose(6) submits an
        // offer and choose(2) returns to 309.
        Emu.at(8, 6, 0);
        Emu.move(-1);
        Emu.choose(5);
        Emu.choose(3);
        assertEquals(309, MenuView.screenId);
        int price = App.shortsTable8[MenuScreens.pendingIndex];
        Player.gold = price - 1;
        Emu.offer(price);
        Emu.choose(6);
        assertEquals("not enough gold", 310, MenuView.screenId);
        Emu.choose(2);
        assertEquals(309, MenuView.screenId);
        Player.gold = 50;
        Emu.offer(0);
        Emu.choose(6);
        assertEquals("offer 0", 312, MenuView.screenId);
        Emu.choose(2);
        Emu.offer(price - 1);
        Emu.choose(6);
        assertEquals("below the price", 312, MenuView.screenId);
        Emu.choose(2);
        Player.itemCounts[0] = 99;
        Emu.offer(price);
        Emu.choose(6);
        assertEquals("full", 313, MenuView.screenId);
        // None of the refusals spent gold or added items.
        assertEquals(50, Player.gold);
        assertEquals(99, Player.itemCounts[0]);
    }

    @Test
    public void aBadConfigRecordDeletesTheSaves() throws Exception {
        Emu.newGame();
        Emu.pause(3);
        // One frame after the pause a complete save exists.
        Emu.frames(1);
        assertTrue(GameWorld.hasCompleteSave());
        // A config record that loadConfig rejects; it then deletes the saves, the SDFPLAYER record
        // included.
        Console.saveData("SDCONFIG", new byte[] { 0, 0, 0, 1 });
        GameWorld.loadConfig();
        assertFalse(GameWorld.hasCompleteSave());
        assertFalse(Console.hasRecord("SDFPLAYER"));
    }

    @Test
    public void indexTablesSpanTheirDataFiles() throws Exception {
        for (String base : new String[] { "images", "maps", "shapes", "wtexels", "stexels" }) {
            // Each table is triples of file number, offset and length.
            int[] t = ResourceReader.loadTable("/" + base + ".idx");
            for (int i = 0; i < t.length; i += 3) {
                String at = base + t[i] + ".bin entry " + i / 3;
                assertTrue(at, t[i + 2] >= 0);
                // Entries in the same file must abut (offset 100 and length 20 put the next at
                // 120); a file's last entry must end at the file's size.
                if (i + 3 < t.length && t[i + 3] == t[i]) {
                    assertEquals(at, t[i + 1] + t[i + 2], t[i + 4]);
                } else {
                    InputStream in = RulesTest.class.getResourceAsStream("/" + base + t[i] + ".bin");
                    assertEquals(at, in.available(), t[i + 1] + t[i + 2]);
                }
            }
        }
    }

    @Test
    public void textsTakeArgumentsByPosition() {
        StringBuffer sb = new StringBuffer();
        Game.clearArgs();
        // Arguments fill the text by position in the order pushed.
        Game.pushArg(new StringBuffer("Arrows"));
        Game.pushInt(20);
        Game.getText((short) 3, (short) 264, sb);
        assertEquals("Arrows x20", sb.toString());
        sb.setLength(0);
        Game.clearArgs();
        Game.pushInt(75);
        Game.getText((short) 0, (short) 110, sb);
        assertTrue(sb.toString(), sb.toString().startsWith("Speed: 75%"));
        sb.setLength(0);
        Game.getText((short) 3, (short) 296, sb);
        assertEquals("", sb.toString());
    }
}
