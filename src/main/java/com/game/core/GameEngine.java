/*
 * Holds the game's shared state as plain fields. This covers screen, dialog and panel geometry,
 * menu and statistics labels, scene and input flags, and tables of stage constants. It also holds
 * references to heroes, actors, missiles, effects and missions, along with timers, scores,
 * inventories and MIDP resource handles for graphics, images, storage, media and input. Almost
 * every field is public or package-private, so any class in the package can read or write it
 * directly, and the object works as a common blackboard. Many counters start at -1 and many arrays
 * at null, so whatever reads them must assign them first. The blank final bytes must each be set
 * exactly once in every constructor.
 */
package com.game.core;

import com.nokia.mid.ui.DirectUtils;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Random;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;
import javax.microedition.rms.RecordStore;

/**
 * A field without an initialiser starts at Java's default (0, false or null), so a fresh instance
 * has null in every object field except the label arrays, the two tables and the font created
 * below.
 */
public class GameEngine {
	// 是否测试功能按钮开关
	boolean active = false;
	/**
	 * Assigned only near the end of the constructor, so it is still null while every earlier
	 * assignment and the initBuffer call run.
	 */
	ScreenRenderer renderer;
	Graphics graphics;
	/**
	 * Created only when the screen width is exactly 360. At any other width it keeps its default of
	 * null, so drawing code has to allow for a missing image.
	 */
	Image background;
	/**
	 * Starts at -1, which can never equal an array index, so any lookup that uses it must first
	 * check that it is non-negative.
	 */
	/**
	 * Index into buttons of the last virtual button hit by a touch, or -1 for none; paintScreen
	 * draws a highlight over it on 360-wide screens.
	 */
	int hoverIndex = -1;
	int dialogX;
	int dialogY;
	int dialogWidth;
	int dialogHeight;
	int dialogCX;
	/**
	 * Set to 0 or -30 for 240-wide screens before hit-testing. On 360-wide screens initButtons
	 * sets it to 28, and handlePress passes it as the radius of every circular button.
	 */
	int buttonYOffset = 0;
	/**
	 * Null until assigned, so an access such as buttons[i][j] before then throws
	 * NullPointerException; the cast on null has no effect at run time.
	 */
	/**
	 * Stays null until initButtons runs. On 240-wide screens each row is {left, top, width,
	 * height, key}; on 360-wide screens each row is {centerX, centerY, key} in full-screen
	 * coordinates.
	 */
	int[][] buttons = null;
	int textX;
	int panelX;
	int textY;
	int panelWidth;
	/**
	 * Public and null at first, so any class may assign or replace the grid, but indexing it
	 * before assignment throws NullPointerException.
	 */
	/**
	 * One row per room, each as long as that room's monsterData row; allocated in loadMap.
	 */
	public byte[][] cellStates = null;
	public String strCartoon = "x";
	/**
	 * While true, drawScene paints only the pause message and update runs nothing but pending
	 * input.
	 */
	boolean bPause;
	/**
	 * Seven entries, 0 to 6, paired one for one with the seven labels in partyLabels; because the
	 * order is the identity, partyLabels[menuIndexes[k]] equals partyLabels[k], so k = 3 picks the
	 * armor-sorting label.
	 */
	/**
	 * Read by handlePartyMenuKey with partyMenuCursor as the index. Values 0, 1, 5 and 6 pick fixed
	 * actions. Values 2 to 4 become selectItem(0) to selectItem(2).
	 */
	public int[] menuIndexes = {0, 1, 2, 3, 4, 5, 6};
	public String[] partyLabels = {"进 入 战 役", "个人信息", "武器整理", "铠甲整理", "灵根整理", "商店", "战役选择"};
	/**
	 * Entry n-1 spells the Chinese numeral n, so index 0 gives one and index 7 gives eight; an
	 * index of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	public String[] chapterNumbers = {"一", "二", "三", "四", "五", "六", "七", "八"};
	/**
	 * Five result labels: stage time, highest combo, total kills, total generals killed and damage
	 * ratio; an index outside 0 to 4 throws.
	 */
	public String[] statNames = {"阶段耗时", "最高连击", "杀人总数", "杀将总数", "伤血比率"};
	/**
	 * Static, so one generator is shared by every GameEngine instance; it is null when the class
	 * loads and must be assigned before any call such as nextInt.
	 */
	/**
	 * Static, so all engines share one generator. Each constructor call replaces it with a new
	 * Random, and until the first engine is built it is null.
	 */
	/**
	 * nextRandom dereferences this, so it must be assigned before any AI frame or randomInSpan
	 * call runs.
	 */
	public static Random random = null;
	/**
	 * Name of the record store that initRecordStore, readRecord and writeRecord all open.
	 */
	private static final String recordStoreName = "glue5";
	public Control.GameCanvas controller;
	/**
	 * These four counters, like idleTicks, all start at -1 rather than 0, so a first increment
	 * brings them to 0.
	 */
	/**
	 * Starts at -1 from this initialiser and is set to 0 near the end of the constructor, so -1 can
	 * only be seen while construction is still under way.
	 */
	/**
	 * handleTab sets this back to 0 whenever the option cursor moves.
	 */
	public int idleTicks = -1;
	public int nDrawTime = -1;
	/**
	 * Gates monster AI (nothing before 20), damage over time (every 32nd value) and the combo
	 * reset (every 1000th); startBattle sets it back to 0.
	 */
	/**
	 * Starts at -1; updateDeferred uses tick % 3 to make expiring pickups blink.
	 */
	public int tick = -1;
	/**
	 * Starts at -1 and wraps from above 10000 to 10, so the value 9 is reached only once, on the
	 * tenth clearBoard call; this makes the startup branch run a single time.
	 */
	public int battleTicks = -1;
	public int screenWidth;
	public int screenHeight;
	/**
	 * Half of screenWidth, rounded down by the right shift in the constructor. For example, 240
	 * gives 120 and an odd 175 gives 87.
	 */
	/**
	 * Screen x where the camera tries to keep the hero; updateCameraAndActors derives scrollX as centerX -
	 * heroActor.x.
	 */
	public int centerX;
	public int centerY;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Begins at -1 so that no real key code recorded later can match the starting value by
	 * accident.
	 */
	/**
	 * Only one key can wait here; a second queueKey before the next update overwrites the first.
	 */
	/**
	 * -1 means no key this frame; 0 to 4 select move or attack in applyHeroAction, and 12 and 13
	 * keep the act already set by a skill.
	 */
	int pendingKey = -1;
	/**
	 * The two flags start opposite: nothing is queued, yet an action may be accepted straight
	 * away.
	 */
	boolean bTwiceReady = false;
	boolean bInputBuf = true;
	/**
	 * Byte state, so only values from -128 to 127 fit; adding one to 127 wraps to -128.
	 */
	/**
	 * Selects the branch in drawScene, update, processPendingInput, handlePress and updateMusic,
	 * and indexes sceneMusic directly.
	 */
	// current scene, the scene to return to, and a requested scene that is not yet entered
	// 当前场景
	public byte sceneState = 0;
	/**
	 * Like subState and menuCursor2, this starts at -1, outside any valid index, until a value is
	 * chosen.
	 */
	/**
	 * State that refreshSelection returns to when the item list is left.
	 */
	public byte escapeScene = -1;
	public byte subState = -1;
	public byte menuCursor2 = -1;

	/**
	 * Jagged table: row 0 has 12 entries and the other eleven rows have 10, so column 10 or 11 is
	 * valid only in row 0. Every entry is 0, 1, 2 or 5, and being private, only this class can
	 * read it.
	 */
	private byte[][] transitionTable = {
			{0, 1, 1, 0, 2, 2, 2, 0, 0, 0, 0, 0},
			{5, 2, 2, 5, 2, 5, 2, 1, 5, 0},
			{1, 1, 0, 2, 2, 5, 5, 5, 5, 0},
			{5, 2, 2, 5, 2, 5, 2, 1, 5, 0},
			{1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
			{1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
			{5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
			{5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
			{2, 5, 1, 2, 1, 2, 2, 2, 5, 1},
			{5, 1, 2, 2, 1, 2, 5, 2, 1, 2},
			{1, 5, 2, 5, 2, 5, 1, 5, 1, 2},
			{1, 5, 2, 5, 2, 5, 1, 5, 1, 2}
	};

	/**
	 * 37 pairs, indexed 0 to 36. The second value is 10 in every pair, while the first depends on
	 * the index. It is 40 for 0 to 8, 60 for 9 to 16 and 31, 140 for 17 to 24, 70 for 25 to 30, 32
	 * and 34, 80 for 33, and 100 for 35 and 36.
	 */
	public short[][] sizeTable = {
			{40, 10}, {40, 10}, {40, 10}, {40, 10}, {40, 10},
			{40, 10}, {40, 10}, {40, 10}, {40, 10}, {60, 10},
			{60, 10}, {60, 10}, {60, 10}, {60, 10}, {60, 10},
			{60, 10}, {60, 10}, {140, 10}, {140, 10}, {140, 10},
			{140, 10}, {140, 10}, {140, 10}, {140, 10}, {140, 10},
			{70, 10}, {70, 10}, {70, 10}, {70, 10}, {70, 10},
			{70, 10}, {60, 10}, {70, 10}, {80, 10}, {70, 10},
			{100, 10}, {100, 10}
	};

	/**
	 * Scroll and view offsets all start at 0; the two max values must be set before they can bound
	 * anything.
	 */
	// camera offset, clamped between the minimum values and 0 on map entry
	/**
	 * scrollX and cameraY are clamped by updateCameraAndActors to the range [minCameraX, 0] and [minCameraY,
	 * 0], so both max values are expected to be zero or negative.
	 */
	/**
	 * addEffect adds scrollX and cameraY to the coordinates it stores, so effects are kept in
	 * scene space and not screen space.
	 */
	// 场景偏移X
	public int scrollX = 0;
	// 场景偏移Y
	public int cameraY = 0;
	public int minCameraX = 0;
	public int minCameraY = 0;
	/**
	 * Used as the vertical anchor: cameraY = cameraOffset - heroActor.y.
	 */
	public int cameraOffset = 0;
	/**
	 * A plain, non-final byte, so it can be reassigned at any time, unlike the constants that
	 * follow.
	 */
	/**
	 * Not final, because the compact branch of the constructor lowers it from 30 to 26 after this
	 * initialiser has already run.
	 */
	byte defaultAction = 30;
	/**
	 * Blank final: having no initialiser, Java requires every constructor to assign it exactly
	 * once, and it cannot change afterwards; the same holds for each final field below that has no
	 * initialiser.
	 */
	/**
	 * These are blank finals, so Java requires each one to be assigned exactly once on every
	 * constructor path. That is why the constructor lists them all, and any added constructor must
	 * repeat the whole set. Every codeA and codeB constant holds the number in its own name, so
	 * codeA12 is 12 and codeB80 is 80.
	 */
	final byte codeA0;
	final byte codeA1;
	final byte codeA2;
	final byte codeA3;
	final byte idleAnim;
	final byte codeA5;
	final byte codeA6;
	final byte codeA7;
	final byte codeA8;
	final byte codeA9;
	final byte codeA10;
	final byte codeA11;
	final byte codeA12;
	final byte codeA13;
	final byte codeA14;
	final byte codeA15;
	final byte codeA16;
	final byte codeA17;
	final byte codeA18;
	final byte codeA19;
	final byte codeA20;
	final byte codeA21;
	final byte codeA22;
	final byte keyBack;
	final byte codeA24;
	final byte codeA25;
	final byte codeA26;
	final byte codeA27;
	final byte codeA28;
	final byte codeA29;
	final byte codeA31;
	final byte codeA32;
	final byte codeA33;
	final byte dirUp;
	final byte codeA35;
	final byte gapSize;
	final byte codeA37;
	final byte codeA38;
	final byte codeA39;
	final byte codeA40;
	final byte marginSize;
	final byte codeA42;
	final byte codeA43;
	final byte codeA44;
	final byte codeA45;
	final byte codeA46;
	final byte borderSize;
	final byte codeA48;
	final byte cancelKey;
	final byte codeA50;
	final byte codeA51;
	final byte codeA52;
	final byte codeA53;
	final byte codeA54;
	final byte codeA55;
	final byte codeA56;
	final byte codeA57;
	final byte codeB0;
	final byte codeB1;
	final byte codeB2;
	final byte codeB3;
	final byte menuKey;
	final byte codeB5;
	final byte codeB6;
	final byte codeB7;
	final byte codeB8;
	final byte codeB9;
	final byte baseAtk;
	final byte codeB11;
	final byte codeB12;
	final byte codeB13;
	final byte keySelect;
	final byte codeB15;
	final byte codeB16;
	final byte codeB17;
	final byte codeB18;
	final byte codeB19;
	final byte codeB20;
	final byte codeB21;
	final byte codeB22;
	final byte codeB23;
	final byte codeB24;
	final byte codeB25;
	final byte codeB26;
	final byte codeB27;
	final byte codeB28;
	final byte codeB29;
	final byte softKeyLeft;
	final byte castAnim;
	final byte codeB32;
	final byte codeB33;
	final byte codeB34;
	final byte codeB35;
	final byte codeB36;
	final byte critChance;
	final byte codeB38;
	final byte codeB39;
	final byte codeB40;
	final byte codeB41;
	final byte codeB42;
	final byte codeB43;
	final byte codeB44;
	final byte codeB45;
	final byte codeB46;
	final byte codeB47;
	final byte codeB48;
	final byte baseSpd;
	final byte codeB50;
	final byte flyRate;
	final byte codeB52;
	final byte codeB53;
	final byte attackKey;
	final byte codeB55;
	final byte itemKey;
	final byte codeB57;
	final byte codeB58;
	final byte codeB59;
	final byte codeB60;
	final byte codeB61;
	final byte codeB62;
	final byte codeB63;
	final byte codeB64;
	final byte codeB65;
	final byte codeB66;
	final byte codeB67;
	final byte dirNone;
	final byte codeB69;
	final byte codeB70;
	final byte codeB71;
	final byte codeB72;
	final byte codeB73;
	final byte codeB74;
	final byte maxHp;
	final byte codeB76;
	final byte codeB77;
	final byte codeB78;
	final byte codeB79;
	final byte codeB80;
	/**
	 * Null until assigned; its length is not fixed here, so readers must respect whatever array is
	 * stored.
	 */
	/**
	 * Left null by this constructor, so anything indexing it must wait until some other code
	 * assigns an array.
	 */
	public int[] damageTable;
	public int currentMap;
	public int scrollY;
	public byte effectId;
	public int prevStageIndex;
	public byte stageResource;
	public byte moveDirX;
	public int dropCount;
	public int mapTop;
	public int mapRight;
	/**
	 * mapBottom and areaLeft are the lowest and highest x clampMonster allows; areaTop and
	 * areaRight are the lowest and highest y.
	 */
	public int mapBottom;
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public byte storedBonus;
	public byte faceDir;
	public byte attackPhase;
	/**
	 * A positive value is a script id that waits until heroActor.inRange(actors[0].x) returns 0; a
	 * value from -99 to -1 runs script -pendingScriptId on the next running frame.
	 */
	public int pendingScriptId;
	/**
	 * A negative value asks clearBoard to open the sell screen for id -bonusItem on the next
	 * frame.
	 */
	public byte bonusItem;
	/**
	 * Counts hits the player takes from map objects in updateObjects; every third hit resets it to
	 * 0.
	 */
	public int comboCount;
	public int nSFX;
	/**
	 * Private stream handle; a stream opened for reading holds its resource until close is called
	 * on it.
	 */
	private InputStream inputStream;
	public int soundOn;
	/**
	 * Reset to -1 when the actor at that index dies.
	 */
	public int targetIndex;
	/**
	 * In MIDP, each openRecordStore call on a store must be matched by a closeRecordStore call
	 * before the store is really closed.
	 */
	private RecordStore recordStore;
	public boolean needsRedraw;
	public boolean busy;
	public boolean battleRunning;
	/**
	 * While 0 or more, drawMapScene and drawChallengeScene draw only the actors and tile marks,
	 * without the map layers or the HUD. Nothing sets it, so it stays -1.
	 */
	public byte cutsceneMode = -1;
	/**
	 * Counts frames while battleRunning is false; updateBattleState acts once it passes 5.
	 */
	public byte endDelay;
	/**
	 * Set to 0 when the record store was empty and has just been seeded. Set to 1 when a save was
	 * found, or when writeState saves with heroLevel above 1.
	 */
	public byte saveExists;
	public boolean paused;
	/**
	 * Private, four fixed bytes set in the constructor, and only reachable through code inside this
	 * class.
	 */
	private byte[] seqIcons;
	public byte pauseMenuIndex;
	public Hero heroActor;
	/**
	 * Both arrays are null until assigned, and a slot inside them may still be null after
	 * allocation, since new arrays of objects start filled with null.
	 */
	/**
	 * Both the actor and enemy arrays start null, so loops over them need a null check or a later
	 * assignment first.
	 */
	/**
	 * Every loop dereferences each element with no null check, so once set, the array must not
	 * hold null entries.
	 */
	public Character[] actors;
	public Missile[] roomNpcs;
	/**
	 * The room's NPC rows (GameData.spawnPoints[currentMap]), set by buildObstacles along with
	 * roomNpcs; drawSpeechBubble reads [0] the text's index in bubbleTexts, [1] x and [2] y.
	 */
	public short[][] bubbleData;
	/**
	 * The speech-bubble strings: mapNames, set by buildObstacles along with bubbleData.
	 */
	public String[] bubbleTexts;
	/**
	 * Set by findHoveredObstacle to hoveredNpcIndex, the hovered NPC that has a script (-1 none);
	 * drawSpeechBubble makes that NPC's bubble blink red.
	 */
	public int bubbleHighlight = -1;
	public short comboHits;
	/**
	 * Short counter, so it holds at most 32767, and one more wraps to -32768.
	 */
	public short bestCombo;
	/**
	 * Byte countdown: decrementing past -128 wraps to 127, so a loop that counts down must stop at
	 * or above zero.
	 */
	/**
	 * applyHit sets this to 60, and hitEffectTimer to 3, each time an attack lands on an actor.
	 */
	public byte comboTimer;
	/**
	 * Public yet final, so other classes may read it, but nothing can change it after
	 * construction.
	 */
	/**
	 * Final and set once to 60 in the constructor. As a byte it could never hold a value above 127.
	 */
	public final byte maxFrames;
	public byte hitEffectTimer;
	public final byte stageFlagMask;
	public byte bGetItemPause;
	/**
	 * Its five entries are the same values as the first five of attackActs, but the two are
	 * separate arrays, so a change to one does not reach the other.
	 */
	public byte[] groupSizes;
	public byte menuLimit;
	public byte charCount;
	public byte rowCount;
	public byte colCount;
	public byte modeCount;
	public boolean justEntered;
	public final byte hpStep;
	public byte fadeMode;
	public final byte sideMode;
	public final byte zeroFlag;
	public short hpChange;
	public short dmgTotal;
	/**
	 * A final short, giving this constant a wider range than the byte constants around it.
	 */
	/**
	 * Declared short because 1000 lies outside the byte range of -128 to 127.
	 */
	public final short maxGold;
	public final byte lineSize;
	public final byte maxValue;
	public final byte shotLimit;
	public final byte comboMax;
	/**
	 * Declared short because 225 does not fit in a byte, whose range ends at 127.
	 */
	public final short cardLimit;
	public byte turnNo;
	/**
	 * Negative means no item window; any value of 0 or more shows it and takes over touch and key
	 * input.
	 */
	/**
	 * Only when this is -1 does useSkill check energy and queue its warning messages.
	 */
	public byte activeCommand;
	public byte commandTimer;
	public byte commandWindow;
	/**
	 * Null until assigned; commandTimer and commandWindow beside it are bytes, limited to -128 to
	 * 127.
	 */
	/**
	 * Nine slots, each starting at -1, so a freshly built engine has no non-negative entry in the
	 * queue.
	 */
	/**
	 * Each slot holds a command code, and a negative value marks a free slot; entries stay packed
	 * from index 0 because reset shifts them left.
	 */
	public byte[] commandQueue;
	public int scoreAdd;
	public int totalHits;
	public int textColor;
	public int colorShade;
	public int disabledColor;
	public int flashCount;
	public int highlightColor;
	public int colorGreen;
	/**
	 * This run of finals holds 0, 1, 2, 3, 4, 5 and 7 in declaration order. bgm and menuSize take
	 * the 1 and the 3 between the flag constants.
	 */
	public final byte flagNone;
	public final byte bgm;
	public final byte flagTwo;
	public final byte menuSize;
	public final byte flagFour;
	public final byte flagFive;
	public final byte flagSeven;
	public int idleCount;
	public int[] buffer;
	public int[] panelColors;
	/**
	 * A 17-step alpha ramp of 0xF8C67C, set in the constructor (the same array as alphaRampColors);
	 * drawCursorPanel and drawWindowFrame's style 12 cycle through it.
	 */
	public int[] cursorColors;
	/**
	 * Two rows of twelve colours, set in the constructor (the same array as gridCells) and cycled
	 * by the renderer's colorCycle: row 0 for drawCharacterStats' title, drawLabelValue's arrow and
	 * the puzzleSelected node in drawMiniMap, row 1 for drawMiniMap's cursor.
	 */
	public int[][] cycleColors;
	public byte confirmMode;
	public byte menuIndex;
	/**
	 * Both arrays are created zero-filled, with ten and eight entries. The constructor gives no
	 * other starting counts.
	 */
	public int[] itemCounts;
	public int[] itemSlots;
	public byte specialReady;
	public int[] scoreTable;
	/**
	 * Declared long, unlike the int counters, so it can hold a value beyond the int range.
	 */
	public long startTime;
	public int bonus;
	public int baseScore;
	public int extraInt10;
	public int roundHits;
	public byte phaseTag;
	public short expEarned;
	public short bonusTotal;
	public int chapter;
	public int lastHp;
	public int heroBonusDamage;
	public int heroBonusRange;
	public byte cameraMode;
	public int duelStartX;
	public int duelStartY;
	public byte challengeStage;
	public byte charClass;
	public byte challengeDifficulty;
	public byte cursorTarget;
	/**
	 * An array of Effect slots alongside a single current Effect; cursor starts null, so it
	 * must be checked before use.
	 */
	/**
	 * Holds three challenger sprites. initSlots creates them, layoutSlots rearranges them and
	 * exitArena drops them. tickSlots always updates exactly three, so the array must stay this
	 * size.
	 */
	public Effect[] slots;
	public Effect cursor;
	/**
	 * In the top-level arena menu the value is a row from 0 to 2. Inside the sub menu it is an
	 * item from 0 to 4.
	 */
	public byte focusArea;
	/**
	 * 0 means the challenger list is active and 1 means the challenger's sub menu is open.
	 * handleKey picks its key table from this value.
	 */
	public byte inSubMenu;
	public byte extraByte12;
	public byte arenaBossIndex;
	public byte[] enterList;
	/**
	 * Maps an unlock id to the cursor's animation. A negative entry means that id has no cursor.
	 */
	public byte[] slotIndexMap;
	/**
	 * Parallel to unlockIds. -1 marks a locked challenger and 0 an open one. The last entry is
	 * also opened by the special case in unlockBySpecial.
	 */
	public byte[] flagBytes;
	public byte[] starSeeds;
	public byte[] unlockIds;
	public String[] extraStrings1;
	public String[] challengeTexts;
	/**
	 * x of the arena cursor panel per challenger (challengeStage), set in the constructor; read by
	 * drawChallengeMenu.
	 */
	public int[] challengeMarkerX;
	/**
	 * layoutSlots sets this to 9 and tickSlots takes away 2 per tick, clamped at 0.
	 */
	public byte stripeWidth;
	/**
	 * -1 while nothing is picked. Otherwise it holds the optionIndex chosen in handleTab, which
	 * freezes the option cursor.
	 */
	public byte selectedOption;
	public byte optionIndex;
	short[][] levelTable;
	short[][] mapLayer;
	public int marqueeOffset;
	// 选中的地图
	public byte mapIndex;
	/**
	 * moveScroll never lets mapIndex reach this value.
	 */
	// 滚动时表图的总行数
	public byte pageCount;
	public byte extraByte13;
	public byte aimDir;
	public int heroStartX;
	public int heroStartY;
	// 滚动位置
	public byte pageTop;
	/**
	 * Caps the starting mapIndex in loadPageState and sets a lower bound on chapterListRows.
	 */
	public byte maxItems;
	// 一屏最多显示内容的行数
	public byte chapterListRows;
	public byte pageCursor;
	public int delay;
	public int extraInt14;
	public String pageText;
	public int extraInt15;
	public String[] descLines;
	public byte charIndex;
	/**
	 * Counts pause ticks in advanceCursor once a line is fully shown. It is reset to 0 each time
	 * the line changes.
	 */
	public byte linePauseTicks;
	public int partyMenuCursor;
	/**
	 * Package-private and set to 20 in the constructor, not in the declaration.
	 */
	/**
	 * The pause length that linePauseTicks must exceed. loadWarDesc sets it to 30 and advanceCursor resets
	 * it to 10, 30 or 60 when it moves to a new line.
	 */
	int linePauseLength;
	public byte[] mapData;
	/**
	 * Highest valid pauseMenuIndex in handleSaveMenu. The cursor wraps between 0 and this value.
	 */
	public byte saveMenuLastIndex;
	/**
	 * Action per save-menu entry. 4 opens dialog 14, -1 saves, 17 opens the mode screen that
	 * challengeMode picks, and any other value is used directly as the next state.
	 */
	private byte[] menuActions;
	/**
	 * The pause menu's (scene 15) images in image set 31, set in the constructor: the five normal
	 * ones, then the five highlighted ones. Read by drawImageList.
	 */
	public byte[] optionImages;
	public byte[] animTable;
	public byte transitionFlashTimer;
	public final byte stageParam119;
	public byte waitTicks;
	public final byte stageParam120;
	public byte currentCard;
	public byte extraByte18;
	public final byte stageParam121;
	public byte extraByte19;
	public final byte stageParam122;
	public final byte stageParam123;
	/**
	 * Twelve effects of five ints each, in 60 entries. A negative timer marks a free entry.
	 */
	public int[] effects;
	public byte gameMode;
	/**
	 * Starting timer for a new effect. The effect begins to rise once its timer falls below this
	 * minus 2.
	 */
	public byte effectStartTimer;
	/**
	 * The missile whose phase and animation updateBattleMenu keeps in step with heroActor's posture.
	 */
	public Missile battleMenu;
	/**
	 * y shift of the HUD magic icons per frame of the HUD sprite (battleMenu.frameIndex), set in
	 * the constructor; read by drawBattleHud and drawChallengeScene.
	 */
	public int[] hudBob;
	/**
	 * x shift of the HUD status bars per frame of the HUD sprite, set in the constructor; read by
	 * drawPlayerStatus.
	 */
	public int[] hudOffsets;
	/**
	 * Icon in image set 43 of each magic type (0 to 4), set in the constructor; read by
	 * drawBattleHud and drawChallengeScene.
	 */
	public byte[] magicIcons;
	/**
	 * One row per map index: x, y and direction, which loadHeroStats gives to heroActor.
	 */
	public int[][] heroStartTable;
	public int midLayerScrollX;
	public int introIdleTicks;
	/**
	 * loadStage writes indices 0 to 2, so the array needs at least three entries.
	 */
	public int[] cameraPath;
	public final byte stageParam124;
	public final byte stageParam125;
	public final byte stageParam126;
	public final byte stageParam127;
	public final byte stageParam128;
	public final byte helpPage;
	public final byte shopState;
	public final byte stageParam129;
	public final byte levelCount;
	public final byte stageParam130;
	/**
	 * Banner phase from 0 to 5 driven by updateShake; 5 is the resting state, which the default
	 * branch leaves alone.
	 */
	public byte bannerPhase;
	/**
	 * Used by updateShake as a fade level from 0 to 100 in steps of 10.
	 */
	public byte bannerAlpha;
	/**
	 * Banner offset: it moves up 4 per frame until below -(cellHeight + 1), then back down until
	 * it reaches 0.
	 */
	public byte bannerOffsetY;
	public int shakeTimer;
	public byte challengeMode;
	public byte facing;
	public byte[] actByState;
	public byte lastSkillLevel;
	public int weaponIndex;
	/**
	 * Raw Vector, so every element comes back as Object and must be cast; Vector methods are
	 * synchronized.
	 */
	/**
	 * Emptied with setSize(0) at the start of every normal frame and refilled by updateCameraAndActors and
	 * updateMonsters, so nothing left over from an earlier frame stays in it.
	 */
	// 排序后的显示动作
	public Vector drawList;
	/**
	 * A second draw list, drawn after drawList by drawMapLayer, drawMapScene and drawChallengeScene
	 * while showExtraActors is true. Nothing sets it.
	 */
	public Vector extraActors;
	/**
	 * Whether extraActors is drawn. Nothing sets it, so it stays false.
	 */
	public boolean showExtraActors;
	public byte battleStarted;
	/**
	 * extraData[0] < 0 marks the one-time startup reward as still pending.
	 */
	public byte[] extraData;
	/**
	 * Indexed by heroActor.idleFollowUp to pick the hero's act when no key is held.
	 */
	private byte[] skillTable;
	/**
	 * Indexed by heroActor.attackFollowUp to pick the hero's attack act when no combo follow-up applies.
	 */
	private byte[] attackActs;
	/**
	 * Private blank finals: they are set once in construction and seen only inside this class.
	 */
	private final byte stageParam131;
	private final byte stageParam132;
	private final byte stageParam133;
	private final byte stageParam134;
	private final byte stageParam135;
	private final byte ducking;
	private final byte stageParam136;
	private final byte stageParam137;
	private final byte stageParam138;
	private final byte stageParam139;
	private final byte stageParam140;
	private final byte stageParam141;
	private final byte stageParam142;
	private final byte stageParam143;
	private final byte stageParam144;
	private final byte stageParam145;
	private final byte stageParam146;
	private final byte stageParam147;
	private final byte borderColor;
	public byte[] hitStunTable;
	public byte[] hurtActionTable;
	/**
	 * Three acts played in order by the boss combo, indexed by bossPhase 0 to 2.
	 */
	public byte[] comboActs;
	/**
	 * -1 when no boss combo is running; otherwise 0 to 2, indexing comboActs.
	 */
	public byte bossPhase;
	/**
	 * Counts consecutive frames with heroActor.state 0; applyHeroAction also reads it to allow a
	 * combo within 3 frames of returning to state 0.
	 */
	int heroIdleFrames;
	/**
	 * Holds scrollX from before this frame's recompute; updateCameraAndActors passes it to scrollTo.
	 */
	public int previousScrollX;
	int savedX;
	int savedY;
	int savedDir;
	public byte respawnState;
	public int respawnCountdown;
	public int fadeAlpha;
	public int fadeStep;
	public byte textState;
	public short[] extraShortArr;
	public byte lastAction;
	public byte textMode;
	public byte charsPerLine;
	public byte textCols;
	public byte flashTimer;
	public int scriptId;
	public String[] scriptLabels;
	public byte scriptStep;
	public byte scriptCount;
	public byte[] scriptDelays;
	int[] nOffsetOnScreen;
	/**
	 * Frame of animation drawn as the back map layer, set by loadStage from the room's mapConfig
	 * entry (offset 0); drawMapScene, drawChallengeScene and drawChapterDetail draw the layers.
	 */
	public byte backLayerFrame;
	/**
	 * Frame of animation drawn as the middle map layer, over the back one, set by loadStage from
	 * mapConfig (offset 1). A negative frame draws nothing.
	 */
	public byte midLayerFrame;
	/**
	 * Frame of animation drawn as the ground map layer, under the actors, set by loadStage from
	 * mapConfig (offset 3).
	 */
	public byte groundLayerFrame;
	/**
	 * Frame of animation drawn as the front map layer, over the actors in drawMapScene and
	 * drawChallengeScene, set by loadStage from mapConfig (offset 4).
	 */
	public byte frontLayerFrame;
	public byte dialogLayout;
	public byte animTick;
	public byte tutorialStep;
	public byte animSlot;
	public int frameIndex;
	public byte[] loadTargets;
	public byte[][] slotFrames;
	public String tipText;
	public byte tipIndex;
	public int extraInt19;
	public byte extraByte23;
	public byte itemCursor;
	public byte category;
	public byte[] extraBytes5;
	public byte scrollTop;
	public byte itemPageRows;
	public byte itemCount;
	/**
	 * Cursor position of the equipped category-0 item, or negative when none is equipped.
	 */
	/**
	 * A negative value means no weapon is equipped. The confirm branches then refuse to go on and
	 * queue a message.
	 */
	public byte weaponCursor;
	/**
	 * Cursor position of the equipped category-1 item, or negative when none is equipped.
	 */
	public byte armorSlot;
	/**
	 * weaponStatTable row of the equipped category-0 item, which is the stored inventory value minus
	 * one.
	 */
	public int weaponItemIndex;
	public int armorItemIndex;
	public byte effectSlot;
	public byte scrollOffset;
	/**
	 * An int, so it can reach 2147483647 before adding more wraps it to a negative value.
	 */
	/**
	 * Divided by cellHeight in selectItem to get the number of rows the list shows.
	 */
	public int itemListHeight;
	public int itemOffset;
	/**
	 * Set in the constructor to 19, itemOffset + 1, the item id of armour 1: drawStatusPanel and
	 * drawArmorSlot find armour n's name at itemNames[n + armorIdOffset - 1].
	 */
	public int armorIdOffset;
	public int extraInt23;
	public int rootOffset;
	public int extraInt25;
	public int magicItemBase;
	/**
	 * Set in the constructor to 39, magicItemBase + 1, the item id of magic 0: drawInventory,
	 * drawMagicButton and drawMenuBox add it to a magic's index to find its icon through
	 * itemTable.
	 */
	public int magicIconBase;
	public int lastMagicItemId;
	public int extraInt26;
	public int extraInt27;
	public int[] alphaRampColors;
	public int panelFillColor;
	/**
	 * A value of 0 or more draws the hint window, and handlePress then reads the dialogMenu button
	 * layout.
	 */
	/**
	 * Code of the open dialog, which handleDialogChoice switches on; closeDialog sets it to -1.
	 */
	public byte openDialogId;
	public MenuCursor dialogMenu;
	public int[] menuExtra;
	public int primaryStat;
	/**
	 * Unread: the back-page overlay (the letterbox) and updateLetterbox go by letterboxState, its state.
	 */
	public byte bBackPage;
	public String[] menuLabels;
	public int attackNext;
	public int attackPrev;
	public int defenseBase;
	public int defensePrev;
	public int lifeNext;
	public int lifePrev;
	public int critPrev;
	public int critNext;
	public int magicPrev;
	public int magicNext;
	public int luckPrev;
	public int luckNext;
	public int attackValue;
	public int heroMaxLife;
	public int critRate;
	public int heroMaxMagic;
	public int defenseValue;
	public int attackPower;
	public byte extraByte29;
	public byte extraByte30;
	public byte spriteOffsetX;
	public byte extraByte31;
	public int[] attackGap;
	public int[] defenseGap;
	public int[][] layoutTable;
	public byte letterboxState;
	public byte extraByte33;
	public int letterboxX;
	public int letterboxY;
	public int letterboxWidth;
	public int fadeTarget;
	public int fadeProgress;
	public int fadeSpeed;
	public int introHoldTicks;
	public int introStageTick;
	/**
	 * Ticks in a stage of the chapter screen (scene 30): updateIntro counts its 6 with a constant
	 * of its own, and drawChapterDetail reads this to time the chapter name and the results.
	 * Nothing changes it.
	 */
	public int introLength = 6;
	/**
	 * Index into GameData.captions (7 shows none), read only by drawTitleCaption, which no scene
	 * draws. Nothing sets it.
	 */
	public byte captionIndex;
	/**
	 * drawTitleCaption shows the caption while introStageTick is from 3 to captionLength - 4; no scene
	 * draws it and nothing sets this.
	 */
	public int captionLength;
	public int extraInt45;
	public byte introStage;
	public int extraInt46;
	public int extraInt47;
	/**
	 * Flat map-node records, mapTileStride shorts per node: offsets 1 and 2 are the node's x and y,
	 * 3 and 4 its width and height, and offset 5 is set to 1 once the node has been entered.
	 */
	public short[] puzzleCells;
	/**
	 * The .little file puzzleCells was read from (mapIndex, or the sub-map getMapId gives); -1
	 * after a chapter is loaded, so that its first room reads the file again.
	 */
	public byte littleMap = -1;
	public byte mapTileStride;
	public byte extraByte34;
	public byte extraByte35;
	public int mapViewX;
	public int mapViewY;
	/**
	 * A second node of the map screen (scene 28) that drawMiniMap fills with cycleColors[0], -1
	 * none. Nothing sets it, so it stays -1.
	 */
	public int puzzleSelected = -1;
	public int scrollSpeed;
	public int maxViewX;
	public int minViewX;
	public int maxViewY;
	public int minViewY;
	public int extraInt49;
	public int extraInt50;
	/**
	 * Four map-node indices per role; updatePlayerView reads their positions to build the view
	 * bounds.
	 */
	public int[] roleViewNodes;
	int[][] gridCells;
	/**
	 * Static, so the flag is shared across all instances and stays set for the life of the class
	 * once assigned true.
	 */
	private static boolean initDone = false;
	/**
	 * Raw Vector for events, with deferredEvents as a second one; both start null and must be
	 * created before add or elementAt.
	 */
	public Vector events;
	public byte[] slotIds;
	public byte[][] extraByteMatrix1;
	/**
	 * Pickups created by addPickup; only updateDeferred tests them against heroActor.
	 */
	public Vector deferredEvents;
	/**
	 * Countdown set by startPickupBanner and setStateAndTimer and decremented by tickPickupTimer; a negative
	 * value means it is not running.
	 */
	public byte pickupTimer;
	public byte pickupItem;
	public int pickupAmount;
	public final byte stageParam148;
	public final byte stageParam149;
	public int[] dropOffsets;
	public byte[][] mapFixedDrops;
	/**
	 * Both vectors start null; removing entries while indexing forward shifts later elements down
	 * one place.
	 */
	/**
	 * Live attack hitboxes; addAttackObject appends them and updateBullets removes each one once
	 * it is no longer alive.
	 */
	public Vector bullets;
	/**
	 * Objects of the current map, rebuilt by loadGroupObjects and pruned by updateObjects.
	 */
	public Vector objects;
	public Effect[] boxes;
	public int weaponId;
	public int weaponCritical;
	public int weaponLuck;
	public int weaponAttack;
	public int armorId;
	public int armorLuck;
	public int armorHeavyHit;
	public int armorDefense;
	public int armorLife;
	public int armorMagic;
	/**
	 * Balance that addGold changes and that dialog 13 compares against a price.
	 */
	public int goldAmount;
	public int goalValue;
	public byte heroLevel;
	public int heroExperience;
	public int[] teamCounts;
	/**
	 * One row per skill slot: [1] is the skill level and [2] is the skill id used to index
	 * actByState, negative for an empty slot.
	 */
	/**
	 * Two rows, one per binding slot in equippedItems; recalcMonsterStats reads column entitySkillColumn of
	 * each row.
	 */
	/**
	 * Two rows searched by updateBullets: column 2 holds the rank a row applies to and column 1
	 * the level that rank gets.
	 */
	/**
	 * Two reward rows. Column 0 below 0 marks the row as unavailable in handleTab, and column 2 is
	 * a minion id that refreshTeam loads when it is 0 or more.
	 */
	public byte[][] entityRewards;
	/**
	 * Cursor positions of category-2 items bound to slots 0 and 1, where -1 marks a free slot.
	 */
	public byte[] equippedItems;
	public byte entityItemColumn;
	public byte nPetOnScreen;
	public byte entitySkillColumn;
	public byte extraByte37;
	public byte extraByte38;
	public byte[] extraBytes6;
	public byte[] extraBytes7;
	public int[] extraIntArr8;
	public int expToNextLevel;
	public int typedChars;
	public int lineIndex;
	/**
	 * Font.getFont(0, 0, 0) asks for the system face, plain style and medium size; being static,
	 * the font is built once when the class initialises and then shared.
	 */
	public static Font font = Font.getFont(0, 0, 0);
	public int[] paramsBuf;
	public int[] panelPixels;
	public int nTileSpan;
	public int gridHeight;
	public byte hpIndex;
	public byte animMax;
	public byte animMode;
	int animStart;
	int animStep;
	int animEnd;
	int animLoopCount;
	public int tradeMode;
	public int tradeTab;
	public int[] tradeRowLimits;
	public byte tradeRow;
	public byte tradeVisibleRows;
	public byte tradeTopRow;
    public byte             drops[];
	public int tradeScroll;
	public String[] itemNames;
	public byte[][] tradeStock;
	public byte lastSprite;
	public byte mapNumber;
	/**
	 * Index of the current step within stepData; nextStep increments it and finishStep runs once it
	 * reaches stepCount.
	 */
	public byte cartoonStepIndex;
	public byte stepCount;
	public byte stepType;
	public byte markerKind;
	public int stepX;
	public int stepY;
	public int stepWidth;
	public int stepHeight;
	public int lastFrame;
	public byte timer;
	public byte imageIndex;
	public int stepTimer;
	/**
	 * drawCutsceneStep flashes a type-0 step black and white while stepTimer is below 6 and this is
	 * above 30. Nothing sets it, so it stays 0 and no step flashes.
	 */
	public int cutsceneTimer;
	public byte flipMode;
	public byte layoutIndex;
	public int animLoops;
	public byte cartoonEventStride;
	/**
	 * Private copy of the current script, GameData.stepStride ints per step.
	 */
	public int[] stepData;
	public int[] layoutRow;
	public short[][] dialogTable;
	public short[][] cutsceneFrames;
	public int boxWidth;
	public int lineSpacing;
	public int textRight;
	public int textTop;
	public String[] lines;
	public int[][] extraIntMatrix2;
	public short[] roadClosedData;
	public byte nKind;
	public byte jumpState;
	public byte invulnTimer;
	public byte timerA;
	public byte screenFlashTimer;
	public byte sceneCountdown;
	public byte timerB;
	public int luck;
	public byte menuTop;
	public byte menuScroll;
	public byte menuVisible;
	public byte menuCount;
	public byte spoilsCursor;
	public byte itemKind;
	public byte extraByte54;
	public int spoilsWeaponId;
	public int bagWeaponCritical;
	public int bagWeaponLuck;
	public int bagWeaponAttack;
	public int bagArmorId;
	public int bagArmorHeavyHit;
	public int bagArmorMagic;
	public int bagArmorLuck;
	public int bagArmorDefense;
	public int bagArmorLife;
	public byte[] spoilsSlots;
	public byte[] elementTable;
	public byte[][] waveTable;
	public Sprite animation;
	public byte playSeq;
	public byte alternateMusicMap;
	public byte cardSet;
	public byte[] mapConfig;
	int focusIndex;
	public boolean extraFlag;
	/**
	 * When 0 or more, the attack key first tries tryObstacleAction.
	 */
	public byte hoveredNpcIndex;
	public short[][] obstacleBoxes;
	public String[] mapNames;
	public byte sellFactor;
	public byte goalIndex;
	public byte extraByte57;
	public byte extraByte58;
	public int spawnTimer;
	public byte spawnLimit;
	/**
	 * A single Mission for the hero next to an array of them for enemies; both are null until
	 * assigned.
	 */
	public Mission hero;
	public Mission[] enemies;
	/**
	 * Set by checkStageState when the task popup (scene 29) closes: 1 while the hero's task or a
	 * side task runs (status 2). drawBattleHud draws the objective list while it is above 0.
	 */
	public byte missionVisible;
	public byte fadeState;
	/**
	 * Frame of the task popup (scene 29) in panelRects, drawn by drawTaskPanel: updateWave steps it
	 * up while fadeState is 0, then sets fadeState to 1; checkStageState sets it back to 0.
	 */
	public byte missionRectIndex;
	/**
	 * Set by updateWave to the status of the popup's mission (0 new, 1 taken, 2 running, 3 failed,
	 * 4 done); drawTaskPanel shows it, and checkStageState pays the reward when it is 4.
	 */
	public byte missionResult;
	public byte listMode;
	public int[] extraIntArr12;
	public byte panelIndex;
	public byte currentTrack;
	public byte listFlag;
	public int[] bagSlots;
	public int[] equipSlots;
	public String[] taskText;
	public byte scrollLine;
	public byte listRow;
	public byte pageSize;
	public String extraString;
	public byte pageCol;
	public byte pageRows;
	public byte subCount;
	public byte subCursor;
	public int[] panelRects;
	private byte[] sceneMusic;
	private byte currentMusic;
	/**
	 * Private media player; a MIDP Player keeps its resources until close is called, after which
	 * it cannot be restarted.
	 */
	/**
	 * Holds the only music Player: null when nothing is loaded, and closed and cleared by
	 * stopMusic before a new one is made.
	 */
	private Player player;
	public boolean musicOn;
	public int volume;
	/**
	 * Private flag starting false; only code in this class can set or clear it.
	 */
	/**
	 * Stays set until updateMusic runs with sound on, so a track change asked for while sound is
	 * off still applies once sound returns.
	 */
	private boolean dirty;
	/**
	 * Entering any scene listed here marks the engine dirty.
	 */
	private byte[] stateMask;
	/**
	 * Music track per mapIndex, used when cardSet or alternateMusicMap is not positive; alternateStageMusic gives
	 * the track otherwise.
	 */
	private byte[] stageMusic;
	private byte[] alternateStageMusic;
	private byte[] extraBytes14;
	int musicId;
	int loopCount;
	public byte[] npcFlags;
	private byte deferTimer;
	public Missile menuView;
	public byte battleStage;
	public byte[] mainMenuItems;
	public byte mainMenuIndex;
	public byte newGame;
	/**
	 * When nonzero, skills cost heroActor.energy in useSkill.
	 */
	public byte fireRootRemoved;
	public byte extraByte69;
	public int menuArrowOffset;
	public byte[] mainMenuIcons;
	/**
	 * advanceFade stops menuArrowOffset at this value and only then reports true, which lets menu
	 * input through.
	 */
	public int fadeLimit;
	public boolean menuReady;
	public byte[][] duelManTable;
	public byte[][] duelXmlTable;
	public short[][] pointTable;
	/**
	 * Maps challengeStage to a pointTable row; phases 0 to 7 use row 0, 8 to 12 row 1 and 13 to 19
	 * row 2.
	 */
	public byte[] duelPointRows;
	public byte[][] duelFiveTable;
  /**
   * Shared by every reader and all nested reads of one stream, so a mode switch inside one element
   * carries over to the next.
   */
  private static boolean compressedFlag = false;
	public short[][] spriteFrames;
	public byte[] fixedCards;
	/**
	 * Entries 0 to 5 give the map data number for each charClass, and entries 6 to 11 give the map
	 * slot entered for that charClass.
	 */
	public byte[] mapStartRow;
	public byte[][] mapTiles;
	/**
	 * Last buffer field, null until assigned like every other array here that has no initialiser.
	 */
	public byte[] actionBuffer;

	/**
	 * Nearly all game state lives in package-private and public fields that other classes read and
	 * write directly, with no accessor methods in between, so the values set in the constructor are
	 * the only defaults those classes see.
	 */

   /*
    * Builds the opening state of the game engine. One constructor gives every counter, cursor, timer
    * and lookup table its first value, then ties the engine to its canvas and screen size. Input
    * comes from the constructor arguments and from the static compact flag on the canvas. That flag
    * swaps in a smaller line height, fewer visible rows and a shorter main-menu list before the
    * screen geometry is stored. Once every field holds a value, the constructor works out the screen
    * centre, replaces the shared random generator, runs buffer setup, builds the renderer around this
    * engine, sets up buttons and, only at width 360, creates a background image.
    */
   /**
    * The order of the body matters. All defaults come first, then the compact override, then the
    * geometry and the random generator, then initBuffer, then the renderer, then initButtons, then
    * the background. Moving the compact branch above the defaults would let the defaults overwrite
    * the smaller layout. Creating the renderer earlier would hand it an engine whose later fields
    * are still unset.
    */
   public GameEngine(Control.GameCanvas controller, int screenWidth, int screenHeight2) {
      codeA0 = 0;
      codeA1 = 1;
      codeA2 = 2;
      codeA3 = 3;
      idleAnim = 4;
      codeA5 = 5;
      codeA6 = 6;
      codeA7 = 7;
      codeA8 = 8;
      codeA9 = 9;
      codeA10 = 10;
      codeA11 = 11;
      codeA12 = 12;
      codeA13 = 13;
      codeA14 = 14;
      codeA15 = 15;
      codeA16 = 16;
      codeA17 = 17;
      codeA18 = 18;
      codeA19 = 19;
      codeA20 = 20;
      codeA21 = 21;
      codeA22 = 22;
      keyBack = 23;
      codeA24 = 24;
      codeA25 = 25;
      codeA26 = 26;
      codeA27 = 27;
      codeA28 = 28;
      codeA29 = 29;
      codeA31 = 31;
      codeA32 = 32;
      codeA33 = 33;
      dirUp = 34;
      codeA35 = 35;
      gapSize = 36;
      codeA37 = 37;
      codeA38 = 38;
      codeA39 = 39;
      codeA40 = 40;
      marginSize = 41;
      codeA42 = 42;
      codeA43 = 43;
      codeA44 = 44;
      codeA45 = 45;
      codeA46 = 46;
      borderSize = 47;
      codeA48 = 48;
      cancelKey = 49;
      codeA50 = 50;
      codeA51 = 51;
      codeA52 = 52;
      codeA53 = 53;
      codeA54 = 54;
      codeA55 = 55;
      codeA56 = 56;
      codeA57 = 57;
      codeB0 = 0;
      codeB1 = 1;
      codeB2 = 2;
      codeB3 = 3;
      menuKey = 4;
      codeB5 = 5;
      codeB6 = 6;
      codeB7 = 7;
      codeB8 = 8;
      codeB9 = 9;
      baseAtk = 10;
      codeB11 = 11;
      codeB12 = 12;
      codeB13 = 13;
      keySelect = 14;
      codeB15 = 15;
      codeB16 = 16;
      codeB17 = 17;
      codeB18 = 18;
      codeB19 = 19;
      codeB20 = 20;
      codeB21 = 21;
      codeB22 = 22;
      codeB23 = 23;
      codeB24 = 24;
      codeB25 = 25;
      codeB26 = 26;
      codeB27 = 27;
      codeB28 = 28;
      codeB29 = 29;
      softKeyLeft = 30;
      castAnim = 31;
      codeB32 = 32;
      codeB33 = 33;
      codeB34 = 34;
      codeB35 = 35;
      codeB36 = 36;
      critChance = 37;
      codeB38 = 38;
      codeB39 = 39;
      codeB40 = 40;
      codeB41 = 41;
      codeB42 = 42;
      codeB43 = 43;
      codeB44 = 44;
      codeB45 = 45;
      codeB46 = 46;
      codeB47 = 47;
      codeB48 = 48;
      baseSpd = 49;
      codeB50 = 50;
      flyRate = 51;
      codeB52 = 52;
      codeB53 = 53;
      attackKey = 54;
      codeB55 = 55;
      itemKey = 56;
      codeB57 = 57;
      codeB58 = 58;
      codeB59 = 59;
      codeB60 = 60;
      codeB61 = 61;
      codeB62 = 62;
      codeB63 = 63;
      codeB64 = 64;
      codeB65 = 65;
      codeB66 = 66;
      codeB67 = 67;
      dirNone = 68;
      codeB69 = 69;
      codeB70 = 70;
      codeB71 = 71;
      codeB72 = 72;
      codeB73 = 73;
      codeB74 = 74;
      maxHp = 75;
      codeB76 = 76;
      codeB77 = 77;
      codeB78 = 78;
      codeB79 = 79;
      codeB80 = 80;
      damageTable = null;
      currentMap = 0;
      scrollY = 0;
      effectId = 0;
      prevStageIndex = 0;
      stageResource = 0;
      dropCount = 0;
      mapTop = 0;
      mapRight = 0;
      mapBottom = 0;
      areaLeft = 0;
      areaTop = 0;
      areaRight = 0;
      storedBonus = 0;
      faceDir = 0;
      attackPhase = 0;
      pendingScriptId = 0;
      bonusItem = 0;
      comboCount = 0;
      // nSFX starts at 3, one of the few counters here that does not begin at zero.
      nSFX = 3;
      inputStream = null;
      soundOn = 0;
      // Starts at -1 rather than 0, so the starting value can be told apart from index 0.
      targetIndex = -1;
      needsRedraw = false;
      busy = false;
      battleRunning = false;
      saveExists = 0;
      paused = false;
      // Four fixed bytes, rebuilt on each construction, so every engine gets its own copy of the
      // array.
      seqIcons = new byte[]{17, 6, 7, 4};
      pauseMenuIndex = 0;
      heroActor = null;
      actors = null;
      roomNpcs = null;
      comboHits = 0;
      bestCombo = 0;
      // Begins at -1 rather than 0, which separates its starting value from a countdown that has
      // reached zero.
      comboTimer = -1;
      maxFrames = 60;
      hitEffectTimer = 0;
      stageFlagMask = 3;
      bGetItemPause = 0;
      groupSizes = new byte[]{7, 7, 8, 9, 10};
      menuLimit = 10;
      charCount = 7;
      rowCount = 5;
      colCount = 4;
      modeCount = 2;
      justEntered = true;
      hpStep = 6;
      fadeMode = 3;
      sideMode = 1;
      zeroFlag = 0;
      hpChange = 0;
      dmgTotal = 0;
      maxGold = 1000;
      lineSize = 40;
      maxValue = 100;
      shotLimit = 6;
      comboMax = 20;
      cardLimit = 225;
      turnNo = 0;
      // activeCommand also starts at -1, matching targetIndex, so a fresh engine has no picked entry
      // at index 0.
      activeCommand = -1;
      commandTimer = 0;
      commandWindow = 32;
      // All nine entries start at -1. The array length is fixed here, so a queue longer than nine
      // commands needs a bigger array.
      commandQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
      scoreAdd = 0;
      totalHits = 0;
      textColor = 16771001;
      colorShade = 13745819;
      disabledColor = 8947848;
      flashCount = 0;
      highlightColor = 16711680;
      colorGreen = 3805952;
      flagNone = 0;
      bgm = 1;
      flagTwo = 2;
      menuSize = 3;
      flagFour = 4;
      flagFive = 5;
      flagSeven = 7;
      idleCount = 0;
      // Twelve entries laid out as six equal pairs. The middle pair sits between three rising
      // pairs and two falling pairs, so the sequence mirrors around it.
      buffer = new int[]{587202559, 587202559, 1157627903, 1157627903, 1728053247, 1728053247, -1996488705, -1996488705,
            1728053247, 1728053247, 1157627903, 1157627903};
      // Seventeen entries whose last two are equal, so index 15 and index 16 read the same value.
      panelColors = new int[]{789124864, 288295191, 573507863, 858720535, 1143933207, 1429145879, 1714358551, 1999571223,
            -2010183401, -1724970729, -1439758057, -1154545385, -869332713, -584120041, -298907369, -13694697,
            -13694697};
      confirmMode = 0;
      menuIndex = 0;
      itemCounts = new int[10];
      itemSlots = new int[8];
      specialReady = 1;
      scoreTable = new int[5];
      startTime = 0L;
      bonus = 0;
      baseScore = 0;
      extraInt10 = 0;
      roundHits = 0;
      phaseTag = 0;
      expEarned = 0;
      bonusTotal = 0;
      chapter = 0;
      lastHp = 0;
      heroBonusDamage = 0;
      heroBonusRange = 0;
      cameraMode = 0;
      duelStartX = 0;
      duelStartY = 0;
      challengeStage = 0;
      charClass = 0;
      challengeDifficulty = 0;
      cursorTarget = 0;
      slots = null;
      cursor = null;
      focusArea = 0;
      inSubMenu = 0;
      extraByte12 = 0;
      arenaBossIndex = 0;
      // Thirty-six entries: 1 to 35 in order, then 54 as the last one. Its length matches
      // roleViewNodes and sceneMusic, so index i can be used across all three.
      enterList = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 54};
      // Thirty-seven entries. The first thirty are -1 and only the last seven hold non-negative
      // values.
      slotIndexMap = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 2, 1, 0, 2, 3, 2, 4};
      // flagBytes, starSeeds, unlockIds and extraStrings1 each hold twenty entries, so one index
      // reaches the matching entry in all four. Every state starts at -1, and levels range from 1
      // to 6.
      flagBytes = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      starSeeds = new byte[]{1, 2, 3, 4, 2, 5, 2, 5, 1, 2, 4, 4, 5, 2, 3, 4, 5, 5, 6, 6};
      unlockIds = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 26, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
      challengeMarkerX = new int[]{88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88, 88};
      // Twenty name strings written as Unicode escapes. Many contain separator bars, so code that
      // displays them has to handle those characters.
      extraStrings1 = new String[]{"||\u72f1|||\u5352", "|\u5e97\u5c0f\u4e8c", "||\u5730||\u75de", "||\u5b98||\u5175",
            "||\u6253||\u624b", "||\u5b98||\u5175", "\u8d26\u623f\u5148\u751f", "||\u5bb6||\u4e01",
            "||\u72f1||\u5934", "\u5730\u75de\u5934\u76ee", "||\u5bb6||\u5c06", "||\u7f57||\u82b3",
            "||\u859b||\u4eae", "\u5b87\u6587\u6210\u60e0", "|\u5c24\u4fca\u8fbe", "||\u79e6||\u743c",
            "|\u5355\u96c4\u4fe1", "||\u7f57||\u6210", "\u5b87\u6587\u6210\u90fd", "$\u5b87\u6587\u6210\u90fd$"};
      challengeTexts = null;
      stripeWidth = 0;
      selectedOption = -1;
      optionIndex = 0;
      // Four rows of three values. Each row starts with a number from 7 to 10 and ends with 0 and
      // 1.
      levelTable = new short[][]{{7, 0, 1}, {8, 0, 1}, {9, 0, 1}, {10, 0, 1}};
      // Six rows whose first values run 18 to 23 in order, followed by a variable number of ids.
      // The last row holds twenty-six values that reach 200, which is why the table is short
      // rather than byte.
      mapLayer = new short[][]{{18, 2, 3, 12, 13, 39, 46, 50}, {19, 0, 1, 2, 3, 4, 20, 21, 22, 32, 33},
            {20, 0, 1, 2, 3, 5, 6, 8, 9, 11, 13, 14}, {21, 0, 1, 2, 3, 4, 5, 6, 7, 28, 29},
            {22, 0, 1, 2, 3, 7, 20, 21, 22, 35, 36},
            {23, 0, 1, 2, 3, 4, 5, 6, 21, 22, 25, 37, 38, 39, 40, 41, 42, 192, 193, 194, 195, 196, 197, 198, 199,
            200}};
      marqueeOffset = 0;
      mapIndex = 0;
      pageCount = 0;
      extraByte13 = 0;
      aimDir = 0;
      heroStartX = 0;
      heroStartY = 0;
      pageTop = 0;
      // Defaults to 6 visible rows, and the compact branch below lowers it to 5.
      maxItems = 6;
      chapterListRows = 5;
      pageCursor = 0;
      delay = 20;
      extraInt14 = 2;
      pageText = null;
      extraInt15 = 9;
      charIndex = 0;
      linePauseTicks = 0;
      partyMenuCursor = 1;
      linePauseLength = 20;
      // Ten scene ids for this menu table, while saveMenuLastIndex is set to 4 on the next line.
      mapData = new byte[]{7, 8, 17, 3, 4, 13, 12, 14, 15, 16};
      saveMenuLastIndex = 4;
      menuActions = new byte[]{4, -1, 17, 6, 7};
      // The pause menu's entries drawn from image set 31: the five normal images, then the five
      // highlighted ones, after the main menu's.
      optionImages = new byte[]{19, 20, 21, 22, 23, 24, 25, 26, 27, 28};
      // Twenty-four flags with only index 3 set to 1, so exactly one entry starts unlocked.
      animTable = new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      transitionFlashTimer = -1;
      stageParam119 = 40;
      waitTicks = -1;
      stageParam120 = 40;
      currentCard = -1;
      extraByte18 = -1;
      stageParam121 = 40;
      extraByte19 = -1;
      stageParam122 = 60;
      stageParam123 = 5;
      // Sized with the literal 60 instead of stageParam122. Changing stageParam122 alone would leave the
      // array at sixty entries.
      effects = new int[60];
      gameMode = 1;
      effectStartTimer = 6;
      battleMenu = null;
      // The HUD's tables: a magic type's icon in image set 43, and per frame of the HUD sprite the
      // icons' y bob and the status bars' x shift, one twelve-frame block per difficulty.
      magicIcons = new byte[]{11, 12, 13, 10, 9};
      hudBob = new int[]{20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      hudOffsets = new int[]{160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0, 160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0};
      // Six rows of three ints whose third value is always 0 or 1. Rows 2 and 4 hold identical
      // values.
      heroStartTable = new int[][]{{105, 140, 0}, {286, 300, 1}, {240, 274, 0}, {850, 270, 1}, {240, 274, 0}, {50, 274, 0}};
      midLayerScrollX = 0;
      introIdleTicks = 0;
      // Three offsets spaced one 240 step apart on either side of zero.
      cameraPath = new int[]{-240, 0, 240};
      // Like the code constants, each viewCode field equals the digit in its name, 0 to 9.
      stageParam124 = 0;
      stageParam125 = 1;
      stageParam126 = 2;
      stageParam127 = 3;
      stageParam128 = 4;
      helpPage = 5;
      shopState = 6;
      stageParam129 = 7;
      levelCount = 8;
      stageParam130 = 9;
      bannerPhase = 0;
      bannerAlpha = 0;
      bannerOffsetY = 0;
      shakeTimer = 0;
      challengeMode = 0;
      facing = 1;
      actByState = new byte[]{14, 15, 21, 22, 23};
      lastSkillLevel = 0;
      weaponIndex = 0;
      battleStarted = 0;
      // Seven equip slots starting at -1. skillTable and attackActs hold six entries each, so an
      // index of 6 is valid for the slots but not for those two tables.
      extraData = new byte[]{-1, -1, -1, -1, -1, -1, -1};
      skillTable = new byte[]{0, 0, 11, 12, 13, 17};
      attackActs = new byte[]{7, 7, 8, 9, 10, 17};
      // Each stateCode field equals the number in its name.
      stageParam131 = 0;
      stageParam132 = 1;
      stageParam133 = 2;
      stageParam134 = 4;
      stageParam135 = 5;
      ducking = 6;
      stageParam136 = 7;
      stageParam137 = 8;
      stageParam138 = 9;
      stageParam139 = 11;
      stageParam140 = 12;
      stageParam141 = 13;
      stageParam142 = 14;
      stageParam143 = 15;
      stageParam144 = 17;
      stageParam145 = 18;
      stageParam146 = 19;
      stageParam147 = 20;
      borderColor = 21;
      // Every value in the main and sub lists also exists as one of the stateCode constants above.
      // The extra list has three entries.
      hitStunTable = new byte[]{9, 8, 7, 11, 12};
      hurtActionTable = new byte[]{4, 19, 5, 6, 20};
      comboActs = new byte[]{21, 15, 22};
      bossPhase = -1;
      heroIdleFrames = 0;
      previousScrollX = 0;
      respawnState = 1;
      respawnCountdown = 20;
      fadeAlpha = 0;
      fadeStep = 0;
      textState = 0;
      extraShortArr = null;
      lastAction = -1;
      textMode = -1;
      charsPerLine = -1;
      textCols = -1;
      flashTimer = -1;
      scriptId = 0;
      scriptLabels = null;
      scriptStep = -1;
      scriptCount = -1;
      scriptDelays = null;
      // Seventeen entries with the last value repeated, so index 15 and index 16 give the same
      // color.
      nOffsetOnScreen = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920,
            -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216, -16777216};
      dialogLayout = -1;
      animTick = 0;
      tutorialStep = 0;
      animSlot = 0;
      frameIndex = 0;
      // Twenty-one entries, the same count as the rows of slotFrames, so one stage index can
      // reach both tables.
      loadTargets = new byte[]{3, 11, 4, 17, 15, 30, 30, 26, 31, 27, 32, 27, 32, 32, 27, 32, 32, 35, 35, 34, 35};
      // Every row ends with 102, and every row except the first starts with -100. The entry
      // written as faceDir is read once here, just after faceDir was set to 0, so that row stores
      // 0 and does not follow later changes to faceDir.
      slotFrames = new byte[][]{{100, 102}, {29, -31, 41, 43, 51, 44, 102},
            {102, -41, -45, 102, -101, -103, -105, -106, -100, -107, 31, 43, 44, 102},
            {-100, -41, -44, 45, -51, -54, 101, 102, 102, 103, 102, 102, 105, 102, 106, 102, 107, 120, 102},
            {-100, -101, 102, -103, -105, -106, 102, 31, 43, 44, -45, 102, 102},
            {-100, -101, 102, -103, 102, 102, -105, -106, -107, 102, 29, 41, 43, 44, 51, 102},
            {-100, -107, -105, -106, 102, -103, 29, 51, 102, 102, 102, 102},
            {-100, -101, 102, -103, -46, -105, -106, -107, 102, 43, 44, 51, 102, 102},
            {-100, -101, 102, faceDir, 102, 102},
            {-100, -41, -44, 45, -51, -54, -17, 48, 101, 11, 12, 13, 14, 15, 52, 102, 102, 103, 102, 102, 105, 120,
            102}, {-100, 102, -11, -12, -13, -14, -15, -48, -52, 102, 17, 106, 107, 102},
            {-100, -41, -44, -45, -51, -54, -17, 102, 102, 103, 101, 102, 102, 105, 102, 106, 102, 107, 120, 102},
            {-100, -101, -28, -36, 102, 17, 45, 25, 102}, {-100, -19, -56, -42, 50, 20, 11, 102},
            {-100, -20, 19, 102}, {-100, -19, 20, 102}, {-100, -37, 102},
            {-100, 34, 33, 51, 31, 108, 43, 29, 109, 102, 102},
            {-100, -18, -19, -20, -21, -22, -23, -34, -33, -51, -29, 102},
            {-100, -103, -41, -44, 45, -51, -31, -54, 110, 102, 111, 102, 105, 106, 102, 121, 102},
            {-100, -101, 102, -103, 102, 102, -105, -106, -107, 102, 31, 34, 33, 109, 29, 108, 41, 43, 44, 51, 102}};
      tipText = "";
      tipIndex = 0;
      extraInt19 = 0;
      extraByte23 = 0;
      itemCursor = 2;
      category = 0;
      extraBytes5 = null;
      scrollTop = 0;
      // Seven script lines by default, with a separate maximum of ten.
      itemPageRows = 7;
      itemCount = 10;
      weaponCursor = -1;
      armorSlot = -1;
      weaponItemIndex = -1;
      armorItemIndex = -1;
      effectSlot = 0;
      scrollOffset = 0;
      // itemListHeight is fixed at 135 here and is not adjusted by the compact branch.
      itemListHeight = 135;
      extraInt23 = 1;
      // Each spriteId constant holds the number in its own name, for example extraInt27 is 71.
      itemOffset = 18;
      armorIdOffset = 19;
      extraInt25 = 37;
      magicItemBase = 38;
      magicIconBase = 39;
      lastMagicItemId = 62;
      extraInt26 = 63;
      extraInt27 = 71;
      // Seventeen entries whose last value repeats, the same layout as the black and glow tables.
      cursorColors = alphaRampColors = new int[]{16303996, 301516668, 586729340, 871942012, 1157154684, 1442367356, 1727580028, 2012792700,
            -1996961924, -1711749252, -1426536580, -1141323908, -856111236, -570898564, -285685892, -473220,
            -473220};
      panelFillColor = -1;
      openDialogId = -1;
      // Exactly three entries, so any index above 2 throws ArrayIndexOutOfBoundsException.
      menuExtra = new int[]{10125338, 13434624, 1058366};
      primaryStat = 0;
      bBackPage = 0;
      // Sixteen entries written as Unicode escapes. Any index above 15 throws
      // ArrayIndexOutOfBoundsException.
      menuLabels = new String[]{"\u88c5\u5907", "", "\u786e\u8ba4\u53d8\u5356\u5269\u4f59\u7269\u54c1",
            "\u662f\u5426\u5220\u9664", "\u786e\u8ba4\u66ff\u6362\u6b64\u4f4d\u7f6e", "\u7ed1\u5b9a\u4e94\u884c",
            "\u89e3\u9664\u4e94\u884c\u7ed1\u5b9a", "",
            "\u6b64\u7269\u54c1\u4ee5\u88c5\u5907 \u786e\u5b9a\u66ff\u6362", "",
            "\u786e\u5b9a\u5356\u51fa\u7269\u54c1", "\u786e\u5b9a\u8d2d\u4e70\u7269\u54c1",
            "\u786e\u5b9a\u8fdb\u5165\u6218\u5f79", "", "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355", ""};
      attackNext = 0;
      attackPrev = 0;
      defenseBase = 0;
      defensePrev = 0;
      lifeNext = 0;
      lifePrev = 0;
      critPrev = 0;
      critNext = 0;
      magicPrev = 0;
      magicNext = 0;
      luckPrev = 0;
      luckNext = 0;
      attackValue = 0;
      heroMaxLife = 0;
      critRate = 0;
      heroMaxMagic = 0;
      defenseValue = 0;
      attackPower = 0;
      extraByte29 = 0;
      extraByte30 = 0;
      spriteOffsetX = 0;
      extraByte31 = 0;
      attackGap = null;
      defenseGap = null;
      // Two rows, each holding the pair 0 and 1.
      layoutTable = new int[][]{{0, 1}, {0, 1}};
      letterboxState = 0;
      extraByte33 = 0;
      letterboxX = 0;
      letterboxY = 0;
      letterboxWidth = 0;
      fadeTarget = 0;
      fadeProgress = 0;
      fadeSpeed = 0;
      introHoldTicks = 0;
      introStageTick = 0;
      // extraInt45 starts at 32 whatever the screen size. The compact branch changes defaultAction
      // but not this value.
      extraInt45 = 32;
      introStage = 0;
      extraInt46 = 0;
      extraInt47 = 0;
      puzzleCells = null;
      mapTileStride = 6;
      extraByte34 = 2;
      extraByte35 = 0;
      mapViewX = 0;
      mapViewY = 0;
      // The map cursor moves in steps of 8, the only map value here that does not start at zero.
      scrollSpeed = 8;
      maxViewX = 0;
      minViewX = 0;
      maxViewY = 0;
      minViewY = 0;
      extraInt49 = 0;
      extraInt50 = 0;
      // Thirty-six entries, the same length as enterList and sceneMusic, with zero appearing many
      // times.
      roleViewNodes = new int[]{0, 15, 13, 5, 6, 13, 0, 10, 27, 30, 25, 24, 18, 21, 20, 13, 0, 0, 11, 9, 24, 24, 19, 12, 8, 20,
            0, 22, 0, 7, 23, 19, 0, 0, 21, 24};
      // Two rows of twelve colors. The second row reads the same forwards and backwards.
      cycleColors = gridCells = new int[][]{{16600397, 16656167, 16711680, 16656167, 16600397, 16615046, 16615046, 16600397, 16656167,
            16656167, 16711680, 16656167},
            {8508413, 6736637, 4964604, 3061243, 1420281, 304632, 304632, 1420281, 3061243, 4964604, 6736637,
            8508413}};
      slotIds = new byte[]{44, 46, 47, 48};
      // Five identical rows that rise by 5 from 5 to 25. Each row is a separate array, so changing
      // one row leaves the others as they are.
      extraByteMatrix1 = new byte[][]{{5, 10, 15, 20, 25}, {5, 10, 15, 20, 25}, {5, 10, 15, 20, 25}, {5, 10, 15, 20, 25},
            {5, 10, 15, 20, 25}};
      pickupTimer = -1;
      pickupItem = 0;
      pickupAmount = 0;
      stageParam148 = 24;
      stageParam149 = 4;
      // Eighteen ints forming nine pairs, with every component equal to -50, 0 or 50.
      dropOffsets = new int[]{0, 0, -50, 0, 50, 0, 0, 50, 0, -50, -50, 50, 50, 50, -50, -50, 50, -50};
      // Six rows of four or five bytes. The first row ends with -2, while the others use -1
      // entries in the middle.
      mapFixedDrops = new byte[][]{{58, -1, -1, -2}, {49, 4, 59, -1, -1}, {39, 1, 44, -1, -1}, {40, 3, 55, -1, -1},
            {51, 3, 56, 4, 61}, {47, 2, 52, 4, 62}};
      weaponId = 0;
      weaponCritical = 0;
      weaponLuck = 0;
      weaponAttack = 0;
      armorId = 0;
      armorLuck = 0;
      armorHeavyHit = 0;
      armorDefense = 0;
      armorLife = 0;
      armorMagic = 0;
      goldAmount = 0;
      goalValue = 0;
      heroLevel = 0;
      heroExperience = 0;
      // Seven party slots. Only the first starts at 0, and the rest are -1.
      teamCounts = new int[]{0, -1, -1, -1, -1, -1, -1};
      // Two rows of five empty slots at -1. equippedItems lists the two rows as 0 then 1.
      entityRewards = new byte[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
      equippedItems = new byte[]{0, 1};
      entityItemColumn = 0;
      nPetOnScreen = 1;
      entitySkillColumn = 2;
      extraByte37 = 3;
      extraByte38 = 4;
      // Five icon ids, one for each of entityItemColumn to extraByte38.
      extraBytes6 = new byte[]{11, 12, 13, 10, 9};
      // Both tables repeat the same twelve-entry block twice. The bonus table has three extra
      // zeros, so it holds 27 entries against 24 for the experience table.
      extraBytes7 = new byte[]{20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      extraIntArr8 = new int[]{160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0, 160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0};
      expToNextLevel = 0;
      typedChars = 0;
      lineIndex = 0;
      panelPixels = null;
      nTileSpan = 240;
      gridHeight = 40;
      hpIndex = 0;
      animMax = 13;
      animMode = 0;
      animStart = 0;
      animStep = 0;
      animEnd = 0;
      animLoopCount = 0;
      tradeMode = 0;
      tradeRowLimits = new int[]{14, 15, 24, 9, 9, 9};
      tradeRow = 0;
      tradeVisibleRows = 7;
      tradeTopRow = 0;
      tradeScroll = 0;
      // Three type names match the three rows of tradeStock, which hold 15, 16 and 25 ids.
      itemNames = new String[]{"\u6b66\u5668", "\u94e0\u7532", "\u7075\u6839"};
      tradeStock = new byte[][]{{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34},
            {38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62}};
      lastSprite = 0;
      mapNumber = 0;
      cartoonStepIndex = 0;
      stepCount = 0;
      stepType = 0;
      markerKind = 0;
      stepX = 0;
      stepY = 0;
      stepWidth = 0;
      stepHeight = 0;
      lastFrame = 0;
      timer = 0;
      imageIndex = 0;
      stepTimer = 0;
      flipMode = 0;
      layoutIndex = 0;
      animLoops = 0;
      cartoonEventStride = 2;
      stepData = null;
      layoutRow = null;
      dialogTable = null;
      cutsceneFrames = null;
      boxWidth = 0;
      lineSpacing = 0;
      textRight = 0;
      textTop = 0;
      lines = null;
      // Fifteen rows. The first three share a longer common start, and the rest all begin 0, 39,
      // 53, 38.
      extraIntMatrix2 = new int[][]{{64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56},
            {64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56, 1, 49},
            {64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56, 26, 49, 76}, {0, 39, 53, 38, 68, 72},
            {0, 39, 53, 38, 68, 70}, {0, 39, 53, 38, 68, 70}, {0, 39, 53, 38, 65, 25, 3, 13},
            {0, 39, 53, 38, 65, 25, 3, 13}, {0, 39, 53, 38, 66, 29, 31, 57, 37, 27, 12},
            {0, 39, 53, 38, 66, 29, 31, 57, 37}, {0, 39, 53, 38, 66, 32}, {0, 39, 53, 38, 69},
            {0, 39, 53, 38, 69, 33}, {0, 39, 53, 38, 69, 34}, {0, 39, 53, 38, 66, 76, 78}};
      roadClosedData = null;
      nKind = 5;
      jumpState = 0;
      invulnTimer = -1;
      timerA = -1;
      screenFlashTimer = -1;
      sceneCountdown = -1;
      timerB = -1;
      luck = 0;
      menuTop = 0;
      menuScroll = 0;
      menuVisible = 7;
      menuCount = 10;
      spoilsCursor = 0;
      itemKind = 0;
      extraByte54 = 0;
      spoilsWeaponId = 0;
      bagWeaponCritical = 0;
      bagWeaponLuck = 0;
      bagWeaponAttack = 0;
      bagArmorId = 0;
      bagArmorHeavyHit = 0;
      bagArmorMagic = 0;
      bagArmorLuck = 0;
      bagArmorDefense = 0;
      bagArmorLife = 0;
      spoilsSlots = new byte[10];
      elementTable = new byte[]{0, 1, 2, 3, 4, 1, 4, 3, 0, 2, 3, 0, 4, 2, 1};
      // Six rows of differing lengths. An index that is valid in one row may be out of range in
      // another.
      waveTable = new byte[][]{{71, 77, 75, 76, 78, 52, 50, 62, 54, 0, 1, 9, 17, 26, 25, 51, 49, 43, 57, 39, 58, 15, 23, 7,
            56, 53, 79, 38, 44, 45, 46, 47, 48},
            {70, 72, 73, 74, 76, 61, 52, 50, 62, 54, 0, 2, 3, 5, 7, 15, 49, 43, 10, 13, 39, 38, 18, 11, 18, 23, 19,
            51, 30, 59, 58, 59, 53},
            {60, 61, 76, 77, 62, 54, 0, 3, 13, 19, 11, 25, 49, 43, 2, 50, 52, 10, 15, 18, 7, 5, 23, 38, 53, 21, 39,
            51, 58, 59, 31},
            {57, 44, 60, 50, 62, 54, 0, 39, 51, 49, 43, 57, 59, 58, 52, 37, 31, 6, 14, 20, 4, 22, 12, 38, 53, 27,
            29, 32},
            {8, 22, 24, 55, 62, 54, 0, 39, 51, 21, 28, 6, 28, 14, 38, 53, 49, 43, 59, 57, 58, 50, 52, 3, 19, 11, 5,
            13, 33, 16, 6, 26, 34},
            {62, 54, 60, 0, 39, 51, 50, 52, 76, 78, 49, 43, 57, 58, 37, 59, 38, 53, 6, 14, 12, 22, 4, 20, 27, 29,
            30, 35, 55, 56}};
      animation = null;
      playSeq = 0;
      alternateMusicMap = -1;
      cardSet = -1;
      mapConfig = null;
      focusIndex = -1;
      extraFlag = false;
      hoveredNpcIndex = -1;
      obstacleBoxes = null;
      mapNames = null;
      sellFactor = 9;
      goalIndex = 0;
      extraByte57 = -1;
      extraByte58 = 0;
      spawnTimer = 0;
      spawnLimit = 0;
      hero = null;
      enemies = null;
      fadeState = -1;
      listMode = 0;
      // Twelve ints, read as three groups of four.
      extraIntArr12 = new int[]{94, 155, 60, 12, 60, 145, 120, 30, 17, 128, 204, 63};
      panelIndex = 0;
      currentTrack = 0;
      listFlag = -1;
      bagSlots = null;
      equipSlots = null;
      taskText = null;
      scrollLine = -1;
      listRow = 0;
      pageSize = 4;
      extraString = "";
      pageCol = 0;
      pageRows = 6;
      subCount = 0;
      subCursor = 0;
      // Twenty ints, read as five groups of four. Some groups begin with negative values.
      panelRects = new int[]{-10, 275, 15, 15, -10, 213, 78, 77, 1, 160, 120, 130, 1, 107, 168, 183, 1, 100, 182, 190};
      // Thirty-six entries matching enterList in length. Most are -1, and the rest take the values 0,
      // 1, 2, 3 or 9.
      sceneMusic = new byte[]{-1, -1, -1, 0, 0, -1, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, 9, 2, 3, -1, -1, -1, -1, -1, 1,
            1, 9, -1, -1, 2, -1, -1, -1, 1, 1};
      currentMusic = -1;
      musicOn = false;
      volume = 40;
      dirty = false;
      stateMask = new byte[]{3, 4, 10, 11, 12, 13, 17, 30, 19, 25, 26, 30, 27, 34, 35};
      // stageMusic, alternateStageMusic and extraBytes14 all hold six entries. The two rate arrays start with
      // equal values but are separate objects.
      stageMusic = new byte[]{6, 7, 8, 6, 8, 7};
      alternateStageMusic = new byte[]{5, 4, 5, 4, 5, 4};
      extraBytes14 = new byte[]{5, 4, 5, 4, 5, 4};
      npcFlags = null;
      deferTimer = 0;
      menuView = null;
      battleStage = 0;
      // Eight entries ending in -1, the same length as mainMenuIcons below, so one index covers
      // both.
      mainMenuItems = new byte[]{5, 17, 35, 6, 7, 8, 37, -1};
      mainMenuIndex = 0;
      newGame = 0;
      fireRootRemoved = 0;
      extraByte69 = 0;
      menuArrowOffset = 0;
      mainMenuIcons = new byte[]{0, 1, 2, 3, 4, 5, 18, 6};
      fadeLimit = 47;
      duelManTable = null;
      duelXmlTable = null;
      pointTable = null;
      duelPointRows = null;
      duelFiveTable = null;
      spriteFrames = null;
      fixedCards = null;
      mapStartRow = null;
      mapTiles = null;
      // Three zero bytes, created fresh for each engine.
      actionBuffer = new byte[]{0, 0, 0};
      // smaller layout and shorter menus on the compact screen
      if (Control.GameCanvas.compactMode) {
         // Reads the static compact flag once, so changing the flag later does not touch an engine
         // already built. Both menu arrays shrink from eight entries to six together: scenes 35
         // and 37 and icons 2 and 18 are dropped, which keeps the two lists the same length.
         defaultAction = 26;
         maxItems = 5;
         mainMenuItems = new byte[]{5, 17, 6, 7, 8, -1};
         mainMenuIcons = new byte[]{0, 1, 3, 4, 5, 6};
      }
      this.controller = controller;
      this.screenWidth = screenWidth;
      this.screenHeight = screenHeight2;
      // A right shift by one halves the value and rounds down. A width of 360 gives 180, and a
      // height of 320 gives 160.
      centerX = this.screenWidth >> 1;
      centerY = this.screenHeight >> 1;
      // Replaces the static generator shared by all engines, so earlier holders of the old
      // reference keep using it while new reads see the new one.
      random = new Random();
      // Only now does idleTicks leave its initial -1, after the geometry has been stored.
      idleTicks = 0;
      // Runs before the renderer exists, so the renderer field is still null during this call.
      initBuffer();
      // The renderer receives this engine after all the assignments above, so anything it reads
      // while being built already holds its starting value.
      this.renderer = new ScreenRenderer(this);
      // Called after the renderer has been created, so by this point both the geometry and the
      // renderer are in place.
      this.initButtons();
      // Only an exact width of 360 creates the image. Widths such as 359 or 480 leave background
      // null. Image.createImage with a width and height gives a mutable image that can be drawn
      // into.
      if (this.screenWidth == 360) {
         this.background = Image.createImage(360, 360);
      }

   }

	/*
	 * Drives a J2ME game through one numeric scene state. update() runs the logic, drawScene() paints,
	 * and key and touch input go to per-scene handlers chosen by the same sceneState value. Keys are
	 * not handled when they arrive: queueKey() stores one pending key, and update() delivers it
	 * through processPendingInput() before the scene's logic step. Touches become key codes by
	 * hit-testing rectangles and circles, and each code is passed to the controller's keyPressed. On
	 * 360-wide screens the game is drawn off-screen and framed by virtual button panels. Music comes
	 * from one MIDI Player, rebuilt whenever the scene's track changes.
	 */

	/**
	 * On 360-wide screens the game is drawn into the background image, which is copied at x=140
	 * between two side panels. The right panel starts at 500, because 140 + 360 = 500. The hover
	 * highlight uses anchor 3 (HCENTER | VCENTER), so it is centred on the button's stored centre.
	 */
	public void paintScreen(Graphics g) {
		if (screenWidth == 360) {
			// The off-screen Graphics is made once and then reused for every frame.
			if (graphics == null) {
				graphics = background.getGraphics();
			}
			drawScene(graphics);
			// 游戏画面右移140像素，两侧绘制虚拟按键面板
			g.drawImage(background, 140, 0, 0);
			g.drawImage(controller.picCache[3][41], 0, 0, 0 );
			g.drawImage(controller.picCache[3][40], 500, 0, 0 );
			if(hoverIndex!=-1 ){
				g.drawImage(controller.picCache[3][42], buttons[hoverIndex][0],buttons[hoverIndex][1], 3 );
			}
		} else {
			drawScene(g);
		}
	}

	/**
	 * Points the shared renderer at the given Graphics, then paints the current scene and the
	 * overlays. reset() is called from here, so it runs once per painted frame, and never while
	 * paused.
	 */
	public void drawScene(Graphics g) {
		renderer.graphics = g;
		// DirectGraphics is fetched again every frame because the Graphics object can differ
		// between calls.
		if (!Control.GameCanvas.noDirectGraphics) {
			renderer.directGraphics = DirectUtils.getDirectGraphics(renderer.graphics);
		}
		renderer.graphics.setClip(0, 0, screenWidth, screenHeight);
		renderer.graphics.setFont(renderer.font);

		if (bPause) {
			renderer.drawPauseMessage();
			return;
		}

		switch (this.sceneState) {
		case 0:
			LogoScreen.drawSplash(g);
			break;
		case 1:
			renderer.drawLoading();
			break;
		case 2:
			renderer.drawSoundPrompt();
			if (active) {//测试用
				g.setColor(0xff0000);
				g.drawString("测试版", 10, 10, 0);
			}
			break;
		case 3:
			renderer.drawEnterHint();
			break;
		case 4:
			renderer.drawBottomButtons();
			break;
		case 5:
			renderer.drawExitConfirm();
			break;
		case 6:
			renderer.drawVolumeSetting();
			break;
		case 7:
			renderer.drawHelpPage();
			break;
		case 8:
			renderer.drawAboutScreen();
			break;
		case 10:
			renderer.drawStatusPanel();
			break;
		case 11:
			renderer.drawChapterList();
			break;
		case 12:
			renderer.drawPartyPanel();
			break;
		case 13:
			renderer.drawRankBoard();
			break;
		case 14:
			renderer.drawQuestPanel();
			break;
		case 15:
			renderer.drawImageList();
			break;
		case 16:
			renderer.drawMapLayer();
			break;
		case 17:
			renderer.drawMapScene();
			break;
		case 18:
			renderer.drawBackground();
			break;
		case 19:
			renderer.drawStoryPage();
			break;
		case 21:
			renderer.drawDialogueBox();
			break;
		case 22:
			renderer.drawKeyHint();
			break;
		case 23:
			renderer.drawLoadingProgress();
			break;
		case 24:
			renderer.drawCharacterStats();
			break;
		case 25:
			renderer.drawEquipmentList();
			break;
		case 26:
			renderer.drawInventory();
			break;
		case 27:
			renderer.drawCutsceneStep();
			break;
		case 28:
			renderer.drawMiniMap();
			break;
		case 29:
			renderer.drawTaskPanel();
			break;
		case 30:
			renderer.drawChapterDetail();
			break;
		case 33:
			renderer.drawShop();
			break;
		case 34:
			renderer.drawChallengeScene();
			break;
		case 35:
			renderer.drawChallengeMenu();
			break;
		case 36:
			LogoScreen.drawLastScreen(g);
			break;
		}
		// Overlays come after the scene so they are drawn on top of it.
		if(openDialogId >= 0){
			renderer.drawMenu();
		}

		reset();

		// Scenes 21 and 22 never show the item window, the tiled area or the back-page overlay.
		if (sceneState != 21 && sceneState != 22) {
			// 获得物品窗口
			if (activeCommand >= 0) {
				renderer.drawMessageWindow();
			}
			if ( atStart() != 0 ) {
				// hpIndex picks which entry of nOffsetOnScreen is passed as the tiled area's
				// last argument.
				renderer.drawPanel(animStart, animStep, animEnd, animLoopCount, nOffsetOnScreen[hpIndex]);
			}
			// 返回上一页面
			if (letterboxState > 0) {
				renderer.drawLetterbox();
			}
		}
	}

	/**
	 * A pending key is delivered first, even while paused, so a key can end the pause. The
	 * counters advance only when not paused, and music is checked last so it sees any scene change
	 * made in this step.
	 */
	public void update() {
		if (bTwiceReady) {
			processPendingInput();
		}

		if (bPause) {
			return;
		}

		tick++;
		idleTicks++;
		nDrawTime++;

		switch (this.sceneState) {
		case 0:
			idleUpdate();
			break;
		case 1:
			updateStoryStep();
			break;
		case 2:
			stepIdle();
			break;
		case 3:
			checkDuelWin();
			break;
		case 4:
			updateMenuReady();
			break;
		case 5:
			refreshScreen();
			break;
		case 6:
			refreshIfMenu();
			break;
		case 7:
			refreshIfOnScreen();
			break;
		case 8:
			refreshSoftScreen();
			break;
		case 10:
			refreshCursor();
			break;
		case 11:
			redraw();
			break;
		case 12:
			showDescLines();
			break;
		case 13:
			refreshCurrentScreen();
			break;
		case 14:
			updateScroll();
			break;
		case 15:
			idle();
			break;		
		case 16:
			tickResult();
			break;
		case 17:
			clearBoard();
			break;
		case 18:
			onReset();
			break;
		case 19:
			updateRespawn();
			break;
		case 21:
			tickScript();
			break;
		case 22:
			tickBlink();
			break;
		case 23:
			stepLoading();
			break;
		case 24:
			tickBlink();
			break;
		case 25:
			onBack();
			break;
		case 26:
			leaveScene();
			break;
		case 27:
			// In scene 27 the step logic is held back while the item window is open.
			if (activeCommand < 0)
				updateStep();
			break;
		case 28:
			updateView();
			break;
		case 29:
			updateWave();
			break;
		case 30:
			updateIntro();
			break;
		case 31:
			updateShake();
			break;
		case 33:
			updateTicks();
			break;
		case 34:
			updateFrame();
			break;
		case 35:
			tickSlots();
			break;
		}

		if (atStart() != 0) {
			stepAnim();
		}

		if (letterboxState > 0) {
			updateLetterbox();
		}

		updateMusic();
	}

	/**
	 * bInputBuf is cleared first, so each queued key is handled once: by the pause path, the
	 * item-window path or the scene's handler.
	 */
	public void processPendingInput() {
		if (!bInputBuf) {
			return;
		}

		bInputBuf = false;
		if (bPause) {
			handleConfirmOnDuel(pendingKey);
			return;
		}
		if (activeCommand >= 0) {
			extendCommandWindow(pendingKey);
			return;
		}

		switch (this.sceneState) {
		case 0:
			answerSoundPrompt(pendingKey);
			break;
		case 1:
			handleKeyNoop(pendingKey);
			break;
		case 2:
			 handleSoftKey(pendingKey);
			break;
		case 3:
			 handleBackKey(pendingKey);
			break;
		case 4:
			 handleMainMenuKey(pendingKey);
			break;
		case 5:
			 handleMenuAction(pendingKey);
			break;
		case 6:
			 handleSliderKey(pendingKey);
			break;
		case 7:
			 handleMenuCursor(pendingKey);
			break;
		case 8:
			 onConfirmKey(pendingKey);
			break;
		case 10:
			 handleTab(pendingKey);
			break;
		case 11:
			 moveScroll(pendingKey);
			break;
		case 12:
			 handlePartyMenuKey(pendingKey);
			break;
		case 13:
			 handleSpecialKey(pendingKey);
			break;
		case 14:
			 handleMenuKey(pendingKey);
			break;
		case 15:
			 handleSaveMenu(pendingKey);
			break;
		case 16:
			 skipTurn(pendingKey);
			break;
		case 17:
			 handleMapSceneKey(pendingKey);
			break;
		case 18:
			 onIdle(pendingKey);
			break;
		case 19:
			 handleAction(pendingKey);
			break;
		case 21:
			onScriptKey(pendingKey);
			break;
		case 22:
			checkTutorialKey(pendingKey);
			break;
		case 23:
			 onAction(pendingKey);
			break;
		case 24:
			 onActionKey(pendingKey);
			break;
		case 25:
			 handleItemKey(pendingKey);
			break;
		case 26:
			 handleCursorKey(pendingKey);
			break;
		case 27:
			 handleStepKey(pendingKey);
			break;
		case 28:
			 handleKeyAction(pendingKey);
			break;
		// Scene 29 ignores which key was pressed and only runs its stage check.
		case 29:
			 checkStageState();
			break;
		case 30:
			 handleEvent(pendingKey);
			break;

		case 33:
			 handleTradeKey(pendingKey);
			break;

		case 34:
			 handleCameraKey(pendingKey);
			break;

		case 35:
			 handleKey(pendingKey);
			break;
		case 36:
			// Scene 36 reacts only to codes 5 and 6. Code 5 stops both the MIDlet and the
			// controller, code 6 stops only the controller, and both then ask for garbage
			// collection.
			switch (pendingKey) {
			case 5:
				Control.GameCanvas.midlet.openWebsite();
				controller.stop();
				System.gc();
				return;
			case 6:
				controller.stop();
				System.gc();
				return;
			default:
				return;
			}
		}
	}

	/**
	 * Turns a touch at (x, y) into key codes given to controller.keyPressed. Pause and the item
	 * window come first and take the whole touch. Then the virtual buttons are checked, then
	 * hint-window buttons, then each scene's soft buttons. initButtons must have run on 240- and
	 * 360-wide screens, since buttons is read there without a null check.
	 */
	public void handlePress(int x, int y) {
		if (bPause) {
			controller.keyPressed(-7);
			return;
		}
		if (activeCommand >= 0) {
			controller.keyPressed(-5);
			return;
		}
		
		if (screenWidth == 240){
			// On 240-wide screens the virtual buttons only work in scenes 17, 22 and 34; scene 22
			// moves them up by 30 pixels.
			if(sceneState == 17|| sceneState == 22 || sceneState == 34){
				buttonYOffset = 0;
				
				if(sceneState == 22){
					buttonYOffset = -30;
				}
				
				for (int i = 0; i < buttons.length; i++) {
					if(isInsideRect(x, y, buttons[i][0], buttons[i][1]+buttonYOffset, buttons[i][2], buttons[i][3])){
						hoverIndex = i;
						controller.keyPressed(buttons[i][4]);
						return;
					}
				}
			}
		} else if (screenWidth == 360) {
			// Virtual buttons are tested in full-screen coordinates. Only after none is hit is x
			// shifted by 140 into game coordinates, so a touch at x=150 reaches the scene as x=10.
			for (int i = 0; i < buttons.length; i++) {
				if(isInsideCircle(x, y, buttons[i][0], buttons[i][1],buttonYOffset)){
					hoverIndex = i;
					controller.keyPressed(buttons[i][2]);
					return;
				}
			}
			// 换算到游戏画面坐标
			x-=140;
		}
		
		// When the hint menu's frame byte 7 is 3, its buttons take the whole touch.
		if (openDialogId >= 0 && dialogMenu != null) {
			if ((byte) dialogMenu.getState()[7] == 3) {
				if (isInsideRect(x, y, 0, screenHeight - 28, 68, 28)) {
					controller.keyPressed(-6);
				} else if (isInsideRect(x, y, screenWidth - 68, screenHeight - 28, 68, 28)) {
					controller.keyPressed(-7);
				} else if (isInsideRect(x, y, centerX - 40 - 30, centerY - 3, 60, 28)) {
					// A tap on the entry that is already selected (selected) sends -5; a tap on
					// the other entry sends -3 or -4 instead.
					if (dialogMenu.selected == 0) {
						controller.keyPressed(-5);
					} else {
						controller.keyPressed(-3);
					}
				} else if (isInsideRect(x, y, centerX - 40 - 30 + 80, centerY - 3, 60, 28)) {
					if (dialogMenu.selected == 0) {
						controller.keyPressed(-4);
					} else {
						controller.keyPressed(-5);
					}
				}
				return;
			} else if (dialogMenu.labels != null) {
				// optionData gives each entry's centre x and top y, and each hit box is 40x20
				// around that x. direction 0 uses -3/-4 to move between entries; any other value
				// uses -1/-2.
				int[][] ary = dialogMenu.optionData;
				if (dialogMenu.direction == 0) {
					if (isInsideRect(x, y, ary[0][0] - 20, ary[0][1], 40, 20)) {
						if (dialogMenu.selected == 0) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-3);
						}
						return;
					} else if (isInsideRect(x, y, ary[1][0] - 20, ary[1][1], 40, 20)) {
						if (dialogMenu.selected == 1) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-4);
						}
						return;
					}
				} else {//上下
					if (isInsideRect(x, y, ary[0][0] - 20, ary[0][1], 40, 20)) {
						if (dialogMenu.selected == 0) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-1);
						}
						return;
					} else if (isInsideRect(x, y, ary[1][0] - 20, ary[1][1], 40, 20)) {
						if (dialogMenu.selected == 1) {
							controller.keyPressed(-5);
						} else {
							controller.keyPressed(-2);
						}
						return;
					}
				}
			}
		}

		switch (this.sceneState) {
		case 0:
		{
			// At 240 wide, the left soft button spans x 30..100 and the right one spans x
			// 160..230. At 360 the left button starts at 100 and the right one at 220.
			int padding = 30, width = 80;
			if (screenWidth == 360) {
				padding = 100;
				width = 140;
			}
			// The right button is tested only if the left one missed, so one touch never sends
			// both keys.
			if(!hitButtonKey(x, y, padding, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - width, screenHeight - 30, 70, 30, -7);
			}
		}
			break;
		case 2:
			// Circle centres sit 30 pixels above the bottom edge, with radius 26. The test is
			// strict, so a touch exactly 26 pixels from a centre misses.
			if(!hitCircleKey(x, y, 0, screenHeight - 30, 26, -6)){
				hitCircleKey(x, y, screenWidth - 30, screenHeight - 30, 26, -7);
			}
			break;
		case 3:
			controller.keyPressed(-5);
			break;
		case 4:
			// If centerX is 120, the centre button spans x 70..170, the left arrow 40..70 and
			// the right arrow 170..200. Shared edge pixels go to the centre button because it is
			// tested first.
			if (!hitButtonKey(x, y, centerX - 50, screenHeight - 45, 100, 30, -5)) {
				if (!hitButtonKey(x, y, centerX - 50 - 30, screenHeight - 45, 30, 30, -3)) {
					hitButtonKey(x, y, centerX + 50, screenHeight - 45, 30, 30, -4);
				}
			}
			break;
		case 5:
		{ // 确认回标题
			// Rebuilds the confirm dialog's box from the prompt's width. With a string width of
			// 100, dialogWidth is 180, dialogCX becomes 80/2 + 5 = 45, and on a 240-wide screen
			// dialogX is 30.
			dialogCX = 80;
			dialogWidth = renderer.font.stringWidth("重新开始，存档清空?") + dialogCX;
			dialogCX = dialogCX / 2 + 5;
			dialogHeight = 100;
			dialogX = (screenWidth - dialogWidth)/2;
			dialogY = (screenHeight - dialogHeight)/2;
			if (isInsideRect(x, y, dialogX + dialogCX - 10, dialogY + dialogHeight - 10
					- renderer.lineHeight - 10, renderer.charWidth + 20, renderer.lineHeight + 20)) {
				// soundOn says which of the two choices is current. Tapping the current one sends -5;
				// tapping the other sends the key that moves to it.
				if(soundOn == 0)
					controller.keyPressed(-5);
				else
					controller.keyPressed(-3);
			} else if (isInsideRect(x, y, dialogX + dialogWidth - dialogCX - cellWidth - 10,
					dialogY + dialogHeight - 10 - renderer.lineHeight - 10,
					renderer.charWidth + 20, renderer.lineHeight + 20)) {
				if(soundOn == 0)
					controller.keyPressed(-4);
				else
					controller.keyPressed(-5);
			}
		}
			break;
		case 6:
			{
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 7: {
			if( !hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7) &&
					!hitButtonKey(x, y, centerX - 40, screenHeight - 50, 40, 50, -3)){
				hitButtonKey(x, y, centerX, screenHeight - 50, 40, 50, -4);
			}
		}
			break;
		case 8:
			hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			break;
		case 10:
			hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			break;
		case 11:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 12:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 14:
		{
			// panelRects is a flat array with pageSize values per panel. Offsets 1, 2 and 3
			// hold the panel's y, width and height, and the two buttons are placed inside that
			// box.
			int nY = panelRects[scrollLine * pageSize + 1];
			int nWidth = panelRects[scrollLine * pageSize + 2];
			int nHeight = panelRects[scrollLine * pageSize + 3];
			int nLeft = 7;
			int nTop = nY + 40;
			if(!hitButtonKey(x, y, nLeft - 5, nTop + nHeight - 40 - renderer.lineHeight - 5, 50, renderer.lineHeight + 10, -6)){
				hitButtonKey(x, y, nLeft + nWidth - 14 - 45, nTop + nHeight - 40 - renderer.lineHeight - 5, 50, renderer.lineHeight + 10, -7);
			}
		}
			break;

		case 17:
		{
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}

		}
			break;
		case 18:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 19:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;

		case 21:
			controller.keyPressed(-5);
			break;
		
		case 24:
			controller.keyPressed(-5);
			break;
		case 25:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
			
		case 26:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
					
		case 27:
			if(screenWidth == 240){
				// On 240-wide screens a tap anywhere in scene 27 calls handleStepKey directly with
				// 14, without going through the controller.
				strCartoon = "cartoon";
				handleStepKey(14);
			}
			break;

		case 28:
			if( !hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7) ){
				// The middle area is inset 40 pixels left and right and 45 pixels top and bottom;
				// on a 240x320 screen that is x 40..200, y 45..275. A tap above, below, left or
				// right of it sends -1, -2, -3 or -4. Taps inside it, or exactly on its edges,
				// send nothing.
				dialogX = 40;
				dialogWidth = screenWidth - dialogX*2;
				dialogY = 45;
				dialogHeight = screenHeight - dialogY*2;
				
				// 点击中间区域以外的四边，模拟方向键
				if(y> dialogY && y < dialogY + dialogHeight){
					if(x<dialogX){
						controller.keyPressed(-3);
					}else if(x>dialogX + dialogWidth){
						controller.keyPressed(-4);	
					}
				}else if(y< dialogY){
					controller.keyPressed(-1);	
				}else if(y>dialogY + dialogHeight){
					controller.keyPressed(-2);
				}
			}
			break;
		case 29:
            controller.keyPressed(-5);
            break;
		case 30:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		case 33:
		{
			if( !hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6) && 
					!hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7)&&
					!hitButtonKey(x, y, centerX - 85, 6, 30, 28, -3)){
				hitButtonKey(x, y, centerX + 56, 6, 30, 28, -4);
			}
		}
			break;			
		case 34:
		{
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
		}
			break;
		case 35:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;

		case 36:
			if(!hitButtonKey(x, y, 0, screenHeight - 30, 70, 30, -6)){
				hitButtonKey(x, y, screenWidth - 70, screenHeight - 30, 70, 30, -7);
			}
			break;
		}
	}

	/**
	 * Reads screenWidth, so it must run after the screen size is known. Widths other than 240 and
	 * 360 leave buttons null.
	 */
	public void initButtons(){
		if(screenWidth == 240 ){
			buttons = new int[][]{
					{67, 298, 27, 22, 55 },{100, 298, 37, 22, 48 },{142, 298, 37, 22, 57}
			};
		}else if(screenWidth == 360){
			buttonYOffset = 28;
			buttons = new int[][]{
					{68,206, -1 },{68,304, -2},{33,255, -3},{102,255, -4},
					{544,239, 55 },{608,239, 57},
					{544,305, 48 },{608,305, 53},
			};
		}
	}
	/**
	 * The test includes both edges, so a width of 70 covers 71 pixel columns. The third argument
	 * is the horizontal size and the fourth the vertical one. The key is sent only on a hit, and
	 * the return value lets callers chain tests with !.
	 */
	boolean hitButtonKey(int x, int y, int nLeftBlackW, int nTopBlackH, int nBottomH, int nBottomW, int nDirectionalKeyConstants){
		if(x>=nLeftBlackW && y>=nTopBlackH && x<=(nLeftBlackW+nBottomH) && y<=(nTopBlackH+nBottomW)){
			controller.keyPressed(nDirectionalKeyConstants);
			return true;
		}
		return false;
	}
	boolean isInsideRect(int x, int y, int nLeftBlackW, int nTopBlackH, int nBottomH, int nBottomW){
		if(x>=nLeftBlackW && y>=nTopBlackH && x<=(nLeftBlackW+nBottomH) && y<=(nTopBlackH+nBottomW)){
			return true;
		}
		return false;
	}
	/**
	 * Compares squared distances, so no square root is taken. From (0,0) with radius 26, a touch
	 * at (18,18) gives 648 < 676 and is a hit, while (19,19) gives 722 and misses.
	 */
	boolean hitCircleKey(int x, int y, int nCenterX, int nCenterY , int nRadius, int nDirectionalKeyConstants){
		if(((x-nCenterX)*(x-nCenterX)+(y-nCenterY)*(y-nCenterY)) < nRadius * nRadius){
			controller.keyPressed(nDirectionalKeyConstants);
			return true;
		}
		return false;
	}
	boolean isInsideCircle(int x, int y, int nCenterX, int nCenterY , int nRadius){
		if(((x-nCenterX)*(x-nCenterX)+(y-nCenterY)*(y-nCenterY)) < nRadius * nRadius){
			return true;
		}
		return false;
	}
	public void clearHover(){
		hoverIndex = -1;
	}

	/**
	 * Both flags are set together; update then calls processPendingInput once, and that call
	 * consumes the key.
	 */
	public void queueKey(int pendingKey) {
		this.pendingKey = pendingKey;
		bTwiceReady = true;
		bInputBuf = true;
	}

	/**
	 * pendingKey is reset only if it equals the given key, but both flags are always cleared, so
	 * nothing pending is delivered either way.
	 */
	public void clearKey(int key) {
		bTwiceReady = false;
		bInputBuf = false;
		if (pendingKey == key) {
			pendingKey = -1;
		}
	}

	/**
	 * Calling this again while already paused does nothing. Pending input is dropped, and the
	 * Player is closed rather than paused, so a new one has to be made before music can play
	 * again.
	 */
	public void pause() {
		if (!bPause) {
			clearKey(-1);
			bPause = true;
			if (musicOn) {
				stopMusic();
			}
		}
	}

	// 场景切换后按需切换背景音乐
	private void updateMusic() {
		// sceneMusic is indexed by sceneState. Scene 17 uses the per-stage tables, picking the
		// special table only while alternateMusicMap equals currentMap and playSeq is still
		// positive. Scene 34 takes a track from randomRange(4, 8).
		if (dirty && musicOn) {
			byte music = sceneMusic[sceneState];
			if (sceneState == 17) {
				if (alternateMusicMap == currentMap && playSeq > 0) {
					music = alternateStageMusic[mapIndex];
				} else {
					music = stageMusic[mapIndex];
				}
			} else if (sceneState == 34) {
				music = (byte) randomRange(4, 8);
			}
			// A new Player is built only when the track id differs from the current one. Scenes 30
			// and 19 play it once; every other scene passes -1, which in MMAPI loops forever.
			if (music != currentMusic) {
				currentMusic = music;
				if (sceneState != 30 && sceneState != 19) {
					playMusic(currentMusic, -1);
				} else {
					playMusic(currentMusic, 1);
				}
				startMusic();
			}
			// Cleared even when the track did not change, so each request is used up once sound is
			// on.
			dirty = false;
		}
	}

	/**
	 * Loads a track but does not start it, so startMusic must follow; updateMusic calls the two in
	 * that order. A musicId of -1 only stops the music. The id and loop count are kept even when
	 * sound is off. Track 3 is read from "/data/mid/3.mid".
	 */
	public void playMusic(int musicId, int loopCount) {
		if (musicId == -1) {
			stopMusic();
			return;
		}
		this.musicId = musicId;
		this.loopCount = loopCount;
		if (!musicOn) {
			return;
		}
		// The old Player is closed before a new one is made, so only one Player is ever held.
		if (musicState() != 0) {
			stopMusic();
		}
		InputStream resourceAsStream = getClass()
				.getResourceAsStream(new StringBuffer().append("/data/mid/").append(musicId).append(".mid").toString());
		// prefetch and the loop count are set before start, so startMusic can begin playback
		// without loading. Any failure is printed and playback is simply skipped.
		try {
			player = Manager.createPlayer(resourceAsStream, "audio/midi");
			player.prefetch();
			player.setLoopCount(loopCount);
		} catch (Exception e) {
			e.printStackTrace();
		}
		resourceAsStream = null;
	}

	/**
	 * Clamps to 0..100 before applying it: 150 becomes 100 and -5 becomes 0. It reads the
	 * VolumeControl from player, and is called here only from startMusic, after a null check on
	 * player.
	 */
	public void setVolume(int volume) {
		this.volume = volume;
		if (this.volume > 100) {
			this.volume = 100;
		} else if (this.volume <= 0) {
			this.volume = 0;
		}
		((VolumeControl) player.getControl("VolumeControl")).setLevel(this.volume);
	}

	public void stopMusic() {
		if (player != null) {
			// 400: Player.STARTED
			if (player.getState() == 400) {
				pauseMusic();
			}
			// The Player is stopped first if it is running, then closed and cleared, so
			// musicState reports 0 afterwards.
			player.close();
			player = null;
		}
	}

	public void pauseMusic() {
		if (player != null) {
			try {
				player.stop();
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	public void startMusic() {
		if (player != null) {
			try {
				// The volume is applied again after every start, so a newly made Player uses the
				// stored level.
				player.start();
				setVolume(volume);
			} catch (MediaException e) {
				e.printStackTrace();
			}
		}
	}

	/**
	 * Returns 1 while a Player is held and 0 otherwise, as a byte rather than a boolean.
	 */
	public byte musicState() {
		if (player != null) {
			return 1;
		}
		return 0;
	}

	/*
	 * Runs the game's scene state machine, a small queue of timed commands, the staged start-up load,
	 * the main and volume menus, and the setup of duel stages. setState and changeState switch
	 * sceneState and keep the previous scene in escapeScene, which the back handlers use to return.
	 * queueCommand fills commandQueue, and reset moves its head into activeCommand and counts commandTimer
	 * toward commandWindow. loadDuelData has to run before enterNextStage, which loads assets through
	 * loadStageAssets and buildDuelSpawns, places the player and calls loadStage to read map bounds,
	 * clamp the camera and create actors. updateFrame runs one battle tick and decides when the battle
	 * loop resumes.
	 */

	// mode 0 only records the requested state; any other mode switches to it at once
	private void changeState(int newState, int mode) {
		// pendingKey is cleared even when the scene does not change.
		pendingKey = -1;
		if (sceneState == newState)
			return;

		// The deferred request only fills subState and restarts deferTimer; sceneState stays as it
		// is until something else acts on subState.
		if (mode == 0) {
			subState = (byte) newState;
			deferTimer = 0;
		} else {
			// The old scene is saved before it is overwritten so that cancelBackState and similar
			// handlers can go back to it.
			escapeScene = sceneState;
			sceneState = (byte) newState;
			idleTicks = 0;
			if (IoUtil.containsByte(sceneState, stateMask)) {
				dirty = true;
			}
			// Scene 5 reached here only gets confirmMode 0, because setState(5) then returns
			// early; a switch to -1 sets confirmMode 1 and moves on to scene 5, which leaves
			// escapeScene at -1.
			if (sceneState == 5) {
				showSoundMenu(0);
			} else if (sceneState == -1) {
				showSoundMenu(1);
			}
		}
	}
	
	/**
	 * Same immediate switch as changeState but without the sound-menu hook for scenes 5 and -1.
	 */
	private void setState(int newState) {
		pendingKey = -1;
		if (sceneState == newState)
			return;

		escapeScene = sceneState;
		sceneState = (byte) newState;
		idleTicks = 0;
		if (IoUtil.containsByte(sceneState, stateMask)) {
			dirty = true;
		}
	}

	public void setPendingCommand(byte command) {
		activeCommand = command;
		commandTimer = 0;
	}

	// puts the command into the first free slot unless it repeats the one before it
	public void queueCommand(int command) {
		for (int i = 0; i < commandQueue.length ; i++) {
			// The first free slot decides: a command equal to the one just before it is dropped,
			// the loop still stops there, and a full queue drops the command. Example: [3,-1,-1]
			// plus 3 stays the same, while plus 4 gives [3,4,-1].
			if (commandQueue[i] < 0) {
				if (i == 0) {
					commandQueue[i] = (byte) command;
				} else if (i > 0 && commandQueue[i - 1] != command) {
					commandQueue[i] = (byte) command;
				}
				break;
			}			
		}
	}
	
	public void clearCommands() {
		// Empties every slot and also ends the running command, so nothing is pending after this
		// call.
		for (int i = 0; i < commandQueue.length; i++) {
			commandQueue[i] = -1;
		}
		commandTimer = 0;
		activeCommand = -1;
	}

	private void extendCommandWindow(int action) {
		// Only action 4 acts: it moves a lagging timer up to three frames before the window ends.
		// Example: window 10 and timer 2 give a timer of 7.
		if (action == 4 && commandTimer < commandWindow - 3) {
			commandTimer = (byte) (commandWindow - 3);
		}
	}

	// advances the running command, or takes the next one from the queue
	public void reset() {
		// A command is running while activeCommand is non-negative, and each call advances its timer
		// by one.
		if (activeCommand >= 0) {
			commandTimer++;
			// In scene 27 a command simply runs until the timer passes the window.
			if (sceneState == 27) {
				if (commandTimer > commandWindow) {
					commandTimer = 0;
					activeCommand = -1;
				}
			} else if (activeCommand != 12 && commandTimer == commandWindow - 4) {
				commandTimer = (byte) (commandWindow - 5);
			} else if (commandTimer > commandWindow) {
				commandTimer = 0;
				activeCommand = -1;
			}
		} else {
			// When idle, the head of the queue becomes the pending command with its timer at 0,
			// the other entries shift left and the last slot is freed.
			if (commandQueue[0] >= 0) {
				setPendingCommand(commandQueue[0]);
				for (int i = 0; i < commandQueue.length - 1; i++) {
					commandQueue[i] = commandQueue[i + 1];
				}
				commandQueue[commandQueue.length - 1] = -1;
			}
		}
	}

	private void answerSoundPrompt(int id) {
		LogoScreen.handleKey(id);
	}

	private void idleUpdate() {
	}

	public void openMenu(){
		// A pending key 3 is turned into key action 3 before the menu scene is entered.
		if (isPicSetUnloaded(3)) {
			loadResource(3);
		}
		setState(1);
	}

	private void resetRound() {
		resetBattle();
	}

	private void handleKeyNoop(int key) { }

	// loads the start-up resources step by step while the idle counter runs
	private void updateStoryStep() {
		// Each step moves idleTicks past its own trigger value (30 to 40, 50 to 55, and so on), so
		// every load step runs only once for each value the counter reaches.
		if (idleTicks < 100) {
			if (idleTicks == 30) {
				loadAllData();
				idleTicks = 40;
			} else if (idleTicks == 50) {
				GameData.prepare(80);
				loadTileData(63);
				loadTileData(0);

				loadResource(44);
				loadResource(31);
				menuView = new Missile();
				menuView.initMissileFull(63, 1, 120, 160, 1, 0, 0, 0, 0, 0);
				idleTicks = 55;
			} else if (idleTicks == 70) {
				loadResource(1);
				loadResource(34);
				loadResource(43);
				loadActData("eff_h");
				// The player is created during the load so later scenes can use it before a stage
				// builds its own.
				heroActor = new Hero();
				heroActor.setupBody(0, 0, 0, 57, 90, 0);
				idleTicks = 77;
			} else if (idleTicks == 80) {
				loadResource(17);
				idleTicks = 85;
			} else if (idleTicks == 95) {
				loadResource(16);
				idleTicks = 100;
			}
		} else {
			// Once the counter reaches 100, loading is finished and the battle state is reset,
			// which ends in scene 3.
			resetRound();
		}
	}

	public void restartScene() {
		idleTicks = 0;
		openMenu();
		// openMenu has already asked for scene 1; the direct assignment makes sure the scene is 1
		// even when setState returned early.
		sceneState = 1;
		IoUtil.collectGarbage();
	}

	private void handleSoftKey(int key) {
		// Keys 4 and 5 start with music on at volume 40, key 6 starts muted, and all three restart
		// at the menu scene.
		if (key == 5 || key == 4) {
			musicOn = true;
			volume = 40;
			restartScene();
		} else if (key == 6) {
			volume = 0;
			musicOn = false;
			restartScene();
		}
	}

	private void stepIdle() { }

	private void resetBattle() {
		// The camera goes back to the origin and the level and records are reloaded before scene 3
		// is entered.
		battleStage = 0;
		scrollX = 0;
		cameraY = 0;
		reloadLevel();
		initRecordStore();
		setState(3);
	}

	private void startDuelNow() {
		startDuel();
	}

	private void handleBackKey(int key) {
		// Key 4 starts the duel only after checkDuelWin has set battleStage to 2.
		if (key == 4) {
			if (battleStage == 2) {
				startDuelNow();
			}
		}
	}

	private void checkDuelWin() {
		// When the view in mode 1 has finished playing, it restarts in mode 2 from frame -1, and
		// battleStage 2 then allows handleBackKey to start the duel.
		if(menuView.animId  == 1 && menuView.exploded){
			battleStage = 2;
			menuView.animId  = 2;
			menuView.duration = -1;
			menuView.exploded = false;
			menuView.onScreen = true;
		}
		updateCurrentScreen();
	}

	private void updateCurrentScreen() {
		if (menuView != null) {
			menuView.update();
		}
	}

	private void startDuel() {
		// The cursor starts on the second menu entry when saveExists is positive.
		if (saveExists > 0) {
			mainMenuIndex = 1;
		} else {
			mainMenuIndex = 0;
		}
		GameData.prepare(80);
		loadTileData(63);
		// Clearing the fade makes menu input wait until advanceFade reaches fadeLimit again.
		menuArrowOffset = 0;
		menuView = null;
		if (menuView == null) {
			menuView = new Missile();
			menuView.initMissileFull(63, 2, 120, 160, -1, 0, 0, 0, 0, 0);
		}
		setState(4);
	}

	// advances the fade and reports whether it has reached its limit
	public boolean advanceFade() {
		// Steps of 5 for each call: with fadeLimit 20 the fourth call returns true, and every
		// later call clamps and stays true.
		menuArrowOffset += 5;
		if (menuArrowOffset < fadeLimit) {
			return false;
		}
		menuArrowOffset = fadeLimit;
		return true;
	}

	public void resetFade() {
		menuArrowOffset = 0;
	}

	// main menu input: moves the cursor and runs the chosen entry once the fade has finished
	private void handleMainMenuKey(int key) {
		if (menuReady) {
			switch (key) {
			case 0: 
			case 2:
				// Up moves wrap: with four entries, index 0 goes to 3. resetFade blocks the next
				// key until the fade has run again.
				mainMenuIndex--;
				if (mainMenuIndex < 0) {
					mainMenuIndex = (byte) (mainMenuItems.length - 1);
				}
				resetFade();
				break;
			case 1: 
			case 3:
				mainMenuIndex++;
				if (mainMenuIndex >= mainMenuItems.length) {
					mainMenuIndex = 0;
				}
				resetFade();
				break;
			case 4: 
			case 5:
				// The entry value is either a special code (35, 17, 37) or the scene number to
				// switch to.
				switch (mainMenuItems[mainMenuIndex]) {
				case 35:
					showIdleScreen();
					loadTips(17);
					break;
				case 17:
					// With saveExists 0, entry 17 only queues command 0 and stays on the menu;
					// otherwise it clears newGame and loads tips 1.
					if (saveExists == 0) {
						mainMenuIndex = 0;
						queueCommand(0);
						return;
					} else {
						newGame = 0;
					}
					showIdleScreen();
					loadTips(1);
					break;
				case 37: // exit
					Control.GameCanvas.midlet.openWebsite();
					controller.stop();
					System.gc();
					break;
					
				default:
					showIdleScreen();
					// changeState with mode 2 switches at once, so the menu entry value becomes
					// sceneState directly.
					changeState(mainMenuItems[mainMenuIndex], 2);
					break;
				}
				break;
			default:
				break;
			}
		}
	}

	private void updateMenuReady() {
		menuReady = advanceFade();
		if (menuView != null) {
			menuView.update();
		}
	}

	public void showIdleScreen() {
		menuView.animId = 0;
		menuView.duration = -1;
		menuView.exploded = false;
		menuView.onScreen = true;
		menuView.startAnim(0);
		updateCurrentScreen();
	}

	public void showConfirmScreen() {
		menuView.animId  = 2;
		menuView.duration = -1;
		menuView.exploded = false;
		menuView.onScreen = true;
		menuView.startAnim(2);
		updateCurrentScreen();
	}

	private void showSoundMenu(int card) {
		// confirmMode tells handleMenuAction whether a confirm starts a new game (0) or saves and
		// goes to scene 36 (any other value).
		confirmMode = (byte) card;
		setState(5);
	}

	private void confirmTurn() {
		showConfirmScreen();
		setState(4);
	}

	private void handleMenuAction(int action) {
		if (action == 2 || action == 3) {
			// Keys 2 and 3 toggle soundOn between 0 and 1; a confirm acts only while it is 0, and
			// otherwise it returns to scene 4 like key 6.
			soundOn = (soundOn + 1) % 2;
		} else if (action == 4 || action == 5) {
			if (soundOn == 0) {
				if (confirmMode == 0) {
					initInventory();
					reloadLevel();
					writeRecord();
					loadTips(1);
					newGame = 1;
				} else {
					writeRecord();
					setState(36);
				}
			} else {
				confirmTurn();
			}
		} else if (action == 6) {
			confirmTurn();
		}
	}
	
	private void refreshScreen() {
		updateCurrentScreen();
	}

	public int scaleValue(int value, int max, int scale) {
		if (value > max) {
			value = max;
		};
		// The value is capped at max, then scaled with truncating integer division. Example: value
		// 30, max 50 and scale 200 give 30*100*200/50/100 = 120, and value 70 gives 200.
		return value * 100 * scale / max / 100;
	}

	// returns 0 for the listed cell values, -1 for all others
	public byte getCellValue(int tile, int extra) {
		// Example: tile 59 with extra 7 returns 0, and with extra 8 returns -1.
		if (tile < 36 || tile == 57 || tile == 58 || (tile >= 70 && tile <= 79) || (tile == 59 && extra < 8)) {
			return 0;
		}
		return -1;
	}

	private void cancelBackState() {
		// Scene 4 needs its view restarted in confirm mode before the switch back; escapeScene
		// then becomes the scene being left.
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		changeState(escapeScene, 2);
	}

	// volume settings: left lowers, right raises and starts the music if it was off, back leaves
	private void handleSliderKey(int key) {
		// Volume moves in steps of 10 within 0 to 100, and reaching 0 turns musicOn off.
		if (key == 2) {
			volume -= 10;
			if (volume <= 0) {
				volume = 0;
				musicOn = false;
			}
			if (musicState() != 0) {
				setVolume(volume);
			}
		} else if (key == 3) {
			volume += 10;
			if (volume >= 100) {
				volume = 100;
			}
			if (!musicOn) {
				musicOn = true;
				// The track is 0 when returning to scene 4, the reward track when cardSet and
				// alternateMusicMap are both positive, and the level track otherwise, all indexed by
				// mapIndex.
				if (escapeScene == 4) {
					currentMusic = 0; 
				} else if (cardSet > 0 && alternateMusicMap > 0) {
					currentMusic = alternateStageMusic[mapIndex];
				} else {
					currentMusic = stageMusic[mapIndex];
				}
				// When musicState reports 0 the chosen track is started and resumed; otherwise
				// only the volume is applied.
				if (musicState() == 0) {
					playMusic(currentMusic, -1);
					startMusic();
				} else {
					setVolume(volume);
				}
			} else if (musicState() != 0) {
				setVolume(volume);
			}
		} else if (key == 6) {
			// Leaving with music off stops playback before the previous scene is restored.
			if (!musicOn) {
				stopMusic();
			}		
			cancelBackState();
		}
	}

	private void refreshIfMenu() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}

	private void selectMenuItem() {
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		// The page index starts from 0 the next time this screen opens.
		menuIndex = 0;
		changeState(escapeScene, 2);
	}
	
	private void handleMenuCursor(int key) {
		switch (key) {
		case 2:
			// The page index wraps at both ends: with three pages, left from 0 gives 2 and right
			// from 2 gives 0.
			menuIndex--;
			if (menuIndex < 0) {
				menuIndex = (byte) (GameData.pages.length - 1);
			}
			break;
		case 3:
			menuIndex++;
			
			if (menuIndex > GameData.pages.length - 1) {
				menuIndex = 0;
			}
			break;
		case 6:
			selectMenuItem();
			break;
		}
	}
	
	private void refreshIfOnScreen() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}
	
	private void returnToPrevState() {
		if (escapeScene == 4) {
			showConfirmScreen();
		}
		changeState(escapeScene, 2);
	}
	
	private void onConfirmKey(int key) {
		if (key == 6) {
			returnToPrevState();
		}
	}

	private void refreshSoftScreen() {
		if (escapeScene == 4) {
			updateCurrentScreen();
		}
	}

	// resets the round statistics and starts the play-time clock
	private void resetRoundStats() {
		bonus = 0;
		startTime = System.currentTimeMillis();
		comboHits = 0;
		bestCombo = 0;
		expEarned = 0;
		bonusTotal = 0;
		extraInt10 = 0;
		baseScore = 0;
		roundHits = 0;
		phaseTag = 0;
	}

	// stores the elapsed seconds and the round counters in the score table
	private void updateStats() {
		// The millisecond difference is cast to int before dividing, so the stored value is whole
		// seconds since resetRoundStats. scoreTable needs at least five entries.
		bonus = (int) (System.currentTimeMillis() - startTime) / 1000;
		scoreTable[0] = bonus;
		scoreTable[1] = (int) bestCombo;
		scoreTable[2] = (int) expEarned;
		scoreTable[3] = bonusTotal;
		scoreTable[4] = roundHits;
	}

	private void startBattleFromMenu() {
		showConfirmScreen();
		changeState(4, 2);
	}

	private void handleSpecialKey(int key) {
		switch (key) {
		case 2:
		case 3:
		case 5:
			// Keys 2, 3 and 5 only set the flag; key 6 goes back to scene 4 with the confirm view.
			specialReady = 1;
			break;
		case 6: {
			startBattleFromMenu();
		}
			break;
		default:
			break;
		}
	}

	private void refreshCurrentScreen() {
		updateCurrentScreen();
	}

	private void handleConfirmOnDuel(int key) {
		if(key == 6){
			// Key 6 unlocks input and, when music is on outside scene 1, restarts musicId with
			// loopCount; currentMusic is chosen by the same rule as in handleSliderKey.
			bPause = false;
			if(musicOn && sceneState != 1){
				if (escapeScene == 4) {
					currentMusic = 0; 
				} else if (cardSet > 0 && alternateMusicMap > 0) {
					currentMusic = alternateStageMusic[mapIndex];
				} else {
					currentMusic = stageMusic[mapIndex];
				}
				playMusic(musicId, loopCount);
				startMusic();
			}
		}

	}
	
	private void openSettings() {
		changeState(34, 2);
	}

	public void loadDuelData() {
			// Every duel table is loaded here, and enterNextStage and loadStageAssets index them
			// by challengeStage, challengeDifficulty and charClass, so this must run first.
			duelManTable 	= readByteMatrix("/data/duel/duel_man.data");
			duelXmlTable 	= readByteMatrix("/data/duel/duel_xml.data");      
			duelFiveTable 	= readByteMatrix("/data/duel/duel_five.data");
			mapTiles 			= readByteMatrix("/data/duel/duel_refur.data");
			pointTable 		= readShortMatrix("/data/duel/duel_point.data");
			spriteFrames 	= readShortMatrix("/data/duel/duel_money.data");

			duelPointRows 		= new byte[]{
			0, 0, 0, 0, 0, 0, 0, 0,
			1, 1, 1, 1, 1,
			2, 2, 2, 2, 2, 2, 2
			};
			fixedCards		= new byte[]{0, 37, 39, 43, 44, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 61, 62};
			mapStartRow	= new byte[]{0, 1, 2, 3, 4, 5, 3, 5, 16, 6, 16, 33};
			challengeTexts 				= loadLines("/data/other/duel.tx");
	}

	private void enterNextStage() {
		resetLists();

		// charClass must be in 0 to 5, because it indexes both halves of mapStartRow.
		loadStageAssets(mapStartRow[charClass], mapStartRow[6 + charClass]);

		refreshTeam(0);
		initStage(6);

		menuView = null;
		// duelStartX and duelStartY were just set by buildDuelSpawns inside loadStageAssets, so the
		// player can only be placed after that call.
		heroStartX = duelStartX;
		heroStartY  = duelStartY;
		heroActor.x  = heroStartX;
		heroActor.y = heroStartY;
		heroActor.direction     = (byte) heroStartTable[0][2];
		// Each spriteFrames row has three values per challengeDifficulty; entries 1 and 2 give the money
		// range.
		heroBonusDamage = spriteFrames[challengeStage][challengeDifficulty * 3 + 2];
		lastHp = spriteFrames[challengeStage][challengeDifficulty * 3 + 1];

		loadStage(mapStartRow[6 + charClass]);

		cameraMode = -1;
		// Half the rolls give a drop; mapTiles rows hold two values per challengeDifficulty, the drop item
		// first and then the value passed to setupRoom.
		if (randomRange(0, 10) < 5) {
			cameraMode = mapTiles[challengeStage][challengeDifficulty * 2];
		}

		createBattleMenu();
	}

	// loads the map, monster, npc and dialog data of a duel stage
	private void loadStageAssets(int mapNo, int slot) {
		clearCommands();
		challengeMode = 1;

		battleStarted = 0;
		focusIndex = -1;
		actionBuffer = new byte[]{0,0,0};
		goalIndex = -1;
		spoilsSlots = new byte[10];		
		littleMap = -1;

		GameData.prepare(80);
		for (int i = 0; i < fixedCards.length; i++) {
			loadTileData(fixedCards[i]);
		}
		for(int i = 0; i < duelXmlTable[challengeStage].length ; i ++){
			loadTileData(duelXmlTable[challengeStage][i]);
		}

		// Shared tables are cleared before reloading so stale data from the last stage is not
		// kept.
		GameData.mapTable = null;
		GameData.doorData = null;
		GameData.monsterTable   = null;
		GameData.spawnPoints = null;
		GameData.rewardTable = null;
		animation = null;
		mapConfig = readByteArray("/data/map/map" + mapNo + ".ddd");
		loadRoomMap(mapNo);
		GameData.monsterTable      = loadMonsterData(5);
		// The generated duel monsters replace the loaded row of the target slot, so this must
		// follow loadMonsterData(5).
		GameData.monsterTable[slot] = buildDuelSpawns();
		GameData.refreshPoints = loadMonsterData(10 + mapNo);
		GameData.npcStats     = readShortArray("/data/npc/npc" + IoUtil.padNumber(enterList[challengeStage] - 1, 3) + ".data");
		GameData.bossStats     = readShortArray("/data/npc/boss.data");
		// One flag per map entry, because mapTable has mapStride values for each map; cellStates
		// below uses the same count.
		npcFlags       = new byte[GameData.mapTable.length / GameData.mapStride];

		setupRoom(slot, mapTiles[challengeStage][challengeDifficulty * 2 + 1]);

		GameData.spawnPoints = loadMonsterData(mapNo + 20);

		mapNames = loadLines("/data/map/nameList" + IoUtil.padNumber(mapNo, 2) + ".tx");

		cellStates =  new byte[npcFlags.length][];

		// Only the duel slot gets per-monster cell states, one for each generated monster.
		cellStates[slot] = new byte[GameData.monsterTable[slot].length];
		loadBossWaveFlag();

		loadDoorMap(mapNo);
		GameData.rewardTable = readShortMatrix("/data/map/" + IoUtil.padNumber(mapNo, 2) + ".pickup");

		dialogTable   = readShortMatrix("/data/other/cartoon_dialog.data");

		heroActor = new Hero();
		heroActor.setupBody(0, 0, 0, 50, 50, 0);
	}

	// builds the monster rows of the duel map from the point, man and five tables
	public short[][] buildDuelSpawns() {
		
		byte phase = challengeStage;
		byte row = duelPointRows[phase];
		// A pointTable row has four shorts per monster, then a trailer whose third and second
		// values from the end give the start position. Example: length 22 gives 22/4-1 = 4
		// monsters, with the start at indices 19 and 20.
		int length = pointTable[row].length;

		short[][] slots = new short[length / 4 - 1][9];

		int first = 0;
		int last = duelFiveTable[phase].length - 1;
		int offset = 0;

		// Classes other than 0 and 2 shift every y coordinate, including the start, down by 80.
		if (charClass != 0 && charClass != 2) {
			offset = 80;
		}

		duelStartX = pointTable[row][length - 3];
		duelStartY = pointTable[row][length - 2] + offset;
		for (int i = 0; i < slots.length; i++) {
			short kind = pointTable[row][i * 4];
			// Column 0 holds the man id minus one, and buildActors adds the one back. Columns 1, 5
			// and 8 stay zero.
			slots[i][0] = (short) (duelManTable[phase][i] - 1);
			slots[i][1] = 0;
			slots[i][2] = pointTable[row][i * 4 + 1];
			slots[i][3] = (short) (pointTable[row][i * 4 + 2] + offset);
			slots[i][4] = pointTable[row][i * 4 + 3];
			// Kinds 0 to 3 are kept and higher kinds become 4 plus arenaBossIndex; only kinds above
			// 1 get a random five-table value offset by challengeDifficulty.
			slots[i][6] = (short) (kind < 4 ? kind : 4 + arenaBossIndex);
			slots[i][7] = (short) (kind > 1 ? duelFiveTable[phase][randomRange(first, last)] + 1 + challengeDifficulty : 0);
			// In row 2 a kind-0 monster usually becomes kind 3; a roll of 3 gives an extra value
			// of (3-1)*5+1 = 11.
			if (row == 2 && kind == 0) {
				int roll = randomRange(0, 5);
				if (roll > 0) {
					slots[i][6] = 3;
					slots[i][7] = (short) ((roll - 1) * 5 + 1);
				}
			}
		}
		return slots;
	}

	// creates the actors of the current map; without monster data a single hidden placeholder is used
	public void buildActors() {
		targetIndex = -1;
		actors = null;
		playSeq = 0;
		sellFactor = 0;		

		// Each monster row gives the frame (column 0 plus 1), the position and width (2 to 4), the
		// direction (5), the kind (6 plus 1) and the extra value (7).
		if (GameData.monsterTable[currentMap] != null && GameData.monsterTable[currentMap].length > 0) {
			actors = new Character[GameData.monsterTable[currentMap].length];
			for (int idx = 0; idx < actors.length; idx++) {
				actors[idx] = new Character();
				int firstFrame = GameData.monsterTable[currentMap][idx][0] + 1;
				short posX = GameData.monsterTable[currentMap][idx][2];
				short posY = GameData.monsterTable[currentMap][idx][3];
				short width = GameData.monsterTable[currentMap][idx][4];
				int kind = GameData.monsterTable[currentMap][idx][6] + 1;
				short dir= GameData.monsterTable[currentMap][idx][5];
				short extra = GameData.monsterTable[currentMap][idx][7];
				
				actors[idx].init(firstFrame, width, kind,
				posX, posY, dir, idx, firstFrame);

				int  kindIdx = kind - 1;
				// Kinds 1 to 5 read npcStats row kind-1, with health times 100; higher kinds read
				// bossStats row kind-6.
				if (kind < 6) {
					actors[idx].setupStats(
					GameData.npcStats[kindIdx * GameData.statStride] * 100,
					GameData.npcStats[kindIdx * GameData.statStride + 1], GameData.npcStats[kindIdx * GameData.statStride + 2],
					GameData.npcStats[kindIdx * GameData.statStride + 3], GameData.npcStats[kindIdx * GameData.statStride + 4], extra);
				} else {
					// boss stats scale with the duel level
					actors[idx].setupStats(
					GameData.bossStats[(kindIdx - 5) * GameData.statStride] * 100 * (challengeDifficulty + 1),
					GameData.bossStats[(kindIdx - 5) * GameData.statStride + 1] * (challengeDifficulty + 1), GameData.bossStats[(kindIdx - 5) * GameData.statStride + 2] * (challengeDifficulty + 1),
					GameData.bossStats[(kindIdx - 5) * GameData.statStride + 3], GameData.bossStats[(kindIdx - 5) * GameData.statStride + 4], extra);
				}
				// sellFactor ends as the number of actors that start with health.
				if (actors[idx].curHp > 0) {
					sellFactor++;
				}
			}
		} else {
			// The placeholder sits off-screen at -150, -150 and is inactive, so actors is never
			// empty when startBattle runs.
			actors = new Character[1];
			actors[0] = new Character();
			actors[0].init(0, 0, 0, -150, -150, 0, 0, -1);
			actors[0].active = false;
			resetEnemies();
		}
		startBattle();
	}

	// enters a map: reads its bounds, clamps the camera, and sets up actors, missions and view
	private void loadStage(int mapId) {
		clearDeferred();
		comboHits   = 0;
		battleTicks       = 0;
		hoveredNpcIndex = -1;
		prevStageIndex   = currentMap;
		currentMap = mapId;
		midLayerScrollX  = 0;
		cameraPath[0] = -240;
		cameraPath[1] = 0;
		cameraPath[2] = 240;

		// A mapTable entry holds mapStride values: size, bounds and theme in order.
		dropCount = GameData.mapTable[mapId * GameData.mapStride];
		mapTop = GameData.mapTable[mapId * GameData.mapStride + 1];
		mapRight = GameData.mapTable[mapId * GameData.mapStride + 2];
		mapBottom = GameData.mapTable[mapId * GameData.mapStride + 3];
		areaLeft = GameData.mapTable[mapId * GameData.mapStride + 4];
		areaTop = GameData.mapTable[mapId * GameData.mapStride + 5];
		areaRight = GameData.mapTable[mapId * GameData.mapStride + 6];
		moveDirX = 0;
		faceDir = 0;
		pendingScriptId = 0;
		bonusItem = 0;
		buildObstacles();
		for(int i = 0;i < roomNpcs.length; i++){
			roomNpcs[i].onScreen = false;
		}
		// Example: screenWidth 240 and dropCount 480 give a minimum of -240, so scrollX ends within
		// -240 to 0. A map smaller than the view gives a positive minimum, and because that check
		// runs last the camera ends at it.
		minCameraX = screenWidth - dropCount;
		minCameraY = screenHeight - mapTop;
		cameraOffset = centerY;
		if (scrollX > 0) {
			scrollX = 0;
		}
		if (cameraY > 0) {
			cameraY = 0;
		}
		if (scrollX < minCameraX) {
			scrollX = minCameraX;
		}
		if (cameraY < minCameraY) {
			cameraY = minCameraY;
		}
		// justEntered lasts for one frame, since updateFrame clears it at its end.
		justEntered = true;
		dirty = true;
		loadGroupObjects();
		if (getStageFlag() >= 0) {
			buildActors();
			if (allEnemiesDone() == 0) {
				reviveEnemies();
			}
		} else {
			resetEnemies();
		}
		dirty = true;
		scrollY = 1;
		if (GameData.doorData[mapId] != null) {
			loadBoxes(GameData.doorData[mapId]);
		}
		// Missions with status 2 are applied on entry; a hero result of 0 cancels the entry flag.
		if(hero.status == 2){
			updateRoadClosed();
			if(reportMapArrival(hero, mapId) == 0){
				justEntered = false;
			}
		}
		for (int i = 0; i < enemies.length; i++) {
			if (enemies[i].status == 0) {
				noteMapArrival(enemies[i], mapId);
			}
			if ( enemies[i].status == 2) {
				reportMapArrival(enemies[i], mapId);
			}
		}
		decayEffects();
		recalcMonsterStats();
		loadMap(mapId);
		clampView();
		// A mapConfig entry holds configStride values; entries 0, 1, 3 and 4 are read here.
		backLayerFrame    = mapConfig[mapId * GameData.configStride];
		midLayerFrame   = mapConfig[mapId * GameData.configStride + 1];
		groundLayerFrame = mapConfig[mapId * GameData.configStride + 3];
		frontLayerFrame = mapConfig[mapId * GameData.configStride + 4];

		animation = new Sprite(readShortCube("/data/man/" + effectId + ".gx"), effectId);
	}

	private void handleCameraKey(int key) {
		switch (key) {
			case 6:
			openWarMenu();
				break;
			case 12:
				heroActor.act = useSkill(0);
				break;
			case 13:
				heroActor.act = useSkill(1);
				break;
			default:
				break;
		}
	}

	// one battle frame: updates all parts, then ends the battle after a short delay
	private void updateFrame() {
		battleTicks++;
		// The counter wraps back to 10 instead of growing without limit.
		if (battleTicks > 10000) {
			battleTicks = 10;
		}
		if(tick % 1000 == 0){
			comboCount = 0;		
		}
		updateBattleMenu();		
		// The draw list is emptied before the updates below fill it again for this frame.
		drawList.setSize(0);
		applyHeroAction();
		updateMonsterAi();
		updateLogic();
		updateCameraAndActors();
		checkTriggers();
		updateAll();
		updateCombat();

		if(!battleRunning){
			// After the battle stops, endDelay counts six frames (0 to 5), and the seventh frame
			// acts: while busy and needsRedraw are both set it clears busy and counts again;
			// otherwise it clears commands and resumes the battle loop.
			if(endDelay > 5){
				if(busy && needsRedraw){
					busy = false;
					endDelay = 0;
				}else {
					clearCommands();
					needsRedraw = false;
					busy = false;
					battleRunning = true;
					endDelay = 0;
				}
			}else endDelay++;
		}

		if (battleRunning) {
			updateTasks();
		}
		justEntered = false;
	}

	/*
	 * Runs one screen of a scrolling beat-'em-up, one frame at a time. clearBoard is the per-frame
	 * entry: it shows a one-time startup reward, handles a pending sell screen, or clears drawList and
	 * runs hero input, monster AI, camera and actor updates, exit checks and the battle on/off cycle,
	 * in that order. Monster behaviour is a state machine stored in each actor's spawnTick, with
	 * stepsLeft as its countdown. chooseMonsterAction picks attack states from distances and a random
	 * roll, and runMonsterState then carries out the current state. All steps share heroActor, the actors
	 * array, the scroll offsets and the battleRunning/justEntered flags.
	 */

    // Fades in, slides the banner out, holds it, slides it back and fades out.
    private void updateShake() {
        // Fading in from 0 takes 11 frames: ten steps reach exactly 100, and the eleventh goes to
        // 110, is clamped back and moves to phase 1. Phase 2 then holds for 31 frames, from
        // shakeTimer 0 until it passes 30.
        switch (bannerPhase) {
            case 0:
                bannerAlpha += 10;
                if (bannerAlpha > 100) {
                    bannerAlpha = 100;
                    bannerPhase = 1;
                }
                return;
            default:
                return;
            case 1:
                bannerOffsetY -= 4;
                if (bannerOffsetY < -(cellHeight + 1))
                    bannerPhase = 2;
                return;
            case 2:
                shakeTimer++;
                if (shakeTimer > 30)
                    bannerPhase = 3;
                return;
            case 3:
                bannerOffsetY += 4;
                if (bannerOffsetY > 0) {
                    bannerOffsetY = 0;
                    bannerPhase = 4;
                    shakeTimer = 0;
                }
                return;
            case 4:
                // Phase 4 leaves the switch to reach the fade-out below; every other phase returns
                // before it.
                break;
        }
        bannerAlpha -= 10;
        if (bannerAlpha <= 0) {
            bannerAlpha = 0;
            bannerPhase = 5;
            // Runs once, as the banner reaches phase 5, which the default branch then ignores.
            resetMenuState();
        }
    }

    private void resetStage() {
        clearCommands();
        loadMap();
        initStage(mapIndex);
        loadCartoon();
        if (mapIndex == 0) {
            // The stage loaded depends only on whether mapIndex is 0: stage 1 for map 0, stage 0
            // for every other map.
            loadStage(1);
        } else {
            loadStage(0);
        }
    }

    /**
     * Maps event codes to actions; codes 10, 11 and 16 do anything only when active is set, and
     * codes not listed are ignored.
     */
    private void handleMapSceneKey(int event) {
        switch (event) {
            default:
                return;

            case 5:
                initMenu();
                return;

            case 6:
                openWarMenu();
                return;

            case 10:
                if (active) {
                    hero.status = 4;
                }
                return;

            case 11:
                if (active) {
                    startMission();
                }
                return;

            case 12:
                // useSkill returns 0 when it refuses the skill, so a failed cast still overwrites
                // heroActor.act with 0.
                heroActor.act = useSkill(0);
                return;

            case 13:
                heroActor.act = useSkill(1);
                return;

            case 14:
                updatePlayerView();
                return;

            case 15:
                // Flips between 1 and -1; any value other than 1, including 0, becomes 1.
                facing = (byte) (facing == 1 ? -1 : 1);
                return;

            case 16:
                if (active) {
                    advanceProgressBy(10);
                }
                return;
        }
    }

    /**
     * Returns the act for skill slot i, or 0 when the hero is in a state above 2, the slot is
     * empty, or energy is short.
     */
    public byte useSkill(int i) {
        if (heroActor.state > 2) {
            return 0;
        }
        byte skill = entityRewards[i][2];
        if (skill < 0) {
            if (activeCommand == -1) {
                // The text goes into message slot 12 and is queued with command 12, only when
                // activeCommand is -1.
                GameData.messages[12] = "\u672a\u88c5\u5907\u7075\u6839\uff01";
                queueCommand(12);
            }
            return 0;
        }
        if (skill == 1) {
            lastSkillLevel = entityRewards[i][1];
        }
        // Energy cost rises 40 per level from 80: level 1 costs 80 and level 3 costs (3 - 1) * 40
        // + 80 = 160.
        int j = (entityRewards[i][1] - 1) * 40 + 80;
        // Energy is checked and spent only when fireRootRemoved is nonzero; with fireRootRemoved 0 skills are
        // free.
        if (fireRootRemoved != 0) {
            if (j > heroActor.energy && activeCommand == -1) {
                GameData.messages[12] = "\u771f\u6c14\u4e0d\u8db3\uff01";
                queueCommand(12);
                return 0;
            }
            heroActor.energy -= j;
        }
        // The skill id itself is the index into actByState, so it must be below actByState.length.
        return actByState[skill];
    }

    private void clearBoard() {
        // The counter wraps to 10, not 0, so it never passes 9 again after the startup frame.
        if (++battleTicks > 10000) {
            battleTicks = 10;
        }
        if (tick % 1000 == 0) {
            comboCount = 0;
        }
        // One-time startup frame: when battleStarted is 0 it resets the menu, may queue the reward
        // message, and skips all other updates for this frame.
        if (battleTicks == 9 && battleStarted == 0) {
            resetMenuState();
            if (mapIndex == 0 && fireRootRemoved == 0 && extraData[0] < 0) {
                GameData.messages[11] = "\u5956\u52b15\u7ea7\u706b\u7075\u6839,\u5df2\u88c5\u59077\u952e\uff01";
                queueCommand(11);
                // Setting the flag to 0 stops the reward message from being shown again.
                extraData[0] = 0;
            }
            return;
        }
        if (battleStarted > 0) {
            updateBattleMenu();
        }
        // A pending sell request replaces the whole frame's update; map 3, area 9 shows tip 14
        // instead and leaves bonusItem set.
        if (bonusItem < 0) {
            if (mapIndex == 3 && currentMap == 9) {
                loadTips(14);
                return;
            } else {
                addBonus((byte) -bonusItem);
                bonusItem = 0;
                // Clears this area's slot 11 in the flat mapFlags table (index currentMap *
                // flagsPerMap + 11).
                GameData.mapTable[currentMap * GameData.mapStride + 11] = 0;
                return;
            }
        }
        // Order matters: drawList is emptied before anything is added, hero input sets heroActor.act
        // before updateCameraAndActors applies it, and monster AI picks acts before updateMonsters runs
        // them.
        drawList.setSize(0);
        applyHeroAction();
        updateMonsterAi();
        updateLogic();
        updateCameraAndActors();
        checkTriggers();
        updateAll();
        updateCombat();
        updateBattleState();
        checkBonusSkip();
        if (battleRunning) {
            updateTasks();
        }
    }

    /**
     * Turns pendingKey into heroActor.act and facing: keys 0 and 1 give facing 1 and 3, and keys 2 and
     * 3 give facing 0 and 2 and also set direction.
     */
    private void applyHeroAction() {
        switch (pendingKey) {
            case -1:
                heroActor.act = skillTable[heroActor.idleFollowUp];
                break;

            case 0:
                heroActor.act = 2;
                heroActor.facing = 1;
                break;

            case 1:
                heroActor.act = 2;
                heroActor.facing = 3;
                break;

            case 2:
                // Direction changes only while heroActor.state is 2 or less, so a key press in a
                // higher state turns facing but not direction.
                if (heroActor.state <= 2) {
                    heroActor.direction = 1;
                }
                heroActor.act = 2;
                heroActor.facing = 0;
                break;

            case 3:
                if (heroActor.state <= 2) {
                    heroActor.direction = 0;
                }
                heroActor.act = 2;
                heroActor.facing = 2;
                break;

            case 4:
                // When tryObstacleAction returns 0, the method returns and heroActor.act keeps its
                // value from the last frame.
                if (hoveredNpcIndex >= 0 && tryObstacleAction() == 0) {
                    return;
                }
                // Act 18 follows on when the hero is in state 2, or has just dropped from state 2
                // to 0 within the last 3 idle frames; else attackActs supplies the attack.
                if (heroActor.state == 0 && heroActor.prevState == 2 && heroIdleFrames < 3 || heroActor.state == 2) {
                    heroActor.act = 18;
                } else {
                    heroActor.act = attackActs[heroActor.attackFollowUp];
                }
                break;

            default:
                heroActor.act = 0;
                break;

            // Keys 12 and 13 keep the act that handleMapSceneKey set through useSkill.
            case 12:
            case 13:
                return;
        }
    }

    private void updateMonsterAi() {
        if (!heroActor.active) {
            return;
        }
        // Monsters do nothing until 20 ticks into a running battle.
        if (!battleRunning || tick < 20) {
            return;
        }
        int dx = 0;
        int dy = 0;
        int roll = 0;
        int count = actors.length;
        for (int i = 0; i < count; i++) {
            Character monsterActor = actors[i];
            // Skips actors that are in act 3, inactive, or at zero hp.
            if (monsterActor.act == 3 || !monsterActor.active || monsterActor.curHp <= 0) {
                continue;
            }
            dx = abs(monsterActor.x - heroActor.x);
            dy = abs(monsterActor.y - heroActor.y);
            // The roll is 0 to 99 and is passed on in the slot named totalDistance, so both AI
            // methods compare the roll, not a distance, against those limits.
            roll = randomInSpan(0, 100);
            if (monsterActor.state <= 2) {
                // Direction changes only when the hero's x is fully outside the actor's box;
                // inside it the old direction stays.
                if (monsterActor.bodyLeft > heroActor.x) {
                    monsterActor.direction = 1;
                } else if (monsterActor.bodyRight < heroActor.x) {
                    monsterActor.direction = 0;
                }
            }
            // A negative countdown sends the actor back to state 0, which picks a fresh state in
            // runMonsterState this same frame.
            if (monsterActor.stepsLeft < 0) {
                monsterActor.actionPhase = 0;
            }
            chooseMonsterAction(monsterActor, i, dx, dy, roll);
            runMonsterState(monsterActor, i, dx, dy, roll);
        }
    }

    /**
     * Gives a value from i to i + j - 1 (j must not be 0); randomInSpan(7, 4), for example, yields
     * an act from 7 to 10.
     */
    public int randomInSpan(int i, int j) {
        return i + nextRandom() % j;
    }

    public int nextRandom() {
        return abs(random.nextInt());
    }

    /**
     * Picks an attack act from the actor's kind and sets stepsLeft to 0, so runMonsterState state 6
     * ends at once and moves the actor to state 5 for 30 steps.
     */
    public void chooseAttack(Character character, int index, int distance) {
        switch (character.kind) {
            case 0:
            case 1:
            case 2:
            case 3:
            case 4:
            case 5:
                character.act = 7;
                break;

            case 6:
            case 9:
                character.act = randomInSpan(7, 4);
                break;

            case 7:
                character.act = randomInSpan(7, 3);
                break;
            case 8:
            case 10:
            case 11:
                character.act = randomInSpan(7, 2);
                break;
            default:
                break;
        }
        character.stepsLeft = 0;
    }

    /**
     * Despite its name, it moves the actor into attack state 6 when the roll is under 40 and the
     * hero is within the reach that sizeTable lists for the actor's type.
     */
    public void checkRetreat(Character character, int index, int horizontalDistance, int verticalDistance, int totalDistance) {
        if (totalDistance < 40 && horizontalDistance < sizeTable[character.type][0] && verticalDistance < sizeTable[character.type][1]) {
            character.actionPhase = 6;
        }
    }

    /**
     * Carries out the actor's current AI state in spawnTick: it sets act, facing or movement
     * fields and picks the next state with a new stepsLeft.
     */
    public void runMonsterState(Character character, int index, int horizontalDistance, int verticalDistance, int totalDistance) {
        if (!character.onScreen) {
            // An actor off screen is always forced into state 1 to walk toward the hero.
            character.actionPhase = 1;
        }
        // Kinds above 9 also teleport and run boss combos; while a combo runs, the normal state
        // machine below is skipped.
        if (character.kind > 9) {
            // Priority 1 marks a hidden actor, kept parked at x = -1000.
            if (character.priority == 1 && character.x != -1000) {
                character.x = -1000;
            }
            if (character.state == 9) {
                if (character.stepsLeft > 0) {
                    if (character.advanceFrame()) {
                        character.x = -1000;
                        character.priority = 1;
                    }
                    return;
                }
                // The new spot is a screen x turned into a world x by subtracting scrollX (0 or
                // less), with y kept inside the vertical play area; state 13 then plays the
                // appearing act.
                character.x = randomRange(0, screenWidth) - scrollX;
                character.y = randomRange(areaTop, areaRight);
                character.priority = 0;
                character.actionPhase = 13;
            } else if (bossPhase >= 0) {
                // Level 0 is taken as the end of one combo act: the phase goes on to comboActs[1],
                // then [2], and after the third sets bossPhase -1 and sends the actor back to
                // state 0.
                if (character.actionTick == 0) {
                    bossPhase++;
                    if (bossPhase > 2) {
                        bossPhase = -1;
                        character.actionPhase = 0;
                    } else {
                        character.act = comboActs[bossPhase];
                    }
                }
                return;
            }
        }
        switch (character.actionPhase) {
            case 0:
                // Picks the next state at random from this kind's row of transitionTable and gives it
                // 20 steps.
                character.actionPhase = transitionTable[character.kind][randomRange(0, transitionTable[character.kind].length - 1)];
                character.stepsLeft = 20;
                break;

            case 1: // walk towards the player horizontally
                // Kinds 0 and 1 sometimes stop to idle for 30 steps: with mapIndex 0 this happens
                // on rolls of 95 to 99.
                if (character.kind < 2 && totalDistance > 94 + mapIndex) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                    break;
                }
                character.act = 2;
                if (character.bodyLeft > heroActor.bodyRight) {
                    character.facing = 0;
                } else if (character.bodyRight < heroActor.bodyLeft) {
                    character.facing = 2;
                }
                checkRetreat(character, index, horizontalDistance, verticalDistance, totalDistance);
                if (character.act != 2) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.actionPhase = 0;
                }
                break;

            // Moves vertically toward the hero and returns to state 1 once within 6 pixels; a gap
            // of exactly 6 matches no branch, so facing stays the same.
            case 2: // vertical alignment behavior
                if (character.kind < 2 && totalDistance > 94 + mapIndex) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                    break;
                }
                character.act = 2;
                if (character.y - heroActor.y > 6) {
                    character.facing = 1;
                } else if (heroActor.y - character.y > 6) {
                    character.facing = 3;
                } else if (abs(character.y - heroActor.y) < 6) {
                    character.actionPhase = 1;
                }
                checkRetreat(character, index, horizontalDistance, verticalDistance, totalDistance);
                if (character.act != 2) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.actionPhase = 0;
                }
                break;

            // stepsLeft is reset to 10 on every frame in this state, so it lasts until the actor's
            // state becomes 17, then goes to 14 or 2.
            case 4:
                character.act = 17;
                if (character.state == 17) {
                    if (randomRange(0, 10) < 7) {
                        character.actionPhase = 14;
                    } else {
                        character.actionPhase = 2;
                    }
                }
                character.stepsLeft = 10;
                break;

            case 5:
                character.act = 0;
                if (character.kind > 3 && randomRange(0, 15) < 4) {
                    checkRetreat(character, index, horizontalDistance, verticalDistance, totalDistance);
                }
                // The state is checked again because checkRetreat may just have switched to attack
                // state 6, which must not be cancelled.
                if (character.actionPhase == 5 && character.stepsLeft <= 0) {
                    character.actionPhase = 0;
                }
                break;

            case 6: // attack branch
                // Tier 2 actors only attack on some rolls and otherwise fall back to idling for 30
                // steps.
                if (character.tier == 2) {
                    if (randomRange(0, 10) < 4) {
                        chooseAttack(character, index, totalDistance);
                    } else {
                        character.actionPhase = 5;
                        character.stepsLeft = 30;
                    }
                } else {
                    chooseAttack(character, index, totalDistance);
                }
                if (character.stepsLeft <= 0) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                }
                break;

            // States 7, 8, 9 and 11 each start one act and then move straight on to a follow-up
            // state with 10 steps.
            case 7:
                character.act = 5;
                character.actionPhase = 4;
                character.stepsLeft = 10;
                break;

            case 8:
                character.act = 19;
                character.actionPhase = 2;
                character.stepsLeft = 10;
                break;

            case 9:
                character.act = 4;
                character.actionPhase = 14;
                character.stepsLeft = 10;
                break;

            case 11:
                character.act = 6;
                character.actionPhase = 4;
                character.stepsLeft = 10;
                break;

            case 12:
                // randomInSpan(0, 4) gives 0 to 3, always a valid index into the four offsets;
                // drift is negative when the hero's y is greater than the actor's.
                byte[] offsets = {0, 3, 5, 7};
                character.slide = offsets[randomInSpan(0, 4)];
                character.drift = (byte) ((heroActor.y > character.y ? -1 : 1) * offsets[randomInSpan(0, 4)]);
                character.act = 20;
                character.actionPhase = 4;
                character.stepsLeft = 10;
                break;

            case 13:
                character.act = 10;
                character.actionPhase = 2;
                character.stepsLeft = 10;
                character.priority = 0;
                break;

            // The opposite of state 2: the facing chosen leads away from the hero vertically,
            // until the countdown ends and state 15 wanders.
            case 14:
                character.act = 2;
                if (character.y - heroActor.y > 6) {
                    character.facing = 3;
                } else if (heroActor.y - character.y > 6) {
                    character.facing = 1;
                }
                if (character.act != 2) {
                    character.actionPhase = 15;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.actionPhase = 15;
                }
                break;

            case 15:
                character.act = 2;
                // Random facing; the check below only ends the state on timeout, giving state 0 a
                // fresh 20 steps.
                character.facing = randomRange(0, 3);
                if (character.act != 2) {
                    character.actionPhase = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.actionPhase = 0;
                    character.stepsLeft = 20;
                }
                break;

            // States 17 to 19 pick a ranged or special act by kind, then return to vertical
            // alignment in state 2.
            case 17:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomInSpan(14, 2);
                } else if (character.kind == 7 || character.kind == 10) {
                    character.act = 14;
                }
                character.actionPhase = 2;
                character.stepsLeft = 10;
                break;

            case 18:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomInSpan(14, 2);
                } else if (character.kind == 7) {
                    character.act = 15;
                } else if (character.kind == 8 || character.kind > 9) {
                    character.act = 14;
                }
                character.actionPhase = 2;
                character.stepsLeft = 10;
                break;

            case 19:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomInSpan(14, 2);
                } else if (character.kind == 7 || character.kind == 8) {
                    character.act = 14;
                } else if (character.kind == 10 || character.kind == 11) {
                    character.act = 14;
                } else {
                    character.act = 7;
                }
                character.actionPhase = 2;
                character.stepsLeft = 10;
                break;

            // Starts a boss combo; the branch near the top of this method moves it on through
            // comboActs.
            case 20:
                bossPhase = 0;
                character.act = comboActs[bossPhase];
                character.stepsLeft = 10;
                break;

            case 21:
                if (character.kind == 8) {
                    // Kind 8 heals twice a tenth of maxHp, using integer division: maxHp 95 gives
                    // (95 / 10) * 2 = 18.
                    if (character.hpPercent < 80 && randomRange(0, 20) < 5) {
                        character.act = 15;
                        character.curHp += (character.maxHp / 10) * 2;
                    }
                    character.actionPhase = 2;
                    character.stepsLeft = 10;
                    break;
                }
                // Other kinds of 9 or below do nothing here and stay in state 21 until stepsLeft
                // goes negative and updateMonsterAi resets them.
                if (character.kind <= 9) {
                    break;
                }
                int roll = randomRange(0, 20);
                if (roll < 7) {
                    character.act = 9;
                    character.stepsLeft = 40;
                    break;
                }
                if (character.kind == 11 && roll < 10) {
                    bossPhase = 0;
                    character.act = comboActs[bossPhase];
                }
                break;

            default:
                break;
        }
    }

    /**
     * Only kinds above 4 choose attacks here, and only once stepsLeft has gone negative or a
     * state-17 act has just ended. The roll argument decides how eager: kind 6 with roll 55,
     * vertical gap 3 and horizontal gap 90 gets state 18.
     */
    public void chooseMonsterAction(Character character, int index, int horizontalDistance, int verticalDistance, int totalDistance) {
        if (character.kind > 3) {
            if (character.lock == 0 && character.prevState == 17) {
                // An actor whose lock is 0 and whose previous state was 17 always follows up with
                // state 19.
                character.actionPhase = 19;
            } else if (character.stepsLeft < 0) {
                // Set first as the fallback; the kind cases below overwrite it only when their
                // limits are met.
                character.actionPhase = 0;
                switch (character.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    default:
                        break;

                    case 4:
                        if (totalDistance < 60 && verticalDistance < 6 && horizontalDistance < 60) {
                            character.actionPhase = 17;
                        }
                        break;

                    case 5:
                        if (totalDistance < 60) {
                            if (totalDistance < 20) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 6:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 7:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 8:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 9:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 10:
                        if (totalDistance < 70) {
                            // Kind 10 does not start a new attack while in state 9.
                            if (character.state == 9) {
                                break;
                            }
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;

                    case 11:
                        if (totalDistance < 70) {
                            // Kind 11 also waits while a boss combo is running.
                            if (character.state == 9 || bossPhase >= 0) {
                                break;
                            }
                            if (totalDistance < 40) {
                                character.actionPhase = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.actionPhase = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.actionPhase = 18;
                            }
                        }
                        break;
                }
            }
        }
    }

    private void updateLogic() {
        updatePlayerDeath();
    }

    /**
     * Camera: scrollX = centerX - heroActor.x, kept in [minCameraX, 0]. With centerX 120, hero x 400
     * and minCameraX -300, that is -280; hero x 50 gives 70, clamped to 0 at the left edge.
     */
    private void updateCameraAndActors() {
        previousScrollX = scrollX;
        scrollX = centerX - heroActor.x;
        cameraY = cameraOffset - heroActor.y;
        if (scrollX > 0) {
            scrollX = 0;
        }
        if (cameraY > 0) {
            cameraY = 0;
        }
        if (scrollX < minCameraX) {
            scrollX = minCameraX;
        }
        if (cameraY < minCameraY) {
            cameraY = minCameraY;
        }
        if (heroActor.state == 0) {
            // Every 70th straight idle frame plays action 1; any other state resets the count.
            if (++heroIdleFrames % 70 == 0) {
                heroActor.updateTick(1);
            }
        } else {
            heroIdleFrames = 0;
        }
        scrollTo(previousScrollX);
        // The hero's act is applied after scrolling and before its boxes are rebuilt, so
        // clampMonster and the exit checks see this frame's position.
        heroActor.updateTick(heroActor.act);
        runScript(heroActor);
        heroActor.updateBoxes();
        clampMonster(heroActor);
        // the hero blinks while the timer counts down
        int hidden = 0;
        // speed is used as a blink timer here: it drops by 1 each frame it is positive, and the
        // hero is left out of drawList whenever the new value is a multiple of 5, for example
        // going from 11 to 10.
        if (heroActor.speed > 0 && --heroActor.speed % 5 == 0) {
            hidden = 1;
        }
        if (hidden == 0) {
            drawList.addElement(heroActor);
        }
        // The hero is added before updateMonsters adds the monsters.
        addLast(heroActor);
        tickCountdown();
        findHoveredObstacle();
        updateMonsters();
    }

    /**
     * Every 32nd tick, an actor with stun 1 loses guard hp, at least 1, and an effect showing the
     * amount appears 40 pixels above it.
     */
    public void updateDamageOverTime(Character monsterActor) {
        if (monsterActor.stun == 1 && tick % 32 == 0) {
            if (monsterActor.guard <= 0) {
                // A guard of 0 or less is raised to 1 and stays raised on later ticks.
                monsterActor.guard = 1;
            }
            monsterActor.curHp -= monsterActor.guard;
            addEffect(monsterActor.guard, monsterActor.x, monsterActor.y - 40, 0);
        }
    }

    private void updateMonsters() {
        Character monsterActor = null;
        int length = actors.length;
        for (int j = 0; j < length; j++) {
            monsterActor = actors[j];
            if (monsterActor.active) {
                monsterActor.updateVisible(scrollX, cameraY, screenWidth, screenHeight);
                // Locked actors get their act through setAction, except act 3, which always goes
                // through updateTick.
                if (monsterActor.lock > 0 && monsterActor.act != 3) {
                    monsterActor.setAction(monsterActor.act);
                } else {
                    monsterActor.updateTick(monsterActor.act);
                }
                runScript(monsterActor);
                if (updateEnemyDeath(monsterActor)) {
                    // Drops and unlocks are given only when challengeMode is 0.
                    if (challengeMode == 0) {
                        unlockBySpecial(monsterActor.type, monsterActor.kind);
                        spawnDrops(monsterActor.kind - 1, monsterActor.x, monsterActor.y, monsterActor.direction, monsterActor.goldDrop);
                    }
                    // Kind 4 counts as a kill only on map 0 and kind 5 only on map 1, but kinds
                    // above 4 count on every map, so a kind 5 kill on map 1 is counted once.
                    if (mapIndex == 0 && monsterActor.kind == 4 || mapIndex == 1 && monsterActor.kind == 5) {
                        storedBonus--;
                    } else if (monsterActor.kind > 4) {
                        storedBonus--;
                    }
                    // The dead actor is parked off map at x = -160 with priority 1, so
                    // clampMonster will not pull it back, and any linked model is parked the same
                    // way.
                    monsterActor.active = false;
                    monsterActor.priority = 1;
                    monsterActor.x = -160;
                    if (monsterActor.effect != null) {
                        monsterActor.effect.active = false;
                        monsterActor.effect.x = -160;
                    }
                    if (j == targetIndex) {
                        targetIndex = -1;
                    }
                }
                clampMonster(monsterActor);
                // An actor in state 3 blinks once deathCountdown is 10 or less: it is drawn only when
                // deathCountdown is not a multiple of 3 (8 is drawn, 9 is not).
                if (monsterActor.state == 3) {
                    if (monsterActor.deathCountdown > 10) {
                        addSorted(monsterActor);
                    } else if (monsterActor.deathCountdown % 3 != 0) {
                        addSorted(monsterActor);
                    }
                } else {
                    addSorted(monsterActor);
                }
                addLast(monsterActor);
            }
        }

        // Runs after the loop, so actors killed this frame already count as gone.
        if (hasLiveEnemy() == 0) {
            respawnHeroes();
        }
    }

    /**
     * Damage over time is applied before the priority check, so parked actors still take it; all
     * others are kept inside the x range mapBottom..areaLeft and the y range areaTop..areaRight.
     */
    private void clampMonster(Character monsterActor) {
        updateDamageOverTime(monsterActor);
        if (monsterActor.priority == 1) {
            return;
        }
        if (monsterActor.x < mapBottom) {
            monsterActor.x = mapBottom;
        }
        if (monsterActor.x > areaLeft) {
            monsterActor.x = areaLeft;
        }
        if (monsterActor.y < areaTop) {
            monsterActor.y = areaTop;
        }
        if (monsterActor.y > areaRight) {
            monsterActor.y = areaRight;
        }
    }

    private void checkTriggers() {
        // Exits are checked only while a battle is running, no enemies hold the area, and the hero
        // is in state 2.
        if (!battleRunning || !justEntered || heroActor.state != 2) {
            return;
        }
        for (int i = 0; i < GameData.doorData[currentMap].length; i++) {
            // Exit row layout: [0] type, [1] to [4] a rectangle, [5] the target row (below -1
            // turns the exit off), [6] the target map and [8] the facing the hero must have. The
            // hero is tested as a 3 by 3 box around its position.
            if (GameData.doorData[currentMap][i][5] < -1 || heroActor.facing != GameData.doorData[currentMap][i][8] || !overlaps(heroActor.x - 1, heroActor.y - 1, heroActor.x + 1, heroActor.y + 1, GameData.doorData[currentMap][i][1], GameData.doorData[currentMap][i][2], GameData.doorData[currentMap][i][3], GameData.doorData[currentMap][i][4])) {
                continue;
            }
            if (GameData.doorData[currentMap][i][0] == 0) {
                // Type 0 exits run script 84 instead of changing map.
                loadScript(84);
                return;
            }
            byte newMap = (byte) GameData.doorData[currentMap][i][6];
            byte index = (byte) GameData.doorData[currentMap][i][5];
            // The arrival point is the row at index [5] in the destination map's exit list, and
            // that row's [8] decides the edge used.
            placeHeroAt(GameData.doorData[newMap][index]);
            loadStage(newMap);
            // endBattle starts the pause that updateBattleState later turns back into a running
            // battle.
            endBattle();
            break;
        }
    }

    /**
     * Places the hero at one edge of the exit rectangle, centred along that edge. Minus binds
     * tighter than >>, so with door[2] = 100 and door[4] = 140 the middle is 100 + (40 >> 1) = 120.
     */
    private void placeHeroAt(short[] door) {
        switch (door[8]) {
            default:
                break;

            case 0:
                heroActor.x = door[1];
                heroActor.y = door[2] + (door[4] - door[2] >> 1);
                heroActor.facing = 2;
                heroActor.direction = 0;
                break;

            case 1:
                heroActor.x = door[1] + (door[3] - door[1] >> 1);
                heroActor.y = door[2];
                heroActor.facing = 3;
                break;

            case 2:
                heroActor.x = door[3];
                heroActor.y = door[2] + (door[4] - door[2] >> 1);
                heroActor.facing = 0;
                heroActor.direction = 1;
                break;

            case 3:
                heroActor.x = door[1] + (door[3] - door[1] >> 1);
                heroActor.y = door[4];
                heroActor.facing = 1;
                break;
        }
    }

    /**
     * Sets needsRedraw and leaves busy alone. If busy is still set, updateBattleState first clears
     * busy and waits again before it restarts the battle.
     */
    private void startBattle() {
        needsRedraw = true;
        battleRunning = false;
        endDelay = 0;
        tick = 0;
    }

    /**
     * With busy set and needsRedraw clear, updateBattleState restarts the battle after the delay:
     * endDelay climbs from 0 to 6, and on the seventh frame battleRunning turns true.
     */
    private void endBattle() {
        needsRedraw = false;
        busy = true;
        battleRunning = false;
        endDelay = 0;
    }

    private void updateBattleState() {
        // The hero may use exits only when hasActiveMonster finds nothing and the stage flag is 0
        // or below.
        if (hasActiveMonster() == 0 && getStageFlag() <= 0) {
            justEntered = true;
        } else {
            justEntered = false;
        }
        if (battleRunning) {
            if (pendingScriptId > 0 && heroActor.inRange(actors[0].x) == 0) {
                loadScript(pendingScriptId);
                pendingScriptId = 0;
                GameData.mapTable[currentMap * GameData.mapStride + 10] = 0;
            }
            if (pendingScriptId < 0 && pendingScriptId > -100) {
                loadScript(-pendingScriptId);
                pendingScriptId = 0;
                GameData.mapTable[currentMap * GameData.mapStride + 10] = 0;
            }
        } else if (endDelay > 5) {
            if (busy && needsRedraw) {
                busy = false;
                endDelay = 0;
            } else {
                // Queued commands are cleared at the same moment the battle resumes.
                clearCommands();
                needsRedraw = false;
                busy = false;
                battleRunning = true;
                endDelay = 0;
            }
        } else {
            endDelay++;
        }
    }

    /**
     * Returns 1 if any actor is in a state other than 3, or has a positive deathCountdown while
     * active; && binds tighter than ||, so an inactive actor in a state other than 3 still counts.
     */
    public byte hasActiveMonster() {
        if (actors == null) {
            return 0;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].state != 3 || actors[i].deathCountdown > 0 && actors[i].active) {
                return 1;
            }
        }

        return 0;
    }

    public boolean overlaps(int ax, int ay, int aw, int ah,
                            int bx, int by, int bw, int bh) {
        return ax < bw && aw > bx && ay < bh && ah > by;
    }

    public boolean overlapsRect(int rectA[], int rectB[]) {
        return rectA[0] < rectB[2] && rectA[2] > rectB[0]
                && rectA[1] < rectB[3] && rectA[3] > rectB[1];
    }

    private void updateCombat() {
        clearProjectiles();
        resolveHits();
    }

    private void clearProjectiles() {
        Missile entity;

        for(int i=0;i<bullets.size(); i++){
            entity=(Missile)bullets.elementAt(i);
            if(entity.type==51 && entity.animId==1 && entity.ownerIndex>=0){
                if(heroActor.hasAttackBox && entity.hasAttackBox && overlapsRect(heroActor.getAttackBounds(), entity.getAttackBounds()))
                    bullets.removeElementAt(i);
            }
        }
    }

    private void resolveHits() {
        Character enemy;
        boolean anyEnemyHit = false;
        int targetIdx=-1;

        for(int i=0;i<actors.length; i++){
            enemy=actors[i];
            enemy.updateBoxes();
            if(enemy.active && enemy.onScreen){
                // 玩家攻击到敌人
                if(heroActor.hasAttackBox && enemy.hasBodyBox && overlapsRect(heroActor.getAttackBounds(), enemy.getBodyBounds())){
                    if(targetIdx<0 || enemy.kind>=actors[targetIdx].kind)
                        targetIdx=i;
                    anyEnemyHit=true;
                    //敌人扣血
                    enemy.direction=faceToward(heroActor.direction, enemy.direction);
                    enemy.damage=calcDamage(i)+random.nextInt()%10;
                    if(heroActor.state>2 && enemy.curHp>0){
                        if(randomRange(0, 100)<critRate){
                            enemy.damage+=enemy.damage/2;
                            addEffect(enemy.damage, enemy.x, enemy.y-40, 1);
                        }
                        else
                            addEffect(enemy.damage, enemy.x, enemy.y-40, 0);
                    }
                    else
                        enemy.damage=1;
                    enemy.curHp-=enemy.damage;

                    //短暂眩晕
                    byte attackType=pickFrame(heroActor, enemy);
                    enemy.actionPhase=hitStunTable[attackType];

                    if(enemy.act==3 && (enemy.state==6 || enemy.state==5 || enemy.state==20)){
                        enemy.setAction(20);
                    }

                    enemy.lock++;
                    enemy.hitByState=heroActor.state;
                    addHitEffect(enemy, -1);
                    tickFrame();
                }
                // 敌人攻击到玩家
                if(heroActor.guardState==0 && enemy.hasAttackBox && heroActor.hasBodyBox && overlapsRect(enemy.getAttackBounds(), heroActor.getBodyBounds())){
                    targetIdx=i;
                    heroActor.act=4;
                    comboCount++;
                    if(comboCount>2){
                        comboCount=0;
                        heroActor.state=hurtActionTable[pickFrame(enemy, heroActor)];
                    }
                    else if(enemy.kind>5)
                    {
                        comboCount=0;
                        heroActor.act=hurtActionTable[pickFrame(enemy, heroActor)];
                    }

                    heroActor.setAction(heroActor.act);
                    addHitEffect(heroActor, -1);//受击特效

                    heroActor.direction=faceToward(enemy.direction, heroActor.direction);

                    heroActor.damage=enemyAttack(enemy.extra);
                    //攻击附魔
                    if(enemy.magicIndex>0 && enemy.magicRecord!=null){
                        byte attrValue=enemy.magicRecord[1], attrType=enemy.magicRecord[2];
                        if(attrType==2 && heroActor.dodge==0){
                            if(randomRange(0, 100)<10*attrValue){
                                addDodgeIndicator(heroActor.x, heroActor.y, 20, -1);
                                heroActor.dodge=1;
                                heroActor.setDelta(5, 3);
                            }
                        }
                        else if(heroActor.stun==0 && attrType==4){
                            heroActor.guard=heroActor.damage/20;
                            addEventAt(heroActor.x, heroActor.y, 20, -1);
                            heroActor.stun=1;
                        }
                    }

                    if(challengeMode==1){
                        if(heroActor.damage<3)
                            heroActor.damage=heroActor.maxHp/100+randomRange(0, 5);
                    }
                    //扣除玩家生命值
                    heroActor.curHp-=heroActor.damage;
                    if(heroActor.curHp<0)
                        heroActor.curHp=0;
                    else
                    {
                        if(heroActor.curHp>heroActor.maxHp)
                            heroActor.curHp=heroActor.maxHp;
                    }

                    baseScore+=heroActor.damage;
                    targetIndex=i;
                }
            }
        }
        if(anyEnemyHit){
            if(heroActor.state>2)
                tryStartTimer(2);

            // 记录最高连击
            if(comboHits>bestCombo)
                bestCombo=comboHits;
            comboTimer=60;
            hitEffectTimer=3;

            targetIndex=targetIdx;
        }
    }

    public byte pickFrame(Character attacker, Character target) {
        int exp = max(GameData.hitLevel(attacker.kind, attacker.state),
                GameData.hurtLevel(target.kind, target.state, target.subKind));
        return (byte) exp;
    }

    public int max(int a, int b) {
        return a >= b ? a : b;
    }

    private void updatePlayerDeath() {
        // 角色血量空管理
        if (heroActor.curHp <= 0) {
            if (heroActor.deathCountdown == heroActor.deathCountdownStart) {
                heroActor.act = 6;
                heroActor.deathCountdown--;
            } else {
                if (heroActor.state != 6)
                    heroActor.deathCountdown--;
                heroActor.act = 3;

                if (heroActor.deathCountdown <= 0) {
                    respawnPlayer();
                }
            }
        }
    }

    private boolean updateEnemyDeath(Character e) {
        if(e.curHp<=0 && e.deathFlag==0){
            e.deathFlag=1;
            if(sceneState!=34){
                advanceProgressBy(e.rank);
            }
            expEarned++;
            markEnemyDone(e.extra);
            recordKill(hero, e.kind, e.weaponIndex, e.tier);

            for(int i=0; i<enemies.length; i++)
                if(enemies[i].status==2)
                    recordKill(enemies[i], e.kind, e.weaponIndex, e.tier);

            if((mapIndex==0 && e.kind==4) || e.kind>4){
                bonusTotal++;
                if(challengeMode==0 && spawnTimer>=spawnLimit-1)
                    applyEffect(null, 5, 0);
                openLevelSelect();
            }
        }

        //执行死亡动作
        if(e.deathFlag>0 && e.lock==0 && animTable[e.act]==0){
            if(animTable[e.state]!=1){
                e.dyingFlag=1;
                e.act=6;
            }
            else{
                e.dyingFlag=0;
                if(e.frameCounter+1>=e.frameEnd)
                    e.dyingFlag=1;
            }
        }

        if(e.dyingFlag==1){
            if(e.deathCountdown==e.deathCountdownStart){
                if(e.state!=6 && e.state!=5 && e.state!=17)
                    e.act=6;
                e.deathCountdown--;
            }
            if(e.lock==0){
                if(e.state!=6 && e.state!=5 && e.state!=20){
                    if((e.act!=6 && e.act!=5 && e.act!=20) || e.act==17)
                    {
                        e.act=3;
                        e.deathCountdown--;
                    }
                }
                else{
                    e.act=3;
                    e.deathCountdown--;
                }
            }
            return (e.deathCountdown<0);
        }
        return false;
    }

    private void addSorted(AnimatedSprite drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else if(((AnimatedSprite)drawList.elementAt(len-1)).y<drawItem.y)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((AnimatedSprite)drawList.elementAt(j)).y>drawItem.y)
                {
                    drawList.insertElementAt(drawItem, j);
                    break;
                }
                else if(j==len-1)
                {
                    drawList.addElement(drawItem);
                    break;
                }
    }

    private void addLast(AnimatedSprite drawItem)
    {
        drawList.addElement(drawItem);
    }

    private void insertPending(AnimatedSprite drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((AnimatedSprite)drawList.elementAt(j)).layer<0)
                {
                    drawList.insertElementAt(drawItem, j);
                    break;
                }
                else if(j==len-1)
                {
                    drawList.addElement(drawItem);
                    break;
                }
    }

    private void updateAll() {
        if(invulnTimer>=0)
            invulnTimer--;
        tickEffects();
        updateEvents();
        updateObjects();
        updateBullets();
        tickBoxes();
        updateDeferred();
        tickTimerA();
        tickMenuCursor();
        tickSceneCountdown();
        tickFlag();
        tickPickupTimer();
        updateObstacles();
        removeInactiveAll();
    }

    private void onIdle(int idleTicks) {

    }

    private void onReset() {
    }

    // 重生系统
    private void respawnPlayer() {
        savedX = heroActor.x;
        savedY = heroActor.y;
        savedDir = heroActor.direction;
        if (savedDir == 0)
            heroActor.x = centerX + 20;
        else
            heroActor.x = centerX - 20;
        heroActor.y = 275;
        respawnState = 1;
        respawnCountdown = 20;
        fadeAlpha = 0;
        fadeStep = 2;
        loadResource(46);
        setState(19);
    }

    private void finishRespawn() {
        unloadPicSet(46);
        fadeAlpha = 0;
        moveCell(0, savedX, savedY, heroActor.direction);
        applyEffect(null, 10, 0);
        if (challengeMode == 0) {
            setState(17);
        } else {
            setState(34);
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 6: {
                if (fireRootRemoved == 0 && challengeMode == 1) {
                    entityRewards[0] = copyRow(GameData.manData[13] - magicItemBase);
                    GameData.inventory[2][0] = 0;
                    GameData.messages[12] = "";
                    queueCommand(12);

                    writeRecord();
                }
                loadTips(7);
            }
            break;
            case 5: {
                goalValue = 1;
                if (respawnState < 3 && goalValue > 0) {
                    goalValue--;
                    respawnState = 0;
                }
            }
            break;
        }
    }

    private void updateRespawn() {
        if (respawnState < 2 && tick % 16 == 0) {
            respawnCountdown--;
            setMenuCursor(5);
            if (respawnCountdown < 0) {
                respawnCountdown = 0;
                respawnState = 3; // fade in
            } 
       } 
       else if (respawnState == 3) {
            fadeAlpha += (fadeStep += 2);
            if (fadeAlpha >= 100) {
                setMenuCursor(8);
                fadeAlpha = 100;
                respawnState = 4;
                idleTicks = 0;
            }
        } 
       else if (respawnState == 4) {
            if (idleTicks == 100){
                loadTips(7);
                return;
            }
        }
        if (respawnState == 0) {
            setMenuCursor(5);
            playTrack(6);
            idleTicks = 0;
            heroActor.act = 17;
            heroActor.state = 0;
            respawnState = 2;
        }
        if (heroActor.state == 17)
            heroActor.act = 0;
        tickMenuCursor();
        tickSceneCountdown();
        heroActor.updateTick(heroActor.act);

        if (heroActor.state == 0 && idleTicks > 10) { // 待机
            finishRespawn();
        }
    }

    private void showDialogue() {
        changeState(21, 2);
    }

    private void finishScript() {
        scriptLabels = null;
        GameData.dialogTexts = null;
        scriptDelays = null;
        if (hoveredNpcIndex >= 0 && scriptId == roomNpcs[hoveredNpcIndex].scriptId) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].taskId == roomNpcs[hoveredNpcIndex].linkedId) {
                    markMissionTaken(enemies[i]);
                    if (mapIndex == 0)
                        GameData.doorData[4][2][0] = 1;
                }

            }
        }
        redrawText();
        if (activeCommand < 0) {
            if (escapeScene == 27) {
                changeState(escapeScene, 2);
            } else if (challengeMode == 0) {
                changeState(17, 2);
            } else {
                changeState(34, 2);
            }
        }
    }

    private void loadScript(int index) {
        scriptId = (byte) index;
        String content = IoUtil.padNumber(scriptId, 3);
        String lines[] = loadLines("/data/d/d" + content + "");

        textMode = Byte.parseByte(lines[0]);
        charsPerLine = Byte.parseByte(lines[1]);

        textCols = Byte.parseByte(lines[2]);

        flashTimer = Byte.parseByte(lines[3]);
        scriptCount = (byte) (lines.length - 4);

        scriptLabels = null;
        scriptLabels = new String[scriptCount];
        scriptDelays = null;
        scriptDelays = new byte[scriptCount];

        int firstScriptLine = 4;

        GameData.dialogTexts = null;
        GameData.dialogTexts = new String[scriptCount];

        int charIndex = 0;
        dialogLayout = (byte) -1;

        // 每行格式：标签=头像=文本
        for (int i = 0; i < scriptCount; i++) {
            int end1 = lines[i + firstScriptLine].indexOf("=");
            int end2 = lines[i + firstScriptLine].indexOf("=", end1 + 1);
            scriptLabels[i] = lines[i + firstScriptLine].substring(charIndex, end1);
            scriptDelays[i] = (byte) Integer.parseInt(lines[i + firstScriptLine]
                    .substring((end1 + 1), end2));
            GameData.dialogTexts[i] = lines[i + firstScriptLine].substring(end2 + 1);
        }

        scriptStep = 0;
        textState = -1;
        if (textMode == 5) {
            typedChars = 0;
            lineIndex = 0;
            descLines = splitText(GameData.dialogTexts[scriptStep], 215 / cellWidth
                    * 2);
        }
        setTextState(scriptDelays[scriptStep]);
        showDialogue();
    }

    public void setTextState(byte state) {
        if (textState != state) {
            textState = state;
            if (textState <= 8)
                loadPicSetFrame(32, textState);
        }
    }

    public void redrawText() {
        unloadPicSet(32);
    }

    private void advanceText(int keyAction) {
        switch (keyAction) {
            case 4:
                if (typedChars == descLines[lineIndex].length()) {
                    if (lineIndex < descLines.length - 1) {
                        lineIndex++;
                        typedChars = 0;
                    } else {
                        scriptStep++;
                        if (scriptStep >= scriptCount) {
                            finishScript();
                            return;
                        } else {
                            setTextState(scriptDelays[scriptStep]);
                        }
                        descLines = splitText(GameData.dialogTexts[scriptStep], 215 / cellWidth * 2);
                        lineIndex = 0;
                        typedChars = 0;
                        dialogLayout = (byte) -1;
                        charIndex = 0;
                    }
                } else {
                    // 直接显示整行
                    if (typedChars < descLines[lineIndex].length())
                        typedChars = descLines[lineIndex].length();
                }
                break;
        }
    }

    private boolean isScriptDone() {
        return scriptStep >= scriptCount;
    }

    private void onScriptKey(int keyAction) {
        if (textMode == 5)
            advanceText(keyAction);
        else {
            switch (keyAction) {
                case 4:
                    scriptStep++;
                    if (isScriptDone()) {
                        finishScript();
                        return;
                    }
                    break;
            }
        }
    }

    private void tickScript() {
        if (textMode == 5 && dialogLayout < 2)
            dialogLayout++;
        if (idleTicks % 3 == 0) {
            if (++animTick > 100)
                animTick = 0;
        }
    }

    private void startTutorial(int step) {
        tutorialStep = (byte) step;
        setState(22);
    }

    private void endTutorial() {
        tutorialStep = 0;
        setState(27);
    }

    private void checkTutorialKey(int keyAction) {
        switch (keyAction) {
            case 0:
                if (tutorialStep == 2)
                    endTutorial();
                break;
            case 1:
                if (tutorialStep == 3)
                    endTutorial();
                break;
            case 2:
                if (tutorialStep == 4)
                    endTutorial();
                break;
            case 3:
                if (tutorialStep == 5)
                    endTutorial();
                break;
            case 4:
                if (tutorialStep == 6)
                    endTutorial();
                break;
            case 12:
                if (tutorialStep == 7)
                    endTutorial();
                break;
            case 13:
                if (tutorialStep == 9)
                    endTutorial();
                break;
        }
    }

    private void tickBlink() {
        if (idleTicks % 3 == 0) {
            if (++animTick > 100)
                animTick = 0;
        }
    }

    private void loadTips(int slotIndex) {
        animSlot = (byte) slotIndex;
        frameIndex = -1;
        if (slotIndex == 8)
            slotFrames[8][3] = stageResource;

        if (tipText != null)
            tipText = null;

        String[] lines = loadLines("/data/other/loads.tx");
        if (++tipIndex >= lines.length)
            tipIndex = 0;
        tipText = lines[tipIndex];
        setState(23);
    }

    private void onAction(int argIndex) {
    }

    // 逐帧执行加载步骤，结束后进入目标场景
    private void stepLoading() {
        frameIndex++;
        if (frameIndex >= slotFrames[animSlot].length - 1) {
            if (loadTargets[animSlot] != 4 && loadTargets[animSlot] != 15) {
                if (loadTargets[animSlot] == 11) {
                    loadPageState();
                } else if (loadTargets[animSlot] == 30) {
                    enterBattle();
                } else if (loadTargets[animSlot] == 17) {
                    startBattle();
                    addBonus(lastSprite);
                } else if (loadTargets[animSlot] == 26) {
                    enterShop();
                } else if (loadTargets[animSlot] == 31) {
                    animation = null;
                    animation = new Sprite(readShortCube("/data/man/" + effectId + ".gx"), effectId);
                    setState(17);
                } else if (loadTargets[animSlot] == 32) {
                    if (mapIndex == 0) {
                        byte first = entityRewards[0][2];
                        byte second = entityRewards[1][2];
                        if (first >= 0) {
                            loadTileData(44 + first);
                            loadResource(11 + first);
                        }
                        if (second >= 0) {
                            loadTileData(44 + second);
                            loadResource(11 + second);
                        }
                    }
                    setState(17);
                } else if (loadTargets[animSlot] == 27) {
                    if (mapIndex == 3 && currentMap == 9) {
                        addBonus((byte) -bonusItem);
                        bonusItem = 0;
                        GameData.mapTable[currentMap * GameData.mapStride + 11] = 0;
                    } else {
                        startBattle();
                        addBonus(lastSprite);
                        if (mapIndex == 1) {
                            stageResource = 28;
                            animation = null;
                            animation = new Sprite(readShortCube("/data/man/68.gx"), 68);
                        }
                    }
                } else if (loadTargets[animSlot] == 35) {
                    if (animSlot != 17 && animSlot != 20) {
                        exitArena();
                    } else {
                        initSlots();
                    }
                } else if (loadTargets[animSlot] == 34) {
                    openSettings();
                }
            } else {
                startDuel();
            }
            return;
        }

        byte command = slotFrames[animSlot][frameIndex];
        int resource = IoUtil.abs(command);

        if (resource < 100) {
            if (command > 0)
                loadResource(resource);
            else
                controller.releasePicSet(resource);
        } else {
            switch (command) {
                case -107:
                    releaseResources(new byte[]{});
                    break;
                case -106:
                    releaseResources(new byte[]{});
                    break;
                case -105:
                    releaseResources(new byte[]{});
                    break;
                case -103:
                    releaseResources(new byte[]{});
                    break;
                case -101:
                    unloadPicSet(24);
                    unloadPicSet(25);
                    unloadPicSet(26);
                    unloadPicSet(27);
                    unloadPicSet(28);
                    unloadPicSet(defaultAction);
                    break;
                case 101:
                    switch (mapIndex) {
                        case 0:
                            loadResource(24);
                            break;
                        case 1:
                            loadResource(28);
                            break;
                        case 2:
                            loadResource(25);
                            break;
                        case 3:
                            loadResource(26);
                            break;
                        case 4:
                            loadResource(defaultAction);
                            break;
                        case 5:
                            loadResource(26);
                            break;
                    }
                    break;
                case 102:
                    IoUtil.collectGarbage();
                    break;
                case 103:
                    switch (mapIndex) {
                        case 1:
                            loadResource(18);
                            break;
                        case 2:
                            loadResource(19);
                            break;
                        case 3:
                            loadResource(19);
                            loadResource(11);
                            loadResource(56);
                            break;
                        case 4:
                            loadResource(21);
                            loadResource(22);
                            loadResource(47);
                            break;
                        case 5:
                            loadResource(18);
                            loadResource(23);
                            loadResource(47);
                            loadResource(48);
                            break;
                    }
                    break;
                case 105:
                    loadResourceList(new byte[]{});
                    break;
                case 106:
                    loadResourceList(new byte[]{});
                    break;
                case 107:
                    switch (mapIndex) {
                        case 0:
                            loadResourceList(new byte[]{});
                            break;
                        case 1:
                            loadResourceList(new byte[]{});
                            break;
                        case 2:
                            loadResourceList(new byte[]{});
                            break;
                        case 3:
                            loadResourceList(new byte[]{});
                            break;
                        case 4:
                            loadResourceList(new byte[]{});
                            break;
                        case 5:
                            loadResourceList(new byte[]{});
                            break;
                    }
                    break;
                case 108:
                    showEntries();
                    loadSprites(levelTable);
                    break;
                case 109:
                    loadSprites(mapLayer);
                    break;
                case 110:
                    switch (charClass) {
                        case 0:
                            loadResource(24);
                            loadResource(42);
                            effectId = 64;
                            stageResource = 24;
                            break;
                        case 1:
                            loadResource(25);
                            loadResource(50);
                            loadResource(53);
                            effectId = 65;
                            stageResource = 25;
                            break;
                        case 2:
                            loadResource(28);
                            loadResource(50);
                            effectId = 68;
                            stageResource = 28;
                            break;
                        case 3:
                            loadResource(26);
                            loadResource(50);
                            effectId = 66;
                            stageResource = 26;
                            break;
                        case 4:
                            loadResource(defaultAction);
                            loadResource(50);
                            effectId = 69;
                            stageResource = defaultAction;
                            break;
                        case 5:
                            loadResource(27);
                            loadResource(42);
                            loadResource(56);
                            effectId = 67;
                            stageResource = 27;
                            break;
                    }
                    break;
                case 111:
                    switch (arenaBossIndex) {
                        case 0:
                            loadResource(18);
                            break;
                        case 1:
                            loadResource(19);
                            break;
                        case 2:
                            loadResource(20);
                            loadResource(11);
                            break;
                        case 3:
                            loadResource(21);
                            loadResource(47);
                            break;
                        case 4:
                            loadResource(22);
                            break;
                        case 5:
                        case 6:
                            loadResource(23);
                            loadResource(47);
                            loadResource(48);
                            break;
                    }
                    break;
                case 120:
                    loadHeroStats();
                    break;
                case 121:
                    enterNextStage();
                    break;
            }
        }
    }

    private void loadResourceList(byte[] resourceIds) {
        int len = resourceIds.length;

        for (int i = 0; i < len; i++)
            loadResource(resourceIds[i]);

        IoUtil.collectGarbage();
    }

	/*
	 * Manages a player's equipment, bag and shop dialogs, derives combat numbers from level and gear,
	 * and loads the data for one map. Item-list keys arrive in handleItemKey. A key that needs
	 * confirming calls openDialog, which sets openDialogId and builds a MenuCursor. While openDialogId is
	 * zero or more, later keys go to dispatchDialogKey and then handleDialogChoice. That method
	 * changes GameData.inventory, spoilsSlots, equippedItems and entityRewards, then closes the dialog
	 * and queues a command. Gear rows copied in by applyEquipStats feed computeStats, which then calls
	 * recalcMonsterStats for per-actor damage gaps. loadMap replaces the static GameData tables with
	 * the chosen map's files.
	 */

	// 加载精灵图片
	private void loadSprites(short[][] spriteRows) {
		// Each row holds a sprite id followed by its frame indexes. The cache entry is cleared
		// first, so a failed load leaves it null. Results are stored only when more than one image
		// comes back. An exception prints and the loop moves on to the next row.
		for (int i = 0; i < spriteRows.length; i++) {
			short spriteId = spriteRows[i][0];// 精灵ID
			short[] frameIndexes = new short[spriteRows[i].length - 1];// 精灵明细
			for (int j = 0; j < frameIndexes.length; j++) {
				frameIndexes[j] = spriteRows[i][j + 1];
			}

			controller.picCache[spriteId] = null;

			Image[] images = null;
			try {
				images = loadImagesByIndex(
						new StringBuffer().append("/data/pic/").append(
								IoUtil.padNumber(spriteId, 2)).append(".data")
								.toString(), frameIndexes);
				if (images.length > 1) {
					controller.picCache[spriteId] = images;
				}
			} catch (Exception e) {
				System.out.println("tmp = ");
			}
		}
		IoUtil.collectGarbage();
	}

	// 逐个释放图片组
	private void releaseResources(byte[] picSetIds) {
		// Releases every listed pic set, then collects garbage once after the whole loop.
		for (int i = 0; i < picSetIds.length; i++) {
			unloadPicSet(picSetIds[i]);
		}
		IoUtil.collectGarbage();
	}

	public void loadResource(int picSetId) {
		// Forwards the id unchanged to controller.loadPicSet.
		controller.loadPicSet(picSetId);
	}

	public boolean isPicSetUnloaded(int picSetId) {
		// Result is whatever controller.isPicUnloaded reports for this id.
		return controller.isPicUnloaded(picSetId);
	}

	private void loadPicSetFrame(int ctrlKey, int code) {
		controller.loadPicFrame(ctrlKey, code);
	}

	private void unloadPicSet(int code) {
		controller.releasePicSet(code);
	}

	private void switchToIdle() {
		// Skips the change when already in state 24, so repeated calls do not restart it.
		if (sceneState != 24) {
			changeState(24, 2);
		}
	}

	private void setDirectionAnim() {
		// challengeMode picks the target: state 17 when it is zero, otherwise 34.
		if (challengeMode == 0) {
			changeState(17, 2);
		} else {
			changeState(34, 2);
		}
	}

	private void onActionKey(int code) {
		// Codes 4 and 5 are the same pair that confirms a choice in handleItemKey.
		if (code == 4 || code == 5) {
			setDirectionAnim();
		}
	}

	private void idle() {
	}

	private void selectItem(int slot) {
		// Starts the category at its top with no scroll. Rows per page is itemListHeight / cellHeight: for
		// example 120 / 20 gives 6. cellHeight must be non-zero.
		itemCursor = 0;
		category = ((byte) slot);
		scrollTop = 0;
		scrollOffset = 0;
		itemPageRows = ((byte) (itemListHeight / cellHeight));
		updateItemStats();
		setState(25);
	}

	private void refreshSelection() {
		// Re-derives gear stats from the saved slot positions before changing state, so a moved or
		// sold item is reflected.
		refreshEquipment();
		changeState(escapeScene, 2);
	}

	public void updateItemStats() {
		// The inventory stores an item id plus one, so an empty cell gives -1. Category 0 reads a
		// four-entry weaponStatTable row: a stored 3 reads weaponStatTable[8..11]. Category 1 first subtracts
		// itemOffset and reads six entries: stored 12 with offset 10 gives row 1,
		// armorStatTable[6..11]. Category 2 changes nothing.
		int itemRow = GameData.inventory[category][itemCursor] - 1;
		if (category == 0) {
			if (itemRow >= 0) {
				weaponId = (GameData.weaponStatTable[itemRow * 4] + 1);
				weaponAttack = GameData.weaponStatTable[itemRow * 4 + 1];
				weaponLuck = GameData.weaponStatTable[itemRow * 4 + 2];
				weaponCritical = GameData.weaponStatTable[itemRow * 4 + 3];
			}
		} else if ((category == 1) && (itemRow > 0)) {
			int armorRow = itemRow - itemOffset;
			armorId = (GameData.armorStatTable[armorRow * 6] + 1);
			armorLife = GameData.armorStatTable[armorRow * 6 + 1];
			armorMagic = GameData.armorStatTable[armorRow * 6 + 2];
			armorDefense = GameData.armorStatTable[armorRow * 6 + 3];
			armorLuck = GameData.armorStatTable[armorRow * 6 + 4];
			armorHeavyHit = GameData.armorStatTable[armorRow * 6 + 5];
		}
	}

	public void initInventory() {
		// 三类物品，每类十格
		GameData.inventory = new int[3][10];
		spoilsSlots = new byte[10];

		entityRewards = new byte[2][4];
		weaponId = 1;
		armorId = 19;
		entityRewards[0] = newFilledRow();
		entityRewards[1] = newFilledRow();
		saveExists = 0;
		fireRootRemoved = 0;
		// Twenty entries, all -1.
		flagBytes = new byte[] { -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
				-1, -1, -1, -1, -1, -1, -1, -1, -1 };
		extraData = new byte[] { -1, -1, -1, -1, -1, -1, -1 };
	}

	public void saveInventoryState() {
		// Writes the current stat values into cell 0 of categories 0 and 1, and column 0 of each
		// entityRewards row into category 2 cells 0 and 1.
		GameData.inventory[0][0] = weaponId;
		GameData.inventory[1][0] = armorId;
		GameData.inventory[2][0] = entityRewards[0][0];
		GameData.inventory[2][1] = entityRewards[1][0];
	}

	public void equipItem() {
		// Records the table row and cursor position of the chosen item, then copies its stats.
		// Category 2 is not equipped here; binding goes through dialogs 5 and 7.
		if (category == 0) {
			weaponItemIndex = GameData.inventory[0][itemCursor] - 1;
			weaponCursor = itemCursor;
			applyEquipStats(0);
		} else if (category == 1) {
			armorItemIndex = GameData.inventory[1][itemCursor] - 1;
			armorSlot = itemCursor;
			applyEquipStats(1);
		}
	}

	public void refreshEquipment() {
		// A negative slot means nothing is equipped, so kinds 3 and 4 zero the stats. Otherwise
		// the row is read again from the inventory cell the slot points at.
		if (weaponCursor >= 0) {
			weaponItemIndex = ((byte) (GameData.inventory[0][weaponCursor]) - 1);
			applyEquipStats(0);
		} else {
			applyEquipStats(3);
		}
		if (armorSlot >= 0) {
			armorItemIndex = ((byte) GameData.inventory[1][armorSlot] - 1);
			applyEquipStats(1);
		} else {
			applyEquipStats(4);
		}
	}

	private void applyEquipStats(int kind) {
		// Kinds 0 and 1 copy a table row only when the row index is non-negative, and otherwise
		// keep the old values. Kinds 3 and 4 zero one group each.
		switch (kind) {
		case 0:
			if (weaponItemIndex >= 0) {
				weaponId = (GameData.weaponStatTable[weaponItemIndex * 4] + 1);
				weaponAttack = GameData.weaponStatTable[weaponItemIndex * 4 + 1];
				weaponLuck = GameData.weaponStatTable[weaponItemIndex * 4 + 2];
				weaponCritical = GameData.weaponStatTable[weaponItemIndex * 4 + 3];
			}
			break;
		case 1:
			if (armorItemIndex >= 0) {
				// Armour ids are shifted by itemOffset before indexing armorStatTable; weapon ids are
				// not.
				int armorRow = armorItemIndex - itemOffset;
				armorId = (GameData.armorStatTable[armorRow * 6] + 1);
				armorLife = GameData.armorStatTable[armorRow * 6 + 1];
				armorMagic = GameData.armorStatTable[armorRow * 6 + 2];
				armorDefense = GameData.armorStatTable[armorRow * 6 + 3];
				armorLuck = GameData.armorStatTable[armorRow * 6 + 4];
				armorHeavyHit = GameData.armorStatTable[armorRow * 6 + 5];
			}
			break;
		case 3:
			weaponId = 0;
			weaponCritical = 0;
			weaponLuck = 0;
			weaponAttack = 0;
			break;
		case 4:
			armorId = 0;
			armorHeavyHit = 0;
			armorLuck = 0;
			armorDefense = 0;
			armorLife = 0;
			armorMagic = 0;
			break;
		default:
			break;
		}
	}

	public void moveItemToSlot(byte from, byte to) {
		// Overwrites inventory cell from of the current category with bag slot to, then empties
		// the bag slot. For example from 2 and to 5 copies spoilsSlots[5] into
		// inventory[pageIndex][2].
		GameData.inventory[category][from] = spoilsSlots[to];
		spoilsSlots[to] = 0;
	}

	public void addGold(int amount) {
		// A negative amount is a charge; dialogs 11 and 13 pass negative prices.
		goldAmount += amount;
	}

	// 背包清零
	public void clearSlot(int slot) {
		spoilsSlots[slot] = 0;
	}

	// 物品列表的按键处理，有对话框时交给对话框
	private void handleItemKey(int code) {
		// An open dialog takes every key until it closes.
		if (openDialogId >= 0) {
			dispatchDialogKey(code);
			return;
		}
		switch (code) {
		case 0:
			// Moving up past the top clamps to 0 and resets scrolling. If the cursor rises above
			// extraByte25, the view follows it and scrollOffset drops by one.
			if (--itemCursor < 0) {
				itemCursor = 0;
				scrollTop = 0;
				scrollOffset = 0;
			} else if (scrollTop > itemCursor) {
				scrollTop = itemCursor;
				if (scrollOffset > 0) {
					scrollOffset--;
				}
			}
			updateItemStats();
			break;
		case 1:
			// Moving down stops at itemCount - 1. Otherwise the view scrolls so the cursor stays
			// on the last visible row: with 6 rows, cursor 6 gives extraByte25 1.
			if (++itemCursor > itemCount - 1) {
				itemCursor--;
			} else if (scrollTop < itemCursor - itemPageRows + 1) {
				scrollTop = (byte) (itemCursor - itemPageRows + 1);
				scrollOffset = (byte) (itemCursor - itemPageRows + 1);
			}
			updateItemStats();
			break;
		case 4:
		case 5:
			// In the normal mode, a filled cell opens dialog 0 for an unequipped gear or weapon
			// item. Category 2 opens dialog 5 when the item is unbound and dialog 6 when it is
			// bound. An already-equipped gear or weapon item opens nothing, and an empty cell
			// queues command 29.
			if (effectSlot == 0) {
				if (GameData.inventory[category][itemCursor] > 0) {
					if (category == 0 && weaponCursor != itemCursor
							|| category == 1 && armorSlot != itemCursor) {
						openDialog(0);
						break;
					}
					if (category == 2) {
						if (equippedItems[0] != itemCursor && equippedItems[1] != itemCursor) {
							openDialog(5);
							break;
						}
						openDialog(6);
					}
					break;
				}
				queueCommand(29);
				break;
			}
			// In bind mode, a filled item that is currently equipped or bound opens dialog 8,
			// which releases it first. Anything else opens dialog 4, which places the item
			// directly.
			if (GameData.inventory[category][itemCursor] > 0
					&& (category == 0 && weaponCursor == itemCursor
							|| category == 1 && armorSlot == itemCursor
							|| category == 2 && (equippedItems[0] == itemCursor || equippedItems[1] == itemCursor))) {
				openDialog(8);
				break;
			}
			openDialog(4);
			break;
		case 6:
			refreshSelection();
			break;
		default:
			break;
		}
	}

	private void onBack() {
		updateCurrentScreen();
	}

	public void initBuffer() {
		// Every cell starts at alphaRampColors[0]; a 4 by 3 grid gives 12 cells.
		panelFillColor = alphaRampColors[0];
		panelPixels = new int[nTileSpan * gridHeight];

		for (int i = 0; i < this.panelPixels.length; i++) {
			this.panelPixels[i] = panelFillColor;
		}
	}

	public void openDialog(int code) {
		// The width is measured on a sample string with the widest price, plus 60. With
		// screenWidth 240 and a string width of 120, the box is 180 wide at x 30.
		this.openDialogId = ((byte) code);
		this.idleTicks = 0;
		String widestPrompt = "确定花费[10000]金币";
		int dialogWidth = this.renderer.font.stringWidth(widestPrompt) + 60;
		int dialogX = (screenWidth - dialogWidth) / 2;
		switch (code) {
		case 0:
		case 14:
		case 12:
		case 11:
		case 10:
		case 6:
		case 8:
		case 4:
		case 2:
		case 5:
		case 3:
			// Confirm and cancel box, 60 high and centered on centerY; its text comes from
			// menuLabels[code], so every code listed needs a label.
			this.dialogMenu = new MenuCursor(new int[] { dialogX, centerY - 30, dialogWidth,
					60, menuExtra[0] });
			this.dialogMenu.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 30, centerY + 10 },// 确定坐标
							{ centerX + 40, centerY + 10 },// 取消坐标
							{ centerX, centerY - 25 }// 文字描述坐标
					}, new String[] { "确定", "取消", menuLabels[code]
							},
					0);
			break;
		case 1:
			// Two options, bind and delete, which handleDialogChoice case 1 reads as choices 0 and
			// 1.
			this.dialogMenu = new MenuCursor(new int[] { dialogX, centerY - 30, dialogWidth,
					60, menuExtra[0] });
			this.dialogMenu.configure(new int[] { 0, 0, 1, 1, 0 },
					new int[][] { { centerX, centerY - 25 },
							{ centerX, centerY } }, new String[] { "绑定", "删除"
					},
					0);
			break;
		case 7:
			// Fixed 132 by 66 box with two option rectangles; choice 0 or 1 picks the binding slot
			// in case 7.
			this.dialogMenu = new MenuCursor(new int[] { centerX - 66, centerY - 33, 132, 66,
					menuExtra[0] });
			this.dialogMenu.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 40, centerY, 25, 22, 0 },
							{ centerX + 10, centerY, 25, 22, 0 } },
					new String[] { "" }, 2);
			break;
		case 9:
			// Buy, sell and return; choice 2 only closes the dialog.
			this.dialogMenu = new MenuCursor(new int[] { 30, centerY - 40, screenWidth - 60,
					90, menuExtra[0] });
			this.dialogMenu.configure(new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX, centerY - 30 },
							{ centerX, centerY - 5 }, { centerX, centerY + 20 } },
					new String[] { "进入买入", "进入卖出", "返回"
					}, 3);
			break;
		case 13:
			// The price shown is spriteFrames[challengeStage][challengeDifficulty * 3], the same entry that case
			// 13 checks and charges.
			this.dialogMenu = new MenuCursor(new int[] { dialogX, centerY - 50, dialogWidth,
					100, menuExtra[0] });
			this.dialogMenu.configure(
					new int[] { 0, 0, 1, 0, 0 },
					new int[][] { { centerX - 40, centerY + 30 },
							{ centerX + 40, centerY + 30 },
							{ centerX, centerY - 40 }, { centerX, centerY - 5 } },
					new String[] { "确定", "返回", new StringBuffer()
							.append("确定花费[ ").append(this.spriteFrames[challengeStage][challengeDifficulty * 3]).append(" ]金币")
							.toString(), "进入挑战？" }, 0);
		}
	}

	private void closeDialog() {
		openDialogId = -1;
		dialogMenu = null;
	}

	private void dispatchDialogKey(int code) {
		if (dialogMenu == null) {
			return;
		}
		// A non-negative result hands dialogMenu.selected to handleDialogChoice, and -2 closes without a
		// choice. Any other result leaves the dialog open.
		int result = dialogMenu.handleKey(code);
		byte choice = dialogMenu.selected;
		if (result >= 0) {
			handleDialogChoice(choice);
		} else if (result == -2) {
			closeDialog();
		}
	}

	private void handleDialogChoice(byte choice) {
		// Choice 0 is the first option in the list openDialog built for this code.
		switch (openDialogId) {
		case 2:// 卖出背包全部物品
			if (choice == 0) {
				// Each filled bag slot is added to the balance at its sellPrice; every slot is
				// then cleared, empty ones included.
				for (int i = 0; i < spoilsSlots.length; i++) {
					if (spoilsSlots[i] > 0) {
						addGold(sellPrice(spoilsSlots[i]));
					}
					this.clearSlot(i);
				}
				this.closeDialog();
				resetStats();
				if (challengeMode == 0) {
					loadTips(5);
				} else {
					loadTips(20);
				}
			} else if (choice == 1) {
				this.closeDialog();
			}
			break;
		case 3:// 删除
			if (choice == 0) {
				clearSlot(spoilsCursor);
				closeDialog();
				queueCommand(28);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 10:// 卖出
			if (choice == 0) {
				// The price is read before the cell is zeroed; reversing these lines would sell
				// for the price of an empty cell.
				addGold(sellPrice(GameData.inventory[this.tradeTab][tradeRow]));
				GameData.inventory[this.tradeTab][tradeRow] = 0;
				closeDialog();
				queueCommand(31);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 0:// 装备
			if (choice == 0) {
				equipItem();
				closeDialog();
				queueCommand(30);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 12:
			if (choice == 0) {
				if (isPicSetUnloaded(34)) {
					loadResource(34);
				}
				// mapIndex picks the tips to load, and the dialog closes whatever the choice.
				switch (mapIndex) {
				case 0:
					loadTips(9);
					break;
				case 1:
					loadTips(11);
					break;
				default:
					loadTips(3);
					break;
				}
			}
			closeDialog();
			break;
		case 13:// 花费金币进入挑战
			if (choice == 0) {
				// The balance is refused only while activeCommand is -1. With price 500 and balance
				// 300, the message is shown and nothing is charged. With any other activeCommand the
				// charge goes through, leaving -200.
				if ((goldAmount < this.spriteFrames[challengeStage][challengeDifficulty * 3]) && (activeCommand == -1)) {
					GameData.messages[12] = "金钱不足！";
					queueCommand(12);
					closeDialog();
					return;
				}
				addGold(-spriteFrames[challengeStage][challengeDifficulty * 3]);
				loadTips(19);
			}
			closeDialog();
			break;
		case 14:// 火灵根
			if (choice == 0) {
				// Only map kind 0 with map index 0 replaces the slot-0 row and empties
				// inventory[2][0].
				if ((this.fireRootRemoved == 0) && (mapIndex == 0)) {
					entityRewards[0] = this.copyRow(
							GameData.manData[13] - this.magicItemBase);
					GameData.inventory[2][0] = 0;
					GameData.messages[12] = "火灵根消失";
					queueCommand(12);
				}
				loadTips(2);
			}
			closeDialog();
			break;
		case 4:
			if (choice == 0) {
				moveItemToSlot(itemCursor, spoilsCursor);
				closeDialog();
				queueCommand(27);
				refreshSelection();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 8:// 卸下后再放入
			if (choice == 0) {
				// Clears the equipped or bound marker for the cursor item before the move.
				// refreshSelection then sees a negative slot and zeroes the remaining stats.
				if (category == 0) {
					if (weaponCursor == itemCursor) {
						weaponCursor = -1;
						weaponId = 0;
					}
				} else if (category == 1) {
					if (armorSlot == itemCursor) {
						armorSlot = -1;
						armorId = 0;
					}
				} else if (category == 2) {
					if (equippedItems[0] == itemCursor) {
						equippedItems[0] = -1;
						entityRewards[0] = newFilledRow();
					} else if (equippedItems[1] == itemCursor) {
						equippedItems[1] = -1;
						entityRewards[1] = newFilledRow();
					}
				}
				moveItemToSlot(itemCursor, spoilsCursor);
				closeDialog();
				queueCommand(27);
				refreshSelection();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 6:// 解除绑定
			if (choice == 0) {
				// Both slots are checked on their own, so an item bound to both is released from
				// both.
				if (equippedItems[0] == itemCursor) {
					equippedItems[0] = -1;
					entityRewards[0] = newFilledRow();
				}
				if (equippedItems[1] == itemCursor) {
					equippedItems[1] = -1;
					entityRewards[1] = newFilledRow();
				}
				closeDialog();
				queueCommand(32);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 5:// 绑定
			if (choice == 0) {
				// Opening dialog 7 replaces the menu and sets openDialogId to 7, so the next choice
				// picks a slot.
				openDialog(7);
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 11:// 买入
			if (choice == 0) {
				// A non-negative index from indexOfInt becomes the target cell, and the price from
				// getPrice is then subtracted. Otherwise the full-bag message names the category.
				int emptyCell = indexOfInt(GameData.inventory[this.tradeTab], 0);
				if (emptyCell >= 0) {
					GameData.inventory[this.tradeTab][emptyCell] = this.tradeStock[this.tradeTab][this.tradeRow];
					addGold(-getPrice(tradeStock[this.tradeTab][tradeRow]));
					GameData.messages[12] = "购买成功";
					queueCommand(12);
				} else {
					GameData.messages[12] = new StringBuffer()
							.append(itemNames[this.tradeTab]).append("背包已滿").toString();
					queueCommand(12);
				}
				closeDialog();
			} else if (choice == 1) {
				closeDialog();
			}
			break;
		case 7:// 绑定
			if (choice == 0) {
				// The element row comes from treasureData at the stored item value times
				// treasureStride plus 4. For example, value 3 with stride 8 reads index 28.
				equippedItems[0] = itemCursor;
				entityRewards[0] = this.copyRow(
						GameData.itemTable[GameData.inventory[2][itemCursor] * GameData.itemStride + 4]);
				closeDialog();
			} else if (choice == 1) {
				equippedItems[1] = itemCursor;
				entityRewards[1] = this.copyRow(
						GameData.itemTable[GameData.inventory[2][itemCursor] * GameData.itemStride + 4]);
				closeDialog();
			}
			queueCommand(33);
			break;
		case 1:// 绑定或删除
			if (choice == 0) {
				// Switches the list to bind mode at itemKind and places the cursor at the
				// indexOfInt result when it is positive, otherwise at 0.
				effectSlot = 1;
				selectItem(itemKind);
				byte emptyCell = (byte) indexOfInt(GameData.inventory[category], 0);
				itemCursor = (emptyCell > 0 ? emptyCell : 0);
				closeDialog();
			} else if (choice == 1) {
				openDialog(3);
			}
			break;
		case 9:// 0 是买入，1 是卖出
			// Choice 0 or 1 goes to openTrade; choice 2 only closes the dialog.
			if (choice != 2) {
				openTrade(choice);
			}
			closeDialog();
			break;
		}
	}

	// 计算战力
	public void computeStats() {
		// Each stat gets a value for the next level (heroLevel + 1) and one for the current level.
		// With heroLevel 4, calcAttackForLevel gives 46 and 35.
		attackValue = calcAttackForLevel(heroLevel + 1);
		attackNext = attackValue;
		attackPrev = calcAttackForLevel(heroLevel);

		defenseValue = calcDefBase(heroLevel + 1);
		defenseBase = defenseValue;
		defensePrev = calcDefBase(heroLevel);

		expToNextLevel = calcExpForLevel(heroLevel + 1);
		heroMaxLife = calcLifeForLevel(heroLevel + 1);
		lifeNext = heroMaxLife;
		lifePrev = calcLifeForLevel(heroLevel);

		heroMaxMagic = calcMagicForLevel(heroLevel + 1);
		magicNext = heroMaxMagic;
		magicPrev = calcMagicForLevel(heroLevel);

		luckPrev = heroLevel + 2;
		attackPower = luckNext = heroLevel + 1 + 2;

		critPrev = heroLevel + 5;
		critRate = heroLevel + 1 + 5;
		critNext = critRate;
		// Both values are capped at 60 before gear bonuses are added.
		if (critRate > 60) {
			critRate = 60;
		}
		if (critPrev > 60) {
			critPrev = 60;
		}

		// Gear and weapon bonuses are added whenever the stat fields are non-negative; after
		// unequipping they are zero and add nothing.
		if (weaponId >= 0) {
			attackValue += weaponAttack;
			critRate += weaponLuck;
		}
		if (armorId >= 0) {
			defenseValue += armorDefense;

			heroMaxLife += armorLife;
			heroMaxMagic += armorMagic;
		}

		// Must run last so the gaps use the attack and defense values just updated.
		recalcMonsterStats();
	}

	public int calcAttackForLevel(int level) {
		// Level 5: 6 + 6 / 8 = 6, so 10 + 36 = 46.
		return (10 + (level + 1 + (level + 1) / 8) * (level + 1 + (level + 1) / 8));
	}

	public int calcDefBase(int level) {
		// Rises 2 per level from 5 at level 1; level 10 gives 23.
		return ((level - 1) * 2 + 5);
	}

	public int calcExpForLevel(int level) {
		// Level 10: 5 + 10 + 1 + 2 = 18, so 4 * 324 = 1296.
		return (4 * (5 + level + level / 8 + level / 5) * (5 + level + level / 8 + level / 5));
	}

	public int calcLifeForLevel(int level) {
		// Level 10: 5 + 10 + 2 + 1 = 18, so 54 + 324 = 378.
		return (54 + (5 + level + level / 5 + level / 10) * (5 + level + level / 5 + level / 10));
	}

	public int calcMagicForLevel(int level) {
		// Level 10: 3 + 10 + 2 + 1 = 16, so 64 + 256 = 320.
		return (64 + (3 + level + level / 5 + level / 10) * (3 + level + level / 5 + level / 10));
	}

	// 相同时：都为0返回1，否则返回0；不同时返回b
	private byte faceToward(byte a, byte b) {
		if (a == b) {
			if (a == 0) {
				return 1;
			}
			return 0;
		}
		return b;
	}

	private int calcDamage(int index) {
		return defenseGap[index];
	}

	private int enemyAttack(int index) {
		return attackGap[index];
	}

	// 计算怪物的战斗力
	public void recalcMonsterStats() {
		// Without actors the old gaps stay. The arrays are rebuilt on every call, so their lengths
		// always match actors.
		if (this.actors == null) {
			return;
		}
		this.attackGap = new int[this.actors.length];
		this.defenseGap = new int[this.actors.length];

		byte firstMagicType = entityRewards[0][this.entitySkillColumn];
		byte secondMagicType = this.entityRewards[1][this.entitySkillColumn];
		for (int i = 0; i < this.actors.length; i++) {
			this.defenseGap[i] = (this.attackValue - this.actors[i].defense);
			//攻击差值 = 攻击怪物值 - 自己防御值
			this.attackGap[i] = (this.actors[i].attackStat - this.defenseValue);
			byte actorBodyIndex = this.actors[i].magicIndex;
			// Advantage 1 halves the damage dealt and raises the damage taken by half; advantage 2
			// does the reverse. With 30 and 10 under advantage 1, both become 15. Integer division
			// truncates.
			if (elementAdvantage(firstMagicType, secondMagicType, actorBodyIndex) == 1) {
				this.defenseGap[i] /= 2;
				this.attackGap[i] += this.attackGap[i] / 2;
			} else if (elementAdvantage(firstMagicType, secondMagicType, actorBodyIndex) == 2) {
				this.defenseGap[i] += this.defenseGap[i] / 2;
				this.attackGap[i] /= 2;
			}
			// Negative gaps become 1, while a gap of exactly zero stays 0.
			if (this.defenseGap[i] < 0) {
				this.defenseGap[i] = 1;
			}
			if (this.attackGap[i] < 0) {
				this.attackGap[i] = 1;
			}
		}
	}

	public byte classifyElement(int id, int code) {
		// Reads elementTable at id * 2 and at id * 2 + 1, and the first match wins. Id 2 reads
		// indexes 4 and 5.
		if (code == this.elementTable[id * 2]) {
			return 1;
		}
		if (code == this.elementTable[id * 2 + 1]) {
			return 2;
		}
		return 0;
	}

	public byte elementAdvantage(int paramA, int paramB, int paramC) {
		// Only when both ids are positive. One neutral id with a type-1 id gives 1; a type-2 id
		// with a neutral one gives 2. Two matching types, or type 1 with type 2, fall through to
		// 0.
		if ((paramA > 0) && (paramB > 0)) {
			if ((classifyElement(paramA, paramC) == 0) && (classifyElement(paramB, paramC) == 0)) {
				return 0;
			}
			if (((classifyElement(paramA, paramC) == 0) && (classifyElement(paramB, paramC) == 1))
					|| ((classifyElement(paramA, paramC) == 1) && (classifyElement(paramB, paramC) == 0))) {
				return 1;
			}
			if (((classifyElement(paramA, paramC) == 2) && (classifyElement(paramB, paramC) == 0))
					|| ((classifyElement(paramA, paramC) == 0) && (classifyElement(paramB, paramC) == 2))) {
				return 2;
			}
		}
		return 0;
	}

	private void refreshStats() {
		computeStats();
	}

	private void loadMap() {//数据初始化
		// Resets the per-map state and empties the bag before any file is read.
		clearCommands();
		challengeMode = 0;
		battleStarted = 0;
		focusIndex = -1;
		this.actionBuffer = new byte[] { 0, 0, 0 };
		goalIndex = -1;
		this.spoilsSlots = new byte[10];
		littleMap = -1;

		GameData.prepare(80);
		for (int i = 0; i < this.waveTable[this.mapIndex].length; i++) {
			this.loadTileData(this.waveTable[this.mapIndex][i]);
		}
		// Drops the previous map's tables before reading the new ones.
		GameData.mapTable = null;
		GameData.doorData = null;
		GameData.monsterTable = null;
		GameData.spawnPoints = null;
		GameData.rewardTable = null;
		this.animation = null;
		this.mapConfig = this
				.readByteArray(new StringBuffer()
						.append("/data/map/").append("map").append(mapIndex).append(".ddd").toString());
		loadRoomMap(this.mapIndex);
		setStageSprites();
		GameData.monsterTable = loadMonsterData(mapIndex);
		GameData.refreshPoints = loadMonsterData(10 + mapIndex);
		GameData.npcStats = this
				.readShortArray(new StringBuffer()
						.append("/data/npc/npc").append(IoUtil.padNumber(mapIndex, 3))
						.append(".data").toString());
		GameData.bossStats = this.readShortArray("/data/npc/boss.data");

		// One flag per room record. roomData must already be filled by loadRoomMap, which runs
		// above.
		this.npcFlags = new byte[GameData.mapTable.length / GameData.mapStride];
		byte roomIndex = 0;
		// Visits offset 8 of every record: with roomStride 12, indexes 8, 20 and 32 go to rooms 0,
		// 1 and 2.
		for (int i = 0; i < GameData.mapTable.length; i++) {
			if (i == roomIndex * GameData.mapStride + 8) {
				setupRoom(roomIndex, GameData.mapTable[i]);
				roomIndex++;
			}
		}
		GameData.spawnPoints = loadMonsterData(mapIndex + 20);
		this.mapNames = loadLines(new StringBuffer()
				.append("/data/map/nameList")
				.append(IoUtil.padNumber(mapIndex, 2)).append(".tx").toString());
		// monsterData must be loaded first and have at least one row per room.
		this.cellStates = new byte[this.npcFlags.length][];
		for (int i = 0; i < this.cellStates.length; i++) {
			this.cellStates[i] = new byte[GameData.monsterTable[i].length];
		}

		loadRoadClosed();
		loadDoorMap(mapIndex);
		GameData.rewardTable = this
				.readShortMatrix(new StringBuffer()
						.append("/data/map/")
						.append(IoUtil.padNumber(mapIndex, 2)).append(".pickup")
						.toString());
		this.dialogTable = readShortMatrix("/data/other/cartoon_dialog.data");
		// A new Hero is made on every map load.
		this.heroActor = new Hero();
		this.heroActor.setupBody(0, 0, 0, 50, 50, 0);
		setTileFrame();
	}

	/*
	 * Runs the quest log, inventory lists, shop, buy-and-sell menus, road-closure table and battle
	 * effects over one shared set of public state fields. Accepting a task reads its text file, sets
	 * the mission name and target, adds the task id to bagSlots and switches to scene 29. initMenu
	 * tidies bagSlots and equipSlots before scene 14. handleMenuKey then moves listRow and pageCol
	 * over them and opens detail text that countPages splits into pages. Road closures come from a
	 * table row that loadRoadClosed picks, which updateRoadClosed later applies to GameData.doorData. Key
	 * handlers hand keys to the open dialog while openDialogId is zero or more.
	 */

	
    
    public byte reportMapArrival(Mission m,int flagid){
    	return m.advanceAndEvaluate(10, flagid);
    }
    
    public byte readFlag(Mission m,int flagid){
    	return m.flag(flagid);
    }
    
    public void clearTaskFlag(Mission m,int flagid){
    	m.clearFlag(flagid);
    }
    
    public void setMissionFlag(Mission m,int flagid){
    	m.setFlag(flagid);
    }
    
    public void acceptTask(Mission m,byte fresh,int id){
    	if(fresh==0){
			m.start();
			m.score = 20;
			if(this.focusIndex==this.hoveredNpcIndex-1&&this.challengeMode==0){
				m.score = 150;
			}
			GameData.missionInfo = this.loadLines("/data/task/t"+IoUtil.padNumber(id, 3)+".tx");
			m.label = GameData.missionInfo[4];
			m.setRewardAmounts(Integer.parseInt(GameData.missionInfo[5]),Integer.parseInt(GameData.missionInfo[6]));
			// roadClosedData must already be loaded by loadRoadClosed, since updateRoadClosed
			// reads its length without a null check.
			this.updateRoadClosed();
			this.playSeq = this.actionBuffer[0];
		}else{
			if(fresh==1){
				m.start();
				GameData.missionInfo = this.loadLines("/data/task/t"+IoUtil.padNumber(id, 3)+".tx");
				m.label = GameData.missionInfo[4];
				m.setRewardAmounts(Integer.parseInt(GameData.missionInfo[5]),Integer.parseInt(GameData.missionInfo[6]));
				this.playSeq = this.actionBuffer[1];
			}else{
				if(fresh==2){
					this.playSeq = this.actionBuffer[2];
				} 
			}
		}
		this.pushItem((byte)id);
		// The quest log's row shows the task by its name (line 4 of its task file).
		GameData.questNames[id] = m.label;
		this.fadeState = 0;
		this.marqueeOffset = 0;
		// The scene is switched only when it is not already 29, so a task accepted inside scene 29
		// does not restart it.
		if(this.sceneState!=29){
			this.changeState(29,2);
		}
    }
	
    private void initMenu() {
		this.listFlag = 0;
		this.scrollLine = -1;
		this.currentTrack = 0;
		this.subCursor = 0;
		this.listMode = 0;
		this.listRow = 0;
		this.pageCol = 0;
		this.compactSlots();
		this.sortSlots(this.bagSlots);
		this.sortSlots(this.equipSlots);
		this.changeState(14,2);
	}
	private void exitDialog() {
		taskText = null;
		listFlag = -1;
		if(challengeMode==0){
			this.changeState(17,2);
		}else{
			this.changeState(34,2);
		}
	}
	/**
	 * Animates the list box. While listFlag is 0, scrollLine rises by one per call up to
	 * panelRects.length/pageSize-1 (for example 40/10-1 = 3), then listFlag becomes 1 and it holds.
	 * While listFlag is 2 it falls to 0 and then closes the dialog.
	 */
	private void updateScroll() {
		if(listFlag==0){
			scrollLine++;
			if(scrollLine>panelRects.length/pageSize-1){
				scrollLine = (byte)((panelRects.length/pageSize)-1);
				listFlag = 1;
			}
		}else if(listFlag==2){
			scrollLine--;
			if(scrollLine<0){
				scrollLine = 0;
				exitDialog();
			}
		}
	}
	public void pushItem(byte id) {
		bagSlots[indexOfInt(bagSlots,-1)] = id;				
	}
	
	/**
	 * Moves id from the first bag slot that holds it into the first empty (-1) equip slot. If
	 * there is no free equip slot, or id is not in the bag, nothing changes.
	 */
	public void moveItem(byte id) {
		byte freeSlot = (byte) indexOfInt(equipSlots,-1);
		byte bagIndex = (byte) indexOfInt(bagSlots,id);
		if(freeSlot>-1&&bagIndex>-1){
			equipSlots[freeSlot] = bagSlots[bagIndex];
			bagSlots[bagIndex] = -1;
		}
	}
	
	public int[] filledArray(int value,int length){
		int[] ar = new int[length];
		for(int i=0;i<ar.length;i++){
			ar[i] = value;
		}
		return ar;
	}
	
	/**
	 * One forward pass that pulls each -1 gap one step later. For example [-1,-1,5] becomes
	 * [-1,5,-1], so several gaps in a row are not fully closed by one call.
	 */
	public void compactSlots(){
		for(int i=0;i<bagSlots.length-1;i++){
			if(bagSlots[i]<0){
				bagSlots[i] = bagSlots[i+1];
				bagSlots[i+1] = -1;
			}
		}
	}
	
	// Entries that are not in the route list come first, the others after them.
	public void sortSlots(int[] ar){
		// ar is the caller's array, so the result is written back in place. The scratch buffers
		// hold 20 entries, so at most 20 entries of each kind fit. The loops stop before the last
		// element, so that slot keeps its value; the slots after the packed entries become -1.
		int[] outsideRoute = filledArray(-1, 20);
		int[] onRoute = filledArray(-1, 20);
		byte onRouteCount = 0;
		byte outsideCount = 0;
		for(int i=0;i<ar.length-1;i++){
			if(ar[i]>=0){
				if(this.containsRoute(ar[i])==0){
					onRoute[onRouteCount]=ar[i];
					onRouteCount++;
				}else{
					outsideRoute[outsideCount]=ar[i];
					outsideCount++;
				}
			}
		}
		for(int i=0;i<outsideCount;i++){
			ar[i] = outsideRoute[i];
		}
		for(int i=0;i<onRouteCount;i++){
			ar[outsideCount+i] = onRoute[i];
		}
		for(int i=outsideCount+onRouteCount;i<ar.length-1;i++){
			ar[i] = -1;
		}
    	ar = null;
	}
	
	/**
	 * Returns 0 when id is found in routeList and 1 when it is not. Index 0 of routeList is
	 * skipped and ids are compared from index 1.
	 */
	public int containsRoute(int id){
		for(int i=0;i<GameData.routeList.length-1;i++){
			if(GameData.routeList[i+1]==id){
				return 0;
			}
		}
		return 1;
	}

	public void updateTaskText(int type,int taskid) {
		taskText = loadLines("/data/task/t"+IoUtil.padNumber(taskid, 3)+".tx");
    	int[] ar=null;
    	if(type==0){
    		if(hero.taskId==taskid){
    			ar = missionStatus(hero);
        		if(ar[1]==0){
        			this.taskText[1] = this.taskText[1]+this.taskText[4]+":"+ar[2]+"/"+ar[3]+this.taskText[3];
        		}else{
        			this.taskText[1] = this.taskText[1]+this.taskText[4]+this.taskText[3];
        		}
        		return;
    		}
    		for(int i=0;i<enemies.length;i++){
    			if(enemies[i].taskId==taskid){
    				ar = missionStatus(enemies[i]);
            		if(ar[1]==0){
            			this.taskText[1] = this.taskText[1]+this.taskText[4]+":"+ar[2]+"/"+ar[3]+this.taskText[3];
            		}else{
            			this.taskText[1] = this.taskText[1]+this.taskText[4]+this.taskText[3];
            		}
            		return;
    			}
    		}			
		}else{
			this.taskText[1] = this.taskText[1]+this.taskText[8]+this.taskText[3];
		}
	}
	
	/**
	 * With currentTrack 0 the keys drive the list: 0 up, 1 down, 2 bag tab, 3 equip tab, 4 or 5 open
	 * details, and 6 sets listFlag 2 to start the closing scroll. With currentTrack 1 the keys page
	 * through the detail text, and 6 returns to the list.
	 */
	private void handleMenuKey(int keyCode) {
		if(currentTrack==0){
			switch(keyCode){
				case 0:
					this.listRow--;
					if(this.listRow<0){
						if(this.pageCol==0){
							this.listRow = 0;	
						}else{
							this.pageCol--;
							this.listRow = (byte) (this.pageRows-1);
						}						
					}
					break;
				case 1:
					int count=0;
					if(this.listMode==0){
						// The index of the first -1 slot equals the number of filled entries once
						// compactSlots and sortSlots have packed them.
						count=(byte)this.indexOfInt(this.bagSlots,-1);
					}else{
						count=(byte)this.indexOfInt(this.equipSlots,-1);
					} 
					// The row advances only while a further entry exists. With pageRows 5, pageCol
					// 0, listRow 4 and count 8, the row goes to 5, then to page 1, row 0.
					if(count-1>this.pageCol*this.pageRows+this.listRow){
						this.listRow++;
					}
					if(this.listRow>this.pageRows-1&&count>this.listRow*this.pageCol){
						this.pageCol++;
						this.listRow=0;
					}
					break;
				case 2:this.listMode=0;this.listRow=0;this.pageCol=0;break;
				case 3:this.listMode=1;this.listRow=0;this.pageCol=0;break;
				case 4:
				case 5:
					byte index = 0;
					if(this.listMode==0){
						index=(byte) this.bagSlots[this.pageCol*this.pageSize+this.listRow];
					}else{
						index=(byte) this.equipSlots[this.pageCol*this.pageSize+this.listRow];
					}
					if(index>=0){
						this.currentTrack=1;
						this.updateTaskText(this.listMode,index);
						this.subCount = this.countPages(this.taskText[1], 7, 135, 165, 130);
						this.subCursor = 0;
					}
					break;
				case 6:
					this.listFlag = 2;	
					break;
			}
		}else{
			switch(keyCode){
				case 0:this.subCursor--;if(this.subCursor<0){this.subCursor=0;}break;
				case 1:this.subCursor++;if(this.subCursor>this.subCount-1){this.subCursor=(byte) (this.subCount-1);}break;
				case 6:
					this.currentTrack=0;
					break;
			}
		}
			
	}
	
	// Counts the pages a '|'-separated text needs in a box of the given width and height.
	public byte countPages(String content,int x,int y,int range,int h){
		// v & (m-1) equals v mod m only when cellWidth is a power of two. Half of it centres the
		// text start inside the box.
		int offset=maskIndex(range,cellWidth)/2;
		int currentX=x+offset;
		byte lines = 0;
		char[] chs=content.toCharArray();
		char ch=chs[0];
		// Each character advances by one cellWidth and wraps past x+range-cellWidth. A '|' starts
		// a new line unless the current line is still empty, so repeated separators do not add
		// blank lines.
		for(int i=0;i<chs.length;i++){
			if(chs[i]=='|'){
				if(currentX>x+offset){
					currentX=x+offset;
					lines++;
				}
			}else{
				currentX+=cellWidth;
				if(currentX>x+range-cellWidth){
					currentX=x+offset;
					lines++;
				}
			}				
		}
		byte rowsPerPage=(byte)(h/cellHeight);
		// This is a ceiling division of the total line count by the rows per page. For example, 9
		// lines with h/cellHeight = 4 gives 3 pages.
		return (byte)((lines+1)%rowsPerPage==0?(lines+1)/rowsPerPage:(lines+1)/rowsPerPage+1);
	}
	
	public int maskIndex(int v,int m){
		return v & (m-1);
	}
	
	/**
	 * mapIndex is capped at 5 and used as the table row. jumpState ends up equal to mapIndex, so
	 * it is negative only when mapIndex is negative, and then roadClosedData stays null.
	 */
	private void loadRoadClosed(){
    	if(this.mapIndex>5){
    		this.mapIndex = 5;
    	}
    	this.jumpState = -1;
		this.jumpState = this.mapIndex;
		this.roadClosedData = null;
		if(jumpState>=0){
			this.roadClosedData = this.readShortMatrix("/data/other/roadClosed.data")[jumpState];
		}
    }
	
	/**
	 * Scans records of nKind shorts each, laid out as [char id, map, road, …, value]. It
	 * returns the value at offset 4 of the first full match, -1 when no record matches, and 1 when
	 * no table is loaded. nKind must be positive or the loop never advances.
	 */
	private short findRoadValue(int charid,int MapIndex,int roadId,int roadType){
		if(jumpState<0){
			return 1;
		}
		for(int i=0;i<this.roadClosedData.length;i+=this.nKind){
			if(this.roadClosedData[i]==charid){
				if(this.roadClosedData[i+1]==MapIndex){
					if(this.roadClosedData[i+2]==roadId){
						return this.roadClosedData[i+4];							
					}
				}
			}				
		}
		return -1;
	}
	
	private void updateRoadClosed(){
		int count=0;
		for(int i=0;i<this.roadClosedData.length;i+=this.nKind){
			// The records are matched against the character of the next stage, so focusIndex+1 must
			// be a valid index into stageOrder.
			if(this.roadClosedData[i]==GameData.stageOrder[focusIndex+1]){
				if(this.roadClosedData[i+1]==this.currentMap){
					count++;
				}
			}
		}
		if(count>0){
			short roadValue=0;
			for(int i=0;i<GameData.doorData[this.currentMap].length;i++){
				roadValue=this.findRoadValue(GameData.stageOrder[focusIndex+1], this.currentMap, i, 0);
				// A table value of 0 sets the road flag to 1 and a value of 1 sets it to 0. Roads
				// with no record (-1) keep their flag. The roads are re-sorted only when at least
				// one record exists for this character and map.
				if(roadValue == 0){
					GameData.doorData[this.currentMap][i][0]=1;
				}else{
					if(roadValue == 1){
						GameData.doorData[this.currentMap][i][0]=0;
					}
				}
			}
			loadBoxes(GameData.doorData[this.currentMap]);
		}

	}
	
	public void applyEffect(Character actor,int effCode,int effParam){
		Vector ar=null;
		// Effect codes: 0 sets the invulnerability timer, 1 starts the menu-cursor countdown, 3
		// marks every actor after index 0 with hp -1, and 5 zeroes each living actor's hp and
		// calls handleRelease once per actor. 6 repositions actor, 10 forces action 6 on all
		// actors, 12 and 13 spawn reward events, and 14 spawns one at the player.
		switch(effCode){
			case 0:
		    	this.invulnTimer=(byte)effParam;
				break;
			case 1:
				this.setMenuCursor(effParam);
				break;
			case 3:
				for(int i=1;i<this.actors.length;i++){
					this.actors[i].curHp=-1;
				}
				break;
			case 5:
				ar=null;
				for(int i=0;i<this.actors.length;i++){
					Character roomActor = this.actors[i];
					if(roomActor.curHp>0){
						roomActor.curHp = 0;
						setupRoom(this.currentMap, -1);
					}
				}
				break;
			case 6:
				if(effParam==1) {
					actor.x = randomInSpan(-this.scrollX, this.screenWidth);
					actor.y = randomInSpan(this.areaTop,this.areaRight-this.areaTop);
				}else{
					// Places actor effParam pixels behind the player along the facing direction,
					// facing the same way.
					actor.x = this.heroActor.x - AnimatedSprite.directions[this.heroActor.facing] * effParam;
					actor.y = this.heroActor.y;
					actor.facing = this.heroActor.facing;
				}
				break;
			case 10:
				for(int i=0;i<this.actors.length;i++){
					Character roomActor = this.actors[i];
					roomActor.act = 6;
					// act was just set to 6, so the act!=3 test always holds and only lock decides
					// between setAction and updateTick.
					if(roomActor.lock>0&&roomActor.act!=3){
						roomActor.setAction(roomActor.act);
					}else{
						roomActor.updateTick(roomActor.act);
					}
					this.actors[i].actionPhase=4;
					this.actors[i].stepsLeft=10;
				}
				break;
			case 12: {
				int rewardSlot=-1;
				// Finds the reward slot of type 0. If both slots match, slot 1 wins because it is
				// checked last.
				if(this.entityRewards[0][2]==0){
					rewardSlot=0;
				} 
				if(this.entityRewards[1][2]==0){
					rewardSlot=1;
				}
				if(rewardSlot>=0){
					byte count = this.entityRewards[rewardSlot][1];
					ar = collectReadyIndices();
					if(ar!=null){
						// With enough visible living actors, count of them are picked at random
						// without repeats. Otherwise all of them are used in order and the rest of
						// the events land at random points on screen.
						if(ar.size()>=count){
							for(int i=0;i<count;i++){
								int pick = randomRange(0,ar.size()-1);
								Integer en = (Integer) ar.elementAt(pick);
								addTargetedStrike(this.actors[en.intValue()].x, this.actors[en.intValue()].y+5, actor);
								ar.removeElementAt(pick);
							}
						}else{
							for(int i=0;i<count;i++){
								if(ar.size()>0){
									Integer en = (Integer) ar.elementAt(0);
									addTargetedStrike(this.actors[en.intValue()].x, this.actors[en.intValue()].y, actor);
									ar.removeElementAt(0);
								}else{
									addTargetedStrike(-this.scrollX+randomRange(0,this.screenWidth),randomRange(this.areaTop,this.areaRight),actor);
								}
							}
						}					
		    			ar = null;
					}else{
						for(int i=0;i<count;i++){
							addTargetedStrike(-this.scrollX+randomRange(0,this.screenWidth),randomRange(this.areaTop,this.areaRight),actor);
						}
					}
				}
				break;
			}
			case 13: {
				int rewardSlot=-1;
				if(this.entityRewards[0][2]==3){
					rewardSlot=0;
				} 
				if(this.entityRewards[1][2]==3){
					rewardSlot=1;
				}
				if(rewardSlot>=0){
					byte count = this.entityRewards[rewardSlot][1];
					// count picks a fixed formation around actor: 1 at the centre, 2 side by side
					// 60 apart, 3 a triangle, 4 the corners of a box, 5 the corners plus the
					// centre. Other counts spawn nothing.
					switch(count){
						case 1:
							addFormationStrike(actor,actor.x,actor.y);
							break;
						case 2:
							addFormationStrike(actor,actor.x-60,actor.y);
							addFormationStrike(actor,actor.x+60,actor.y);
							break;
						case 3:
							addFormationStrike(actor,actor.x,actor.y-40);
							addFormationStrike(actor,actor.x-60,actor.y+20);
							addFormationStrike(actor,actor.x+60,actor.y+20);
							break;
						case 4:
							addFormationStrike(actor,actor.x-60,actor.y+40);
							addFormationStrike(actor,actor.x+60,actor.y+40);
							addFormationStrike(actor,actor.x-60,actor.y-40);
							addFormationStrike(actor,actor.x+60,actor.y-40);
							break;
						case 5:
							addFormationStrike(actor,actor.x,actor.y);
							addFormationStrike(actor,actor.x-60,actor.y+50);
							addFormationStrike(actor,actor.x+60,actor.y+50);
							addFormationStrike(actor,actor.x-60,actor.y-50);
							addFormationStrike(actor,actor.x+60,actor.y-50);
							break;
					}
				}
				break;
			}
			case 14:
				this.addStrikeAtPlayer(actor, this.heroActor.x, this.heroActor.y);
				break;
		}
		
	}

	/**
	 * Returns the indices of actors that are both on screen and alive, or null rather than an
	 * empty Vector when there are none. Indices are stored as bytes, so values above 127 would
	 * wrap.
	 */
	public Vector collectReadyIndices(){
		Vector ar=null;
		byte indices[]=new byte[this.actors.length];byte subCount=0;
		for(int i=0;i<this.actors.length;i++){
			if(this.actors[i].containsPoint(this.scrollX, this.cameraY, this.screenWidth, this.screenHeight)){
				if(this.actors[i].active){
					indices[subCount]=(byte)this.actors[i].extra;
					subCount++;
				}
			}
		}
		if(subCount>0){
			ar=new Vector();
			for(int i=0;i<subCount;i++){
				ar.addElement(new Integer(indices[i]));
			}
		}
		return ar;
	}
	
	/**
	 * A negative timerA means idle. A new value is accepted only then, so a running countdown is
	 * never restarted. Starting at 3 and ticking gives 3, 2, 1, 0, -1, and then it is idle again.
	 */
	public boolean tryStartTimer(int value){
		if(this.timerA>=0){
			return false;
		}else{
			this.timerA=(byte)value;
			return true;
		}
	}
	
	public void tickTimerA(){
		if(this.timerA>=0){
			this.timerA--;
		}
	}
	
	public void setMenuCursor(int value){
		this.screenFlashTimer=(byte)value;
	}
	
	public void tickMenuCursor(){
		if(this.screenFlashTimer>=0){
			this.screenFlashTimer--;
		}
	}
	
	public void setSceneCountdown(int value){
		this.sceneCountdown=(byte)value;
	}
	
	public void tickSceneCountdown(){
		if(this.sceneCountdown>=0){
			this.sceneCountdown--;
		}
	}
	
	private void enterShop() {
		GameData.prepare(80);
		this.loadTileData(63);
		this.menuView=null;
		if(this.menuView==null){
			this.menuView=new Missile();
			this.menuView.initMissileFull(63,0,120,160, 
					-1, 0, 0,0, 0, 0);
		}
		// The number of visible rows is itemListHeight divided by cellHeight, and it bounds the scroll
		// window in handleCursorKey.
		this.menuVisible=(byte)(this.itemListHeight/this.cellHeight);
		this.spoilsCursor=0;
		this.menuTop=0;
		this.menuScroll=0;
		this.loadCurrentItem();
		this.changeState(26,2);
	}
	private void enterBattle() {
		this.resetStats();
		if(this.challengeMode == 1) {
			this.writeRecord();
		}
		this.changeState(11,2);
	}
	
	public void resetStats() {
		this.effectSlot = 0;
		this.partyMenuCursor = 0;
		this.charIndex = 0;
		this.typedChars = 0;
		this.lineIndex = 0;
	}
	
	/**
	 * Kind 0 reads four values at row id-1 of equipStats, so id 3 uses indexes 8 to 11. Kind 1
	 * reads six values at row id-itemOffset-1 of skillStats. Other kinds, and negative ids, leave
	 * the previous values shown.
	 */
	public void loadCurrentItem() {
		byte id=this.spoilsSlots[this.spoilsCursor];
		this.itemKind=this.classifyItem(id);
		if(this.itemKind==0){
			if(id>=0){
				this.spoilsWeaponId=GameData.weaponStatTable[(id-1)*4]+1;
				this.bagWeaponAttack=GameData.weaponStatTable[(id-1)*4+1];
				this.bagWeaponLuck=GameData.weaponStatTable[(id-1)*4+2];
				this.bagWeaponCritical=GameData.weaponStatTable[(id-1)*4+3];
			}
		}else{
			if(this.itemKind==1){
				if(id>=0){
					int index=id-this.itemOffset-1;
					this.bagArmorId=GameData.armorStatTable[index*6]+1;
					this.bagArmorLife=GameData.armorStatTable[index*6+1];
					this.bagArmorMagic=GameData.armorStatTable[index*6+2];
					this.bagArmorDefense=GameData.armorStatTable[index*6+3];
					this.bagArmorLuck=GameData.armorStatTable[index*6+4];
					this.bagArmorHeavyHit=GameData.armorStatTable[index*6+5];
				}
			}
		}
	}
	
	/**
	 * Ranges: 0 gives -1, 1 to itemOffset gives 0, then up to magicItemBase gives 1, then up to lastMagicItemId
	 * gives 2, and anything higher gives -1. Negative ids fall into kind 0 when itemOffset is not
	 * negative.
	 */
	public byte classifyItem(int id) {
		if(id==0){
			return -1;
		}else{
			if(id<=this.itemOffset){
				return 0;
			}else{
				if(id<=this.magicItemBase){
					return 1;
				}else{
					if(id<=this.lastMagicItemId){
						return 2;
					}else{
						return -1;
					}
				}
			}
		}
	}
	
	private void handleCursorKey(int keyCode) {
		if(this.openDialogId>=0){
			dispatchDialogKey(keyCode);
		}else{
			switch(keyCode){
				case 0:
					this.spoilsCursor--;
					if(this.spoilsCursor<0){
						this.spoilsCursor=0;
						this.menuTop=0;
						this.menuScroll=0;
					}else{
						// menuTop follows the cursor so that it stays inside the visible window.
						if(this.menuTop>this.spoilsCursor){
							this.menuTop=this.spoilsCursor;
							if(this.menuScroll>0){
								this.menuScroll--;
							}
						}
					}
					this.loadCurrentItem();
					break;
				case 1:
					this.spoilsCursor++;
					if(this.spoilsCursor>this.menuCount-1){
						this.spoilsCursor--;
					}else{
						// Keeps the cursor on the last visible row. With menuVisible 4, moving to
						// index 4 sets menuTop and menuScroll to 1.
						if(this.menuTop<this.spoilsCursor-this.menuVisible+1){
							this.menuTop=(byte) (this.spoilsCursor-this.menuVisible+1);
							this.menuScroll=(byte) (this.spoilsCursor-this.menuVisible+1);	
						}
					}
					this.loadCurrentItem();
					break;
				case 4:
				case 5:
					// A positive slot opens dialog 1. An empty slot queues command 29 instead.
					if(this.spoilsSlots[this.spoilsCursor]>0){
						this.openDialog(1);
					}else{
						this.queueCommand(29);
					}
					
					break;
				case 6:
					// If any slot holds an item, dialog 2 opens. Otherwise stats are reset and tip
					// 5 or 20 is shown, depending on challengeMode.
					if(this.indexGreaterByte(this.spoilsSlots,0)>=0){
						this.openDialog(2);
					}else{
						this.resetStats();
						if(this.challengeMode==0){
							this.loadTips(5);
						}else{
							this.loadTips(20);
						}
					}
					break;
				case 14:
					// Only when active is set does this key replace spoilsSlots with a fixed item
					// list.
					if(active) {
						this.spoilsSlots= new byte[]{1,2,19,20,5,6,38,39,0,0};
					}
					break;
			}
		}
	}
	
	private int indexOfByte(byte[] ar,int value){
		int index=-1;
		for(int i=0;i<ar.length;i++){
			if(ar[i]==value){
				index=i;
				break;
			}
		}
		return index;
	}
	private int indexGreaterByte(byte[] ar,int value){
		int index=-1;
		for(int i=0;i<ar.length;i++){
			if(ar[i]>value){
				index=i;
				break;
			}
		}
		return index;
	}
	private void leaveScene() {
		this.updateCurrentScreen();
	}

	private void openTrade(int skillid) {
		this.tradeMode=skillid;
		this.tradeTab=0;
		this.tradeRow=0;
		this.tradeTopRow=0;
		this.tradeScroll=0;
		this.tradeVisibleRows=(byte) (this.itemListHeight/this.cellHeight);
		this.changeState(33,2);
	}
	private void retryCurrent(){
		this.changeState(this.escapeScene, 2);		
	}
	/**
	 * tradeTab is the tab, wrapping through 0 to 2, and tradeRow is the row within it. The row
	 * limit is read from tradeRowLimits[tradeMode*3+tradeTab] and includes that value. tradeMode 0
	 * buys and any other value sells.
	 */
	private void handleTradeKey(int keyCode) {
		if(this.openDialogId>=0){
			dispatchDialogKey(keyCode);
		}else{
			switch(keyCode){
				case 0:
					this.tradeRow--;
					if(this.tradeRow<0){
						this.tradeRow=0;
						this.tradeTopRow=0;
						this.tradeScroll=0;
					}else{
						if(this.tradeTopRow>this.tradeRow){
							this.tradeTopRow=this.tradeRow;
							if(this.tradeScroll>0){
								this.tradeScroll--;
							}
						}
					}
					break;
				case 1:
					int maxCount=this.tradeRowLimits[this.tradeMode*3+this.tradeTab];
					this.tradeRow++;
					if(this.tradeRow>maxCount){
						this.tradeRow--;
					}else{
						if(this.tradeTopRow<this.tradeRow-this.tradeVisibleRows+1){
							this.tradeTopRow=(byte) (this.tradeRow-this.tradeVisibleRows+1);
							this.tradeScroll=(byte) (this.tradeRow-this.tradeVisibleRows+1);	
						}
					}
					break;
				case 2:
					this.tradeRow=0;
					this.tradeTopRow=0;
					this.tradeScroll=0;
					this.tradeTab--;
					this.tradeTab=this.tradeTab<0?2:this.tradeTab;
					break;
				case 3:	
					this.tradeTab++;
					this.tradeTab=this.tradeTab>2?0:this.tradeTab;
					this.tradeRow=0;
					this.tradeTopRow=0;
					this.tradeScroll=0;
					break;
				case 4:
				case 5:
					if(this.tradeMode==0){
						// The cost is compared with goldAmount. If it is too low, the message
						// reads that there is not enough money.
						if(this.goldAmount>=this.getPrice(this.tradeStock[this.tradeTab][this.tradeRow])){
							this.openDialog(11);
						}else{
							GameData.messages[12]="金钱不够";
							this.queueCommand(12);
						}
					}else{
						if(GameData.inventory[this.tradeTab][this.tradeRow]>0){
							// An item can be sold only if it is not equipped: kind 0 is checked
							// against weaponCursor, kind 1 against armorSlot, and kind 2 against both
							// equippedItems slots. The messages say that equipped items cannot be
							// sold, or that there is nothing to sell.
							if((this.tradeTab==0&&this.weaponCursor!=this.tradeRow)
									||(this.tradeTab==1&&this.armorSlot!=this.tradeRow)){
								this.openDialog(10);
							}else{
								if(this.tradeTab==2){
									if(this.equippedItems[0]!=this.tradeRow&&this.equippedItems[1]!=this.tradeRow){
										this.openDialog(10);
									}else{
										GameData.messages[12]="装备物品无法变卖";
										this.queueCommand(12);
									}
								}else{
									GameData.messages[12]="装备物品无法变卖";
									this.queueCommand(12);
								}
							}				
						}else{
							GameData.messages[12]="没有可卖出物品";
							this.queueCommand(12);
						}
					}
					
					break;
		
				case 6:
				this.retryCurrent();
				break;
			}
		}
	}

	/**
	 * itemPrices holds pairs per item: the price in hundreds, then the role value. For example,
	 * itemPrices[6] = 5 makes item 3 cost 500.
	 */
	public int getPrice(int itemid){
		return GameData.itemPrices[itemid*2]*100;
	}
	public int sellPrice(int itemid){
		return GameData.itemPrices[itemid*2+1];
	}
	
	private void updateTicks() {
		this.updateCurrentScreen();
		// animTick advances on every third idle tick and wraps to 0 after 100, so it stays in
		// the range 0 to 100.
		if(this.idleTicks%3==0){
			this.animTick++;
			if(this.animTick>100){
				this.animTick = 0;
			}
		}
	}
	/**
	 * The buy-and-sell indices are reset before loading the list for func, so the new list opens
	 * at its first row.
	 */
	private void addBonus(byte func) {
		this.cartoonStepIndex=0;
		this.stepTimer=0;
		this.linePauseTicks=0;
		this.loadCartoonScript(func);
		this.openLetterbox();
		this.loadResource(35);
		this.changeState(27,2);	
	}
	public void loadCartoon(){
		// The row of the cartoon table is chosen by mapIndex, and its first element gives
		// mapNumber.
		GameData.cartoonScript = readShortMatrix("/data/other/cartoon_main.data")[this.mapIndex];
		this.lastSprite=0;
		this.mapNumber=(byte) GameData.cartoonScript[0];
	}
	

	/*
	 * Runs scripted story sequences, scrolls and clamps the map view, and loads packed game resources.
	 * A script's step records are copied from GameData into stepData. loadStep then decodes one
	 * fixed-width record at a time into the step fields. updateStep advances those fields each tick,
	 * and handleStepKey lets the confirm key jump ahead; both call nextStep, which ends in finishStep
	 * picking the next scene from mapIndex and lastSprite. A small fade state machine, kept in
	 * letterboxState and driven by setLetterbox and updateLetterbox, frames each step. The resource readers decode
	 * a length-prefixed format whose numbers switch between one-byte and two-byte encoding through one
	 * static flag.
	 */

  /**
   * Runs after a script's last step. lastSprite counts finished scripts and selects the follow-up
   * scene for the current mapIndex. Fade state 3 shrinks fadeProgress to 0 and then returns the
   * fade to idle.
   */
  private void finishStep() {
    lastSprite++;

    setLetterbox((byte) 1,  0, 0, screenWidth, screenHeight);
    closeLetterbox();

    cutsceneFrames = null;

    unloadPicSet(35);
    unloadPicSet(49);

    // 剧情执行完毕，判断下一场景
    if (spawnTimer >= spawnLimit) {
      // Hit ratio as a whole percentage: baseScore 30 with maxHp 120 gives 25. Integer
      // division truncates, and a maxHp of 0 would throw ArithmeticException.
      roundHits = baseScore * 100 / heroActor.maxHp;
      clearCommands();
      resetEnemies();
      startMission();
    } else if (mapIndex == 0) {
      loadTips(10);
    } else if (mapIndex == 1) {
      if (lastSprite == 1) {
        effectId = 65;
        focusIndex = 65;

        stageResource = 25;
        // The old sprite reference is cleared before the new cube is read, so it is not held
        // during the load.
        animation = null;
        animation = new Sprite(readShortCube("/data/man/" + effectId + ".gx"), effectId);

        loadTips(12);
      } else {
        if (lastSprite == 2 || lastSprite == 3) {
          // Only the second and third scripts on this map reposition the player before state 17 is
          // entered.
          heroActor.x = 330;
          heroActor.y = 154;
          heroActor.direction = 0;
        }
        changeState(17, 2);
      }
    } else if (mapIndex == 3) {
      if (lastSprite == 1) {
        loadTips(13);
      } else if (lastSprite == 2) {
        loadTips(15);
      }
    } else if (mapIndex == 5) {
      if (lastSprite == 1) {
        loadTips(16);
      }
    } else {
      changeState(17, 2);
    }
  }

  /**
   * Key code 14 acts as confirm. Dialog steps (type 3) go forward in three stages: if the last
   * line is fully shown, go to the next step; if more lines remain, start the next line; otherwise
   * reveal the whole last line and pin stepTimer to lastFrame.
   */
  private void handleStepKey(int c) {
    if (stepType == 3) {
      switch (c) {
        case 14:
          if (typedChars == lines[lineIndex].length() && lineIndex == lines.length - 1) {
            nextStep();
          } else if (lineIndex < lines.length - 1) {
            lineIndex++;

            typedChars = 0;
          } else {
            typedChars = lines[lineIndex].length();
            stepTimer = lastFrame;
          }
          break;
      }
    } else {
      // A type 0 step can be skipped at any time except when its timer sits exactly at 30.
      if (stepType == 0 && stepTimer != 30) {
        if (c == 14) {
          nextStep();
        }
      } else {
        if (c == 14) {
          // This only blocks when fireRootRemoved is not 1, mapIndex is 0 and cartoonStepIndex is 4, so step 4 of
          // map 0's script cannot be skipped until handleEvent sets fireRootRemoved to 1.
          if (fireRootRemoved == 1 || (mapIndex == 0 && cartoonStepIndex != 4) || (mapIndex != 0)) {
            nextStep();
          }
        }
      }
    }
  }

  /**
   * Record layout at index times stepStride: type, marker, x, y, width, height, last frame, frame
   * count, image, flip, layout row. Index 3 reads from stepData[3 * stride] onward. Boxes use -1
   * to mean the screen centre or full screen size.
   */
  public void loadStep(int index) {
    stepType = (byte) stepData[index * GameData.stepStride];
    markerKind = (byte) stepData[index * GameData.stepStride + 1];
    stepX = stepData[index * GameData.stepStride + 2];
    stepY = stepData[index * GameData.stepStride + 3];
    stepWidth = stepData[index * GameData.stepStride + 4];
    stepHeight = stepData[index * GameData.stepStride + 5];
    lastFrame = stepData[index * GameData.stepStride + 6];
    timer = (byte) stepData[index * GameData.stepStride + 7];
    imageIndex = (byte) stepData[index * GameData.stepStride + 8];
    flipMode = (byte) stepData[index * GameData.stepStride + 9];
    layoutIndex = (byte) stepData[index * GameData.stepStride + 10];
    // A negative layout index leaves layoutRow as the previous step set it.
    if (layoutIndex >= 0) {
      layoutRow = layoutTable[layoutIndex];
    }

    unloadPicSet(49);

    switch (stepType) {
      case 0:
        charIndex = 0;
        typedChars = 0;
        lineIndex = 0;

        if (stepX == -1) {
          stepX = centerX;
        }
        if (stepY == -1) {
          stepY = centerY;
        }
        if (stepWidth == -1) {
          stepWidth = screenWidth;
        }
        if (stepHeight == -1) {
          stepHeight = screenHeight;
        }

        setText(GameData.cartoonTexts[markerKind],
            stepX,
            stepY,
            stepWidth,
            stepHeight,
            timer, imageIndex, flipMode);

        // Bars grow toward fadeTarget 55. Starting from 0 with speed 2, the step is raised before
        // it is added, giving 3, 7, 12, 18, 25, 33, 42, 52, and then the value is clamped to 55 on
        // the ninth tick.
        setLetterbox(0, -55, screenWidth, 55, 2);
        openLetterbox();
        break;
      case 1:
        if (stepX == -1) {
          stepX = centerX;
        }
        if (stepY == -1) {
          stepY = centerY;
        }
        if (stepWidth == -1) {
          stepWidth = screenWidth;
        }
        if (stepHeight == -1) {
          stepHeight = screenHeight;
        }
        loadPicSetFrame(49, markerKind);

        setLetterbox(0, -55, screenWidth, 55, 2);
        openLetterbox();
        break;
      case 2:
        cutsceneFrames = readShortMatrix("/data/other/" + IoUtil.padNumber(markerKind, 2) + ".cartoon");
        // With an event list, the step lasts as long as the cartoon: lastFrame becomes the index
        // of its last frame, and dialogTable[imageIndex] supplies the events that updateStep
        // fires.
        if (imageIndex >= 0) {
          lastFrame = cutsceneFrames.length - 1;
          animLoops = 0;
          GameData.cartoonEvents = dialogTable[imageIndex];
        }

        // fadeTarget is 0 only after a full fade-in has finished. In that case bars grow from
        // nothing to 30; otherwise state 4 shrinks the existing bars down to 30.
        if (fadeTarget == 0) {
          setLetterbox(0, -30, screenWidth, 30, 2);
          openLetterbox();
        } else {
          narrowLetterbox();
        }
        break;
      case 3:
        if (stepX == -1) {
          stepX = centerX;
        }
        if (stepY == -1) {
          stepY = centerY;
        }
        if (stepWidth == -1) {
          stepWidth = screenWidth;
        }
        if (stepHeight == -1) {
          stepHeight = screenHeight;
        }

        loadPicSetFrame(49, markerKind);

        setLetterbox(0, -55, screenWidth, 55, 2);
        openLetterbox();

        typedChars = 0;
        lineIndex = 0;

        // Text box geometry is fixed for 240- and 320-wide screens and derived for other widths.
        // At width 320, textTop is screenHeight minus 52, i.e. two line spacings.
        if (screenWidth == 240) {
          boxWidth = 200;
          lineSpacing = 66;
          textRight = boxWidth + 10;
          textTop = 208 - 17;
        } else if (screenWidth == 320) {
          boxWidth = screenWidth - 20;
          lineSpacing = 26;

          textRight = screenWidth - 40;
          textTop = screenHeight - lineSpacing * 2;
        } else {
          boxWidth = screenWidth - 40;
          lineSpacing = 66;

          textRight = screenWidth - 80;
          textTop = screenHeight - 115;
        }
        linePauseTicks = 0;
        lines = loadLines("/data/d/cart" + IoUtil.padNumber(imageIndex, 3) + ".tx");
        break;
      default:
        break;
    }
  }

  /**
   * scriptIndex maps an id (stepIndex cast to byte, plus 1) to a script number. scriptRanges holds
   * a start step and a step count for each script. The copy spans count times stepStride ints.
   * Loading resumes at cartoonStepIndex, which this method does not reset.
   */
  public void loadCartoonScript(int stepIndex) {
    short cart = GameData.cartoonScript[(byte) stepIndex + 1];
    int stepOffset = GameData.scriptRanges[cart * 2] * GameData.stepStride;
    stepCount = (byte) GameData.scriptRanges[cart * 2 + 1];
    stepData = new int[stepCount * GameData.stepStride];
    for (int i = 0; i < stepData.length; i++) {
      stepData[i] = GameData.cartoonLogic[stepOffset + i];
    }
    loadStep(cartoonStepIndex);
  }

  public void nextStep() {
    // Per-step timers are cleared before the next record is decoded, so a new step always starts
    // at frame 0. cartoonStepIndex stays at stepCount after the last step.
    cartoonStepIndex++;
    stepTimer = 0;
    linePauseTicks = 0;
    hpIndex = 0;

    if (cartoonStepIndex >= stepCount) {
      finishStep();
    } else {
      loadStep(cartoonStepIndex);
    }
  }

  private void updateStep() {
    // Once the step's timer reaches lastFrame and no message is live, the fade fields are set up
    // for the closing fade.
    if (stepTimer == lastFrame && hasLiveMessage() == 0) {
      setLetterbox((byte) 0, 0, 0, screenWidth, screenHeight);
    }

    if (stepStatus() == 0) {
      nextStep();
    }

    // While a message is live, every step timer below is frozen.
    if (hasLiveMessage() != 0) return;

    switch (stepType) {
      case 0:

        if (linePauseTicks == 0) {
          stepTimer++;
        }

        // After 15 ticks the hint text is advanced through advanceDwell and the timer is held at
        // 15. This happens only while charIndex is 0 and hints exist.
        if (stepTimer >= 15 && charIndex == 0 && descLines != null) {
          linePauseLength = 10;

          advanceCursor(descLines[lineIndex].length(), 10, (byte) (descLines.length - 1), 0);
          stepTimer = 15;
        }

        break;
      case 1://停 (单位时间帧)
        stepTimer++;
        break;
      case 2://剧情动画
        if (imageIndex >= 0) {
          stepTimer++;

          // Events are records of cartoonEventStride values: a trigger frame followed by an action. An
          // action below -100 advances the stage, so -103 gives stage 3. Any other negative action
          // queues a command, so -7 queues command 7. A non-negative action loads that script.
          if (stepTimer == GameData.cartoonEvents[animLoops * cartoonEventStride]) {

            if (GameData.cartoonEvents[animLoops * cartoonEventStride + 1] < -100) {
              startTutorial(-GameData.cartoonEvents[animLoops * cartoonEventStride + 1] - 100);
            } else if (GameData.cartoonEvents[animLoops * cartoonEventStride + 1] < 0) {
              queueCommand(-GameData.cartoonEvents[animLoops * cartoonEventStride + 1]);
            } else {
              loadScript(GameData.cartoonEvents[animLoops * cartoonEventStride + 1]);
            }

            animLoops++;

            // animLoops wraps to the first event after timer records.
            if (animLoops > timer - 1) {
              animLoops = 0;
            }
          }
        } else {
          // A cartoon with no event list switches to state 4 once the bars reach 55, shrinking
          // them to 30.
          if (fadeTarget == 55) {
            narrowLetterbox();
          }

          stepTimer++;
        }
        break;
      case 3://剧情对话
        // typedChars is advanced elsewhere. Once a line is complete, linePauseTicks must exceed 20,
        // i.e. 21 ticks, before the next line starts. On the last line stepTimer is pinned to
        // lastFrame so the step can end.
        if (typedChars == lines[lineIndex].length()) {
          linePauseTicks++;

          if (linePauseTicks > 20) {
            if (lineIndex < lines.length - 1) {
              lineIndex++;
              typedChars = 0;
              linePauseTicks = 0;
            } else {
              typedChars = lines[lineIndex].length();
              stepTimer = lastFrame;
            }
          }
        }

        break;
      default:
        break;
    }
  }

  public void openLetterbox() {
    letterboxState = 1;
  }

  public void holdLetterbox() {
    letterboxState = 2;
  }

  public void closeLetterbox() {
    letterboxState = 3;
  }

  public void narrowLetterbox() {
    letterboxState = 4;
  }

  public void hideLetterbox() {
    letterboxState = 0;
  }

  /**
   * Parameter names differ from the fields they fill. updateLetterbox reads only fadeTarget and
   * fadeSpeed, and fadeProgress is left alone, so a new fade continues from the current position.
   */
  public void setLetterbox(int min, int fadeStart, int fadeMax, int fadeTarget, int fadeSpeed) {
    this.letterboxX = min;
    this.letterboxY = fadeStart;
    this.letterboxWidth = fadeMax;
    this.fadeTarget = fadeTarget;
    this.fadeSpeed = fadeSpeed;
  }

  /**
   * letterboxState states: 0 idle, 1 grow to fadeTarget, 2 hold, 3 shrink to 0 then go idle, 4 shrink
   * to 30 then hold. Each endpoint resets fadeSpeed to 2, so the next phase starts with a step of
   * 3.
   */
  public void updateLetterbox() {
    switch (letterboxState) {
      case 0:
        break;
      case 1: //淡出
        fadeSpeed++;
        fadeProgress += fadeSpeed;

        if (fadeProgress >= fadeTarget) {
          fadeProgress = fadeTarget;
          fadeSpeed = 2;

          holdLetterbox();
        }
        break;
      case 2: //停
        break;
      case 3: //淡入
        fadeSpeed++;
        fadeProgress -= fadeSpeed;

        if (fadeProgress <= 0) {
          fadeProgress = 0;
          fadeSpeed = 2;
          // Clearing fadeTarget is how loadStep's cartoon case tells that no bars are showing.
          fadeTarget = 0;
          hideLetterbox();
        }
        break;
      case 4:
        fadeSpeed++;
        fadeProgress -= fadeSpeed;
        if (fadeProgress <= 30) {
          fadeProgress = 30;
          fadeSpeed = 2;
          holdLetterbox();
        }
        break;
    }
  }

  private void startMission() {
    // introHoldTicks, introStage and introStageTick are the counters updateIntro uses, so they are zeroed
    // before state 30 begins.
    updateStats();

    introHoldTicks = 0;
    introStage = 0;
    introStageTick = 0;

    heroActor.x = centerX;
    heroActor.y = 275;
    heroActor.direction = 0;
    // Must run after the player is placed, because it advances mapIndex and saves the record.
    unlockRole();

    unloadPicSet(45);
    loadResource(46);

    changeState(30, 2);
  }

  public void updateIntro() {
    // Stages 0 to 2 each last 6 ticks, since introStageTick counts 1 to 6 and resets on 6. Stage 3
    // lasts 51 ticks, until introHoldTicks exceeds 50. Stage 4 then moves the menu cursor every tick.
    if (introStage < 3) {
      introStageTick++;
      if (introStageTick > 5) {
        introStageTick = 0;
        introStage++;
      }
    } else if (introStage == 3) {
      introHoldTicks++;
      if (introHoldTicks > 50) {
        introStage = 4;
        setMenuCursor(5);
      }
    } else if (introStage == 4) {
      tickMenuCursor();
    }

    // act is cleared every tick. introIdleTicks counts ticks without movement, and every 100th one
    // calls setAction(1) before the final setAction with heroActor.act.
    heroActor.act = 0;

    if (heroActor.state == 0) {
      introIdleTicks++;
      if (introIdleTicks % 100 == 0) {
        heroActor.setAction(1);
      }
    } else {
      introIdleTicks = 0;
    }

    heroActor.setAction(heroActor.act);
  }

  private void handleEvent(int s) {
    if (s == 6) {
      // fireRootRemoved becomes 1 here, so this block runs at most once per save. Setting it also unlocks
      // skipping step 4 in handleStepKey. Slot 0 is rebuilt from baseValues[13] minus magicItemBase, and
      // the record is written.
      if (challengeMode == 0 && fireRootRemoved == 0) {
        entityRewards[0] = copyRow(GameData.manData[13] - magicItemBase);
        GameData.inventory[2][0] = 0;
        fireRootRemoved = 1;
        GameData.messages[12] = "\u706b\u7075\u6839\u6d88\u5931";
        queueCommand(12);
        writeRecord();
      }

      loadTips(7);
    }
  }

  private void unlockRole() {
    // Stores phaseTag for the map just finished. The count is incremented and mapIndex advanced
    // only while mapIndex is below maxItems minus 1.
    itemCounts[mapIndex] = phaseTag;

    if (mapIndex < maxItems - 1) {
      teamCounts[mapIndex++]++;
    }
    saveExists = 1;

    // 开启新战役数据
    if (mapIndex < maxItems && teamCounts[mapIndex] < 0) {
      teamCounts[mapIndex] = 0;
      pageCount = (byte) indexOfInt(teamCounts, -1);

      GameData.messages[11] = ("开启新战役“" + GameData.chapterNames[mapIndex] + "”");
      queueCommand(11);
    }

    writeRecord();
  }

  private void updatePlayerView() {
    clearCommands();

    updateFlags();

    byte role = getRoleIndex(mapIndex);

    // 将游戏界面取中间为基准线，地图的x轴y轴反向后加上英雄的位置基准线减去1/2宽高
    short posX = puzzleCells[currentMap * mapTileStride + 1];
    short height = puzzleCells[currentMap * mapTileStride + 2];
    short widthTime = puzzleCells[currentMap * mapTileStride + 3];
    short lengthTime = puzzleCells[currentMap * mapTileStride + 4];
    // Centres the current node on screen. With centerX 120, node x 300 and width 40, mapViewX is 120
    // - 300 - 20 = -200.
    mapViewX = centerX - posX - widthTime / 2;
    mapViewY = centerY - height - lengthTime / 2;

    // Entries 0 and 2 of the role's four roleViewNodes nodes give the x limits, and entries 1 and 3
    // give the y limits. Each limit carries a 20-pixel margin.
    maxViewX = centerX - puzzleCells[roleViewNodes[role * 4] * mapTileStride + 1] - 20;
    minViewX = centerX - puzzleCells[roleViewNodes[role * 4 + 2] * mapTileStride + 1] - 20;
    maxViewY = centerY - puzzleCells[roleViewNodes[role * 4 + 1] * mapTileStride + 2] - 20;
    minViewY = centerY - puzzleCells[roleViewNodes[role * 4 + 3] * mapTileStride + 2] - 20;

    setState(28);
  }

  /**
   * Node thresholds match getMapId: map 1 splits at nodes 13 and 22 and map 2 at node 12, so the
   * role index and the loaded sub-map always agree.
   */
  public byte getRoleIndex(int mapIndex) {
    switch (mapIndex) {
      case 0:
      default:
        return 0;
      case 1:
        if (currentMap >= 22) {
          return 2;
        } else if (currentMap >= 13) {
          return 3;
        } else {
          return 1;
        }
      case 2:
        if (currentMap >= 12) {
          return 5;
        } else {
          return 4;
        }
      case 3:
        return 6;
      case 4:
        return 7;
      case 5:
        return 8;
    }
  }

  private void reloadScene() {
    changeState(17, 2);
  }

  private void handleKeyAction(int s) {
    switch (s) {
      case 6:
      case 14:
        reloadScene();
        break;
    }
  }

  // 按方向移动地图视角并限制在边界内
  public void clampView() {
    // pendingKey 0 to 3 scrolls by scrollSpeed. mapViewY holds the view's y offset.
    switch (pendingKey) {
      case 0:
        mapViewY += scrollSpeed;
        break;
      case 1:
        mapViewY -= scrollSpeed;
        break;
      case 2:
        mapViewX += scrollSpeed;
        break;
      case 3:
        mapViewX -= scrollSpeed;
        break;
    }

    // The max limits are applied before the min limits, so if a min exceeds its max the min wins.
    if (mapViewX > maxViewX) mapViewX = maxViewX;
    if (mapViewY > maxViewY) mapViewY = maxViewY;

    if (mapViewX < minViewX) mapViewX = minViewX;
    if (mapViewY < minViewY) mapViewY = minViewY;
  }

  private void updateView() {
    clampView();
  }

  public void loadMap(int mapId) {
    // The file is read again only when the hero enters another (sub-)map, so that the rooms
    // already entered keep their marks; room mapId (the one entered) is then marked.
    byte little = (mapIndex == 1 || mapIndex == 2) ? getMapId() : mapIndex;
    if (little != littleMap) {
      littleMap = little;
      puzzleCells = null;
      // Maps 1 and 2 are split into sub-maps chosen by getMapId: mapIndex 1 with currentMap 15 loads
      // sub-map 12. Other maps use mapIndex directly.
      puzzleCells = loadShorts("/data/map/" + IoUtil.padNumber((mapIndex == 1 || mapIndex == 2) ? getMapId() : mapIndex, 3) + ".little");
    }
    updateFlags();
  }

  public void updateFlags() {
    propagateFlags();
  }

  public byte getMapId() {
    if (mapIndex == 1) {
      if (currentMap >= 22) {
        return 11;
      } else if (currentMap >= 13) {
        return 12;
      } else {
        return 10;
      }
    } else if (mapIndex == 2) {
      if (currentMap >= 12) {
        return 21;
      } else {
        return 20;
      }
    }
    return 0;
  }

  public void propagateFlags() {
    // 如果切换到新的地图
    if (puzzleCells[currentMap * mapTileStride + 5] == 0) {
      puzzleCells[currentMap * mapTileStride + 5] = 1;

      // 解开相关连的路,前提是相连路之前已走过
      for (int i = 0; i < GameData.doorData[currentMap].length; i++) {
        short pre = GameData.doorData[currentMap][i][9];
        if (pre > 0) {
          short curr = GameData.doorData[currentMap][i][6];

          if (puzzleCells[curr * mapTileStride + 5] == 1) {
            puzzleCells[pre * mapTileStride + 5] = 1;
          }
        }
      }
    }
  }

  /**
   * The resource starts with a 4-byte length, converted by IoUtil.bytesToInt, followed by a body
   * of that length. The body is a series of sections, each preceded by a flag byte that is
   * negative when the section is present. Results go into GameData arrays indexed by mapId. An
   * IOException ends reading, leaving later sections unassigned.
   */
  public static void loadTileData(int mapId) {
    DataInputStream dis = null;

    // 用于储存数据长度的数组定义
    byte[] lengthBytes = new byte[4];

    InputStream is = null;
    try {
      String filePath = "/data/man/" + IoUtil.padNumber(mapId, 2) + ".gx";

      is = GameEngine.class.getResourceAsStream(filePath);

      new DataInputStream(is).readFully(lengthBytes);

      byte[] bodyBytes = new byte[IoUtil.bytesToInt(lengthBytes)];

      new DataInputStream(is).readFully(bodyBytes);

      is.close();
      is = null;

      dis = new DataInputStream(new ByteArrayInputStream(bodyBytes));

      // 每段数据前的标记字节为负时表示该段存在
      byte b;

      b = dis.readByte();
      if (b < 0) {

      }
      b = dis.readByte();

      if (b < 0) {
        // The count gives records of 5 shorts, followed by a separately counted index array.
        // Points below use 2 shorts per record and both box tables use 4.
        GameData.spriteParts[mapId] = new short[dis.readInt() * 5];
        for (int i = 0; i < GameData.spriteParts[mapId].length; i++) {
          GameData.spriteParts[mapId][i] = dis.readShort();
        }

        GameData.partIndex[mapId] = new short[dis.readInt()];
        for (int i = 0; i < GameData.partIndex[mapId].length; i++) {
          GameData.partIndex[mapId][i] = dis.readShort();
        }
      }

      b = dis.readByte();
      if (b < 0) {
        GameData.frameData[mapId] = new short[dis.readInt()];
        for (int i = 0; i < GameData.frameData[mapId].length; i++) {
          GameData.frameData[mapId][i] = dis.readShort();
        }

        GameData.frameIndex[mapId] = new short[dis.readInt()];
        for (int i = 0; i < GameData.frameIndex[mapId].length; i++) {
          GameData.frameIndex[mapId][i] = dis.readShort();
        }
      }

      b = dis.readByte();
      if (b < 0) {
        GameData.pointData[mapId] = new short[dis.readInt() * 2];
        for (int i = 0; i < GameData.pointData[mapId].length; i++) {
          GameData.pointData[mapId][i] = dis.readShort();
        }
      }

      b = dis.readByte();
      if (b < 0) {
        GameData.attackBoxData[mapId] = new short[dis.readInt() * 4];
        for (int i = 0; i < GameData.attackBoxData[mapId].length; i++) {
          GameData.attackBoxData[mapId][i] = dis.readShort();
        }
      }

      b = dis.readByte();
      if (b < 0) {
        GameData.bodyBoxData[mapId] = new short[dis.readInt() * 4];
        for (int i = 0; i < GameData.bodyBoxData[mapId].length; i++) {
          GameData.bodyBoxData[mapId][i] = dis.readShort();
        }
      }
    } catch (IOException ie) {

    }
  }

  /**
   * Returns groups of fixed-width records. A group count of 12 with a width of 4 gives 3 records
   * of 4 shorts. The result is null if reading fails before the group array is made, and partly
   * filled if it fails later.
   */
  public static short[][][] loadMonsterData(int mapId) {
    DataInputStream dis = null;

    // 用于储存数据长度的数组定义
    byte[] lengthBytes = new byte[4];

    // 返回的信息阵列
    short[][][] data = null;

    try {
      String filePath = "/data/map/" + IoUtil.padNumber(mapId, 2) + ".mon";
      InputStream is = GameEngine.class.getResourceAsStream(filePath);

      new DataInputStream(is).readFully(lengthBytes);

      byte[] bodyBytes = new byte[IoUtil.bytesToInt(lengthBytes)];

      new DataInputStream(is).readFully(bodyBytes);

      is.close();
      is = null;

      dis = new DataInputStream(new ByteArrayInputStream(bodyBytes));

      // 每条记录的字段数
      byte wave = dis.readByte();

      // 组数
      data = new short[dis.readInt()][][];

      for (int i = 0; i < data.length; i++) {
        // 每组的数值总数除以每条记录的字段数即为记录条数
        data[i] = new short[dis.readInt() / wave][wave];

        for (int j = 0; j < data[i].length; j++) {
          for (int k = 0; k < wave; k++) {
            data[i][j][k] = dis.readShort();
          }
        }
      }

    } catch (IOException ie) {

    }
    return data;
  }

  public short[] readShortArray(String path) {
    try {
      InputStream in = openResource(path);
      // compressedFlag is static and shared, so each top-level read resets it to single-byte mode
      // first. The result is null on IOException or when the stored length is the null marker.
      compressedFlag = false;
      short[] result = readShortArray(in);
      in.close();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public byte[] readByteArray(String path) {
    try {

      InputStream in = openResource(path);
      compressedFlag = false;
      byte[] result = readByteArray(in);
      in.close();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private byte[] readByteArray(InputStream in) throws IOException {
    // The low 16 bits of the length come from readVarInt and bits 16 to 23 from one raw byte. A
    // single-byte value of 0xFF reads as -1, masks to 0xffff, and with a high byte of 0xFF yields
    // 0x00ffffff, the null marker.
    int len = readVarInt(in) & 0x0000ffff | in.read() << 16;
    if (len == 0x00ffffff) {
      return null;
    }

    byte[] arr = new byte[len];
    for (int i = 0; i < len; i++) {
      arr[i] = (byte) readVarInt(in);
    }
    return arr;
  }

  public InputStream openResource(String url) {
    try {
      return getClass().getResourceAsStream(url);
    } catch (Exception e) {
      e.printStackTrace();
    }
    return null;
  }

  private short[] readShortArray(InputStream in) throws IOException {
    int len = readVarInt(in) & 0x0000ffff | in.read() << 16;
    if (len == 0x00ffffff) {
      return null;
    }

    short[] arr = new short[len];
    for (int i = 0; i < len; i++) {
      arr[i] = (short) readVarInt(in);
    }
    return arr;
  }

  public short[][] readShortMatrix(String path) {
    try {
      InputStream in = openResource(path);
      compressedFlag = false;
      short[][] result = readShortMatrix(in);
      in.close();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  /**
   * Each element is a matrix, and each matrix row is a short array. All of them read in sequence
   * from the same stream and share the same mode.
   */
  private short[][][] readShortCube(InputStream in) throws IOException {
    int len = readVarInt(in) & 0x0000ffff | in.read() << 16;
    if (len == 0x00ffffff) {
      return null;
    }

    short[][][] arr = new short[len][][];

    for (int i = 0; i < len; i++) {
      arr[i] = readShortMatrix(in);
    }

    return arr;
  }

  public short[][][] readShortCube(String path) {
    try {
      InputStream in = openResource(path);
      compressedFlag = false;
      short[][][] result = readShortCube(in);
      in.close();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  public byte[][] readByteMatrix(String path) {
    try {

      InputStream in = openResource(path);
      compressedFlag = false;
      byte[][] result = readByteMatrix(in);
      in.close();
      return result;
    } catch (IOException e) {
      e.printStackTrace();
    }
    return null;
  }

  private byte[][] readByteMatrix(InputStream in) throws IOException {
    int len = readVarInt(in) & 0x0000ffff | in.read() << 16;
    if (len == 0x00ffffff) {
      return null;
    }

    byte[][] arr = new byte[len][];

    for (int i = 0; i < len; i++) {
      arr[i] = readByteArray(in);
    }

    return arr;
  }

  private short[][] readShortMatrix(InputStream in) throws IOException {
    int len = readVarInt(in) & 0x0000ffff | in.read() << 16;
    if (len == 0x00ffffff) {
      return null;
    }

    short[][] arr = new short[len][];

    for (int i = 0; i < len; i++) {
      arr[i] = readShortArray(in);
    }

    return arr;
  }

  // 读取一个数值：0x80 在单字节与双字节读取模式之间切换
  private int readVarInt(InputStream in) throws IOException {
    // In single-byte mode each byte is a signed value. In two-byte mode two bytes form a signed
    // big-endian short. A byte of 0x80 toggles the mode and is not returned, so 0x80 0x01 0x2C
    // switches mode and yields 300.
    int n = in.read();
    if (compressedFlag) {
      if (n == 0x80) {
        compressedFlag = false;
        return readVarInt(in);
      }

      return (short) ((n << 8) | in.read());
    } else {
      if (n == 0x80) {
        compressedFlag = true;
        return readVarInt(in);
      }

      return (byte) n;
    }
  }

	/*
	 * Runs the battle engine's resource loading and its per-frame upkeep of effects and pickups.
	 * Loaders read packed resources that start with a 4-byte length header and fill arrays here or in
	 * the static GameData tables. The update methods walk the events and deferredEvents vectors
	 * backwards, advance each Missile, and queue it for drawing or drop it. Status indicators (type 50
	 * stun, type 52 dodge) follow heroActor when extra is negative and actors[extra] otherwise. Pickups
	 * are spawned by spawnDrops into deferredEvents and are applied when they overlap heroActor, which
	 * also restarts the shared pickupTimer/pickupItem state.
	 */

    
    /**
     * Reads the whole resource into memory, decodes it as UTF-8 and splits it on '\n'. A missing
     * resource leaves text empty, so the result is a one-element array holding an empty string.
     */
    public String[] loadLines(String path) {
        InputStream is = null;
        String text = "";
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);
        byte[] buff = new byte[10240];
        try {
            is = getClass().getResourceAsStream(path);
            if (is != null) {
                int length = 0;
                // Copies in 10 KB chunks until read returns no more bytes, since the resource size
                // is not known in advance.
                while ((length = is.read(buff)) > 0) {
                    dos.write(buff, 0, length);
                }
                buff = baos.toByteArray();
                text = new String(buff, "UTF-8");
                is.close();
            }
            dos.close();
            baos.close();
            is = null;
            baos = null;
            dos = null;
        } catch (Exception e) {
            System.out.println(("getTextByUTF Error:" + e.toString()));
            is = null;
            baos = null;
            dos = null;
        } finally {
            is = null;
            baos = null;
            dos = null;
        }

        String[] result = null;
        Vector v = new Vector();
        int i = 0;
        int j = 0;
        // Each piece ends at j - 1, which drops the character just before every newline. Each
        // piece after the first starts at the previous newline itself. Example: "ab\r\ncd" gives
        // "ab" from 0..2, then the tail "\ncd".
        for (i = 0,
                j = 0; (j = text.indexOf("\n", i + 1)) != -1; i = j) {
            v.addElement(text.substring(i, j - 1));
        }
        
        // The text after the last newline becomes the final entry, even when it is empty.
        v.addElement(text.substring(i, text.length()));
        result = new String[v.size()];
        for (i = 0; i < v.size(); i++) {
            result[i] = (String) v.elementAt(i);
            // Strips the leading '\n' that every piece after the first carries, so "\ncd" becomes
            // "cd".
            if (result[i].length() != 0 && result[i].charAt(0) == '\n') { // 去掉行首的换行符
                result[i] = result[i].substring(1);
            }
        }
        return result;
    }

    
    /**
     * Reads a resource whose first 4 bytes hold the total file size including that header. The
     * rest is an int count followed by that many big-endian shorts. Returns null on an I/O error.
     */
    public short[] loadShorts(String path) {
        byte[] buffer = new byte[4];
        int length = 0;
        DataInputStream dis = null;
        short[] shorts;
        try {
            inputStream = this.getClass().getResourceAsStream(path);
            new DataInputStream(inputStream).readFully(buffer);
            length = controller.packIntFromBytes(buffer);
            // The header counts its own 4 bytes, so only length - 4 bytes of body remain.
            buffer = new byte[length - 4];
            new DataInputStream(inputStream).readFully(buffer);
            inputStream.close();
            inputStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(buffer));
            buffer = null;
            shorts = new short[dis.readInt()];
            for (int i = 0; i < shorts.length; i++) {
                shorts[i] = dis.readShort();
            }
        } catch (IOException e) {
            e.printStackTrace();
            buffer = null;
            dis = null;
            return null;
        }
        IoUtil.collectGarbage();
        return shorts;
    }

    
    /**
     * Unpacks a bundle of PNGs. After the 4-byte size header, the body holds an int count, then
     * count int sizes, then the images back to back. Any failure yields null instead of a partial
     * array.
     */
    public Image[] loadImages(String path) {
        DataInputStream dis = null;
        Image[] images = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        InputStream resourceStream = null;
        long offset = 0;
        try {
            dis = null;
            resourceStream = getClass().getResourceAsStream(path);
            new DataInputStream(resourceStream).readFully(buffer);

            data = new byte[IoUtil.bytesToInt(buffer)];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            resourceStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            images = new Image[pngCount];
            int[] sizes = new int[pngCount];
            for (int i = 0; i < pngCount; i++) { //读取每个png的长度
                sizes[i] = dis.readInt();
            }
            // Offsets are measured inside data, which starts at the count field. Example: count 3
            // with sizes 100, 200 and 50 puts the images at 16, 116 and 316.
            offset += 4 + sizes.length * 4; // 开始位置
            for (int i = 0; i < sizes.length; i++) { // 读取每个png数据
                images[i] = Image.createImage(data, (int) offset, sizes[i]);
                offset += sizes[i];
            }
        } catch (Exception e) {
            System.out.println(("从资源【" + path + "】读取图片数组发生错误"));
            images = null;
        } finally {
            dis = null;
            data = null;
            buffer = null;
            resourceStream = null;
        }
        return images;
    }

    
    /**
     * Uses the same bundle layout as loadImages but decodes only the image at objID, adding up the
     * sizes before it to find its offset. An objID outside 0..count-1 returns null.
     */
    public Image loadImage(String fileName, int objID) {
        InputStream resourceStream = null;
        long imageOffset = 0;
        Image img = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        try {
            dis = null;
            resourceStream = getClass().getResourceAsStream(fileName);
            new DataInputStream(resourceStream).readFully(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            int[] imageSizes = new int[pngCount];
            for (int i = 0; i < imageSizes.length; i++) { //读取每个png的长度
                imageSizes[i] = dis.readInt();
            }
            imageOffset += 4 + imageSizes.length * 4;
            for (int i = 0; i < imageSizes.length; i++) { // 读取指定索引的png数据
                if (i == objID) {
                    img = Image.createImage(data, (int) imageOffset, imageSizes[i]);
                    return img;
                }
                imageOffset += imageSizes[i]; // 开始位置
            }
        } catch (Exception e) {
            System.out.println(("aaaa从资源【" + fileName + "】读取图片数组发生错误"));
            return null;
        } finally {
            dis = null;
            data = null;
            buffer = null;
            resourceStream = null;
        }
        return img;
    }

    
    /**
     * Decodes only the listed images from a bundle. The result is as long as the bundle's image
     * count, and unrequested slots stay null. The index array must be in ascending order, because
     * count only moves forward. Example: {1, 3} fills result[1] and result[3].
     */
    public Image[] loadImagesByIndex(String fileName, short[] index) {
        InputStream resourceStream;
        long imageOffset = 0;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        Image[] result = null;
        try {
            dis = null;
            resourceStream = getClass().getResourceAsStream(fileName);
            new DataInputStream(resourceStream).readFully(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            int pngCount = dis.readInt();
            result = new Image[pngCount];
            int[] imageSizes = new int[pngCount];
            for (int i = 0; i < imageSizes.length; i++) { //读取每个png的长度
                imageSizes[i] = dis.readInt();
            }
            imageOffset += 4 + imageSizes.length * 4;
            int count = 0; // 记录读到第几个
            for (int i = 0; i < imageSizes.length; i++) { // 读取指定索引的png数据
                // An empty index array throws here inside the try, so the caller gets null.
                if (i == (index[count])) {
                    result[i] = Image.createImage(data, (int) imageOffset, imageSizes[i]);
                    count++;
                    // Stops scanning once every requested index is decoded, so later images are
                    // not touched.
                    if (count >= index.length) {
                        break; //退出循环
                    }
                }
                imageOffset += imageSizes[i]; // 开始位置
            }
        } catch (Exception e) {
            System.out.println(("aaaa从资源【" + fileName + "】读取图片数组发生错误"));
            result = null;
        }
        return result;
    }

    
    /**
     * Loads /data/map/<padded roomID>.room into GameData.mapTable. A leading short gives the number
     * of records, each 12 shorts long, so 5 records fill 60 entries.
     */
    public static void loadRoomMap(final int roomID) {
        InputStream resourceStream = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];

        try {
            final String fileName = (new StringBuffer()).append("/data/map/").append(IoUtil.padNumber(roomID, 2)).append(".room")
                    .toString();
            resourceStream = GameEngine.class.getResourceAsStream(fileName);
            new DataInputStream(resourceStream).readFully(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            
            // Allocated before the values are read, so an I/O error partway leaves
            // GameData.mapTable partly filled.
            GameData.mapTable = new short[dis.readShort() * 12];
            for (int i = 0; i < GameData.mapTable.length; i++) {
                GameData.mapTable[i] = dis.readShort();
            }
        } catch (IOException e) {
            dis = null;
        }
    }

    
    /**
     * Loads /data/map/<padded doorID>.door into the jagged array GameData.doorData. Each level is
     * prefixed by a short length: the group count, then the entries per group, then the shorts per
     * entry.
     */
    public static void loadDoorMap(int doorID) {
        InputStream resourceStream = null;
        DataInputStream dis = null;
        byte[] data = null;
        byte[] buffer = new byte[4];
        try {
            final String fileName = (new StringBuffer()).append("/data/map/").append(IoUtil.padNumber(doorID, 2)).append(".door")
                    .toString();
            resourceStream = GameEngine.class.getResourceAsStream(fileName); //加载地图的门数据
            new DataInputStream(resourceStream).readFully(buffer);
            data = new byte[IoUtil.bytesToInt(buffer)];
            new DataInputStream(resourceStream).readFully(data);
            resourceStream.close();
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            buffer = null;
            GameData.doorData = new short[dis.readShort()][][];
            for (int i = 0; i < GameData.doorData.length; i++) {
                GameData.doorData[i] = new short[dis.readShort()][];
                for (int j = 0; j < GameData.doorData[i].length; j++) {
                    GameData.doorData[i][j] = new short[dis.readShort()];
                    for (int k = 0; k < GameData.doorData[i][j].length; k++) {
                        GameData.doorData[i][j][k] = dis.readShort();
                    }
                }
            }
        } catch (IOException e) {
        }
    }

    
    /**
     * Advances every event once per frame and queues it for drawing. The loop runs from the end so
     * removeElementAt(i) does not skip the next element.
     */
    private void updateEvents() {
        for (int i = events.size() - 1; i >= 0; i--) {
            final Missile eventMissile = (Missile) events.elementAt(i);
            eventMissile.updateBoxes();
            eventMissile.update();
            updateTimedEvent(eventMissile);
            updateDodgeIndicator(eventMissile);
            if (!eventMissile.active) {
                // An expiring type 45 event grants heroActor a tenth of maxHp times (1 + lastSkillLevel)
                // through addScore. Example: maxHp 200 and lastSkillLevel 1 give 40.
                if (eventMissile.type == 45)
                {
                    addScore(heroActor.maxHp / 10 * (1 + lastSkillLevel));
                }
                events.removeElementAt(i);
            } else {
                // drawMode picks how the event joins the draw order: appended, inserted sorted,
                // or inserted as pending. Other values are updated but not drawn.
                switch (eventMissile.drawMode) {
                case 2:
                    addLast(eventMissile);
                    break;
                case 3:
                    addSorted(eventMissile);
                    break;
                case 4:
                    insertPending(eventMissile);
                    break;
                default:
                    break;
                }
            }
        }
    }

    
    /**
     * Creates a type 50 stun indicator starting on anim 1. extra selects the target: negative for
     * heroActor, otherwise an index into actors.
     */
    public void addEventAt(final int x, final int y, final int direction, final int extra) {
        final Missile eventMissile = new Missile();
        eventMissile.initMissileFull(50, 1, x, y, direction, 0, 2, -1, -1, extra);
        events.addElement(eventMissile);
    }

    /**
     * Drives the type 50 indicator. When the first animation finishes, it switches to anim 2 with
     * a life of 1. The indicator then follows its target 30 px above it until anim 2 ends or the
     * target's stun reaches 0. At that point stun is forced to 0 and the indicator is deactivated.
     */
    public void updateTimedEvent(final Missile eventMissile) {
        if (eventMissile.type != 50) {
            return;
        }
        if (eventMissile.animId == 1 && eventMissile.exploded) {
            eventMissile.animId = 2;
            eventMissile.duration = 1;
            eventMissile.remainingLife = 1;
            eventMissile.exploded = false;
            eventMissile.active = true;
            eventMissile.drawMode = 2;
            eventMissile.startAnim(2);
        } else if (eventMissile.extra < 0) // player
        {
            if ((eventMissile.animId == 2 && eventMissile.exploded) || heroActor.stun == 0) {
                heroActor.stun = 0;
                eventMissile.active = false;
            } else {
                eventMissile.x = heroActor.x;
                eventMissile.y = heroActor.y - 30;
            }
        } else {
            final Character targetActor = actors[eventMissile.extra];
            // The actor form also ends when the actor is no longer active, so an indicator never
            // stays on a removed actor.
            if ((eventMissile.animId == 2 && eventMissile.exploded) || !actors[eventMissile.extra].active || actors[eventMissile.extra].stun == 0) {
                actors[eventMissile.extra].stun = 0;
                eventMissile.active = false;
            } else {
                eventMissile.x = targetActor.x;
                eventMissile.y = targetActor.y - 30;
            }
        }
    }

    
    /**
     * Creates a type 52 dodge indicator on anim 0. Its extra uses the same target convention as
     * addEventAt.
     */
    public void addDodgeIndicator(final int x, final int y, final int direction, final int extra) {
        final Missile eventMissile = new Missile();
        eventMissile.initMissileFull(52, 0, x, y, direction, 0, 3, -1, -1, extra);
        events.addElement(eventMissile);        
    }

    public void updateDodgeIndicator(final Missile eventMissile) {
        
        // Ignores other event types and any actor index past the end of actors.
        if (eventMissile.type != 52 || eventMissile.extra > actors.length - 1) {
            return;
        }

        if (eventMissile.extra < 0) {
            // When the dodge ends, setDelta is called with the stored baseDx and baseDy to
            // restore the target's movement. Until then the indicator sits on the target's
            // position.
            if ((eventMissile.animId == 0 && eventMissile.exploded) || heroActor.dodge == 0) {
                heroActor.dodge = 0;
                eventMissile.active = false;
                heroActor.setDelta(heroActor.baseDx, heroActor.baseDy);
            } else {
                eventMissile.x = heroActor.x;
                eventMissile.y = heroActor.y;
            }
        } else {
            final Character targetActor = actors[eventMissile.extra];
            if ((eventMissile.animId == 0 && eventMissile.exploded) || !targetActor.active || actors[eventMissile.extra].dodge == 0) {
                targetActor.dodge = 0;
                eventMissile.active = false;
                targetActor.setDelta(targetActor.baseDx, targetActor.baseDy);
            } else {
                eventMissile.x = targetActor.x;
                eventMissile.y = targetActor.y;
            }
        }
    }

    
    /**
     * Returns the matching id itself rather than its position, so a hit always returns b. A miss
     * returns -1.
     */
    public byte indexOfSlot(final int b) {
        for (byte i = 0; i < slotIds.length; i++) {
            if (slotIds[i] == b) {
                return slotIds[i];
            }
        }
        return -1;
    }

    /**
     * Returns the position of element. When it is absent, it returns array.length if the last
     * entry is not negative, and -1 otherwise.
     */
    private int indexOfInt(final int[] array, final int element) {
        int i = 0;
        while (i < array.length) {
            if (array[i] == element) {
                return i;
            }
            ++i;
        }
        if (array[array.length - 1] > -1) {
            return array.length;
        }
        return -1;
    }

    
    /**
     * Loads /data/act/<fileName>.data into the three GameData script arrays. Each array is stored
     * as an int count followed by that many shorts, in the order codes, args, steps.
     */
    public void loadActData(final String fileName) {
        byte[] data = null;
        byte[] buffer = new byte[4];
        DataInputStream dis = null;
        try {
            inputStream = this.getClass().getResourceAsStream((new StringBuffer()).append("/data/act/").append(fileName).append(".data")
                    .toString());
            // The first 4 bytes are skipped. The second 4-byte value counts itself, so the
            // remaining body is that value minus 4.
            new DataInputStream(inputStream).readFully(buffer);
            new DataInputStream(inputStream).readFully(buffer);

            data = new byte[IoUtil.bytesToInt(buffer) - 4];
            new DataInputStream(inputStream).readFully(data);
            inputStream.close();
            inputStream = null;
            dis = new DataInputStream(new ByteArrayInputStream(data));
            data = null;
            GameData.scriptCodes = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptCodes.length; i++) {
                GameData.scriptCodes[i] = dis.readShort();
            }
            GameData.scriptArgs = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptArgs.length; i++) {
                GameData.scriptArgs[i] = dis.readShort();
            }
            GameData.scriptSteps = new short[dis.readInt()];
            for (int i = 0; i < GameData.scriptSteps.length; i++) {
                GameData.scriptSteps[i] = dis.readShort();
            }
            // The last script code is incremented once after loading, so its value in memory is
            // one more than the value stored in the file.
            GameData.scriptCodes[GameData.scriptCodes.length - 1]++;
        } catch (Exception e) {
            e.printStackTrace();
            dis = null;
        }
    }

    public void runScript(final Character ch) {
        runScriptSteps(ch);
    }

    
    /**
     * Emits the spawn records for the character's current animation. Records are 7 shorts in
     * scriptSteps, indexed by spawnStepIndex. Offsets 1 to 6 give the type, animation, x offset, y
     * offset, speed and extra value. Example: spawnStepIndex 3 reads entries 22 to 27.
     */
    public void runScriptSteps(final Character ch) {
        short length = 0;
        short n = 0;
        short triggerID = 0;
        short posID = 0;
        short extra = 0;
        short missileSpeed = 0;
        
        // Keeps emitting while the animation is unfinished and checkTrigger accepts the
        // character's level. Every branch advances spawnStepIndex, so each record is used once.
        while (!ch.isSpawnScriptDone() && ch.checkTrigger(ch.actionTick))
        {
            final int recordOffset = ch.spawnStepIndex * 7;
            triggerID = GameData.scriptSteps[recordOffset + 1];            
            posID = GameData.scriptSteps[recordOffset + 2];
            extra = GameData.scriptSteps[recordOffset + 3];
            length = GameData.scriptSteps[recordOffset + 4];
            missileSpeed = GameData.scriptSteps[recordOffset + 5];
            n = GameData.scriptSteps[recordOffset + 6];
            // These types become attack objects bound to the character. Type 43 applies an effect
            // to the character directly. Every other type becomes a plain Missile in events.
            if ((triggerID == 51 && posID == 1) || triggerID == 46 || triggerID == 48 || triggerID == 55 || triggerID == 44)
            {                
                // The x offset is multiplied by AnimatedSprite.directions for the facing, so the same
                // record mirrors when the character turns.
                addAttackObject(triggerID, posID, extra * AnimatedSprite.directions[ch.direction] + ch.x, length + ch.y, missileSpeed,
                                ch.direction, n, ch);
                ch.spawnStepIndex++;
            } else if(triggerID == 43){
                
                this.applyEffect(ch, posID,missileSpeed);
                ch.spawnStepIndex++;
            }
            else {
                final Missile eventMissile = new Missile();
                eventMissile.initMissile(triggerID, posID, extra * AnimatedSprite.directions[ch.direction] + ch.x, length + ch.y, missileSpeed,
                                 ch.direction, n);
                events.addElement(eventMissile);
                ch.spawnStepIndex++;
            }
            // Resets the step cursor and frame total once the animation completes, ready for its
            // next run.
            if (ch.isSpawnScriptDone())
            {
                ch.spawnStepIndex = 0;
                ch.spawnStepEnd = 0;
            }
        }
    }

 
    /**
     * Removes only stun and dodge indicators bound to actors (extra >= 0), so heroActor's indicators
     * survive. It also clears all bullets.
     */
    public void clearChainEvents() {
        for (int i = events.size() - 1; i >= 0; --i) {
            final Missile eventMissile = (Missile) events.elementAt(i);
            if ((eventMissile.type == 50 || eventMissile.type == 52) && eventMissile.extra >= 0) {
                events.removeElementAt(i);
            }
        }
        bullets.removeAllElements();
    }

    
    public void addTargetedStrike(final int x, final int y, final Character actor) {
        addAttackObject(44, 0, x, y, 1, 0, 3, actor);
    }

    public void addFormationStrike(final Character ch, final int x, final int y) {
        addAttackObject(47, 0, x, y, 1, 0, 3, ch);
    }

    public void addStrikeAtPlayer(final Character ch, final int x, final int y) {
        addAttackObject(56, 0, x, y, 1, 0, 3, ch);
    }

    /**
     * A non-negative missileID picks the animation directly. Otherwise the animation comes from
     * spriteId - 7, falling back to 4 when the result is negative, equals 11, or the state is 20
     * or 6. With a negative layer it stays 0. Example: spriteId 9 gives 2, and spriteId 18 gives
     * 11, which becomes 4.
     */
    public void addHitEffect(final Character ch, int missileID) {
        int type = 49;
        int animID = 0;
        if (missileID >= 0) {
            animID = missileID;
        } else if (ch.layer >= 0) {
            if (ch.state != 20 && ch.state != 6) {
                animID = (ch.spriteId - 7 >= 0) ? (ch.spriteId - 7) : 4;
            } else {
                animID = 4;
            }
            if (animID == 11) {
                animID = 4;
            }
        }
        int duration = 1;
        int extra = 2;
        final Missile eventMissile = new Missile();
        // Spawned 5 px ahead in the facing direction and 30 px above the character. It also
        // advances spawnStepIndex as a script step does.
        eventMissile.initMissile(type, animID, 5 * AnimatedSprite.directions[ch.direction] + ch.x, -30 + ch.y, duration, ch.direction, extra);
        events.addElement(eventMissile);
        ++ch.spawnStepIndex;
    }

    /**
     * Replaces all five lists with empty vectors, dropping every live sprite.
     */
    private void resetLists() {
        drawList = null;
        events = null;
        objects = null;
        deferredEvents = null;
        bullets = null;

        drawList = new Vector();
        events = new Vector();
        objects = new Vector();
        deferredEvents = new Vector();
        bullets = new Vector();
    }

    /**
     * Walks backwards so removals do not shift elements that have not been checked yet.
     */
    private void removeInactive(final Vector vector) {
        for (int i = vector.size() - 1; i >= 0; --i) {
            if (!((AnimatedSprite) vector.elementAt(i)).active) {
                vector.removeElementAt(i);
            }
        }
    }

    private void removeInactiveAll() {
        removeInactive(events);
        removeInactive(objects);
        removeInactive(bullets);
        removeInactive(deferredEvents);
    }

    /**
     * Queues a pickup into deferredEvents. spriteId comes from itemTable, and a negative id spawns
     * nothing. Item 70 always gets a duration of 50 instead of givenDuration.
     */
    private void addPickup(final int spriteId, final int x, final int y, final int givenDuration, final int direction, final int itemId, final int amount, final int extraValue) {
        if (spriteId < 0) {
            return;
        }
        int type = 58;
        int duration = givenDuration;
        if (itemId == 70) {
            duration = 50;
        }
        final Missile eventMissile = new Missile();
        eventMissile.initMissileFull(type, spriteId, x, y, duration, direction, 2, itemId, amount, extraValue);
        
        deferredEvents.addElement(eventMissile);
    }

    public void clearDeferred() {
        deferredEvents.removeAllElements();
    }

    /**
     * A pickup counts as touched only when it has a hit box that intersects heroActor's hit bounds.
     */
    private boolean matchesEvent(final Missile pickupMissile) {
        return pickupMissile.hasBodyBox && IoUtil.rectsIntersect(heroActor.getBodyBounds(), pickupMissile.getBodyBounds());
    }

    /**
     * Collects pickups that touch heroActor and draws the rest. A touched pickup either runs one of
     * applyCommand's built-in effects or, when it is an item, is handed to hero and to every enemy
     * with status 2. It is stored in the first empty (0) slot of spoilsSlots unless it is negative
     * or 69. In either case setStateAndTimer records it and the pickup is removed.
     */
    private void updateDeferred() {
        for (int i = deferredEvents.size() - 1; i >= 0; --i) {
            final Missile eventMissile = (Missile) deferredEvents.elementAt(i);
            eventMissile.updateBoxes();
            if (matchesEvent(eventMissile)) {
                final int itemId = eventMissile.damage;
                if (applyCommand(itemId, eventMissile.missileSpeed) < 0) {
                    recordItemPickup(hero, itemId);
                    for (int j = 0; j < enemies.length; ++j) {
                        if (enemies[j].status == 2) {
                            recordItemPickup(enemies[j], itemId);
                        }
                    }
                    if (itemId >= 0 && itemId != 69) {
                        final int index = indexOfByte(spoilsSlots, 0);
                        if (index >= 0) {
                            spoilsSlots[index] = (byte) itemId;
                        }
                    }
                }
                setStateAndTimer(itemId, eventMissile.missileSpeed);
                deferredEvents.removeElementAt(i);
                continue;
            } else {
                eventMissile.update();
            }
            if (!eventMissile.active) {
                deferredEvents.removeElementAt(i);
            } else if (eventMissile.onScreen) {
                // Pickups with a remaining life of 1 or 2 are drawn only on ticks not divisible by
                // 3, which makes them blink before expiring. Example: tick 6 is skipped and tick 7
                // is drawn.
                final byte remainingLife = eventMissile.remainingLife;
                if (remainingLife > 0) {
                    if (remainingLife < 3) {
                        if (tick % 3 != 0) {
                            addSorted(eventMissile);
                        }
                    } else {
                        addSorted(eventMissile);
                    }
                } else {
                    addSorted(eventMissile);
                }
            }
        }
    }

    /**
     * Records the item and its amount and restarts the countdown at 28.
     */
    public void startPickupBanner(final int itemId, final int amount) {
        pickupItem = (byte) itemId;
        this.pickupAmount = amount;
        pickupTimer = 28;
    }

    /**
     * A stopped timer restarts at 28. A timer already running at 0 to 3 becomes 28 minus its
     * value, so timer 2 becomes 26. Any higher value is set to 24.
     */
    public void setStateAndTimer(final int itemId, final int amount) {
        pickupItem = (byte) itemId;
        this.pickupAmount = amount;
        if (pickupTimer < 0) { //timer未生效
            startPickupBanner(itemId, amount);
        } else if (pickupTimer < 4 && pickupTimer >= 0) { //timer已起效
            pickupTimer = (byte) (28 - pickupTimer);
        } else {
            pickupTimer = 24;
        }
    }

    /**
     * Counts down until the value reaches -1, the stopped state.
     */
    public void tickPickupTimer() {
        if (pickupTimer >= 0) {
            pickupTimer--;
        }
    }

    /**
     * Runs the built-in pickup effects and returns 1. Any other command returns -1, which
     * updateDeferred treats as an item id. Restores are 20, 40 or 60 percent of the maximum in
     * integer steps. Example: maxHp 155 with command 63 gives 15 * 2 = 30. Command 70 adds extra
     * as gold.
     */
    private byte applyCommand(final int command, final int extra) {
        byte result = 1;
        switch (command) {
        case 63:
            addScore(heroActor.maxHp / 10 * 2);
            break;
        case 64:
            addScore(heroActor.maxHp / 10 * 4);
            break;
        case 65:
            addScore(heroActor.maxHp / 10 * 6);
            break;
        case 66:
            addEnergy(heroActor.maxEnergy / 10 * 2);
            break;
        case 67:
            addEnergy(heroActor.maxEnergy / 10 * 4);
            break;
        case 68:
            addEnergy(heroActor.maxEnergy / 10 * 6);
            break;
        case 70:
            addGold(extra);
            break;
        case 71:
            curePoison();
            break;
        default:
            result = -1;
            break;
        }
        return result;
    }

    /**
     * Rolls random drops at (x, y). tier is capped at 5 to select a rewardTable row. Entry [0] is the
     * number of rolls, entry [1] plus attackPower is the percent chance per roll, and entries from [2] on
     * are item ids. Example: a row with 3 rolls, chance 40 and attackPower 10 gives three rolls that each
     * succeed below 50.
     */
    private void spawnDrops(final int tier, final int x, final int y, final int direction, final int gold) {
        int roomRewardType = tier;
        if (tier > 5) {
            roomRewardType = 5;
        }
        final short rewardCount = GameData.rewardTable[roomRewardType][0];
        final int rewardChance = GameData.rewardTable[roomRewardType][1] + attackPower;
        
        int positionIndex = 0;
        short itemId = 0;
        int br = 0;
        if (roomRewardType > 5) {
            br = 5;            
        } else {
            br = roomRewardType;
        }

        for (int i = 0; i < rewardCount; ++i) {
            if (randomRange(0, 100) < rewardChance)
            {
                itemId = GameData.rewardTable[br][randomRange(2, 11)]; //这里随机掉落
                // A rolled id of 0 or less means nothing drops, and no position is used up.
                if(itemId>0){
                    // Each drop takes the next (x, y) pair from dropOffsets, so positionIndex keeps
                    // pickups from stacking.
                    addPickup(GameData.itemTable[itemId * GameData.itemStride + 2], x + dropOffsets[positionIndex * 2], y
                                    + dropOffsets[positionIndex * 2 + 1], -1, direction, itemId, 1, 0);
                    ++positionIndex;
                }
            }
        }
        // Item 70 is always dropped after the random rolls, carrying gold, and takes the next
        // position.
        addPickup(GameData.itemTable[70 * GameData.itemStride + 2], x + dropOffsets[positionIndex * 2], y + dropOffsets[positionIndex * 2 + 1],
                        -1, direction, 70, gold, 0);
        ++positionIndex;
        // The fixed map drops from dropMapItems are added only when checkMapDropTier accepts the next reward
        // tier.
        if (checkMapDropTier(roomRewardType + 1) == 0) {
            dropMapItems(positionIndex, x, y, direction);
        }
        // Item 69 is added only for reward tier 4 on map 25 when mapIndex is 1.
        if (mapIndex == 1 && currentMap == 25 && roomRewardType == 4) {
            addPickup(GameData.itemTable[69 * GameData.itemStride + 2], x + dropOffsets[positionIndex * 2], y
                            + dropOffsets[positionIndex * 2 + 1], -1, direction, 69, 1, 0);
        }
    }

    /**
     * Drops the fixed items for the current mapIndex starting at dropOffsets pair posArray. Entry [0]
     * of the mapFixedDrops row always drops. Entries [1] and [3] are requirements paired with the
     * items in [2] and [4].
     */
    public void dropMapItems(int posArray, final int x, final int y, final int direction) {        
        addPickup(GameData.itemTable[mapFixedDrops[mapIndex][0] * GameData.itemStride + 2], x + dropOffsets[posArray * 2], y
                        + dropOffsets[posArray * 2 + 1], -1, direction, mapFixedDrops[mapIndex][0], 1, 0);
        ++posArray;
        byte requirement = 0;
        for (int i = 0; i < 2; ++i) {
            requirement = mapFixedDrops[mapIndex][i * 2 + 1];
            // A negative requirement skips the pair. Otherwise the paired item drops only when
            // entityRewards[0][2] or entityRewards[1][2] equals it.
            if (requirement >= 0) {
                if (entityRewards[0][2] == requirement || entityRewards[1][2] == requirement) {
                    final byte itemId = mapFixedDrops[mapIndex][i * 2 + 2];
                    addPickup(GameData.itemTable[itemId * GameData.itemStride + 2], x + dropOffsets[posArray * 2], y
                                    + dropOffsets[posArray * 2 + 1], -1, direction, itemId, 1, 0);
                    ++posArray;
                }
            }
        }
    }

    /**
     * No case ends with break, so each case also tests the conditions of every later case.
     * Example: mapIndex 3 returns 0 for n equal to 7, 9 or 11. mapIndex 0 also accepts map 13 with
     * n 4 and map 21 with n 5. Any other combination returns -1.
     */
    public byte checkMapDropTier(final int n) {
        switch (mapIndex) {
        case 0: {
            if (currentMap == 13 && n == 4) {
                return 0;
            }
        }
        case 1: {
            if (currentMap == 21 && n == 5) {
                return 0;
            }
        }
        case 2: {
            if (n == 6) {
                return 0;
            }
        }
        case 3: {
            if (n == 7) {
                return 0;
            }
        }
        case 4: {
            if (n == 9) {
                return 0;
            }
        }
        case 5: {
            if (n == 11) {
                return 0;
            }
        }
        }
        return -1;
    }

	/*
	 * Runs one game session: it loads the static tables into GameData, sets up a level, and each frame
	 * advances attack hitboxes (bullets) and map objects. For each it resolves hits between them, the
	 * player and the actors, then queues the visible ones for drawing with addSorted. Hit damage
	 * combines the attacker's power, its rank and weaponAttack against the target's defense. Map objects come
	 * from GameData.mapObjects for currentMap, and a destroyed object has its row cleared so later
	 * loads skip it. Progress is saved to a single record in a record store, and writeState and
	 * readState must list the same fields in the same order and widths.
	 */

	private void addAttackObject(int prop, int x, int y, int action, int w, int h, int dir, Character actor) {
		Missile hurt = new Missile();
		hurt.initMissile(prop, x, y, action, w, h, dir);
		int i = actor.extra;
		// ownerIndex records the owning actor so applyHit can skip it. Actors with a negative side
		// get -1, which equals the index applyHit uses for the player, so their hitboxes never
		// hurt the player.
		if (actor.side < 0)
			hurt.ownerIndex = -1;
		else
			hurt.ownerIndex = i;
		if (i >= 0) {
			hurt.attackDamage = actor.attackStat;
			// Damage is kept in attackDamage, e.g. attackStat 8, duelFive entry 2, weaponAttack 5 and player
			// defense 4 give 8*3+5-4 = 25.
			if (actor.magicIndex > 0) {
				hurt.attackDamage = actor.attackStat * (GameData.magicTable[actor.magicIndex * GameData.magicStride + 1] + 1) + weaponAttack
						- heroActor.defense;
			}
		}
		bullets.addElement(hurt);
	}

	private boolean isTargetHit(Missile bullet, Character enemy) {
		if (!bullet.hasAttackBox || !enemy.hasBodyBox)
			return false;
		return (IoUtil.rectsIntersect(bullet.getAttackBounds(), enemy.getBodyBounds()));
	}

	private void updateBullets() {
		Missile currentHurt;
		byte rank;
		byte levelIndex = 0;
		Character enemy;
		rank = -1;
		int size = bullets.size();
		// Walks backwards so removeElementAt(j) does not shift bullets that are still to be
		// visited.
		for (int j = (size - 1); j >= 0; j--) {
			currentHurt = (Missile) bullets.elementAt(j);
			currentHurt.updateBoxes();
			currentHurt.update();
			// Only kinds whose slot index is 44 or more give a non-negative rank and are tested
			// against actors; every kind is still tested against the player below.
			rank = (byte) (indexOfSlot(currentHurt.type) - 44);
			levelIndex = 0;
			if (rank >= 0) {
				int firstType = entityRewards[0][2];
				int secondType = entityRewards[1][2];
				int firstLevel = entityRewards[0][1];
				int secondLevel = entityRewards[1][1];
				// When both rows match, firstType equals secondType, so the second row's level is
				// the one taken.
				if (rank == firstType && rank == secondType) {
					if (firstType > secondType)
						levelIndex = (byte) firstLevel;
					else
						levelIndex = (byte) secondLevel;
				} else if (rank == firstType) {
					levelIndex = (byte) firstLevel;
				} else if (rank == secondType) {
					levelIndex = (byte) secondLevel;
				}
				int actorsLen = actors.length;
				for (byte i = 0; i < actorsLen; i++) {
					enemy = actors[i];
					if (enemy.active && enemy.onScreen) {
						// The actor's array index is passed so applyHit can compare it with the
						// hitbox's owner.
						applyHit(currentHurt, enemy, levelIndex, i);
					}
				}
			}

			Hero player;
			player = this.heroActor;
			// The player is tested only while guardState is 0.
			if (player.guardState == 0) {
				applyHit(currentHurt, player, -1, -1);
			}
			// Dead hitboxes are dropped before drawing; the rest are queued through addSorted.
			if (!currentHurt.active) {
				bullets.removeElementAt(j);
				continue;
			}
			if (currentHurt.onScreen) {
				addSorted(currentHurt);
			}
		}
	}

	// A negative index means the hit comes from an enemy and lands on the given actor.
	public void applyHit(Missile hurt, Character m, int rank, int idx) {
		// This early return keeps a hitbox from hurting the actor whose index it carries in
		// ownerIndex.
		if (hurt.ownerIndex == idx) {
			return;
		}
		if (idx < 0) {
			if (m.state != 6 && isTargetHit(hurt, m)) {
				// This local shadows the field attackPower. It is half the stored attackDamage, and
				// while challengeDifficulty is 1 anything below 3 becomes maxHp/100 plus 0 to 5, e.g.
				// maxHp 350 gives 3 to 8.
				int attackPower = hurt.attackDamage / 2;
				if (challengeDifficulty == 1 && attackPower < 3) {
					attackPower = heroActor.maxHp / 100 + randomRange(0, 5);
				}
				m.curHp -= attackPower;
				// The facing is derived from the owning actor, so ownerIndex must index actors here.
				m.direction = faceToward(actors[hurt.ownerIndex].direction, m.direction);
				if (m.curHp > 0) {
					m.setAction(6);
					m.act = 17;
				} else {
					m.act = 3;
				}
				addHitEffect(m, 6);
			}
		} else if (m.state != 6 && isTargetHit(hurt, m)) {
			// Damage to an actor uses the field attackPower scaled by rank+1; e.g. attackPower 10,
			// rank 2, weaponAttack 5 and defense 7 give 30+5-7 = 28.
			int curHp = attackPower * (rank + 1) + weaponAttack - m.defense;
			m.actionPhase = 11;
			m.direction = faceToward(heroActor.direction, m.direction);
			// Kind 48 on an unstunned actor turns the damage into guard (damage/20) instead of
			// lowering curHp, and stuns it once.
			if (m.stun == 0 && hurt.type == 48) {
				m.guard = curHp / 20;
				addEventAt(m.x, m.y, 20, idx);
				m.stun = 1;
			} else if (m.dodge == 0 && hurt.type == 46) {
				if (randomRange(0, 100) < 10 * rank) {
					m.curHp -= curHp;
					addDodgeIndicator(m.x, m.y, 20, idx);
					m.dodge = 1;
					m.setDelta(1, 1);
				}
			} else {
				m.curHp -= curHp;
			}
			if (comboHits > bestCombo) {
				bestCombo = comboHits;
			}
			comboTimer = 60;
			hitEffectTimer = 3;
			targetIndex = idx;
			addHitEffect(m, 6);
		}
	}

	private void loadGroupObjects() {
		// Returns with the vector empty when there is no map data.
		objects.removeAllElements();
		if (GameData.mapObjects == null || GameData.mapObjects.length == 0)
			return;
		int objectCount = GameData.mapObjects[currentMap].length;
		int pro = 0;
		int damage = -1;
		int objectDrawMode = 1;
		int dropItem = 0, dropAmount = 0;
		if (objectCount > 0) {
			for (int j = 0; j < objectCount; j++) {
				short st = GameData.mapObjects[currentMap][j][1];
				// A negative column 1 marks a row cleared by clearMapObject, so the object is not
				// spawned again.
				if (st < 0) {
					continue;
				}
				int x = GameData.mapObjects[currentMap][j][2];
				int y = GameData.mapObjects[currentMap][j][3];
				int action = GameData.mapObjects[currentMap][j][4];
				dropItem = GameData.mapObjects[currentMap][j][6];
				dropAmount = GameData.mapObjects[currentMap][j][7];
				pro = GameData.mapObjects[currentMap][j][8];
				// Damage is fixed at -1 and objectDrawMode at 1, and the row number j is passed
				// last.
				addObject(pro, st, x, y, damage, action, objectDrawMode, dropItem, dropAmount, j);
			}
		}
	}

	private void addObject(int prop, int index, int x, int y, int hp, int action, int atk,
			int dropItem, int dropAmount, int slotIndex) {
		Missile gei = null;
		gei = new Missile();
		gei.initMissileFull(prop, index, x, y, hp, action, atk, dropItem, dropAmount, slotIndex);
		objects.addElement(gei);
		gei = null;
	}

	private void clearMapObject(int index) {
		// The change lives in the static GameData table, so it lasts across later loads of this
		// map.
		GameData.mapObjects[currentMap][index][1] = -1;
	}

	/**
	 * Tests the player's attack box against the object's body, i.e. the player damaging it.
	 */
	private boolean checkPlayerHit(Missile item) {
		if (!heroActor.hasAttackBox || !item.hasBodyBox)
			return false;
		return (IoUtil.rectsIntersect(heroActor.getAttackBounds(), item.getBodyBounds()));
	}

	/**
	 * Tests the object's attack box against the player's body, i.e. the object damaging the
	 * player.
	 */
	private boolean checkEnemyHit(Missile item) {
		if (!heroActor.hasBodyBox || !item.hasAttackBox)
			return false;
		return (IoUtil.rectsIntersect(heroActor.getBodyBounds(), item.getAttackBounds()));
	}

	private void updateObjects() {
		// The loop runs backwards so removals skip nothing; objects appended during the loop sit
		// past i and are first processed next frame.
		for (int i = objects.size() - 1; i >= 0; i--) {
			Missile e = (Missile) objects.elementAt(i);
			e.updateBoxes();
			if (checkPlayerHit(e)) {
				e.active = false;
				// A struck object with no health left spawns its next stage (step+1, hp 1) at the
				// same spot.
				if (e.duration <= 0)
					addObject(e.type, (e.animId + 1), e.x, e.y, 1, e.direction, 1, e.damage, e.missileSpeed, e.extra);
			} else if (checkEnemyHit(e)) {

				// A hit plays act 4, or act 6 on every third hit. Each hit costs 2 percent of
				// maxHp counted in whole percents, e.g. maxHp 250 loses 4.
				heroActor.act = 4;
				comboCount++;
				if (comboCount > 2) {
					comboCount = 0;
					heroActor.act = 6;
				}
				heroActor.updateTick(heroActor.act);
				heroActor.curHp -= (heroActor.maxHp / 100) * 2;
			} else {
				// Only objects that neither hit nor were hit run their own update this frame.
				e.update();
			}

			if (!e.active) {
				// Kind 59 at step 9 is replaced by step 10 rather than dropping anything.
				if (e.type == 59 && e.animId == 9)
					addObject(e.type, (e.animId + 1), e.x, e.y, -1, e.direction, 1, e.damage, e.missileSpeed, e.extra);
				else {
					if (e.duration > 0) {
						if (e.damage >= 0 && e.missileSpeed > 0) {
							// dropMax is read from column 2 of the object's duelIcon row.
							int dropMax = GameData.itemTable[(e.damage * GameData.itemStride + 2)];
							if (e.duration > 0)
								addPickup(dropMax, e.x, e.y, -1, e.direction, e.damage, e.missileSpeed, e.extra);
						}
					}
				}

				// Kind 60 keeps its map row and instead passes its trigger to the hero and to
				// every enemy of kind 2.
				if (e.type != 60) {
					clearMapObject(e.extra);
				} else {
					setMissionFlag(hero, e.hitIndex);
					for (int y = 0; y < enemies.length; y++) {
						if (enemies[y].status == 2) {
							setMissionFlag(enemies[y], e.hitIndex);
						}
					}

				}
				objects.removeElementAt(i);
				continue;
			}

			if (e.onScreen) {
				addSorted(e);
			}
		}

	}

	public void loadBoxes(short[][] data) {
		// boxes is reset first, so null or empty data leaves it null.
		boxes = null;
		int cout = 0;
		if (data == null || data.length == 0) {
			return;
		}
		// The first pass counts rows with a nonzero column 0 so the array is sized exactly; the
		// second pass fills it in the same order.
		for (int i = 0; i < data.length; i++) {
			if (data[i][0] == 0)
				continue;
			cout++;
		}
		boxes = new Effect[cout];
		int j = 0;
		int frameNo = 0, pro = 0;
		for (int i = 0; i < data.length; i++) {
			if (data[i][0] == 0)
				continue;
			boxes[j] = new Effect();

			// X is the midpoint of columns 1 and 3, shifted by the type in column 8: +10 for 0,
			// -20 for 2, none for 1 or 3; e.g. 100 and 140 with type 0 give 130.
			frameNo = data[i][1] + ((data[i][3] - data[i][1]) / 2);
			switch (data[i][8]) {
			case 1:
			case 3:
				frameNo += 0;
				break;
			case 0:
				frameNo += 10;
				break;
			case 2:
				frameNo -= 20;
			}
			// Y is the midpoint of columns 2 and 4, plus 30 only for type 1.
			pro = data[i][2] + ((data[i][4] - data[i][2]) / 2);
			switch (data[i][8]) {
			case 1:
				pro += 30;
				break;
			case 3:
				pro += 0;
				break;
			}
			// The second argument is 21 plus the type, so types 0 to 3 give 21 to 24.
			boxes[j].initEffect(58, (21 + data[i][8]), frameNo, pro, 0);

			j++;
		}

	}

	public void tickBoxes() {
		// Expects loadBoxes to have built a non-null array.
		for (int i = 0; i < boxes.length; i++) {
			boxes[i].update();
		}
	}

	private void loadAllData() {
		// initLevel and resetCounters read manData and duelArm from these tables, so this must run
		// before them.
		GameData.manData = readShortArray("/data/other/man.data");
		GameData.chapterNames = loadLines("/data/task/warName.tx");
		GameData.weaponStatTable = readShortArray("/data/duel/arm.data");
		GameData.armorStatTable = readShortArray("/data/duel/byr.data");
		GameData.taskMain = readByteMatrix("/data/other/task_main.data");
		GameData.taskSide = readByteMatrix("/data/other/task_side.data");
		GameData.magicTable = readByteArray("/data/duel/five.data");
		GameData.manIndex = readByteArray("/data/duel/man_idx.data");
		GameData.itemTable = readShortArray("/data/duel/icon.data");
		GameData.armNames = loadLines("/data/other/arm.tx");
		GameData.inventory = new int[3][10];
		GameData.itemNames = loadLines("/data/task/itname.tx");
		GameData.itemPrices = readShortArray("/data/other/buy_data.data");
		GameData.taskData = readShortArray("/data/other/task.data");
		GameData.taskLogic = readShortArray("/data/other/task_logic.data");
		GameData.tips = loadLines("/data/other/tips.tx");
		GameData.cartoonTexts = loadLines("/data/other/cartoon_s.tx");
		GameData.roomNames = loadLines("/data/other/roomname.tx");
		GameData.npcActs = readByteArray("/data/npc/man_act.data");
		GameData.cartoonLogic = readShortArray("/data/other/cartoon_logic.data");
		GameData.scriptRanges = readShortArray("/data/other/cartoon_Cent.data");
		GameData.pages = loadLines("/data/other/help.tx");
		GameData.aboutLines = loadLines("/data/other/about.tx");
		Character.loadActionTables();

		loadDuelData();
	}

	public int abs(int a) {
		if (a < 0)
			a *= -1;
		return a;
	}

	public void reloadLevel() {
		initLevel();
	}

	private void initRecordStore() {
		try {
			// Opening with create set to true makes the store if it is missing; an empty store
			// gets a one-byte placeholder so that record 1 exists for writeRecord.
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			if (recordStore.getNumRecords() <= 0) {
				byte record[] = new byte[1];
				record[0] = 0;
				recordStore.addRecord(record, 0, record.length);
				saveExists = 0;
			} else {
				saveExists = 1;
				readRecord();
			}
		} catch (Exception ex) {

		} finally {
			// Every failure is swallowed, and each method's finally block closes the store it
			// opened.
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private void readRecord() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			byte[] buffer = new byte[recordStore.getRecordSize(1)];
			byte[] record = recordStore.getRecord(1);
			ByteArrayInputStream bais = new ByteArrayInputStream(record);
			DataInputStream dis = new DataInputStream(bais);
			// A failure partway through leaves the fields read so far updated and the rest
			// unchanged.
			readState(dis);
			dis.close();
			bais.close();
		} catch (Exception ex) {
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	private void writeRecord() {
		try {
			recordStore = RecordStore.openRecordStore(recordStoreName, true);
			ByteArrayOutputStream baos = null;

			baos = new ByteArrayOutputStream();

			DataOutputStream dos = new DataOutputStream(baos);
			writeState(dos);
			byte[] record = baos.toByteArray();
			// Record 1 is overwritten in place, so initRecordStore must have created it first.
			recordStore.setRecord(1, record, 0, record.length);
			dos.close();
			baos.close();
		} catch (Exception ex) {
			System.out.println("rms_Write_RMS have error." + ex.toString());
		} finally {
			try {
				recordStore.closeRecordStore();
			} catch (Exception e) {
			}
		}
	}

	public void initLevel() {
		weaponId = (byte) GameData.manData[6];
		armorId = (byte) GameData.manData[7];
		weaponCursor = (byte) -1;
		armorSlot = (byte) -1;

		entityRewards[0][0] = (byte) GameData.manData[13];
		entityRewards[1][0] = (byte) GameData.manData[14];
		saveInventoryState();
		// Both rows are replaced by copyRow of the manData entries minus magicItemBase, after
		// saveInventoryState has run with column 0 seeded.
		entityRewards[0] = copyRow(GameData.manData[13] - magicItemBase);
		entityRewards[1] = copyRow(GameData.manData[14] - magicItemBase);
		goldAmount = 0;
		// weaponCursor and armorSlot are decided from the manData counts before resetCounters
		// overwrites weaponId and armorId.
		if (weaponId > 0) {
			weaponCursor = (byte) 0;
		}
		if (armorId > 0) {
			armorSlot = (byte) 0;
		}
		// Each equipped slot holds its row number, or -1 when that row's entityItemColumn column is
		// negative.
		if (entityRewards[0][entityItemColumn] >= 0) {
			equippedItems[0] = (byte) 0;
		} else {
			equippedItems[0] = (byte) -1;
		}
		if (entityRewards[1][entityItemColumn] >= 0) {
			equippedItems[1] = (byte) 1;
		} else {
			equippedItems[1] = (byte) -1;
		}
		resetCounters();

		heroLevel = (byte) GameData.manData[12];
		heroExperience = 0;
		goalValue = GameData.manData[15];

		// teamCounts has maxItems entries, all -1 except entry 0, which starts at 0.
		teamCounts = new int[maxItems];
		IoUtil.fillArray(teamCounts, -1);
		teamCounts[0] = 0;

		itemCounts = new int[10];
		itemSlots = new int[8];

		mapIndex = 0;
	}

	public void resetCounters() {
		weaponId = GameData.weaponStatTable[0];
		weaponAttack = GameData.weaponStatTable[1];
		weaponCritical = GameData.weaponStatTable[3];
		weaponLuck = GameData.weaponStatTable[2];
		armorId = 0;
		armorLuck = 0;
		armorHeavyHit = 0;
		armorDefense = 0;
		armorLife = 0;
		armorMagic = 0;
	}

	public void readState(DataInputStream inputstream) throws IOException {

		fireRootRemoved = inputstream.readByte();

		weaponId = inputstream.readByte();

		weaponCritical = inputstream.readByte();

		weaponLuck = inputstream.readInt();

		weaponAttack = inputstream.readInt();

		armorId = inputstream.readByte();

		armorHeavyHit = inputstream.readByte();

		armorLuck = inputstream.readInt();

		armorDefense = inputstream.readInt();

		armorLife = inputstream.readInt();

		armorMagic = inputstream.readInt();

		heroLevel = inputstream.readByte();

		heroExperience = inputstream.readInt();

		goldAmount = inputstream.readInt();

		goalValue = inputstream.readInt();

		mapIndex = inputstream.readByte();

		IoUtil.readInts(inputstream, teamCounts);
		IoUtil.readIntArrays(inputstream, GameData.inventory);

		weaponCursor = inputstream.readByte();
		armorSlot = inputstream.readByte();

		IoUtil.readBytes(inputstream, equippedItems);
		IoUtil.readByteArrays(inputstream, entityRewards);

		IoUtil.readBytes(inputstream, flagBytes);
		IoUtil.readBytes(inputstream, extraData);
	}

	/**
	 * weaponId, weaponCritical, armorId and armorHeavyHit are written as single bytes, so only
	 * values in -128..127 survive a save; e.g. 200 reads back as -56.
	 */
	public void writeState(DataOutputStream dataoutputstream) throws IOException {

		dataoutputstream.writeByte(fireRootRemoved);

		dataoutputstream.writeByte(weaponId);

		dataoutputstream.writeByte(weaponCritical);

		dataoutputstream.writeInt(weaponLuck);

		dataoutputstream.writeInt(weaponAttack);

		dataoutputstream.writeByte(armorId);

		dataoutputstream.writeByte(armorHeavyHit);

		dataoutputstream.writeInt(armorLuck);

		dataoutputstream.writeInt(armorDefense);

		dataoutputstream.writeInt(armorLife);

		dataoutputstream.writeInt(armorMagic);

		dataoutputstream.writeByte(heroLevel);

		dataoutputstream.writeInt(heroExperience);

		dataoutputstream.writeInt(goldAmount);

		dataoutputstream.writeInt(goalValue);

		dataoutputstream.writeByte(mapIndex);

		IoUtil.writeInts(dataoutputstream, teamCounts);
		IoUtil.writeIntArrays(dataoutputstream, GameData.inventory);

		dataoutputstream.writeByte(weaponCursor);
		dataoutputstream.writeByte(armorSlot);

		IoUtil.writeBytes(dataoutputstream, equippedItems);
		IoUtil.writeByteArrays(dataoutputstream, entityRewards);

		IoUtil.writeBytes(dataoutputstream, flagBytes);
		IoUtil.writeBytes(dataoutputstream, extraData);
		if (heroLevel > 1)
			saveExists = 1;
	}

	public void setText(String str, int x, int y, int w, int h, int cw, int ch, int cr) {

		// A new five-entry array holds x, y, w, h and cr.
		paramsBuf = new int[5];

		paramsBuf[0] = x;

		paramsBuf[1] = y;

		paramsBuf[2] = w;

		paramsBuf[3] = h;

		paramsBuf[4] = cr;

		// Characters per page are whole columns times whole rows, e.g. w 120 over cellWidth 12 and
		// h 48 over cellHeight 16 give 10*3 = 30.
		descLines = splitText(str, w / this.cellWidth * (h / this.cellHeight));
	}

	/**
	 * Cuts s into pieces of len characters, with the last piece holding the rest, e.g. 65
	 * characters at 30 give 30, 30 and 5. An empty string gives an empty array, and len must be
	 * positive.
	 */
	public static String[] splitText(String s, int len) {
		int n = 0;
		if (s.length() % len == 0)
			n = s.length() / len;
		else
			n = s.length() / len + 1;
		String[] ret = new String[n];
		for (int i = 0; i < ret.length; i++) {
			if (i < n - 1)
				ret[i] = s.substring(i * len, (i + 1) * len);
			else {
				ret[i] = s.substring(i * len, s.length());
			}
		}
		return ret;
	}

	public void setMode(byte mode, int start, int step, int end, int loop) {
		animMode = mode;
		animStart = start;
		animStep = step;
		animEnd = end;
		animLoopCount = loop;
		// Mode 0 counts hpIndex up from 1; any other mode counts it down from 15.
		if (animMode == 0) {
			hpIndex = 1;
		} else {
			hpIndex = 15;
		}
	}

	public void stepAnim() {
		if (animMode == 0) {
			hpIndex++;
			// Counting up stops at animMax.
			if (hpIndex > animMax) {
				hpIndex = animMax;
			}
		} else {
			hpIndex--;
			if (atStart() == 0) {
				hpIndex = 0;
			}
		}
	}

	/**
	 * Returns 0 when hpIndex is 0 and -1 otherwise; atEnd does the same for animMax.
	 */
	public byte atStart() {
		if (hpIndex == 0)
			return 0;
		return -1;
	}

	public byte atEnd() {
		if (hpIndex == animMax)
			return 0;
		return -1;
	}

	public final int randomRange(int _min, int _max) {
		// The remainder lies in -(span-1)..span-1 and negatives are flipped, so results cover
		// _min.._max inclusive; e.g. randomRange(0,5) with a remainder of -4 returns 4. random
		// must be assigned before the first call.
		int r = random.nextInt() % (_max - _min + 1);
		return (r >= 0 ? (r + _min) : (-r + _min));
	}

	public int[] getCoords(int index) {
		int coords[] = new int[2];

		// taskNodes maps the index to a taskData row, and columns 1 and 2 of that row are returned
		// in a new array.
		int nodIndex = GameData.taskNodes[index];

		coords[0] = GameData.taskData[nodIndex * GameData.taskStride + 1];

		coords[1] = GameData.taskData[nodIndex * GameData.taskStride + 2];

		return (coords);
	}

    /*
     * Runs the arena and menu screens of a J2ME game: picking a challenger and its sub menu, a
     * scrolling map list with a typed-out description, a save menu, a small animated battle menu that
     * follows the player's posture, and a pool of floating number effects. Key handlers such as
     * handleKey, handleTab, moveScroll, handlePartyMenuKey and handleSaveMenu only change shared cursor
     * fields (focusArea, challengeStage, mapIndex, pauseMenuIndex and others) and then move the scene on
     * through changeState or setState. Per-tick methods (tickSlots, advanceCursor, tickEffects,
     * updateBattleMenu) read those same fields to move sprites and text. When a dialog is open
     * (openDialogId >= 0), the handlers send every key to dispatchDialogKey instead of acting on it.
     */

    /**
     * Resets every arena cursor to 0 before building the sprites. The reset must come first
     * because the sprite ids below use unlockIds[challengeStage]. The cursor starts hidden from
     * updates (cursorTarget -1), and the screen then moves to state 35.
     */
    private void initSlots() {
        this.challengeStage = 0;
        this.inSubMenu = 0;
        this.focusArea = 0;
        this.challengeDifficulty = 0;
        this.charClass = 0;
        this.slots = new Effect[3];
        int[] slotPos = null;
        // slotPos holds three x values followed by three y values. Sprite idx is placed at
        // (slotPos[idx], slotPos[3 + idx]). For example, on a 320-wide screen with centerX 160 the
        // sprites go to (155,120), (90,110) and (110,145).
        if (this.screenWidth >= 320) {
            slotPos = new int[]{centerX - 5, 90, 110, 120, 110, 145};
        } else {
            slotPos = new int[]{centerX - 5, 50, 75, 120, 110, 145};
        }
        for (int idx = 0; idx < this.slots.length; idx++) {
            this.slots[idx] = new Effect();
            // Gives the three sprites the ids base, base+8 and base+16, where base is the first
            // unlock id. layoutSlots uses the same spacing.
            this.slots[idx].initEffect(this.unlockIds[this.challengeStage] + idx * 8, 0, slotPos[idx], slotPos[3 + idx], 0);
        }
        this.cursorTarget = -1;
        this.arenaBossIndex = -1;
        this.cursor = new Effect();
        if (this.screenWidth >= 320) {
            this.cursor.initEffect(54, 0, 130, 130, 0);
        } else {
            // On narrow screens the cursor is centred: with centerX 120 it sits at x 88.
            this.cursor.initEffect(54, 0, this.centerX - 32, 141, 0);
        }
        refreshEquipment();
        changeState(35, 2);
    }
    public void unlockBySpecial(int index, int level) {
        // In debug builds nothing is unlocked or announced by this path.
        if (Control.GameCanvas.debug) {
            return;
        }
        // Index 35 at level 11 opens the last entry of flagBytes, whatever unlockIds holds there.
        // The message is queued only on the first change from -1, so repeat calls stay silent.
        if (index == 35 && level == 11) {
            int last = this.flagBytes.length - 1;
            if (this.flagBytes[last] != -1) {
                return;
            }
            this.flagBytes[last] = 0;
            // The challenger's name comes from challengeTexts with an offset of 3, so entry i always
            // reads challengeTexts[3 + i].
            GameData.messages[12] = "\u7ade\u6280\u573a [ " + challengeTexts[3 + last] + " ] \u5f00\u542f";
            queueCommand(12);
        } else {
            // Every entry whose id matches and is still locked is opened. If ids repeat, several
            // entries can open in one call and each queues its own message.
            for (int idx = 0; idx < this.unlockIds.length; idx++) {
                if (this.unlockIds[idx] == index && this.flagBytes[idx] == -1) {
                    this.flagBytes[idx] = 0;
                    GameData.messages[12] = "\u7ade\u6280\u573a [ " + challengeTexts[3 + idx] + " ] \u5f00\u542f";
                    queueCommand(12);
                }
            }
        }
    }

    public void showEntries() {
        for (int idx = 0; idx < enterList.length; idx++) {
            loadTileData(this.enterList[idx]);
        }
    }

    /**
     * Resets Data with 80 and then loads tile set 63. exitArena uses this before showing its
     * confirm screen.
     */
    public void openMenuScreen() {
        GameData.prepare(80);
        loadTileData(63);
    }

    /**
     * Clears slots and cursor before leaving for state 4, so tickSlots must not run again until
     * initSlots rebuilds them.
     */
    private void exitArena() {
        openMenuScreen();
        showConfirmScreen();
        this.slots = null;
        this.cursor = null;
        changeState(4, 2);
    }

    /**
     * Key codes 0 to 6 are handled. At the top level, keys 0 and 1 move between the three rows and
     * wrap, keys 2 and 3 change the focused row's value, 4 and 5 confirm, and 6 opens tips. In the
     * sub menu, keys 0 and 1 step focusArea by two and clamp, keys 2 and 3 step it by one and
     * wrap.
     */
    private void handleKey(int key) {
        // While a dialog is open it takes every key, so no menu cursor moves underneath it.
        if (this.openDialogId >= 0) {
            dispatchDialogKey(key);
            return;
        }

        if (this.inSubMenu == 0) {
            switch (key) {
                case 0:
                    this.focusArea--;
                    if (this.focusArea < 0) {
                        this.focusArea = 2;
                    }
                    break;
                case 1:
                    this.focusArea++;
                    if (this.focusArea > 2) {
                        this.focusArea = 0;
                    }
                    break;
                case 2:
                    // Row 0 steps through challengers within 0 to unlockIds.length-1 without
                    // wrapping. It then points the cursor and sprites at the new unlock id.
                    if (this.focusArea == 0) {
                        if (this.challengeStage > 0) {
                            this.challengeStage--;
                            if (this.challengeStage < 0) {
                                this.challengeStage = 0;
                            }
                            selectSlot(this.unlockIds[this.challengeStage]);
                            layoutSlots(this.unlockIds[this.challengeStage]);
                        }
                        break;
                    }
                    if (this.focusArea == 1) {
                        // Row 1 cycles challengeDifficulty through 0 to 2 for challengers below 13 and
                        // through 0 to 4 otherwise. For example, with challengeStage 14 and
                        // challengeDifficulty 0, key 2 gives 4.
                        if (this.challengeStage < 13) {
                            this.challengeDifficulty--;
                            if (this.challengeDifficulty < 0) {
                                this.challengeDifficulty = 2;
                            }
                            break;
                        } else {
                            this.challengeDifficulty--;
                            if (this.challengeDifficulty < 0) {
                                this.challengeDifficulty = 4;
                            }
                            break;
                        }
                    }
                    if (this.focusArea == 2) {
                        // Row 2 cycles charClass through 0 to 5.
                        this.charClass--;
                        if (this.charClass < 0) {
                            this.charClass = 5;
                        }
                    }
                    break;
                case 3:
                    if (this.focusArea == 0) {
                        if (this.challengeStage < unlockIds.length - 1) {
                            this.challengeStage++;
                            if (this.challengeStage > unlockIds.length) {
                                this.challengeStage = (byte) (unlockIds.length - 1);
                            }
                            selectSlot(unlockIds[challengeStage]);
                            layoutSlots(this.unlockIds[this.challengeStage]);
                        }
                        break;
                    }
                    if (this.focusArea == 1) {
                        if (this.challengeStage < 13) {
                            this.challengeDifficulty++;
                            if (this.challengeDifficulty > 2) {
                                this.challengeDifficulty = 0;
                            }
                            break;
                        } else {
                            this.challengeDifficulty++;
                            if (this.challengeDifficulty > 4) {
                                this.challengeDifficulty = 0;
                            }
                            break;
                        }
                    }
                    if (this.focusArea == 2) {
                        this.charClass++;
                        if (this.charClass > 5) {
                            this.charClass = 0;
                        }
                    }
                    break;
                case 4:
                case 5:
                    // The sub menu opens only for an unlocked challenger (flagBytes 0), with focus
                    // starting on item 4. A locked one queues message 11 instead.
                    if (this.flagBytes[this.challengeStage] == 0) {
                        this.inSubMenu = 1;
                        this.focusArea = 4;
                        break;
                    } else {
                        GameData.messages[11] = "\u6311\u6218\u4eba\u7269\u672a\u5f00\u542f";
                        queueCommand(11);
                        break;
                    }
                case 6:
                    loadTips(18);
                    break;
            }
        } else {
            switch (key) {
                case 0:
                    // Item 1 ignores key 0. Other items drop by 2 and clamp at 0, so 4 goes to 2
                    // and then to 0, and 3 goes to 1.
                    if (this.focusArea == 1) {
                        this.focusArea = 1;
                        break;
                    } else {
                        this.focusArea -= 2;
                        if (this.focusArea <= 0) {
                            this.focusArea = 0;
                        }
                    }
                    break;
                case 1:
                    // Adds 2 and caps at 4, so 3 becomes 4 and 4 stays 4.
                    this.focusArea += 2;
                    if (this.focusArea > 4) {
                        this.focusArea = 4;
                    }
                    break;
                case 2:
                    this.focusArea--;
                    if (this.focusArea < 0) {
                        this.focusArea = 4;
                    }
                    break;
                case 3:
                    this.focusArea++;
                    if (this.focusArea > 4) {
                        this.focusArea = 0;
                    }
                    break;
                case 4:
                case 5:
                    // Item 4 needs an equipped weapon and opens dialog 13. Item 0 starts the
                    // battle setup. Items 1 to 3 become selectItem(0) to selectItem(2).
                    if (this.focusArea == 4) {
                        if (this.weaponCursor < 0) {
                            GameData.messages[11] = "\u8bf7\u4f69\u6234\u6b66\u5668\u8fdb\u5165\u6218\u573a";
                            queueCommand(11);
                            return;
                        }
                        openDialog(13);
                        break;
                    } else if (this.focusArea == 0) {
                        prepareBattle();
                        break;
                    } else {
                        selectItem(this.focusArea - 1);
                        break;
                    }
                case 6:
                    // Back from the sub menu returns focus to row 0 of the challenger list.
                    this.focusArea = 0;
                    this.inSubMenu = 0;
                    break;
            }
        }
    }

    /**
     * A negative map entry returns early and leaves the cursor on its old animation. Because
     * cursorTarget stays negative, tickSlots also stops updating the cursor.
     */
    public void selectSlot(byte param) {
        this.cursorTarget = this.slotIndexMap[param];
        if (this.cursorTarget < 0) {
            return;
        }
        this.cursor.animId = this.cursorTarget;
        this.cursor.startAnim(this.cursor.animId);
    }

    /**
     * Ids below 25 show all three sprites as param, param+8 and param+16, with sprite 0 put back
     * at (centerX-5, 120). Ids 25 and above show only sprite 0 and set arenaBossIndex to param-30.
     * Ids up to 35 use their own sprite, and 36 or more reuse sprite 35 with animation 17. For
     * example, 33 gives arenaBossIndex 3, and 40 gives arenaBossIndex 10 drawn as sprite 35.
     */
    public void layoutSlots(byte param) {
        if (param < 25) {
            this.slots[0].y = 120;
            this.slots[0].x = centerX - 5;
            for (int idx = 0; idx < this.slots.length; idx++) {
                this.slots[idx].type = (byte) (param + idx * 8);
                this.slots[idx].animId = 0;
                this.slots[idx].onScreen = true;
                this.slots[idx].startAnim(this.slots[idx].animId);
            }
            this.arenaBossIndex = -1;
        } else {
            this.arenaBossIndex = (byte) (param - 30);
            this.slots[1].onScreen = false;
            this.slots[2].onScreen = false;
            if (param < 36) {
                this.slots[0].type = param;
                this.slots[0].animId = 0;
            } else {
                this.slots[0].type = 35;
                this.slots[0].animId = 17;
            }
            if (this.screenWidth >= 320) {
                this.slots[0].y = 130;
                this.slots[0].x = 130;
            } else {
                this.slots[0].x = 90;
                this.slots[0].y = 140;
            }
            this.slots[0].startAnim(this.slots[0].animId);
        }
        
        // challengeDifficulty values 3 and 4 only exist for challengers from 13 upward, matching the range
        // handleKey cycles, so lower challengers are sent back to 0.
        if (this.challengeStage >= 13 || this.challengeDifficulty <= 2) {
        } else {
            this.challengeDifficulty = 0;
        }
        // Counting down by 2, the flash runs 9, 7, 5, 3, 1, 0 and so lasts five ticks.
        this.stripeWidth = 9;
    }

    /**
     * menuView must be set when this runs. Once its phase-1 animation has exploded, it switches
     * to phase 2 with duration -1, becomes visible again and sets battleStage to 2.
     */
    private void tickSlots() {
        if (this.menuView.animId == 1 && this.menuView.exploded) {
            this.battleStage = 2;
            this.menuView.animId = 2;
            this.menuView.duration = -1;
            this.menuView.exploded = false;
            this.menuView.onScreen = true;
        }

        updateCurrentScreen();
        for (int idx = 0; idx < 3; idx++) {
            this.slots[idx].update();
        }
        if (this.stripeWidth > 0) {
            this.stripeWidth -= 2;
            if (this.stripeWidth < 0) {
                this.stripeWidth = 0;
            }
        }
        // The cursor is updated only after selectSlot has found a valid animation.
        if (this.cursorTarget < 0) {
            return;
        }
        this.cursor.update();
    }

    private void prepareBattle() {
        if (isPicSetUnloaded(1)) {
            loadResource(1);
        }
        if (isPicSetUnloaded(34)) {
            loadResource(34);
        }
        // The tile sets 0 and 39 are loaded only when image 0 is not cached yet.
        if (controller.picCache[0] == null) {
            loadTileData(0);
            loadTileData(39);
        }
        // refreshTeam reads heroActor's current position and direction. The fixed start position
        // (57,90), facing 0, is set afterwards, and then the scene enters state 10.
        refreshTeam(0);
        heroActor.x = 57;
        heroActor.y = 90;
        heroActor.direction = 0;
        this.optionIndex = 0;
        setState(10);
    }

    /**
     * escapeScene is the state to return to. It starts at -1, so it must be set before this runs.
     */
    private void returnToMenu() {
        changeState(escapeScene, 2);
    }

    /**
     * Actions 0/2 and 1/3 cycle optionIndex through 0 to 3 only while nothing is selected. Either
     * move restarts idleTicks and marqueeOffset.
     */
    private void handleTab(int action) {
        switch (action) {
            case 0:
            case 2:
                if (this.selectedOption < 0) {
                    this.optionIndex--;
                    if (this.optionIndex < 0) {
                        this.optionIndex = 3;
                    }
                }

                this.idleTicks = 0;
                this.marqueeOffset = 0;
                break;
            case 1:
            case 3:
                if (this.selectedOption < 0) {
                    this.optionIndex++;
                    if (this.optionIndex > 3) {
                        this.optionIndex = 0;
                    }
                }

                this.idleTicks = 0;
                this.marqueeOffset = 0;
                break;
            case 4:
                // Confirm locks in the option only if it has something to use. Option 0 needs
                // weaponId > 0, option 1 needs armorId > 0, and options 2 and 3 need a
                // non-negative column 0 in entityRewards row 0 or 1.
                if (this.selectedOption >= 0) {
                    break;
                }
                switch (this.optionIndex) {
                    case 0:
                        if (this.weaponId <= 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 1:
                        if (this.armorId <= 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 2:
                        if (entityRewards[0][0] < 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                    case 3:
                        if (entityRewards[1][0] < 0) {
                            break;
                        }
                        this.selectedOption = optionIndex;
                        break;
                }
                break;
            case 6:
                // Back first clears a selection. Only a second back, with nothing selected, leaves
                // through returnToMenu.
                if (this.selectedOption >= 0) {
                    this.selectedOption = -1;
                }
                else{
                    returnToMenu();
                }
                break;
        }
    }

    private void refreshCursor() {
        // Runs heroActor's current act and then redraws.
        heroActor.updateTick(this.heroActor.act);
        updateCurrentScreen();
    }

    /**
     * Prepares the map list and enters state 11. Normally the selection and pageCount both start
     * at the index of the first -1 in teamCounts. When active, teamCounts is zeroed first, so no
     * -1 is found and pageCount becomes maxItems.
     */
    private void loadPageState() {
        clearCommands();
        if (this.active) {
            IoUtil.fillArray(this.teamCounts, 0);
        }

        this.pageCursor = 0;
        int firstIdx = indexOfInt(this.teamCounts, -1);
        // For example, with teamCounts {5, 3, -1, -1} and maxItems 4, mapIndex and pageCount are
        // both 2. After the scroll loops below the selection ends on 1, because moveScroll stops
        // one short of pageCount.
        this.mapIndex = pageCount = (byte) (firstIdx < 0 ? 0 : firstIdx);
        if (this.mapIndex > this.maxItems - 1) {
            this.mapIndex = (byte) (this.maxItems - 1);
        }
        if (this.active) {
            this.pageCount = this.maxItems;
        }

        // Only a 240-wide screen fits rows to cellHeight. With cellHeight 20 that gives 110/20 = 5
        // rows.
        if (screenWidth != 240) {
            chapterListRows = 6;
        } else {
            chapterListRows = (byte) (110 / cellHeight);
        }
        // Raises the row count to at least maxItems-1. With maxItems 8, for example, five rows
        // become seven.
        if (chapterListRows < this.maxItems - 1) {
            chapterListRows = (byte) (this.maxItems - 1);
        }
        int tarPos = this.mapIndex;
        // 先滚到最上面，再向下滚到选中的地图
        for (int idx = 0; idx < GameData.chapterNames.length; idx++) {
            // GameData.chapterNames.length upward steps take mapIndex down to 0 and reset pageTop and
            // pageCursor. The downward steps then move the window along with the selection.
            moveScroll(0);
        }
        for (int idx = 0; idx < tarPos; idx++) {
            moveScroll(1);
        }
        resetRoundStats();
        changeState(11, 2);
    }

    private void reloadDesc() {
        loadTips(2);
    }

    /**
     * Direction 0 moves up and 1 moves down, 4 and 5 open the selected map's description, and 6
     * shows tips.
     */
    private void moveScroll(int dir) {
        switch (dir) {
            case 0:
                this.mapIndex--;
                if (this.mapIndex < 0) {
                    this.mapIndex = 0;
                    this.pageTop = 0;
                    this.pageCursor = 0;
                } else {
                    // Moving above the first visible row pulls pageTop up to the selection.
                    if (this.pageTop > this.mapIndex) {
                        this.pageTop = this.mapIndex;
                        if (this.pageCursor > 0) {
                            this.pageCursor--;
                        }
                    }
                }
                break;
            case 1:
                this.mapIndex++;
                // mapIndex stays below pageCount.
                if (this.mapIndex >= this.pageCount) {
                    this.mapIndex--;
                } else {
                    // Moving below the last visible row scrolls the window so the selection is its
                    // bottom row. With chapterListRows 6, going from 5 to 6 sets pageTop to 1, and with
                    // maxItems 8 pageCursor becomes 2.
                    if (this.pageTop < this.mapIndex - this.chapterListRows + 1) {
                        this.pageTop = (byte) (this.mapIndex - this.chapterListRows + 1);
                        this.pageCursor = (byte) (this.maxItems - this.mapIndex);
                    }
                }
                break;
            case 4:
            case 5:
                partyMenuCursor = 0;
                this.charIndex = 0;
                this.typedChars = 0;
                this.lineIndex = 0;
                loadWarDesc();
                break;
            case 6:
                reloadDesc();
                break;
        }
    }

    private void redraw() {
        updateCurrentScreen();
    }

    /**
     * Reads warDesc.tx and keeps only line mapIndex. The text box geometry depends on screen
     * width. It then arms the typewriter pause (linePauseTicks 0, linePauseLength 30), loads sprites from
     * levelTable and enters state 12.
     */
    private void loadWarDesc() {
        GameData.lines = loadLines("/data/other/warDesc.tx");
        this.pageText = GameData.lines[this.mapIndex];
        // Drops the reference to the whole file once the one line is copied out.
        GameData.lines = null;

        if (screenWidth == 320) {
            setText(pageText, textX, 65, textY, 128, 10, 9, 0);
        } else if (screenWidth == 360) {
            setText(pageText, textX, panelX + 20, textY, panelWidth - 30, 10, 9, 0);
        } else {
            setText(pageText, 116, 57, 105, 200, 10, 9, 0);
        }
        this.linePauseTicks = 0;
        this.linePauseLength = 30;
        refreshEquipment();
        loadSprites(levelTable);
        changeState(12, 2);
    }

    /**
     * Clears the text and the typewriter counters so the next description starts from its first
     * character, then goes back to the list in state 11.
     */
    private void clearDesc() {
        this.pageText = null;
        partyMenuCursor = 0;
        this.charIndex = 0;
        this.typedChars = 0;
        this.lineIndex = 0;
        changeState(11, 2);
    }

    /**
     * Reuses partyMenuCursor as the cursor into menuIndexes and wraps at both ends.
     */
    private void handlePartyMenuKey(int key) {
        if (this.openDialogId >= 0) {
            dispatchDialogKey(key);
            return;
        }

        switch (key) {
            case 0:
                partyMenuCursor--;
                if (partyMenuCursor < 0) {
                    partyMenuCursor = this.menuIndexes.length - 1;
                }
                break;
            case 1:
                partyMenuCursor++;
                if (partyMenuCursor >= this.menuIndexes.length) {
                    partyMenuCursor = 0;
                }
                break;
            case 4:
            case 5:
                // Value 0 needs a weapon and opens dialog 12. Value 1 starts battle setup, 5 opens
                // dialog 9, 6 closes the description, and 2 to 4 select items 0 to 2.
                if (this.menuIndexes[partyMenuCursor] == 0) {
                    if (this.weaponCursor < 0) {
                        GameData.messages[12] = "\u8bf7\u4f69\u6234\u6b66\u5668\u8fdb\u5165\u6218\u573a";
                        queueCommand(12);
                        return;
                    }
                    openDialog(12);
                } else if (this.menuIndexes[partyMenuCursor] == 1) {
                    prepareBattle();
                } else if (this.menuIndexes[partyMenuCursor] == 5) {
                    openDialog(9);
                } else if (this.menuIndexes[partyMenuCursor] == 6) {
                    clearDesc();
                } else {
                    selectItem(this.menuIndexes[partyMenuCursor] - 2);
                }
                break;
            case 6:
                // Back closes the description only on 320- or 360-wide screens. On other widths
                // key 6 does nothing here.
                if (!(screenWidth == 320 || screenWidth == 360)) {
                    break;
                }
                clearDesc();
                break;
        }
    }
    
    private void showDescLines() {
        // Passes the current line's length and the last line's index in mode 1. In that mode
        // lineIndex always goes back to 0 after the last line, so it stays a valid descLines
        // index.
        advanceCursor(descLines[lineIndex].length(), 20, (byte) (descLines.length - 1), 1);
        updateCurrentScreen();

    }

    /**
     * Acts only once typedChars has reached chars; typedChars itself is advanced elsewhere. linePauseTicks then
     * counts ticks until it passes linePauseLength, and the next line starts with typedChars 0.
     */
    public void advanceCursor(int chars, int speed, byte lines, int mode) {
        // Mode 0 stops after the last line. It sets charIndex 1 and leaves typedChars at chars, so
        // the final line stays fully shown.
        if (mode == 0) {
            if (this.typedChars == chars) {
                this.linePauseTicks++;
                if (this.linePauseTicks > linePauseLength) {
                    if (this.lineIndex < lines) {
                        this.lineIndex++;
                        this.typedChars = 0;
                        linePauseLength = 10;
                        this.linePauseTicks = 0;
                    } else {
                        linePauseLength = 10;
                        this.charIndex = 1;
                        this.typedChars = chars;
                        this.linePauseTicks = 0;
                    }
                }
            }
        } else {
            if (this.typedChars == chars) {
                this.linePauseTicks++;
                if (this.linePauseTicks > linePauseLength) {
                    if (this.lineIndex == lines - 1) {
                        this.lineIndex++;
                        this.typedChars = 0;
                        linePauseLength = 60;
                        this.linePauseTicks = 0;
                    } else {
                        if (this.lineIndex < lines) {
                            this.lineIndex++;
                            this.typedChars = 0;
                            linePauseLength = 30;
                            this.linePauseTicks = 0;
                        } else {
                            linePauseLength = 30;
                            this.charIndex = 1;
                            this.typedChars = 0;
                            this.lineIndex = 0;
                            this.linePauseTicks = 0;
                        }
                    }
                }
            }
        }
    }

    private void openWarMenu() {
        loadResource(31);
        changeState(15, 2);
    }

    /**
     * pauseMenuIndex wraps between 0 and saveMenuLastIndex, and confirm acts on menuActions[pauseMenuIndex]. Back
     * goes to the state in seqIcons[0].
     */
    private void handleSaveMenu(int key) {
        if (this.openDialogId >= 0) {
            dispatchDialogKey(key);
            return;
        }
        if (key == 0) {
            this.pauseMenuIndex--;
            if (this.pauseMenuIndex < 0) {
                this.pauseMenuIndex = this.saveMenuLastIndex;
            }
        } else if (key == 1) {
            this.pauseMenuIndex++;
            if (this.pauseMenuIndex > this.saveMenuLastIndex) {
                this.pauseMenuIndex = 0;
            }
        } else if (key == 5 || key == 4) {
            if (this.menuActions[this.pauseMenuIndex] == 4) {
                openDialog(14);
            } else if (this.menuActions[this.pauseMenuIndex] == -1) {
                saveExists = 1;
                // On map 0 of kind 0, the record is written with reward row 0 taken from
                // GameData.manData[13]. Afterwards the row is put back to the one for 57, which
                // refreshTeam also uses for this map. GameData.inventory[2][0] is cleared on both sides of
                // the write.
                if (this.fireRootRemoved == 0 && this.mapIndex == 0) {
                    entityRewards[0] = copyRow(GameData.manData[13] - magicItemBase);
                    GameData.inventory[2][0] = 0;
                }
                writeRecord();
                if (this.fireRootRemoved == 0 && this.mapIndex == 0) {
                    entityRewards[0] = copyRow(57 - magicItemBase);
                    GameData.inventory[2][0] = 0;
                }
                GameData.messages[12] = "\u4fdd\u5b58\u6210\u529f";
                queueCommand(12);
            } else if (this.menuActions[this.pauseMenuIndex] == 17) {
                // Difficulty 0 leads to state 17 and any other value to 34, the same choice
                // openModeMenu makes.
                if (this.challengeMode == 0) {
                    changeState(17, 2);
                } else {
                    changeState(34, 2);
                }
            } else {
                changeState(this.menuActions[this.pauseMenuIndex], 2);
            }
        } else if (key == 6) {
            changeState(this.seqIcons[0], 2);
        }
    }

    /**
     * Sets transitionFlashTimer to 40 for tickResult. It counts down to -1 over 41 ticks, and the next tick
     * opens the mode menu.
     */
    private void openLevelSelect() {
        changeState(16, 2);
        this.transitionFlashTimer = 40;
    }

    private void openModeMenu() {
        if (this.challengeMode == 0) {
            changeState(17, 2);
        } else {
            changeState(34, 2);
        }
    }

    public void tickFrame() {
        this.comboHits++;
    }

    /**
     * comboTimer counts down to 0. While hitEffectTimer is above 0 it is counted down first and the
     * end is held back. Once both are 0, comboTimer becomes -1 and comboHits restarts, so this end
     * step happens only once. For example, comboTimer 2 with hitEffectTimer 1 ends on the second
     * tick.
     */
    public void tickCountdown() {
        if (this.comboTimer > 0) {
            this.comboTimer--;
        }
        if (this.hitEffectTimer > 0) {
            this.hitEffectTimer--;
        } else if (this.comboTimer == 0) {
            this.comboTimer = -1;
            this.comboHits = 0;
        }
    }

    public void tickEffects() {
        // Only live effects count down, and a timer of 0 becomes -1, which frees the entry. With
        // effectStartTimer 10 the timer goes 9, 8, 7, so y starts rising by 2 per tick from the third
        // tick.
        for (int idx = 0; idx < 60; idx += 5) {
            if (this.effects[idx] >= 0) {
                this.effects[idx]--;
                if (this.effects[idx] < this.effectStartTimer - 2) {
                    this.effects[idx + 3] -= 2;
                }
            }
        }
    }

    public void decayEffects() {
        // Decrements every timer, including free ones, which just stay negative.
        for (int idx = 0; idx < 60; idx += 5) {
            this.effects[idx]--;
        }
    }

    // 每个效果占5个整数：计时、数值、x、y、图片
    public void addEffect(int value, int x, int y, int picIdx) {
        // Adds random jitter scaled to the value. For 25, sign is 2 and randomInSpan(0, 2) is
        // added. Values below 10, including negative ones, get no jitter.
        int sign = value / 10;
        if (sign > 0) {
            value += randomInSpan(0, sign);
        }
        int idx = 0;
        for (idx = 0; idx < 60; idx += 5) {
            if (this.effects[idx] < 0) {
                break;
            }
        }
        // When all twelve entries are live, entry 0 is overwritten.
        if (idx >= 60) {
            idx = 0;
        }
        this.effects[idx] = this.effectStartTimer;
        this.effects[idx + 1] = value;
        // The stored x is moved 10 left of the given point.
        this.effects[idx + 2] = x - 10 + this.scrollX;
        this.effects[idx + 3] = y + this.cameraY;
        this.effects[idx + 4] = picIdx;
    }

    private void skipTurn(int flag) {
    }

    private void tickFlag() {
        // Counts down to -1 and then stops.
        if (this.waitTicks >= 0) {
            this.waitTicks--;
        }
    }

    private void tickResult() {
        if (this.transitionFlashTimer >= 0) {
            this.transitionFlashTimer--;
        } else {
            openModeMenu();
        }
    }

    /**
     * Rebuilds the stage and team, clears menuView and creates a new battle menu. heroActor is
     * placed from row mapIndex of heroStartTable, read as x, y and direction.
     */
    private void loadHeroStats() {
        resetLists();
        resetStage();
        refreshTeam(0);
        this.menuView = null;
        this.heroStartX = heroStartTable[mapIndex][0];
        this.heroStartY = heroStartTable[mapIndex][1];
        this.heroActor.x = this.heroStartX;
        this.heroActor.y = this.heroStartY;
        this.heroActor.direction = (byte) heroStartTable[mapIndex][2];
        createBattleMenu();
    }

    private void startArena() {
        setState(17);
    }

    public void scrollTo(int speed) {
        // Changes nothing unless heroActor's posture is 2 and the target differs from scrollX. A
        // larger target lowers midLayerScrollX by 2 and a smaller one raises it by 2, while scrollX
        // itself is left as it is.
        if (speed == this.scrollX || this.heroActor.state != 2) {
            return;
        }
        if (speed > this.scrollX) {
            this.midLayerScrollX -= 2;
        } else {
            this.midLayerScrollX += 2;
        }
    }

    private void createBattleMenu() {
        this.battleMenu = new Missile();
        this.battleMenu.initMissileFull(62, 0, 160, 160, 1, 0, 0, 0, 0, 0);
    }

    /**
     * Mode sets phase and animation to the same number: challengeMode 0 maps modes 0 to 3 to phases
     * 1, 3, 2, 4, and challengeMode 1 to 6, 8, 7, 9. Modes 0 and 1 set duration and
     * remainingLife to -1 (loop). Modes 2 and 3 set them to 1, so the animation ends and
     * updateBattleMenu sees exploded.
     */
    public void setMenuMode(int mode) {
        if (this.challengeMode == 0) {
            switch (mode) {
                case 0:
                    this.battleMenu.animId = 1;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(1);
                    break;
                case 1:
                    this.battleMenu.animId = 3;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(3);
                    break;
                case 2:
                    this.battleMenu.animId = 2;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(2);
                    break;
                case 3:
                    this.battleMenu.animId = 4;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(4);
                    break;
            }
        } else {
            switch (mode) {
                case 0:
                    this.battleMenu.animId = 6;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(6);
                    break;
                case 1:
                    this.battleMenu.animId = 8;
                    this.battleMenu.duration = -1;
                    this.battleMenu.remainingLife = -1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(8);
                    break;
                case 2:
                    this.battleMenu.animId = 7;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(7);
                    break;
                case 3:
                    this.battleMenu.animId = 9;
                    this.battleMenu.duration = 1;
                    this.battleMenu.remainingLife = 1;
                    this.battleMenu.exploded = false;
                    this.battleMenu.onScreen = true;
                    this.battleMenu.startAnim(9);
                    break;
            }
        }
    }

    /**
     * Postures 0, 1, 3 and 17 drive the menu through the one-shot mode 3 into loop mode 0. Other
     * postures drive it through one-shot mode 2 into loop mode 1. For example, at challengeMode 0
     * with phase 1 and posture 2, it goes to phase 2, and when that explodes, to phase 3.
     */
    private void updateBattleMenu() {
        if (this.challengeMode == 0) {
            if (this.battleMenu.animId != 0) {
                if (this.heroActor.state == 0 || this.heroActor.state == 1 || this.heroActor.state == 3 || this.heroActor.state == 17) {
                    if (this.battleMenu.animId != 1 && this.battleMenu.animId != 4) {
                        setMenuMode(3);
                    }
                } else if (this.battleMenu.animId != 2 && this.battleMenu.animId != 3) {
                    setMenuMode(2);
                }
            }
            // Phase 0 (or 5) only waits for its animation to finish before entering loop mode 0.
            if (this.battleMenu.animId == 0 && this.battleMenu.exploded) {
                setMenuMode(0);
            } else if (this.battleMenu.animId == 2 && this.battleMenu.exploded) {
                setMenuMode(1);
            } else if (this.battleMenu.animId == 4 && this.battleMenu.exploded) {
                setMenuMode(0);
            }
        } else {
            if (this.battleMenu.animId != 5) {
                if (this.heroActor.state == 0 || this.heroActor.state == 1 || this.heroActor.state == 3 || this.heroActor.state == 17) {
                    if (this.battleMenu.animId != 6 && this.battleMenu.animId != 9) {
                        setMenuMode(3);
                    }
                } else if (this.battleMenu.animId != 7 && this.battleMenu.animId != 8) {
                    setMenuMode(2);
                }
            }
            if (this.battleMenu.animId == 5 && this.battleMenu.exploded) {
                setMenuMode(0);
            } else if (this.battleMenu.animId == 7 && this.battleMenu.exploded) {
                setMenuMode(1);
            } else if (this.battleMenu.animId == 9 && this.battleMenu.exploded) {
                setMenuMode(0);
            }
        }
        // Runs after any phase change, so a new animation advances in the same tick.
        this.battleMenu.update();
    }

    private void moveCell(int forward, int height, int layer, int part) {
        // Passes part, height and layer to init in a different order from this method's
        // parameters. refreshStats must run before the two stats are copied into heroActor.
        this.heroActor.init(forward, part, 0, height, layer, 0, -1, -1);
        refreshStats();
        this.heroActor.setMaxHp(this.heroMaxLife);
        this.heroActor.setMaxEnergy(this.heroMaxMagic);

    }

    private void refreshTeam(int mode) {
        moveCell(0, this.heroActor.x, this.heroActor.y, this.heroActor.direction);
        if (this.weaponCursor >= 0) {
            // The weapon comes from column 2 of item row weaponId, minus 9. For example, a stored
            // 11 gives weaponIndex 2 and key action 9.
            this.weaponIndex = GameData.itemTable[this.weaponId * GameData.itemStride + 2] - 9;
            this.heroActor.setWeapon(this.weaponIndex);
        }

        // States 12 and 35 stop here. Every other state also sets up the weapon controls and the
        // minions.
        if (this.sceneState != 12 && this.sceneState != 35) {
            if (this.weaponCursor >= 0){
                unloadPicSet(7);
                unloadPicSet(8);
                unloadPicSet(9);
                unloadPicSet(10);
                this.weaponIndex = GameData.itemTable[this.weaponId * GameData.itemStride + 2] - 9;
                this.loadResource(7 + this.weaponIndex);
                this.heroActor.setWeapon(this.weaponIndex);
            }
            // The minion ids are read before the map-0 override. Only firstMinionId is read again after
            // row 0 is replaced.
            byte firstMinionId = this.entityRewards[0][2];
            byte secondMinionId = this.entityRewards[1][2];

            // On map 0 of kind 0, unless escapeScene is 35, reward row 0 is always the one copied
            // for 57, and the stats are recomputed.
            if (this.mapIndex == 0 && this.fireRootRemoved == 0 && this.escapeScene != 35) {
                int[] stats = GameData.inventory[2];
                this.entityRewards[0][0] = 57;
                stats[0] = 57;
                this.entityRewards[0] = copyRow(57 - this.magicItemBase);
                firstMinionId = this.entityRewards[0][2];
                this.computeStats();
            }
            // A minion id of 0 or more loads tile set 44 + id and key action 11 + id. The same
            // minion can therefore be loaded twice when both rows share it.
            if (firstMinionId >= 0) {
                this.loadTileData(44 + firstMinionId);
                this.loadResource(11 + firstMinionId);
            }
            if (secondMinionId >= 0) {
                this.loadTileData(44 + secondMinionId);
                this.loadResource(11 + secondMinionId);
            }
        }
    }

    /**
     * Resets the banner and marks the battle started, then enters state 17 or 34 depending on
     * challengeMode, the same choice openModeMenu makes.
     */
    private void resetMenuState() {
        this.bannerPhase = 0;
        this.bannerPhase = 4;
        this.bannerAlpha = 0;
        this.bannerOffsetY = 0;
        this.battleStarted = 1;
        if (this.challengeMode == 0) {
            setState(17);
        } else {
            setState(34);
        }
    }

	// plays a track once, the way the logo's sound-on jingle is started
	private void playTrack(int trackId) {
		playMusic(trackId, 1);
		startMusic();
	}

	/**
	 * Sets up chapter n before its first room (n 6 is the arena): taskMain[n] lists its main tasks
	 * in order, copied to stageOrder, and taskSide[n] the side tasks its NPCs give. hero is the
	 * first main task, already taken (status 1) so that updateTasks opens it; spawnTimer counts the
	 * main tasks done and spawnLimit is their number.
	 */
	private void initStage(int n) {
		for (int i = 0; i < GameData.taskMain[n].length; i++) {
			GameData.stageOrder[i] = GameData.taskMain[n][i];
		}
		spawnTimer = 0;
		spawnLimit = (byte) GameData.taskMain[n].length;
		// The quest log's lists of the chapter's accepted and completed tasks (-1 empty; 20, as
		// sortSlots holds).
		bagSlots = filledArray(-1, 20);
		equipSlots = filledArray(-1, 20);
		hero = newTask(GameData.stageOrder[0]);
		hero.activateIfNew();
		enemies = new Mission[GameData.taskSide[n].length];
		for (int i = 0; i < enemies.length; i++) {
			enemies[i] = newTask(GameData.taskSide[n][i]);
		}
	}

	// A task of the tables: its condition records in taskLogic start at record
	// taskData[id * taskStride], and taskData[id * taskStride + 1] gives their number.
	private Mission newTask(int id) {
		Mission m = new Mission();
		m.load(GameData.taskLogic, GameData.taskData[id * GameData.taskStride], GameData.taskData[id * GameData.taskStride + 1], id);
		return m;
	}

	/**
	 * Stores a room's monster flag: -1 nothing to fight (or already cleared), 0 its monsters, n
	 * above 0 its monsters and then n more waves (respawnHeroes).
	 */
	public void setupRoom(int room, int flag) {
		npcFlags[room] = (byte) flag;
	}

	public byte getStageFlag() {
		return npcFlags[currentMap];
	}

	// Records a killed monster, by its row in the room's monster table (the actor's extra).
	public void markEnemyDone(int index) {
		cellStates[currentMap][index] = 1;
	}

	/**
	 * 1 when every monster of the room is recorded in cellStates (1 killed, 2 a boss held for the
	 * last wave), 0 while some are still to fight.
	 */
	public byte allEnemiesDone() {
		for (int i = 0; i < cellStates[currentMap].length; i++) {
			if (cellStates[currentMap][i] == 0) {
				return 0;
			}
		}
		return 1;
	}

	// Brings the room back as it was left: the actors whose monster cellStates records stay out.
	private void reviveEnemies() {
		for (int i = 0; i < cellStates[currentMap].length; i++) {
			if (cellStates[currentMap][i] != 0) {
				removeActor(actors[i]);
			}
		}
	}

	// Leaves the room without enemies: only the hidden placeholder of buildActors, taken out.
	private void resetEnemies() {
		targetIndex = -1;
		actors = new Character[1];
		actors[0] = new Character();
		actors[0].init(0, 0, 0, -150, -150, 0, 0, -1);
		removeActor(actors[0]);
	}

	/**
	 * Takes an actor out as a finished kill does (updateMonsters), and in the dead state 3, so that
	 * neither hasActiveMonster nor hasLiveEnemy counts it.
	 */
	private void removeActor(Character monsterActor) {
		monsterActor.curHp = 0;
		monsterActor.state = 3;
		monsterActor.active = false;
		monsterActor.priority = 1;
		monsterActor.x = -160;
		if (monsterActor.effect != null) {
			monsterActor.effect.active = false;
			monsterActor.effect.x = -160;
		}
	}

	public byte hasLiveEnemy() {
		for (int i = 0; i < actors.length; i++) {
			if (actors[i].active) {
				return 1;
			}
		}
		return 0;
	}

	/**
	 * Runs while no actor is alive. A room with waves to come (npcFlags above 0) fights again: one
	 * wave fewer, its killed monsters back and, in the last wave, its held bosses too. Otherwise
	 * the room is marked cleared (-1): its exits open, and it stays empty when entered again.
	 */
	private void respawnHeroes() {
		if (npcFlags[currentMap] <= 0) {
			npcFlags[currentMap] = -1;
			return;
		}
		npcFlags[currentMap]--;
		for (int i = 0; i < cellStates[currentMap].length; i++) {
			if (cellStates[currentMap][i] == 1 || npcFlags[currentMap] == 0) {
				cellStates[currentMap][i] = 0;
			}
		}
		buildActors();
		reviveEnemies();
		recalcMonsterStats();
	}

	/**
	 * Arena: in a room with waves (npcFlags above 0) the bosses (kind column 4 and up, the
	 * challenger) wait for the last wave, held in cellStates (2).
	 */
	private void loadBossWaveFlag() {
		for (int room = 0; room < cellStates.length; room++) {
			if (cellStates[room] != null && npcFlags[room] > 0) {
				for (int i = 0; i < cellStates[room].length; i++) {
					if (GameData.monsterTable[room][i][6] >= 4) {
						cellStates[room][i] = 2;
					}
				}
			}
		}
	}

	// Map sprite of the story chapter: the cube that goes with the tile images of loading command 101.
	private void setStageSprites() {
		switch (mapIndex) {
			case 0:
				effectId = 64;
				break;
			case 1:
				effectId = 68;
				break;
			case 2:
				effectId = 65;
				break;
			case 3:
			case 5:
				effectId = 66;
				break;
			case 4:
				effectId = 69;
				break;
		}
	}

	// Tile images of the story chapter (the set loading command 101 loads), which the map layers are drawn from.
	private void setTileFrame() {
		switch (mapIndex) {
			case 0:
				stageResource = 24;
				break;
			case 1:
				stageResource = 28;
				break;
			case 2:
				stageResource = 25;
				break;
			case 3:
			case 5:
				stageResource = 26;
				break;
			case 4:
				stageResource = defaultAction;
				break;
		}
	}

	/**
	 * The room's NPCs (roomNpcs) from its rows of the 20 + map table (obstacleBoxes): [0] name in
	 * mapNames (bubbleTexts), [1] x, [2] y, [3] sprite type, [4] animation, [5] direction, [6] its
	 * script, [7] the task it gives. The rows are also the speech bubbles' data.
	 */
	private void buildObstacles() {
		obstacleBoxes = GameData.spawnPoints[currentMap];
		bubbleData = obstacleBoxes;
		bubbleTexts = mapNames;
		roomNpcs = new Missile[obstacleBoxes.length];
		for (int i = 0; i < roomNpcs.length; i++) {
			roomNpcs[i] = new Missile();
			roomNpcs[i].initMissile(obstacleBoxes[i][3], obstacleBoxes[i][4], obstacleBoxes[i][1], obstacleBoxes[i][2], -1, obstacleBoxes[i][5], 0);
			roomNpcs[i].scriptId = (byte) obstacleBoxes[i][6];
			roomNpcs[i].linkedId = (byte) obstacleBoxes[i][7];
		}
	}

	/**
	 * An NPC within reach of the hero (inRange across, 20 in depth) shows its bubble for 30 frames;
	 * the one with a script becomes hoveredNpcIndex, and its bubble blinks (bubbleHighlight).
	 */
	private void findHoveredObstacle() {
		hoveredNpcIndex = -1;
		for (int i = 0; i < roomNpcs.length; i++) {
			if (heroActor.inRange(roomNpcs[i].x) == 0 && abs(roomNpcs[i].y - heroActor.y) < 20) {
				roomNpcs[i].talkTimer = 30;
				if (roomNpcs[i].scriptId > 0) {
					hoveredNpcIndex = (byte) i;
				}
			}
		}
		bubbleHighlight = hoveredNpcIndex;
	}

	// The attack key at the hovered NPC runs its script while the hero stands or walks; 0 uses up the key.
	private byte tryObstacleAction() {
		if (heroActor.state > 2) {
			return 1;
		}
		loadScript(roomNpcs[hoveredNpcIndex].scriptId);
		return 0;
	}

	private void updateObstacles() {
		for (int i = 0; i < roomNpcs.length; i++) {
			roomNpcs[i].update();
			roomNpcs[i].updateVisible(scrollX, cameraY, screenWidth, screenHeight);
			if (roomNpcs[i].talkTimer > 0) {
				roomNpcs[i].talkTimer--;
			}
			if (roomNpcs[i].onScreen) {
				addSorted(roomNpcs[i]);
			}
		}
	}

	/**
	 * Story rooms, while the battle runs: arms the room's script (mapTable column 10, see
	 * updateBattleState) and, once nothing holds the room, its cartoon (column 11, minus the
	 * cartoon's index, see clearBoard). Each column is cleared when it has run.
	 */
	private void checkBonusSkip() {
		if (!battleRunning) {
			return;
		}
		if (pendingScriptId == 0) {
			pendingScriptId = GameData.mapTable[currentMap * GameData.mapStride + 10];
		}
		if (bonusItem == 0 && justEntered) {
			bonusItem = (byte) GameData.mapTable[currentMap * GameData.mapStride + 11];
		}
	}

	/**
	 * Each running battle frame: at most one task popup (scene 29). A main task done and shown is
	 * followed by the next one of stageOrder; after the last one the arena ends (spoils, scene 26)
	 * and the story chapter with its next cartoon (finishStep).
	 */
	private void updateTasks() {
		if (hero.status == 4 && hero.triggered == 0 && spawnTimer < spawnLimit) {
			spawnTimer++;
			// focusIndex + 1 stays the current main task, whose road records updateRoadClosed applies.
			focusIndex++;
			if (spawnTimer < spawnLimit) {
				hero = newTask(GameData.stageOrder[spawnTimer]);
				hero.activateIfNew();
			} else if (challengeMode == 1) {
				loadTips(7);
			}
			return;
		}
		// The arena's task is taken as fresh 1: the arena has no road closures to apply.
		if (checkTask(hero, challengeMode) == 0) {
			return;
		}
		for (int i = 0; i < enemies.length; i++) {
			if (checkTask(enemies[i], 1) == 0) {
				return;
			}
		}
	}

	/**
	 * A taken task (status 1) opens its popup through acceptTask, which starts it. A running task
	 * is evaluated (this also runs its type 4 timer); once it has ended (3 failed, 4 done) its
	 * result gets the popup once, and triggered, which start set, is cleared. 0 when a popup opens.
	 */
	private byte checkTask(Mission m, int fresh) {
		if (m.status == 1) {
			acceptTask(m, (byte) fresh, m.taskId);
			return 0;
		}
		if (m.status == 2) {
			m.evaluate();
		}
		if (m.status > 2 && m.triggered > 0) {
			m.triggered = 0;
			GameData.missionInfo = loadLines("/data/task/t" + IoUtil.padNumber(m.taskId, 3) + ".tx");
			fadeState = 0;
			changeState(29, 2);
			return 0;
		}
		return 1;
	}

	public void recordKill(Mission m,int kind,int weapon,int tier){
		m.recordEvent(kind, weapon, tier);
	}

	// A picked-up item counts for the mission's type 1 records of that item.
	public void recordItemPickup(Mission m,int item){
		m.advanceCondition(1, item);
	}

	// A mission not taken yet only notes the map entered; reportMapArrival ends a running one there.
	public void noteMapArrival(Mission m,int mapId){
		m.advanceCondition(10, mapId);
	}

	// The mission is taken (status 1); acceptTask shows it and starts it.
	public void markMissionTaken(Mission m){
		m.activateIfNew();
	}

	/**
	 * Objective of a mission for the quest log and the battle screen: {done, type, count, total,
	 * timer}, or null while it is not taken. Type 0 shows count/total of its first kill or pickup
	 * record, 1 "kill all enemies" when that record counts kills of any kind, 2 the title only. The
	 * timer is the time left on a type 4 record while the mission runs.
	 */
	public int[] missionStatus(Mission m){
		if(m.status==0){
			return null;
		}
		int[] ar = {m.status==4?1:0, 2, 0, 0, 0};
		for(int i=0;i<m.conditions.length;i+=5){
			if(m.conditions[i]==4&&m.status==2){
				ar[4] = m.conditions[i+2];
			}else if(ar[1]==2&&(m.conditions[i]==0||m.conditions[i]==1||m.conditions[i]==11)){
				ar[1] = m.conditions[i]==0&&m.conditions[i+1]==-1?1:0;
				ar[2] = m.conditions[i+4];
				ar[3] = m.conditions[i+2];
			}
		}
		return ar;
	}

	/**
	 * Animates the scene 29 popup as updateScroll does the list box: while fadeState is 0,
	 * missionRectIndex rises by one per call up to panelRects.length/pageSize-1, then fadeState
	 * becomes 1 and the text is drawn. missionResult is the status of the popup's mission.
	 */
	private void updateWave() {
		missionResult = taskMission().status;
		if(fadeState==0){
			missionRectIndex++;
			if(missionRectIndex>panelRects.length/pageSize-1){
				missionRectIndex = (byte)((panelRects.length/pageSize)-1);
				fadeState = 1;
			}
		}
	}

	/**
	 * Any key closes the popup once its text is shown. A completed task pays its EXP and gold (the
	 * challenge's in the arena, the task file's otherwise, as drawTaskPanel shows them) and moves
	 * to the completed list. The objective list stays on while a task runs. The next popup opens
	 * from the first frame again.
	 */
	private void checkStageState() {
		if(fadeState!=1){
			return;
		}
		Mission m = taskMission();
		missionVisible = (byte)(hero.status==2?1:0);
		for(int i=0;i<enemies.length;i++){
			if(enemies[i].status==2){
				missionVisible = 1;
			}
		}
		fadeState = -1;
		missionRectIndex = 0;
		// Back to the battle first, so that a level-up the EXP brings shows its screen (24).
		exitDialog();
		if(missionResult==4){
			if(challengeMode!=0){
				advanceProgressBy(lastHp);
				addGold(heroBonusDamage);
			}else{
				advanceProgressBy(m.expReward);
				addGold(m.goldReward);
			}
			moveItem((byte)m.taskId);
		}
	}

	// The popup's mission: the side mission acceptTask named from missionInfo, else the hero's.
	private Mission taskMission() {
		for(int i=0;i<enemies.length;i++){
			if(GameData.missionInfo[4].equals(enemies[i].label)){
				return enemies[i];
			}
		}
		return hero;
	}

	// 拾取道具：恢复生命，不超过上限
	public void addScore(int amount) {
		heroActor.curHp += amount;
		if (heroActor.curHp > heroActor.maxHp)
			heroActor.curHp = heroActor.maxHp;
	}

	// 拾取道具：恢复真气，不超过上限
	public void addEnergy(int amount) {
		heroActor.energy += amount;
		if (heroActor.energy > heroActor.maxEnergy)
			heroActor.energy = heroActor.maxEnergy;
	}

	// 解毒: clearing the flags lets updateDodgeIndicator and updateTimedEvent end their indicators and
	// restore the hero's movement.
	public void curePoison() {
		heroActor.dodge = 0;
		heroActor.stun = 0;
	}

	// Story kills give exp. Reaching expToNextLevel, the next level's exp, raises the level; the level-up
	// screen (24) then shows the old and new values that computeStats leaves.
	private void advanceProgressBy(int exp) {
		heroExperience += exp;
		if (heroExperience >= expToNextLevel) {
			heroExperience -= expToNextLevel;
			heroLevel++;
			computeStats();
			heroActor.setMaxHp(heroMaxLife);
			heroActor.setMaxEnergy(heroMaxMagic);
			switchToIdle();
		}
	}

	// Copy of magicTable row id, the spirit-root record bound in an entityRewards row.
	public byte[] copyRow(int id) {
		byte[] row = new byte[GameData.magicStride];
		System.arraycopy(GameData.magicTable, id * GameData.magicStride, row, 0, row.length);
		return row;
	}

	// An empty entityRewards row, every column -1; as long as a copyRow row, so saves keep their
	// layout.
	public byte[] newFilledRow() {
		byte[] row = new byte[GameData.magicStride];
		for (int i = 0; i < row.length; i++)
			row[i] = -1;
		return row;
	}

	// 1 while a message is shown or still waiting in commandQueue, else 0.
	private byte hasLiveMessage() {
		if (activeCommand >= 0 || commandQueue[0] >= 0)
			return 1;
		return 0;
	}

	// 0 once the current step's timer has reached its last frame, -1 while the step runs.
	private byte stepStatus() {
		if (stepTimer == lastFrame)
			return 0;
		return -1;
	}

	// remainder that is never negative: mod(-1, 3) gives 2, where -1 % 3 gives -1
	public int mod(int a, int b) {
		int r = a % b;
		return r < 0 ? r + b : r;
	}
}
