/*
 * Executes scene scripts stored as rows of signed bytes, where byte 0 of each row is the opcode
 * and the other bytes are operands, so every operand lies in -128..127. The entry methods find a
 * matching header row, set pc to it and call advance, so execution starts on the row after the
 * header. run dispatches rows until one pauses. A blocking row records its target in static
 * fields, and the matching update method later calls advance. All state is static and shared:
 * actorIdx serves every single-actor wait, and camTargetX serves pan, shake and quake, so only one
 * of each is tracked at a time.
 */
import java.io.DataInputStream;
import java.io.IOException;

/* Script interpreter for scene scripts.
   Loads the shared text tables (/s/n.hy) and the per-scene script (/s/e<scene>.hy)
   and executes its opcodes: dialogue, camera moves and shakes, actor and party
   movement, item and gold changes, flags, conditional jumps and scene changes.

   run() executes opcodes while the script is running; pause() suspends it and
   advance() moves to the next opcode and resumes. Blocking actions (movement,
   camera pans, shakes, waits, animations) are ticked by the update methods,
   which advance the script once they finish. */
public final class Script {

    /**
     * Index into ops of the row being executed. It is -1 when no script position is set, which
     * happens after clear, loadScript or a seekEntry that finds no header.
     */
    private static int pc = -1;
    /**
     * Set from operand 1 of a header row (op 0). While it is 1, startTalkScript ignores talk
     * requests. Op 4, op 20 and op 32 set it back to 0, and loadScript resets it to -1.
     */
    private static byte scriptMode = -1;
    /**
     * Second table read by loadTexts; its length also sets chapterCount.
     */
    public static String[] texts = null;
    /**
     * Half the size of the texts table, rounded down; for example, 9 texts give 4. Op 7 and
     * applyPlacements compare Game.stage against it.
     */
    public static int chapterCount = 0;
    /**
     * Null until loadTexts runs, and load uses that null to read the shared tables only once.
     */
    public static String[] labels;
    /**
     * String picked by the latest op 2, chosen at random from that row's index range.
     */
    public static String currentText = "";
    public static String[] names;
    /**
     * Number of rows in strings. Ops 2 and 29 index strings directly, so their ranges must stay
     * below it.
     */
    private static int stringCount;
    private static String[] strings;
    /**
     * Number of rows in ops; run, the trigger scans and seekEntry all stay below it.
     */
    private static int opCount;
    /**
     * One variable-length byte row per op, as read by loadScript; rows have no fixed length, so
     * each opcode reads only the operands it expects.
     */
    private static byte[][] ops;
    private static boolean running = false;
    /**
     * True from the moment op 42 opens the chapter selection until selectChapter picks an entry.
     */
    public static boolean awaitingChoice = false;
    /**
     * Chapter slot taken from operand 5 of the op 42 row. It is unlocked and drawn like the others
     * but left out of frameIndices, so it cannot be chosen.
     */
    public static int selectedSlot = -1;
    /**
     * Position inside HudRenderer.frameIndices of the slot named by operand 4 of op 42; it is
     * clamped to the last listed entry.
     */
    public static int selectedIndex = 0;
    /**
     * Count of unlocked slots other than selectedSlot. triggerExit only adds to it, and
     * releaseChapterSelect sets it back to zero.
     */
    public static int slotCount = 0;
    /**
     * Rows of {sceneCode, spawnX, spawnY, spawnDir} used by selectChapter. Scene codes 7, 8, 16
     * and 23 are the same thresholds unlockChapterSlots tests, and row 4 covers every scene code
     * above 23.
     */
    public static int[][] chapterTable = {{7, 233, 583, 1}, {8, 227, 427, 0}, {16, 135, 595, 0}, {23, 357, 314, 2}, {29, 55, 605, 3}};


    /**
     * Entity 201 created by placeCursor; each op 53 found replaces the one before.
     */
    public static Entity cursor;
    public static boolean cursorShown = false;


    /**
     * True while updateBubbles is ticking the bubble copies made for op 59.
     */
    public static boolean bubblesActive = false;
    public static Entity[] bubbleSprites;
    /**
     * Set together with emoteBlocking by showEmote. updateEmote ends only blocking emotes, and
     * hideEmote ends either kind.
     */
    private static boolean emoteActive = false;
    private static boolean effectActive = false;
    private static boolean emoteBlocking = false;
    /**
     * Parallel arrays for op 51, one entry per record. They are allocated there, read by
     * updateGroupMove and set to null by clearGroupMove once every actor has arrived.
     */
    public static int[] actorIndex;
    private static int[] stepX;
    private static int[] stepY;
    private static int[] targetX;
    private static int[] targetY;
    /**
     * Animation to switch to when the X leg starts after the Y leg; yLegAnim is the same for the Y
     * leg.
     */
    private static byte[] xLegAnim;
    private static byte[] yLegAnim;
    private static boolean[] arrived;
    private static boolean[] movingX;
    private static boolean[] movingY;
    /**
     * Per record, 0 makes the camera centre on that actor on every tick of the group move.
     */
    private static byte[] followCamera;
    private static boolean groupMoving = false;
    /**
     * Entity indices for the hit codes listed in op 43, or null after a short op 43 row.
     */
    public static int[] selectionIndices = null;

    /**
     * Entity index shared by startMove, startVanish, startAnimWait and startCopyWait. Starting one
     * of them overwrites the actor of any that is still running.
     */
    public static int actorIdx = -100;
    /**
     * Per-tick step of the single-actor move; its sign points toward targetXPos, and it is 0 when
     * that axis has no target.
     */
    private static int dx = 0;
    private static int dy = 0;
    private static int targetXPos = 0;
    private static int targetYPos = 0;
    /**
     * Camera mode from op 10. With 0, updateMove keeps the camera centred on the moving actor.
     */
    private static byte moveMode = 0;
    private static boolean moving = false;
    private static boolean animWaiting = false;
    private static boolean vanishing = false;
    private static boolean markerActive = false;

    /**
     * Copies of one actor made by op 60; each is active, and only the source actor is waited on.
     */
    public static Entity[] extraSprites;
    private static boolean spriteAnimActive = false;
    /**
     * Entity indices for ops 58 and 59. spriteFrames is filled only by op 59, and spriteDone marks
     * each finished slot.
     */
    public static byte[] spriteSlots = null;
    private static byte[] spriteFrames = null;
    private static boolean[] spriteDone = null;

    private static boolean pathActive = false;
    /**
     * Sized for four party positions; index m is a position in GameData.partyMembers, not a member
     * id.
     */
    private static boolean[] pathDone = new boolean[4];
    private static int[] pathXDir = new int[4];
    private static int[] pathYDir = new int[4];
    /**
     * Facing animation from ops 12 and 16. A value of -1 makes arrival use defaultDirs outside
     * battle.
     */
    private static byte dirOverride = -1;

    /**
     * Indexed by member id rather than party position: member 0 stands 14 above the target, 1
     * stands 23 left of it, 2 stands 23 right of it and 3 stands 14 below it.
     */
    private static final byte[][] spreadOffsets = {{0, -14}, {-23, 0}, {23, 0}, {0, 14}};
    private static final byte[][] samePointOffsets = {{0, 0}, {0, 0}, {0, 0}, {0, 0}};
    /**
     * Facing used on arrival by each member id when no direction override is given.
     */
    private static final byte[] defaultDirs = {1, 3, 2, 0};
    /**
     * Either spreadOffsets for op 16 or samePointOffsets for op 12 and for battle moves; set again
     * at the start of every party move.
     */
    private static byte[][] activeOffsets;

    /**
     * Camera pan state. The target is clamped by Camera, and each axis steps by the pan speed
     * toward it.
     */
    private static int camDx = 0;
    private static int camDy = 0;
    private static int camTargetX = 0;
    private static int camTargetY = 0;
    private static boolean cameraPanning = false;
    /**
     * Whether the pan calls advance when it ends. It is set only by op 1, because party moves
     * already advance when the party arrives.
     */
    private static boolean panAdvance = false;

    /**
     * Number of remaining shake ticks; shakeAmplitude is the X offset applied on odd counts.
     */
    private static int shakeCount = 0;
    private static int shakeAmplitude = 0;
    private static boolean shaking = false;

    /**
     * Tick counter for the quake started by op 44; it repeats 0..9 for as long as shakeEnabled
     * stays true.
     */
    private static int quakeFrame = 0;
    private static int quakeAmplitude = 0;
    private static boolean quaking = false;
    /**
     * Set and cleared by op 44. updateQuake keeps shaking while it is true and restores the camera
     * once it turns false.
     */
    public static boolean shakeEnabled = false;

    private static boolean waitingTimer = false;
    /**
     * Ticks left for op 6. updateWait ends the wait when this drops below zero.
     */
    private static int waitTicks = -1;

    /**
     * Only moves to the next row and marks the script running; the row itself runs in run's loop,
     * which is also how update methods resume the script.
     */
    public static void advance() {
        pc++;
        running = true;
    }

    /**
     * Passes over the row after the current one; op 99 uses this when the key item is held.
     */
    public static void skip() {
        pc += 2;
        running = true;
    }

    public static void pause() {
        running = false;
    }

    /** Ops 39 and 99 (condition not met) wait for the player's confirm. */
    public static boolean waitsForKey() {
        // The pc range check keeps ops[pc] in bounds before any script has started (pc -1) and
        // after the last row.
        return !running && pc >= 0 && pc < opCount && (ops[pc][0] == 39 || ops[pc][0] == 99);
    }

    /**
     * Starts the first op 3 row whose operand 1 is Game.talkNpcId and whose operand 2 is the
     * current stage or -1, which matches any stage. Because advance adds one, execution begins
     * after that row. For NPC 74 with flag 4 set, pc starts one row later, so one more row is
     * passed over. If nothing matches, nothing changes.
     */
    public static void startTalkScript() {
        if (scriptMode == 1) return;
        for (int i = 0; i < opCount; i++) {
            // Rows are searched in file order, so the first match wins, and a stage-specific row
            // listed after a -1 row for the same NPC is never reached.
            if (ops[i][0] == 3 && ops[i][1] == Game.talkNpcId && (ops[i][2] == Game.stage || ops[i][2] == -1)) {
                if (ops[i][1] == 74) {
                    if (Game.hasFlag(4)) {
                        pc = i + 1;
                    } else {
                        pc = i;
                    }
                } else {
                    pc = i;
                }
                advance();
                return;
            }
        }
    }

    /**
     * Handles leaving through exit sceneId. An op 8 row is laid out as [8, sceneId, destScene,
     * minStage, xMin, xMax, yMin, yMax, dir]. An op 42 row opens chapter selection. If the stage
     * is below minStage, the script runs from the row after the match instead, so that row can,
     * for example, show a message.
     */
    public static void triggerExit(byte sceneId) {
        for (int i = 0; i < opCount; i++) {
            if (ops[i][0] == 8 && ops[i][1] == sceneId) {
                if (ops[i][3] <= Game.stage) {
                    Game.sceneCode = ops[i][2];
                    // The spawn point is random within each range, so rows with equal bounds give
                    // a fixed point, for example xMin = xMax = 40.
                    GameData.spawnX = RandomUtil.randomInRange(ops[i][4], ops[i][5]);
                    GameData.spawnY = RandomUtil.randomInRange(ops[i][6], ops[i][7]);
                    GameData.spawnDir = ops[i][8];
                    Game.enterScene((byte) 7);
                    pause();
                    return;
                }
                pc = i;
                advance();
                return;
            } else if (ops[i][0] == 42 && ops[i][1] == sceneId) {
                if (ops[i][3] <= Game.stage) {
                    // Op 42 layout: operand 4 is the slot that is highlighted and whose draw flag
                    // is set to operand 6, and operand 5 is the slot left out of the choice list.
                    selectedSlot = ops[i][5];
                    HudRenderer.drawFlags[ops[i][4]] = ops[i][6];
                    Assets.imageBase = Assets.loadPackedImage("/u/w");
                    // Six entries, because entry 5 is an extra sprite added whenever slot 2 is
                    // unlocked.
                    Assets.entityList = new Entity[6];
                    // Other slots are copies of entityList[0], which is built only when slot 0
                    // is unlocked. Slot 0 must therefore be unlocked whenever any other slot is.
                    for (int slot = 0; slot < HudRenderer.drawFlags.length; slot++) {
                        if (HudRenderer.drawFlags[slot] == 1) {
                            if (slot != selectedSlot) {
                                slotCount++;
                            }
                            if (slot == 0) {
                                Assets.entityList[slot] = Assets.loadEntity(204);
                            } else {
                                Assets.entityList[slot] = Entity.copyOf(Assets.entityList[0]);
                            }
                            // Entry 5 uses frame 10 and offsets[5], and sits at the same
                            // camera-relative base as the slots.
                            if (slot == 2) {
                                Assets.entityList[5] = Entity.copyOf(Assets.entityList[0]);
                                Assets.entityList[5].setPosition(Camera.getCameraX() + 120 + HudRenderer.offsets[5][0], Camera.getCameraY() + 120 + HudRenderer.offsets[5][1], (byte) 10);
                                Assets.entityList[5].setActive(true);
                            }
                            if (slot == ops[i][4]) {
                                // The highlighted slot uses frame 2*slot+1 and the others use
                                // 2*slot; slot 2, for example, gets frame 5 when highlighted and 4
                                // when not.
                                Assets.entityList[slot].setPosition(Camera.getCameraX() + 120 + HudRenderer.offsets[slot][0], Camera.getCameraY() + 120 + HudRenderer.offsets[slot][1], (byte) ((slot << 1) + 1));
                            } else {
                                Assets.entityList[slot].setPosition(Camera.getCameraX() + 120 + HudRenderer.offsets[slot][0], Camera.getCameraY() + 120 + HudRenderer.offsets[slot][1], (byte) (slot << 1));
                            }
                            Assets.entityList[slot].setActive(true);
                        }
                    }
                    // Second pass: lists the choosable slots in slot order. For example, with
                    // slots 0, 1 and 2 unlocked, selectedSlot 1 and operand 4 equal to 2,
                    // frameIndices is {0, 2} and selectedIndex is 1.
                    HudRenderer.frameIndices = new int[slotCount];
                    int listed = 0;
                    for (int slot = 0; slot < HudRenderer.drawFlags.length; slot++) {
                        if (HudRenderer.drawFlags[slot] == 1 && slot != selectedSlot) {
                            HudRenderer.frameIndices[listed] = slot;
                            if (slot == ops[i][4]) {
                                selectedIndex = listed;
                            }
                            listed++;
                        }
                    }
                    if (selectedIndex >= slotCount) {
                        selectedIndex = slotCount - 1;
                    }
                    awaitingChoice = true;
                    Game.enterScene((byte) 18);
                    // The scan goes on instead of returning, so any later op 8 or op 42 row for
                    // the same sceneId is still processed.
                    continue;
                }
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Turns on one chapter slot for each threshold passed by the current scene code. For example,
     * scene 16 falls in the third band, so slots 0 to 2 get draw flag 1. It only sets flags and
     * never clears any.
     */
    public static void unlockChapterSlots() {
        int unlocked = 0;
        if (Game.sceneCode <= 7) {
            unlocked = 1;
        } else if (Game.sceneCode <= 8) {
            unlocked = 2;
        } else if (Game.sceneCode <= 16) {
            unlocked = 3;
        } else if (Game.sceneCode <= 23) {
            unlocked = 4;
        } else {
            unlocked = 5;
        }
        for (int slot = 0; slot < unlocked; slot++) {
            HudRenderer.drawFlags[slot] = 1;
        }
    }

    /**
     * Warps to chapterTable row index; row 2, for example, gives scene 16 at (135, 595) facing 0.
     * The chapter-select sprites and image are released only after enterScene has been called.
     */
    public static void selectChapter(int index) {
        awaitingChoice = false;
        Game.sceneCode = (byte) chapterTable[index][0];
        GameData.spawnX = chapterTable[index][1];
        GameData.spawnY = chapterTable[index][2];
        GameData.spawnDir = (byte) chapterTable[index][3];
        Game.enterScene((byte) 7);
        releaseChapterSelect();
    }

    /**
     * This expects entityList to hold at least 6 entries, as built by triggerExit.
     */
    public static void releaseChapterSelect() {
        // Drops every reference triggerExit created for the selection screen, including the slot
        // count, so the next op 42 counts from zero.
        Assets.imageBase = null;
        for (int i = 0; i < 6; i++) {
            Assets.entityList[i] = null;
        }
        HudRenderer.frameIndices = null;
        slotCount = 0;
    }

    /**
     * Starts the event for an area: finds the first op 14 row for sceneId, switches to script mode
     * 1 and game state 9, and runs from the following row. Rows for other areas are ignored, and
     * with no match nothing happens.
     */
    public static void triggerArea(byte sceneId) {
        for (int i = 0; i < opCount; i++) {
            if (ops[i][0] == 14 && ops[i][1] == sceneId) {
                scriptMode = 1;
                Game.changeState(9);
                if (Game.inBattle) {
                    // The controlled entity is the battle leader in battle and the first party
                    // member otherwise; run applies the same state on every step.
                    Assets.leaderEntity.state = -1;
                } else {
                    Assets.entities[GameData.partyMembers[0]].state = -1;
                }
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Like triggerArea, but the header it looks for is an op 54 row with operand 2. run never
     * executes that header, because advance moves past it.
     */
    public static void triggerSpecialEvent() {
        for (int i = 0; i < opCount; i++) {
            if (ops[i][0] == 54 && ops[i][1] == 2) {
                scriptMode = 1;
                Game.changeState(9);
                if (Game.inBattle) {
                    Assets.leaderEntity.state = -1;
                } else {
                    Assets.entities[GameData.partyMembers[0]].state = -1;
                }
                pc = i;
                advance();
                return;
            }
        }
    }

    /**
     * Shows the cursor entity near the top-right of the view, 230 across and 10 down from the
     * camera origin, using the animation from operand 1. Every op 53 row is handled, so the last
     * one decides the animation.
     */
    public static void placeCursor() {
        for (int i = 0; i < opCount; i++) {
            if (ops[i][0] == 53) {
                cursor = Assets.loadEntity(201);
                cursor.setPosition(Camera.getCameraX() + 240 - 10, Camera.getCameraY() + 10, ops[i][1]);
                cursor.setActive(true);
                cursorShown = true;
            }
        }
    }

    /**
     * Dispatch loop: it runs until an op calls pause. A case that ends in break falls through to
     * the advance at the bottom. A case that ends in continue returns to the running check with pc
     * as that case left it, so it must have called advance or pause itself, or it repeats the same
     * row.
     */
    public static void run() {
        while (running) {
            Game.sleepMillis(10);
            // Prints the row index and opcode of every executed row to standard output.
            System.out.println("EA[" + pc + "][0]=" + ops[pc][0]);
            if (Game.inBattle) {
                Assets.leaderEntity.state = -1;
            } else {
                Assets.entities[GameData.partyMembers[0]].state = -1;
            }
            switch (ops[pc][0]) {
                case 0:
                    // Header row. Mode 0 ends the event and gives control back (state 10), mode 1
                    // starts an event for a stage, and mode 2 starts a scripted battle.
                    scriptMode = ops[pc][1];
                    switch (scriptMode) {
                        case 0:
                            GameData.resetParty(false);
                            GameData.refreshParty();
                            Game.changeState(10);
                            pause();
                            return;
                        case 1:
                            // A mode 1 header for another stage makes seekEntry look for the next
                            // header, so one script can hold a separate entry per stage.
                            if (ops[pc][2] != Game.stage && ops[pc][2] != -1) {
                                seekEntry(false);
                                return;
                            }
                            if (ops[pc].length > 3) {
                                // The optional operands 3..6 give X and Y ranges; the camera is
                                // centred by subtracting 120 and 160, the same offsets used
                                // everywhere setCamera centres a point.
                                Camera.setCamera((RandomUtil.randomInRange(ops[pc][3], ops[pc][4]) - 120), (RandomUtil.randomInRange(ops[pc][5], ops[pc][6]) - 160));
                            }
                            Game.changeState(9);
                            advance();
                            return;
                        case 2:
                            Game.eventBattle = true;
                            // Operand 2 is the enemy count, and operands 3..5 fill the three boss
                            // id slots.
                            BattleScreen.bossEnemyCount = ops[pc][2];
                            BattleScreen.bossIds[0] = ops[pc][3];
                            BattleScreen.bossIds[1] = ops[pc][4];
                            BattleScreen.bossIds[2] = ops[pc][5];
                            Game.enterScene((byte) 7);
                            advance();
                            return;
                    }

                    // Reached only for header modes other than 0..2; pc is not moved here.
                    continue;
                case 1:
                    // Camera row in one of two forms: [1, hitCode, speed] centres on an actor, and
                    // [1, xMin, xMax, yMin, yMax, speed] centres on a random point. If no actor
                    // has the hit code, the centre stays (0, 0).
                    int centerX = 0;
                    int centerY = 0;
                    int panSpeed = 0;
                    if (ops[pc].length == 3) {
                        byte e;
                        for (e = 0; e < Assets.objectCount; e++) {
                            if (Assets.entities[e].getHitCode() == ops[pc][1]) {
                                centerX = Assets.entities[e].posX;
                                centerY = Assets.entities[e].posY;
                                break;
                            }
                        }
                        panSpeed = ops[pc][2];
                    } else {
                        centerX = RandomUtil.randomInRange(ops[pc][1], ops[pc][2]);
                        centerY = RandomUtil.randomInRange(ops[pc][3], ops[pc][4]);
                        panSpeed = ops[pc][5];
                    }
                    // A speed of 0 or less jumps at once and advances at the bottom; otherwise the
                    // pan ends the op through updatePan with advanceOnEnd set.
                    if (panSpeed <= 0) {
                        Camera.setCamera(centerX - 120, centerY - 160);
                        break;
                    } else {
                        startPan(centerX, centerY, panSpeed, true);
                        pause();
                        continue;
                    }
                case 2:
                    // Dialogue row [2, speaker, firstString, lastString, optional extra]. The
                    // string is picked at random from the inclusive range, and the extra operand
                    // defaults to 0 when the row has only four bytes.
                    currentText = strings[RandomUtil.randomInRange(ops[pc][2], ops[pc][3])];
                    if (scriptMode == 0) {
                        // These flags are raised only when the line plays outside an event (mode
                        // 0), and for speaker 74 only while flag 4 is unset.
                        if (ops[pc][1] == 72) {
                            Game.flagA = true;
                        }
                        if (ops[pc][1] == 73) {
                            Game.flagB = true;
                        }
                        if (ops[pc][1] == 74 && !Game.hasFlag(4)) {
                            Game.flagC = true;
                        }
                    }
                    if (Game.eventBattle) {
                        Game.showText(currentText, ops[pc][1], ops[pc].length > 4 ? ops[pc][4] : 0);
                    } else {
                        Game.showTextAlt(currentText, ops[pc][1], ops[pc].length > 4 ? ops[pc][4] : 0);
                    }

                    // The script stays paused with textPending set; resuming is left to whatever
                    // handles the shown text.
                    Game.textPending = true;
                    pause();
                    continue;
                case 4:
                    // End-of-event row: returns to mode 0 and state 10 and clears textPending,
                    // whether or not text was pending.
                    if (scriptMode != 0)
                        scriptMode = 0;
                    GameData.refreshParty();
                    Game.changeState(10);
                    Game.textPending = false;
                    pause();
                    continue;
                case 5:
                    Game.textPending = true;
                    // Operand 1 selects the kind: 0 gives items, 1 adds gold in the range [operand
                    // 2, operand 3], and any other value takes gold from that range.
                    if (ops[pc][1] == 0) {
                        // The item id joins two operands, so operands 3 and 7 give item 307.
                        int itemId = ops[pc][2] * 100 + ops[pc][3];
                        // an item stack holds at most 99
                        if (GameData.getItemCount(itemId) + ops[pc][4] > 99) {
                            HudRenderer.showMessage("该物品已到上限", 16711680);
                            pause();
                            // return leaves run with the script paused and pc still on this row,
                            // so the item is not granted.
                            return;
                        }
                        Game.grantItem(ops[pc][2], ops[pc][3], ops[pc][4], true);
                    } else if (ops[pc][1] == 1) {
                        Game.addGold(RandomUtil.randomInRange(ops[pc][2], ops[pc][3]));
                    } else {
                        Game.subGold(RandomUtil.randomInRange(ops[pc][2], ops[pc][3]));
                    }
                    pause();
                    continue;
                case 6:
                    // waitTicks N lasts N + 1 calls of updateWait, since the wait ends when the
                    // count goes below zero; 0 gives one tick.
                    waitTicks = ops[pc][1];
                    waitingTimer = true;
                    pause();
                    continue;
                case 7:
                    // Stage values at or above chapterCount are stored without setStage and the
                    // script continues at once; lower values go through setStage and pause with
                    // textPending set.
                    if (ops[pc][1] >= chapterCount) {
                        Game.stage = ops[pc][1];
                        advance();
                        return;
                    }
                    Game.setStage(ops[pc][1]);

                    Game.textPending = true;
                    pause();
                    continue;
                case 8:
                    // Same scene change as an op 8 exit in triggerExit. Entering scene 9 also
                    // zeroes statA and statB.
                    if (ops[pc][3] <= Game.stage) {
                        Game.sceneCode = ops[pc][2];
                        if (Game.sceneCode == 9) {
                            Game.statA = 0L;
                            Game.statB = 0L;
                        }
                        GameData.spawnX = RandomUtil.randomInRange(ops[pc][4], ops[pc][5]);
                        GameData.spawnY = RandomUtil.randomInRange(ops[pc][6], ops[pc][7]);
                        GameData.spawnDir = ops[pc][8];
                        Game.enterScene((byte) 7);
                        pause();
                        return;
                    }
                    // A stage below minStage does not warp, and execution moves on to the next
                    // row.
                    advance();
                    continue;
                case 9:
                    // Plays an animation on the first actor with the hit code; a negative operand
                    // 2 keeps the current animation. updateAnimWait advances once the animation
                    // finishes, and if no actor matches, pc does not move.
                    int animActor;
                    for (animActor = 0; animActor < Assets.objectCount; animActor++) {
                        if (Assets.entities[animActor].getHitCode() == ops[pc][1]) {
                            if (ops[pc][2] >= 0) {
                                Assets.entities[animActor].resetAnim(ops[pc][2]);
                            }
                            Assets.entities[animActor].setActive(true);
                            startAnimWait(animActor);
                            pause();
                            return;
                        }
                    }

                    continue;
                case 10:
                    // Single-actor move row [10, hitCode, xMin, xMax, yMin, yMax, anim, speed,
                    // camMode] that works on the first actor with the hit code.
                    for (int e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() != ops[pc][1]) {
                            continue;
                        }
                        int destX = RandomUtil.randomInRange(ops[pc][2], ops[pc][3]);
                        int destY = RandomUtil.randomInRange(ops[pc][4], ops[pc][5]);
                        if (ops[pc][6] >= 0)
                            Assets.entities[e].resetAnim(ops[pc][6]);
                        byte speed;
                        // A speed of 0 or less places the actor at once, re-sorts
                        // Assets.entityIndex for the new position and continues without waiting.
                        if ((speed = ops[pc][7]) <= 0) {
                            Assets.entities[e].setX(destX);
                            Assets.entities[e].setY(destY);
                            if (ops[pc][8] == 0)
                                Camera.setCamera(destX - 120, destY - 160);
                            Assets.entities[e].setActive(true);
                            Assets.entityIndex = RandomUtil.sortAll(Assets.entityIndex);
                            advance();
                            return;
                        }
                        int moveStepX = 0;
                        // A target coordinate of 0 leaves that axis with step 0, which matches the
                        // rule in updateMove that a 0 target is not moved. Otherwise the sign
                        // points from the actor toward the target; an actor at x 200 heading for x
                        // 80 at speed 4 gets -4.
                        if (destX != 0) {
                            moveStepX = speed;
                            if (Assets.entities[e].posX - destX > 0) {
                                moveStepX = -speed;
                            }
                        }
                        int moveStepY = 0;
                        if (destY != 0) {
                            moveStepY = speed;
                            if (Assets.entities[e].posY - destY > 0)
                                moveStepY = -speed;
                        }
                        startMove(e, destX, destY, moveStepX, moveStepY, ops[pc][8]);
                        pause();
                        // This break leaves only the entity loop; the continue after it skips the
                        // advance at the bottom, and updateMove advances later.
                        break;
                    }
                    continue;
                case 11:
                    // Jump row: pc is set to a random row in the inclusive range, and the advance
                    // at the bottom then makes the next row run. A row [11, 20, 20] continues at
                    // row 21.
                    pc = RandomUtil.randomInRange(ops[pc][1], ops[pc][2]);
                    break;
                case 12:
                case 16:
                    // Ops 12 and 16 share one layout [op, xMin, xMax, yMin, yMax, speed, dir,
                    // camMode]; only op 16 uses the spread formation.
                    startPartyMove(RandomUtil.randomInRange(ops[pc][1], ops[pc][2]), RandomUtil.randomInRange(ops[pc][3], ops[pc][4]), ops[pc][5], ops[pc][6], ops[pc][7], ops[pc][0] == 16);
                    // A party move at speed 0 finishes inside startPartyMove, so it advances at
                    // the bottom; any other speed waits for updatePartyMove.
                    if (ops[pc][5] == 0) {
                        break;
                    } else {
                        pause();
                        continue;
                    }
                case 13:
                    byte emoteActor;
                    for (emoteActor = 0; emoteActor < Assets.objectCount; emoteActor++) {
                        if (Assets.entities[emoteActor].getHitCode() != ops[pc][1]) {
                            continue;
                        }

                        // The emote is blocking, so updateEmote advances once its frames run out.
                        showEmote(Assets.entities[emoteActor], ops[pc][2], true);
                        pause();
                        return;
                    }

                    continue;
                case 15:
                    for (int e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() != ops[pc][1]) {
                            continue;
                        }

                        // Hides the first actor with the hit code and continues at once.
                        Assets.entities[e].setActive(false);
                        advance();
                        return;
                    }

                    continue;
                case 17:
                    // Party ops pass member operands as -(n + 1): operand 0 becomes -1 and operand
                    // 2 becomes -3. Ops 18, 19, 49, 50, 56 and 57 use the same form.
                    GameData.joinParty((byte) -(ops[pc][1] + 1));
                    break;
                case 18:
                    GameData.showMember((byte) -(ops[pc][1] + 1), ops[pc][2] == 0);
                    break;
                case 19:
                    // The amount operand is scaled by 100, so 5 gives 500.
                    Game.grantReward((byte) -(ops[pc][1] + 1), ops[pc][2] * 100);
                    Game.textPending = true;
                    pause();
                    continue;
                case 24:
                    if (ops[pc][2] == 0) {
                        // Operand 2 equal to 0 adds the key item, and any other value removes it;
                        // flags (op 28) and switches (op 36) follow the same 0-on rule.
                        Game.addKeyItem(ops[pc][1]);
                    } else {
                        Game.removeKeyItem(ops[pc][1]);
                    }
                    advance();
                    continue;
                case 27:
                case 100:
                    // Op 27 rows are placement records that applyPlacements reads at load time, so
                    // reaching one here just moves on; op 100 does the same.
                    break;
                case 20:
                    // Operand 1 selects the action: 1 enters scene 15, 2 shows a card (text id and
                    // seconds) in state 19, and both end the event. Any other value is stored as
                    // Game.pendingMode and the script continues.
                    if (ops[pc][1] == 1) {
                        Game.enterScene((byte) 15);
                        scriptMode = 0;
                        pause();
                        return;
                    } else if (ops[pc][1] == 2) {
                        Game.cardTextId = ops[pc][2];
                        Game.cardSeconds = ops[pc][3];
                        Game.changeState(19);
                        scriptMode = 0;
                        pause();
                        return;
                    } else {
                        Game.pendingMode = ops[pc][1];
                        break;
                    }
                case 21:
                    for (byte e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() != ops[pc][1]) {
                            continue;
                        }

                        // The effect does not block; the script continues while updateEffect plays
                        // it out.
                        showEffect(Assets.entities[e], ops[pc][2]);
                        advance();
                        return;
                    }

                    continue;
                case 25:
                    if (!Game.inBattle) {
                        // Merging applies only outside battle and splitting only in battle; either
                        // way the row just advances.
                        GameData.mergeParty();
                    }
                    advance();
                    continue;
                case 26:
                    if (Game.inBattle) {
                        GameData.splitParty();
                    }
                    advance();
                    continue;
                case 28:
                    if (ops[pc][2] == 0) {
                        Game.setFlagOn(ops[pc][1]);
                    } else {
                        Game.setFlagOff(ops[pc][1]);
                    }
                    advance();
                    continue;
                case 29:
                    // Shows operand 1 lines together, starting at a random base in [operand 2,
                    // operand 3]; with 3 lines and base 10, strings 10, 11 and 12 are shown.
                    String lines[] = new String[ops[pc][1]];
                    int base = RandomUtil.randomInRange(ops[pc][2], ops[pc][3]);
                    for (int line = 0; line < ops[pc][1]; line++) {
                        // This reads n consecutive strings from a random base, i.e. base..base+n-1,
                        // so base + n must stay within stringCount.
                        lines[line] = strings[base + line];
                    }

                    Game.showLines(lines);
                    pause();
                    continue;
                case 30:
                    // conditional jump: skip ahead when the flag is not set
                    if (!Game.checkFlag(ops[pc][1]))
                        pc += ops[pc][2];
                    // With the flag unset and an offset of 3 at row 10, pc becomes 13 and advance
                    // continues at row 14, so three rows are passed over.
                    advance();
                    continue;
                case 31:
                    // Game.branchIndex chooses which operand holds the jump offset; with
                    // branchIndex 1 and operand 2 equal to 5 at row 20, the next row run is 26.
                    pc += ops[pc][Game.branchIndex + 1];
                    break;
                case 32:
                    // Ends the event and opens menu 3 while paused.
                    scriptMode = 0;
                    Game.changeState(10);

                    MenuScreen.enter(3);
                    pause();
                    continue;
                case 35:
                    // Row [35, amplitude, cycles]; updateShake advances when the shake ends.
                    startShake(ops[pc][1], ops[pc][2]);

                    pause();
                    continue;
                case 36:
                    if (ops[pc][2] == 0) {
                        Game.setSwitchOn(ops[pc][1]);
                    } else {
                        Game.setSwitchOff(ops[pc][1]);
                    }
                    advance();
                    continue;
                case 39:
                    // Waits with pc left on this row; waitsForKey reports true, so the next row
                    // runs once the confirm key calls advance.
                    pause();
                    continue;
                case 38:
                    // The script is paused before scene 13 is entered, so the scene change takes
                    // place with no row pending.
                    pause();
                    Game.enterScene((byte) 13);
                    continue;
                case 40:
                    initEffects(ops[pc][1], ops[pc][2], ops[pc][3]);
                    break;
                case 41:
                    setEffectParams(ops[pc][1], ops[pc][2], ops[pc][3]);
                    break;
                case 43:
                    // A row of two bytes or fewer turns the overlay off and drops the selection.
                    // Otherwise operand 1 equal to 1 turns the overlay on, and operand 2 counts
                    // the hit codes that follow from operand 3.
                    if (ops[pc].length <= 2) {
                        HudRenderer.overlayMode = false;
                        selectionIndices = null;
                        advance();
                        return;
                    }
                    if (ops[pc][1] == 1) {
                        HudRenderer.overlayMode = true;
                    }
                    if (ops[pc][2] == 0) {
                        advance();
                        return;
                    }
                    selectionIndices = new int[ops[pc][2]];
                    // Each slot keeps the last matching entity; a hit code with no match leaves
                    // its slot at 0.
                    for (int e = 0; e < Assets.objectCount; e++) {
                        for (int slot = 0; slot < ops[pc][2]; slot++) {
                            if (Assets.entities[e].getHitCode() == ops[pc][3 + slot]) {
                                selectionIndices[slot] = e;
                            }
                        }
                    }
                    break;
                case 44:
                    if (ops[pc][2] == 1) {
                        // Operand 2 equal to 1 starts the quake with amplitude operand 1; any
                        // other value clears shakeEnabled, and updateQuake then puts the camera
                        // back. The quake never blocks the script.
                        startQuake(ops[pc][1]);
                        shakeEnabled = true;
                    } else {
                        shakeEnabled = false;
                    }
                    advance();
                    continue;
                case 45:
                    if (ops[pc][1] == 1) {
                        // Operand 1 equal to 1 freezes a filtered copy of the current frame into
                        // snapshotImage, with operand 2 choosing grayscale, desaturate or invert.
                        // Any other value drops the snapshot.
                        switch (ops[pc][2]) {
                            case 0:

                                Game.snapshotImage = Assets.grayscale(Game.bufferImage);
                                break;
                            case 1:

                                Game.snapshotImage = Assets.desaturate(Game.bufferImage);
                                break;
                            case 2:

                                Game.snapshotImage = Assets.invert(Game.bufferImage);
                                break;
                        }

                        Game.useSnapshot = true;
                    } else {
                        Game.snapshotImage = null;
                        Game.useSnapshot = false;
                    }
                    advance();
                    continue;
                case 49:
                    GameData.setActorAnim((byte) -(ops[pc][1] + 1), ops[pc][2]);
                    break;
                case 50:
                    GameData.leaveParty((byte) -(ops[pc][1] + 1));
                    break;
                case 51:
                    actorIndex = new int[ops[pc][1]];
                    targetX = new int[ops[pc][1]];
                    targetY = new int[ops[pc][1]];
                    int speeds[] = new int[ops[pc][1]];
                    stepX = new int[ops[pc][1]];
                    stepY = new int[ops[pc][1]];
                    arrived = new boolean[ops[pc][1]];
                    movingX = new boolean[ops[pc][1]];
                    movingY = new boolean[ops[pc][1]];
                    followCamera = new byte[ops[pc][1]];
                    xLegAnim = new byte[ops[pc][1]];
                    yLegAnim = new byte[ops[pc][1]];
                    // ops[pc][2] is the record size of each actor entry
                    byte moveRecordSize = ops[pc][2];
                    for (int record = 0; record < ops[pc][1]; record++) {
                        for (int e = 0; e < Assets.objectCount; e++) {
                            if (Assets.entities[e].getHitCode() == ops[pc][record * moveRecordSize + 3]) {
                                targetX[record] = RandomUtil.randomInRange(ops[pc][record * moveRecordSize + 4], ops[pc][record * moveRecordSize + 5]);
                                targetY[record] = RandomUtil.randomInRange(ops[pc][record * moveRecordSize + 6], ops[pc][record * moveRecordSize + 7]);
                                // An axis order of 1 walks X first and keeps the Y-leg animation
                                // for later; any other value walks Y first and keeps the X-leg
                                // animation. The first leg's animation is applied only if the
                                // actor is not already on that target coordinate.
                                if (ops[pc][record * moveRecordSize + 12] == 1) {
                                    movingX[record] = true;
                                    movingY[record] = false;
                                    if (ops[pc][record * moveRecordSize + 8] >= 0 && Assets.entities[e].posX != targetX[record])
                                        Assets.entities[e].resetAnim(ops[pc][record * moveRecordSize + 8]);
                                    yLegAnim[record] = ops[pc][record * moveRecordSize + 9];
                                } else {
                                    movingY[record] = true;
                                    movingX[record] = false;
                                    if (ops[pc][record * moveRecordSize + 9] >= 0 && Assets.entities[e].posY != targetY[record])
                                        Assets.entities[e].resetAnim(ops[pc][record * moveRecordSize + 9]);
                                    xLegAnim[record] = ops[pc][record * moveRecordSize + 8];
                                }
                                speeds[record] = ops[pc][record * moveRecordSize + 10];
                                // Both steps take their sign from the actor's start position; they
                                // are used only while the matching moving flag is set.
                                stepX[record] = speeds[record];
                                if (Assets.entities[e].posX - targetX[record] > 0)
                                    stepX[record] = -speeds[record];
                                stepY[record] = speeds[record];
                                if (Assets.entities[e].posY - targetY[record] > 0)
                                    stepY[record] = -speeds[record];
                                actorIndex[record] = e;
                                followCamera[record] = ops[pc][record * moveRecordSize + 11];
                                arrived[record] = false;
                            }
                        }

                    }

                    startGroupMove();
                    pause();
                    continue;
                case 52:
                    for (int e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() != ops[pc][1]) {
                            continue;
                        }

                        if (ops[pc][2] >= 0)
                            Assets.entities[e].resetAnim(ops[pc][2]);
                        Assets.entities[e].setActive(true);
                        // An animation operand of exactly 1 also starts a vanish, which hides the
                        // actor once that animation ends; the script does not wait for it.
                        if (ops[pc][2] == 1) {
                            startVanish(e);
                        }
                        advance();
                        return;
                    }

                    continue;
                case 54:
                    if (ops[pc][1] == 1) {
                        HudRenderer.animating = true;
                        // Operand 1 equal to 1 starts the HUD animation from frame operand 2; any
                        // other value stops it, resets it to frame 0 and stores the new start
                        // frame.
                        HudRenderer.animStart = ops[pc][2];
                    } else {
                        HudRenderer.animating = false;
                        HudRenderer.animFrame = 0;
                        HudRenderer.animStart = ops[pc][2];
                    }
                    advance();
                    continue;
                case 56:
                    GameData.joinParty((byte) -(ops[pc][1] + 1));
                    break;
                case 57:
                    GameData.makeLeader((byte) -(ops[pc][1] + 1));
                    break;
                case 58:
                    spriteSlots = new byte[ops[pc][1]];
                    spriteFrames = new byte[ops[pc][1]];
                    spriteDone = new boolean[ops[pc][1]];
                    // Records from byte 3 are [hitCode, anim] pairs spaced by operand 2; a
                    // negative animation keeps the current one. updateSpriteAnim advances once
                    // every listed actor's animation has finished.
                    byte animRecordSize = ops[pc][2];
                    for (int slot = 0; slot < ops[pc][1]; slot++) {
                        for (int e = 0; e < Assets.objectCount; e++) {
                            if (Assets.entities[e].getHitCode() == ops[pc][slot * animRecordSize + 3]) {
                                spriteSlots[slot] = (byte) e;
                                if (ops[pc][slot * animRecordSize + 4] >= 0)
                                    Assets.entities[e].resetAnim(ops[pc][slot * animRecordSize + 4]);
                                Assets.entities[e].setActive(true);
                            }
                            spriteDone[slot] = false;
                        }

                    }

                    startSpriteAnim();
                    pause();
                    continue;
                case 59:
                    spriteSlots = new byte[ops[pc][1]];
                    spriteFrames = new byte[ops[pc][1]];
                    spriteDone = new boolean[ops[pc][1]];
                    for (int slot = 0; slot < ops[pc][1]; slot++) {
                        for (byte e = 0; e < Assets.objectCount; e++) {
                            // Records from byte 3 are [hitCode, bubble frame] pairs spaced by
                            // operand 2; updateBubbles advances once every bubble has finished.
                            if (Assets.entities[e].getHitCode() == ops[pc][slot * ops[pc][2] + 3]) {
                                spriteSlots[slot] = e;
                                spriteFrames[slot] = ops[pc][slot * ops[pc][2] + 4];
                            }
                        }

                        spriteDone[slot] = false;
                    }

                    startBubbles();
                    pause();
                    continue;
                case 60:
                    for (int e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() != ops[pc][1]) {
                            continue;
                        }

                        // Operand 2 copies of the first actor with the hit code are made. The wait
                        // runs on the source actor's frames through updateAnimWait, and the copies
                        // stay active afterwards.
                        extraSprites = new Entity[ops[pc][2]];
                        for (int copy = 0; copy < ops[pc][2]; copy++) {
                            extraSprites[copy] = Entity.copyOf(Assets.entities[e]);
                            extraSprites[copy].setActive(true);
                        }

                        startCopyWait(e);
                        pause();
                        return;
                    }

                    continue;
                case 61:
                    // move every listed actor onto the first listed actor
                    short anchorX = 0;
                    short anchorY = 0;
                    byte anchorAnim = 0;
                    // The first actor is found first, so actors in lower slots (the party) land on it too.
                    for (int e = 0; e < Assets.objectCount; e++) {
                        if (Assets.entities[e].getHitCode() == ops[pc][1]) {
                            anchorX = Assets.entities[e].posX;
                            anchorY = Assets.entities[e].posY;
                            anchorAnim = Assets.entities[e].animIndex;
                        }
                    }
                    // The outer loop goes over entities and the inner loop over listed hit codes,
                    // so listed actors are moved as they are met in entity order, each to the
                    // anchor as it stands at that moment.
                    for (int e = 0; e < Assets.objectCount; e++) {
                        for (int listIdx = 0; listIdx < ops[pc].length - 1; listIdx++) {
                            if (listIdx == 0) {
                                if (Assets.entities[e].getHitCode() == ops[pc][listIdx + 1]) {
                                    anchorX = Assets.entities[e].posX;
                                    anchorY = Assets.entities[e].posY;
                                    anchorAnim = Assets.entities[e].animIndex;
                                }
                                continue;
                            }
                            if (Assets.entities[e].getHitCode() != ops[pc][listIdx + 1])
                                continue;
                            Assets.entities[e].setX(anchorX);
                            Assets.entities[e].setY(anchorY);
                            Assets.entities[e].resetAnim(anchorAnim);
                            Assets.entities[e].setActive(true);
                        }

                    }

                    // Re-sorted once after all actors have moved, as op 10 does after a placement.
                    Assets.entityIndex = RandomUtil.sortAll(Assets.entityIndex);
                    break;
                case 62:
                    Assets.loadMarker();
                    // Only the marker's Y comes from the row; updateMarker hides it and advances
                    // when its frames finish.
                    Assets.markerEntity.setY(ops[pc][1]);
                    startMarker();
                    pause();
                    continue;
                case 63:
                    GameData.selectSlot(ops[pc][1]);
                    break;
                case 64:
                    Game.resetView();
                    Game.redrawHud();
                    break;
                case 65:
                    // Unlocks the scene, marks it ready, clears the pending mode and enters scene
                    // 7 again, then continues with the next row.
                    Game.sceneLocked = false;
                    Game.sceneReady = true;
                    Game.pendingMode = -100;
                    Game.enterScene((byte) 7);
                    break;
                case 98:
                    // Same result as a break: advance, then on to the next row.
                    advance();
                    continue;
                case 99:
                    // Without the key item, the script waits on this row and waitsForKey reports
                    // true; with it, skip passes over the next row.
                    if (!Game.hasKeyItem(ops[pc][1])) {
                        pause();
                        continue;
                    }
                    skip();
                    continue;
                default:
                    // Unknown opcodes leave pc and running unchanged.
                    continue;
            }
            // Reached only through a break; it moves on to the row after the current pc.
            advance();
        }
    }

    /**
     * Scans forward from pc + 1 for the next header op. Mode 0 ends the script and mode 1 starts
     * it if the stage matches. A mode-1 header for another stage recurses past itself, and headers
     * with other modes are passed over. atSpawn is handed to GameData.resetParty.
     */
    public static void seekEntry(boolean atSpawn) {
        // The scan starts after pc, so the header that called this is not found again.
        for (int i = pc + 1; i < opCount; i++) {
            if (ops[i][0] == 0) {
                scriptMode = ops[i][1];
                switch (scriptMode) {
                    case 0:
                        pc = i;
                        GameData.resetParty(atSpawn);
                        Game.setPendingMode((byte) 10);
                        pause();
                        return;
                    case 1:
                        if (ops[i][2] != Game.stage && ops[i][2] != -1) {
                            // pc is moved to the rejected header before the recursive call, so the
                            // next call starts scanning after it.
                            pc = i;
                            seekEntry(atSpawn);
                            return;
                        }
                        if (ops[i].length > 3) {
                            Camera.setCamera(RandomUtil.randomInRange(ops[i][3], ops[i][4]) - 120, RandomUtil.randomInRange(ops[i][5], ops[i][6]) - 160);
                        }
                        // Unlike op 0 in run, both modes here set a pending mode through
                        // Game.setPendingMode instead of changing state at once.
                        Game.setPendingMode((byte) 9);
                        pc = i;
                        advance();
                        // Prints a fixed marker to standard output when an entry header is
                        // accepted.
                        System.out.println("第一次进入");
                        return;
                }
            }
        }
        // No usable header remains after pc, so the script is left idle at -1.
        pc = -1;
        pause();
    }

    public static void clear() {
        // Releases the scene's rows and strings; the shared label, text and name tables loaded by
        // loadTexts are kept.
        pc = -1;
        stringCount = 0;
        strings = null;
        opCount = 0;
        ops = null;
    }

    public static void load() {
        if (labels == null) {
            loadTexts();
        }
        // The script resource is named from the scene code, so scene 16 reads /s/e16.hy.
        loadScript("e" + Game.sceneCode);
        applyPlacements();
    }

    /**
     * Applies placement rows in file order, so a later row for the same actor wins. Op 27 applies
     * while the stage is in [operand 1, chapterCount), and op 37 applies once event operand 1 is
     * done.
     */
    private static void applyPlacements() {
        for (int i = 0; i < opCount; i++) {
            if (ops[i][0] == 27) {
                if (ops[i][1] <= Game.stage && Game.stage < chapterCount)
                    placeActor(i);
            } else if (ops[i][0] == 37 && Game.isEventDone(ops[i][1]))
                placeActor(i);
        }

    }

    /**
     * Row layout [op, condition, hitCode, xMin, xMax, yMin, yMax, anim]; a row of three bytes or
     * fewer hides the actor instead. Every entity with the hit code is affected, not only the
     * first.
     */
    private static void placeActor(int op) {
        for (int e = 0; e < Assets.objectCount; e++) {
            if (Assets.entities[e].getHitCode() == ops[op][2]) {
                if (ops[op].length > 3) {
                    Assets.entities[e].setActive(true);
                    Assets.entities[e].setPosition(RandomUtil.randomInRange(ops[op][3], ops[op][4]), RandomUtil.randomInRange(ops[op][5], ops[op][6]), ops[op][7]);
                } else {
                    Assets.entities[e].setActive(false);
                }
            }
        }
    }

    /**
     * Each bubble is a copy of Assets.emoteEntity placed 10 left of and 45 above its actor.
     */
    private static void startBubbles() {
        bubbleSprites = new Entity[spriteSlots.length];
        for (int i = 0; i < spriteSlots.length; i++) {
            bubbleSprites[i] = Entity.copyOf(Assets.emoteEntity);
            bubbleSprites[i].setPosition(Assets.entities[spriteSlots[i]].posX - 10, Assets.entities[spriteSlots[i]].posY - 45, spriteFrames[i]);
            bubbleSprites[i].setActive(true);
        }

        bubblesActive = true;
    }

    /**
     * Returns true while bubbles are still playing. A bubble is done once countFrames(1) returns
     * true for it; when all are done it advances and drops the bubble arrays.
     */
    public static boolean updateBubbles() {
        if (bubblesActive) {
            for (int i = 0; i < spriteSlots.length; i++) {
                if (bubbleSprites[i].countFrames(1)) {
                    bubbleSprites[i].setActive(false);
                    spriteDone[i] = true;
                }
            }

            if (allSpritesDone()) {
                advance();
                bubblesActive = false;
                spriteSlots = null;
                spriteFrames = null;
                bubbleSprites = null;
            }
        }
        return bubblesActive;
    }

    /**
     * Returns true for an empty slot list, so op 59 with zero records advances on the first
     * update.
     */
    private static boolean allSpritesDone() {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (!spriteDone[i])
                return false;
        }

        return true;
    }

    /**
     * With blocking true, updateEmote advances when the emote ends. With false, the emote stays until
     * hideEmote.
     */
    public static void showEmote(Entity entity, byte anim, boolean blocking) {
        // Placed at the same offset as the bubbles: 10 left of the actor and 45 above it.
        Assets.emoteEntity.setPosition(entity.posX - 10, entity.posY - 45, anim);
        Assets.emoteEntity.setActive(true);
        emoteActive = true;
        emoteBlocking = blocking;
    }

    /**
     * Returns emoteBlocking, so a non-blocking emote reports false here and keeps showing until
     * hideEmote.
     */
    public static boolean updateEmote() {
        if (emoteActive && emoteBlocking && Assets.emoteEntity.countFrames(1)) {
            Assets.emoteEntity.setActive(false);
            advance();
            emoteActive = false;
            emoteBlocking = false;
        }
        return emoteBlocking;
    }

    /**
     * Ends the emote without advancing, blocking or not.
     */
    public static void hideEmote() {
        if (emoteActive) {
            Assets.emoteEntity.setActive(false);
            emoteActive = false;
            emoteBlocking = false;
        }
    }

    public static void showEffect(Entity entity, byte anim) {
        // The effect sits on the actor with no offset; updateEffect hides it when its frames
        // finish and never advances.
        Assets.effectEntity.setPosition(entity.posX, entity.posY, anim);
        Assets.effectEntity.setActive(true);
        effectActive = true;
    }

    public static boolean updateEffect() {
        if (effectActive && Assets.effectEntity.countFrames(1)) {
            Assets.effectEntity.setActive(false);
            effectActive = false;
        }
        return effectActive;
    }

    private static void initEffects(int type, int count, int styleValue) {
        // Forwards op 40's three operands unchanged to Effects.init.
        Effects.init(type, count, styleValue);
    }

    /**
     * Op 41 stores its three operands directly into Effects' timer, blink tick and flash mode
     * fields.
     */
    private static void setEffectParams(int timer, int blinkTick, int flashMode) {
        Effects.timer = timer;
        Effects.blinkTick = blinkTick;
        Effects.flashMode = flashMode;
    }

    /**
     * The arrays were already filled by op 51; this only turns on the ticking in updateGroupMove.
     */
    private static void startGroupMove() {
        groupMoving = true;
    }

    /**
     * Returns true while any actor in the group is still moving, and false once all have arrived
     * and the op has advanced.
     */
    public static boolean updateGroupMove() {
        if (groupMoving) {
            for (int i = 0; i < actorIndex.length; i++) {
                if (!arrived[i]) {
                    // When X is reached with Y remaining, the animation switches and movingY is set.
                    // X is already snapped, so only Y moves after that.
                    if (movingX[i]) {
                        // Snapping when within one step prevents overshoot: at x 100 with target
                        // 107 and step 5 the actor goes to 105, and then, being 2 away, snaps to
                        // 107.
                        if (Math.abs(Assets.entities[actorIndex[i]].posX - targetX[i]) <= Math.abs(stepX[i])) {
                            Assets.entities[actorIndex[i]].setX(targetX[i]);
                        } else {
                            Assets.entities[actorIndex[i]].moveX(stepX[i]);
                        }
                        if (Assets.entities[actorIndex[i]].posX == targetX[i] && Assets.entities[actorIndex[i]].posY != targetY[i]) {
                            Assets.entities[actorIndex[i]].resetAnim(yLegAnim[i]);
                            movingY[i] = true;
                        }
                    }
                    if (movingY[i]) {
                        if (Math.abs(Assets.entities[actorIndex[i]].posY - targetY[i]) <= Math.abs(stepY[i])) {
                            Assets.entities[actorIndex[i]].setY(targetY[i]);
                        } else {
                            Assets.entities[actorIndex[i]].moveY(stepY[i]);
                        }
                        if (Assets.entities[actorIndex[i]].posY == targetY[i] && Assets.entities[actorIndex[i]].posX != targetX[i]) {
                            Assets.entities[actorIndex[i]].resetAnim(xLegAnim[i]);
                            movingX[i] = true;
                        }
                    }
                    // With several followers the camera is set once per follower, so the last
                    // listed follower decides the view on each tick.
                    if (followCamera[i] == 0) {
                        Camera.setCamera(Assets.entities[actorIndex[i]].posX - 120, Assets.entities[actorIndex[i]].posY - 160);
                    }
                    if (Assets.entities[actorIndex[i]].posX == targetX[i] && Assets.entities[actorIndex[i]].posY == targetY[i]) {
                        arrived[i] = true;
                    }
                }
            }

            if (allArrived()) {
                advance();
                groupMoving = false;
                clearGroupMove();
            }
        }
        return groupMoving;
    }

    /**
     * Returns true for a group of zero records, so such an op 51 advances on the first update.
     */
    private static boolean allArrived() {
        for (int i = 0; i < actorIndex.length; i++) {
            if (!arrived[i])
                return false;
        }

        return true;
    }

    /**
     * Drops every group-move array so the next op 51 builds its own.
     */
    private static void clearGroupMove() {
        actorIndex = null;
        stepX = null;
        stepY = null;
        targetX = null;
        targetY = null;
        arrived = null;
        movingX = null;
        movingY = null;
        followCamera = null;
        xLegAnim = null;
        yLegAnim = null;
    }

    /**
     * Only records the move; updateMove does the stepping from the next tick on.
     */
    private static void startMove(int entity, int toX, int toY, int stepDx, int stepDy, byte camMode) {
        actorIdx = entity;
        dx = stepDx;
        dy = stepDy;
        targetXPos = toX;
        targetYPos = toY;
        moveMode = camMode;
        moving = true;
    }

    /**
     * Returns true while the actor is still moving. Both axes step together, each snapping onto
     * its target when within one step.
     */
    public static boolean updateMove() {
        if (moving) {
            if (Math.abs(Assets.entities[actorIdx].posX - targetXPos) <= Math.abs(dx)) {
                Assets.entities[actorIdx].setX(targetXPos);
            } else {
                Assets.entities[actorIdx].moveX(dx);
            }
            if (Math.abs(Assets.entities[actorIdx].posY - targetYPos) <= Math.abs(dy)) {
                Assets.entities[actorIdx].setY(targetYPos);
            } else {
                Assets.entities[actorIdx].moveY(dy);
            }
            if (moveMode == 0) {
                Camera.setCamera(Assets.entities[actorIdx].posX - 120, Assets.entities[actorIdx].posY - 160);
            }
            // On a tick where one of these checks is true, advance is called and moving is
            // cleared.
            if (Assets.entities[actorIdx].posX == targetXPos && Assets.entities[actorIdx].posY == targetYPos) {
                advance();
                moving = false;
            }
            // a target coordinate of 0 means that axis is not moved
            if (targetXPos == 0 && Assets.entities[actorIdx].posY == targetYPos) {
                advance();
                moving = false;
            }
            if (Assets.entities[actorIdx].posX == targetXPos && targetYPos == 0) {
                advance();
                moving = false;
            }
        }
        return moving;
    }

    /**
     * Non-blocking: op 52 has already advanced, and updateVanish only hides the actor when its
     * animation finishes.
     */
    private static void startVanish(int entity) {
        actorIdx = entity;
        vanishing = true;
    }

    /**
     * Returns true while the vanish animation is still playing.
     */
    public static boolean updateVanish() {
        if (vanishing && Assets.entities[actorIdx].countFrames(1)) {
            Assets.entities[actorIdx].setActive(false);
            vanishing = false;
        }

        return vanishing;
    }

    private static void startAnimWait(int entity) {
        actorIdx = entity;
        animWaiting = true;
    }

    /**
     * Advances once the tracked actor's countFrames(1) returns true; serves both op 9 and op 60.
     */
    public static boolean updateAnimWait() {
        if (animWaiting && Assets.entities[actorIdx].countFrames(1)) {
            advance();
            animWaiting = false;
        }

        return animWaiting;
    }

    private static void startMarker() {
        markerActive = true;
    }

    /**
     * Hides the marker and advances when its frames finish; returns true until then.
     */
    public static boolean updateMarker() {
        if (markerActive && Assets.markerEntity.countFrames(1)) {

            Assets.markerEntity.setActive(false);
            advance();
            markerActive = false;
        }

        return markerActive;
    }

    /**
     * Shares animWaiting with startAnimWait, so updateAnimWait advances it too.
     */
    private static void startCopyWait(int entity) {
        actorIdx = entity;
        animWaiting = true;
    }

    private static void startSpriteAnim() {
        spriteAnimActive = true;
    }

    /**
     * Each listed actor counts as done once countFrames(1) returns true; the script advances when
     * all are done.
     */
    public static boolean updateSpriteAnim() {
        if (spriteAnimActive) {
            for (int i = 0; i < spriteSlots.length; i++) {
                if (Assets.entities[spriteSlots[i]].countFrames(1))
                    spriteDone[i] = true;
            }

            if (allSpriteAnimsDone()) {
                advance();
                spriteAnimActive = false;
                spriteSlots = null;
                spriteDone = null;
            }
        }
        return spriteAnimActive;
    }

    private static boolean allSpriteAnimsDone() {
        for (int i = 0; i < spriteSlots.length; i++) {
            if (!spriteDone[i])
                return false;
        }

        return true;
    }

    /**
     * Target x,y and speed. dir overrides facing (-1 uses defaultDirs), camMode 0 makes the
     * camera follow, and spread picks the formation. Loops include partyLastIndex, and the
     * path arrays hold 4, so GameData.partyLastIndex must not exceed 3.
     */
    private static void startPartyMove(int x, int y, int speed, byte dir, byte camMode, boolean spread) {
        // Targets are stored for updatePartyMove, which adds each member's offset to them.
        targetXPos = x;
        targetYPos = y;
        dirOverride = dir;
        // Outside battle every party member moves; in battle only Assets.leaderEntity moves and
        // GameData.setAnimation sets its facing.
        if (!Game.inBattle) {
            if (spread) {
                activeOffsets = spreadOffsets;
            } else {
                activeOffsets = samePointOffsets;
            }
            // Speed 0 places every member at once and sets the facing now; pathActive stays false,
            // so no update is needed.
            if (speed == 0) {
                for (int m = 0; m <= GameData.partyLastIndex; m++) {
                    Assets.entities[GameData.partyMembers[m]].setX(targetXPos + activeOffsets[GameData.partyMembers[m]][0]);
                    Assets.entities[GameData.partyMembers[m]].setY(targetYPos + activeOffsets[GameData.partyMembers[m]][1]);
                    Assets.entities[GameData.partyMembers[m]].setActive(true);
                    if (dirOverride > -1) {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim(dirOverride);
                    } else {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim(defaultDirs[GameData.partyMembers[m]]);
                    }
                }

                if (camMode == 0) {
                    Camera.setCamera(x - 120, y - 160);
                }
                return;
            }
            // The camera pans without advancing, because updatePartyMove advances once the party
            // has arrived.
            if (camMode == 0) {
                startPan(x, y, speed, false);
            }
            // Each member gets its own step signs toward its offset target, but all use the same
            // speed.
            for (int m = 0; m <= GameData.partyLastIndex; m++) {
                pathDone[m] = false;
                int distX = (x + activeOffsets[GameData.partyMembers[m]][0]) - Assets.entities[GameData.partyMembers[m]].posX;
                int distY = (y + activeOffsets[GameData.partyMembers[m]][1]) - Assets.entities[GameData.partyMembers[m]].posY;
                // The walking animation follows the larger axis, while both axes step speed per tick.
                // A target 10 right and 40 above picks animation 4, and 5 when it lies below.
                // Animations 6 and 7 cover a larger x offset, to the left and right.
                if (Math.abs(distX) < Math.abs(distY)) {
                    if ((x + activeOffsets[GameData.partyMembers[m]][0]) < Assets.entities[GameData.partyMembers[m]].posX) {
                        pathXDir[m] = -speed;
                    } else {
                        pathXDir[m] = speed;
                    }
                    if ((y + activeOffsets[GameData.partyMembers[m]][1]) < Assets.entities[GameData.partyMembers[m]].posY) {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim((byte) 4);
                        pathYDir[m] = -speed;
                    } else {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim((byte) 5);
                        pathYDir[m] = speed;
                    }
                } else {
                    if ((y + activeOffsets[GameData.partyMembers[m]][1]) < Assets.entities[GameData.partyMembers[m]].posY) {
                        pathYDir[m] = -speed;
                    } else {
                        pathYDir[m] = speed;
                    }
                    if ((x + activeOffsets[GameData.partyMembers[m]][0]) < Assets.entities[GameData.partyMembers[m]].posX) {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim((byte) 6);
                        pathXDir[m] = -speed;
                    } else {
                        Assets.entities[GameData.partyMembers[m]]
                                .resetAnim((byte) 7);
                        pathXDir[m] = speed;
                    }
                }
            }

        } else {
            activeOffsets = samePointOffsets;
            // In battle the leader goes to the exact point with no offset, and with no override
            // the default facing is animation 1.
            if (speed == 0) {
                Assets.leaderEntity.setX(targetXPos);
                Assets.leaderEntity.setY(targetYPos);
                Assets.leaderEntity.setActive(true);
                if (dirOverride > -1) {
                    GameData.setAnimation(dirOverride, true);
                } else {
                    GameData.setAnimation((byte) 1, true);
                }
                if (camMode == 0) {
                    Camera.setCamera(x - 120, y - 160);
                }
                return;
            }
            if (camMode == 0) {
                startPan(x, y, speed, false);
            }
            pathDone[0] = false;
            int distX = x - Assets.leaderEntity.posX;
            int distY = y - Assets.leaderEntity.posY;
            // Same rule as for the party, with facing animations 0 and 1 for the vertical case and
            // 2 and 3 for the horizontal case.
            if (Math.abs(distX) < Math.abs(distY)) {
                if (x < Assets.leaderEntity.posX) {
                    pathXDir[0] = -speed;
                } else {
                    pathXDir[0] = speed;
                }
                if (y < Assets.leaderEntity.posY) {
                    GameData.setAnimation((byte) 0, true);
                    pathYDir[0] = -speed;
                } else {
                    GameData.setAnimation((byte) 1, true);
                    pathYDir[0] = speed;
                }
            } else {
                if (y < Assets.leaderEntity.posY) {
                    pathYDir[0] = -speed;
                } else {
                    pathYDir[0] = speed;
                }
                if (x < Assets.leaderEntity.posX) {
                    GameData.setAnimation((byte) 2, true);
                    pathXDir[0] = -speed;
                } else {
                    GameData.setAnimation((byte) 3, true);
                    pathXDir[0] = speed;
                }
            }
        }
        // Not reached by the speed-0 branches, which return early.
        pathActive = true;
    }

    /**
     * Returns true while the party, or in battle the leader, is still walking.
     */
    public static boolean updatePartyMove() {
        if (pathActive) {
            if (!Game.inBattle) {
                for (int i = 0; i <= GameData.partyLastIndex; i++) {
                    if (!pathDone[i]) {
                        // Each axis snaps onto its target when within one step, so a member may
                        // finish one axis before the other.
                        if (Math.abs(Assets.entities[GameData.partyMembers[i]].posX - (targetXPos + activeOffsets[GameData.partyMembers[i]][0])) <= Math.abs(pathXDir[i])) {
                            Assets.entities[GameData.partyMembers[i]].setX(targetXPos + activeOffsets[GameData.partyMembers[i]][0]);
                        } else {
                            Assets.entities[GameData.partyMembers[i]].moveX(pathXDir[i]);
                        }
                        if (Math.abs(Assets.entities[GameData.partyMembers[i]].posY - (targetYPos + activeOffsets[GameData.partyMembers[i]][1])) <= Math.abs(pathYDir[i])) {
                            Assets.entities[GameData.partyMembers[i]].setY(targetYPos + activeOffsets[GameData.partyMembers[i]][1]);
                        } else {
                            Assets.entities[GameData.partyMembers[i]].moveY(pathYDir[i]);
                        }
                        if (Assets.entities[GameData.partyMembers[i]].posX == targetXPos + activeOffsets[GameData.partyMembers[i]][0] && Assets.entities[GameData.partyMembers[i]].posY == targetYPos + activeOffsets[GameData.partyMembers[i]][1]) {
                            pathDone[i] = true;
                            // A member faces the override direction on arrival, or its defaultDirs
                            // entry when the override is -1.
                            if (dirOverride > -1) {
                                Assets.entities[GameData.partyMembers[i]]
                                        .resetAnim(dirOverride);
                            } else {
                                Assets.entities[GameData.partyMembers[i]]
                                        .resetAnim(defaultDirs[GameData.partyMembers[i]]);
                            }
                        }
                    }
                }

                if (allPartyArrived()) {
                    advance();
                    pathActive = false;
                }
            } else if (!pathDone[0]) {
                if (Math.abs(Assets.leaderEntity.posX - targetXPos) <= Math.abs(pathXDir[0])) {
                    Assets.leaderEntity.setX(targetXPos);
                } else {
                    Assets.leaderEntity.moveX(pathXDir[0]);
                }
                if (Math.abs(Assets.leaderEntity.posY - targetYPos) <= Math.abs(pathYDir[0])) {
                    Assets.leaderEntity.setY(targetYPos);
                } else {
                    Assets.leaderEntity.moveY(pathYDir[0]);
                }
                if (Assets.leaderEntity.posX == targetXPos && Assets.leaderEntity.posY == targetYPos) {
                    pathDone[0] = true;
                    // In battle the stored override is passed to setAnimation as it is, including
                    // -1.
                    GameData.setAnimation(dirOverride, true);
                    advance();
                    pathActive = false;
                }
            }
        }
        return pathActive;
    }

    /**
     * Covers positions 0 to GameData.partyLastIndex, the same range that startPartyMove resets.
     */
    private static boolean allPartyArrived() {
        for (int i = 0; i <= GameData.partyLastIndex; i++) {
            if (!pathDone[i])
                return false;
        }

        return true;
    }

    /**
     * Targets the clamped camera origin that would centre (x, y). Both axes step at the same
     * speed, so a diagonal pan can finish one axis before the other.
     */
    private static void startPan(int x, int y, int speed, boolean advanceOnEnd) {
        camTargetX = Camera.clampX(x - 120);
        camTargetY = Camera.clampY(y - 160);
        camDx = speed;
        // Sign of the step: a target to the left or above makes the step negative.
        if (camTargetX - Camera.getCameraX() < 0) {
            camDx = -speed;
        }
        camDy = speed;
        if (camTargetY - Camera.getCameraY() < 0) {
            camDy = -speed;
        }
        panAdvance = advanceOnEnd;
        cameraPanning = true;
    }

    /**
     * Returns true while the pan is still moving. From camera X 0 to target 50 at speed 20, X goes
     * 20, 40 and then snaps to 50.
     */
    public static boolean updatePan() {
        if (cameraPanning) {
            if (Math.abs(Camera.getCameraX() - camTargetX) <= Math.abs(camDx)) {
                Camera.setCameraX(camTargetX, true);
            } else {
                Camera.setCameraX(Camera.getCameraX() + camDx, true);
            }
            if (Math.abs(Camera.getCameraY() - camTargetY) <= Math.abs(camDy)) {
                Camera.setCameraY(camTargetY);
            } else {
                Camera.setCameraY(Camera.getCameraY() + camDy);
            }
            if (Camera.getCameraX() == camTargetX && Camera.getCameraY() == camTargetY) {
                if (panAdvance)
                    advance();
                cameraPanning = false;
            }
        }
        return cameraPanning;
    }

    /**
     * Counts two ticks per cycle and saves the base X in camTargetX, which pan and quake also use.
     */
    private static void startShake(int amplitude, int cycles) {
        shaking = true;
        shakeAmplitude = amplitude;
        shakeCount = cycles << 1;
        camTargetX = Camera.getCameraX();
    }

    /**
     * Returns true while shaking. With 3 cycles the count starts at 6, and the shake runs 7 ticks
     * (counts 6 to 0), offset on counts 5, 3 and 1, before X is restored and the script advances.
     */
    public static boolean updateShake() {
        if (shaking) {
            // alternates between the offset and the rest position each tick
            Camera.setCameraX(camTargetX + shakeAmplitude * (shakeCount % 2), false);
            shakeCount--;
            if (shakeCount < 0) {
                Camera.setCameraX(camTargetX, true);
                advance();
                shaking = false;
            }
        }

        return shaking;
    }

    /**
     * Saves the camera X the quake returns to, in the same field used by pans and shakes.
     */
    private static void startQuake(int amplitude) {
        quaking = true;
        quakeAmplitude = amplitude;
        quakeFrame = 0;
        camTargetX = Camera.getCameraX();
    }

    /**
     * Returns true while the quake lasts; it restores the saved X and stops only after
     * shakeEnabled is cleared, and never advances the script.
     */
    public static boolean updateQuake() {
        if (quaking) {
            if (shakeEnabled) {
                Camera.setCameraX(camTargetX + quakeAmplitude * (quakeFrame % 2), false);
                // quakeFrame cycles 0..9 and odd frames are offset, so the camera moves every
                // other tick.
                if (++quakeFrame > 9)
                    quakeFrame = 0;
            } else {
                Camera.setCameraX(camTargetX, true);
                quaking = false;
                quakeAmplitude = 0;
            }
        }
        return quaking;
    }

    /**
     * Returns true while the op 6 wait lasts. Each tick also advances any running effect, so an op
     * 21 effect keeps playing during the wait.
     */
    public static boolean updateWait() {
        if (waitingTimer) {
            updateEffect();
            if (--waitTicks < 0) {
                waitingTimer = false;
                advance();
            }
        }
        return waitingTimer;
    }

    /**
     * Clears the blocking flags without advancing. groupMoving, bubblesActive, spriteAnimActive,
     * vanishing, markerActive and quaking are left as they are.
     */
    public static void stopAll() {
        waitingTimer = false;
        shaking = false;
        cameraPanning = false;
        panAdvance = false;
        pathActive = false;
        moving = false;
        animWaiting = false;
        emoteActive = false;
        effectActive = false;
        emoteBlocking = false;
    }

    private static void loadTexts() {
        try {
            // The shared table file is laid out as three sections, labels, texts and names, each
            // an unsigned byte count followed by that many modified UTF-8 strings, so each table
            // holds at most 255 entries.
            DataInputStream in = new DataInputStream(
                    "/s/".getClass().getResourceAsStream("/s/n.hy"));
            int labelCount = in.readUnsignedByte();
            labels = new String[labelCount];
            for (int n = 0; n < labelCount; n++)
                labels[n] = in.readUTF();

            int count = in.readUnsignedByte();
            chapterCount = count >> 1;
            texts = new String[count];
            for (int n = 0; n < count; n++)
                texts[n] = in.readUTF();

            count = in.readUnsignedByte();
            names = new String[count];
            for (int n = 0; n < count; n++)
                names[n] = in.readUTF();

            in.close();
            System.gc();
            return;
        } catch (IOException e) {
            return;
        }
    }

    /**
     * Resets the wait, pc and mode first, so a newly loaded scene starts idle until an entry
     * method or seekEntry sets pc.
     */
    private static void loadScript(String name) {
        waitingTimer = false;
        pc = -1;
        scriptMode = -1;
        try {
            DataInputStream in = new DataInputStream(
                    name.getClass().getResourceAsStream("/s/" + name + ".hy"));
            // Scene files begin with a party count byte and that many party id bytes, followed by
            // an int row count. Each row is stored as an unsigned byte length and its bytes, and
            // an int string count with its strings comes last.
            GameData.partyCount = in.readByte();
            GameData.partyIds = new byte[GameData.partyCount];
            for (int n = 0; n < GameData.partyCount; n++)
                GameData.partyIds[n] = in.readByte();

            opCount = in.readInt();
            ops = new byte[opCount][];
            for (int op = 0; op < opCount; op++) {
                // The length is read unsigned, so a row can hold up to 255 bytes including its
                // opcode.
                int length = in.readUnsignedByte();
                ops[op] = new byte[length];
                for (int n = 0; n < length; n++) {
                    ops[op][n] = in.readByte();
                }
            }
            stringCount = in.readInt();
            strings = new String[stringCount];
            for (int n = 0; n < stringCount; n++) {
                strings[n] = in.readUTF();
            }
            in.close();
            System.gc();
            return;
        } catch (IOException e) {
            return;
        }
    }
}
