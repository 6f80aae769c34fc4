/*
 * Runs the menu screen in six variants chosen by the argument to `enter`. Mode 0 is a party menu
 * with status, equipment, bag, stage-text and treasure tabs; modes 1 and 4 are shops; mode 2 is a
 * bag that hands its choice to the battle; modes 3 and 5 are a save, volume and help menu. `enter`
 * records the state to return to, switches the game state and calls `initScreen`, which fills
 * `menuIds` and the working lists. After that the game loop calls `update` for input and `paint`
 * for drawing, and both dispatch on `menuIds[selectedIndex]` and `subState`. All state is static
 * and shared by the pages, so cursors such as `subIndex`, `itemIndex` and `scrollOffset` mean
 * something different on each page and are reset on every entry. Item and shop pages work on
 * copies of `GameData` rows in `itemRows` and `shopRows`, while buying, equipping and upgrading
 * write back through `GameData`.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Has no instances; every member is static, so only one menu can be active at a time, and values
 * that `initScreen` does not reset carry over from the previous visit.
 */
public final class MenuScreen {
    /**
     * State the game was in when `enter` ran; `exitScreen` switches back to it.
     */
    public static int lastScreen = -1;
    /**
     * Menu variant, 0 to 5, chosen by `enter`. `initScreen`, the tab painter and the page handlers
     * read it to pick the layout and how leaving works.
     */
    private static int mode = -1;
    /**
     * Depth of focus on the current page. -1 means the tab row has focus and `update` routes input
     * to `handleMenuInput`; 0, 1 and 2 are deeper levels whose meaning each page defines.
     */
    public static int subState = -1;
    /**
     * Index into `menuIds`; the id found there picks the painter and the input handler.
     */
    public static int selectedIndex = 0;
    /**
     * Shared cursor reused by every page: party position on the status, equip and level pages, the
     * bag tab, the shop row, the treasure index or the system action.
     */
    public static int subIndex = 0;
    /**
     * Absolute row in the bag list, or the equipment slot 0 to 2 on the equip page.
     */
    public static int itemIndex = 0;
    /**
     * Absolute row in the equip candidate list while the equip page is at `subState` 2.
     */
    public static int listIndex = 0;
    /**
     * Screen row of the cursor inside a scrolled list, from 0 to `visibleCount - 1`; the absolute
     * row is `scrollOffset + visibleRow`.
     */
    public static int visibleRow = 0;
    /**
     * Page ids for the tabs of the current mode, filled by `initScreen`; `menuCount` is its
     * length.
     */
    private static int[] menuIds;
    private static int menuCount;
    /**
     * Sheet of 16 by 16 icons, six per row, read by `drawIcon`. It is loaded for mode 0 and
     * released by `exitScreen`.
     */
    public static Image iconSheet;
    /**
     * Sheet of 25 by 25 treasure cells: the column comes from `colorClasses` and the row from the
     * treasure index.
     */
    public static Image treasureImage;
    public static Image panelImage;
    public static Image tabImage;
    public static Image buttonImage;
    public static Image listImage;
    public static Image menuImage;
    /**
     * Passed as `-(animTick >> 3)` to the cursor and arrow painters; reset to 0 on each entry.
     */
    private static byte animTick = 0;
    /**
     * Factor applied to every shop price, both shown and charged.
     */
    private static int priceMultiplier = 1;
    /**
     * Set by any change that needs the backdrop and page repainted; `paint` clears it after a full
     * pass.
     */
    public static boolean needsRedraw = false;
    /**
     * Stage text for the text page, wrapped to 146 pixels.
     */
    private static String[] wrappedLines = null;
    /**
     * Cells in `iconSheet` for equipment slots 0, 1 and 2.
     */
    private static byte[] slotIcons = {0, 4, 5, 3};
    /**
     * Working copies of `GameData.itemTable` rows picked by the current filter, in sorted order;
     * only the first `itemCount` rows are valid. Column 0 is the item id (id / 100 is its
     * category), 1 the hero it is limited to or -1, 2 the level required, 3 the count, 4 and 5 the
     * main stat and its value, 6 the bonus count in its ones digit, and 7 onward pairs of stat and
     * value.
     */
    public static short[][] itemRows = new short[100][15];
    public static int itemCount = 0;
    /**
     * Glyph ids for the five attributes on the status page. Each is paired by position with
     * `attrSlotIds`, which gives the `heroMaxStats` column shown.
     */
    private static final int[] attrIconIds = {23, 24, 26, 27, 25};
    public static final int[] bannerIds = {20, 21};
    private static final byte[] attrSlotIds = {0, 1, 4, 5, 6};
    /**
     * Number of list rows drawn: 3 on the equip page and 4 elsewhere. Not every mode resets it, so
     * it keeps the last value set.
     */
    private static byte visibleCount = 4;
    /**
     * First list row drawn at the top; the scroll handlers keep it between 0 and the row count
     * minus `visibleCount`.
     */
    public static int scrollOffset = 0;
    /**
     * Glyph ids for the bag tabs. `switchTab` maps tab 0 to category 3, tabs 1 to 3 to categories
     * 0 to 2, and any later tab to all items.
     */
    private static int[] tabIcons;
    /**
     * Copies of `GameData.shopTable` rows for the current shop tab: column 0 is the item id and
     * column 1 the base price.
     */
    public static short[][] shopRows = new short[100][2];
    public static int shopRowCount = 0;
    /**
     * Offsets from (82, 81) of the four treasure cells: bottom, right, top and left. The cursor
     * always sits on entry 0, and the cells rotate so the chosen treasure lands there.
     */
    public static int[][] treasureOffsets = {{25, 50}, {50, 25}, {25, 0}, {0, 25}};
    /**
     * Upward pixel scroll of the treasure description; `textScrollTimer` counts frames before
     * scrolling starts.
     */
    public static int textScroll = 0;
    public static int textScrollTimer = 0;
    /**
     * Set while the option popup or hero list was opened from the treasure page, so that
     * confirming assigns a treasure instead of an item.
     */
    private static boolean treasurePopup = false;
    /**
     * Upgrade price per treasure (row) at its current level (column). Treasures 0 and 1 are paid
     * in points from `GameData.cultivation()`, treasures 2 and 3 in gold. The popup that offers
     * upgrading opens only for owned treasures, so column 0 is not charged from it.
     */
    public static int[][] upgradeCosts = {{0, 20, 30, 50, 70}, {0, 20, 30, 50, 70}, {0, 4000, 6000, 10000, 15000},
            {0, 500, 2000, 3500, 10000}};
    /**
     * Level of each treasure: 0 means not owned and 1 to 5 owned. 5 is the cap checked before
     * upgrading.
     */
    public static int[] upgradeLevels = {0, 0, 0, 0};
    /**
     * Treasure held by each of the three heroes, as {glyph id of its name, treasure index}. {54,
     * -1} is the empty pair that `resetUpgrades` restores.
     */
    public static int[][] equipSlots = {{54, -1}, {54, -1}, {54, -1}};
    /**
     * Cell column in `treasureImage` for each treasure, refreshed by `describe`: 2 for not owned,
     * 0 for levels 1 to 3 and 1 for levels 4 and 5.
     */
    public static int[] colorClasses = {0, 0, 0, 0};
    /**
     * Wrapped description lines. `leftLines` is the selected treasure and `rightLines` the
     * comparison text in the upgrade and replace popups; `infoText` is the holder line from
     * `buildLevelText`.
     */
    public static String[] leftLines = null;
    public static String[] rightLines = null;
    public static String infoText = null;
    /**
     * Absolute tier under the cursor on the level page, kept between `cultivationLevels[hero] + 1`
     * and 9.
     */
    private static int levelProgress = 0;
    /**
     * Highest tier each hero has reached: -1 for none and 9 for the top of the ten tiers.
     */
    public static int[] cultivationLevels = {-1, -1, -1};
    /**
     * Cultivation points needed to reach each tier, indexed by tier.
     */
    private static int[] breakthroughCosts = {10, 20, 30, 40, 50, 60, 70, 80, 90, 100};
    /**
     * Glyph ids for the ten tiers, indexed by tier; `levelNames` below holds their text names.
     */
    private static final int[] levelTextIds = {102, 103, 104, 105, 106, 107, 108, 109, 110, 111};
    private static final String[] levelNames = {"散人", "灵虚", "和合", "元婴", "空冥", "履霜", "渡劫", "寂灭", "大乘", "上仙"};
    private static String levelDescription = null;
    /**
     * Gain per tier step, in stat order. `buildLevelDescription` labels index 0 攻击 (attack), 1 防御
     * (defense), 2 生命 (life), 3 魔力 (mana) and 5 速度 (speed); index 4 is 0.
     */
    private static int[] levelStatGains = {30, 10, 60, 36, 0, 1};
    /**
     * Level page text and its line count, both rebuilt by `buildLevelDescription`.
     */
    private static String[] wrappedDescription = null;
    private static int descriptionLines;
    /**
     * Action ids of the system menu rows. Each id is also the row of that entry in `listImage`,
     * and `handleSubMenu` and `paintSystemMenu` switch on them.
     */
    private static int[] menuActions = {0, 1, 5, 6, 7, 8};
    /**
     * True once a save was attempted, so the save page shows its result and any key in mask 458784
     * leaves it.
     */
    private static boolean statusPending = false;
    /**
     * Glyph id shown on the save page: 35 or 36 before saving, depending on column 9 of the slot
     * record, and 37 or 38 after.
     */
    private static int actionLabelId;
    /**
     * Help text scroll position, its number of positions and the count of lines drawn, all set by
     * `loadHelpText`.
     */
    private static short listScroll = 0;
    private static short listScrollMax = 0;
    private static short visibleLines = 0;
    /**
     * Quantity box state. `purchaseType` 0 removes items and pays nothing, 1 buys, and 2 adds gold
     * and removes items. `purchaseMaxCount` bounds the quantity, which wraps between 1 and that
     * limit.
     */
    private static boolean purchaseOpen = false;
    private static byte purchaseType = -1;
    private static int purchaseMaxCount = 99;
    private static int purchaseQuantity = 1;
    private static int unitPrice = 1;
    private static int purchaseItemId = 1;
    /**
     * When set, a successful purchase also calls `Game.onPurchaseDone`.
     */
    private static boolean purchaseAfterAction = false;
    /**
     * Title glyph for the quantity box, indexed by `purchaseType`.
     */
    private static int[] purchaseIconIds = {16, 39, 40};
    /**
     * Popup flags. `popupOpen` routes input to `handlePopup`, and the others choose which popup it
     * is; `handlePopup` and `paintPopup` test them in a fixed order.
     */
    private static boolean popupOpen = false;
    private static boolean selectingTarget = false;
    private static boolean replacingEquip = false;
    private static boolean confirmOpen = false;
    private static boolean upgradeOpen = false;
    private static boolean appraiseOpen = false;
    private static boolean appraiseItemOpen = false;
    /**
     * Hero an item is limited to while its target is being chosen, or -1 when any party member may
     * be chosen. Any value other than -1 locks the target cursor.
     */
    private static int forcedTarget = -1;
    /**
     * Entries of the open popup: option glyph ids in an option list, or hero ids while
     * `selectingTarget` is set. `targetIndex` is the cursor and `targetCount` the length.
     */
    private static int[] targetIds;
    private static int targetIndex;
    private static int targetCount;
    /**
     * Scroll and delay counters for the two text panels of the upgrade and replace popups.
     */
    private static int leftScroll = 0;
    private static int leftTimer = 0;
    private static int rightScroll = 0;
    private static int rightTimer = 0;
    /**
     * Party heroes in party order, holding only ids 0 to 2. `partySize` counts them and is -1
     * after `exitScreen`.
     */
    private static int[] partyIds = new int[3];
    private static int partySize;
    /**
     * Stat totals from `statTotals` for the equipped item and for the candidate, compared by
     * `paintItemDetailLong`.
     */
    private static int[] statsBefore;
    private static int[] statsAfter;
    /**
     * Sprite copies of the party heroes, made by `loadParty` for the status and level pages.
     */
    private static Entity[] partyHeroes = new Entity[3];

    /**
     * Reads `Game.currentState` before switching to state 11, so `lastScreen` holds the screen the
     * menu was opened from. `initScreen` runs after the switch and sets up the chosen mode.
     */
    public static void enter(int newMode) {
        MenuScreen.lastScreen = Game.currentState;
        MenuScreen.mode = newMode;
        Game.changeState(11);
        MenuScreen.initScreen();
    }

    /**
     * Clears the cursors and overlays, then fills `menuIds` and the working lists for `mode`.
     */
    private static void initScreen() {
        MenuScreen.animTick = 0;
        MenuScreen.popupOpen = false;
        MenuScreen.purchaseOpen = false;
        HudRenderer.messageVisible = false;
        HudRenderer.dialogVisible = false;
        MenuScreen.needsRedraw = true;
        MenuScreen.selectedIndex = 0;
        MenuScreen.subIndex = 0;
        MenuScreen.itemIndex = 0;
        MenuScreen.listIndex = 0;
        MenuScreen.visibleRow = 0;
        MenuScreen.scrollOffset = 0;
        switch (MenuScreen.mode) {
            case 0: {
                // Mode 0 has five tabs: status (0), equipment (14), bag (2), stage text (3) and
                // treasures (114). `tabIcons` are the glyphs of the bag's tab column.
                MenuScreen.menuIds = new int[]{0, 14, 2, 3, 114};
                MenuScreen.tabIcons = new int[]{80, 81, 82, 83, 85};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                MenuScreen.subState = -1;
                MenuScreen.iconSheet = Assets.loadPackedImage("/u/p");
                MenuScreen.treasureImage = Assets.loadPackedImage("/u/t");
                // Hero sprites are placed at (camera x + 71, camera y + 127), the same point
                // `handleHeroSelect` uses on the status page.
                int dx = Camera.getCameraX() + 32;
                int dy = Camera.getCameraY() + 81;
                MenuScreen.loadParty(true, dx + 19 + 20, dy - 4 + 50);
                return;
            }
            case 1: {
                if (Game.hasSave) {
                    if (Game.hasFlag(12)) {
                    }
                    // Shop prices start at their base value on each entry.
                    MenuScreen.priceMultiplier = 1;
                }
                MenuScreen.visibleCount = 4;
                // Four shop tabs. `handleMenuInput` refilters using the tab index as the category,
                // so tab 0 opens on category 0.
                MenuScreen.menuIds = new int[]{81, 82, 83, 80};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                MenuScreen.filterShop(0);
                MenuScreen.subState = -1;
                return;
            }
            case 2: {
                MenuScreen.visibleCount = 4;
                // A single bag page that opens straight into the list of category 3 items;
                // `switchTab(0, true)` sets `subState` to 1 when any exist.
                MenuScreen.menuIds = new int[]{98};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                if (MenuScreen.mode == 2) {
                    MenuScreen.switchTab(0, true);
                } else {
                    MenuScreen.subState = 0;
                    MenuScreen.switchTab(0, false);
                }
                // Only the ids are needed here, for the target list, so no sprites are made.
                MenuScreen.loadParty(false, 0, 0);
                break;
            }
            case 3: {
                // System menu opened with the save page already showing: `subIndex` 2 selects
                // action 5 in `menuActions`, and `subState` 1 shows its page.
                MenuScreen.menuIds = new int[]{4};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                MenuScreen.subState = 1;
                MenuScreen.subIndex = 2;
                MenuScreen.updateSaveLabel();
                return;
            }
            case 4: {
                MenuScreen.visibleCount = 4;
                // A single shop page of category 3 that starts with the row cursor active, since
                // it has no tab row.
                MenuScreen.menuIds = new int[]{99};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                MenuScreen.filterShop(3);
                MenuScreen.subState = 0;
                return;
            }
            case 5: {
                // System menu opened on its list of actions.
                MenuScreen.menuIds = new int[]{4};
                MenuScreen.menuCount = MenuScreen.menuIds.length;
                MenuScreen.subState = 0;
                MenuScreen.updateSaveLabel();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Drops the loaded sheets and hero copies and returns to `lastScreen`; a `partySize` of -1
     * marks the party as not loaded.
     */
    public static void exitScreen() {
        MenuScreen.panelImage = null;
        MenuScreen.iconSheet = null;
        MenuScreen.treasureImage = null;
        for (int member = 0; member < MenuScreen.partySize; ++member) {
            MenuScreen.partyHeroes[member] = null;
        }
        MenuScreen.partySize = -1;
        Game.changeState(MenuScreen.lastScreen);
    }

    /**
     * A full repaint, including the map or battle underneath, happens only when `needsRedraw`
     * is set. On other frames only the self-animating treasure page and the overlays are
     * repainted, which keeps the scrolling text moving without redrawing the scene.
     */
    public static void paint(Graphics g) {
        if (MenuScreen.needsRedraw) {
            // The backdrop depends on where the menu was opened from. State 8 redraws the
            // battle, and every other state redraws the map and scene, both dimmed.
            switch (MenuScreen.lastScreen) {
                case 8: {
                    Game.battleScreen.paint(g);
                    HudRenderer.drawTintedScreen(g, 0, 136);
                    break;
                }
                default: {
                    Camera.render(g, Camera.getCameraX(), Camera.getCameraY());
                    HudRenderer.paintScene(g);
                    HudRenderer.drawTintedScreen(g, 0, 136);
                }
            }
            HudRenderer.paintBackdrop(g);
            MenuScreen.paintTabs(g);
            // The page painter is chosen by the id of the current tab.
            switch (MenuScreen.menuIds[MenuScreen.selectedIndex]) {
                case 0: {
                    MenuScreen.paintTabPanel(g);
                    break;
                }
                case 2:
                case 98: {
                    MenuScreen.paintBagPage(g);
                    break;
                }
                case 3: {
                    MenuScreen.paintTextPanel(g);
                    break;
                }
                case 4: {
                    MenuScreen.paintSystemMenu(g);
                    break;
                }
                case 14: {
                    MenuScreen.paintEquipPanel(g);
                    break;
                }
                case 80:
                case 81:
                case 82:
                case 83:
                case 84:
                case 99: {
                    MenuScreen.paintListPage(g);
                    break;
                }
                case 87: {
                    MenuScreen.paintLevel(g);
                    break;
                }
                case 114: {
                    MenuScreen.paintTreasurePage(g);
                    break;
                }
                default:
                    break;
            }
            // Overlays are drawn last, over the page, in this order: popup, quantity box, message,
            // dialog.
            MenuScreen.paintPopup(g);
            MenuScreen.paintPurchase(g);
            HudRenderer.paintMessage(g);
            HudRenderer.paintDialog(g);
            MenuScreen.needsRedraw = false;
            return;
        }
        switch (MenuScreen.menuIds[MenuScreen.selectedIndex]) {
            case 114: {
                MenuScreen.paintTreasurePage(g);
                break;
            }
            default:
                break;
        }
        MenuScreen.paintPopup(g);
        MenuScreen.paintPurchase(g);
        HudRenderer.paintMessage(g);
        HudRenderer.paintDialog(g);
    }

    /**
     * Input goes to the first active layer. A message or dialog swallows it, then come the popup,
     * the quantity box, the tab row when `subState` is -1, and finally the page handler for the
     * current tab id.
     */
    public static void update() {
        if (HudRenderer.messageVisible || HudRenderer.dialogVisible) {
            return;
        }
        if (MenuScreen.popupOpen) {
            MenuScreen.handlePopup();
            return;
        }
        if (MenuScreen.purchaseOpen) {
            MenuScreen.handlePurchase();
            return;
        }
        if (MenuScreen.subState == -1) {
            MenuScreen.handleMenuInput();
            return;
        }
        switch (MenuScreen.menuIds[MenuScreen.selectedIndex]) {
            case 0: {
                MenuScreen.handleHeroSelect();
                return;
            }
            case 2:
            case 98: {
                MenuScreen.handleBagPage();
                return;
            }
            // The stage text page reacts to no key here.
            case 3: {
                return;
            }
            case 4: {
                MenuScreen.handleSubMenu();
                return;
            }
            case 14: {
                MenuScreen.handleEquipInput();
                return;
            }
            case 80:
            case 81:
            case 82:
            case 83:
            case 84:
            case 99: {
                MenuScreen.handleListInput();
                break;
            }
            case 87: {
                MenuScreen.handleLevelInput();
                return;
            }
            case 114: {
                MenuScreen.handleTreasureInput();
                return;
            }
            default:
                break;
        }
    }

    /**
     * Tab-row input. Mask 262144 leaves the menu, except in mode 1, where it reopens the screen as
     * mode 5. Masks 4112 and 8256 step to the previous or next tab with wrap-around and prepare
     * that tab, and mask 229664 moves focus into the page.
     */
    private static void handleMenuInput() {
        if (Game.isKeyPressed(262144)) {
            if (MenuScreen.mode == 1) {
                MenuScreen.enter(5);
                return;
            }
            Game.changeState(MenuScreen.lastScreen);
            MenuScreen.exitScreen();
            return;
        }
        if (Game.isKeyPressed(4112)) {
            // Decrements first, then wraps: from tab 0 with five tabs the index becomes 4.
            MenuScreen.selectedIndex = --MenuScreen.selectedIndex < 0 ? MenuScreen.menuCount - 1 : MenuScreen.selectedIndex;
            switch (MenuScreen.mode) {
                case 0: {
                    if (MenuScreen.selectedIndex == 0) {
                        int dx = Camera.getCameraX() + 32;
                        int dy = Camera.getCameraY() + 81;
                        MenuScreen.subIndex = 0;
                        MenuScreen.updateHero(MenuScreen.subIndex, dx + 19 + 20, dy - 4 + 50);
                        break;
                    }
                    if (MenuScreen.selectedIndex == 1) {
                        MenuScreen.subIndex = 0;
                        // The equip page lists three rows and the bag four, so changing tabs sets
                        // `visibleCount` for the page about to show.
                        MenuScreen.visibleCount = 3;
                        break;
                    }
                    if (MenuScreen.selectedIndex == 2) {
                        MenuScreen.subIndex = 0;
                        MenuScreen.visibleCount = 4;
                        break;
                    }
                    if (MenuScreen.selectedIndex == 3) {
                        // The text table holds two entries per stage, and this picks the second
                        // one. For example, stage 3 reads entry 7.
                        MenuScreen.wrappedLines = Layout.wrapText("$" + Script.texts[(Game.stage << 1) + 1], 146);
                        break;
                    }
                    if (MenuScreen.selectedIndex == 4) {
                        // The treasure tab always opens on the treasure recorded in
                        // `GameData.treasureIndex`, not on 0.
                        MenuScreen.subIndex = GameData.treasureIndex;
                        MenuScreen.leftLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex], true);
                        MenuScreen.buildLevelText(MenuScreen.subIndex);
                    }
                    break;
                }
                case 1: {
                    // In the shop the tab index is also the item category, so each tab lists the
                    // shop rows whose id / 100 equals it.
                    MenuScreen.filterShop(MenuScreen.selectedIndex);
                    break;
                }
                default:
                    break;
            }
            MenuScreen.needsRedraw = true;
            return;
        }
        if (Game.isKeyPressed(8256)) {
            ++MenuScreen.selectedIndex;
            // Moving past the last tab wraps back to 0.
            MenuScreen.selectedIndex = MenuScreen.selectedIndex > MenuScreen.menuCount - 1 ? 0 : MenuScreen.selectedIndex;
            switch (MenuScreen.mode) {
                case 0: {
                    if (MenuScreen.selectedIndex == 0) {
                        int dx = Camera.getCameraX() + 32;
                        int dy = Camera.getCameraY() + 81;
                        MenuScreen.subIndex = 0;
                        MenuScreen.updateHero(MenuScreen.subIndex, dx + 19 + 20, dy - 4 + 50);
                        break;
                    }
                    if (MenuScreen.selectedIndex == 1) {
                        MenuScreen.subIndex = 0;
                        MenuScreen.visibleCount = 3;
                        break;
                    }
                    if (MenuScreen.selectedIndex == 2) {
                        MenuScreen.subIndex = 0;
                        MenuScreen.visibleCount = 4;
                        break;
                    }
                    if (MenuScreen.selectedIndex == 3) {
                        MenuScreen.wrappedLines = Layout.wrapText("$" + Script.texts[(Game.stage << 1) + 1], 146);
                        break;
                    }
                    if (MenuScreen.selectedIndex == 4) {
                        MenuScreen.subIndex = GameData.treasureIndex;
                        MenuScreen.leftLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex], true);
                        MenuScreen.buildLevelText(MenuScreen.subIndex);
                    }
                    break;
                }
                case 1: {
                    MenuScreen.filterShop(MenuScreen.selectedIndex);
                    break;
                }
                default:
                    break;
            }
            MenuScreen.needsRedraw = true;
            return;
        }
        // Entering a page. Most tabs start at `subState` 0, with the cursors reset at the end of
        // this block.
        if (Game.isKeyPressed(229664)) {
            switch (MenuScreen.mode) {
                case 0: {
                    if (MenuScreen.selectedIndex == 2) {
                        // The bag is filled with the first tab's category without entering the
                        // list, so its details show while the tab column has focus.
                        MenuScreen.switchTab(0, false);
                        break;
                    }
                    if (MenuScreen.selectedIndex == 3) {
                        // The stage text page keeps focus on the tab row.
                        return;
                    }
                    if (MenuScreen.selectedIndex == 4) {
                        // The treasure page starts on the recorded treasure and returns early, so
                        // that `subIndex` is kept rather than reset to 0 below.
                        MenuScreen.subState = 0;
                        MenuScreen.subIndex = GameData.treasureIndex;
                        MenuScreen.leftLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex], true);
                        MenuScreen.buildLevelText(MenuScreen.subIndex);
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    break;
                }
                default:
                    break;
            }
            MenuScreen.subState = 0;
            MenuScreen.subIndex = 0;
            MenuScreen.itemIndex = 0;
            MenuScreen.needsRedraw = true;
        }
    }

    /**
     * Draws the equipment page: the hero name, with arrows when there are several heroes; the
     * three equipment slots; the treasure row; the candidate list on the right; and, once a slot
     * is chosen, the stats of its current item.
     */
    private static void paintEquipPanel(Graphics g) {
        MenuScreen.paintFrame(g, true, true);
        MenuScreen.paintNameBox(g, 90, 78, 60, GameData.heroNameIds[MenuScreen.partyIds[MenuScreen.subIndex]]);
        if (MenuScreen.subState == 0) {
            if (MenuScreen.partySize > 1) {
                // With a single hero there is nothing to switch, so a cursor frame replaces the
                // arrows.
                HudRenderer.drawArrows(g, 90, 83, 62, MenuScreen.animTick >> 3, false);
            } else {
                MenuScreen.paintButton(g, 86, 77, 68, 22, -(MenuScreen.animTick >> 3));
            }
        }
        for (int slot = 0; slot < 3; slot++) {
            MenuScreen.paintEquipSlot(g, 42, 101 + slot * 22, MenuScreen.partyIds[MenuScreen.subIndex], slot);
        }
        HudRenderer.drawButton(g, 42, 167, 26, 23, 1);
        HudRenderer.drawButton(g, 68, 167, 128, 23, 1);
        // The treasure row shows the name glyph stored in `equipSlots`, which is 54 for the empty
        // pair.
        HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.equipSlots[MenuScreen.partyIds[MenuScreen.subIndex]][0]], 132, 180, 15526577, Graphics.HCENTER | Graphics.VCENTER);
        MenuScreen.drawIcon(g, 3, 55, 180);
        HudRenderer.drawButton(g, 42, 189, 156, 50, 1);
        MenuScreen.paintItemList(g);
        if (MenuScreen.subState == 1) {
            // Cursor over the chosen slot; slot rows are 22 pixels apart, starting at y 100.
            MenuScreen.paintButton(g, 66, 100 + MenuScreen.itemIndex * 22, 57, 24, -(MenuScreen.animTick >> 3));
            MenuScreen.paintItemDetail(g, GameData.equipped[MenuScreen.partyIds[MenuScreen.subIndex]][MenuScreen.itemIndex], 47, 194);
        }
    }

    /**
     * Draws the candidate column. Empty frames come first for every row; in sub-states 1 and 2 the
     * item names and counts from `itemRows` follow. In sub-state 2 it adds the cursor and the
     * comparison for `listIndex`.
     */
    private static void paintItemList(Graphics g) {
        for (int row = 0; row < MenuScreen.visibleCount; row++) {
            HudRenderer.drawButton(g, 121, 22 * row + 81 + 20, 74, 23, 1);
        }
        if (MenuScreen.popupOpen) {
            return;
        }
        if (MenuScreen.subState == 2) {
            MenuScreen.paintItemSlot(g, MenuScreen.listIndex, 47, 166);
        }
        if (MenuScreen.subState == 1 || MenuScreen.subState == 2) {
            // A list shorter than the view is drawn from row 0 and padded with the empty glyph 54;
            // a longer one is drawn from `scrollOffset`.
            if (MenuScreen.itemCount < MenuScreen.visibleCount) {
                for (int row = 0; row < MenuScreen.itemCount; row++) {
                    int dy = 23 * row + 81 + 25;
                    short itemId = MenuScreen.itemRows[row + MenuScreen.scrollOffset][0];
                    HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], 125, dy, 15526577, Graphics.TOP | Graphics.LEFT);
                    MenuScreen.paintItemCard(g, row, 173, dy);
                }
                for (int row = MenuScreen.itemCount; row < MenuScreen.visibleCount; row++) {
                    HudRenderer.drawGlyphs(g, Assets.zkShorts[54], 161, 23 * row + 81 + 32, 15526577, Graphics.HCENTER | Graphics.VCENTER);
                }
            } else {
                for (int row = 0; row < MenuScreen.visibleCount; row++) {
                    int dy = 23 * row + 81 + 25;
                    short itemId = MenuScreen.itemRows[row + MenuScreen.scrollOffset][0];
                    HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], 124, dy, 15526577, Graphics.TOP | Graphics.LEFT);
                    MenuScreen.paintItemCard(g, row + MenuScreen.scrollOffset, 172, dy);
                }
            }
        }
        if (MenuScreen.subState == 2) {
            MenuScreen.paintButton(g, 119, 22 * MenuScreen.visibleRow + 81 + 19, 78, 24, -(MenuScreen.animTick >> 3));
        }
        // The scroll bar gets a row count only while an item is being picked from the list;
        // otherwise 0 is passed.
        HudRenderer.drawProgressBar(g, 194, 100, 24 * MenuScreen.visibleCount - 4, MenuScreen.subState == 2 ? MenuScreen.itemCount : 0, MenuScreen.listIndex);
    }

    /**
     * Shows the comparison for list row `row`. A row whose column 6 lies between 1 and 9, so not
     * yet raised by the +10 that 鉴定 (appraisal) adds, shows glyph 32 instead.
     */
    private static void paintItemSlot(Graphics g, int row, int dx, int dy) {
        if (row >= MenuScreen.itemCount) {
            return;
        }
        short itemId;
        if ((itemId = MenuScreen.itemRows[row][0]) > -1) {
            if (MenuScreen.itemRows[row][6] > 0 && MenuScreen.itemRows[row][6] < 10) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[32], dx, dy + 14, 16711680, 0);
                return;
            }
            MenuScreen.paintItemDetailLong(g, itemId, dx, dy + 28, 0);
        }
    }

    /**
     * Icon box and name box for one equipment slot. The name is the item's, or glyph 54 when
     * column 0 of the equipped row is -1 or lower.
     */
    private static void paintEquipSlot(Graphics g, int dx, int dy, int heroId, int slot) {
        HudRenderer.drawButton(g, dx, dy, 26, 23, 1);
        HudRenderer.drawButton(g, dx + 26, dy, 54, 23, 1);
        short itemId;
        if ((itemId = GameData.equipped[heroId][slot][0]) > -1) {
            MenuScreen.drawIcon(g, MenuScreen.slotIcons[slot], dx + 13, dy + 13);
            HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx + 53, dy + 13, 15526577, Graphics.HCENTER | Graphics.VCENTER);
            return;
        }
        MenuScreen.drawIcon(g, MenuScreen.slotIcons[slot], dx + 13, dy + 13);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[54], dx + 53, dy + 13, 15526577, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Lists an item row's main stat and its bonus pairs, two pairs per line: even pairs at `dx`,
     * odd ones at x 120. With three pairs, pairs 0 and 1 share the line at `dy + 14` and pair 2
     * starts the line at `dy + 28`.
     */
    private static void paintItemDetail(Graphics g, short[] itemRow, int dx, int dy) {
        if (itemRow[0] > -1) {
            HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[itemRow[4]]], dx, dy, 3085102, 0);
            MenuScreen.drawStyledText(g, itemRow[5], dx + 24, dy, 1);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[18], 120, dy, 3085102, Graphics.TOP | Graphics.LEFT);
            MenuScreen.drawStyledText(g, MenuScreen.statIconOf(itemRow[2]), 180, dy, 0);
            if (itemRow[6] > 0) {
                int lineOffset = 14;
                // Only the ones digit of column 6 counts pairs, so an appraised value such as 12
                // still gives 2.
                for (int pair = 0; pair < itemRow[6] % 10; ++pair) {
                    HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[itemRow[7 + (pair << 1)]]], dx + (120 - dx) * (pair % 2), dy + lineOffset, 3085102, 0);
                    MenuScreen.drawStyledText(g, itemRow[8 + (pair << 1)], dx + (120 - dx) * (pair % 2) + 24, dy + lineOffset, MenuScreen.bonusStyle(itemRow[7 + (pair << 1)]));
                    if (pair % 2 != 0) {
                        lineOffset += 14;
                    }
                }
                return;
            }
        }
    }

    /**
     * Equip page input at three depths: 0 chooses the hero, 1 the slot and 2 the replacement item.
     */
    private static void handleEquipInput() {
        if (MenuScreen.subState == 2) {
            // Mask 266256 leaves the list and goes back to choosing a slot, with the list cursors
            // reset.
            if (Game.isKeyPressed(266256)) {
                MenuScreen.subState = 1;
                MenuScreen.listIndex = 0;
                MenuScreen.visibleRow = 0;
                MenuScreen.scrollOffset = 0;
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(196640)) {
                if (MenuScreen.listIndex < MenuScreen.itemCount && MenuScreen.itemRows[MenuScreen.listIndex][0] > -1) {
                    // Column 2 of the row is the level required; a hero below that level cannot
                    // equip the item.
                    if (MenuScreen.itemRows[MenuScreen.listIndex][2] > GameData.getLevel(MenuScreen.partyIds[MenuScreen.subIndex])) {
                        HudRenderer.showMessage("等级不足", 16711680);
                    } else {
                        GameData.equip(MenuScreen.partyIds[MenuScreen.subIndex], MenuScreen.listIndex);
                        MenuScreen.visibleRow = 0;
                        MenuScreen.scrollOffset = 0;
                        MenuScreen.listIndex = 0;
                        // The list is rebuilt after equipping because the inventory changed. If
                        // nothing fits the slot any more, focus returns to the slot column.
                        MenuScreen.listEquipCandidates(MenuScreen.itemIndex, MenuScreen.partyIds[MenuScreen.subIndex], false);
                        if (MenuScreen.itemCount == 0) {
                            MenuScreen.subState = 1;
                        }
                        HudRenderer.showMessage("装备成功", 3085102);
                        // The comparison totals are refreshed for the newly equipped item and for
                        // the row now at the top of the list.
                        MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[MenuScreen.partyIds[MenuScreen.subIndex]][MenuScreen.itemIndex]);
                        MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[MenuScreen.listIndex]);
                    }
                }
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(16388)) {
                // Scroll rule shared by the lists in this class: the view scrolls up only when the
                // cursor is on screen row 0 and the absolute row is at most the count minus
                // `visibleCount`. With 6 rows and 4 visible, starting from row 5 at offset 2,
                // three presses bring the cursor to screen row 0 at row 2, and the next two move
                // the offset to 1 and then 0.
                if (MenuScreen.listIndex <= MenuScreen.itemCount - MenuScreen.visibleCount && MenuScreen.visibleRow == 0) {
                    MenuScreen.scrollOffset = MenuScreen.scrollOffset - 1 < 0 ? 0 : MenuScreen.scrollOffset - 1;
                }
                MenuScreen.listIndex = MenuScreen.listIndex - 1 < 0 ? 0 : MenuScreen.listIndex - 1;
                MenuScreen.visibleRow = MenuScreen.visibleRow - 1 < 0 ? 0 : MenuScreen.visibleRow - 1;
                if (MenuScreen.listIndex < MenuScreen.itemCount && MenuScreen.itemRows[MenuScreen.listIndex][0] > -1) {
                    MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[MenuScreen.listIndex]);
                }
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(33024)) {
                // Scrolls down only when the cursor is on the last screen row, capped at the count
                // minus `visibleCount`; with 6 rows and 4 visible the offset stops at 2.
                if (MenuScreen.visibleRow == MenuScreen.visibleCount - 1 && MenuScreen.listIndex >= MenuScreen.visibleCount - 1) {
                    MenuScreen.scrollOffset = MenuScreen.scrollOffset + 1 > MenuScreen.itemCount - 1 - (MenuScreen.visibleCount - 1) ? MenuScreen.scrollOffset : MenuScreen.scrollOffset + 1;
                }
                MenuScreen.listIndex = MenuScreen.listIndex + 1 > MenuScreen.itemCount - 1 ? MenuScreen.listIndex : MenuScreen.listIndex + 1;
                // In a list shorter than the view, the screen row equals the absolute row.
                MenuScreen.visibleRow = MenuScreen.itemCount < MenuScreen.visibleCount ? MenuScreen.listIndex : (MenuScreen.visibleRow + 1 > MenuScreen.visibleCount - 1 ? MenuScreen.visibleRow : MenuScreen.visibleRow + 1);
                if (MenuScreen.listIndex < MenuScreen.itemCount && MenuScreen.itemRows[MenuScreen.listIndex][0] > -1) {
                    MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[MenuScreen.listIndex]);
                }
                MenuScreen.needsRedraw = true;
                return;
            }
        } else if (MenuScreen.subState == 0) {
            // Hero switching is handled first; a press of 229664 in the same frame then opens the
            // slot column for that hero.
            MenuScreen.handleHeroSelect();
            if (Game.isKeyPressed(229664)) {
                MenuScreen.subState = 1;
                MenuScreen.listEquipCandidates(MenuScreen.itemIndex, MenuScreen.partyIds[MenuScreen.subIndex], false);
                MenuScreen.needsRedraw = true;
                return;
            }
        } else if (MenuScreen.subState == 1) {
            // Mask 204896 opens the candidate list for the current slot; `listEquipCandidates`
            // moves to depth 2 only if it found items.
            if (Game.isKeyPressed(204896)) {
                MenuScreen.listEquipCandidates(MenuScreen.itemIndex, MenuScreen.partyIds[MenuScreen.subIndex], true);
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(16388)) {
                // Slots wrap from 0 to 2 and back, and each move refreshes the candidate list and
                // its comparison.
                MenuScreen.itemIndex = MenuScreen.itemIndex - 1 < 0 ? 2 : MenuScreen.itemIndex - 1;
                MenuScreen.listEquipCandidates(MenuScreen.itemIndex, MenuScreen.partyIds[MenuScreen.subIndex], false);
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(33024)) {
                MenuScreen.itemIndex = MenuScreen.itemIndex + 1 > 2 ? 0 : MenuScreen.itemIndex + 1;
                MenuScreen.listEquipCandidates(MenuScreen.itemIndex, MenuScreen.partyIds[MenuScreen.subIndex], false);
                MenuScreen.needsRedraw = true;
                return;
            }
            // Mask 262144 returns to choosing a hero, with the slot cursor reset.
            if (Game.isKeyPressed(262144)) {
                MenuScreen.itemIndex = 0;
                MenuScreen.subState = 0;
                MenuScreen.needsRedraw = true;
            }
        }
    }

    /**
     * Copies into `itemRows` every item whose category matches `slotType` and that is either
     * unrestricted (-1) or limited to `heroIndex`, then sorts them by id. With `selectItem` set,
     * an empty result only shows a message; a non-empty one moves focus into the list at row 0.
     * When the list is entered, or when `selectItem` is clear, the comparison totals come from the
     * equipped item and the first row.
     */
    private static void listEquipCandidates(int slotType, int heroIndex, boolean selectItem) {
        MenuScreen.itemCount = 0;
        for (int index = 0; index < 100; ++index) {
            // Rows whose id is -1 or lower are skipped.
            if (GameData.itemTable[index][0] <= -1 || GameData.itemTable[index][0] / 100 != slotType || GameData.itemTable[index][1] != heroIndex && GameData.itemTable[index][1] != -1) continue;
            System.arraycopy(GameData.itemTable[index], 0, MenuScreen.itemRows[MenuScreen.itemCount], 0, GameData.itemTable[index].length);
            MenuScreen.itemCount++;
        }
        MenuScreen.sortItems();
        if (selectItem) {
            if (MenuScreen.itemCount == 0) {
                HudRenderer.showMessage("无可用装备", 3085102);
                return;
            }
            MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[heroIndex][slotType]);
            MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[0]);
            MenuScreen.subState = 2;
            MenuScreen.listIndex = 0;
            return;
        }
        MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[heroIndex][slotType]);
        MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[0]);
    }

    /**
     * Status page: hero sprite and name, level box and the stat block.
     */
    private static void paintTabPanel(Graphics g) {
        MenuScreen.paintFrame(g, true, true);
        MenuScreen.paintCharPanel(g);
        MenuScreen.paintCharacter(g, 47, 182);
    }

    /**
     * Draws the hero's stat row, a bar, and five attributes in two columns. Entries 0, 2 and 4 go
     * in the left column on rows 1, 2 and 3, and entries 1 and 3 on the right on rows 1 and 2;
     * rows are 14 pixels apart.
     */
    private static void paintCharacter(Graphics g, int dx, int dy) {
        HudRenderer.drawButton(g, dx + 70 - 9, dy - 75, 92, 50, 1);
        HudRenderer.drawStatRow(g, dx + 70 - 4, dy - 65, MenuScreen.partyIds[MenuScreen.subIndex], 56, 15526577, true, true);
        HudRenderer.drawButton(g, dx - 5, dy - 12, 156, 72, 1);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[22], dx, dy, 15526577, 0);
        HudRenderer.drawStatBar(g, dx + 36, dy, MenuScreen.partyIds[MenuScreen.subIndex]);
        for (int i = 0; i < MenuScreen.attrIconIds.length; i++) {
            if (i % 2 == 0) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.attrIconIds[i]], dx, dy + (i / 2 + 1) * 14, 15526577, 0);
                // The value is the hero's maximum stat in the column that `attrSlotIds` gives,
                // styled by `valueStyle`.
                MenuScreen.drawStyledText(g, GameData.heroMaxStats[MenuScreen.partyIds[MenuScreen.subIndex]][MenuScreen.attrSlotIds[i]], dx + 36, dy + (i / 2 + 1) * 14, MenuScreen.valueStyle(MenuScreen.attrSlotIds[i]));
            } else {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.attrIconIds[i]], 120, dy + (i + 1) / 2 * 14, 15526577, 0);
                MenuScreen.drawStyledText(g, GameData.heroMaxStats[MenuScreen.partyIds[MenuScreen.subIndex]][MenuScreen.attrSlotIds[i]], 156, dy + (i + 1) / 2 * 14, MenuScreen.valueStyle(MenuScreen.attrSlotIds[i]));
            }
        }
    }

    /**
     * Cycles the shown hero through the party with wrap-around. Mask 262144 returns focus to the
     * tab row and, by falling through to the code below, also moves the sprite for hero 0 and
     * requests a redraw.
     */
    private static void handleHeroSelect() {
        if (Game.isKeyPressed(262144)) {
            MenuScreen.subState = -1;
            MenuScreen.subIndex = 0;
        } else {
            if (Game.isKeyPressed(4112)) {
                --MenuScreen.subIndex;
                if (MenuScreen.subIndex < 0) {
                    MenuScreen.subIndex = MenuScreen.partySize - 1;
                }
                // Same sprite position as in `initScreen`: camera x + 71, camera y + 127.
                int dx = Camera.getCameraX() + 32;
                int dy = Camera.getCameraY() + 81;
                MenuScreen.updateHero(MenuScreen.subIndex, dx + 19 + 20, dy - 4 + 50);
                MenuScreen.needsRedraw = true;
                return;
            }
            if (!Game.isKeyPressed(8256)) {
                return;
            }
            ++MenuScreen.subIndex;
            if (MenuScreen.subIndex > MenuScreen.partySize - 1) {
                MenuScreen.subIndex = 0;
            }
        }
        int dx = Camera.getCameraX() + 32;
        int dy = Camera.getCameraY() + 81;
        MenuScreen.updateHero(MenuScreen.subIndex, dx + 19 + 20, dy - 4 + 50);
        MenuScreen.needsRedraw = true;
    }

    private static void paintListPage(Graphics g) {
        MenuScreen.paintShopPage(g, MenuScreen.mode);
    }

    private static void handleListInput() {
        MenuScreen.handleTradeInput(MenuScreen.mode);
    }

    /**
     * Shop page: gold box, a detail box for the row under the cursor, and the price list. The
     * list, cursor and scroll bar are hidden while the quantity box or the appraise popup is open.
     */
    private static void paintShopPage(Graphics g, int pageMode) {
        MenuScreen.paintFrame(g, true, true);
        MenuScreen.paintGoldBox(g);
        HudRenderer.drawButton(g, 42, 158, 156, 78, 1);
        MenuScreen.paintShopItemDetail(g, MenuScreen.subIndex, 47, 163);
        if (!MenuScreen.purchaseOpen && !MenuScreen.appraiseOpen) {
            for (int row = 0; row < MenuScreen.visibleCount; row++) {
                int dy = 19 * row + 81;
                // Rows past `shopRowCount` are drawn as empty frames, so the list keeps a fixed
                // height.
                if (row < MenuScreen.shopRowCount) {
                    HudRenderer.drawButton(g, 42, dy, 151, 20, 1);
                    short itemId = MenuScreen.shopRows[row + MenuScreen.scrollOffset][0];
                    HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], 47, dy + 5, 15526577, 0);
                    // Prices are shown with `priceMultiplier` applied. Style 5 draws the digits
                    // from x − 24 and puts the coin image just left of them.
                    MenuScreen.drawStyledText(g, MenuScreen.shopRows[row + MenuScreen.scrollOffset][1] * MenuScreen.priceMultiplier, 183, dy + 3, 5);
                } else {
                    HudRenderer.drawButton(g, 42, dy, 151, 20, 1);
                }
            }
            if (MenuScreen.subState != -1) {
                MenuScreen.paintButton(g, 38, 19 * MenuScreen.visibleRow + 81 - 1, 159, 21, -(MenuScreen.animTick >> 3));
            }
            HudRenderer.drawProgressBar(g, 193, 80, 20 * MenuScreen.visibleCount, MenuScreen.shopRowCount, MenuScreen.subIndex);
            return;
        }
    }

    /**
     * Details of shop row `row`, taken from `GameData.itemDefs`, whose columns sit one place left
     * of the matching `itemRows` columns: 0 is the hero limit, 1 the level, 3 and 4 the main stat
     * and value, 5 the bonus count and 6 onward the stat pairs. Category 3 shows only the name and
     * its effect.
     */
    private static void paintShopItemDetail(Graphics g, int row, int dx, int dy) {
        if (row < MenuScreen.shopRowCount) {
            short itemId = MenuScreen.shopRows[row][0];
            int lineOffset = 14;
            if (itemId / 100 == 3) {
                HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
                MenuScreen.paintDefEffect(g, row, dx, dy + 14);
                return;
            }
            HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
            if (GameData.itemDefs[itemId / 100][itemId % 100][0] > -1) {
                // For a hero-limited item, the hero's name and glyph 17 are drawn right-aligned on
                // the second line.
                HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.heroNameIds[GameData.itemDefs[itemId / 100][itemId % 100][0]]], dx + 176 - 30 - 24, dy + 14, 15526577, Graphics.TOP | Graphics.RIGHT);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[17], dx + 176 - 30, dy + 14, 15526577, Graphics.TOP | Graphics.RIGHT);
            }
            HudRenderer.drawGlyphs(g, Assets.zkShorts[18], dx, dy + 14, 15526577, Graphics.TOP | Graphics.LEFT);
            MenuScreen.drawStyledText(g, GameData.itemDefs[itemId / 100][itemId % 100][1], dx + 60, dy + 14, 0);
            lineOffset += 14;
            if (GameData.itemDefs[itemId / 100][itemId % 100][5] > 0) {
                MenuScreen.paintDefEffect(g, row, dx, dy + 28);
                lineOffset += 14;
                // Bonus pairs use the two-per-line layout of `paintItemDetail`, but with the value
                // 36 pixels after the icon.
                for (int pair = 0; pair < GameData.itemDefs[itemId / 100][itemId % 100][5] % 10; pair++) {
                    HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[GameData.itemDefs[itemId / 100][itemId % 100][6 + (pair << 1)]]], dx + (120 - dx) * (pair % 2),
                            dy + lineOffset, 15526577, 0);
                    MenuScreen.drawStyledText(g, GameData.itemDefs[itemId / 100][itemId % 100][7 + (pair << 1)], dx + (120 - dx) * (pair % 2) + 36, dy + lineOffset,
                            MenuScreen.bonusStyle(GameData.itemDefs[itemId / 100][itemId % 100][6 + (pair << 1)]));
                    if (pair % 2 != 0) {
                        lineOffset += 14;
                    }
                }
                return;
            }
            MenuScreen.paintDefEffect(g, row, dx, dy + 28);
        }
    }

    /**
     * Shop list input. Mask 262144 leaves the list for the tab row, or closes the whole screen in
     * mode 4, which has no tab row. Mask 196640 opens a buy box, and 16388 and 33024 move the
     * cursor under the shared scroll rules.
     */
    private static void handleTradeInput(int tradeMode) {
        int nextRow;
        if (Game.isKeyPressed(262144)) {
            if (tradeMode == 4) {
                MenuScreen.exitScreen();
                return;
            }
            MenuScreen.subState = -1;
            MenuScreen.subIndex = 0;
            MenuScreen.scrollOffset = 0;
            nextRow = 0;
        } else {
            if (Game.isKeyPressed(196640)) {
                // The count of any one item is capped at 99, so the buy box allows at most 99
                // minus the count held; holding 95 allows 4.
                if (GameData.getItemCount(MenuScreen.shopRows[MenuScreen.subIndex][0]) == 99) {
                    HudRenderer.showMessage("该物品已到上限", 16711680);
                } else {
                    MenuScreen.openPurchase((byte) 1, 99 - GameData.getItemCount(MenuScreen.shopRows[MenuScreen.subIndex][0]), MenuScreen.shopRows[MenuScreen.subIndex][0],
                            MenuScreen.shopRows[MenuScreen.subIndex][1] * MenuScreen.priceMultiplier, false);
                }
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(16388)) {
                if (MenuScreen.subIndex <= MenuScreen.shopRowCount - MenuScreen.visibleCount && MenuScreen.visibleRow == 0) {
                    MenuScreen.scrollOffset = MenuScreen.scrollOffset - 1 < 0 ? 0 : MenuScreen.scrollOffset - 1;
                }
                MenuScreen.subIndex = MenuScreen.subIndex - 1 < 0 ? 0 : MenuScreen.subIndex - 1;
                MenuScreen.visibleRow = MenuScreen.visibleRow - 1 < 0 ? 0 : MenuScreen.visibleRow - 1;
                MenuScreen.needsRedraw = true;
                return;
            }
            if (!Game.isKeyPressed(33024)) {
                return;
            }
            if (MenuScreen.visibleRow == MenuScreen.visibleCount - 1 && MenuScreen.subIndex >= MenuScreen.visibleCount - 1) {
                MenuScreen.scrollOffset = MenuScreen.scrollOffset + 1 > MenuScreen.shopRowCount - 1 - (MenuScreen.visibleCount - 1) ? MenuScreen.scrollOffset : MenuScreen.scrollOffset + 1;
            }
            MenuScreen.subIndex = MenuScreen.subIndex + 1 > MenuScreen.shopRowCount - 1 ? MenuScreen.subIndex : MenuScreen.subIndex + 1;
            // The screen row stops at the last row shown: with 2 rows in a 4-row view it stops at
            // 1.
            nextRow = MenuScreen.visibleRow + 1 > (MenuScreen.shopRowCount < MenuScreen.visibleCount ? MenuScreen.shopRowCount : MenuScreen.visibleCount) - 1 ? MenuScreen.visibleRow : MenuScreen.visibleRow + 1;
        }
        MenuScreen.visibleRow = nextRow;
        MenuScreen.needsRedraw = true;
    }

    private static void paintBagPage(Graphics g) {
        MenuScreen.paintBag(g, MenuScreen.mode);
    }

    private static void handleBagPage() {
        MenuScreen.handleBagInput(MenuScreen.mode);
    }

    /**
     * Bag page. Mode 2 draws one full-width list with the detail box below it; other modes add the
     * tab column on the left and shift the list 36 pixels right. The detail box top is at y = 86 +
     * 24 × (visibleCount − 1), which is 158 for four rows.
     */
    private static void paintBag(Graphics g, int bagMode) {
        MenuScreen.paintFrame(g, true, true);
        MenuScreen.paintGoldBox(g);
        if (bagMode == 2) {
            HudRenderer.drawButton(g, 42, 86 + 24 * (MenuScreen.visibleCount - 1), 154, 78, 1);
            if (!MenuScreen.selectingTarget && MenuScreen.subState == 1) {
                MenuScreen.paintBagDetail(g, MenuScreen.itemIndex, 47, 86 + 24 * (MenuScreen.visibleCount - 1) + 5, bagMode);
            }
            MenuScreen.paintBagList(g, 0);
            return;
        }
        for (int tab = 0; tab < MenuScreen.tabIcons.length; tab++) {
            int dy = 81 + tab * 26;
            HudRenderer.drawButton(g, 42, dy, 36, 26, 1);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.tabIcons[tab]], 60, dy + 13, 15526577, Graphics.HCENTER | Graphics.VCENTER);
        }
        if (MenuScreen.subState == 0) {
            // The tab cursor shows only while the tab column has focus.
            MenuScreen.paintButton(g, 40, 80 + MenuScreen.subIndex * 26, 40, 28, -(MenuScreen.animTick >> 3));
        }
        HudRenderer.drawButton(g, 78, 86 + 24 * (MenuScreen.visibleCount - 1), 120, 78, 1);
        // Details are hidden while a target is being chosen, because the popup draws its own
        // preview.
        if (!MenuScreen.selectingTarget && (MenuScreen.subState == 1 || MenuScreen.subState == 0)) {
            MenuScreen.paintBagDetail(g, MenuScreen.itemIndex, 83, 86 + 24 * (MenuScreen.visibleCount - 1) + 5, bagMode);
        }
        MenuScreen.paintBagList(g, 36);
    }

    /**
     * Draws the row's count, column 3, with style 4.
     */
    private static void paintItemCard(Graphics g, int row, int dx, int dy) {
        for (int pass = 0; pass < GameData.itemTable.length; pass++) {
            MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][3], dx, dy, 4);
        }
    }

    /**
     * Draws the bag rows. Every visible row gets a frame; names and counts follow at sub-states 0
     * and 1, starting from `scrollOffset`; the cursor and scroll bar follow in sub-state 1.
     */
    private static void paintBagList(Graphics g, int offset) {
        for (int row = 0; row < MenuScreen.visibleCount; row++) {
            HudRenderer.drawButton(g, 42 + offset, 19 * row + 81, 146 - offset, 20, 1);
        }
        if (MenuScreen.subState == 1 || MenuScreen.subState == 0) {
            if (MenuScreen.itemCount < MenuScreen.visibleCount) {
                for (int row = 0; row < MenuScreen.itemCount; row++) {
                    int dx = 42 + offset + 5;
                    int dy = 19 * row + 81 + 5;
                    short itemId = MenuScreen.itemRows[row][0];
                    HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
                    MenuScreen.paintItemCard(g, row, dx + 60, dy);
                }
            } else {
                for (int row = 0; row < MenuScreen.visibleCount; row++) {
                    int dx = 42 + offset + 5;
                    int dy = 19 * row + 81 + 5;
                    short itemId = MenuScreen.itemRows[row + MenuScreen.scrollOffset][0];
                    HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
                    MenuScreen.paintItemCard(g, row + MenuScreen.scrollOffset, dx + 60, dy);
                }
            }
        }
        if (MenuScreen.mode == 2) {
            if (MenuScreen.subState == 1) {
                MenuScreen.paintButton(g, 38, 19 * MenuScreen.visibleRow + 81 - 1, 154, 21, -(MenuScreen.animTick >> 3));
            }
            // Mode 2 has no tab column, so the cursor and bar use fixed positions.
            HudRenderer.drawProgressBar(g, 193, 80, 20 * MenuScreen.visibleCount, MenuScreen.subState == 1 ? MenuScreen.itemCount : 0, MenuScreen.itemIndex);
            return;
        }
        if (MenuScreen.subState == 1) {
            MenuScreen.paintButton(g, 42 + offset - 4, 19 * MenuScreen.visibleRow + 81 - 1, 154 - offset, 21, -(MenuScreen.animTick >> 3));
        }
        HudRenderer.drawProgressBar(g, 190, 79, 24 * MenuScreen.visibleCount - 15, MenuScreen.subState == 1 ? MenuScreen.itemCount : 0, MenuScreen.itemIndex);
    }

    /**
     * Detail for bag row `row`. Category 3 shows the name and use effect. Other items show the
     * hero limit, the level when above 1, the main stat and the bonus pairs, with the second pair
     * column at x 140.
     */
    private static void paintBagDetail(Graphics g, int row, int dx, int dy, int bagMode) {
        if (MenuScreen.itemCount == 0) {
            return;
        }
        short itemId;
        if ((itemId = MenuScreen.itemRows[row][0]) > -1) {
            if (bagMode == 1) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[43], 120, dy, 13762815, 0);
                HudRenderer.drawDigits(g, MenuScreen.itemRows[row][2] * 10, 156, dy + 3, 2, 2, 0);
            }
            int lineOffset = 14;
            if (itemId / 100 == 3) {
                HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
                MenuScreen.paintUseEffect(g, row, dx, dy + 14);
                return;
            }
            if (MenuScreen.itemRows[row][1] > -1) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.heroNameIds[MenuScreen.itemRows[row][1]]], dx, dy, 15526577, Graphics.TOP | Graphics.LEFT);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[17], dx + 36, dy, 15526577, Graphics.TOP | Graphics.LEFT);
            }
            // A level requirement of 1 is not shown and takes no line.
            if (MenuScreen.itemRows[row][2] > 1) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[18], dx, dy + 14, 15526577, Graphics.TOP | Graphics.LEFT);
                MenuScreen.drawStyledText(g, MenuScreen.statIconOf(MenuScreen.itemRows[row][2]), dx + 60, dy + 14, 0);
                lineOffset += 14;
            }
            if (MenuScreen.itemRows[row][6] > 0) {
                MenuScreen.paintMainStat(g, row, dx, dy + lineOffset);
                lineOffset += 14;
                for (int pair = 0; pair < MenuScreen.itemRows[row][6] % 10; pair++) {
                    HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[MenuScreen.itemRows[row][7 + (pair << 1)]]], dx + (140 - dx) * (pair % 2), dy + lineOffset, 15526577,
                            0);
                    MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][8 + (pair << 1)], dx + (140 - dx) * (pair % 2) + 24, dy + lineOffset,
                            MenuScreen.bonusStyle(MenuScreen.itemRows[row][7 + (pair << 1)]));
                    if (pair % 2 != 0) {
                        lineOffset += 14;
                    }
                }
                return;
            }
            MenuScreen.paintMainStat(g, row, dx, dy + lineOffset);
        }
    }

    /**
     * Copies the shop rows of the given category, in shop order, into `shopRows`.
     */
    private static void filterShop(int category) {
        MenuScreen.shopRowCount = 0;
        int index = 0;
        // Only the first `GameData.shopCount` table rows are scanned.
        while (index < GameData.shopCount) {
            if (GameData.shopTable[index][0] / 100 == category) {
                System.arraycopy(GameData.shopTable[index], 0, MenuScreen.shopRows[MenuScreen.shopRowCount], 0, GameData.shopTable[index].length);
                MenuScreen.shopRowCount++;
            }
            ++index;
        }
    }

    /**
     * Fills `itemRows` for bag tab `tab` and sorts it. Tab 0 holds category 3, so the bag opens on
     * that category.
     */
    private static void switchTab(int tab, boolean enterList) {
        switch (tab) {
            case 0: {
                MenuScreen.filterByType((byte) 3, enterList);
                break;
            }
            case 1: {
                MenuScreen.filterByType((byte) 0, enterList);
                break;
            }
            case 2: {
                MenuScreen.filterByType((byte) 1, enterList);
                break;
            }
            case 3: {
                MenuScreen.filterByType((byte) 2, enterList);
                break;
            }
            default: {
                MenuScreen.filterAll(enterList);
            }
        }
        MenuScreen.sortItems();
    }

    /**
     * With `enterList` set, an empty result shows a message and leaves the sub-state unchanged.
     * Otherwise focus moves into the list at row 0.
     */
    private static void filterByType(byte category, boolean enterList) {
        MenuScreen.itemCount = 0;
        int index = 0;
        while (index < GameData.itemTable.length) {
            // Rows whose id is -1 or lower are skipped.
            if (GameData.itemTable[index][0] > -1 && GameData.itemTable[index][0] / 100 == category) {
                System.arraycopy(GameData.itemTable[index], 0, MenuScreen.itemRows[MenuScreen.itemCount], 0, GameData.itemTable[index].length);
                MenuScreen.itemCount++;
            }
            ++index;
        }
        if (enterList) {
            if (MenuScreen.itemCount == 0) {
                HudRenderer.showMessage("无可用物品", 3085102);
                return;
            }
            MenuScreen.subState = 1;
            MenuScreen.itemIndex = 0;
        }
    }

    /**
     * Works like `filterByType`, but keeps every row whose id is 0 or more.
     */
    private static void filterAll(boolean enterList) {
        MenuScreen.itemCount = 0;
        int index = 0;
        while (index < GameData.itemTable.length) {
            if (GameData.itemTable[index][0] > -1) {
                System.arraycopy(GameData.itemTable[index], 0, MenuScreen.itemRows[MenuScreen.itemCount], 0, GameData.itemTable[index].length);
                MenuScreen.itemCount++;
            }
            ++index;
        }
        if (enterList) {
            if (MenuScreen.itemCount == 0) {
                HudRenderer.showMessage("无可用物品", 3085102);
                return;
            }
            MenuScreen.subState = 1;
            MenuScreen.itemIndex = 0;
        }
    }

    // Bubble-sorts the listed rows by item id.
    private static void sortItems() {
        // Only row references are swapped, so no row data is copied. `swap` only holds a row
        // during the exchange.
        short[][] swap = new short[100][15];
        int pass = 0;
        // Each pass moves the largest remaining id to the end. Rows with equal ids keep their
        // order, because only a strictly smaller id causes a swap.
        while (pass < MenuScreen.itemCount - 1) {
            int row = 0;
            while (row < MenuScreen.itemCount - 1 - pass) {
                if (MenuScreen.itemRows[row + 1][0] < MenuScreen.itemRows[row][0]) {
                    swap[row] = MenuScreen.itemRows[row];
                    MenuScreen.itemRows[row] = MenuScreen.itemRows[row + 1];
                    MenuScreen.itemRows[row + 1] = swap[row];
                }
                ++row;
            }
            ++pass;
        }
    }

    /**
     * Bag input. At sub-state 0 the tab column has focus: 262144 returns to the tab row, 16388 and
     * 33024 change tab and refill the list, and 204896 enters the list. At sub-state 1 the list
     * has focus.
     */
    private static void handleBagInput(int bagMode) {
        if (MenuScreen.subState == 0) {
            if (Game.isKeyPressed(262144)) {
                MenuScreen.subState = -1;
                MenuScreen.subIndex = 0;
                MenuScreen.itemIndex = 0;
                MenuScreen.needsRedraw = true;
            } else if (Game.isKeyPressed(16388)) {
                MenuScreen.subIndex = MenuScreen.subIndex - 1 < 0 ? MenuScreen.tabIcons.length - 1 : MenuScreen.subIndex - 1;
                MenuScreen.switchTab(MenuScreen.subIndex, false);
                MenuScreen.needsRedraw = true;
            } else if (Game.isKeyPressed(33024)) {
                MenuScreen.subIndex = MenuScreen.subIndex + 1 > MenuScreen.tabIcons.length - 1 ? 0 : MenuScreen.subIndex + 1;
                MenuScreen.switchTab(MenuScreen.subIndex, false);
                MenuScreen.needsRedraw = true;
            } else if (Game.isKeyPressed(204896)) {
                MenuScreen.switchTab(MenuScreen.subIndex, true);
                // The confirm that entered the list must not also choose its first row below.
                Game.clearInput();
                MenuScreen.needsRedraw = true;
            }
        }
        if (MenuScreen.subState == 1) {
            // Leaving the list closes the whole screen in mode 2, which has no tab column.
            if (Game.isKeyPressed(266256)) {
                if (bagMode == 2) {
                    MenuScreen.exitScreen();
                } else {
                    MenuScreen.subState = 0;
                }
                MenuScreen.itemIndex = 0;
                MenuScreen.visibleRow = 0;
                MenuScreen.scrollOffset = 0;
            } else {
                if (Game.isKeyPressed(196640)) {
                    switch (bagMode) {
                        case 0: {
                            // In mode 0, category 3 items get options 13 and 16 and need a count
                            // above 0; other items get options 14 and 16. `handlePopup` routes 13
                            // and 14 to target choice and 16 to the quantity box.
                            if (MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100 == 3) {
                                if (MenuScreen.itemRows[MenuScreen.itemIndex][3] > 0) {
                                    MenuScreen.openPopup(new int[]{13, 16}, false);
                                    break;
                                }
                                HudRenderer.showMessage("请先购买", 16711680);
                                break;
                            }
                            MenuScreen.openPopup(new int[]{14, 16}, false);
                            break;
                        }
                        case 2: {
                            if (MenuScreen.itemRows[MenuScreen.itemIndex][3] > 0) {
                                // In mode 2 the choice is handed to the battle and the menu
                                // closes at once.
                                Game.battleScreen.useItem(MenuScreen.itemIndex);
                                Game.battleScreen.arrangePortraits();
                                MenuScreen.exitScreen();
                            }
                            break;
                        }
                        default:
                            break;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(16388)) {
                    if (MenuScreen.itemIndex <= MenuScreen.itemCount - MenuScreen.visibleCount && MenuScreen.visibleRow == 0) {
                        MenuScreen.scrollOffset = MenuScreen.scrollOffset - 1 < 0 ? 0 : MenuScreen.scrollOffset - 1;
                    }
                    MenuScreen.itemIndex = MenuScreen.itemIndex - 1 < 0 ? 0 : MenuScreen.itemIndex - 1;
                    MenuScreen.visibleRow = MenuScreen.visibleRow - 1 < 0 ? 0 : MenuScreen.visibleRow - 1;
                } else {
                    if (!Game.isKeyPressed(33024)) {
                        return;
                    }
                    if (MenuScreen.visibleRow == MenuScreen.visibleCount - 1 && MenuScreen.itemIndex >= MenuScreen.visibleCount - 1) {
                        MenuScreen.scrollOffset = MenuScreen.scrollOffset + 1 > MenuScreen.itemCount - 1 - (MenuScreen.visibleCount - 1) ? MenuScreen.scrollOffset : MenuScreen.scrollOffset + 1;
                    }
                    MenuScreen.itemIndex = MenuScreen.itemIndex + 1 > MenuScreen.itemCount - 1 ? MenuScreen.itemIndex : MenuScreen.itemIndex + 1;
                    MenuScreen.visibleRow = MenuScreen.itemCount < MenuScreen.visibleCount ? MenuScreen.itemIndex : (MenuScreen.visibleRow + 1 > MenuScreen.visibleCount - 1 ? MenuScreen.visibleRow : MenuScreen.visibleRow + 1);
                }
            }
            MenuScreen.needsRedraw = true;
        }
    }

    /**
     * Centres the wrapped stage text vertically in the 183-pixel area that starts at y 81. With 5
     * lines of height 14, the block starts (183 − 70) / 2 = 56 pixels down.
     */
    private static void paintTextPanel(Graphics g) {
        MenuScreen.paintFrame(g, false, true);
        HudRenderer.resetClip(g);
        int index = 0;
        while (index < MenuScreen.wrappedLines.length) {
            HudRenderer.drawText(g, MenuScreen.wrappedLines[index], 42, 81 + (183 - MenuScreen.wrappedLines.length * Layout.lineHeight) / 2 + index * Layout.lineHeight, Graphics.VCENTER | Graphics.LEFT, 65280);
            ++index;
        }
    }

    /**
     * Treasure page: the four cells are rotated so the selected treasure sits at entry 0 of
     * `treasureOffsets`, then the description and its holder line are drawn in a 74-pixel clip.
     * With `subIndex` 2, entry 0 shows treasure 2, entry 1 treasure 3, entry 2 treasure 0 and
     * entry 3 treasure 1.
     */
    private static void paintTreasurePage(Graphics g) {
        MenuScreen.paintFrame(g, true, true);
        MenuScreen.paintFooter(g);
        int index = 0;
        while (index < 4) {
            HudRenderer.drawImageFrame(g, MenuScreen.treasureImage, MenuScreen.colorClasses[(index + MenuScreen.subIndex) % 4] * 25, (index + MenuScreen.subIndex) % 4 * 25, 25, 25, 0, 82 + MenuScreen.treasureOffsets[index][0], 81 + MenuScreen.treasureOffsets[index][1]);
            ++index;
        }
        HudRenderer.drawButton(g, 42, 159, 156, 80, 1);
        HudRenderer.setClipRect(g, 42, 162, 156, 74);
        HudRenderer.drawText(g, MenuScreen.infoText, 47 + Layout.charWidth * 3 + 5, 164 - MenuScreen.textScroll, Graphics.TOP | Graphics.LEFT, 15526577);
        index = 0;
        while (index < MenuScreen.leftLines.length) {
            HudRenderer.drawText(g, MenuScreen.leftLines[index], 47, 164 + index * Layout.lineHeight - MenuScreen.textScroll, Graphics.TOP | Graphics.LEFT, index == 0 ? 16711680 : 15526577);
            ++index;
        }
        if (MenuScreen.subState == 0) {
            // Long descriptions scroll upward after a short delay and wrap around.
            if (MenuScreen.leftLines.length * Layout.lineHeight > 75) {
                ++MenuScreen.textScrollTimer;
                // After 10 frames the text moves one pixel per frame. Once the last line has
                // passed the top it restarts at −75, entering the box from the bottom; seven lines
                // of 14 pixels scroll to 98 and then jump to −75.
                if (MenuScreen.textScrollTimer > 10) {
                    ++MenuScreen.textScroll;
                }
                if (MenuScreen.leftLines.length * Layout.lineHeight - MenuScreen.textScroll <= 0) {
                    MenuScreen.textScroll = -75;
                }
            }
            MenuScreen.paintButton(g, 80 + MenuScreen.treasureOffsets[0][0], 79 + MenuScreen.treasureOffsets[0][1], 29, 29, -1);
        }
    }

    /**
     * Treasure page input. 262144 returns to the tab row with the cursor back on the recorded
     * treasure, and 196640 offers options for an owned treasure. 4112 moves to the next treasure
     * and 8256 to the previous one, each wrapping over the four and restarting the text scroll.
     * Every handled key except 196640 then rebuilds the description.
     */
    private static void handleTreasureInput() {
        if (Game.isKeyPressed(262144)) {
            MenuScreen.textScroll = 0;
            MenuScreen.textScrollTimer = 0;
            MenuScreen.subIndex = GameData.treasureIndex;
            MenuScreen.subState = -1;
        } else {
            if (Game.isKeyPressed(196640)) {
                if (MenuScreen.upgradeLevels[MenuScreen.subIndex] == 0) {
                    HudRenderer.showMessage("尚未获得", 3085102);
                } else {
                    // Option 14 leads to a hero list for assigning the treasure and option 123 to
                    // upgrading it; `treasurePopup` tells `handlePopup` that the subject is a
                    // treasure.
                    MenuScreen.openPopup(new int[]{14, 123}, false);
                    MenuScreen.treasurePopup = true;
                }
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(4112)) {
                MenuScreen.textScroll = 0;
                MenuScreen.textScrollTimer = 0;
                ++MenuScreen.subIndex;
                MenuScreen.subIndex = MenuScreen.subIndex >= 4 ? 0 : MenuScreen.subIndex;
            } else {
                if (!Game.isKeyPressed(8256)) {
                    return;
                }
                MenuScreen.textScroll = 0;
                MenuScreen.textScrollTimer = 0;
                --MenuScreen.subIndex;
                MenuScreen.subIndex = MenuScreen.subIndex < 0 ? 3 : MenuScreen.subIndex;
            }
        }
        MenuScreen.leftLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex], false);
        MenuScreen.buildLevelText(MenuScreen.subIndex);
        MenuScreen.needsRedraw = true;
    }

    /**
     * Clears every treasure level and empties every hero's treasure pair.
     */
    public static void resetUpgrades() {
        int index = 0;
        while (index < 4) {
            MenuScreen.upgradeLevels[index] = 0;
            ++index;
        }
        index = 0;
        while (index < 3) {
            MenuScreen.equipSlots[index][0] = 54;
            MenuScreen.equipSlots[index][1] = -1;
            ++index;
        }
    }

    /**
     * Description text for `treasure` at `level`. Any level above 4 gets the
     * level-5 text. With the third argument set, it also refreshes `colorClasses`: 2 for not
     * owned, 0 for levels 1 to 3 and 1 for levels 4 and up.
     */
    private static String[] describe(int treasure, int level, boolean refreshColors) {
        String text = "";
        switch (treasure) {
            case 0: {
                if (level == 0) {
                    text = "$法宝$尚未获得";
                    break;
                }
                if (level == 1) {
                    text = "$桃木剑$攻击力+20%，速度+1";
                    break;
                }
                if (level == 2) {
                    text = "$桃木剑$攻击力+30%，速度+2，暴击概率+10%，暴击伤害2倍的普通攻击";
                    break;
                }
                if (level == 3) {
                    text = "$桃木剑$攻击力+40%，速度+4，暴击概率+20%，暴击伤害3倍的普通攻击";
                    break;
                }
                if (level == 4) {
                    text = "$伏魔杖$攻击力+50%，攻击次数+1，暴击概率+30%，暴击伤害4倍的普通攻击";
                    break;
                }
                text = "$伏魔杖$攻击力+80%，攻击次数+2，暴击概率+40%，暴击伤害5倍的普通攻击";
                break;
            }
            case 1: {
                if (level == 0) {
                    text = "$法宝$尚未获得";
                    break;
                }
                if (level == 1) {
                    text = "$玄武印$防御力+25%";
                    break;
                }
                if (level == 2) {
                    text = "$玄武印$防御力+30%，伤害豁免+5%";
                    break;
                }
                if (level == 3) {
                    text = "$玄武印$防御力+35%，伤害豁免+7%";
                    break;
                }
                if (level == 4) {
                    text = "$凌霄珠$防御力+40%，反弹30%的物理伤害";
                    break;
                }
                text = "$凌霄珠$防御力+60%，反弹30%的物理伤害，反弹20%的技能伤害";
                break;
            }
            case 2: {
                if (level == 0) {
                    text = "$法宝$尚未获得";
                    break;
                }
                if (level == 1) {
                    text = "$聚宝盆$金钱掉落+15%";
                    break;
                }
                if (level == 2) {
                    text = "$聚宝盆$物品掉落率+10%，金钱掉落+20%，获得经验值+10%";
                    break;
                }
                if (level == 3) {
                    text = "$聚宝盆$物品掉落率+12%，金钱掉落+25%，获得经验值+25%";
                    break;
                }
                if (level == 4) {
                    text = "$乾坤戒$物品掉落率+15%，金钱掉落+30%，获得经验值+40%";
                    break;
                }
                text = "$乾坤戒$物品掉落率+18%，金钱掉落+50%，获得经验值+60%";
                break;
            }
            case 3: {
                if (level == 0) {
                    text = "$法宝$尚未获得";
                    break;
                }
                if (level == 1) {
                    text = "$青铜镜$生命上限+150";
                    break;
                }
                if (level == 2) {
                    text = "$青铜镜$生命上限+210，内力上限+60";
                    break;
                }
                if (level == 3) {
                    text = "$青铜镜$生命上限+260，内力上限+80";
                    break;
                }
                if (level == 4) {
                    text = "$六合镜$生命上限+300，内力上限+110，每回合自动回复30%生命";
                    break;
                }
                text = "$六合镜$生命上限+360，内力上限+140，每回合自动回复80%生命和50%内力";
                break;
            }
            default:
                break;
        }
        // Wrapped to 146 pixels; the treasure page draws the first wrapped line in a different
        // colour.
        String[] lines = Layout.wrapText(text, 146);
        if (refreshColors) {
            int index = 0;
            // Colours are refreshed for all four treasures, not only the one described.
            while (index < MenuScreen.upgradeLevels.length) {
                if (MenuScreen.upgradeLevels[index] == 0) {
                    MenuScreen.colorClasses[index] = 2;
                } else if (MenuScreen.upgradeLevels[index] >= 1 && MenuScreen.upgradeLevels[index] <= 3) {
                    MenuScreen.colorClasses[index] = 0;
                } else {
                    MenuScreen.colorClasses[index] = 1;
                }
                ++index;
            }
            return lines;
        }
        return lines;
    }

    /**
     * Sets `infoText` to "" for an unowned treasure, to the holder's name plus 已装备 (equipped) when
     * a hero holds it, and to 未装备 (not equipped) otherwise. The loop writes 未装备 on each miss until
     * a holder is found.
     */
    private static void buildLevelText(int treasure) {
        if (MenuScreen.upgradeLevels[treasure] == 0) {
            MenuScreen.infoText = "";
            return;
        }
        int index = 0;
        while (index < 3) {
            if (MenuScreen.equipSlots[index][1] == treasure) {
                MenuScreen.infoText = GameData.heroNames[index] + "已装备";
                return;
            }
            MenuScreen.infoText = "未装备";
            ++index;
        }
    }

    /**
     * Applies the bonus of the treasure held by hero `heroId` to that hero's maximum stats. The
     * numbers match the texts in `describe`.
     */
    public static void applyEquipBonus(int heroId) {
        switch (MenuScreen.equipSlots[heroId][1]) {
            case 0: {
                if (MenuScreen.upgradeLevels[0] == 1) {
                    // Integer percentage: attack 95 at level 1 becomes 95 + 95 × 20 / 100 = 114,
                    // then is cast back to short.
                    GameData.heroMaxStats[heroId][0] = (short) (GameData.heroMaxStats[heroId][0] + GameData.heroMaxStats[heroId][0] * 20 / 100);
                    // Column 5 takes the 速度 (speed) bonus and column 6 the 暴击概率 (critical chance)
                    // bonus, as the texts in `describe` list them.
                    ++GameData.heroMaxStats[heroId][5];
                    break;
                }
                if (MenuScreen.upgradeLevels[0] == 2) {
                    GameData.heroMaxStats[heroId][0] = (short) (GameData.heroMaxStats[heroId][0] + GameData.heroMaxStats[heroId][0] * 30 / 100);
                    GameData.heroMaxStats[heroId][5] += 2;
                    GameData.heroMaxStats[heroId][6] += 10;
                    break;
                }
                if (MenuScreen.upgradeLevels[0] == 3) {
                    GameData.heroMaxStats[heroId][0] = (short) (GameData.heroMaxStats[heroId][0] + GameData.heroMaxStats[heroId][0] * 40 / 100);
                    GameData.heroMaxStats[heroId][5] += 4;
                    GameData.heroMaxStats[heroId][6] += 20;
                    break;
                }
                if (MenuScreen.upgradeLevels[0] == 4) {
                    GameData.heroMaxStats[heroId][0] = (short) (GameData.heroMaxStats[heroId][0] + GameData.heroMaxStats[heroId][0] * 50 / 100);
                    GameData.heroMaxStats[heroId][6] += 30;
                    break;
                }
                if (MenuScreen.upgradeLevels[0] != 5) break;
                GameData.heroMaxStats[heroId][0] = (short) (GameData.heroMaxStats[heroId][0] + GameData.heroMaxStats[heroId][0] * 80 / 100);
                GameData.heroMaxStats[heroId][6] += 40;
                break;
            }
            case 1: {
                if (MenuScreen.upgradeLevels[1] == 1) {
                    GameData.heroMaxStats[heroId][1] = (short) (GameData.heroMaxStats[heroId][1] + GameData.heroMaxStats[heroId][1] * 25 / 100);
                    break;
                }
                if (MenuScreen.upgradeLevels[1] == 2) {
                    GameData.heroMaxStats[heroId][1] = (short) (GameData.heroMaxStats[heroId][1] + GameData.heroMaxStats[heroId][1] * 30 / 100);
                    break;
                }
                if (MenuScreen.upgradeLevels[1] == 3) {
                    GameData.heroMaxStats[heroId][1] = (short) (GameData.heroMaxStats[heroId][1] + GameData.heroMaxStats[heroId][1] * 35 / 100);
                    break;
                }
                if (MenuScreen.upgradeLevels[1] == 4) {
                    GameData.heroMaxStats[heroId][1] = (short) (GameData.heroMaxStats[heroId][1] + GameData.heroMaxStats[heroId][1] * 40 / 100);
                    break;
                }
                if (MenuScreen.upgradeLevels[1] != 5) break;
                GameData.heroMaxStats[heroId][1] = (short) (GameData.heroMaxStats[heroId][1] + GameData.heroMaxStats[heroId][1] * 60 / 100);
                break;
            }
            // Treasure 2 changes no maximum stat here; its text lists drop and experience rates.
            case 2: {
                break;
            }
            case 3: {
                if (MenuScreen.upgradeLevels[3] == 1) {
                    // Flat additions: column 2 takes the 生命上限 (life cap) bonus and column 3 the
                    // 内力上限 (inner power cap) bonus.
                    GameData.heroMaxStats[heroId][2] = (short) (GameData.heroMaxStats[heroId][2] + 150);
                    break;
                }
                if (MenuScreen.upgradeLevels[3] == 2) {
                    GameData.heroMaxStats[heroId][2] = (short) (GameData.heroMaxStats[heroId][2] + 210);
                    GameData.heroMaxStats[heroId][3] += 60;
                    break;
                }
                if (MenuScreen.upgradeLevels[3] == 3) {
                    GameData.heroMaxStats[heroId][2] = (short) (GameData.heroMaxStats[heroId][2] + 260);
                    GameData.heroMaxStats[heroId][3] += 80;
                    break;
                }
                if (MenuScreen.upgradeLevels[3] == 4) {
                    GameData.heroMaxStats[heroId][2] = (short) (GameData.heroMaxStats[heroId][2] + 300);
                    GameData.heroMaxStats[heroId][3] += 110;
                    break;
                }
                if (MenuScreen.upgradeLevels[3] != 5) break;
                GameData.heroMaxStats[heroId][2] = (short) (GameData.heroMaxStats[heroId][2] + 360);
                GameData.heroMaxStats[heroId][3] += 140;
                break;
            }
            default:
                break;
        }
    }

    /**
     * Gives `treasure` to hero `heroId`. Any hero already holding it receives this
     * hero's previous treasure and icon, so one treasure is never held twice. The icon depends on
     * the tier: levels 1 to 3 use one id and levels 4 and 5 the next id.
     */
    private static void equipSlotUpdate(int heroId, int treasure) {
        int index = 0;
        while (index < 3) {
            // Example: hero 0 holds {117, 1} and hero 2 holds treasure 3. Giving treasure 3 to
            // hero 0 hands {117, 1} to hero 2, then hero 0 gets 121 or 122 with treasure 3. Had
            // hero 0 held nothing, hero 2 would get the empty pair {54, -1}.
            if (MenuScreen.equipSlots[index][1] == treasure) {
                MenuScreen.equipSlots[index][1] = MenuScreen.equipSlots[heroId][1];
                MenuScreen.equipSlots[index][0] = MenuScreen.equipSlots[heroId][0];
            }
            ++index;
        }
        if (MenuScreen.upgradeLevels[treasure] >= 1 && MenuScreen.upgradeLevels[treasure] <= 3) {
            if (treasure == 0) {
                MenuScreen.equipSlots[heroId][0] = 115;
            } else if (treasure == 1) {
                MenuScreen.equipSlots[heroId][0] = 117;
            } else if (treasure == 2) {
                MenuScreen.equipSlots[heroId][0] = 119;
            } else if (treasure == 3) {
                MenuScreen.equipSlots[heroId][0] = 121;
            }
            MenuScreen.equipSlots[heroId][1] = treasure;
        } else {
            if (treasure == 0) {
                MenuScreen.equipSlots[heroId][0] = 116;
            } else if (treasure == 1) {
                MenuScreen.equipSlots[heroId][0] = 118;
            } else if (treasure == 2) {
                MenuScreen.equipSlots[heroId][0] = 120;
            } else if (treasure == 3) {
                MenuScreen.equipSlots[heroId][0] = 122;
            }
            MenuScreen.equipSlots[heroId][1] = treasure;
        }
        MenuScreen.buildLevelText(treasure);
    }

    /**
     * Level page. Sub-state 1 shows only the tier description. Otherwise it shows the hero, the
     * current tier name (glyph 113 when none is reached) and the cultivation box. Below those come
     * either the top-tier message or the open tiers, starting at `cultivationLevels[hero] + 1 +
     * scrollOffset`.
     */
    private static void paintLevel(Graphics g) {
        HudRenderer.drawFrameBars(g, true, true);
        if (MenuScreen.subState != -1 && MenuScreen.subState != 0) {
            if (MenuScreen.subState == 1) {
                for (int line = 0; line < MenuScreen.descriptionLines; line++) {
                    HudRenderer.drawText(g, MenuScreen.wrappedDescription[line], 42, 81 + line * Layout.fontHeight, Graphics.TOP | Graphics.LEFT, 15526577);
                }
                return;
            }
            return;
        }
        HudRenderer.drawBevelBox(g, 42, 81, 40, 50, 6);
        MenuScreen.partyHeroes[MenuScreen.subIndex].draw(g);
        if (MenuScreen.subState == 0 && MenuScreen.partySize > 1) {
            HudRenderer.drawArrows(g, 111, 91, 60, MenuScreen.animTick >> 3, false);
        }
        int heroId = MenuScreen.partyIds[MenuScreen.subIndex];
        MenuScreen.paintNameBox(g, 111, 86, 60, GameData.heroNameIds[heroId]);
        HudRenderer.drawBevelBox(g, 87, 111, 108, 20, 0);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[112], 94, 121, 3085102, Graphics.VCENTER | Graphics.LEFT);
        if (MenuScreen.cultivationLevels[heroId] == -1) {
            HudRenderer.drawGlyphs(g, Assets.zkShorts[113], 154, 121, 3085102, Graphics.VCENTER | Graphics.LEFT);
        } else {
            HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.levelTextIds[MenuScreen.cultivationLevels[heroId]]], 154, 121, 3085102, Graphics.VCENTER | Graphics.LEFT);
        }
        MenuScreen.paintCultivationBox(g);
        if (MenuScreen.cultivationLevels[heroId] + 1 == MenuScreen.levelTextIds.length) {
            HudRenderer.drawBevelBox(g, 42, 136, 156, 96, 0);
            for (int line = 0; line < MenuScreen.descriptionLines; line++) {
                HudRenderer.drawText(g, MenuScreen.wrappedDescription[line], 120, 141 + line * Layout.fontHeight, Graphics.HCENTER | Graphics.TOP, 3085102);
            }
            return;
        }
        for (int row = 0; row < MenuScreen.visibleCount; row++) {
            HudRenderer.drawBevelBox(g, 42, 136 + row * 24, 146, 24, 0);
            if (row + MenuScreen.scrollOffset + MenuScreen.cultivationLevels[heroId] + 1 <= MenuScreen.levelTextIds.length - 1) {
                HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.levelTextIds[row + MenuScreen.scrollOffset + MenuScreen.cultivationLevels[heroId] + 1]], 110, 136 + row * 24 + 12, 3085102, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
        if (MenuScreen.subState == 0) {
            // The cursor row is the tier minus the first tier shown: tier 3 with no tier reached
            // and offset 0 is row 3, at y 136 + 72.
            MenuScreen.paintButton(g, 40, 24 * (MenuScreen.levelProgress - MenuScreen.scrollOffset - MenuScreen.cultivationLevels[heroId] - 1) + 81 + 50 + 5, 150, 24, -(MenuScreen.animTick >> 3));
        }
        // The bar counts the open tiers, 10 − (reached + 1), and places the cursor among them.
        HudRenderer.drawProgressBar(g, 190, 136, 24 * MenuScreen.visibleCount, MenuScreen.subState == 0 ? MenuScreen.levelTextIds.length - MenuScreen.cultivationLevels[heroId] - 1 : 0, MenuScreen.levelProgress - MenuScreen.cultivationLevels[heroId] - 1);
    }

    /**
     * Level page input. At sub-state 0, 262144 leaves for the tab row, and 4112 and 8256 change
     * hero and put the cursor on that hero's next tier. 16388 and 33024 move through the open
     * tiers, and 131072 or 65568 open the chosen tier's details unless the hero is at tier 9. At
     * sub-state 1 those two masks attempt the breakthrough.
     */
    private static void handleLevelInput() {
        if (MenuScreen.subState == 0) {
            if (Game.isKeyPressed(262144)) {
                MenuScreen.subState = -1;
                MenuScreen.levelProgress = 0;
                MenuScreen.scrollOffset = 0;
                MenuScreen.subIndex = 0;
                // The top-tier message is rebuilt for the hero now shown, since the page draws it
                // when that hero has reached tier 9.
                MenuScreen.buildLevelDescription(-1);
                return;
            }
            if (!Game.isKeyPressed(131072) && !Game.isKeyPressed(65568)) {
                if (Game.isKeyPressed(4112)) {
                    MenuScreen.subIndex--;
                    if (MenuScreen.subIndex < 0) {
                        MenuScreen.subIndex = MenuScreen.partySize - 1;
                    }
                    MenuScreen.updateHero(MenuScreen.subIndex, Camera.getCameraX() + 42 + 20, Camera.getCameraY() + 81 - 4 + 50);
                    MenuScreen.levelProgress = MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1;
                    MenuScreen.scrollOffset = 0;
                    MenuScreen.buildLevelDescription(-1);
                    return;
                }
                if (Game.isKeyPressed(8256)) {
                    MenuScreen.subIndex++;
                    if (MenuScreen.subIndex > MenuScreen.partySize - 1) {
                        MenuScreen.subIndex = 0;
                    }
                    MenuScreen.updateHero(MenuScreen.subIndex, Camera.getCameraX() + 42 + 20, Camera.getCameraY() + 81 - 4 + 50);
                    MenuScreen.levelProgress = MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1;
                    MenuScreen.scrollOffset = 0;
                    MenuScreen.buildLevelDescription(-1);
                    return;
                }
                if (Game.isKeyPressed(16388)) {
                    MenuScreen.levelProgress--;
                    if (MenuScreen.levelProgress < MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1) {
                        MenuScreen.levelProgress = MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1;
                        return;
                    }
                    // Scrolls up when the cursor would move above the first row shown, which is
                    // when `levelProgress − scrollOffset` equals the reached tier.
                    if (MenuScreen.levelProgress < MenuScreen.levelTextIds.length - MenuScreen.visibleCount && MenuScreen.levelProgress - MenuScreen.scrollOffset == -1 + MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1) {
                        MenuScreen.scrollOffset--;
                        return;
                    }
                } else if (Game.isKeyPressed(33024)) {
                    MenuScreen.levelProgress++;
                    if (MenuScreen.levelProgress > MenuScreen.levelTextIds.length - 1) {
                        MenuScreen.levelProgress = MenuScreen.levelTextIds.length - 1;
                        return;
                    }
                    // Scrolls down when the cursor would pass the last row: with no tier reached
                    // and four rows, moving to tier 4 sets the offset to 1.
                    if (MenuScreen.levelProgress > MenuScreen.visibleCount - 1 + MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1 && MenuScreen.levelProgress - MenuScreen.scrollOffset == MenuScreen.visibleCount + MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] + 1) {
                        MenuScreen.scrollOffset++;
                        return;
                    }
                }
            } else if (MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] != 9) {
                // Gains are shown for the chosen tier: tier index `levelProgress` uses multiplier
                // `levelProgress + 1`.
                MenuScreen.buildLevelDescription(MenuScreen.levelProgress + 1);
                MenuScreen.subState = 1;
                return;
            }
        } else if (MenuScreen.subState == 1) {
            if (Game.isKeyPressed(131072) || Game.isKeyPressed(65568)) {
                // Only the next tier can be taken: the reached tier must be at least
                // `levelProgress − 1`.
                if (MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] < MenuScreen.levelProgress - 1) {
                    HudRenderer.showMessage("未达到修仙级别", 16711680);
                    return;
                }
                // Example: at tier 0 with the cursor on tier 1, the cost is 20 points.
                // `applyTrainingGain` adds twice each gain, 60 attack and 120 life, to the base
                // and current stats before `recalcStats` runs, and the cursor moves on to tier 2.
                if (MenuScreen.breakthroughCosts[MenuScreen.levelProgress] <= GameData.cultivation()) {
                    GameData.addCultivation(-MenuScreen.breakthroughCosts[MenuScreen.levelProgress]);
                    MenuScreen.applyTrainingGain(MenuScreen.partyIds[MenuScreen.subIndex], MenuScreen.levelProgress + 1, 1);
                    GameData.recalcStats(MenuScreen.partyIds[MenuScreen.subIndex]);
                    MenuScreen.cultivationLevels[MenuScreen.partyIds[MenuScreen.subIndex]] = MenuScreen.levelProgress;
                    MenuScreen.levelProgress++;
                    HudRenderer.showMessage("升级成功", 16711680);
                    return;
                }
                HudRenderer.showMessage("历练不足", 16711680);
                return;
            }
            if (Game.isKeyPressed(262144)) {
                MenuScreen.subState = 0;
            }
        }
    }

    /**
     * With -1, builds the top-tier congratulation for the hero shown. Otherwise it lists the tier
     * required (none for tier 0, else the previous tier's name), the stat gains times `multiplier`
     * and the cost from `breakthroughCosts`. For tier 2 with multiplier 3: requires 灵虚, life +180,
     * mana +108, attack +90, defense +30, speed +3, cost 30.
     */
    private static void buildLevelDescription(int multiplier) {
        if (multiplier == -1) {
            MenuScreen.levelDescription = "$恭喜您！$" + GameData.heroNames[MenuScreen.partyIds[MenuScreen.subIndex]] + "已经修炼到最高境界。";
            MenuScreen.wrappedDescription = Layout.wrapText(MenuScreen.levelDescription, 136);
            MenuScreen.descriptionLines = MenuScreen.wrappedDescription.length;
            return;
        }
        if (MenuScreen.levelProgress == 0) {
            MenuScreen.levelDescription = "$需修仙级别:无" + "$生命+" + MenuScreen.levelStatGains[2] * multiplier + ",魔力+" + MenuScreen.levelStatGains[3] * multiplier + ",攻击+" + MenuScreen.levelStatGains[0] * multiplier + ",防御+" + MenuScreen.levelStatGains[1] * multiplier + ",速度+" + MenuScreen.levelStatGains[5] * multiplier + ".升级需" + MenuScreen.breakthroughCosts[MenuScreen.levelProgress] + "个精魄,是否升级?";
        } else {
            MenuScreen.levelDescription = "$需修仙级别:" + MenuScreen.levelNames[MenuScreen.levelProgress - 1] + "$生命+" + MenuScreen.levelStatGains[2] * multiplier + ",魔力+" + MenuScreen.levelStatGains[3] * multiplier + ",攻击+" + MenuScreen.levelStatGains[0] * multiplier + ",防御+" + MenuScreen.levelStatGains[1] * multiplier + ",速度+" + MenuScreen.levelStatGains[5] * multiplier + ".升级需" + MenuScreen.breakthroughCosts[MenuScreen.levelProgress] + "个精魄,是否升级?";
        }
        MenuScreen.wrappedDescription = Layout.wrapText(MenuScreen.levelDescription, 156);
        MenuScreen.descriptionLines = MenuScreen.wrappedDescription.length;
    }

    /**
     * With `mode == 1` one level's gain is added to base and current stats. Otherwise the gains for
     * levels 1 through `level` are summed into base stats only, for example attack 30 × (3 + 2 +
     * 1) = 180 for level 3.
     */
    private static void applyTrainingGain(int heroId, int level, int mode) {
        if (mode == 1) {
            for (int stat = 0; stat < MenuScreen.levelStatGains.length; stat++) {
                GameData.baseStats[heroId][stat] += MenuScreen.levelStatGains[stat] * level;
                GameData.heroStats[heroId][stat] += MenuScreen.levelStatGains[stat] * level;
            }
            return;
        }
        for (int stat = 0; stat < MenuScreen.levelStatGains.length; stat++) {
            for (int step = level; step > 0; step--) {
                GameData.baseStats[heroId][stat] += MenuScreen.levelStatGains[stat] * step;
            }
        }
    }

    /**
     * System menu. At sub-state 0 it draws the six action rows from `listImage`, 25 pixels high
     * and centred in 320 pixels, so (320 − 150) / 2 puts the first row at y 85. The selected row
     * uses the wider cell from x 94. At sub-state 1 it draws the page of the chosen action.
     */
    private static void paintSystemMenu(Graphics g) {
        if (MenuScreen.subState == 0) {
            MenuScreen.paintFrame(g, true, true);
            for (int row = 0; row < MenuScreen.menuActions.length; row++) {
                if (row == MenuScreen.subIndex) {
                    HudRenderer.drawImageFrame(g, MenuScreen.listImage, 94, MenuScreen.menuActions[row] * 25, 94, 25, 0, 74, (320 - MenuScreen.menuActions.length * 25) / 2 + row * 25 - 1);
                } else {
                    HudRenderer.drawImageFrame(g, MenuScreen.listImage, 0, MenuScreen.menuActions[row] * 25, 91, 23, 0, 75, (320 - MenuScreen.menuActions.length * 25) / 2 + row * 25);
                }
            }
            return;
        }
        switch (MenuScreen.menuActions[MenuScreen.subIndex]) {
            case 5:
                MenuScreen.paintFrame(g, true, true);
                HudRenderer.drawButton(g, 40, 130, 160, 60, 1);
                // The save page shows the label chosen by `updateSaveLabel` or `saveToSlot`.
                HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.actionLabelId], 120, 160, 15526577, Graphics.HCENTER | Graphics.VCENTER);
                return;
            case 6:
                MenuScreen.paintFrame(g, true, false);
                MenuScreen.paintVolume(g);
                return;
            case 7:
                MenuScreen.paintFrame(g, true, true);
                MenuScreen.paintHelp(g);
                return;
            case 8:
                MenuScreen.paintFrame(g, true, true);
                HudRenderer.drawButton(g, 40, 130, 160, 60, 1);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[33], 120, 160, 15526577, Graphics.HCENTER | Graphics.VCENTER);
                break;
            default:
                break;
        }
    }

    /**
     * System menu input. At sub-state 0, 262144 switches to game state 10, 196640 runs the chosen
     * action and opens its page, and 16388 and 33024 move with wrap-around. At sub-state 1 the
     * open page handles the keys.
     */
    private static void handleSubMenu() {
        if (MenuScreen.subState == 0) {
            if (Game.isKeyPressed(262144)) {
                Game.changeState(10);
                return;
            }
            if (Game.isKeyPressed(196640)) {
                switch (MenuScreen.menuActions[MenuScreen.subIndex]) {
                    case 0:
                    case 100:
                        Game.enterState(1, true);
                        break;
                    case 1:
                    case 101:
                        // Action 1 reopens the screen as the mode-1 shop.
                        MenuScreen.enter(1);
                        return;
                    case 5:
                        // Saving is refused while `Game.scrollingStage` is set, and the menu stays on
                        // the list.
                        if (Game.scrollingStage) {
                            HudRenderer.showMessage("不能存档", 3085102);
                            return;
                        }
                        MenuScreen.updateSaveLabel();
                        break;
                    case 7:
                        MenuScreen.loadHelpText();
                        MenuScreen.itemIndex = 0;
                        break;
                    default:
                        break;
                }
                MenuScreen.subState = 1;
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(16388)) {
                MenuScreen.subIndex--;
                if (MenuScreen.subIndex < 0) {
                    MenuScreen.subIndex = MenuScreen.menuActions.length - 1;
                }
                MenuScreen.needsRedraw = true;
                return;
            }
            if (Game.isKeyPressed(33024)) {
                MenuScreen.subIndex++;
                if (MenuScreen.subIndex > MenuScreen.menuActions.length - 1) {
                    MenuScreen.subIndex = 0;
                }
                MenuScreen.needsRedraw = true;
                return;
            }
        } else {
            switch (MenuScreen.menuActions[MenuScreen.subIndex]) {
                case 5:
                    // After a save attempt, any key in mask 458784 closes the page; mode 3 closes
                    // the whole screen, since it opens directly on this page.
                    if (MenuScreen.statusPending) {
                        if (Game.isKeyPressed(458784)) {
                            if (MenuScreen.mode == 3) {
                                MenuScreen.exitScreen();
                            } else {
                                MenuScreen.subState = 0;
                            }
                            MenuScreen.needsRedraw = true;
                            return;
                        }
                        break;
                    }
                    if (Game.isKeyPressed(196640)) {
                        // Saves into the current slot; `saveToSlot` sets the result label.
                        MenuScreen.saveToSlot((byte) Game.currentSlot);
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyPressed(262144)) {
                        if (MenuScreen.mode == 3) {
                            MenuScreen.exitScreen();
                        } else {
                            MenuScreen.subState = 0;
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    break;
                case 6:
                    if (Game.isKeyPressed(196640)) {
                        MenuScreen.subState = 0;
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyPressed(8256)) {
                        // Volume has nine steps, 0 to 8, and each change restarts the current
                        // track.
                        if (Assets.volumeStep < 8) {
                            Assets.volumeStep++;
                            Assets.startMusic(Assets.currentTrack);
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyPressed(4112)) {
                        if (Assets.volumeStep > 0) {
                            Assets.volumeStep--;
                            Assets.startMusic(Assets.currentTrack);
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    break;
                case 7:
                    // Help scrolls while a key is held, not once per press, and stays between 0
                    // and `listScrollMax − 1`.
                    if (Game.isKeyHeld(16388)) {
                        if (MenuScreen.listScroll > 0) {
                            MenuScreen.listScroll--;
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyHeld(33024)) {
                        if (MenuScreen.listScroll < MenuScreen.listScrollMax - 1) {
                            MenuScreen.listScroll++;
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyPressed(458784)) {
                        MenuScreen.subState = 0;
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    break;
                case 8:
                    if (Game.isKeyPressed(262144)) {
                        MenuScreen.subState = 0;
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    if (Game.isKeyPressed(196640)) {
                        // On action 8's page, mask 196640 switches to game state 13.
                        Game.changeState(13);
                    }
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Marks the save as attempted and lets `Game.prepareSave` gather the data. It then writes
     * record ws_l1 for slot 0 or ws_l2 for slot 1, showing label 37 when `saveRecord` returns true
     * and 38 otherwise. Other slots leave the label unchanged.
     */
    private static void saveToSlot(byte slot) {
        MenuScreen.statusPending = true;
        Game.prepareSave();
        switch (slot) {
            case 0:
                if (Game.saveRecord("ws_l1")) {
                    MenuScreen.actionLabelId = 37;
                    return;
                }
                MenuScreen.actionLabelId = 38;
                return;
            case 1:
                if (Game.saveRecord("ws_l2")) {
                    MenuScreen.actionLabelId = 37;
                    return;
                }
                MenuScreen.actionLabelId = 38;
                break;
            default:
                break;
        }
    }

    /**
     * Wraps the intro text to 152 pixels and sizes the scroll for six visible lines: 10 lines give
     * 5 scroll positions, 0 to 4. Up to six lines give a single position showing them all.
     */
    private static void loadHelpText() {
        Game.helpLines = Layout.wrapText(Layout.introText, 152);
        MenuScreen.listScroll = 0;
        Game.helpPages = Game.helpLines.length - 6 + 1;
        if (Game.helpPages > 0) {
            MenuScreen.listScrollMax = (short) Game.helpPages;
            MenuScreen.visibleLines = 6;
            return;
        }
        MenuScreen.listScrollMax = 1;
        MenuScreen.visibleLines = (short) Game.helpLines.length;
    }

    /**
     * Draws `visibleLines` lines starting at `listScroll`, 24 pixels apart.
     */
    private static void paintHelp(Graphics g) {
        HudRenderer.drawProgressBar(g, 189, 79, 158, MenuScreen.listScrollMax, MenuScreen.listScroll);
        HudRenderer.resetClip(g);
        for (int line = 0; line < MenuScreen.visibleLines; line++) {
            HudRenderer.drawText(g, Game.helpLines[line + MenuScreen.listScroll], 42, 86 + line * 24, Graphics.TOP | Graphics.LEFT, 15526577);
        }
    }

    /**
     * Eight bars, each 2 pixels taller than the last. Bar i is (i + 1) × 2 tall and starts at y
     * 161 + (7 − i) × 2, so all end at y 177. Bars below `volumeStep` are filled with 16776960, so
     * step 3 fills bars 0 to 2.
     */
    public static void paintVolume(Graphics g) {
        HudRenderer.drawButton(g, 50, 130, 140, 60, 1);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[6], 120, 158, 15526577, Graphics.HCENTER | Graphics.BOTTOM);
        for (int bar = 0; bar < 8; bar++) {
            HudRenderer.fillRectColor(g, 80 + bar * 10, 161 + (7 - bar) * 2, 9, (1 + bar) * 2, bar < Assets.volumeStep ? 16776960 : 0);
        }
        HudRenderer.drawArrows(g, 70, 160, 100, MenuScreen.animTick >> 3, false);
    }

    /**
     * Opens the quantity box, closing any popup, with quantity 1 and the given limit, item and
     * unit price.
     */
    private static void openPurchase(byte type, int maxCount, int itemId, int price, boolean afterAction) {
        MenuScreen.popupOpen = false;
        MenuScreen.purchaseOpen = true;
        MenuScreen.purchaseType = type;
        MenuScreen.purchaseQuantity = 1;
        MenuScreen.purchaseMaxCount = maxCount;
        MenuScreen.purchaseItemId = itemId;
        MenuScreen.unitPrice = price;
        MenuScreen.purchaseAfterAction = afterAction;
        MenuScreen.needsRedraw = true;
    }

    /**
     * Quantity box: the title glyph for the type, arrows when more than one can be chosen, and the
     * total price for types 1 and 2.
     */
    private static void paintPurchase(Graphics g) {
        if (MenuScreen.purchaseOpen) {
            HudRenderer.drawBevelBox(g, 42, 81, 156, 72, 0);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[MenuScreen.purchaseIconIds[MenuScreen.purchaseType]], 120, 88, 3085102, Graphics.TOP | Graphics.RIGHT);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[42], 120, 88, 3085102, Graphics.TOP | Graphics.LEFT);
            HudRenderer.drawDigits(g, MenuScreen.purchaseQuantity, 120, 109, 2, 2, Graphics.HCENTER | Graphics.TOP);
            if (MenuScreen.purchaseMaxCount > 1) {
                HudRenderer.drawArrows(g, 100, 106, 40, MenuScreen.animTick >> 3, false);
            }
            if (MenuScreen.purchaseType != 0) {
                MenuScreen.paintCounter(g, 124, MenuScreen.unitPrice * MenuScreen.purchaseQuantity);
            }
        }
    }

    /**
     * Quantity box input. 4112 and 8256 step the quantity, wrapping between 1 and the limit; with
     * limit 5, stepping down from 1 gives 5. Confirming closes the box and acts on `purchaseType`.
     */
    private static void handlePurchase() {
        if (!HudRenderer.messageVisible && !HudRenderer.dialogVisible) {
            if (Game.isKeyPressed(262144)) {
                MenuScreen.purchaseOpen = false;
            } else {
                if (Game.isKeyPressed(4112)) {
                    if (MenuScreen.purchaseMaxCount > 1) {
                        MenuScreen.purchaseQuantity--;
                        if (MenuScreen.purchaseQuantity < 1) {
                            MenuScreen.purchaseQuantity = MenuScreen.purchaseMaxCount;
                        }
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(8256)) {
                    if (MenuScreen.purchaseMaxCount > 1) {
                        MenuScreen.purchaseQuantity++;
                        if (MenuScreen.purchaseQuantity > MenuScreen.purchaseMaxCount) {
                            MenuScreen.purchaseQuantity = 1;
                        }
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (!Game.isKeyPressed(196640)) {
                    return;
                }
                MenuScreen.purchaseOpen = false;
                switch (MenuScreen.purchaseType) {
                    case 0:
                        break;
                    case 1:
                        // A purchase needs the total price within the gold held and
                        // `GameData.isBagFull(1)` false before gold is taken and the items are
                        // added. The bag list is not refreshed after a shop purchase.
                        if (MenuScreen.unitPrice * MenuScreen.purchaseQuantity <= GameData.getGold()) {
                            if (GameData.isBagFull(1)) {
                                HudRenderer.showMessage("背包空间不足", 16711680);
                                MenuScreen.needsRedraw = true;
                                return;
                            }
                            GameData.addGold(-(MenuScreen.unitPrice * MenuScreen.purchaseQuantity));
                            GameData.addItem(MenuScreen.purchaseItemId, MenuScreen.purchaseQuantity, true);
                            HudRenderer.showMessage("购买成功", 3085102);
                            if (MenuScreen.purchaseAfterAction) {
                                Game.onPurchaseDone();
                            }
                            MenuScreen.needsRedraw = true;
                            return;
                        }
                        HudRenderer.showMessage("金币不足", 16711680);
                        MenuScreen.needsRedraw = true;
                        return;
                    case 2: {
                        // Type 2 pays the total to the player and type 0 pays nothing. Both then
                        // remove the quantity from row `itemIndex` and refill the current bag tab,
                        // moving focus back to the tab column if the tab is now empty.
                        GameData.addGold(MenuScreen.unitPrice * MenuScreen.purchaseQuantity);
                        break;
                    }
                    default:
                        MenuScreen.needsRedraw = true;
                        return;
                }
                GameData.removeItem(MenuScreen.itemIndex, MenuScreen.purchaseQuantity);
                MenuScreen.visibleRow = 0;
                MenuScreen.scrollOffset = 0;
                MenuScreen.itemIndex = 0;
                MenuScreen.switchTab(MenuScreen.subIndex, false);
                if (MenuScreen.itemCount == 0) {
                    MenuScreen.subState = 0;
                }
            }
            MenuScreen.needsRedraw = true;
            return;
        }
    }

    /**
     * Opens an option popup whose entries are glyph ids; with `appraiseItem` set, the appraise box
     * for the equip candidate shows instead.
     */
    private static void openPopup(int[] optionIds, boolean appraiseItem) {
        MenuScreen.popupOpen = true;
        MenuScreen.selectingTarget = false;
        MenuScreen.appraiseOpen = false;
        MenuScreen.appraiseItemOpen = appraiseItem;
        MenuScreen.targetIndex = 0;
        MenuScreen.targetIds = optionIds;
        MenuScreen.targetCount = MenuScreen.targetIds.length;
        MenuScreen.forcedTarget = -1;
        MenuScreen.needsRedraw = true;
    }

    /**
     * Turns the popup into a hero list. From the treasure page every party hero is offered. For an
     * item, the hero limit in column 1 decides: -1 offers the whole party, a party member's id
     * offers only that hero and locks the cursor, and any other id shows 无可装备对象 (no one to equip).
     */
    private static void chooseTarget() {
        if (MenuScreen.treasurePopup) {
            MenuScreen.selectingTarget = true;
            MenuScreen.popupOpen = true;
            MenuScreen.targetIndex = 0;
            MenuScreen.targetIds = new int[MenuScreen.partySize];
            for (int member = 0; member < MenuScreen.partySize; member++) {
                MenuScreen.targetIds[member] = MenuScreen.partyIds[member];
            }
            MenuScreen.targetCount = MenuScreen.targetIds.length;
            MenuScreen.needsRedraw = true;
            return;
        }
        if (MenuScreen.isPartyMember(MenuScreen.itemRows[MenuScreen.itemIndex][1])) {
            MenuScreen.selectingTarget = true;
            MenuScreen.popupOpen = true;
            MenuScreen.targetIndex = 0;
            MenuScreen.forcedTarget = MenuScreen.itemRows[MenuScreen.itemIndex][1];
            if (MenuScreen.forcedTarget == -1) {
                MenuScreen.targetIds = new int[MenuScreen.partySize];
                for (int member = 0; member < MenuScreen.partySize; member++) {
                    MenuScreen.targetIds[member] = MenuScreen.partyIds[member];
                }
            } else {
                MenuScreen.targetIds = new int[]{MenuScreen.forcedTarget};
            }
            MenuScreen.targetCount = MenuScreen.targetIds.length;
            // For items outside category 3, the comparison starts from the first target's equipped
            // item in the slot given by the item's category.
            if (MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100 != 3) {
                MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[MenuScreen.targetIds[MenuScreen.targetIndex]][MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100]);
                MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[MenuScreen.itemIndex]);
            }
            MenuScreen.needsRedraw = true;
            return;
        }
        HudRenderer.showMessage("无可装备对象", 16711680);
    }

    /**
     * Draws the open popup. The flags are tested in this order: appraise, appraise item, target
     * list, upgrade, replace, and finally the plain option list.
     */
    private static void paintPopup(Graphics g) {
        if (MenuScreen.popupOpen) {
            if (MenuScreen.appraiseOpen) {
                HudRenderer.drawBevelBox(g, 42, 81, 156, 72, 0);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[52], 120, 91, 3085102, Graphics.HCENTER | Graphics.TOP);
                // Appraisal costs 20 gold per level required, so a level-3 item costs 60.
                MenuScreen.paintCounter(g, 109, GameData.itemTable[MenuScreen.subIndex][2] * 20);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[53], 120, 136, 255, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            if (MenuScreen.appraiseItemOpen) {
                HudRenderer.drawBevelBox(g, 42, 81, 156, 72, 0);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[52], 120, 91, 3085102, Graphics.HCENTER | Graphics.TOP);
                MenuScreen.paintCounter(g, 109, MenuScreen.itemRows[MenuScreen.listIndex][2] * 20);
                HudRenderer.drawGlyphs(g, Assets.zkShorts[53], 120, 136, 255, Graphics.HCENTER | Graphics.TOP);
                return;
            }
            if (MenuScreen.selectingTarget) {
                // The box is centred on y 120: three targets give a box starting at y 74 and 88
                // pixels tall, with labels at 84, 108 and 132.
                HudRenderer.drawBevelBox(g, 80, 120 - (MenuScreen.targetCount * 12 + 10), 80, MenuScreen.targetCount * 24 + 16, 2);
                for (int target = 0; target < MenuScreen.targetCount; target++) {
                    MenuScreen.paintLabelBox(g, 90, 120 - MenuScreen.targetCount * 12 + target * 24, 60, GameData.heroNameIds[MenuScreen.targetIds[target]], MenuScreen.targetIndex == target);
                }
                HudRenderer.drawCorners(g, 86, 120 - MenuScreen.targetCount * 12 + MenuScreen.targetIndex * 24 - 4, 68, 28, -(MenuScreen.animTick >> 3));
                if (!MenuScreen.treasurePopup) {
                    MenuScreen.paintTargetPreview(g, MenuScreen.itemIndex, 83, 86 + 24 * (MenuScreen.visibleCount - 1) + 5);
                    return;
                }
                return;
            }
            if (MenuScreen.upgradeOpen) {
                HudRenderer.drawBevelBox(g, 42, 79, 156, 80, 0);
                HudRenderer.setClipRect(g, 42, 82, 156, 74);
                for (int line = 0; line < MenuScreen.leftLines.length; line++) {
                    // The upper panel scrolls the selected treasure's current text and the lower
                    // panel the next level's text; each waits 15 frames before scrolling and
                    // restarts at −75.
                    HudRenderer.drawText(g, MenuScreen.leftLines[line], 47, 84 + line * Layout.lineHeight - MenuScreen.leftScroll, Graphics.TOP | Graphics.LEFT, line == 0 ? 16711680 : 3085102);
                }
                HudRenderer.drawText(g, "(升级前)", 47 + 4 * Layout.charWidth, 84 - MenuScreen.leftScroll, Graphics.TOP | Graphics.LEFT, 3085102);
                if (MenuScreen.leftLines.length * Layout.lineHeight > 75) {
                    MenuScreen.leftTimer++;
                    if (MenuScreen.leftTimer > 15) {
                        MenuScreen.leftScroll++;
                    }
                    if (MenuScreen.leftLines.length * Layout.lineHeight - MenuScreen.leftScroll <= 0) {
                        MenuScreen.leftScroll = -75;
                    }
                }
                HudRenderer.drawBevelBox(g, 42, 161, 156, 80, 0);
                HudRenderer.setClipRect(g, 42, 164, 156, 74);
                for (int line = 0; line < MenuScreen.rightLines.length; line++) {
                    HudRenderer.drawText(g, MenuScreen.rightLines[line], 47, 166 + line * Layout.lineHeight - MenuScreen.rightScroll, Graphics.TOP | Graphics.LEFT, line == 0 ? 16711680 : 3085102);
                }
                HudRenderer.drawText(g, "(升级后)", 47 + 4 * Layout.charWidth, 166 - MenuScreen.rightScroll, Graphics.TOP | Graphics.LEFT, 3085102);
                if (MenuScreen.rightLines.length * Layout.lineHeight > 75) {
                    MenuScreen.rightTimer++;
                    if (MenuScreen.rightTimer > 15) {
                        MenuScreen.rightScroll++;
                    }
                    if (MenuScreen.rightLines.length * Layout.lineHeight - MenuScreen.rightScroll <= 0) {
                        MenuScreen.rightScroll = -75;
                    }
                }
                if (MenuScreen.confirmOpen) {
                    HudRenderer.drawBevelBox(g, 32, 160 - (Layout.lineHeight + 10), 176, 2 * (Layout.lineHeight + 10), 0);
                    if (MenuScreen.subIndex != 0 && MenuScreen.subIndex != 1) {
                        // The price is read at the current level; it is paid in gold for treasures
                        // 2 and 3 and in 历练 (training points) for 0 and 1.
                        HudRenderer.drawText(g, "需" + MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]] + "金钱", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 16711680);
                    } else {
                        HudRenderer.drawText(g, "需" + MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]] + "历练", 120, 160, Graphics.HCENTER | Graphics.BOTTOM, 16711680);
                    }
                    HudRenderer.drawText(g, "是否升级？", 120, 160, Graphics.HCENTER | Graphics.TOP, 3085102);
                    return;
                }
                return;
            }
            if (MenuScreen.replacingEquip) {
                HudRenderer.drawBevelBox(g, 42, 79, 156, 80, 0);
                HudRenderer.setClipRect(g, 42, 82, 156, 74);
                // In the replace popup, the target's current treasure (`rightLines`) is drawn on
                // top and the selected one (`leftLines`) below, each with its own scroll counters.
                for (int line = 0; line < MenuScreen.rightLines.length; line++) {
                    HudRenderer.drawText(g, MenuScreen.rightLines[line], 47, 84 + line * Layout.lineHeight - MenuScreen.leftScroll, Graphics.TOP | Graphics.LEFT, line == 0 ? 16711680 : 3085102);
                }
                HudRenderer.drawText(g, "(当前装备)", 47 + 4 * Layout.charWidth, 84 - MenuScreen.leftScroll, Graphics.TOP | Graphics.LEFT, 3085102);
                if (MenuScreen.rightLines.length * Layout.lineHeight > 75) {
                    MenuScreen.leftTimer++;
                    if (MenuScreen.leftTimer > 15) {
                        MenuScreen.leftScroll++;
                    }
                    if (MenuScreen.rightLines.length * Layout.lineHeight - MenuScreen.leftScroll <= 0) {
                        MenuScreen.leftScroll = -75;
                    }
                }
                HudRenderer.drawBevelBox(g, 42, 161, 156, 80, 0);
                HudRenderer.setClipRect(g, 42, 164, 156, 74);
                for (int line = 0; line < MenuScreen.leftLines.length; line++) {
                    HudRenderer.drawText(g, MenuScreen.leftLines[line], 47, 166 + line * Layout.lineHeight - MenuScreen.rightScroll, Graphics.TOP | Graphics.LEFT, line == 0 ? 16711680 : 3085102);
                }
                HudRenderer.drawText(g, "(替换装备)", 47 + 4 * Layout.charWidth, 166 - MenuScreen.rightScroll, Graphics.TOP | Graphics.LEFT, 3085102);
                if (MenuScreen.leftLines.length * Layout.lineHeight > 75) {
                    MenuScreen.rightTimer++;
                    if (MenuScreen.rightTimer > 15) {
                        MenuScreen.rightScroll++;
                    }
                    if (MenuScreen.leftLines.length * Layout.lineHeight - MenuScreen.rightScroll <= 0) {
                        MenuScreen.rightScroll = -75;
                    }
                }
                if (MenuScreen.confirmOpen) {
                    HudRenderer.drawBevelBox(g, 32, 140, 176, 40, 0);
                    HudRenderer.drawText(g, "是否替换？", 120, 160 - Layout.halfFontHeight, Graphics.HCENTER | Graphics.TOP, 3085102);
                    return;
                }
                return;
            }
            // Plain option list centred on y 125, with each entry's glyph id drawn in a label box.
            HudRenderer.drawBevelBox(g, 90, 125 - (MenuScreen.targetCount * 12 + 10), 60, MenuScreen.targetCount * 24 + 16, 2);
            for (int target = 0; target < MenuScreen.targetCount; target++) {
                MenuScreen.paintLabelBox(g, 100, 125 - MenuScreen.targetCount * 12 + target * 24, 40, MenuScreen.targetIds[target], MenuScreen.targetIndex == target);
            }
            HudRenderer.drawCorners(g, 96, 125 - MenuScreen.targetCount * 12 + MenuScreen.targetIndex * 24 - 4, 48, 28, -(MenuScreen.animTick >> 3));
            return;
        }
    }

    /**
     * Popup input, tested in this order: appraise, appraise item, replace, upgrade, target list,
     * then the plain option list. Mask 262144 backs out one step: it closes an open confirm first,
     * otherwise the popup.
     */
    private static void handlePopup() {
        if (!HudRenderer.messageVisible && !HudRenderer.dialogVisible) {
            if (MenuScreen.appraiseOpen) {
                if (Game.isKeyPressed(262144)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.appraiseOpen = false;
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.appraiseOpen = false;
                    // Appraising takes 20 gold per required level and adds 10 to column 6, the
                    // value `paintItemSlot` tests.
                    if (GameData.getGold() >= GameData.itemTable[MenuScreen.itemIndex][2] * 20) {
                        GameData.addGold(-(GameData.itemTable[MenuScreen.itemIndex][2] * 20));
                        GameData.itemTable[MenuScreen.itemIndex][6] += 10;
                        HudRenderer.showMessage("鉴定成功", 3085102);
                    } else {
                        HudRenderer.showMessage("金币不足", 16711680);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
            } else if (MenuScreen.appraiseItemOpen) {
                if (Game.isKeyPressed(262144)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.appraiseItemOpen = false;
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.appraiseItemOpen = false;
                    if (GameData.getGold() >= MenuScreen.itemRows[MenuScreen.listIndex][2] * 20) {
                        GameData.addGold(-(MenuScreen.itemRows[MenuScreen.listIndex][2] * 20));
                        MenuScreen.itemRows[MenuScreen.listIndex][6] += 10;
                        HudRenderer.showMessage("鉴定成功", 3085102);
                    } else {
                        HudRenderer.showMessage("金币不足", 16711680);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
            } else if (MenuScreen.replacingEquip) {
                if (Game.isKeyPressed(262144)) {
                    if (!MenuScreen.confirmOpen) {
                        MenuScreen.popupOpen = false;
                        MenuScreen.replacingEquip = false;
                        MenuScreen.treasurePopup = false;
                        MenuScreen.textScroll = 0;
                        MenuScreen.textScrollTimer = 0;
                    } else {
                        MenuScreen.confirmOpen = false;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    if (MenuScreen.confirmOpen) {
                        // Confirmed replacement: the treasure moves to this hero, swapping with
                        // its previous holder, and every hero's stats are recalculated.
                        MenuScreen.equipSlotUpdate(MenuScreen.targetIds[MenuScreen.targetIndex], MenuScreen.subIndex);
                        for (int hero = 0; hero < 3; hero++) {
                            GameData.recalcStats(hero);
                        }
                        HudRenderer.showMessage("装备成功", 3085102);
                        MenuScreen.popupOpen = false;
                        MenuScreen.selectingTarget = false;
                        MenuScreen.replacingEquip = false;
                        MenuScreen.confirmOpen = false;
                        MenuScreen.treasurePopup = false;
                    } else {
                        MenuScreen.confirmOpen = true;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
            } else if (MenuScreen.upgradeOpen) {
                if (Game.isKeyPressed(262144)) {
                    if (!MenuScreen.confirmOpen) {
                        MenuScreen.popupOpen = false;
                        MenuScreen.upgradeOpen = false;
                        MenuScreen.treasurePopup = false;
                        MenuScreen.textScroll = 0;
                        MenuScreen.textScrollTimer = 0;
                    } else {
                        MenuScreen.confirmOpen = false;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    if (MenuScreen.confirmOpen) {
                        if (MenuScreen.subIndex != 0 && MenuScreen.subIndex != 1) {
                            // Price at the current level. If funds are short, the confirm closes
                            // but the upgrade popup stays open.
                            if (GameData.getGold() < MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]]) {
                                HudRenderer.showMessage("金币不足", 16711680);
                                MenuScreen.confirmOpen = false;
                                return;
                            }
                            GameData.addGold(-MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]]);
                        } else {
                            if (GameData.cultivation() < MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]]) {
                                HudRenderer.showMessage("历练不足", 16711680);
                                MenuScreen.confirmOpen = false;
                                return;
                            }
                            GameData.addCultivation(-MenuScreen.upgradeCosts[MenuScreen.subIndex][MenuScreen.upgradeLevels[MenuScreen.subIndex]]);
                        }
                        // The level is raised before `describe` runs, so the texts show the new
                        // level.
                        MenuScreen.upgradeLevels[MenuScreen.subIndex]++;
                        MenuScreen.leftLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex], true);
                        MenuScreen.buildLevelText(MenuScreen.subIndex);
                        for (int hero = 0; hero < 3; hero++) {
                            GameData.recalcStats(hero);
                        }
                        HudRenderer.showMessage("升级成功", 3085102);
                        MenuScreen.popupOpen = false;
                        MenuScreen.selectingTarget = false;
                        MenuScreen.upgradeOpen = false;
                        MenuScreen.confirmOpen = false;
                        MenuScreen.treasurePopup = false;
                    } else {
                        MenuScreen.confirmOpen = true;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
            } else if (MenuScreen.selectingTarget) {
                if (Game.isKeyPressed(262144)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.selectingTarget = false;
                    MenuScreen.treasurePopup = false;
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    if (MenuScreen.treasurePopup) {
                        // A hero whose treasure glyph is 54 gets the treasure at once. Otherwise
                        // the replace popup compares the hero's current treasure with this one.
                        if (MenuScreen.equipSlots[MenuScreen.targetIds[MenuScreen.targetIndex]][0] == 54) {
                            MenuScreen.treasurePopup = false;
                            MenuScreen.equipSlotUpdate(MenuScreen.targetIds[MenuScreen.targetIndex], MenuScreen.subIndex);
                            for (int hero = 0; hero < 3; hero++) {
                                GameData.recalcStats(hero);
                            }
                            HudRenderer.showMessage("装备成功", 3085102);
                            MenuScreen.popupOpen = false;
                            MenuScreen.selectingTarget = false;
                        } else {
                            MenuScreen.rightLines = MenuScreen.describe(MenuScreen.equipSlots[MenuScreen.targetIds[MenuScreen.targetIndex]][1], MenuScreen.upgradeLevels[MenuScreen.equipSlots[MenuScreen.targetIds[MenuScreen.targetIndex]][1]], false);
                            MenuScreen.selectingTarget = false;
                            MenuScreen.replacingEquip = true;
                            MenuScreen.leftScroll = 0;
                            MenuScreen.leftTimer = 0;
                            MenuScreen.rightScroll = 0;
                            MenuScreen.rightTimer = 0;
                        }
                        MenuScreen.needsRedraw = true;
                        return;
                    }
                    MenuScreen.popupOpen = false;
                    MenuScreen.selectingTarget = false;
                    if (MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100 == 3) {
                        // For category 3 items, a hero with life 0 or less can take only type 12,
                        // and types 10 and 11 are refused when life or inner power is already
                        // full.
                        if (GameData.heroStats[MenuScreen.targetIds[MenuScreen.targetIndex]][2] <= 0 && MenuScreen.itemRows[MenuScreen.itemIndex][4] != 12) {
                            HudRenderer.showMessage("阵亡人物无法使用", 16711680);
                        } else {
                            if (MenuScreen.itemRows[MenuScreen.itemIndex][4] == 10 && GameData.heroStats[MenuScreen.targetIds[MenuScreen.targetIndex]][2] == GameData.heroMaxStats[MenuScreen.targetIds[MenuScreen.targetIndex]][2]) {
                                HudRenderer.showMessage("血已满", 3085102);
                                return;
                            }
                            if (MenuScreen.itemRows[MenuScreen.itemIndex][4] == 11 && GameData.heroStats[MenuScreen.targetIds[MenuScreen.targetIndex]][3] == GameData.heroMaxStats[MenuScreen.targetIds[MenuScreen.targetIndex]][3]) {
                                HudRenderer.showMessage("内力已满", 3085102);
                                return;
                            }
                            GameData.useItem(MenuScreen.targetIds[MenuScreen.targetIndex], MenuScreen.itemIndex);
                            MenuScreen.itemIndex = 0;
                            MenuScreen.visibleRow = 0;
                            MenuScreen.scrollOffset = 0;
                            MenuScreen.switchTab(MenuScreen.subIndex, false);
                            if (MenuScreen.itemCount == 0) {
                                MenuScreen.subState = 0;
                            }
                            HudRenderer.showMessage("使用成功", 3085102);
                            // In mode 2 the chosen target index is passed to `BattleScreen` and the menu
                            // closes after use.
                            if (MenuScreen.mode == 2) {
                                BattleScreen.pendingHeroReset = MenuScreen.targetIndex;
                                MenuScreen.exitScreen();
                            }
                        }
                    } else if (MenuScreen.itemRows[MenuScreen.itemIndex][2] > GameData.getLevel(MenuScreen.targetIds[MenuScreen.targetIndex])) {
                        HudRenderer.showMessage("等级不足", 16711680);
                    } else {
                        int slot = MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100;
                        GameData.equip(MenuScreen.targetIds[MenuScreen.targetIndex], MenuScreen.itemIndex);
                        MenuScreen.itemIndex = 0;
                        MenuScreen.visibleRow = 0;
                        MenuScreen.scrollOffset = 0;
                        MenuScreen.switchTab(MenuScreen.subIndex, false);
                        if (MenuScreen.itemCount == 0) {
                            MenuScreen.subState = 0;
                        }
                        HudRenderer.showMessage("装备成功", 3085102);
                        MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[MenuScreen.targetIds[MenuScreen.targetIndex]][slot]);
                        MenuScreen.statsAfter = MenuScreen.statTotals(MenuScreen.itemRows[MenuScreen.itemIndex]);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(16388)) {
                    if (MenuScreen.forcedTarget != -1) {
                        return;
                    }
                    MenuScreen.targetIndex--;
                    if (MenuScreen.targetIndex < 0) {
                        // Moving the cursor refreshes only the equipped side of the comparison.
                        MenuScreen.targetIndex = (byte) (MenuScreen.targetCount - 1);
                    }
                    if (MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100 != 3) {
                        MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[MenuScreen.partyIds[MenuScreen.targetIndex]][MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100]);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    if (MenuScreen.forcedTarget != -1) {
                        return;
                    }
                    MenuScreen.targetIndex++;
                    if (MenuScreen.targetIndex > MenuScreen.targetCount - 1) {
                        MenuScreen.targetIndex = 0;
                    }
                    if (MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100 != 3) {
                        MenuScreen.statsBefore = MenuScreen.statTotals(GameData.equipped[MenuScreen.partyIds[MenuScreen.targetIndex]][MenuScreen.itemRows[MenuScreen.itemIndex][0] / 100]);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
            } else {
                if (Game.isKeyPressed(262144)) {
                    MenuScreen.popupOpen = false;
                    MenuScreen.treasurePopup = false;
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(16388)) {
                    if (MenuScreen.forcedTarget != -1) {
                        return;
                    }
                    MenuScreen.targetIndex--;
                    if (MenuScreen.targetIndex < 0) {
                        MenuScreen.targetIndex = (byte) (MenuScreen.targetCount - 1);
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(33024)) {
                    if (MenuScreen.forcedTarget != -1) {
                        return;
                    }
                    MenuScreen.targetIndex++;
                    if (MenuScreen.targetIndex > MenuScreen.targetCount - 1) {
                        MenuScreen.targetIndex = 0;
                    }
                    MenuScreen.needsRedraw = true;
                    return;
                }
                if (Game.isKeyPressed(196640)) {
                    // The chosen entry is an option glyph id. 13 and 14 go to target choice, 15
                    // opens appraisal, 16 opens the type-0 quantity box limited to the row's
                    // count, and 123 opens the upgrade popup unless the treasure is at level 5.
                    switch (MenuScreen.targetIds[MenuScreen.targetIndex]) {
                        case 13:
                        case 14:
                            MenuScreen.chooseTarget();
                            MenuScreen.needsRedraw = true;
                            return;
                        case 15:
                            MenuScreen.appraiseOpen = true;
                            return;
                        case 16:
                            MenuScreen.openPurchase((byte) 0, MenuScreen.itemRows[MenuScreen.itemIndex][3], MenuScreen.itemRows[MenuScreen.itemIndex][0], 0, false);
                            break;
                        case 123:
                            if (MenuScreen.upgradeLevels[MenuScreen.subIndex] >= 5) {
                                HudRenderer.showMessage("已到最高级", 3085102);
                            } else {
                                MenuScreen.leftScroll = 0;
                                MenuScreen.leftTimer = 0;
                                MenuScreen.rightScroll = 0;
                                MenuScreen.rightTimer = 0;
                                MenuScreen.upgradeOpen = true;
                                MenuScreen.rightLines = MenuScreen.describe(MenuScreen.subIndex, MenuScreen.upgradeLevels[MenuScreen.subIndex] + 1, false);
                            }
                            MenuScreen.needsRedraw = true;
                            return;
                        default:
                            break;
                    }
                    MenuScreen.popupOpen = false;
                    MenuScreen.needsRedraw = true;
                }
            }
            return;
        }
    }

    /**
     * Preview in the target list. Category 3 shows the current gauge and the gauge after use: type
     * 10 adds `maxHp × value / 100` to life, so 30 on a cap of 500 adds 150; type 11 does the same
     * for inner power; type 12 shows life against its cap. A target with life 0 or less shows
     * glyph 58 unless the type is 12. Other items show the stat comparison.
     */
    private static void paintTargetPreview(Graphics g, int row, int dx, int dy) {
        short itemId;
        if ((itemId = MenuScreen.itemRows[row][0]) > -1) {
            if (itemId / 100 == 3) {
                HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, 15526577, 0);
                short hp;
                if ((hp = GameData.heroStats[MenuScreen.targetIds[MenuScreen.targetIndex]][2]) <= 0 && MenuScreen.itemRows[row][4] != 12) {
                    HudRenderer.drawGlyphs(g, Assets.zkShorts[58], dx, dy + 14, 16711680, 0);
                    return;
                }
                short mp = GameData.heroStats[MenuScreen.targetIds[MenuScreen.targetIndex]][3];
                short maxHp = GameData.heroMaxStats[MenuScreen.targetIds[MenuScreen.targetIndex]][2];
                short maxMp = GameData.heroMaxStats[MenuScreen.targetIds[MenuScreen.targetIndex]][3];
                HudRenderer.drawGlyphs(g, Assets.zkShorts[56], dx, dy + 14, 15526577, 0);
                switch (MenuScreen.itemRows[row][4]) {
                    case 10: {
                        HudRenderer.drawStatGauge(g, dx + 24, dy + 14, MenuScreen.targetIds[MenuScreen.targetIndex], hp, 70, 0);
                        int after = hp + maxHp * MenuScreen.itemRows[row][5] / 100;
                        HudRenderer.drawStatGauge(g, dx + 24, dy + 42, MenuScreen.targetIds[MenuScreen.targetIndex], after, 70, 0);
                        break;
                    }
                    case 11: {
                        HudRenderer.drawStatGauge(g, dx + 24, dy + 14, MenuScreen.targetIds[MenuScreen.targetIndex], mp, 70, 1);
                        int after = mp + maxMp * MenuScreen.itemRows[row][5] / 100;
                        HudRenderer.drawStatGauge(g, dx + 24, dy + 42, MenuScreen.targetIds[MenuScreen.targetIndex], after, 70, 1);
                        break;
                    }
                    case 12:
                        HudRenderer.drawStatGauge(g, dx + 24, dy + 14, MenuScreen.targetIds[MenuScreen.targetIndex], hp, 70, 0);
                        HudRenderer.drawStatGauge(g, dx + 36, dy + 42, MenuScreen.targetIds[MenuScreen.targetIndex], maxHp, 70, 0);
                        break;
                    default:
                        break;
                }
                HudRenderer.drawGlyphs(g, Assets.zkShorts[57], dx, dy + 42, 15526577, 0);
                return;
            }
            HudRenderer.drawGlyphs(g, GameData.itemNames[itemId / 100][itemId % 100], dx, dy, MenuScreen.colorFor(0), 0);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[18], 130, dy, 15526577, Graphics.TOP | Graphics.LEFT);
            MenuScreen.drawStyledText(g, MenuScreen.statIconOf(MenuScreen.itemRows[row][2]), 178, dy, 0);
            HudRenderer.drawGlyphs(g, Assets.zkShorts[55], dx, dy + 14, 15526577, 0);
            MenuScreen.paintItemDetailLong(g, itemId, dx, dy + 28, 28);
        }
    }

    // Shows each stat of the item type with an up, down or equal marker against the equipped item.
    private static void paintItemDetailLong(Graphics g, int itemId, int dx, int dy, int extra) {
        int rowOffset = 0;
        for (int entry = 0; entry < GameData.statCount; entry++) {
            // Entries use the two-column layout, with the right column at x 120 + `extra`. If the
            // equipped item gives 20 of a stat and the candidate 28, the up marker and 8 are
            // drawn.
            HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[GameData.statOrder[itemId / 100][entry]]], dx + (120 - dx + extra) * (entry % 2), dy + rowOffset, 15526577, 0);
            byte stat = GameData.statOrder[itemId / 100][entry];
            if (MenuScreen.statsAfter[stat] > MenuScreen.statsBefore[stat]) {
                HudRenderer.drawImageFrame(g, Assets.imageA, 14, 0, 11, 11, 0, dx + (120 - dx + extra) * (entry % 2) + 24, dy + rowOffset);
                MenuScreen.drawStyledText(g, MenuScreen.statsAfter[stat] - MenuScreen.statsBefore[stat], dx + (120 - dx + extra) * (entry % 2) + 36, dy + rowOffset, MenuScreen.valueStyle(stat));
            } else if (MenuScreen.statsAfter[stat] < MenuScreen.statsBefore[stat]) {
                HudRenderer.drawImageFrame(g, Assets.imageA, 25, 0, 11, 11, 0, dx + (120 - dx + extra) * (entry % 2) + 24, dy + rowOffset);
                MenuScreen.drawStyledText(g, MenuScreen.statsBefore[stat] - MenuScreen.statsAfter[stat], dx + (120 - dx + extra) * (entry % 2) + 36, dy + rowOffset, MenuScreen.valueStyle(stat));
            } else {
                HudRenderer.drawImageFrame(g, Assets.imageA, 36, 0, 11, 11, 0, dx + (120 - dx + extra) * (entry % 2) + 24, dy + rowOffset);
                MenuScreen.drawStyledText(g, 0, dx + (120 - dx + extra) * (entry % 2) + 36, dy + rowOffset, MenuScreen.valueStyle(stat));
            }
            if (entry % 2 != 0) {
                rowOffset += 14;
            }
        }
    }

    private static int statIconOf(int value) {
        return value;
    }

    /**
     * Level box: glyph 19, then the hero's level from `GameData.getLevel`.
     */
    private static void paintHeroLevel(Graphics g, int dx, int dy, int heroId) {
        HudRenderer.drawButton(g, dx, dy, 60, 20, 1);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[19], dx + 5, dy + 5, 15526577, 0);
        MenuScreen.drawStyledText(g, GameData.getLevel(heroId), dx + 5 + 36, dy + 5, 0);
    }

    /**
     * Glyph `labelId` centred in a 20-pixel-high box of the given width.
     */
    private static void paintNameBox(Graphics g, int dx, int dy, int width, int labelId) {
        HudRenderer.drawButton(g, dx, dy, width, 20, 1);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[labelId], dx + (width >> 1), dy + 11, 15526577, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Like `paintNameBox`, but the box style and text colour change for the selected entry.
     */
    private static void paintLabelBox(Graphics g, int dx, int dy, int width, int labelId, boolean selected) {
        HudRenderer.drawBevelBox(g, dx, dy, width, 20, selected ? 0 : 2);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[labelId], dx + (width >> 1), dy + 11, selected ? 3085102 : 15526577, Graphics.HCENTER | Graphics.VCENTER);
    }

    /**
     * Effect of a category 3 row: its type's glyph and its value in the suffix style. The value
     * sits 84 pixels right for type 12, 48 for type 11 and 24 otherwise.
     */
    private static void paintUseEffect(Graphics g, int row, int dx, int dy) {
        HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[MenuScreen.itemRows[row][4]]], dx, dy, 15526577, 0);
        if (MenuScreen.itemRows[row][4] == 12) {
            MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][5], dx + 84, dy, 2);
            return;
        }
        if (MenuScreen.itemRows[row][4] == 11) {
            MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][5], dx + 48, dy, 2);
            return;
        }
        MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][5], dx + 24, dy, 2);
    }

    /**
     * Main stat of an item row, in the prefix style.
     */
    private static void paintMainStat(Graphics g, int row, int dx, int dy) {
        HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[MenuScreen.itemRows[row][4]]], dx, dy, 15526577, 0);
        MenuScreen.drawStyledText(g, MenuScreen.itemRows[row][5], dx + 24, dy, 1);
    }

    /**
     * Effect line for shop row `row` from `itemDefs`. Category 3 uses the suffix style, with the
     * value 60 pixels in for type 11 and 36 otherwise; other categories use the prefix style 36
     * pixels in.
     */
    private static void paintDefEffect(Graphics g, int row, int dx, int dy) {
        short itemId = MenuScreen.shopRows[row][0];
        HudRenderer.drawGlyphs(g, Assets.zkShorts[GameData.iconIds[GameData.itemDefs[itemId / 100][itemId % 100][3]]], dx, dy, 15526577, 0);
        if (itemId / 100 == 3) {
            if (GameData.itemDefs[itemId / 100][itemId % 100][3] == 11) {
                MenuScreen.drawStyledText(g, GameData.itemDefs[itemId / 100][itemId % 100][4], dx + 60, dy, 2);
                return;
            }
            MenuScreen.drawStyledText(g, GameData.itemDefs[itemId / 100][itemId % 100][4], dx + 36, dy, 2);
            return;
        }
        MenuScreen.drawStyledText(g, GameData.itemDefs[itemId / 100][itemId % 100][4], dx + 36, dy, 1);
    }

    /**
     * Gold box at the bottom centre of the page.
     */
    private static void paintGoldBox(Graphics g) {
        HudRenderer.drawButton(g, 80, 240, 80, 20, 1);
        HudRenderer.drawImageDirect(g, Assets.imageMon, 0, 90, 244, 0);
        HudRenderer.drawDigits(g, GameData.getGold(), 130, 254, 2, 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Box with glyph 88 and the value of `GameData.cultivation()`.
     */
    private static void paintCultivationBox(Graphics g) {
        HudRenderer.drawBevelBox(g, 80, 238, 80, 20, 0);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[88], 90, 242, 3085102, Graphics.TOP | Graphics.LEFT);
        MenuScreen.drawStyledText(g, GameData.cultivation(), 126, 242, 0);
    }

    /**
     * Treasure page footer: gold on the left, and glyph 88 with `GameData.cultivation()` on the
     * right.
     */
    private static void paintFooter(Graphics g) {
        HudRenderer.drawButton(g, 57, 242, 63, 20, 1);
        HudRenderer.drawButton(g, 120, 242, 63, 20, 1);
        HudRenderer.drawGlyphs(g, Assets.zkShorts[88], 122, 244, 15526577, Graphics.TOP | Graphics.LEFT);
        HudRenderer.drawImageDirect(g, Assets.imageMon, 0, 59, 244, 0);
        HudRenderer.drawDigits(g, GameData.getGold(), 80, 254, 2, 2, Graphics.BOTTOM | Graphics.LEFT);
        MenuScreen.drawStyledText(g, GameData.cultivation(), 156, 244, 0);
    }

    /**
     * `y` is the top of the box and `amount` the number shown.
     */
    private static void paintCounter(Graphics g, int y, int amount) {
        HudRenderer.drawBevelBox(g, 80, y, 80, 20, 0);
        HudRenderer.drawImageDirect(g, Assets.imageMon, 0, 90, y + 4, 0);
        HudRenderer.drawDigits(g, amount, 130, y + 14, 2, 2, Graphics.HCENTER | Graphics.BOTTOM);
    }

    /**
     * Hero portrait, name and level for the status page.
     */
    private static void paintCharPanel(Graphics g) {
        HudRenderer.drawBevelBox(g, 47, 81, 46, 50, 6);
        MenuScreen.partyHeroes[MenuScreen.subIndex].draw(g);
        if (MenuScreen.subState == 0) {
            if (MenuScreen.partySize > 1) {
                HudRenderer.drawArrows(g, 47, 98, 46, MenuScreen.animTick >> 3, false);
            } else {
                MenuScreen.paintButton(g, 116, 80, 68, 22, -(MenuScreen.animTick >> 3));
            }
        }
        MenuScreen.paintNameBox(g, 120, 81, 60, GameData.heroNameIds[MenuScreen.partyIds[MenuScreen.subIndex]]);
        MenuScreen.paintHeroLevel(g, 43, 131, MenuScreen.partyIds[MenuScreen.subIndex]);
    }

    /**
     * Draws cell `iconIndex` of the six-column sheet of 16-pixel icons, centred on (dx, dy); index
     * 8 is row 1, column 2, at source (32, 16).
     */
    private static void drawIcon(Graphics g, int iconIndex, int dx, int dy) {
        HudRenderer.drawImageFrame(g, MenuScreen.iconSheet, iconIndex % 6 << 4, iconIndex / 6 << 4, 16, 16, 0, dx - 8, dy - 8);
    }

    /**
     * Draws a number 2 pixels lower than asked, decorated by style: 1 adds a prefix sprite, 2 a
     * suffix sprite, 3 both, and 4 a different prefix. Style 5 draws the digits from dx − 24 with
     * the coin image right-aligned just before them; any other style draws digits only. Suffixes
     * are placed using the value `drawDigits` returns, times 6.
     */
    public static void drawStyledText(Graphics g, int value, int dx, int dy, int style) {
        dy += 2;
        switch (style) {
            case 1: {
                HudRenderer.drawImageFrame(g, Assets.extraImages[2], 77, 0, 7, 9, 0, dx, dy);
                HudRenderer.drawDigits(g, value, dx + 7, dy, 2, 2, 0);
                return;
            }
            case 2: {
                int width = HudRenderer.drawDigits(g, value, dx, dy, 2, 2, 0);
                HudRenderer.drawImageFrame(g, Assets.extraImages[2], 84, 0, 7, 9, 0, dx + 1 + width * 6, dy);
                return;
            }
            case 3: {
                HudRenderer.drawImageFrame(g, Assets.extraImages[2], 77, 0, 7, 9, 0, dx, dy);
                int width = HudRenderer.drawDigits(g, value, dx + 6, dy, 2, 2, 0);
                HudRenderer.drawImageFrame(g, Assets.extraImages[2], 84, 0, 7, 9, 0, dx + 7 + width * 6, dy);
                return;
            }
            case 4: {
                HudRenderer.drawImageFrame(g, Assets.extraImages[2], 91, 0, 7, 9, 0, dx, dy);
                HudRenderer.drawDigits(g, value, dx + 7, dy, 2, 2, 0);
                return;
            }
            case 5: {
                HudRenderer.drawDigits(g, value, dx - 24, dy, 2, 2, Graphics.TOP | Graphics.LEFT);
                HudRenderer.drawImageDirect(g, Assets.imageMon, 0, dx - 24 - 5, dy - 1, Graphics.TOP | Graphics.RIGHT);
                return;
            }
            default: {
                HudRenderer.drawDigits(g, value, dx, dy, 2, 2, 0);
                return;
            }
        }
    }

    // The cursor is hidden while a message, dialog, popup or purchase box is showing.
    private static void paintButton(Graphics g, int dx, int dy, int width, int height, int inset) {
        if (!HudRenderer.messageVisible && !HudRenderer.dialogVisible) {
            if (MenuScreen.popupOpen) {
                return;
            }
            if (MenuScreen.purchaseOpen) {
                return;
            }
            HudRenderer.drawCorners(g, dx, dy, width, height, inset);
            return;
        }
    }

    /**
     * Tab strip. Mode 1 uses `menuImage` cells 44 pixels apart, and mode 0 uses `tabImage` cells
     * 35 pixels apart; modes 2 to 5 draw none. The selected tab uses the larger cell, one pixel up
     * and left.
     */
    private static void paintTabs(Graphics g) {
        int index;
        if (MenuScreen.mode == 5) {
            return;
        }
        if (MenuScreen.mode == 3) {
            return;
        }
        if (MenuScreen.mode == 1) {
            index = 0;
            while (index < MenuScreen.menuCount) {
                if (index == MenuScreen.selectedIndex) {
                    HudRenderer.drawImageFrame(g, MenuScreen.menuImage, 40, index * 21, 42, 21, 0, 32 + 44 * index - 1, 55);
                } else {
                    HudRenderer.drawImageFrame(g, MenuScreen.menuImage, 0, index * 21, 40, 19, 0, 32 + 44 * index, 56);
                }
                ++index;
            }
            return;
        }
        if (MenuScreen.mode == 4) {
            return;
        }
        if (MenuScreen.mode == 2) {
            return;
        }
        index = 0;
        while (index < MenuScreen.menuCount) {
            if (index == MenuScreen.selectedIndex) {
                HudRenderer.drawImageFrame(g, MenuScreen.tabImage, 35, index * 25, 35, 22, 0, 32 + 35 * index - 1, 55);
            } else {
                HudRenderer.drawImageFrame(g, MenuScreen.tabImage, 0, index * 25, 33, 20, 0, 32 + 35 * index, 56);
            }
            ++index;
        }
    }

    /**
     * Stats 4, 6, 8 and 9 get style 3 (prefix and suffix); all other stats get the prefix alone.
     */
    private static int bonusStyle(int stat) {
        switch (stat) {
            case 4:
            case 6:
            case 8:
            case 9: {
                return 3;
            }
            default:
                return 1;
        }
    }

    /**
     * Same split of stat ids for plain values: the suffix for 4, 6, 8 and 9, plain digits
     * otherwise.
     */
    private static int valueStyle(int stat) {
        switch (stat) {
            case 4:
            case 6:
            case 8:
            case 9: {
                return 2;
            }
            default:
                return 0;
        }
    }

    /**
     * Text colour per slot type, with 3085102 for 0 and any value not listed.
     */
    private static int colorFor(int slotType) {
        switch (slotType) {
            case 1: {
                return 218862;
            }
            case 2: {
                return 16743936;
            }
            case 3: {
                return 830464;
            }
            case 4: {
                return 13762815;
            }
            default:
                return 3085102;
        }
    }

    /**
     * Picks the pre-save label from column 9 of the current slot record, 36 when it is not -1 and
     * 35 when it is, and clears the result flag.
     */
    private static void updateSaveLabel() {
        if (Game.saveSlots[Game.currentSlot][9] != -1) {
            MenuScreen.actionLabelId = 36;
        } else {
            MenuScreen.actionLabelId = 35;
        }
        MenuScreen.statusPending = false;
    }

    /**
     * Collects party members whose code is 0 to 2. The bound is inclusive of `partyLastIndex`. Sprites
     * are created only when the page shows them.
     */
    private static void loadParty(boolean createSprites, int x, int y) {
        MenuScreen.partySize = 0;
        int index = 0;
        while (index <= GameData.partyLastIndex) {
            if (GameData.partyMembers[index] >= 0 && GameData.partyMembers[index] <= 2) {
                MenuScreen.partyIds[MenuScreen.partySize] = GameData.partyMembers[index];
                MenuScreen.partySize++;
            }
            ++index;
        }
        if (createSprites) {
            int member = 0;
            while (member < MenuScreen.partySize) {
                MenuScreen.partyHeroes[member] = Entity.copyOf(Assets.entities[MenuScreen.partyIds[member]]);
                MenuScreen.partyHeroes[member].setPosition(x, y, (byte) 1);
                ++member;
            }
        }
    }

    /**
     * Moves the sprite at party position `member` to (x, y).
     */
    private static void updateHero(int member, int x, int y) {
        int index = 0;
        while (index < MenuScreen.partySize) {
            // Positions only hero `member`. The loop repeats the same call once per party member.
            MenuScreen.partyHeroes[member].setPosition(x, y, (byte) 1);
            ++index;
        }
    }

    /**
     * -1 counts as a member, so unrestricted items always pass; any other id must be among the
     * first `partySize` ids.
     */
    private static boolean isPartyMember(int heroId) {
        if (heroId == -1) {
            return true;
        }
        int index = 0;
        while (index < MenuScreen.partySize) {
            if (MenuScreen.partyIds[index] == heroId) {
                return true;
            }
            ++index;
        }
        return false;
    }

    // Sums an item row's stat bonuses into an array indexed by stat.
    private static int[] statTotals(short[] itemRow) {
        // Thirteen slots, so stat ids must be 0 to 12. Example: main stat 0 worth 25 and pairs (1,
        // 5) and (0, 3), with column 6 at 12, give 28 for stat 0 and 5 for stat 1. A row with id
        // −1 gives all zeros.
        int[] totals = new int[13];
        if (itemRow[0] > -1) {
            totals[itemRow[4]] = totals[itemRow[4]] + itemRow[5];
            int index = 0;
            while (index < itemRow[6] % 10) {
                totals[itemRow[7 + (index << 1)]] = totals[itemRow[7 + (index << 1)]] + itemRow[8 + (index << 1)];
                ++index;
            }
            return totals;
        }
        return totals;
    }

    /**
     * Resets the clip, then draws the left and right corner sprites from `buttonImage` at y 247, x
     * 36 and x 190.
     */
    public static void paintFrame(Graphics g, boolean left, boolean right) {
        HudRenderer.resetClip(g);
        if (left) {
            HudRenderer.drawImageFrame(g, MenuScreen.buttonImage, 0, 0, 14, 13, 0, 36, 247);
        }
        if (right) {
            HudRenderer.drawImageFrame(g, MenuScreen.buttonImage, 14, 0, 14, 13, 0, 190, 247);
        }
    }
}
