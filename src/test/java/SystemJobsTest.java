import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.lang.reflect.Proxy;

import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** Title and system jobs (notes/jobs.md J1-J7, J36): new game, continue, save, volume, help, about, title, quit. */
public class SystemJobsTest {

    static final int STAR = 42;

    static int st() throws Exception { return GameDriver.getInt("Game", "currentState"); }
    static int i(String c, String f) throws Exception { return GameDriver.getInt(c, f); }
    static int at(String c, String f, int... idx) throws Exception {
        Object o = GameDriver.get(c, f);
        for (int k : idx) o = Array.get(o, k);
        return ((Number) o).intValue();
    }
    static void put(String c, String f, int k, int v) throws Exception { Array.setInt(GameDriver.get(c, f), k, v); }
    static boolean msg(String end) throws Exception {
        return i("HudRenderer", "messageVisible") == 1 && ((String) GameDriver.get("HudRenderer", "message")).endsWith(end);
    }
    static void presses(int key, int n) throws Exception { for (int k = 0; k < n; k++) GameDriver.press(key); }

    /** Back to the title the player's way: on through any box to map play, then system menu action 0. */
    static void title() throws Exception {
        GameDriver.start();
        GameDriver.waitState(10000, 1, 8, 9, 10, 11, 13);
        for (int k = 0; k < 100 && !GameDriver.waitState(200, 1, 10); k++) GameDriver.press(st() == 11 && i("HudRenderer", "messageVisible") == 0 ? GameDriver.SOFT2 : GameDriver.FIRE);
        if (st() == 10) systemMenu(0);
        assertTrue(GameDriver.waitState(2000, 1));
        GameDriver.set("Game", "titleRow", 0);
    }

    static void newGame() throws Exception {
        title();
        GameDriver.newGame();
    }

    /** Title with no save in either slot. */
    static void titleWithoutSaves() throws Exception {
        title();
        for (String n : new String[] {"ws_l1", "ws_l2"}) try { RecordStore.deleteRecordStore(n); } catch (Exception e) { }
        ((int[]) Array.get(GameDriver.get("Game", "saveSlots"), 0))[9] = -1;
        ((int[]) Array.get(GameDriver.get("Game", "saveSlots"), 1))[9] = -1;
        GameDriver.set("Game", "currentSlot", 0);
    }

    /** From map play: opens the system menu (right soft key) and picks row `row` of {0,1,5,6,7,8}. */
    static void systemMenu(int row) throws Exception {
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(11, st());
        assertEquals(5, i("MenuScreen", "mode"));
        presses(GameDriver.DOWN, row);
        GameDriver.press(GameDriver.FIRE);
    }

    static boolean stored(String name) {
        String[] all = RecordStore.listRecordStores();
        return all != null && java.util.Arrays.asList(all).contains(name);
    }

    @Test
    public void newGameStartsFromDefaultsWithLoadingTip() throws Exception {
        newGame();
        GameDriver.call("GameData", "addGold", 777);
        put("MenuScreen", "upgradeLevels", 2, 3);
        GameDriver.call("Game", "setFlagOn", 1);
        titleWithoutSaves();
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(GameDriver.FIRE);
        assertTrue("loading", GameDriver.waitState(2000, 7));
        org.microemu.MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(GameDriver.FIRE);
        Thread.sleep(40);
        int[] px = new int[240 * 320];
        ((Image) GameDriver.get("Game", "bufferImage")).getRGB(px, 0, 240, 0, 0, 240, 320);
        int above = 0, tip = 0;
        for (int k = 0; k < px.length; k++) if ((px[k] & 0xFFFFFF) != 0) if (k < 240 * 256) above++; else tip++;
        assertTrue("loading screen with its tip line", above == 0 && tip > 0);
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 30000, 10));
        assertEquals(0, i("Game", "sceneCode"));
        assertEquals(500, GameDriver.call("GameData", "getGold"));
        for (int k = 0; k < 4; k++) assertEquals(0, at("MenuScreen", "upgradeLevels", k));
        assertFalse((Boolean) GameDriver.call("Game", "checkFlag", 1));
    }

    @Test
    public void continueRestoresTheSavedGame() throws Exception {
        newGame();
        GameDriver.call("GameData", "addGold", 123);
        GameDriver.call("GameData", "addItem", 301, 4, true);
        GameDriver.call("GameData", "addExp", 1, 70);
        GameDriver.call("GameData", "addCultivation", 9);
        put("MenuScreen", "upgradeLevels", 1, 2);
        GameDriver.call("Game", "setFlagOn", 1);
        GameDriver.set("Game", "stage", 1);
        put("GameData", "partyMembers", 0, 1);
        put("GameData", "partyMembers", 1, 0);
        GameDriver.place(100, 176, 2);
        systemMenu(2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(37, i("MenuScreen", "actionLabelId"));
        int gold = (Integer) GameDriver.call("GameData", "getGold");
        int items = (Integer) GameDriver.call("GameData", "getItemCount", 301);
        int level = ((Number) GameDriver.call("GameData", "getLevel", 1)).intValue();
        int cult = (Integer) GameDriver.call("GameData", "cultivation");
        title();
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 30000, 10));
        title();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(10000, 10));
        assertEquals(0, i("Game", "sceneCode"));
        assertArrayEquals(new int[] {100, 176}, GameDriver.pos(GameDriver.leader()));
        assertEquals(1, i("Game", "stage"));
        assertEquals(1, at("GameData", "partyMembers", 0));
        assertTrue((Boolean) GameDriver.call("Game", "checkFlag", 1));
        assertEquals(gold, GameDriver.call("GameData", "getGold"));
        assertEquals(items, GameDriver.call("GameData", "getItemCount", 301));
        assertEquals(level, ((Number) GameDriver.call("GameData", "getLevel", 1)).intValue());
        assertTrue(level > 1);
        assertEquals(cult, GameDriver.call("GameData", "cultivation"));
        assertEquals(2, at("MenuScreen", "upgradeLevels", 1));
    }

    @Test
    public void continueWithoutSaveShowsNoSaveThatClosesItself() throws Exception {
        titleWithoutSaves();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(msg("没有存档"));
        long t = System.currentTimeMillis();
        while (i("HudRenderer", "messageVisible") == 1 && System.currentTimeMillis() - t < 5000) Thread.sleep(50);
        assertFalse("closed itself", i("HudRenderer", "messageVisible") == 1);
        assertTrue("after about 40 frames", System.currentTimeMillis() - t > 1200);
        assertEquals(1, st());
    }

    @Test
    public void saveFromSystemMenuTurnsSlotLabelFromEmptyToUsed() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        systemMenu(2);
        assertEquals(35, i("MenuScreen", "actionLabelId"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(37, i("MenuScreen", "actionLabelId"));
        assertTrue(stored("ws_l1"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, i("MenuScreen", "subState"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(36, i("MenuScreen", "actionLabelId"));
    }

    @Test
    public void starKeySavesAndReturnsToTheMap() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        GameDriver.press(STAR);
        assertEquals(11, st());
        assertEquals(3, i("MenuScreen", "mode"));
        assertEquals(35, i("MenuScreen", "actionLabelId"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(37, i("MenuScreen", "actionLabelId"));
        assertTrue(stored("ws_l1"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(10, st());
    }

    @Test
    public void savePointOpensTheSaveBox() throws Exception {
        titleWithoutSaves();
        GameDriver.newGame();
        GameDriver.place(48, 236, 0);
        GameDriver.hold(GameDriver.UP, 300);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 5000, 11));
        assertEquals(3, i("MenuScreen", "mode"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(37, i("MenuScreen", "actionLabelId"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.waitState(1000, 10));
    }

    @Test
    public void cannotSaveOnTheScrollingStage() throws Exception {
        newGame();
        GameDriver.set("Game", "paused", true);
        Thread.sleep(150);
        GameDriver.set("Game", "sceneCode", (byte) 9);
        GameDriver.call("Game", "enterScene", (byte) 7);
        GameDriver.set("Game", "paused", false);
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 10000, 10));
        assertEquals(1, i("Game", "scripted"));
        GameDriver.press(STAR);
        assertEquals(10, st());
        assertTrue(msg("不能存档"));
        GameDriver.press(GameDriver.FIRE);
        systemMenu(2);
        assertTrue(msg("不能存档"));
        assertEquals(0, i("MenuScreen", "subState"));
    }

    @Test
    public void volumeStepsUpAndDownAndMusicStopsAtZero() throws Exception {
        newGame();
        assertEquals(0, i("Assets", "currentTrack"));
        systemMenu(3);
        assertEquals(1, i("MenuScreen", "subState"));
        presses(GameDriver.RIGHT, 2);
        assertEquals(2, i("Assets", "volumeStep"));
        assertNotNull(GameDriver.get("Assets", "player"));
        presses(GameDriver.LEFT, 3);
        assertEquals(0, i("Assets", "volumeStep"));
        assertNull(GameDriver.get("Assets", "player"));
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, i("MenuScreen", "subState"));
    }

    @Test
    public void titleHelpScrollsWhileHeldAndAboutShowsCredits() throws Exception {
        title();
        presses(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        String[] lines = (String[]) GameDriver.get("Game", "pageLines");
        assertTrue(String.join("", lines).contains("<\u64cd\u4f5c\u8bf4\u660e>"));
        GameDriver.hold(GameDriver.DOWN, 400);
        int s = i("Game", "scroll");
        assertTrue(s >= 4);
        Thread.sleep(200);
        assertEquals(s, i("Game", "scroll"));
        GameDriver.hold(GameDriver.UP, 150);
        assertTrue(i("Game", "scroll") < s);
        GameDriver.press(GameDriver.SOFT2);
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(String.join("", (String[]) GameDriver.get("Game", "pageLines")).contains("V1.00"));
    }

    @Test
    public void systemMenuHelpScrollsWhileHeld() throws Exception {
        newGame();
        systemMenu(4);
        assertTrue(String.join("", (String[]) GameDriver.get("Game", "helpLines")).contains("<\u64cd\u4f5c\u8bf4\u660e>"));
        GameDriver.hold(GameDriver.DOWN, 300);
        assertTrue(i("MenuScreen", "listScroll") >= 3);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(0, i("MenuScreen", "subState"));
    }

    @Test
    public void systemMenuOpensFromTheMapAndBackReturns() throws Exception {
        newGame();
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(11, st());
        assertArrayEquals(new int[] {0, 1, 5, 6, 7, 8}, (int[]) GameDriver.get("MenuScreen", "menuActions"));
        GameDriver.press(GameDriver.UP);
        assertEquals(5, i("MenuScreen", "subIndex"));
        presses(GameDriver.DOWN, 2);
        GameDriver.press(GameDriver.FIRE);
        assertEquals(1, i("MenuScreen", "mode"));
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(5, i("MenuScreen", "mode"));
        GameDriver.press(GameDriver.SOFT2);
        assertEquals(10, st());
    }

    @Test
    public void backToTitleReleasesTheGame() throws Exception {
        newGame();
        systemMenu(0);
        assertTrue(GameDriver.waitState(1000, 1));
        assertNull(Array.get(GameDriver.get("Assets", "entities"), 0));
        assertNull(GameDriver.get("Game", "inventory"));
    }

    @Test
    public void quitFromSystemMenuAfterConfirmEndsTheMidlet() throws Exception {
        newGame();
        try {
            systemMenu(5);
            assertEquals(1, i("MenuScreen", "subState"));
            GameDriver.press(GameDriver.SOFT2);
            assertEquals(0, i("MenuScreen", "subState"));
            GameDriver.press(GameDriver.FIRE);
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
            assertNull(GameDriver.get("Midlet", "gameCanvas"));
            assertEquals(0, i("Game", "running"));
        } finally {
            GameDriver.restart();
        }
    }

    @Test
    public void exitOnTheTitleEndsTheMidlet() throws Exception {
        title();
        try {
            GameDriver.press(GameDriver.UP);
            GameDriver.press(GameDriver.FIRE);
            Thread.sleep(300);
            assertNull(GameDriver.get("Midlet", "gameCanvas"));
            assertEquals(0, i("Game", "running"));
        } finally {
            GameDriver.restart();
        }
    }

    // ---- rules (no resource is read)

    @Test
    public void musicTrackFollowsTheScene() {
        Assets.volumeStep = 0;
        byte[][] sceneTrack = {{0, 0}, {1, 0}, {7, 2}, {29, 2}, {9, 1}, {16, 1}};
        for (byte[] st : sceneTrack) {
            Game.sceneCode = st[0];
            Assets.startMusic((byte) 2);
            assertEquals(st[1], Assets.currentTrack);
        }
    }

    @Test
    public void volumeLevelIsStepTimesTwelveAndZeroClosesThePlayer() {
        final int[] level = {-1};
        final boolean[] closed = {false};
        final VolumeControl vc = (VolumeControl) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {VolumeControl.class},
            (o, m, a) -> { if (m.getName().equals("setLevel")) level[0] = (Integer) a[0]; return m.getReturnType() == int.class ? 0 : null; });
        Assets.player = (Player) Proxy.newProxyInstance(getClass().getClassLoader(), new Class[] {Player.class},
            (o, m, a) -> { if (m.getName().equals("close")) closed[0] = true; return m.getName().equals("getControl") ? vc : m.getReturnType() == int.class ? 400 : null; });
        Assets.volumeStep = 5;
        Assets.startMusic((byte) 0);
        assertEquals(60, level[0]);
        Assets.volumeStep = 0;
        Assets.startMusic((byte) 0);
        assertTrue(closed[0]);
        assertNull(Assets.player);
    }
}
