import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class GameController {
    // Player: posX/Y, targetAngle (cell centre, facing; saved) and the view moving to them: targetX/Y, angle, eyeHeight -> targetEyeHeight.
    public static int posX, posY, targetX, targetY, angle, targetAngle, eyeHeight = 36, targetEyeHeight = 36;
    /** Facing as a 64-unit step; the body (x, y, angle) in remote mode; map id and two ints kept with the player. */
    public static int dirX, dirY, pickX, pickY, pickZ, mapId, seedA, seedB;
    /** The level (1..7); 25 map segments per level (tables.bin array 15); the level's resource (Renderer.loadLevel). */
    public static int levelIndex, loadedResource = -1;
    public static final short[] mapSegmentTable = App.shortsTable1;
    /** 0 no level, 3 playing, 4 combat (Achievements), 5 waiting (turns pass), 7 camera path, 12 dead. */
    public static int screenState;
    /** View units per frame of a step (and angle units of a turn); stepFrames: frames a step takes (SDCONFIG). */
    public static int stepSize = 16, stepFrames = 4;
    /** Redraw time (App.frameCount); the weapon's centre x; a tint while the player is hit; the shake. */
    public static int redrawTime, baseX, hitTint, shakeEndFrame, shakeOffset, shakeHeight;
    public static boolean viewFrozen, fastMode;
    private static int heldAction, fromX, fromY, turnFlags, shakeForce, lastFrame, lastHp;
    private static boolean viewDirty, stepping, turnPending;

    public static final void setState(int state) {
        screenState = state;
        // State 7 alone freezes the view and turns the HUD off; every other state turns both back
        // on.
        viewFrozen = state == 7;
        Hud.mode = viewFrozen ? 1 : 0;
        refreshView();
    }

    /** Frames a step or a quarter turn takes (2..64). */
    public static final void setStepFrames(int frames) {
        stepFrames = frames;
        // Rounds 64 / frames up so a step ends within frames frames, e.g. frames 4 gives 67 / 4 =
        // 16 and frames 3 gives 66 / 3 = 22 (3 * 22 >= 64).
        stepSize = (63 + frames) / frames;
    }

    public static final void refreshView() {
        viewDirty = true;
    }

    /** The world changed: find the unit faced again (next update). */
    public static final void markDirty() {
        GameWorld.dirty = true;
    }

    /** The monsters' turn is over: the player acts. */
    public static final void endMonsterTurn() {
        // A wait (5) goes on passing turns after the monsters' turn; any other state returns to
        // play.
        setState(screenState == 5 ? 5 : 3);
    }

    /** A camera path was run to its end (GameWorld.runTasks): back to play. */
    public static final void endCameraPath() {
        if (screenState == 7)
            setState(3);
    }

    /** Control goes back to the body at (x, y) (remote mode). */
    public static final void selectAt(int x, int y) {
        Player.dungeonMode = false;
        targetX = posX = x;
        targetY = posY = y;
        // The body's angle is kept to 0..255 like every view angle.
        angle = targetAngle = pickZ & 255;
        place();
        face();
    }

    /** The facing's flag in a four-flag group (N, E, S, W from the group's lowest bit). */
    public static final int flagFor(int group) {
        // group & -group isolates the group's lowest bit, and the shift picks the facing. With
        // 0xf000: angle 64 gives 0x1000, 0 gives 0x2000, 192 gives 0x4000 and 128 gives 0x8000.
        // Only multiples of 64 land on a flag.
        return (group & -group) << ((64 - targetAngle & 255) >> 6);
    }

    /** The player's actions since the last turn in the group (0x1000000 step, 0x2000000 attack, 0x4000000 use), cleared. */
    public static final int collectFlags(int group) {
        int flags = turnFlags & group;
        turnFlags &= ~group;
        return flags;
    }

    /** Shakes the view for time (App.frameCount units) by force, and vibrates millis ms. */
    public static final void shakeView(int time, int force, int millis) {
        // A time of 0 or less leaves a running shake as it is; the vibration still happens.
        if (time > 0) {
            shakeEndFrame = App.frameCount + time;
            shakeForce = force;
        }
        Game.vibrate(0, 0, millis);
    }

    /** Loads level (1..7) behind the loading screen and places the player (fromSummary: started from screen 1; same load). */
    public static final void setScreen(int level, boolean fromSummary) {
        int status;
        // The state is 0 first, so update and paint do nothing while the level loads.
        screenState = 0;
        MenuView.close();
        GameCanvas.setBusy(true, true);
        try {
            GameWorld.resetWorld();
            Renderer.resetTables();
            if (!Renderer.loadLevel(level))
                return;
            Renderer.loadStage = 0;
            // loadNext returns 1 while there is more to read; the loading screen is painted
            // between the chunks.
            while ((status = Renderer.loadNext()) == 1)
                checkpoint();
            if (status < 0)
                return;
        } catch (Exception e) {
            App.showError(e, 64);
            return;
        }
        // The buffers released by unloadResource are made again only after the whole level has
        // been read.
        Renderer.allocateBuffers();
        Renderer.spriteSlotCount = Renderer.screenHeight;
        baseX = Renderer.screenWidth >> 1;
        Renderer.offsetX = Game.viewport[0] + baseX;
        Renderer.offsetY = Game.viewport[1] + Renderer.screenHeight;
        levelIndex = level;
        // Read before loadSource is cleared below.
        GameWorld.inGame = GameWorld.loadSource != 0;
        GameWorld.rebuildLevel();
        GameWorld.loadWorld();
        GameWorld.advanceLevel();
        GameWorld.loadSource = 0;
        // The unit is placed before the facing is computed, and both come before the camera
        // update.
        place();
        face();
        GameWorld.updateCamera();
        Achievements.resetParticles();
        Ui.moveDist = heldAction = 0;
        stepping = turnPending = false;
        // Starting from the current hp means the first update does not take the level's start as a
        // hit.
        lastHp = Player.playerStats.hp;
        // Without this the load time would count as the first frame's delta; update clamps it to
        // 200 anyway.
        lastFrame = App.elapsedStart;
        GameCanvas.setBusy(false, false);
        setState(3);
    }

    /** The level left (Renderer.resetTables): its view buffers go while the next one loads; setScreen makes them again. */
    public static final void unloadResource(int id) {
        Renderer.releaseBuffers();
    }

    /** A level's data is about to be read: what the last one held is collected first. */
    public static final void loadResource(int id) {
        System.gc();
    }

    /** Progress of a load or a save: the loading screen is painted. */
    public static final void checkpoint() {
        GameCanvas.isBusy();
    }

    /** A save begins (GameWorld.saveGame): the loading screen shows its progress until endFrame. */
    public static final void prepareSave() {
        GameCanvas.setBusy(true, true);
    }

    public static final void endFrame() {
        GameCanvas.setBusy(false, false);
        refreshView();
    }

    /** The player's unit stands in the player's cell (monsters find and fight it there). */
    private static final void place() {
        Unit p = GameWorld.unitPool[1];
        // The unit leaves its old cell first, and only when flag 0x100000 is set; it then enters
        // the cell of posX/posY (64 units a cell).
        if ((p.flags & 0x100000) != 0)
            GameWorld.removeUnitFromCell(p);
        GameWorld.addUnitToCell(p, posX >> 6, posY >> 6);
    }

    private static final void face() {
        // cos and sin scaled to a step of about 64 units, one cell. The y is negated so that angle
        // 64 steps toward smaller y.
        dirX = Renderer.sineTable[targetAngle + 64 & 255] * 64 >> 16;
        dirY = -Renderer.sineTable[targetAngle & 255] * 64 >> 16;
        markDirty();
    }

    /** The first unit before the next wall in front of the player, or null. */
    private static final Unit facing() {
        // The scan reaches dirX << 5 ahead: with a 64-unit step that is 2048 units, the full
        // 32-cell map.
        GameWorld.scanLineForUnits(posX, posY, posX + (dirX << 5), posY + (dirY << 5), GameWorld.unitPool[1], 29885);
        Unit u = GameWorld.pathFirst;
        // A first unit whose order.flipX is 0 counts as nothing faced.
        return u == null || u.order.flipX == 0 ? null : u;
    }

    /**
     * The door unit whose tileIndex is cell (row * 32 + column), or null.
     */
    private static final Unit doorAt(int cell) {
        for (int i = GameWorld.firstSpriteIndex; i <= GameWorld.lastSpriteIndex; i++) {
            Unit u = GameWorld.unitPool[i];
            if (u.order != null && u.order.flipX == 5 && u.tileIndex == cell)
                return u;
        }
        return null;
    }

    /** Opens a closed door, closes an open one (not while locked or blocked). */
    private static final void toggleDoor(Unit u) {
        // The low 16 bits of the flags hold the line index plus one.
        int line = (u.flags & 0xffff) - 1;
        // Bit 0x400000 of the line's vertexFlags picks state 16 or 15. The player's turn ends only
        // if setObjectState accepts the change.
        if (GameWorld.setObjectState((Renderer.vertexFlags[line] & 0x400000) != 0 ? 16 : 15, line, true))
            endAction(0x4000000);
    }

    /** The player acted: the monsters' turn begins (once no unit moves). */
    private static final void endAction(int flag) {
        turnFlags |= flag;
        // While units still move, the turn is held, and update starts it once needsRefresh clears.
        if (GameWorld.needsRefresh)
            turnPending = true;
        else
            GameWorld.startTurn();
    }

    /** A step ended on a new cell: leave and enter events, touch what lies there, then the turn. */
    private static final void arrive() {
        int cx = posX >> 6, cy = posY >> 6, facingFlag = flagFor(0xf000);
        GameWorld.computeMoveDirection(cx, cy, fromX, fromY);
        // The old cell's effect plays before the units at the new position are cancelled and the
        // new cell's effect plays.
        GameWorld.playEffectAt(fromX, fromY, GameWorld.moveDelta[0] | facingFlag);
        GameWorld.cancelUnitsAt(posX, posY, true);
        GameWorld.playEffectAt(cx, cy, GameWorld.moveDelta[1] | facingFlag);
        endAction(0x1000000);
    }

    /** Moves the view a frame toward the player's cell and facing; false when it is there. */
    private static final boolean slide() {
        // The shortest way round, e.g. angle 250 to targetAngle 10 gives turn 16, so the view
        // turns +16 and wraps to 10.
        int turn = targetAngle - angle & 255;
        if (targetX == posX && targetY == posY && turn == 0)
            return false;
        // Clamped to ±stepSize, so the view reaches posX/posY exactly and never overshoots.
        targetX += Math.max(-stepSize, Math.min(stepSize, posX - targetX));
        targetY += Math.max(-stepSize, Math.min(stepSize, posY - targetY));
        angle = angle + (turn < 128 ? Math.min(turn, stepSize) : -Math.min(256 - turn, stepSize)) & 255;
        GameWorld.updateCamera();
        refreshView();
        // The step's events run only once the view has arrived, after the slide animation.
        if (stepping && targetX == posX && targetY == posY) {
            stepping = false;
            arrive();
        }
        return true;
    }

    /** An attack ended: after the player's, the monsters' turn; after a monster's, the next one (knockback first). */
    private static final void endAttack() {
        hitTint = 0;
        setState(3);
        // A null attacker means the player attacked.
        if (Achievements.attacker == null)
            endAction(0x2000000);
        else if (GameWorld.blockedList != null)
            GameWorld.blockedList = GameWorld.blockedList.task.slotC;
        if (Ui.moveDist != 0) {
            // * binds before <<: (moveDx * moveDist) cells turned into units, e.g. 1 * 2 << 6 =
            // 128, two cells.
            posX += Ui.moveDx * Ui.moveDist << 6;
            posY += Ui.moveDy * Ui.moveDist << 6;
            Ui.moveDist = 0;
            place();
        }
        // Death is checked after the knockback has placed the unit.
        if (Player.playerStats.hp <= 0) {
            setState(12);
            MenuView.switchTo(21);
        }
    }

    public static final void update() {
        // The delta is at most 200, so a stall does not jump the screens' timers. lastFrame
        // advances even with no level loaded.
        int now = App.elapsedStart, dt = Math.min(now - lastFrame, 200), hp;
        lastFrame = now;
        if (screenState == 0)
            return;
        GameWorld.updateCamera();
        GameWorld.updateEffects();
        GameWorld.updateScreens(dt);
        if (screenState == 4) {
            GameWorld.refreshPendingFlag();
            if (Achievements.runTurn() == 0)
                endAttack();
        } else if (screenState == 7) {
            Animator camera = GameWorld.taskRunner;
            if (GameWorld.isRunnerReady()) {
                camera.listener.setTime(now);
                camera.updateFrame(GameWorld.mapOffset, now - GameWorld.keyStartTime);
                camera.apply();
            } else
                endCameraPath();
        } else if ((screenState == 3 || screenState == 5) && !Ui.dialogOpen() && !slide()) {
            if (GameWorld.moveMode != 0)
                GameWorld.handleIdle();
            else if (turnPending) {
                GameWorld.refreshPendingFlag();
                if (!GameWorld.needsRefresh) {
                    turnPending = false;
                    GameWorld.startTurn();
                }
            } else if (GameWorld.pendingAction != 0) {
                // The autosave is taken before the pending action is applied.
                GameWorld.autoSave();
                GameWorld.applyPendingAction();
            } else if (screenState == 5)
                endAction(0);
            else if (heldAction != 0 && !GameWorld.hasPendingScreen()) {
                // A key pressed during a slide is kept until now; a later key replaces it.
                act(heldAction);
                heldAction = 0;
            }
        }
        GameWorld.refreshAnimations();
        if (GameWorld.dirty) {
            GameWorld.dirty = false;
            // The faced unit is found again only after the animations have moved units this frame.
            Player.playerUnit = facing();
            refreshView();
        }
        // Only hp lost during combat (state 4) tints the view.
        if ((hp = Player.playerStats.hp) < lastHp && screenState == 4)
            hitTint = 1;
        lastHp = hp;
        // The eye moves one unit per update toward its target.
        eyeHeight += eyeHeight < targetEyeHeight ? 1 : eyeHeight > targetEyeHeight ? -1 : 0;
        if (App.frameCount < shakeEndFrame) {
            // A value in -force..force: with force 3, 0..6 minus 3.
            shakeOffset = App.randomPositiveInt() % (2 * shakeForce + 1) - shakeForce;
            shakeHeight = App.randomPositiveInt() % (2 * shakeForce + 1) - shakeForce;
            refreshView();
        } else if (shakeForce != 0) {
            shakeForce = 0;
            refreshView();
        }
        if (redrawTime != 0 && App.frameCount >= redrawTime) {
            redrawTime = 0;
            refreshView();
        }
        if (eyeHeight != targetEyeHeight || Renderer.clipMaskLevel != 0)
            refreshView();
    }

    /** The 3D view (when stale), the weapon, the tint, then on the screen with Menu's particles, the messages and the dialog. */
    public static final void paint(Graphics g) {
        if (screenState == 0 || Renderer.framePixels == null)
            return;
        Renderer.graphics = g;
        // In a camera path the view is not rendered here, and viewDirty stays set for afterwards.
        if (viewDirty && screenState != 7) {
            viewDirty = false;
            Renderer.renderView(GameWorld.viewX, GameWorld.viewY, eyeHeight, GameWorld.viewAngle);
            if (Hud.mode == 0)
                Achievements.drawParticles(0, 0);
            if (hitTint != 0)
                Renderer.fillMask();
        }
        Renderer.flushBuffer();
        Menu.render(true);
        Alerts.draw(g, Game.viewport[0], Game.viewport[1], Game.viewport[2], Game.viewport[3]);
    }

    /** Keys in game: the dialog first, the pause menu, skipping a camera path, ending a wait; moves wait for update. */
    public static final void keyPressed(int keyCode, int action) {
        if (Ui.keyPressed(keyCode, action))
            return;
        if (keyCode == -6)
            MenuView.switchTo(100);
        else if (screenState == 7) {
            if (GameWorld.isRunnerReady())
                GameWorld.runTasks();
        } else if (screenState == 5)
            setState(3);
        else if (screenState == 3)
            heldAction = action;
    }

    /** The player's turn: LEFT/RIGHT turn, UP/DOWN step (walls block, a door opens), FIRE attacks what is in front or uses it. */
    private static final void act(int action) {
        if (action == Canvas.LEFT || action == Canvas.RIGHT) {
            // A left turn adds 64 to the angle.
            targetAngle = targetAngle + (action == Canvas.LEFT ? 64 : -64) & 255;
            face();
        } else if (action == Canvas.UP || action == Canvas.DOWN) {
            // DOWN steps backwards and keeps the facing.
            int dx = action == Canvas.UP ? dirX : -dirX, dy = action == Canvas.UP ? dirY : -dirY;
            Unit u = GameWorld.findUnitOfType(posX + dx, posY + dy, 29885);
            // Both coordinates must be 0..2047 (32 cells of 64). The unsigned shift also rejects
            // negatives.
            if (u == null && (posX + dx | posY + dy) >>> 11 == 0) {
                // The old cell is kept for the leave event in arrive.
                fromX = posX >> 6;
                fromY = posY >> 6;
                posX += dx;
                posY += dy;
                // The unit enters the new cell at once, while the view still slides there.
                place();
                stepping = true;
            } else if (u != null && u.order.flipX == 5)
                toggleDoor(u);
        } else if (action == Canvas.FIRE) {
            Unit u = facing(), door;
            // + binds before >>: the cell in front, (posX + dirX) >> 6.
            int fx = posX + dirX >> 6, fy = posY + dirY >> 6;
            // The player attacks only with kind >= 0; otherwise FIRE falls through to a door or a
            // use.
            if (u != null && u.order.flipX != 5 && Player.playerStats.kind >= 0) {
                Achievements.startAttack(null, u, posX, posY);
                // a shot spends the weapon's ammunition (unitParams: +5 kind, +6 per attack)
                int row = Player.playerStats.kind * 10;
                Player.transact(3, Achievements.unitParams[row + 5], -Achievements.unitParams[row + 6], false);
            } else if ((door = doorAt(fy * 32 + fx)) != null)
                toggleDoor(door);
            else if (GameWorld.playEffectAtCell(fx, fy, flagFor(0xf000) | 0x400, true) != 0)
                endAction(0x4000000);
        }
    }
    // Text: hands on to Text.
    public static final StringBuffer tempBuffer = Text.tempBuffer;
    public static final StringBuffer wrapBuffer = Text.wrapBuffer;
    /** Width (pixels) of a one-line hint (TextBox.formatText); set when the banks load. */
    public static int textLimit;

    public static final void clearBuffer() {
        Text.clearArgs();
    }

    public static final void showMessage(StringBuffer arg) {
        Text.pushArg(arg);
    }

    public static final void appendNumber(int n) {
        Text.pushInt(n);
    }

    public static final void appendMessage(short bank, short id, StringBuffer out) {
        Text.getText(bank, id, out);
    }

    public static final void appendUnitName(short id, StringBuffer out) {
        Text.appendStored(id, out);
    }

    public static final void appendText(int ref, StringBuffer out) {
        Text.appendStored(ref, out);
    }

    public static final void expandText(int ref, StringBuffer out) {
        Text.appendStored(ref, out);
    }
}
