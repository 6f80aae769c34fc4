import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/* Hero, party, money, skill and bag state, and the item, skill and shop tables.
   Stat columns: 0 attack, 1 defense, 2 HP, 3 MP, 4 evade %, 5 speed, 6 critical %.
   Item row (15 shorts): 0 id (category * 100 + index, -1 empty), 1 hero restriction (-1 any),
   2 level requirement, 3 count, 4 main stat or effect, 5 value, 6 extra pair count (+10 once
   appraised), 7+2n / 8+2n extra (stat, value) pairs. A definition row is an item row without
   the id, with an unused column in place of the count.
   Party members 0..3 are also the entity slots 0..3 of every scene. */
public final class GameData {

    public static String[] heroNames = {"甲", "乙", "丙"};
    public static int[] heroNameIds = {115, 116, 117};
    /**
     * One row per hero in the stat-column order above. reset copies a row into baseStats, so hero
     * 0 starts with 30 attack and 220 HP.
     */
    public static final short[][] startStats = {{30, 14, 220, 60, 5, 20, 8}, {24, 12, 180, 90, 8, 24, 10}, {20, 10, 160, 120, 6, 22, 5}};
    /**
     * Added to the base stats for every level above 1.
     */
    public static final short[] statGrowth = {4, 2, 22, 8, 0, 0, 0};
    /**
     * Level-1 stats before growth and equipment. They are saved and loaded, and recalcStats grows
     * them by level.
     */
    public static short[][] baseStats = new short[3][7];
    /**
     * Rebuilt by recalcStats and never saved. load recomputes them after reading the rest.
     */
    public static short[][] heroMaxStats = new short[3][7];
    /**
     * Current stats. HP (2) and MP (3) may sit below the maxima. recalcStats copies every other
     * column straight from heroMaxStats.
     */
    public static short[][] heroStats = new short[3][7];
    /**
     * Total exp across all levels, not exp within the current level. getLevel derives the level
     * from it.
     */
    public static int[] heroExp = new int[3];
    public static int[] attackDivisors = {1, 1, 1};

    /**
     * Hero ids by party position, with position 0 leading. Positions above partyLastIndex hold -1.
     * The array has four slots, so partyLastIndex must stay at most 3.
     */
    public static int[] partyMembers = {0, 1, 2, -1};
    /**
     * The index of the last member, not a count: 2 means three members.
     */
    public static int partyLastIndex = 2;
    /**
     * Party size from the scene script header. 0 means the header names no party, and resetParty
     * then keeps the current one.
     */
    public static byte partyCount = 0;
    public static byte[] partyIds;
    /**
     * Where resetParty(true) puts the leader. Exits, op 8 and chapter selection set it before a
     * scene change.
     */
    public static int spawnX = 120;
    public static int spawnY = 160;
    public static byte spawnDir = 1;

    /**
     * Not clamped. addGold adds negative deltas as well, so the value can go below 0.
     */
    public static int gold;
    public static int cultivation;
    public static int treasureIndex = 0;

    /**
     * Skill ids per hero, in ascending order of the level that teaches them.
     */
    public static byte[][] heroSkills = {{1, 0, 2, 10, 3}, {4, 6, 5, 11, 12}, {9, 7, 8, 13, 14}};
    /**
     * {target, MP cost, power, effect sprite, effect anim, caster place, caster anim, level, status,
     * -, -, effect count, presentation}. Ids below 10 with a negative target heal, 10..14 are buffs,
     * and all-enemy attacks use ids that have summonOffsets rows (0, 6, 7). Those summon 4 effects,
     * more than either side can field: with fewer, setupSkillEffect poses them all at once and the
     * summon stops each one as it is placed.
     */
    public static short[][] skillTable = {
            {2, 12, 30, 105, 0, 0, 1, 3, -1, 0, 0, 4, 0},
            {1, 5, 25, 105, 0, 0, 1, 1, -1, 0, 0, 1, 0},
            {1, 8, 30, 105, 0, 0, 1, 5, 0, 0, 0, 1, 1},
            {-1, 8, 40, 105, 1, 0, 1, 12, -1, 0, 0, 1, 3},
            {1, 5, 22, 105, 0, 0, 1, 1, -1, 0, 0, 1, 0},
            {1, 10, 35, 105, 0, 0, 1, 5, 2, 0, 0, 1, 2},
            {2, 14, 28, 105, 0, 0, 1, 3, 1, 0, 0, 4, 0},
            {2, 12, 24, 105, 0, 0, 1, 3, 3, 0, 0, 4, 1},
            {1, 8, 30, 105, 0, 0, 1, 5, 6, 0, 0, 1, 0},
            {-2, 10, 30, 105, 1, 0, 1, 1, -1, 0, 0, 1, 3},
            {-2, 10, 1, 105, 1, 0, 1, 8, -1, 0, 0, 1, 3},
            {-2, 10, 1, 105, 1, 0, 1, 8, -1, 0, 0, 1, 3},
            {-2, 12, 1, 105, 1, 0, 1, 12, -1, 0, 0, 1, 3},
            {-2, 10, 1, 105, 1, 0, 1, 8, -1, 0, 0, 1, 3},
            {-2, 15, 1, 105, 1, 0, 1, 12, -1, 0, 0, 1, 3}};
    /**
     * What each skill does, shown above its MP cost in the battle skill panel.
     */
    public static String[] skillTexts = {
            "攻击全体敌人",
            "攻击一个敌人",
            "攻击一敌，使其中毒",
            "恢复一名同伴的生命",
            "攻击一个敌人",
            "攻击一敌，降低其防御",
            "攻击全体，使其迟缓",
            "攻击全体，降低其攻击",
            "攻击一敌，延后其行动",
            "恢复全体同伴的生命",
            "同伴防御提升",
            "同伴攻击提升",
            "同伴速度提升",
            "敌人攻击减弱",
            "同伴全面增强"
    };
    public static int[] skillCostSteps = {2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
    public static byte[][] skillLevels = new byte[15][1];
    /**
     * The last entry labels the slots not yet learned.
     */
    public static int[] skillNameIds = {130, 131, 132, 133, 134, 135, 136, 137, 138, 139, 140, 141, 142, 143, 144, 145};
    /**
     * The index of the last skillNameIds entry, which labels unlearned slots.
     */
    public static int lockedSkillId = 15;
    /**
     * Filled by prepareSkillText and empty until the first call.
     */
    public static String[] skillTextLines = new String[0];
    public static int[] effectDurations = {200, 150, 150, 150, 150};
    /**
     * Seven effect kinds by 13 levels, filled in the static block below.
     */
    public static int[][] effectValues = new int[7][13];
    public static byte[] areaMonsters = {0, 1, 2};
    public static int monsterGroupCount = 3;

    /**
     * The bag: 100 rows in the item-row layout. A row with id -1 is free, and rowOf(-1) finds the
     * first such row.
     */
    public static short[][] itemTable = new short[100][15];
    /**
     * One piece per hero and slot. The slot is the item category (id / 100), so only categories
     * 0..2 can be worn. An empty slot has id -1.
     */
    public static short[][][] equipped = new short[3][3][15];
    /**
     * reset copies defaultItems into it. It is saved and loaded right after the bag.
     */
    public static short[][] items = new short[100][15];
    /**
     * Every row here has id -1, set in the static block.
     */
    public static short[][] defaultItems = new short[100][15];
    /**
     * Indexed [category][index], so id 307 is itemDefs[3][7]. Rows are shorter than 14 columns.
     * addItem copies them from column 1 on, and the remaining columns stay 0. Item 0 gives 30
     * attack plus one pair, +5 critical.
     */
    public static short[][][] itemDefs = {
            {{-1, 1, 0, 0, 15, 0}, {0, 3, 0, 0, 30, 1, 6, 5}},
            {{-1, 1, 0, 1, 10, 0}, {-1, 3, 0, 1, 20, 1, 2, 50}},
            {{-1, 1, 0, 5, 2, 0}, {-1, 2, 0, 4, 5, 1, 6, 5}},
            {{-1, 1, 0, 10, 30, 0}, {-1, 1, 0, 11, 30, 0}, {-1, 1, 0, 10, 50, 0}, {-1, 1, 0, 11, 50, 0}, {-1, 1, 0, 10, 80, 0},
                    {-1, 1, 0, 11, 80, 0}, {-1, 1, 0, 12, 25, 0}, {-1, 1, 0, 12, 50, 0}, {-1, 1, 0, 10, 100, 0}}};
    public static short[][][] itemNames = new short[4][][];
    public static int[] iconIds = {23, 24, 20, 21, 26, 27, 25, 23, 24, 25, 20, 21, 20};
    /**
     * Four stat columns per row. statCount matches the row length.
     */
    public static byte[][] statOrder = {{0, 6, 5, 4}, {1, 2, 3, 4}, {5, 4, 6, 2}, {2, 3, 0, 1}};
    public static int statCount = 4;
    /**
     * Rows are {item id, price}. shopCount must equal the row count.
     */
    public static short[][] shopTable = {{0, 100}, {1, 400}, {100, 80}, {101, 320}, {200, 120}, {201, 300}, {300, 20}, {301, 30},
            {307, 150}, {308, 60}};
    public static int shopCount = 10;

    static {
        // Linear per level. Kind 0 gives 5 at level 0 and 65 at level 12. Kind 5 gives 50 and 170.
        for (int level = 0; level < 13; level++) {
            effectValues[0][level] = 5 + 5 * level;
            effectValues[1][level] = 3 + level;
            effectValues[2][level] = 10 + 5 * level;
            effectValues[3][level] = 10 + 5 * level;
            effectValues[4][level] = 3 + level;
            effectValues[5][level] = 50 + 10 * level;
            effectValues[6][level] = 20 + 5 * level;
        }
        // Glyph codes are placeholders.
        for (int c = 0; c < 4; c++) {
            // One name entry per definition, so itemNames[c][i] lines up with itemDefs[c][i].
            itemNames[c] = new short[itemDefs[c].length][];
            for (int i = 0; i < itemDefs[c].length; i++) {
                itemNames[c][i] = new short[] {(short) c, (short) (i % 10)};
            }
        }
        for (int i = 0; i < 100; i++) {
            defaultItems[i][0] = -1;
        }
        // Runs at class initialization. It touches MenuScreen, so that class initializes here if
        // it has not already.
        reset();
    }

    /**
     * New-game state: no exp, empty equipment, a few potions, HP and MP full.
     */
    static void reset() {
        gold = 500;
        cultivation = 0;
        treasureIndex = 0;
        // This must come before the recalcStats calls at the end, which read
        // MenuScreen.applyEquipBonus state.
        MenuScreen.resetUpgrades();
        for (int h = 0; h < 3; h++) {
            MenuScreen.cultivationLevels[h] = -1;
            heroExp[h] = 0;
            // The values are copied, so later changes to baseStats never reach startStats.
            System.arraycopy(startStats[h], 0, baseStats[h], 0, 7);
            for (int s = 0; s < 3; s++) {
                // Each slot gets its own empty piece with id -1, the marker recalcStats skips.
                equipped[h][s] = new short[15];
                equipped[h][s][0] = -1;
            }
        }
        for (int i = 0; i < 100; i++) {
            // Every bag row becomes a new free row, so rowOf(-1) finds row 0 first.
            itemTable[i] = new short[15];
            itemTable[i][0] = -1;
            System.arraycopy(defaultItems[i], 0, items[i], 0, 15);
        }
        // Starter potions: 3 of item 300 and 2 of 301. Appraised has no effect on them because
        // their pair count is 0.
        addItem(300, 3, true);
        addItem(301, 2, true);
        // A new array, back to the three heroes in order with hero 0 leading.
        partyMembers = new int[] {0, 1, 2, -1};
        partyLastIndex = 2;
        spawnX = 120;
        spawnY = 160;
        spawnDir = 1;
        // Stats are rebuilt only after exp, base stats and equipment are reset. HP and MP are then
        // filled to the new maxima, because recalcStats alone would only clamp them.
        for (int h = 0; h < 3; h++) {
            recalcStats(h);
            heroStats[h][2] = heroMaxStats[h][2];
            heroStats[h][3] = heroMaxStats[h][3];
        }
    }

    public static int getGold() {
        return gold;
    }

    public static void addGold(int delta) {
        gold += delta;
    }

    public static int cultivation() {
        return cultivation;
    }

    public static void addCultivation(int delta) {
        cultivation += delta;
    }

    public static int getExp(int hero) {
        return heroExp[hero];
    }

    /**
     * Total exp at which level ends: 20, 60, 120, ...
     */
    public static int getExpForLevel(int level) {
        return 10 * level * (level + 1);
    }

    public static byte getLevel(int hero) {
        // Counts the thresholds reached. Exp 60 passes 20 and 60, giving level 3, while 59 gives
        // level 2. The level is capped at 99.
        byte level = 1;
        while (level < 99 && heroExp[hero] >= getExpForLevel(level)) {
            level++;
        }
        return level;
    }

    /**
     * Levels gained if exp were added, without changing heroExp. At level 2 with 50 exp, adding 70
     * makes 120, which reaches 60 and 120, so the result is 2.
     */
    public static int countLevelUps(int hero, int exp) {
        int level = getLevel(hero);
        int n = 0;
        while (level + n < 99 && heroExp[hero] + exp >= getExpForLevel(level + n)) {
            n++;
        }
        return n;
    }

    /**
     * For the reward screen: the level follows from the exp, so this also levels up.
     */
    public static void addExp(int hero, int exp) {
        heroExp[hero] += exp;
        // recalcStats only clamps current HP and MP, so a level-up raises the maxima but leaves
        // the current values as they were.
        recalcStats(hero);
    }

    public static int getSkillPower(int skill) {
        return skillTable[skill][2];
    }

    public static void prepareSkillText(int skill, int cost) {
        // The cost shown is the caller's argument, not skillTable column 1. The text is wrapped to
        // width 150.
        skillTextLines = Layout.wrapText("$" + skillTexts[skill] + "$消耗内力:" + cost, 150);
    }

    /**
     * The bag row holding id; rowOf(-1) is the first free row.
     */
    private static int rowOf(int id) {
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == id) return i;
        }
        return -1;
    }

    public static int getItemCount(int id) {
        int i = rowOf(id);
        // 0 when no bag row holds the id.
        return i < 0 ? 0 : itemTable[i][3];
    }

    public static boolean isBagFull(int n) {
        // Counts free rows only, so items that would stack onto an existing row still need a free
        // row here. n = 0 is never full.
        int free = 0;
        for (int i = 0; i < itemTable.length; i++) {
            if (itemTable[i][0] == -1) free++;
        }
        return free < n;
    }

    /**
     * Items stack by id up to 99. With appraised set (purchases, script gifts) the extra stats show
     * at once; drops come unappraised.
     */
    public static void addItem(int id, int count, boolean appraised) {
        // Ids outside itemDefs are ignored. 400 (no category 4), 312 (category 3 has 9 entries)
        // and negative ids add nothing.
        if (id < 0 || id / 100 >= itemDefs.length || id % 100 >= itemDefs[id / 100].length) return;
        int i = rowOf(id);
        if (i > -1) {
            // An existing stack grows, capped at 99, and the excess is lost. appraised has no
            // effect on an existing stack.
            itemTable[i][3] = (short) Math.min(99, itemTable[i][3] + count);
            return;
        }
        // With no free row the item is dropped without notice.
        if ((i = rowOf(-1)) < 0) return;
        short[] def = itemDefs[id / 100][id % 100];
        // A new array, so columns past the definition are 0 and no earlier row array is changed.
        itemTable[i] = new short[15];
        itemTable[i][0] = (short) id;
        System.arraycopy(def, 0, itemTable[i], 1, def.length);
        // The count overwrites the definition's unused column 3.
        itemTable[i][3] = (short) Math.min(99, count);
        // Appraisal adds 10 to a pair count of 1..9 once. recalcStats reads count % 10, so the
        // stats are the same either way. A count of 0 stays 0.
        if (appraised && itemTable[i][6] > 0 && itemTable[i][6] < 10) itemTable[i][6] += 10;
    }

    /**
     * row indexes MenuScreen.itemRows, the filtered list on screen.
     */
    public static void removeItem(int row, int count) {
        // The id is looked up in the bag again, because the on-screen row index differs from the
        // bag index. The id must still be in the bag.
        int i = rowOf(MenuScreen.itemRows[row][0]);
        itemTable[i][3] -= count;
        // An empty stack frees the row. Only the id is reset, and the count stays at 0 or below.
        if (itemTable[i][3] <= 0) itemTable[i][0] = -1;
    }

    /**
     * Effects 10 and 12 (revive) restore HP, 11 restores MP, by a percentage of the maximum.
     */
    public static void useItem(int hero, int row) {
        short[] item = MenuScreen.itemRows[row];
        // Every effect other than 11 targets HP.
        int stat = item[4] == 11 ? 3 : 2;
        // Percent of the maximum: value 30 on 220 max HP restores 66, and the result is then
        // clamped to the maximum.
        heroStats[hero][stat] += heroMaxStats[hero][stat] * item[5] / 100;
        if (heroStats[hero][stat] > heroMaxStats[hero][stat]) heroStats[hero][stat] = heroMaxStats[hero][stat];
        // One unit is consumed after the effect, through the same list row.
        removeItem(row, 1);
    }

    /**
     * The piece worn before goes back into the bag.
     */
    public static void equip(int hero, int row) {
        short[] piece = new short[15];
        // Copied, so later changes to the list row do not reach the worn piece.
        System.arraycopy(MenuScreen.itemRows[row], 0, piece, 0, 15);
        // A worn piece always counts as 1, whatever the stack held.
        piece[3] = 1;
        // Ids 0..99 go to slot 0, 100..199 to slot 1 and 200..299 to slot 2. Only these categories
        // fit the 3 slots.
        int slot = piece[0] / 100;
        removeItem(row, 1);
        short[] old = equipped[hero][slot];
        equipped[hero][slot] = piece;
        // The old piece goes back onto a matching stack, or into a free row as it is. With neither
        // available it is lost.
        if (old[0] > -1) {
            int i = rowOf(old[0]);
            if (i > -1) itemTable[i][3]++;
            else if ((i = rowOf(-1)) > -1) itemTable[i] = old;
        }
        recalcStats(hero);
    }

    /**
     * Max stats are base plus level growth plus equipment plus the treasure bonus. Current HP and
     * MP are clamped to them; the other current stats follow the maxima.
     */
    public static void recalcStats(int hero) {
        int level = getLevel(hero);
        for (int k = 0; k < 7; k++) {
            // Hero 0 at level 3: attack 30 + 4 * 2 = 38, HP 220 + 22 * 2 = 264. The short cast
            // wraps values above 32767.
            heroMaxStats[hero][k] = (short) (baseStats[hero][k] + statGrowth[k] * (level - 1));
        }
        for (int s = 0; s < 3; s++) {
            short[] piece = equipped[hero][s];
            if (piece[0] <= -1) continue;
            // Column 4 names the stat column, and column 5 is added to it.
            heroMaxStats[hero][piece[4]] += piece[5];
            // % 10 strips the appraisal mark, so the pairs apply whether or not the item is
            // appraised.
            for (int n = 0; n < piece[6] % 10; n++) {
                heroMaxStats[hero][piece[7 + (n << 1)]] += piece[8 + (n << 1)];
            }
        }
        // Applied after equipment and before current stats are set, so the treasure bonus reaches
        // both the maxima and the current stats.
        MenuScreen.applyEquipBonus(hero);
        for (int k = 0; k < 7; k++) {
            // HP and MP keep damage taken. Only the overflow above a lowered maximum is cut.
            if (k == 2 || k == 3) {
                if (heroStats[hero][k] > heroMaxStats[hero][k]) heroStats[hero][k] = heroMaxStats[hero][k];
            } else {
                heroStats[hero][k] = heroMaxStats[hero][k];
            }
        }
    }

    public static Entity leader() {
        // The entity slot equals the member id, because slots 0..3 of every scene are the party.
        return Assets.entities[partyMembers[0]];
    }

    /**
     * Takes the party of the scene header (if it has one) and gathers it at the leader; with
     * atSpawn the leader is first put at the spawn point.
     */
    public static void resetParty(boolean atSpawn) {
        if (partyCount > 0) {
            for (int i = 0; i < partyCount; i++) {
                // The header lists members in order. Positions past partyCount keep their old ids
                // but fall outside partyLastIndex.
                partyMembers[i] = partyIds[i];
            }
            partyLastIndex = partyCount - 1;
        }
        // The leader is placed before the others gather, so they gather at the spawn point.
        if (atSpawn) leader().setPosition(spawnX, spawnY, spawnDir);
        refreshParty();
    }

    /**
     * Back to walking: the leader alone stands for the party (Assets.leaderEntity), the others
     * wait hidden at its place.
     */
    public static void refreshParty() {
        Entity leader = leader();
        Assets.leaderEntity = leader;
        leader.setActive(true);
        // Only positions up to partyLastIndex are touched. Members who left keep their sprites as
        // they were.
        for (int i = 1; i <= partyLastIndex; i++) {
            Assets.entities[partyMembers[i]].setX(leader.posX);
            Assets.entities[partyMembers[i]].setY(leader.posY);
            Assets.entities[partyMembers[i]].setActive(false);
        }
    }

    /**
     * Faces or walks the party sprite in dir (0 up, 1 down, 2 left, 3 right; -1 keeps it). With
     * keep the running animation goes on when dir is unchanged; without it restarts.
     */
    public static void setAnimation(byte dir, boolean keep) {
        if (dir < 0) return;
        Entity leader = leader();
        // The animation index doubles as the facing, so this compare tests both.
        if (!keep || leader.animIndex != dir) leader.resetAnim(dir);
    }

    /**
     * Scripts then move the party as one sprite.
     */
    public static void mergeParty() {
        // inBattle true marks merged mode. startPartyMove then moves only Assets.leaderEntity, and
        // joinParty keeps new members hidden.
        Game.inBattle = true;
        refreshParty();
    }

    /**
     * Scripts then move the members one by one: they step out of the leader's place.
     */
    public static void splitParty() {
        Game.inBattle = false;
        Entity leader = leader();
        for (int i = 1; i <= partyLastIndex; i++) {
            // Each member takes the leader's place and facing before being shown, so they appear
            // to step out of it.
            Assets.entities[partyMembers[i]].setPosition(leader.posX, leader.posY, leader.animIndex);
            Assets.entities[partyMembers[i]].setActive(true);
        }
    }

    private static int indexOf(int member) {
        // Only positions up to partyLastIndex are searched.
        for (int i = 0; i <= partyLastIndex; i++) {
            if (partyMembers[i] == member) return i;
        }
        return -1;
    }

    /**
     * Scripts pass member n as -(n + 1). Member n joins the party at the leader's place.
     */
    public static void joinParty(byte code) {
        int member = -code - 1;
        // A member already in the party is ignored, so a repeated join does nothing.
        if (indexOf(member) > -1) return;
        // Nothing checks the bound here, so partyLastIndex must be below 3 before a join.
        partyMembers[++partyLastIndex] = member;
        Entity leader = leader();
        Assets.entities[member].setPosition(leader.posX, leader.posY, leader.animIndex);
        // Hidden while merged, because then only the leader stands for the party.
        Assets.entities[member].setActive(!Game.inBattle);
    }

    /**
     * Shows or hides the sprite of member -(code + 1).
     */
    public static void showMember(byte code, boolean shown) {
        // This acts on the entity slot directly, so it works for members outside the party too.
        Assets.entities[-code - 1].setActive(shown);
    }

    /**
     * Member -(code + 1) takes the lead.
     */
    public static void makeLeader(int code) {
        int i = indexOf(-code - 1);
        // A member not in the party is ignored.
        if (i > -1) selectSlot(i);
    }

    public static void setActorAnim(byte code, byte anim) {
        Assets.entities[-code - 1].resetAnim(anim);
    }

    /**
     * Member -(code + 1) leaves the party; the next one leads if it was the leader.
     */
    public static void leaveParty(byte code) {
        int i = indexOf(-code - 1);
        // The last remaining member cannot leave.
        if (i < 0 || partyLastIndex == 0) return;
        Entity gone = Assets.entities[-code - 1];
        // A leaving leader hands its position and facing to the next member before the shift.
        if (i == 0) Assets.entities[partyMembers[1]].setPosition(gone.posX, gone.posY, gone.animIndex);
        // The shift keeps the order of the rest: with {0, 1, 2}, removing 1 gives {0, 2, -1}.
        for (; i < partyLastIndex; i++) {
            partyMembers[i] = partyMembers[i + 1];
        }
        // The freed last position gets -1 and partyLastIndex drops by one.
        partyMembers[partyLastIndex--] = -1;
        leader().setActive(true);
        gone.setActive(false);
        Assets.leaderEntity = leader();
    }

    /**
     * The member at party position index takes the lead, in the old leader's place.
     */
    public static void selectSlot(int index) {
        Entity old = leader();
        int member = partyMembers[index];
        partyMembers[index] = partyMembers[0];
        partyMembers[0] = member;
        Assets.entities[member].setPosition(old.posX, old.posY, old.animIndex);
        Assets.entities[member].setActive(true);
        // While merged, refreshParty hides the others, including the old leader, at the new
        // leader's place.
        if (Game.inBattle) refreshParty();
        Assets.leaderEntity = Assets.entities[member];
    }

    /**
     * Drops the scene's sprites and header party (Assets.releaseAll).
     */
    public static void release() {
        Assets.leaderEntity = null;
        partyIds = null;
        partyCount = 0;
    }

    /**
     * Row lengths are not written, so readRows must receive arrays of the same shape.
     */
    private static void writeRows(DataOutputStream out, short[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                out.writeShort(rows[i][j]);
            }
        }
    }

    /**
     * Reads into the existing arrays. The shapes decide how many shorts are consumed.
     */
    private static void readRows(DataInputStream in, short[][] rows) throws IOException {
        for (int i = 0; i < rows.length; i++) {
            for (int j = 0; j < rows[i].length; j++) {
                rows[i][j] = in.readShort();
            }
        }
    }

    /**
     * MenuScreen's treasure and cultivation state is not written here.
     */
    static void save(DataOutputStream out) throws IOException {
        // The field order must match load exactly. With the current shapes a save is 6407 bytes:
        // 12 for the three ints, 282 for exp and equipment, 42 + 42 for base and current stats,
        // 3000 + 3000 for the two item tables, 20 for the party and 9 for the spawn.
        out.writeInt(gold);
        out.writeInt(cultivation);
        out.writeInt(treasureIndex);
        for (int h = 0; h < 3; h++) {
            out.writeInt(heroExp[h]);
            writeRows(out, equipped[h]);
        }
        writeRows(out, baseStats);
        writeRows(out, heroStats);
        writeRows(out, itemTable);
        writeRows(out, items);
        // All four positions are written, including the -1 entries.
        out.writeInt(partyLastIndex);
        for (int i = 0; i < 4; i++) {
            out.writeInt(partyMembers[i]);
        }
        out.writeInt(spawnX);
        out.writeInt(spawnY);
        out.writeByte(spawnDir);
    }

    /**
     * Read MenuScreen's treasure state first: the stats are rebuilt here with its bonuses.
     */
    static void load(DataInputStream in) throws IOException {
        gold = in.readInt();
        cultivation = in.readInt();
        treasureIndex = in.readInt();
        for (int h = 0; h < 3; h++) {
            heroExp[h] = in.readInt();
            // Equipment is read into the existing piece arrays, so they must each hold 15 shorts.
            readRows(in, equipped[h]);
        }
        readRows(in, baseStats);
        readRows(in, heroStats);
        readRows(in, itemTable);
        readRows(in, items);
        partyLastIndex = in.readInt();
        for (int i = 0; i < 4; i++) {
            partyMembers[i] = in.readInt();
        }
        spawnX = in.readInt();
        spawnY = in.readInt();
        spawnDir = in.readByte();
        // Max stats are not in the save. They are rebuilt here, and the current HP and MP read
        // from the save are clamped to them.
        for (int h = 0; h < 3; h++) {
            recalcStats(h);
        }
    }
}
