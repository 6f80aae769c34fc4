/*
 * Runs the game on one thread. In run, each 50 ms frame latches the key presses, then update and
 * draw dispatch on currentState, and paint copies the finished back buffer to the screen. Every
 * scene change passes through state 7. There updateLoad either starts a battle (triggered or
 * eventBattle) or rebuilds the scene through Assets, Script, GameData and Camera, then enters
 * state 9 or 10. On the map, open text and notice boxes take keys before a waiting script, and the
 * script before the field. Script ops call back into the public show, flag, switch and key-item
 * methods. Saves write the story state, upgrade tables and GameData into one record, and readState
 * must mirror that order.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/* Main canvas: key mask, frame loop, state machine, title, scene loading, map play, battle glue,
   script callbacks, flags and saves. All game state is static. States: 0 start-up, 1 title,
   7 load scene or start battle, 8 battle, 9 cutscene, 10 map play, 11 menu, 13 game over,
   14 battle end, 15 credits card, 18 chapter select, 19 title card, -2 revive in battle. */
public final class Game extends Canvas implements Runnable {

    // ---- input: bits 0-9 digits, 10 '*', 11 '#', 12-15 left/right/up/down, 16 fire, 17/18 soft keys
    private static int keyHeld;
    /**
     * Bits set by keyPressed since the last frame. run moves them into keyPressedMask and clears
     * them, so a press shorter than a frame still counts once.
     */
    private static int keyPending;
    /**
     * Presses visible to this frame's update and draw. clearInput empties it mid-frame, so
     * handlers running later in the same frame see no press.
     */
    private static int keyPressedMask;

    // ---- frame and states
    public static int currentState = 0;
    /** Counts frames 0..15 and wraps: the chapter cursor bobs by (frameCounter >> 3) << 2, 0 or 4 px. */
    public static int frameCounter = 0;
    /**
     * -100 means no pending state. loadScene resets it just before Script.seekEntry and enters
     * state 10 unless the entry code set another value through setPendingMode.
     */
    public static int pendingMode = -100;
    /**
     * Set by hideNotify. While true, run still repaints but neither updates nor draws, and presses
     * latched in the meantime are discarded.
     */
    public static boolean paused = false;
    private static boolean running = true;
    /**
     * The 240x320 back buffer: draw renders into it through bufG each frame, and paint only copies
     * it.
     */
    public static Image bufferImage;
    public static Image snapshotImage;
    public static Image arrowImage;
    private static Graphics bufG;
    /**
     * When true, drawMap shows snapshotImage instead of rendering the camera view and scene HUD;
     * loadScene clears it.
     */
    public static boolean useSnapshot = false;

    // ---- scene and story
    public static byte sceneCode = 0;
    /**
     * Quest stage n: its title and description are Script.texts[2n] and [2n+1], so stage 2 uses
     * texts 4 and 5.
     */
    public static int stage = 0;
    public static int talkNpcId;
    public static int branchIndex;
    public static int cardTextId;
    public static int cardSeconds;
    public static int partyLevel = 1;
    public static long statA;
    public static long statB;
    public static boolean textPending;
    public static boolean flagA;
    public static boolean flagB;
    public static boolean flagC;
    public static boolean sceneLocked;
    public static boolean sceneReady;
    public static boolean scrollingStage;
    /**
     * On the scrolling stage the camera scrolls with followTargetScroll while this holds. endClimb
     * clears it and loadScene sets it again.
     */
    public static boolean climbing = true;
    public static boolean showAllItems;
    public static boolean inShop;
    public static boolean autoBuy;
    public static boolean itemLimitHit;
    public static boolean hasSave;
    /**
     * Story tables indexed by id & 255. writeState packs the flag, switch and key item of one id
     * into a single byte.
     */
    private static boolean[] flags = new boolean[256];
    private static boolean[] switches = new boolean[256];
    private static boolean[] keyItems = new boolean[256];
    private static boolean[] bonus = new boolean[16];
    /**
     * Per entity index, what the leader can do with that entity from where it stands (8 talk, 32
     * open, 64 enter area), or -1; recordHolds rebuilds it after each step.
     */
    private static int[] slotHold = new int[256];
    private static boolean encounters = true;
    /**
     * Walking frames since the last random battle; encounters are rolled only once it passes 40.
     */
    private static int walkFrames;
    /**
     * Frames left to show the encounter on/off badge after digit 9 flips encounters.
     */
    private static int toggleTimer;
    private static int loadTimer;
    private static int tipIndex;
    private static int cardTimer;

    // ---- battle glue
    public static BattleScreen battleScreen;
    public static boolean bossBattle;
    public static boolean eventBattle;
    public static boolean inBattle;
    public static boolean triggered;
    /**
     * inBattle as it was before the battle started; endBattle puts it back.
     */
    private static boolean merged;

    // ---- menu, help, save
    public static String[] helpLines;
    public static int helpPages;
    public static int currentSlot = 0;
    /**
     * Summary per save slot: [0] is the saved sceneCode, and [9] is 1 when the slot holds a save
     * and -1 when it does not.
     */
    public static int[][] saveSlots = new int[2][10];

    // ---- text box, notice box, title pages
    private static String[] boxLines;
    private static int boxTop;
    private static int boxSpeaker;
    private static boolean boxOpen;
    private static boolean boxQuestion;
    private static boolean boxAtTop;
    private static int noticeKind;
    private static int noticeSubject;
    private static int noticeValue;
    private static boolean noticeOpen;
    private static int titleRow;
    private static int titlePage;
    private static int scroll;
    private static String[] pageLines;
    /** Lines drawLines fits on a page: from y 20 while y < 310. */
    private static final int PAGE_ROWS = (289 + Layout.lineHeight) / Layout.lineHeight;
    private static final String[] TITLE_ROWS = {"开始游戏", "继续游戏", "帮助", "关于", "退出游戏"};

    /**
     * Allocates the back buffer and its Graphics once; every frame's draw goes through bufG.
     */
    public Game() {
        setFullScreenMode(true);
        bufferImage = Image.createImage(240, 320);
        bufG = bufferImage.getGraphics();
    }

    // ==================== input ====================

    private int keyBit(int code) {
        // Digits map to bits 0-9 by their offset from KEY_NUM0, so KEY_NUM5 gives 1 << 5 = 32.
        if (code >= KEY_NUM0 && code <= KEY_NUM9) return 1 << (code - KEY_NUM0);
        switch (code) {
            case KEY_STAR: return 1024;
            case KEY_POUND: return 2048;
            // The negative codes give direction bits 12-15, fire 16 and soft keys 17 and 18. The
            // handlers' masks combine them: 16388 is up or 2, 33024 down or 8, 4112 left or 4,
            // 8256 right or 6, and 196640 fire, 5 or the left soft key.
            case -3: return 4096;
            case -4: return 8192;
            case -1: return 16384;
            case -2: return 32768;
            case -5: return 65536;
            case -6: return 131072;
            case -7: return 262144;
        }
        // Any other key sets no bit and is therefore ignored everywhere.
        return 0;
    }

    protected void keyPressed(int code) {
        int bit = keyBit(code);
        // Held and pending bits are kept apart: held clears on release, while pending stays until
        // the next frame latches it.
        keyHeld |= bit;
        keyPending |= bit;
    }

    protected void keyReleased(int code) {
        keyHeld &= ~keyBit(code);
    }

    public static boolean isKeyPressed(int mask) {
        return (keyPressedMask & mask) != 0;
    }

    public static boolean isKeyHeld(int mask) {
        return (keyHeld & mask) != 0;
    }

    /**
     * Drops presses for the rest of this frame and any that arrived since it began. keyHeld is
     * kept, so held movement continues.
     */
    public static void clearInput() {
        keyPressedMask = 0;
        keyPending = 0;
    }

    // ==================== frame loop ====================

    public void run() {
        // Tables, images and save summaries load on the game thread before the first frame.
        startup();
        while (running) {
            long t = System.currentTimeMillis();
            // The presses latched here last through this frame's paint, which reads them too.
            keyPressedMask = keyPending;
            keyPending = 0;
            if (!paused) {
                update();
                draw(bufG);
                // Wraps 15 back to 0, because + binds tighter than &.
                frameCounter = frameCounter + 1 & 15;
            }
            // serviceRepaints waits for paint, so the buffer is copied before the next update
            // draws into it again.
            repaint();
            serviceRepaints();
            // Frames are paced to 50 ms, about 20 per second, which the card timer relies on; a
            // frame that ran longer gets no sleep.
            long wait = 50 - (System.currentTimeMillis() - t);
            if (wait > 0) sleepMillis((int) wait);
        }
    }

    protected void paint(Graphics g) {
        g.drawImage(bufferImage, 0, 0, Graphics.TOP | Graphics.LEFT);
    }

    protected void hideNotify() {
        paused = true;
        Assets.stopIfPlaying();
    }

    protected void showNotify() {
        paused = false;
        // Start-up (0) and title (1) play no music, so nothing restarts there.
        if (currentState != 0 && currentState != 1) Assets.startMusic(Assets.currentTrack);
    }

    private static void startup() {
        Assets.loadZkTable();
        Assets.loadImages();
        BattleScreen.loadMonsters("mon");
        BattleScreen.loadBosses("boss");
        BattleScreen.loadBossSkills("bskill");
        // Only the saved scene byte is read here, to fill the title's continue rows.
        readSlot(0, "ws_l1");
        readSlot(1, "ws_l2");
        changeState(1);
    }

    public static void sleepMillis(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
        }
    }

    // ==================== state machine ====================

    public static void changeState(int s) {
        currentState = s;
    }

    public static void enterScene(byte s) {
        // The credits card, state 15, draws pageLines, so they are wrapped to 200 px before
        // entering it.
        if (s == 15) pageLines = Layout.wrapText(Layout.creditsText, 200);
        // Resetting loadTimer gives state 7 one frame that only paints the tip before loadScene
        // runs.
        loadTimer = 0;
        tipIndex = RandomUtil.randomInRange(0, 6);
        changeState(s);
    }

    /** The state the loader enters when it finishes (seekEntry picks 9 or 10). */
    public static void setPendingMode(byte s) {
        pendingMode = s;
    }

    /** With fresh set, pending presses and open boxes are dropped; state 1 also releases the game. */
    public static void enterState(int s, boolean fresh) {
        if (fresh) {
            clearInput();
            HudRenderer.messageVisible = false;
            HudRenderer.dialogVisible = false;
            boxOpen = false;
            noticeOpen = false;
        }
        if (s == 1) {
            Assets.stopIfPlaying();
            Assets.releaseAll();
            // Leaving for the title drops any battle context, so a later new game or continue goes
            // through the scene loader.
            inBattle = bossBattle = eventBattle = triggered = false;
            titlePage = 0;
        }
        changeState(s);
    }

    private static void update() {
        switch (currentState) {
            case 1: updateTitle(); break;
            case 7: updateLoad(); break;
            case 8: battleScreen.update(); break;
            // Reviving is a one-frame detour, after which the battle resumes in state 8.
            case -2: battleScreen.revive(); changeState(8); break;
            case 9:
            case 10: updateMap(); break;
            // The system menu's quit (action 8) confirms into state 13.
            case 11: MenuScreen.update(); if (currentState == 13) quit(); break;
            // On the game-over card, confirm (fire, 5 or left soft key) returns to a fresh title.
            case 13: if (isKeyPressed(196640)) enterState(1, true); break;
            case 14: endBattle(); break;
            case 15: updateCard(false); break;
            case 18: updateChapter(); break;
            case 19: updateTitleCard(); break;
        }
    }

    private static void draw(Graphics g) {
        switch (currentState) {
            case 1: drawTitle(g); break;
            case 7: drawLoading(g); break;
            case 8: battleScreen.paint(g); break;
            case 9:
            case 10: drawMap(g); break;
            case 11: MenuScreen.paint(g); break;
            case 13: drawCard(g, null, "游戏结束"); break;
            case 15: drawCard(g, pageLines, null); break;
            // Chapter select draws over the map, with its item slots on top.
            case 18: drawMap(g); HudRenderer.paintItems(g); break;
            case 19: drawCard(g, pageLines, null); break;
        }
    }

    // ==================== title ====================

    private static void updateTitle() {
        // A visible message, such as the no-save notice, freezes the title until HudRenderer hides
        // it.
        if (HudRenderer.messageVisible) return;
        if (titlePage == 1) {
            scrollPage();
        } else if (titlePage == 2) {
            updateContinue();
        } else if (isKeyPressed(16388)) {
            // Up wraps around: from row 0, (0 + 5 - 1) % 5 gives row 4, the last one.
            titleRow = (titleRow + TITLE_ROWS.length - 1) % TITLE_ROWS.length;
        } else if (isKeyPressed(33024)) {
            titleRow = (titleRow + 1) % TITLE_ROWS.length;
        } else if (isKeyPressed(196640)) {
            chooseTitleRow();
        }
    }

    private static void chooseTitleRow() {
        switch (titleRow) {
            case 0: newGame(); break;
            // Continue opens the slot chooser; a save is loaded only once a slot is confirmed.
            case 1: titlePage = 2; break;
            case 2: openPage(Layout.introText); break;
            case 3: openPage(Layout.creditsText); break;
            default: quit(); break;
        }
    }

    /** Exit on the title and quit in the system menu end the MIDlet. */
    private static void quit() {
        running = false;
        Midlet.instance.destroyApp(true);
    }

    private static void openPage(String text) {
        pageLines = Layout.wrapText(text, 200);
        scroll = 0;
        titlePage = 1;
    }

    /** Help and about scroll one line per frame while UP or DOWN is held, down to their last page. */
    private static void scrollPage() {
        if (isKeyHeld(16388) && scroll > 0) scroll--;
        // Scrolling stops once the last PAGE_ROWS lines are on screen. With fewer lines than a
        // page the bound is negative, so down does nothing.
        if (isKeyHeld(33024) && scroll < pageLines.length - PAGE_ROWS) scroll++;
        // Fire, 5 or either soft key closes the page.
        if (isKeyPressed(458784)) titlePage = 0;
    }

    private static void updateContinue() {
        // Up or down flips between the two slots by XOR.
        if (isKeyPressed(16388 | 33024)) currentSlot ^= 1;
        if (isKeyPressed(262144)) titlePage = 0;
        if (!isKeyPressed(196640)) return;
        // The short-circuit skips the record store for a slot marked empty. A record that fails to
        // read shows the same red message.
        if (saveSlots[currentSlot][9] == -1 || !loadRecord(currentSlot == 0 ? "ws_l1" : "ws_l2")) {
            HudRenderer.showMessage("没有存档", 16711680);
            return;
        }
        titlePage = 0;
        // readState has restored sceneCode, stage, the tables and GameData, so the loader rebuilds
        // the saved scene.
        enterScene((byte) 7);
    }

    private static void newGame() {
        // All three 256-entry story tables are cleared together; bonus is left as it is.
        for (int i = 0; i < 256; i++) {
            flags[i] = switches[i] = keyItems[i] = false;
        }
        stage = 0;
        sceneCode = 0;
        statA = statB = 0L;
        encounters = true;
        // drawFlags[0] is left as it is; the other entries start at 0.
        for (int i = 1; i < HudRenderer.drawFlags.length; i++) {
            HudRenderer.drawFlags[i] = 0;
        }
        // Treasures, cultivation, party, bag, gold and the spawn point (120, 160) start over.
        GameData.reset();
        enterScene((byte) 7);
    }

    private static void drawTitle(Graphics g) {
        HudRenderer.fillScreen(g, 0);
        if (titlePage == 1) {
            drawLines(g, pageLines, scroll, 18, 20);
        } else if (titlePage == 2) {
            for (int i = 0; i < 2; i++) {
                // A saved slot shows its scene code and an empty one a dash.
                drawRow(g, "存档" + (i + 1) + (saveSlots[i][9] == -1 ? "  -" : "  " + saveSlots[i][0]), 120 + i * 40, i == currentSlot);
            }
        } else {
            for (int i = 0; i < TITLE_ROWS.length; i++) {
                drawRow(g, TITLE_ROWS[i], 100 + i * 36, i == titleRow);
            }
        }
        if (titlePage != 0) HudRenderer.drawFooterLabels(g, "确定", "返回", 15526577);
        HudRenderer.paintMessage(g);
    }

    private static void drawRow(Graphics g, String label, int y, boolean selected) {
        HudRenderer.drawButton(g, 60, y, 120, 26, selected ? 1 : 0);
        HudRenderer.drawText(g, label, 120, y + 6, Graphics.HCENTER | Graphics.TOP, 15526577);
        // The arrow inset cycles 4, 3, 2, 1 as frameCounter runs 0..15, one step every four
        // frames.
        if (selected) HudRenderer.drawArrows(g, 60, y + 8, 120, 4 - (frameCounter >> 2 & 3), false);
    }

    private static void drawLines(Graphics g, String[] lines, int from, int x, int y) {
        // Stops at the end of the lines or at y 310, whichever comes first.
        for (int i = from; i < lines.length && y < 310; i++, y += Layout.lineHeight) {
            HudRenderer.drawText(g, lines[i], x, y, Graphics.TOP | Graphics.LEFT, 15526577);
        }
    }

    // ==================== loading (7), battle (8, 14, -2) ====================

    private static void updateLoad() {
        // A battle request skips scene loading: the battle starts on the first loader frame, and
        // the current scene stays as it was for the return.
        if (triggered || eventBattle) {
            startBattle();
            return;
        }
        // The first frame only paints the loading tip.
        if (loadTimer++ < 1) return;
        loadScene();
    }

    private static void drawLoading(Graphics g) {
        if (triggered || eventBattle) return;
        HudRenderer.fillScreen(g, 0);
        drawLines(g, Layout.wrapText("$" + Layout.getTip(tipIndex), 200), 0, 20, 260);
    }

    private static void loadScene() {
        // The old scene is released and the camera and script are reset before Assets reads the
        // new scene's files.
        Assets.releaseScene();
        Camera.resetCamera();
        Script.stopAll();
        Script.hideEmote();
        Assets.loadHeader();
        Assets.rebuildEntities();
        Assets.loadMap();
        Assets.loadScript();
        GameData.resetParty(true);
        Script.placeCursor();
        Script.unlockChapterSlots();
        // Boxes and the snapshot left over from the previous scene are closed, so the first
        // frame's keys reach the script or field.
        boxOpen = noticeOpen = textPending = useSnapshot = false;
        climbing = true;
        // Holds recorded against the old scene's entity indices would point at new entities, so
        // they are cleared.
        clearSlotHolds();
        Camera.followTarget(GameData.leader());
        Camera.dirty = true;
        // partyLevel follows the leading member's level after every load and every battle.
        partyLevel = GameData.getLevel(GameData.partyMembers[0]);
        pendingMode = -100;
        Script.seekEntry(false);
        Assets.stopIfPlaying();
        // Every scene starts track 2.
        Assets.startMusic((byte) 2);
        changeState(pendingMode == -100 ? 10 : pendingMode);
    }

    private static void startBattle() {
        if (battleScreen == null) battleScreen = new BattleScreen();
        // Event battles count as boss battles; random ones (triggered) do not.
        bossBattle = eventBattle;
        // inBattle also marks the merged party of script ops 25/26; it is restored after the battle.
        merged = inBattle;
        inBattle = true;
        noticeOpen = false;
        battleScreen.start();
        changeState(8);
    }

    /** An event battle goes back to its script, which already stands after the battle op. */
    private static void endBattle() {
        // Read before the flags are cleared. Event battles resume in cutscene state 9 so their
        // script continues; random battles return to field play in state 10.
        boolean event = eventBattle;
        battleScreen.release();
        triggered = eventBattle = bossBattle = false;
        inBattle = merged;
        noticeOpen = false;
        Camera.dirty = true;
        partyLevel = GameData.getLevel(GameData.partyMembers[0]);
        changeState(event ? 9 : 10);
    }

    public static void showGameOver() {
        changeState(13);
    }

    public static void drawOverlay(Graphics g) {
        drawBox(g);
        HudRenderer.paintMessage(g);
        HudRenderer.paintDialog(g);
    }

    public static boolean canAdvance() {
        return !HudRenderer.messageVisible && !HudRenderer.dialogVisible;
    }

    public static void drawRewardDialog(Graphics g) {
        drawNotice(g);
    }

    // ---- rewards: each applies its reward to GameData and shows it in the notice box

    public static void showExpGain(int hero, int exp) {
        GameData.addExp(hero, exp);
        notice(1, hero, exp);
    }

    public static void showLevelUp(int hero, int level) {
        notice(2, hero, level);
    }

    public static void showSkillLearned(int hero, int skill) {
        notice(3, hero, skill);
    }

    public static void showGoldGain(int gold) {
        GameData.addGold(gold);
        notice(4, 0, gold);
    }

    public static void showBonusGain(int points) {
        GameData.addCultivation(points);
        notice(5, 0, points);
    }

    /** Boss ids 12.. hand over treasure 0..3 at level 1; called at the gold and bonus steps. */
    public static void showBossReward(int treasure) {
        // Only the first win hands a treasure over; a level already above 0 is kept and
        // treasureIndex is not changed.
        if (MenuScreen.upgradeLevels[treasure] == 0) {
            MenuScreen.upgradeLevels[treasure] = 1;
            GameData.treasureIndex = treasure;
        }
    }

    /** Boss drops are added here. */
    public static void giveItem(int id, int count, boolean appraised) {
        GameData.addItem(id, count, appraised);
        notice(6, id, count);
    }

    /** Monster drops were already added by the battle; this only shows them. */
    public static void giveEquipment(int cat, int idx, int count) {
        notice(6, cat * 100 + idx, count);
    }

    // ==================== map play (9, 10) ====================

    private static void updateMap() {
        // The encounter badge counts down here, and drawMap shows it while the timer is above 0.
        if (toggleTimer > 0) toggleTimer--;
        // Keys are ignored while a HUD message or dialog is up, but the script and its blocking
        // actions still run every frame.
        if (canAdvance()) updateKeys();
        Script.run();
        tickScript();
        // The field moves only in state 10; in cutscene state 9 the script alone drives the scene.
        if (currentState == 10) updateField(GameData.leader());
    }

    /** Open boxes take the keys first, then a waiting script, then the field. */
    private static void updateKeys() {
        if (boxOpen) {
            updateBox();
        } else if (noticeOpen) {
            // A reward notice closes on confirm, and that press is consumed.
            if (isKeyPressed(196640)) noticeOpen = false;
        } else if (textPending) {
            // Text from showLines advances the script once its box has closed.
            textPending = false;
            Script.advance();
        } else if (isKeyPressed(196640) && Script.waitsForKey()) {
            Script.advance();
        } else if (currentState == 10) {
            handleFieldKeys(GameData.leader());
        }
    }

    /** Each blocking script action advances the script itself when it ends. */
    private static void tickScript() {
        Script.updatePan();
        Script.updateMove();
        Script.updateGroupMove();
        Script.updatePartyMove();
        Script.updateShake();
        Script.updateQuake();
        Script.updateWait();
        Script.updateEffect();
        Script.updateAnimWait();
        Script.updateMarker();
        Script.updateSpriteAnim();
        Script.updateBubbles();
        Script.updateEmote();
        Script.updateVanish();
    }

    private static void handleFieldKeys(Entity leader) {
        // Left soft key opens menu page 0, right soft key page 5, and * opens page 3 for saving
        // except on the scrolling stage.
        if (isKeyPressed(131072)) {
            MenuScreen.enter(0);
        } else if (isKeyPressed(262144)) {
            MenuScreen.enter(5);
        } else if (isKeyPressed(1024)) {
            if (!scrollingStage) MenuScreen.enter(3);
            else HudRenderer.showMessage("不能存档", 3085102);
        } else if (isKeyPressed(1)) {
            // Digit 0 shows the current stage's description again, texts[2 * stage + 1].
            openBox(Layout.wrapText("$" + Script.texts[(stage << 1) + 1], 212), -1, false, false);
        } else if (isKeyPressed(512)) {
            // Digit 9 toggles random encounters and shows the badge for 30 frames, about 1.5 s.
            encounters = !encounters;
            toggleTimer = 30;
        } else if (isKeyPressed(65568)) {
            // Fire or 5 acts on whatever the leader currently holds.
            interact();
        } else {
            // Walking happens only in frames where no command key was pressed.
            walk(leader);
        }
    }

    private static void walk(Entity leader) {
        // The held direction is chosen in priority up, down, left, right (0..3), with digits 2, 8,
        // 4 and 6 counting as arrows.
        int dir = isKeyHeld(16388) ? 0 : isKeyHeld(33024) ? 1 : isKeyHeld(4112) ? 2 : isKeyHeld(8256) ? 3 : -1;
        if (dir < 0) return;
        GameData.setAnimation((byte) dir, true);
        // When tryMove returns false, the leader is moved the 4 px step directly along the held
        // axis.
        if (!CollisionResolver.tryMove(leader, 4)) {
            if (dir < 2) leader.moveY(dir == 0 ? -4 : 4);
            else leader.moveX(dir == 2 ? -4 : 4);
        }
        // On the scrolling stage the party cannot walk above the view's top edge.
        if (scrollingStage && leader.getHitTop() < Camera.getCameraY()) leader.moveY(Camera.getCameraY() - leader.getHitTop());
        // Holds are rebuilt after the step, so interaction and area entry use the new position.
        recordHolds(leader);
        enterArea();
        // walkFrames counts only frames with a held direction. Past 40, each such frame starts a
        // battle when randomInRange(0, 39) returns 0, and the count restarts then.
        if (encounters && currentState == 10 && ++walkFrames > 40 && RandomUtil.randomInRange(0, 39) == 0) {
            walkFrames = 0;
            // A random battle's level is the leading member's level.
            BattleScreen.areaLevel = GameData.getLevel(GameData.partyMembers[0]);
            triggered = true;
            changeState(7);
        }
    }

    /** Entities move, contact battles and area triggers are checked, and the camera follows. */
    private static void updateField(Entity leader) {
        // Indices 0-3 are the party. Every other entity waits, heads home or swings depending on
        // returning, activity and contactState.
        for (int i = 4; i < Assets.objectCount; i++) {
            Entity e = Assets.entities[i];
            if (e.returning && !e.isActive()) e.updateWait();
            else if (e.returning && e.contactState == 1) e.moveTowardHome();
            else if (e.contactState == 0 && e.isActive()) e.updateSwing();
        }
        CollisionResolver.resolveRemaining(leader);
        CollisionResolver.resolveOthers(leader);
        if (scrollingStage && climbing) {
            Camera.followTargetScroll(leader, 1);
            // Once the leader leaves the scrolling view, the climb ends.
            if (!leader.isOnScreen()) endClimb();
        } else {
            Camera.followTarget(leader);
        }
    }

    /** The view left the party: the try ends as on a hazard tile (CollisionResolver's slide*). */
    private static void endClimb() {
        climbing = false;
        // The first 100 item rows are restored from defaultItems, each copied at its own length.
        for (int i = 0; i < 100; i++) {
            System.arraycopy(GameData.defaultItems[i], 0, GameData.items[i], 0, GameData.items[i].length);
        }
        Script.triggerArea((byte) 100);
    }

    /** Walking into an area (flag 64) runs its script [14, slot] once. */
    private static void enterArea() {
        for (int i = 4; i < Assets.objectCount; i++) {
            // Only the first area in index order fires per step. Its hold is cleared and its
            // switch set before its script starts.
            if (slotHold[i] == 64 && currentState == 10) {
                slotHold[i] = -1;
                setSwitchOn(Assets.entities[i].areaId);
                Script.triggerArea(Assets.entities[i].areaId);
                return;
            }
        }
    }

    /** What the party can talk to, open or enter is recorded for where it stands after the step. */
    private static void recordHolds(Entity leader) {
        clearSlotHolds();
        for (int i = 4; i < Assets.objectCount; i++) {
            int flag = CollisionResolver.getCollisionFlag(leader, Assets.entities[i]);
            // Each entity keeps its own flag, or -1 when the leader touches nothing of it.
            if (flag != -1) slotHold[i] = flag;
        }
    }

    private static void clearSlotHolds() {
        for (int i = 0; i < slotHold.length; i++) {
            slotHold[i] = -1;
        }
    }

    /** Records what the actor can do with entity `index`: 8 talk, 32 open, 64 enter an area. */
    public static void setSlotHold(int index, int flag) {
        slotHold[index] = flag;
    }

    private static void interact() {
        for (int i = 4; i < Assets.objectCount; i++) {
            // The first entity in index order with a talk or open hold wins; talking uses that
            // entity's hit code as the talk id.
            if (slotHold[i] == 8) {
                talkNpcId = Assets.entities[i].getHitCode();
                Script.startTalkScript();
                return;
            }
            if (slotHold[i] == 32) {
                open(Assets.entities[i]);
                return;
            }
        }
    }

    /** A chest opens once: its switch is set, it shows opened, and its script grants the contents. */
    private static void open(Entity e) {
        // The target id is both the chest's switch and its script's talk id, so target 40 runs the
        // script entry for talk id 40.
        int id = e.getTargetId();
        if (isTargetActive(id)) return;
        setSwitchOn(id);
        // Kind 6 switches to animation 2, and other kinds are hidden.
        if (e.kind == 6) e.resetAnim((byte) 2);
        else e.setActive(false);
        talkNpcId = id;
        Script.startTalkScript();
    }

    private static void drawMap(Graphics g) {
        if (useSnapshot) {
            g.drawImage(snapshotImage, 0, 0, Graphics.TOP | Graphics.LEFT);
        } else {
            // The visible entity order is refreshed every frame before the camera draws.
            Assets.entityIndex = RandomUtil.sortVisible(Assets.entityIndex);
            Camera.render(g, Camera.getCameraX(), Camera.getCameraY());
            HudRenderer.paintScene(g);
            if (Script.cursorShown) Script.cursor.draw(g);
        }
        Effects.paintFlash(g);
        HudRenderer.paintAnimation(g);
        if (toggleTimer > 0) {
            HudRenderer.drawBevelBox(g, 180, 4, 56, 24, 2);
            HudRenderer.drawText(g, encounters ? "遇敌开" : "遇敌关", 208, 9, Graphics.HCENTER | Graphics.TOP, 15526577);
        }
        drawBox(g);
        if (noticeOpen) drawNotice(g);
        HudRenderer.paintMessage(g);
        HudRenderer.paintDialog(g);
    }

    public static void resetView() {
        Camera.followTarget(GameData.leader());
    }

    public static void redrawHud() {
        Camera.dirty = true;
    }

    // ==================== chapter select (18), cards (15, 19) ====================

    private static void updateChapter() {
        // Left or 4 and right or 6 move the slot cursor within 0..slotCount - 1.
        if (isKeyPressed(4112) && Script.selectedIndex > 0) Script.selectedIndex--;
        if (isKeyPressed(8256) && Script.selectedIndex < Script.slotCount - 1) Script.selectedIndex++;
        if (isKeyPressed(196640) && Script.slotCount > 0) {
            // The cursor index is looked up in frameIndices to get the chapter that slot shows.
            Script.selectChapter(HudRenderer.frameIndices[Script.selectedIndex]);
        } else if (isKeyPressed(262144)) {
            // The right soft key leaves the select for field play, ending the script's wait for a
            // choice and releasing the select.
            Script.awaitingChoice = false;
            Script.releaseChapterSelect();
            changeState(10);
        }
    }

    /** Shows Script.texts[cardTextId] until confirm, or for cardSeconds seconds when cardSeconds > 0. */
    private static void updateTitleCard() {
        // The text is wrapped on the first frame only. cardTimer counts frames, so with
        // cardSeconds 3 the card closes on the call that raises it to 61.
        if (cardTimer++ == 0) pageLines = Layout.wrapText("$" + Script.texts[cardTextId], 200);
        updateCard(cardSeconds > 0 && cardTimer > cardSeconds * 20);
    }

    private static void updateCard(boolean timeUp) {
        if (isKeyPressed(196640) || timeUp) {
            // Closing resets the timer for the next card and resumes the script in field state 10.
            cardTimer = 0;
            Script.advance();
            changeState(10);
        }
    }

    private static void drawCard(Graphics g, String[] lines, String word) {
        HudRenderer.fillScreen(g, 0);
        if (lines != null) drawLines(g, lines, 0, 20, 40);
        if (word != null) HudRenderer.drawText(g, word, 120, 150, Graphics.HCENTER | Graphics.TOP, 16711680);
    }

    // ==================== script callbacks ====================

    public static void showText(String text, int speaker, int style) {
        // Style 1 makes a yes/no question. showText puts the box at the top and showTextAlt at the
        // bottom.
        openBox(Layout.wrapText("$" + text, 212), speaker, style == 1, true);
    }

    public static void showTextAlt(String text, int speaker, int style) {
        openBox(Layout.wrapText("$" + text, 212), speaker, style == 1, false);
    }

    /** The script is not paused for text here, so closing the box advances it. */
    public static void showLines(String[] lines) {
        openBox(lines, -1, false, false);
        textPending = true;
    }

    /** A new quest stage; the box shows the stage's first text. */
    public static void setStage(int n) {
        stage = n;
        openBox(Layout.wrapText("$" + Script.texts[n << 1], 212), -1, false, false);
    }

    public static void addGold(int n) {
        showGoldGain(n);
    }

    public static void subGold(int n) {
        // Spending shows as a negative gold notice.
        showGoldGain(-n);
    }

    public static void grantItem(int cat, int idx, int count, boolean appraised) {
        // Items are addressed as cat * 100 + idx, so category 3 index 1 is 301; drawNotice splits
        // the id the same way.
        giveItem(cat * 100 + idx, count, appraised);
    }

    /** Exp for party member -(who+1). */
    public static void grantReward(byte who, int amount) {
        // who -1 means member 0, and -2 means member 1.
        showExpGain(-who - 1, amount);
    }

    /** Key items (op 24), tested by op 99. */
    public static void addKeyItem(int id) {
        // Ids are masked to 0..255, so -1 maps to 255.
        keyItems[id & 255] = true;
    }

    public static void removeKeyItem(int id) {
        keyItems[id & 255] = false;
    }

    public static boolean hasKeyItem(int n) {
        return keyItems[n & 255];
    }

    public static boolean checkFlag(int n) {
        return flags[n & 255];
    }

    public static void setFlagOn(int n) {
        flags[n & 255] = true;
    }

    public static void setFlagOff(int n) {
        flags[n & 255] = false;
    }

    /**
     * A switch turned on hides the entities whose hit code it is and drops what the party could do with them, as
     * the scene build does (Entity.update, loadScene).
     */
    public static void setSwitchOn(int n) {
        switches[n & 255] = true;
        // Every non-party entity with that hit code is hidden, not only the first one found.
        for (int i = 4; i < Assets.objectCount; i++) {
            if (Assets.entities[i].getHitCode() == n) {
                Assets.entities[i].setActive(false);
                slotHold[i] = -1;
            }
        }
    }

    public static void setSwitchOff(int n) {
        switches[n & 255] = false;
    }

    public static boolean isEventDone(int n) {
        return switches[n & 255];
    }

    /** An entity whose event switch is on is hidden. */
    public static boolean isSwitchOn(byte n) {
        return switches[n & 255];
    }

    /** A chest or object whose switch is on shows as opened. */
    public static boolean isTargetActive(int n) {
        return switches[n & 255];
    }

    /** A slot is open while its switch is off; -1, the slot of an entity that has none (Entity), never is. */
    public static boolean isSlotOpen(int slot) {
        return slot >= 0 && !switches[slot & 255];
    }

    /* Purchase hooks. They stand in for a payment service this game has no part of, and answer unpaid:
       no bonus flag is bought (flag 1: the 5000-gold battle command and the event-defeat revive; flag 4:
       five times the event exp; only a test's own call sets one), nothing is affordable, nothing charged. */
    public static boolean hasFlag(int n) {
        return bonus[n];
    }

    public static boolean canAfford(int n) {
        return false;
    }

    public static void applyCost(int cost, boolean b) {
    }

    public static void onPurchaseDone() {
    }

    // ==================== text box and notice box ====================

    private static void openBox(String[] lines, int speaker, boolean question, boolean top) {
        boxLines = lines;
        // Each box starts at its first page with yes (0) preselected, and clears input so the
        // press that opened it cannot also page it.
        boxTop = 0;
        boxSpeaker = speaker;
        boxQuestion = question;
        boxAtTop = top;
        branchIndex = 0;
        boxOpen = true;
        clearInput();
    }

    /** Confirm pages through the text and closes the box after the last page. */
    private static void updateBox() {
        // On a question, left or right (or 4 and 6) flips between yes (0) and no (1).
        if (boxQuestion && isKeyPressed(4112 | 8256)) branchIndex ^= 1;
        if (isKeyPressed(196640)) {
            boxTop += 4;
            if (boxTop >= boxLines.length) boxOpen = false;
        }
    }

    private static void drawBox(Graphics g) {
        if (!boxOpen) return;
        // The 96 px box sits at y 4 or y 220, ending at 316 on the 320 px screen.
        int y = boxAtTop ? 4 : 220;
        HudRenderer.drawBevelBox(g, 4, y, 232, 96, 2);
        if (boxSpeaker >= 0) {
            // The speaker name sits at y + 6; text rows start at y + 22, 17 px apart.
            HudRenderer.drawText(g, Script.names[boxSpeaker], 14, y + 6, Graphics.TOP | Graphics.LEFT, 16776969);
        }
        for (int i = 0; i < 4 && boxTop + i < boxLines.length; i++) {
            HudRenderer.drawText(g, boxLines[boxTop + i], 14, y + 22 + i * 17, Graphics.TOP | Graphics.LEFT, 15526577);
        }
        if (boxQuestion) {
            HudRenderer.drawImageDirect(g, Assets.imageY, 0, 150, y + 86, Graphics.BOTTOM | Graphics.LEFT);
            HudRenderer.drawImageDirect(g, Assets.imageN, 0, 200, y + 86, Graphics.BOTTOM | Graphics.LEFT);
            // A translucent white rect marks the chosen answer, at x 142 over yes or 192 over no.
            HudRenderer.drawTintedRect(g, branchIndex == 0 ? 142 : 192, y + 66, 36, 24, 16777215, 96);
        }
    }

    private static void notice(int kind, int subject, int value) {
        // Only one notice exists at a time; a new one replaces the previous kind and values.
        noticeKind = kind;
        noticeSubject = subject;
        noticeValue = value;
        noticeOpen = true;
    }

    /** Hero name, item name and labels are glyph codes; numbers use the digit strip. */
    private static void drawNotice(Graphics g) {
        HudRenderer.drawBevelBox(g, 30, 136, 180, 48, 2);
        int x = 44;
        // Kinds 1-3 lead with the hero name at 12 px per glyph plus 8, so a two-glyph name moves x
        // from 44 to 76.
        if (noticeKind <= 3) {
            HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.heroNameIds[noticeSubject]], x, 160, 15526577, Graphics.LEFT | Graphics.VCENTER);
            x += 12 * Assets.zkShorts[GameData.heroNameIds[noticeSubject]].length + 8;
        }
        switch (noticeKind) {
            case 1:
                HudRenderer.drawText(g, "经验", x, 153, Graphics.TOP | Graphics.LEFT, 15526577);
                MenuScreen.drawStyledText(g, noticeValue, x + 30, 153, 1);
                break;
            case 2:
            case 5:
                // Entry 19 (Lv in the generated glyph table) precedes a level; entry 88 (Points)
                // precedes bonus points.
                short[] label = Assets.zkShorts[noticeKind == 2 ? 19 : 88];
                HudRenderer.drawGlyphs(g, label, x, 160, 15526577, Graphics.LEFT | Graphics.VCENTER);
                MenuScreen.drawStyledText(g, noticeValue, x + 12 * label.length + 4, 153, noticeKind == 2 ? 0 : 1);
                break;
            case 3:
                HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.skillNameIds[noticeValue]], x, 160, 16776969, Graphics.LEFT | Graphics.VCENTER);
                break;
            case 4:
                HudRenderer.drawImageDirect(g, Assets.imageMon, 0, x, 152, 0);
                // Negative gold (spending) draws in style 0 and gains in style 1.
                MenuScreen.drawStyledText(g, noticeValue, x + 30, 153, noticeValue < 0 ? 0 : 1);
                break;
            case 6:
                // subject is cat * 100 + idx, so 301 reads itemNames[3][1].
                short[] name = GameData.itemNames[noticeSubject / 100][noticeSubject % 100];
                HudRenderer.drawGlyphs(g, name, x, 160, 16776969, Graphics.LEFT | Graphics.VCENTER);
                HudRenderer.drawText(g, "×", x + 12 * name.length + 4, 153, Graphics.TOP | Graphics.LEFT, 15526577);
                MenuScreen.drawStyledText(g, noticeValue, x + 12 * name.length + 14, 153, 0);
                break;
        }
    }

    // ==================== saves ====================

    /** Records the party position; saveRecord fills the slot summary ([0] scene, [9] != -1 saved) once written. */
    public static void prepareSave() {
        Entity leader = GameData.leader();
        // The leader's position and facing become the spawn that GameData writes with the save.
        GameData.spawnX = leader.posX;
        GameData.spawnY = leader.posY;
        GameData.spawnDir = leader.animIndex;
    }

    public static boolean saveRecord(String name) {
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            writeState(out);
            out.close();
            byte[] data = bytes.toByteArray();
            RecordStore rs = RecordStore.openRecordStore(name, true);
            // Each store holds one record, id 1: it is added on the first save and overwritten
            // after that.
            if (rs.getNumRecords() == 0) rs.addRecord(data, 0, data.length);
            else rs.setRecord(1, data, 0, data.length);
            rs.closeRecordStore();
            // The summary goes to saveSlots[currentSlot] whichever name was passed, and only after
            // the store closed without an exception.
            saveSlots[currentSlot][0] = sceneCode;
            saveSlots[currentSlot][9] = 1;
            hasSave = true;
            return true;
        } catch (Exception e) {
            // Any exception returns false before the summary is touched.
            return false;
        }
    }

    public static boolean loadRecord(String name) {
        try {
            readState(openRecord(name));
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    /** Fills the slot summary at start-up; [9] = -1 when the record store holds no save. */
    private static void readSlot(int slot, String name) {
        // The slot is marked empty first, so it stays -1 when openRecord or the read throws.
        saveSlots[slot][9] = -1;
        try {
            // sceneCode is the first byte writeState writes.
            saveSlots[slot][0] = openRecord(name).readByte();
            saveSlots[slot][9] = 1;
            hasSave = true;
        } catch (Exception e) {
        }
    }

    private static DataInputStream openRecord(String name) throws Exception {
        // false means a missing store throws instead of being created. The stream reads record 1's
        // bytes after the store is closed.
        RecordStore rs = RecordStore.openRecordStore(name, false);
        byte[] data = rs.getRecord(1);
        rs.closeRecordStore();
        return new DataInputStream(new ByteArrayInputStream(data));
    }

    private static void writeState(DataOutputStream out) throws IOException {
        // This field order is the record format. readState reads the same fields in the same order
        // and types, with GameData last.
        out.writeByte(sceneCode);
        out.writeInt(stage);
        out.writeBoolean(encounters);
        out.writeByte(Assets.volumeStep);
        out.writeLong(statA);
        out.writeLong(statB);
        for (int i = 0; i < 256; i++) {
            // One byte per id: bit 1 is the flag, bit 2 the switch and bit 4 the key item.
            out.writeByte((flags[i] ? 1 : 0) | (switches[i] ? 2 : 0) | (keyItems[i] ? 4 : 0));
        }
        for (int i = 0; i < 4; i++) {
            out.writeInt(MenuScreen.upgradeLevels[i]);
        }
        for (int i = 0; i < 3; i++) {
            out.writeInt(MenuScreen.equipSlots[i][0]);
            out.writeInt(MenuScreen.equipSlots[i][1]);
            out.writeInt(MenuScreen.cultivationLevels[i]);
        }
        // drawFlags is written at its current length, and readState reads that many back.
        for (int i = 0; i < HudRenderer.drawFlags.length; i++) {
            out.writeInt(HudRenderer.drawFlags[i]);
        }
        GameData.save(out);
    }

    private static void readState(DataInputStream in) throws IOException {
        sceneCode = in.readByte();
        stage = in.readInt();
        encounters = in.readBoolean();
        Assets.volumeStep = in.readByte();
        statA = in.readLong();
        statB = in.readLong();
        for (int i = 0; i < 256; i++) {
            // readByte sign-extends, but only the low three bits are tested.
            int bits = in.readByte();
            flags[i] = (bits & 1) != 0;
            switches[i] = (bits & 2) != 0;
            keyItems[i] = (bits & 4) != 0;
        }
        for (int i = 0; i < 4; i++) {
            MenuScreen.upgradeLevels[i] = in.readInt();
        }
        for (int i = 0; i < 3; i++) {
            MenuScreen.equipSlots[i][0] = in.readInt();
            MenuScreen.equipSlots[i][1] = in.readInt();
            MenuScreen.cultivationLevels[i] = in.readInt();
        }
        for (int i = 0; i < HudRenderer.drawFlags.length; i++) {
            HudRenderer.drawFlags[i] = in.readInt();
        }
        GameData.load(in);
    }
}
