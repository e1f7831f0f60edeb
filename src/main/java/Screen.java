/*
 * Runs the scripted event commands attached to a map tile as a resumable thread. startScripted
 * finds the tile's command block and checks whether any command matches the trigger mask, and
 * apply then executes the matching commands in order. A wait, a blocking sprite move, a shop menu
 * or a camera path suspends the thread, and advance or onChanged later resumes it from the saved
 * step. The owner must set active before starting, because apply does nothing otherwise. write and
 * read save and restore the progress fields but not active or time.
 */
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

// Script thread: runs the event commands of one tile (Renderer.mapLineIndex / mapThingIndex).
// Command = opcode, arg, bits. bits = trigger bits (0 = spent): 0xf000 facing (any one must match),
// 0x10000fff kind (1/2/4/8 entered moving N/E/S/W, 0x400 hit, 0x10000000 turn; none = plain trigger,
// only run by a mask with no kind bits), 0x0f000000 conditions (if any, one must match), 0x20000000 once.
// force: run even if the tile's script is still running. Opcodes (arg):
//  1 wait ms | 2 alert: bank<<16|id | 3 sound: id|kind<<8|x<<16|y<<24 | 5 level: GameWorld.pendingAction
//  6 tile state: tile|state<<10 | 7 move sprite: thing|x<<10|y<<15|(ms/20)<<20|nowait<<28|wobble<<29
//  8 shop: percent|menu<<16 | 11 switch: thing|on<<16 | 12/13 lock/unlock line | 14/15/16 toggle/open/close
//  door line | 25 effect: x|y<<8|code<<16|z<<24 | 34 sprite code: thing|code<<13 | 54 camera key 0 starts
//  the path (GameWorld.buildTileGroups). 10, 47, 53, 104 are data.
public final class Screen {
    /**
     * Gate for apply; reset clears it, and the busy check in startScripted ignores inactive
     * threads.
     */
    public boolean active;
    /**
     * 0 finished or idle, 1 executing inside apply, 2 suspended and ready to resume; start reports
     * 2 when apply leaves it suspended.
     */
    public int mode;
    public int step;
    /**
     * Why the thread is suspended: 1 timer counted down by advance, 2 resumed from outside (sprite
     * move or camera path), 3 open shop menu.
     */
    public int waitingFor;
    // 0 header, 1 x, 2 y, 3 first command * 3, 4 count, 7 wait left (ms), 8 trigger mask
    public final int[] params = new int[9];
    /**
     * Start time of the current camera path, copied into GameWorld.keyStartTime at every key in
     * onChanged.
     */
    private int time;

    /**
     * Clears progress only; active is left unchanged.
     */
    public final void init() {
        mode = 0;
        step = 0;
        waitingFor = 0;
        for(int idx = 0; idx < 9; idx++)
            params[idx] = 0;
    }

    public final void reset() {
        init();
        active = false;
    }

    /**
     * Returns 0 if nothing matched or the tile is busy, 1 if the commands finished within this
     * call, 2 if they suspended.
     */
    public final int start(int x, int y, int mask, boolean force) {
        if(startScripted(x, y, mask, force) != 2)
            return 0;
        apply();
        return mode == 2 ? 2 : 1;
    }

    // Prepares the tile's commands without running them; 2 = something to run.
    public final int startScripted(int x, int y, int mask, boolean force) {
        // Tiles are keyed row-major with 32 per row, so tile (3,2) has key 67.
        int header = Renderer.findIndexByKey(y * 32 + x);
        if(header < 0)
            return 0;
        // Another active, suspended thread on the same header blocks this one, unless force is
        // set.
        if(!force) {
            for(int idx = 0; idx < 20; idx++) {
                Screen other = GameWorld.soundChannels[idx];
                if(other != this && other.active && other.mode == 2 && other.params[0] == header)
                    return 0;
            }
        }
        int word = Renderer.mapLineIndex[header];
        params[0] = header;
        params[1] = x;
        params[2] = y;
        // Each command takes three ints, so bits 10-19 give a command index that is scaled to an
        // offset; index 5 starts at 15. Bits 20-26 give the command count.
        params[3] = 3 * ((word & 0xffc00) >> 10);
        params[4] = (word & 0x7f00000) >> 20;
        params[8] = mask;
        step = 0;
        // This only tests for a match. Step is reset so apply rescans from the first command, and
        // suspend(2) sets the mode apply requires.
        for(int idx = 0; idx < params[4]; idx++) {
            if(matches(params[3] + idx * 3)) {
                suspend(2);
                return 2;
            }
        }
        return 0;
    }

    private final boolean matches(int at) {
        int[] cmds = Renderer.mapThingIndex;
        int op = cmds[at];
        int bits = cmds[at + 2];
        int mask = params[8];
        // Data opcodes, and camera commands whose arg has a nonzero second byte, never match, so
        // they are neither run nor counted as triggers.
        if(op == 10 || op == 47 || op == 53 || op == 104 || op == 54 && (cmds[at + 1] & 0xff00) != 0)
            return false;
        int kind = bits & 0x10000fff;
        // Example: bits 0x1002 with mask 0x1002 match on facing and kind; mask 0x1000 fails
        // because that command needs kind 2. Spent commands have bits 0 and fail the facing test.
        return (bits & mask & 0xf000) != 0 && (kind == 0 ? (mask & 0x10000fff) == 0 : (kind & mask) != 0) && ((bits & 0xf000000) == 0 || (bits & mask & 0xf000000) != 0);
    }

    private final void suspend(int kind) {
        mode = 2;
        waitingFor = kind;
    }

    // Runs or resumes the commands from step.
    public final void apply() {
        if(!active || mode != 2)
            return;
        // Mode 1 makes any nested apply call return early until this loop ends or suspends.
        mode = 1;
        waitingFor = 0;
        int[] cmds = Renderer.mapThingIndex;
        short[] data = Renderer.thingData;
        while(step < params[4]) {
            int at = params[3] + step * 3;
            // Step moves past the command before it runs, so a resume continues with the next
            // command.
            step++;
            if(!matches(at))
                continue;
            int arg = cmds[at + 1];
            // The shared command table is cleared in place, so a once command is spent for every
            // thread.
            if((cmds[at + 2] & 0x20000000) != 0)
                cmds[at + 2] = 0;
            switch(cmds[at]) {
                case 1:
                    params[7] = arg;
                    suspend(1);
                    break;
                case 2:
                    Alerts.alertWith((short)(arg >> 16), (short)arg);
                    break;
                case 3:
                    // Tile coordinates become tile-centre pixels: tile 3 gives 3*64+32 = 224.
                    GameWorld.playSoundAt(arg >> 8 & 0xff, (arg >> 16 & 0xff) * 64 + 32, (arg >> 24 & 0xff) * 64 + 32, arg & 0xff);
                    break;
                case 5:
                    GameWorld.pendingAction = arg;
                    break;
                case 6: {
                    int header = Renderer.findIndexByKey(arg & 0x3ff);
                    if(header >= 0)
                        Renderer.mapLineIndex[header] = Renderer.mapLineIndex[header] & 0xc7ffffff | (arg >> 10 & 7) << 27;
                    break;
                }
                case 7: {
                    int thing = arg & 0x3ff;
                    // With no free animation slot, the move is skipped and the thread does not
                    // suspend.
                    AnimSlot slot = GameWorld.claimAnimation(this, thing);
                    if(slot == null)
                        break;
                    slot.startTime = App.elapsedStart;
                    // Duration is stored in 20 ms units, so 50 gives 1000 ms.
                    slot.duration = (arg >> 20 & 0xff) * 20;
                    slot.startX = data[Renderer.thingXOffset + thing];
                    slot.startY = data[Renderer.thingYOffset + thing];
                    slot.endZ = slot.startZ = data[Renderer.thingTexOffset + thing];
                    slot.endScale = slot.startScale = data[Renderer.thingScaleOffset + thing];
                    slot.endX = (arg >> 10 & 31) * 64 + 32;
                    slot.endY = (arg >> 15 & 31) * 64 + 32;
                    slot.flags = arg >> 28 & 1;
                    // The top three bits of arg are scaled by 32.
                    slot.wobble = (arg >>> 29) << 5;
                    // Without the nowait bit, the thread waits (kind 2) until something outside
                    // resumes it.
                    if(slot.flags == 0)
                        suspend(2);
                    break;
                }
                case 8:
                    MenuScreens.scale = arg & 0xffff;
                    // Gives the menu a way back to this thread; advance clears it when the menu
                    // closes.
                    MenuScreens.savedState = this;
                    MenuScreens.stateSaved = false;
                    MenuView.switchTo(arg >> 16);
                    suspend(3);
                    break;
                case 11: {
                    int slot = data[Renderer.thingSpriteOffset + (arg & 0xffff)];
                    if(slot != -1)
                        GameWorld.setUnitVisual(GameWorld.unitPool[slot], arg >> 16 != 0, true);
                    break;
                }
                case 12:
                case 13:
                    GameWorld.setObjectSelected(arg, cmds[at] == 12, false);
                    break;
                case 14:
                    // Toggle picks opcode 16 when bit 0x400000 of the line's vertex flags is set,
                    // else 15, then uses the open/close path.
                    GameWorld.setObjectState((Renderer.vertexFlags[arg] & 0x400000) != 0 ? 16 : 15, arg, true);
                    break;
                case 15:
                case 16:
                    GameWorld.setObjectState(cmds[at], arg, true);
                    break;
                case 25:
                    GameWorld.spawnEffect(arg >> 16 & 0xff, (arg & 0xff) * 64 + 32, (arg >> 8 & 0xff) * 64 + 32, (arg >>> 24) == 0 ? 32 : arg >>> 24);
                    break;
                case 34: {
                    int thing = arg & 0x1fff;
                    int code = arg >> 13;
                    int flags = Renderer.thingFlags[thing] & ~0x4100ff;
                    // Codes from 257 up are stored as code-257 plus flag 0x400000; code 260 gives
                    // 3|0x400000. Other codes go into the low bits, whose old value the 0x4100ff
                    // mask cleared.
                    Renderer.thingFlags[thing] = code >= 257 ? flags | 0x400000 | code - 257 : flags | code;
                    int slot = data[Renderer.thingSpriteOffset + thing];
                    Unit unit;
                    if(slot != -1 && (unit = GameWorld.unitPool[slot]).order != null) {
                        FrameHeader entry = EntityTable.findEntityByCode(code);
                        // The unit's order is replaced only by an entry with the same flipX.
                        if(entry != null && entry.flipX == unit.order.flipX) {
                            unit.order = entry;
                            unit.targetId = (short)(entry.clipRight | 0x400);
                        }
                        // The unit is re-registered in its grid cell, taken from pixel coordinates
                        // divided by 64.
                        if((unit.flags & 0x100000) == 0)
                            GameWorld.addUnitToCell(unit, data[Renderer.thingXOffset + thing] >> 6, data[Renderer.thingYOffset + thing] >> 6);
                    }
                    GameController.refreshView();
                    break;
                }
                case 54: {
                    Animator camera = GameWorld.entryPool[arg & 0xff];
                    camera.listener = this;
                    camera.ready = false;
                    GameWorld.taskRunner = camera;
                    GameWorld.mapOffset = 0;
                    // The start time is also kept in time so that onChanged can restore it at each
                    // key.
                    GameWorld.keyStartTime = time = App.elapsedStart;
                    GameWorld.ready = true;
                    GameController.setState(7);
                    // The thread stays suspended until onChanged sees the last camera key.
                    suspend(2);
                    break;
                }
                default:
                    break;
            }
            // A suspending opcode ends this call with step saved for the resume.
            if(mode == 2)
                return;
        }
        mode = 0;
    }

    // Per frame while suspended (state 3): timer and shop waits.
    public final void advance(int delta) {
        if(waitingFor == 1) {
            // Example: a 500 ms wait at delta 16 reaches -12 on the 32nd frame and resumes.
            if((params[7] -= delta) <= 0)
                apply();
        } else if(waitingFor == 3 && !MenuView.active) {
            MenuScreens.savedState = null;
            apply();
        }
    }

    // The camera (GameWorld.taskRunner) reached its next key; at the last key the script resumes.
    public final void onChanged() {
        Animator camera = GameWorld.taskRunner;
        short[] keys = GameWorld.groupData;
        int key = GameWorld.mapOffset;
        // Keys for this camera start at 320 + baseIndex, and -1 ends the list; the offset advances
        // only when the current key is not the end.
        if(keys[320 + camera.baseIndex + key] != -1)
            GameWorld.mapOffset = ++key;
        GameWorld.keyStartTime = time;
        if(keys[320 + camera.baseIndex + key] != -1)
            return;
        // At the last key the view returns to state 3 and the script resumes. If it did not start
        // another camera path (opcode 54 sets ready), pumping is cleared.
        GameWorld.ready = false;
        GameController.setState(3);
        apply();
        if(!GameWorld.ready)
            GameWorld.pumping = false;
    }

    public final void setTime(int now) {
        time = now;
    }

    /**
     * Layout is byte, short, byte, then nine ints, 40 bytes in all; read must use the same order.
     */
    public final void write(DataOutputStream out) throws IOException {
        out.writeByte(mode);
        out.writeShort(step);
        out.writeByte(waitingFor);
        for(int idx = 0; idx < 9; idx++)
            out.writeInt(params[idx]);
    }

    public final void read(DataInputStream in) throws IOException {
        mode = in.readByte();
        step = in.readShort();
        waitingFor = in.readByte();
        for(int idx = 0; idx < 9; idx++)
            params[idx] = in.readInt();
    }
}
