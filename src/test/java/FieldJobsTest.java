/*
 * Drives the game through GameDriver to check field play, reading and writing game fields by
 * reflection. Each test starts a new game; quietGame also turns random encounters off so that
 * walking gives the same result every run. A test places the leader with walk, holds keys for a
 * set number of frames, then checks positions, the camera, the current state or the screen buffer.
 * State 10 is map play, 8 a battle, 9 the cutscene before play and 18 chapter select. Tests that
 * patch shared tables (tile ids, the random source) put them back afterwards, because the loaded
 * game stays in place for later tests.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

/** Field: walking, exits, chapter select, encounters, quest, scene 9. */
public class FieldJobsTest {

    static int[] lead() throws Exception { return GameDriver.pos(GameDriver.leader()); }

    /**
     * Reads one pixel through Image.getRGB and drops the alpha byte, so colours compare on RGB
     * alone.
     */
    static int pixel(Image img, int x, int y) {
        int[] px = new int[1];
        img.getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** The leader's head (its hit box top) below the view's top edge, in px. */
    static int belowTop() throws Exception {
        Object a = GameDriver.leader();
        return lead()[1] + GameDriver.num(GameDriver.member(a, "topOffset")) - GameDriver.getInt("Camera", "cameraY");
    }

    @Test
    public void walkKeysMoveLeaderCameraFollowsAndSpritesSortByDepth() throws Exception {
        GameDriver.quietGame();
        // Starts at (120,164) facing down with the numeric key '8' held. Here dir 1 is down;
        // across these tests 0 is up, 2 left and 3 right.
        GameDriver.walk(120, 164, 1, '8', 250);
        int[] p = lead();
        assertTrue("'8' walks down", p[1] > 168 && p[0] == 120);
        // The camera tracks the leader: with posY 200, cameraY is 40.
        assertEquals("camera keeps the leader at screen y 160", p[1] - 160, GameDriver.getInt("Camera", "cameraY"));
        GameDriver.hold(GameDriver.LEFT, 300);
        assertTrue("left arrow walks left", lead()[0] < 120);
        GameDriver.walk(40, 40, 0, GameDriver.UP, 500);
        // The expected y is the wall's bottom edge at 16, plus 7, plus a 1 px gap, which gives 24.
        // The tile-wall test below uses the same 7 + 1 (160 gives 168).
        assertEquals("the border wall stops the leader clear of it", 16 + 7 + 1, lead()[1]);
        // entityIndex is the draw order. Each visible entity's posY must not be less than the one
        // drawn before it; hidden entities are skipped.
        int[] order = (int[]) GameDriver.get("Assets", "entityIndex");
        int last = Integer.MIN_VALUE;
        for (int i : order) {
            Object e = GameDriver.entity(i);
            if (!(Boolean) GameDriver.member(e, "visible")) continue;
            int y = GameDriver.pos(e)[1];
            assertTrue("visible sprites drawn top to bottom", y >= last);
            last = y;
        }
    }

    @Test
    public void ledgeTileBlocksOnlyWalkingDownIntoIt() throws Exception {
        GameDriver.quietGame();
        GameDriver.walk(248, 170, 1, GameDriver.DOWN, 500);
        // 192 - 2 - 1 = 189, the same 2 + 1 px margin as the block test below, so the leader halts
        // before entering the ledge row from above.
        assertEquals("stopped above the ledge row (y 192)", 192 - 2 - 1, lead()[1]);
        // Starting below the ledge, walking up must get past y 185, through the same row that
        // blocked the way down.
        GameDriver.walk(248, 220, 0, GameDriver.UP, 800);
        assertTrue("walking up crosses it", lead()[1] < 185);
    }

    @Test
    public void solidBlockStopsActorClearAndNudgesAside() throws Exception {
        GameDriver.quietGame();
        GameDriver.walk(62, 240, 1, GameDriver.DOWN, 350);
        int[] p = lead();
        // 264 - 2 - 1 = 261.
        assertEquals("1 px clear of the block's body (top 264)", 264 - 2 - 1, p[1]);
        // Starting at x 62, near the block's corner, the blocked walk down turns into a slide
        // toward smaller x.
        assertTrue("slid sideways round the corner", p[0] < 62);
    }

    @Test
    public void underTwoWallTilesTheLeaderStopsWithoutASidewaysNudge() throws Exception {
        GameDriver.quietGame();
        byte[] tiles = (byte[]) GameDriver.get("Camera", "tileIds");
        // tileIds holds 20 tiles per row, each 16 px wide, so index c + 180 is row 9 (y 144..159).
        // Setting 0 makes a wall tile; -1 clears it again at the end.
        for (int c = 12; c <= 14; c++) tiles[c + 9 * 20] = 0;  // a wall in row 9, columns 12..14 (x 192..239)
        // At x 224 the hit box spans columns 13 and 14, both walls, so there is no open side to
        // slide toward. It stops at 160 + 7 + 1 = 168.
        GameDriver.walk(224, 184, 0, GameDriver.UP, 600);
        assertArrayEquals("its head 1 px below the wall (y 160), across columns 13 and 14", new int[] {224, 168}, lead());
        for (int c = 12; c <= 14; c++) tiles[c + 9 * 20] = -1;
    }

    @Test
    public void aReturningEntityComesHomeAtTheStartOfItsHomeAnimation() throws Exception {
        GameDriver.start();
        // Builds a bare Entity through its first constructor, outside any scene, passing nulls and
        // minimal byte arrays.
        Object e = GameDriver.loader.loadClass("Entity").getConstructors()[0].newInstance(null, null, null, new byte[][] {{0}, {0, 0, 0}});
        // returning (flag 4), home (50, 60) on animation 0, a one-entry sequence
        e.getClass().getMethod("update", short[].class, byte[].class).invoke(e, new short[] {50, 60}, new byte[] {0, 4, 0, 0, 0, 0, 1, 1, 0, 10, 0});
        // resetAnim(1) and frame 5 leave the entity stopped partway through another animation, so
        // updateWait has to bring it back home.
        e.getClass().getMethod("resetAnim", byte.class).invoke(e, (byte) 1);
        GameDriver.setMember(e, "frame", (byte) 5);
        GameDriver.setMember(e, "stopped", true);
        // Calls updateWait up to 400 times and ends early once stopped clears. The asserts then
        // check that animation 0 restarted at frame 0.
        for (int i = 0; i < 400 && (Boolean) GameDriver.member(e, "stopped"); i++) e.getClass().getMethod("updateWait").invoke(e);
        assertEquals("back on", 0, GameDriver.num(GameDriver.member(e, "animIndex")));
        assertEquals("at its first frame", 0, GameDriver.num(GameDriver.member(e, "frame")));
    }

    @Test
    public void roamingMonsterWandersAndTouchStartsBattleAtItsLevel() throws Exception {
        GameDriver.quietGame();
        Object m = GameDriver.entity(8);
        assertTrue("the monster (entity 8) returns home", (Boolean) GameDriver.member(m, "returning"));
        int x0 = GameDriver.pos(m)[0];
        // Twelve frames give the patrol time to change x.
        GameDriver.frames(12);
        assertNotEquals("the monster patrols", x0, GameDriver.pos(m)[0]);
        int[] mp = GameDriver.pos(m);
        // Places the leader 30 px above the monster, facing down, so the held DOWN walks into it.
        GameDriver.walk(mp[0], mp[1] - 30, 1, GameDriver.DOWN, 600);
        assertTrue("touch -> battle", GameDriver.waitState(3000, 8));
        assertEquals(2, GameDriver.getInt("BattleScreen", "areaLevel"));
    }

    @Test
    public void randomEncountersWhileWalkingAndKey9TogglesThem() throws Exception {
        GameDriver.newGame();
        // every roll hits: a random battle comes on the 41st walking frame with encounters on
        GameDriver.set("RandomUtil", "rng", new java.util.Random() {
            public int nextInt() { return 0; }
        });
        try {
            GameDriver.press('9');
            assertEquals("9 turns encounters off", 0, GameDriver.getInt("Game", "encounters"));
            // With encounters off, four 600 ms walks right from (60,176) must stay in map play.
            for (int i = 0; i < 4; i++) GameDriver.walk(60, 176, 3, GameDriver.RIGHT, 600);
            assertEquals("no battle while off", 10, GameDriver.state());
            GameDriver.press('9');
            assertEquals("9 turns them on", 1, GameDriver.getInt("Game", "encounters"));
            // With encounters on, the walk repeats up to six times and stops as soon as the state
            // leaves 10.
            for (int i = 0; i < 6 && GameDriver.state() == 10; i++) GameDriver.walk(60, 176, 3, GameDriver.RIGHT, 600);
            assertTrue("a random battle starts", GameDriver.waitState(2000, 8));
        } finally {
            // Puts back an ordinary Random so later tests get normal rolls.
            GameDriver.set("RandomUtil", "rng", new java.util.Random());
        }
    }

    @Test
    public void exitBelowStageRunsOtherBranchThenLeadsToNextScene() throws Exception {
        GameDriver.quietGame();
        // Walking into the west exit at (24,72) while stage is still 0 opens a box instead of
        // changing scene.
        GameDriver.walk(24, 72, 2, GameDriver.LEFT, 100);
        assertEquals("still scene 0", 0, GameDriver.getInt("Game", "sceneCode"));
        assertEquals("the 'see the elder first' text shows", 1, GameDriver.getInt("Game", "boxOpen"));
        GameDriver.closeBoxes();
        // toScene1 sets stage 1 and tries the same exit again, which now leads to scene 1.
        GameDriver.toScene1(1);
        int[] p = lead();
        assertTrue("party at the exit's spawn", p[0] >= 30 && p[0] <= 56 && p[1] == 60);
    }

    @Test
    public void chapterSelectShowsUnlockedSlotsAndTravels() throws Exception {
        GameDriver.quietGame();
        GameDriver.toScene1(2);
        Object flags = GameDriver.get("HudRenderer", "drawFlags");
        // Setting drawFlags[1] to 1 unlocks chapter slot 1 next to slot 0.
        Array.setInt(flags, 1, 1);
        // In scene 1, walking right at (264,120) opens chapter select.
        GameDriver.walk(264, 120, 3, GameDriver.RIGHT, 300);
        assertEquals(18, GameDriver.state());
        assertArrayEquals("unlocked slots 0 and 1", new int[] {0, 1}, (int[]) GameDriver.get("HudRenderer", "frameIndices"));
        // Takes one pixel of the cursor image in imageD, then waits until the same colour appears
        // in the back buffer at (36,228), beside slot 0.
        int cursor = pixel((Image) GameDriver.get("Assets", "imageD"), 9, 8);
        assertTrue("the cursor shows beside slot 0", GameDriver.until(3000, () -> pixel((Image) GameDriver.get("Game", "bufferImage"), 36, 228) == cursor));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals(1, GameDriver.getInt("Script", "selectedIndex"));
        GameDriver.press(GameDriver.LEFT);
        assertEquals(0, GameDriver.getInt("Script", "selectedIndex"));
        GameDriver.press(GameDriver.SOFT2);
        assertEquals("back returns to the map", 10, GameDriver.state());
        GameDriver.walk(264, 120, 3, GameDriver.RIGHT, 300);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // RIGHT then FIRE travels to slot 1. The state may pass through cutscene 9 before map
        // play, so either 9 or 10 is accepted.
        assertTrue(GameDriver.waitState(3000, 9, 10));
        assertEquals("chapterTable[1] scene", 8, GameDriver.getInt("Game", "sceneCode"));
        assertArrayEquals("at its spawn", new int[] {227, 427}, lead());
    }

    @Test
    public void questTextOnKey0AndMenuTab3FollowsStage() throws Exception {
        GameDriver.quietGame();
        // Only the first four characters of each quest text are compared, because the box wraps
        // its lines.
        String[] texts = (String[]) GameDriver.get("Script", "texts");
        GameDriver.press('0');
        String[] box = (String[]) GameDriver.get("Game", "boxLines");
        assertTrue("stage 0 quest", String.join(" ", box).contains(texts[1].substring(0, 4)));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.set("Game", "stage", 1);
        GameDriver.press('0');
        box = (String[]) GameDriver.get("Game", "boxLines");
        assertTrue("stage 1 quest", String.join(" ", box).contains(texts[3].substring(0, 4)));
        GameDriver.press(GameDriver.FIRE);
        // SOFT1 opens the menu and three RIGHTs reach tab 3, which shows the quest for the current
        // stage, here 1.
        GameDriver.press(GameDriver.SOFT1);
        for (int i = 0; i < 3; i++) GameDriver.press(GameDriver.RIGHT);
        String[] tab = (String[]) GameDriver.get("MenuScreen", "wrappedLines");
        assertTrue("menu tab 3", String.join(" ", tab).contains(texts[3].substring(0, 4)));
    }

    @Test
    public void scene9ScrollsUpAndAHazardRowRestartsIt() throws Exception {
        GameDriver.quietGame();
        // Scene 16's exit 23 is at the same (24,72) spot as scene 0's west exit.
        GameDriver.loadScene(16);
        GameDriver.walk(24, 72, 2, GameDriver.LEFT, 100);
        assertTrue("scene 16's exit 23", GameDriver.waitState(3000, 9));
        assertEquals(9, GameDriver.getInt("Game", "sceneCode"));
        assertEquals("scrolling stage", 1, GameDriver.getInt("Game", "scrollingStage"));
        assertArrayEquals("bonus sprite", new int[] {210, 2019}, GameDriver.pos(GameDriver.get("Assets", "bonusEntity")));
        // Presses FIRE until map play resumes after the cutscene.
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 3000, 10));
        assertArrayEquals("party on the start marker", new int[] {120, 1990}, lead());
        int cy = GameDriver.getInt("Camera", "cameraY");
        // cameraY falls with no input given; this scroll is what drives the stage.
        assertTrue("the view scrolls up", GameDriver.until(2000, () -> GameDriver.getInt("Camera", "cameraY") < cy));
        // Holding UP for 5.5 s (110 frames of 50 ms) climbs into the hazard row, which ends the
        // try: play returns to cutscene 9 with climbing cleared.
        GameDriver.hold(GameDriver.UP, 5500);
        assertTrue("hazard row -> restart cutscene", GameDriver.waitState(2000, 9));
        assertEquals(0, GameDriver.getInt("Game", "climbing"));
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 5000, 10));
        assertArrayEquals("back on the start marker", new int[] {120, 1990}, lead());
        // With the party standing still, the view scrolls on until the party falls below it, which
        // also ends the try within 15 s.
        assertTrue("left below the view, the try ends too", GameDriver.waitState(15000, 9));
        assertEquals(0, GameDriver.getInt("Game", "climbing"));
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 5000, 10));
        GameDriver.place(88, 1990, 0);
        DisplayAccess d = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // Presses UP directly rather than through hold, so the key can be released once the head
        // is within 8 px of the view top. It stays down 8 more frames to push against the edge.
        d.keyPressed(GameDriver.UP);
        boolean top = GameDriver.until(10000, () -> belowTop() < 8);
        GameDriver.frames(8);
        d.keyReleased(GameDriver.UP);
        GameDriver.frames(1);
        assertTrue("the party climbs to the view's top edge", top);
        // belowTop still at 0 or more after that push shows the top edge keeps the party in view.
        assertTrue("and no further", belowTop() >= 0);
        // Fires exit 24 by calling Script.triggerExit while the frame loop is paused.
        GameDriver.whilePaused(() -> GameDriver.call("Script", "triggerExit", (byte) 24));
        assertTrue(GameDriver.waitState(5000, 10));
        assertEquals("the top exit leads back to scene 16", 16, GameDriver.getInt("Game", "sceneCode"));
        // Walking left for 200 ms from the scene 16 arrival point reaches exit 23 again.
        GameDriver.hold(GameDriver.LEFT, 200);
        assertTrue("beside its exit 23", GameDriver.waitState(3000, 9));
    }
}
