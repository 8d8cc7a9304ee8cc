/*
 * Runs scripted story sequences, scrolls and clamps the map view, and loads packed game resources.
 * A script's step records are copied from GameData into stepData. loadStep then decodes one
 * fixed-width record at a time into the step fields. updateStep advances those fields each tick,
 * and handleKey2 lets the confirm key jump ahead; both call nextStep, which ends in finishStep
 * picking the next scene from mapIndex and lastSprite. A small fade state machine, kept in
 * idleCounter and driven by setFade and updateFade, frames each step. The resource readers decode
 * a length-prefixed format whose numbers switch between one-byte and two-byte encoding through one
 * static flag.
 */
package com.game.core;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import javax.microedition.lcdui.Graphics;

/**
 * 游戏引擎类
 * 负责游戏地图管理、剧情对话、事件处理等核心游戏功能
 */
public class GameEngine {
  // >>> new fields
  // after: duelFiveTable
  /**
   * Shared by every reader and all nested reads of one stream, so a mode switch inside one element
   * carries over to the next.
   */
  private static boolean compressedFlag = false;
  // <<< new fields

  /**
   * Runs after a script's last step. lastSprite counts finished scripts and selects the follow-up
   * scene for the current mapIndex. Fade state 3 shrinks fadeProgress to 0 and then returns the
   * fade to idle.
   */
  private void finishStep() {
    lastSprite++;

    setFade((byte) 1,  0, 0, screenWidth, screenHeight);
    setStateThree();

    cutsceneFrames = null;

    applyControl(35);
    applyControl(49);

    // 剧情执行完毕，判断下一场景
    if (spawnTimer >= spawnLimit) {
      // Hit ratio as a whole percentage: baseScore 30 with maxHp 120 gives 25. Integer
      // division truncates, and a maxHp of 0 would throw ArithmeticException.
      roundHits = baseScore * 100 / player2.maxHp;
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
          player2.x = 330;
          player2.y = 154;
          player2.direction = 0;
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
  private void handleKey2(int c) {
    if (stepType == 3) {
      switch (c) {
        case 14:
          if (charPos == lines[lineIndex].length() && lineIndex == lines.length - 1) {
            nextStep();
          } else if (lineIndex < lines.length - 1) {
            lineIndex++;

            charPos = 0;
          } else {
            charPos = lines[lineIndex].length();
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
          // This only blocks when extraByte68 is not 1, mapIndex is 0 and bossFlag is 4, so step 4 of
          // map 0's script cannot be skipped until handleEvent sets extraByte68 to 1.
          if (extraByte68 == 1 || (mapIndex == 0 && bossFlag != 4) || (mapIndex != 0)) {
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

    applyControl(49);

    switch (stepType) {
      case 0:
        charIndex = 0;
        charPos = 0;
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

        overlaps(GameData.markers[markerKind],
            stepX,
            stepY,
            stepWidth,
            stepHeight,
            timer, imageIndex, flipMode);

        // Bars grow toward fadeTarget 55. Starting from 0 with speed 2, the step is raised before
        // it is added, giving 3, 7, 12, 18, 25, 33, 42, 52, and then the value is clamped to 55 on
        // the ninth tick.
        setFade(0, -55, screenWidth, 55, 2);
        setStateOne();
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
        setControlState(49, markerKind);

        setFade(0, -55, screenWidth, 55, 2);
        setStateOne();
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
          setFade(0, -30, screenWidth, 30, 2);
          setStateOne();
        } else {
          setStateFour();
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

        setControlState(49, markerKind);

        setFade(0, -55, screenWidth, 55, 2);
        setStateOne();

        charPos = 0;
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
        aiMode = 0;
        lines = readShortArrayLines("/data/d/cart" + IoUtil.padNumber(imageIndex, 3) + ".tx");
        break;
      default:
        break;
    }
  }

  /**
   * scriptIndex maps an id (stepIndex cast to byte, plus 1) to a script number. scriptRanges holds
   * a start step and a step count for each script. The copy spans count times stepStride ints.
   * Loading resumes at bossFlag, which this method does not reset.
   */
  public void loadScript2(int stepIndex) {
    short cart = GameData.scriptIndex[(byte) stepIndex + 1];
    int stepOffset = GameData.scriptRanges[cart * 2] * GameData.stepStride;
    stepCount = (byte) GameData.scriptRanges[cart * 2 + 1];
    stepData = new int[stepCount * GameData.stepStride];
    for (int i = 0; i < stepData.length; i++) {
      stepData[i] = GameData.scriptData[stepOffset + i];
    }
    loadStep(bossFlag);
  }

  public void nextStep() {
    // Per-step timers are cleared before the next record is decoded, so a new step always starts
    // at frame 0. bossFlag stays at stepCount after the last step.
    bossFlag++;
    stepTimer = 0;
    aiMode = 0;
    hpIndex = 0;

    if (bossFlag >= stepCount) {
      finishStep();
    } else {
      loadStep(bossFlag);
    }
  }

  private void updateStep() {
    // Once the step's timer reaches lastFrame and no message is live, the fade fields are set up
    // for the closing fade.
    if (stepTimer == lastFrame && hasLiveMessage() == 0) {
      setFade((byte) 0, 0, 0, screenWidth, screenHeight);
    }

    if (stepStatus() == 0) {
      nextStep();
    }

    // While a message is live, every step timer below is frozen.
    if (hasLiveMessage() != 0) return;

    switch (stepType) {
      case 0:

        if (aiMode == 0) {
          stepTimer++;
        }

        // After 15 ticks the hint text is advanced through advanceDwell and the timer is held at
        // 15. This happens only while charIndex is 0 and hints exist.
        if (stepTimer >= 15 && charIndex == 0 && descLines != null) {
          dropIndex = 10;

          advanceDwell(descLines[lineIndex].length(), 10, (byte) (descLines.length - 1), 0);
          stepTimer = 15;
        }

        break;
      case 1://停 (单位时间帧)
        stepTimer++;
        break;
      case 2://剧情动画
        if (imageIndex >= 0) {
          stepTimer++;

          // Events are records of extraByte46 values: a trigger frame followed by an action. An
          // action below -100 advances the stage, so -103 gives stage 3. Any other negative action
          // queues a command, so -7 queues command 7. A non-negative action loads that script.
          if (stepTimer == GameData.cartoonEvents[animLoops * extraByte46]) {

            if (GameData.cartoonEvents[animLoops * extraByte46 + 1] < -100) {
              advanceStage(-GameData.cartoonEvents[animLoops * extraByte46 + 1] - 100);
            } else if (GameData.cartoonEvents[animLoops * extraByte46 + 1] < 0) {
              queueCommand(-GameData.cartoonEvents[animLoops * extraByte46 + 1]);
            } else {
              loadScript(GameData.cartoonEvents[animLoops * extraByte46 + 1]);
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
            setStateFour();
          }

          stepTimer++;
        }
        break;
      case 3://剧情对话
        // charPos is advanced elsewhere. Once a line is complete, aiMode must exceed 20,
        // i.e. 21 ticks, before the next line starts. On the last line stepTimer is pinned to
        // lastFrame so the step can end.
        if (charPos == lines[lineIndex].length()) {
          aiMode++;

          if (aiMode > 20) {
            if (lineIndex < lines.length - 1) {
              lineIndex++;
              charPos = 0;
              aiMode = 0;
            } else {
              charPos = lines[lineIndex].length();
              stepTimer = lastFrame;
            }
          }
        }


        break;
      default:
        break;
    }
  }

  public void setStateOne() {
    idleCounter = 1;
  }

  public void setStateTwo() {
    idleCounter = 2;
  }

  public void setStateThree() {
    idleCounter = 3;
  }

  public void setStateFour() {
    idleCounter = 4;
  }

  public void setStateIdle() {
    idleCounter = 0;
  }

  /**
   * Parameter names differ from the fields they fill. updateFade reads only fadeTarget and
   * fadeSpeed, and fadeProgress is left alone, so a new fade continues from the current position.
   */
  public void setFade(int min, int fadeStart, int fadeMax, int fadeTarget, int fadeSpeed) {
    this.letterboxX = min;
    this.bossHp2 = fadeStart;
    this.letterboxWidth = fadeMax;
    this.fadeTarget = fadeTarget;
    this.fadeSpeed = fadeSpeed;
  }

  /**
   * idleCounter states: 0 idle, 1 grow to fadeTarget, 2 hold, 3 shrink to 0 then go idle, 4 shrink
   * to 30 then hold. Each endpoint resets fadeSpeed to 2, so the next phase starts with a step of
   * 3.
   */
  public void updateFade() {
    switch (idleCounter) {
      case 0:
        break;
      case 1: //淡出
        fadeSpeed++;
        fadeProgress += fadeSpeed;

        if (fadeProgress >= fadeTarget) {
          fadeProgress = fadeTarget;
          fadeSpeed = 2;

          setStateTwo();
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
          setStateIdle();
        }
        break;
      case 4:
        fadeSpeed++;
        fadeProgress -= fadeSpeed;
        if (fadeProgress <= 30) {
          fadeProgress = 30;
          fadeSpeed = 2;
          setStateTwo();
        }
        break;
    }
  }

  private void startMission() {
    // bossMaxHp, bossSkill and bossLevel are the counters updateIntro uses, so they are zeroed
    // before state 30 begins.
    updateStats();

    bossMaxHp = 0;
    bossSkill = 0;
    bossLevel = 0;

    player2.x = centerX;
    player2.y = 275;
    player2.direction = 0;
    // Must run after the player is placed, because it advances mapIndex and saves the record.
    unlockRole();

    applyControl(45);
    setKeyAction(46);

    changeState(30, 2);
  }

  public void updateIntro() {
    // Stages 0 to 2 each last 6 ticks, since bossLevel counts 1 to 6 and resets on 6. Stage 3
    // lasts 51 ticks, until bossMaxHp exceeds 50. Stage 4 then moves the menu cursor every tick.
    if (bossSkill < 3) {
      bossLevel++;
      if (bossLevel > 5) {
        bossLevel = 0;
        bossSkill++;
      }
    } else if (bossSkill == 3) {
      bossMaxHp++;
      if (bossMaxHp > 50) {
        bossSkill = 4;
        setMenuCursor(5);
      }
    } else if (bossSkill == 4) {
      tickMenuCursor();
    }

    // act is cleared every tick. extraInt16 counts ticks without movement, and every 100th one
    // calls setAction(1) before the final setAction with player2.act.
    player2.act = 0;

    if (player2.state == 0) {
      extraInt16++;
      if (extraInt16 % 100 == 0) {
        player2.setAction(1);
      }
    } else {
      extraInt16 = 0;
    }

    player2.setAction(player2.act);
  }

  private void handleEvent(int s) {
    if (s == 6) {
      // extraByte68 becomes 1 here, so this block runs at most once per save. Setting it also unlocks
      // skipping step 4 in handleKey2. Slot 0 is rebuilt from baseValues[13] minus baseLevel2, and
      // the record is written.
      if (difficulty2 == 0 && extraByte68 == 0) {
        entityRewards[0] = createSlots(GameData.baseValues[13] - baseLevel2);
        GameData.flagGrid[2][0] = 0;
        extraByte68 = 1;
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
    dirIndex = 1;

    // 开启新战役数据
    if (mapIndex < maxItems - 1 && teamCounts[mapIndex] < 0) {
      teamCounts[mapIndex] = 0;
      pageCount = (byte) indexOf2(teamCounts, -1);

      GameData.messages[11] = ("开启新战役“" + GameData.battleNames[mapIndex] + "”");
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
    // Centres the current node on screen. With centerX 120, node x 300 and width 40, viewX2 is 120
    // - 300 - 20 = -200.
    viewX2 = centerX - posX - widthTime / 2;
    bossTimer = centerY - height - lengthTime / 2;

    // Entries 0 and 2 of the role's four cardHandle nodes give the x limits, and entries 1 and 3
    // give the y limits. Each limit carries a 20-pixel margin.
    maxViewX = centerX - puzzleCells[cardHandle[role * 4] * mapTileStride + 1] - 20;
    minViewX = centerX - puzzleCells[cardHandle[role * 4 + 2] * mapTileStride + 1] - 20;
    maxViewY = centerY - puzzleCells[cardHandle[role * 4 + 1] * mapTileStride + 2] - 20;
    minViewY = centerY - puzzleCells[cardHandle[role * 4 + 3] * mapTileStride + 2] - 20;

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
    // nBKeys 0 to 3 scrolls by scrollSpeed. bossTimer holds the view's y offset.
    switch (nBKeys) {
      case 0:
        bossTimer += scrollSpeed;
        break;
      case 1:
        bossTimer -= scrollSpeed;
        break;
      case 2:
        viewX2 += scrollSpeed;
        break;
      case 3:
        viewX2 -= scrollSpeed;
        break;
    }

    // The max limits are applied before the min limits, so if a min exceeds its max the min wins.
    if (viewX2 > maxViewX) viewX2 = maxViewX;
    if (bossTimer > maxViewY) bossTimer = maxViewY;

    if (viewX2 < minViewX) viewX2 = minViewX;
    if (bossTimer < minViewY) bossTimer = minViewY;
  }

  private void updateView() {
    clampView();
  }

  public void loadMap(int mapId) {
    puzzleCells = null;
    // Maps 1 and 2 are split into sub-maps chosen by getMapId: mapIndex 1 with currentMap 15 loads
    // sub-map 12. Other maps use mapIndex directly.
    puzzleCells = loadShortData("/data/map/" + IoUtil.padNumber((mapIndex == 1 || mapIndex == 2) ? getMapId() : mapIndex, 3) + ".little");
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
      for (int i = 0; i < GameData.mapLinks[currentMap].length; i++) {
        short pre = GameData.mapLinks[currentMap][i][9];
        if (pre > 0) {
          short curr = GameData.mapLinks[currentMap][i][6];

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
    byte[] aData = new byte[4];

    InputStream is = null;
    try {
      String filePath = "/data/man/" + IoUtil.padNumber(mapId, 2) + ".gx";

      is = filePath.getClass().getResourceAsStream(filePath);

      is.read(aData);

      byte[] bData = new byte[IoUtil.bytesToInt(aData)];

      is.read(bData);

      is.close();
      is = null;

      dis = new DataInputStream(new ByteArrayInputStream(bData));

      // 每段数据前的标记字节为负时表示该段存在
      byte b;

      b = dis.readByte();
      if (b < 0) {

      }
      b = dis.readByte();

      if (b < 0) {
        // The count gives records of 5 shorts, followed by a separately counted index array.
        // Points below use 2 shorts per record and both box tables use 4.
        GameData.partData[mapId] = new short[dis.readInt() * 5];
        for (int i = 0; i < GameData.partData[mapId].length; i++) {
          GameData.partData[mapId][i] = dis.readShort();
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
        GameData.boxData[mapId] = new short[dis.readInt() * 4];
        for (int i = 0; i < GameData.boxData[mapId].length; i++) {
          GameData.boxData[mapId][i] = dis.readShort();
        }
      }

      b = dis.readByte();
      if (b < 0) {
        GameData.extraBoxData[mapId] = new short[dis.readInt() * 4];
        for (int i = 0; i < GameData.extraBoxData[mapId].length; i++) {
          GameData.extraBoxData[mapId][i] = dis.readShort();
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
    byte[] aData = new byte[4];

    // 返回的信息阵列
    short[][][] data = null;

    try {
      String filePath = "/data/map/" + IoUtil.padNumber(mapId, 2) + ".mon";
      InputStream is = filePath.getClass().getResourceAsStream(filePath);

      is.read(aData);

      byte[] bData = new byte[IoUtil.bytesToInt(aData)];

      is.read(bData);

      is.close();
      is = null;

      dis = new DataInputStream(new ByteArrayInputStream(bData));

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
      return new Object().getClass().getResourceAsStream(url);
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
}
