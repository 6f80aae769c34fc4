/*
 * Drives the running game through GameDriver, which reads and writes fields and calls methods by
 * class and member name, to check scripts end to end: NPC talk with a yes/no branch, chest grants,
 * area-triggered cutscenes with camera, weather and flash effects, single opcodes fed straight to
 * the interpreter, and a HUD countdown. Each test starts from GameDriver.quietGame. Most then walk
 * the leader and press keys so the game's own loop runs the script. The rest use runOps to load a
 * hand-built op list while the frame loop is paused. Assertions read game state numbers, with 9
 * while a cutscene runs and 10 once map play has control again.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

/** Scripts: talk, chests and grants, cutscenes, weather and flash, countdown. */
public class ScriptJobsTest {

    /**
     * Reads element i of a static boolean array such as Game.flags; Array.getBoolean throws if the
     * field is not a boolean array.
     */
    static boolean on(String cls, String array, int i) throws Exception { return Array.getBoolean(GameDriver.get(cls, array), i); }

    /**
     * Joins the box lines with spaces so one contains call can search every line of the box at
     * once.
     */
    static String box() throws Exception { return String.join(" ", (String[]) GameDriver.get("Game", "boxLines")); }

    /**
     * Returns the first four characters of script string i as a search key for box(); a string
     * shorter than four characters makes substring throw StringIndexOutOfBoundsException.
     */
    static String text(int i) throws Exception {
        return ((String[]) GameDriver.get("Script", "strings"))[i].substring(0, 4);
    }

    /** The op the script stands on. */
    static int op() throws Exception {
        // A negative pc marks a stopped script (the header test below expects -1 there), so -1 is
        // returned instead of indexing ops; byte 0 of each op row is the opcode.
        int pc = GameDriver.getInt("Script", "pc");
        return pc < 0 ? -1 : ((byte[][]) GameDriver.get("Script", "ops"))[pc][0];
    }

    /** Runs ops as the scene's script from op 0, with the frame loop paused. */
    static void runOps(byte[][] ops) throws Exception {
        // The paused frame loop cannot step the script between these writes, so Script.run starts
        // at op 0 with ops, opCount, pc and running all set; the lambda hands back run's result.
        GameDriver.whilePaused(() -> {
            GameDriver.set("Script", "ops", ops);
            GameDriver.set("Script", "opCount", ops.length);
            GameDriver.set("Script", "pc", 0);
            GameDriver.set("Script", "running", true);
            return GameDriver.call("Script", "run");
        });
    }

    @Test
    public void talkShowsTextAndTheYesNoChoiceSetsFlagGoldAndStage() throws Exception {
        GameDriver.quietGame();
        assertNotNull("yes/no images", GameDriver.get("Assets", "imageY"));
        assertNotNull(GameDriver.get("Assets", "imageN"));
        // Talking at (120, 96) reaches the NPC with id 20, whose script opens with a question.
        GameDriver.talk(120, 96);
        assertEquals("talking to the elder", 20, GameDriver.getInt("Game", "talkNpcId"));
        assertEquals("a question", 1, GameDriver.getInt("Game", "boxQuestion"));
        assertTrue(box().contains(text(1)));
        GameDriver.press(GameDriver.RIGHT);
        assertEquals("right picks no", 1, GameDriver.getInt("Game", "branchIndex"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("no -> come back", box().contains(text(2)));
        GameDriver.closeBoxes();
        assertEquals("op 4 returns control", 10, GameDriver.state());
        // The no branch leaves flag 1 clear, so talking again asks the same question.
        assertFalse(on("Game", "flags", 1));
        // The first FIRE starts the talk again and the second confirms the default choice, which
        // the asserts after it show is yes.
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("yes: flag 1 (op 28)", on("Game", "flags", 1));
        // Gold starts at 500 here, so 600 shows the 100 the yes branch grants.
        assertEquals("and 100 gold", 600, GameDriver.gold());
        GameDriver.closeBoxes();
        assertEquals("and stage 1 (op 7)", 1, GameDriver.getInt("Game", "stage"));
        // With flag 1 set, the script branches to a third text instead of asking again.
        GameDriver.press(GameDriver.FIRE);
        assertTrue("flag set -> the other text (op 30)", box().contains(text(3)));
        GameDriver.closeBoxes();
        assertEquals(10, GameDriver.state());
    }

    @Test
    public void theStepThatReachesTheElderLetsConfirmTalk() throws Exception {
        GameDriver.quietGame();
        GameDriver.set("Game", "talkNpcId", -1);
        // The leader stands at (120, 128) facing 0, 32 pixels below the elder at (120, 96), and
        // the talk target is cleared so an earlier id cannot pass the check.
        GameDriver.place(120, 128, 0);
        boolean reach = false;
        for (int i = 0; i < 10 && !reach; i++) {
            GameDriver.hold(GameDriver.UP, 50);
            // Collision flag 8 between the leader and entity 4, the elder, counts as contact; the
            // loop stops at the first step that reaches it.
            reach = (Integer) GameDriver.call("CollisionResolver", "getCollisionFlag", GameDriver.leader(), GameDriver.entity(4)) == 8;
            GameDriver.press(GameDriver.FIRE);
            // Every FIRE must start the talk exactly on the steps where the flag is 8, so both a
            // talk before contact and a missed talk fail.
            assertEquals("confirm talks just when the taps up have reached the elder", reach, GameDriver.getInt("Game", "talkNpcId") == 20);
        }
        // Ten 50 ms holds of UP must be enough to close the 32-pixel gap.
        assertTrue(reach);
        GameDriver.closeBoxes();
    }

    @Test
    public void chestGrantsItemAndGoldOnceAndStaysOpened() throws Exception {
        GameDriver.quietGame();
        GameDriver.talk(200, 96);
        // The starting count of item 300 is 3, so 5 means two were granted.
        assertEquals("two of item 300", 5, GameDriver.count(300));
        GameDriver.press(GameDriver.FIRE);
        // From a 500 start, a random grant of 50 to 80 gives 550 to 580.
        assertTrue("50..80 gold", GameDriver.gold() >= 550 && GameDriver.gold() <= 580);
        GameDriver.closeBoxes();
        int g = GameDriver.gold();
        GameDriver.press(GameDriver.FIRE);
        assertEquals("an opened chest gives nothing", g, GameDriver.gold());
        // Leaving to scene 1 and walking back through its left edge loads scene 0 again, so the
        // opened state must survive a reload.
        GameDriver.toScene1(1);
        GameDriver.walk(24, 72, 2, GameDriver.LEFT, 100);
        assertTrue(GameDriver.waitState(3000, 10));
        assertEquals(0, GameDriver.getInt("Game", "sceneCode"));
        Object chest = GameDriver.entity(5);
        // Entity 5 must still be the chest with target 40 before its animation is checked;
        // animation 2 is its opened look.
        assertEquals(40, ((Number) GameDriver.member(chest, "targetId")).intValue());
        assertEquals("still opened after reloading the scene", 2, ((Number) GameDriver.member(chest, "animIndex")).intValue());
    }

    @Test
    public void fullStackRefusesTheItemWithTheLimitMessage() throws Exception {
        GameDriver.quietGame();
        // Adding 96 to the starting 3 fills the stack to the 99 limit.
        GameDriver.call("GameData", "addItem", 300, 96, true);
        assertEquals(99, GameDriver.count(300));
        GameDriver.talk(200, 96);
        // The item step shows the limit message and adds nothing, yet the script still moves on to
        // its gold step.
        assertEquals("the 99 limit message", 1, GameDriver.getInt("HudRenderer", "messageVisible"));
        assertEquals(99, GameDriver.count(300));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("then the gold", GameDriver.gold() > 500);
    }

    @Test
    public void areaCutscenePansQuakesFiltersSnowsFlashesAndMovesActors() throws Exception {
        GameDriver.quietGame();
        GameDriver.walk(216, 226, 1, GameDriver.DOWN, 300);
        assertEquals("area 41 -> cutscene", 9, GameDriver.state());
        // Each effect is visible only during part of the cutscene, so the loop samples every 30 ms
        // and ORs what it has seen instead of checking at one moment.
        boolean pan = false, snow = false, quake = false, grey = false, white = false, moved = false, whiteOverGrey = false;
        for (int i = 0; i < 400 && GameDriver.state() == 9; i++) {
            pan |= GameDriver.getInt("Camera", "cameraX") < 60;
            snow |= GameDriver.getInt("Effects", "style") == 1;
            quake |= GameDriver.getInt("Script", "shakeEnabled") == 1;
            grey |= GameDriver.getInt("Game", "useSnapshot") == 1;
            white |= GameDriver.getInt("Effects", "flashMode") == 1;
            // True only when the white flash is still running (timer 9) while the grey snapshot
            // filter is already on, which shows the filter started before the flash ended.
            whiteOverGrey |= white && GameDriver.getInt("Game", "useSnapshot") == 1 && GameDriver.getInt("Effects", "timer") == 9;
            moved |= GameDriver.pos(GameDriver.entity(4))[0] == 100;
            // Text boxes in the cutscene wait for FIRE; without this press the loop would stall
            // until all 400 samples ran out.
            if (GameDriver.getInt("Game", "boxOpen") == 1) GameDriver.press(GameDriver.FIRE);
            Thread.sleep(30);
        }
        assertEquals("control returns (op 0 mode 0)", 10, GameDriver.state());
        assertTrue("pan, snow, quake, grey, white, moved: " + pan + snow + quake + grey + white + moved,
                pan && snow && quake && grey && white && moved);
        assertTrue("the white flash runs out over the filter that follows it", whiteOverGrey);
        // The effect fields keep their last values after the cutscene: flash mode 2 from the final
        // flash, and weather style -1.
        assertEquals("the last flash is red", 2, GameDriver.getInt("Effects", "flashMode"));
        assertEquals("weather off", -1, GameDriver.getInt("Effects", "style"));
        assertArrayEquals("the elder walked back", new int[] {120, 96}, GameDriver.pos(GameDriver.entity(4)));
        // Switch 41, matching area 41, is set so walking there again does not replay the cutscene.
        assertTrue("runs once", on("Game", "switches", 41));
    }

    @Test
    public void op29ShowsConsecutiveLinesFromOneRandomBase() throws Exception {
        GameDriver.quietGame();
        int[] n = {0};
        // nextInt counts up 0, 1, 2 and so on, so the random base op 29 draws is fixed and the
        // expected strings are known.
        GameDriver.set("RandomUtil", "rng", new java.util.Random() {
            public int nextInt() { return n[0]++; }
        });
        try {
            runOps(new byte[][] {{29, 2, 0, 3}, {4}});
        } finally {
            // A fresh Random goes back in even when runOps throws, so later tests do not draw from
            // the counter.
            GameDriver.set("RandomUtil", "rng", new java.util.Random());
        }
        String[] s = (String[]) GameDriver.get("Script", "strings");
        // Op 29 shows two lines, strings b and b + 1; with this generator b is 0.
        assertArrayEquals("strings b and b + 1", new String[] {s[0], s[1]}, (String[]) GameDriver.get("Game", "boxLines"));
        GameDriver.closeBoxes();
    }

    @Test
    public void op58WithANegativeAnimationKeepsTheActorsOwn() throws Exception {
        GameDriver.quietGame();
        Object trainer = GameDriver.entity(10);
        int anim = GameDriver.num(GameDriver.member(trainer, "animIndex"));
        // Op 58 with a last byte of -1 must not overwrite entity 10's animation index; the
        // trailing op 4 gives a point to wait for.
        runOps(new byte[][] {{58, 1, 2, 22, -1}, {4}});
        assertEquals(anim, GameDriver.num(GameDriver.member(trainer, "animIndex")));
        // Op 58 holds the script while it plays, so op() only reaches 4 once it has finished.
        assertTrue("the script goes on once it has played", GameDriver.until(3000, () -> op() == 4));
    }

    @Test
    public void aCutsceneHeaderForAnotherStageWithNoLaterHeaderStopsTheScript() throws Exception {
        GameDriver.quietGame();
        // A lone op 0 header for stage 99 leaves no later header to jump to.
        runOps(new byte[][] {{0, 1, 99}});
        assertEquals("no entry found", -1, GameDriver.getInt("Script", "pc"));
        assertEquals("so the script stops", 0, GameDriver.getInt("Script", "running"));
    }

    @Test
    public void snowOrFlakesWithNoParticlesPaintNothing() throws Exception {
        GameDriver.quietGame();
        // Painting into the game's own back buffer gives the effects a real Graphics to draw on.
        Graphics g = ((Image) GameDriver.get("Game", "bufferImage")).getGraphics();
        GameDriver.whilePaused(() -> {
            for (int type = 0; type < 2; type++) {
                // Effect types 0 and 1 are each set up with 0 as the second argument and painted
                // once; the test passes if neither call throws.
                GameDriver.call("Effects", "init", type, 0, 1);
                GameDriver.call("Effects", "paint", g);
            }
            // The final init call with -1 is the lambda's return value for whilePaused.
            return GameDriver.call("Effects", "init", 0, 0, -1);
        });
    }

    @Test
    public void drillCutsceneRunsPartyAndActorOpsAndWaitsForConfirm() throws Exception {
        GameDriver.quietGame();
        // Hero 0's experience before the cutscene, so op 19's grant can be checked as a
        // difference.
        int exp = Array.getInt(GameDriver.get("GameData", "heroExp"), 0);
        GameDriver.walk(40, 92, 1, GameDriver.DOWN, 300);
        assertEquals("area 42 -> cutscene", 9, GameDriver.state());
        boolean merged = false, four = false, led3 = false, overlay = false, trainer = false, token = false, waited = false;
        boolean jumped = false, walking = false;
        // As in the area cutscene, each event is sampled every 30 ms and ORed; the loop ends once
        // control returns (state 10) or after 400 samples.
        for (int i = 0; i < 400 && GameDriver.state() != 10; i++) {
            merged |= GameDriver.getInt("Game", "inBattle") == 1;
            four |= GameDriver.getInt("GameData", "partyLastIndex") == 3;
            led3 |= Array.getInt(GameDriver.get("GameData", "partyMembers"), 0) == 3;
            overlay |= GameDriver.getInt("HudRenderer", "overlayMode") == 1;
            Object t = GameDriver.entity(10);  // null while op 65 reloads the scene
            trainer |= t != null && GameDriver.pos(t)[0] == 100;
            token |= on("Game", "keyItems", 5);
            // The leader's x reaching 104, member 3's own spot, would mean the leader was moved
            // there instead of member 3 leaving from it.
            jumped |= GameDriver.pos(GameDriver.leader())[0] == 104;
            // While op 12 walks the merged party, the leader must show an animation other than 1,
            // the facing it ends on.
            walking |= op() == 12 && GameDriver.num(GameDriver.member(GameDriver.leader(), "animIndex")) != 1;
            assertFalse("op 99 skips the no-token text", GameDriver.getInt("Game", "boxOpen") == 1 && box().contains(text(22)));
            // Boxes and notices are dismissed at once; at op 39 the script first gets 6 frames to
            // show that it waits for a key, and then FIRE releases it.
            if (GameDriver.getInt("Game", "boxOpen") == 1 || GameDriver.getInt("Game", "noticeOpen") == 1) {
                GameDriver.press(GameDriver.FIRE);
            } else if (op() == 39 && GameDriver.state() == 9) {
                GameDriver.frames(6);
                waited |= op() == 39 && GameDriver.state() == 9;
                GameDriver.press(GameDriver.FIRE);
            }
            Thread.sleep(30);
        }
        assertTrue("merged, four, led3, overlay, trainer, token, waited: " + merged + four + led3 + overlay + trainer + token + waited,
                merged && four && led3 && overlay && trainer && token && waited);
        assertFalse("member 3 leaves from its own place (104, 72); the leader stays", jumped);
        assertTrue("the merged party walks (op 12) on its walking animation, not on the facing it ends on", walking);
        assertEquals("op 19: 100 exp", exp + 100, Array.getInt(GameDriver.get("GameData", "heroExp"), 0));
        assertFalse("token taken back (op 24)", on("Game", "keyItems", 5));
        assertEquals("party back to three", 2, GameDriver.getInt("GameData", "partyLastIndex"));
        // Op 65 reloads the scene, which puts the leader at (120, 160).
        assertArrayEquals("op 65 reloaded the scene", new int[] {120, 160}, GameDriver.pos(GameDriver.leader()));
    }

    @Test
    public void countdownShowsDigitsAndAtZeroRunsTheSpecialEvent() throws Exception {
        GameDriver.quietGame();
        // Scene 1 holds the NPC at (120, 200) whose talk starts the countdown.
        GameDriver.toScene1(1);
        GameDriver.talk(120, 200);
        GameDriver.closeBoxes();
        // Op 54 starts a HUD countdown from 5.
        assertEquals("op 54 counts", 1, GameDriver.getInt("HudRenderer", "animating"));
        assertEquals(5, GameDriver.getInt("HudRenderer", "animStart"));
        int g = GameDriver.gold();
        // The countdown reaching zero must start the [54, 2] event as a cutscene within 7 s.
        assertTrue("at zero the [54,2] event runs", GameDriver.waitState(7000, 9));
        // FIRE is pressed until map play returns, which passes the event's boxes.
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 4000, 10));
        assertEquals("its prize", g + 30, GameDriver.gold());
    }
}
