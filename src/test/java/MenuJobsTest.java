/*
 * Drives the in-game menu with key presses and checks MenuScreen and GameData fields after each
 * step. One new game serves the whole class. Before each test, mapPlay backs out of any menu or
 * message the previous test left open and resets GameData, so every test starts on the map. Tests
 * set up data through GameData calls or by writing its arrays directly. They then walk the menus
 * with keys and use expectMessage to check and dismiss each result message. State 11 is the menu
 * and 10 the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

/** In-game menu: menu, status, equipment, bag, treasures, upgrades, shop, system menu. */
public class MenuJobsTest {

    static final int UP = GameDriver.UP, DOWN = GameDriver.DOWN, LEFT = GameDriver.LEFT, RIGHT = GameDriver.RIGHT,
            FIRE = GameDriver.FIRE, SOFT1 = GameDriver.SOFT1, SOFT2 = GameDriver.SOFT2;

    /**
     * Static so the new game runs only once per class; the game stays loaded between tests.
     */
    static boolean started;

    /** Map play with new-game data: one new game per class, then the menu left by its keys and GameData reset. */
    @Before
    public void mapPlay() throws Exception {
        if (!started) GameDriver.newGame();
        started = true;
        // Makes up to 12 presses: FIRE while a message shows, since the message takes confirm, and
        // otherwise SOFT2, which backs out one level.
        for (int i = 0; i < 12 && GameDriver.getInt("Game", "currentState") != 10; i++) {
            GameDriver.keys(GameDriver.getInt("HudRenderer", "messageVisible") == 1 ? FIRE : SOFT2);
        }
        assertTrue("back on the map", GameDriver.waitState(1000, 10));
        // GameData.reset runs after the menu is left, so each test sees new-game data whatever the
        // last one bought, used or equipped.
        GameDriver.call("GameData", "reset");
    }

    static int menu(String name) throws Exception {
        return GameDriver.getInt("MenuScreen", name);
    }

    static short[] stats(int hero) throws Exception {
        return ((short[][]) GameDriver.get("GameData", "heroMaxStats"))[hero];
    }

    /** Asserts the message on screen, then dismisses it once it takes keys (after its opening frames). */
    static void expectMessage(String text) throws Exception {
        // Waits up to 1 s for messageTimer to reach 4, because keys sent before then are not taken
        // by the message.
        for (int i = 0; i < 50 && GameDriver.getInt("HudRenderer", "messageTimer") < 4; i++) Thread.sleep(20);
        assertTrue("message " + text, GameDriver.getInt("HudRenderer", "messageVisible") == 1);
        assertEquals(text, GameDriver.get("HudRenderer", "message"));
        GameDriver.keys(FIRE);
        assertFalse(GameDriver.getInt("HudRenderer", "messageVisible") == 1);
    }

    static int pixel(int x, int y) throws Exception {
        int[] px = new int[1];
        ((Image) GameDriver.get("Game", "bufferImage")).getRGB(px, 0, 1, x, y, 1, 1);
        return px[0] & 0xffffff;
    }

    /** Equipment tab, first hero, slot row (sub-state 1). */
    static void openSlots() throws Exception {
        // SOFT1 opens the menu and RIGHT moves to tab 1. The first FIRE enters the page and the
        // second picks the first hero's slot row.
        GameDriver.keys(SOFT1, RIGHT, FIRE, FIRE);
        assertEquals(1, menu("subState"));
    }

    /** Treasure tab (the last, reached by wrapping left), focus on the recorded treasure. */
    static void openTreasures() throws Exception {
        // LEFT from tab 0 wraps to tab 4.
        GameDriver.keys(SOFT1, LEFT, FIRE);
        assertEquals(4, menu("selectedIndex"));
        assertEquals(0, menu("subState"));
    }

    @Test
    public void menuOpensOverDimmedMapSwitchesTabsAndReturns() throws Exception {
        // Samples back-buffer pixel (8,300) before and after the menu opens, to check that the map
        // is dimmed underneath.
        int map = pixel(8, 300);
        GameDriver.keys(SOFT1);
        assertEquals(11, GameDriver.getInt("Game", "currentState"));
        assertEquals(0, menu("mode"));
        int dim = pixel(8, 300);
        assertTrue(map != dim);
        for (int shift = 0; shift < 24; shift += 8) {
            // Each of the three colour channels must be scaled by 119/255, within 2: a channel of
            // 255 becomes 119, and one of 100 becomes 46.
            assertEquals("dimmed channel " + shift, ((map >> shift) & 255) * 119 / 255, (dim >> shift) & 255, 2);
        }
        GameDriver.keys(LEFT);
        assertEquals("wraps to the last tab", 4, menu("selectedIndex"));
        // Two RIGHTs from tab 4 wrap through 0 to 1.
        GameDriver.keys(RIGHT, RIGHT);
        assertEquals(1, menu("selectedIndex"));
        GameDriver.keys(FIRE);
        assertEquals("in the page", 0, menu("subState"));
        GameDriver.keys(SOFT2);
        assertEquals("back on the tab row", -1, menu("subState"));
        assertEquals(1, menu("selectedIndex"));
        GameDriver.keys(SOFT2);
        assertTrue("back on the map", GameDriver.waitState(1000, 10));
    }

    @Test
    public void statusShowsEachHeroFromGameData() throws Exception {
        // 60 experience brings hero 1 to level 3 from new-game data.
        GameDriver.call("GameData", "addExp", 1, 60);
        GameDriver.keys(SOFT1, FIRE);
        // partyIds maps the status page's subIndex to a hero id.
        int[] ids = (int[]) GameDriver.get("MenuScreen", "partyIds");
        assertEquals(0, ids[menu("subIndex")]);
        GameDriver.keys(RIGHT);
        assertEquals(1, ids[menu("subIndex")]);
        assertEquals(3, ((Number) GameDriver.call("GameData", "getLevel", 1)).intValue());
        // Level 3: base + 2 x growth (attack 4, defence 2, HP 22, MP 8).
        assertArrayEquals(new short[] {32, 16, 224, 106, 8, 24, 10}, stats(1));
        GameDriver.keys(LEFT, LEFT);
        // Two LEFTs from hero 1 go to hero 0 and then wrap to the last hero, 2.
        assertEquals("wraps to the last hero", 2, ids[menu("subIndex")]);
        GameDriver.keys(SOFT2);
        assertEquals(-1, menu("subState"));
    }

    @Test
    public void equipmentEquipsComparesAndRefuses() throws Exception {
        // Items 0 and 1, one of each, are the two candidates for the first slot. Item 1 asks for
        // level 3, so choosing it next is refused.
        GameDriver.call("GameData", "addItem", 0, 1, true);
        GameDriver.call("GameData", "addItem", 1, 1, true);
        openSlots();
        GameDriver.keys(FIRE);
        assertEquals("candidate list", 2, menu("subState"));
        assertEquals(2, menu("itemCount"));
        GameDriver.keys(FIRE);
        expectMessage("装备成功");
        assertEquals(0, ((short[][][]) GameDriver.get("GameData", "equipped"))[0][0][0]);
        // Base attack 30 plus the item's 15.
        assertEquals("attack +15", 45, stats(0)[0]);
        // The equipped item leaves the bag.
        assertEquals(0, GameDriver.count(0));
        GameDriver.keys(FIRE);
        expectMessage("等级不足");
        // SOFT2 returns to the slot row and DOWN moves to the second slot, for which the bag holds
        // nothing.
        GameDriver.keys(SOFT2, DOWN, FIRE);
        expectMessage("无可用装备");
        assertEquals(1, menu("subState"));
    }

    @Test
    public void bagUsesConsumableThenDiscardsUntilEmpty() throws Exception {
        ((short[][]) GameDriver.get("GameData", "heroStats"))[0][2] = 50;
        // Tab 2 is the bag; the FIRE enters its category column.
        GameDriver.keys(SOFT1, RIGHT, RIGHT, FIRE);
        assertEquals("category column", 0, menu("subState"));
        GameDriver.keys(FIRE);
        assertEquals("list", 1, menu("subState"));
        assertEquals("the confirm that entered the list opens nothing", 0, menu("popupOpen"));
        GameDriver.keys(FIRE, FIRE);
        assertEquals("target choice", 1, menu("selectingTarget"));
        GameDriver.keys(FIRE);
        expectMessage("使用成功");
        // 30% of 220 is 66; added to 50 that gives 116.
        assertEquals("50 + 220 x 30%", 116, ((short[][]) GameDriver.get("GameData", "heroStats"))[0][2]);
        // One of the three new-game item 300 was used, leaving 2.
        assertEquals(2, GameDriver.count(300));
        GameDriver.keys(FIRE, DOWN, FIRE);
        assertEquals("discard box up to the count", 2, GameDriver.getInt("MenuScreen", "purchaseMaxCount"));
        // RIGHT raises the amount from 1 to 2, and FIRE discards both.
        GameDriver.keys(RIGHT, FIRE);
        assertEquals(0, GameDriver.count(300));
        assertEquals(1, menu("subState"));
        GameDriver.keys(FIRE, DOWN, FIRE, RIGHT, FIRE);
        assertEquals(0, GameDriver.count(301));
        // With item 301 discarded the same way, the list is empty and focus drops back to the
        // category column.
        assertEquals("emptied list returns to the categories", 0, menu("subState"));
    }

    @Test
    public void bagEquipsOnAHero() throws Exception {
        // Item 100 goes on hero 1, the second entry of the target list, and lands in slot 1.
        GameDriver.call("GameData", "addItem", 100, 1, true);
        GameDriver.keys(SOFT1, RIGHT, RIGHT, FIRE, DOWN, DOWN, FIRE, FIRE, FIRE);
        assertEquals(1, menu("selectingTarget"));
        GameDriver.keys(DOWN, FIRE);
        expectMessage("装备成功");
        assertEquals(100, ((short[][][]) GameDriver.get("GameData", "equipped"))[1][1][0]);
        // Hero 1's defence 12 plus the item's 10.
        assertEquals("defence 12 + 10", 22, stats(1)[1]);
        assertEquals(0, menu("subState"));
    }

    @Test
    public void bagEquipsAOneHeroItemOnThatHeroWhenHeIsNotFirst() throws Exception {
        // Puts hero 1 at the head of the party, with hero 0 second.
        GameDriver.set("GameData", "partyMembers", new int[] {1, 0, 2, -1});
        // Level 3 lets hero 0 pass item 1's level check.
        GameDriver.call("GameData", "addExp", 0, 60);
        GameDriver.call("GameData", "addItem", 1, 1, true);
        GameDriver.keys(SOFT1, RIGHT, RIGHT, FIRE, DOWN, FIRE, FIRE, FIRE);
        // Although the party order puts hero 1 first, the target chosen for item 1 is hero 0, the
        // only hero who can take it.
        assertEquals("item 1 is hero 0's alone", 0, ((int[]) GameDriver.get("MenuScreen", "targetIds"))[menu("targetIndex")]);
        GameDriver.keys(FIRE);
        expectMessage("装备成功");
        assertEquals("level 3 as item 1 asks", 1, ((short[][][]) GameDriver.get("GameData", "equipped"))[0][0][0]);
        // statsBefore holds hero 0's attack before equipping, 30, so the compare uses the hero who
        // takes the item.
        assertEquals("compared with hero 0's weapon", 30, ((int[]) GameDriver.get("MenuScreen", "statsBefore"))[0]);
    }

    @Test
    public void treasureGivenThenSwapped() throws Exception {
        openTreasures();
        GameDriver.keys(FIRE);
        // Before any boss reward is shown, choosing the treasure only brings up a message.
        expectMessage("尚未获得");
        GameDriver.keys(SOFT2, SOFT2);
        // Calling showBossReward directly records treasures 1 and 0 as earned.
        GameDriver.call("Game", "showBossReward", 1);
        GameDriver.call("Game", "showBossReward", 0);
        openTreasures();
        GameDriver.keys(FIRE, FIRE, FIRE);
        expectMessage("装备成功");
        int[][] slots = (int[][]) GameDriver.get("MenuScreen", "equipSlots");
        assertEquals(0, slots[0][1]);
        // 30 × 1.2 = 36.
        assertEquals("attack +20%", 36, stats(0)[0]);
        assertEquals("speed +1", 21, stats(0)[5]);
        // infoText is hero 0's name followed by a fixed suffix.
        assertEquals(((String[]) GameDriver.get("GameData", "heroNames"))[0] + "已装备", GameDriver.get("MenuScreen", "infoText"));
        // LEFT moves to the other treasure, which is then given to the second hero in the target
        // list.
        GameDriver.keys(LEFT, FIRE, FIRE, DOWN, FIRE);
        expectMessage("装备成功");
        assertEquals(1, slots[1][1]);
        GameDriver.keys(FIRE, FIRE, FIRE);
        // Choosing a treasure already in place opens the current / replacement compare, where FIRE
        // confirms the swap.
        assertEquals("current / replacement compare", 1, menu("replacingEquip"));
        GameDriver.keys(FIRE, FIRE);
        expectMessage("装备成功");
        assertEquals("swapped", 1, slots[0][1]);
        assertEquals(0, slots[1][1]);
        // Hero 0's attack is back to its base 30 once the +20% treasure has moved to hero 1.
        assertEquals(30, stats(0)[0]);
        assertEquals("defence +25%", 17, stats(0)[1]);
        assertEquals("attack +20%", 28, stats(1)[0]);
    }

    @Test
    public void treasureUpgradeCostsAndLimits() throws Exception {
        // Awards treasures 2 and 0. 25 cultivation covers one 20-point upgrade but not a second.
        GameDriver.call("Game", "showBossReward", 2);
        GameDriver.call("Game", "showBossReward", 0);
        GameDriver.call("GameData", "addCultivation", 25);
        openTreasures();
        GameDriver.keys(FIRE, DOWN, FIRE);
        assertEquals("before / after compare", 1, menu("upgradeOpen"));
        GameDriver.keys(FIRE);
        assertEquals("cost question", 1, menu("confirmOpen"));
        GameDriver.keys(FIRE);
        expectMessage("升级成功");
        assertEquals(2, ((int[]) GameDriver.get("MenuScreen", "upgradeLevels"))[0]);
        // 25 - 20 leaves 5, too little for the next upgrade.
        assertEquals("20 points paid", 5, GameDriver.getInt("GameData", "cultivation"));
        GameDriver.keys(FIRE, DOWN, FIRE, FIRE, FIRE);
        expectMessage("历练不足");
        // SOFT2 and two RIGHTs move to the third treasure, index 2, whose upgrade fails for lack
        // of gold instead.
        GameDriver.keys(SOFT2, RIGHT, RIGHT);
        assertEquals(2, menu("subIndex"));
        GameDriver.keys(FIRE, DOWN, FIRE, FIRE, FIRE);
        expectMessage("金币不足");
        assertEquals(500, GameDriver.gold());
        GameDriver.keys(SOFT2);
        ((int[]) GameDriver.get("MenuScreen", "upgradeLevels"))[2] = 5;
        GameDriver.keys(FIRE, DOWN, FIRE);
        expectMessage("已到最高级");
        GameDriver.keys(SOFT2);
        assertEquals(0, menu("popupOpen"));
    }

    @Test
    public void shopFromSystemMenuBuysAQuantity() throws Exception {
        // From the map, SOFT2 opens the system menu; DOWN and FIRE pick its second action, the
        // shop.
        GameDriver.keys(SOFT2, DOWN, FIRE);
        assertEquals(1, menu("mode"));
        GameDriver.keys(RIGHT);
        // RIGHT shows category 1, whose first shopTable row is item 100.
        assertEquals("category 1 rows of shopTable", 2, menu("shopRowCount"));
        assertEquals(100, ((short[][]) GameDriver.get("MenuScreen", "shopRows"))[0][0]);
        GameDriver.keys(LEFT, FIRE, FIRE);
        // With none of item 0 held, up to 99 can be bought.
        assertEquals(99, GameDriver.getInt("MenuScreen", "purchaseMaxCount"));
        GameDriver.keys(LEFT);
        // LEFT from 1 wraps to the maximum.
        assertEquals("wraps to 99 - held", 99, GameDriver.getInt("MenuScreen", "purchaseQuantity"));
        // Two RIGHTs wrap 99 to 1 and then 2. Buying 2 takes 500 gold down to 300, so item 0 costs
        // 100 each.
        GameDriver.keys(RIGHT, RIGHT, FIRE);
        expectMessage("购买成功");
        assertEquals(300, GameDriver.gold());
        assertEquals(2, GameDriver.count(0));
        // The next row's item costs more than the 300 gold left.
        GameDriver.keys(DOWN, FIRE, FIRE);
        expectMessage("金币不足");
        GameDriver.keys(SOFT2, SOFT2);
        assertEquals("back leads to the system menu", 5, menu("mode"));
    }

    @Test
    public void shopRefusesAtTheLimitAndWhenTheBagIsFull() throws Exception {
        // Brings item 300 to 99, the limit, then fills every empty bag row (first entry -1) with
        // item 200, so no free row is left.
        GameDriver.call("GameData", "addItem", 300, 99, true);
        short[][] bag = (short[][]) GameDriver.get("GameData", "itemTable");
        for (short[] row : bag) if (row[0] == -1) row[0] = 200;
        GameDriver.keys(SOFT2, DOWN, FIRE, LEFT, FIRE, FIRE);
        expectMessage("该物品已到上限");
        GameDriver.keys(DOWN, FIRE);
        // The next row is an item already held twice, so at most 97 more can be bought.
        assertEquals("99 - 2 held", 97, GameDriver.getInt("MenuScreen", "purchaseMaxCount"));
        GameDriver.keys(FIRE);
        // Buying it still fails because the bag has no free row, and gold stays at 500.
        expectMessage("背包空间不足");
        assertEquals(500, GameDriver.gold());
    }

    @Test
    public void systemMenuShowsSixActionsAndLeavesToTheMap() throws Exception {
        GameDriver.keys(SOFT2);
        assertEquals(5, menu("mode"));
        // menuActions lists the action ids of the six rows shown.
        assertArrayEquals(new int[] {0, 1, 5, 6, 7, 8}, (int[]) GameDriver.get("MenuScreen", "menuActions"));
        // The sixth row (action 8) is drawn like the fifth.
        assertEquals(pixel(120, 195), pixel(120, 220));
        GameDriver.keys(UP);
        // UP from the first action wraps to index 5.
        assertEquals("wraps to the sixth action", 5, menu("subIndex"));
        GameDriver.keys(SOFT2);
        assertTrue(GameDriver.waitState(1000, 10));
    }
}
