import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * 游戏内单位实体。
 * <p>
 * 每个实例持有自己的定义(order)、行动数据(task)、地图格位置和状态位，
 * 负责单位的放置、行动、移动寻路、战斗结算以及存档/读档。
 * </p>
 */
public final class Unit {

    public static int defaultStep = 1;

    /** 单位定义 */
    public FrameHeader order;
    /** 行动与战斗数据，非行动单位为 null */
    public Monster task;
    public Unit parentUnit;
    public Unit linkedUnit;
    /** 当前所在地图格索引 = 行*32 + 列 */
    public short tileIndex;
    /** 名称文本编号 */
    public short targetId;
    /** 低 16 位为对象索引+1，高位为状态位 */
    public int flags;
    /**
     * Per-kind number: grouped units (isInGroup) keep the fixed count or amount that tryTask hands
     * out, and save() writes it as an int; kind 3 gets 1 from initForKind and is restored from
     * save bit 0x2000 by load().
     */
    public int extraValue;

    /** 方向尝试顺序的临时缓冲 */
    private static final int[] directionOrder = new int[4];
    /** 方向偏移的临时缓冲 */
    private static final int[] directionOffsets = new int[8];
    /** 寻路第一步偏移的临时缓冲 */
    private static final int[] pathDelta = new int[2];
    /** moveStep() 的方向临时缓冲 */
    private static final int[] deltaPair = new int[2];
    /** moveStep() 的步数临时缓冲 */
    private static final int[] distPair = new int[2];
    /**
     * Matches collected by findTarget; its length of four caps how many waiting units one call can
     * consider.
     */
    private static final Unit[] candidates = new Unit[4];
    /** getPosition() 返回值临时缓冲 */
    private static final int[] positionBuffer = new int[2];
    /** checkFlags/checkRedirect 的输出参数临时缓冲 */
    private static int[] outFlags = new int[2];
    /**
     * Dialog text built by announceAction; it starts with a capacity of 512 chars and is cleared
     * at the start of every announcement, so its contents only last until the next one.
     */
    private static final StringBuffer sharedBuffer = new StringBuffer(0x200);

    // ======================== 对象生命周期 ========================

    /**
     * 重置单位到默认状态。
     */
    public final void reset() {
        // Clears all references and state; targetId becomes -1, the value checkRedirect reports as
        // error 25 if it is ever about to be saved.
        order = null;
        linkedUnit = null;
        parentUnit = null;
        tileIndex = 0;
        flags = 0;
        extraValue = 0;
        task = null;
        targetId = -1;
    }

    /**
     * 单位放置到地图上后按定义种类进行初始化。
     */
    public final void initForKind() {
        // Needs order set; the kind-2 branch also needs task and a valid index in the low bits of
        // flags, because it reads and writes the unit's thingData entries.
        byte kind = order.flipX;
        byte member = order.flipY;
        // The name id gets bit 0x400 added; reassign, finishAction and load() rebuild targetId the
        // same way from whichever definition order holds.
        targetId = (short) (order.nameId | 0x400);
        if (kind == 2) {
            int unitIndex = getIndex();
            // Each member owns three rows of unitInfos, one per alpha: member 4 with alpha 1 reads
            // row 13.
            task.stats = Achievements.unitInfos[member * 3 + order.alpha].copy();
            // Mode 4, and mode 2 for members below 11, raise max hp by a quarter and fill hp to
            // it: maxHp 100 becomes 100 + (100 >> 2) = 125.
            if (GameWorld.gameMode == 4 || (GameWorld.gameMode == 2 && order.flipY < 11)) {
                int maxHp = task.stats.maxHp;
                int boosted = maxHp + (maxHp >> 2);
                task.stats.setMaxHp(boosted);
                task.stats.setHp(boosted);
            }
            // 移动目标初始化为当前位置
            task.turns = Renderer.thingData[Renderer.thingXOffset + unitIndex];
            task.power = Renderer.thingData[Renderer.thingYOffset + unitIndex];
            // Defaults for the thing state and scale entries; a scale of 0 means the scale entry
            // is left as it is, whereas the state is always written.
            int initialState = 0;
            int initialScale = 0;
            // Member 4 starts in thing state 8 and gets thingFlags bit 0x40000.
            if (member == 4) {
                initialState = 8;
                Renderer.thingFlags[unitIndex] |= 0x40000;
            } else if (member == 12) {
                initialScale = 72;
            } else if (member == 1) {
                // Member 1 gets scale 44 for alpha 0, and for alpha 2 only on odd cell columns:
                // task.turns >> 6 & 1 is the column parity, so x 200 (column 3) qualifies and x
                // 130 (column 2) does not.
                if (order.alpha == 0) {
                    initialScale = 44;
                } else if (order.alpha == 2 && (task.turns >> 6 & 1) != 0) {
                    initialScale = 44;
                }
                // Every member-1 unit gets field bit 0x400000 whatever its alpha; getSaveFlags
                // only adds 0x800 while that bit is clear.
                flags |= 0x400000;
            } else if (order.flipY == 14 || order.flipY == 13) {
                // Members 14 and 13 start with moveId 0x1 set and with status 0x10 plus its
                // two-bit counter (bits 13 and 14, together 0x6010) cleared; updateEffects uses
                // moveId 0x1 to draw the end-of-status text only once.
                task.moveId |= 1;
                task.statusFlags &= ~0x6010;
            }
            if (initialScale != 0) {
                Renderer.thingData[Renderer.thingScaleOffset + unitIndex] = (short) initialScale;
            }
            Renderer.thingData[Renderer.thingStateOffset + unitIndex] = (short) initialState;
            // Bit 0x20000 arms finishAction, which only runs its body while the bit is set and
            // clears it on entry.
            flags |= 0x20000;
            return;
        }
        // Kind 7 other than member 5 is made visible by clearing thingFlags 0x10000, except bounds
        // objects (field 0x2000000), whose index is used with vertexData elsewhere in this class.
        if (kind == 7 && member != 5 && (flags & 0x2000000) == 0) {
            int unitIndex = getIndex();
            Renderer.thingFlags[unitIndex] &= ~0x10000;
            return;
        }
        // Kinds 8 and 10 fall through to arm finishAction; every other kind returns first, and
        // kind 9 member 16 sets 0x20000 together with 0x400000 itself.
        if (kind != 8 && kind != 10) {
            if (order.flipX == 9 && order.flipY == 16) {
                flags |= 0x420000;
                return;
            }
            if (kind == 3) {
                if (order.flipY == 1) {
                    // The index computed inline equals getIndex(); kind 3 member 1 sets its thing
                    // state to 3, and every kind-3 unit gets extraValue 1.
                    Renderer.thingData[Renderer.thingStateOffset + ((flags & 0xffff) - 1)] = 3;
                }
                extraValue = 1;
            }
            return;
        }
        flags |= 0x20000;
    }

    /**
     * 返回该单位在对象数组中的 0 基索引。
     * @return 0 基单位索引
     */
    public final int getIndex() {
        // Example: flags 0x20005 gives index 4; with zero low bits the result is -1, so only
        // placed units may be used as thing indexes.
        return (flags & 0xFFFF) - 1;
    }

    // ======================== 行动系统 ========================

    /**
     * 执行该单位被点击时的动作。
     */
    public final void performTask() {
        byte kind;
        // Kinds 11 and 6 are collected through tryTask; when that works for a grouped unit its
        // sprite entry becomes -1 and order is cleared, after which checkFlags, checkRedirect and
        // getSaveFlags all treat it as empty.
        if ((kind = order.flipX) == 11 || kind == 6) {
            if (tryTask() && isInGroup()) {
                Renderer.thingData[Renderer.thingSpriteOffset + getIndex()] = -1;
                order = null;
            }
        } else if (kind == 8) {
            if (order.alpha == 0) {
                if (Player.dungeonMode) {
                    Player.applyState(false, true, false);
                } else {
                    Player.setPanel(null, false);
                    Player.setPending(3, this);
                    Messages.showAlert((short) 138);
                }
            } else {
                Player.setPanel(null, false);
                Player.setPending(20, this);
                Messages.showAlert((short) 139);
            }
        }
    }

    // ======================== 动作执行 ========================

    /**
     * 拾取/交易类动作。
     * @return true 表示动作完成且单位已被释放
     */
    public final boolean tryTask() {
        // blocked collects the dungeon-mode refusals of every branch so they share alert 146 and
        // keep the unit; a branch whose transaction fails returns false directly instead.
        int blocked = 0;
        // Member 0 gives one item of type alpha; alphas of 10 and above are refused in dungeon
        // mode.
        if (order.flipY == 0) {
            if (Player.dungeonMode && order.alpha >= 10) {
                blocked = 1;
            } else {
                // A refused transaction prints the name text with message 140 and leaves the unit
                // on the map.
                if (!Player.transact(0, order.alpha, 1, false)) {
                    Ui.tempText.setLength(0);
                    Ui.appendText((short) 1, order.nameId, Ui.tempText);
                    StringBuffer notice = Messages.newBuffer();
                    Ui.clearLine();
                    Ui.print(Ui.tempText);
                    Ui.appendText((short) 0, (short) 140, notice);
                    Messages.finish();
                    return false;
                }
                // The success message names the item through the definition's clipRight text id,
                // not its nameId.
                StringBuffer target = Messages.beginMessage(1);
                Buffers.scratchBuffer.setLength(0);
                Ui.appendText((short) 1, order.clipRight, Buffers.scratchBuffer);
                Ui.clearLine();
                Ui.print(Buffers.scratchBuffer);
                Ui.appendText((short) 0, (short) 141, target);
                Messages.finish();
            }
        } else if (order.flipY == 4) {
            // Member 4 above alpha 1 runs the tile script through announceAction (alpha 3 even in
            // dungeon mode); alphas 0 and 1 give food.
            if (order.alpha > 1) {
                if (order.alpha != 3 && Player.dungeonMode) {
                    blocked = 1;
                } else {
                    announceAction();
                }
            } else {
                Player.unlockHint((short) 5, false);
                // Grouped units carry the food amount in extraValue; others sum the type-4 rewards
                // of their tile script through countFood. A count of 1 uses message 142, any other
                // count prints the number with message 143.
                int count;
                if (isInGroup()) {
                    count = extraValue;
                } else {
                    count = countFood();
                }
                StringBuffer target = Messages.beginMessage(1);
                if (count == 1) {
                    Ui.appendText((short) 0, (short) 142, target);
                } else {
                    Ui.clearLine();
                    Ui.appendInt(count);
                    Ui.appendText((short) 0, (short) 143, target);
                }
                Messages.finish();
                // The message is built before the transaction; a refused transfer shows alert 51
                // and returns without releasing the unit.
                if (!Player.transact(4, 0, count, false)) {
                    Messages.showAlert((short) 51);
                    return false;
                }
            }
        } else if (order.flipY == 5) {
            if (Player.dungeonMode) {
                blocked = 1;
            } else {
                // Member 5 heals: alpha 1 asks pickUpHealth for 20, any other alpha for 40, and a
                // false result shows alert 59 and keeps the unit.
                int need;
                if (order.alpha == 1) {
                    need = 20;
                } else {
                    need = 40;
                }
                if (!Player.pickUpHealth(need)) {
                    Messages.showAlert((short) 59);
                    return false;
                }
                Player.unlockHint((short) 4, false);
            }
        } else if (order.flipY == 3) {
            // In dungeon mode member 3 only accepts alphas 3, 4 and 5.
            if (Player.dungeonMode && order.alpha != 3 && order.alpha != 4 && order.alpha != 5) {
                blocked = 1;
            } else {
                int amount;
                if (isInGroup()) {
                    amount = extraValue;
                } else {
                    // Ungrouped units give 2 plus randomPositiveInt() % 4, which is 2 to 5 for a
                    // non-negative random value; grouped ones use extraValue.
                    amount = 2 + App.randomPositiveInt() % 4;
                }
                // A refused transaction shows alert 145 but does not return, so the unit is still
                // released below.
                if (!Player.transact(3, order.alpha, amount, false)) {
                    Messages.showAlert((short) 145);
                } else {
                    StringBuffer target = Messages.beginMessage(1);
                    Ui.clearLine();
                    Ui.appendInt(amount);
                    Buffers.scratchBuffer.setLength(0);
                    Ui.appendName(targetId, Buffers.scratchBuffer);
                    Ui.print(Buffers.scratchBuffer);
                    Ui.appendText((short) 0, (short) 144, target);
                    Messages.finish();
                    // A grouped alpha-4 pickup of exactly 5 also opens dialog text 32 in dialog
                    // state 6, reusing the message buffer after emptying it.
                    if (isInGroup() && order.alpha == 4 && amount == 5) {
                        target.setLength(0);
                        Ui.appendText((short) 0, (short) 32, target);
                        Ui.dialogState = 6;
                        Ui.showDialog(null, target, 9, 1);
                    }
                }
            }
        } else if (order.flipY == 1) {
            if (Player.dungeonMode) {
                blocked = 1;
            } else {
                // Member 1 unlocks alpha in unlockedMask (bit 1 << alpha) on first pickup, adds
                // one of it, and when unitParams[alpha * 10 + 6] is non-zero also adds alpha units
                // of the type stored at offset 5; the weapon is then equipped.
                if ((Player.unlockedMask & 1 << order.alpha) == 0) {
                    Player.unlock(order.alpha);
                }
                Player.transact(1, order.alpha, 1, false);
                int base = order.alpha * 10;
                if (Achievements.unitParams[base + 6] != 0) {
                    Player.transact(3, Achievements.unitParams[base + 5], order.alpha, false);
                }
                StringBuffer target = Messages.beginMessage(1);
                Ui.tempText.setLength(0);
                Ui.appendText((short) 1, order.clipRight, Ui.tempText);
                Ui.clearLine();
                Ui.print(Ui.tempText);
                Ui.appendText((short) 0, (short) 141, target);
                Messages.finish();
                Player.equipWeapon(order.alpha, false);
            }
        }
        // Every successful branch, the refused member-3 transaction and any member value not
        // handled above reach this point and release the unit.
        if (blocked != 0) {
            Messages.showAlert((short) 146);
            return false;
        }
        // Release happens before event 3 is recorded; the true result tells performTask the unit
        // has been released.
        GameWorld.releaseUnit(this);
        Events.record(3);
        return true;
    }

    /**
     * 把所有随从单位的生命值设为给定值，生命值耗尽时结束其行动。
     */
    private void adjustFollowers(int hp) {
        // Scans the used part of unitPool for member-12 units that carry a task and moveId 0x40
        // and sets each one's hp to the given value, so they follow the hp of the member-12 unit
        // without that bit; at 0 hp or below each one finishes its action with rewards.
        for (int k = 0; k < GameWorld.unitUsed; k++) {
            Unit lu;
            if ((lu = GameWorld.unitPool[k]).task != null
                    && lu.order.flipY == 12
                    && (lu.task.moveId & 0x40) != 0) {
                lu.task.stats.setHp(hp);
                if (hp <= 0) {
                    lu.finishAction(true);
                }
            }
        }
    }

    /**
     * 对单位造成伤害并处理受伤后的反应。
     * @param damage 伤害量
     */
    public final void takeDamage(int damage) {
        // Needs task; the hp before the hit and the max hp are kept because the threshold checks
        // below compare against them.
        int oldHp = task.stats.hp;
        int maxHp = task.stats.maxHp;
        int newHp = oldHp - damage;
        // moveId 的 0x4 位：生命值不低于 1
        if ((task.moveId & 4) != 0 && newHp <= 0) {
            // Example: 5 hp hit for 9 ends at 1 instead of -4; finishAction also skips its whole
            // body while moveId 0x4 is set.
            newHp = 1;
        }
        task.stats.setHp(newHp);
        int unitIdx = (flags & 0xFFFF) - 1;
        // Every hit clears moveId bits 13 to 15 (mask 0xe000); load() clears the same bits for
        // records saved with 0x1000.
        task.moveId &= ~0xe000;

        // A member-12 unit without moveId 0x40 passes its new hp on to every member-12 unit that
        // has it.
        if (order.flipY == 12 && (task.moveId & 0x40) == 0) {
            adjustFollowers(newHp);
        }

        if (newHp > 0) {
            // A survivor not in plan state 6 drops its plan and, unless status 0x2 is set,
            // switches the 0xf00 field of thingFlags to 6 and sets task.index to the frame count
            // plus 250.
            if (task.nibble0 != 6) {
                task.clearPacked();
                if ((task.statusFlags & 2) == 0) {
                    Renderer.thingFlags[unitIdx] = (Renderer.thingFlags[unitIdx] & ~0xf00) | 0x600;
                    task.index = App.frameCount + 250;
                }
            }
            if (order.flipY >= 11 && order.flipY <= 15) {
                // A member-12 unit with moveId 0x40 that survives is set to 0 hp and returns here
                // without calling finishAction.
                if (order.flipY == 12 && (task.moveId & 0x40) != 0) {
                    task.stats.setHp(0);
                    return;
                }
                int releaseAt = 0;
                // Members 11 to 15 look up map trigger 32, or 33 for member 12, and the same value
                // is passed to playEffectAtCell.
                if (order.flipY == 12) {
                    releaseAt = 1;
                }
                int eIdx;
                if ((eIdx = Renderer.findIndexByKey(32 + releaseAt)) != -1) {
                    int header = Renderer.mapLineIndex[eIdx];
                    // The trigger kind in header bits 27 to 29 picks the band: 1 fires when newHp
                    // + damage equals maxHp, 2, 3 and 4 when hp drops through three quarters, half
                    // or a quarter of max. With maxHp 100 the marks are 75, 50 and 25, so 80 down
                    // to 70 fires kind 2. newHp + damage is the pre-hit hp unless the 0x4 floor
                    // raised newHp to 1.
                    int triggerKind = (header & 0x38000000) >> 27;
                    int halfHp = maxHp >> 1;
                    int quarterHp = halfHp >> 1;
                    int threeQuarterHp = maxHp - quarterHp;
                    int triggered = 0;
                    if (newHp + damage == maxHp && triggerKind == 1) {
                        triggered = 1;
                        GameWorld.playEffectAtCell(releaseAt, 1, 0xf000, true);
                    } else if (triggerKind == 2 && newHp <= threeQuarterHp && newHp + damage > threeQuarterHp) {
                        triggered = 1;
                        GameWorld.playEffectAtCell(releaseAt, 1, 0xf000, true);
                    } else if (triggerKind == 3 && newHp <= halfHp && newHp + damage > halfHp) {
                        triggered = 1;
                        GameWorld.playEffectAtCell(releaseAt, 1, 0xf000, true);
                    } else if (triggerKind == 4 && newHp <= quarterHp && newHp + damage > quarterHp) {
                        triggered = 1;
                        GameWorld.playEffectAtCell(releaseAt, 1, 0xf000, true);
                    }
                    // A fired trigger on a unit without status 0x2 clears status bits 0x2, 0x80
                    // and 0x100 (mask 0x182) and ends the reaction.
                    if (triggered != 0 && (task.statusFlags & 2) == 0) {
                        task.statusFlags &= ~0x182;
                        return;
                    }
                }
            } else if (newHp < maxHp >> 1) {
                // Below half hp a member-1 unit without status 0x2 may break off when the player's
                // level exceeds 3 * (alpha + 1), level 4 or more for alpha 0, on a one-in-four
                // roll of the low two random bits. It takes plan state 4 with code 2, 3 or 4,
                // which keepCurrentPlan uses as the number of updates the plan lasts.
                if (order.flipY == 1
                        && (task.statusFlags & 2) == 0
                        && Player.level > (1 + order.alpha) * 3
                        && (App.randomPositiveInt() & 3) == 0) {
                    Ui.clearLine();
                    Buffers.scratchBuffer.setLength(0);
                    Ui.appendName(targetId, Buffers.scratchBuffer);
                    Ui.print(Buffers.scratchBuffer);
                    Messages.showAlert((short) 147);
                    task.clearPacked();
                    task.nibble0 = 4;
                    task.code = (short) (2 + (App.randomPositiveInt() & 0xFF) % 3);
                    return;
                }
                // Member 5 below half hp only gains moveId 0x800, which reassign clears again.
                if (order.flipY == 5) {
                    task.moveId |= 0x800;
                    return;
                }
            }
        } else if ((task.statusFlags & 2) == 0) {
            // At 0 hp or below a unit without status 0x2 gets thing state 7 and task.index 200
            // frames ahead; calling finishAction is left to the caller.
            Renderer.thingFlags[unitIdx] = (Renderer.thingFlags[unitIdx] & ~0xf00) | 0x700;
            task.index = App.frameCount + 200;
        }
    }

    public final int setCombatFlag(int flagsIn) {
        // Only kind 10 while flagsIn lacks 0x10000: member 3 leaves its cell, every other member
        // has 0x10000 added and a number drawn for the range index of its distance to the
        // controller target. finishAction passes its local state word and keeps the result; other
        // kinds get flagsIn back unchanged.
        if (order.flipX == 10 && (flagsIn & 0x10000) == 0) {
            if (order.flipY != 3) {
                flagsIn |= 0x10000;
                Achievements.drawCritNumber(Achievements.getRangeIndex(distanceTo(GameController.targetX, GameController.targetY)));
            } else if (order.flipY == 3) {
                GameWorld.removeUnitFromCell(this);
            }
            return flagsIn;
        }
        return flagsIn;
    }

    public final int setSpecialFlag(int flagsIn) {
        // Only kind 10 member 1 changes anything: it sets field bit 0x400000, adds 0x100000 to the
        // returned word, draws a number and leaves its cell.
        if (order.flipX == 10 && (flagsIn & 0x100000) == 0) {
            if (order.flipY == 1) {
                flags |= 0x400000;
                flagsIn |= 0x100000;
                Achievements.drawDamageNumber(-8102599, 1, 3);
                GameWorld.removeUnitFromCell(this);
            }
            return flagsIn;
        }
        return flagsIn;
    }

    // ======================== 行动结束 ========================

    /**
     * 结束单位的待处理行动(触发、拾取、死亡等)。
     * @param grantRewards 是否处理掉落与奖励
     */
    public final void finishAction(boolean grantRewards) {
        // Position and thingFlags are read first; state collects every change and is written back
        // at the end, which replaces whatever the calls in between wrote to this unit's thingFlags
        // entry, such as dequeue resetting the 0xf00 field.
        int unitIdx = getIndex();
        short x = Renderer.thingData[Renderer.thingXOffset + unitIdx];
        short y = Renderer.thingData[Renderer.thingYOffset + unitIdx];
        int state = Renderer.thingFlags[unitIdx];
        // Runs once per arming: bit 0x20000 (from initForKind, reassign or the byte restored by
        // load) is cleared here, and a unit whose moveId has the 0x4 hp floor is skipped entirely.
        if ((flags & 0x20000) != 0 && (task == null || (task.moveId & 4) == 0)) {
            flags &= ~0x20000;
            byte kind;
            if ((kind = order.flipX) == 10) {
                // Kind 10 shows alert 148 with its name, then member 3 runs its tile script and
                // turns into thing state 1 with field 0x400000, member 1 only plays an effect at
                // its tile, and the rest play an effect and are released; member 0 below level 7
                // adds hint 205, member 2 gains the combat flag and one experience.
                Ui.clearLine();
                Buffers.scratchBuffer.setLength(0);
                Ui.appendName(targetId, Buffers.scratchBuffer);
                Ui.print(Buffers.scratchBuffer);
                Messages.showAlert((short) 148);
                if (order.flipY == 3) {
                    announceAction();
                    GameWorld.playEffectAt(x >> 6, y >> 6, 0xf000);
                    state = (state & ~0xf00) | 0x100;
                    flags |= 0x400000;
                } else if (order.flipY == 1) {
                    GameWorld.playEffectAt(tileIndex % 32, tileIndex / 32, 0xf000);
                } else {
                    if (order.flipY == 0 && GameController.levelIndex < 7) {
                        Messages.showHint((short) 205);
                    } else if (order.flipY == 2) {
                        state = setCombatFlag(state);
                        Player.addExperience(1);
                    }
                    GameWorld.playEffectAtCell(x >> 6, y >> 6, 0xf000, true);
                    GameWorld.releaseUnit(this);
                }
            } else if (kind == 9) {
                // Kind 9 is hidden (thingFlags 0x10000, field 0x410000), counted in
                // combatCounters[5] and removed from its cell.
                state |= 0x10000;
                flags |= 0x410000;
                Player.combatCounters[5]++;
                GameWorld.removeUnitFromCell(this);
            } else if (kind == 2) {
                // Kind 2 is the death of an acting unit: the plan is cleared, updatePosition snaps
                // the sprite to its goal, the 0xf00 field becomes 8 and task.index records the
                // frame.
                flags |= 0x400000;
                task.clearPacked();
                updatePosition();
                state = (state & ~0xf00) | 0x800;
                task.index = App.frameCount;
                if (order.flipY == 3) {
                    Renderer.thingData[Renderer.thingScaleOffset + unitIdx] = 44;
                }
                // Units already hidden (field 0x10000) stay hidden, and those with moveId 0x2 also
                // play the effect call with (7, 0); visible ones are marked 0x1020000 and
                // hideCrowdedAt hides them once three such units share this spot.
                if ((flags & 0x10000) != 0) {
                    state |= 0x10000;
                    if ((task.moveId & 2) != 0) {
                        GameWorld.playEffectAtCell(7, 0, 0xf000, true);
                    }
                } else {
                    flags |= 0x1020000;
                    hideCrowdedAt(x, y);
                }
                // Status 0x1 or 0x2 wipes all statuses; otherwise the counters in bits 5 to 14
                // (mask 0x7fe0) are set to 0x2aa0, which has bits 5, 7, 9, 11 and 13 set, so every
                // counter reads 1 and each active status is removed on the second following
                // updateEffects pass.
                if ((task.statusFlags & 2) != 0 || (task.statusFlags & 1) != 0) {
                    task.clearStatus();
                } else {
                    task.statusFlags &= ~0x7fe0;
                    task.statusFlags |= 0x2aa0;
                }
                // In mode 4 units without moveId 0x40 also get status 0x10 with a counter of 2
                // plus a random 0 to 2, shifted to bit 13.
                if (GameWorld.gameMode == 4 && (task.moveId & 0x40) == 0) {
                    int extra = 2 + App.randomPositiveInt() % 3;
                    task.statusFlags &= ~0x6010;
                    task.statusFlags |= extra << 13;
                    task.statusFlags |= 0x10;
                }
                // The unit leaves GameWorld's queue and the blockedList before loot and rewards
                // are handled.
                GameWorld.dequeueUnit(this);
                dequeue();
                // Loot needs rewards enabled, no field bit 0x80000 and no moveId 0x80; load() sets
                // that moveId bit from save bit 0x4000.
                if (grantRewards && (flags & 0x80000) == 0 && (task.moveId & 0x80) == 0) {
                    spawnLoot();
                }
                // Members outside 11 to 15: member 9, member 4 and units with 0x80000 spawn an
                // effect and are hidden. A member-12 unit with moveId 0x40 does the same with
                // effect 244; the remaining members 11 to 15 unlock the UI and play a cell effect,
                // 14 and 13 first ending player effects 8, 9, 10, 13 and, when counted, 11.
                if (order.flipY < 11 || order.flipY > 15) {
                    if (order.flipY == 9) {
                        GameWorld.spawnEffect(192, x, y, 32);
                        // flags & 0xFEFDFFFF | 0x10000 clears bits 0x1000000 and 0x20000 and sets
                        // 0x10000; the same pattern recurs below.
                        flags = flags & 0xFEFDFFFF | 0x10000;
                        state |= 0x10000;
                    } else if (order.flipY == 4 || (flags & 0x80000) != 0) {
                        GameWorld.spawnEffect(198, x, y, 32);
                        flags = flags & 0xFEFDFFFF | 0x10000;
                        state |= 0x10000;
                    }
                } else if (order.flipY == 12 && (task.moveId & 0x40) != 0) {
                    GameWorld.spawnEffect(244, x, y, 32);
                    flags = flags & 0xFEFDFFFF | 0x10000;
                    state |= 0x10000;
                } else {
                    Player.uiLocked = false;
                    if (order.flipY == 14 || order.flipY == 13) {
                        Player.endEffect(8);
                        Player.endEffect(9);
                        Player.endEffect(10);
                        Player.endEffect(13);
                        if (Player.statusCounts[11] > 0) {
                            Player.endEffect(11);
                        }
                    }
                    GameWorld.playEffectAtCell(order.flipY == 12 ? 1 : 0, 1, 0xf000, true);
                }
                // Experience is the stats rating, plus 130 for members 11 and above, or a quarter
                // of the rating for a member-12 unit with moveId 0x40: a rating of 40 gives 170 or
                // 10. Units marked 0x80000 always get the plain rating.
                if (grantRewards && (task.moveId & 0x80) == 0) {
                    if ((flags & 0x80000) == 0) {
                        // countMonsters fills Player.monsterCounts; when its first two entries are
                        // equal and this level's bit in doneMask is clear, the level bonus runs
                        // once.
                        Player.countMonsters();
                        int[] targetPos = Player.monsterCounts;
                        int tx = targetPos[0];
                        int ty = targetPos[1];
                        int cost = task.stats.computeRating();
                        if (order.flipY >= 11) {
                            if (order.flipY == 12 && (task.moveId & 0x40) != 0) {
                                cost >>= 2;
                            } else {
                                cost += 130;
                            }
                        }
                        Player.addExperience(cost);
                        if (tx == ty && (Player.doneMask & 1 << (GameController.levelIndex - 1)) == 0) {
                            if (GameController.levelIndex < 7) {
                                Events.trigger(0, 0);
                                // Subtraction binds tighter than >>, so the bonus is
                                // (costFor(level) - costFor(level - 1)) >> 4: a gap of 320 gives
                                // 20.
                                int c = Player.costFor(Player.level) - Player.costFor(Player.level - 1) >> 4;
                                // Takes the next of the two line buffers in turn; lineIndex
                                // toggles between 0 and 1.
                                StringBuffer buf = Ui.lineBuffers[Ui.lineIndex];
                                Ui.lineIndex = (Ui.lineIndex + 1) % 2;
                                buf.setLength(0);
                                Ui.clearLine();
                                Ui.print(Renderer.statusBuffer);
                                Ui.appendInt(c);
                                Ui.appendText((short) 0, (short) 14, buf);
                                Ui.showText(buf);
                                Player.addExperience(c);
                            }
                            // The bit is set for every level index, including those of 7 and above
                            // that get no bonus, so this block runs once per level.
                            Player.doneMask |= 1 << (GameController.levelIndex - 1);
                        }
                    } else {
                        Player.addExperience(task.stats.computeRating());
                    }
                }
                // Units marked 0x80000 or 0x10000 and members 4 and 9 leave their cell; the rest
                // switch to the kind-9 definition with the same member and alpha, which save() and
                // getSaveFlags then handle as kind 9.
                if ((flags & 0x90000) != 0 || order.flipY == 4 || order.flipY == 9) {
                    flags = flags & 0xFEFDFFFF | 0x10000;
                    GameWorld.removeUnitFromCell(this);
                } else {
                    order = EntityTable.findEntityExact(9, order.flipY, order.alpha);
                }
                // 0x80000 is cleared only after it has steered loot, rewards and removal above;
                // targetId is then rebuilt from the current definition.
                flags &= ~0x80000;
                targetId = (short) (order.nameId | 0x400);
                Ui.refresh();
            }
            Renderer.thingFlags[unitIdx] = state;
            Ui.redraw();
        }
    }

    /**
     * 单位被击倒后按种类随机生成掉落物。
     */
    private void spawnLoot() {
        // Chooses at most one drop by member. Members 1, 6, 7 and 2 set spawnUnitIdx and spawn it
        // at the end from the unit's position; members 3, 15, 12 and 11 call spawnUnit themselves
        // and leave spawnUnitIdx at 0.
        int idx = getIndex();
        int spawnUnitIdx = 0;
        int spawnVal = 0;
        int frameWidth = 0;
        int variant = 0;
        byte moveType = order.flipY;
        short x = Renderer.thingData[Renderer.thingXOffset + idx];
        short y = Renderer.thingData[Renderer.thingYOffset + idx];
        if (moveType == 1) {
            // Member 1 drops nothing when randomByte() is below 51; otherwise drop 114 with value
            // 4 and variant 0 to 3 raised by 2, 4 (alpha 1) or 8 (alpha 2), so alpha 2 yields
            // variants 8 to 11.
            if (App.randomByte() < 51) {
                return;
            }
            variant = App.randomPositiveInt() % 4;
            if (order.alpha == 2) {
                variant += 8;
            } else if (order.alpha == 1) {
                variant += 4;
            } else {
                variant += 2;
            }
            spawnUnitIdx = 114;
            spawnVal = 4;
        } else if (moveType == 6) {
            // Member 6 drops 105 with frame width 7 when the low random byte is 153 or more, 103
            // of its 256 values.
            if ((App.randomPositiveInt() & 0xFF) >= 153) {
                spawnUnitIdx = 105;
                spawnVal = 0;
                frameWidth = 7;
            }
        } else if (moveType == 7) {
            // Member 7 drops on randomByte() of 128 or more: alpha 2 always gets 99, alpha 1 gets
            // 99 on an odd random value, every other case gets 98.
            if (App.randomByte() >= 128) {
                if (order.alpha != 2 && (order.alpha != 1 || (App.randomPositiveInt() & 1) == 0)) {
                    spawnUnitIdx = 98;
                    frameWidth = 0;
                } else {
                    spawnUnitIdx = 99;
                    frameWidth = 1;
                }
                spawnVal = 0;
            }
        } else if (moveType == 2) {
            // Member 2 with alpha 1 first needs randomByte() of at least 102; then a second
            // randomByte() below 50 picks the 98/99 drop by the same alpha rule, otherwise the
            // variant drop of member 1.
            if (order.alpha != 1 || App.randomByte() >= 102) {
                if (App.randomByte() < 50) {
                    if (order.alpha != 2 && (order.alpha != 1 || (App.randomPositiveInt() & 1) == 0)) {
                        spawnUnitIdx = 98;
                        frameWidth = 0;
                    } else {
                        spawnUnitIdx = 99;
                        frameWidth = 1;
                    }
                    spawnVal = 0;
                } else {
                    variant = App.randomPositiveInt() % 4;
                    if (order.alpha == 2) {
                        variant += 8;
                    } else if (order.alpha == 1) {
                        variant += 4;
                    } else {
                        variant += 2;
                    }
                    spawnUnitIdx = 114;
                    spawnVal = 4;
                }
            }
        } else if (moveType == 3) {
            // Member 3 drops only for alpha 2 and only when the low random byte is 61 or more,
            // spawning unit 15 with a value of 2 or 3.
            if (order.alpha != 2 || (App.randomPositiveInt() & 0xFF) < 61) {
                return;
            }
            GameWorld.spawnUnit(x, y, 15, 6, 3, 4, 2 + App.randomPositiveInt() % 2);
        } else if (moveType == 15) {
            // Member 15 always spawns unit 15 with value 5.
            GameWorld.spawnUnit(x, y, 15, 6, 3, 4, 5);
        } else if (moveType == 12 || moveType == 11) {
            if (task != null && (task.moveId & 0x40) != 0) {
                return;
            }
            GameWorld.spawnUnit(x, y, 113, 6, 4, 2, 1);
        }
        if (spawnUnitIdx != 0) {
            GameWorld.spawnUnit(Renderer.thingData[Renderer.thingXOffset + idx], Renderer.thingData[Renderer.thingYOffset + idx],
                    spawnUnitIdx, 6, spawnVal, frameWidth, variant);
        }
    }

    /**
     * 执行该单位所在格的脚本条目(奖励、文本)并弹出汇总对话框。
     */
    public final void announceAction() {
        // Builds one dialog: a header text chosen by kind and member, then one line per opcode-47
        // entry of the tile script, each reward being granted as it is listed. The script is keyed
        // by tileIndex, except for kind 6 member 4 alpha 2 away from level 6, which reads key 32.
        short scriptKey = tileIndex;
        Ui.dialogMode = 7;
        sharedBuffer.setLength(0);
        if (order.flipX == 10) {
            Ui.appendText((short) 0, (short) 149, sharedBuffer);
        } else if (order.flipX == 6 && order.flipY == 4) {
            if (order.alpha != 2) {
                Ui.appendText((short) 0, (short) 155, sharedBuffer);
            } else if (GameController.levelIndex == 6) {
                // On level 6 that alpha-2 pickup grants item 3 of type 1 and shows dialog 31 in
                // dialog state 7 without running a script.
                Ui.appendText((short) 0, (short) 31, sharedBuffer);
                Player.transact(1, 3, 1, true);
                Ui.dialogState = 7;
                Ui.showDialog(null, sharedBuffer, 9, 1);
                return;
            } else {
                Ui.appendText((short) 0, (short) 150, sharedBuffer);
                scriptKey = 32;
            }
        } else if (order.flipX == 7) {
            if (order.flipY == 3) {
                Ui.appendText((short) 0, (short) 151, sharedBuffer);
            } else if (order.flipY == 6) {
                if (order.alpha == 1) {
                    Ui.appendText((short) 0, (short) 152, sharedBuffer);
                } else {
                    Ui.appendText((short) 0, (short) 153, sharedBuffer);
                }
            } else {
                Ui.appendText((short) 0, (short) 154, sharedBuffer);
            }
        }
        // Tile flag 0x10 marks a tile with a script; without it error 90 is shown and no dialog
        // opens, although the header text was already written.
        if ((Renderer.tileFlags[scriptKey] & 0x10) == 0) {
            App.showErrorCode(90);
            return;
        }
        // Header layout shared with countFood, parseCommand and getCostValue: bits 20 to 26 hold
        // the entry count and bits 10 to 19 the first entry, three ints per entry (opcode,
        // argument and a third int these methods do not read). A count field of 2 with start field
        // 5 covers ints 15 to 20.
        int index = Renderer.findIndexByKey(scriptKey);
        int header = Renderer.mapLineIndex[index];
        int entryCount = 3 * ((header & 0x07F00000) >> 20);
        int start = 3 * ((header & 0x000FFC00) >> 10);
        for (int ofs = 0; ofs < entryCount; ofs += 3) {
            int opcode = Renderer.mapThingIndex[start + ofs];
            int arg = Renderer.mapThingIndex[start + ofs + 1];
            if (opcode == 47) {
                short rewardType;
                // Opcode-47 argument: low byte is the reward type, bits 8 to 15 the item (who),
                // bits 16 to 23 the count; type 255 is a text line keyed by the upper 16 bits and
                // type 254 grants arg >> 8.
                if ((rewardType = (short) (arg & 0xFF)) == 255) {
                    // 纯文本条目
                    short key = (short) (arg >> 16);
                    sharedBuffer.append(Ui.headerText);
                    Ui.appendText(Game.textBank, key, sharedBuffer);
                    sharedBuffer.append("|");
                } else if (rewardType == 254) {
                    Player.grant((short) (arg >> 8));
                } else {
                    // Each reward line starts from a cleared line holding the header text; the
                    // case then adds the item name and count and appends message 157 or 158.
                    int who = arg >> 8 & 0xFF;
                    int count = arg >> 16 & 0xFF;
                    Ui.clearLine();
                    Ui.print(Ui.headerText);
                    switch (rewardType) {
                        case 0: {
                            Player.transact(0, who, count, false);
                            // The name comes from the kind-6 definition with the reward type as
                            // member and who as alpha; types 0, 3 and 9 use only its low ten bits
                            // (mask 0x3FF).
                            FrameHeader ca = EntityTable.findEntityExact(6, rewardType, who);
                            Ui.tempText.setLength(0);
                            Ui.appendText((short) 1, (short) (ca.clipRight & 0x03FF), Ui.tempText);
                            Ui.appendInt(count);
                            Ui.print(Ui.tempText);
                            Ui.appendText((short) 0, (short) 157, sharedBuffer);
                            break;
                        }
                        case 1: {
                            Player.transact(1, who, count, true);
                            FrameHeader ca = EntityTable.findEntityExact(6, rewardType, who);
                            Ui.tempText.setLength(0);
                            Ui.appendText((short) 1, ca.clipRight, Ui.tempText);
                            Ui.print(Ui.tempText);
                            Ui.appendText((short) 0, (short) 158, sharedBuffer);
                            // Receiving item 2 whose definition has alpha 2 adds a second line for
                            // definition (6, 1, 5) when map trigger 579 has trigger kind 1.
                            if (who == 2 && ca.alpha == 2) {
                                int trapIndex = Renderer.findIndexByKey(579);
                                int bonusHeader = Renderer.mapLineIndex[trapIndex];
                                if (((bonusHeader & 0x38000000) >> 27) == 1) {
                                    FrameHeader bonus = EntityTable.findEntityExact(6, 1, 5);
                                    Ui.tempText.setLength(0);
                                    Ui.appendText((short) 1, bonus.clipRight, Ui.tempText);
                                    Ui.clearLine();
                                    Ui.print(Ui.headerText);
                                    Ui.print(Ui.tempText);
                                    Ui.appendText((short) 0, (short) 158, sharedBuffer);
                                }
                            }
                            break;
                        }
                        case 2:
                            // Type 2 is skipped when the bit for who is already set in
                            // ownedSpells, so a repeated script does not grant it twice.
                            if ((Player.ownedSpells & 1 << who) == 0) {
                                Player.transact(2, who, 1, false);
                                FrameHeader ca = EntityTable.findEntityExact(6, rewardType, who);
                                Ui.appendInt(count);
                                Ui.tempText.setLength(0);
                                Ui.appendText((short) 1, ca.clipRight, Ui.tempText);
                                Ui.print(Ui.tempText);
                                Ui.appendText((short) 0, (short) 157, sharedBuffer);
                            }
                            break;
                        case 3: {
                            Player.transact(3, who, count, false);
                            FrameHeader ca = EntityTable.findEntityExact(6, rewardType, who);
                            Ui.tempText.setLength(0);
                            Ui.appendText((short) 1, (short) (ca.clipRight & 0x03FF), Ui.tempText);
                            Ui.appendInt(count);
                            Ui.print(Ui.tempText);
                            Ui.appendText((short) 0, (short) 157, sharedBuffer);
                            break;
                        }
                        case 4: {
                            // Type 4 reads a 16-bit amount from bits 8 to 23, overlapping who and
                            // count; countFood sums the same field.
                            int amount = arg >> 8 & 0xFFFF;
                            Player.transact(4, 0, amount, false);
                            Ui.appendInt(amount);
                            Ui.appendText((short) 0, (short) 156, sharedBuffer);
                            break;
                        }
                        case 9:
                            // Type 9 applies only when classId is below who.
                            if (Player.classId < who) {
                                Player.transact(9, who, count, false);
                                FrameHeader ca = EntityTable.findEntityExact(6, rewardType, who);
                                Ui.tempText.setLength(0);
                                Ui.appendText((short) 1, (short) (ca.clipRight & 0x03FF), Ui.tempText);
                                Ui.print(Ui.tempText);
                                Ui.appendText((short) 0, (short) 158, sharedBuffer);
                            }
                            break;
                        default:
                            break;
                    }
                }
            }
        }
        // 去掉末尾的分隔符
        sharedBuffer.setLength(sharedBuffer.length() - 1);
        // Dialog mode 7 was set at the start; kind 6 member 4 alpha 2 on level 3 also plays an
        // effect and unlocks 4 after the dialog is shown.
        Ui.showDialog(null, sharedBuffer, 4, 1);
        if (order.flipX == 6 && order.flipY == 4 && order.alpha == 2 && GameController.levelIndex == 3) {
            GameWorld.playEffectAtCell(0, 1, 61440, true);
            Player.unlock(4);
        }
    }

    /**
     * 统计所在格脚本中类型为 4 的奖励总量。
     */
    private int countFood() {
        // Sums the 16-bit amounts of all opcode-47 type-4 entries of the tile script: an argument
        // of 0x000A04 adds 10. A tile without a script gives 0.
        int count = 0;
        int idx;
        if ((idx = Renderer.findIndexByKey(tileIndex)) != -1) {
            int header = Renderer.mapLineIndex[idx];
            int index = 3 * ((header & 0x000FFC00) >> 10);
            int max = index + 3 * ((header & 0x07F00000) >> 20);
            for (; index < max; index += 3) {
                int arg = Renderer.mapThingIndex[index + 1];
                if (Renderer.mapThingIndex[index] == 47 && (arg & 0xFF) == 4) {
                    count += arg >> 8 & 0x00FFFF;
                }
            }
        }
        return count;
    }

    // ======================== 单位命令解析 ========================

    /**
     * 从所在格脚本的文本条目读取状态码序列到 GameWorld.stateCodes。
     * @param expected 期望的字符个数
     */
    public final void parseCommand(int expected) {
        // Only the first opcode-10 entry is used: its argument is a text id whose characters '1'
        // to '4' become GameWorld.stateCodes, so "1324" stores 1, 3, 2, 4. A wrong length reports
        // error 91, any other character error 92 and leaves that slot as it was, no such entry
        // error 93; a tile without a script returns quietly.
        int idx;
        if ((idx = Renderer.findIndexByKey(tileIndex)) < 0) {
            return;
        }
        int header = Renderer.mapLineIndex[idx];
        int entryCount = 3 * ((header & 0x07F00000) >> 20);
        int start = 3 * ((header & 0x000FFC00) >> 10);
        int i = 0;
        while (i < entryCount) {
            int opcode = Renderer.mapThingIndex[start + i];
            int arg = Renderer.mapThingIndex[start + i + 1];
            if (opcode != 10) {
                i += 3;
                continue;
            }
            StringBuffer sb = Ui.tempText;
            sb.setLength(0);
            Ui.appendText(Game.textBank, (short) arg, sb);
            if (expected != sb.length()) {
                App.showErrorCode(91);
            }
            for (int pos = 0; pos < expected; pos++) {
                char ch;
                if ((ch = sb.charAt(pos)) == '1') {
                    GameWorld.stateCodes[pos] = 1;
                } else if (ch == '2') {
                    GameWorld.stateCodes[pos] = 2;
                } else if (ch == '3') {
                    GameWorld.stateCodes[pos] = 3;
                } else if (ch == '4') {
                    GameWorld.stateCodes[pos] = 4;
                } else {
                    App.showErrorCode(92);
                }
            }
            break;
        }
        // i only reaches entryCount when the loop ran out without the break.
        if (i >= entryCount) {
            App.showErrorCode(93);
        }
    }

    /**
     * 读取所在格脚本中类型为 104 的数值。
     */
    public final int getCostValue() {
        // Returns the argument of the first opcode-104 entry of the tile script, or 0 when the
        // tile has no script or no such entry.
        int cost = 0;
        int idx;
        if ((idx = Renderer.findIndexByKey(tileIndex)) == -1) {
            return 0;
        }
        int header = Renderer.mapLineIndex[idx];
        int entryCount = 3 * ((header & 0x07F00000) >> 20);
        int start = 3 * ((header & 0x000FFC00) >> 10);
        for (int ofs = 0; ofs < entryCount; ofs += 3) {
            int opcode = Renderer.mapThingIndex[start + ofs];
            int arg = Renderer.mapThingIndex[start + ofs + 1];
            if (opcode == 104) {
                cost = arg;
                break;
            }
        }
        return cost;
    }

    /**
     * 把单位立即移到其移动目标位置。
     * @return 位置有变化时为 true
     */
    public final boolean updatePosition() {
        // Returns false when the sprite already sits on its goal. Otherwise stepTowardGoal repeats
        // until it reports arrival; as arrival runs recalcRoute, which may hand out a new goal
        // through moveToDestination, the loop goes on until a goal is reached that produces no
        // further one.
        int idx = getIndex();
        Monster current = task;
        if (Renderer.thingData[Renderer.thingXOffset + idx] == current.turns
                && Renderer.thingData[Renderer.thingYOffset + idx] == current.power) {
            return false;
        }

        while (stepTowardGoal()) {}

        // The final goal is written again so the drawn position matches task.turns and task.power
        // exactly.
        Renderer.thingData[Renderer.thingXOffset + idx] = (short) current.turns;
        Renderer.thingData[Renderer.thingYOffset + idx] = (short) current.power;
        Renderer.updateThingPosition(idx);
        return true;
    }

    // ======================== 单位移动（逐帧）========================

    /**
     * 选择攻击方式与目标，决定追击还是攻击。
     */
    public final void chooseTarget() {
        // Decides between attacking and approaching pool slot 1, whose position findBestSlot takes
        // from viewX/viewY when it is kind 1. An attack sets plan state 3 with code set to the hit
        // unit's pool slot; otherwise the plan is state 2 with code 1, which moveToDestination
        // turns into a free cell next to viewX/viewY.
        short posX = Renderer.thingData[getIndex() + Renderer.thingXOffset];
        short posY = Renderer.thingData[getIndex() + Renderer.thingYOffset];
        Unit player = GameWorld.unitPool[1];
        int slot = findBestSlot(player);
        int col = posX >> 6;
        int row = posY >> 6;
        int playerCol = player.tileIndex % 32;
        int playerRow = player.tileIndex / 32;
        Unit hit = null;
        boolean attack = false;
        // With a usable slot, stats.kind takes that slot, and the unit attacks only when it shares
        // a row or column with slot 1, the range index of the distance to viewX/viewY lies between
        // the slot's offsets 2 and 3, and the first unit on the line is kind 1 or kind 10 member
        // 2.
        if (slot != -1) {
            int range = Achievements.getRangeIndex(distanceTo(GameWorld.viewX, GameWorld.viewY));
            int base = slot * 10;
            task.stats.kind = slot;
            if ((col == playerCol || row == playerRow)
                    && range <= Achievements.unitParams[base + 3]
                    && range >= Achievements.unitParams[base + 2]) {
                GameWorld.scanLineForUnits(posX, posY, GameWorld.viewX, GameWorld.viewY, this, 21679);
                if (GameWorld.pathFirst != null) {
                    hit = GameWorld.pathFirst;
                    if (hit.order.flipX == 10 && hit.order.flipY == 2) {
                        attack = true;
                    } else if (hit.order.flipX == 1) {
                        attack = true;
                    }
                }
            }
        } else if ((order.flipY == 0 || order.flipY == 6 || order.flipY == 10)
                && (col == playerCol || row == playerRow)) {
            // Members 0, 6 and 10 without a usable slot look one cell (64 units) toward slot 1
            // along the shared row or column and attack a kind-10 member-2 unit there if one of
            // their slots can hit it: slot 1 two rows below means scanning from y to y + 64.
            int stepX = posX;
            int stepY = posY;
            if (col == playerCol) {
                stepY += playerRow - row > 0 ? 64 : -64;
            } else {
                stepX += playerCol - col > 0 ? 64 : -64;
            }
            GameWorld.scanLineForUnits(posX, posY, stepX, stepY, this, 21679);
            int blockerSlot;
            if ((hit = GameWorld.pathFirst) != null
                    && hit.order.flipX == 10 && hit.order.flipY == 2
                    && -1 != (blockerSlot = findBestSlot(hit)) && blockerSlot != -1) {
                task.stats.kind = blockerSlot;
                attack = true;
            }
        }
        if (attack) {
            task.nibble0 = 3;
            task.code = 1;
            // The hit unit's pool position becomes code; if it is not in the used part of the
            // pool, code stays 1.
            for (int i = 0; i < GameWorld.unitUsed; i++) {
                if (GameWorld.unitPool[i] == hit) {
                    task.code = (short) i;
                    return;
                }
            }
        } else {
            task.nibble0 = 2;
            task.code = 1;
        }
    }

    // ======================== 战斗单位 AI（逐帧）========================

    private void dispatchState() {
        // Carries out the plan: states 2, 1, 5 and 4 walk through moveToDestination, 3 turns code
        // into targetUnit (code 1 meaning none) and joins blockedList, 6 goes to handleBlocked,
        // and any other state does nothing this update.
        byte state = task.nibble0;
        Monster current = task;
        if (state != 2 && state != 1 && state != 5 && state != 4) {
            if (state == 3) {
                if (current.code == 1) {
                    current.targetUnit = null;
                } else {
                    current.targetUnit = GameWorld.unitPool[current.code];
                }
                enqueue();
                return;
            }
            if (state == 6) {
                handleBlocked();
            }
            return;
        }
        moveToDestination();
    }

    /**
     * 按单位种类重新规划行动。
     */
    private void planAction() {
        // Clears the old plan, then member 6 and member 4 use their own planners and every other
        // member uses chooseTarget. Member 5 always sets nibble1 bit 16, which makes recalcRoute
        // re-run chooseTarget on arrival; members 12 and 7 without moveId 0x1 that chose to attack
        // set bit 8.
        byte member = order.flipY;
        task.clearPacked();
        if (member == 6) {
            planDefend();
        } else if (member == 4) {
            planGather();
        } else {
            chooseTarget();
            if (member == 5) {
                task.nibble1 |= 16;
            } else if ((member == 12 || member == 7) && (task.moveId & 1) == 0 && task.nibble0 == 3) {
                task.nibble1 |= 8;
            }
        }
    }

    /**
     * 判断当前计划是否仍然有效。
     * @return true 表示继续当前计划，无需重新规划
     */
    private boolean keepCurrentPlan() {
        // Replans (false) once nibble2, which updateTask increments on every update, reaches 16,
        // and always for states 0 and 3.
        byte state = task.nibble0;
        Monster current = task;
        if (current.nibble2 < 16 && state != 3 && state != 0) {
            if (state == 6) {
                return true;
            }
            if (state == 2) {
                // State 2 with a code other than 1 stays while the target is on another tile, its
                // cell holds no other unit of the scanned type, and nibble2 does not exceed the
                // range index between the target and this unit's goal; state 2 with code 1 is
                // replanned every update.
                Unit lu = GameWorld.unitPool[current.code];
                if (current.code != 1) {
                    Unit occupant = GameWorld.findUnitOfType(lu.tileIndex % 32 << 6, lu.tileIndex / 32 << 6, 32175);
                    if (lu.tileIndex != tileIndex && (occupant == null || occupant == lu)
                            && current.nibble2 <= Achievements.getRangeIndex(lu.distanceTo(current.turns, current.power))) {
                        return true;
                    }
                }
            } else if (state == 1) {
                // State 1 keeps walking until tileIndex equals the destination cell kept as level
                // (column) and stage (row): level 3, stage 2 is tile 67.
                if (tileIndex != current.level + current.stage * 32) {
                    return true;
                }
            } else {
                // States 5 and 4 last while nibble2 is below code, so code is their length in
                // updates.
                if (state == 5 || state == 4) {
                    if (current.nibble2 < current.code) {
                        return true;
                    }
                    return false;
                }
                // State 9 lasts the same way but, on the update where nibble2 equals code, clears
                // the plan and still returns true for that update.
                if (state == 9) {
                    if (current.nibble2 < current.code) {
                        return true;
                    }
                    if (current.nibble2 == current.code) {
                        current.clearPacked();
                        return true;
                    }
                }
            }
            return false;
        }
        return false;
    }

    /**
     * 判断能否攻击当前目标。
     * @return true = 目标在射程内且视线可达
     */
    public final boolean canAttackTarget() {
        Monster current;
        int kind;
        Unit unit;
        // Kind 19 (set by planGather) succeeds as soon as the target unit's goal cell holds no
        // unit of the scanned type, and drops that unit's 0x8000000 reservation.
        if ((kind = (current = task).stats.kind) == 19
                && GameWorld.findUnitOfType((unit = GameWorld.unitPool[current.code]).task.turns, unit.task.power, 32175) == null) {
            GameWorld.unitPool[current.code].flags &= 0xF7FFFFFF;
            return true;
        }

        // Otherwise the line runs from this unit's goal to viewX/viewY; the attack is possible
        // when the slot's max range (offset 3) covers the distance and the first hit is the stored
        // target, or any kind-1 unit when no target is stored.
        GameWorld.scanLineForUnits(current.turns, current.power, GameWorld.viewX, GameWorld.viewY, this, 21679);
        Unit hit;
        if ((hit = GameWorld.pathFirst) != null) {
            boolean inRange = Achievements.unitParams[kind * 10 + 3]
                    >= Achievements.getRangeIndex(distanceTo(GameWorld.viewX, GameWorld.viewY));
            if (current.targetUnit == null && hit.order.flipX == 1 && inRange) {
                return true;
            }
            if (current.targetUnit == hit && inRange) {
                return true;
            }
        }
        return false;
    }

    /**
     * 每帧更新行动单位的 AI。
     */
    public final void updateTask() {
        Monster current;
        // Clears the blockedList marker 0x400 at the start of every update, so dispatchState can
        // enqueue the unit again and dequeue() treats it as not linked. moveId 0x20 then skips the
        // whole update.
        if (((current = task).moveId & 0x400) != 0) {
            current.moveId &= ~0x400;
        }
        if ((current.moveId & 0x20) != 0) {
            return;
        }
        if (!keepCurrentPlan()) {
            planAction();
        }
        // The counter advances after the keep-or-replan choice and before dispatch, so
        // handleBlocked sees the incremented value.
        current.nibble2++;
        dispatchState();
    }

    /**
     * 选出能命中目标的攻击方式。
     * @return 攻击方式编号，无可用方式时为 -1
     */
    private int findBestSlot(Unit target) {
        // The two attacks come from getUnitAttack(order, 0) and (order, 1), a duplicate second
        // being dropped; each counts only when the range index of the distance to target lies
        // between its offsets 2 and 3. When both fit, randomByte() at or below
        // getUnitAttack(order, 2) picks the first.
        int idx = getIndex();
        int first = Achievements.getUnitAttack(order, 0);
        int second = Achievements.getUnitAttack(order, 1);
        int secondHit = -1;
        int firstHit = -1;
        int range = Achievements.getRangeIndex(target.distanceTo(Renderer.thingData[Renderer.thingXOffset + idx],
                Renderer.thingData[Renderer.thingYOffset + idx]));
        if (first == second) {
            second = 0;
        }
        byte[] params = Achievements.unitParams;
        if (first != 0) {
            int base = first * 10;
            if (params[base + 2] <= range && params[base + 3] >= range) {
                firstHit = base;
            }
        }
        if (second != 0) {
            int base = second * 10;
            if (params[base + 2] <= range && params[base + 3] >= range) {
                secondHit = base;
            }
        }
        int chosen;
        if (secondHit != -1 && firstHit != -1) {
            chosen = App.randomByte() <= Achievements.getUnitAttack(order, 2) ? first : second;
        } else if (secondHit != -1) {
            chosen = second;
        } else {
            // No attack in range gives -1.
            if (firstHit == -1) {
                return -1;
            }
            chosen = first;
        }
        int targetX;
        int targetY;
        // A kind-1 target is located at viewX/viewY rather than by its thing data.
        if (target.order.flipX == 1) {
            targetX = GameWorld.viewX;
            targetY = GameWorld.viewY;
        } else {
            int targetIdx = target.getIndex();
            targetX = Renderer.thingData[Renderer.thingXOffset + targetIdx];
            targetY = Renderer.thingData[Renderer.thingYOffset + targetIdx];
        }
        // Attacks only travel along a row or column: when x and y both differ the result is -1.
        if (targetX != Renderer.thingData[Renderer.thingXOffset + idx] && targetY != Renderer.thingData[Renderer.thingYOffset + idx]) {
            return -1;
        }
        // Member 10 using attack 33 scans in a different mode; either way target must be the first
        // unit on the line, otherwise -1.
        int scanMode = 21679;
        if (order.flipY == 10 && chosen == 33) {
            scanMode = 29871;
        }
        GameWorld.scanLineForUnits(Renderer.thingData[Renderer.thingXOffset + idx], Renderer.thingData[Renderer.thingYOffset + idx],
                targetX, targetY, this, scanMode);
        if (GameWorld.pathFirst != target) {
            return -1;
        }
        return chosen;
    }

    // ======================== 战斗单位状态规划 ========================

    private void planGather() {
        // Member 4 above alpha 0 looks for a waiting unit within rangeSteps[3] that lacks moveId
        // 0x40; findTarget reserves it with 0x8000000. The plan becomes state 10 with stats.kind
        // 19 and code set to that pool slot, and the unit joins blockedList; canAttackTarget or
        // dequeue later drop the reservation. Without a candidate chooseTarget decides.
        int target;
        if (order.alpha > 0 && (target = findTarget(Achievements.rangeSteps[3], 0, 64)) != -1) {
            task.stats.kind = 19;
            task.targetUnit = GameWorld.unitPool[target];
            enqueue();
            task.nibble0 = 10;
            task.code = (short) target;
            return;
        }
        chooseTarget();
    }

    private void planDefend() {
        // Member 6 using attack 22 on slot 1 holds position (state 6, handled by handleBlocked)
        // when the squared distance to viewX/viewY is within rangeSteps[1], otherwise approaches;
        // any other slot defers to chooseTarget.
        int slot = findBestSlot(GameWorld.unitPool[1]);
        task.clearPacked();
        if (slot == 22) {
            if (distanceTo(GameWorld.viewX, GameWorld.viewY) <= Achievements.rangeSteps[1]) {
                task.nibble0 = 6;
            } else {
                task.nibble0 = 2;
                task.code = 1;
            }
        } else {
            chooseTarget();
        }
        // stats.kind becomes this slot unless chooseTarget decided to attack a unit other than
        // slot 1, for which it already stored that unit's slot.
        if (task.nibble0 != 3 || task.code == 1) {
            task.stats.kind = slot;
        }
    }

    /**
     * 朝移动目标前进一步。
     * @return false 表示已经在目标位置
     */
    public final boolean stepTowardGoal() {
        // Each axis moves independently by GameController.stepSize, doubled for members 1 and 10
        // with nibble1 bit 2, and never past the goal: from x 100 to 110 at speed 4 it goes 104,
        // 108, 110. A diagonal goal moves on both axes at once.
        Monster current;
        short goalX = (short) (current = task).turns;
        short goalY = (short) current.power;
        int idx = getIndex();
        short curX = Renderer.thingData[Renderer.thingXOffset + idx];
        short curY = Renderer.thingData[Renderer.thingYOffset + idx];
        if (curX == goalX && curY == goalY) {
            return false;
        }

        int speed = GameController.stepSize;
        if ((order.flipY == 1 || order.flipY == 10) && (current.nibble1 & 2) != 0) {
            speed *= 2;
        }

        if (curX < goalX) {
            curX = (short) (curX + speed);
            if (curX > goalX) {
                curX = goalX;
            }
        } else if (curX > goalX) {
            curX = (short) (curX - speed);
            if (curX < goalX) {
                curX = goalX;
            }
        }

        if (curY < goalY) {
            curY = (short) (curY + speed);
            if (curY > goalY) {
                curY = goalY;
            }
        } else if (curY > goalY) {
            curY = (short) (curY - speed);
            if (curY < goalY) {
                curY = goalY;
            }
        }

        Renderer.thingData[Renderer.thingXOffset + idx] = curX;
        Renderer.thingData[Renderer.thingYOffset + idx] = curY;
        Renderer.updateThingPosition(idx);
        // Arrival after a push from moveStep (moveId 0x1000) only clears that bit; any other
        // arrival calls recalcRoute to choose the next step.
        if (curX == goalX && curY == goalY) {
            if ((current.moveId & 0x1000) != 0) {
                current.moveId &= ~0x1000;
            } else {
                recalcRoute();
            }
        }
        return true;
    }

    /**
     * 按当前状态确定目的地并前进一格。
     */
    private void moveToDestination() {
        // Picks a destination in world units from the plan state, then moveTo advances the goal
        // one cell toward it. offsets holds four directions around viewX/viewY: 0 is (viewDx,
        // viewDy), 1 its opposite, 2 (perpDx, perpDy), 3 its opposite.
        int[] dirOrder = directionOrder;
        int[] offsets = {GameWorld.viewDx, GameWorld.viewDy, -GameWorld.viewDx, -GameWorld.viewDy,
            GameWorld.perpDx, GameWorld.perpDy, -GameWorld.perpDx, -GameWorld.perpDy};
        int destX = 0;
        int destY = 0;
        // State 2 with code 1 looks for a free neighbour of viewX/viewY. Members other than 1 and
        // 6 try 2, 3, 0 or 3, 2, 0 (a quarter chance each) or 0, 2, 3 (half), always ending with
        // 1; member 6 starts with 0 and member 1 with 1, then 2 and 3 in random order, ending with
        // the remaining one.
        if (task.nibble0 == 2 && task.code == 1) {
            if (order.flipY != 1 && order.flipY != 6) {
                switch (App.randomPositiveInt() % 4) {
                    case 0:
                        dirOrder[0] = 2;
                        dirOrder[1] = 3;
                        dirOrder[2] = 0;
                        break;
                    case 1:
                        dirOrder[0] = 3;
                        dirOrder[1] = 2;
                        dirOrder[2] = 0;
                        break;
                    default:
                        dirOrder[0] = 0;
                        dirOrder[1] = 2;
                        dirOrder[2] = 3;
                        break;
                }
                dirOrder[3] = 1;
            } else {
                if ((App.randomPositiveInt() & 1) != 0) {
                    dirOrder[1] = 2;
                    dirOrder[2] = 3;
                } else {
                    dirOrder[1] = 3;
                    dirOrder[2] = 2;
                }
                if (order.flipY == 6) {
                    dirOrder[0] = 0;
                    dirOrder[3] = 1;
                } else {
                    dirOrder[0] = 1;
                    dirOrder[3] = 0;
                }
            }

            int k;
            for (k = 0; k < 4; k++) {
                destX = GameWorld.viewX + offsets[dirOrder[k] * 2];
                destY = GameWorld.viewY + offsets[dirOrder[k] * 2 + 1];
                Unit lu;
                // A cell is free when no unit of the scanned type stands there or the one found is
                // this unit.
                if ((lu = GameWorld.findUnitOfType(destX, destY, 32175)) == null || lu == this) {
                    break;
                }
            }

            // 四周都被占用时直接以玩家位置为目标
            if (k == 4) {
                destX = GameWorld.viewX;
                destY = GameWorld.viewY;
            }

            // level and stage keep the chosen cell for keepCurrentPlan state 1 and for
            // recalcRoute.
            task.level = destX >> 6;
            task.stage = destY >> 6;
        } else if (task.nibble0 == 4 || task.nibble0 == 5) {
            // States 4 and 5 try to step one cell away from viewX/viewY: countDirections orders
            // the four neighbours with the distance-increasing ones first, and the first passable
            // one is used. If none is, state 5 ends its plan while state 4 keeps it and waits.
            int dirCount = countDirections(task.turns >> 6, task.power >> 6, GameWorld.viewX >> 6, GameWorld.viewY >> 6);
            int k;
            for (k = 0; k < dirCount; k++) {
                destX = task.turns + 64 * directionOffsets[k * 2];
                destY = task.power + 64 * directionOffsets[k * 2 + 1];
                if (canMoveAlong(task.turns >> 6, task.power >> 6, destX >> 6, destY >> 6, 32175)) {
                    break;
                }
            }
            if (k == dirCount) {
                if (task.nibble0 == 5) {
                    task.clearPacked();
                }
                return;
            }
        } else if (task.nibble0 == 2) {
            // State 2 with another code heads for the centre of that unit's tile: tile 67 gives (3
            // * 64 + 32, 2 * 64 + 32) = (224, 160).
            Unit target = GameWorld.unitPool[task.code];
            destX = 32 + (target.tileIndex % 32 << 6);
            destY = 32 + (target.tileIndex / 32 << 6);
            task.level = destX >> 6;
            task.stage = destY >> 6;
        } else {
            // The remaining walking state, 1, heads for the centre of the stored level/stage cell.
            destX = 32 + (task.level << 6);
            destY = 32 + (task.stage << 6);
        }

        int idx = getIndex();
        // The walk starts from the drawn position, not the goal; afterwards the world is flagged
        // for refresh and a selected unit's object state 16 is applied again.
        moveTo(Renderer.thingData[Renderer.thingXOffset + idx], Renderer.thingData[Renderer.thingYOffset + idx], destX, destY);
        GameWorld.needsRefresh = true;
        if (GameWorld.selectedUnit != null) {
            GameWorld.setObjectState(16, (GameWorld.selectedUnit.flags & 0xffff) - 1, true);
        }
    }

    private void handleBlocked() {
        // Handler for plan state 6. On the update where nibble2 is 1 it sets the 0xf00 field of
        // thingFlags to 4 and announces the unit with alert 159. Later updates check whether a
        // kind-1 unit is the first on a row or column line to viewX/viewY within rangeSteps[1]; if
        // so task.index is set 1000 frames ahead and the unit joins blockedList without a target,
        // otherwise the field returns to 0. Both outcomes clear the plan.
        int idx = getIndex();
        Monster current;
        if ((current = task).nibble2 == 1) {
            Renderer.thingFlags[idx] = Renderer.thingFlags[idx] & ~0xf00 | 0x400;
            Ui.clearLine();
            Buffers.scratchBuffer.setLength(0);
            Ui.appendName(targetId, Buffers.scratchBuffer);
            Ui.print(Buffers.scratchBuffer);
            Messages.showAlert((short) 159);
            Ui.refresh();
        } else {
            boolean spotted = false;
            if ((Renderer.thingData[Renderer.thingXOffset + idx] == GameWorld.viewX
                    || Renderer.thingData[Renderer.thingYOffset + idx] == GameWorld.viewY)
                    && distanceTo(GameWorld.viewX, GameWorld.viewY) <= Achievements.rangeSteps[1]) {
                GameWorld.scanLineForUnits(Renderer.thingData[Renderer.thingXOffset + idx], Renderer.thingData[Renderer.thingYOffset + idx],
                        GameWorld.viewX, GameWorld.viewY, this, 21679);
                if (GameWorld.pathFirst != null && GameWorld.pathFirst.order.flipX == 1) {
                    spotted = true;
                }
            }

            current.clearPacked();
            if (spotted) {
                current.index = App.frameCount + 1000;
                current.targetUnit = null;
                enqueue();
            } else {
                Renderer.thingFlags[idx] = Renderer.thingFlags[idx] & ~0xf00 | 0;
                Ui.refresh();
            }
        }
    }

    /**
     * 到达一格后重新决定下一步。
     */
    private void recalcRoute() {
        // Runs on arrival; the goal is first synced to the drawn position so the next step starts
        // where the unit really is. Units using attacks 14 or 33 stop after that.
        int idx = getIndex();
        Monster current;
        (current = task).turns = Renderer.thingData[Renderer.thingXOffset + idx];
        current.power = Renderer.thingData[Renderer.thingYOffset + idx];
        if (current.stats.kind != 14 && current.stats.kind != 33) {
            // Toggles thingFlags 0x20000 on every arrival; reassign seeds the bit randomly.
            Renderer.thingFlags[idx] ^= 0x20000;
            int slot;
            // Outside states 4 and 5, members 9, 2, 5, 12 and member 7 without moveId 0x1 attack
            // pool slot 1 as soon as one of their slots can hit it from here: no target is stored
            // and the unit joins blockedList.
            if (current.nibble0 != 4 && current.nibble0 != 5
                    && (order.flipY == 9
                    || order.flipY == 2
                    || order.flipY == 5
                    || order.flipY == 7 && (current.moveId & 1) == 0
                    || order.flipY == 12)
                    && (slot = findBestSlot(GameWorld.unitPool[1])) != -1) {
                current.targetUnit = null;
                current.stats.kind = slot;
                enqueue();
                return;
            }

            // Member 7 loses moveId 0x1 after an arrival without attacking, which makes it
            // eligible for the check above from then on.
            if (order.flipY == 7) {
                current.moveId &= ~1;
            }

            // nibble1 bit 16, set by planAction for member 5, re-runs chooseTarget once; if the
            // new plan walks and isBetweenBlocked reports nothing in the way to level/stage, the
            // unit moves on at once, otherwise the plan is cleared.
            if ((current.nibble1 & 0x10) != 0) {
                current.nibble1 &= ~0x10;
                chooseTarget();
                if (current.nibble0 == 1 || current.nibble0 == 2) {
                    if (!GameWorld.isBetweenBlocked(current.level, current.stage)) {
                        moveToDestination();
                        return;
                    }
                    current.clearPacked();
                }
            }
        }
    }

    /**
     * 按起点与终点的相对位置随机排列四个方向的尝试顺序。
     * @return 写入 directionOffsets 的方向个数
     */
    private int countDirections(int x1, int y1, int x2, int y2) {
        // Fills directionOffsets with four (dx, dy) unit steps; every branch writes all eight
        // entries and count counts entries, so the result is always 8 / 2 = 4.
        int[] offsets = directionOffsets;
        int count = 0;
        int dx = x1 - x2;
        int dy = y1 - y2;
        // With both axes different, the first two pairs step away from (x2, y2) on each axis in
        // random axis order and the last two step toward it, again in random order. Unit at (2,
        // 5), target (6, 1): dx -4, dy 4, so the away steps are (-1, 0) and (0, 1).
        if (dx != 0 && dy != 0) {
            if ((App.randomPositiveInt() & 1) != 0) {
                if (dx < 0) {
                    count++;
                    offsets[0] = -1;
                    count++;
                    offsets[1] = 0;
                } else {
                    count++;
                    offsets[0] = 1;
                    count++;
                    offsets[1] = 0;
                }
                if (dy < 0) {
                    count++;
                    offsets[2] = 0;
                    count++;
                    offsets[3] = -1;
                } else {
                    count++;
                    offsets[2] = 0;
                    count++;
                    offsets[3] = 1;
                }
            } else {
                if (dy < 0) {
                    count++;
                    offsets[0] = 0;
                    count++;
                    offsets[1] = -1;
                } else {
                    count++;
                    offsets[0] = 0;
                    count++;
                    offsets[1] = 1;
                }
                if (dx < 0) {
                    count++;
                    offsets[2] = -1;
                    count++;
                    offsets[3] = 0;
                } else {
                    count++;
                    offsets[2] = 1;
                    count++;
                    offsets[3] = 0;
                }
            }
            if ((App.randomPositiveInt() & 1) != 0) {
                if (dx < 0) {
                    count++;
                    offsets[4] = 1;
                    count++;
                    offsets[5] = 0;
                } else {
                    count++;
                    offsets[4] = -1;
                    count++;
                    offsets[5] = 0;
                }
                if (dy < 0) {
                    count++;
                    offsets[6] = 0;
                    count++;
                    offsets[7] = 1;
                } else {
                    count++;
                    offsets[6] = 0;
                    count++;
                    offsets[7] = -1;
                }
            } else {
                if (dy < 0) {
                    count++;
                    offsets[4] = 0;
                    count++;
                    offsets[5] = 1;
                } else {
                    count++;
                    offsets[4] = 0;
                    count++;
                    offsets[5] = -1;
                }
                if (dx < 0) {
                    count++;
                    offsets[6] = 1;
                    count++;
                    offsets[7] = 0;
                } else {
                    count++;
                    offsets[6] = -1;
                    count++;
                    offsets[7] = 0;
                }
            }
        } else if (dx != 0) {
            // Same row: the two vertical steps come first in random order, then (-1, 0) and (1, 0)
            // in random order.
            if ((App.randomPositiveInt() & 1) != 0) {
                count++;
                offsets[0] = 0;
                count++;
                offsets[1] = -1;
                count++;
                offsets[2] = 0;
                count++;
                offsets[3] = 1;
            } else {
                count++;
                offsets[0] = 0;
                count++;
                offsets[1] = 1;
                count++;
                offsets[2] = 0;
                count++;
                offsets[3] = -1;
            }
            if ((App.randomPositiveInt() & 1) != 0) {
                count++;
                offsets[4] = -1;
                count++;
                offsets[5] = 0;
                count++;
                offsets[6] = 1;
                count++;
                offsets[7] = 0;
            } else {
                count++;
                offsets[4] = 1;
                count++;
                offsets[5] = 0;
                count++;
                offsets[6] = -1;
                count++;
                offsets[7] = 0;
            }
        } else if (dy != 0) {
            // Same column: the two horizontal steps first in random order, then the two vertical
            // ones.
            if ((App.randomPositiveInt() & 1) != 0) {
                count++;
                offsets[0] = 1;
                count++;
                offsets[1] = 0;
                count++;
                offsets[2] = -1;
                count++;
                offsets[3] = 0;
            } else {
                count++;
                offsets[0] = -1;
                count++;
                offsets[1] = 0;
                count++;
                offsets[2] = 1;
                count++;
                offsets[3] = 0;
            }
            if ((App.randomPositiveInt() & 1) != 0) {
                count++;
                offsets[4] = 0;
                count++;
                offsets[5] = -1;
                count++;
                offsets[6] = 0;
                count++;
                offsets[7] = 1;
            } else {
                count++;
                offsets[4] = 0;
                count++;
                offsets[5] = 1;
                count++;
                offsets[6] = 0;
                count++;
                offsets[7] = -1;
            }
        } else {
            // Same cell: one of four fixed rotations of the four directions.
            switch (App.randomPositiveInt() & 3) {
                case 0:
                    count++;
                    offsets[0] = 0;
                    count++;
                    offsets[1] = -1;
                    count++;
                    offsets[2] = 1;
                    count++;
                    offsets[3] = 0;
                    count++;
                    offsets[4] = 0;
                    count++;
                    offsets[5] = 1;
                    count++;
                    offsets[6] = -1;
                    count++;
                    offsets[7] = 0;
                    break;
                case 1:
                    count++;
                    offsets[0] = 1;
                    count++;
                    offsets[1] = 0;
                    count++;
                    offsets[2] = 0;
                    count++;
                    offsets[3] = 1;
                    count++;
                    offsets[4] = -1;
                    count++;
                    offsets[5] = 0;
                    count++;
                    offsets[6] = 0;
                    count++;
                    offsets[7] = -1;
                    break;
                case 2:
                    count++;
                    offsets[0] = 0;
                    count++;
                    offsets[1] = 1;
                    count++;
                    offsets[2] = -1;
                    count++;
                    offsets[3] = 0;
                    count++;
                    offsets[4] = 0;
                    count++;
                    offsets[5] = -1;
                    count++;
                    offsets[6] = 1;
                    count++;
                    offsets[7] = 0;
                    break;
                case 3:
                    count++;
                    offsets[0] = -1;
                    count++;
                    offsets[1] = 0;
                    count++;
                    offsets[2] = 0;
                    count++;
                    offsets[3] = -1;
                    count++;
                    offsets[4] = 1;
                    count++;
                    offsets[5] = 0;
                    count++;
                    offsets[6] = 0;
                    count++;
                    offsets[7] = 1;
                    break;
                default:
                    break;
            }
        }
        return count / 2;
    }

    // ======================== 路径搜索 ========================

    /**
     * 判断能否从格 (x1,y1) 走到相邻格 (x2,y2)。
     */
    private boolean canMoveAlong(int x1, int y1, int x2, int y2, int scanMode) {
        // Tests one move between cell centres with scanLineForUnits; only an empty line is
        // passable. Two objects in the starting cell are exempt: a bounds object (kind 5) whose
        // centre lies in this cell, and a kind-13 unit whose thingFlags hold both 0x1000000 and
        // 0x2000000 or both 0x4000000 and 0x8000000. GameWorld.pathFirst may be replaced by the
        // second hit as a side effect.
        GameWorld.scanLineForUnits((x1 << 6) + 32, (y1 << 6) + 32, (x2 << 6) + 32, (y2 << 6) + 32, this, scanMode);
        if (GameWorld.pathFirst != null) {
            if (GameWorld.pathFirst.order.flipX == 5) {
                int selectedIndex = (GameWorld.pathFirst.flags & 0xFFFF) - 1;
                int centerX = Renderer.vertexData[Renderer.vertexXOffset + selectedIndex]
                        + (Renderer.vertexData[Renderer.vertexMaxOffset + selectedIndex] - Renderer.vertexData[Renderer.vertexXOffset + selectedIndex]) / 2;
                int centerY = Renderer.vertexData[Renderer.vertexYOffset + selectedIndex]
                        + (Renderer.vertexData[Renderer.vertexMinOffset + selectedIndex] - Renderer.vertexData[Renderer.vertexYOffset + selectedIndex]) / 2;
                // Leaving the cell that holds the bounds object's centre: with no other hit the
                // move is allowed, otherwise the next hit decides.
                if (x1 == centerX >> 6 && y1 == centerY >> 6) {
                    if (GameWorld.pathCount == 1) {
                        return true;
                    }
                    GameWorld.pathFirst = GameWorld.pathUnits[1];
                }
            } else if (GameWorld.pathFirst.order.flipX == 13) {
                int selectedIndex = GameWorld.pathFirst.getIndex();
                if (x1 == Renderer.thingData[Renderer.thingXOffset + selectedIndex] >> 6
                        && y1 == Renderer.thingData[Renderer.thingYOffset + selectedIndex] >> 6
                        && ((Renderer.thingFlags[selectedIndex] & 0x1000000) != 0 && (Renderer.thingFlags[selectedIndex] & 0x2000000) != 0
                        || (Renderer.thingFlags[selectedIndex] & 0x4000000) != 0 && (Renderer.thingFlags[selectedIndex] & 0x8000000) != 0)) {
                    return true;
                }
            }
            if (GameWorld.pathFirst.order.flipX == 1) {
                return false;
            }
        }
        if (GameWorld.pathFirst == null) {
            return true;
        }
        return false;
    }

    /**
     * 沿寻路结果走一格，并更新所在格登记。
     * @return 找到可走的路径时为 true
     */
    private boolean moveTo(int fromX, int fromY, int toX, int toY) {
        // Converts both points to cells, asks findPath for the first step and sets the goal one
        // cell (64 units) from the current position in that direction; the cell registration moves
        // there at once while stepTowardGoal moves the sprite later. A false result changes
        // neither goal nor registration.
        if (findPath(fromX >> 6, fromY >> 6, toX >> 6, toY >> 6, 32175, pathDelta)) {
            task.turns = fromX + 64 * pathDelta[0];
            task.power = fromY + 64 * pathDelta[1];
            GameWorld.removeUnitFromCell(this);
            GameWorld.addUnitToCell(this, task.turns >> 6, task.power >> 6);
            return true;
        }
        return false;
    }

    /**
     * 在以起点为中心的 7x7 格范围内广度优先搜索，
     * 找不到终点时取最接近终点的格，输出第一步的偏移。
     */
    private boolean findPath(int x1, int y1, int x2, int y2, int scanMode, int[] out) {
        // Already in the target cell: zero step and success.
        if (x1 == x2 && y1 == y2) {
            out[0] = 0;
            out[1] = 0;
            return true;
        }
        // Three shared GameWorld arrays serve as parents, queue and visited, indexed by window
        // cell (4 + dx) + (4 + dy) * 8 for offsets -3 to 3, so the start is 36; all are reset on
        // every call, 255 meaning no parent.
        short[] parents = GameWorld.cellWeights;
        short[] queue = GameWorld.cellDurations;
        boolean[] visited = GameWorld.flagTable;
        for (int k = 0; k < visited.length; k++) {
            visited[k] = false;
        }
        for (int k = 0; k < parents.length; k++) {
            parents[k] = 255;
        }

        // Targets more than three cells away are clamped to the window edge: from (10, 10) to (14,
        // 9) the offset becomes (3, -1), index 4 + 3 + 3 * 8 = 31.
        int stepDx = x2 - x1;
        int stepDy = y2 - y1;
        if (stepDx < -3) {
            stepDx = -3;
        } else if (stepDx > 3) {
            stepDx = 3;
        }
        if (stepDy < -3) {
            stepDy = -3;
        } else if (stepDy > 3) {
            stepDy = 3;
        }

        int targetIndex = 4 + stepDx + (4 + stepDy) * 8;
        short bestIndex = 255;
        int bestDistance = Integer.MAX_VALUE;
        int queueCount = 1;
        // 36 为起点所在的中心格
        queue[0] = 36;
        while (queueCount > 0) {
            // Reaching the target index ends the search with it as best. Otherwise the first visit
            // of each cell records it as best when its squared window distance to the target is
            // smaller than any before (the start excluded) and queues its passable neighbours.
            if (queue[0] == targetIndex) {
                bestIndex = queue[0];
                break;
            }
            // Cells are marked visited when taken from the queue, so a cell can be queued more
            // than once and keeps the parent of whichever cell queued it last.
            if (!visited[queue[0]]) {
                visited[queue[0]] = true;
                int curX = queue[0] % 8 - 4;
                int curY = queue[0] / 8 - 4;
                int distToTarget = (stepDx - curX) * (stepDx - curX) + (stepDy - curY) * (stepDy - curY);
                if (distToTarget < bestDistance && queue[0] != 36) {
                    bestDistance = distToTarget;
                    bestIndex = queue[0];
                }
                int px = x1 + curX;
                int py = y1 + curY;
                // The curX/curY guards keep neighbours inside the 7x7 window even though each
                // buffer row is 8 wide.
                if (curX != -3 && !visited[queue[0] - 1] && canMoveAlong(px, py, px - 1, py, scanMode)) {
                    queue[queueCount] = (short) (queue[0] - 1);
                    parents[queue[queueCount]] = queue[0];
                    queueCount++;
                }
                if (curX != 3 && !visited[queue[0] + 1] && canMoveAlong(px, py, px + 1, py, scanMode)) {
                    queue[queueCount] = (short) (queue[0] + 1);
                    parents[queue[queueCount]] = queue[0];
                    queueCount++;
                }
                if (curY != 3 && !visited[queue[0] + 8] && canMoveAlong(px, py, px, py + 1, scanMode)) {
                    queue[queueCount] = (short) (queue[0] + 8);
                    parents[queue[queueCount]] = queue[0];
                    queueCount++;
                }
                if (curY != -3 && !visited[queue[0] - 8] && canMoveAlong(px, py, px, py - 1, scanMode)) {
                    queue[queueCount] = (short) (queue[0] - 8);
                    parents[queue[queueCount]] = queue[0];
                    queueCount++;
                }
            }
            // 移除队首
            queueCount--;
            // The queue is a plain array: the head is removed by shifting every remaining entry
            // down one place.
            for (int k = 0; k < queueCount; k++) {
                queue[k] = queue[k + 1];
            }
        }

        // 255 means no cell other than the start was reachable.
        if (bestIndex == 255) {
            return false;
        }

        // 回溯到起点后的第一步
        short firstStep = bestIndex;
        // Follows parents back until the start, whose parent stays 255, keeping the last cell
        // before it: for the path 36, 37, 38, 39, 31 that is 37, giving step (1, 0).
        for (short current = bestIndex; parents[current] != 255; current = parents[current]) {
            firstStep = current;
        }

        out[0] = firstStep % 8 - 4;
        out[1] = firstStep / 8 - 4;
        return true;
    }

    // ======================== 工具方法 ========================

    /**
     * 到给定坐标的距离平方。
     */
    public final int distanceTo(int px, int py) {
        // Squared distance in world units from getPosition(), read at once because that buffer is
        // shared: points (3, 4) apart give 25. Callers pass it through Achievements.getRangeIndex
        // or compare it with rangeSteps values.
        int[] pos = getPosition();
        return (px - pos[0]) * (px - pos[0]) + (py - pos[1]) * (py - pos[1]);
    }

    private void enqueue() {
        // Pushes this unit onto the front of GameWorld.blockedList through task.slotC, unless
        // moveId 0x400 already marks it as linked; dequeue relies on the same bit.
        if ((task.moveId & 0x400) == 0) {
            task.moveId |= 0x400;
            task.slotC = GameWorld.blockedList;
            GameWorld.blockedList = this;
        }
    }

    /**
     * 把单位从待处理链表中移除。
     */
    public final void dequeue() {
        // Unlinks only while 0x400 is set, and first undoes per-attack side effects: kind 19 drops
        // the 0x8000000 reservation on unitPool[code], attacks 33, 14 and 22 reset the 0xf00 field
        // of thingFlags, and the plan is cleared.
        if ((task.moveId & 0x400) == 0) {
            return;
        }
        task.moveId &= ~0x400;
        int idx = getIndex();
        int kind;
        if ((kind = task.stats.kind) == 19) {
            GameWorld.unitPool[task.code].flags &= 0xF7FFFFFF;
        } else if (kind == 33 || kind == 14 || kind == 22) {
            Renderer.thingFlags[idx] &= ~0xf00;
        }
        task.clearPacked();
        // Finds the predecessor by walking slotC links from the head, then points it, or the list
        // head when this unit is first, at this unit's successor.
        Unit current = GameWorld.blockedList;
        Unit previous = null;
        for (; current != null && current != this; current = current.task.slotC) {
            previous = current;
        }
        if (previous != null) {
            previous.task.slotC = task.slotC;
            return;
        }
        GameWorld.blockedList = task.slotC;
    }

    /**
     * 同一位置上满 3 个符合条件的等待单位时，把其后的单位隐藏。
     */
    private void hideCrowdedAt(int x, int y) {
        // Walks the circular waitingList once via task.slotA. Visible units at exactly (x, y) with
        // field bits 0x1010000 are counted; the third and every later match is hidden, loses
        // 0x1000000, gains 0x10000 and leaves its cell. The counter sits last in the condition, so
        // only qualifying units advance it.
        Unit current;
        if ((current = GameWorld.waitingList) != null) {
            int matches = 0;
            do {
                int currentIdx = current.getIndex();
                if (Renderer.thingData[Renderer.thingXOffset + currentIdx] == x
                        && Renderer.thingData[Renderer.thingYOffset + currentIdx] == y
                        && (current.flags & 0x1010000) != 0
                        && (Renderer.thingFlags[currentIdx] & 0x10000) == 0
                        && ++matches >= 3) {
                    Renderer.thingFlags[currentIdx] |= 0x10000;
                    current.flags = current.flags & 0xfeffffff | 0x10000;
                    GameWorld.removeUnitFromCell(current);
                }
            } while ((current = current.task.slotA) != GameWorld.waitingList);
        }
    }

    /**
     * 把单位沿远离 (sourceX,sourceY) 的方向推开最多 maxCells 格。
     * @param maxCells 最大移动格数
     */
    public final void moveStep(int sourceX, int sourceY, int maxCells) {
        // Pushes this unit up to maxCells cells straight away from (sourceX, sourceY). Nothing
        // happens in dungeon mode or for bounds objects; a kind-1 unit starts from viewX/viewY and
        // only reports the push.
        int[] dir = deltaPair;
        int[] dist = distPair;
        if (Player.dungeonMode) {
            return;
        }
        int fromX;
        int fromY;
        int scanMode;
        if (order.flipX == 1) {
            fromX = GameWorld.viewX;
            fromY = GameWorld.viewY;
            scanMode = 29885;
        } else {
            if ((flags & 0x2000000) != 0) {
                return;
            }
            int idx = getIndex();
            fromX = Renderer.thingData[Renderer.thingXOffset + idx];
            fromY = Renderer.thingData[Renderer.thingYOffset + idx];
            scanMode = 32175;
        }

        dir[0] = fromX - sourceX;
        dir[1] = fromY - sourceY;
        // Each axis with a non-zero sign is scanned maxCells cells ahead; a hit shortens the
        // distance to the range index of the gap (to the clamped scan point for a kind-0 hit, one
        // less for any other unit), capped at maxCells, and a distance of 0 or less cancels that
        // axis.
        for (int axis = 0; axis < 2; axis++) {
            if (dir[axis] < 0) {
                dir[axis] = -1;
            } else if (dir[axis] > 0) {
                dir[axis] = 1;
            }
            if (dir[axis] != 0) {
                int toX = fromX;
                int toY = fromY;
                if (axis == 0) {
                    toX += 64 * dir[axis] * maxCells;
                } else {
                    toY += 64 * dir[axis] * maxCells;
                }
                GameWorld.scanLineForUnits(fromX, fromY, toX, toY, this, scanMode);
                Unit hit;
                if ((hit = GameWorld.pathFirst) != null) {
                    if (hit.order.flipX == 0) {
                        dist[axis] = Achievements.getRangeIndex((fromX - GameWorld.clampedX) * (fromX - GameWorld.clampedX)
                                + (fromY - GameWorld.clampedY) * (fromY - GameWorld.clampedY));
                    } else {
                        dist[axis] = Achievements.getRangeIndex(hit.distanceTo(fromX, fromY)) - 1;
                    }
                    if (dist[axis] > maxCells) {
                        dist[axis] = maxCells;
                    }
                    if (dist[axis] <= 0) {
                        dir[axis] = 0;
                    }
                } else {
                    dist[axis] = maxCells;
                }
            }
        }

        if (dir[0] == 0 && dir[1] == 0) {
            return;
        }
        if (dir[0] != 0 && dir[1] != 0) {
            // When both axes can move, a random one is dropped, so a push is always straight.
            dir[App.randomPositiveInt() & 1] = 0;
        }
        int axis = dir[0] == 0 ? 1 : 0;
        // The shift applies after the addition: from x 160 (cell 2) pushed 2 cells in +x gives
        // (160 + 128) >> 6 = 4.
        int cellX = fromX + dir[0] * dist[axis] * 64 >> 6;
        int cellY = fromY + dir[1] * dist[axis] * 64 >> 6;
        // Kind 1 other than member 1 reports direction and distance through Ui.moveDx, moveDy and
        // moveDist; member 1 records nothing.
        if (order.flipX == 1) {
            if (order.flipY != 1) {
                Ui.moveDx = dir[0];
                Ui.moveDy = dir[1];
                Ui.moveDist = dist[axis];
            }
        } else {
            // Other units get the centre of the target cell as goal and moveId 0x1000, so
            // stepTowardGoal skips recalcRoute on arrival; the cell registration moves at once.
            task.turns = 32 + (cellX << 6);
            task.power = 32 + (cellY << 6);
            task.moveId |= 0x1000;
            GameWorld.removeUnitFromCell(this);
            GameWorld.addUnitToCell(this, cellX, cellY);
            GameWorld.needsRefresh = true;
        }
    }

    /**
     * 在等待链表中挑选可招募的单位。
     * @param maxDist 最大距离平方
     * @param requiredBits 必须具备的 moveId 位，0 表示不限
     * @param excludedBits 不能具备的 moveId 位
     * @return 选中单位在单位池中的位置，-1 表示没有
     */
    public final int findTarget(int maxDist, int requiredBits, int excludedBits) {
        // Searches from this unit's goal, or from viewX/viewY without a task. A candidate must be
        // visible (no 0x10000), unreserved (no 0x8000000), carry 0x1000000, have member below 11,
        // match the moveId masks, lie within maxDist squared, stand where no unit of the scanned
        // type is found, and in mode 4 lack status 0x10.
        Unit lu = GameWorld.waitingList;
        int fromX = GameWorld.viewX;
        int fromY = GameWorld.viewY;
        if (task != null) {
            fromX = task.turns;
            fromY = task.power;
        }
        int found = 0;
        if (lu != null) {
            Unit next;
            // The next link is read before the checks; the walk ends after one full turn of the
            // ring or at four candidates.
            do {
                next = lu.task.slotA;
                int uIdx = lu.getIndex();
                if ((lu.flags & 0x10000) == 0
                        && (lu.flags & 0x8000000) == 0
                        && (lu.flags & 0x1000000) != 0
                        && !lu.isMilitary()
                        && (requiredBits == 0 || (lu.task.moveId & requiredBits) != 0)
                        && (lu.task.moveId & excludedBits) == 0
                        && lu.distanceTo(fromX, fromY) <= maxDist
                        && GameWorld.findUnitOfType(Renderer.thingData[Renderer.thingXOffset + uIdx], Renderer.thingData[Renderer.thingYOffset + uIdx], 32175) == null
                        && (GameWorld.gameMode != 4 || (lu.task.statusFlags & 0x10) == 0)) {
                    candidates[found++] = lu;
                }
                lu = next;
            } while (next != GameWorld.waitingList && found != 4);

            // In mode 4 a kind-1 caller reserves and recruits every candidate at once and returns
            // -1; otherwise one random candidate is reserved with 0x8000000 and its pool slot
            // returned.
            if (GameWorld.gameMode == 4 && order.flipX == 1) {
                for (int k = 0; k < found; k++) {
                    Unit candidate = candidates[k];
                    candidate.flags |= 0x8000000;
                    assignOrder(candidate.findSlot());
                }
                return -1;
            }
            if (found != 0) {
                Unit chosen = candidates[App.randomPositiveInt() % found];
                chosen.flags |= 0x8000000;
                return chosen.findSlot();
            }
            return -1;
        }
        return -1;
    }

    /**
     * 招募单位池中给定位置的单位。
     * @param poolSlot 目标单位在单位池中的位置
     */
    public final void assignOrder(int poolSlot) {
        Unit lu;
        // Recruits unitPool[poolSlot] where it stands, printing this unit's name first. If that
        // spot already holds a unit of the scanned type, alert 161 is shown and the reservation
        // dropped; otherwise reassign makes it an acting unit and it is queued to move.
        int uIdx = (lu = GameWorld.unitPool[poolSlot]).getIndex();
        Ui.clearLine();
        Buffers.scratchBuffer.setLength(0);
        Ui.appendName(this.targetId, Buffers.scratchBuffer);
        Ui.print(Buffers.scratchBuffer);
        if (GameWorld.findUnitOfType(Renderer.thingData[Renderer.thingXOffset + uIdx], Renderer.thingData[Renderer.thingYOffset + uIdx], 32175) != null) {
            Messages.showAlert((short) 161);
            lu.flags &= 0xF7FFFFFF;
            return;
        }
        lu.reassign(Renderer.thingData[Renderer.thingXOffset + uIdx], Renderer.thingData[Renderer.thingYOffset + uIdx],
                Renderer.thingData[Renderer.thingTexOffset + uIdx]);
        GameWorld.queueUnitMove(lu, false, false);
        // A member-4 recruiter also marks the unit 0x80000 and names it from spriteIds[3 * member
        // + alpha]; load() restores that name the same way.
        if (order.flipY == 4) {
            lu.flags |= 0x80000;
            lu.targetId = Achievements.spriteIds[3 * lu.order.flipY + lu.order.alpha];
        }
        Messages.outBuffer.setLength(0);
        Ui.appendName(lu.targetId, Messages.outBuffer);
        Ui.print(Messages.outBuffer);
        // Recruiters other than kind 1 show alert 162; a kind-1 recruiter plays effect 244 at the
        // unit's position instead.
        if (order.flipX != 1) {
            Messages.showAlert((short) 162);
            return;
        }
        GameWorld.spawnEffect(244, Renderer.thingData[Renderer.thingXOffset + uIdx], Renderer.thingData[Renderer.thingYOffset + uIdx],
                Renderer.thingData[Renderer.thingTexOffset + uIdx]);
    }

    /**
     * 把单位重新设为行动单位并放到给定位置，保留原有的战斗数据。
     */
    public final void reassign(int newX, int newY, int newInfo) {
        // Switches order to the kind-2 definition with the same member and alpha and restarts the
        // unit at (newX, newY); the thing data is written before initForKind, which copies it into
        // the goal.
        int uIdx = getIndex();
        order = EntityTable.findEntityExact(2, order.flipY, order.alpha);
        targetId = (short) (order.nameId | 0x400);
        task.moveId &= ~0x800;
        task.clearStatus();
        task.turns = newX;
        task.power = newY;
        Renderer.thingData[Renderer.thingXOffset + uIdx] = (short) newX;
        Renderer.thingData[Renderer.thingYOffset + uIdx] = (short) newY;
        Renderer.thingData[Renderer.thingTexOffset + uIdx] = (short) newInfo;
        // Clears the 0xf00 field and bits 0x10000 and 0x20000, then sets 0x20000 on a random half
        // of calls; recalcRoute toggles the same bit.
        Renderer.thingFlags[uIdx] &= ~0x30f00;
        if ((App.randomPositiveInt() & 1) != 0) {
            Renderer.thingFlags[uIdx] |= 0x20000;
        }
        Renderer.updateThingPosition(uIdx);
        // 0xf6f6ffff clears field bits 0x8000000, 0x1000000, 0x80000 and 0x10000; 0x20000 then
        // arms finishAction again.
        flags &= 0xf6f6ffff;
        flags |= 0x20000;
        // initForKind replaces task.stats and may overwrite the scale entry, so both are saved
        // here and put back afterwards; the unit is then healed to its max hp. A kept scale of 64
        // clears moveId 0x200, the bit that makes save() write the scale byte.
        Stats savedStats = task.stats;
        short savedExtra = Renderer.thingData[Renderer.thingScaleOffset + uIdx];
        initForKind();
        task.stats = savedStats;
        Renderer.thingData[Renderer.thingScaleOffset + uIdx] = savedExtra;
        if (savedExtra == 64) {
            task.moveId &= ~0x200;
        }
        task.stats.setHp(savedStats.maxHp);
        GameWorld.removeUnitFromCell(this);
        GameWorld.addUnitToCell(this, newX >> 6, newY >> 6);
        Ui.redraw();
    }

    /**
     * 返回单位当前坐标；结果存放在共享缓冲中。
     * @return int[0]=x, int[1]=y
     */
    public final int[] getPosition() {
        // Returns the shared positionBuffer, valid only until the next call on any unit. Kind 0
        // sits at the origin, kind 1 at the controller target (or the pick point for member 0 in
        // dungeon mode), kind 2 at its goal rather than its drawn position, bounds objects at the
        // middle of their vertex extents, everything else at its drawn position.
        int otherX;
        int otherY;
        if (order.flipX == 0) {
            otherX = 0;
            otherY = 0;
        } else if (order.flipX == 1) {
            if (order.flipY != 0 || !Player.dungeonMode) {
                otherX = GameController.targetX;
                otherY = GameController.targetY;
            } else {
                otherX = GameController.pickX;
                otherY = GameController.pickY;
            }
        } else if (order.flipX == 2) {
            otherX = task.turns;
            otherY = task.power;
        } else if ((flags & 0x2000000) != 0) {
            // 取包围盒中心
            int boundsIdx = (flags & 0xffff) - 1;
            otherX = Renderer.vertexData[Renderer.vertexXOffset + boundsIdx]
                    + (Renderer.vertexData[Renderer.vertexMaxOffset + boundsIdx] - Renderer.vertexData[Renderer.vertexXOffset + boundsIdx]) / 2;
            otherY = Renderer.vertexData[Renderer.vertexYOffset + boundsIdx]
                    + (Renderer.vertexData[Renderer.vertexMinOffset + boundsIdx] - Renderer.vertexData[Renderer.vertexYOffset + boundsIdx]) / 2;
        } else {
            int idx = getIndex();
            otherX = Renderer.thingData[Renderer.thingXOffset + idx];
            otherY = Renderer.thingData[Renderer.thingYOffset + idx];
        }
        positionBuffer[0] = otherX;
        positionBuffer[1] = otherY;
        return positionBuffer;
    }

    /**
     * Member 11 or above; findTarget skips such units.
     */
    public final boolean isMilitary() {
        if (order.flipY >= 11) {
            return true;
        }
        return false;
    }

    /**
     * Kind 2 with member 13 or 14.
     */
    public final boolean isSpecialBuilding() {
        if (order.flipX == 2 && (order.flipY == 14 || order.flipY == 13)) {
            return true;
        }
        return false;
    }

    /**
     * True when the pool slot is one of the eight starting at GameWorld.firstItemIndex; findSlot's
     * linear search runs on every call.
     */
    private boolean isInGroup() {
        short slot;
        if ((slot = findSlot()) >= GameWorld.firstItemIndex && slot < GameWorld.firstItemIndex + 8) {
            return true;
        }
        return false;
    }

    /**
     * 读取可开关对象的开关状态。
     * @param outFlag 可为 null；out[0] 写入开关状态，out[1] 可能追加 0x2000
     * @return 该单位是否属于可开关对象
     */
    private boolean checkFlags(int[] outFlag) {
        // Kinds with an on/off state: 5 reads vertexFlags 0x400000 and adds 0x2000 to out[1] when
        // vertex bit 0x80 is set, 6, 10 and 11 use field bit 0x100000, 14 is on for member 1.
        // Grouped units and other kinds return false and leave out untouched. getSaveFlags stores
        // the state as 0x100 and applyFlags restores it.
        if (order == null) {
            return false;
        }
        if (isInGroup()) {
            return false;
        }
        boolean on;
        switch (order.flipX) {
            case 5: {
                int objIdx = (flags & 0xffff) - 1;
                if ((Renderer.vertexFlags[objIdx] & 0x400000) != 0) {
                    on = true;
                } else {
                    on = false;
                }
                if ((Renderer.vertexFlags[objIdx] & 0x80) != 0 && null != outFlag) {
                    outFlag[1] |= 0x2000;
                }
                break;
            }
            case 6:
            case 10:
            case 11:
                if ((flags & 0x100000) != 0) {
                    on = true;
                    break;
                }
                on = false;
                break;
            case 14:
                if (order.flipY == 1) {
                    on = true;
                    break;
                }
                on = false;
                break;
            default:
                return false;
        }
        if (null != outFlag) {
            outFlag[0] = on ? 1 : 0;
        }
        return true;
    }

    /**
     * 名称文本是否与定义不同，需要写入存档。
     * @param outFlag out[0] 写入名称文本编号
     */
    private boolean checkRedirect(int[] outFlag) {
        // A name is saved when targetId differs from the definition's nameId, except for kind 9,
        // units marked 0x80000 (their name is rebuilt from spriteIds on load) and kind 2 member 8.
        // out[0] is written before the -1 check, which reports error 25 and returns false.
        if (order != null && targetId != order.nameId && order.flipX != 9 && (flags & 0x80000) == 0) {
            if (order.flipX == 2 && order.flipY == 8) {
                return false;
            }
            outFlag[0] = targetId;
            if (outFlag[0] != -1) {
                return true;
            }
            App.showErrorCode(25);
            return false;
        }
        return false;
    }

    // ======================== 存档读写 ========================

    /**
     * 将本单位写入存档流。
     * @param dos   数据输出流
     * @param flags getSaveFlags() 得到的状态标志
     * @throws IOException 写入失败
     */
    public final void save(DataOutputStream dos, short flags) throws IOException {
        // The flags parameter is the word from getSaveFlags and hides the field, which is always
        // written as this.flags. The optional name short comes first; with 0x800 nothing more is
        // written, and load() reads nothing more in that case either.
        if ((flags & 0x200) != 0) {
            int[] out = outFlags;
            checkRedirect(out);
            dos.writeShort((short) out[0]);
        }
        if ((flags & 0x800) != 0) {
            return;
        }
        // Kind 10 member 1 stores nothing beyond the name; load() stops for it too.
        if (order.flipX == 10 && order.flipY == 1) {
            return;
        }
        int unitIdx = getIndex();
        // Kind 2 with 0x2000 (from getSaveFlags with includeUnits) uses a compact record: x and y
        // divided by 8 in one byte each, then the low byte of moveId. Dividing by 8 drops the low
        // three bits: x 1005 is stored as 125 and read back as 1000.
        if (order.flipX == 2 && (flags & 0x2000) != 0) {
            dos.writeByte(Renderer.thingData[Renderer.thingXOffset + unitIdx] >> 3);
            dos.writeByte(Renderer.thingData[Renderer.thingYOffset + unitIdx] >> 3);
            dos.writeByte(task.moveId & 0xff);
            return;
        }
        // Full record: field bits 16 to 23, then for visible units thingFlags bits 16 to 23 and
        // the 0xf00 field, the position as two bytes when thingFlags has no 0xf000000 field,
        // extraValue for grouped units, and tileIndex when that field is set.
        dos.writeByte(this.flags >> 16 & 0xff);
        if ((this.flags & 0x10000) == 0) {
            dos.writeByte((Renderer.thingFlags[unitIdx] & 0xff0000) >> 16);
            dos.writeByte((Renderer.thingFlags[unitIdx] & 0xf00) >> 8);
            if ((Renderer.thingFlags[unitIdx] & 0xf000000) == 0) {
                dos.writeByte(Renderer.thingData[Renderer.thingXOffset + unitIdx] >> 3);
                dos.writeByte(Renderer.thingData[Renderer.thingYOffset + unitIdx] >> 3);
            }
            if (isInGroup()) {
                dos.writeInt(extraValue);
            }
            if ((Renderer.thingFlags[unitIdx] & 0xf000000) != 0) {
                dos.writeShort(tileIndex);
            }
        }
        // Units with a task add moveId; visible ones add the scale byte when moveId has 0x200 and,
        // unless 0x1000 is set, statusFlags, stats and the packed plan. Units without a task store
        // their definition (grouped) or their texture byte.
        if (task != null) {
            dos.writeShort(task.moveId);
            if ((this.flags & 0x10000) == 0) {
                if ((task.moveId & 0x200) != 0) {
                    dos.writeByte(Renderer.thingData[Renderer.thingScaleOffset + unitIdx]);
                }
                if ((flags & 0x1000) == 0) {
                    dos.writeShort(task.statusFlags);
                    task.stats.writeTo(dos, false);
                    task.writePacked(dos);
                    return;
                }
            }
        } else {
            if (isInGroup()) {
                // Kind goes in the low nibble and member in the high nibble, so both must fit in
                // four bits; load() splits them the same way.
                dos.writeByte(order.flipX | order.flipY << 4);
                dos.writeByte(order.alpha);
                return;
            }
            dos.writeByte((byte) Renderer.thingData[Renderer.thingTexOffset + unitIdx]);
        }
    }

    /**
     * 从存档流读取并恢复单位状态。
     * @param dis   数据输入流
     * @param flags 存档时写入的状态标志
     * @throws IOException 读取失败
     */
    public final void load(DataInputStream dis, short flags) throws IOException {
        // Mirrors save(): the same flags word decides what is read and in what order. Save bit
        // 0x400 restores visibility (and, for 0x800 records with field 0x100000, the cell
        // registration); without it the unit is hidden and leaves its cell.
        if ((flags & 0x200) != 0) {
            targetId = dis.readShort();
        }
        int unitIdx = -1;
        if ((this.flags & 0x2000000) == 0) {
            unitIdx = getIndex();
            if ((flags & 0x400) != 0) {
                Renderer.thingFlags[unitIdx] &= ~0x10000;
                if ((flags & 0x800) != 0 && (this.flags & 0x100000) == 0) {
                    GameWorld.addUnitToCell(this, Renderer.thingData[Renderer.thingXOffset + unitIdx] >> 6,
                            Renderer.thingData[Renderer.thingYOffset + unitIdx] >> 6);
                }
            } else {
                Renderer.thingFlags[unitIdx] |= 0x10000;
                if ((this.flags & 0x100000) != 0) {
                    GameWorld.removeUnitFromCell(this);
                }
            }
        }
        // Units with an on/off state get it from applyFlags; for them a 0x800 record ends here.
        if (checkFlags((int[]) null)) {
            applyFlags(flags);
            if ((flags & 0x800) != 0) {
                return;
            }
        }
        if (order != null && order.flipX == 10 && order.flipY == 1) {
            return;
        }
        // 0x1000, set by getSaveFlags for units with field bits 0x1010000: without 0x400 the unit
        // is hidden and unregistered, with both 0x400 and 0x800 error 5 is shown; either way the
        // 0xf00 field becomes 8.
        if ((flags & 0x1000) != 0) {
            if ((flags & 0x400) == 0) {
                this.flags |= 0x10000;
                if ((this.flags & 0x100000) != 0) {
                    GameWorld.removeUnitFromCell(this);
                }
            } else if ((flags & 0x800) != 0) {
                App.showErrorCode(5);
            }
            Renderer.thingFlags[unitIdx] = Renderer.thingFlags[unitIdx] & ~0xf00 | 0x800;
        }
        // Kind 3 takes extraValue from 0x2000, which getSaveFlags sets when extraValue was
        // non-zero.
        if (order != null && order.flipX == 3) {
            extraValue = (flags & 0x2000) != 0 ? 1 : 0;
        }
        // Save bits 0x8000 and 0x4000 restore moveId 0x10 and 0x80 plus field 0x400000; 0x1000
        // clears moveId bits 13 to 15 as takeDamage does.
        if (task != null) {
            if ((flags & 0x8000) != 0) {
                task.moveId |= 0x10;
                this.flags |= 0x400000;
            }
            if ((flags & 0x4000) != 0) {
                task.moveId |= 0x80;
                this.flags |= 0x400000;
            }
            if ((flags & 0x1000) != 0) {
                task.moveId &= ~0xe000;
            }
        }
        if ((flags & 0x800) != 0) {
            return;
        }
        // The unit leaves its cell before its position is read; the branches below register it
        // again where needed.
        if ((this.flags & 0x100000) != 0) {
            GameWorld.removeUnitFromCell(this);
        }
        int idx = getIndex();
        // Compact kind-2 record: position from two bytes times 8, then registered in its cell when
        // visible or removed from GameWorld's queue when not; the low byte of moveId is replaced
        // and any set bit marks field 0x400000.
        if (order != null && order.flipX == 2 && (flags & 0x2000) != 0) {
            Renderer.thingData[Renderer.thingXOffset + idx] = (short) ((dis.readByte() & 0xff) << 3);
            Renderer.thingData[Renderer.thingYOffset + idx] = (short) ((dis.readByte() & 0xff) << 3);
            Renderer.updateThingPosition(idx);
            if ((this.flags & 0x100000) != 0) {
                GameWorld.removeUnitFromCell(this);
            }
            if ((flags & 0x400) == 0) {
                GameWorld.dequeueUnit(this);
            } else {
                GameWorld.addUnitToCell(this, Renderer.thingData[Renderer.thingXOffset + idx] >> 6,
                        Renderer.thingData[Renderer.thingYOffset + idx] >> 6);
            }
            byte moveBits = dis.readByte();
            task.moveId = (short) (task.moveId & ~0xff | moveBits & 0xff);
            if (moveBits != 0) {
                this.flags |= 0x400000;
            }
            return;
        }
        // Restores field bits 16 to 23 exactly as save() wrote them; 0x80000 brings back the
        // spriteIds name assignOrder gave.
        this.flags = this.flags & ~0xff0000 | (dis.readByte() & 0xff) << 16;
        if ((this.flags & 0x80000) != 0) {
            targetId = Achievements.spriteIds[3 * order.flipY + order.alpha];
        }
        if ((this.flags & 0x10000) == 0) {
            int highBits = dis.readByte() & 0xff;
            int animBits = dis.readByte() & 0xff;
            Renderer.thingFlags[idx] = Renderer.thingFlags[idx] & ~0xff0f00 | animBits << 8 | highBits << 16;
            if ((Renderer.thingFlags[idx] & 0xf000000) == 0) {
                Renderer.thingData[Renderer.thingXOffset + idx] = (short) (dis.readUnsignedByte() << 3);
                Renderer.thingData[Renderer.thingYOffset + idx] = (short) (dis.readUnsignedByte() << 3);
                Renderer.updateThingPosition(idx);
            }
            if (isInGroup()) {
                extraValue = dis.readInt();
            }
            if ((Renderer.thingFlags[idx] & 0xf000000) != 0) {
                tileIndex = dis.readShort();
            } else {
                // Without a stored tileIndex it is derived from the position: x 200, y 130 gives
                // column 3, row 2, tile 67.
                tileIndex = (short) ((Renderer.thingData[Renderer.thingXOffset + idx] >> 6)
                        + (Renderer.thingData[Renderer.thingYOffset + idx] >> 6) * 32);
            }
            // Kinds 13 and 12 whose thing field is 0xc000000 or 0x3000000 are snapped to the
            // centre of their tile.
            if (((Renderer.thingFlags[idx] & 0xf000000) == 0xc000000 || (Renderer.thingFlags[idx] & 0xf000000) == 0x3000000)
                    && (order.flipX == 13 || order.flipX == 12)) {
                int col = tileIndex % 32;
                int row = tileIndex / 32;
                Renderer.thingData[Renderer.thingXOffset + idx] = (short) ((col << 6) + 32);
                Renderer.thingData[Renderer.thingYOffset + idx] = (short) ((row << 6) + 32);
                Renderer.updateThingPosition(idx);
            }
        }
        if (task != null) {
            // moveId is read back whole, then the optional scale byte; member 1 alpha 2 without
            // that byte gets scale 64, the value for which reassign clears 0x200.
            task.moveId = dis.readShort();
            if ((this.flags & 0x10000) == 0) {
                if ((task.moveId & 0x200) != 0) {
                    Renderer.thingData[Renderer.thingScaleOffset + idx] = (short) dis.readUnsignedByte();
                } else if (order.flipY == 1 && order.alpha == 2) {
                    Renderer.thingData[Renderer.thingScaleOffset + idx] = 64;
                }
                // With 0x1000 no status or stats were stored, so the unit is only marked 0x1000000
                // and, below, switched to the kind-9 definition.
                if ((flags & 0x1000) != 0) {
                    this.flags |= 0x1000000;
                } else {
                    task.statusFlags = dis.readShort();
                    task.stats.readFrom(dis, false);
                    task.readPacked(dis);
                }
            }
            // Field bit 0x40000 in the restored byte is cleared and the unit is queued to move
            // again through GameWorld.queueUnitMove.
            if ((this.flags & 0x40000) != 0) {
                this.flags &= ~0x40000;
                GameWorld.queueUnitMove(this, false, false);
            }
            if ((this.flags & 0x1000000) != 0) {
                order = EntityTable.findEntityExact(9, order.flipY, order.alpha);
            }
        } else if (isInGroup()) {
            // Grouped unit without a task: the definition comes from the kind/member byte and the
            // alpha byte, then its name, the entity code in the low byte of thingFlags and the
            // sprite entry (its pool slot) are rebuilt.
            byte packed = dis.readByte();
            order = EntityTable.findEntityExact((byte) (packed & 0xf), (byte) (packed >> 4 & 0xf), dis.readByte());
            targetId = (short) (order.nameId | 0x400);
            Renderer.thingFlags[idx] = Renderer.thingFlags[idx] & ~0xff | order.entityCode;
            Renderer.thingData[Renderer.thingSpriteOffset + idx] = findSlot();
        } else {
            Renderer.thingData[Renderer.thingTexOffset + idx] = dis.readByte();
        }
        // Field bit 0x100000 registers the unit in its cell, by tileIndex when the thing field
        // 0xf000000 is set, otherwise by position.
        if ((this.flags & 0x100000) != 0) {
            if ((Renderer.thingFlags[idx] & 0xf000000) != 0) {
                GameWorld.addUnitToCell(this, tileIndex % 32, tileIndex / 32);
                return;
            }
            GameWorld.addUnitToCell(this, Renderer.thingData[Renderer.thingXOffset + idx] >> 6,
                    Renderer.thingData[Renderer.thingYOffset + idx] >> 6);
            return;
        }
        // Kind 7 member 3 gets a fixed low byte in thingFlags after loading.
        if (order.flipX == 7 && order.flipY == 3) {
            Renderer.thingFlags[idx] = Renderer.thingFlags[idx] & ~0xff | 0x9b;
        }
    }

    /**
     * 组合用于存档的状态标志。
     * @param includeUnits 是否追加保存时的附加判断
     * @return 状态标志，-1 表示无需保存
     */
    public final int getSaveFlags(boolean includeUnits) {
        // Returns -1 for units without an index or definition. Otherwise the low bits start as the
        // pool slot and flags are added: 0x100 switched on, 0x200 name saved, 0x400 visible, 0x800
        // when field 0x400000 is clear, 0x1000 for units with field 0x1010000, 0x2000 for kind-3
        // extraValue, compact kind-2 records or kind-5 vertex bit 0x80, and 0x4000 and 0x8000 from
        // moveId 0x80 and 0x10.
        if ((flags & 0xffff) != 0 && order != null) {
            int[] out;
            (out = outFlags)[0] = 1;
            out[1] = findSlot();
            boolean canSave = checkFlags(out);
            // switchedOn and status are read out of outFlags before checkRedirect reuses the same
            // array and overwrites out[0].
            boolean switchedOn = out[0] != 0;
            int status = out[1];
            if (canSave && switchedOn) {
                status |= 0x100;
            }
            if (checkRedirect(outFlags)) {
                status |= 0x200;
            }
            if ((flags & 0x2000000) == 0) {
                int uIdx = getIndex();
                if ((Renderer.thingFlags[uIdx] & 0x10000) == 0) {
                    status |= 0x400;
                }
            }
            // 0x800 is only added when field 0x400000 is clear (short-circuit); such kind-7 units
            // other than member 5 with no saved name return -1 and are not saved.
            if ((flags & 0x400000) == 0 && ((status |= 0x800) & 0x200) == 0 && order.flipX == 7 && order.flipY != 5) {
                return -1;
            }
            if ((flags & 0x1010000) != 0) {
                status |= 0x1000;
            }
            // Units with field 0x10000 lose 0x400 unless they are member 2.
            if ((flags & 0x10000) != 0) {
                if (order.flipY != 2) {
                    status &= ~0x400;
                }
                status |= 0x1000;
            }
            if (order.flipX == 3 && extraValue != 0) {
                status |= 0x2000;
            }
            if (task != null) {
                if ((task.moveId & 0x10) != 0) {
                    status |= 0x8000;
                }
                if ((task.moveId & 0x80) != 0) {
                    status |= 0x4000;
                }
            }
            // With includeUnits, kind 9 other than member 16 without moveId 0x80 is stored hidden
            // and minimal (0x800), and kind 2 switches to the compact record.
            if (includeUnits) {
                if (order.flipX == 9 && order.flipY != 16 && (task.moveId & 0x80) == 0) {
                    status = status & ~0x400 | 0x800;
                } else if (order.flipX == 2) {
                    status |= 0x2000;
                }
            }
            return status;
        }
        return -1;
    }

    /**
     * 读档时应用可开关对象的开关状态。
     */
    private void applyFlags(int flags) {
        // Applies the 0x100 state during load(). Kind 5 uses object state 15 (on) or 16 (off) and
        // sets selection from 0x2000, clearing it only when vertex bit 0x80 was set before. Kinds
        // 6, 10 and 11 are registered at tileIndex when on and unregistered when off, member 1
        // also setting vertex bit 0x100000 only when off; kind 14 switches its visual.
        boolean switchedOn = (flags & 0x100) != 0;
        int unitIdx;
        if ((this.flags & 0x2000000) != 0) {
            unitIdx = (this.flags & 0xffff) - 1;
        } else {
            unitIdx = -1;
        }
        switch (order.flipX) {
            case 5: {
                boolean wasMarked = (Renderer.vertexFlags[unitIdx] & 0x80) != 0;
                Renderer.vertexFlags[unitIdx] &= ~0x80;
                if (switchedOn) {
                    GameWorld.setObjectState(15, unitIdx, false);
                } else {
                    GameWorld.setObjectState(16, unitIdx, false);
                }
                if ((flags & 0x2000) == 0 && !wasMarked) {
                    break;
                }
                if ((flags & 0x2000) != 0) {
                    GameWorld.setObjectSelected(unitIdx, true, false);
                    return;
                }
                GameWorld.setObjectSelected(unitIdx, false, false);
                break;
            }
            case 6:
            case 10:
            case 11:
                if (switchedOn) {
                    GameWorld.removeUnitFromCell(this);
                    GameWorld.addUnitToCell(this, tileIndex % 32, tileIndex / 32);
                } else {
                    GameWorld.removeUnitFromCell(this);
                }
                if (order.flipY == 1) {
                    if (switchedOn) {
                        Renderer.vertexFlags[unitIdx] &= ~0x100000;
                        return;
                    }
                    Renderer.vertexFlags[unitIdx] |= 0x100000;
                    return;
                }
                break;
            case 14:
                if (switchedOn) {
                    GameWorld.setUnitVisual(this, true, false);
                    return;
                }
                GameWorld.setUnitVisual(this, false, false);
                return;
            default:
                return;
        }
    }

    /**
     * 返回本单位在单位池中的位置，不在池中时为 -1。
     */
    public final short findSlot() {
        // Linear search of the used part of unitPool by identity; -1 when the unit is absent.
        for (short slot = 0; slot < GameWorld.unitUsed; slot++) {
            if (this == GameWorld.unitPool[slot]) {
                return slot;
            }
        }
        return -1;
    }

    /**
     * 每回合处理回复与持续状态效果。
     */
    public final void updateEffects() {
        // Runs once per turn for units with a task. Member 13 regains 20 hp while below max and
        // announces it.
        if (null != task) {
            if (order.flipY == 13 && task.stats.hp < task.stats.maxHp) {
                task.stats.setHp(task.stats.hp + 20);
                Buffers.scratchBuffer.setLength(0);
                Ui.appendText((short) 1, order.nameId, Buffers.scratchBuffer);
                Ui.clearLine();
                Ui.print(Buffers.scratchBuffer);
                Ui.appendInt(20);
                Messages.showAlert((short) 163);
            }
            // Five statuses: mask 1 << i in statusFlags marks it active and bits 5 + 2i and 6 + 2i
            // hold its remaining turns. A counter of n keeps the status for n + 1 passes: 2
            // becomes 1, then 0, then the active bit is cleared.
            for (int bitIndex = 0; bitIndex < 5; bitIndex++) {
                int mask = 1 << bitIndex;
                short status;
                if (((status = task.statusFlags) & mask) == 0) {
                    // An inactive status 0x10 on kind 2 members 14 and 13 draws its text once,
                    // guarded by moveId 0x1, and clears all statuses.
                    if (mask == 16 && order.flipX == 2 && (order.flipY == 14 || order.flipY == 13)) {
                        if ((task.moveId & 1) == 0) {
                            Achievements.drawExpText(-16736273, 3);
                            task.moveId |= 1;
                        }
                        task.clearStatus();
                    }
                } else {
                    // 每种状态占两位剩余回合数
                    int shift = 5 + (bitIndex << 1);
                    int remaining = status >> shift & 3;
                    // Damage over time hits only armed (0x20000) units other than kind 9: status
                    // 0x1 deals 6 to members 7, 3 and 15, 10 to members 1 and 5, 8 otherwise;
                    // status 0x8 deals 8 to member 6, 6 to members 2, 9 and 5, 4 otherwise.
                    if (order.flipX != 9 && (flags & 0x20000) != 0) {
                        byte type = order.flipY;
                        int damage = 0;
                        Ui.tempText.setLength(0);
                        Ui.clearLine();
                        if (mask == 1) {
                            if (type != 7 && type != 3 && type != 15) {
                                if (type != 1 && type != 5) {
                                    damage = 8;
                                } else {
                                    damage = 10;
                                }
                            } else {
                                damage = 6;
                            }
                            Ui.appendInt(damage);
                            Ui.appendText((short) 0, (short) 164, Ui.tempText);
                        } else if (mask == 8) {
                            if (type == 6) {
                                damage = 8;
                            } else if (type != 2 && type != 9 && type != 5) {
                                damage = 4;
                            } else {
                                damage = 6;
                            }
                            Ui.appendInt(damage);
                            Ui.appendText((short) 0, (short) 165, Ui.tempText);
                        }
                        if (damage > 0) {
                            // takeDamage can change statusFlags, so status is read again. A killed
                            // unit runs finishAction, its counters are all set to 1 as
                            // finishAction does, and remaining is forced to 1 so this status lasts
                            // one more pass.
                            takeDamage(damage);
                            status = task.statusFlags;
                            Ui.appendText((short) 0, (short) 166, Ui.tempText);
                            Messages.showMessage(Ui.tempText);
                            if (task.stats.hp <= 0) {
                                finishAction(true);
                                status = (short) (task.statusFlags & ~0x7fe0 | 0x2aa0);
                                remaining = 1;
                            }
                        }
                    }
                    short updated;
                    // Expiry clears the active bit, and status 0x4 also undoes its stat scaling
                    // with scaleStats(false); otherwise the counter is decremented in place.
                    if (remaining == 0) {
                        updated = (short) (status & ~mask);
                        if (mask == 4) {
                            task.stats.scaleStats(false);
                        }
                    } else {
                        remaining--;
                        updated = (short) (status & ~(3 << shift) | remaining << shift);
                    }
                    // The computed word replaces statusFlags, overriding anything takeDamage or
                    // finishAction stored during this pass.
                    task.statusFlags = updated;
                }
            }
        }
    }
}
