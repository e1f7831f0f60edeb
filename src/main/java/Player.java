import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

public final class Player {
    /** Current stats (base + effects); kind = weapon (unitParams row). */
    public static Stats playerStats = new Stats();
    /** Stats without effects. */
    public static Stats baseStats = new Stats();
    public static int level;
    public static int levelCap;
    public static int experience;
    private static int manaPoints;
    /** Items 0-9 usable, 10-14 key items (max 99). */
    public static byte[] itemCounts = new byte[15];
    /** Ammunition per kind (unitParams[k*10+5]), max 99. */
    public static byte[] equipCounts = new byte[7];
    /** Weapons (11 bits), bought in the shop, first found. */
    public static int ownedUnits;
    public static int purchasedUnits;
    public static int unlockedMask;
    /** Spells (bit 0 = none), the running one. */
    public static int ownedSpells;
    public static int activeSpell;
    public static int classId;
    public static int upgradeLevel;
    /** Armour points left (absorbs damage while > 0). */
    public static int armourPoints;
    public static int gold;
    public static int wood;
    public static int stone;
    public static int food;
    public static int iron;
    public static int score;
    public static boolean canSave;
    /** Turns left per effect ([15] hits left, [17] haste half-turns). */
    public static int[] statusCounts = new int[18];
    private static int[] statusAmounts = new int[16];
    /** Stat changed by an effect: 1 power, 2 accuracy, 3 speed. */
    private static final byte[] EFFECT_STAT = {1, 2, 0, 0, 0, 3, 0, 0, 0, 1, 3, 0, 0, 2, 0, 0};
    /** Effect of each spell, mana cost = 4 + 2 * spell. */
    private static final byte[] SPELL_EFFECT = {-1, 15, 2, 3, 4, 0, 1, 6, 5};
    private static int[] statAdd = new int[4];
    /** Last effect applied (8: the view darkens, Renderer). */
    public static int state;
    /** [2] best hit, [3] damage dealt, [5] bodies gibbed. */
    public static int[] combatCounters = new int[8];
    /** Statistics: 0 items used, 1 spells cast, 2 effects suffered, 3 pickups, 4 purchases, 5 levels cleared, 6 deaths, 7 level-ups. */
    public static int[] killCounts = new int[8];
    /** shots << 16 | hits. */
    public static int accuracy;
    public static int hitCount;
    public static int battleCount;
    public static int winCount;
    public static int lossCount;
    public static int fleeCount;
    public static int comboCount;
    public static int maxCombo;
    public static int totalSteps;
    public static int totalTurns;
    public static int sessionSteps;
    public static int sessionTime;
    public static int sessionStart;
    private static int lastX;
    private static int lastY;
    /** Levels: unlocked, all monsters killed, visited but not cleared. */
    public static int unlockFlags;
    public static int doneMask;
    public static int missedMask;
    public static int[] progress = new int[2];
    public static int[] collection = new int[2];
    /** Monsters of the level: killed, total (countMonsters). */
    public static int[] monsterCounts = new int[2];
    public static int questCount;
    public static short[] questIds = new short[16];
    private static byte[] questFlags = new byte[16];
    private static int hintMask;
    public static boolean introShown;
    public static boolean cheated;
    public static boolean isDemo;
    public static boolean fullAccess;
    public static boolean uiLocked;
    /** World-record values (GameWorld.writeWorld). */
    public static int lives;
    public static int lifeTime;
    public static int rank;
    public static byte mood;
    public static byte tier;
    public static short[] inventory = new short[8];
    /** Controlling the remote unit; the body stays at GameController.pickX/Y/Z. */
    public static boolean dungeonMode;
    public static int pendingCount;
    public static Unit pendingTarget;
    public static Unit activeList;
    public static Unit playerUnit;
    /** Weapon view: drawn, mirrored, lowered, alternate pose. */
    public static int enabled;
    public static boolean toggled;
    public static boolean pathBlocked;
    public static boolean zoneIndex;
    /** 1 while the player's attack has not hit yet (A sets 0 on a hit), -1 idle. */
    public static int pendingPlay;
    public static int cursorPos;
    public static int lastPos;
    public static boolean needRedraw;
    public static boolean hidden;
    private static boolean modeHidden;
    public static boolean inactive;
    public static boolean locked;
    public static int currentIndex;
    public static int baseIndex;
    /** Debug: 6 no damage, 8 monsters do not see the player, 9 items are not used up. */
    public static boolean debugOption6;
    public static boolean debugOption8;
    public static boolean debugOption9;
    /** Player state at the last level start (checkpoint). */
    private static byte[] checkpoint;

    // ---- stats, level, experience ----

    /** Experience needed to pass level l. */
    public static final int costFor(int l) {
        // l = 1 needs 100, l = 2 needs 250, l = 3 needs 450.
        return 25 * l * (l + 3);
    }

    /** Base stats for the current level. */
    private static final void levelStats() {
        baseStats.setMaxHp(90 + 10 * level);
        baseStats.setPower(10 + 2 * level);
        baseStats.setAccuracy(10 + level);
        baseStats.setSpeed(10 + level);
    }

    /** Grants experience and raises the level while it is reached. */
    public static final void addExperience(int xp) {
        experience += xp;
        // One grant can raise several levels, never past levelCap.
        while (level < levelCap && experience >= costFor(level)) {
            addLevels(1);
        }
    }

    public static final void addLevels(int n) {
        if (n <= 0)
            return;
        level += n;
        if (level > levelCap)
            level = levelCap;
        // Experience is raised to at least what the level reached needs, e.g. level 3 gets 250, so
        // addExperience stays consistent with the level.
        if (experience < costFor(level - 1))
            experience = costFor(level - 1);
        levelStats();
        refreshStatus();
        // Hp and mana are refilled after refreshStatus has set the new maximum.
        playerStats.setHp(playerStats.maxHp);
        manaPoints = maxMana();
        killCounts[7] += n;
        GameController.clearBuffer();
        GameController.appendNumber(level);
        Alerts.alert((short) 122);
    }

    public static final int mana() {
        return manaPoints;
    }

    public static final int maxMana() {
        return 10 + 5 * level;
    }

    // ---- inventory ----

    /** Adds n of kind (0 item, 1 weapon, 2 spell, 3 ammo, 4 gold, 5 service, 7 upgrade, 9 class); false = not taken. */
    public static final boolean transact(int kind, int id, int n, boolean equip) {
        switch (kind) {
            case 0:
                return addCount(itemCounts, id, n);
            case 1:
                ownedUnits |= 1 << id;
                if (equip)
                    equipWeapon(id, false);
                return true;
            case 2:
                ownedSpells |= 1 << id;
                return true;
            case 3:
                return addCount(equipCounts, id, n);
            case 4:
                // Gold is refused when adding at the cap or paying more than is held; it stays at
                // 99999 or below.
                if (n > 0 && gold >= 99999 || gold + n < 0)
                    return false;
                gold = Math.min(gold + n, 99999);
                return true;
            case 5:
                if (id == 0)
                    manaPoints = maxMana();
                else if (id == 1)
                    armourPoints = findSlotValue(classId, 1);
                else
                    playerStats.setHp(playerStats.maxHp);
                return true;
            case 7:
                upgradeLevel = id;
                Achievements.loadUnitParams(currentUpgrade());
                return true;
            case 9:
                classId = id;
                armourPoints = findSlotValue(id, 1);
                return true;
        }
        return false;
    }

    private static final boolean addCount(byte[] counts, int id, int n) {
        int count = counts[id];
        // Only adding at 99 is refused. Other results are clamped to 0..99, e.g. 98 + 5 gives 99
        // and true, and removing below 0 gives 0 and true.
        if (n > 0 && count >= 99)
            return false;
        count += n;
        counts[id] = (byte) (count > 99 ? 99 : count < 0 ? 0 : count);
        return true;
    }

    /** Debug: gives without conditions. */
    public static final void give(int kind, int id, int n) {
        transact(kind, id, n, false);
    }

    /** Shop: pays (kind 4, n < 0) or hands over goods. */
    public static final void grant(int kind, int id, int n, boolean equip) {
        if (kind == 4 && n < 0)
            killCounts[4]++;
        transact(kind, id, n, equip);
    }

    /** Quest log: low 15 bits = quest text id (Game.textBank), sign = done. */
    public static final void grant(short code) {
        // The short's sign bit marks the quest done; the low 15 bits are the id.
        short id = (short) (code & 0x7FFF);
        int i = 0;
        while (i < questCount && questIds[i] != id)
            i++;
        if (i == questCount) {
            // With the log full (16), a new quest is dropped without an alert.
            if (questCount == questIds.length)
                return;
            questIds[questCount++] = id;
            // i equals the old questCount here; flag 2 marks the quest new.
            questFlags[i] = 2;
        }
        // The done bit can also be set on a quest already logged.
        if (code < 0)
            questFlags[i] |= 1;
        Alerts.alert((short) 124);
    }

    public static final boolean isFinished(int i) {
        return (questFlags[i] & 1) != 0;
    }

    /** True once for a quest added since the log was last shown. */
    public static final boolean isNew(int i) {
        boolean wasNew = (questFlags[i] & 2) != 0;
        questFlags[i] &= ~2;
        return wasNew;
    }

    /** Health pickup of amount hp; false at full health. */
    public static final boolean pickUpHealth(int amount) {
        if (playerStats.hp >= playerStats.maxHp)
            return false;
        playerStats.setHp(playerStats.hp + amount);
        return true;
    }

    public static final void dropItem(int id) {
        addCount(itemCounts, id, -1);
    }

    /** Uses item id; false = refused (MenuScreens 506-509). */
    public static final boolean useItem(short id) {
        if (itemCounts[id] <= 0)
            return false;
        int hp = playerStats.hp;
        switch (id) {
            case 0:
            case 1:
                if (hp >= playerStats.maxHp)
                    return false;
                // Item 0 heals a quarter of max, e.g. 30 of 120; item 1 heals fully.
                playerStats.setHp(id == 0 ? hp + (playerStats.maxHp >> 2) : playerStats.maxHp);
                break;
            case 2:
                if (manaPoints >= maxMana())
                    return false;
                manaPoints = maxMana();
                break;
            case 3:
                if (!startEffect(3, 0, 10))
                    return false;
                break;
            case 4:
            case 5:
                if (!startEffect(id - 4, 5, 10))
                    return false;
                break;
            case 6: {
                boolean cured = false;
                // Cures effects 8..13; refused if none of them runs.
                for (int e = 8; e < 14; e++) {
                    if (statusCounts[e] > 0) {
                        endEffect(e);
                        cured = true;
                    }
                }
                if (!cured)
                    return false;
                break;
            }
            case 7:
                if (!startEffect(2, 0, 10))
                    return false;
                break;
            case 8:
                if (!startEffect(6, 0, 10))
                    return false;
                break;
            case 9:
                if (!startEffect(4, 5, 10))
                    return false;
                break;
            case 10:
                // Refused when the armour is already whole.
                if (findSlotValue(classId, 1) <= armourPoints)
                    return false;
                armourPoints = findSlotValue(classId, 1);
                break;
            case 11:
                if (dungeonMode)
                    return false;
                GameWorld.markRegionVisible(0, 0, 32, 32);
                break;
            default:
                return false;
        }
        // Only a use that succeeds takes the item.
        if (!debugOption9)
            itemCounts[id]--;
        killCounts[0]++;
        refreshStatus();
        return true;
    }

    /** Upgrade id's weapon-0 values: 0 damage, 1 damage spread (unitParamsBase row). */
    public static final int itemValue(int id, int field) {
        return Achievements.unitParamsBase[id * 10 + field];
    }

    /** Armour of class slot: 0 defence, 1 points when whole. */
    public static final int findSlotValue(int slot, int field) {
        // E.g. class 2: defence 6, 40 armour points.
        return field == 0 ? 2 + 2 * slot : 20 + 10 * slot;
    }

    /** Armour kind worn (2 is weak against fire). */
    public static final int getSlotIndex() {
        return classId;
    }

    /** The weapon-0 tier in use (the last level uses the best). */
    public static final int currentUpgrade() {
        return GameController.levelIndex == 7 ? 6 : upgradeLevel;
    }

    /** Armour points change by n (negative when hits were absorbed). */
    public static final void changeArmour(int n) {
        armourPoints += n;
        if (armourPoints < 0)
            armourPoints = 0;
    }

    // ---- weapons and spells ----

    /** A weapon found for the first time. */
    public static final void unlock(int u) {
        unlockedMask |= 1 << u;
        if (u == 4)
            zoneIndex = true;
    }

    /** Takes weapon u in hand; show = tell the player. */
    public static final void equipWeapon(int u, boolean show) {
        if ((ownedUnits & 1 << u) == 0)
            return;
        // kind is set the same on both stats, since refreshStatus does not copy it.
        playerStats.kind = baseStats.kind = currentIndex = u;
        toggled = false;
        pathBlocked = true;
        if (show)
            Alerts.alert((short) 125);
        needRedraw = true;
    }

    public static final void selectUnit(int u) {
        equipWeapon(u, true);
    }

    /** Weapon after a load: u if owned, else the first owned. */
    public static final int resolveIndex(int u) {
        if ((ownedUnits & 1 << u) == 0) {
            // Falls back to the lowest owned of 0..9; with none of them owned, u ends as 10.
            u = 0;
            while (u < 10 && (ownedUnits & 1 << u) == 0)
                u++;
        }
        equipWeapon(u, false);
        return u;
    }

    /** Casts spell s (0 ends the running one). */
    public static final void selectSpell(short s) {
        // The running spell always ends first, so s = 0 only ends it and casting it again restarts
        // it.
        if (activeSpell != 0)
            endEffect(SPELL_EFFECT[activeSpell]);
        activeSpell = 0;
        if (s == 0 || (ownedSpells & 1 << s) == 0)
            return;
        // E.g. spell 3 costs 10.
        int cost = 4 + 2 * s;
        if (manaPoints < cost) {
            Alerts.alert((short) 126);
            return;
        }
        manaPoints -= cost;
        activeSpell = s;
        int e = SPELL_EFFECT[s];
        // Cleared so that startEffect does not refuse the effect as already running.
        statusCounts[e] = 0;
        startEffect(e, e == 4 ? 3 : 5, e == 15 ? 3 : 10);
        refreshStatus();
        killCounts[1]++;
    }

    // ---- status effects ----

    /** Starts effect e (amount, turns); false if it runs already or a harmful one is resisted. */
    public static final boolean startEffect(int e, int amount, int turns) {
        // Only effects with a negative amount can be resisted; a higher level makes that likelier.
        if (statusCounts[e] > 0 || amount < 0 && App.randomByte() < level << 2)
            return false;
        statusAmounts[e] = amount;
        statusCounts[e] = turns;
        state = e;
        if (e >= 8 && e < 15)
            killCounts[2]++;
        return true;
    }

    /** Recomputes the current stats from the base stats and the effects. */
    public static final void refreshStatus() {
        int[] add = statAdd;
        // add[0] collects the effects with no stat and is not used.
        add[0] = add[1] = add[2] = add[3] = 0;
        for (int e = 0; e < 16; e++) {
            if (statusCounts[e] > 0)
                add[EFFECT_STAT[e]] += statusAmounts[e];
        }
        playerStats.setMaxHp(baseStats.maxHp);
        // Passes hp through setHp again against the new maximum.
        playerStats.setHp(playerStats.hp);
        playerStats.setPower(baseStats.power + add[1]);
        playerStats.setAccuracy(baseStats.accuracy + add[2]);
        playerStats.setSpeed(baseStats.speed + add[3]);
        // state goes back to 0 once its effect has run out.
        if (statusCounts[state] <= 0)
            state = 0;
        hidden = modeHidden || debugOption8 || statusCounts[6] > 0;
        needRedraw = true;
    }

    /** Ends effect e. */
    public static final void endEffect(int e) {
        // The light is lowered by 10 only if effect 11 was running, so ending it twice does not
        // lower it twice.
        if (e == 11 && statusCounts[11] > 0)
            Renderer.maxLightLevel -= 10;
        statusCounts[e] = 0;
        statusAmounts[e] = 0;
        refreshStatus();
    }

    /** Spell s has run out. */
    public static final void expireStatus(int s) {
        if (activeSpell != s)
            return;
        activeSpell = 0;
        refreshStatus();
        Alerts.alert((short) 123);
    }

    // ---- damage and targets ----

    /** The player takes dmg from src (null = splash); at 0 hp the checkpoint screen opens. */
    public static final void applyDamage(int dmg, Unit src) {
        // A player already at 0 hp takes nothing, so the death below runs once.
        if (debugOption6 || playerStats.hp == 0)
            return;
        playerStats.setHp(playerStats.hp - dmg);
        GameController.clearBuffer();
        GameController.appendNumber(dmg);
        Alerts.alert((short) 127);
        if (playerStats.hp == 0) {
            lossCount++;
            killCounts[6]++;
            // Effects 0..15 end; counts 16 and 17 are kept.
            for (int e = 0; e < 16; e++)
                statusCounts[e] = 0;
            activeSpell = 0;
            inactive = true;
            MenuView.switchTo(21);
        }
    }

    /** Direction of (sx,sy) seen from (px,py) facing angle: 1 front, 2 right, 3 behind, 4 left; 0 same place. */
    public static final int directionOf(int px, int py, int angle, int sx, int sy) {
        int dx = sx - px;
        int dy = sy - py;
        if (dx == 0 && dy == 0)
            return 0;
        int cos = Renderer.sineTable[angle + 64 & 255];
        int sin = Renderer.sineTable[angle & 255];
        // Offsets turned into the facing's frame. Ties between the axes count as front or behind.
        int forward = (dx * cos + dy * sin) >> 8;
        int right = (dx * sin - dy * cos) >> 8;
        if ((forward < 0 ? -forward : forward) >= (right < 0 ? -right : right))
            return forward >= 0 ? 1 : 3;
        return right >= 0 ? 2 : 4;
    }

    /** Squared distance from the player to u (used as attack range). */
    public static final int distanceSquared(Unit u) {
        return u.distanceTo(GameController.targetX, GameController.targetY);
    }

    /** u attacks the player (hurt = it hit). */
    public static final void setTarget(Unit u, boolean hurt) {
        playerUnit = u;
        lastPos = cursorPos;
        cursorPos = u != null ? u.getIndex() : -1;
        needRedraw |= hurt;
    }

    /** A fight starts; a player attack on a monster counts as a shot until it hits. */
    public static final void resetTarget() {
        Unit target = Achievements.target;
        if (Achievements.attacker == null && target != null && target.order.flipX == 2) {
            accuracy += 0x10000;
            battleCount++;
            pendingPlay = 1;
        }
        playerUnit = null;
    }

    /** While a monster is pushed back it does not join the active list. */
    public static final void lockUpdates() {
        locked = true;
    }

    public static final void unlockUpdates() {
        locked = false;
    }

    /** Once per turn (GameWorld.startTurn): effects, spells, mana, steps, hits. */
    public static final void prepareTurn() {
        totalTurns++;
        if (GameController.posX != lastX || GameController.posY != lastY) {
            lastX = GameController.posX;
            lastY = GameController.posY;
            totalSteps++;
            sessionSteps++;
        }
        // pendingPlay 0 means the last attack hit (one more hit and combo); 1 means it missed,
        // which breaks the combo.
        if (pendingPlay == 0) {
            accuracy++;
            if (++comboCount > maxCombo)
                maxCombo = comboCount;
        } else if (pendingPlay == 1) {
            comboCount = 0;
        }
        pendingPlay = -1;
        if (statusCounts[4] > 0)
            playerStats.setHp(playerStats.hp + statusAmounts[4]);
        // One mana every fourth turn.
        if ((totalTurns & 3) == 0 && manaPoints < maxMana())
            manaPoints++;
        // Counts 15..17 are not counted down here. A count of n lasts n turns and ends on the turn
        // it reaches 1.
        for (int e = 0; e < 15; e++) {
            if (statusCounts[e] > 1) {
                statusCounts[e]--;
            } else if (statusCounts[e] == 1) {
                endEffect(e);
                if (activeSpell != 0 && SPELL_EFFECT[activeSpell] == e)
                    expireStatus(activeSpell);
            }
        }
        // The haste half-turns go when effect 3 has ended.
        if (statusCounts[3] <= 0)
            statusCounts[17] = 0;
        if (pendingTarget != null && --pendingCount <= 0) {
            int i = pendingTarget.getIndex();
            pendingTarget = null;
            GameController.pickX = Renderer.thingData[Renderer.thingXOffset + i];
            GameController.pickY = Renderer.thingData[Renderer.thingYOffset + i];
            // The body stays with the current view angle, then control passes to the remote unit.
            GameController.pickZ = GameController.angle;
            applyState(true, false, true);
        }
        refreshStatus();
    }

    // ---- remote unit ----

    /** Weapon shown, hidden from monsters, no sight wake-ups. */
    public static final void setMode(boolean weapon, boolean hide, boolean inact) {
        enabled = weapon ? 1 : 0;
        hidden = modeHidden = hide;
        inactive = inact;
    }

    /** Enters (remote) or leaves the remote unit; the body waits at pickX/Y/Z. */
    public static final void applyState(boolean remote, boolean weapon, boolean hide) {
        // Swaps only on a change, so a repeated call does not swap back.
        if (remote != dungeonMode) {
            int x = GameController.posX;
            int y = GameController.posY;
            int angle = GameController.angle;
            GameController.targetX = GameController.posX = GameController.pickX;
            GameController.targetY = GameController.posY = GameController.pickY;
            GameController.angle = GameController.targetAngle = GameController.pickZ;
            GameController.pickX = x;
            GameController.pickY = y;
            GameController.pickZ = angle;
            dungeonMode = remote;
        }
        setMode(weapon, hide, false);
        GameController.refreshView();
    }

    /** After n turns touching unit u takes effect (prepareTurn). */
    public static final void setPending(int n, Unit u) {
        pendingCount = n;
        pendingTarget = u;
    }

    /** The unit the player controls. */
    public static final Unit controlledUnit() {
        return GameWorld.unitPool[dungeonMode ? 2 : 1];
    }

    /** Shows u in the HUD panel (null = none). */
    public static final void setPanel(Object u, boolean redraw) {
        activeList = (Unit) u;
        needRedraw |= redraw;
    }

    // ---- progress ----

    /** monsterCounts = {monsters killed, monsters} of the level. */
    public static final void countMonsters() {
        monsterCounts[0] = monsterCounts[1] = 0;
        for (int i = 0; i < GameWorld.unitUsed; i++) {
            Unit u = GameWorld.unitPool[i];
            // A unit counts as a monster with a task, moveId bit 0x80 clear and flag 0x80000
            // clear; either bit of 0x1010000 counts it as killed.
            if (u.task != null && (u.task.moveId & 0x80) == 0 && (u.flags & 0x80000) == 0) {
                monsterCounts[1]++;
                if ((u.flags & 0x1010000) != 0)
                    monsterCounts[0]++;
            }
        }
    }

    private static final int bitCount(int mask) {
        int n = 0;
        // One pass per set bit.
        for (; mask != 0; mask &= mask - 1)
            n++;
        return n;
    }

    /** Levels cleared of 7. */
    public static final void computeProgress() {
        progress[0] = bitCount(doneMask);
        progress[1] = 7;
    }

    /** Weapons and spells owned of all. */
    public static final void computeCollection() {
        // 11 weapon bits plus spell bits 1..8 (510), 19 in all.
        collection[0] = bitCount(ownedUnits & 2047) + bitCount(ownedSpells & 510);
        collection[1] = 19;
    }

    /** Final score (keeps the best in score). */
    public static final int score() {
        // E.g. 500 experience, 300 gold and 2 levels done give 1000 + 300 + 3000 = 4300.
        int total = 2 * experience + gold + 1500 * bitCount(doneMask);
        if (total > score)
            score = total;
        return total;
    }

    /** Accuracy bonus, none after cheating. */
    public static final int bonus() {
        if (cheated || accuracy >> 16 == 0)
            return 0;
        // accuracy holds shots in the high half and hits in the low half: 3 hits of 4 shots give
        // 1500.
        return 2000 * (accuracy & 0xFFFF) / (accuracy >> 16);
    }

    /** Shows hint id (bank 0) once; force shows it again. */
    public static final void unlockHint(short id, boolean force) {
        // Hint ids share one int mask, so only 0..31 are remembered apart.
        if (!force && (hintMask & 1 << id) != 0)
            return;
        hintMask |= 1 << id;
        Messages.showHint(id);
    }

    /** Debug: forgets the levels' progress (in game the current level stays unlocked). */
    public static final void resetProgress(int session) {
        unlockFlags = session != 0 ? unlockFlags & 1 << (GameController.levelIndex - 1) : 0;
        doneMask = 0;
        missedMask = 0;
        questCount = 0;
    }

    /** h:mm:ss of ms into sb. */
    public static final void formatTime(int ms, StringBuffer sb) {
        // E.g. 3723000 ms gives "1:02:03".
        int seconds = ms / 1000;
        sb.setLength(0);
        sb.append(seconds / 3600).append(':');
        if (seconds / 60 % 60 < 10)
            sb.append('0');
        sb.append(seconds / 60 % 60).append(':');
        if (seconds % 60 < 10)
            sb.append('0');
        sb.append(seconds % 60);
    }

    // ---- new game, level start, checkpoint ----

    /** New game. */
    public static final void clear() {
        level = 1;
        levelCap = 20;
        experience = 0;
        levelStats();
        for (int e = 0; e < 18; e++)
            statusCounts[e] = 0;
        for (int i = 0; i < 15; i++)
            itemCounts[i] = 0;
        for (int i = 0; i < 7; i++)
            equipCounts[i] = 0;
        for (int i = 0; i < 8; i++)
            combatCounters[i] = killCounts[i] = 0;
        // A new game owns weapon 0 only.
        ownedUnits = 1;
        purchasedUnits = unlockedMask = ownedSpells = activeSpell = 0;
        classId = upgradeLevel = armourPoints = 0;
        gold = wood = stone = food = iron = 0;
        accuracy = hitCount = totalSteps = totalTurns = sessionSteps = sessionTime = 0;
        unlockFlags = doneMask = missedMask = questCount = hintMask = 0;
        introShown = cheated = zoneIndex = dungeonMode = false;
        sessionStart = App.elapsedStart;
        equipWeapon(0, false);
        refreshStatus();
        playerStats.setHp(playerStats.maxHp);
        manaPoints = maxMana();
        setMode(true, false, false);
        // Cleared before reset, so reset writes the new game's checkpoint.
        checkpoint = null;
        reset();
    }

    /** Level start or leaving the remote unit: clears the turn state and keeps a checkpoint. */
    public static final void reset() {
        activeList = playerUnit = pendingTarget = null;
        pendingCount = 0;
        pendingPlay = -1;
        cursorPos = lastPos = -1;
        toggled = locked = false;
        pathBlocked = needRedraw = true;
        lastX = GameController.posX;
        lastY = GameController.posY;
        int bit = 1 << (GameController.levelIndex - 1);
        // Starting a level not yet done marks it missed.
        if (GameController.levelIndex > 0 && (doneMask & bit) == 0)
            missedMask |= bit;
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // No checkpoint is taken while dead; the previous one stays.
        if (playerStats.hp > 0 && writeState(new DataOutputStream(bytes)))
            checkpoint = bytes.toByteArray();
    }

    /** Back to the checkpoint after death (MenuScreens 22). */
    public static final void reload() {
        if (checkpoint != null)
            readState(new DataInputStream(new ByteArrayInputStream(checkpoint)));
        // Hp is still 0 here only when there was no checkpoint.
        if (playerStats.hp == 0)
            playerStats.setHp(playerStats.maxHp);
        setMode(true, false, false);
        refreshStatus();
    }

    // ---- save ----

    private static final void writeInts(DataOutputStream out, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            out.writeInt(values[i]);
    }

    private static final void readInts(DataInputStream in, int[] values) throws IOException {
        for (int i = 0; i < values.length; i++)
            values[i] = in.readInt();
    }

    /**
     * The order and widths must match readState field for field.
     */
    public static final boolean writeState(DataOutputStream out) {
        try {
            out.writeShort(level);
            out.writeShort(levelCap);
            out.writeInt(experience);
            baseStats.writeTo(out, true);
            playerStats.writeTo(out, true);
            out.writeShort(manaPoints);
            out.write(itemCounts);
            out.write(equipCounts);
            // Masks are written as shorts, so only bits 0..15 survive a save.
            out.writeShort(ownedUnits);
            out.writeShort(purchasedUnits);
            out.writeShort(unlockedMask);
            out.writeShort(ownedSpells);
            out.writeByte(activeSpell);
            out.writeByte(classId);
            out.writeByte(upgradeLevel);
            out.writeShort(armourPoints);
            out.writeInt(gold);
            writeInts(out, statusCounts);
            writeInts(out, statusAmounts);
            writeInts(out, combatCounters);
            writeInts(out, killCounts);
            out.writeInt(unlockFlags);
            out.writeInt(doneMask);
            out.writeInt(missedMask);
            out.writeInt(hintMask);
            out.writeInt(accuracy);
            out.writeInt(hitCount);
            out.writeInt(battleCount);
            out.writeInt(comboCount);
            out.writeInt(maxCombo);
            out.writeInt(totalSteps);
            out.writeInt(totalTurns);
            out.writeInt(sessionSteps);
            // The session time includes the time since sessionStart; readState restarts the clock.
            out.writeInt(sessionTime + App.elapsedStart - sessionStart);
            out.writeByte(questCount);
            for (int i = 0; i < questCount; i++) {
                out.writeShort(questIds[i]);
                out.writeByte(questFlags[i]);
            }
            out.writeBoolean(introShown);
            out.writeBoolean(cheated);
            out.writeBoolean(zoneIndex);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    public static final boolean readState(DataInputStream in) {
        try {
            level = in.readShort();
            levelCap = in.readShort();
            experience = in.readInt();
            baseStats.readFrom(in, true);
            playerStats.readFrom(in, true);
            manaPoints = in.readShort();
            in.readFully(itemCounts);
            in.readFully(equipCounts);
            ownedUnits = in.readShort();
            purchasedUnits = in.readShort();
            unlockedMask = in.readShort();
            ownedSpells = in.readShort();
            activeSpell = in.readByte();
            classId = in.readByte();
            upgradeLevel = in.readByte();
            armourPoints = in.readShort();
            gold = in.readInt();
            readInts(in, statusCounts);
            readInts(in, statusAmounts);
            readInts(in, combatCounters);
            readInts(in, killCounts);
            unlockFlags = in.readInt();
            doneMask = in.readInt();
            missedMask = in.readInt();
            hintMask = in.readInt();
            accuracy = in.readInt();
            hitCount = in.readInt();
            battleCount = in.readInt();
            comboCount = in.readInt();
            maxCombo = in.readInt();
            totalSteps = in.readInt();
            totalTurns = in.readInt();
            sessionSteps = in.readInt();
            sessionTime = in.readInt();
            sessionStart = App.elapsedStart;
            // Written as a byte; never more than the 16 slots.
            questCount = in.readByte();
            for (int i = 0; i < questCount; i++) {
                questIds[i] = in.readShort();
                questFlags[i] = in.readByte();
            }
            introShown = in.readBoolean();
            cheated = in.readBoolean();
            zoneIndex = in.readBoolean();
            baseIndex = playerStats.kind;
            setMode(true, false, false);
            refreshStatus();
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
