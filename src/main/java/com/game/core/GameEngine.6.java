package com.game.core;
import java.util.Random;
import java.util.Vector;

public class GameEngine {
    int levelState;
    public static Random random = null;

    public Control.PicLoader loader;
    public int idleTicks = -1;
    public int tick = -1;
    public int centerX;
    public int cellWidth;
    boolean actionReady = true;
    public byte sceneState = 0; // 当前场景
    public byte escapeScene = -1;
    public int scrollX = 0;

    byte defaultAction = 30;

    final byte menuState;
    final byte shopState;
    final byte helpPage;
    final byte colorIndex;
    final byte baseColumn;
    final byte upDirection;
    final byte pauseState;
    final byte loadState;
    final byte saveState;
    final byte titleState;
    final byte optionState;

    public int damageTable[];

    public int currentMap;
    public byte effectId;
    public int itemScore;
    public byte stageResource;
    public byte storedBonus;
    public int comboCount;
    public int lastHitIndex;
    public boolean busy;

    public Player player;
    public BaseActor actors[];
    public Entity scriptTriggers[];

    public short hitCombo;
    public short maxHitCombo;
    public byte comboTimer;
    public byte hitEffectTimer;
    public final byte actionLimit;
    public final byte frameLimit;
    public byte returnScene;
    public byte sceneFlags[];
    public final byte maxSlots;
    public int stageValues[];
    public int partnerCount;
    public int damageTaken;
    public short killCount;
    public short bossKills;
    public int bonusPoints;
    public byte talkState;
    public byte charClass;
    public Panel cursor;
    public byte areaIndex;
    short levelTable[][];
    short mapLayer[][];
    public byte mapIndex;
    public int menuOffset;
    public String descLines[];
    public byte charIndex;
    public byte stance;
    int dropIndex;
    public byte animTable[];
    public byte attackPhase;
    public final byte maxRows;
    public final byte slotCount;
    public final byte shopMode;
    public byte buyState;
    public byte gameMode;

    public Vector drawList; // 排序后的显示动作
    private final byte layerCount;
    public byte hitStunTable[];
    public byte hurtActionTable[];
    public byte upgradeLevel;

    int savedX;
    int savedY;
    int savedDir;
    public byte respawnState;
    public int respawnCountdown;
    public int fadeAlpha;
    public int fadeStep;

    public byte textState;
    public byte textMode;
    public byte charsPerLine;
    public byte textCols;
    public byte flashTimer;
    public int scriptId;
    public String scriptLabels[];
    public byte scriptStep;
    public byte scriptCount;
    public byte scriptDelays[];
    public byte scriptSub;
    public byte animTicks;
    public byte tutorialStep;
    public byte animSlot;
    public int frameIndex;
    public byte loadTargets[];
    public byte slotFrames[][];
    public String tipText;
    public byte tipIndex;
    public byte exitMode;
    public int bossHp;
    public int weaponLevel;
    public int levelNumber;
    public int itemBaseOffset;
    public int critChance;
    public byte avoidState;
    public byte spawnTable[][];
    public Vector bullets;
    public Panel boxes[];
    public int goalValue;
    public byte entityRewards[][];
    public byte stunLevel;
    public byte allyCount;
    public int charPos;
    public int lineIndex;
    int restTimer;
    public byte roundIndex;
    public byte comboTable[][];
    public byte nextBonus;
    public int cooldownTimer;
    public byte attackStyle;
    public byte invulnTimer;
    public int questProgress;
    public int scoreBonus;
    public byte unlockFlags[];
    public InfoPanel infoPanel;
    public byte bossIndex;
    public byte bonusFlag;
    public int spawnTimer;
    public byte spawnLimit;
    public Unit hero;
    public Unit units[];
    public byte hintIndex;
    public int winValues[];
    private byte exitState;
    public byte itemCount;
    public byte saveSlotState;
    public int attackTimer;
    public boolean hasBoss;
    public byte recordTable[][];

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
        Entity lastEntity=null;
        Entity entity;

        for(int i=0;i<bullets.size(); i++){
            entity=(Entity)bullets.elementAt(i);
            if(entity.type==51 && entity.owner==1 && entity.lifetime>=0){
                if(player.attacking && entity.attacking && overlapsRect(player.attackRect(), entity.attackRect()))
                    bullets.removeElementAt(i);
            }
        }
    }

    private void resolveHits() {
        BaseActor enemy;
        boolean enemy_hit = false;
        int targetIndex=-1;
        BaseActor lastEnemy=null;

        for(int i=0;i<actors.length; i++){
            enemy=actors[i];
            enemy.updateRects();
            if(enemy.active && enemy.visible){
                // 玩家攻击到敌人
                if(player.attacking && enemy.hurtable && overlapsRect(player.attackRect(), enemy.hurtRect())){
                    if(targetIndex<0 || enemy.kind>=actors[targetIndex].kind)
                        targetIndex=i;
                    enemy_hit=true;
                    //敌人扣血
                    enemy.facing=faceToward(player.facing, enemy.facing);
                    enemy.damage=calcDamage(i)+random.nextInt()%10;
                    if(player.state>2 && enemy.curHp>0){
                        if(randomBetween(0, 100)<critChance){
                            enemy.damage+=enemy.damage/2;
                            addEffect(enemy.damage, enemy.posX, enemy.posY-40, 1);
                        }
                        else
                            addEffect(enemy.damage, enemy.posX, enemy.posY-40, 0);
                    }
                    else
                        enemy.damage=1;
                    enemy.curHp-=enemy.damage;

                    //短暂眩晕
                    byte attackType=pickFrame(player, enemy);
                    enemy.stunTime=hitStunTable[attackType];

                    if(enemy.act==3 && (enemy.state==6 || enemy.state==5 || enemy.state==20)){
                        enemy.setAction(20);
                    }

                    enemy.hitCount++;
                    enemy.hitByState=player.state;
                    addHitEffect(enemy, -1);
                    tickFrame();
                }
                // 敌人攻击到玩家
                if(player.guardState==0 && enemy.attacking && player.hurtable && overlapsRect(enemy.attackRect(), player.hurtRect())){
                    targetIndex=i;
                    player.act=4;
                    comboCount++;
                    if(comboCount>2){
                        comboCount=0;
                        player.state=hurtActionTable[pickFrame(enemy, player)];
                    }
                    else if(enemy.kind>5)
                    {
                        comboCount=0;
                        player.act=hurtActionTable[pickFrame(enemy, player)];
                    }

                    player.setAction(player.act);
                    addHitEffect(player, -1);//受击特效

                    player.facing=faceToward(enemy.facing, player.facing);

                    player.damage=enemyAttack(enemy.typeId);
                    //攻击附魔
                    if(enemy.bodyIndex>0 && enemy.rawStats!=null){
                        byte attrValue=enemy.rawStats[1], attrType=enemy.rawStats[2];
                        if(attrType==2 && player.poisonFlag==0){
                            if(randomRange(0, 100)<10*attrValue){
                                addPoisonEffect(player.posX, player.posY, 20, -1);
                                player.poisonFlag=1;
                                player.addBuff(5, 3);
                            }
                        }
                        else if(player.burnFlag==0 && attrType==4){
                            player.burnDamage=player.damage/20;
                            addBurnEffect(player.posX, player.posY, 20, -1);
                            player.burnFlag=1;
                        }
                    }

                    if(gameMode==1){
                        if(player.damage<3)
                            player.damage=player.maxHp/100+randomRange(0, 5);
                    }
                    //扣除玩家生命值
                    player.curHp-=player.damage;
                    if(player.curHp<0)
                        player.curHp=0;
                    else
                    {
                        if(player.curHp>player.maxHp)
                            player.curHp=player.maxHp;
                    }

                    damageTaken+=player.damage;
                    lastHitIndex=i;
                }
            }
        }
        if(enemy_hit){
            if(player.state>2)
                tryStartTimer(2);

            // 记录最高连击
            if(hitCombo>maxHitCombo)
                maxHitCombo=hitCombo;
            comboTimer=60;
            hitEffectTimer=3;

            lastHitIndex=targetIndex;
        }
    }

    public byte pickFrame(BaseActor attacker, BaseActor target) {
        int exp = max(GameData.hitLevel(attacker.kind, attacker.state),
                GameData.hurtLevel(target.kind, target.state, target.subKind));
        return (byte) exp;
    }

    public int max(int a, int b) {
        return a >= b ? a : b;
    }

    private void updatePlayerDeath() {
        // 角色血量空管理
        if (player.curHp <= 0) {
            if (player.deathTimer == player.deathTimerStart) {
                player.act = 6;
                player.deathTimer--;
            } else {
                if (player.state != 6)
                    player.deathTimer--;
                player.act = 3;

                if (player.deathTimer <= 0) {
                    respawnPlayer();
                }
            }
        }
    }

    private boolean updateEnemyDeath(BaseActor e) {
        if(e.curHp<=0 && e.deathFlag==0){
            e.deathFlag=1;
            if(sceneState!=34){
                advanceProgress(e.rank);
            }
            killCount++;
            markEnemyDone(e.typeId);
            grantKillReward(hero, e.kind, e.weaponIndex, e.tier);

            for(int i=0; i<units.length; i++)
                if(units[i].role==2)
                    grantKillReward(units[i], e.kind, e.weaponIndex, e.tier);

            if((mapIndex==0 && e.kind==4) || e.kind>4){
                bossKills++;
                if(gameMode==0 && spawnTimer>=spawnLimit-1)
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
                if(e.frame+1>=e.frameCount)
                    e.dyingFlag=1;
            }
        }

        if(e.dyingFlag==1){
            if(e.deathTimer==e.deathTimerStart){
                if(e.state!=6 && e.state!=5 && e.state!=17)
                    e.act=6;
                e.deathTimer--;
            }
            if(e.hitCount==0){
                if(e.state!=6 && e.state!=5 && e.state!=20){
                    if((e.act!=6 && e.act!=5 && e.act!=20) || e.act==17)
                    {
                        e.act=3;
                        e.deathTimer--;
                    }
                }
                else{
                    e.act=3;
                    e.deathTimer--;
                }
            }
            return (e.deathTimer<0);
        }
        return false;
    }



    private void addSorted(Drawable drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else if(((Drawable)drawList.elementAt(len-1)).posY<drawItem.posY)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((Drawable)drawList.elementAt(j)).posY>drawItem.posY)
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

    private void addLast(Drawable drawItem)
    {
        drawList.addElement(drawItem);
    }

    private void insertPending(Drawable drawItem)
    {
        int len=drawList.size();
        if(len==0)
            drawList.addElement(drawItem);
        else
            for(int j=0; j<len; j++)
                if(((Drawable)drawList.elementAt(j)).layer<0)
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
        savedX = player.posX;
        savedY = player.posY;
        savedDir = player.facing;
        if (savedDir == 0)
            player.posX = centerX + 20;
        else
            player.posX = centerX - 20;
        player.posY = 275;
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
        resetPlayer(0, savedX, savedY, player.facing);
        applyEffect(null, 10, 0);
        if (gameMode == 0) {
            setState(17);
        } else {
            setState(34);
        }
    }

    private void handleAction(int action) {
        switch (action) {
            case 6: {
                if (saveSlotState == 0 && gameMode == 1) {
                    entityRewards[0] = copyRow(GameData.itemTable[13] - itemBaseOffset);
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
            player.act = 17;
            player.state = 0;
            respawnState = 2;
        }
        if (player.state == 17)
            player.act = 0;
        tickMenuCursor();
        tickTimerB();
        player.applyAction(player.act);

        if (player.state == 0 && idleTicks > 10) { // 待机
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
        if (bossIndex >= 0 && scriptId == scriptTriggers[bossIndex].scriptId) {
            for (int i = 0; i < units.length; i++) {
                if (units[i].unitId == scriptTriggers[bossIndex].linkedId) {
                    activateUnit(units[i]);
                    if (mapIndex == 0)
                        GameData.eventFlags[4][2][0] = 1;
                }

            }
        }
        redrawText();
        if (returnScene < 0) {
            if (escapeScene == 27) {
                changeState(escapeScene, 2);
            } else if (gameMode == 0) {
                changeState(17, 2);
            } else {
                changeState(34, 2);
            }
        }
    }

    private void loadScript(int index) {
        scriptId = (byte) index;
        String content = Util.padNumber(scriptId, 3);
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

        int i1 = 4;

        GameData.dialogTexts = null;
        GameData.dialogTexts = new String[scriptCount];

        int charIndex = 0;
        int scriptIndex = 0;
        scriptSub = (byte) -1;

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
        textState = -1;
        if (textMode == 5) {
            charPos = 0;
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
                setControlState(32, textState);
        }
    }

    public void redrawText() {
        releaseResource(32);
    }

    private void advanceText(int keyAction) {
        switch (keyAction) {
            case 4:
                if (charPos == descLines[lineIndex].length()) {
                    if (lineIndex < descLines.length - 1) {
                        lineIndex++;
                        charPos = 0;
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
                        charPos = 0;
                        scriptSub = (byte) -1;
                        charIndex = 0;
                    }
                } else {
                    // 直接显示整行
                    if (charPos < descLines[lineIndex].length())
                        charPos = descLines[lineIndex].length();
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
        if (textMode == 5 && scriptSub < 2)
            scriptSub++;
        if (idleTicks % 3 == 0) {
            if (++animTicks > 100)
                animTicks = 0;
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
            if (++animTicks > 100)
                animTicks = 0;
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
                    addBonus(nextBonus);
                } else if (loadTargets[animSlot] == 26) {
                    startEnding();
                } else if (loadTargets[animSlot] == 31) {
                    infoPanel = null;
                    infoPanel = new InfoPanel(readTable("" + effectId + ""), effectId);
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
                        addBonus((byte) -storedBonus);
                        storedBonus = 0;
                        GameData.mapStates[currentMap * GameData.mapStride + 11] = 0;
                    } else {
                        startBattle();
                        addBonus(nextBonus);
                        if (mapIndex == 1) {
                            stageResource = 28;
                            infoPanel = null;
                            infoPanel = new InfoPanel(readTable(""), 68);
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
        int resource = Util.resourceIdOf(command);

        if (resource < 100) {
            if (command > 0)
                loadResource(resource);
            else
                loader.releasePicSet(resource);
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
                    Util.finishLoading();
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
                    switch (areaIndex) {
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

        Util.finishLoading();
    }
}
