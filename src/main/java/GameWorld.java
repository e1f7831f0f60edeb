/*
 * Keeps the whole world as static state: a pool of 275 Unit objects, a 32 by 32 grid whose cells
 * head chains of units linked through parentUnit and linkedUnit, and fixed pools of effects
 * (Snapshot), animations (AnimSlot), tile groups (Animator) and Screen objects (held in
 * soundChannels). init must run first because it creates every pool entry; rebuildLevel then fills
 * the pool and the grid from the Renderer's thing and vertex tables, and buildTileGroups packs
 * group data from the map line records. During a turn, monsters move between a circular waiting
 * ring and active ring threaded through task.slotA and task.slotB, and updateActiveList,
 * refreshPendingFlag, flushTurn and handleIdle step them and hand blocked ones to an attack.
 * Effects and animations interpolate Renderer thing coordinates over time, and the save and load
 * methods write player, world and config records through Console in matching field order.
 */
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.rms.RecordStore;

// Manages the game world state: units on the map grid, effects, animations and save games.
public final class GameWorld {
    
    public static int phase = 1;
    /**
     * Set by scanLineForUnits when it meets a unit with order.flipX 0: the point just outside that
     * unit's cell on the side facing the scan's origin. Moving toward larger x into cell 4 gives
     * (4 << 6) - 1 = 255; moving toward smaller x gives (4 << 6) + 65 = 321, the second pixel of
     * cell 5.
     */
    public static int clampedX;
    public static int clampedY;
    /**
     * Output of scanLineForUnits: the units met, grouped by cell in scan order, pathCount of them,
     * with pathFirst holding pathUnits[0], or null when none were found.
     */
    public static final Unit[] pathUnits = new Unit[32];
    public static int pathCount;
    public static Unit pathFirst;
    /**
     * One Animator per tile group built by buildTileGroups; at most ten groups are filled,
     * matching this length.
     */
    public static Animator[] entryPool = new Animator[10];
    private static int groupCount;
    /**
     * Group data in blocks of 64 entries indexed by dataIndex: offset 0 holds the weight, offsets
     * 64, 128 and 192 the three low bytes of the record's value, and offset 256 the colour packed
     * by Console.packColor from its top byte.
     */
    public static short[] groupData = new short[448];
    /**
     * Next free entry within each 64-entry block of groupData; buildTileGroups and resetWorld set
     * it back to 0.
     */
    private static int dataIndex;
    /**
     * Slots 0, 1 and 2 are filled with fixed units by rebuildLevel; slot 0 doubles as the sentinel
     * that reserveCell appends to reserved cells, which is why the cell link methods refuse it.
     * Level things, item slots and vertex units follow in that order up to unitUsed.
     */
    public static Unit[] unitPool = new Unit[275];
    public static int unitUsed;
    /**
     * Head of each cell's unit chain, indexed y * 32 + x for cell coordinates 0..31; world
     * coordinates map to cells by >> 6, so a cell is 64 units wide. The head is the unit added
     * last, and parentUnit leads toward the ones added earlier.
     */
    public static Unit[] tileUnits = new Unit[1024];
    /**
     * Monster records handed to monsters by rebuildLevel; nodeUsed counts those taken, and
     * reaching 80 stops the level build with an error code.
     */
    private static Monster[] nodePool = new Monster[80];
    private static int nodeUsed;
    /**
     * Packed start cell: bits 0-4 cell x, bits 5-9 cell y, bits 10-17 a rotation code; 0 makes
     * advanceLevel use the level default. Example: 5 | 7 << 5 | 3 << 10 = 3301 is cell (5, 7) with
     * code 3.
     */
    public static int targetCell;
    public static boolean suspended;
    /**
     * Circular doubly linked ring of idle monsters, threaded through task.slotA (next) and
     * task.slotB (previous); dequeueUnit appends here and queueUnitMove takes units out.
     */
    public static Unit waitingList;
    /**
     * Ring of monsters that act this turn, linked the same way; queueUnitMove sets flags bit
     * 0x40000 when it adds a unit and dequeueUnit clears it when moving one back.
     */
    public static Unit activeList;
    /**
     * Singly linked through task.slotC and emptied at the start of each updateActiveList pass; its
     * first unit is the one handed to Achievements.startAttack once stepping ends.
     */
    public static Unit blockedList;
    public static int turnRate;
    /**
     * Frame count taken when a turn starts or advanceLevel places the player.
     */
    public static int lastTickTime;
    public static boolean flagB;
    /**
     * firstSpriteIndex..lastSpriteIndex is the unitPool range of vertex units, searched by
     * setObjectState and setObjectSelected; firstItemIndex starts the eight item slots that
     * spawnUnit recycles.
     */
    public static int firstSpriteIndex;
    public static int lastSpriteIndex;
    public static int firstItemIndex;
    /**
     * Next item slot for spawnUnit, cycling 0..7; it is saved and restored with the world record.
     */
    private static int nextSlot;
    /**
     * runTasks keeps looping while this is true, so its loop only ends once the code it drives
     * sets this false.
     */
    public static boolean pumping;
    public static boolean dirty;
    public static boolean flagE;
    public static char[] stateCodes = new char[7];
    /**
     * 0 when no turn is running, 1 for a full turn where every active monster updates, 2 for a
     * partial turn where only units whose isMilitary() holds update.
     */
    public static int moveMode;
    /**
     * Set by updateActiveList and cleared by startTurn, so the active ring is processed at most
     * once per turn.
     */
    private static boolean inUpdate;
    /**
     * True while refreshPendingFlag found at least one active unit still stepping toward its goal;
     * startTurn reports an error code if it is still set.
     */
    public static boolean needsRefresh;
    public static boolean hasSelection;
    public static boolean worldLoaded;
    public static boolean inGame;
    /**
     * Result of computeMoveDirection: [0] a direction bit value and [1] a direction index;
     * startTurn puts [1] into its effect mask.
     */
    public static final int[] moveDelta = new int[2];
    /**
     * Sixteen effect records; flags bit 1 marks a slot in use, and each slot owns a fixed Renderer
     * thing chosen by paletteIndexTable.
     */
    private static final Snapshot[] effectPool = new Snapshot[16];
    public static int activeEffects;
    /**
     * activeEffects counts live effects and persistentEffects those with flags bit 2, which
     * updateEffects moves toward their end point; both are recounted on each updateEffects pass.
     */
    public static int persistentEffects;
    /**
     * Packed request read by applyPendingAction: bits 0-7 give kind (the level started is kind +
     * 1), bits 8-30 a target cell, bit 31 asks to unlock the current level first; 0 means nothing
     * pending.
     */
    public static int pendingAction;
    private static int savedLevelIndex;
    /** Bank-3 text id of each level's name (tables.bin array 16). */
    public static final short[] levelNameIds = App.shortsTable5;
    /**
     * Set to 1 by init and stored in the config record; when it is 4, startTurn makes the
     * controlled unit look for a target.
     */
    public static byte gameMode;
    /**
     * Which save was loaded: loadGame stores its slot here and loadWorld opens SDFWORLD when it is
     * 1, otherwise the per-level SDBWORLD record; setObjectSelected only refreshes the view when
     * it is 0.
     */
    public static int loadSource;
    public static boolean saveFlag;
    public static final int[] tempFlags = new int[8];
    /**
     * Accumulated play time in App.elapsedStart units; writeWorld adds the time since
     * lastPlayClock before storing it, and loadWorld resets lastPlayClock to now.
     */
    public static int playTime;
    public static int lastPlayClock;
    /**
     * Animator that runTasks drives; buildTileGroups clears it, so it must be set again before
     * runTasks, and isRunnerReady reports false until then.
     */
    public static Animator taskRunner;
    public static int keyStartTime;
    /**
     * Frame position passed to taskRunner.seekFrame on every runTasks pass.
     */
    public static int mapOffset;
    public static boolean ready;
    /**
     * Vertex unit remembered when setObjectState could not close its object; saved by slot index,
     * with -1 for none.
     */
    public static Unit selectedUnit;
    /**
     * Sixteen animation slots; count holds the animated thing index plus one, so 0 marks a free
     * slot, and animCount is the number in use.
     */
    private static final AnimSlot[] animations = new AnimSlot[16];
    public static int animCount;
    /**
     * Twenty Screen objects handed out by allocScreen; channelCount counts the active ones.
     */
    public static final Screen[] soundChannels = new Screen[20];
    public static int channelCount;
    public static final boolean[] flagTable = new boolean[64];
    public static final short[] cellWeights = new short[64];
    public static final short[] cellDurations = new short[64];
    public static boolean pathBlocked;
    /**
     * Up to four vertex indices recorded by setSelected, -1 marking a free entry; rebuildLevel
     * clears all four.
     */
    public static int[] reservedSlots = new int[4];
    /**
     * Camera cache filled by updateCamera: position, angle, its sine and cosine from
     * Renderer.sineTable, and a forward and a perpendicular step, each scaled by 64.
     */
    public static int viewX;
    public static int viewY;
    public static int viewAngle;
    public static int sinAngle;
    public static int cosAngle;
    public static int viewDx;
    public static int viewDy;
    public static int perpDx;
    public static int perpDy;
    /**
     * Sort keys for scanLineForUnits, parallel to the current cell's part of pathUnits; 32 entries
     * like pathUnits.
     */
    private static final int[] pathCosts = new int[32];
    
    /**
     * Creates every pooled object and clears the rings, selection and effect counters; it must run
     * before any other method, since the pools hold nulls until then. It always returns true.
     */
    public static final boolean init() {
        gameMode = 1;
        for(int idx = 0; idx < entryPool.length; idx++)
            entryPool[idx] = new Animator();
        
        for(int idx = 0; idx < unitPool.length; idx++)
            unitPool[idx] = new Unit();
        
        for(int idx = 0; idx < nodePool.length; idx++)
            nodePool[idx] = new Monster();
        
        for(int idx = 0; idx < effectPool.length; idx++)
            effectPool[idx] = new Snapshot();
        
        for(int idx = 0; idx < animations.length; idx++)
            animations[idx] = new AnimSlot();
        
        for(int idx = 0; idx < soundChannels.length; idx++)
            soundChannels[idx] = new Screen();
        
        activeList = null;
        blockedList = null;
        waitingList = null;
        stateCodes[0] = '\0';
        hasSelection = false;
        suspended = false;
        activeEffects = 0;
        persistentEffects = 0;
        dirty = false;
        for(int idx = 0; idx < 20; idx++)
            soundChannels[idx].reset();
        
        return true;
    }
    
    /**
     * Unlinks a unit from its cell chain and clears its in-cell flag 0x100000. If it is the head,
     * the cell's head becomes its parentUnit; otherwise its linkedUnit (the neighbour nearer the
     * head) is pointed past it. Example: chain A (head) -> B -> C, removing B sets A.parentUnit =
     * C and C.linkedUnit = A.
     */
    public static final void removeUnitFromCell(Unit unit) {
        // unitPool[0] is the shared reserve sentinel and is not unlinked this way; error code 4 is
        // reported instead.
        if(unit == unitPool[0]) {
            App.showErrorCode(4);
            return;
        }
        if(unit == tileUnits[unit.tileIndex]) {
            tileUnits[unit.tileIndex] = unit.parentUnit;
        } else if(unit.linkedUnit != null) {
            unit.linkedUnit.parentUnit = unit.parentUnit;
        }
        if(unit.parentUnit != null) {
            unit.parentUnit.linkedUnit = unit.linkedUnit;
        }
        unit.parentUnit = null;
        unit.linkedUnit = null;
        unit.flags &= ~0x100000;
    }
    
    public static final void addUnitToCell(Unit unit, int x, int y) {
        if(unit == unitPool[0]) {
            App.showErrorCode(3);
            return;
        }
        // A unit must be fully unlinked first; a lone unit in a cell has both links null, so the
        // third test catches that case. Cell coordinates are not range checked here and must be
        // 0..31.
        if(unit.parentUnit != null || unit.linkedUnit != null || unit == tileUnits[y * 32 + x]) {
            App.showErrorCode(26);
            return;
        }
        // The unit becomes the new head: the old head becomes its parentUnit and gets it as
        // linkedUnit, and tileIndex records the cell so removeUnitFromCell can find the head
        // later.
        short cellIndex = (short)(y * 32 + x);
        Unit head = tileUnits[cellIndex];
        unit.parentUnit = head;
        if(head != null) {
            head.linkedUnit = unit;
        }
        unit.linkedUnit = null;
        unit.tileIndex = cellIndex;
        tileUnits[cellIndex] = unit;
        // Flag 0x100000 tells releaseUnit and spawnUnit that the unit sits in a cell.
        unit.flags |= 0x100000;
    }
    
    /**
     * Removes the reserve sentinel that reserveCell appended to a cell and clears the cell's
     * tileFlags bit 1. Since reserveCell leaves the sentinel's parentUnit null, cutting the link
     * from the unit before it removes only the sentinel; if the sentinel is the head the cell
     * becomes empty. A cell without the sentinel reports error code 52.
     */
    public static final void clearCellUnits(int x, int y) {
        short cellIndex = (short)(y * 32 + x);
        Unit head = tileUnits[cellIndex];
        Unit sentinel = unitPool[0];
        if(head == sentinel) {
            tileUnits[cellIndex] = null;
            Renderer.tileFlags[cellIndex] &= ~1;
            return;
        }
        Unit prev = null;
        for(; head != null; head = head.parentUnit) {
            if(head == sentinel) {
                if(prev != null) {
                    prev.parentUnit = null;
                }
                Renderer.tileFlags[cellIndex] &= ~1;
                return;
            }
            prev = head;
        }
        App.showErrorCode(52);
    }
    
    /**
     * Appends the shared sentinel unitPool[0] to the tail of a cell's chain and sets tileFlags bit
     * 1 for the cell. Because the sentinel is only pointed to, one object can end the chains of
     * several cells; its tileIndex keeps the cell reserved last. A unit with order.flipX 0 already
     * in the cell stops this with error code 27.
     */
    private static final void reserveCell(int x, int y) {
        short cellIndex = (short)(y * 32 + x);
        Unit head = tileUnits[cellIndex];
        Unit last = null;
        Unit sentinel = unitPool[0];
        for(; head != null; head = head.parentUnit) {
            if(head.order.flipX == 0) {
                App.showErrorCode(27);
                return;
            }
            last = head;
        }
        // An empty cell gets the sentinel as its head.
        if(last == null) {
            tileUnits[cellIndex] = sentinel;
        } else {
            last.parentUnit = sentinel;
        }
        sentinel.parentUnit = null;
        sentinel.linkedUnit = null;
        sentinel.tileIndex = cellIndex;
        Renderer.tileFlags[cellIndex] |= 1;
    }
    
    /**
     * Detaches a unit from the world: a unit bound to a thing (low 16 bits nonzero) that is not a
     * vertex unit (0x2000000) gets its thing hidden with 0x10000, and a unit in a cell is
     * unlinked. The low 16 bits hold the thing index plus one, so 0 means no thing.
     */
    public static final void releaseUnit(Unit unit) {
        if((unit.flags & 0xffff) != 0 && ((unit.flags & 0x2000000) == 0)) {
            Renderer.thingFlags[unit.getIndex()] |= 0x10000;
        }
        if(0 != (unit.flags & 0x100000)) {
            removeUnitFromCell(unit);
        }
    }
    
    // Collects the units met along an axis-aligned line, cell by cell, sorted by distance within each cell.
    public static final void scanLineForUnits(int startX, int startY, int endX, int endY, Unit skip, int mask) {
        // A zero-length line meets nothing; diagonal lines are refused the same way just below.
        if(startX == endX && startY == endY) {
            pathFirst = null;
            pathCount = 0;
            return;
        }
        
        // either x or y must be the same
        if(startX != endX && startY != endY) {
            pathFirst = null;
            pathCount = 0;
            return;
        }
        
        // Coordinates are clamped to 0..2047, the 32 cells of 64 units the grid covers, so the
        // scan cannot leave the map.
        if(endX < 0)
            endX = 0;
        else if(endX > 2047)
            endX = 2047;
        
        if(endY < 0)
            endY = 0;
        else if(endY > 2047)
            endY = 2047;
        
        if(startX < 0)
            startX = 0;
        else if(startX > 2047)
            startX = 2047;
        
        if(startY < 0)
            startY = 0;
        else if(startY > 2047)
            startY = 2047;
        
        // startX and startY step along the line, so the line's ends are copied here for the side
        // tests and distance costs below.
        int originX = startX;
        int originY = startY;
        int targetX = endX;
        int targetY = endY;
        int[] costs = pathCosts;
        pathCount = 0;
        // Each pass handles the cell holding (startX, startY), then steps 64 units toward the end,
        // clamping the last step to the end itself.
        while(true) {
            Unit cellUnit;
            if((cellUnit = tileUnits[(startX >> 6) + 32 * (startY >> 6)]) != null) {
                int blocked = 0;
                // First walk: decides whether the cell blocks the line. It stops at the sentinel;
                // unitPool[1], any unit whose order.flipX bit is in both mask and 0x3000, and any
                // such unit that is not a vertex unit or slot 1 or 2 and whose thing has a
                // direction bit in 0xf000000 mark the cell blocked.
                for(Unit other = cellUnit; other != null && other != unitPool[0]; other = other.parentUnit) {
                    if(other == unitPool[1]) {
                        blocked = 1;
                        break;
                    }
                    int bit = 1 << other.order.flipX;
                    if(0 != (bit & mask)) {
                        if(0 != (bit & 0x3000)) {
                            blocked = 1;
                            break;
                        }
                        if(0 == (other.flags & 0x2000000) && other != unitPool[1] && other != unitPool[2]) {
                            int idx = other.getIndex();
                            if(0 != (Renderer.thingFlags[idx] & 0xf000000)) {
                                blocked = 1;
                                break;
                            }
                        }
                    }
                }
                
                int base = pathCount;
                int count = 0;
                // Second walk: collects each unit other than skip and unitPool[2] whose
                // order.flipX bit is in mask, subject to the side tests below.
                for(; cellUnit != null; cellUnit = cellUnit.parentUnit) {
                    if(cellUnit != skip && 0 != (mask & 1 << cellUnit.order.flipX) && cellUnit != unitPool[2]) {
                        if(0 != (cellUnit.flags & 0xffff) && 0 == (cellUnit.flags & 0x2000000)) {
                            int idx = cellUnit.getIndex();
                            // Left out when skip has order.flipX 1 and this unit has flipX 12 and
                            // flipY 1 while in dungeon mode.
                            if(null != skip && skip.order.flipX == 1 && cellUnit.order.flipX == 12 && cellUnit.order.flipY == 1 && Player.dungeonMode)
                                continue;
                            // A thing with a direction bit counts only when the line crosses it:
                            // an x line ignores it if it has a bit of 0x3000000 or both ends lie
                            // on the same side of its x, and a y line uses 0xc000000 and its y.
                            // Example: thing at x 300, line from x 100 to x 250, both ends left of
                            // 300, so it is skipped.
                            if(0 != (Renderer.thingFlags[idx] & 0xf000000)) {
                                if(originX != targetX && (0 != (Renderer.thingFlags[idx] & 0x3000000)
                                        || originX < Renderer.thingData[Renderer.thingXOffset + idx] && targetX < Renderer.thingData[Renderer.thingXOffset + idx]
                                        || originX > Renderer.thingData[Renderer.thingXOffset + idx] && targetX > Renderer.thingData[Renderer.thingXOffset + idx])
                                        || originY != targetY && (0 != (Renderer.thingFlags[idx] & 0xc000000)
                                        || originY < Renderer.thingData[Renderer.thingYOffset + idx] && targetY < Renderer.thingData[Renderer.thingYOffset + idx]
                                        || originY > Renderer.thingData[Renderer.thingYOffset + idx] && targetY > Renderer.thingData[Renderer.thingYOffset + idx]))
                                    continue;
                            } else {
                                // Without direction bits, a unit behind the origin on either axis
                                // is skipped; its position comes from its task's turns and power
                                // when it has a task, else from its thing. Example: line from x
                                // 100 toward x 400 and a unit at x 80 give relX -20 with dirX 300,
                                // so it is skipped.
                                int dirX = endX - originX;
                                int dirY = endY - originY;
                                int unitX;
                                int unitY;
                                if(null != cellUnit.task) {
                                    unitX = cellUnit.task.turns;
                                    unitY = cellUnit.task.power;
                                } else {
                                    unitX = Renderer.thingData[Renderer.thingXOffset + idx];
                                    unitY = Renderer.thingData[Renderer.thingYOffset + idx];
                                }
                                int relX = unitX - originX;
                                int relY = unitY - originY;
                                if(relX < 0 && dirX >= 0 || relX >= 0 && dirX < 0 || relY < 0 && dirY >= 0 || relY >= 0 && dirY < 0)
                                    continue;
                            }
                        }
                        // Costs are recorded only in a blocked cell or for a unit with order.flipX
                        // 0; the sort below orders the first count entries of this cell's part of
                        // pathUnits by them.
                        if(blocked != 0 || cellUnit.order.flipX == 0) {
                            if(cellUnit.order.flipX == 0) {
                                // A flipX 0 unit ends the scan at this cell: its cost is the
                                // squared distance from the origin to the point just outside the
                                // cell on the origin's side, and start is set to end so the loop
                                // stops after this pass. Example: origin x 100, target x 400, unit
                                // in cell 4 gives clampedX 255 and cost 155 * 155 = 24025.
                                clampedX = startX;
                                clampedY = startY;
                                if(originX > targetX) {
                                    clampedX >>= 6;
                                    clampedX = (clampedX << 6) + 64 + 1;
                                } else if(originX < targetX) {
                                    clampedX >>= 6;
                                    clampedX = (clampedX << 6) - 1;
                                }
                                if(originY > targetY) {
                                    clampedY >>= 6;
                                    clampedY = (clampedY << 6) + 64 + 1;
                                } else if(originY < targetY) {
                                    clampedY >>= 6;
                                    clampedY = (clampedY << 6) - 1;
                                }
                                int ddx = (clampedX - originX) * (clampedX - originX);
                                int ddy = (clampedY - originY) * (clampedY - originY);
                                costs[count++] = ddx + ddy;
                                startX = endX;
                                startY = endY;
                            } else {
                                // Any other costed unit uses its distanceTo the origin.
                                costs[count++] = cellUnit.distanceTo(originX, originY);
                            }
                        }
                        pathUnits[pathCount++] = cellUnit;
                    }
                }
        
                // Bubble sort of this cell's entries by ascending cost, swapping pathUnits in step
                // so nearer units come first within the cell.
                if(count > 0) {
                    for(int pass = 0; pass < count - 1; pass++) {
                        for(int j = 0; j < count - 1 - pass; j++) {
                            if(costs[j + 1] < costs[j]) {
                                int cost = costs[j];
                                costs[j] = costs[j + 1];
                                costs[j + 1] = cost;
                                Unit swap = pathUnits[base + j];
                                pathUnits[base + j] = pathUnits[base + j + 1];
                                pathUnits[base + j + 1] = swap;
                            }
                        }
                    }
                }
            }
            // The test follows the cell's processing, so the line's last cell is included;
            // pathFirst is the first unit in scan order.
            if(startX == endX && startY == endY) {
                if(pathCount > 0) {
                    pathFirst = pathUnits[0];
                    return;
                } else {
                    pathFirst = null;
                    return;
                }
            }
            // Only one axis differs, so at most one of the x and y steps changes anything.
            if(startX < endX) {
                startX += 64;
                if(startX > endX) {
                    startX = endX;
                }
            } else if(startX > endX) {
                startX -= 64;
                if(startX < endX) {
                    startX = endX;
                }
            }
            if(startY < endY) {
                startY += 64;
                if(startY > endY) {
                    startY = endY;
                }
                continue;
            }
            if(startY > endY) {
                startY -= 64;
                if(startY < endY) {
                    startY = endY;
                }
            }
        }
    }
    
    /**
     * Rebuilds all units for the loaded level from the Renderer tables: resets pools and per-level
     * state, creates the three fixed units, one unit per level thing with an entity, the item
     * slots and the vertex units, then reserves flagged cells and builds tile groups. Running out
     * of unit slots (275) or monster records (80) reports an error code and stops the build part
     * way.
     */
    public static final void rebuildLevel() {
        int lastLevel = GameController.levelIndex - 1;
        int difficulty = Player.upgradeLevel;
        needsRefresh = false;
        moveMode = 0;
        for(int idx = 0; idx < 4; idx++)
            reservedSlots[idx] = -1;
        
        selectedUnit = null;
        for(int idx = 0; idx < 275; idx++)
            unitPool[idx].reset();
        
        for(int idx = 0; idx < tempFlags.length; idx++) {
            tempFlags[idx] = 0;
        }
        pathBlocked = false;
        nodeUsed = 0;
        animCount = 0;
        for(int idx = 0; idx < 16; idx++)
            animations[idx].count = 0;
        
        channelCount = 0;
        for(int idx = 0; idx < 20; idx++)
            soundChannels[idx].reset();
        
        // Unit parameters follow Player.upgradeLevel, capped at 6, and the level with index 6 uses
        // 6 whatever the upgrade. Example: upgradeLevel 4 loads set 4 on level 3 but set 6 on
        // level 7.
        if(difficulty <= 6 && lastLevel != 6)
            Achievements.loadUnitParams(difficulty);
        else
            Achievements.loadUnitParams(6);
        
        // The fixed units take slots 0, 1 and 2 in this order, which the rest of the class relies
        // on: slot 0 is the reserve sentinel and slot 1 the unit findUnitOfType returns for the
        // target cell.
        unitUsed = 0;
        Unit first;
        (first = unitPool[unitUsed++]).order = EntityTable.findEntity(0, 0);
        first.targetId = (short)(first.order.clipRight | 0x400);
        Unit second;
        (second = unitPool[unitUsed++]).order = EntityTable.findEntity(1, 0);
        second.targetId = (short)(second.order.clipRight | 0x400);
        second.flags = 0x20000;
        Unit third;
        (third = unitPool[unitUsed++]).order = EntityTable.findEntity(1, 1);
        third.targetId = (short)(third.order.clipRight | 0x400);
        FrameHeader frameA = EntityTable.findEntity(12, 0);
        FrameHeader frameB = EntityTable.findEntity(12, 1);
        FrameHeader frameC = EntityTable.findEntity(13, 0);
        int spawned = 0;
        
        for(int thing = 0; thing < Renderer.segmentCount; thing++) {
            // Things carrying 0x200000 are passed over once, getting no unit, and the flag is
            // cleared.
            if((Renderer.thingFlags[thing] & 0x200000) != 0) {
                Renderer.thingFlags[thing] &= ~0x200000;
            } else {
                // The entity code is the low byte of the thing flags, plus 257 when 0x400000 is
                // set. Example: low byte 12 with 0x400000 gives code 269.
                int kind = Renderer.thingFlags[thing] & 255;
                if((Renderer.thingFlags[thing] & 0x400000) != 0)
                    kind += 257;
                
                int px = Renderer.thingData[Renderer.thingXOffset + thing];
                int py = Renderer.thingData[Renderer.thingYOffset + thing];
                FrameHeader entry;
                // For things with a direction bit that is not plain 0xc000000 or 0x3000000, and
                // whose entity does not have order.flipX 2, the position is shifted 64 left, 64
                // up, 32 down or 32 right so the unit lands beside the thing. Example: a thing at
                // x 100 with 0x4000000 is placed at x 36, cell 0 instead of 1.
                if(((entry = EntityTable.findEntityByCode(kind)) == null || entry.flipX != 2) && (Renderer.thingFlags[thing] & 0xf000000) != 0xc000000 && (Renderer.thingFlags[thing] & 0xf000000) != 0x3000000 && (Renderer.thingFlags[thing] & 0xf000000) != 0) {
                    if((Renderer.thingFlags[thing] & 0x4000000) != 0) {
                        px -= 64;
                    } else if((Renderer.thingFlags[thing] & 0x2000000) != 0) {
                        py -= 64;
                    } else if((Renderer.thingFlags[thing] & 0x1000000) != 0) {
                        py += 32;
                    } else if((Renderer.thingFlags[thing] & 0x8000000) != 0)
                        px += 32;
                }
                
                if(entry != null) {
                    if(unitUsed == 275) {
                        App.showErrorCode(35);
                        return;
                    }
                    // The slot number is stored in thingSpriteOffset below, giving the map from
                    // thing back to unit.
                    short slot = (short)unitUsed;
                    Unit spawnedUnit;
                    (spawnedUnit = unitPool[unitUsed++]).flags = thing + 1 & '\uffff';
                    spawnedUnit.order = entry;
                    // Monsters get a Monster record and take the thing's direction into moveId as
                    // 0x2000, 0x4000, 0x6000 or 0x8000 plus bit 2; the direction bits are then
                    // cleared from the thing.
                    if(spawnedUnit.order.flipX == 2) {
                        if(nodeUsed == 80) {
                            App.showErrorCode(37);
                            return;
                        }
                        spawnedUnit.task = nodePool[nodeUsed++];
                        spawnedUnit.task.resetAll();
                        if((Renderer.thingFlags[thing] & 0xf000000) != 0) {
                            if((Renderer.thingFlags[thing] & 0x1000000) != 0) {
                                spawnedUnit.task.moveId |= 0x2000;
                            } else if((Renderer.thingFlags[thing] & 0x2000000) != 0) {
                                spawnedUnit.task.moveId |= 0x4000;
                            } else if((Renderer.thingFlags[thing] & 0x4000000) != 0) {
                                spawnedUnit.task.moveId |= 0x6000;
                            } else if((Renderer.thingFlags[thing] & 0x8000000) != 0) {
                                spawnedUnit.task.moveId |= 0x8000;
                            }
                            spawnedUnit.task.moveId |= 2;
                        } else {
                            spawnedUnit.task.moveId |= 0;
                        }
                        Renderer.thingFlags[thing] &= 0xf0ffffff;
                        // dequeueUnit only acts when 0x40000 is set, so setting it first makes the
                        // new monster go onto the waiting ring, after which the bit is cleared
                        // again.
                        spawnedUnit.flags |= 0x40000;
                        dequeueUnit(spawnedUnit);
                    }
                    spawnedUnit.initForKind();
                    Renderer.thingData[Renderer.thingSpriteOffset + thing] = slot;
                    // Hidden things (0x10000) get a unit but are not linked into a cell.
                    if((Renderer.thingFlags[thing] & 0x10000) == 0)
                        addUnitToCell(spawnedUnit, px >> 6, py >> 6);
                } else if((Renderer.thingFlags[thing] & 0x800000) != 0) {
                    // A thing without an entity but with 0x800000 gets a generic unit: frameB when
                    // 0x20000000 is set (that bit is then cleared), frameA otherwise, and frameC
                    // for codes 166, 168 and 194 either way.
                    if(unitUsed == 275) {
                        App.showErrorCode(35);
                        return;
                    }
                    short slot = (short)unitUsed;
                    Unit spawnedUnit;
                    (spawnedUnit = unitPool[unitUsed++]).flags = thing + 1 & '\uffff';
                    if((Renderer.thingFlags[thing] & 0x20000000) != 0) {
                        if(kind != 166 && kind != 168 && kind != 194)
                            spawnedUnit.order = frameB;
                        else
                            spawnedUnit.order = frameC;
                        Renderer.thingFlags[thing] &= 0xdfffffff;
                    } else if(kind != 166 && kind != 168 && kind != 194)
                        spawnedUnit.order = frameA;
                    else
                        spawnedUnit.order = frameC;
                    spawnedUnit.targetId = (short)(spawnedUnit.order.clipRight | 0x400);
                    Renderer.thingData[Renderer.thingSpriteOffset + thing] = slot;
                    if((Renderer.thingFlags[thing] & 0x10000) == 0)
                        addUnitToCell(spawnedUnit, px >> 6, py >> 6);
                }
            }
        }
        
        // Eight item slots come next; each is bound to a Renderer sprite thing, and the thing
        // listed in blockRenderBuffer is hidden until spawnUnit places an item.
        firstItemIndex = unitUsed;
        for(int idx = 0; idx < 8; idx++) {
            if(unitUsed == 275) {
                App.showErrorCode(35);
                return;
            }
            Unit spriteUnit;
            (spriteUnit = unitPool[unitUsed++]).flags = Renderer.firstSpriteIndex + idx + 1 & '\uffff';
            Renderer.thingFlags[Renderer.blockRenderBuffer[idx]] |= 0x10000;
        }
        firstSpriteIndex = unitUsed;
        // One unit per vertex whose wall texture maps to entity code 257 plus the texture index;
        // code 259 counts only when the vertex has flag 2. Vertex units store the vertex index
        // plus one together with 0x2000000 instead of a thing index.
        for(int idx = 0; idx < Renderer.vertexCount; idx++) {
            FrameHeader entry;
            if((entry = EntityTable.findEntityByCode('\u0101' + Renderer.wallTextureIndices[Renderer.vertexShade[idx] & 15])) != null && (entry.entityCode != 259 || (Renderer.vertexFlags[idx] & 2) != 0)) {
                if(unitUsed == 275) {
                    App.showErrorCode(35);
                    return;
                }
                Unit vertexUnit;
                (vertexUnit = unitPool[unitUsed++]).order = entry;
                vertexUnit.flags = idx + 1 & '\uffff' | 0x2000000;
                vertexUnit.initForKind();
                // The unit sits in the cell of the vertex's centre, nudged one unit by flag 256,
                // 1024, 512 or 2048 so a vertex lying on a cell border lands on one side. Example:
                // a vertex with both x bounds at 128 has cx 128 (cell 2); with 2048 it becomes 127
                // (cell 1).
                int cx = Renderer.vertexData[Renderer.vertexXOffset + idx] + (Renderer.vertexData[Renderer.vertexMaxOffset + idx] - Renderer.vertexData[Renderer.vertexXOffset + idx]) / 2;
                int cy = Renderer.vertexData[Renderer.vertexYOffset + idx] + (Renderer.vertexData[Renderer.vertexMinOffset + idx] - Renderer.vertexData[Renderer.vertexYOffset + idx]) / 2;
                if((Renderer.vertexFlags[idx] & 256) != 0)
                    cy--;
                else if((Renderer.vertexFlags[idx] & 1024) != 0)
                    cx++;
                else if((Renderer.vertexFlags[idx] & 512) != 0)
                    cy++;
                else if((Renderer.vertexFlags[idx] & 2048) != 0)
                    cx--;
                addUnitToCell(vertexUnit, cx >> 6, cy >> 6);
            }
        }
        // lastSpriteIndex is inclusive.
        lastSpriteIndex = unitUsed - 1;
        // Cells with tileFlags bit 1 get the sentinel appended unless a vertex unit already stands
        // in them.
        for(int idx = 0; idx < 1024; idx++) {
            if((Renderer.tileFlags[idx] & 1) != 0) {
                Unit head = tileUnits[idx];
                int free = 1;
                for(; head != null; head = head.parentUnit) {
                    if(0 != (head.flags & 0x2000000)) {
                        free = 0;
                        break;
                    }
                }
                if(free != 0)
                    reserveCell(idx % 32, idx / 32);
            }
        }
        
        buildTileGroups();
    }
    
    /**
     * Groups the map line records of type 54 by line: each line holding any of them becomes one
     * Animator in entryPool, and each record becomes an entry in groupData. A counting pass comes
     * first so a map without them returns early and more than ten groups reports error code 94;
     * the second pass stops after ten groups.
     */
    private static final void buildTileGroups() {
        taskRunner = null;
        ready = false;
        groupCount = 0;
        dataIndex = 0;
        for(int cell = 0; cell < Renderer.lineIndexCountLoaded; cell++) {
            // A line word stores its record count in bits 20-26 and its first record in bits
            // 10-19; each record is three ints in mapThingIndex, hence the factor 3. Example:
            // count 4 from record 10 covers ints 30..41.
            int word = Renderer.mapLineIndex[cell];
            int segCount = 3 * ((word & 0x7f00000) >> 20);
            int segBase = 3 * ((word & 0xffc00) >> 10);
            int hitCount = 0;
            for(int off = 0; off < segCount; off += 3) {
                if(Renderer.mapThingIndex[segBase + off] == 54) {
                    dataIndex++;
                    hitCount++;
                }
            }
            if(hitCount != 0)
                groupCount++;
        }
        if(groupCount == 0)
            return;
        
        if(groupCount > 10)
            App.showErrorCode(94);
        groupCount = 0;
        dataIndex = 0;
        for(int cell = 0; cell < Renderer.lineIndexCountLoaded; cell++) {
            int word = Renderer.mapLineIndex[cell];
            int segCount = 3 * ((word & 0x7f00000) >> 20);
            int segBase = 3 * ((word & 0xffc00) >> 10);
            int hitCount = 0;
            // Weight for the following type-54 records; a type-53 record earlier in the same line
            // replaces the default 1000 with its value.
            int weight = 1000;
            if(groupCount >= 10)
                return;
            
            Animator group = entryPool[groupCount];
            for(int off = 0; off < segCount; off += 3) {
                int idx = segBase + off;
                int segs[];
                if((segs = Renderer.mapThingIndex)[idx + 0] == 54) {
                    if(hitCount == 0)
                        group.baseIndex = dataIndex;
                    // The record's value is split into its four bytes across the groupData blocks,
                    // the top byte as a packed colour.
                    groupData[0 + dataIndex] = (short)weight;
                    groupData[64 + dataIndex] = (short)(segs[idx + 1] & 255);
                    groupData[128 + dataIndex] = (short)(segs[idx + 1] >> 8 & 255);
                    groupData[192 + dataIndex] = (short)(segs[idx + 1] >> 16 & 255);
                    groupData[256 + dataIndex] = (short)Console.packColor(segs[idx + 1] >> 24 & 255);
                    // The value is replaced by the group number and the entry's position in the
                    // group, so the original value is gone after this pass. Example: the third
                    // record of group 1 becomes 1 | 2 << 8 = 513.
                    segs[idx + 1] = groupCount | hitCount << 8;
                    dataIndex++;
                    hitCount++;
                } else if(segs[idx] == 53)
                    weight = segs[idx + 1];
            }
            
            // baseIndex is the group's first groupData entry and frameCount its number of entries.
            if(hitCount != 0) {
                group.frameCount = hitCount;
                group.reset();
                groupCount++;
            }
        }
    }
    
    /**
     * Empties the world state: releases each live effect (so its vertex and cell follow-ups run),
     * clears all three rings, every cell head and each used unit, and resets the group counters.
     * unitUsed itself keeps its value.
     */
    public static final void resetWorld() {
        activeEffects = 0;
        persistentEffects = 0;
        Player.activeList = null;
        Achievements.target = null;
        Achievements.attacker = null;
        Alerts.pendingAlert = null;
        for(int idx = 0; idx < 16; idx++) {
            if(0 != (effectPool[idx].flags & 1))
                releaseEffect(effectPool[idx]);
        }
        waitingList = null;
        activeList = null;
        blockedList = null;
        stateCodes[0] = '\0';
        for(int idx = 0; idx < 1024; idx++)
            tileUnits[idx] = null;
        for(int idx = 0; idx < unitUsed; idx++)
            unitPool[idx].reset();
        dataIndex = 0;
        groupCount = 0;
    }
    
    /**
     * Calls performTask on the units in the cell at (x, y): all of them with force, otherwise only
     * those with order.flipX 8. Returns true if any unit acted; in dungeon mode the cell at the
     * pick position is left alone.
     */
    public static final boolean cancelUnitsAt(int x, int y, boolean force) {
        boolean result = false;
        if(Player.dungeonMode && x == GameController.pickX && y == GameController.pickY)
            return false;
        Unit next;
        for(Unit unit = unitAtPoint(x, y); unit != null; unit = next) {
            // next is read first because performTask may unlink the unit.
            next = unit.parentUnit;
            if(force || unit.order.flipX == 8) {
                // A flipX 8 unit whose thing has a direction bit stops the walk with false, even
                // if units before it already acted.
                if(unit.order.flipX == 8) {
                    int idx = (unit.flags & 0xffff) - 1;
                    if(0 != (Renderer.thingFlags[idx] & 0xf000000))
                        return false;
                }
                unit.performTask();
                result = true;
            }
        }
        return result;
    }
    
    /**
     * Consumes pendingAction once: sets targetCell from bits 8-30, then starts level kind + 1
     * directly, or, when bit 31 is set and the current level's bit in Player.unlockFlags is still
     * clear, sets that bit and queues task 51 with MenuScreens.lastMenuId = kind + 1 instead.
     * Example: (0x123 << 8) | 2 gives targetCell 0x123 and starts level 3.
     */
    public static final void applyPendingAction() {
        if(GameWorld.pendingAction == 0)
            return;
        
        Player.pendingCount = 0;
        Player.pendingTarget = null;
        GameWorld.targetCell = (GameWorld.pendingAction & 0x7fffffff) >> 8;
        short kind = (short)(GameWorld.pendingAction & 255);
        int needsMessage = 0;
        short lastIdx = (short)(GameController.levelIndex - 1);
        if((GameWorld.pendingAction & 0x80000000) != 0 && 0 == (Player.unlockFlags & 1 << lastIdx)) {
            Player.unlockFlags |= 1 << lastIdx;
            needsMessage = 1;
        }
        
        if(needsMessage != 0) {
            MenuScreens.lastMenuId = (short)(1 + kind);
            Game.queueTask(51, (short)3, (short)283);
        } else
            Game.startLevel(1 + kind, false);
        
        GameWorld.pendingAction = 0;
    }
    
    /**
     * Syncs each monster's task position (turns, power) with its thing after a load. On an
     * unlocked level while not in a game, up to eight monsters may instead be reassigned at their
     * stored spot, subject to a random draw, the monster counts and no matching unit being there;
     * those lose flag 0x400000.
     */
    private static final void updateUnitPositions() {
        int lastIdx = GameController.levelIndex - 1;
        if(!inGame && 0 != (Player.unlockFlags & 1 << lastIdx)) {
            Player.countMonsters();
            int count = 0;
            int low;
            int high = low = Player.monsterCounts[1];
            int span = high - Player.monsterCounts[0];
            for(int idx = 0; idx < unitUsed; idx++) {
                Unit unit;
                if((unit = unitPool[idx]).task != null) {
                    int pos = unit.getIndex();
                    Monster mon = unit.task;
                    if(0 != (unit.flags & 0x1010000) && 0 == (mon.moveId & 144) && span < high / 2 && count < 8 && App.randomByte() <= 100 && unit.order.flipY != 7 && unit.order.flipY != 2 && findUnitOfType(mon.turns, mon.power, 32175) == null) {
                        unit.reassign(mon.turns, mon.power, 32);
                        unit.flags &= 0xffbfffff;
                        span++;
                        count++;
                    } else {
                        mon.turns = Renderer.thingData[Renderer.thingXOffset + pos];
                        mon.power = Renderer.thingData[Renderer.thingYOffset + pos];
                    }
                }
            }
        } else {
            for(int idx = 0; idx < unitUsed; idx++) {
                Unit unit;
                if((unit = unitPool[idx]).task != null) {
                    int pos = unit.getIndex();
                    Monster mon = unit.task;
                    mon.turns = Renderer.thingData[Renderer.thingXOffset + pos];
                    mon.power = Renderer.thingData[Renderer.thingYOffset + pos];
                }
            }
        }
    }
    
    /**
     * Returns the head of the cell holding world point (x, y), or null off the 32 by 32 grid.
     * Example: (100, 2000) is cell (1, 31), tileUnits[993].
     */
    public static final Unit unitAtPoint(int x, int y) {
        int cellX = x >> 6;
        int cellY = y >> 6;
        if(cellX < 0 || cellX >= 32 || cellY < 0 || cellY >= 32)
            return null;
        return tileUnits[cellY * 32 + cellX];
    }
    
    /**
     * Returns the first unit in the cell at (x, y) whose order.flipX bit is set in mask. When mask
     * has bit 2 (flipX 1) and the point lies in the cell of GameController.targetX/targetY,
     * unitPool[1] is returned without walking the chain. Example: mask 64 finds units with flipX
     * 6.
     */
    public static final Unit findUnitOfType(int x, int y, int mask) {
        if((mask & 2) != 0 && x >> 6 == GameController.targetX >> 6 && y >> 6 == GameController.targetY >> 6)
            return unitPool[1];
        
        for(Unit unit = unitAtPoint(x, y); unit != null; unit = unit.parentUnit) {
            if((mask & 1 << unit.order.flipX) != 0)
                return unit;
        }
        
        return null;
    }
    
    /**
     * Moves a monster onto the active ring with the effect checks on and no distance limit.
     */
    public static final void queueUnit(Unit unit) {
        queueUnitMove(unit, true, false);
    }
    
    /**
     * Moves a monster from the waiting ring to the tail of the active ring. Flag 0x400000 is set
     * before the early returns, so a unit left idle by Player.locked, a missing 0x200000 or
     * already being active (0x40000) still gets it.
     */
    public static final void queueUnitMove(Unit unit, boolean checkRange, boolean checkDistance) {
        Monster mon = unit.task;
        // With checkDistance, a unit farther than Achievements.rangeSteps[3] from the player
        // position is left alone.
        if(checkDistance && unit.distanceTo(GameController.posX, GameController.posY) > Achievements.rangeSteps[3])
            return;
        unit.flags |= 0x400000;
        if(Player.locked)
            return;
        
        // Units with order.flipY 2 only wake when 0x200000 is set, and then their targetId is
        // reset from their entity.
        if(unit.order.flipY == 2) {
            if(0 == (unit.flags & 0x200000))
                return;
            unit.targetId = (short)(unit.order.clipRight | 0x400);
        }

        if((unit.flags & 0x40000) != 0)
            return;

        // Unlinks from the waiting ring; a unit that is the head and its own slotA is the ring's
        // only member, so the ring empties.
        if(mon.slotA != null) {
            if(unit == waitingList && mon.slotA == waitingList)
                waitingList = null;
            else {
                if(unit == waitingList)
                    waitingList = mon.slotA;
                mon.slotA.task.slotB = mon.slotB;
                mon.slotB.task.slotA = mon.slotA;
            }
        }
        // Inserting before the head puts the unit at the ring's tail. Example: ring A -> B -> A
        // with C added becomes A -> B -> C -> A, with C.slotB = B and A.slotB = C.
        if(activeList == null) {
            mon.slotA = unit;
            mon.slotB = unit;
            activeList = unit;
        } else {
            mon.slotB = activeList.task.slotB;
            mon.slotA = activeList;
            activeList.task.slotB.task.slotA = unit;
            activeList.task.slotB = unit;
        }
        unit.flags |= 0x40000;
        // The direction bits 0xe000 that rebuildLevel put into moveId are cleared unless this unit
        // is Achievements.target.
        if(Achievements.target != unit)
            unit.task.moveId &= ~0xe000;
        
        if(checkRange) {
            // With checkRange, units with flipY 11 to 15 start an effect at cell (1, 1) for 12 or
            // (0, 1) otherwise; other units start one at their own cell when moveId bit 2 is set.
            if(unit.order.flipY >= 11 && unit.order.flipY <= 15) {
                playEffectAt(unit.order.flipY == 12 ? 1 : 0, 1, 61440);
                return;
            }
            if(0 != (mon.moveId & 2))
                playEffectAt(mon.turns >> 6, mon.power >> 6, 61440);
        }
    }
    
    /**
     * Calls finishAction(false) on each monster (order.flipX 2, flipY below 11) that has flag
     * 0x20000 and moveId bit 128 clear.
     */
    public static final void processQueuedUnits() {
        for(int idx = 0; idx < unitUsed; idx++) {
            Unit unit;
            if((unit = unitPool[idx]).order != null && unit.order.flipX == 2 && unit.order.flipY < 11 && (unit.flags & 0x20000) != 0 && (unit.task.moveId & 128) == 0)
                unit.finishAction(false);
        }
    }
    
    /**
     * Mirror of queueUnitMove: takes a unit off the active ring, appends it at the waiting ring's
     * tail and clears 0x40000. Units without 0x40000 are ignored, so a unit already idle is left
     * where it is.
     */
    public static final void dequeueUnit(Unit unit) {
        Monster mon = unit.task;
        if((unit.flags & 0x40000) == 0)
            return;
        if(mon.slotA != null) {
            if(unit == activeList && mon.slotA == activeList)
                activeList = null;
            else {
                if(unit == activeList)
                    activeList = mon.slotA;
                mon.slotA.task.slotB = mon.slotB;
                mon.slotB.task.slotA = mon.slotA;
            }
        }
        if(waitingList == null) {
            mon.slotA = unit;
            mon.slotB = unit;
            waitingList = unit;
        } else {
            mon.slotB = waitingList.task.slotB;
            mon.slotA = waitingList;
            waitingList.task.slotB.task.slotA = unit;
            waitingList.task.slotB = unit;
        }
        unit.flags &= 0xfffbffff;
    }
    
    // Caches the view position and the direction vectors for the current view angle.
    public static final void updateCamera() {
        // In dungeon mode the camera follows the pick position, otherwise the target position.
        if(Player.dungeonMode) {
            viewX = GameController.pickX;
            viewY = GameController.pickY;
            viewAngle = GameController.pickZ;
        } else {
            viewX = GameController.targetX;
            viewY = GameController.targetY;
            viewAngle = GameController.angle;
        }
        // The sine table covers a full turn in 256 steps, so adding 64, a quarter turn, reads the
        // cosine.
        sinAngle = Renderer.sineTable[viewAngle & 255];
        cosAngle = Renderer.sineTable[viewAngle + 64 & 255];
        // Multiplying by 64 and shifting right by 16 turns the table value into a step scaled to
        // 64 units along the view.
        viewDx = cosAngle * 64 >> 16;
        viewDy = -sinAngle * 64 >> 16;
        // The perpendicular uses the angle a quarter turn on: its sine is the view cosine and its
        // cosine is read at angle + 128.
        int sinPerp = Renderer.sineTable[viewAngle + 64 & 255];
        int cosPerp;
        perpDx = (cosPerp = Renderer.sineTable[viewAngle + 64 + 64 & 255]) * 64 >> 16;
        perpDy = -sinPerp * 64 >> 16;
    }
    
    /**
     * Runs the monster updates of one turn: each active unit allowed by moveMode calls updateTask,
     * then, as long as some unit's task position differs from its thing's, blocked units that can
     * no longer attack and units with a clear line to their goal cell are retried. It does nothing
     * while suspended or after its first run in a turn.
     */
    private static final void updateActiveList() {
        if(suspended)
            return;
        if(inUpdate)
            return;
        inUpdate = true;
        blockedList = null;
        if(activeList != null) {
            int changed = 0;
            Unit cur = activeList;
            Unit nextUnit;
            do {
                // The next unit is read before updateTask, which may take the current one off the
                // ring; the loop ends on returning to the head or when the ring has emptied.
                nextUnit = cur.task.slotA;
                if(0 != (cur.task.statusFlags & 2)) {
                    cur = nextUnit;
                } else {
                    // moveMode 1 updates every unit and moveMode 2 only those whose isMilitary()
                    // holds; statusFlags bit 2 skips a unit.
                    if(moveMode == 1 || moveMode == 2 && cur.isMilitary()) {
                        cur.updateTask();
                        int idx = cur.getIndex();
                        // A task position that no longer matches the thing means the unit moved,
                        // which triggers the retry loop below.
                        if(cur.task.turns != Renderer.thingData[Renderer.thingXOffset + idx] || cur.task.power != Renderer.thingData[Renderer.thingYOffset + idx])
                            changed = 1;
                    }
                    cur = nextUnit;
                }
            } while(nextUnit != activeList && activeList != null);
            while(changed != 0) {
                changed = 0;
                Unit blockedCur;
                // Blocked units that canAttackTarget() rejects are dequeued and updated again.
                for(Unit blk = blockedList; blk != null; blk = blockedCur) {
                    blockedCur = blk.task.slotC;
                    if(!blk.canAttackTarget()) {
                        blk.dequeue();
                        blk.updateTask();
                        int idx = blk.getIndex();
                        if(blk.task.turns != Renderer.thingData[Renderer.thingXOffset + idx] || blk.task.power != Renderer.thingData[Renderer.thingYOffset + idx])
                            changed = 1;
                    }
                }
                Unit act = activeList;
                Unit actNext;
                do {
                    actNext = act.task.slotA;
                    // Units with flipY 1 or 10, nibble0 1, nibble1 bit 2 and moveId bit 1024 clear
                    // scan the line from their position to the centre of cell (level, stage), e.g.
                    // level 3 gives x 224; if the first unit met does not have order.flipX 1,
                    // their frame bits 0xf00 and packed state are cleared and they update again.
                    if((0 == (act.task.moveId & 1024) && 0 == (act.task.statusFlags & 2) && (moveMode == 1 || moveMode == 2 && act.isMilitary()) && (act.order.flipY == 1 || act.order.flipY == 10)) && act.task.nibble0 == 1 && 0 != (act.task.nibble1 & 2)) {
                        scanLineForUnits(act.task.turns, act.task.power, 32 + (act.task.level << 6), 32 + (act.task.stage << 6), act, 32175);
                        if(pathFirst != null && pathFirst.order.flipX != 1) {
                            int idx = act.getIndex();
                            Renderer.thingFlags[idx] &= ~0xf00;
                            act.task.clearPacked();
                            act.updateTask();
                            if(act.task.turns != Renderer.thingData[Renderer.thingXOffset + idx] || act.task.power != Renderer.thingData[Renderer.thingYOffset + idx])
                                changed = 1;
                        }
                    }
                    act = actNext;
                } while(actNext != activeList && activeList != null);
                
            }
            return;
        } else
            return;
    }
    
    /**
     * While needsRefresh is set, lets each active unit take a step toward its goal and keeps
     * needsRefresh true until no unit steps any more. The view is refreshed only when a stepping
     * unit is in a cell Renderer.canSeeCell reports as visible.
     */
    public static final void refreshPendingFlag() {
        boolean found = false;
        int wantsRefresh = 0;
        if(!needsRefresh)
            return;
        
        if(activeList != null) {
            Unit cur = activeList;
            do {
                if(cur.stepTowardGoal()) {
                    found = true;
                    if(wantsRefresh == 0 && Renderer.canSeeCell(cur.task.turns >> 6, cur.task.power >> 6))
                        wantsRefresh = 1;
                }
            } while((cur = cur.task.slotA) != activeList);
        }
        
        if(found && wantsRefresh != 0)
            GameController.refreshView();
        
        needsRefresh = found;
    }
    
    /**
     * Places the player for the level start. In a game in dungeon mode it instead leaves dungeon
     * mode and restores the camera to the saved pick position at eye height 15. Otherwise the cell
     * and rotation come from targetCell, which is then cleared, or, when it is 0, from
     * Renderer.skyFlatIndex and Renderer.skyTexture.
     */
    public static final void advanceLevel() {
        if(inGame && Player.dungeonMode) {
            int pickedX = GameController.pickX;
            int pickedY = GameController.pickY;
            int pickedZ = GameController.pickZ;
            Player.dungeonMode = false;
            Player.reset();
            Player.setMode(true, false, false);
            GameController.targetX = pickedX;
            GameController.posX = pickedX;
            GameController.targetY = pickedY;
            GameController.posY = pickedY;
            GameController.eyeHeight = 15;
            GameController.targetEyeHeight = 15;
            GameController.angle = pickedZ;
            GameController.targetAngle = pickedZ;
            Player.reset();
            return;
        }
        
        int cellX;
        int cellY;
        int rot;
        if(GameWorld.targetCell == 0) {
            cellX = Renderer.skyFlatIndex % 32;
            cellY = Renderer.skyFlatIndex / 32;
            rot = Renderer.skyTexture;
        } else {
            cellX = GameWorld.targetCell & 31;
            cellY = GameWorld.targetCell >> 5 & 31;
            rot = GameWorld.targetCell >> 10 & 255;
            GameWorld.targetCell = 0;
        }

        // Rotation codes 0, 1, 2 and 3 map to angles 128, 0, 64 and 192 of the 256-step turn; any
        // other code keeps 64.
        int angle = 64;
        switch(rot) {
            case 0:
                angle = 128;
                break;
            case 1:
                angle = 0;
                break;
            case 2:
                angle = 64;
                break;
            case 3:
                angle = 192;
                break;
            default:
                break;
        }
        
        // The player stands at the cell centre. Example: targetCell 3301 gives cell (5, 7),
        // position (352, 480) and angle 192.
        GameController.posX = GameController.targetX = cellX * 64 + 32;
        GameController.posY = GameController.targetY = cellY * 64 + 32;
        GameController.targetEyeHeight = 36;
        GameController.angle = angle;
        GameController.targetAngle = angle;
        Player.reset();
        GameWorld.lastTickTime = App.frameCount;
        GameController.refreshView();
    }
    
    /**
     * Stores in moveDelta a direction bit value and index for a move from (fromX, fromY) to
     * (cellX, cellY). A difference in x wins over one in y, (-1, -1) selects 240 and 15, and equal
     * cells leave both 0. Example: (3, 5) from (4, 5) gives 32 and 8.
     */
    public static final void computeMoveDirection(int cellX, int cellY, int fromX, int fromY) {
        int dirBits = 0;
        int dirIndex = 0;
        if(cellX == -1 && cellY == -1) {
            dirBits = 240;
            dirIndex = 15;
        } else if(cellX < fromX) {
            dirBits = 32;
            dirIndex = 8;
        } else if(cellX > fromX) {
            dirBits = 128;
            dirIndex = 2;
        } else if(cellY > fromY) {
            dirBits = 16;
            dirIndex = 4;
        } else if(cellY < fromY) {
            dirBits = 64;
            dirIndex = 1;
        }
        moveDelta[0] = dirBits;
        moveDelta[1] = dirIndex;
    }
    
    /**
     * Marks everything in the cell rectangle [left, left + w) by [top, top + h): vertices without
     * flag 0x10 whose centre cell is inside and things inside get 0x200000, and tiles with bit 8
     * get bit 0x20. These are the bits writeWorld saves. The tile loop does not clip, so the
     * rectangle must lie inside the 32 by 32 grid.
     */
    public static final void markRegionVisible(int left, int top, int w, int h) {
        int vertexTotal = Renderer.vertexCount;
        for(int idx = 0; idx < vertexTotal; idx++) {
            if((Renderer.vertexFlags[idx] & 0x10) == 0) {
                // Centre cell of the vertex: half its extent is added to its first corner before
                // the shift by 6. Example: x 256 to 320 gives 288, cell 4.
                int px = Renderer.vertexData[Renderer.vertexXOffset + idx] + (Renderer.vertexData[Renderer.vertexMaxOffset + idx] - Renderer.vertexData[Renderer.vertexXOffset + idx] >> 1) >> 6;
                int py = Renderer.vertexData[Renderer.vertexYOffset + idx] + (Renderer.vertexData[Renderer.vertexMinOffset + idx] - Renderer.vertexData[Renderer.vertexYOffset + idx] >> 1) >> 6;
                if(px >= left && px < left + w && py >= top && py < top + h)
                    Renderer.vertexFlags[idx] |= 0x200000;
            }
        }
        int count = Renderer.segmentCount;
        for(int idx = 0; idx < count; idx++) {
            int cx = Renderer.thingData[Renderer.thingXOffset + idx] >> 6;
            int cy = Renderer.thingData[Renderer.thingYOffset + idx] >> 6;
            if(cx >= left && cx < left + w && cy >= top && cy < top + h)
                Renderer.thingFlags[idx] |= 0x200000;
        }
        for(int row = top; row < top + h; row++) {
            for(int col = left; col < left + w; col++) {
                byte flags;
                if(((flags = Renderer.tileFlags[row * 32 + col]) & 8) != 0)
                    Renderer.tileFlags[row * 32 + col] = (byte)(flags | 0x20);
            }
        }
    }
    
    /**
     * Opens or closes the object of a vertex by toggling vertex flag 0x400000: state 15 only sets
     * it and state 16 only clears it, and a vertex with flag 128 is refused. Setting the bit takes
     * the vertex unit out of its cell, clearing it puts the unit back unless a monster stands
     * there. With force an effect animates the object; without force it returns after the flag and
     * cell update. Returns false when refused.
     */
    public static final boolean setObjectState(int state, int vertex, boolean force) {
        int isVisible = 0;
        // wasSolid means flag 0x10 set and flag 2 clear before the change; it decides the effect's
        // lifetime and whether its release clears the reserved cell.
        int wasSolid = (Renderer.vertexFlags[vertex] & 0x10) != 0 && (Renderer.vertexFlags[vertex] & 2) == 0 ? 1 : 0;
        Snapshot snap = null;
        if((Renderer.vertexFlags[vertex] & 128) != 0)
            return false;
        if(state == 15 && (Renderer.vertexFlags[vertex] & 0x400000) != 0)
            return false;
        if(state == 16 && (Renderer.vertexFlags[vertex] & 0x400000) == 0)
            return false;
        
        // The toggle happens first so the unit handling below sees the new state; the monster
        // check undoes it.
        Renderer.vertexFlags[vertex] ^= 0x400000;
        int scanIdx = firstSpriteIndex;
        // Finds the vertex unit by its stored vertex index plus one within
        // firstSpriteIndex..lastSpriteIndex.
        while(scanIdx <= lastSpriteIndex) {
            Unit unit;
            if(((unit = unitPool[scanIdx]).flags & 0xffff) - 1 != vertex)
                scanIdx++;
            else {
                if((Renderer.vertexFlags[vertex] & 0x400000) != 0)
                    removeUnitFromCell(unit);
                else {
                    // The unit's cell is scanned through its corner point, cell coordinate << 6.
                    for(Unit cellUnit = unitAtPoint(unit.tileIndex % 32 << 6, unit.tileIndex / 32 << 6); cellUnit != null; cellUnit = cellUnit.parentUnit) {
                        // a monster standing in the cell keeps the object from closing
                        if(cellUnit.order.flipX == 2 && cellUnit.order.flipY != 16) {
                            Renderer.vertexFlags[vertex] ^= 0x400000;
                            selectedUnit = unit;
                            return false;
                        }
                    }
                    if(selectedUnit == unit)
                        selectedUnit = null;
                    addUnitToCell(unit, unit.tileIndex % 32, unit.tileIndex / 32);
                }
                break;
            }
        }
        
        // State 15 also sets 0x100000, which releasing a flag-32 effect for this vertex clears
        // again.
        if(state == 15)
            Renderer.vertexFlags[vertex] |= 0x100000;
        if(!force)
            return true;
        // An effect already running for this vertex is reversed rather than a second one
        // allocated.
        for(int idx = 0; idx < 16; idx++) {
            if(0 != (effectPool[idx].flags & 1) && effectPool[idx].vertex == vertex) {
                snap = effectPool[idx];
                break;
            }
        }
        
        if(snap != null) {
            // Swapping counts 0-2 with 3-5 exchanges start and end so the thing heads back, and
            // the effect gets 250 more frames.
            for(int axis = 0; axis < 3; axis++) {
                short coord = snap.counts[0 + axis];
                snap.counts[0 + axis] = snap.counts[3 + axis];
                snap.counts[3 + axis] = coord;
            }
            snap.width = App.frameCount + 250;
            snap.flags |= 4;
            if(state == 15)
                snap.flags |= 16;
            else
                snap.flags |= 32;
        } else {
            (snap = allocEffect(Renderer.wallTextureIndices[Renderer.vertexShade[vertex] & 15], 0, 2)).vertex = vertex;
            // A new effect uses the wall texture as its thing depth and flag 2 to move, and copies
            // the vertex's direction into the thing: 0x20 gives 0x1000000, 0x40 gives 0x8000000,
            // and flag 0x400 or 0x100 mirrors it with 0x20000.
            Renderer.thingFlags[snap.thing] |= 0x500000;
            Renderer.thingFlags[snap.thing] &= 0xf0ffffff;
            if(0 != (Renderer.vertexFlags[vertex] & 0x20))
                Renderer.thingFlags[snap.thing] |= 0x1000000;
            else if(0 != (Renderer.vertexFlags[vertex] & 0x40))
                Renderer.thingFlags[snap.thing] |= 0x8000000;
            if(0 != (Renderer.vertexFlags[vertex] & 0x400) || 0 != (Renderer.vertexFlags[vertex] & 0x100))
                Renderer.thingFlags[snap.thing] |= 0x20000;
            snap.flags |= 4;
            // A solid vertex's effect gets flag 128 so releaseEffect clears its reserved cell;
            // others get 16.
            if(wasSolid != 0)
                snap.flags |= 128;
            else
                snap.flags |= 16;
            // Start is the vertex centre at height 32, and the end lies 64 units on along x (flag
            // 0x20) or y (flag 0x40). Example: x 256..320, y 128..128 with 0x20 runs from (288,
            // 128) to (352, 128).
            snap.counts[0] = (short)(Renderer.vertexData[Renderer.vertexXOffset + vertex] + Renderer.vertexData[Renderer.vertexMaxOffset + vertex] >> 1);
            snap.counts[1] = (short)(Renderer.vertexData[Renderer.vertexYOffset + vertex] + Renderer.vertexData[Renderer.vertexMinOffset + vertex] >> 1);
            snap.counts[2] = 32;
            for(int axis = 0; axis < 3; axis++)
                snap.counts[3 + axis] = snap.counts[0 + axis];
            if(0 != (Renderer.vertexFlags[vertex] & 0x20))
                snap.counts[3] += 64;
            else if(0 != (Renderer.vertexFlags[vertex] & 0x40))
                snap.counts[4] += 64;
            // Lifetime in frames: 1000 for a solid vertex, 400 otherwise.
            if(wasSolid != 0)
                snap.width = App.frameCount + 1000;
            else
                snap.width = App.frameCount + 400;
            // Closing runs the same path backwards and frees the vertex's reserved slot; opening a
            // non-solid vertex records it with setSelected.
            if(state == 16) {
                for(int axis = 0; axis < 3; axis++) {
                    short coord = snap.counts[0 + axis];
                    snap.counts[0 + axis] = snap.counts[3 + axis];
                    snap.counts[3 + axis] = coord;
                }
                snap.flags |= 32;
                if(wasSolid == 0)
                    setSelected(vertex, false);
            } else if(state == 15 && wasSolid == 0)
                setSelected(vertex, true);
            // The thing starts at the start point; updateEffects moves it from there.
            Renderer.thingData[Renderer.thingXOffset + snap.thing] = snap.counts[0];
            Renderer.thingData[Renderer.thingYOffset + snap.thing] = snap.counts[1];
            Renderer.thingData[Renderer.thingTexOffset + snap.thing] = snap.counts[2];
        }
        // For flag 32 the thing is moved by Renderer.moveThing to counts 3 and 4, otherwise its
        // position is refreshed where it is.
        if((snap.flags & 32) != 0)
            Renderer.moveThing(snap.thing, snap.counts[3], snap.counts[4]);
        else
            Renderer.updateThingPosition(snap.thing);
        return true;
    }
    
    /**
     * Records idx in the first free entry of reservedSlots when on, or frees the entry holding idx
     * when off; if no entry fits, nothing changes.
     */
    private static final void setSelected(int idx, boolean on) {
        int found = 0;
        int slot;
        for(slot = 0; slot < 4; slot++) {
            if(on && reservedSlots[slot] == -1 || !on && reservedSlots[slot] == idx) {
                found = 1;
                break;
            }
        }
        
        if(found != 0) {
            if(on)
                reservedSlots[slot] = idx;
            else
                reservedSlots[slot] = -1;
        }
    }
    
    /**
     * Begins a turn. While Player.statusCounts[3] is positive only every second turn is full:
     * statusCounts[17] is incremented and an even value gives a full turn. Example: 3 becomes 4, a
     * full turn with moveMode 1; next turn 5 gives moveMode 2. A full turn also updates every
     * unit's effects and starts an effect at cell (2, 0).
     */
    public static final void startTurn() {
        // A previous turn still stepping units is reported as error code 95.
        if(needsRefresh)
            App.showErrorCode(95);
        int fullTurn = 0;
        if(Player.statusCounts[3] > 0) {
            Player.statusCounts[17]++;
            if(Player.statusCounts[17] % 2 == 0)
                fullTurn = 1;
        } else
            fullTurn = 1;
        Player.prepareTurn();
        if(fullTurn != 0)
            moveMode = 1;
        else
            moveMode = 2;
        // Clearing inUpdate lets updateActiveList run once in this turn.
        inUpdate = false;
        lastTickTime = App.frameCount;
        if(fullTurn != 0) {
            for(int idx = 0; idx < unitUsed; idx++) {
                Unit unit;
                (unit = unitPool[idx]).updateEffects();
            }
            // The mask combines moveDelta[1], 0xf000, the controller's flags under 0xf000000 and
            // 0x10000000.
            int extraFlags = GameController.collectFlags(0xf000000);
            playEffectAt(2, 0, moveDelta[1] | 0xf000 | extraFlags | 0x10000000);
            GameController.markDirty();
        }
        // gameMode 4 makes the controlled unit call findTarget with Achievements.rangeSteps[5].
        if(gameMode == 4)
            Player.controlledUnit().findTarget(Achievements.rangeSteps[5], 0, 64);
    }
    
    /**
     * Releases each live effect whose flags share any bit with flag.
     */
    public static final void removeEffectsWithFlag(int flag) {
        for(int idx = 0; idx < 16; idx++) {
            Snapshot snap;
            if(((snap = effectPool[idx]).flags & 1) != 0 && (snap.flags & flag) != 0)
                releaseEffect(snap);
        }
    }
    
    /**
     * Takes the first free effect slot, binds it to that slot's fixed thing and resets the thing's
     * state, scale and flags; the slot's flags get bit 1 added to mark it used. Returns null and
     * reports error code 34 when all sixteen are live.
     */
    public static final Snapshot allocEffect(int depth, int offset, int flags) {
        int free;
        for(free = 0; free < 16 && (effectPool[free].flags & 1) != 0; free++) {
        }
        
        if(free == 16) {
            App.showErrorCode(34);
            return null;
        }
        
        Snapshot snap = effectPool[free];
        int idx;
        for(idx = 0; idx < 6; idx++)
            snap.counts[idx] = 0;
        
        // Expiry value that updateEffects compares with App.frameCount; callers adjust it after
        // allocation.
        snap.width = App.elapsedMillis();
        snap.vertex = -1;
        // Slot i always uses thing Renderer.paletteIndexTable[i].
        snap.thing = Renderer.paletteIndexTable[free];
        Renderer.thingData[Renderer.thingStateOffset + snap.thing] = 0;
        Renderer.thingData[Renderer.thingScaleOffset + snap.thing] = 64;
        snap.flags = flags | 1;
        // Overwriting all thing flags also drops the hidden bit 0x10000 that releaseEffect set.
        // Example: depth 12 with offset 2 gives 12 | 2 << 8 = 524.
        Renderer.thingFlags[snap.thing] = depth | offset << 8;
        if(0 != (snap.flags & 2))
            persistentEffects++;
        
        activeEffects++;
        GameController.refreshView();
        return snap;
    }
    
    /**
     * Starts a non-moving effect (flag 64) of the given kind with start and end both at (x, y, z)
     * and places its thing there. Kinds 192, 198 and 244 use state 5 and 300 more; kind 234 uses
     * state 4, scale 48, height 32, a random mirror and 400 more.
     */
    public static final Snapshot spawnEffect(int kind, int x, int y, int z) {
        Snapshot snap;
        (snap = allocEffect(kind, 0, 64)).width = App.elapsedMillis();
        short[] thingData = Renderer.thingData;
        int xi = Renderer.thingXOffset + snap.thing;
        short sx = (short)x;
        snap.counts[3] = sx;
        snap.counts[0] = sx;
        thingData[xi] = sx;
        int yi = Renderer.thingYOffset + snap.thing;
        short sy = (short)y;
        snap.counts[4] = sy;
        snap.counts[1] = sy;
        thingData[yi] = sy;
        int zi = Renderer.thingTexOffset + snap.thing;
        short sz = (short)z;
        snap.counts[5] = sz;
        snap.counts[2] = sz;
        thingData[zi] = sz;
        switch(kind) {
            case 192:
            case 198:
            case 244:
                Renderer.thingData[Renderer.thingStateOffset + snap.thing] = 5;
                snap.width += 300;
                break;
            case 234:
                Renderer.thingData[Renderer.thingStateOffset + snap.thing] = 4;
                Renderer.thingData[Renderer.thingScaleOffset + snap.thing] = 48;
                Renderer.thingData[Renderer.thingTexOffset + snap.thing] = 32;
                if((App.randomPositiveInt() & 1) != 0)
                    Renderer.thingFlags[snap.thing] |= 0x20000;
                else
                    Renderer.thingFlags[snap.thing] &= ~0x20000;
                snap.width += 400;
                break;
            default:
                break;
        }
        Renderer.updateThingPosition(snap.thing);
        return snap;
    }
    
    /**
     * Frees an effect slot and hides its thing, then runs at most one follow-up, checked in this
     * order: flag 32 clears vertex bit 0x100000, flag 16 only marks the view dirty, flag 128
     * removes the reserve sentinel from the vertex's centre cell and clears pathBlocked.
     */
    public static final void releaseEffect(Snapshot snap) {
        Renderer.thingFlags[snap.thing] |= 0x10000;
        snap.flags &= ~1;
        if((snap.flags & 32) != 0) {
            Renderer.vertexFlags[snap.vertex] &= 0xffefffff;
            GameController.markDirty();
            return;
        }
        if((snap.flags & 16) != 0) {
            GameController.markDirty();
            return;
        }
        if((snap.flags & 128) != 0) {
            int vertex = snap.vertex;
            // The centre cell is the mean of the two corner cells. Example: x 256..320 gives cells
            // 4 and 5, (4 + 5) >> 1 = 4.
            clearCellUnits((Renderer.vertexData[Renderer.vertexXOffset + vertex] >> 6) + (Renderer.vertexData[Renderer.vertexMaxOffset + vertex] >> 6) >> 1, (Renderer.vertexData[Renderer.vertexYOffset + vertex] >> 6) + (Renderer.vertexData[Renderer.vertexMinOffset + vertex] >> 6) >> 1);
            GameController.markDirty();
            GameWorld.pathBlocked = false;
        }
    }
    
    /**
     * Ages and moves live effects once per call and recounts activeEffects and persistentEffects.
     * An effect expires when App.frameCount reaches its width unless flag 0x200 holds it, and flag
     * 8 skips the view refresh on expiry. Moving effects (flag 2) step x, y and z by
     * GameController.stepSize toward counts 3-5, clamped so they stop exactly there.
     */
    public static final void updateEffects() {
        if(0 == activeEffects)
            return;
        int anyMoved = 0;
        activeEffects = 0;
        persistentEffects = 0;
        for(int idx = 0; idx < 16; idx++) {
            Snapshot snap;
            if(((snap = effectPool[idx]).flags & 1) == 0)
                continue;
            if((snap.flags & 0x200) == 0 && App.frameCount >= snap.width) {
                if((snap.flags & 8) == 0)
                    GameController.refreshView();
                releaseEffect(snap);
            } else {
                activeEffects++;
                if((snap.flags & 2) != 0) {
                    persistentEffects++;
                    // Example: x 288 moving toward 352 with stepSize 24 goes 312, 336, then 352.
                    if(Renderer.thingData[Renderer.thingXOffset + snap.thing] < snap.counts[3]) {
                        Renderer.thingData[Renderer.thingXOffset + snap.thing] += GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingXOffset + snap.thing] > snap.counts[3])
                            Renderer.thingData[Renderer.thingXOffset + snap.thing] = snap.counts[3];
                    } else if(Renderer.thingData[Renderer.thingXOffset + snap.thing] > snap.counts[3]) {
                        Renderer.thingData[Renderer.thingXOffset + snap.thing] -= GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingXOffset + snap.thing] < snap.counts[3])
                            Renderer.thingData[Renderer.thingXOffset + snap.thing] = snap.counts[3];
                    }
                    if(Renderer.thingData[Renderer.thingYOffset + snap.thing] < snap.counts[4]) {
                        Renderer.thingData[Renderer.thingYOffset + snap.thing] += GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingYOffset + snap.thing] > snap.counts[4])
                            Renderer.thingData[Renderer.thingYOffset + snap.thing] = snap.counts[4];
                    } else if(Renderer.thingData[Renderer.thingYOffset + snap.thing] > snap.counts[4]) {
                        Renderer.thingData[Renderer.thingYOffset + snap.thing] -= GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingYOffset + snap.thing] < snap.counts[4])
                            Renderer.thingData[Renderer.thingYOffset + snap.thing] = snap.counts[4];
                    }
                    if(Renderer.thingData[Renderer.thingTexOffset + snap.thing] < snap.counts[5]) {
                        Renderer.thingData[Renderer.thingTexOffset + snap.thing] += GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingTexOffset + snap.thing] > snap.counts[5])
                            Renderer.thingData[Renderer.thingTexOffset + snap.thing] = snap.counts[5];
                    } else if(Renderer.thingData[Renderer.thingTexOffset + snap.thing] > snap.counts[5]) {
                        Renderer.thingData[Renderer.thingTexOffset + snap.thing] -= GameController.stepSize;
                        if(Renderer.thingData[Renderer.thingTexOffset + snap.thing] < snap.counts[5])
                            Renderer.thingData[Renderer.thingTexOffset + snap.thing] = snap.counts[5];
                    }
                    anyMoved = 1;
                    // Once all three coordinates arrive, width 0 makes the effect expire on the
                    // next call.
                    if(Renderer.thingData[Renderer.thingTexOffset + snap.thing] == snap.counts[5] && Renderer.thingData[Renderer.thingYOffset + snap.thing] == snap.counts[4] && Renderer.thingData[Renderer.thingXOffset + snap.thing] == snap.counts[3])
                        snap.width = 0;
                    // Flag 4 skips updateThingPosition here; setObjectState sets it on its
                    // effects.
                    if((snap.flags & 4) == 0)
                        Renderer.updateThingPosition(snap.thing);
                }
            }
        }
        
        if(anyMoved != 0)
            GameController.refreshView();
    }
    
    /**
     * Writes the world record; readWorld reads exactly these fields in this order, so both must
     * change together. includeUnits is passed to each unit's getSaveFlags and also marks the
     * things of some flipX 9 units as hidden.
     */
    private static final void writeWorld(DataOutputStream stream, boolean includeUnits) {
        try {
            GameController.checkpoint();
            // The grid width comes first; readWorld treats a different width as no saved world.
            stream.writeInt(Renderer.mapGridWidth);
            stream.writeBoolean(GameWorld.saveFlag);
            int now = App.elapsedStart;
            // Play time is brought up to date before it is stored.
            GameWorld.playTime += now - GameWorld.lastPlayClock;
            GameWorld.lastPlayClock = now;
            stream.writeInt(GameWorld.playTime);
            writeUnits(stream, includeUnits);
            GameController.checkpoint();
            int bitCount = 0;
            int bitByte = 0;
            int vertexTotal = Renderer.vertexCount;
            int bitIdx = 0;
            int bitAcc = 0;
            // One bit per vertex for 0x200000, least significant bit first, eight per byte, with a
            // final partial byte. Example: 10 vertices take two bytes.
            for(int idx = 0; idx < vertexTotal; idx++) {
                if(bitIdx == 8) {
                    stream.writeByte((byte)bitAcc);
                    bitIdx = 0;
                    bitAcc = 0;
                }
                if((Renderer.vertexFlags[idx] & 0x200000) != 0)
                    bitAcc |= 1 << bitIdx;
                bitIdx++;
            }
            
            if(bitIdx != 0)
                stream.writeByte((byte)bitAcc);
            
            // Open state (0x400000) of the vertices having both flags 16 and 4, one bit each. A
            // byte is written for each pass over up to eight of them, so trailing vertices without
            // those flags can add a zero byte; readWorld runs the same loop and stays in step.
            int vertexLimit = Renderer.vertexCount;
            int vi = 0;
            while(vi < vertexLimit) {
                int packed = 0;
                int bitPos = 0;
                for(; bitPos < 8 && vi != vertexLimit; vi++) {
                    int vf = Renderer.vertexFlags[vi];
                    if(0 != (vf & 16) && 0 != (vf & 4)) {
                        if(0 != (vf & 0x400000))
                            packed |= 1 << bitPos;
                        bitPos++;
                    }
                }
                stream.writeByte(packed);
            }
            // Two bits per thing, four things per byte: first whether it is hidden (0x10000, or a
            // qualifying saved flipX 9 unit), then 0x200000. The count is rounded up to whole
            // groups of four, and readWorld walks the same groups.
            int segTotal = Renderer.segmentCount;
            int seg = 0;
            while(seg < segTotal) {
                int segByte = 0;
                int bitPos = 0;
                while(bitPos < 8) {
                    int flag = 0;
                    Unit unit;
                    FrameHeader fh;
                    if(includeUnits && Renderer.thingData[Renderer.thingSpriteOffset + seg] != -1 && (fh = (unit = unitPool[Renderer.thingData[Renderer.thingSpriteOffset + seg]]).order).flipX == 9 && fh.flipY != 16 && (unit.task.moveId & 128) == 0)
                        flag = 1;
                    if(flag == 0 && 0 != (Renderer.thingFlags[seg] & 0x10000))
                        flag = 1;
                    if(flag != 0)
                        segByte |= 1 << bitPos;
                    bitPos++;
                    if(0 != (Renderer.thingFlags[seg] & 0x200000))
                        segByte |= 1 << bitPos;
                    bitPos++;
                    seg++;
                }
                stream.writeByte(segByte);
            }
            // Tile bit 32 for all 1024 cells, eight per byte: 128 bytes.
            for(int row = 0; row < 1024; row += 8) {
                int rowBits = 0;
                for(int col = 0; col < 8; col++)
                    if(0 != (Renderer.tileFlags[row + col] & 32))
                        rowBits |= 1 << col;
                stream.writeByte(rowBits);
            }
            
            // Per map line: a header byte with bits 27-29 of the line word, plus 128 when some
            // record other than types 47 and 10 has a third int of 0; then one bit per such record
            // follows, set where the third int is 0.
            int lineCount = Renderer.lineIndexCountLoaded;
            for(int line = 0; line < lineCount; line++) {
                int word = Renderer.mapLineIndex[line];
                int segCount = 3 * ((word & 0x7f00000) >> 20);
                int segBase = 3 * ((word & 0xffc00) >> 10);
                int special = 0;
                for(int s = 0; s < segCount; s += 3) {
                    int kindA = Renderer.mapThingIndex[segBase + s];
                    int kindB = Renderer.mapThingIndex[segBase + s + 2];
                    if(kindA != 47 && kindA != 10 && kindB == 0) {
                        special = 1;
                        break;
                    }
                }
                
                int header = (word & 0x38000000) >> 27;
                if(special != 0)
                    header |= 128;
                stream.writeByte((byte)header);
                if(special != 0) {
                    int sbit = 0;
                    int sbyte = 0;
                    for(int s = 0; s < segCount; s += 3) {
                        int kindA = Renderer.mapThingIndex[segBase + s];
                        int kindB = Renderer.mapThingIndex[segBase + s + 2];
                        if(kindA != 47 && kindA != 10) {
                            if(kindB == 0)
                                sbyte |= 1 << sbit;
                            if(++sbit == 8) {
                                stream.writeByte((byte)sbyte);
                                sbyte = 0;
                                sbit = 0;
                            }
                        }
                    }
                    
                    if(sbit != 0)
                        stream.writeByte((byte)sbyte);
                }
            }
            
            GameController.checkpoint();
            // Only live animation slots are written, after their count; readWorld fills the first
            // animCount slots from them.
            stream.writeByte(GameWorld.animCount);
            for(int idx = 0; idx < 16; idx++) {
                AnimSlot slot;
                if((slot = animations[idx]).count != 0)
                    slot.write(stream);
            }
            
            // All twenty screens are written whatever their state.
            stream.writeByte(GameWorld.channelCount);
            for(int idx = 0; idx < 20; idx++)
                soundChannels[idx].write(stream);
            
            stream.writeInt(nextSlot);
            stream.writeInt(Player.lives);
            stream.writeInt(Player.lifeTime);
            stream.writeByte((byte)Player.rank);
            stream.writeByte(Player.mood);
            stream.writeByte(Player.tier);
            for(int idx = 0; idx < 8; idx++)
                stream.writeShort(Player.inventory[idx]);
            
            stream.writeByte(Renderer.minLightLevel);
            stream.writeByte(Renderer.maxLightLevel);
            stream.writeByte(Renderer.lightStep);
            stream.writeBoolean(Renderer.fullyClipped);
            stream.writeBoolean(Renderer.skipRender);
            stream.writeInt(Renderer.colorBufferA[0]);
            stream.writeInt(Renderer.colorBufferB[0]);
            // The selected unit is stored by its slot, -1 for none.
            if(selectedUnit == null) {
                stream.writeShort(-1);
            } else {
                stream.writeShort(selectedUnit.findSlot());
            }
            GameController.checkpoint();
            return;
        }
        
        catch(IOException ex) {
            App.showError(ex, 49);
        }
    }
    
    /**
     * Reads the world record that matches loadSource; levels above 7 have none. A missing record
     * resets playTime and leaves the world unchanged.
     */
    public static final void loadWorld() {
        GameWorld.lastPlayClock = App.elapsedStart;
        if(GameController.levelIndex > 7)
            return;
        DataInputStream stream;
        try {
            if(GameWorld.loadSource == 1)
                stream = Console.openStream("SDFWORLD");
            else
                stream = Console.openStream((new StringBuffer()).append("SDBWORLD").append(GameController.levelIndex - 1).toString());
        } catch(Exception ex) {
            GameWorld.playTime = 0;
            return;
        }
        readWorld(stream);
    }
    
    /**
     * Applies a world record on top of the freshly built level, in writeWorld's order. Vertex and
     * tile bits are only ORed in, so bits already set stay set, while thing bits are both set and
     * cleared.
     */
    private static final void readWorld(DataInputStream stream) {
        try {
            int mapWidth;
            // A width mismatch means the record belongs to another map: playTime is reset and,
            // unless the width read is 0, targetCell too; nothing else is read.
            if((mapWidth = stream.readInt()) != Renderer.mapGridWidth) {
                if(mapWidth != 0)
                    GameWorld.targetCell = 0;
                GameWorld.playTime = 0;
                return;
            }
            GameWorld.saveFlag = stream.readBoolean();
            GameWorld.playTime = stream.readInt();
            readUnits(stream);
            int vertexTotal = Renderer.vertexCount;
            byte curByte = 0;
            int bitIdx = 8;
            for(int idx = 0; idx < vertexTotal; idx++) {
                if(bitIdx == 8) {
                    curByte = stream.readByte();
                    bitIdx = 0;
                }
                if((curByte & 1 << bitIdx) != 0)
                    Renderer.vertexFlags[idx] |= 0x200000;
                bitIdx++;
            }
            
            int vertexLimit = Renderer.vertexCount;
            int vi = 0;
            while(vi < vertexLimit) {
                byte packed = stream.readByte();
                int bitPos = 0;
                for(; bitPos < 8 && vi != vertexLimit; vi++) {
                    int vf = Renderer.vertexFlags[vi];
                    if(0 != (vf & 16) && 0 != (vf & 4)) {
                        if(0 != (packed & 1 << bitPos)) {
                            // An open vertex gets 0x500000 and its centre cell loses the reserve
                            // sentinel, as releaseEffect does when a solid vertex's opening ends.
                            Renderer.vertexFlags[vi] |= 0x500000;
                            clearCellUnits((Renderer.vertexData[Renderer.vertexXOffset + vi] >> 6) + (Renderer.vertexData[Renderer.vertexMaxOffset + vi] >> 6) >> 1, (Renderer.vertexData[Renderer.vertexYOffset + vi] >> 6) + (Renderer.vertexData[Renderer.vertexMinOffset + vi] >> 6) >> 1);
                        }
                        bitPos++;
                    }
                }
            }
            GameController.checkpoint();
            int segTotal = Renderer.segmentCount;
            int seg = 0;
            while(seg < segTotal) {
                byte segBits = stream.readByte();
                int bit = 0;
                while(bit < 8) {
                    if(0 != (segBits & 1 << bit))
                        Renderer.thingFlags[seg] |= 0x10000;
                    else
                        Renderer.thingFlags[seg] &= 0xfffeffff;
                    bit++;
                    if(0 != (segBits & 1 << bit))
                        Renderer.thingFlags[seg] |= 0x200000;
                    else
                        Renderer.thingFlags[seg] &= 0xffdfffff;
                    bit++;
                    seg++;
                }
            }
            
            GameController.checkpoint();
            for(int row = 0; row < 1024; row += 8) {
                byte rowBits = stream.readByte();
                for(int col = 0; col < 8; col++)
                    if(0 != (rowBits & 1 << col))
                        Renderer.tileFlags[row + col] |= 32;
            }
            int lineCount = Renderer.lineIndexCountLoaded;
            for(int line = 0; line < lineCount; line++) {
                byte header;
                // header & 15 keeps the three line bits, since bit 7 only flags the bit list; they
                // go back into bits 27-29 of the line word.
                int kindBits = (header = stream.readByte()) & 15;
                Renderer.mapLineIndex[line] = Renderer.mapLineIndex[line] & 0xc7ffffff | kindBits << 27;
                int segBase = 3 * ((Renderer.mapLineIndex[line] & 0xffc00) >> 10);
                int segCount = 3 * ((Renderer.mapLineIndex[line] & 0x7f00000) >> 20);
                // A set bit restores a 0 third int for that record; other records keep their value
                // from the map.
                if((header & 128) != 0) {
                    byte sbyte = 0;
                    int sbit = 8;
                    for(int s = 0; s < segCount; s += 3) {
                        int kindA;
                        if((kindA = Renderer.mapThingIndex[segBase + s]) != 47 && kindA != 10) {
                            if(sbit == 8) {
                                sbit = 0;
                                sbyte = stream.readByte();
                            }
                            if((sbyte & 1 << sbit) != 0)
                                Renderer.mapThingIndex[segBase + s + 2] = 0;
                            sbit++;
                        }
                    }
                }
            }
            GameWorld.animCount = stream.readByte();
            for(int idx = 0; idx < 16; idx++) {
                AnimSlot slot = animations[idx];
                if(idx < GameWorld.animCount)
                    slot.read(stream);
                else
                    slot.count = 0;
            }
            // Screen records are read to keep the stream in step, then every screen is reset and
            // channelCount zeroed, so no screen survives a load.
            GameWorld.channelCount = stream.readByte();
            for(int idx = 0; idx < 20; idx++) {
                Screen chan;
                (chan = soundChannels[idx]).read(stream);
                if(chan.waitingFor > 0) {
                    chan.active = true;
                    continue;
                }
                chan.active = false;
            }
            GameWorld.channelCount = 0;
            for(int idx = 0; idx < 20; idx++)
                soundChannels[idx].reset();
    
            // The animations just restored are stepped at once.
            refreshAnimations();
            nextSlot = stream.readInt();
            Player.lives = stream.readInt();
            Player.lifeTime = stream.readInt();
            Player.rank = stream.readByte();
            Player.mood = stream.readByte();
            Player.tier = stream.readByte();
            for(int idx = 0; idx < 8; idx++)
                Player.inventory[idx] = stream.readShort();
            
            // Light levels are stored as bytes and read back unsigned, 0..255.
            Renderer.minLightLevel = (short)stream.readUnsignedByte();
            Renderer.maxLightLevel = (short)stream.readUnsignedByte();
            Renderer.lightStep = stream.readByte();
            Renderer.fullyClipped = stream.readBoolean();
            Renderer.skipRender = stream.readBoolean();
            // Ceiling and floor colours are restored through the fill methods rather than by
            // writing the buffers.
            Renderer.fillCeiling(stream.readInt());
            Renderer.fillFloor(stream.readInt());
            short selIdx;
            if((selIdx = stream.readShort()) != -1)
                selectedUnit = unitPool[selIdx];
            Alerts.alertState = 0;
            Alerts.alertTimer = 0;
            Alerts.alertCount = 0;
            // Monster task positions are synced last, once all thing positions are loaded.
            updateUnitPositions();
            return;
        }
        
        catch(IOException ex) {
            App.showError(ex, 33);
        }

    }
    
    // At exit: keeps the settings (games are saved by the save tasks)
    public static final void save() {
        saveConfig();
    }
    
    // Start step: saves without a valid config cannot be continued, so they are deleted
    public static final boolean load() {
        if(!hasConfigSave())
            deleteSaves(false);
        return true;
    }
    
    /**
     * Writes the config record: version 112 first, then mode, options, score, step frames, five
     * resources, eleven layout pairs and fastMode. loadConfig reads them in this order, so both
     * must change together.
     */
    public static final void saveConfig() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            (out = new DataOutputStream(buffer)).writeInt(112);
            out.writeByte(gameMode);
            out.writeBoolean(Game.vibrationEnabled);
            out.writeBoolean(Player.canSave);
            out.writeInt(Player.score);
            out.writeInt(GameController.stepFrames);
            out.writeInt(Player.gold);
            out.writeInt(Player.wood);
            out.writeInt(Player.stone);
            out.writeInt(Player.food);
            out.writeInt(Player.iron);
            for(int idx = 0; idx < 11; idx++) {
                out.writeInt(MenuScreens.savedLayout[idx * 2]);
                out.writeInt(MenuScreens.savedLayout[idx * 2 + 1]);
            }
    
            out.writeBoolean(GameController.fastMode);
            // The bytes are taken from the buffer and stored under SDCONFIG by Console.saveData.
            byte bytes[] = buffer.toByteArray();
            out.close();
            System.gc();
            Console.saveData("SDCONFIG", bytes);
            return;
        }
        
        catch(Exception ex) {
            App.showError(ex, 43);
        }
    }
    
    /**
     * Reads the config record written by saveConfig. Any exception, including a missing record or
     * a version other than 112, deletes every save record.
     */
    public static final void loadConfig() {
        try {
            DataInputStream in;
            if((in = Console.openStream("SDCONFIG")).readInt() != 112)
                throw new Exception("Invalid savegame version");
    
            gameMode = in.readByte();
            Game.vibrationEnabled = in.readBoolean();
            Player.canSave = in.readBoolean();
            Player.score = in.readInt();
    
            int stage;
            // Step frames are clamped to 2..64. Example: a stored 100 becomes 64 and a stored 0
            // becomes 2.
            if((stage = in.readInt()) < 2)
                stage = 2;
            else if(stage > 64)
                stage = 64;
    
            GameController.setStepFrames(stage);
            Player.gold = in.readInt();
            Player.wood = in.readInt();
            Player.stone = in.readInt();
            Player.food = in.readInt();
            Player.iron = in.readInt();
            for(int idx = 0; idx < 11; idx++) {
                MenuScreens.savedLayout[idx * 2] = in.readInt();
                MenuScreens.savedLayout[idx * 2 + 1] = in.readInt();
            }
    
            GameController.fastMode = in.readBoolean();
            return;
        }
        
        catch(Exception ex) {
            deleteSaves(false);
        }
    }
    
    /**
     * Saves config, then the player record when flags bit 1 is set and the world record when bit 2
     * is set. Bit 32 selects SDBPLAYER and the per-level SDBWORLD record over SDFPLAYER and
     * SDFWORLD, is passed to writeWorld as includeUnits, and is also stored in
     * GameController.fastMode.
     */
    public static final void saveGame(int levelIdx, int px, int py, int angle, int seedA, int seedB, int unused, int flags) {
        boolean dungeon;
        GameController.fastMode = dungeon = (flags & 32) != 0;
        GameController.prepareSave();
        GameController.checkpoint();
        saveConfig();
        // If the config just written cannot be read back as valid, all save stores are deleted,
        // and the rest still runs.
        if(!hasConfigSave()) {
            try {
                deleteAllSaves();
            } catch(Exception ex) {
            }
        }
        
        try {
            if(0 != (flags & 1)) {
                GameController.checkpoint();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out;
                // If writePlayer fails, the save stops before the world record is written.
                if(!writePlayer(out = new DataOutputStream(buffer), levelIdx, px, py, angle, seedA, seedB)) {
                    out.close();
                    buffer.close();
                    return;
                }
                byte bytes[] = buffer.toByteArray();
                out.close();
                buffer.close();
                System.gc();
                if(dungeon)
                    Console.saveData("SDBPLAYER", bytes);
                else
                    Console.saveData("SDFPLAYER", bytes);
            }
            if(0 != (flags & 2)) {
                GameController.checkpoint();
                ByteArrayOutputStream buffer = new ByteArrayOutputStream();
                DataOutputStream out;
                writeWorld(out = new DataOutputStream(buffer), dungeon);
                byte bytes[] = buffer.toByteArray();
                out.close();
                buffer.close();
                System.gc();
                // The per-level world record is SDBWORLD followed by levelIdx - 1. Example: level
                // 3 writes SDBWORLD2.
                if(dungeon)
                    Console.saveData((new StringBuffer()).append("SDBWORLD").append(levelIdx - 1).toString(), bytes);
                else
                    Console.saveData("SDFWORLD", bytes);
            }
            System.gc();
            GameController.endFrame();
            return;
        }
        
        catch(Exception ex) {
            App.showError(ex, 48);
        }

    }
    
    /**
     * Saves the SDBPLAYER record and the current level's SDBWORLD record with units included,
     * using the current position as both position and seeds. A failed writePlayer returns before
     * anything is stored.
     */
    public static final void autoSave() {
        try {
            ByteArrayOutputStream buffer = new ByteArrayOutputStream();
            DataOutputStream out;
            if(!writePlayer(out = new DataOutputStream(buffer), GameController.levelIndex, GameController.posX, GameController.posY, GameController.targetAngle, GameController.posX, GameController.posY))
                return;
            byte bytes[] = buffer.toByteArray();
            out.close();
            buffer.close();
            System.gc();
            Console.saveData("SDBPLAYER", bytes);
            ByteArrayOutputStream worldBuffer = new ByteArrayOutputStream();
            DataOutputStream worldOut;
            writeWorld(worldOut = new DataOutputStream(worldBuffer), true);
            byte worldBytes[] = worldBuffer.toByteArray();
            worldOut.close();
            worldBuffer.close();
            System.gc();
            // A 10 ms pause separates the two record writes; an interrupt is ignored.
            try {
                Thread.sleep(10L);
            } catch(InterruptedException ex) {
            }
            Console.saveData((new StringBuffer()).append("SDBWORLD").append(GameController.levelIndex - 1).toString(), worldBytes);
            return;
        }
        
        catch(Exception ex) {
            App.showError(ex, 47);
        }

    }
    
    /**
     * Writes the player record: level as a short, demo and dungeon flags as bytes, the pick
     * position and map id only in dungeon mode, then position, angle and two seeds, then
     * Player.writeState. Returns false when writeState does or on an I/O error.
     */
    private static final boolean writePlayer(DataOutputStream stream, int levelIdx, int px, int py, int angle, int seedA, int seedB) {
        try {
            stream.writeShort(levelIdx);
            stream.writeByte(Player.isDemo ? 1 : 0);
            stream.writeByte(Player.dungeonMode ? 1 : 0);
            if(Player.dungeonMode) {
                stream.writeInt(GameController.pickX);
                stream.writeInt(GameController.pickY);
                stream.writeInt(GameController.pickZ);
                stream.writeShort(GameController.mapId);
            }
            stream.writeInt(px);
            stream.writeInt(py);
            stream.writeInt(angle);
            stream.writeInt(seedA);
            stream.writeInt(seedB);
            if(Player.writeState(stream))
                return true;
            else
                return false;
        }
        
        catch(IOException ex) {
            App.showError(ex, 46);
        }
        return false;
    }
    
    /**
     * Reads the record writePlayer wrote. In dungeon mode the stored position and angle set both
     * target and current values; otherwise only posX, posY and targetAngle. Eye height is reset to
     * 36 and targetCell cleared. Returns Player.readState's result, or false on an I/O error.
     */
    private static final boolean readPlayer(DataInputStream stream) {
        try {
            savedLevelIndex = stream.readShort();
            Player.isDemo = stream.readByte() == 1;
            Player.dungeonMode = stream.readByte() == 1;
            if(Player.dungeonMode) {
                GameController.pickX = stream.readInt();
                GameController.pickY = stream.readInt();
                GameController.pickZ = stream.readInt();
                GameController.mapId = stream.readShort();
                GameController.targetX = GameController.posX = stream.readInt();
                GameController.targetY = GameController.posY = stream.readInt();
                GameController.angle = GameController.targetAngle = stream.readInt();
            } else {
                GameController.posX = stream.readInt();
                GameController.posY = stream.readInt();
                GameController.targetAngle = stream.readInt();
            }
            GameController.targetEyeHeight = 36;
            GameController.eyeHeight = 36;
            GameController.seedA = stream.readInt();
            GameController.seedB = stream.readInt();
            GameWorld.targetCell = 0;
            if(Player.readState(stream))
                return true;
        }
        
        catch(IOException ex) {
            App.showError(ex, 31);
            return false;
        }
        return false;
    }
    
    /**
     * Loads the player record for slot 1 (SDFPLAYER) or 2 (SDBPLAYER) and switches to the saved
     * level; any other slot reads nothing but still goes on. loadWorld later picks the world
     * record by the loadSource set here.
     */
    public static final boolean loadGame(int slot) {
        try {
            if(slot == 1) {
                if(!readPlayer(Console.openStream("SDFPLAYER")))
                    return false;
            } else if(slot == 2) {
                if(!readPlayer(Console.openStream("SDBPLAYER")))
                    return false;
            }
        } catch(Exception ex) {
            App.showError(ex, 32);
            return false;
        }
        GameWorld.loadSource = slot;
        Player.currentIndex = Player.resolveIndex(Player.baseIndex);
        // A saved position becomes targetCell, packing the cell and the rotation code
        // Console.nearestCode gives for the angle. Example: (352, 480) packs cell (5, 7). A zero
        // coordinate skips this and keeps the cleared value.
        if(GameController.posX != 0 && GameController.posY != 0) {
            int nearest = Console.nearestCode(GameController.targetAngle & 255);
            GameWorld.targetCell = GameController.posX >> 6 & 31 | (GameController.posY >> 6 & 31) << 5 | nearest << 10;
        }
        GameController.setScreen(savedLevelIndex, false);
        GameWorld.worldLoaded = false;
        GameWorld.inGame = true;
        return true;
    }
    
    /**
     * True only when SDCONFIG exists and starts with version 112.
     */
    private static final boolean hasConfigSave() {
        boolean result = false;
        if(Console.hasRecord("SDCONFIG"))
            try {
                DataInputStream in;
                if((in = Console.openStream("SDCONFIG")).readInt() == 112)
                    result = true;
                in.close();
            }
            
            catch(Exception ex) {
                result = false;
            }
        
        return result;
    }
    
    /**
     * Deletes the save stores, including SDBWORLD0 to SDBWORLD6, one for each level 1..7;
     * exceptions reach the caller.
     */
    public static final void deleteAllSaves() throws Exception {
        Console.deleteStore("SDFWORLD");
        Console.deleteStore("SDFPLAYER");
        Console.deleteStore("SDBPLAYER");
        for(int idx = 1; idx <= 7; idx++)
            Console.deleteStore((new StringBuffer()).append("SDBWORLD").append(idx - 1).toString());
    }
    
    /**
     * Exact name match over the listed store names.
     */
    private static final boolean containsName(String names[], String name) {
        for(int idx = 0; idx < names.length; idx++)
            if(names[idx].compareTo(name) == 0)
                return true;
        
        return false;
    }
    
    /**
     * True only with a valid config, the player record of the current slot, and all ten stores
     * SDFWORLD, SDFPLAYER, SDBPLAYER and SDBWORLD0..6 present.
     */
    public static final boolean hasCompleteSave() {
        if(!hasConfigSave() || !Console.hasRecord(Game.currentSlot() == 2 ? "SDBPLAYER" : "SDFPLAYER"))
            return false;
        try {
            String names[];
            // RecordStore.listRecordStores returns null when the suite has no stores.
            if((names = RecordStore.listRecordStores()) == null)
                return false;
            if(!containsName(names, "SDFWORLD"))
                return false;
            if(!containsName(names, "SDFPLAYER"))
                return false;
            if(!containsName(names, "SDBPLAYER"))
                return false;
            for(int idx = 1; idx <= 7; idx++)
                if(!containsName(names, (new StringBuffer()).append("SDBWORLD").append(idx - 1).toString()))
                    return false;
            
            return true;
        }
        
        catch(Exception ex) {
            App.showError(ex, 83);
        }
        return false;
    }
    
    /**
     * Deletes the config and every save record; with verbose, GameController.checkpoint runs after
     * each deletion.
     */
    public static final void deleteSaves(boolean verbose) {
        if(verbose)
            GameController.checkpoint();
        Console.deleteRecord("SDCONFIG");
        if(verbose)
            GameController.checkpoint();
        Console.deleteRecord("SDFWORLD");
        if(verbose)
            GameController.checkpoint();
        Console.deleteRecord("SDFPLAYER");
        if(verbose)
            GameController.checkpoint();
        Console.deleteRecord("SDBPLAYER");
        if(verbose)
            GameController.checkpoint();
        for(int idx = 1; idx <= 7; idx++) {
            Console.deleteRecord((new StringBuffer()).append("SDBWORLD").append(idx - 1).toString());
            if(verbose)
                GameController.checkpoint();
        }
    
    }
    
    /**
     * Moves the units of the active ring on screen. While a turn runs (moveMode not 0) it first
     * updates the ring and steps units, and returns false when stepping is over and a blocked unit
     * starts its attack. Otherwise only units with moveId bit 0x1000 update their position.
     * doFlush is set whenever force is false, so it is true in both paths.
     */
    public static final boolean flushTurn(boolean force) {
        boolean doFlush = force;
        
        if(moveMode != 0) {
            updateActiveList();
            if(!force)
                doFlush = true;
            // The ring walk needs a non-empty ring, which is checked here.
            if(doFlush && activeList != null) {
                Unit cur = activeList;
                do
                    cur.updatePosition();
                while((cur = cur.task.slotA) != activeList);
                GameController.markDirty();
                GameController.refreshView();
            }
            refreshPendingFlag();
            // An attack starts only once no unit is still stepping.
            if(blockedList != null && !needsRefresh) {
                Achievements.startAttack(blockedList, blockedList.task.targetUnit, 0, 0);
                return false;
            }
            return doFlush;
        }
        
        int changed = 0;
        if(!force)
            doFlush = true;
        Unit cur = activeList;
        if(doFlush && cur != null) {
            Unit nextUnit;
            do {
                nextUnit = cur.task.slotA;
                if(0 != (cur.task.moveId & 0x1000)) {
                    cur.updatePosition();
                    changed = 1;
                }
                cur = nextUnit;
            } while(nextUnit != activeList);
        }
        
        if(changed != 0) {
            GameController.markDirty();
            GameController.refreshView();
        }
        return doFlush;
        
    }
    
    /**
     * Jumps every live animation to its end values, relinks units whose cell changed and frees the
     * slots, then applies each distinct owning screen once, leaving out screens whose slot has
     * flag 1. The screen list holds 16, at most one per slot.
     */
    private static final void finishAnimations() {
        if(animCount == 0)
            return;
        Screen screens[] = new Screen[16];
        int screenCount = 0;
        for(int idx = 0; idx < 16; idx++) {
            AnimSlot slot;
            if((slot = animations[idx]).count != 0) {
                int thing = slot.count - 1;
                Renderer.thingData[Renderer.thingXOffset + thing] = (short)slot.endX;
                Renderer.thingData[Renderer.thingYOffset + thing] = (short)slot.endY;
                Renderer.thingData[Renderer.thingTexOffset + thing] = (short)slot.endZ;
                Renderer.thingData[Renderer.thingScaleOffset + thing] = (short)slot.endScale;
                Renderer.updateThingPosition(thing);
                // Only a visible thing with a unit gets its task position and cell updated.
                if(-1 != Renderer.thingData[Renderer.thingSpriteOffset + thing] && 0 == (Renderer.thingFlags[thing] & 0x10000)) {
                    Unit lu = unitPool[Renderer.thingData[Renderer.thingSpriteOffset + thing]];
                    if(null != lu.task) {
                        lu.task.turns = slot.endX;
                        lu.task.power = slot.endY;
                    }
                    int cellX = Renderer.thingData[Renderer.thingXOffset + thing] >> 6;
                    int cellY = Renderer.thingData[Renderer.thingYOffset + thing] >> 6;
                    int oldX = lu.tileIndex % 32;
                    int oldY = lu.tileIndex / 32;
                    if(cellX != oldX || cellY != oldY) {
                        removeUnitFromCell(lu);
                        addUnitToCell(lu, Renderer.thingData[Renderer.thingXOffset + thing] >> 6, Renderer.thingData[Renderer.thingYOffset + thing] >> 6);
                    }
                }
                if((slot.flags & 1) == 0) {
                    int found;
                    for(found = 0; found < screenCount && screens[found] != slot.screen; found++) {
                    }
                    
                    if(found == screenCount)
                        screens[screenCount++] = slot.screen;
                }
                releaseAnimation(slot);
            }
        }
        for(int idx = 0; idx < screenCount; idx++)
            screens[idx].apply();
        
    }
    
    /**
     * In dungeon mode, with an order.flipX 2 unit (mask 4) at the player position, the pick cell
     * is selected again; the move mode then ends.
     */
    public static final void releaseSelection() {
        if(Player.dungeonMode && findUnitOfType(GameController.posX, GameController.posY, 4) != null)
            GameController.selectAt(GameController.pickX, GameController.pickY);
        
        GameWorld.moveMode = 0;
    }
    
    /**
     * Advances the turn once per call: updates and steps units, and when nothing is left stepping
     * either starts the first blocked unit's attack or ends the selection and the monster turn.
     */
    public static final void handleIdle() {
        updateActiveList();
        refreshPendingFlag();
        if(!needsRefresh) {
            GameController.markDirty();
            if(blockedList != null) {
                Achievements.startAttack(blockedList, blockedList.task.targetUnit, 0, 0);
                return;
            }
            releaseSelection();
            GameController.endMonsterTurn();
        }
    }
    
    /**
     * Sets vertex flag 128 when on and clears it when off. Turning on replaces
     * Renderer.doorLockedTexture with doorUnlockedTexture in the texture nibble, off does the
     * reverse, each only when the other texture is present or force is set, and the vertex unit
     * switches to entity (5, 1) or (5, 2). setObjectState refuses vertices with flag 128.
     */
    public static final void setObjectSelected(int idx, boolean on, boolean force) {
        if(on)
            Renderer.vertexFlags[idx] |= 128;
        else
            Renderer.vertexFlags[idx] &= 0xffffff7f;
        if(on && (force || (Renderer.vertexShade[idx] & 15) == Renderer.doorLockedTexture)) {
            Renderer.vertexShade[idx] = (byte)(Renderer.vertexShade[idx] & 0xfffffff0 | Renderer.doorUnlockedTexture);
            for(int scan = firstSpriteIndex; scan <= lastSpriteIndex; scan++) {
                Unit lu;
                if(((lu = unitPool[scan]).flags & 0xffff) - 1 != idx)
                    continue;
                // targetId is reset for the new entity only when its low 10 bits matched the old
                // entity's clipRight; otherwise only the entity changes.
                if(lu.order.clipRight == (lu.targetId & 0x3ff)) {
                    lu.order = EntityTable.findEntity(5, 1);
                    lu.targetId = (short)(lu.order.clipRight | 0x400);
                    break;
                }
                lu.order = EntityTable.findEntity(5, 1);
                break;
            }
        } else if(!on && (force || (Renderer.vertexShade[idx] & 15) == Renderer.doorUnlockedTexture)) {
            Renderer.vertexShade[idx] = (byte)(Renderer.vertexShade[idx] & 0xfffffff0 | Renderer.doorLockedTexture);
            for(int scan = firstSpriteIndex; scan <= lastSpriteIndex; scan++) {
                Unit lu;
                if(((lu = unitPool[scan]).flags & 0xffff) - 1 != idx)
                    continue;
                if(lu.order.clipRight == (lu.targetId & 0x3ff)) {
                    lu.order = EntityTable.findEntity(5, 2);
                    lu.targetId = (short)(lu.order.clipRight | 0x400);
                    break;
                }
                lu.order = EntityTable.findEntity(5, 2);
                break;
            }
        }
        // The view refreshes when the vertex centre is visible, and only while loadSource is 0.
        int cx = (Renderer.vertexData[Renderer.vertexXOffset + idx] + Renderer.vertexData[Renderer.vertexMaxOffset + idx]) / 2;
        int cy = (Renderer.vertexData[Renderer.vertexYOffset + idx] + Renderer.vertexData[Renderer.vertexMinOffset + idx]) / 2;
        if(loadSource == 0 && Renderer.canSeeCell(cx >> 6, cy >> 6))
            GameController.refreshView();
    }
    
    /**
     * Switches a unit between entity (14, 1, 0) with thing code 0xae and entity (14, 2, 0) with
     * 0xad, replacing only the low byte of the thing flags; with check, a visible unit refreshes
     * the view.
     */
    public static final void setUnitVisual(Unit unit, boolean on, boolean check) {
        int thing = unit.getIndex();
        if(on) {
            Renderer.thingFlags[thing] = Renderer.thingFlags[thing] & 0xffffff00 | 0xae;
            unit.order = EntityTable.findEntityExact(14, 1, 0);
            unit.targetId = (short)(unit.order.clipRight | 0x400);
        } else {
            Renderer.thingFlags[thing] = Renderer.thingFlags[thing] & 0xffffff00 | 0xad;
            unit.order = EntityTable.findEntityExact(14, 2, 0);
            unit.targetId = (short)(unit.order.clipRight | 0x400);
        }
        if(check && Renderer.canSeeCell(Renderer.thingData[Renderer.thingXOffset + thing] >> 6, Renderer.thingData[Renderer.thingYOffset + thing] >> 6))
            GameController.refreshView();
    }
    
    /**
     * Drives taskRunner until pumping is cleared: each pass completes pending animations, sets its
     * listener clock 2^30 past App.elapsedStart and seeks to mapOffset. Afterwards the camera path
     * ends unless screenState is 17.
     */
    public static final void runTasks() {
        pumping = true;
        while(pumping) {
            finishAnimations();
            taskRunner.listener.setTime(App.elapsedStart + 1073741824);
            taskRunner.seekFrame(mapOffset);
        }
        if(GameController.screenState != 17)
            GameController.endCameraPath();
    }
    
    /**
     * Places an item unit at world point (x, y). Items with entity (6, 4) and state below 2 stack:
     * amount is added to such a unit already in the cell. Otherwise the next of the eight item
     * slots is reused and unlinked from its old cell, so a ninth item takes the oldest slot.
     */
    public static final Unit spawnUnit(int x, int y, int extraFlags, int kind, int variant, int state, int amount) {
        if(kind == 6 && variant == 4 && state < 2) {
            // Mask 64 finds the first flipX 6 unit; the walk then checks it and the units after it
            // for flipY 4.
            for(Unit unit = findUnitOfType(x, y, 64); unit != null; unit = unit.parentUnit) {
                if(unit.order.flipX == 6 && unit.order.flipY == 4) {
                    unit.extraValue += amount;
                    return unit;
                }
            }
        }
        // Example: nextSlot 7 uses slot firstItemIndex + 7 and wraps nextSlot to 0.
        int slot = firstItemIndex + nextSlot;
        Unit unit = unitPool[firstItemIndex + nextSlot];
        unit.order = EntityTable.findEntityExact(kind, variant, state);
        unit.targetId = (short)(unit.order.clipRight | 0x400);
        nextSlot = (nextSlot + 1) % 8;
        if(0 != (unit.flags & 0x100000))
            removeUnitFromCell(unit);
        unit.flags |= 0x400000;
        int thing = unit.getIndex();
        // Clears the hidden bit and the low 12 flag bits before extraFlags are applied.
        Renderer.thingFlags[thing] &= ~0x10fff;
        Renderer.thingFlags[thing] |= extraFlags;
        Renderer.thingData[Renderer.thingXOffset + thing] = (short)x;
        Renderer.thingData[Renderer.thingYOffset + thing] = (short)y;
        Renderer.thingData[Renderer.thingTexOffset + thing] = 32;
        Renderer.thingData[Renderer.thingSpriteOffset + thing] = (short)slot;
        unit.extraValue = amount;
        Renderer.updateThingPosition(thing);
        addUnitToCell(unit, x >> 6, y >> 6);
        return unit;
    }
    
    /**
     * Advances one animation slot by elapsed time and returns a bit set: 1 finished (the slot is
     * released), 2 the unit changed cell, 4 the unit's cell is the player's or visible and the
     * view is not frozen.
     */
    public static final int stepAnimation(AnimSlot slot) {
        int result = 0;
        int thing = slot.count - 1;
        int viewCellX = GameController.posX >> 6;
        int viewCellY = GameController.posY >> 6;
        int elapsed;
        // At or past the duration the thing snaps to the end values, and its task takes the end
        // position and the current frame count.
        if((elapsed = App.elapsedStart - slot.startTime) >= slot.duration) {
            Renderer.thingData[Renderer.thingXOffset + thing] = (short)slot.endX;
            Renderer.thingData[Renderer.thingYOffset + thing] = (short)slot.endY;
            Renderer.thingData[Renderer.thingTexOffset + thing] = (short)slot.endZ;
            Renderer.thingData[Renderer.thingScaleOffset + thing] = (short)slot.endScale;
            Renderer.updateThingPosition(thing);
            if(-1 != Renderer.thingData[Renderer.thingSpriteOffset + thing] && 0 == (Renderer.thingFlags[thing] & 0x10000)) {
                Unit lu = unitPool[Renderer.thingData[Renderer.thingSpriteOffset + thing]];
                if(null != lu.task) {
                    lu.task.turns = slot.endX;
                    lu.task.power = slot.endY;
                    lu.task.index = App.frameCount;
                }
                int cellX = Renderer.thingData[Renderer.thingXOffset + thing] >> 6;
                int cellY = Renderer.thingData[Renderer.thingYOffset + thing] >> 6;
                int oldX = lu.tileIndex % 32;
                int oldY = lu.tileIndex / 32;
                if(cellX != oldX || cellY != oldY) {
                    removeUnitFromCell(lu);
                    addUnitToCell(lu, Renderer.thingData[Renderer.thingXOffset + thing] >> 6, Renderer.thingData[Renderer.thingYOffset + thing] >> 6);
                    result = 2;
                }
                if(!GameController.viewFrozen && (viewCellX == cellX && viewCellY == cellY || Renderer.canSeeCell(cellX, cellY)))
                    result |= 4;
            }
            int finished = result | 1;
            releaseAnimation(slot);
            return finished;
        }
        // progress is a 16.8 fixed-point fraction of the duration
        int progress = 0;
        if(slot.duration != 0)
            progress = (elapsed << 16) / (slot.duration << 8);
        // Each value moves by progress * delta / 256. Example: duration 400, elapsed 100 gives
        // progress (100 << 16) / (400 << 8) = 64, and a delta of 128 moves 64 * (128 << 8) >> 16 =
        // 32.
        Renderer.thingData[Renderer.thingXOffset + thing] = (short)(slot.startX + (progress * (slot.endX - slot.startX << 8) >> 16));
        Renderer.thingData[Renderer.thingYOffset + thing] = (short)(slot.startY + (progress * (slot.endY - slot.startY << 8) >> 16));
        Renderer.thingData[Renderer.thingTexOffset + thing] = (short)(slot.startZ + (progress * (slot.endZ - slot.startZ << 8) >> 16));
        Renderer.thingData[Renderer.thingScaleOffset + thing] = (byte)(slot.startScale + (progress * (slot.endScale - slot.startScale << 8) >> 16));
        Renderer.updateThingPosition(thing);
        if(-1 != Renderer.thingData[Renderer.thingSpriteOffset + thing] && 0 == (Renderer.thingFlags[thing] & 0x10000)) {
            Unit lu = unitPool[Renderer.thingData[Renderer.thingSpriteOffset + thing]];
            int cellX = Renderer.thingData[Renderer.thingXOffset + thing] >> 6;
            int cellY = Renderer.thingData[Renderer.thingYOffset + thing] >> 6;
            int oldX = lu.tileIndex % 32;
            int oldY = lu.tileIndex / 32;
            int frame = (Renderer.thingFlags[thing] & 0xf00) >> 8;
            // A monster in frame 0 or 1 is set to frame 0 and mirrored by bit 13 of progress *
            // wobble. Example: wobble 64 and progress 128 give 8192, bit 13 set, so it is
            // mirrored.
            if(null != lu.task && (frame == 0 || frame == 1)) {
                int flip = progress * slot.wobble >> 13 & 1;
                Renderer.thingFlags[thing] = Renderer.thingFlags[thing] & ~0xf00 | 0;
                if(flip == 0)
                    Renderer.thingFlags[thing] &= ~0x20000;
                else
                    Renderer.thingFlags[thing] |= 0x20000;
            } else if(lu.order.flipX == 3) {
                int flipBits;
                // A flipX 3 unit is mirrored when bits 12-13 of progress * wobble are 1 or 3, and
                // keeps its frame.
                if((flipBits = progress * slot.wobble >> 12 & 3) != 0 && flipBits != 2)
                    Renderer.thingFlags[thing] |= 0x20000;
                else
                    Renderer.thingFlags[thing] &= ~0x20000;
                Renderer.thingFlags[thing] = Renderer.thingFlags[thing] & ~0xf00 | frame << 8;
            }
            // Crossing a cell border mid-animation relinks the unit and sets its task position to
            // the new cell's centre.
            if(cellX != oldX || cellY != oldY) {
                removeUnitFromCell(lu);
                addUnitToCell(lu, Renderer.thingData[Renderer.thingXOffset + thing] >> 6, Renderer.thingData[Renderer.thingYOffset + thing] >> 6);
                result = 2;
                if(null != lu.task) {
                    lu.task.turns = 32 + (cellX << 6);
                    lu.task.power = 32 + (cellY << 6);
                }
            }
            if(!GameController.viewFrozen && (viewCellX == cellX && viewCellY == cellY || Renderer.canSeeCell(cellX, cellY)))
                result |= 4;
        }
        return result;
    }
    
    /**
     * Steps every live animation, then applies each active owning screen once for slots that
     * finished without flag 1, marks the view dirty if a unit changed cell and refreshes it if a
     * moved unit was visible.
     */
    public static final void refreshAnimations() {
        int redraw = 0;
        int moved = 0;
        if(animCount == 0)
            return;
        Screen screens[] = new Screen[16];
        int screenCount = 0;
        for(int idx = 0; idx < 16; idx++) {
            AnimSlot slot;
            if((slot = animations[idx]).count != 0) {
                Screen owner = slot.screen;
                int slotFlags = slot.flags;
                int step = stepAnimation(slot);
                // Owner and flags are read before stepAnimation, which may free the slot.
                if(0 != (step & 1) && (slotFlags & 1) == 0) {
                    int found;
                    for(found = 0; found < screenCount && screens[found] != owner; found++) {
                    }
                    
                    if(found == screenCount)
                        screens[screenCount++] = owner;
                }
                // moved and redraw accumulate: each becomes 1 once any slot reports bit 2 or 4.
                moved = moved == 0 && (step & 2) == 0 ? 0 : 1;
                redraw = redraw == 0 && (step & 4) == 0 ? 0 : 1;
            }
        }
        for(int idx = 0; idx < screenCount; idx++) {
            if(screens[idx].active)
                screens[idx].apply();
        }
        if(moved != 0)
            GameController.markDirty();
        if(redraw != 0)
            GameController.refreshView();
    }
    
    /**
     * Returns the first slot that already animates thing for screen or is free, claiming a free
     * one; error code 36 and null when all sixteen are taken.
     */
    public static final AnimSlot claimAnimation(Screen screen, int thing) {
        int idx;
        for(idx = 0; idx < 16; idx++) {
            AnimSlot slot;
            if((slot = animations[idx]).count == thing + 1 && slot.screen == screen)
                return slot;
            if(slot.count == 0) {
                slot.count = thing + 1;
                slot.screen = screen;
                animCount++;
                return slot;
            }
        }
        if(idx == 16)
            App.showErrorCode(36);
        return null;
    }
    
    private static final void releaseAnimation(AnimSlot slot) {
        slot.count = 0;
        animCount--;
    }
    
    /**
     * Advances active screens of mode 2: screen state 5 is switched to 3, and in state 3 a screen
     * with step -1 (set by playEffectAtCell in state 7) starts at 0 and applies, while others
     * advance by delta. Afterwards each active screen not of mode 2, or with waitingFor 0, is
     * released.
     */
    public static final void updateScreens(int delta) {
        if(channelCount == 0)
            return;
        for(int idx = 0; idx < 20; idx++) {
            Screen screen;
            if((screen = soundChannels[idx]).active) {
                if(screen.mode == 2) {
                    if(GameController.screenState == 5)
                        GameController.setState(3);
                    if(GameController.screenState == 3) {
                        if(screen.step == -1) {
                            screen.step = 0;
                            screen.apply();
                        } else
                            screen.advance(delta);
                    }
                }
                if(screen.mode != 2 || screen.waitingFor == 0)
                    releaseScreen(screen);
            }
        }
    }
    
    /**
     * Takes the first inactive screen, initialises it and counts it; error code 40 and null when
     * all twenty are active.
     */
    public static final Screen allocScreen() {
        for(int idx = 0; idx < 20; idx++) {
            Screen screen;
            if(!(screen = soundChannels[idx]).active) {
                screen.init();
                screen.active = true;
                channelCount++;
                return screen;
            }
        }
        App.showErrorCode(40);
        return null;
    }
    
    /**
     * Releasing an inactive screen reports error code 102 and leaves channelCount unchanged.
     */
    public static final void releaseScreen(Screen screen) {
        if(!screen.active) {
            App.showErrorCode(102);
            return;
        }
        screen.reset();
        channelCount--;
    }
    
    public static final boolean isRunnerReady() {
        if(ready && taskRunner != null)
            return true;
        return false;
    }
    
    public static final int playEffectAt(int x, int y, int mask) {
        return playEffectAtCell(x, y, mask, false);
    }
    
    /**
     * Starts a screen for cell (x, y) if the cell is on the grid and has tile flag 0x10, returning
     * the start result, else 0. Only result 2 keeps the screen; any other result releases it at
     * once. In screen state 7 the scripted start is used, and step -1 lets updateScreens apply it
     * on its first pass.
     */
    public static final int playEffectAtCell(int x, int y, int mask, boolean force) {
        if(x >= 0 && x < 32 && y >= 0 && y < 32) {
            if((Renderer.tileFlags[y * 32 + x] & 0x10) == 0)
                return 0;
            Screen screen = allocScreen();
            int result;
            if(GameController.screenState == 7) {
                result = screen.startScripted(x, y, mask, force);
                screen.step = -1;
            } else
                result = screen.start(x, y, mask, force);
            if(result != 2)
                releaseScreen(screen);
            return result;
        }
        return 0;
    }
    
    /**
     * Reads a count and, per unit, a key whose low byte is the pool slot; the unit reads the rest
     * itself using the key.
     */
    private static final void readUnits(DataInputStream stream) {
        try {
            short count = stream.readShort();
            for(int idx = 0; idx < count; idx++) {
                short key = stream.readShort();
                Unit unit;
                (unit = unitPool[key & 0xff]).load(stream, key);
            }
            return;
        }
        
        catch(IOException ex) {
            App.showError(ex, 19);
        }
    }
    
    /**
     * Collects the keys of units whose getSaveFlags gives other than -1, then writes their count
     * and, per unit, the key and the unit's data. The low byte of the key is the pool slot that
     * readUnits uses.
     */
    private static final void writeUnits(DataOutputStream stream, boolean includeUnits) {
        try {
            short[] keys = new short[275];
            short keyCount = 0;
            for(int idx = 0; idx < unitUsed; idx++) {
                Unit unit;
                int key;
                if((key = (unit = unitPool[idx]).getSaveFlags(includeUnits)) != -1) {
                    short pos = keyCount;
                    keyCount++;
                    keys[pos] = (short)key;
                }
            }
            stream.writeShort(keyCount);
            for(int idx = 0; idx < keyCount; idx++) {
                short key = keys[idx];
                Unit unit = unitPool[key & 0xff];
                stream.writeShort(key);
                unit.save(stream, key);
            }
            return;
        }
        
        catch(IOException ex) {
            App.showError(ex, 44);
        }
    }
    
    /**
     * Plays a sound from world point (x, y) only when it lies on the player's row or column, not
     * on the player's own spot, and ahead in the direction GameController.dirX/dirY points.
     * Example: player at (100, 100) with dirY 1 and a source at (100, 300) gives distance 200.
     */
    public static final void playSoundAt(int kind, int x, int y, int sound) {
        int dx = x - GameController.posX;
        int dy = y - GameController.posY;
        if(dx != 0 && dy != 0 || dx == 0 && dy == 0)
            return;
        if(GameController.dirX < 0 && dx >= 0 || GameController.dirX > 0 && dx <= 0 || GameController.dirY < 0 && dy >= 0 || GameController.dirY > 0 && dy <= 0)
            return;
        // Distance comes from Achievements.isqrt; fadeActive is cleared before any sound plays.
        int distance = Achievements.isqrt(dx * dx + dy * dy);
        Achievements.fadeActive = false;
        // kind 0 plays by distance, 3 fades by distance, 2 and 4 call Achievements.play with (1,
        // 3) and (1, 2); other kinds report error code 50.
        switch(kind) {
            case 0:
                Achievements.playDistant(distance, sound, 30);
                return;
            case 2:
                Achievements.play(sound, 1, 3);
                return;
            case 3:
                Achievements.playFaded(sound, distance);
                return;
            case 4:
                Achievements.play(sound, 1, 2);
                return;
            default:
                App.showErrorCode(50);
                return;
        }
    }
    
    /**
     * True when cell (x, y) lies strictly between the cell of GameController.targetX/targetY and a
     * blocked unit sharing a row or column with (x, y). Cells off that cell's row and column
     * return false, and units whose stats.kind is 19 are skipped. Example: target cell (5, 5),
     * unit at (5, 9), cell (5, 7): 7 lies between 5 and 9, so true.
     */
    public static final boolean isBetweenBlocked(int x, int y) {
        int viewCellX = GameController.targetX >> 6;
        int viewCellY = GameController.targetY >> 6;
        if(x != viewCellX && y != viewCellY)
            return false;
        for(Unit blk = blockedList; blk != null; blk = blk.task.slotC) {
            int kind;
            if((kind = blk.task.stats.kind) != 19) {
                int cellX = blk.task.turns >> 6;
                int cellY = blk.task.power >> 6;
                if(cellX == x || cellY == y) {
                    if(cellX != viewCellX) {
                        int low = 0;
                        int high = 0;
                        if(cellX < viewCellX) {
                            low = cellX;
                            high = viewCellX;
                        } else if(cellX > viewCellX) {
                            low = viewCellX;
                            high = cellX;
                        }
                        if(x > low && x < high)
                            return true;
                    }
                    if(cellY != viewCellY) {
                        int low = 0;
                        int high = 0;
                        if(cellY < viewCellY) {
                            low = cellY;
                            high = viewCellY;
                        } else if(cellY > viewCellY) {
                            low = viewCellY;
                            high = cellY;
                        }
                        if(y > low && y < high)
                            return true;
                    }
                }
            }
        }
        return false;
    }
    
    /**
     * True when an active screen has bit 0x10000000 in params[8]; the scan is skipped while
     * channelCount is 0.
     */
    public static final boolean hasPendingScreen() {
        if(channelCount > 0) {
            for(int idx = 0; idx < 20; idx++) {
                Screen screen;
                if((screen = soundChannels[idx]).active && (screen.params[8] & 0x10000000) != 0)
                    return true;
            }
        }
        return false;
    }
}
