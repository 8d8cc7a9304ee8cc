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

import java.io.InputStream;
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

/**
 * A field without an initialiser starts at Java's default (0, false or null), so a fresh instance
 * has null in every object field except the label arrays, the two tables and the font created
 * below.
 */
public class GameEngine {
	boolean active = false;
	ScreenRenderer renderer;
	Graphics graphics;
	Image background;
	/**
	 * Starts at -1, which can never equal an array index, so any lookup that uses it must first
	 * check that it is non-negative.
	 */
	int hoverIndex = -1;
	int dialogX;
	int dialogY;
	int dialogWidth;
	int dialogHeight;
	int dialogPadding;
	int buttonYOffset = 0;
	/**
	 * Null until assigned, so an access such as buttons[i][j] before then throws
	 * NullPointerException; the cast on null has no effect at run time.
	 */
	int[][] buttons = (int[][]) null;
	int screenHeight;
	int panelX;
	int textY;
	int panelWidth;
	/**
	 * Public and null at first, so any class may assign or replace the grid, but indexing it
	 * before assignment throws NullPointerException.
	 */
	public byte[][] cellStates = (byte[][]) null;
	public String themeName = "x";
	boolean inputLocked;
	/**
	 * Seven entries, 0 to 6, paired one for one with the seven labels in menuItems; because the
	 * order is the identity, menuItems[menuIndexes[k]] equals menuItems[k], so k = 3 picks the
	 * armor-sorting label.
	 */
	public int[] menuIndexes = {0, 1, 2, 3, 4, 5, 6};
	public String[] menuItems = {"进 入 战 役", "个人信息", "武器整理", "铠甲整理", "灵根整理", "商店", "战役选择"};
	/**
	 * Entry n-1 spells the Chinese numeral n, so index 0 gives one and index 7 gives eight; an
	 * index of 8 or more throws ArrayIndexOutOfBoundsException.
	 */
	public String[] chineseNumerals = {"一", "二", "三", "四", "五", "六", "七", "八"};
	/**
	 * Five result labels: stage time, highest combo, total kills, total generals killed and damage
	 * ratio; an index outside 0 to 4 throws.
	 */
	public String[] statLabels = {"阶段耗时", "最高连击", "杀人总数", "杀将总数", "伤血比率"};
	/**
	 * Static, so one generator is shared by every GameEngine instance; it is null when the class
	 * loads and must be assigned before any call such as nextInt.
	 */
	public static Random random = null;
	public Control.GameCanvas controller;
	/**
	 * These four counters, like idleTicks, all start at -1 rather than 0, so a first increment
	 * brings them to 0.
	 */
	public int idleTicks = -1;
	public int animTicks = -1;
	public int tick = -1;
	public int gameTicks = -1;
	public int screenWidth;
	public int screenHeight2;
	public int centerX;
	public int centerY;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Begins at -1 so that no real key code recorded later can match the starting value by
	 * accident.
	 */
	int lastKey = -1;
	/**
	 * The two flags start opposite: nothing is queued, yet an action may be accepted straight
	 * away.
	 */
	boolean actionQueued = false;
	boolean actionReady = true;
	/**
	 * Byte state, so only values from -128 to 127 fit; adding one to 127 wraps to -128.
	 */
	public byte sceneState = 0;
	/**
	 * Like subState and menuCursor2, this starts at -1, outside any valid index, until a value is
	 * chosen.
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
	public int scrollX = 0;
	public int scrollY = 0;
	public int maxScrollX = 0;
	public int maxScrollY = 0;
	public int viewX = 0;
	/**
	 * A plain, non-final byte, so it can be reassigned at any time, unlike the constants that
	 * follow.
	 */
	byte defaultAction = 30;
	/**
	 * Blank final: having no initialiser, Java requires every constructor to assign it exactly
	 * once, and it cannot change afterwards; the same holds for each final field below that has no
	 * initialiser.
	 */
	final byte stageParam1;
	final byte stageParam2;
	final byte stageParam3;
	final byte stageParam4;
	final byte idleAnim;
	final byte stageParam5;
	final byte stageParam6;
	final byte stageParam7;
	final byte stageParam8;
	final byte stageParam9;
	final byte stageParam10;
	final byte stageParam11;
	final byte tileSize;
	final byte stageParam12;
	final byte stageParam13;
	final byte stageParam14;
	final byte stageParam15;
	final byte stageParam16;
	final byte stageParam17;
	final byte stageParam18;
	final byte iconSize;
	final byte stageParam19;
	final byte stageParam20;
	final byte keyBack;
	final byte stageParam21;
	final byte stageParam22;
	final byte stageParam23;
	final byte attackAnim;
	final byte stageParam24;
	final byte keyLeft;
	final byte stageParam25;
	final byte stageParam26;
	final byte stageParam27;
	final byte dirUp;
	final byte stageParam28;
	final byte gapSize;
	final byte stageParam29;
	final byte deathAnim;
	final byte stageParam30;
	final byte keyMenu;
	final byte marginSize;
	final byte stageParam31;
	final byte stageParam32;
	final byte stageParam33;
	final byte stageParam34;
	final byte stageParam35;
	final byte borderSize;
	final byte stageParam36;
	final byte cancelKey;
	final byte stageParam37;
	final byte stageParam38;
	final byte keyConfirm;
	final byte stageParam39;
	final byte attackPower;
	final byte stageParam40;
	final byte stageParam41;
	final byte stageParam42;
	final byte stageParam43;
	final byte dirDown;
	final byte maxMp;
	final byte bottomSize;
	final byte menuKey;
	final byte stageParam44;
	final byte stageParam45;
	final byte stageParam46;
	final byte stageParam47;
	final byte stageParam48;
	final byte baseAtk;
	final byte stageParam49;
	final byte stageParam50;
	final byte tileSpriteN;
	final byte keySelect;
	final byte stageParam51;
	final byte stageParam52;
	final byte stageParam53;
	final byte stageParam54;
	final byte stageParam55;
	final byte stageParam56;
	final byte stageParam57;
	final byte stageParam58;
	final byte stageParam59;
	final byte stageParam60;
	final byte stageParam61;
	final byte stageParam62;
	final byte stageParam63;
	final byte stageParam64;
	final byte stageParam65;
	final byte softKeyLeft;
	final byte castAnim;
	final byte stageParam66;
	final byte stageParam67;
	final byte stageParam68;
	final byte stageParam69;
	final byte stageParam70;
	final byte critChance;
	final byte stageParam71;
	final byte stageParam72;
	final byte stageParam73;
	final byte baseDef;
	final byte stageParam74;
	final byte stageParam75;
	final byte stageParam76;
	final byte keyPrev;
	final byte stageParam77;
	final byte stageParam78;
	final byte dirRight;
	final byte baseSpd;
	final byte stageParam79;
	final byte flyRate;
	final byte stageParam80;
	final byte stageParam81;
	final byte attackKey;
	final byte stageParam82;
	final byte itemKey;
	final byte stepSize;
	final byte stageParam83;
	final byte stageParam84;
	final byte stageParam85;
	final byte stageParam86;
	final byte stageParam87;
	final byte stageParam88;
	final byte stageParam89;
	final byte stageParam90;
	final byte tileSpriteK;
	final byte stageParam91;
	final byte dirNone;
	final byte stageParam92;
	final byte stageParam93;
	final byte stageParam94;
	final byte stageParam95;
	final byte stageParam96;
	final byte stageParam97;
	final byte maxHp;
	final byte stageParam98;
	final byte stageParam99;
	final byte stageParam100;
	final byte stageParam101;
	final byte stageParam102;
	/**
	 * Null until assigned; its length is not fixed here, so readers must respect whatever array is
	 * stored.
	 */
	public int[] damageTable;
	public int currentMap;
	public int spawnCount;
	public byte effectId;
	public int prevStageIndex;
	public byte facingDir;
	public int dropCount;
	public int mapTop;
	public int mapRight;
	public int mapBottom;
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public byte extraByte1;
	public byte faceDir;
	public byte attackPhase;
	public int bonusTimer2;
	public byte bonusItem;
	public int comboCount;
	public int extraInt1;
	/**
	 * Private stream handle; a stream opened for reading holds its resource until close is called
	 * on it.
	 */
	private InputStream inputStream;
	public int soundOn;
	public int targetIndex;
	/**
	 * In MIDP, each openRecordStore call on a store must be matched by a closeRecordStore call
	 * before the store is really closed.
	 */
	private RecordStore recordStore;
	public boolean needsRedraw;
	public boolean busy;
	public boolean battleRunning;
	public byte endDelay;
	public byte dirIndex;
	public boolean flagX;
	private byte[] lookupBytes;
	public byte menuIndex2;
	public Hero player2;
	/**
	 * Both arrays are null until assigned, and a slot inside them may still be null after
	 * allocation, since new arrays of objects start filled with null.
	 */
	public Actor[] actors;
	public Missile[] enemies2;
	public short animFrame2;
	/**
	 * Short counter, so it holds at most 32767, and one more wraps to -32768.
	 */
	public short killCount;
	/**
	 * Byte countdown: decrementing past -128 wraps to 127, so a loop that counts down must stop at
	 * or above zero.
	 */
	public byte countdown;
	/**
	 * Public yet final, so other classes may read it, but nothing can change it after
	 * construction.
	 */
	public final byte stageParam103;
	public byte hitEffectTimer;
	public final byte stageParam104;
	public byte extraByte2;
	public byte[] dataBytes1;
	public byte extraByte3;
	public byte extraByte4;
	public byte extraByte5;
	public byte extraByte6;
	public byte extraByte7;
	public boolean canMove;
	public final byte stageParam105;
	public byte extraByte8;
	public final byte stageParam106;
	public final byte stageParam107;
	public short extraShort1;
	public short extraShort2;
	/**
	 * A final short, giving this constant a wider range than the byte constants around it.
	 */
	public final short stageParamShort1;
	public final byte stageParam108;
	public final byte stageParam109;
	public final byte stageParam110;
	public final byte stageParam111;
	public final short stageParamShort2;
	public byte extraByte9;
	public byte bossFlag2;
	public byte commandTimer;
	public byte commandWindow;
	/**
	 * Null until assigned; commandTimer and commandWindow beside it are bytes, limited to -128 to
	 * 127.
	 */
	public byte[] commandQueue;
	public int extraInt2;
	public int extraInt3;
	public int extraInt4;
	public int lastScore;
	public int extraInt5;
	public int extraInt6;
	public int extraInt7;
	public int pendingValue;
	public final byte stageParam112;
	public final byte stageParam113;
	public final byte stageParam114;
	public final byte stageParam115;
	public final byte stageParam116;
	public final byte stageParam117;
	public final byte stageParam118;
	public int extraInt8;
	public int[] extraIntArr1;
	public int[] entityCounts;
	public byte extraByte10;
	public byte menuIndex;
	public int[] itemCounts;
	public int[] itemSlots;
	public byte specialReady;
	public int[] scoreTable;
	/**
	 * Declared long, unlike the int counters, so it can hold a value beyond the int range.
	 */
	public long startTime;
	public int extraInt9;
	public int baseScore;
	public int extraInt10;
	public int roundHits;
	public byte phaseTag;
	public short killCount3;
	public short extraShort3;
	public int extraInt11;
	public int extraInt12;
	public int heroBonusDamage;
	public int heroBonusRange;
	public byte dropItem;
	public int baseLevel;
	public int baseOffset;
	public byte extraByte11;
	public byte charClass;
	public byte pageIndex2;
	public byte cursorTarget;
	/**
	 * An array of Effect slots alongside a single current Effect; activeEffect starts null, so it
	 * must be checked before use.
	 */
	public Effect[] slots;
	public Effect activeEffect;
	public byte focusArea;
	public byte inSubMenu;
	public byte extraByte12;
	public byte cursorIndex2;
	public byte[] enterList;
	public byte[] slotIndexMap;
	public byte[] flagBytes;
	public byte[] starSeeds;
	public byte[] unlockIds;
	public String[] extraStrings1;
	public String[] duelLines;
	public byte flashTimer2;
	public byte selectedOption;
	public byte optionIndex;
	short[][] extraShortMatrix1;
	short[][] extraShortMatrix2;
	public int scrollTicks;
	public byte markerKind;
	public byte pageCount;
	public byte extraByte13;
	public byte aimDir;
	public int goalX;
	public int goalY;
	public byte extraByte14;
	public byte maxItems;
	public byte pageRows2;
	public byte pageCursor;
	public int extraInt13;
	public int extraInt14;
	public String pageText;
	public int extraInt15;
	public String[] descLines;
	public byte charIndex;
	public byte aiMode;
	public int effectPhase;
	int dropIndex;
	public byte[] mapData;
	public byte extraByte15;
	private byte[] extraBytes2;
	public byte[] animTable;
	public byte bgIndex;
	public final byte stageParam119;
	public byte extraByte16;
	public final byte stageParam120;
	public byte extraByte17;
	public byte extraByte18;
	public final byte stageParam121;
	public byte extraByte19;
	public final byte stageParam122;
	public final byte stageParam123;
	public int[] extraIntArr2;
	public byte extraByte20;
	public byte extraByte21;
	public Missile battleMenu;
	public int[][] cardTable;
	public int cardTotal;
	public int extraInt16;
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
	public byte cameraMode;
	public byte difficulty;
	public byte flagY;
	public int shakeTimer;
	public byte extraByte22;
	public byte facing;
	public byte[] skillTable;
	public byte dropRate;
	public int portraitY;
	/**
	 * Raw Vector, so every element comes back as Object and must be cast; Vector methods are
	 * synchronized.
	 */
	public Vector drawList;
	public byte bossTimer3;
	public byte[] extraData;
	private byte[] extraBytes3;
	private byte[] extraBytes4;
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
	public byte[] frameMap;
	public byte[] nextAnim;
	public byte[] comboActs;
	public byte bossPhase;
	int extraInt17;
	public int prevCameraX;
	int savedX;
	int extraInt18;
	int savedY;
	public byte respawnState;
	public int damageTaken;
	public int fadeAlpha;
	public int fadeStep;
	public byte textState;
	public short[] extraShortArr;
	public byte lastAction;
	public byte textMode;
	public byte textRows;
	public byte textCols;
	public byte flashTimer;
	public int scriptId;
	public String[] scriptLabels;
	public byte scriptStep;
	public byte scriptCount;
	public byte[] scriptDelays;
	int[] hpTable;
	public byte scriptSub;
	public byte animTicks2;
	public byte choice;
	public byte animSlot;
	public int frameIndex;
	public byte[] slotKind;
	public byte[][] slotFrames;
	public String tipText;
	public byte tipIndex;
	public int extraInt19;
	public byte extraByte23;
	public byte extraByte24;
	public byte pageIndex;
	public byte[] extraBytes5;
	public byte extraByte25;
	public byte menuCursor;
	public byte extraByte26;
	public byte leftLane;
	public byte armorSlot;
	public int extraInt20;
	public int extraInt21;
	public byte effectSlot;
	public byte extraByte27;
	/**
	 * An int, so it can reach 2147483647 before adding more wraps it to a negative value.
	 */
	public int gold;
	public int extraInt22;
	public int extraInt23;
	public int extraInt24;
	public int extraInt25;
	public int ammo;
	public int baseLevel2;
	public int extraInt26;
	public int extraInt27;
	public int[] extraIntArr3;
	public int extraInt30;
	public byte lockState;
	public GameData gameData;
	public int[] extraIntArr4;
	public int extraInt31;
	public byte extraByte28;
	public String[] extraStrings2;
	public int attackPower2;
	public int extraInt32;
	public int extraInt33;
	public int extraInt34;
	public int extraInt35;
	public int extraInt36;
	public int extraInt37;
	public int bossStage;
	public int extraInt38;
	public int extraInt39;
	public int extraInt40;
	public int extraInt41;
	public int extraInt42;
	public int viewX2;
	public int critChance2;
	public int viewY;
	public int extraInt43;
	public int luck;
	public byte extraByte29;
	public byte extraByte30;
	public byte spriteOffsetX;
	public byte extraByte31;
	public int[] extraIntArr5;
	public int[] extraIntArr6;
	public int[][] extraIntMatrix;
	public byte extraByte32;
	public byte extraByte33;
	public int extraInt44;
	public int bossHp2;
	public int fadeParam;
	public int fadeTarget;
	public int fadeProgress;
	public int fadeSpeed;
	public int bossMaxHp;
	public int bossLevel;
	public int extraInt45;
	public byte bossSkill;
	public int extraInt46;
	public int extraInt47;
	public short[] extraShortArr2;
	public byte mapTileStride;
	public byte extraByte34;
	public byte extraByte35;
	public int extraInt48;
	public int bossTimer;
	public int scrollSpeed;
	public int maxViewX;
	public int minViewX;
	public int maxViewY;
	public int minViewY;
	public int extraInt49;
	public int extraInt50;
	public int[] cardHandle;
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
	public Vector deferredEvents;
	public byte timer;
	public byte currentSlot;
	public int slotIndex;
	public final byte stageParam148;
	public final byte stageParam149;
	public int[] extraIntArr7;
	public byte[][] extraByteMatrix2;
	/**
	 * Both vectors start null; removing entries while indexing forward shifts later elements down
	 * one place.
	 */
	public Vector bullets;
	public Vector objects;
	public Effect[] boxes;
	public int hpLimit;
	public int timeLimit;
	public int timeLeft;
	public int baseY;
	public int availableCount;
	public int killCount2;
	public int trickCount;
	public int gameTime;
	public int comboBonus;
	public int bonusTimer;
	public int elapsedFrames;
	public int goalValue;
	public byte extraByte36;
	public int progressFrac;
	public int[] teamCounts;
	public byte[][] entityRewards;
	public byte[] equippedItems;
	public byte laneIndex;
	public byte unitDefense;
	public byte lives;
	public byte extraByte37;
	public byte extraByte38;
	public byte[] extraBytes6;
	public byte[] extraBytes7;
	public int[] extraIntArr8;
	public int progressMax;
	public int extraInt51;
	public int lineIndex;
	/**
	 * Font.getFont(0, 0, 0) asks for the system face, plain style and medium size; being static,
	 * the font is built once when the class initialises and then shared.
	 */
	public static Font font = Font.getFont(0, 0, 0);
	public int[] paramsBuf;
	public int[] extraIntArr9;
	public int extraInt52;
	public int extraInt53;
	public byte extraByte39;
	public byte extraByte40;
	public byte animMode;
	int animStart;
	int extraInt54;
	int extraInt55;
	int animLoops;
	public int skillIndex;
	public int skillKind;
	public int[] skillCosts;
	public byte counterR;
	public byte skillVisible;
	public byte extraByte41;
	public int skillScroll;
	public String[] extraStrings3;
	public byte[][] extraByteMatrix4;
	public byte lastSprite;
	public byte mapNumber;
	public byte bossFlag;
	public byte extraByte42;
	public byte stepType;
	public byte markerKind2;
	public int extraInt56;
	public int extraInt57;
	public int extraInt58;
	public int extraInt59;
	public int extraInt60;
	public byte extraByte43;
	public byte extraByte44;
	public int sellPage;
	public byte extraByte45;
	public byte counterU;
	public int extraInt61;
	public byte extraByte46;
	public int[] extraIntArr10;
	public int[] extraIntArr11;
	public short[][] extraShortMatrix3;
	public short[][] cartoonTable;
	public int extraInt62;
	public int extraInt63;
	public int extraInt64;
	public int extraInt65;
	public String[] lines;
	public int[][] extraIntMatrix2;
	public short[] roadClosedData;
	public byte currentCard;
	public byte extraByte47;
	public byte extraByte48;
	public byte extraByte49;
	public byte extraByte50;
	public byte extraByte51;
	public byte timerA;
	public int coins;
	public byte menuTop;
	public byte menuScroll;
	public byte menuVisible;
	public byte menuIndex3;
	public byte equipItem;
	public byte extraByte53;
	public byte extraByte54;
	public int bossTimer2;
	public int extraInt66;
	public int itemHp;
	public int itemDef;
	public int bossHp;
	public int skillLuck;
	public int skillHp;
	public int skillSpd;
	public int skillMp;
	public int energy;
	public byte[] extraBytes8;
	public byte[] extraBytes9;
	public byte[][] extraByteMatrix5;
	public SpriteSheet extraSprite;
	public byte extraByte55;
	public byte heroAnimB;
	public byte cardSet;
	public byte[] extraBytes10;
	int extraInt67;
	public boolean extraFlag;
	public byte extraByte56;
	public short[][] obstacleBoxes;
	public String[] mapNames;
	public byte stance;
	public byte activeBattles;
	public byte extraByte57;
	public byte extraByte58;
	public int spawnTimer;
	public byte extraByte59;
	/**
	 * A single Mission for the hero next to an array of them for enemies; both are null until
	 * assigned.
	 */
	public Mission hero;
	public Mission[] enemies;
	public byte fadeState;
	public byte extraByte60;
	public int[] extraIntArr12;
	public byte extraByte61;
	public byte animFrame;
	public byte listFlag;
	public int[] dropTable;
	public int[] equipSlots;
	public String[] taskText;
	public byte listCursor;
	public byte extraByte62;
	public byte pageSize;
	public String extraString;
	public byte pageCol;
	public byte pageRows;
	public byte subCount;
	public byte subCursor;
	public int[] extraIntArr13;
	private byte[] extraBytes11;
	private byte extraByte63;
	/**
	 * Private media player; a MIDP Player keeps its resources until close is called, after which
	 * it cannot be restarted.
	 */
	private Player player;
	public boolean extraFlag2;
	public int coinScore;
	/**
	 * Private flag starting false; only code in this class can set or clear it.
	 */
	private boolean dirty;
	private byte[] extraBytes12;
	private byte[] extraBytes13;
	private byte[] cardRewards;
	private byte[] extraBytes14;
	int queuedCard;
	int loopCount;
	public byte[] npcFlags;
	private byte extraByte64;
	public Missile extraMissile;
	public byte extraByte65;
	public byte[] extraBytes15;
	public byte extraByte66;
	public byte extraByte67;
	public byte extraByte68;
	public byte extraByte69;
	public int fadeTicks;
	public byte[] spriteBytes;
	public int bossTimer4;
	public boolean extraFlag3;
	public byte[][] duelManTable;
	public byte[][] extraByteMatrix6;
	public short[][] pointTable;
	public byte[] extraBytes17;
	public byte[][] duelFiveTable;
	public short[][] spriteFrames;
	public byte[] fixedCards;
	public byte[] mapStartRow;
	public byte[][] mapTiles;
	/**
	 * Last buffer field, null until assigned like every other array here that has no initialiser.
	 */
	public byte[] actionBuffer;
}
