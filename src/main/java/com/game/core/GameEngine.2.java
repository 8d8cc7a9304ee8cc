/*
 * Builds the opening state of the game engine. One constructor gives every counter, cursor, timer
 * and lookup table its first value, then ties the engine to its canvas and screen size. Input
 * comes from the constructor arguments and from the static compact flag on the canvas. That flag
 * swaps in a smaller line height, fewer visible rows and a shorter main-menu list before the
 * screen geometry is stored. Once every field holds a value, the constructor works out the screen
 * centre, replaces the shared random generator, runs buffer setup, builds the renderer around this
 * engine, sets up buttons and, only at width 360, creates a background image.
 */
package com.game.core;

import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Image;

/**
 * Nearly all game state lives in package-private and public fields that other classes read and
 * write directly, with no accessor methods in between, so the values set in the constructor are
 * the only defaults those classes see.
 */
public class GameEngine {
   /**
    * Assigned only near the end of the constructor, so it is still null while every earlier
    * assignment and the initBuffer call run.
    */
   ScreenRenderer renderer;
   /**
    * Created only when the screen width is exactly 360. At any other width it keeps its default of
    * null, so drawing code has to allow for a missing image.
    */
   Image background;
   /**
    * Static, so all engines share one generator. Each constructor call replaces it with a new
    * Random, and until the first engine is built it is null.
    */
   public static Random random = null;
   public Control.GameCanvas controller;
   /**
    * Starts at -1 from this initialiser and is set to 0 near the end of the constructor, so -1 can
    * only be seen while construction is still under way.
    */
   public int idleTicks = -1;
   public int screenWidth;
   public int screenHeight2;
   /**
    * Half of screenWidth, rounded down by the right shift in the constructor. For example, 240
    * gives 120 and an odd 175 gives 87.
    */
   public int centerX;
   public int centerY;
   /**
    * Not final, because the compact branch of the constructor lowers it from 30 to 26 after this
    * initialiser has already run.
    */
   byte lineHeight2 = 30;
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
   final byte codeA4;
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
   final byte codeA23;
   final byte codeA24;
   final byte codeA25;
   final byte codeA26;
   final byte codeA27;
   final byte codeA28;
   final byte codeA29;
   final byte codeA31;
   final byte codeA32;
   final byte codeA33;
   final byte codeA34;
   final byte codeA35;
   final byte codeA36;
   final byte codeA37;
   final byte codeA38;
   final byte codeA39;
   final byte codeA40;
   final byte codeA41;
   final byte codeA42;
   final byte codeA43;
   final byte codeA44;
   final byte codeA45;
   final byte codeA46;
   final byte codeA47;
   final byte codeA48;
   final byte codeA49;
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
   final byte codeB4;
   final byte codeB5;
   final byte codeB6;
   final byte codeB7;
   final byte codeB8;
   final byte codeB9;
   final byte codeB10;
   final byte codeB11;
   final byte codeB12;
   final byte codeB13;
   final byte codeB14;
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
   final byte codeB30;
   final byte codeB31;
   final byte codeB32;
   final byte codeB33;
   final byte codeB34;
   final byte codeB35;
   final byte codeB36;
   final byte codeB37;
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
   final byte codeB49;
   final byte codeB50;
   final byte codeB51;
   final byte codeB52;
   final byte codeB53;
   final byte codeB54;
   final byte codeB55;
   final byte codeB56;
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
   final byte codeB68;
   final byte codeB69;
   final byte codeB70;
   final byte codeB71;
   final byte codeB72;
   final byte codeB73;
   final byte codeB74;
   final byte codeB75;
   final byte codeB76;
   final byte codeB77;
   final byte codeB78;
   final byte codeB79;
   final byte codeB80;
   /**
    * Left null by this constructor, so anything indexing it must wait until some other code
    * assigns an array.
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
   public byte subState;
   public byte faceDir;
   public byte attackPhase;
   public int bonusTimer2;
   public byte bonusItem;
   public int comboCount;
   public int lineCount;
   private InputStream inputStream;
   public int soundOn;
   public int targetIndex;
   public boolean needsRedraw;
   public boolean busy;
   public boolean battleRunning;
   public byte dirIndex;
   public boolean paused;
   /**
    * Private, four fixed bytes set in the constructor, and only reachable through code inside this
    * class.
    */
   private byte[] seqIcons;
   public byte menuIndex2;
   public Player player2;
   /**
    * Both the actor and enemy arrays start null, so loops over them need a null check or a later
    * assignment first.
    */
   public Actor[] actors;
   public Enemy[] enemies2;
   public short animFrame2;
   public short spawnCounter;
   public byte countdown;
   /**
    * Final and set once to 60 in the constructor. As a byte it could never hold a value above 127.
    */
   public final byte maxFrames;
   public byte hitEffectTimer;
   public final byte stageFlagMask;
   public byte mode;
   /**
    * Its five entries are the same values as the first five of equipLimits, but the two are
    * separate arrays, so a change to one does not reach the other.
    */
   public byte[] groupSizes;
   public byte menuLimit;
   public byte charCount;
   public byte rowCount;
   public byte colCount;
   public byte modeCount;
   public boolean canMove;
   public final byte hpStep;
   public byte fadeMode;
   public final byte sideMode;
   public final byte zeroFlag;
   public short hpChange;
   public short dmgTotal;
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
   public byte pickedIndex;
   public byte commandTimer;
   public byte commandWindow;
   /**
    * Nine slots, each starting at -1, so a freshly built engine has no non-negative entry in the
    * queue.
    */
   public byte[] commandQueue;
   public int scoreAdd;
   public int totalHits;
   public int colorA;
   public int colorShade;
   public int colorB;
   public int flashCount;
   public int colorRed;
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
   public int[] frameColors;
   public int[] glowColors;
   public byte pendingCard;
   public byte menuIndex;
   /**
    * Both arrays are created zero-filled, with ten and eight entries. The constructor gives no
    * other starting counts.
    */
   public int[] itemCounts;
   public int[] itemSlots;
   public byte specialReady;
   public int[] scoreTable;
   public long startTime;
   public int bonus;
   public int baseScore;
   public int bonusTotal;
   public int roundHits;
   public byte phaseTag;
   public short killCount3;
   public short stepBonus;
   public int chapter;
   public int lastHp;
   public int heroBonusDamage;
   public int heroBonusRange;
   public byte stageChanger;
   public int baseLevel;
   public int baseOffset;
   /**
    * Package-private and set to 20 in the constructor, not in the declaration.
    */
   int frameDelay;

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
      codeA4 = 4;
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
      codeA23 = 23;
      codeA24 = 24;
      codeA25 = 25;
      codeA26 = 26;
      codeA27 = 27;
      codeA28 = 28;
      codeA29 = 29;
      codeA31 = 31;
      codeA32 = 32;
      codeA33 = 33;
      codeA34 = 34;
      codeA35 = 35;
      codeA36 = 36;
      codeA37 = 37;
      codeA38 = 38;
      codeA39 = 39;
      codeA40 = 40;
      codeA41 = 41;
      codeA42 = 42;
      codeA43 = 43;
      codeA44 = 44;
      codeA45 = 45;
      codeA46 = 46;
      codeA47 = 47;
      codeA48 = 48;
      codeA49 = 49;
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
      codeB4 = 4;
      codeB5 = 5;
      codeB6 = 6;
      codeB7 = 7;
      codeB8 = 8;
      codeB9 = 9;
      codeB10 = 10;
      codeB11 = 11;
      codeB12 = 12;
      codeB13 = 13;
      codeB14 = 14;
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
      codeB30 = 30;
      codeB31 = 31;
      codeB32 = 32;
      codeB33 = 33;
      codeB34 = 34;
      codeB35 = 35;
      codeB36 = 36;
      codeB37 = 37;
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
      codeB49 = 49;
      codeB50 = 50;
      codeB51 = 51;
      codeB52 = 52;
      codeB53 = 53;
      codeB54 = 54;
      codeB55 = 55;
      codeB56 = 56;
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
      codeB68 = 68;
      codeB69 = 69;
      codeB70 = 70;
      codeB71 = 71;
      codeB72 = 72;
      codeB73 = 73;
      codeB74 = 74;
      codeB75 = 75;
      codeB76 = 76;
      codeB77 = 77;
      codeB78 = 78;
      codeB79 = 79;
      codeB80 = 80;
      damageTable = null;
      currentMap = 0;
      spawnCount = 0;
      effectId = 0;
      prevStageIndex = 0;
      facingDir = 0;
      dropCount = 0;
      mapTop = 0;
      mapRight = 0;
      mapBottom = 0;
      areaLeft = 0;
      areaTop = 0;
      areaRight = 0;
      subState = 0;
      faceDir = 0;
      attackPhase = 0;
      bonusTimer2 = 0;
      bonusItem = 0;
      comboCount = 0;
      // lineCount starts at 3, one of the few counters here that does not begin at zero.
      lineCount = 3;
      inputStream = null;
      soundOn = 0;
      // Starts at -1 rather than 0, so the starting value can be told apart from index 0.
      targetIndex = -1;
      needsRedraw = false;
      busy = false;
      battleRunning = false;
      dirIndex = 0;
      paused = false;
      // Four fixed bytes, rebuilt on each construction, so every engine gets its own copy of the
      // array.
      seqIcons = new byte[]{17, 6, 7, 4};
      menuIndex2 = 0;
      player2 = null;
      actors = null;
      enemies2 = null;
      animFrame2 = 0;
      spawnCounter = 0;
      // Begins at -1 rather than 0, which separates its starting value from a countdown that has
      // reached zero.
      countdown = -1;
      maxFrames = 60;
      hitEffectTimer = 0;
      stageFlagMask = 3;
      mode = 0;
      groupSizes = new byte[]{7, 7, 8, 9, 10};
      menuLimit = 10;
      charCount = 7;
      rowCount = 5;
      colCount = 4;
      modeCount = 2;
      canMove = true;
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
      // pickedIndex also starts at -1, matching targetIndex, so a fresh engine has no picked entry
      // at index 0.
      pickedIndex = -1;
      commandTimer = 0;
      commandWindow = 32;
      // All nine entries start at -1. The array length is fixed here, so a queue longer than nine
      // commands needs a bigger array.
      commandQueue = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1};
      scoreAdd = 0;
      totalHits = 0;
      colorA = 16771001;
      colorShade = 13745819;
      colorB = 8947848;
      flashCount = 0;
      colorRed = 16711680;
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
      frameColors = new int[]{587202559, 587202559, 1157627903, 1157627903, 1728053247, 1728053247, -1996488705, -1996488705,
            1728053247, 1728053247, 1157627903, 1157627903};
      // Seventeen entries whose last two are equal, so index 15 and index 16 read the same value.
      glowColors = new int[]{789124864, 288295191, 573507863, 858720535, 1143933207, 1429145879, 1714358551, 1999571223,
            -2010183401, -1724970729, -1439758057, -1154545385, -869332713, -584120041, -298907369, -13694697,
            -13694697};
      pendingCard = 0;
      menuIndex = 0;
      itemCounts = new int[10];
      itemSlots = new int[8];
      specialReady = 1;
      scoreTable = new int[5];
      startTime = 0L;
      bonus = 0;
      baseScore = 0;
      bonusTotal = 0;
      roundHits = 0;
      phaseTag = 0;
      killCount3 = 0;
      stepBonus = 0;
      chapter = 0;
      lastHp = 0;
      heroBonusDamage = 0;
      heroBonusRange = 0;
      stageChanger = 0;
      baseLevel = 0;
      baseOffset = 0;
      tickCount = 0;
      cursorCol = 0;
      cursorRow = 0;
      scrollX = 0;
      loadedData = null;
      resourceCache = null;
      frameIndex = 0;
      frameTimer = 0;
      fadeStep = 0;
      fadeLevel = 0;
      // Thirty-six entries: 1 to 35 in order, then 54 as the last one. Its length matches
      // mapExitTargets and mapNpcTypes, so index i can be used across all three.
      mapIds = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15, 16, 17, 18, 19, 20, 21, 22, 23, 24, 25, 26,
            27, 28, 29, 30, 31, 32, 33, 34, 35, 54};
      // Thirty-seven entries. The first thirty are -1 and only the last seven hold non-negative
      // values.
      mapMusicIds = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1,
            -1, -1, -1, -1, -1, -1, 2, 1, 0, 2, 3, 2, 4};
      // npcStates, npcLevels, npcSpriteIds and npcNames each hold twenty entries, so one index
      // reaches the matching entry in all four. Every state starts at -1, and levels range from 1
      // to 6.
      npcStates = new byte[]{-1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1, -1};
      npcLevels = new byte[]{1, 2, 3, 4, 2, 5, 2, 5, 1, 2, 4, 4, 5, 2, 3, 4, 5, 5, 6, 6};
      npcSpriteIds = new byte[]{1, 2, 3, 4, 5, 6, 7, 8, 26, 25, 27, 28, 29, 30, 31, 32, 33, 34, 35, 36};
      // Twenty name strings written as Unicode escapes. Many contain separator bars, so code that
      // displays them has to handle those characters.
      npcNames = new String[]{"||\u72f1|||\u5352", "|\u5e97\u5c0f\u4e8c", "||\u5730||\u75de", "||\u5b98||\u5175",
            "||\u6253||\u624b", "||\u5b98||\u5175", "\u8d26\u623f\u5148\u751f", "||\u5bb6||\u4e01",
            "||\u72f1||\u5934", "\u5730\u75de\u5934\u76ee", "||\u5bb6||\u5c06", "||\u7f57||\u82b3",
            "||\u859b||\u4eae", "\u5b87\u6587\u6210\u60e0", "|\u5c24\u4fca\u8fbe", "||\u79e6||\u743c",
            "|\u5355\u96c4\u4fe1", "||\u7f57||\u6210", "\u5b87\u6587\u6210\u90fd", "$\u5b87\u6587\u6210\u90fd$"};
      npcList = null;
      npcCount = 0;
      talkingNpc = -1;
      dialogPage = 0;
      // Four rows of three values. Each row starts with a number from 7 to 10 and ends with 0 and
      // 1.
      shopEntries = new short[][]{{7, 0, 1}, {8, 0, 1}, {9, 0, 1}, {10, 0, 1}};
      // Six rows whose first values run 18 to 23 in order, followed by a variable number of ids.
      // The last row holds twenty-six values that reach 200, which is why the table is short
      // rather than byte.
      shopItemLists = new short[][]{{18, 2, 3, 12, 13, 39, 46, 50}, {19, 0, 1, 2, 3, 4, 20, 21, 22, 32, 33},
            {20, 0, 1, 2, 3, 5, 6, 8, 9, 11, 13, 14}, {21, 0, 1, 2, 3, 4, 5, 6, 7, 28, 29},
            {22, 0, 1, 2, 3, 7, 20, 21, 22, 35, 36},
            {23, 0, 1, 2, 3, 4, 5, 6, 21, 22, 25, 37, 38, 39, 40, 41, 42, 192, 193, 194, 195, 196, 197, 198, 199,
            200}};
      shopCursor = 0;
      shopScroll = 0;
      shopPage = 0;
      shopMode = 0;
      selectedItem = 0;
      itemScroll = 0;
      sceneState = 0;
      sceneTimer = 0;
      // Defaults to 6 visible rows, and the compact branch below lowers it to 5.
      visibleRows = 6;
      visibleCols = 5;
      listOffset = 0;
      listItemHeight = 20;
      listPadding = 2;
      listItems = null;
      pageSize = 9;
      pageIndex = 0;
      pageCount = 0;
      speedFactor = 1;
      frameDelay = 20;
      // Ten scene ids for this menu table, while mainMenuCount is set to 4 on the next line.
      menuSceneIds = new byte[]{7, 8, 17, 3, 4, 13, 12, 14, 15, 16};
      mainMenuCount = 4;
      returnSceneIds = new byte[]{4, -1, 17, 6, 7};
      // Twenty-four flags with only index 3 set to 1, so exactly one entry starts unlocked.
      unlockFlags = new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      selectedSlot = -1;
      slotWidth = 40;
      hoverSlot = -1;
      slotHeight = 40;
      dragSlot = -1;
      swapSlot = -1;
      iconSize = 40;
      lastIcon = -1;
      maxIcons = 60;
      iconColumns = 5;
      // Sized with the literal 60 instead of maxIcons. Changing maxIcons alone would leave the
      // array at sixty entries.
      iconIds = new int[60];
      animSpeed = 1;
      animFrames = 6;
      animImages = null;
      // Six rows of three ints whose third value is always 0 or 1. Rows 2 and 4 hold identical
      // values.
      spawnPoints = new int[][]{{105, 140, 0}, {286, 300, 1}, {240, 274, 0}, {850, 270, 1}, {240, 274, 0}, {50, 274, 0}};
      scrollOffset = 0;
      scrollTarget = 0;
      // Three offsets spaced one 240 step apart on either side of zero.
      pageOffsets = new int[]{-240, 0, 240};
      // Like the code constants, each viewCode field equals the digit in its name, 0 to 9.
      viewCode0 = 0;
      viewCode1 = 1;
      viewCode2 = 2;
      viewCode3 = 3;
      viewCode4 = 4;
      viewCode5 = 5;
      viewCode6 = 6;
      viewCode7 = 7;
      viewCode8 = 8;
      viewCode9 = 9;
      viewIndex = 0;
      viewTimer = 0;
      subCursor = 0;
      subScroll = 0;
      subPage = 0;
      subStep = 1;
      specialSceneIds = new byte[]{14, 15, 21, 22, 23};
      itemCursor = 0;
      itemPage = 0;
      itemTotal = 0;
      // Seven equip slots starting at -1. equipIcons and equipLimits hold six entries each, so an
      // index of 6 is valid for the slots but not for those two tables.
      equipSlots = new byte[]{-1, -1, -1, -1, -1, -1, -1};
      equipIcons = new byte[]{0, 0, 11, 12, 13, 17};
      equipLimits = new byte[]{7, 7, 8, 9, 10, 17};
      // Each stateCode field equals the number in its name.
      stateCode0 = 0;
      stateCode1 = 1;
      stateCode2 = 2;
      stateCode4 = 4;
      stateCode5 = 5;
      stateCode6 = 6;
      stateCode7 = 7;
      stateCode8 = 8;
      stateCode9 = 9;
      stateCode11 = 11;
      stateCode12 = 12;
      stateCode13 = 13;
      stateCode14 = 14;
      stateCode15 = 15;
      stateCode17 = 17;
      stateCode18 = 18;
      stateCode19 = 19;
      stateCode20 = 20;
      stateCode21 = 21;
      // Every value in the main and sub lists also exists as one of the stateCode constants above.
      // The extra list has three entries.
      stateListMain = new byte[]{9, 8, 7, 11, 12};
      stateListSub = new byte[]{4, 19, 5, 6, 20};
      stateListExtra = new byte[]{21, 15, 22};
      activeState = -1;
      stateTimer = 0;
      stateStep = 0;
      stateDir = 1;
      stateDelay = 20;
      msgTimer = 0;
      msgIndex = 0;
      msgLength = 0;
      msgText = null;
      popupId = -1;
      popupItem = -1;
      popupTarget = -1;
      popupResult = -1;
      popupOwner = -1;
      popupTimer = 0;
      popupImage = null;
      tipId = -1;
      tipItem = -1;
      tipText = null;
      // Seventeen entries with the last value repeated, so index 15 and index 16 give the same
      // color.
      fadeBlackColors = new int[]{0, 285212672, 570425344, 855638016, 1140850688, 1426063360, 1711276032, 1996488704, -2013265920,
            -1728053248, -1442840576, -1157627904, -872415232, -587202560, -301989888, -16777216, -16777216};
      fadeTarget = -1;
      fadeTimer = 0;
      fadeAlpha = 0;
      fadeDir = 0;
      fadePhase = 0;
      // Twenty-one entries, the same count as the rows of stageScripts, so one stage index can
      // reach both tables.
      stageBgIds = new byte[]{3, 11, 4, 17, 15, 30, 30, 26, 31, 27, 32, 27, 32, 32, 27, 32, 32, 35, 35, 34, 35};
      // Every row ends with 102, and every row except the first starts with -100. The entry
      // written as faceDir is read once here, just after faceDir was set to 0, so that row stores
      // 0 and does not follow later changes to faceDir.
      stageScripts = new byte[][]{{100, 102}, {29, -31, 41, 43, 51, 44, 102},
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
      scriptText = "";
      scriptPos = 0;
      scriptLine = 0;
      scriptWait = 0;
      scriptSpeed = 2;
      scriptState = 0;
      scriptImage = null;
      scriptTimer = 0;
      // Seven script lines by default, with a separate maximum of ten.
      scriptLines = 7;
      scriptMaxLines = 10;
      talkerLeft = -1;
      talkerRight = -1;
      talkerFace = -1;
      talkerEmotion = -1;
      talkOffsetX = 0;
      talkOffsetY = 0;
      // talkBoxY is fixed at 135 here and is not adjusted by the compact branch.
      talkBoxY = 135;
      talkBoxStyle = 1;
      // Each spriteId constant holds the number in its own name, for example spriteId71 is 71.
      spriteId18 = 18;
      spriteId19 = 19;
      spriteId37 = 37;
      spriteId38 = 38;
      spriteId62 = 62;
      spriteId63 = 63;
      spriteId71 = 71;
      // Seventeen entries whose last value repeats, the same layout as the black and glow tables.
      fadeGoldColors = new int[]{16303996, 301516668, 586729340, 871942012, 1157154684, 1442367356, 1727580028, 2012792700,
            -1996961924, -1711749252, -1426536580, -1141323908, -856111236, -570898564, -285685892, -473220,
            -473220};
      highlightIndex = -1;
      highlightItem = -1;
      // Exactly three entries, so any index above 2 throws ArrayIndexOutOfBoundsException.
      rarityColors = new int[]{10125338, 13434624, 1058366};
      confirmState = 0;
      confirmCursor = 0;
      // Sixteen entries written as Unicode escapes. Any index above 15 throws
      // ArrayIndexOutOfBoundsException.
      confirmTexts = new String[]{"\u88c5\u5907", "", "\u786e\u8ba4\u53d8\u5356\u5269\u4f59\u7269\u54c1",
            "\u662f\u5426\u5220\u9664", "\u786e\u8ba4\u66ff\u6362\u6b64\u4f4d\u7f6e", "\u7ed1\u5b9a\u4e94\u884c",
            "\u89e3\u9664\u4e94\u884c\u7ed1\u5b9a", "",
            "\u6b64\u7269\u54c1\u4ee5\u88c5\u5907 \u786e\u5b9a\u66ff\u6362", "",
            "\u786e\u5b9a\u5356\u51fa\u7269\u54c1", "\u786e\u5b9a\u8d2d\u4e70\u7269\u54c1",
            "\u786e\u5b9a\u8fdb\u5165\u6218\u5f79", "", "\u786e\u5b9a\u8fd4\u56de\u4e3b\u83dc\u5355", ""};
      confirmType = 0;
      confirmTimer = 0;
      tradeItem = 0;
      tradeCount = 0;
      tradePrice = 0;
      tradeTotal = 0;
      tradeCursor = 0;
      tradeScroll = 0;
      goldAmount = 0;
      expAmount = 0;
      levelUpTimer = 0;
      levelUpStep = 0;
      statPoints = 0;
      statCursor = 0;
      statHp = 0;
      statMp = 0;
      statAttack = 0;
      statDefense = 0;
      statSpeed = 0;
      statLuck = 0;
      statBonus = 0;
      statTotal = 0;
      statIcons = null;
      statImage = null;
      // Two rows, each holding the pair 0 and 1.
      toggleRanges = new int[][]{{0, 1}, {0, 1}};
      toggleIndex = 0;
      toggleTimer = 0;
      questIndex = 0;
      questStep = 0;
      questFlag = 0;
      questTimer = 0;
      questCount = 0;
      questReward = 0;
      questTarget = 0;
      questProgress = 0;
      // fontHeight starts at 32 whatever the screen size. The compact branch changes lineHeight2
      // but not this value.
      fontHeight = 32;
      textScroll = 0;
      textPage = 0;
      textLength = 0;
      textLines = null;
      textRows = 6;
      textMargin = 2;
      mapScrollX = 0;
      mapScrollY = 0;
      mapCursorX = 0;
      // The map cursor moves in steps of 8, the only map value here that does not start at zero.
      mapCursorStep = 8;
      mapCursorY = 0;
      mapViewX = 0;
      mapViewY = 0;
      mapWidth = 0;
      mapHeight = 0;
      mapTile = 0;
      // Thirty-six entries, the same length as mapIds and mapNpcTypes, with zero appearing many
      // times.
      mapExitTargets = new int[]{0, 15, 13, 5, 6, 13, 0, 10, 27, 30, 25, 24, 18, 21, 20, 13, 0, 0, 11, 9, 24, 24, 19, 12, 8, 20,
            0, 22, 0, 7, 23, 19, 0, 0, 21, 24};
      // Two rows of twelve colors. The second row reads the same forwards and backwards.
      pulseColors = new int[][]{{16600397, 16656167, 16711680, 16656167, 16600397, 16615046, 16615046, 16600397, 16656167,
            16656167, 16711680, 16656167},
            {8508413, 6736637, 4964604, 3061243, 1420281, 304632, 304632, 1420281, 3061243, 4964604, 6736637,
            8508413}};
      bossIds = new byte[]{44, 46, 47, 48};
      // Five identical rows that rise by 5 from 5 to 25. Each row is a separate array, so changing
      // one row leaves the others as they are.
      upgradeCosts = new byte[][]{{5, 10, 15, 20, 25}, {5, 10, 15, 20, 25}, {5, 10, 15, 20, 25}, {5, 10, 15, 20, 25},
            {5, 10, 15, 20, 25}};
      upgradeSlot = -1;
      upgradeLevel = 0;
      upgradeTimer = 0;
      gridSize = 24;
      gridColumns = 4;
      // Eighteen ints forming nine pairs, with every component equal to -50, 0 or 50.
      effectOffsets = new int[]{0, 0, -50, 0, 50, 0, 0, 50, 0, -50, -50, 50, 50, 50, -50, -50, 50, -50};
      // Six rows of four or five bytes. The first row ends with -2, while the others use -1
      // entries in the middle.
      skillChains = new byte[][]{{58, -1, -1, -2}, {49, 4, 59, -1, -1}, {39, 1, 44, -1, -1}, {40, 3, 55, -1, -1},
            {51, 3, 56, 4, 61}, {47, 2, 52, 4, 62}};
      skillIndex = 0;
      skillTimer = 0;
      skillStep = 0;
      skillTarget = 0;
      skillDamage = 0;
      skillRange = 0;
      skillCooldown = 0;
      skillCost = 0;
      skillLevel = 0;
      skillEffect = 0;
      comboTimer = 0;
      comboStep = 0;
      comboBonus = 0;
      comboLimit = 0;
      // Seven party slots. Only the first starts at 0, and the rest are -1.
      partyMembers = new int[]{0, -1, -1, -1, -1, -1, -1};
      // Two rows of five empty slots at -1. formationOrder lists the two rows as 0 then 1.
      formationSlots = new byte[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
      formationOrder = new byte[]{0, 1};
      slotCode0 = 0;
      slotCode1 = 1;
      slotCode2 = 2;
      slotCode3 = 3;
      slotCode4 = 4;
      // Five icon ids, one for each of slotCode0 to slotCode4.
      slotIconIds = new byte[]{11, 12, 13, 10, 9};
      // Both tables repeat the same twelve-entry block twice. The bonus table has three extra
      // zeros, so it holds 27 entries against 24 for the experience table.
      levelBonusTable = new byte[]{20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      levelExpTable = new int[]{160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0, 160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0};
      levelIndex = 0;
      levelTimer = 0;
      levelStep = 0;
      levelImage = null;
      panelWidth = 240;
      panelHeight = 40;
      panelX = 0;
      panelRowHeight = 13;
      panelY = 0;
      panelScroll = 0;
      panelCursor = 0;
      panelTimer = 0;
      panelState = 0;
      panelItem = 0;
      panelIconIds = new int[]{14, 15, 24, 9, 9, 9};
      rewardIndex = 0;
      rewardCount = 7;
      rewardTimer = 0;
      rewardStep = 0;
      // Three type names match the three rows of equipItemIds, which hold 15, 16 and 25 ids.
      equipTypeNames = new String[]{"\u6b66\u5668", "\u94e0\u7532", "\u7075\u6839"};
      equipItemIds = new byte[][]{{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34},
            {38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62}};
      equipCursor = 0;
      equipScroll = 0;
      equipType = 0;
      equipTimer = 0;
      forgeCursor = 0;
      forgeLevel = 0;
      forgeCost = 0;
      forgeTimer = 0;
      forgeResult = 0;
      forgeStep = 0;
      mixCursor = 0;
      mixItemA = 0;
      mixItemB = 0;
      mixResult = 0;
      mixTimer = 0;
      mixStep = 0;
      mixCount = 0;
      mixLimit = 2;
      mixImages = null;
      mixData = null;
      groundTiles = null;
      objectTiles = null;
      tileOffsetX = 0;
      tileOffsetY = 0;
      tileCols = 0;
      tileRows = 0;
      tileImage = null;
      // Fifteen rows. The first three share a longer common start, and the rest all begin 0, 39,
      // 53, 38.
      sceneResourceIds = new int[][]{{64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56},
            {64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56, 1, 49},
            {64, 0, 79, 38, 53, 39, 46, 47, 44, 45, 48, 56, 26, 49, 76}, {0, 39, 53, 38, 68, 72},
            {0, 39, 53, 38, 68, 70}, {0, 39, 53, 38, 68, 70}, {0, 39, 53, 38, 65, 25, 3, 13},
            {0, 39, 53, 38, 65, 25, 3, 13}, {0, 39, 53, 38, 66, 29, 31, 57, 37, 27, 12},
            {0, 39, 53, 38, 66, 29, 31, 57, 37}, {0, 39, 53, 38, 66, 32}, {0, 39, 53, 38, 69},
            {0, 39, 53, 38, 69, 33}, {0, 39, 53, 38, 69, 34}, {0, 39, 53, 38, 66, 76, 78}};
      sceneImages = null;
      sceneLayerCount = 5;
      sceneIndex = 0;
      leaderIndex = -1;
      followerIndex = -1;
      targetActor = -1;
      lockedActor = -1;
      hoverActor = -1;
      actorCount = 0;
      actorTimer = 0;
      actorStep = 0;
      actorMax = 7;
      actorSpacing = 10;
      cameraX = 0;
      cameraY = 0;
      cameraTargetX = 0;
      cameraTargetY = 0;
      cameraSpeed = 0;
      shakeTimer = 0;
      shakeX = 0;
      shakeY = 0;
      shakePower = 0;
      flashTimer = 0;
      flashColor = 0;
      flashStep = 0;
      flashRepeat = 0;
      inputBuffer = new byte[10];
      comboSequence = new byte[]{0, 1, 2, 3, 4, 1, 4, 3, 0, 2, 3, 0, 4, 2, 1};
      // Six rows of differing lengths. An index that is valid in one row may be out of range in
      // another.
      sceneSpriteIds = new byte[][]{{71, 77, 75, 76, 78, 52, 50, 62, 54, 0, 1, 9, 17, 26, 25, 51, 49, 43, 57, 39, 58, 15, 23, 7,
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
      sceneSprites = null;
      spriteIndex = 0;
      spriteTarget = -1;
      spriteOwner = -1;
      spriteImage = null;
      spriteFrame = -1;
      spriteLoaded = false;
      spriteLoadId = -1;
      spriteFrames = null;
      spriteData = null;
      spriteLayers = 9;
      spriteLayer = 0;
      cutsceneId = -1;
      cutsceneStep = 0;
      cutsceneTimer = 0;
      cutsceneFrame = 0;
      cutsceneImage = null;
      cutsceneData = null;
      cutsceneActor = -1;
      cutsceneFlag = 0;
      // Twelve ints, read as three groups of four.
      logoRects = new int[]{94, 155, 60, 12, 60, 145, 120, 30, 17, 128, 204, 63};
      logoTimer = 0;
      logoStep = 0;
      logoIndex = -1;
      logoImage = null;
      splashImage = null;
      splashData = null;
      splashId = -1;
      splashTimer = 0;
      splashFrames = 4;
      statusText = "";
      statusTimer = 0;
      statusLines = 6;
      statusScroll = 0;
      statusIndex = 0;
      // Twenty ints, read as five groups of four. Some groups begin with negative values.
      buttonRects = new int[]{-10, 275, 15, 15, -10, 213, 78, 77, 1, 160, 120, 130, 1, 107, 168, 183, 1, 100, 182, 190};
      // Thirty-six entries matching mapIds in length. Most are -1, and the rest take the values 0,
      // 1, 2, 3 or 9.
      mapNpcTypes = new byte[]{-1, -1, -1, 0, 0, -1, -1, -1, -1, -1, 1, 1, 1, -1, -1, -1, -1, 9, 2, 3, -1, -1, -1, -1, -1, 1,
            1, 9, -1, -1, 2, -1, -1, -1, 1, 1};
      buttonPressed = -1;
      buttonHeld = false;
      buttonSize = 40;
      touchEnabled = false;
      bossMapIds = new byte[]{3, 4, 10, 11, 12, 13, 17, 30, 19, 25, 26, 30, 27, 34, 35};
      // dropTypes, dropRatesA and dropRatesB all hold six entries. The two rate arrays start with
      // equal values but are separate objects.
      dropTypes = new byte[]{6, 7, 8, 6, 8, 7};
      dropRatesA = new byte[]{5, 4, 5, 4, 5, 4};
      dropRatesB = new byte[]{5, 4, 5, 4, 5, 4};
      dropItems = null;
      dropIndex = 0;
      dropImage = null;
      dropTimer = 0;
      // Eight entries ending in -1, the same length as mainMenuIcons below, so one index covers
      // both.
      mainMenuScenes = new byte[]{5, 17, 35, 6, 7, 8, 37, -1};
      menuCursorX = 0;
      menuCursorY = 0;
      menuScroll = 0;
      menuTimer = 0;
      menuStep = 0;
      mainMenuIcons = new byte[]{0, 1, 2, 3, 4, 5, 18, 6};
      menuIconBase = 47;
      mapData = null;
      mapFlags = null;
      mapObjects = null;
      mapImage = null;
      mapEvents = null;
      mapLinks = null;
      mapTiles = null;
      mapPalette = null;
      mapTriggers = null;
      // Three zero bytes, created fresh for each engine.
      mapState = new byte[]{0, 0, 0};
      // smaller layout and shorter menus on the compact screen
      if (Control.GameCanvas.compactMode) {
         // Reads the static compact flag once, so changing the flag later does not touch an engine
         // already built. Both menu arrays shrink from eight entries to six together: scenes 35
         // and 37 and icons 2 and 18 are dropped, which keeps the two lists the same length.
         lineHeight2 = 26;
         visibleRows = 5;
         mainMenuScenes = new byte[]{5, 17, 6, 7, 8, -1};
         mainMenuIcons = new byte[]{0, 1, 3, 4, 5, 6};
      }
      this.controller = controller;
      this.screenWidth = screenWidth;
      this.screenHeight2 = screenHeight2;
      // A right shift by one halves the value and rounds down. A width of 360 gives 180, and a
      // height of 320 gives 160.
      centerX = this.screenWidth >> 1;
      centerY = this.screenHeight2 >> 1;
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
}
