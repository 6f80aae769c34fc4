/*
 * Runs one turn-based battle as a state machine held in state: update() advances whichever state
 * is current, and paint() draws the scene and that state's overlay each frame. In state -1 every
 * living unit's gauge grows by its speed each tick until one reaches 1000, which opens the command
 * menu (1) for a hero or starts an enemy approach (8). Player choices pass through target states 0
 * and 2 or the skill menu 3, then approach (8) and action (7), where resolveHit applies damage and
 * status on animation key frames. endTurn then takes 1000 off the actor's gauge and returns to -1.
 * Victory (11) builds the rewards array that is shown one step per key press, defeat (12) hands
 * control to Game, and static loaders fill the monster, boss and boss-skill tables from resources.
 */
import java.io.DataInputStream;
import java.io.IOException;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.nokia.mid.ui.DirectGraphics;

/**
 * Holds the whole state of one battle. start() must run before paint() or update(), because it
 * builds the units, images and rewards array those methods index.
 */
public final class BattleScreen {
	/**
	 * Row in MenuScreen.itemRows chosen by useItem; read later by resolveHit and updateItem.
	 */
	public static int itemIndex;
	/**
	 * Kind of action in progress: 0 basic attack, 1 and 2 skill on one or all enemies, -1 and -2
	 * skill or item on one or all heroes, 10 enemy attack, 11 and 12 boss skill on one or all
	 * heroes, -100 no action chosen yet.
	 */
	public static int actionType;
	/**
	 * Index into party and units for the targeted hero; the value 100 means every hero is
	 * targeted.
	 */
	private int heroCursor = -1;
	/**
	 * Hero whose turn it is; the cancel key copies it back into heroCursor.
	 */
	private int actingHero = -1;
	/**
	 * Index of the targeted enemy (enemy slot, not unit index); 100 means every enemy is targeted.
	 */
	private int enemyCursor = -1;
	private int actingEnemy = -1;
	/**
	 * Cycles 0..15; blinkTick >> 3 yields 0 or 1, used to bob the markers and gauge icons by a
	 * pixel or a few pixels.
	 */
	private int blinkTick = 0;
	/**
	 * Index into Assets.zkShorts for the header text shown outside the targeting states.
	 */
	private int titleTextId = 0;
	/**
	 * Slot count taken from hero 0's skill row and used as the list length for whichever hero is
	 * shown.
	 */
	private final byte skillSlotCount = (byte) GameData.heroSkills[0].length;
	/**
	 * Number of leading skill slots whose required level has been reached; rows at or past it are
	 * drawn as locked.
	 */
	private byte learnedSkillCount;
	/**
	 * First of the three visible rows in the skill list.
	 */
	private byte skillScrollTop;
	private byte skillCursor;
	/**
	 * Current battle state; see setState for what entering each value does.
	 */
	private int state;
	/**
	 * When another screen leaves this non-negative while state is 5, update ends the acting hero's
	 * turn and resets that hero.
	 */
	public static int pendingHeroReset = -1;
	/**
	 * Selected skill id, -1 for none; -100 is handled as a revive skill throughout.
	 */
	public int skillId = -1;
	/**
	 * Column 4 of the chosen item row; 12 is handled as a revive item.
	 */
	public int itemEffect = -1;
	/**
	 * Screen position of the counter-damage popup, set by showCounterPopup.
	 */
	private int popupX = 0;
	private int popupY = 0;
	/**
	 * Maps a hero index to its 80-pixel column in the bottom panel.
	 */
	private static int[] heroSlots = {0, 1, 2};
	/**
	 * Factor applied to hero critical hits; updateCritBonus sets it from 2 up to 5.
	 */
	private static int critMultiplier = 2;
	/**
	 * Times the hero attack animation must loop before the basic attack ends; more loops mean more
	 * key frames and therefore more hits.
	 */
	private static int attackAnimLoops = 1;
	/**
	 * Row of bossSkills for the current boss action, -1 when the boss uses a plain attack.
	 */
	public static int enemySkillIndex = -1;
	/**
	 * Frames left for the counter popup; it also lifts the popup's y, so the number rises as the
	 * timer runs down.
	 */
	private int popupTimer = 0;
	/**
	 * Hits landed in the current action; hits pass hitCount == 0 as applyStatus, so a status is
	 * tried on the first hit of an action and not on later ones.
	 */
	private int hitCount = 0;
	/**
	 * Frame counter for the heal particles; compared with lastGaugeTick to redraw the bars at most
	 * every other frame.
	 */
	private int particleTick = 0;
	private int lastGaugeTick = 0;
	/**
	 * Point the heal particles fly to, near the bottom panel's bars.
	 */
	private int particleTargetX;
	private int particleTargetY;
	/**
	 * Particles that have arrived, or -1 when no heal effect is running; paint draws particles
	 * only while it is 0 or more.
	 */
	private int particlesDone;
	private int particleCount;
	/**
	 * Per particle: x, y, x speed, y speed, phase (0 spreading, 1 homing, -1 arrived), x sign, y
	 * sign.
	 */
	private int[][] particles;
	private int particleHero;
	/**
	 * Frame counter whose parity picks the shaken or base camera x.
	 */
	private static int shakeTick = 0;
	private static int shakeAmount = 0;
	/**
	 * Camera x recorded when the shake started, restored when it ends.
	 */
	private static int shakeBaseX = 0;
	/**
	 * True while updateShake still owns the camera; it stays true for one more frame after
	 * shakeActive is cleared so the camera can be put back.
	 */
	private static boolean shaking = false;
	/**
	 * Cleared by the action code when an effect finishes, which makes updateShake restore the
	 * camera.
	 */
	public static boolean shakeActive = false;
	/**
	 * Length of the effects array for the current skill or item.
	 */
	public static int effectCount = 0;
	/**
	 * While true, paint fills the screen black behind the units.
	 */
	public static boolean flashScreen = false;
	/**
	 * Frame counter for the staggered effect spawns in updateSummonSpawn and updateBossSkillSpawn.
	 */
	public static int effectTick = 0;
	/**
	 * Spawn offsets indexed by skill id, or by 14 for boss skills: up to twelve {x, y} pairs, with
	 * x subtracted from and y added to the battle centre. Ids with an empty row have no staged
	 * spawn.
	 */
	public static int[][][] summonOffsets = {{{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 0}, {20, 50},
			{10, 75}, {20, 100}, {0, 50}, {20, 0}}, new int[0][], new int[0][], new int[0][], new int[0][],
			new int[0][],
			{{-10, 50}, {0, 75}, {10, 0}, {0, 25}, {10, 100}, {-10, 50}, {0, 25}, {10, 100}, {0, 75}, {10, 0},
			{-10, 50}, {10, 0}},
			{{-30, 20}, {-20, 35}, {-10, -30}, {-20, -5}, {-10, 70}, {-30, 20}, {-20, -5}, {-10, 70}, {-20, 35},
			{10, 0}, {-10, 50}, {10, 0}}, new int[0][],
			{{0, 0}, {10, 50}, {20, -50}, {10, 25}, {20, -25}, {0, 75}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {0, 50},
			{20, 0}}, new int[0][],
			{{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
			{50, 0}}, new int[0][],
			{{0, 50}, {10, 75}, {20, 0}, {10, 25}, {20, 100}, {0, 50}, {10, 25}, {20, 100}, {10, 75}, {20, 0}, {30, 50},
			{50, 0}},
			{{-20, 0}, {-10, 25}, {-15, -50}, {-15, -25}, {-20, 50}, {-10, 75}, {-20, -75}, {-15, -100}, {-10, 100},
			{-20, 0}, {-15, 50}, {-15, -50}}};
	/**
	 * Set when victory is entered; public so the caller can tell how the battle ended.
	 */
	public boolean battleWon = false;
	/**
	 * Skill learned at the level-up just shown, announced on the next key press; -1 when none.
	 */
	private byte learnedSkill = -1;
	/**
	 * Level-ups still to announce for the hero at rewardCursor.
	 */
	private byte pendingLevelUps = -1;
	/**
	 * Hero whose exp gain was shown last; resetExp works on it.
	 */
	private byte expHero = -1;
	/**
	 * Keeps updateDefeat from handing off more than once; revive and entering state 12 clear it.
	 */
	public static boolean defeatHandled = false;
	/**
	 * Frames waited before the skill description starts to scroll.
	 */
	private int descScrollDelay = 0;
	private int descScroll = 0;
	/**
	 * MP cost of the selected skill, computed in selectSkill and paid in setupSkillEffect.
	 */
	private int skillCost = 0;
	/**
	 * Damage returned to the attacking enemy by the counter equipment, computed in resolveHit.
	 */
	private static int counterDamage = 0;
	/**
	 * Flip flags and x offsets for the portraits in portraitOrder, filled by arrangePortraits.
	 */
	private static int[] portraitTransforms = {0, 0, 0};
	private static int[] portraitOffsets = {0, 0, 0};
	/**
	 * Index into MENU_COMMANDS and MENU_ICON_OFFSETS; lastMenuCursor keeps the position to restore
	 * after a cancel.
	 */
	private int menuCursor = 0;
	private int lastMenuCursor = 0;
	/**
	 * Command for each cursor position: 0 pay gold to win, 1 attack, 2 skill, 3 item, 4 the second
	 * menu screen, 5 flee.
	 */
	private static final byte[] MENU_COMMANDS = {5, 0, 1, 2, 3, 4};
	/**
	 * Offset of each cursor position's icon from the menu centre (107, 147).
	 */
	private static final int[][] MENU_ICON_OFFSETS = {{-1, -62}, {-1, -1}, {-34, 0}, {0, -32}, {35, 0}, {0, 32}};
	public static byte areaLevel;
	/**
	 * Battle centre in world coordinates, the camera position plus (120, 160); formations are
	 * offsets from it.
	 */
	private int centerX;
	private int centerY;
	/**
	 * Two monster groups drawn per battle; each enemy picks one of the two at random.
	 */
	private byte monsterGroupA;
	private byte monsterGroupB;
	private int enemyCount;
	private int heroCount;
	/**
	 * Hero HP at [heroId] and MP at [heroId + 3], saved when a battle starts so a wiped party can
	 * get them back.
	 */
	private int[] savedHeroStats = new int[6];
	/**
	 * Set when any hero's equipment slot 1 holds 2; raises drop chance, gold and exp.
	 */
	private boolean lootBonus = false;
	/**
	 * Set for the acting hero when its equipment slot 1 holds 0; updateCritBonus reads it.
	 */
	private boolean critBonus = false;
	/**
	 * Set when the target hero's equipment slot 1 holds 1 (for boss area skills, any hero's);
	 * enables damage reduction and counter damage.
	 */
	private boolean counterActive = false;
	/**
	 * Roll from 0 to 100 made once per normal battle; 35 or less adds the bonus reward slot.
	 */
	private static int dropRoll = 0;
	private Image bottomImage;
	private Image menuIcons;
	private Image[] portraits = new Image[3];
	private Image[] smallPortraits = new Image[3];
	private Image[] portraitOrder = new Image[3];
	private Image groundImage;
	private Image heroIcons;
	/**
	 * Six status icons; index 4 doubles as the marker drawn beside any non-poison status.
	 */
	private Entity[] statusIcons = new Entity[6];
	/**
	 * Gauge icons: indices 0..2 by hero id, 3 for every enemy.
	 */
	private Image[] gaugeIcons = new Image[4];
	private byte[] enemyTypes = new byte[3];
	private byte[] enemyLevels = new byte[3];
	private int[] enemySpeeds = new int[3];
	/**
	 * Turn gauges; a unit acts at 1000 and keeps any surplus for the next turn.
	 */
	private int[] enemyGauges = new int[3];
	private int[] heroSpeeds = new int[3];
	private int[] heroGauges = new int[3];
	/**
	 * Enemy stat 8, used to place the HP bar and target marker above the sprite.
	 */
	private byte[] enemyHeights = new byte[3];
	/**
	 * Heroes fill indices 0..heroCount-1 and enemies follow, so enemy slot e is units[heroCount +
	 * e].
	 */
	private Entity[] units;
	/**
	 * Unit indices sorted by y so units lower on screen draw later and appear in front.
	 */
	private byte[] drawOrder;
	/**
	 * Next slot in the ten-entry ring shared by popups, popupCritical and hitEffects.
	 */
	private byte popupIndex = 0;
	private boolean[] popupCritical = new boolean[10];
	private Entity[] hitEffects = new Entity[10];
	/**
	 * Per popup: frames left, value, screen x, screen y. A value of -1 is not drawn, 0 shows the
	 * miss graphic, negative shows heal digits and positive shows damage.
	 */
	private int[][] popups = new int[10][4];
	/**
	 * Six status pairs per unit: [2s] turns left and [2s+1] strength. Pair 0 is poison damage, 1
	 * slows the gauge, 2 cuts defence by a percent, 3 cuts attack by a percent, 4 speeds the
	 * gauge, and a positive [10] halts the gauge.
	 */
	private int[][] heroStatus = new int[3][12];
	private int[][] enemyStatus = new int[3][12];
	private Entity[] effects = null;
	/**
	 * Buff animation shown from a support skill until buffTurns passes 3.
	 */
	private Entity buffEffect = null;
	private boolean buffActive = false;
	private int buffTurns = 0;
	/**
	 * Flags of the active support buff; a new buff clears them all and sets one.
	 */
	private boolean heroGuarded = false;
	private boolean heroStrengthened = false;
	private boolean heroHastened = false;
	private boolean enemySlowed = false;
	private boolean heroEmpowered = false;
	private Entity menuSprite;
	/**
	 * Per enemy: name glyphs, stat row copied from the monster or boss table, starting HP, and the
	 * animation base added to action frames.
	 */
	private short[][] enemyNames = new short[3][];
	private int[][] enemyStats = new int[3][];
	private int[] enemyMaxHp = new int[3];
	private int[] enemyAnimBase = new int[3];
	/**
	 * Entries 0..heroCount-1 are exp per hero, heroCount is gold, heroCount+1 is the optional
	 * bonus, and dropped item ids are appended after that.
	 */
	private int[] rewards;
	private byte[] levelUpCounts;
	private byte rewardCount;
	private byte rewardCursor;
	/**
	 * Length of rewards before any drop is appended, so updateRewards knows where the item entries
	 * begin.
	 */
	private byte bonusRewardEnd;
	/**
	 * Exp per hero right after computeRewards, used to restore rewards after a revive.
	 */
	private int[] baseExp = new int[3];
	private byte[] heroLevels;
	/**
	 * Boss skill rows [boss][skill][column]: 0 action type, 2 damage, 3 effect entity, 4 effect
	 * frame, 8 status type, 11 effect count, 12 flash or shake mode.
	 */
	public static short[][][] bossSkills;
	/**
	 * Percent chance, compared with a roll from 0 to 100, that an enemy drops an item.
	 */
	private byte dropChance = 0;
	/**
	 * Starts at 12 and is replaced by loadMonsters; createEnemy clamps monster types below it.
	 */
	private static int monsterTypeCount = 12;
	private static short[][] monsterStats;
	private static byte monsterStatCount;
	private static short[][] monsterNames;
	/**
	 * Drop pools per level band, chosen by (enemy level - 1) / 10 with bands above 4 using row 4.
	 */
	private static final short[][] DROP_ITEMS = {{300, 301, 307, 308}, {300, 301, 307, 308}, {300, 301, 307, 308},
			{300, 301, 307, 308}, {300, 301, 307, 308}};
	private static byte dropItemCount = (byte) DROP_ITEMS[0].length;
	private static short[][] bossNames;
	private static short[][] bossStats;
	private static int bossStatCount;
	private static int bossCount;
	/**
	 * Boss table rows for the boss enemies; set outside this code, like bossEnemyCount.
	 */
	public static byte[] bossIds = new byte[3];
	public static byte bossEnemyCount = -1;
	/**
	 * Formation offsets [unitCount - 1][slot] = {x, y}; heroes add x to the centre and enemies
	 * subtract it, so the two sides mirror.
	 */
	private final byte[][][] formations = {{{40, 50}}, {{50, 75}, {30, 25}}, {{40, 50}, {60, 0}, {60, 100}}};
	/**
	 * How far back from the end of effects the last visible effect sits; support and boss actions
	 * wait for effects[effectCount - lastEffectOffset] to finish.
	 */
	public static int lastEffectOffset = 1;
	/**
	 * Hero ids of the active party members, packed from index 0.
	 */
	private int[] party = new int[3];

	/**
	 * Clears the flags left by a previous battle, then builds the battle; setState(-1) must come
	 * last so gauges start filling with the new units.
	 */
	public final void start() {
		HudRenderer.messageVisible = false;
		HudRenderer.dialogVisible = false;
		battleWon = false;
		enemyCursor = 0;
		heroCursor = 0;
		particlesDone = -1;
		heroGuarded = false;
		heroStrengthened = false;
		heroHastened = false;
		enemySlowed = false;
		heroEmpowered = false;
		buffActive = false;
		buffTurns = 0;
		initBattle();
		setState(-1);
	}

	/**
	 * Draw order sets layering: shake moves the camera first, the flash covers the gauge and buff
	 * but not the units, the state overlay and heal particles go above the panels, and Game's
	 * overlay is drawn last.
	 */
	public final void paint(Graphics graphics) {
		updateShake();
		HudRenderer.fillScreen(graphics, 1007731);
		graphics.drawImage(bottomImage, 0, 275, Graphics.BOTTOM | Graphics.LEFT);
		HudRenderer.drawBevelBox(graphics, 0, 0, 240, 30, 2);
		drawHeader(graphics);
		drawTurnGauge(graphics, 50);
		if (buffActive) {
			buffEffect.draw(graphics);
		}
		if (flashScreen) {
			HudRenderer.fillScreen(graphics, 0);
		}
		drawUnits(graphics);
		HudRenderer.drawBevelBox(graphics, 0, 275, 240, 45, 2);
		drawHeroPanel(graphics);
		switch (state) {
		case 0:
			drawTargetMarker(graphics, true, false);
			break;
		case 1:
			menuSprite.draw(graphics);
			// Cursor positions 0 and 1 use 29-pixel icons starting at menuCursor * 29; positions
			// 2..5 use 26-pixel icons from x 58, so position 3 reads from x 84.
			if (menuCursor != 1 && menuCursor != 0) {
				HudRenderer.drawImageFrame(graphics, menuIcons, (menuCursor - 2) * 26 + 58, 0, 26, 29, 0,
						107 + MENU_ICON_OFFSETS[menuCursor][0], 147 + MENU_ICON_OFFSETS[menuCursor][1]);
				break;
			}
			HudRenderer.drawImageFrame(graphics, menuIcons, menuCursor * 29, 0, 29, 29, 0,
					107 + MENU_ICON_OFFSETS[menuCursor][0], 147 + MENU_ICON_OFFSETS[menuCursor][1]);
			break;
		case 2:
			drawTargetMarker(graphics, false, true);
			break;
		case 3:
			drawSkillMenu(graphics, heroCursor);
			break;
		case 11:
			drawVictory(graphics);
			break;
		default:
			break;
		}
		drawHealParticles(graphics);
		Game.drawOverlay(graphics);
	}

	/**
	 * In hero targeting it shows the hero's name and level, in enemy targeting the enemy's name,
	 * level and current HP, and otherwise the title text; a cursor past the unit count (the
	 * all-target value 100) shows a shared text instead.
	 */
	private void drawHeader(Graphics graphics) {
		if (state == 0) {
			if (heroCursor > heroCount) {
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[93], 10, 12, 15526577, 0);
			} else {
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[GameData.heroNameIds[party[heroCursor]]], 10, 12, 15526577, 0);
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[19], 58, 12, 15526577, 0);
				MenuScreen.drawStyledText(graphics, GameData.getLevel(party[heroCursor]), 84, 12, 0);
			}
		} else if (state == 2) {
			if (enemyCursor > enemyCount) {
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[93], 10, 12, 15526577, 0);
			} else {
				HudRenderer.drawGlyphs(graphics, enemyNames[enemyCursor], 10, 12, 15526577, 0);
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[19], 70, 12, 15526577, 0);
				MenuScreen.drawStyledText(graphics, enemyLevels[enemyCursor], 96, 12, 0);
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[20], 118, 12, 15526577, 0);
				MenuScreen.drawStyledText(graphics, enemyStats[enemyCursor][2], 144, 12, 0);
			}
		} else {
			HudRenderer.drawGlyphs(graphics, Assets.zkShorts[titleTextId], 10, 12, 15526577, 0);
			// With the pay-gold command highlighted in the menu, the price of 5000 is shown beside
			// the title.
			if (MENU_COMMANDS[menuCursor] == 5 && state == 1) {
				// 所持金の表示
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[124], 46, 12, 15526577, 0);
				MenuScreen.drawStyledText(graphics, 5000, 60, 12, 0);
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[30], 86, 12, 15526577, 0);
			}
		}
		drawFrame(graphics, 0, 0, 240, 32);
	}

	/**
	 * Nothing advances while the game is paused or a message or dialog is up, so a message shown
	 * by a state holds the battle until it is closed.
	 */
	public final void update() {
		if (Game.paused) {
			return;
		}
		if (!HudRenderer.messageVisible && !HudRenderer.dialogVisible) {
			blinkTick++;
			if (blinkTick > 15) {
				blinkTick = 0;
			}
			switch (state) {
			case -1:
				updateGauges();
				return;
			case 0:
				updateHeroTarget();
				return;
			case 1:
				updateCommandMenu();
				return;
			case 2:
				updateEnemyTarget();
				return;
			case 3:
				updateSkillMenu();
				return;
			case 5:
				// Returning from the item screen: a hero revived there ends the acting hero's turn
				// and is reset; otherwise the command menu comes back at the saved cursor.
				if (pendingHeroReset != -1) {
					resetMenu(false);
					endTurn(actingHero, true);
					resetHero(pendingHeroReset, true);
					pendingHeroReset = -1;
					return;
				}
				resetMenu(false);
				setState(1);
				return;
			case 6:
				resetMenu(false);
				setState(1);
				return;
			case 7:
				updateAction();
				return;
			case 8:
				updateApproach();
				return;
			case 10: {
				// 逃走判定
				if (Game.bossBattle) {
					HudRenderer.showMessage("\u65e0\u6cd5\u9003\u8dd1", 3085102);
					setState(-1);
					return;
				}
				if (RandomUtil.randomInRange(0, 100) < 20) {
					HudRenderer.showMessage("\u9003\u8dd1\u6210\u529f", 3085102);
					state = -2;
					return;
				}
				HudRenderer.showMessage("\u9003\u8dd1\u5931\u8d25", 3085102);
				endTurn(actingHero, true);
				return;
			}
			case 11:
				updateRewards();
				return;
			case 12:
				updateDefeat();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Starts the counter popup at screen point (x, y) for duration frames; drawUnits counts it
	 * down.
	 */
	private void showCounterPopup(int x, int y, int duration) {
		this.popupX = x;
		this.popupY = y;
		System.out.println("" + this.popupX);
		this.popupTimer = duration;
	}

	/**
	 * Drawn 32 pixels above popupY plus the frames left, so the number climbs as popupTimer falls.
	 */
	private void drawCounterPopup(Graphics graphics) {
		HudRenderer.drawImageFrame(graphics, Assets.extraImages[1], 130, 0, 13, 18, 0, popupX - 15, popupY - 20 - 12 + popupTimer);
		HudRenderer.drawDigits(graphics, Math.abs(counterDamage), popupX, popupY - 20 - 12 + popupTimer, 1, 1, Graphics.TOP | Graphics.LEFT);
	}

	// 浮動ダメージ表示
	private void drawPopup(Graphics graphics, int i) {
		if (popups[i][1] == -1) {
			return;
		}
		if (popups[i][1] == 0) {
			HudRenderer.drawImageFrame(graphics, Assets.extraImages[0], 0, 0, 40, 22, 0, popups[i][2] - 20,
					popups[i][3] - 40 - 12 + popups[i][0]);
			return;
		}
		if (popupCritical[i]) {
			HudRenderer.drawImageFrame(graphics, Assets.extraImages[0], 0, 22, 40, 22, 0, popups[i][2] - 20,
					popups[i][3] - 40 - 12 + popups[i][0]);
			HudRenderer.drawImageFrame(graphics, Assets.extraImages[3], 160, 0, 16, 22, 0, popups[i][2] - 15,
					popups[i][3] - 20 - 12 + popups[i][0]);
			HudRenderer.drawDigits(graphics, Math.abs(popups[i][1]), popups[i][2], popups[i][3] - 20 - 12 + popups[i][0], 0, 3, Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (popups[i][1] < 0) {
			HudRenderer.drawImageFrame(graphics, Assets.extraImages[4], 130, 0, 13, 18, 0, popups[i][2] - 30,
					popups[i][3] - 20 - 12 + popups[i][0]);
			HudRenderer.drawDigits(graphics, Math.abs(popups[i][1]), popups[i][2] - 15, popups[i][3] - 20 - 12 + popups[i][0], 1, 4,
					Graphics.TOP | Graphics.LEFT);
			return;
		}
		if (popups[i][1] > 0) {
			HudRenderer.drawImageFrame(graphics, Assets.extraImages[1], 130, 0, 13, 18, 0, popups[i][2] - 15,
					popups[i][3] - 20 - 12 + popups[i][0]);
			HudRenderer.drawDigits(graphics, Math.abs(popups[i][1]), popups[i][2], popups[i][3] - 20 - 12 + popups[i][0], 1, 1, Graphics.TOP | Graphics.LEFT);
		}
	}

	/**
	 * Units draw in drawOrder so lower ones overlap higher ones; effects draw in reverse so
	 * effects[0] lands on top.
	 */
	private void drawUnits(Graphics graphics) {
		for (int i = 0; i < heroCount + enemyCount; i++) {
			units[drawOrder[i]].draw(graphics);
		}
		drawEnemyHpBars(graphics);
		if (effects != null) {
			for (int i = effectCount - 1; i >= 0; i--) {
				effects[i].draw(graphics);
			}
		}
		// Hit effects and popups share ring slots; a hit effect is switched off after one loop,
		// and each popup loses a frame each time it is drawn.
		for (int i = 0; i < 10; i++) {
			hitEffects[i].draw(graphics);
			if (hitEffects[i].countFrames(1)) {
				hitEffects[i].setActive(false);
			}
			if (popups[i][0] > 0) {
				drawPopup(graphics, i);
				popups[i][0]--;
			}
		}
		if (popupTimer > 0) {
			drawCounterPopup(graphics);
			popupTimer--;
		}
	}

	/**
	 * In the gauge phase, or with every hero targeted (100), three narrow panels show all heroes;
	 * otherwise one wide panel shows the portraits and the stats of heroCursor.
	 */
	private void drawHeroPanel(Graphics graphics) {
		if (state != -1) {
			if (heroCursor != 100) {
				drawFrame(graphics, 0, 275, 240, 45);
				// Drawn from the back so portraitOrder[0], the focused hero's large portrait, ends
				// up on top.
				for (int i = heroCount - 1; i >= 0; i--) {
					HudRenderer.drawImageDirect(graphics, portraitOrder[i], portraitTransforms[i], 40 + portraitOffsets[i], 320, Graphics.BOTTOM | Graphics.HCENTER);
					if (heroCursor == i) {
						HudRenderer.drawStatRow(graphics, 145, 282, party[heroCursor], 58, 15526577, true, true);
						drawStatusIcons(graphics, i);
					}
				}
				return;
			}
			for (int i = 0; i < heroCount; i++) {
				drawFrame(graphics, 80 * i, 275, 80, 45);
				HudRenderer.drawImageFrame(graphics, heroIcons, 16 * party[i], 0, 16, 47, 0, 80 * heroSlots[i] + 10, 275);
				HudRenderer.drawStatRow(graphics, 80 * heroSlots[i], 282, party[i], 50, 15526577, false, true);
			}
			return;
		}
		for (int i = 0; i < heroCount; i++) {
			drawFrame(graphics, 80 * i, 275, 80, 45);
			HudRenderer.drawImageFrame(graphics, heroIcons, 16 * party[i], 0, 16, 47, 0, 80 * heroSlots[i] + 10, 275);
			HudRenderer.drawStatRow(graphics, 80 * heroSlots[i], 282, party[i], 50, 15526577, false, true);
		}
	}

	/**
	 * Tiles 16-pixel edge pieces width >> 4 and height >> 4 times and then places flipped corners;
	 * a 240 by 45 frame gets 15 tiles along each horizontal edge and 2 along each side.
	 */
	private static void drawFrame(Graphics graphics, int x, int y, int width, int height) {
		HudRenderer.resetClip(graphics);
		for (int k = 0; k < width >> 4; k++) {
			HudRenderer.drawImageFrame(graphics, Assets.imageE, 16, 0, 16, 16, 0, x + 16 * k, y);
			HudRenderer.drawImageFrame(graphics, Assets.imageE, 16, 0, 16, 16, DirectGraphics.FLIP_VERTICAL, x + 16 * k, y + height - 16);
		}
		for (int k = 0; k < height >> 4; k++) {
			HudRenderer.drawImageFrame(graphics, Assets.imageE, 32, 0, 16, 16, 0, x, y + 16 * k);
			HudRenderer.drawImageFrame(graphics, Assets.imageE, 32, 0, 16, 16, DirectGraphics.FLIP_HORIZONTAL, x + width - 16, y + 16 * k);
		}
		HudRenderer.drawImageFrame(graphics, Assets.imageE, 0, 0, 16, 16, 0, x, y);
		HudRenderer.drawImageFrame(graphics, Assets.imageE, 0, 0, 16, 16, DirectGraphics.FLIP_HORIZONTAL, x + width - 16, y);
		HudRenderer.drawImageFrame(graphics, Assets.imageE, 0, 0, 16, 16, DirectGraphics.FLIP_VERTICAL, x, y + height - 16);
		HudRenderer.drawImageFrame(graphics, Assets.imageE, 0, 0, 16, 16, DirectGraphics.FLIP_HORIZONTAL | DirectGraphics.FLIP_VERTICAL, x + width - 16, y - 16 + height);
	}

	// y座標で描画順を並べ替える
	private void sortDrawOrder(int topUnit) {
		int lastSlot = 0;
		byte lastUnit = 0;
		for (int k = 0; k < heroCount + enemyCount - 1; k++) {
			for (int j = k + 1; j < heroCount + enemyCount; j++) {
				if (units[drawOrder[j]].posY < units[drawOrder[k]].posY) {
					lastSlot = k;
					lastUnit = drawOrder[k];
					drawOrder[k] = drawOrder[j];
					drawOrder[j] = lastUnit;
				} else {
					lastSlot = j;
					lastUnit = drawOrder[j];
				}
			}
		}
		if (topUnit != -1) {
			for (int j = 0; j < heroCount + enemyCount; j++) {
				if (topUnit == drawOrder[j] && topUnit != lastUnit) {
					drawOrder[j] = lastUnit;
					drawOrder[lastSlot] = (byte) topUnit;
				}
			}
		}
	}

	/**
	 * Places a hit at the hero (onEnemy false) or at a random point on the enemy, stores the
	 * resolved value in the current popup slot, plays the target's reaction and advances the ring.
	 * With noDamage, resolveHit is skipped, the popup gets 0 frames and effect frame 5 is shown.
	 */
	private void spawnHit(int hero, int enemy, boolean onEnemy, boolean noDamage, boolean showEffect, boolean applyStatus) {
		int x;
		int y;
		byte effectType;
		if (!onEnemy) {
			x = units[hero].posX + 10;
			y = units[hero].posY - 15;
			effectType = 4;
		} else {
			x = units[heroCount + enemy].posX + RandomUtil.randomInRange(-30, -10);
			y = units[heroCount + enemy].posY + RandomUtil.randomInRange(-40, -15);
			effectType = (byte) RandomUtil.randomInRange(0, 3);
		}
		// Enemy-side hits use a random effect frame from 0 to 3; hero-side hits use frame 4.
		if (noDamage) {
			popups[popupIndex][0] = 0;
			effectType = 5;
		} else {
			popups[popupIndex][0] = 12;
			popups[popupIndex][1] = resolveHit(hero, enemy, applyStatus);
			// A result of 0 is a miss: a hero plays frame 5 and an enemy goes back to frame 0.
			if (popups[popupIndex][1] == 0) {
				if (!onEnemy) {
					units[hero].resetAnim((byte) 5);
				} else {
					units[heroCount + enemy].resetAnim((byte) 0);
				}
			} else if (!onEnemy) {
				// Only a plain enemy attack (10) makes the hero flinch with frame 3; boss skills
				// and hero-side heals leave the hero on frame 0.
				if (actionType != 11 && actionType != 12 && actionType != -1 && actionType != -2) {
					units[hero].resetAnim((byte) 3);
				} else {
					units[hero].resetAnim((byte) 0);
				}
			} else {
				units[heroCount + enemy].resetAnim((byte) 3);
			}
			// Stored in screen space, so the popup stays put while the camera shakes.
			popups[popupIndex][2] = x - Camera.getCameraX();
			popups[popupIndex][3] = y - Camera.getCameraY();
		}
		if (showEffect) {
			hitEffects[popupIndex].setPosition(x, y, effectType);
			hitEffects[popupIndex].setActive(true);
		}
		popupIndex++;
		if (popupIndex >= 10) {
			popupIndex = 0;
		}
	}

	/**
	 * Popup for poison damage with no hit effect; the random offset is subtracted for heroes and
	 * added for enemies, putting it on the outer side of each unit, and it lives 10 frames.
	 */
	private void spawnDamagePopup(Entity unit, boolean onHero, int damage) {
		popupCritical[popupIndex] = false;
		int x;
		int y;
		if (onHero) {
			x = unit.posX - RandomUtil.randomInRange(-30, -10);
			y = unit.posY + RandomUtil.randomInRange(-40, -15);
		} else {
			x = unit.posX + RandomUtil.randomInRange(-30, -10);
			y = unit.posY + RandomUtil.randomInRange(-40, -15);
		}
		popups[popupIndex][0] = 10;
		popups[popupIndex][1] = damage;
		popups[popupIndex][2] = x - Camera.getCameraX();
		popups[popupIndex][3] = y - Camera.getCameraY();
		popupIndex++;
		if (popupIndex >= 10) {
			popupIndex = 0;
		}
	}

	/**
	 * Draws each status with turns left; a non-poison status also draws icon 4 next to it, at
	 * positions set in applyStatusEffect.
	 */
	private void drawStatusIcons(Graphics graphics, int hero) {
		if (GameData.heroMaxStats[party[hero]][2] > 0) {
			for (int status = 0; status < 6; status++) {
				if (heroStatus[hero][status << 1] > 0) {
					statusIcons[status].draw(graphics);
					if (status != 0) {
						statusIcons[4].draw(graphics);
					}
				}
			}
		}
	}

	/**
	 * Bar width is 30 * HP / starting HP: an enemy at 45 of 90 HP gets 15 pixels, placed above the
	 * sprite by enemyHeights.
	 */
	private void drawEnemyHpBars(Graphics graphics) {
		for (int i = 0; i < enemyCount; i++) {
			if (enemyStats[i][2] > 0) {
				HudRenderer.drawFramedBox(graphics, units[heroCount + i].posX - Camera.getCameraX() - 38,
						units[heroCount + i].posY - Camera.getCameraY() - enemyHeights[i] - 5, 5, Layout.palette[0], Layout.palette[1],
						30 * enemyStats[i][2] / enemyMaxHp[i], 30);
			}
		}
	}

	// 行動ゲージ
	private void drawTurnGauge(Graphics graphics, int y) {
		HudRenderer.resetClip(graphics);
		HudRenderer.drawImageDirect(graphics, groundImage, 0, 120, y, Graphics.VCENTER | Graphics.HCENTER);
		for (int k = 0; k < heroCount; k++) {
			if (GameData.heroStats[party[k]][2] > 0) {
				int offset = heroGauges[k] / 10;
				HudRenderer.drawImageDirect(graphics, gaugeIcons[party[k]], 0, 70 + (offset > 100 ? 100 : offset), y, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		for (int k = 0; k < enemyCount; k++) {
			if (enemyStats[k][2] > 0) {
				int offset = enemyGauges[k] / 10;
				HudRenderer.drawImageDirect(graphics, gaugeIcons[3], 0, 70 + (offset > 100 ? 100 : offset), y, Graphics.TOP | Graphics.HCENTER);
			}
		}
		switch (state) {
		case 0:
			HudRenderer.drawImageDirect(graphics, gaugeIcons[party[actingHero]], 0, 170, y - (blinkTick >> 3), Graphics.BOTTOM | Graphics.HCENTER);
			if (actionType != -100) {
				for (int k = 0; k < heroCount; k++) {
					if (heroCursor == k || heroCursor == 100) {
						int offset = heroGauges[k] / 10;
						HudRenderer.drawImageDirect(graphics, gaugeIcons[party[k]], 0, 70 + (offset > 100 ? 100 : offset), y - (blinkTick >> 3), Graphics.BOTTOM | Graphics.HCENTER);
					}
				}
				return;
			}
			return;
		case 2:
			HudRenderer.drawImageDirect(graphics, gaugeIcons[party[actingHero]], 0, 170, y - (blinkTick >> 3), Graphics.BOTTOM | Graphics.HCENTER);
			for (int k = 0; k < enemyCount; k++) {
				if (enemyStats[k][2] > 0 && (enemyCursor == k || enemyCursor == 100)) {
					int offset = enemyGauges[k] / 10;
					HudRenderer.drawImageDirect(graphics, gaugeIcons[3], 0, 70 + (offset > 100 ? 100 : offset), y + (blinkTick >> 3), Graphics.TOP | Graphics.HCENTER);
				}
			}
			return;
		default:
			return;
		}
	}

	/**
	 * A cursor at or past the enemy count (the all-target 100) marks every living enemy; enemy
	 * markers are flipped, mirrored in x and lifted by half the enemy's height.
	 */
	private void drawTargetMarker(Graphics graphics, boolean heroSide, boolean enemySide) {
		HudRenderer.resetClip(graphics);
		if (enemySide) {
			if (enemyCursor >= enemyCount) {
				for (int k = 0; k < enemyCount; k++) {
					if (enemyStats[k][2] > 0) {
						HudRenderer.drawImageFrame(graphics, Assets.imageD, 0, 0, 18, 16, DirectGraphics.FLIP_HORIZONTAL,
								120 - formations[enemyCount - 1][k][0] + 5 - (blinkTick >> 3 << 2),
								160 + formations[enemyCount - 1][k][1] - (enemyStats[k][8] >> 1));
					}
				}
			} else {
				HudRenderer.drawImageFrame(graphics, Assets.imageD, 0, 0, 18, 16, DirectGraphics.FLIP_HORIZONTAL,
						120 - formations[enemyCount - 1][enemyCursor][0] + 5 - (blinkTick >> 3 << 2),
						160 + formations[enemyCount - 1][enemyCursor][1] - (enemyStats[enemyCursor][8] >> 1));
			}
		}
		if (heroSide) {
			if (heroCursor < heroCount) {
				HudRenderer.drawImageFrame(graphics, Assets.imageD, 0, 0, 18, 16, 0,
						120 + formations[heroCount - 1][heroCursor][0] - 19 + (blinkTick >> 3 << 2),
						160 + formations[heroCount - 1][heroCursor][1] - 40);
				return;
			}
			for (int hero = 0; hero < heroCount; hero++) {
				if (GameData.heroStats[party[hero]][2] > 0) {
					HudRenderer.drawImageFrame(graphics, Assets.imageD, 0, 0, 18, 16, 0,
							120 + formations[heroCount - 1][hero][0] - 19 + (blinkTick >> 3 << 2),
							160 + formations[heroCount - 1][hero][1] - 40);
				}
			}
		}
	}

	/**
	 * The crit bonus follows upgrade 0: level 3 gives x3, level 4 gives x4 with two attack loops,
	 * level 5 gives x5 with three loops; without the bonus it stays x2 and one loop.
	 */
	private void updateCritBonus() {
		critMultiplier = 2;
		attackAnimLoops = 1;
		if (critBonus) {
			if (MenuScreen.upgradeLevels[0] == 3) {
				critMultiplier = 3;
				return;
			}
			if (MenuScreen.upgradeLevels[0] == 4) {
				critMultiplier = 4;
				attackAnimLoops = 2;
				return;
			}
			if (MenuScreen.upgradeLevels[0] == 5) {
				critMultiplier = 5;
				attackAnimLoops = 3;
			}
		}
	}

	/**
	 * Heroes are checked first and checkHeroTurn returns as soon as one is ready, so on that tick
	 * enemy gauges do not grow; the enemy check is also skipped when a hero's poison death has
	 * just set state 12.
	 */
	private void updateGauges() {
		if (checkHeroTurn()) {
			updateCritBonus();
			resetMenu(true);
			setState(1);
			actionType = -100;
			return;
		}
		if (state != 12 && checkEnemyTurn()) {
			if (Game.bossBattle) {
				// Enemy stat 12 is the percent chance that a boss uses a skill: with 40, a roll
				// under 40 picks a random skill row from its table.
				if (RandomUtil.randomInRange(0, 100) < enemyStats[enemyCursor][12]) {
					enemySkillIndex = RandomUtil.randomInRange(0, bossSkills[bossIds[enemyCursor]].length - 1);
					actionType = bossSkills[bossIds[enemyCursor]][enemySkillIndex][0];
					setupBossSkillEffect(true);
					switch (actionType) {
					case 11:
						units[enemyCursor + heroCount].resetAnim((byte) (enemyAnimBase[enemyCursor] + 4));
						sortDrawOrder(-1);
						break;
					case 12:
						heroCursor = 100;
						counterActive = false;
						for (int i = 0; i < heroCount; i++) {
							if (MenuScreen.equipSlots[party[i]][1] == 1) {
								counterActive = true;
							}
						}
						units[enemyCursor + heroCount].resetAnim((byte) (enemyAnimBase[enemyCursor] + 4));
						sortDrawOrder(-1);
						break;
					default:
						break;
					}
				} else {
					units[enemyCursor + heroCount].resetAnim((byte) (enemyAnimBase[enemyCursor] + 1));
					actionType = 10;
					sortDrawOrder(-1);
				}
			} else {
				units[enemyCursor + heroCount].resetAnim((byte) (enemyAnimBase[enemyCursor] + 1));
				actionType = 10;
				sortDrawOrder(-1);
			}
			setState(8);
		}
	}

	// 状態異常の付与
	private void applyStatusEffect(boolean fromHero, int level, int hero, int enemy, boolean bossSkill) {
		if (fromHero) {
			if (skillId > -1) {
				if (GameData.skillTable[skillId][8] == 0) {
					enemyStatus[enemy][0] = GameData.effectDurations[0];
					enemyStatus[enemy][1] = GameData.effectValues[0][level];
					return;
				}
				if (GameData.skillTable[skillId][8] == 4) {
					heroStatus[hero][8] = GameData.effectDurations[4];
					heroStatus[hero][9] = GameData.effectValues[4][level];
					// Speeding a hero cancels a slow on that hero.
					heroStatus[hero][2] = 0;
					heroStatus[hero][3] = 0;
					return;
				}
				if (GameData.skillTable[skillId][8] == 1) {
					enemyStatus[enemy][2] = GameData.effectDurations[1];
					enemyStatus[enemy][3] = GameData.effectValues[1][level];
					enemyStatus[enemy][8] = 0;
					enemyStatus[enemy][9] = 0;
					return;
				}
				if (GameData.skillTable[skillId][8] == 2) {
					enemyStatus[enemy][4] = GameData.effectDurations[2];
					enemyStatus[enemy][5] = GameData.effectValues[2][level];
					return;
				}
				if (GameData.skillTable[skillId][8] == 3) {
					enemyStatus[enemy][6] = GameData.effectDurations[3];
					enemyStatus[enemy][7] = GameData.effectValues[3][level];
					return;
				}
				if (GameData.skillTable[skillId][8] == 5) {
					enemyStatus[enemy][10] = GameData.effectValues[5][level];
					return;
				}
				if (GameData.skillTable[skillId][8] == 6) {
					// Knocks the gauge back by ten units per point of value, floored at 0: value
					// 20 takes 200 off.
					enemyGauges[enemy] -= GameData.effectValues[6][level] * 10;
					if (enemyGauges[enemy] < 0) {
						enemyGauges[enemy] = 0;
						return;
					}
				}
			}
		} else {
			int column = 7;
			int chance = 30;
			if (bossSkill) {
				column = 15;
				if (enemySkillIndex > -1) {
					// Column 15 takes the boss skill's status type, or -1 for a plain attack,
					// which matches none of the branches below.
					enemyStats[enemy][15] = bossSkills[bossIds[enemy]][enemySkillIndex][8];
				} else {
					enemyStats[enemy][15] = -1;
				}
				chance = 110;
			}
			if (RandomUtil.randomInRange(0, 100) < chance) {
				if (enemyStats[enemy][column] == 0) {
					heroStatus[hero][0] = GameData.effectDurations[0];
					heroStatus[hero][1] = GameData.effectValues[0][level];
				} else if (enemyStats[enemy][column] == 4) {
					enemyStatus[enemy][8] = GameData.effectDurations[4];
					enemyStatus[enemy][9] = GameData.effectValues[4][level];
					enemyStatus[enemy][2] = 0;
					enemyStatus[enemy][3] = 0;
				} else if (enemyStats[enemy][column] == 1) {
					// Statuses 1, 2 and 3 on a hero cancel one another, so a hero holds at most
					// one of them.
					heroStatus[hero][2] = GameData.effectDurations[1];
					heroStatus[hero][3] = GameData.effectValues[1][level];
					heroStatus[hero][4] = 0;
					heroStatus[hero][5] = 0;
					heroStatus[hero][6] = 0;
					heroStatus[hero][7] = 0;
				} else if (enemyStats[enemy][column] == 2) {
					heroStatus[hero][4] = GameData.effectDurations[2];
					heroStatus[hero][5] = GameData.effectValues[2][level];
					heroStatus[hero][2] = 0;
					heroStatus[hero][3] = 0;
					heroStatus[hero][6] = 0;
					heroStatus[hero][7] = 0;
				} else if (enemyStats[enemy][column] == 3) {
					heroStatus[hero][6] = GameData.effectDurations[3];
					heroStatus[hero][7] = GameData.effectValues[3][level];
					heroStatus[hero][2] = 0;
					heroStatus[hero][3] = 0;
					heroStatus[hero][4] = 0;
					heroStatus[hero][5] = 0;
				} else if (enemyStats[enemy][column] == 5) {
					heroStatus[hero][10] = GameData.effectValues[5][level];
				} else if (enemyStats[enemy][column] == 6) {
					heroGauges[hero] -= GameData.effectValues[6][level] * 10;
					if (heroGauges[hero] < 0) {
						heroGauges[hero] = 0;
					}
				}
				// Puts the icons of the statuses now held at a fixed spot relative to the camera:
				// poison on the upper row, others on the row below with icon 4 beside them.
				for (int status = 0; status < 6; status++) {
					if (heroStatus[hero][status << 1] > 0) {
						if (status == 0) {
							statusIcons[status].setPosition(Camera.getCameraX() + 40 + 20 + 70 + 80 + 5, Camera.getCameraY() + 320 - 25, (byte) status);
						} else {
							statusIcons[status].setPosition(Camera.getCameraX() + 40 + 20 + 70 + 80 + 5, Camera.getCameraY() + 320 - 25 + 16,
									(byte) status);
							statusIcons[4].setPosition(Camera.getCameraX() + 40 + 20 + 70 + 80 + 16 + 5, Camera.getCameraY() + 320 - 25 + 16,
									(byte) 4);
						}
					}
				}
			}
		}
	}

	/**
	 * State goes back to the gauge phase, and 1000 comes off the actor's gauge so any surplus
	 * carries over: 1037 leaves 37. A gauge below 1000 is left as it is.
	 */
	private void endTurn(int unit, boolean hero) {
		setState(-1);
		if (hero) {
			if (heroGauges[unit] >= 1000) {
				heroGauges[unit] -= 1000;
			}
		} else if (enemyGauges[unit] >= 1000) {
			enemyGauges[unit] -= 1000;
		}
	}

	/**
	 * Runs once per frame before the action state. A basic attack waits for the hero's wind-up to
	 * finish and then moves the hero onto the target enemy one pixel lower, so the hero sorts in
	 * front of it.
	 */
	private void updateApproach() {
		switch (actionType) {
		case -2:
		case -1:
			setState(7);
			return;
		case 1:
		case 2:
			// With a single effect the skill goes straight to the action; with more, the effects
			// first spawn one by one.
			if (effectCount == 1) {
				setState(7);
				return;
			}
			updateSummonSpawn();
			return;
		case 10:
			// An enemy attack moves the enemy onto the target hero, one pixel lower, and plays its
			// attack frame.
			units[enemyCursor + heroCount].setPosition(units[heroCursor].posX, units[heroCursor].posY + 1,
					(byte) (enemyAnimBase[enemyCursor] + 2));
			sortDrawOrder(-1);
			setState(7);
			return;
		case 11:
		case 12:
			// Boss skills with more effects than heroes play a staged spawn first.
			if (effectCount <= heroCount) {
				setState(7);
				return;
			}
			updateBossSkillSpawn();
			return;
		default:
			if (units[actingHero].countFrames(1)) {
				units[actingHero].setPosition(units[heroCount + enemyCursor].posX, units[heroCount + enemyCursor].posY + 1, (byte) 2);
				sortDrawOrder(-1);
				setState(7);
			}
			return;
		}
	}

	/**
	 * Hits land on animation key frames found by CollisionResolver.isSlotAligned, and the action
	 * ends when the animation finishes its loop.
	 */
	private void updateAction() {
		switch (actionType) {
		case -2:
		case -1:
			if (MENU_COMMANDS[menuCursor] == 1) {
				updateSkill(false);
				return;
			}
			if (MENU_COMMANDS[menuCursor] == 2) {
				updateItem(false);
				return;
			}
			break;
		case 1:
		case 2:
			updateSkill(true);
			return;
		case 10:
			if (CollisionResolver.isSlotAligned(units[heroCount + enemyCursor])) {
				spawnHit(heroCursor, enemyCursor, false, false, true, hitCount == 0);
				hitCount++;
			}
			if (units[heroCount + enemyCursor].countFrames(1)) {
				units[heroCount + enemyCursor].setPosition(centerX - formations[enemyCount - 1][enemyCursor][0],
						centerY + formations[enemyCount - 1][enemyCursor][1], (byte) enemyAnimBase[enemyCursor]);
				sortDrawOrder(-1);
				// The hero returns to frame 0, or frame 6 when downed by the attack.
				units[heroCursor].resetAnim(GameData.heroStats[party[heroCursor]][2] > 0 ? (byte) 0 : (byte) 6);
				if (allHeroesDead()) {
					setState(12);
					return;
				}
				// 反撃
				if (counterActive) {
					showCounterPopup(units[heroCount + enemyCursor].posX + RandomUtil.randomInRange(-30, -10) - Camera.getCameraX(),
							units[heroCount + enemyCursor].posY + RandomUtil.randomInRange(-40, -15) - Camera.getCameraY(), 6);
					enemyStats[enemyCursor][2] -= counterDamage;
				}
				if (enemyStats[enemyCursor][2] > 0) {
					endTurn(actingEnemy, false);
					return;
				}
				units[heroCount + enemyCursor].setActive(false);
				if (allEnemiesDead()) {
					setState(11);
					return;
				}
				endTurn(actingEnemy, false);
				return;
			}
			break;
		case 11:
		case 12:
			updateBossSkill(false);
			return;
		default:
			if (CollisionResolver.isSlotAligned(units[heroCursor])) {
				spawnHit(heroCursor, enemyCursor, true, false, true, hitCount == 0);
				hitCount++;
			}
			// The attack lasts attackAnimLoops loops, so a higher crit upgrade repeats the key
			// frames and the hits; afterwards every hero is put back into formation.
			if (units[heroCursor].countFrames(attackAnimLoops)) {
				for (byte hero = 0; hero < heroCount; hero++) {
					units[hero].setPosition(formations[heroCount - 1][hero][0] + centerX,
							formations[heroCount - 1][hero][1] + centerY,
							GameData.heroStats[party[hero]][2] > 0 ? (byte) 0 : (byte) 6);
					units[hero].setActive(true);
				}
				sortDrawOrder(-1);
				units[heroCount + enemyCursor].resetAnim(enemyStats[enemyCursor][2] > 0 ? (byte) 0 : (byte) 6);
				if (allEnemiesDead()) {
					setState(11);
					return;
				}
				endTurn(actingHero, true);
			}
			break;
		}
	}

	// 回復演出の粒子を用意する
	private void startHealParticles(int hero) {
		particleTick = 0;
		lastGaugeTick = 0;
		particlesDone = 0;
		particleHero = hero;
		particleTargetX = 176;
		particleTargetY = 307;
		particleCount = 10;
		particles = new int[particleCount][7];
		for (int i = 0; i < particleCount; i++) {
			particles[i][5] = (RandomUtil.randomInRange(0, 1) << 1) - 1;
			particles[i][6] = (RandomUtil.randomInRange(0, 1) << 1) - 1;
			particles[i][0] = 170;
			particles[i][1] = 50;
			particles[i][2] = -particles[i][5] * RandomUtil.randomInRange(3, 12);
			particles[i][3] = -particles[i][6] * RandomUtil.randomInRange(3, 12);
			particles[i][4] = 0;
		}
	}

	/**
	 * A particle arrives once the y distance left is smaller than its y speed. The last arrival
	 * applies the heal: upgrade level 4 adds 30 percent of max HP, level 5 adds 80 percent of max
	 * HP and 50 percent of max MP, each capped at the maximum.
	 */
	private void drawHealParticles(Graphics graphics) {
		if (particlesDone >= 0) {
			particleTick++;
			for (int i = 0; i < particleCount; i++) {
				if (particles[i][4] > -1) {
					if (particleTargetY - particles[i][1] < particles[i][3]) {
						// Redraws the HP and MP bars at most every other frame while particles
						// land.
						if (particleTick - lastGaugeTick > 1) {
							lastGaugeTick = particleTick;
							for (int k = 0; k < 2; k++) {
								HudRenderer.drawLinedPanel(graphics, 170, 288 + 18 * k, Layout.palette[k << 1], Layout.palette[(k << 1) + 1],
										GameData.heroStats[party[heroCursor]][2 + k] * 62
												/ GameData.heroMaxStats[party[heroCursor]][2 + k], 62, 7);
							}
						}
						particles[i][4] = -1;
						particlesDone++;
						// 全粒子到着で回復
						if (particlesDone == particleCount) {
							if (GameData.heroStats[party[particleHero]][2] < GameData.heroMaxStats[party[particleHero]][2]) {
								if (MenuScreen.upgradeLevels[3] == 4) {
									GameData.heroStats[party[particleHero]][2] += GameData.heroMaxStats[party[particleHero]][2] * 30 / 100;
								} else if (MenuScreen.upgradeLevels[3] == 5) {
									GameData.heroStats[party[particleHero]][2] += GameData.heroMaxStats[party[particleHero]][2] * 80 / 100;
								}
								if (GameData.heroStats[party[particleHero]][2] > GameData.heroMaxStats[party[particleHero]][2]) {
									GameData.heroStats[party[particleHero]][2] = GameData.heroMaxStats[party[particleHero]][2];
								}
							}
							if (GameData.heroStats[party[particleHero]][3] < GameData.heroMaxStats[party[particleHero]][3]) {
								if (MenuScreen.upgradeLevels[3] == 5) {
									GameData.heroStats[party[particleHero]][3] += GameData.heroMaxStats[party[particleHero]][3] * 50 / 100;
								}
								if (GameData.heroStats[party[particleHero]][3] > GameData.heroMaxStats[party[particleHero]][3]) {
									GameData.heroStats[party[particleHero]][3] = GameData.heroMaxStats[party[particleHero]][3];
								}
							}
						}
					} else {
						if (particles[i][4] == 0) {
							if (Math.abs(particles[i][2]) > 0) {
								particles[i][2] += particles[i][5];
							}
							if (Math.abs(particles[i][3]) > 0) {
								particles[i][3] += particles[i][6];
							}
							// When both speeds reach 0 the particle turns homing with an eighth of
							// the distance per frame: from (170, 50) that is x speed 0 and y speed
							// 257 / 8 + 1 = 33.
							if (particles[i][2] == 0 && particles[i][3] == 0) {
								particles[i][4] = 1;
								particles[i][2] = (particleTargetX - particles[i][0]) / 8;
								particles[i][3] = (particleTargetY - particles[i][1]) / 8 + 1;
							}
						}
						particles[i][0] += particles[i][2];
						particles[i][1] += particles[i][3];
						if (MenuScreen.upgradeLevels[3] == 4) {
							HudRenderer.drawBevelBox(graphics, particles[i][0], particles[i][1], 9, 9, 8);
						} else if (MenuScreen.upgradeLevels[3] == 5) {
							HudRenderer.drawBevelBox(graphics, particles[i][0], particles[i][1], 9, 9, i % 2 == 0 ? 5 : 8);
						}
					}
				}
			}
			if (particlesDone >= particleCount) {
				particlesDone = -1;
			}
		}
	}

	/**
	 * Lowers enemy HP and clamps it at 0.
	 */
	private void damageEnemy(int enemy, int damage) {
		enemyStats[enemy][2] -= damage;
		if (enemyStats[enemy][2] <= 0) {
			enemyStats[enemy][2] = 0;
		}
	}

	/**
	 * Adds to one hero stat and caps it at the maximum; a negative amount lowers it without a
	 * floor.
	 */
	private void restoreHeroStat(int hero, int amount, int stat) {
		GameData.heroStats[party[hero]][stat] += amount;
		if (GameData.heroStats[party[hero]][stat] > GameData.heroMaxStats[party[hero]][stat]) {
			GameData.heroStats[party[hero]][stat] = GameData.heroMaxStats[party[hero]][stat];
		}
	}

	/**
	 * A hero brought to 0 HP loses this battle's exp and level-ups and shows the downed frame 6.
	 */
	private void damageHero(int hero, int damage) {
		GameData.heroStats[party[hero]][2] -= damage;
		if (GameData.heroStats[party[hero]][2] <= 0) {
			GameData.heroStats[party[hero]][2] = 0;
			rewards[hero] = 0;
			levelUpCounts[hero] = 0;
			units[hero].resetAnim((byte) 6);
		}
	}

	/**
	 * Records the current camera x so updateShake can swing around it and then restore it.
	 */
	public static void startShake(int amount) {
		shaking = true;
		shakeActive = true;
		shakeAmount = amount;
		shakeBaseX = Camera.getCameraX();
	}

	/**
	 * Alternates the camera between base and base plus amount every frame; once shakeActive is
	 * cleared it restores the base, stops, and returns false from then on.
	 */
	public static boolean updateShake() {
		if (shaking) {
			if (shakeActive) {
				Camera.setCameraX(shakeBaseX + shakeAmount * (shakeTick % 2), false);
				shakeTick++;
				if (shakeTick > 9) {
					shakeTick = 0;
				}
			} else {
				Camera.setCameraX(shakeBaseX, true);
				shaking = false;
				shakeAmount = 0;
			}
		}
		return shaking;
	}

	/**
	 * Every third tick the next effect is placed from the skill's summonOffsets row: with 4
	 * effects they appear on ticks 0, 3, 6 and 9, and tick 12 moves to the action state. The row
	 * must hold at least effectCount pairs.
	 */
	private void updateSummonSpawn() {
		if (effectTick % 3 == 0) {
			effects[effectTick / 3].setPosition(centerX - formations[heroCount - 1][0][0] - summonOffsets[skillId][effectTick / 3][0],
					centerY + summonOffsets[skillId][effectTick / 3][1], (byte) GameData.skillTable[skillId][4]);
			effects[effectTick / 3].setActive(true);
		}
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].countFrames(1)) {
				effects[i].setActive(false);
			}
		}
		effectTick++;
		if (effectTick >= 3 * effectCount) {
			setState(7);
			effectTick = 0;
		}
	}

	/**
	 * attack true handles skills on enemies and false handles skills on heroes; either waits on
	 * the effect animations when the skill has effects, else on the acting hero's animation.
	 */
	private void updateSkill(boolean attack) {
		if (attack) {
			if (effects != null) {
				// Hits are timed to the last effect's key frame, and every targeted living enemy
				// is hit at once.
				if (CollisionResolver.isSlotAligned(effects[effectCount - 1])) {
					for (byte enemy = 0; enemy < enemyCount; enemy++) {
						if ((enemyCursor == 100 || enemyCursor == enemy) && enemyStats[enemy][2] > 0) {
							spawnHit(actingHero, enemy, true, false, attack, hitCount == 0);
						}
					}
					hitCount++;
				}
				for (int i = 0; i < effectCount; i++) {
					if (effects[i].countFrames(1)) {
						effects[i].setActive(false);
					}
				}
				// The action ends when the last effect finishes; flash and shake stop there,
				// before the effects are torn down.
				if (effects[effectCount - 1].countFrames(1)) {
					flashScreen = false;
					shakeActive = false;
					setupSkillEffect(false);
					if (allEnemiesDead()) {
						setState(11);
						return;
					}
					endTurn(actingHero, true);
					return;
				}
				return;
			}
			if (CollisionResolver.isSlotAligned(units[actingHero])) {
				for (byte enemy = 0; enemy < enemyCount; enemy++) {
					if ((enemyCursor == 100 || enemyCursor == enemy) && enemyStats[enemy][2] > 0) {
						spawnHit(actingHero, enemy, true, false, attack, hitCount == 0);
					}
				}
				hitCount++;
			}
			if (units[actingHero].countFrames(1)) {
				setupSkillEffect(false);
				if (allEnemiesDead()) {
					setState(11);
					return;
				}
				endTurn(actingHero, true);
				return;
			}
		} else if (effects != null) {
			// Waits on the last visible effect, which may sit before the end of the array when a
			// target hero is down.
			if (effects[effectCount - lastEffectOffset].countFrames(1)) {
				for (byte hero = 0; hero < heroCount; hero++) {
					if (heroCursor == 100 || heroCursor == hero) {
						// Skills below 10 heal the target heroes, and a downed hero is included
						// only for the revive skill, which then resets that hero.
						if (skillId < 10) {
							if (GameData.heroStats[party[hero]][2] > 0 || skillId == -100) {
								spawnHit(hero, -1, false, false, attack, hitCount == 0);
							}
							if (skillId == -100) {
								resetHero(hero, true);
							}
						} else {
							// 補助スキルの効果
							if (buffEffect == null) {
								buffEffect = Assets.loadEntity(124);
							}
							buffEffect.setPosition(centerX + 70, Camera.getCameraY() + 60, (byte) (skillId % 10));
							buffEffect.setActive(true);
							buffActive = true;
							buffTurns = 0;
							heroGuarded = false;
							heroStrengthened = false;
							heroHastened = false;
							enemySlowed = false;
							heroEmpowered = false;
							if (skillId == 10) {
								heroGuarded = true;
							} else if (skillId == 11) {
								heroStrengthened = true;
							} else if (skillId == 12) {
								heroHastened = true;
							} else if (skillId == 13) {
								enemySlowed = true;
							} else if (skillId == 14) {
								heroEmpowered = true;
							}
						}
					}
				}
				lastEffectOffset = 1;
				setupSkillEffect(false);
				endTurn(actingHero, true);
				hitCount++;
				return;
			}
		} else if (units[actingHero].countFrames(1)) {
			for (byte hero = 0; hero < heroCount; hero++) {
				if ((heroCursor == 100 || heroCursor == hero) && (GameData.heroStats[party[hero]][2] > 0 || skillId == -100)) {
					spawnHit(hero, -1, false, false, attack, hitCount == 0);
				}
			}
			setupSkillEffect(false);
			endTurn(actingHero, true);
			hitCount++;
		}
	}

	/**
	 * The single item effect must finish before the item is used; a revive item also works on a
	 * downed hero and then resets that hero.
	 */
	private void updateItem(boolean showEffect) {
		if (effects != null && effects[0].countFrames(1)) {
			for (byte hero = 0; hero < heroCount; hero++) {
				if (heroCursor == hero) {
					if (GameData.heroStats[party[hero]][2] > 0 || itemEffect == 12) {
						GameData.useItem(party[hero], itemIndex);
						spawnHit(hero, -1, false, false, showEffect, hitCount == 0);
					}
					if (itemEffect == 12) {
						resetHero(hero, true);
					}
				}
			}
			setupItemEffect(false);
			endTurn(actingHero, true);
			hitCount++;
		}
	}

	/**
	 * Staged boss effects by boss id: some bosses scatter skill 0's effects from summonOffsets row
	 * 14 every third tick, others sweep skills 2 and 3 across the heroes every second tick.
	 */
	private void updateBossSkillSpawn() {
		switch (bossIds[enemyCursor]) {
		case 2:
		case 6:
		case 7:
		case 8:
		case 12:
			if (enemySkillIndex == 0) {
				if (effectTick % 3 == 0) {
					effects[effectTick / 3].setPosition(centerX - summonOffsets[14][effectTick / 3][0],
							centerY + summonOffsets[14][effectTick / 3][1],
							(byte) bossSkills[bossIds[enemyCursor]][enemySkillIndex][4]);
					effects[effectTick / 3].setActive(true);
				}
				effectTick++;
				if (effectTick >= 3 * effectCount) {
					setState(7);
					effectTick = 0;
				}
			}
			break;
		case 10:
		case 11:
			if (enemySkillIndex == 2) {
				if (effectTick % 2 == 0) {
					// Each new effect sits 12 pixels further right per tick, at the target hero's
					// y.
					effects[effectTick / 2].setPosition(centerX - formations[heroCount - 1][0][0] + effectTick * 12,
							units[heroCursor].posY, (byte) bossSkills[bossIds[enemyCursor]][enemySkillIndex][4]);
					effects[effectTick / 2].setActive(true);
				}
				effectTick++;
				if (effectTick >= 2 * effectCount) {
					setState(7);
					effectTick = 0;
				}
				break;
			}
			if (enemySkillIndex == 3) {
				if (effectTick % 2 == 0) {
					// Each step fills one row of heroCount effects, one per hero, and hides those
					// of downed heroes; lastEffectOffset ends as heroCount minus the highest
					// living index, so with three heroes and hero 2 down it is 2.
					for (int i = 0; i < heroCount; i++) {
						effects[effectTick / 2 * heroCount + i].setPosition(centerX - formations[heroCount - 1][0][0] + effectTick * 12,
								centerY + formations[heroCount - 1][i][1],
								(byte) bossSkills[bossIds[enemyCursor]][enemySkillIndex][4]);
						if (GameData.heroStats[party[i]][2] > 0) {
							effects[effectTick / 2 * heroCount + i].setActive(true);
							if (i == 2) {
								lastEffectOffset = heroCount - i;
							} else if (i == 1) {
								lastEffectOffset = heroCount - i;
							} else if (i == 0) {
								lastEffectOffset = heroCount - i;
							}
						} else {
							effects[effectTick / 2 * heroCount + i].setActive(false);
						}
					}
				}
				effectTick++;
				// Ends after effectCount / heroCount steps of two ticks each.
				if (effectTick >= effectCount / heroCount * 2) {
					setState(7);
					effectTick = 0;
				}
			}
			break;
		default:
			break;
		}
		// Effects that have finished one loop are switched off every tick.
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].countFrames(1)) {
				effects[i].setActive(false);
			}
		}
	}

	/**
	 * Hits every targeted living hero on the last effect's key frame, then waits for the last
	 * visible effect before checking defeat, counter damage and whether the boss fell.
	 */
	private void updateBossSkill(boolean showEffect) {
		if (CollisionResolver.isSlotAligned(effects[effectCount - 1])) {
			for (byte hero = 0; hero < heroCount; hero++) {
				if ((heroCursor == 100 || heroCursor == hero) && GameData.heroStats[party[hero]][2] > 0) {
					spawnHit(hero, actingEnemy, false, false, showEffect, hitCount == 0);
				}
			}
			hitCount++;
		}
		for (int i = 0; i < effectCount; i++) {
			if (effects[i].countFrames(1)) {
				effects[i].setActive(false);
			}
		}
		if (effects[effectCount - lastEffectOffset].countFrames(1)) {
			flashScreen = false;
			shakeActive = false;
			setupBossSkillEffect(false);
			lastEffectOffset = 1;
			if (allHeroesDead()) {
				setState(12);
				return;
			}
			if (counterActive) {
				showCounterPopup(units[heroCount + enemyCursor].posX + RandomUtil.randomInRange(-30, -10) - Camera.getCameraX(),
						units[heroCount + enemyCursor].posY + RandomUtil.randomInRange(-40, -15) - Camera.getCameraY(), 6);
				enemyStats[enemyCursor][2] -= counterDamage;
			}
			if (enemyStats[enemyCursor][2] <= 0) {
				units[heroCount + enemyCursor].setActive(false);
				if (allEnemiesDead()) {
					setState(11);
					return;
				}
			}
			endTurn(actingEnemy, false);
		}
	}

	/**
	 * With no action chosen (-100) the confirm key only returns to the command menu; otherwise the
	 * keys cycle the target, confirm the skill or item, or cancel.
	 */
	private void updateHeroTarget() {
		if (actionType == -100) {
			if (Game.isKeyPressed(196640)) {
				resetMenu(true);
				setState(1);
			}
		} else {
			if (Game.isKeyPressed(33024)) {
				if (heroCursor > heroCount) {
					return;
				}
				heroCursor--;
				if (heroCursor < 0) {
					heroCursor = (byte) (heroCount - 1);
				}
				// Normal targets skip downed heroes, and revive targets cycle through downed
				// heroes only.
				if (skillId != -100 && itemEffect != 12) {
					moveHeroCursor(heroCursor, -1);
				} else {
					heroCursor = findFallenHero(heroCursor, -1);
				}
				arrangePortraits();
				// Re-entering the same state refreshes what the state builds on entry for the new
				// target.
				setState(state);
				return;
			}
			if (Game.isKeyPressed(16388)) {
				if (heroCursor > heroCount) {
					return;
				}
				heroCursor++;
				if (heroCursor > heroCount - 1) {
					heroCursor = 0;
				}
				if (skillId != -100 && itemEffect != 12) {
					moveHeroCursor(heroCursor, 1);
				} else {
					heroCursor = findFallenHero(heroCursor, 1);
				}
				arrangePortraits();
				setState(state);
				return;
			}
			if (Game.isKeyPressed(196640)) {
				if (MENU_COMMANDS[menuCursor] == 1) {
					setupSkillEffect(true);
				} else if (MENU_COMMANDS[menuCursor] == 2) {
					setupItemEffect(true);
				}
				setState(8);
				return;
			}
			// Cancel puts back the cursors saved when the command was chosen.
			if (Game.isKeyPressed(262144)) {
				heroCursor = actingHero;
				enemyCursor = actingEnemy;
				arrangePortraits();
				resetMenu(false);
				setState(1);
			}
		}
	}

	/**
	 * Left and right cycle living enemies, confirm starts the attack wind-up or the skill effects,
	 * and cancel returns to the command menu.
	 */
	private void updateEnemyTarget() {
		if (Game.isKeyPressed(37136)) {
			if (enemyCursor > enemyCount) {
				return;
			}
			enemyCursor--;
			if (enemyCursor < 0) {
				enemyCursor = (byte) (enemyCount - 1);
			}
			moveEnemyCursor(enemyCursor, -1);
			setState(state);
			return;
		}
		if (Game.isKeyPressed(24644)) {
			if (enemyCursor > enemyCount) {
				return;
			}
			enemyCursor++;
			if (enemyCursor > enemyCount - 1) {
				enemyCursor = 0;
			}
			moveEnemyCursor(enemyCursor, 1);
			setState(state);
			return;
		}
		if (Game.isKeyPressed(196640)) {
			switch (actionType) {
			case 0:
				units[actingHero].resetAnim((byte) 1);
				sortDrawOrder(-1);
				break;
			case 1:
			case 2:
				setupSkillEffect(true);
				break;
			default:
				break;
			}
			setState(8);
			return;
		}
		if (Game.isKeyPressed(262144)) {
			heroCursor = actingHero;
			enemyCursor = actingEnemy;
			resetMenu(false);
			setState(1);
		}
	}

	/**
	 * Shows a victory banner until the first key press, then the current reward dialog from Game.
	 */
	private void drawVictory(Graphics graphics) {
		if (!HudRenderer.messageVisible && !HudRenderer.dialogVisible) {
			if (rewardCursor < 0) {
				HudRenderer.drawBevelBox(graphics, 40, 160 - Layout.fontHeight - 6, 160, Layout.fontHeight + 6 << 1, 2);
				HudRenderer.drawText(graphics, "\u6218\u6597\u80dc\u5229", 120, 160, Graphics.VCENTER | Graphics.HCENTER, 15526577);
				return;
			}
			if (rewardCursor < rewardCount) {
				Game.drawRewardDialog(graphics);
			}
		}
	}

	// 戦闘報酬の順次表示
	private void updateRewards() {
		if (Game.isKeyPressed(196640) && Game.canAdvance()) {
			if (learnedSkill > -1) {
				Game.showSkillLearned(party[rewardCursor], learnedSkill);
				learnedSkill = -1;
				return;
			}
			if (pendingLevelUps > 0) {
				heroLevels[rewardCursor]++;
				Game.showLevelUp(party[rewardCursor], heroLevels[rewardCursor]);
				learnedSkill = findSkillAtLevel(party[rewardCursor], heroLevels[rewardCursor]);
				pendingLevelUps--;
				return;
			}
			rewardCursor++;
			if (rewardCursor < heroCount) {
				expHero = rewardCursor;
				Game.showExpGain(party[rewardCursor], rewards[rewardCursor]);
				if (levelUpCounts[rewardCursor] > 0) {
					pendingLevelUps = levelUpCounts[rewardCursor];
				}
			} else if (rewardCursor == heroCount) {
				Game.showGoldGain(rewards[rewardCursor]);
				if (Game.bossBattle && bossIds[0] > 11) {
					Game.showBossReward(bossIds[0] - 12);
				}
			} else if (rewardCursor < bonusRewardEnd) {
				Game.showBonusGain(rewards[rewardCursor]);
				if (Game.bossBattle && bossIds[0] > 11) {
					Game.showBossReward(bossIds[0] - 12);
				}
			} else {
				if (rewardCursor < rewardCount) {
					// When the bag is full, this drop is passed over: the reward screen cannot make room.
					if (GameData.isBagFull(1)) {
						HudRenderer.showMessage("\u80cc\u5305\u7a7a\u95f4\u4e0d\u8db3", 16711680);
						return;
					}
					// Boss drops go through as items; other drops are split into type and index,
					// so 307 becomes type 3, index 7.
					if (Game.bossBattle) {
						Game.giveItem(rewards[rewardCursor], 1, false);
						return;
					}
					Game.giveEquipment((byte) (rewards[rewardCursor] / 100), (byte) (rewards[rewardCursor] % 100), 1);
					return;
				}
				Game.changeState(14);
			}
		}
	}

	/**
	 * Returns the skill id of the highest slot whose required level (column 7) equals level
	 * exactly, or -1 when none does.
	 */
	private byte findSkillAtLevel(int hero, byte level) {
		for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
			if (level == GameData.skillTable[GameData.heroSkills[hero][slot]][7]) {
				return GameData.heroSkills[hero][slot];
			}
		}
		return -1;
	}

	/**
	 * In an event battle a flag chooses between Game.enterState(-2, true) and the game-over
	 * screen; in other battles Game.changeState(13) is called. defeatHandled keeps either from
	 * running twice.
	 */
	private static void updateDefeat() {
		if (Game.eventBattle && !defeatHandled) {
			defeatHandled = true;
			if (Game.hasFlag(1)) {
				Game.enterState(-2, true);
				return;
			}
			Game.showGameOver();
			return;
		}
		if (!defeatHandled) {
			Game.changeState(13);
		}
	}

	/**
	 * Brings the party back at full HP and MP with no status, restores each hero's exp from
	 * baseExp and ends the enemy's turn.
	 */
	public final void revive() {
		defeatHandled = false;
		endTurn(actingEnemy, false);
		for (int i = 0; i < heroCount; i++) {
			rewards[i] = baseExp[i];
			GameData.heroStats[party[i]][2] = GameData.heroMaxStats[party[i]][2];
			GameData.heroStats[party[i]][3] = GameData.heroMaxStats[party[i]][3];
			units[i].resetAnim((byte) 0);
			for (int k = 0; k < 12; k++) {
				heroStatus[i][k] = 0;
			}
		}
	}

	/**
	 * Zeroes every living enemy with a no-damage hit effect, then enters victory.
	 */
	public final void defeatAll() {
		for (int i = 0; i < enemyCount; i++) {
			if (enemyStats[i][2] > 0) {
				enemyStats[i][2] = 0;
				units[heroCount + i].setActive(false);
				spawnHit(-1, i, true, true, true, false);
			}
		}
		setState(11);
	}

	/**
	 * Trims the shown hero's exp so it stops one short of the next level: needing 500 with 420
	 * held gives 79, and no level-up remains.
	 */
	public final void resetExp() {
		heroLevels[expHero] = GameData.getLevel(party[expHero]);
		rewards[expHero] = GameData.getExpForLevel(heroLevels[expHero]) - GameData.getExp(party[expHero]) - 1;
		levelUpCounts[expHero] = 0;
	}

	/**
	 * Restores the hero's exp from baseExp and recounts the level-ups it earns, so computeRewards
	 * must have run first; status is cleared too.
	 */
	public final void resetHero(int hero, boolean resetAnim) {
		rewards[hero] = baseExp[hero];
		levelUpCounts[hero] = (byte) GameData.countLevelUps(party[hero], rewards[hero]);
		heroLevels[hero] = GameData.getLevel(party[hero]);
		if (resetAnim) {
			units[hero].resetAnim((byte) 0);
		}
		for (int k = 0; k < 12; k++) {
			heroStatus[hero][k] = 0;
		}
	}

	/**
	 * Returns one past the highest slot whose required level is reached and treats every slot
	 * below it as learned; 0 when none is reached.
	 */
	private byte countLearnedSkills(int hero) {
		for (byte slot = (byte) (skillSlotCount - 1); slot >= 0; slot--) {
			if (GameData.getLevel(hero) >= GameData.skillTable[GameData.heroSkills[hero][slot]][7]) {
				return (byte) (slot + 1);
			}
		}
		return 0;
	}

	/**
	 * Cost is column 1 plus the cost step times the skill's level: 10 + 2 * 3 = 16.
	 */
	private void selectSkill() {
		skillId = GameData.heroSkills[party[heroCursor]][skillCursor];
		skillCost = GameData.skillTable[skillId][1] + GameData.skillCostSteps[skillId] * GameData.skillLevels[skillId][0];
		GameData.prepareSkillText(skillId, skillCost);
	}

	/**
	 * Three rows are visible from skillScrollTop; rows past learnedSkillCount show the locked
	 * name, and the lower box shows either the required level or the description text.
	 */
	private void drawSkillMenu(Graphics graphics, int hero) {
		HudRenderer.drawBevelBox(graphics, 37, 73, 166, 174, 2);
		HudRenderer.drawBevelBox(graphics, 42, 159, 156, 84, 2);
		HudRenderer.drawProgressBar(graphics, 186, 78, 73, skillSlotCount, skillCursor);
		for (int row = skillScrollTop; row < skillScrollTop + 3; row++) {
			HudRenderer.drawBevelBox(graphics, 45, 78 + (row - skillScrollTop) * 27, 136, 26, skillCursor == row ? 0 : 2);
			if (row >= learnedSkillCount) {
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[GameData.skillNameIds[GameData.lockedSkillId]], 113,
						92 + (row - skillScrollTop) * 27, 11184810, Graphics.HCENTER | Graphics.VCENTER);
			} else {
				HudRenderer.drawGlyphs(graphics, Assets.zkShorts[GameData.skillNameIds[GameData.heroSkills[party[hero]][row]]], 113,
						98 + (row - skillScrollTop) * 27, skillCursor == row ? 3085102 : 15526577, Graphics.BOTTOM | Graphics.HCENTER);
			}
		}
		HudRenderer.setClipRect(graphics, 42, 162, 156, 78);
		if (skillCursor >= learnedSkillCount) {
			HudRenderer.drawText(graphics,
					"\u4e60\u5f97\u7b49\u7ea7:"
							+ GameData.skillTable[GameData.heroSkills[party[hero]][skillCursor]][7] + "\u7ea7",
							120, 203, Graphics.VCENTER | Graphics.HCENTER, 15526577);
			return;
		}
		for (int i = 0; i < GameData.skillTextLines.length; i++) {
			HudRenderer.drawText(graphics, GameData.skillTextLines[i], 120, 176 - Layout.halfFontHeight + i * 27 - descScroll, Graphics.TOP | Graphics.HCENTER,
					15526577);
		}
		// 説明文が長いときは縦にスクロールする
		if (GameData.skillTextLines.length > 3) {
			// After 15 frames the text climbs one pixel per frame and, once past lines * 27,
			// restarts at -84 so it comes back in from below the 84-pixel box.
			descScrollDelay++;
			if (descScrollDelay > 15) {
				descScroll++;
				if (descScroll > GameData.skillTextLines.length * 27) {
					descScroll = -84;
				}
			}
		}
	}

	/**
	 * Up and down move the cursor with wrap-around, keep it inside the three-row window and, for
	 * learned rows, load the skill and its cost; confirm checks learned state and MP, and cancel
	 * returns to the command menu.
	 */
	private void updateSkillMenu() {
		if (Game.isKeyPressed(16388)) {
			descScrollDelay = 0;
			descScroll = 0;
			skillCursor--;
			// Moving up scrolls the window once the cursor would reach its top row.
			if (skillScrollTop > 0 && skillCursor - skillScrollTop < 1) {
				skillScrollTop--;
			}
			if (skillCursor < 0) {
				skillCursor = (byte) (skillSlotCount - 1);
				skillScrollTop = (byte) (skillSlotCount - 3);
				if (skillScrollTop < 0) {
					skillScrollTop = 0;
				}
			}
			if (skillCursor < learnedSkillCount) {
				selectSkill();
			}
		} else if (Game.isKeyPressed(33024)) {
			descScrollDelay = 0;
			descScroll = 0;
			skillCursor++;
			if (skillScrollTop + 3 < skillSlotCount && skillCursor - skillScrollTop >= 2) {
				skillScrollTop++;
			}
			if (skillCursor > skillSlotCount - 1) {
				skillCursor = 0;
				skillScrollTop = 0;
			}
			if (skillCursor < learnedSkillCount) {
				selectSkill();
			}
		} else {
			if (Game.isKeyPressed(196640)) {
				if (skillCursor < learnedSkillCount) {
					descScrollDelay = 0;
					descScroll = 0;
					if (GameData.heroStats[party[heroCursor]][3] < skillCost) {
						HudRenderer.showMessage("\u5185\u529b\u4e0d\u8db3", 16711680);
						return;
					}
					confirmSkill();
					return;
				}
				HudRenderer.showMessage("\u6280\u80fd\u5c1a\u672a\u4e60\u5f97", 16711680);
				return;
			}
			if (Game.isKeyPressed(262144)) {
				descScrollDelay = 0;
				descScroll = 0;
				heroCursor = actingHero;
				enemyCursor = actingEnemy;
				resetMenu(false);
				setState(1);
			}
		}
	}

	/**
	 * The skill's column 0 becomes actionType; revive needs a downed hero and starts targeting on
	 * one, other skills go to hero targeting (-1, -2) or enemy targeting (1, 2).
	 */
	private void confirmSkill() {
		actionType = GameData.skillTable[skillId][0];
		if (skillId == -100) {
			if (findFallenHero(0, 1) == -1) {
				HudRenderer.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
				return;
			}
			actingHero = heroCursor;
			heroCursor = findFallenHero(heroCursor, -1);
			setState(0);
			return;
		}
		actingHero = heroCursor;
		actingEnemy = enemyCursor;
		switch (actionType) {
		case -2:
			heroCursor = 100;
			setState(0);
			break;
		case -1:
			heroCursor = actingHero;
			setState(0);
			return;
		case 1:
			enemyCursor = actingEnemy;
			setState(2);
			return;
		case 2:
			enemyCursor = 100;
			setState(2);
			return;
		default:
			break;
		}
	}

	/**
	 * Called when an item is chosen in the item screen; a revive item needs a downed hero, any
	 * other item targets the acting hero first.
	 */
	public final void useItem(int item) {
		actionType = -1;
		itemIndex = item;
		itemEffect = MenuScreen.itemRows[itemIndex][4];
		// 蘇生アイテム
		if (itemEffect == 12) {
			if (findFallenHero(0, 1) == -1) {
				HudRenderer.showMessage("\u65e0\u590d\u6d3b\u5bf9\u8c61", 16711680);
				return;
			}
			actingHero = heroCursor;
			heroCursor = findFallenHero(heroCursor, -1);
			setState(0);
			return;
		}
		actingHero = heroCursor;
		actingEnemy = enemyCursor;
		switch (actionType) {
		case -1:
			heroCursor = actingHero;
			setState(0);
			break;
		default:
			break;
		}
	}

	// ダメージ計算
	private int resolveHit(int hero, int enemy, boolean applyStatus) {
		int damage = 0;
		popupCritical[popupIndex] = false;
		switch (actionType) {
		case -2:
		case -1:
			if (MENU_COMMANDS[menuCursor] == 1) {
				if (GameData.skillTable[skillId][2] > 0) {
					damage = -1 - (GameData.getSkillPower(skillId) + 11 * (GameData.getLevel(party[hero]) - 1));
				} else {
					damage = -1;
				}
				if (applyStatus) {
					applyStatusEffect(true, GameData.skillLevels[skillId][0], hero, enemy, false);
				}
				restoreHeroStat(hero, -damage, 2);
				break;
			}
			if (MENU_COMMANDS[menuCursor] == 2) {
				if (MenuScreen.itemRows[itemIndex][4] != 10 && MenuScreen.itemRows[itemIndex][4] != 12) {
					if (MenuScreen.itemRows[itemIndex][4] == 11) {
						// Item heals are a percentage of the maximum: with max MP 200 and item
						// value 30, damage = -60.
						damage = -(GameData.heroMaxStats[party[heroCursor]][3] * MenuScreen.itemRows[itemIndex][5] / 100);
					}
					break;
				}
				// Item effects 10 and 12 show a share of max HP: 500 max with value 20 gives -100.
				damage = -(GameData.heroMaxStats[party[heroCursor]][2] * MenuScreen.itemRows[itemIndex][5] / 100);
			}
			break;
		case 0:
			// Enemy stat 4 is a percent dodge chance; a dodge deals 0, which spawnHit shows as a
			// miss.
			if (RandomUtil.randomInRange(0, 100) < enemyStats[enemy][4]) {
				damage = 0;
			} else {
				damage = heroAttackDamage(hero, enemy) / GameData.attackDivisors[party[hero]];
			}
			damageEnemy(enemy, damage);
			break;
		case 1:
		case 2:
			// Skill damage is power plus 11 per level above 1, and a slow buff adds 20 percent:
			// 100 becomes 120.
			if (GameData.skillTable[skillId][2] > 0) {
				damage = GameData.getSkillPower(skillId) + 11 * (GameData.getLevel(party[hero]) - 1);
			} else {
				damage = -1;
			}
			if (enemySlowed) {
				damage += damage * 20 / 100;
			}
			if (applyStatus) {
				applyStatusEffect(true, GameData.skillLevels[skillId][0], hero, enemy, false);
			}
			damageEnemy(enemy, damage);
			break;
		case 10: {
			// Hero stat 4 is the dodge percent, 10 more with the empower buff; enemy damage is
			// divided by the enemy's stat 10.
			int evade = GameData.heroStats[party[hero]][4];
			if (heroEmpowered) {
				evade += 10;
			}
			if (RandomUtil.randomInRange(0, 100) < evade) {
				damage = 0;
			} else {
				damage = enemyAttackDamage(hero, enemy) / enemyStats[enemy][10];
				// Counter upgrades 2 and 3 cut the damage by 5 or 7 percent; 4 and 5 return 30
				// percent of it: 50 damage returns 15.
				if (counterActive) {
					counterDamage = 0;
					if (MenuScreen.upgradeLevels[1] == 2) {
						damage -= damage * 5 / 100;
					} else if (MenuScreen.upgradeLevels[1] == 3) {
						damage -= damage * 7 / 100;
					} else if (MenuScreen.upgradeLevels[1] == 4) {
						counterDamage = damage * 30 / 100;
					} else if (MenuScreen.upgradeLevels[1] == 5) {
						counterDamage = damage * 30 / 100;
					}
				}
				if (applyStatus) {
					applyStatusEffect(false, enemyLevels[enemy] / 10, hero, enemy, false);
				}
			}
			damageHero(hero, damage);
			break;
		}
		case 11:
		case 12:
			// A boss skill deals column 2 as it is, plus 30 percent with the guard buff and plus
			// 20 percent with haste: 200 with guard becomes 260.
			damage = bossSkills[bossIds[enemyCursor]][enemySkillIndex][2];
			if (heroGuarded) {
				damage += damage * 30 / 100;
			}
			if (heroHastened) {
				damage += damage * 20 / 100;
			}
			if (counterActive) {
				counterDamage = 0;
				if (MenuScreen.upgradeLevels[1] == 2) {
					damage -= damage * 5 / 100;
				} else if (MenuScreen.upgradeLevels[1] == 3) {
					damage -= damage * 7 / 100;
				} else if (MenuScreen.upgradeLevels[1] == 5) {
					counterDamage = damage * 20 / 100;
				}
			}
			if (applyStatus) {
				applyStatusEffect(false, enemyLevels[enemy] / 10, hero, enemy, true);
			}
			damageHero(hero, damage);
			break;
		default:
			break;
		}
		return damage;
	}

	/**
	 * With attack above defence, a product of level and spread larger than the gap gives gap plus
	 * or minus five times spread, else gap plus level times spread: gap 20, level 5, spread 2
	 * gives 30. With attack at or below defence it is 4.
	 */
	private int heroAttackDamage(int hero, int enemy) {
		int attack = GameData.heroStats[party[hero]][0];
		int defense = enemyStats[enemy][1];
		if (heroStrengthened) {
			attack += attack * 20 / 100;
		}
		if (heroEmpowered) {
			attack += attack;
		}
		if (enemyStatus[enemy][4] > 0) {
			defense = (100 - enemyStatus[enemy][5]) * defense / 100;
		}
		if (heroStatus[hero][6] > 0) {
			attack = (100 - heroStatus[hero][7]) * attack / 100;
		}
		int spread = 0;
		if (GameData.getLevel(party[hero]) <= 10) {
			spread = RandomUtil.randomInRangeOrdered(1, 3);
		}
		if (GameData.getLevel(party[hero]) > 10 && GameData.getLevel(party[hero]) <= 40) {
			spread = RandomUtil.randomInRangeOrdered(1, 4);
		}
		if (GameData.getLevel(party[hero]) > 40) {
			spread = RandomUtil.randomInRangeOrdered(1, 5);
		}
		int damage;
		if (attack - defense > 0) {
			if (GameData.getLevel(party[hero]) * spread - (attack - defense) > 0) {
				if (RandomUtil.randomInRangeOrdered(1, 2) == 1) {
					damage = Math.abs(attack - defense + 5 * spread);
				} else {
					damage = Math.abs(attack - defense - 5 * spread);
				}
			} else {
				damage = Math.abs(attack - defense + GameData.getLevel(party[hero]) * spread);
			}
		} else {
			damage = 4;
		}
		// 会心率
		int critRate = GameData.heroStats[party[hero]][6];
		if (heroHastened) {
			critRate -= 20;
		}
		if (heroEmpowered) {
			critRate += 10;
		}
		if (critRate < 0) {
			critRate = 0;
		}
		if (critRate > 100) {
			critRate = 100;
		}
		if (RandomUtil.randomInRange(0, 100) < critRate) {
			damage *= critMultiplier;
			popupCritical[popupIndex] = true;
		}
		return damage;
	}

	/**
	 * Guard doubles defence, strengthen and haste each take a quarter off it, empower triples it,
	 * and slow takes 20 percent off the enemy's attack; status percentages then lower defence or
	 * attack. The result is at least 4, and a crit on enemy stat 6 multiplies by 1.3: 20 becomes
	 * 26.
	 */
	private int enemyAttackDamage(int hero, int enemy) {
		int attack = enemyStats[enemy][0];
		int defense = GameData.heroStats[party[hero]][1];
		if (heroGuarded) {
			defense += defense;
		}
		if (heroStrengthened) {
			defense -= 25 * defense / 100;
		}
		if (heroHastened) {
			defense -= 25 * defense / 100;
		}
		if (enemySlowed) {
			attack -= 20 * attack / 100;
		}
		if (heroEmpowered) {
			defense += 2 * defense;
		}
		if (heroStatus[hero][4] > 0) {
			defense = (100 - heroStatus[hero][5]) * defense / 100;
		}
		if (enemyStatus[enemy][6] > 0) {
			attack = (100 - enemyStatus[enemy][7]) * attack / 100;
		}
		int damage = attack - defense;
		if (damage < 4) {
			damage = 4;
		}
		if (RandomUtil.randomInRange(0, 100) < enemyStats[enemy][6]) {
			damage = damage * 13 / 10;
			popupCritical[popupIndex] = true;
		}
		return damage;
	}

	private boolean allEnemiesDead() {
		for (int k = 0; k < enemyCount; k++) {
			if (enemyStats[k][2] > 0) {
				return false;
			}
		}
		return true;
	}

	private boolean allHeroesDead() {
		for (int i = 0; i < heroCount; i++) {
			if (GameData.heroStats[party[i]][2] > 0) {
				return false;
			}
		}
		return true;
	}

	// 生きている敵までカーソルを進める
	private void moveEnemyCursor(int target, int step) {
		while (enemyStats[target][2] <= 0) {
			if ((target += step) < 0) {
				target = (byte) (enemyCount - 1);
				continue;
			}
			if (target > enemyCount - 1) {
				target = 0;
			}
		}
		this.enemyCursor = target;
	}

	// 生きている味方までカーソルを進める
	private void moveHeroCursor(int target, int step) {
		while (GameData.heroStats[party[target]][2] <= 0) {
			if ((target += step) < 0) {
				target = (byte) (heroCount - 1);
				continue;
			}
			if (target > heroCount - 1) {
				target = 0;
			}
		}
		this.heroCursor = target;
	}

	// 倒れている味方を探す、いなければ -1
	private int findFallenHero(int hero, int step) {
		int start = hero;
		do {
			if (GameData.heroStats[party[hero]][2] <= 0) {
				return hero;
			}
			if ((hero += step) < 0) {
				hero = (byte) (heroCount - 1);
			} else if (hero > heroCount - 1) {
				hero = 0;
			}
		} while (start != hero);
		return -1;
	}

	// 行動ゲージが満タンになった味方を探す
	private boolean checkHeroTurn() {
		for (byte hero = 0; hero < heroCount; hero++) {
			if (GameData.heroStats[party[hero]][2] > 0) {
				if (heroStatus[hero][10] > 0) {
					heroGauges[hero] += 0;
				} else if (heroStatus[hero][2] > 0) {
					heroGauges[hero] += heroSpeeds[hero] - heroStatus[hero][3];
				} else if (heroStatus[hero][8] > 0) {
					heroGauges[hero] += heroSpeeds[hero] + heroStatus[hero][9];
				} else if (heroHastened) {
					heroGauges[hero] += heroSpeeds[hero] + 5;
				} else if (heroEmpowered) {
					heroGauges[hero] += heroSpeeds[hero] + 5;
				} else {
					heroGauges[hero] += heroSpeeds[hero];
				}
				for (int status = 0; status < 6; status++) {
					if (heroStatus[hero][status << 1] > 0) {
						heroStatus[hero][status << 1]--;
					}
				}
				// Poison hits once the gauge is full: 15 poison on 40 HP leaves 25, and a hero
				// killed by it loses the turn and its rewards.
				if (heroGauges[hero] >= 1000) {
					// 毒
					if (heroStatus[hero][0] > 0) {
						spawnDamagePopup(units[hero], true, heroStatus[hero][1]);
						GameData.heroStats[party[hero]][2] -= heroStatus[hero][1];
						if (GameData.heroStats[party[hero]][2] <= 0) {
							GameData.heroStats[party[hero]][2] = 0;
							units[hero].resetAnim((byte) 6);
							rewards[hero] = 0;
							levelUpCounts[hero] = 0;
							heroStatus[hero][0] = 0;
							heroStatus[hero][1] = 0;
							if (allHeroesDead()) {
								setState(12);
								return false;
							}
							setState(-1);
							return false;
						}
					}
					heroCursor = hero;
					// Buff turns count only when hero id 2 acts, and the buff ends on the fourth
					// such turn.
					if (buffActive) {
						if (party[hero] == 2) {
							buffTurns++;
						}
						if (buffTurns > 3) {
							buffActive = false;
							buffTurns = 0;
							heroGuarded = false;
							heroStrengthened = false;
							heroHastened = false;
							enemySlowed = false;
							heroEmpowered = false;
						}
					}
					arrangePortraits();
					actingHero = heroCursor;
					moveEnemyCursor(0, 1);
					critBonus = false;
					// Equipment slot 1 holding 0 gives the crit bonus this turn; holding 3 with
					// upgrade 3 at level 4 or higher starts the heal particles.
					if (MenuScreen.equipSlots[party[hero]][1] == 0) {
						critBonus = true;
					} else if (MenuScreen.equipSlots[party[hero]][1] == 3 && MenuScreen.upgradeLevels[3] >= 4) {
						startHealParticles(heroCursor);
					}
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * The focused hero gets the large portrait first; the others get small portraits with fixed
	 * offsets, some flipped, in a layout chosen by party size and focus.
	 */
	public final Image[] arrangePortraits() {
		for (int i = 0; i < heroCount; i++) {
			portraitTransforms[i] = 0;
		}
		switch (heroCount) {
		case 1:
			portraitOrder[0] = portraits[heroCursor];
			portraitOffsets[0] = 25;
			break;
		case 2:
			if (heroCursor == 0) {
				portraitOrder[0] = portraits[heroCursor];
				portraitOrder[1] = smallPortraits[1];
				portraitOffsets[0] = 10;
				portraitOffsets[1] = 50;
				portraitTransforms[1] = DirectGraphics.FLIP_HORIZONTAL;
				break;
			}
			if (heroCursor == 1) {
				portraitOrder[0] = portraits[heroCursor];
				portraitOrder[1] = smallPortraits[0];
				portraitOffsets[0] = 10;
				portraitOffsets[1] = 45;
			}
			break;
		case 3:
			if (heroCursor == 0) {
				portraitOrder[0] = portraits[heroCursor];
				portraitOrder[1] = smallPortraits[2];
				portraitOrder[2] = smallPortraits[1];
				portraitOffsets[0] = 20;
				portraitOffsets[1] = -5;
				portraitOffsets[2] = 60;
				portraitTransforms[2] = DirectGraphics.FLIP_HORIZONTAL;
				break;
			}
			if (heroCursor == 1) {
				portraitOrder[0] = portraits[heroCursor];
				portraitOrder[1] = smallPortraits[2];
				portraitOrder[2] = smallPortraits[0];
				portraitOffsets[0] = 20;
				portraitOffsets[1] = -5;
				portraitOffsets[2] = 55;
				break;
			}
			if (heroCursor == 2) {
				portraitOrder[0] = portraits[heroCursor];
				portraitOrder[1] = smallPortraits[0];
				portraitOrder[2] = smallPortraits[1];
				portraitOffsets[0] = 35;
				portraitOffsets[1] = -15;
				portraitOffsets[2] = 65;
				portraitTransforms[2] = DirectGraphics.FLIP_HORIZONTAL;
			}
			break;
		default:
			break;
		}
		return portraitOrder;
	}

	// 行動ゲージが満タンになった敵を探す
	private boolean checkEnemyTurn() {
		for (byte enemy = 0; enemy < enemyCount; enemy++) {
			if (enemyStats[enemy][2] > 0) {
				if (enemyStatus[enemy][10] > 0) {
					enemyGauges[enemy] += 0;
				} else if (enemyStatus[enemy][2] > 0) {
					enemyGauges[enemy] += enemySpeeds[enemy] - enemyStatus[enemy][3];
				} else if (enemyStatus[enemy][8] > 0) {
					enemyGauges[enemy] += enemySpeeds[enemy] + enemyStatus[enemy][9];
				} else if (enemySlowed) {
					enemyGauges[enemy] += enemySpeeds[enemy] - 5;
				} else {
					enemyGauges[enemy] += enemySpeeds[enemy];
				}
				// 毒
				if (enemyStatus[enemy][0] > 0 && enemyStatus[enemy][0] % 10 == 1) {
					spawnDamagePopup(units[enemy + heroCount], false, enemyStatus[enemy][1]);
					enemyStats[enemy][2] -= enemyStatus[enemy][1];
					if (enemyStats[enemy][2] <= 0) {
						enemyStats[enemy][2] = 0;
						units[heroCount + enemy].setActive(false);
						spawnHit(-1, enemy, true, true, true, false);
						enemyStatus[enemy][0] = 0;
						enemyStatus[enemy][1] = 0;
						if (allEnemiesDead()) {
							setState(11);
							return false;
						}
						continue;
					}
				}
				for (int status = 0; status < 6; status++) {
					if (enemyStatus[enemy][status << 1] > 0) {
						enemyStatus[enemy][status << 1]--;
					}
				}
				if (enemyGauges[enemy] >= 1000) {
					enemyCursor = enemy;
					actingEnemy = enemyCursor;
					moveHeroCursor(RandomUtil.randomInRange(0, heroCount - 1), 1);
					actingHero = heroCursor;
					counterActive = false;
					// Counter protection depends on the equipment of the targeted hero.
					if (MenuScreen.equipSlots[party[heroCursor]][1] == 1) {
						counterActive = true;
					}
					arrangePortraits();
					return true;
				}
			}
		}
		return false;
	}

	/**
	 * Puts the text id for the highlighted command into titleTextId.
	 */
	private void updateMenuTitle() {
		switch (MENU_COMMANDS[menuCursor]) {
		case 0:
			titleTextId = 23;
			return;
		case 1:
			titleTextId = 91;
			return;
		case 2:
			titleTextId = 79;
			return;
		case 3:
			titleTextId = 92;
			return;
		case 4:
			titleTextId = 97;
			break;
		case 5:
			titleTextId = 96;
			return;
		default:
			break;
		}
	}

	/**
	 * fresh puts the cursor on position 1 (attack) for a new turn; otherwise the position saved at
	 * the last confirm comes back.
	 */
	private void resetMenu(boolean fresh) {
		if (fresh) {
			menuCursor = 1;
			lastMenuCursor = 1;
			updateMenuTitle();
			return;
		}
		menuCursor = lastMenuCursor;
		updateMenuTitle();
	}

	/**
	 * Four directions move around a cross of icons; position 0 (pay gold) is reached from position
	 * 3 and left back to it only while flag 1 is set.
	 */
	private void updateCommandMenu() {
		if (Game.isKeyPressed(4112)) {
			if (menuCursor == 1) {
				menuCursor = 2;
			} else if (menuCursor == 3) {
				menuCursor = 2;
			} else if (menuCursor == 4) {
				menuCursor = 1;
			} else if (menuCursor == 5) {
				menuCursor = 2;
			}
			updateMenuTitle();
		} else if (Game.isKeyPressed(8256)) {
			if (menuCursor == 1) {
				menuCursor = 4;
			} else if (menuCursor == 3) {
				menuCursor = 4;
			} else if (menuCursor == 2) {
				menuCursor = 1;
			} else if (menuCursor == 5) {
				menuCursor = 4;
			}
			updateMenuTitle();
		}
		if (Game.isKeyPressed(16388)) {
			if (!Game.hasFlag(1)) {
				if (menuCursor == 1) {
					menuCursor = 3;
				} else if (menuCursor == 2) {
					menuCursor = 3;
				} else if (menuCursor == 4) {
					menuCursor = 3;
				} else if (menuCursor == 5) {
					menuCursor = 1;
				}
			} else if (menuCursor == 1) {
				menuCursor = 3;
			} else if (menuCursor == 2) {
				menuCursor = 3;
			} else if (menuCursor == 4) {
				menuCursor = 3;
			} else if (menuCursor == 5) {
				menuCursor = 1;
			} else if (menuCursor == 3) {
				menuCursor = 0;
			}
			updateMenuTitle();
			return;
		}
		if (Game.isKeyPressed(33024)) {
			if (!Game.hasFlag(1)) {
				if (menuCursor == 1) {
					menuCursor = 5;
				} else if (menuCursor == 2) {
					menuCursor = 5;
				} else if (menuCursor == 3) {
					menuCursor = 1;
				} else if (menuCursor == 4) {
					menuCursor = 5;
				}
			} else if (menuCursor == 1) {
				menuCursor = 5;
			} else if (menuCursor == 2) {
				menuCursor = 5;
			} else if (menuCursor == 3) {
				menuCursor = 1;
			} else if (menuCursor == 4) {
				menuCursor = 5;
			} else if (menuCursor == 0) {
				menuCursor = 3;
			}
			updateMenuTitle();
			return;
		}
		// Saves the actors and the cursor position so any cancel can restore them.
		if (Game.isKeyPressed(196640)) {
			actingHero = heroCursor;
			actingEnemy = enemyCursor;
			lastMenuCursor = menuCursor;
			switch (MENU_COMMANDS[menuCursor]) {
			case 0:
				actionType = 0;
				setState(2);
				return;
			case 1:
				actionType = -100;
				setState(3);
				return;
			case 2:
				actionType = -100;
				MenuScreen.enter(2);
				setState(5);
				return;
			case 3:
				actionType = -100;
				MenuScreen.enter(4);
				setState(6);
				return;
			case 4:
				actionType = -100;
				setState(10);
				break;
			case 5:
				actionType = -100;
				// Paying 5000 gold wins the battle at once; with less, a message is shown and the
				// turn stays open.
				if (GameData.getGold() >= 5000) {
					GameData.addGold(-5000);
					defeatAll();
					return;
				}
				HudRenderer.showMessage("\u91d1\u5e01\u4e0d\u8db3", 16711680);
				return;
			default:
				break;
			}
		}
	}

	/**
	 * Entry actions per state: clearing selections, loading the skill list, resetting hitCount
	 * before approach and action, computing rewards once on victory, and showing the defeat
	 * message.
	 */
	private void setState(int state) {
		this.state = state;
		switch (this.state) {
		case -1:
			skillId = -1;
			itemEffect = -1;
			enemySkillIndex = -1;
			titleTextId = 95;
			return;
		case 0: {
			if (heroCursor > heroCount) {
				return;
			}
			new StringBuffer().append(GameData.heroNames[party[heroCursor]]).append("[\u7b49\u7ea7: ")
					.append(GameData.getLevel(party[heroCursor])).append("]").toString();
			return;
		}
		case 1:
			skillId = -1;
			itemEffect = -1;
			enemySkillIndex = -1;
			return;
		case 2: {
			if (enemyCursor > enemyCount) {
				return;
			}
			new StringBuffer().append(enemyNames[enemyCursor]).append("[\u7b49\u7ea7:").append(enemyLevels[enemyCursor])
					.append("][\u751f\u547d:").append(enemyStats[enemyCursor][2]).append("]").toString();
			break;
		}
		case 3:
			skillScrollTop = 0;
			skillCursor = 0;
			learnedSkillCount = countLearnedSkills(party[heroCursor]);
			selectSkill();
			titleTextId = 91;
			return;
		case 5:
			titleTextId = 80;
			pendingHeroReset = -1;
			return;
		case 6:
			titleTextId = 92;
			return;
		case 7:
			hitCount = 0;
			titleTextId = 94;
			return;
		case 8:
			hitCount = 0;
			titleTextId = 94;
			return;
		case 11:
			computeRewards();
			battleWon = true;
			pendingLevelUps = -1;
			learnedSkill = -1;
			skillId = -1;
			itemEffect = -1;
			enemySkillIndex = -1;
			titleTextId = 89;
			return;
		case 12:
			defeatHandled = false;
			skillId = -1;
			itemEffect = -1;
			enemySkillIndex = -1;
			titleTextId = 90;
			HudRenderer.showMessage("\u5168\u519b\u9635\u4ea1", 3085102);
			return;
		default:
			break;
		}
	}

	/**
	 * Order matters: loadParty sets heroCount, which the loot check, enemy count, rewards arrays,
	 * images and units all use. A single hero meets one or two enemies, a larger party one to
	 * three.
	 */
	private void initBattle() {
		centerX = 120 + Camera.getCameraX();
		centerY = 160 + Camera.getCameraY();
		for (int i = 0; i < 3; i++) {
			for (int k = 0; k < 12; k++) {
				enemyStatus[i][k] = 0;
				heroStatus[i][k] = 0;
			}
		}
		loadParty();
		lootBonus = false;
		for (int i = 0; i < heroCount; i++) {
			if (MenuScreen.equipSlots[party[i]][1] == 2) {
				lootBonus = true;
			}
		}
		if (Game.bossBattle) {
			enemyCount = bossEnemyCount;
		} else {
			computeDropChance();
			enemyCount = (byte) RandomUtil.randomInRange(1, heroCount < 2 ? 2 : 3);
			monsterGroupA = (byte) RandomUtil.randomInRange(0, GameData.monsterGroupCount - 1);
			monsterGroupB = (byte) RandomUtil.randomInRange(0, GameData.monsterGroupCount - 1);
		}
		if (Game.bossBattle) {
			rewards = new int[heroCount + 2];
		} else {
			dropRoll = RandomUtil.randomInRange(0, 100);
			// The bonus slot is reserved in boss battles or when dropRoll is 35 or less.
			if (dropRoll <= 35) {
				rewards = new int[heroCount + 2];
			} else {
				rewards = new int[heroCount + 1];
			}
		}
		bonusRewardEnd = (byte) rewards.length;
		levelUpCounts = new byte[heroCount];
		heroLevels = new byte[heroCount];
		loadImages();
		createUnits();
	}

	/**
	 * Shared extra images are loaded once and kept across battles; release frees all of them
	 * except slots 1 and 2.
	 */
	private void loadImages() {
		bottomImage = Assets.loadPackedImage("/f/2m");
		menuIcons = Assets.loadPackedImage("/f/ui");
		for (int i = 0; i < gaugeIcons.length; i++) {
			gaugeIcons[i] = Assets.loadPackedImage("/f/bh" + i);
		}
		for (int i = 0; i < Assets.extraImages.length; i++) {
			if (Assets.extraImages[i] == null) {
				Assets.extraImages[i] = Assets.loadPackedImage("/f/n" + i);
			}
		}
		groundImage = Assets.loadPackedImage("/f/r");
		heroIcons = Assets.loadPackedImage("/f/n");
		statusIcons[0] = Assets.loadEntity(122);
		for (int i = 1; i < statusIcons.length; i++) {
			statusIcons[i] = Entity.copyOf(statusIcons[0]);
		}
		for (int i = 0; i < heroCount; i++) {
			portraits[i] = Assets.loadPackedImage("/f/h" + party[i]);
			smallPortraits[i] = Assets.loadPackedImage("/f/ah" + party[i]);
		}
		arrangePortraits();
	}

	/**
	 * Drops the battle's entities and images and asks for garbage collection; start() must run
	 * again before the next paint.
	 */
	public final void release() {
		for (int i = 0; i < heroCount + enemyCount; i++) {
			units[i] = null;
		}
		for (byte slot = 0; slot < 10; slot++) {
			hitEffects[slot] = null;
		}
		menuSprite = null;
		effects = null;
		buffEffect = null;
		for (int i = 0; i < Assets.extraImages.length; i++) {
			if (i != 1 && i != 2) {
				Assets.extraImages[i] = null;
			}
		}
		for (int i = 0; i < gaugeIcons.length; i++) {
			gaugeIcons[i] = null;
		}
		for (int i = 0; i < heroCount; i++) {
			portraits[i] = null;
			smallPortraits[i] = null;
			portraitOrder[i] = null;
		}
		bottomImage = null;
		menuIcons = null;
		groundImage = null;
		heroIcons = null;
		System.gc();
	}

	/**
	 * Format: boss count, then per boss a skill count, then per skill a value count and that many
	 * shorts. On an IOException the table stays partly filled.
	 */
	public static void loadBossSkills(String name) {
		try {
			DataInputStream stream = new DataInputStream(name.getClass()
					.getResourceAsStream("/d/" + name + ".hy"));
			byte count = (byte) stream.readUnsignedByte();
			bossSkills = new short[count][][];
			for (int i = 0; i < count; i++) {
				int skillCount = stream.readUnsignedByte();
				bossSkills[i] = new short[skillCount][];
				for (int k = 0; k < skillCount; k++) {
					int valueCount = stream.readUnsignedByte();
					bossSkills[i][k] = new short[valueCount];
					for (int l = 0; l < valueCount; l++) {
						bossSkills[i][k][l] = stream.readShort();
					}
				}
			}
			stream.close();
			System.gc();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Gauges start at random values up to 500 so the first turns are staggered; heroes use entity
	 * 101 plus their id, and an enemy shares the sprite of an earlier enemy of the same type.
	 */
	private void createUnits() {
		menuSprite = Assets.loadEntity(100);
		menuSprite.setPosition(centerX, centerY, Game.hasFlag(1) ? (byte) 1 : (byte) 0);
		menuSprite.setActive(true);
		for (int i = 0; i < 10; i++) {
			for (int k = 0; k < popups[i].length; k++) {
				popups[i][k] = 0;
			}
			popupCritical[i] = false;
		}
		popupIndex = 0;
		for (byte slot = 0; slot < 10; slot++) {
			if (slot == 0) {
				hitEffects[slot] = Assets.loadEntity(104);
			} else {
				hitEffects[slot] = Entity.copyOf(hitEffects[0]);
			}
			hitEffects[slot].setActive(false);
		}
		units = new Entity[heroCount + enemyCount];
		drawOrder = new byte[heroCount + enemyCount];
		for (byte hero = 0; hero < heroCount; hero++) {
			heroGauges[hero] = RandomUtil.randomInRange(0, 500);
			heroSpeeds[hero] = GameData.heroMaxStats[party[hero]][5];
			units[hero] = Assets.loadEntity((byte) (100 + party[hero] + 1));
			units[hero].setPosition(formations[heroCount - 1][hero][0] + centerX, formations[heroCount - 1][hero][1] + centerY,
					GameData.heroStats[party[hero]][2] > 0 ? (byte) 0 : (byte) 6);
			units[hero].setActive(true);
			drawOrder[hero] = hero;
		}
		for (int i = heroCount; i < heroCount + enemyCount; i++) {
			enemyGauges[i - heroCount] = RandomUtil.randomInRange(0, 500);
			if (Game.bossBattle) {
				createBoss(i - heroCount);
			} else {
				createEnemy(i - heroCount);
			}
			// Starting HP is taken after createEnemy or createBoss has scaled it, so the HP bars
			// are relative to the scaled value.
			enemyMaxHp[i - heroCount] = enemyStats[i - heroCount][2];
			enemySpeeds[i - heroCount] = enemyStats[i - heroCount][5];
			enemyHeights[i - heroCount] = (byte) enemyStats[i - heroCount][8];
			if (!reuseEnemySprite(i)) {
				units[i] = Assets.loadEntity(enemyStats[i - heroCount][9]);
			}
			units[i].setPosition(centerX - formations[enemyCount - 1][i - heroCount][0],
					centerY + formations[enemyCount - 1][i - heroCount][1], (byte) enemyAnimBase[i - heroCount]);
			drawOrder[i] = (byte) i;
		}
		sortDrawOrder(-1);
	}

	/**
	 * Exp is doubled in normal battles and multiplied by 5 in event battles with flag 4, then
	 * raised by equipment; baseExp keeps that value before downed heroes lose theirs, so revive
	 * can give it back.
	 */
	private void computeRewards() {
		if (Game.bossBattle) {
			computeBossRewards();
		} else {
			computeMonsterRewards();
		}
		if (lootBonus) {
			applyGoldBonus();
		}
		for (int i = 0; i < heroCount; i++) {
			if (Game.eventBattle) {
				if (Game.hasFlag(4)) {
					rewards[i] = rewards[i] * 5;
				}
			} else {
				rewards[i] = rewards[i] << 1;
			}
			if (MenuScreen.equipSlots[party[i]][1] == 2) {
				applyExpBonus(i);
			}
			baseExp[i] = rewards[i];
			resetHero(i, false);
			if (GameData.heroStats[party[i]][2] <= 0) {
				rewards[i] = 0;
				levelUpCounts[i] = 0;
			}
		}
		rewardCount = (byte) rewards.length;
		rewardCursor = -1;
	}

	/**
	 * Per upgrade 2 level, the hero's exp rises by 10, 25, 40 or 60 percent (80 becomes 100 at
	 * level 3); at level 1 the gold entry rises by 30 percent instead, once per hero wearing the
	 * bonus equipment.
	 */
	private void applyExpBonus(int hero) {
		if (MenuScreen.upgradeLevels[2] == 1) {
			rewards[heroCount] += rewards[heroCount] * 30 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 2) {
			rewards[hero] += rewards[hero] * 10 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 3) {
			rewards[hero] += rewards[hero] * 25 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 4) {
			rewards[hero] += rewards[hero] * 40 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 5) {
			rewards[hero] += rewards[hero] * 60 / 100;
		}
	}

	/**
	 * Raises gold by 15 to 50 percent by upgrade 2 level: 100 gold at level 5 becomes 150.
	 */
	private void applyGoldBonus() {
		if (MenuScreen.upgradeLevels[2] == 1) {
			rewards[heroCount] += rewards[heroCount] * 15 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 2) {
			rewards[heroCount] += rewards[heroCount] * 20 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 3) {
			rewards[heroCount] += rewards[heroCount] * 25 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 4) {
			rewards[heroCount] += rewards[heroCount] * 30 / 100;
			return;
		}
		if (MenuScreen.upgradeLevels[2] == 5) {
			rewards[heroCount] += rewards[heroCount] * 50 / 100;
		}
	}

	// 同じ種類の敵がいればスプライトを複製する
	private boolean reuseEnemySprite(int unit) {
		for (int i = unit - 1; i >= heroCount; i--) {
			if (enemyTypes[unit - heroCount] == enemyTypes[i - heroCount]) {
				units[unit] = Entity.copyOf(units[i]);
				return true;
			}
		}
		return false;
	}

	/**
	 * Level is the area level plus -1, 0 or 1, at least 1; the type comes from one of the two
	 * groups and is clamped to the table, and only attack (0) and HP (2) are scaled to the level.
	 */
	private void createEnemy(int enemy) {
		enemyLevels[enemy] = (byte) (areaLevel + RandomUtil.randomInRange(-1, 1));
		if (enemyLevels[enemy] < 1) {
			enemyLevels[enemy] = 1;
		}
		enemyTypes[enemy] = GameData.areaMonsters[RandomUtil.randomInRange(0, 1) == 0 ? monsterGroupA : monsterGroupB];
		if (enemyTypes[enemy] > monsterTypeCount - 1) {
			enemyTypes[enemy] = (byte) (monsterTypeCount - 1);
		}
		enemyNames[enemy] = monsterNames[enemyTypes[enemy]];
		enemyStats[enemy] = new int[monsterStatCount];
		for (int i = 0; i < monsterStatCount; i++) {
			enemyStats[enemy][i] = monsterStats[enemyTypes[enemy]][i];
			if (i == 0) {
				scaleEnemyStat(enemy, i, areaLevel, enemyLevels[enemy]);
			}
			if (i == 2) {
				scaleEnemyStat(enemy, i, areaLevel, enemyLevels[enemy]);
			}
		}
		enemyAnimBase[enemy] = 0;
	}

	/**
	 * Exp per enemy: base = level * 6, and with gap = hero level - enemy level, a gap of 10 or
	 * more gives 1, else 1 + base * (100 - gap * 20 / 3) / 100. Enemy level 5 and hero level 8
	 * gives 1 + 30 * 80 / 100 = 25. Gold grows by four per enemy level.
	 */
	private void computeMonsterRewards() {
		for (int i = 0; i < enemyCount; i++) {
			int baseReward = enemyLevels[i] * 6;
			for (int k = 0; k < heroCount; k++) {
				int levelGap = GameData.getLevel(party[k]) - enemyLevels[i];
				if (levelGap >= 10) {
					this.rewards[k]++;
				} else {
					this.rewards[k] += 1 + baseReward * (100 - levelGap * 20 / 3) / 100;
				}
			}
			this.rewards[heroCount] += (enemyLevels[i] << 1) * 2;
			// The bonus slot exists only when dropRoll is 35 or less, the same test used when
			// sizing rewards.
			if (dropRoll <= 35) {
				this.rewards[heroCount + 1] = 1;
			}
			// アイテムドロップ
			if (RandomUtil.randomInRange(0, 100) <= dropChance) {
				short item = DROP_ITEMS[(enemyLevels[i] - 1) / 10 > 3 ? 4 : (enemyLevels[i] - 1) / 10][RandomUtil.randomInRange(0,
						dropItemCount - 1)];
				// An item already held 99 times is not dropped.
				if (GameData.getItemCount(item) >= 99) {
					continue;
				}
				GameData.addItem(item, 1, false);
				int[] oldRewards = this.rewards;
				int length = oldRewards.length;
				this.rewards = new int[this.rewards.length + 1];
				System.arraycopy(oldRewards, 0, this.rewards, 0, length);
				this.rewards[length] = item;
			}
		}
	}

	/**
	 * Copies the boss row, multiplies HP by 10 and takes the level from stat 11.
	 */
	private void createBoss(int enemy) {
		enemyTypes[enemy] = bossIds[enemy];
		enemyNames[enemy] = bossNames[bossIds[enemy]];
		enemyStats[enemy] = new int[bossStatCount];
		for (int i = 0; i < bossStatCount; i++) {
			enemyStats[enemy][i] = bossStats[bossIds[enemy]][i];
			if (i == 2) {
				enemyStats[enemy][i] *= 10;
			}
		}
		enemyAnimBase[enemy] = 0;
		enemyLevels[enemy] = (byte) enemyStats[enemy][11];
	}

	/**
	 * Every hero gets stat 17 as exp, gold is stat 18, the bonus stat 20 and the drop chance stat
	 * 19; up to three items from stats 21..23 are appended, with negative ids skipped, and an item
	 * held 99 times stops the rest of the list.
	 */
	private void computeBossRewards() {
		for (int i = 0; i < heroCount; i++) {
			this.rewards[i] = enemyStats[0][17];
		}
		this.rewards[heroCount] = enemyStats[0][18];
		this.rewards[heroCount + 1] = enemyStats[0][20];
		dropChance = (byte) enemyStats[0][19];
		if (RandomUtil.randomInRange(0, 100) <= dropChance) {
			if (enemyStats[0][21] >= 0) {
				if (GameData.getItemCount(enemyStats[0][21]) >= 99) {
					return;
				}
				int[] oldRewards = this.rewards;
				int length = oldRewards.length;
				this.rewards = new int[this.rewards.length + 1];
				System.arraycopy(oldRewards, 0, this.rewards, 0, length);
				this.rewards[length] = enemyStats[0][21];
			}
			if (enemyStats[0][22] >= 0) {
				if (GameData.getItemCount(enemyStats[0][22]) >= 99) {
					return;
				}
				int[] oldRewards = this.rewards;
				int length = oldRewards.length;
				this.rewards = new int[this.rewards.length + 1];
				System.arraycopy(oldRewards, 0, this.rewards, 0, length);
				this.rewards[length] = enemyStats[0][22];
			}
			if (enemyStats[0][23] >= 0) {
				if (GameData.getItemCount(enemyStats[0][23]) >= 99) {
					return;
				}
				int[] oldRewards = this.rewards;
				int length = oldRewards.length;
				this.rewards = new int[this.rewards.length + 1];
				System.arraycopy(oldRewards, 0, this.rewards, 0, length);
				this.rewards[length] = enemyStats[0][23];
			}
		}
	}

	/**
	 * Base 15 percent; with the loot bonus, upgrade 2 levels 2 to 5 raise it to 25, 27, 30 or 33.
	 */
	private void computeDropChance() {
		dropChance = 15;
		if (lootBonus) {
			if (MenuScreen.upgradeLevels[2] == 1) {
				return;
			}
			if (MenuScreen.upgradeLevels[2] == 2) {
				dropChance += 10;
				return;
			}
			if (MenuScreen.upgradeLevels[2] == 3) {
				dropChance += 12;
				return;
			}
			if (MenuScreen.upgradeLevels[2] == 4) {
				dropChance += 15;
				return;
			}
			if (MenuScreen.upgradeLevels[2] == 5) {
				dropChance += 18;
			}
		}
	}

	// 地域レベルとの差で能力値を1割増減
	private void scaleEnemyStat(int enemy, int stat, int baseLevel, int level) {
		if (level < baseLevel) {
			enemyStats[enemy][stat] = enemyStats[enemy][stat] - enemyStats[enemy][stat] / 10;
			return;
		}
		if (level > baseLevel) {
			enemyStats[enemy][stat] = enemyStats[enemy][stat] + enemyStats[enemy][stat] / 10;
		}
	}

	/**
	 * Format: type count, then per type a name length and that many shorts, then a stat count and
	 * the stat shorts for every type. On an IOException the tables stay partly filled.
	 */
	public static void loadMonsters(String name) {
		try {
			DataInputStream stream = new DataInputStream(name.getClass()
					.getResourceAsStream("/d/" + name + ".hy"));
			monsterTypeCount = stream.readUnsignedByte();
			monsterNames = new short[monsterTypeCount][];
			for (int i = 0; i < monsterTypeCount; i++) {
				short length = stream.readShort();
				monsterNames[i] = new short[length];
				for (int k = 0; k < length; k++) {
					monsterNames[i][k] = stream.readShort();
				}
			}
			monsterStatCount = stream.readByte();
			monsterStats = new short[monsterTypeCount][monsterStatCount];
			for (int i = 0; i < monsterTypeCount; i++) {
				for (int k = 0; k < monsterStatCount; k++) {
					monsterStats[i][k] = stream.readShort();
				}
			}
			stream.close();
			System.gc();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * Same layout as loadMonsters, filling the boss names and stat rows.
	 */
	public static void loadBosses(String name) {
		try {
			DataInputStream stream = new DataInputStream(name.getClass()
					.getResourceAsStream("/d/" + name + ".hy"));
			bossCount = stream.readUnsignedByte();
			bossNames = new short[bossCount][];
			for (int i = 0; i < bossCount; i++) {
				short length = stream.readShort();
				bossNames[i] = new short[length];
				for (int k = 0; k < length; k++) {
					bossNames[i][k] = stream.readShort();
				}
			}
			bossStatCount = stream.readByte();
			bossStats = new short[bossCount][bossStatCount];
			for (int i = 0; i < bossCount; i++) {
				for (int k = 0; k < bossStatCount; k++) {
					bossStats[i][k] = stream.readShort();
				}
			}
			stream.close();
			System.gc();
		} catch (IOException e) {
			return;
		}
	}

	/**
	 * On start, a skill whose entity id (column 3) is 105 or more gets column 11 effects, widened
	 * to the target count for area skills; column 12 chooses flash (0), shake (1) or both (2).
	 * Effects that fit the targets are placed on them now, larger sets spawn in stages, and the MP
	 * cost is paid. On end the effects are dropped and every unit goes back into formation.
	 */
	private void setupSkillEffect(boolean start) {
		if (start) {
			if (GameData.skillTable[skillId][3] >= 105) {
				effectCount = GameData.skillTable[skillId][11];
				switch (actionType) {
				case -2:
					if (effectCount <= heroCount) {
						effectCount = heroCount;
					}
					break;
				case 2:
					if (effectCount <= enemyCount) {
						effectCount = enemyCount;
					}
					break;
				default:
					break;
				}
				effects = new Entity[effectCount];
				for (int i = 0; i < effectCount; i++) {
					if (i == 0) {
						effects[i] = Assets.loadEntity(GameData.skillTable[skillId][3]);
					} else {
						effects[i] = Entity.copyOf(effects[0]);
					}
				}
				if (GameData.skillTable[skillId][12] == 0 || GameData.skillTable[skillId][12] == 2) {
					flashScreen = true;
				}
				if (GameData.skillTable[skillId][12] == 1 || GameData.skillTable[skillId][12] == 2) {
					startShake(5);
				}
				if (effectCount <= heroCount || effectCount <= enemyCount) {
					switch (actionType) {
					case -2:
						for (int i = 0; i < effectCount; i++) {
							effects[i].setPosition(centerX + formations[heroCount - 1][i][0], centerY + formations[heroCount - 1][i][1],
									(byte) GameData.skillTable[skillId][4]);
							if (GameData.heroStats[party[i]][2] > 0) {
								effects[i].setActive(true);
							} else {
								effects[i].setActive(false);
								System.out.println("i=" + i);
								// A downed third hero sets lastEffectOffset to 2, so updateSkill
								// waits on the effect before that hero's.
								if (i == 2) {
									lastEffectOffset = i;
								}
							}
						}
						break;
					case -1:
						effects[0].setPosition(units[heroCursor].posX, units[heroCursor].posY, (byte) GameData.skillTable[skillId][4]);
						effects[0].setActive(true);
						break;
					case 1:
						effects[0].setPosition(units[heroCount + enemyCursor].posX, units[heroCount + enemyCursor].posY,
								(byte) GameData.skillTable[skillId][4]);
						effects[0].setActive(true);
						break;
					case 2:
						for (int i = 0; i < effectCount; i++) {
							effects[i].setPosition(centerX - formations[enemyCount - 1][i][0], centerY + formations[enemyCount - 1][i][1],
									(byte) GameData.skillTable[skillId][4]);
							effects[i].setActive(true);
						}
						break;
					default:
						break;
					}
				}
			}
			// Column 5 places the caster: -1 hides every hero, 0 plays frame column 6 in place, 1
			// moves onto the target enemy, and 2 moves to the front enemy slot and is drawn last;
			// any value but 0 hides the other heroes.
			if (GameData.skillTable[skillId][5] != 0) {
				for (byte hero = 0; hero < heroCount; hero++) {
					units[hero].setActive(false);
				}
			}
			switch (GameData.skillTable[skillId][5]) {
			case -1:
				sortDrawOrder(-1);
				break;
			case 0:
				units[actingHero].resetAnim((byte) GameData.skillTable[skillId][6]);
				units[actingHero].setActive(true);
				sortDrawOrder(-1);
				break;
			case 1:
				units[actingHero].setPosition(units[heroCount + enemyCursor].posX, units[heroCount + enemyCursor].posY + 1,
						(byte) GameData.skillTable[skillId][6]);
				units[actingHero].setActive(true);
				sortDrawOrder(-1);
				break;
			case 2:
				units[actingHero].setPosition(centerX - formations[2][0][0], centerY + formations[2][0][1] + 1,
						(byte) GameData.skillTable[skillId][6]);
				units[actingHero].setActive(true);
				sortDrawOrder(actingHero);
				break;
			default:
				break;
			}
			GameData.heroStats[party[actingHero]][3] -= skillCost;
			return;
		}
		if (effects != null) {
			effects = null;
			System.gc();
		}
		sortDrawOrder(-1);
		for (byte hero = 0; hero < heroCount; hero++) {
			units[hero].setPosition(formations[heroCount - 1][hero][0] + centerX, formations[heroCount - 1][hero][1] + centerY,
					GameData.heroStats[party[hero]][2] > 0 ? (byte) 0 : (byte) 6);
			units[hero].setActive(true);
		}
		for (byte unit = (byte) heroCount; unit < heroCount + enemyCount; unit++) {
			units[unit].setPosition(centerX - formations[enemyCount - 1][unit - heroCount][0],
					formations[enemyCount - 1][unit - heroCount][1] + centerY,
					enemyStats[unit - heroCount][2] > 0 ? (byte) 0 : (byte) 6);
		}
		if (skillId == -100) {
			units[heroCursor].resetAnim((byte) 0);
		}
	}

	/**
	 * One item effect (entity 121) plays on the target hero; ending it drops the entity and
	 * re-sorts the draw order.
	 */
	private void setupItemEffect(boolean start) {
		if (start) {
			effectCount = 1;
			effects = new Entity[effectCount];
			effects[0] = Assets.loadEntity(121);
			switch (actionType) {
			case -1:
				effects[0].setPosition(units[heroCursor].posX, units[heroCursor].posY, (byte) 0);
				break;
			default:
				break;
			}
			effects[0].setActive(true);
		} else if (effects != null) {
			effects[0].setActive(false);
			effects = null;
			System.gc();
		}
		sortDrawOrder(-1);
	}

	/**
	 * Like setupSkillEffect for boss skills: a single-target skill puts one effect on heroCursor,
	 * an all-hero skill puts one on each hero, with downed heroes' effects hidden. On end every
	 * unit is reactivated with its idle or downed frame.
	 */
	private void setupBossSkillEffect(boolean start) {
		if (start) {
			effectCount = bossSkills[bossIds[enemyCursor]][enemySkillIndex][11];
			switch (actionType) {
			case 12:
				if (effectCount <= heroCount) {
					effectCount = heroCount;
				}
				break;
			default:
				break;
			}
			effects = new Entity[effectCount];
			for (int i = 0; i < effectCount; i++) {
				if (i == 0) {
					effects[i] = Assets.loadEntity(bossSkills[bossIds[enemyCursor]][enemySkillIndex][3]);
				} else {
					effects[i] = Entity.copyOf(effects[0]);
				}
			}
			if (bossSkills[bossIds[enemyCursor]][enemySkillIndex][12] == 0
					|| bossSkills[bossIds[enemyCursor]][enemySkillIndex][12] == 2) {
				flashScreen = true;
			}
			if (bossSkills[bossIds[enemyCursor]][enemySkillIndex][12] == 1
					|| bossSkills[bossIds[enemyCursor]][enemySkillIndex][12] == 2) {
				startShake(3);
			}
			if (effectCount <= heroCount) {
				switch (actionType) {
				case 11:
					effects[0].setPosition(units[heroCursor].posX, units[heroCursor].posY,
							(byte) bossSkills[bossIds[enemyCursor]][enemySkillIndex][4]);
					effects[0].setActive(true);
					return;
				case 12:
					for (int i = 0; i < heroCount; i++) {
						effects[i].setPosition(centerX + formations[heroCount - 1][i][0], centerY + formations[heroCount - 1][i][1],
								(byte) bossSkills[bossIds[enemyCursor]][enemySkillIndex][4]);
						if (GameData.heroStats[party[i]][2] > 0) {
							effects[i].setActive(true);
							if (i == 2) {
								lastEffectOffset = heroCount - i;
							} else if (i == 1) {
								lastEffectOffset = heroCount - i;
							} else if (i == 0) {
								lastEffectOffset = heroCount - i;
							}
						} else {
							effects[i].setActive(false);
						}
					}
					return;
				default:
					return;
				}
			}
			return;
		}
		if (effects != null) {
			for (int i = 0; i < effectCount; i++) {
				effects[i].setActive(false);
			}
			effects = null;
			System.gc();
		}
		for (byte hero = 0; hero < heroCount; hero++) {
			units[hero].resetAnim(GameData.heroStats[party[hero]][2] > 0 ? (byte) 0 : (byte) 6);
			units[hero].setActive(true);
		}
		for (byte unit = (byte) heroCount; unit < heroCount + enemyCount; unit++) {
			units[unit].resetAnim(enemyStats[unit - heroCount][2] > 0 ? (byte) 0 : (byte) 6);
			units[unit].setActive(true);
		}
		sortDrawOrder(-1);
	}

	// パーティ編成を読み込み、全滅していたら戦闘前の値に戻す
	private void loadParty() {
		heroCount = 0;
		for (int i = 0; i <= GameData.partyLastIndex; i++) {
			if (GameData.partyMembers[i] >= 0 && GameData.partyMembers[i] <= 2) {
				party[heroCount] = GameData.partyMembers[i];
				heroCount++;
			}
		}
		if (partyDefeated()) {
			for (int i = 0; i < heroCount; i++) {
				GameData.heroStats[party[i]][2] = (short) savedHeroStats[party[i]];
				GameData.heroStats[party[i]][3] = (short) savedHeroStats[party[i] + 3];
			}
			return;
		}
		for (int i = 0; i < heroCount; i++) {
			savedHeroStats[party[i]] = GameData.heroStats[party[i]][2];
			savedHeroStats[party[i] + 3] = GameData.heroStats[party[i]][3];
		}
	}

	/**
	 * True when no hero has HP left, and also for an empty party.
	 */
	private boolean partyDefeated() {
		for (int i = 0; i < heroCount; i++) {
			if (GameData.heroStats[party[i]][2] > 0) {
				return false;
			}
		}
		return true;
	}
}
