import static org.junit.Assert.*;

import java.lang.reflect.Array;
import java.util.Random;

import org.junit.Test;

/** Battle jobs J19-J27: encounter, attack, skills, items, buying, flee, instant win, boss, rewards, defeat. */
public class BattleJobsTest {

    /** Every roll returns lo + v % range: v 0 = lowest roll (misses, crits, statuses, flee), 100 = plain hit. */
    static final class FixedRandom extends Random {
        volatile int v;
        public int nextInt() { return v; }
    }

    static final FixedRandom rnd = new FixedRandom();

    static Object bs(String name) throws Exception { return GameDriver.member(GameDriver.get("Game", "inventory"), name); }
    static int bsInt(String name) throws Exception { Object o = bs(name); return o instanceof Boolean ? ((Boolean) o ? 1 : 0) : ((Number) o).intValue(); }
    static int at(Object arr, int... ix) { for (int i = 0; i < ix.length - 1; i++) arr = Array.get(arr, ix[i]); return ((Number) Array.get(arr, ix[ix.length - 1])).intValue(); }
    static void put(Object arr, int v, int... ix) {
        for (int i = 0; i < ix.length - 1; i++) arr = Array.get(arr, ix[i]);
        Object a = arr;
        if (a instanceof short[]) ((short[]) a)[ix[ix.length - 1]] = (short) v;
        else if (a instanceof int[]) ((int[]) a)[ix[ix.length - 1]] = v;
        else ((byte[]) a)[ix[ix.length - 1]] = (byte) v;
    }
    static Object gd(String name) throws Exception { return GameData(name); }
    static Object GameData(String name) throws Exception { return GameDriver.get("GameData", name); }
    static int hp(int hero) throws Exception { return at(gd("heroStats"), hero, 2); }
    static int gold() throws Exception { return GameDriver.getInt("GameData", "gold"); }
    static String message() throws Exception { return GameDriver.getInt("HudRenderer", "messageVisible") == 1 ? (String) GameDriver.get("HudRenderer", "message") : ""; }

    @org.junit.Before
    public void realRolls() throws Exception {
        GameDriver.start();
        GameDriver.set("RandomUtil", "rng", new Random());
        // Leave a battle between two frames (releasing it under a running battle frame would break that frame).
        GameDriver.set("Game", "paused", true);
        Thread.sleep(150);
        GameDriver.set("Game", "currentState", 1);
        GameDriver.set("Game", "paused", false);
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = false;
    }

    static boolean until(long ms, java.util.concurrent.Callable<Boolean> c) throws Exception {
        for (long end = System.currentTimeMillis() + ms; System.currentTimeMillis() < end; Thread.sleep(20)) if (c.call()) return true;
        return false;
    }

    interface Setup { void run() throws Exception; }

    /** New game, setup, fixed rolls, then a normal battle against the given monster types at level 1. */
    static void battle(int roll, Setup setup, byte... types) throws Exception {
        GameDriver.newGame();
        if (setup != null) setup.run();
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = roll;
        GameDriver.set("GameData", "areaMonsters", types);
        GameDriver.set("GameData", "monsterGroupCount", types.length);
        GameDriver.set("BattleScreen", "areaLevel", (byte) 1);
        GameDriver.set("Game", "triggered", true);
        GameDriver.set("Game", "currentState", 7);
        assertTrue("battle", GameDriver.waitState(3000, 8));
        for (int k = 0; k < 3; k++) put(bs("heroGauges"), 950, k);  // the first turn comes sooner
    }

    /** Waits for the command ring (battle state 1) and returns the acting party slot. */
    static int ring() throws Exception {
        assertTrue("command ring", until(8000, () -> bsInt("state") == 1 && message().isEmpty()));
        return bsInt("heroCursor");
    }

    static int enemyHp(int e) throws Exception { return at(bs("enemyStats"), e, 2); }

    @Test
    public void j19_encounterGaugesAttackAndEnemyTurn() throws Exception {
        GameDriver.newGame();
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = 0;
        GameDriver.hold(GameDriver.LEFT, 3000);
        assertTrue("walking meets monsters", GameDriver.waitState(3000, 8));
        rnd.v = 100;
        int n = bsInt("enemyCount");
        assertTrue(n >= 1 && n <= 3);
        byte[] area = (byte[]) gd("areaMonsters");
        for (int e = 0; e < n; e++) {
            int type = at(bs("enemyTypes"), e), lvl = at(bs("enemyLevels"), e);
            boolean inArea = false;
            for (byte t : area) inArea |= t == type;
            assertTrue("type from the scene's groups", inArea);
            assertTrue("level near the area level", Math.abs(lvl - GameDriver.getInt("BattleScreen", "areaLevel")) <= 1 && lvl >= 1);
        }
        int g0 = at(bs("heroGauges"), 0);
        int h = ring();
        assertTrue("gauges filled", at(bs("heroGauges"), h) >= 1000 && at(bs("heroGauges"), 0) != g0);
        int before = enemyHp(0);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("enemy target", 2, bsInt("state"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("attack hits", until(5000, () -> enemyHp(0) < before));
        assertTrue("damage number", until(1000, () -> at(bs("popups"), 0, 1) == before - enemyHp(0) && at(bs("popups"), 0, 0) > 0));
        int[] hp0 = {hp(0), hp(1), hp(2)};
        put(bs("enemySpeeds"), 300, 0);
        assertTrue("enemies attack back", until(5000, () -> hp(0) < hp0[0] || hp(1) < hp0[1] || hp(2) < hp0[2]));
    }

    @Test
    public void j19_missCritAndPoisonIcon() throws Exception {
        battle(0, () -> { for (int k = 0; k < 3; k++) put(gd("heroStats"), 0, k, 4); }, (byte) 1);  // no evading; Bats poison
        int h = ring(), before = enemyHp(0);
        for (int k = 0; k < 3; k++) if (k != h) put(bs("heroGauges"), 0, k);
        put(bs("enemySpeeds"), 300, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("miss popup", until(5000, () -> at(bs("popups"), 0, 0) > 0));
        assertEquals("a miss shows 0", 0, at(bs("popups"), 0, 1));
        assertEquals(before, enemyHp(0));
        assertTrue("enemy hit lands poison", until(15000, () -> at(bs("heroStatus"), 0, 0) + at(bs("heroStatus"), 1, 0) + at(bs("heroStatus"), 2, 0) > 0));
        Object icon = Array.get(bs("statusIcons"), 0);
        assertEquals("poison icon placed", 320 - 25, ((Number) GameDriver.member(icon, "posY")).intValue() - GameDriver.getInt("Camera", "cameraY"));
        put(bs("enemyStats"), 0, 0, 4);
        int e = enemyHp(0);
        put(bs("heroGauges"), 950, 0);
        h = ring();
        GameDriver.press(GameDriver.FIRE);
        int p = bsInt("popupIndex");
        GameDriver.press(GameDriver.FIRE);
        assertTrue("critical hit", until(5000, () -> enemyHp(0) < e));
        assertTrue(((boolean[]) bs("popupCritical"))[p]);
    }

    static int mp(int hero) throws Exception { return at(gd("heroStats"), hero, 3); }
    /** Static call through a method handle (repeated Method.invoke fails inside MicroEmulator's class loader). */
    static Object call(String cls, String name, Object... args) throws Throwable {
        for (java.lang.reflect.Method m : GameDriver.loader.loadClass(cls).getDeclaredMethods())
            if (m.getName().equals(name) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                return java.lang.invoke.MethodHandles.lookup().unreflect(m).invokeWithArguments(args);
            }
        throw new NoSuchMethodException(name);
    }
    static int count(int id) throws Throwable { return ((Number) call("GameData", "getItemCount", id)).intValue(); }
    static int party(int slot) throws Exception { return at(bs("party"), slot); }

    @Test
    public void j20_skillListCostNotLearnedAndEnemyTarget() throws Exception {
        battle(100, null, (byte) 0);
        int h = ring(), hero = party(h);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("skill list", 3, bsInt("state"));
        assertEquals("one learned at level 1", 1, bsInt("learnedSkillCount"));
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("\u6280\u80fd\u5c1a\u672a\u4e60\u5f97", message());
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.UP);
        int skill = at(gd("heroSkills"), hero, 0), cost = bsInt("skillCost"), mp0 = mp(hero), e0 = enemyHp(0);
        assertEquals(at(gd("skillTable"), skill, 1) + at(gd("skillCostSteps"), skill) * at(gd("skillLevels"), skill, 0), cost);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("targets one enemy", 2, bsInt("state"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("MP spent", until(3000, () -> mp(hero) == mp0 - cost));
        assertTrue("skill damage", until(5000, () -> enemyHp(0) < e0));
    }

    @Test
    public void j20_healAllHeroesAndBuff() throws Throwable {
        // Only hero 2 stands, at level 9: skill 9 heals all heroes, skill 13 (level 8) slows the enemies.
        battle(100, () -> {
            put(gd("heroExp"), 720, 2);
            try { call("GameData", "recalcStats", 2); } catch (Throwable t) { throw new Exception(t); }
            put(gd("heroStats"), 0, 0, 2);
            put(gd("heroStats"), 0, 1, 2);
        }, (byte) 0);
        assertEquals(2, party(ring()));
        put(gd("heroStats"), 50, 2, 2);
        int lv = ((Number) call("GameData", "getLevel", 2)).intValue();
        assertTrue(lv >= 8);
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("all heroes", 100, bsInt("heroCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("healed by 1 + power + 11 per level (as coded)", until(5000, () -> hp(2) == 50 + 1 + 30 + 11 * (lv - 1)));
        assertEquals("fallen heroes are not healed", 0, hp(0));
        assertEquals(0, bsInt("enemySlowed"));
        put(bs("heroGauges"), 950, 2);
        assertEquals(2, party(ring()));
        GameDriver.press(GameDriver.LEFT);
        GameDriver.press(GameDriver.FIRE);
        for (int i = 0; i < 3; i++) GameDriver.press(GameDriver.DOWN);
        assertEquals(13, bsInt("skillId"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("buff", until(5000, () -> bsInt("enemySlowed") == 1 && bsInt("buffActive") == 1));
    }

    @Test
    public void j21_potionInBattle() throws Throwable {
        battle(100, null, (byte) 0);
        int h = ring(), hero = party(h), n = count(300);
        put(gd("heroStats"), 40, hero, 2);
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("battle item menu", GameDriver.waitState(2000, 11));
        assertEquals(2, GameDriver.getInt("MenuScreen", "mode"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("back in battle, hero target", GameDriver.waitState(2000, 8));
        assertEquals(0, bsInt("state"));
        GameDriver.press(GameDriver.FIRE);
        int max = at(gd("heroMaxStats"), hero, 2);
        assertTrue("HP rises by max x 30 %", until(5000, () -> hp(hero) == 40 + max * 30 / 100));
        assertEquals("one potion used", n - 1, count(300));
    }

    @Test
    public void j22_buyInBattle() throws Throwable {
        battle(100, null, (byte) 0);
        ring();
        int g = gold(), n = count(300);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("battle shop", GameDriver.waitState(2000, 11));
        assertEquals(4, GameDriver.getInt("MenuScreen", "mode"));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.RIGHT);
        GameDriver.press(GameDriver.FIRE);
        assertEquals("price x 2", g - 2 * 20, gold());
        assertEquals(n + 2, count(300));
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.SOFT2);
        assertTrue("back to the ring", GameDriver.waitState(2000, 8));
        assertTrue(until(2000, () -> bsInt("state") == 1));
    }

    @Test
    public void j23_flee() throws Exception {
        battle(0, null, (byte) 0);
        int g = gold();
        ring();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(until(2000, () -> message().equals("\u9003\u8dd1\u6210\u529f")));
        assertTrue("map again", GameDriver.pressUntil(GameDriver.FIRE, 3000, 10));
        assertEquals("no rewards", g, gold());
    }

    @Test
    public void j24_instantWinFor5000Gold() throws Exception {
        battle(100, () -> ((boolean[]) GameDriver.get("Game", "bonus"))[1] = true, (byte) 0);
        GameDriver.set("GameData", "gold", 6000);
        ring();
        GameDriver.press(GameDriver.UP);
        GameDriver.press(GameDriver.UP);
        assertEquals(0, bsInt("menuCursor"));
        GameDriver.press(GameDriver.FIRE);
        assertTrue("victory", until(2000, () -> bsInt("state") == 11));
        assertEquals(1000, gold());
        for (int e = 0; e < bsInt("enemyCount"); e++) assertEquals(0, enemyHp(e));
    }

    @Test
    public void j25_guardianBossBattleAndScriptGoesOn() throws Exception {
        GameDriver.newGame();
        GameDriver.set("Game", "encounters", false);
        GameDriver.set("Game", "paused", true);
        Thread.sleep(150);
        GameDriver.set("Game", "sceneCode", (byte) 1);
        GameDriver.set("Game", "currentState", 7);
        GameDriver.set("Game", "paused", false);
        assertTrue(until(5000, () -> GameDriver.getInt("Game", "currentState") == 10));
        GameDriver.place(200, 160, 0);
        GameDriver.hold(GameDriver.UP, 500);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("question, yes -> op 0 mode 2", GameDriver.pressUntil(GameDriver.FIRE, 5000, 8));
        assertEquals(1, GameDriver.getInt("Game", "bossBattle") & GameDriver.getInt("Game", "eventBattle"));
        assertEquals(1, GameDriver.getInt("BattleScreen", "bossEnemyCount"));
        assertEquals(12, at(GameDriver.get("BattleScreen", "bossIds"), 0));
        assertEquals("boss HP = column 2 x 10", 150, enemyHp(0));
        put(bs("heroGauges"), 950, 0);
        ring();
        GameDriver.press(GameDriver.DOWN);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(until(2000, () -> message().equals("\u65e0\u6cd5\u9003\u8dd1")));
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = 0;  // the hero misses, the boss skill roll (chance 25 %) succeeds
        for (int k = 0; k < 10 && !message().isEmpty(); k++) GameDriver.press(GameDriver.FIRE);
        int h = ring();
        int[] hp0 = {hp(0), hp(1), hp(2)};
        for (int k = 0; k < 3; k++) if (k != h) put(bs("heroGauges"), 0, k);
        put(bs("enemyGauges"), 2000, 0);
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("boss skill: flat 25 on one hero", until(5000, () -> hp0[0] - hp(0) == 25 || hp0[1] - hp(1) == 25 || hp0[2] - hp(2) == 25));
        rnd.v = 100;
        put(bs("enemyStats"), 1, 0, 2);
        int g = gold();
        put(bs("heroGauges"), 950, 0);
        ring();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue(until(5000, () -> bsInt("state") == 11));
        assertTrue("rewards, then the script", GameDriver.pressUntil(GameDriver.FIRE, 10000, 9));
        assertEquals("boss gold column 18", g + 100, gold());
        assertEquals("treasure 0", 1, at(GameDriver.get("MenuScreen", "upgradeLevels"), 0));
        assertTrue(GameDriver.pressUntil(GameDriver.FIRE, 10000, 10));
        assertEquals("the script went on", 2, GameDriver.getInt("Game", "stage"));
    }

    @Test
    public void j26_rewardsExpLevelSkillGoldThenMap() throws Exception {
        battle(99, () -> { put(gd("heroExp"), 55, 0); put(gd("heroStats"), 0, 1, 2); }, (byte) 0);  // 1 enemy; hero 1 down
        put(bs("enemyStats"), 1, 0, 2);
        int g = gold(), lv = ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue();
        ring();
        GameDriver.press(GameDriver.FIRE);
        GameDriver.press(GameDriver.FIRE);
        assertTrue("victory", until(5000, () -> bsInt("state") == 11));
        int[] r = ((int[]) bs("rewards")).clone();
        assertEquals("a fallen hero gets no exp", 0, r[1]);
        java.util.Set<Integer> shown = new java.util.TreeSet<>();
        for (long end = System.currentTimeMillis() + 10000; GameDriver.getInt("Game", "currentState") == 8 && System.currentTimeMillis() < end; ) {
            GameDriver.press(GameDriver.FIRE);
            shown.add(GameDriver.getInt("Game", "noticeKind"));
        }
        assertTrue("exp, level up, new skill, gold shown: " + shown, shown.containsAll(java.util.Arrays.asList(1, 2, 3, 4)));
        assertTrue("map returns", GameDriver.waitState(2000, 10));
        assertEquals(55 + r[0], at(gd("heroExp"), 0));
        assertEquals(lv + 1, ((Number) GameDriver.call("GameData", "getLevel", 0)).intValue());
        assertEquals(g + r[3], gold());
    }

    @Test
    public void j27_eventDefeatReviveThenGameOver() throws Exception {
        GameDriver.newGame();
        GameDriver.set("RandomUtil", "rng", rnd);
        rnd.v = 100;
        for (int k = 0; k < 3; k++) put(gd("heroStats"), 1, k, 2);
        ((byte[]) GameDriver.get("BattleScreen", "bossIds"))[0] = 12;
        GameDriver.set("BattleScreen", "bossEnemyCount", (byte) 1);
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = true;  // set by the test only: the revive path
        GameDriver.set("Game", "eventBattle", true);
        GameDriver.set("Game", "currentState", 7);
        assertTrue(GameDriver.waitState(3000, 8));
        put(bs("enemySpeeds"), 300, 0);
        assertTrue("all heroes down", until(10000, () -> message().equals("\u5168\u519b\u9635\u4ea1")));
        for (int k = 0; k < 10 && hp(0) < at(gd("heroMaxStats"), 0, 2); k++) GameDriver.press(GameDriver.FIRE);
        assertTrue("revived", until(3000, () -> hp(0) == at(gd("heroMaxStats"), 0, 2) && hp(2) == at(gd("heroMaxStats"), 2, 2)));
        assertEquals(8, GameDriver.getInt("Game", "currentState"));
        ((boolean[]) GameDriver.get("Game", "bonus"))[1] = false;
        for (int k = 0; k < 3; k++) put(gd("heroStats"), 1, k, 2);
        assertTrue(until(10000, () -> message().equals("\u5168\u519b\u9635\u4ea1")));
        assertTrue("game over", GameDriver.pressUntil(GameDriver.FIRE, 3000, 13));
    }
}
