/*
 * Runs the game through GameDriver's reflection helpers and checks battles from encounter to
 * rewards, flight, boss fights and defeat. Each test usually starts a new game and adjusts
 * GameData, installs the shared FixedRandom so rolls are predictable, then forces state 7 so a
 * battle opens (state 8). It then presses keys and polls the battle screen's fields until the
 * expected values appear. The tests share the game's static state and the one rnd instance, so
 * realRolls restores a real Random and clears bonus[1] before each test to keep one test's rolls
 * and bonus from reaching the next.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.Test;

/** Battle: encounter, attack, skills, items, buying, flee, instant win, boss, rewards, defeat. */
public class BattleJobsTest {

    /** Every roll returns lo + v % range: v 0 = lowest roll (misses, crits, statuses, flee), 100 = plain hit. */
    static final class FixedRandom extends Random {
        /**
         * Volatile so that a value set by the test is seen at once by any other thread that rolls.
         */
        volatile int v;
        /**
         * Only the no-argument nextInt is overridden; the other Random methods keep giving
         * ordinary pseudo-random values.
         */
        public int nextInt() { return v; }
    }

    /**
     * One instance for all tests: battle() and the boss test install it and set v, and realRolls
     * swaps it out again before the next test.
     */
    static final FixedRandom rnd = new FixedRandom();

    /**
     * Reads a member of Game.battleScreen, the live battle object, so these helpers only make
     * sense while a battle is open.
     */
    static Object bs(String name) throws Exception { return GameDriver.member(GameDriver.get("Game", "battleScreen"), name); }
    static int bsInt(String name) throws Exception { return GameDriver.num(bs(name)); }
    static Object gd(String name) throws Exception { return GameDriver.get("GameData", name); }
    /**
     * Columns follow GameData's stat layout: 2 is current HP and 3 is current MP, indexed by hero
     * id rather than by party slot.
     */
    static int hp(int hero) throws Exception { return GameDriver.at(gd("heroStats"), hero, 2); }
    static int mp(int hero) throws Exception { return GameDriver.at(gd("heroStats"), hero, 3); }
    /**
     * Maps a battle party slot to a hero id; the two differ once partyMembers has been reordered,
     * as in potionInBattle.
     */
    static int party(int slot) throws Exception { return GameDriver.at(bs("party"), slot); }
    static int enemyHp(int e) throws Exception { return GameDriver.at(bs("enemyStats"), e, 2); }

    @org.junit.Before
    public void realRolls() throws Exception {
        GameDriver.start();
        // A fresh real Random and bonus[1] off undo what an earlier test may have left in the
        // static game state.
        GameDriver.set("RandomUtil", "rng", new Random());
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = false;
    }

    /**
     * Lets setup lambdas call the reflective helpers, which throw checked exceptions.
     */
    interface Setup { void run() throws Exception; }

    /** New game, setup, fixed rolls, then a normal battle at level 1 against the given monster types (none: the scene's). */
    static void battle(int roll, Setup setup, byte... types) throws Exception {
        // newGame runs first, so setup edits the new-game state (exp, HP, bag) rather than being
        // overwritten by it.
        GameDriver.newGame();
        if (setup != null) setup.run();
        // The fixed rolls are installed only after setup, so anything setup does still rolls with
        // the real generator.
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = roll;
        if (types.length > 0) {
            // Replaces the scene's monster list and its count, so the encounter can only pick
            // these types.
            GameDriver.set("GameData", "areaMonsters", types);
            GameDriver.set("GameData", "monsterGroupCount", types.length);
        }
        // Level 1 keeps the enemies weak; the first test checks each enemy level is within 1 of
        // this and never below 1.
        GameDriver.set("BattleScreen", "areaLevel", (byte) 1);
        GameDriver.set("Game", "triggered", true);
        // Triggered plus state 7 starts an encounter; the wait gives it up to 3000 ms to reach the
        // battle screen (state 8).
        GameDriver.set("Game", "currentState", 7);
        assertTrue("battle", GameDriver.waitState(3000, 8));
        // The first test checks that an acting hero's gauge is at least 1000, so 950 leaves only a
        // short fill.
        for (int k = 0; k < 3; k++) GameDriver.put(bs("heroGauges"), 950, k);  // the first turn comes sooner
    }

    /** Waits for the command ring (battle state 1) and returns the acting party slot. */
    static int ring() throws Exception {
        // State 1 alone is not enough: a pending message would swallow the next key press.
        assertTrue("command ring", GameDriver.until(8000, () -> bsInt("state") == 1 && GameDriver.message().isEmpty()));
        return bsInt("heroCursor");
    }

    @Test
    public void encounterGaugesAttackAndEnemyTurn() throws Exception {
        battle(100, null);
        // Number of enemies drawn for this encounter; any count from 1 to 3 is accepted.
        int n = bsInt("enemyCount");
        assertTrue(n >= 1 && n <= 3);
        byte[] area = (byte[]) gd("areaMonsters");
        for (int e = 0; e < n; e++) {
            int type = GameDriver.at(bs("enemyTypes"), e), lvl = GameDriver.at(bs("enemyLevels"), e);
            boolean inArea = false;
            for (byte t : area) inArea |= t == type;
            assertTrue("type from the scene's groups", inArea);
            assertTrue("level near the area level", Math.abs(lvl - GameDriver.getInt("BattleScreen", "areaLevel")) <= 1 && lvl >= 1);
        }
        int g0 = GameDriver.at(bs("heroGauges"), 0);
        int h = ring();
        // The gauge of slot 0 must differ from its start value of 950, which shows the gauges
        // moved while waiting.
        assertTrue("gauges filled", GameDriver.at(bs("heroGauges"), h) >= 1000 && GameDriver.at(bs("heroGauges"), 0) != g0);
        // With the other heroes' gauges at 0, the enemies reach their turn before any other hero.
        for (int k = 0; k < 3; k++) if (k != h) GameDriver.put(bs("heroGauges"), 0, k);  // the enemies act next
        // Column 2 of heroStatus is set to 1 here, and the end of the test expects it to have
        // counted down to 0.
        GameDriver.put(bs("heroStatus"), 1, h, 2);  // slowed for one more tick
        int before = enemyHp(0);
        // The first FIRE picks the attack command and opens enemy targeting (state 2); the second
        // confirms the target.
        GameDriver.press(GameDriver.FIRE);
        assertEquals("enemy target", 2, bsInt("state"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("attack hits", GameDriver.until(5000, () -> enemyHp(0) < before));
        // Popup row 0 must be live (column 0 above 0) and show in column 1 exactly the HP the
        // enemy lost.
        assertTrue("damage number", GameDriver.until(1000, () -> GameDriver.at(bs("popups"), 0, 1) == before - enemyHp(0) && GameDriver.at(bs("popups"), 0, 0) > 0));
        int[] hp0 = {hp(0), hp(1), hp(2)};
        // A high enemy speed makes the enemy's gauge fill quickly, so the counter-attack comes
        // within the wait.
        GameDriver.put(bs("enemySpeeds"), 300, 0);
        assertTrue("enemies attack back", GameDriver.until(5000, () -> hp(0) < hp0[0] || hp(1) < hp0[1] || hp(2) < hp0[2]));
        assertEquals("the slow wore off", 0, GameDriver.at(bs("heroStatus"), h, 2));
    }

    @Test
    public void missCritAndPoisonIcon() throws Exception {
        // Roll 0 is the lowest roll. With hero evade (column 4) at 0, the enemy's hits land.
        battle(0, () -> { for (int k = 0; k < 3; k++) GameDriver.put(gd("heroStats"), 0, k, 4); }, (byte) 1);  // no evading; Bats poison
        int h = ring(), before = enemyHp(0);
        for (int k = 0; k < 3; k++) if (k != h) GameDriver.put(bs("heroGauges"), 0, k);
        GameDriver.put(bs("enemySpeeds"), 300, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("miss popup", GameDriver.until(5000, () -> GameDriver.at(bs("popups"), 0, 0) > 0));
        // A miss still raises a popup, but it shows 0 damage and the enemy's HP stays the same.
        assertEquals("a miss shows 0", 0, GameDriver.at(bs("popups"), 0, 1));
        assertEquals(before, enemyHp(0));
        // Column 0 of heroStatus is poison; the sum over the three heroes is positive once any of
        // them is poisoned.
        assertTrue("enemy hit lands poison", GameDriver.until(15000, () -> GameDriver.at(bs("heroStatus"), 0, 0) + GameDriver.at(bs("heroStatus"), 1, 0) + GameDriver.at(bs("heroStatus"), 2, 0) > 0));
        Object icon = Array.get(bs("statusIcons"), 0);
        // The icon sits 295 pixels below the top of the camera, that is 320 - 25 in screen
        // coordinates.
        assertEquals("poison icon placed", 320 - 25, ((Number) GameDriver.member(icon, "posY")).intValue() - GameDriver.getInt("Camera", "cameraY"));
        // With the enemy's evade (column 4) at 0, the same lowest roll no longer misses and
        // instead gives a critical hit.
        GameDriver.put(bs("enemyStats"), 0, 0, 4);
        int e = enemyHp(0);
        GameDriver.put(bs("heroGauges"), 950, 0);
        h = ring();
        GameDriver.press(GameDriver.FIRE);
        // Read before the confirming FIRE, so p is the popup slot that the coming hit will fill.
        int p = bsInt("popupIndex");
        GameDriver.press(GameDriver.FIRE);
        assertTrue("critical hit", GameDriver.until(5000, () -> enemyHp(0) < e));
        assertTrue(((boolean[]) bs("popupCritical"))[p]);
    }

    @Test
    public void skillListCostNotLearnedAndEnemyTarget() throws Exception {
        battle(100, null, (byte) 0);
        int h = ring(), hero = party(h);
        // LEFT moves the command ring to the skill command and FIRE opens the skill list (state
        // 3).
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("skill list", 3, bsInt("state"));
        // Each hero's first skill (1, 4 or 9) has level 1 in skillTable column 7, and the next
        // ones need level 3 or more.
        assertEquals("one learned at level 1", 1, bsInt("learnedSkillCount"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // The second entry is locked at level 1, so choosing it shows a message; FIRE dismisses it
        // and UP returns to the first skill.
        assertEquals("\u6280\u80fd\u5c1a\u672a\u4e60\u5f97", GameDriver.message());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        int skill = GameDriver.at(gd("heroSkills"), hero, 0), cost = bsInt("skillCost"), mp0 = mp(hero), e0 = enemyHp(0);
        // Cost is skillTable column 1 plus skillCostSteps times the skill's level; skill 1 at
        // skill level 0 costs 5 + 2 * 0 = 5.
        assertEquals(GameDriver.at(gd("skillTable"), skill, 1) + GameDriver.at(gd("skillCostSteps"), skill) * GameDriver.at(gd("skillLevels"), skill, 0), cost);
        String[] text = (String[]) gd("skillTextLines");
        // prepareSkillText wraps "$description$cost" at width 150, and the test expects exactly
        // these two lines.
        assertEquals("the skill's description, then its cost", java.util.Arrays.asList(((String[]) gd("skillTexts"))[skill], "\u6d88\u8017\u5185\u529b:" + cost), java.util.Arrays.asList(text));
        GameDriver.press(GameDriver.FIRE);
        assertEquals("targets one enemy", 2, bsInt("state"));
        GameDriver.press(GameDriver.FIRE);
        // MP must fall by exactly the cost shown in the panel.
        assertTrue("MP spent", GameDriver.until(3000, () -> mp(hero) == mp0 - cost));
        assertTrue("skill damage", GameDriver.until(5000, () -> enemyHp(0) < e0));
    }

    @Test
    public void healAllHeroesAndBuff() throws Exception {
        // Only hero 2 stands, at level 9: skill 9 heals all heroes, skill 13 (level 8) slows the enemies.
        battle(100, () -> {
            // getLevel: 720 >= 10 * 8 * 9 = 720 gives level 9, and 720 < 900 stops there. Hero 2
            // then knows skills 9, 7, 8 and 13 (levels 1, 3, 5, 8).
            GameDriver.put(gd("heroExp"), 720, 2);
            GameDriver.call("GameData", "recalcStats", 2);
            // Heroes 0 and 1 at 0 HP leave hero 2 as the only one to act.
            GameDriver.put(gd("heroStats"), 0, 0, 2);
            GameDriver.put(gd("heroStats"), 0, 1, 2);
        }, (byte) 0);
        assertEquals(2, party(ring()));
        // HP is lowered only after the battle opens, so the heal can be measured from 50.
        GameDriver.put(gd("heroStats"), 50, 2, 2);
        int lv = ((Number) GameDriver.call("GameData", "getLevel", 2)).intValue();
        assertTrue(lv >= 8);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        // Skill 9 has target -2; a heroCursor of 100 stands for all heroes.
        assertEquals("all heroes", 100, bsInt("heroCursor"));
        GameDriver.press(GameDriver.FIRE);
        // At level 9 this is 50 + 1 + 30 + 11 * 8 = 169, using skill 9's power of 30.
        assertTrue("healed by 1 + power + 11 per level (as coded)", GameDriver.until(5000, () -> hp(2) == 50 + 1 + 30 + 11 * (lv - 1)));
        assertEquals("fallen heroes are not healed", 0, hp(0));
        // No enemy slow before the second skill, so the later check shows that skill 13 set it.
        assertEquals(0, bsInt("enemySlowed"));
        GameDriver.put(bs("heroGauges"), 950, 2);
        assertEquals(2, party(ring()));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        // Three steps down from skill 9 pass 7 and 8 and reach 13, the fourth learned skill.
        for (int i = 0; i < 3; i++) GameDriver.press(GameDriver.DOWN);
        assertEquals(13, bsInt("skillId"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("buff", GameDriver.until(5000, () -> bsInt("enemySlowed") == 1 && bsInt("buffActive") == 1));
    }

    @Test
    public void allEnemySkillAgainstTwoEnemies() throws Exception {
        // Hero 0 alone at level 3: its second skill (0) hits all enemies.
        battle(100, () -> {
            // 60 exp reaches level 3 (20 and 60 passed, 120 not), which unlocks skill 0, the
            // second entry in hero 0's list.
            GameDriver.put(gd("heroExp"), 60, 0);
            GameDriver.call("GameData", "recalcStats", 0);
            GameDriver.put(gd("heroStats"), 0, 1, 2);
            GameDriver.put(gd("heroStats"), 0, 2, 2);
        }, (byte) 0, (byte) 0);
        assertEquals("two enemies", 2, bsInt("enemyCount"));
        assertEquals(0, party(ring()));
        int mp0 = mp(0), e0 = enemyHp(0), e1 = enemyHp(1);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.DOWN);
        assertEquals(0, bsInt("skillId"));
        GameDriver.press(GameDriver.FIRE);
        // Skill 0 has target 2, so targeting jumps straight to all enemies, shown as enemyCursor
        // 100.
        assertEquals("all enemies", 100, bsInt("enemyCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("MP spent", GameDriver.until(3000, () -> mp(0) < mp0));
        // effects returning to null shows the skill's effect sprites were released, meaning the
        // turn has ended.
        assertTrue("both enemies hit, the turn ends", GameDriver.until(8000, () -> enemyHp(0) < e0 && enemyHp(1) < e1 && bs("effects") == null));
    }

    @Test
    public void potionInBattle() throws Exception {
        // Slot 0 holds hero 1, so reading HP by hero id through party() is what this test checks.
        battle(100, () -> GameDriver.set("GameData", "partyMembers", new int[] {1, 2, 0, -1}), (byte) 0);  // slots differ from ids
        // Item 300 is the first potion that reset() puts in the bag (3 of them); its definition
        // has effect 10 (HP) and value 30 (percent).
        int h = ring(), hero = party(h), n = GameDriver.count(300);
        GameDriver.put(gd("heroStats"), 40, hero, 2);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        // UP then FIRE opens the item menu as game state 11 in MenuScreen mode 2; FIRE picks the
        // first row.
        assertTrue("battle item menu", GameDriver.waitState(2000, 11));
        assertEquals(2, GameDriver.getInt("MenuScreen", "mode"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back in battle, hero target", GameDriver.waitState(2000, 8));
        assertEquals(0, bsInt("state"));
        int p = bsInt("popupIndex");
        GameDriver.press(GameDriver.FIRE);
        int max = GameDriver.at(gd("heroMaxStats"), hero, 2);
        // useItem adds max * 30 / 100 with integer division; hero 1 at level 1 has 180 max HP, so
        // 40 + 54 = 94.
        assertTrue("HP rises by max x 30 %", GameDriver.until(5000, () -> hp(hero) == 40 + max * 30 / 100));
        // A heal is shown as a negative popup number.
        assertEquals("the heal shown", -(max * 30 / 100), GameDriver.at(bs("popups"), p, 1));
        assertEquals("one potion used", n - 1, GameDriver.count(300));
    }

    @Test
    public void buyInBattle() throws Exception {
        battle(100, null, (byte) 0);
        ring();
        int g = GameDriver.gold(), n = GameDriver.count(300);
        // RIGHT then FIRE opens the shop (state 11, MenuScreen mode 4).
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("battle shop", GameDriver.waitState(2000, 11));
        assertEquals(4, GameDriver.getInt("MenuScreen", "mode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        // Item 300 costs 20 in shopTable, so buying two takes 40 gold and adds two potions.
        assertEquals("price x 2", g - 2 * 20, GameDriver.gold());
        assertEquals(n + 2, GameDriver.count(300));
        GameDriver.press(GameDriver.FIRE);
        // FIRE closes the purchase step and SOFT2 leaves the shop, back to battle state 8.
        GameDriver.press(GameDriver.SOFT2);
        assertTrue("back to the ring", GameDriver.waitState(2000, 8));
        assertTrue(GameDriver.until(2000, () -> bsInt("state") == 1));
    }

    @Test
    public void flee() throws Exception {
        // With roll 0, the lowest roll, the escape succeeds.
        battle(0, null, (byte) 0);
        int g = GameDriver.gold();
        ring();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(2000, () -> GameDriver.message().equals("\u9003\u8dd1\u6210\u529f")));
        // Pressing FIRE clears the message until the map (state 10) returns; fleeing pays no gold.
        assertTrue("map again", GameDriver.pressUntil(GameDriver.FIRE, 3000, 10));
        assertEquals("no rewards", g, GameDriver.gold());
    }

    @Test
    public void instantWinFor5000Gold() throws Exception {
        // bonus[1] enables the instant-win command; realRolls clears it again before the next
        // test.
        battle(100, () -> ((boolean[]) GameDriver.get("Game", "bonus"))[1] = true, (byte) 0);
        GameDriver.set("GameData", "gold", 6000);
        ring();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, bsInt("menuCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("victory", GameDriver.until(2000, () -> bsInt("state") == 11));
        // 6000 - 5000 leaves 1000 gold, and every enemy's HP must be 0.
        assertEquals(1000, GameDriver.gold());
        for (int e = 0; e < bsInt("enemyCount"); e++) assertEquals(0, enemyHp(e));
    }

    @Test
    public void guardianBossBattleAndScriptGoesOn() throws Exception {
        GameDriver.quietGame();
        // Scene 1 has the guardian; talking to it and answering yes starts a battle that is both a
        // boss and an event fight.
        GameDriver.toScene1(1);
        GameDriver.talk(200, 120);
        assertTrue("question, yes -> op 0 mode 2", GameDriver.pressUntil(GameDriver.FIRE, 5000, 8));
        assertEquals(1, GameDriver.getInt("Game", "bossBattle") & GameDriver.getInt("Game", "eventBattle"));
        assertEquals(1, GameDriver.getInt("BattleScreen", "bossEnemyCount"));
        assertEquals(12, GameDriver.at(GameDriver.get("BattleScreen", "bossIds"), 0));
        // Boss id 12 starts with 150 HP, which is column 2 of its row times 10.
        assertEquals("boss HP = column 2 x 10", 150, enemyHp(0));
        GameDriver.put(bs("heroGauges"), 950, 0);
        ring();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        // A boss fight refuses flight with a message instead of ending the battle.
        assertTrue(GameDriver.until(2000, () -> GameDriver.message().equals("\u65e0\u6cd5\u9003\u8dd1")));
        GameDriver.set("RandomUtil", "rng", rnd);
        // The fixed generator is installed only now, so the encounter above used real rolls.
        rnd.v = 0;  // the hero misses, the boss skill roll (chance 25 %) succeeds
        // At most 10 presses to clear queued messages before waiting for the ring.
        for (int k = 0; k < 10 && !GameDriver.message().isEmpty(); k++) GameDriver.press(GameDriver.FIRE);
        int h = ring();
        int[] hp0 = {hp(0), hp(1), hp(2)};
        for (int k = 0; k < 3; k++) if (k != h) GameDriver.put(bs("heroGauges"), 0, k);
        // A full boss gauge makes the boss act right after the hero's attack.
        GameDriver.put(bs("enemyGauges"), 2000, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("boss skill: flat 25 on one hero", GameDriver.until(5000, () -> hp0[0] - hp(0) == 25 || hp0[1] - hp(1) == 25 || hp0[2] - hp(2) == 25));
        rnd.v = 100;
        // Boss at 1 HP with a plain hit (roll 100) makes the next attack finish it.
        GameDriver.put(bs("enemyStats"), 1, 0, 2);
        int g = GameDriver.gold();
        GameDriver.put(bs("heroGauges"), 950, 0);
        ring();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(GameDriver.until(5000, () -> bsInt("state") == 11));
        assertTrue("rewards, then the script", GameDriver.pressUntil(GameDriver.FIRE, 10000, 9));
        assertEquals("boss gold column 18", g + 100, GameDriver.gold());
        // Winning raised treasure 0's upgrade level to 1.
        assertEquals("treasure 0", 1, GameDriver.at(GameDriver.get("MenuScreen", "upgradeLevels"), 0));
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 10000, 10));
        assertEquals("the script went on", 2, GameDriver.getInt("Game", "stage"));
        // Entity 4 being stopped means the script's switch has removed the guardian.
        assertTrue("its switch (op 36) hides the guardian", (Boolean) GameDriver.member(GameDriver.entity(4), "stopped"));
        GameDriver.press(GameDriver.FIRE);
        // No battle state (7, 8 or 9) may appear within a second of dismissing the script.
        assertFalse("no second fight", GameDriver.waitState(1000, 7, 8, 9));
        // Walking up from (200, 150) has to pass where the guardian stood; ending above y 110
        // shows the way is open.
        GameDriver.walk(200, 150, 0, GameDriver.UP, 600);
        int[] p = GameDriver.pos(GameDriver.leader());
        assertTrue("and its place no longer blocks", p[0] == 200 && p[1] < 110);
    }

    @Test
    public void rewardsExpLevelSkillGoldThenMap() throws Exception {
        // 55 exp is level 2; reaching 60 (10 * 2 * 3) makes level 3, so any exp reward of 5 or
        // more levels hero 0 up.
        battle(99, () -> { GameDriver.put(gd("heroExp"), 55, 0); GameDriver.put(gd("heroStats"), 0, 1, 2); }, (byte) 0);  // 1 enemy; hero 1 down
        // Enemy at 1 HP, so the first attack wins the fight.
        GameDriver.put(bs("enemyStats"), 1, 0, 2);
        int g = GameDriver.gold(), lv = ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue();
        ring();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("victory", GameDriver.until(5000, () -> bsInt("state") == 11));
        // rewards holds per-hero exp at 0..2 and gold at 3; cloned because the screen may change
        // it while notices advance.
        int[] r = ((int[]) bs("rewards")).clone();
        assertEquals("a fallen hero gets no exp", 0, r[1]);
        java.util.Set<Integer> shown = new java.util.TreeSet<>();
        // Each FIRE advances one notice; the kinds seen are collected until the battle screen
        // closes or 10 s pass.
        for (long end = System.currentTimeMillis() + 10000; GameDriver.state() == 8 && System.currentTimeMillis() < end; ) {
            GameDriver.press(GameDriver.FIRE);
            shown.add(GameDriver.getInt("Game", "noticeKind"));
        }
        assertTrue("exp, level up, new skill, gold shown: " + shown, shown.containsAll(java.util.Arrays.asList(1, 2, 3, 4)));
        assertTrue("map returns", GameDriver.waitState(2000, 10));
        assertEquals(55 + r[0], GameDriver.at(gd("heroExp"), 0));
        assertEquals(lv + 1, ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue());
        assertEquals(g + r[3], GameDriver.gold());
    }

    @Test
    public void anItemHeld99TimesIsNotDroppedAndTheNextEnemyStillPays() throws Exception {
        // addItem caps the stack at 99 (3 + 99 becomes 99), so the bag cannot take any more of
        // item 300.
        battle(100, () -> GameDriver.call("GameData", "addItem", 300, 99, false), (byte) 0, (byte) 0);
        // A drop chance of 100 makes each enemy drop item 300.
        GameDriver.setMember(GameDriver.get("Game", "battleScreen"), "dropChance", (byte) 100);  // each enemy drops item 300
        // Enemy 0 at 1 HP and enemy 1 at 0, so one attack ends the battle.
        GameDriver.put(bs("enemyStats"), 1, 0, 2);
        GameDriver.put(bs("enemyStats"), 0, 1, 2);
        ring();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("victory", GameDriver.until(5000, () -> bsInt("state") == 11));
        int[] r = (int[]) bs("rewards");
        // Four entries with no drop slot: a full stack leaves the drop out, yet both enemies' gold
        // (4 per level) is still paid.
        assertEquals("no drop slot", 4, r.length);
        assertEquals("gold of both enemies", 4 * (GameDriver.at(bs("enemyLevels"), 0) + GameDriver.at(bs("enemyLevels"), 1)), r[3]);
    }

    @Test
    public void eventDefeatReviveThenGameOver() throws Exception {
        GameDriver.newGame();
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = 100;
        // Every hero at 1 HP lets the boss's first hits down the whole party.
        for (int k = 0; k < 3; k++) GameDriver.put(gd("heroStats"), 1, k, 2);
        ((byte[]) GameDriver.get("BattleScreen", "bossIds"))[0] = 12;
        GameDriver.set("BattleScreen", "bossEnemyCount", (byte) 1);
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = true;  // set by the test only: the revive path
        GameDriver.set("Game", "eventBattle", true);
        // eventBattle with state 7 and no triggered flag opens the boss fight directly, without a
        // map encounter.
        GameDriver.set("Game", "currentState", 7);
        assertTrue(GameDriver.waitState(3000, 8));
        GameDriver.put(bs("enemySpeeds"), 300, 0);
        assertTrue("all heroes down", GameDriver.until(10000, () -> GameDriver.message().equals("\u5168\u519b\u9635\u4ea1")));
        // FIRE steps through the defeat messages, at most 10 times, until hero 0 is back at full
        // HP.
        for (int k = 0; k < 10 && hp(0) < GameDriver.at(gd("heroMaxStats"), 0, 2); k++) GameDriver.press(GameDriver.FIRE);
        assertTrue("revived", GameDriver.until(3000, () -> hp(0) == GameDriver.at(gd("heroMaxStats"), 0, 2) && hp(2) == GameDriver.at(gd("heroMaxStats"), 2, 2)));
        assertEquals(8, GameDriver.state());
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = false;
        // With bonus[1] off, a second wipe has no revive left, so FIRE leads to game over (state
        // 13).
        for (int k = 0; k < 3; k++) GameDriver.put(gd("heroStats"), 1, k, 2);
        assertTrue(GameDriver.until(10000, () -> GameDriver.message().equals("\u5168\u519b\u9635\u4ea1")));
        assertTrue("game over", GameDriver.pressUntil(GameDriver.FIRE, 3000, 13));
    }

    @Test
    public void poisonKillsTheLastHeroThenGameOver() throws Exception {
        battle(100, () -> {
            // Heroes 1 and 2 down, so hero 0 is the last one standing.
            GameDriver.put(gd("heroStats"), 0, 1, 2);
            GameDriver.put(gd("heroStats"), 0, 2, 2);
        }, (byte) 0, (byte) 0);
        assertEquals(0, party(ring()));
        // While the ring waits no gauge moves: hero 0 is poisoned at 1 HP, and its next turn and an enemy's come in one frame.
        GameDriver.put(gd("heroStats"), 1, 0, 2);
        GameDriver.put(bs("heroStatus"), 200, 0, 0);
        GameDriver.put(bs("heroStatus"), 5, 0, 1);
        // Speed 1000 and an enemy gauge of 999 make the hero's next turn and the enemy's come in
        // the same frame after this attack.
        GameDriver.put(bs("heroSpeeds"), 1000, 0);
        GameDriver.put(bs("enemyGauges"), 999, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("poison kills the last hero", GameDriver.until(8000, () -> hp(0) == 0 && GameDriver.message().equals("\u5168\u519b\u9635\u4ea1")));
        assertTrue("game over", GameDriver.pressUntil(GameDriver.FIRE, 3000, 13));
    }
}
