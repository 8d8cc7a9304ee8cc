package com.game.core;
import java.util.Random;
import java.util.Vector;

public class GameEngine {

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
        Missile lastEntity=null;
        Missile entity;

        for(int i=0;i<bullets.size(); i++){
            entity=(Missile)bullets.elementAt(i);
            if(entity.type==51 && entity.animId==1 && entity.hitCount>=0){
                if(player2.hasDrawBox && entity.hasDrawBox && overlapsRect(player2.getDrawBounds(), entity.getDrawBounds()))
                    bullets.removeElementAt(i);
            }
        }
    }

    private void resolveHits() {
        Character enemy;
        boolean enemy_hit = false;
        int targetIdx=-1;
        Character lastEnemy=null;

        for(int i=0;i<actors.length; i++){
            enemy=actors[i];
            enemy.updateBoxes();
            if(enemy.active && enemy.onScreen){
                // 玩家攻击到敌人
                if(player2.hasDrawBox && enemy.hasHitBox && overlapsRect(player2.getDrawBounds(), enemy.getHitBounds())){
                    if(targetIdx<0 || enemy.kind>=actors[targetIdx].kind)
                        targetIdx=i;
                    enemy_hit=true;
                    //敌人扣血
                    enemy.direction=faceToward(player2.direction, enemy.direction);
                    enemy.damage=calcDamage(i)+random.nextInt()%10;
                    if(player2.state>2 && enemy.curHp>0){
                        if(randomBetween(0, 100)<critChance2){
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
                    byte attackType=pickFrame(player2, enemy);
                    enemy.stunTime=hitStunTable[attackType];

                    if(enemy.act==3 && (enemy.state==6 || enemy.state==5 || enemy.state==20)){
                        enemy.setAction(20);
                    }

                    enemy.hitCount++;
                    enemy.hitByState=player2.state;
                    addHitEffect(enemy, -1);
                    tickFrame();
                }
                // 敌人攻击到玩家
                if(player2.guardState==0 && enemy.hasDrawBox && player2.hasHitBox && overlapsRect(enemy.getDrawBounds(), player2.getHitBounds())){
                    targetIdx=i;
                    player2.act=4;
                    comboCount++;
                    if(comboCount>2){
                        comboCount=0;
                        player2.state=hurtActionTable[pickFrame(enemy, player2)];
                    }
                    else if(enemy.kind>5)
                    {
                        comboCount=0;
                        player2.act=hurtActionTable[pickFrame(enemy, player2)];
                    }

                    player2.setAction(player2.act);
                    addHitEffect(player2, -1);//受击特效

                    player2.direction=faceToward(enemy.direction, player2.direction);

                    player2.damage=enemyAttack(enemy.type);
                    //攻击附魔
                    if(enemy.bodyIndex>0 && enemy.rawStats!=null){
                        byte attrValue=enemy.rawStats[1], attrType=enemy.rawStats[2];
                        if(attrType==2 && player2.dodge==0){
                            if(randomRange(0, 100)<10*attrValue){
                                addPoisonEffect(player2.x, player2.y, 20, -1);
                                player2.dodge=1;
                                player2.setDelta(5, 3);
                            }
                        }
                        else if(player2.stun==0 && attrType==4){
                            player2.guard=player2.damage/20;
                            addBurnEffect(player2.x, player2.y, 20, -1);
                            player2.stun=1;
                        }
                    }

                    if(difficulty2==1){
                        if(player2.damage<3)
                            player2.damage=player2.maxHp/100+randomRange(0, 5);
                    }
                    //扣除玩家生命值
                    player2.curHp-=player2.damage;
                    if(player2.curHp<0)
                        player2.curHp=0;
                    else
                    {
                        if(player2.curHp>player2.maxHp)
                            player2.curHp=player2.maxHp;
                    }

                    baseScore+=player2.damage;
                    targetIndex=i;
                }
            }
        }
        if(enemy_hit){
            if(player2.state>2)
                tryStartTimer(2);

            // 记录最高连击
            if(animFrame2>killCount3)
                killCount3=animFrame2;
            countdown=60;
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
        if (player2.curHp <= 0) {
            if (player2.sightRange == player2.maxMana) {
                player2.act = 6;
                player2.sightRange--;
            } else {
                if (player2.state != 6)
                    player2.sightRange--;
                player2.act = 3;

                if (player2.sightRange <= 0) {
                    respawnPlayer();
                }
            }
        }
    }

    private boolean updateEnemyDeath(Character e) {
        if(e.curHp<=0 && e.deathFlag==0){
            e.deathFlag=1;
            if(sceneState!=34){
                advanceProgress(e.rank);
            }
            expEarned++;
            markEnemyDone(e.type);
            grantKillReward(hero, e.kind, e.weaponIndex, e.tier);

            for(int i=0; i<enemies.length; i++)
                if(enemies[i].status==2)
                    grantKillReward(enemies[i], e.kind, e.weaponIndex, e.tier);

            if((mapIndex==0 && e.kind==4) || e.kind>4){
                bonusTotal++;
                if(difficulty2==0 && spawnTimer>=spawnLimit-1)
                    applyEffect(null, 5, 0);
                openLevelSelect();
            }
        }

        //执行死亡动作
        if(e.deathFlag>0 && e.hitCount==0 && animTable[e.act]==0){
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
            if(e.sightRange==e.maxMana){
                if(e.state!=6 && e.state!=5 && e.state!=17)
                    e.act=6;
                e.sightRange--;
            }
            if(e.hitCount==0){
                if(e.state!=6 && e.state!=5 && e.state!=20){
                    if((e.act!=6 && e.act!=5 && e.act!=20) || e.act==17)
                    {
                        e.act=3;
                        e.sightRange--;
                    }
                }
                else{
                    e.act=3;
                    e.sightRange--;
                }
            }
            return (e.sightRange<0);
        }
        return false;
    }



    private void addSorted(Sprite2 drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else if(((Sprite2)drawList.elementAt(len-1)).y<drawItem.y)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((Sprite2)drawList.elementAt(j)).y>drawItem.y)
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

    private void addLast(Sprite2 drawItem)
    {
        drawList.addElement(drawItem);
    }

    private void insertPending(Sprite2 drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((Sprite2)drawList.elementAt(j)).layer<0)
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
        tickTimerB();
        tickFlag();
        tickTimer2();
        updateObstacles();
        removeInactiveAll();
    }

    private void onIdle(int idleTicks) {

    }

    private void onReset() {
    }

    // 重生系统
    private void respawnPlayer() {
        savedX = player2.x;
        savedY = player2.y;
        savedDir = player2.direction;
        if (savedDir == 0)
            player2.x = centerX + 20;
        else
            player2.x = centerX - 20;
        player2.y = 275;
        respawnState = 1;
        respawnCountdown = 20;
        fadeAlpha = 0;
        fadeStep = 2;
        loadResource(46);
        setState(19);
    }

    private void finishRespawn() {
        releaseResource(46);
        fadeAlpha = 0;
        resetPlayer(0, savedX, savedY, player2.direction);
        applyEffect(null, 10, 0);
        if (difficulty2 == 0) {
            setState(17);
        } else {
            setState(34);
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 6: {
                if (extraByte68 == 0 && difficulty2 == 1) {
                    entityRewards[0] = copyRow(GameData.itemTable[13] - baseLevel2);
                    GameData.switchTable[2][0] = 0;
                    GameData.labelTexts[12] = "";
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

    private void updateIntro2() {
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
            player2.act = 17;
            player2.state = 0;
            respawnState = 2;
        }
        if (player2.state == 17)
            player2.act = 0;
        tickMenuCursor();
        tickTimerB();
        player2.updateTick(player2.act);

        if (player2.state == 0 && idleTicks > 10) { // 待机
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
        if (eventIndex >= 0 && scriptId == enemies2[eventIndex].scriptId) {
            for (int i = 0; i < enemies.length; i++) {
                if (enemies[i].level == enemies2[eventIndex].linkedId) {
                    activateUnit(enemies[i]);
                    if (mapIndex == 0)
                        GameData.eventFlags[4][2][0] = 1;
                }

            }
        }
        redrawText();
        if (bossFlag2 < 0) {
            if (escapeScene == 27) {
                changeState(escapeScene, 2);
            } else if (difficulty2 == 0) {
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

        scrollTop = Byte.parseByte(lines[0]);
        charsPerLine = Byte.parseByte(lines[1]);

        textCols = Byte.parseByte(lines[2]);

        flashTimer = Byte.parseByte(lines[3]);
        scriptCount = (byte) (lines.length - 4);

        scriptLabels = null;
        scriptLabels = new String[scriptCount];
        scriptDelays = null;
        scriptDelays = new byte[scriptCount];

        int i1 = 4;

        GameData.dialogTexts = null;
        GameData.dialogTexts = new String[scriptCount];

        int charIndex = 0;
        int scriptIndex = 0;
        dialogLayout = (byte) -1;

        // 每行格式：标签=头像=文本
        for (int i = 0; i < scriptCount; i++) {
            int end1 = lines[i + i1].indexOf("=");
            int end2 = lines[i + i1].indexOf("=", end1 + 1);
            scriptLabels[i] = lines[i + i1].substring(charIndex, end1);
            scriptDelays[i] = (byte) Integer.parseInt(lines[i + i1]
                    .substring((end1 + 1), end2));
            GameData.dialogTexts[i] = lines[i + i1].substring(end2 + 1);
        }

        scriptStep = 0;
        itemCursor = -1;
        if (scrollTop == 5) {
            typedChars = 0;
            lineIndex = 0;
            descLines = splitText(GameData.dialogTexts[scriptStep], 215 / cellWidth
                    * 2);
        }
        setTextState(scriptDelays[scriptStep]);
        showDialogue();
    }

    public void setTextState(byte state) {
        if (itemCursor != state) {
            itemCursor = state;
            if (itemCursor <= 8)
                setControlState(32, itemCursor);
        }
    }

    public void redrawText() {
        releaseResource(32);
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
        if (scrollTop == 5)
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
        if (scrollTop == 5 && dialogLayout < 2)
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
                    startMenu();
                } else if (loadTargets[animSlot] == 30) {
                    startWorldMap();
                } else if (loadTargets[animSlot] == 17) {
                    startBattle();
                    addBonus(lastSprite);
                } else if (loadTargets[animSlot] == 26) {
                    startEnding();
                } else if (loadTargets[animSlot] == 31) {
                    animation = null;
                    animation = new Sprite(readTable("" + effectId + ""), effectId);
                    setState(17);
                } else if (loadTargets[animSlot] == 32) {
                    if (mapIndex == 0) {
                        byte first = entityRewards[0][2];
                        byte second = entityRewards[1][2];
                        if (first >= 0) {
                            loadEquipment(44 + first);
                            loadResource(11 + first);
                        }
                        if (second >= 0) {
                            loadEquipment(44 + second);
                            loadResource(11 + second);
                        }
                    }
                    setState(17);
                } else if (loadTargets[animSlot] == 27) {
                    if (mapIndex == 3 && currentMap == 9) {
                        addBonus((byte) -bonusItem);
                        bonusItem = 0;
                        GameData.mapStates[currentMap * GameData.mapStride + 11] = 0;
                    } else {
                        startBattle();
                        addBonus(lastSprite);
                        if (mapIndex == 1) {
                            stageResource = 28;
                            animation = null;
                            animation = new Sprite(readTable(""), 68);
                        }
                    }
                } else if (loadTargets[animSlot] == 35) {
                    if (animSlot != 17 && animSlot != 20) {
                        startArena();
                    } else {
                        startBossStage();
                    }
                } else if (loadTargets[animSlot] == 34) {
                    startTitle();
                }
            } else {
                startSplash();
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
                    releaseResource(24);
                    releaseResource(25);
                    releaseResource(26);
                    releaseResource(27);
                    releaseResource(28);
                    releaseResource(defaultAction);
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
                    loadSave(new byte[]{});
                    break;
                case 106:
                    loadSave(new byte[]{});
                    break;
                case 107:
                    switch (mapIndex) {
                        case 0:
                            loadSave(new byte[]{});
                            break;
                        case 1:
                            loadSave(new byte[]{});
                            break;
                        case 2:
                            loadSave(new byte[]{});
                            break;
                        case 3:
                            loadSave(new byte[]{});
                            break;
                        case 4:
                            loadSave(new byte[]{});
                            break;
                        case 5:
                            loadSave(new byte[]{});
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
                    switch (cursorIndex2) {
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
                    prepareStage();
                    break;
                case 121:
                    enterNextStage();
                    break;
            }
        }
    }


    private void loadSave(byte[] resourceIds) {
        int len = resourceIds.length;

        for (int i = 0; i < len; i++)
            loadResource(resourceIds[i]);

        IoUtil.collectGarbage();
    }
}
