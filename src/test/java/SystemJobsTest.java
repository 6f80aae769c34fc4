/*
 * Checks the title screen and system menu end to end by pressing keys in the running MIDlet,
 * through GameDriver and MicroEmulator's DisplayAccess, and then reading game fields and the MIDP
 * record stores that saves are written to. Helpers bring the game to a known point. title()
 * returns to the title the player's way from whatever state an earlier test left.
 * titleWithoutSaves() also deletes both save stores and marks both slots empty. systemMenu() opens
 * the menu from map play and picks a row. The last two tests set static fields directly and call
 * Assets.startMusic with proxy Player and VolumeControl objects.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Title and system (the system menu is in MenuJobsTest): new game, continue, save, volume, help, about, title, quit. */
public class SystemJobsTest {

    /**
     * Same value as Canvas.KEY_STAR, the key code of the star key.
     */
    static final int STAR = 42;

    /** Back to the title the player's way: on through any box to map play, then system menu action 0; an open title page is left. */
    static void title() throws Exception {
        GameDriver.start();
        // Waits up to 10 s for the game to reach one of the listed states before any key is sent.
        GameDriver.waitState(10000, 1, 8, 9, 10, 11, 13);
        // Each round waits 200 ms for the title (1) or map play (10). Otherwise it presses SOFT2
        // in state 11 with no message showing, to back out of the menu, and FIRE in every other
        // case to move boxes and cutscenes on. It stops after 100 rounds.
        for (int k = 0; k < 100 && !GameDriver.waitState(200, 1, 10); k++) GameDriver.press(GameDriver.state() == 11 && GameDriver.getInt("HudRenderer", "messageVisible") == 0 ? GameDriver.SOFT2 : GameDriver.FIRE);
        // Map play reaches the title through system menu row 0.
        if (GameDriver.state() == 10) systemMenu(0);
        assertTrue(GameDriver.waitState(2000, 1));
        // A help or about page is closed so the title list is showing.
        if (GameDriver.getInt("Game", "titlePage") != 0) GameDriver.press(GameDriver.SOFT2);
        // Row 0 is selected, so DOWN counts in the tests start from the first title entry.
        GameDriver.set("Game", "titleRow", 0);
    }

    /** Title with no save in either slot. */
    static void titleWithoutSaves() throws Exception {
        title();
        // deleteRecordStore throws when the store does not exist; that is ignored, so a missing
        // save counts as already gone.
        for (String n : new String[] {"ws_l1", "ws_l2"}) try { RecordStore.deleteRecordStore(n); } catch (Exception e) { }
        ((int[]) Array.get(GameDriver.get("Game", "saveSlots"), 0))[9] = -1;
        ((int[]) Array.get(GameDriver.get("Game", "saveSlots"), 1))[9] = -1;
        // The -1 written at element 9 of each slot array marks it empty, as the failed-write test
        // reads it; the current slot goes back to 0.
        GameDriver.set("Game", "currentSlot", 0);
    }

    /** From map play: opens the system menu (right soft key) and picks row `row` of {0,1,5,6,7,8}. */
    static void systemMenu(int row) throws Exception {
        GameDriver.press(GameDriver.SOFT2);
        // The right soft key from map play must give state 11 in menu mode 5, or the picking below
        // would hit the wrong screen.
        assertEquals(11, GameDriver.state());
        assertEquals(5, GameDriver.getInt("MenuScreen", "mode"));
        // Rows are reached by DOWN presses from the top, so the cursor is taken to start on row 0.
        for (int k = 0; k < row; k++) GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
    }

    static boolean stored(String name) {
        String[] all = RecordStore.listRecordStores();
        // listRecordStores returns null when the MIDlet has no stores at all, which counts as not
        // stored.
        return all != null && java.util.Arrays.asList(all).contains(name);
    }

    @Test
    public void newGameStartsFromDefaultsWithLoadingTip() throws Exception {
        GameDriver.newGame();
        // Gold, an upgrade level and flag 1 are changed first so the later asserts show that a new
        // game resets them.
        GameDriver.call("GameData", "addGold", 777);
        GameDriver.put(GameDriver.get("MenuScreen", "upgradeLevels"), 3, 2);
        GameDriver.call("Game", "setFlagOn", 1);
        titleWithoutSaves();
        // Pressing and releasing FIRE in two steps lets the loading state 7 be seen while the key
        // is still down.
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.FIRE);
        assertTrue("loading", GameDriver.waitState(2000, 7));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.FIRE);
        Thread.sleep(40);
        // Copies the 240 x 320 back buffer. With alpha masked off, rows 0 to 255 (indices below
        // 240 * 256) must be all black, and the rows from 256 down must hold some non-black
        // pixels, the tip line.
        int[] px = new int[240 * 320];
        ((Image) GameDriver.get("Game", "bufferImage")).getRGB(px, 0, 240, 0, 0, 240, 320);
        int above = 0, tip = 0;
        for (int k = 0; k < px.length; k++) if ((px[k] & 0xFFFFFF) != 0) if (k < 240 * 256) above++; else tip++;
        assertTrue("loading screen with its tip line", above == 0 && tip > 0);
        // Further FIRE presses get past loading into map play.
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 30000, 10));
        assertEquals(0, GameDriver.getInt("Game", "sceneCode"));
        assertEquals(500, GameDriver.call("GameData", "getGold"));
        for (int k = 0; k < 4; k++) assertEquals(0, GameDriver.at(GameDriver.get("MenuScreen", "upgradeLevels"), k));
        assertFalse((Boolean) GameDriver.call("Game", "checkFlag", 1));
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        // Each value the save should keep is moved off its default: gold, item 301, experience,
        // cultivation, an upgrade level, flag 1, the stage, the party order and the leader's
        // place.
        GameDriver.call("GameData", "addGold", 123);
        GameDriver.call("GameData", "addItem", 301, 4, true);
        GameDriver.call("GameData", "addExp", 1, 70);
        GameDriver.call("GameData", "addCultivation", 9);
        GameDriver.put(GameDriver.get("MenuScreen", "upgradeLevels"), 2, 1);
        GameDriver.call("Game", "setFlagOn", 1);
        GameDriver.set("Game", "stage", 1);
        GameDriver.put(GameDriver.get("GameData", "partyMembers"), 1, 0);
        GameDriver.put(GameDriver.get("GameData", "partyMembers"), 0, 1);
        GameDriver.place(100, 176, 2);
        systemMenu(2);
        // The save box first offers the empty slot (label 35); FIRE writes it (37) and ws_l1
        // appears, FIRE closes back to the list, and reopening shows the slot as used (36).
        assertEquals("empty slot", 35, GameDriver.getInt("MenuScreen", "actionLabelId"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(37, GameDriver.getInt("MenuScreen", "actionLabelId"));
        assertTrue(stored("ws_l1"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("MenuScreen", "subState"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("used slot", 36, GameDriver.getInt("MenuScreen", "actionLabelId"));
        int gold = (Integer) GameDriver.call("GameData", "getGold");
        int items = (Integer) GameDriver.call("GameData", "getItemCount", 301);
        int level = ((Number) GameDriver.call("GameData", "getLevel", 1)).intValue();
        int cult = (Integer) GameDriver.call("GameData", "cultivation");
        title();
        // A new game is started in between, so the values in memory are reset and only the store
        // can bring them back.
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 30000, 10));
        title();
        // Title row 1 is continue; the first FIRE opens it and the second loads slot 0.
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(10000, 10));
        assertEquals(0, GameDriver.getInt("Game", "sceneCode"));
        assertArrayEquals(new int[] {100, 176}, GameDriver.pos(GameDriver.leader()));
        assertEquals(1, GameDriver.getInt("Game", "stage"));
        assertEquals(1, GameDriver.at(GameDriver.get("GameData", "partyMembers"), 0));
        assertTrue((Boolean) GameDriver.call("Game", "checkFlag", 1));
        assertEquals(gold, GameDriver.call("GameData", "getGold"));
        assertEquals(items, GameDriver.call("GameData", "getItemCount", 301));
        assertEquals(level, ((Number) GameDriver.call("GameData", "getLevel", 1)).intValue());
        // level > 1 proves the experience raised the level, so the equality above is more than 1
        // == 1.
        assertTrue(level > 1);
        assertEquals(cult, GameDriver.call("GameData", "cultivation"));
        assertEquals(2, GameDriver.at(GameDriver.get("MenuScreen", "upgradeLevels"), 1));
    }

    @Test
    public void continueWithoutSaveShowsNoSaveThatClosesItself() throws Exception {
        titleWithoutSaves();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Picking continue with both slots empty shows the no-save message.
        assertTrue(GameDriver.message().endsWith("没有存档"));
        long t = System.currentTimeMillis();
        while (GameDriver.getInt("HudRenderer", "messageVisible") == 1 && System.currentTimeMillis() - t < 5000) Thread.sleep(50);
        assertFalse("closed itself", GameDriver.getInt("HudRenderer", "messageVisible") == 1);
        // More than 1.2 s must pass, so a message that closes on the next frame fails.
        assertTrue("after about 40 frames", System.currentTimeMillis() - t > 1200);
        assertEquals(1, GameDriver.state());
    }

    @Test
    public void aFailedWriteLeavesTheSlotEmpty() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        // The array is held here and put back in finally, so later tests see it unchanged even if
        // an assert fails.
        Object chapters = GameDriver.get("HudRenderer", "drawFlags");
        GameDriver.set("HudRenderer", "drawFlags", null);  // writeState fails on it
        try {
            // STAR opens the save box and FIRE tries the write, which must end on label 38.
            GameDriver.press(STAR);
            GameDriver.press(GameDriver.FIRE);
            assertEquals("save failed", 38, GameDriver.getInt("MenuScreen", "actionLabelId"));
        } finally {
            GameDriver.set("HudRenderer", "drawFlags", chapters);
        }
        // Slot 0 keeps the -1 that titleWithoutSaves wrote, so a failed write does not mark it
        // used.
        assertEquals("Continue lists the slot as empty", -1, ((int[]) Array.get(GameDriver.get("Game", "saveSlots"), 0))[9]);
    }

    @Test
    public void starKeyAndSavePointOpenTheSaveBoxThatClosesToTheMap() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        // STAR opens menu mode 3 on the save box straight from map play.
        GameDriver.press(STAR);
        assertEquals(3, GameDriver.getInt("MenuScreen", "mode"));
        assertEquals(35, GameDriver.getInt("MenuScreen", "actionLabelId"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(stored("ws_l1"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, GameDriver.state());
        // Talking at (48, 208) runs op 32, which opens the same save box.
        GameDriver.talk(48, 208);
        assertTrue("save point (op 32)", GameDriver.pressUntil(GameDriver.FIRE, 5000, 11));
        assertEquals(3, GameDriver.getInt("MenuScreen", "mode"));
        // One FIRE saves and the next closes the box, back to map play within 1 s.
        GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE);
        assertTrue(GameDriver.waitState(1000, 10));
    }

    @Test
    public void cannotSaveOnTheScrollingStage() throws Exception {
        GameDriver.newGame();
        // Scene 9 sets the scrolling-stage flag.
        GameDriver.loadScene(9);
        assertEquals(1, GameDriver.getInt("Game", "scrollingStage"));
        // STAR keeps map play and only shows the refusal message.
        GameDriver.press(STAR);
        assertEquals(10, GameDriver.state());
        assertTrue(GameDriver.message().endsWith("不能存档"));
        // FIRE dismisses the message before the menu is opened.
        GameDriver.press(GameDriver.FIRE);
        systemMenu(2);
        assertTrue(GameDriver.message().endsWith("不能存档"));
        // The save row shows the same refusal and the menu stays on its list.
        assertEquals(0, GameDriver.getInt("MenuScreen", "subState"));
    }

    @Test
    public void volumeStepsUpAndDownAndMusicStopsAtZero() throws Exception {
        GameDriver.newGame();
        // A new game starts on track 0.
        assertEquals(0, GameDriver.getInt("Assets", "currentTrack"));
        systemMenu(3);
        assertEquals(1, GameDriver.getInt("MenuScreen", "subState"));
        // Two RIGHTs raise the step to 2 with a player present; three LEFTs from 2 end at 0 rather
        // than -1, so the step stops at zero, where the player is dropped.
        GameDriver.keys(GameDriver.RIGHT, GameDriver.RIGHT);
        assertEquals(2, GameDriver.getInt("Assets", "volumeStep"));
        assertNotNull(GameDriver.get("Assets", "player"));
        GameDriver.keys(GameDriver.LEFT, GameDriver.LEFT, GameDriver.LEFT);
        assertEquals(0, GameDriver.getInt("Assets", "volumeStep"));
        assertNull(GameDriver.get("Assets", "player"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("MenuScreen", "subState"));
    }

    @Test
    public void titleHelpScrollsWhileHeldAndAboutShowsCredits() throws Exception {
        title();
        GameDriver.keys(GameDriver.DOWN, GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        String[] lines = (String[]) GameDriver.get("Game", "pageLines");
        // The title help page must contain the same help heading the system menu help test looks
        // for.
        assertTrue(String.join("", lines).contains("<\u64cd\u4f5c\u8bf4\u660e>"));
        // Visible rows are floor(289 / lineHeight) + 1; with a line height of 20 that is 309 / 20
        // = 15, and 40 lines would give a last scroll of 25.
        int rows = (289 + GameDriver.getInt("Layout", "lineHeight")) / GameDriver.getInt("Layout", "lineHeight");
        int last = Math.max(0, lines.length - rows);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // DOWN is held through DisplayAccess so it scrolls while down; after scroll reaches last,
        // 8 more held frames check that it goes no further.
        d.keyPressed(GameDriver.DOWN);
        GameDriver.until(10000, () -> GameDriver.getInt("Game", "scroll") == last);
        GameDriver.frames(8);
        d.keyReleased(GameDriver.DOWN);
        assertEquals("held DOWN stops at the last page of text", last, GameDriver.getInt("Game", "scroll"));
        GameDriver.hold(GameDriver.UP, 150);
        // Holding UP must scroll back, unless the text fits on one page and last is 0.
        assertTrue(GameDriver.getInt("Game", "scroll") < last || last == 0);
        // SOFT2 returns to the title list, then DOWN moves from help to the next row, about.
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(String.join("", (String[]) GameDriver.get("Game", "pageLines")).contains("V1.00"));
    }

    @Test
    public void systemMenuHelpScrollsWhileHeld() throws Exception {
        GameDriver.newGame();
        systemMenu(4);
        assertTrue(String.join("", (String[]) GameDriver.get("Game", "helpLines")).contains("<\u64cd\u4f5c\u8bf4\u660e>"));
        // Holding DOWN for 300 ms must scroll the list by at least 3 lines.
        GameDriver.hold(GameDriver.DOWN, 300);
        assertTrue(GameDriver.getInt("MenuScreen", "listScroll") >= 3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, GameDriver.getInt("MenuScreen", "subState"));
    }

    @Test
    public void backToTitleReleasesTheGame() throws Exception {
        GameDriver.newGame();
        systemMenu(0);
        assertTrue(GameDriver.waitState(1000, 1));
        // After the title is reached, the first entity slot and the camera's tile buffer are both
        // null.
        assertNull(Array.get(GameDriver.get("Assets", "entities"), 0));
        assertNull("the map's tile buffer", GameDriver.get("Camera", "bufferImage"));
    }

    @Test
    public void quitAfterItsConfirmAndExitOnTheTitleEndTheMidlet() throws Exception {
        GameDriver.newGame();
        try {
            // Row 5 opens the quit confirm (subState 1), SOFT2 backs out of it, and two FIREs
            // reopen and confirm it.
            systemMenu(5);
            assertEquals(1, GameDriver.getInt("MenuScreen", "subState"));
            GameDriver.press(GameDriver.SOFT2);
            assertEquals("back returns to the list", 0, GameDriver.getInt("MenuScreen", "subState"));
            GameDriver.keys(GameDriver.FIRE, GameDriver.FIRE);
            assertEnded();
            // restart brings the MIDlet back so exit can be tried from the title; UP from row 0
            // then FIRE picks exit there.
            GameDriver.restart();
            title();
            GameDriver.keys(GameDriver.UP, GameDriver.FIRE);
            assertEnded();
        } finally {
            // Restarting in finally leaves a running MIDlet for later tests, even when an assert
            // fails.
            GameDriver.restart();
        }
    }

    static void assertEnded() throws Exception {
        // The MIDlet counts as ended once its canvas reference is null within 3 s and the game's
        // running flag is 0.
        assertTrue(GameDriver.until(3000, () -> GameDriver.get("Midlet", "gameCanvas") == null));
        assertEquals(0, GameDriver.getInt("Game", "running"));
    }

    // ---- rules (no resource is read)

    @Test
    public void musicTrackFollowsTheScene() {
        // With step 0 only the chosen track number is checked.
        Assets.volumeStep = 0;
        // The same argument 2 yields track 0, 2 or 1 depending only on Game.sceneCode, so the
        // scene decides the track.
        byte[][] sceneTrack = {{0, 0}, {7, 2}, {9, 1}};
        for (byte[] st : sceneTrack) {
            Game.sceneCode = st[0];
            Assets.startMusic((byte) 2);
            assertEquals(st[1], Assets.currentTrack);
        }
    }

    @Test
    public void volumeLevelIsStepTimesTwelve() {
        // setLevel's argument lands in level[0], where -1 means it was never called; the
        // VolumeControl proxy answers 0 to int methods and null to the rest.
        final int[] level = {-1};
        final VolumeControl vc = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class},
            (o, m, a) -> { if (m.getName().equals("setLevel")) level[0] = (Integer) a[0]; return m.getReturnType() == int.class ? 0 : null; });
        // The Player proxy hands out the VolumeControl proxy from getControl, answers 400 to int
        // methods and null otherwise.
        Assets.player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
            (o, m, a) -> m.getName().equals("getControl") ? vc : m.getReturnType() == int.class ? 400 : null);
        Assets.volumeStep = 5;
        Assets.startMusic((byte) 0);
        // Step 5 gives 5 * 12 = 60.
        assertEquals(60, level[0]);
    }
}
