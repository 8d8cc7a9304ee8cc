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
      bonusTimer2 = 0;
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
      killCount3 = 0;
      // Begins at -1 rather than 0, which separates its starting value from a countdown that has
      // reached zero.
      countdown = -1;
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
      // bossFlag2 also starts at -1, matching targetIndex, so a fresh engine has no picked entry
      // at index 0.
      bossFlag2 = -1;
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
      attackPhase2 = 0;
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
      baseLevel = 0;
      baseOffset = 0;
      challengeStage = 0;
      charClass = 0;
      pageIndex2 = 0;
      cursorTarget = 0;
      slots = null;
      cursor = null;
      focusArea = 0;
      inSubMenu = 0;
      extraByte12 = 0;
      cursorIndex2 = 0;
      // Thirty-six entries: 1 to 35 in order, then 54 as the last one. Its length matches
      // cardHandle and sceneMusic, so index i can be used across all three.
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
      // Twenty name strings written as Unicode escapes. Many contain separator bars, so code that
      // displays them has to handle those characters.
      extraStrings1 = new String[]{"||\u72f1|||\u5352", "|\u5e97\u5c0f\u4e8c", "||\u5730||\u75de", "||\u5b98||\u5175",
            "||\u6253||\u624b", "||\u5b98||\u5175", "\u8d26\u623f\u5148\u751f", "||\u5bb6||\u4e01",
            "||\u72f1||\u5934", "\u5730\u75de\u5934\u76ee", "||\u5bb6||\u5c06", "||\u7f57||\u82b3",
            "||\u859b||\u4eae", "\u5b87\u6587\u6210\u60e0", "|\u5c24\u4fca\u8fbe", "||\u79e6||\u743c",
            "|\u5355\u96c4\u4fe1", "||\u7f57||\u6210", "\u5b87\u6587\u6210\u90fd", "$\u5b87\u6587\u6210\u90fd$"};
      challengeTexts = null;
      flashTimer2 = 0;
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
      goalX = 0;
      goalY = 0;
      pageTop = 0;
      // Defaults to 6 visible rows, and the compact branch below lowers it to 5.
      maxItems = 6;
      pageRows2 = 5;
      pageCursor = 0;
      delay = 20;
      extraInt14 = 2;
      pageText = null;
      extraInt15 = 9;
      charIndex = 0;
      aiMode = 0;
      effectPhase = 1;
      dropIndex = 20;
      // Ten scene ids for this menu table, while goalFlag is set to 4 on the next line.
      mapData = new byte[]{7, 8, 17, 3, 4, 13, 12, 14, 15, 16};
      goalFlag = 4;
      menuActions = new byte[]{4, -1, 17, 6, 7};
      // Twenty-four flags with only index 3 set to 1, so exactly one entry starts unlocked.
      animTable = new byte[]{0, 0, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      bgIndex = -1;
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
      extraByte21 = 6;
      battleMenu = null;
      // Six rows of three ints whose third value is always 0 or 1. Rows 2 and 4 hold identical
      // values.
      cardTable = new int[][]{{105, 140, 0}, {286, 300, 1}, {240, 274, 0}, {850, 270, 1}, {240, 274, 0}, {50, 274, 0}};
      cardTotal = 0;
      extraInt16 = 0;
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
      shopIndex = 0;
      difficulty = 0;
      flagY = 0;
      shakeTimer = 0;
      difficulty2 = 0;
      facing = 1;
      actByState = new byte[]{14, 15, 21, 22, 23};
      dropRate = 0;
      weaponIndex = 0;
      bossTimer3 = 0;
      // Seven equip slots starting at -1. skillTable and extraBytes4 hold six entries each, so an
      // index of 6 is valid for the slots but not for those two tables.
      extraData = new byte[]{-1, -1, -1, -1, -1, -1, -1};
      skillTable = new byte[]{0, 0, 11, 12, 13, 17};
      extraBytes4 = new byte[]{7, 7, 8, 9, 10, 17};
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
      extraInt17 = 0;
      spentCount = 0;
      respawnState = 1;
      respawnCountdown = 20;
      fadeAlpha = 0;
      fadeStep = 0;
      itemCursor = 0;
      extraShortArr = null;
      category = -1;
      scrollTop = -1;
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
      extraByte24 = 2;
      pageIndex = 0;
      extraBytes5 = null;
      extraByte25 = 0;
      // Seven script lines by default, with a separate maximum of ten.
      menuCursor = 7;
      itemCount = 10;
      leftLane = -1;
      armorSlot = -1;
      mana = -1;
      weaponSlot = -1;
      effectSlot = 0;
      scrollOffset = 0;
      // gold is fixed at 135 here and is not adjusted by the compact branch.
      gold = 135;
      itemOffset = 1;
      // Each spriteId constant holds the number in its own name, for example extraInt27 is 71.
      extraInt23 = 18;
      rootOffset = 19;
      extraInt25 = 37;
      magicItemBase = 38;
      baseLevel2 = 62;
      extraInt26 = 63;
      extraInt27 = 71;
      // Seventeen entries whose last value repeats, the same layout as the black and glow tables.
      extraIntArr3 = new int[]{16303996, 301516668, 586729340, 871942012, 1157154684, 1442367356, 1727580028, 2012792700,
            -1996961924, -1711749252, -1426536580, -1141323908, -856111236, -570898564, -285685892, -473220,
            -473220};
      baseDamage = -1;
      lockState = -1;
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
      attackPower2 = 0;
      attackPrev = 0;
      defenseBase = 0;
      defensePrev = 0;
      agilityBase = 0;
      agilityPrev = 0;
      hpBase = 0;
      bossStage = 0;
      hpPrev = 0;
      critBase = 0;
      dodgeBase = 0;
      dodgeValue = 0;
      attackValue = 0;
      viewX = 0;
      critChance2 = 0;
      viewY = 0;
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
      idleCounter = 0;
      extraByte33 = 0;
      letterboxX = 0;
      bossHp2 = 0;
      letterboxWidth = 0;
      fadeTarget = 0;
      fadeProgress = 0;
      fadeSpeed = 0;
      bossMaxHp = 0;
      bossLevel = 0;
      // extraInt45 starts at 32 whatever the screen size. The compact branch changes defaultAction
      // but not this value.
      extraInt45 = 32;
      bossSkill = 0;
      extraInt46 = 0;
      extraInt47 = 0;
      puzzleCells = null;
      mapTileStride = 6;
      extraByte34 = 2;
      extraByte35 = 0;
      viewX2 = 0;
      bossTimer = 0;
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
      cardHandle = new int[]{0, 15, 13, 5, 6, 13, 0, 10, 27, 30, 25, 24, 18, 21, 20, 13, 0, 0, 11, 9, 24, 24, 19, 12, 8, 20,
            0, 22, 0, 7, 23, 19, 0, 0, 21, 24};
      // Two rows of twelve colors. The second row reads the same forwards and backwards.
      gridCells = new int[][]{{16600397, 16656167, 16711680, 16656167, 16600397, 16615046, 16615046, 16600397, 16656167,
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
      extraIntArr7 = new int[]{0, 0, -50, 0, 50, 0, 0, 50, 0, -50, -50, 50, 50, 50, -50, -50, 50, -50};
      // Six rows of four or five bytes. The first row ends with -2, while the others use -1
      // entries in the middle.
      extraByteMatrix2 = new byte[][]{{58, -1, -1, -2}, {49, 4, 59, -1, -1}, {39, 1, 44, -1, -1}, {40, 3, 55, -1, -1},
            {51, 3, 56, 4, 61}, {47, 2, 52, 4, 62}};
      hpLimit = 0;
      timeLimit = 0;
      timeLeft = 0;
      baseY = 0;
      availableCount = 0;
      killCount2 = 0;
      trickCount = 0;
      gameTime = 0;
      comboBonus = 0;
      bonusTimer = 0;
      elapsedFrames = 0;
      goalValue = 0;
      progress2 = 0;
      progressFrac = 0;
      // Seven party slots. Only the first starts at 0, and the rest are -1.
      teamCounts = new int[]{0, -1, -1, -1, -1, -1, -1};
      // Two rows of five empty slots at -1. equippedItems lists the two rows as 0 then 1.
      entityRewards = new byte[][]{{-1, -1, -1, -1, -1}, {-1, -1, -1, -1, -1}};
      equippedItems = new byte[]{0, 1};
      laneIndex = 0;
      nPetOnScreen = 1;
      lives = 2;
      extraByte37 = 3;
      extraByte38 = 4;
      // Five icon ids, one for each of laneIndex to extraByte38.
      extraBytes6 = new byte[]{11, 12, 13, 10, 9};
      // Both tables repeat the same twelve-entry block twice. The bonus table has three extra
      // zeros, so it holds 27 entries against 24 for the experience table.
      extraBytes7 = new byte[]{20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 20, 13, 10, 5, 0, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0};
      extraIntArr8 = new int[]{160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0, 160, 120, 86, 50, 0, 1, 0, 0, 0, 0, 0, 0};
      charPos = 0;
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
      skillIndex = 0;
      skillCosts = new int[]{14, 15, 24, 9, 9, 9};
      counterR = 0;
      skillVisible = 7;
      skillTop = 0;
      skillScroll = 0;
      // Three type names match the three rows of script, which hold 15, 16 and 25 ids.
      itemNames = new String[]{"\u6b66\u5668", "\u94e0\u7532", "\u7075\u6839"};
      script = new byte[][]{{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, 13, 14, 15},
            {19, 20, 21, 22, 23, 24, 25, 26, 27, 28, 29, 30, 31, 32, 33, 34},
            {38, 39, 40, 41, 42, 43, 44, 45, 46, 47, 48, 49, 50, 51, 52, 53, 54, 55, 56, 57, 58, 59, 60, 61, 62}};
      lastSprite = 0;
      mapNumber = 0;
      bossFlag = 0;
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
      extraByte46 = 2;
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
      menuCursor3 = -1;
      counterN2 = -1;
      timerB = -1;
      luck = 0;
      menuTop = 0;
      menuScroll = 0;
      menuVisible = 7;
      menuCount = 10;
      menuIndex3 = 0;
      itemKind = 0;
      extraByte54 = 0;
      bossTimer2 = 0;
      itemDef = 0;
      itemHp = 0;
      itemMp = 0;
      bossHp = 0;
      skillLuck = 0;
      skillHp = 0;
      skillSpd = 0;
      skillMp = 0;
      energy = 0;
      bagSlots2 = new byte[10];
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
      heroAnimB = -1;
      cardSet = -1;
      mapConfig = null;
      focusIndex = -1;
      extraFlag = false;
      eventIndex = -1;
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
      // cardLevels, cardRewards and extraBytes14 all hold six entries. The two rate arrays start with
      // equal values but are separate objects.
      cardLevels = new byte[]{6, 7, 8, 6, 8, 7};
      cardRewards = new byte[]{5, 4, 5, 4, 5, 4};
      extraBytes14 = new byte[]{5, 4, 5, 4, 5, 4};
      npcFlags = null;
      deferTimer = 0;
      menuView = null;
      battleStage = 0;
      // Eight entries ending in -1, the same length as spriteBytes below, so one index covers
      // both.
      menuItems2 = new byte[]{5, 17, 35, 6, 7, 8, 37, -1};
      mainMenuIndex = 0;
      newGame = 0;
      extraByte68 = 0;
      extraByte69 = 0;
      menuArrowOffset = 0;
      spriteBytes = new byte[]{0, 1, 2, 3, 4, 5, 18, 6};
      fadeLimit = 47;
      duelManTable = null;
      duelXmlTable = null;
      pointTable = null;
      components = null;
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
         menuItems2 = new byte[]{5, 17, 6, 7, 8, -1};
         spriteBytes = new byte[]{0, 1, 3, 4, 5, 6};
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
}
