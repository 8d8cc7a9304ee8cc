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
	int dialogCX;
	int buttonYOffset = 0;
	/**
	 * Null until assigned, so an access such as buttons[i][j] before then throws
	 * NullPointerException; the cast on null has no effect at run time.
	 */
	int[][] buttons = (int[][]) null;
	int textX;
	int panelX;
	int textY;
	int panelWidth;
	/**
	 * Public and null at first, so any class may assign or replace the grid, but indexing it
	 * before assignment throws NullPointerException.
	 */
	public byte[][] cellStates = (byte[][]) null;
	public String strCartoon = "x";
	boolean bPause;
	/**
	 * Seven entries, 0 to 6, paired one for one with the seven labels in partyLabels; because the
	 * order is the identity, partyLabels[menuIndexes[k]] equals partyLabels[k], so k = 3 picks the
	 * armor-sorting label.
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
	public static Random random = null;
	public Control.GameCanvas controller;
	/**
	 * These four counters, like idleTicks, all start at -1 rather than 0, so a first increment
	 * brings them to 0.
	 */
	public int idleTicks = -1;
	public int nDrawTime = -1;
	public int tick = -1;
	public int battleTicks = -1;
	public int screenWidth;
	public int screenHeight;
	public int centerX;
	public int centerY;
	public int cellWidth;
	public int cellHeight;
	/**
	 * Begins at -1 so that no real key code recorded later can match the starting value by
	 * accident.
	 */
	int nBKeys = -1;
	/**
	 * The two flags start opposite: nothing is queued, yet an action may be accepted straight
	 * away.
	 */
	boolean bTwiceReady = false;
	boolean bInputBuf = true;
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
	public int cameraY = 0;
	public int minCameraX = 0;
	public int minCameraY = 0;
	public int cameraOffset = 0;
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
	public int[] damageTable;
	public int currentMap;
	public int scrollY;
	public byte effectId;
	public int prevStageIndex;
	public byte stageResource;
	public int dropCount;
	public int mapTop;
	public int mapRight;
	public int mapBottom;
	public int areaLeft;
	public int areaTop;
	public int areaRight;
	public byte storedBonus;
	public byte faceDir;
	public byte attackPhase;
	public int bonusTimer2;
	public byte bonusItem;
	public int comboCount;
	public int nSFX;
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
	public boolean paused;
	private byte[] seqIcons;
	public byte menuIndex2;
	public Hero player2;
	/**
	 * Both arrays are null until assigned, and a slot inside them may still be null after
	 * allocation, since new arrays of objects start filled with null.
	 */
	public Character[] actors;
	public Missile[] enemies2;
	public short animFrame2;
	/**
	 * Short counter, so it holds at most 32767, and one more wraps to -32768.
	 */
	public short killCount3;
	/**
	 * Byte countdown: decrementing past -128 wraps to 127, so a loop that counts down must stop at
	 * or above zero.
	 */
	public byte countdown;
	/**
	 * Public yet final, so other classes may read it, but nothing can change it after
	 * construction.
	 */
	public final byte maxFrames;
	public byte hitEffectTimer;
	public final byte stageFlagMask;
	public byte bGetItemPause;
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
	public final short maxGold;
	public final byte lineSize;
	public final byte maxValue;
	public final byte shotLimit;
	public final byte comboMax;
	public final short cardLimit;
	public byte turnNo;
	public byte bossFlag2;
	public byte commandTimer;
	public byte commandWindow;
	/**
	 * Null until assigned; commandTimer and commandWindow beside it are bytes, limited to -128 to
	 * 127.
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
	public byte attackPhase2;
	public byte menuIndex;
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
	public int baseLevel;
	public int baseOffset;
	public byte challengeStage;
	public byte charClass;
	public byte pageIndex2;
	public byte cursorTarget;
	/**
	 * An array of Effect slots alongside a single current Effect; cursor starts null, so it
	 * must be checked before use.
	 */
	public Effect[] slots;
	public Effect cursor;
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
	public String[] challengeTexts;
	public byte flashTimer2;
	public byte selectedOption;
	public byte optionIndex;
	short[][] levelTable;
	short[][] mapLayer;
	public int marqueeOffset;
	public byte mapIndex;
	public byte pageCount;
	public byte extraByte13;
	public byte aimDir;
	public int goalX;
	public int goalY;
	public byte pageTop;
	public byte maxItems;
	public byte pageRows2;
	public byte pageCursor;
	public int delay;
	public int extraInt14;
	public String pageText;
	public int extraInt15;
	public String[] descLines;
	public byte charIndex;
	public byte aiMode;
	public int effectPhase;
	int dropIndex;
	public byte[] mapData;
	public byte goalFlag;
	private byte[] menuActions;
	public byte[] animTable;
	public byte bgIndex;
	public final byte stageParam119;
	public byte waitTicks;
	public final byte stageParam120;
	public byte currentCard;
	public byte extraByte18;
	public final byte stageParam121;
	public byte extraByte19;
	public final byte stageParam122;
	public final byte stageParam123;
	public int[] effects;
	public byte gameMode;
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
	public byte shopIndex;
	public byte difficulty;
	public byte flagY;
	public int shakeTimer;
	public byte difficulty2;
	public byte facing;
	public byte[] actByState;
	public byte dropRate;
	public int weaponIndex;
	/**
	 * Raw Vector, so every element comes back as Object and must be cast; Vector methods are
	 * synchronized.
	 */
	public Vector drawList;
	public byte bossTimer3;
	public byte[] extraData;
	private byte[] skillTable;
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
	public byte[] hitStunTable;
	public byte[] hurtActionTable;
	public byte[] comboActs;
	public byte bossPhase;
	int extraInt17;
	public int spentCount;
	int savedX;
	int savedY;
	int savedDir;
	public byte respawnState;
	public int respawnCountdown;
	public int fadeAlpha;
	public int fadeStep;
	public byte itemCursor;
	public short[] extraShortArr;
	public byte category;
	public byte scrollTop;
	public byte charsPerLine;
	public byte textCols;
	public byte flashTimer;
	public int scriptId;
	public String[] scriptLabels;
	public byte scriptStep;
	public byte scriptCount;
	public byte[] scriptDelays;
	int[] nOffsetOnScreen;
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
	public byte extraByte24;
	public byte pageIndex;
	public byte[] extraBytes5;
	public byte extraByte25;
	public byte menuCursor;
	public byte itemCount;
	public byte leftLane;
	public byte armorSlot;
	public int mana;
	public int weaponSlot;
	public byte effectSlot;
	public byte scrollOffset;
	/**
	 * An int, so it can reach 2147483647 before adding more wraps it to a negative value.
	 */
	public int gold;
	public int itemOffset;
	public int extraInt23;
	public int rootOffset;
	public int extraInt25;
	public int magicItemBase;
	public int baseLevel2;
	public int extraInt26;
	public int extraInt27;
	public int[] extraIntArr3;
	public int baseDamage;
	public byte lockState;
	public GameData gameData;
	public int[] menuExtra;
	public int primaryStat;
	public byte bBackPage;
	public String[] menuLabels;
	public int attackPower2;
	public int attackPrev;
	public int defenseBase;
	public int defensePrev;
	public int agilityBase;
	public int agilityPrev;
	public int hpBase;
	public int bossStage;
	public int hpPrev;
	public int critBase;
	public int dodgeBase;
	public int dodgeValue;
	public int attackValue;
	public int viewX;
	public int critChance2;
	public int viewY;
	public int defenseValue;
	public int attackPower;
	public byte extraByte29;
	public byte extraByte30;
	public byte spriteOffsetX;
	public byte extraByte31;
	public int[] attackGap;
	public int[] defenseGap;
	public int[][] layoutTable;
	public byte idleCounter;
	public byte extraByte33;
	public int letterboxX;
	public int bossHp2;
	public int letterboxWidth;
	public int fadeTarget;
	public int fadeProgress;
	public int fadeSpeed;
	public int bossMaxHp;
	public int bossLevel;
	public int extraInt45;
	public byte bossSkill;
	public int extraInt46;
	public int extraInt47;
	public short[] puzzleCells;
	public byte mapTileStride;
	public byte extraByte34;
	public byte extraByte35;
	public int viewX2;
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
	public byte pickupTimer;
	public byte pickupItem;
	public int pickupAmount;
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
	public byte progress2;
	public int progressFrac;
	public int[] teamCounts;
	public byte[][] entityRewards;
	public byte[] equippedItems;
	public byte laneIndex;
	public byte nPetOnScreen;
	public byte lives;
	public byte extraByte37;
	public byte extraByte38;
	public byte[] extraBytes6;
	public byte[] extraBytes7;
	public int[] extraIntArr8;
	public int charPos;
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
	public int skillIndex;
	public int skillKind;
	public int[] skillCosts;
	public byte counterR;
	public byte skillVisible;
	public byte skillTop;
	public int skillScroll;
	public String[] itemNames;
	public byte[][] script;
	public byte lastSprite;
	public byte mapNumber;
	public byte bossFlag;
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
	public byte flipMode;
	public byte layoutIndex;
	public int animLoops;
	public byte extraByte46;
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
	public byte menuCursor3;
	public byte counterN2;
	public byte timerB;
	public int luck;
	public byte menuTop;
	public byte menuScroll;
	public byte menuVisible;
	public byte menuCount;
	public byte menuIndex3;
	public byte itemKind;
	public byte extraByte54;
	public int bossTimer2;
	public int itemDef;
	public int itemHp;
	public int itemMp;
	public int bossHp;
	public int skillLuck;
	public int skillHp;
	public int skillSpd;
	public int skillMp;
	public int energy;
	public byte[] bagSlots2;
	public byte[] elementTable;
	public byte[][] waveTable;
	public Sprite animation;
	public byte playSeq;
	public byte heroAnimB;
	public byte cardSet;
	public byte[] mapConfig;
	int focusIndex;
	public boolean extraFlag;
	public byte eventIndex;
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
	public byte fadeState;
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
	private Player player;
	public boolean musicOn;
	public int volume;
	/**
	 * Private flag starting false; only code in this class can set or clear it.
	 */
	private boolean dirty;
	private byte[] stateMask;
	private byte[] cardLevels;
	private byte[] cardRewards;
	private byte[] extraBytes14;
	int musicId;
	int loopCount;
	public byte[] npcFlags;
	private byte deferTimer;
	public Missile menuView;
	public byte battleStage;
	public byte[] menuItems2;
	public byte mainMenuIndex;
	public byte newGame;
	public byte extraByte68;
	public byte extraByte69;
	public int menuArrowOffset;
	public byte[] spriteBytes;
	public int fadeLimit;
	public boolean menuReady;
	public byte[][] duelManTable;
	public byte[][] duelXmlTable;
	public short[][] pointTable;
	public byte[] components;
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
