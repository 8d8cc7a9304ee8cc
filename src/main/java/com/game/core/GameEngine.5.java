/*
 * Runs one screen of a scrolling beat-'em-up, one frame at a time. clearBoard is the per-frame
 * entry: it shows a one-time startup reward, handles a pending sell screen, or clears drawList and
 * runs hero input, monster AI, camera and actor updates, exit checks and the battle on/off cycle,
 * in that order. Monster behaviour is a state machine stored in each actor's spawnTick, with
 * stepsLeft as its countdown. chooseMonsterAction picks attack states from distances and a random
 * roll, and drawSprite then carries out the current state. All steps share player2, the actors
 * array, the scroll offsets and the battleRunning/canMove flags.
 */
package com.game.core;
import java.util.Random;
import java.util.Vector;

public class GameEngine {
    boolean debugMode = false;
    /**
     * nextRandom dereferences this, so it must be assigned before any AI frame or randomRange2
     * call runs.
     */
    public static Random random = null;
    public int screenWidth;
    public int screenHeight2;
    /**
     * Screen x where the camera tries to keep the hero; updateView2 derives scrollX as centerX -
     * player2.x.
     */
    public int centerX;
    /**
     * Holds scrollX from before this frame's recompute; updateView2 passes it to scrollTo.
     */
    public int prevCameraX;
    final byte idleAnim;
    final byte dirUp;
    final byte dirDown;
    final byte attackPower;
    final byte baseAtk;
    final byte keySelect;
    final byte castAnim;
    final byte critChance;
    final byte flyRate;
    final byte itemKey;
    final byte backKey;
    final byte maxHp;
    public final byte cooldown;
    public int[] damageTable;
    public int[] damageTable2;

    public byte currentCard;
    private final byte ducking;
    public Mission hero;
    /**
     * Emptied with setSize(0) at the start of every normal frame and refilled by updateView2 and
     * updateMonsters, so nothing left over from an earlier frame stays in it.
     */
    public Vector drawList;

    public byte pageIndex2;
    /**
     * scrollX and scrollY are clamped by updateView2 to the range [maxScrollX, 0] and [maxScrollY,
     * 0], so both max values are expected to be zero or negative.
     */
    public int scrollX = 0;
    public int scrollY = 0;
    public int maxScrollX = 0;
    public int maxScrollY = 0;

    /**
     * Used as the vertical anchor: scrollY = cameraX - player2.y.
     */
    public int cameraX = 0;
    /**
     * -1 means no key this frame; 0 to 4 select move or attack in applyHeroAction, and 12 and 13
     * keep the act already set by a skill.
     */
    int lastKey = -1;
    /**
     * Gates monster AI (nothing before 20), damage over time (every 32nd value) and the combo
     * reset (every 1000th); startBattle sets it back to 0.
     */
    public int tick = -1;
    /**
     * Starts at -1 and wraps from above 10000 to 10, so the value 9 is reached only once, on the
     * tenth clearBoard call; this makes the startup branch run a single time.
     */
    public int gameTicks = -1;
    public int cellHeight;
    /**
     * mapBottom and areaLeft are the lowest and highest x clampMonster allows; areaTop and
     * areaRight are the lowest and highest y.
     */
    public int mapBottom;
    public int areaLeft;
    public int areaTop;
    public int areaRight;
    public byte lives;
    public byte heroKillCount;
    public int currentMap;
    /**
     * Every loop dereferences each element with no null check, so once set, the array must not
     * hold null entries.
     */
    public Character[] actors;
    public byte facing;
    /**
     * Used by updateShake as a fade level from 0 to 100 in steps of 10.
     */
    public byte difficulty;
    /**
     * -1 when no boss combo is running; otherwise 0 to 2, indexing comboActs.
     */
    public byte bossPhase;
    public byte faceDir;
    public boolean canMove;
    public boolean needsRedraw;
    public boolean busy;
    public boolean battleRunning;
    /**
     * Counts frames while battleRunning is false; updateBattleState acts once it passes 5.
     */
    public byte endDelay;
    int dialogPadding;
    public Hero player2;

    public byte mapIndex;

    /**
     * When nonzero, skills cost player2.energy in useSkill.
     */
    public byte mapKind;


    public short expEarned;
    public int[] fadeTable;
    /**
     * Only when this is -1 does useSkill check energy and queue its warning messages.
     */
    public byte bossFlag2;
    public byte aiState;
    int chapter;
    /**
     * One row per skill slot: [1] is the skill level and [2] is the skill id used to index
     * skillTable, negative for an empty slot.
     */
    public byte[][] entityRewards;
    /**
     * Reset to -1 when the actor at that index dies.
     */
    public int targetIndex;
    private final byte stageFlagMask;
    /**
     * Banner phase from 0 to 5 driven by updateShake; 5 is the resting state, which the default
     * branch leaves alone.
     */
    public byte cameraMode;

    public byte aiState2;
    public byte dropRate;
    public byte bossTimer3;
    public byte battleStage;
    public byte difficulty2;
    /**
     * A negative value asks clearBoard to open the sell screen for id -bonusItem on the next
     * frame.
     */
    public byte bonusItem;
    public int ammo;
    public byte mapData[];
    public byte bitmapBuffer[];
    public Missile battleMenu;
    public int shakeTimer;

    private byte exitState;
    /**
     * Banner offset: it moves up 4 per frame until below -(cellHeight + 1), then back down until
     * it reaches 0.
     */
    public byte flagY;
    public byte aiMode;
    /**
     * Indexed by player2.shotFrame to pick the hero's act when no key is held.
     */
    private byte[] actByState;
    /**
     * Indexed by player2.animDelay to pick the hero's attack act when no combo follow-up applies.
     */
    private byte[] actByAi;
    public byte[] skillTable;
    /**
     * A positive value is a script id that waits until player2.inRange(actors[0].x) returns 0; a
     * value from -99 to -1 runs script -bonusTimer2 on the next running frame.
     */
    public int bonusTimer2;
    int hpLimit;
    /**
     * Counts consecutive frames with player2.state 0; applyHeroAction also reads it to allow a
     * combo within 3 frames of returning to state 0.
     */
    int idleCounter;
    /**
     * When 0 or more, the attack key first tries tryObstacleAction.
     */
    public byte bossIndex;
    public byte dropIndex;
    public int coinScore;
    public int bossStage;
    public int comboCount;
    public int bossHp;
    public int damageTaken;
    public int bonusScore;
    public int frameCount;
    /**
     * Three acts played in order by the boss combo, indexed by bossPhase 0 to 2.
     */
    public byte comboActs[];
    /**
     * extraData[0] < 0 marks the one-time startup reward as still pending.
     */
    public byte extraData[];

    // Fades in, slides the banner out, holds it, slides it back and fades out.
    private void updateShake() {
        // Fading in from 0 takes 11 frames: ten steps reach exactly 100, and the eleventh goes to
        // 110, is clamped back and moves to phase 1. Phase 2 then holds for 31 frames, from
        // shakeTimer 0 until it passes 30.
        switch (cameraMode) {
            case 0:
                difficulty += 10;
                if (difficulty > 100) {
                    difficulty = 100;
                    cameraMode = 1;
                }
                return;
            default:
                return;
            case 1:
                flagY -= 4;
                if (flagY < -(cellHeight + 1))
                    cameraMode = 2;
                return;
            case 2:
                shakeTimer++;
                if (shakeTimer > 30)
                    cameraMode = 3;
                return;
            case 3:
                flagY += 4;
                if (flagY > 0) {
                    flagY = 0;
                    cameraMode = 4;
                    shakeTimer = 0;
                }
                return;
            case 4:
                // Phase 4 leaves the switch to reach the fade-out below; every other phase returns
                // before it.
                break;
        }
        difficulty -= 10;
        if (difficulty <= 0) {
            difficulty = 0;
            cameraMode = 5;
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
     * Maps event codes to actions; codes 10, 11 and 16 do anything only when debugMode is set, and
     * codes not listed are ignored.
     */
    private void handleEvent2(int event) {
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
                if (debugMode) {
                    hero.status = 4;
                }
                return;

            case 11:
                if (debugMode) {
                    startMission();
                }
                return;

            case 12:
                // useSkill returns 0 when it refuses the skill, so a failed cast still overwrites
                // player2.act with 0.
                player2.act = useSkill(0);
                return;

            case 13:
                player2.act = useSkill(1);
                return;

            case 14:
                updatePlayerView();
                return;

            case 15:
                // Flips between 1 and -1; any value other than 1, including 0, becomes 1.
                facing = (byte) (facing == 1 ? -1 : 1);
                return;

            case 16:
                if (debugMode) {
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
        if (player2.state > 2) {
            return 0;
        }
        byte skill = entityRewards[i][2];
        if (skill < 0) {
            if (bossFlag2 == -1) {
                // The text goes into message slot 12 and is queued with command 12, only when
                // bossFlag2 is -1.
                GameData.messages[12] = "\u672a\u88c5\u5907\u7075\u6839\uff01";
                queueCommand(12);
            }
            return 0;
        }
        if (skill == 1) {
            dropRate = entityRewards[i][1];
        }
        // Energy cost rises 40 per level from 80: level 1 costs 80 and level 3 costs (3 - 1) * 40
        // + 80 = 160.
        int j = (entityRewards[i][1] - 1) * 40 + 80;
        // Energy is checked and spent only when mapKind is nonzero; with mapKind 0 skills are
        // free.
        if (mapKind != 0) {
            if (j > player2.energy && bossFlag2 == -1) {
                GameData.messages[12] = "\u771f\u6c14\u4e0d\u8db3\uff01";
                queueCommand(12);
                return 0;
            }
            player2.energy -= j;
        }
        // The skill id itself is the index into skillTable, so it must be below skillTable.length.
        return skillTable[skill];
    }

    private void clearBoard() {
        // The counter wraps to 10, not 0, so it never passes 9 again after the startup frame.
        if (++gameTicks > 10000) {
            gameTicks = 10;
        }
        if (tick % 1000 == 0) {
            comboCount = 0;
        }
        // One-time startup frame: when bossTimer3 is 0 it resets the menu, may queue the reward
        // message, and skips all other updates for this frame.
        if (gameTicks == 9 && bossTimer3 == 0) {
            resetMenuState();
            if (mapIndex == 0 && mapKind == 0 && extraData[0] < 0) {
                GameData.messages[11] = "\u5956\u52b15\u7ea7\u706b\u7075\u6839,\u5df2\u88c5\u59077\u952e\uff01";
                queueCommand(11);
                // Setting the flag to 0 stops the reward message from being shown again.
                extraData[0] = 0;
            }
            return;
        }
        if (bossTimer3 > 0) {
            updateBattleMenu();
        }
        // A pending sell request replaces the whole frame's update; map 3, area 9 shows tip 14
        // instead and leaves bonusItem set.
        if (bonusItem < 0) {
            if (mapIndex == 3 && currentMap == 9) {
                loadTips(14);
                return;
            } else {
                enterSell((byte) -bonusItem);
                bonusItem = 0;
                // Clears this area's slot 11 in the flat mapFlags table (index currentMap *
                // flagsPerMap + 11).
                GameData.mapFlags[currentMap * GameData.flagsPerMap + 11] = 0;
                return;
            }
        }
        // Order matters: drawList is emptied before anything is added, hero input sets player2.act
        // before updateView2 applies it, and monster AI picks acts before updateMonsters runs
        // them.
        drawList.setSize(0);
        applyHeroAction();
        updateMonsterAi();
        updateLogic();
        updateView2();
        checkTriggers();
        updateAll();
        updateCombat();
        updateBattleState();
        checkBonusSkip();
        if (battleRunning) {
            updateAll2();
        }
    }

    /**
     * Turns lastKey into player2.act and facing: keys 0 and 1 give facing 1 and 3, and keys 2 and
     * 3 give facing 0 and 2 and also set direction.
     */
    private void applyHeroAction() {
        switch (lastKey) {
            case -1:
                player2.act = actByState[player2.shotFrame];
                break;

            case 0:
                player2.act = 2;
                player2.facing = 1;
                break;

            case 1:
                player2.act = 2;
                player2.facing = 3;
                break;

            case 2:
                // Direction changes only while player2.state is 2 or less, so a key press in a
                // higher state turns facing but not direction.
                if (player2.state <= 2) {
                    player2.direction = 1;
                }
                player2.act = 2;
                player2.facing = 0;
                break;

            case 3:
                if (player2.state <= 2) {
                    player2.direction = 0;
                }
                player2.act = 2;
                player2.facing = 2;
                break;

            case 4:
                // When tryObstacleAction returns 0, the method returns and player2.act keeps its
                // value from the last frame.
                if (bossIndex >= 0 && tryObstacleAction() == 0) {
                    return;
                }
                // Act 18 follows on when the hero is in state 2, or has just dropped from state 2
                // to 0 within the last 3 idle frames; else actByAi supplies the attack.
                if (player2.state == 0 && player2.prevState == 2 && idleCounter < 3 || player2.state == 2) {
                    player2.act = 18;
                } else {
                    player2.act = actByAi[player2.animDelay];
                }
                break;

            default:
                player2.act = 0;
                break;

            // Keys 12 and 13 keep the act that handleEvent2 set through useSkill.
            case 12:
            case 13:
                return;
        }
    }

    private void updateMonsterAi() {
        if (!player2.active) {
            return;
        }
        // Monsters do nothing until 20 ticks into a running battle.
        if (!battleRunning || tick < 20) {
            return;
        }
        int dx = 0;
        int dy = 0;
        int roll = 0;
        Character target = null;
        int count = actors.length;
        for (int i = 0; i < count; i++) {
            Character pM = actors[i];
            // Skips actors that are in act 3, inactive, or at zero hp.
            if (pM.act == 3 || !pM.active || pM.curHp <= 0) {
                continue;
            }
            dx = abs(pM.x - player2.x);
            dy = abs(pM.y - player2.y);
            // The roll is 0 to 99 and is passed on in the slot named totalDistance, so both AI
            // methods compare the roll, not a distance, against those limits.
            roll = randomRange2(0, 100);
            if (pM.state <= 2) {
                // Direction changes only when the hero's x is fully outside the actor's box;
                // inside it the old direction stays.
                if (pM.boxLeft > player2.x) {
                    pM.direction = 1;
                } else if (pM.boxRight < player2.x) {
                    pM.direction = 0;
                }
            }
            // A negative countdown sends the actor back to state 0, which picks a fresh state in
            // drawSprite this same frame.
            if (pM.stepsLeft < 0) {
                pM.spawnTick = 0;
            }
            chooseMonsterAction(pM, i, dx, dy, roll);
            drawSprite(pM, i, dx, dy, roll);
        }
    }

    /**
     * Gives a value from i to i + j - 1 (j must not be 0); randomRange2(7, 4), for example, yields
     * an act from 7 to 10.
     */
    public int randomRange2(int i, int j) {
        return i + nextRandom() % j;
    }

    public int nextRandom() {
        return abs(random.nextInt());
    }

    /**
     * Picks an attack act from the actor's kind and sets stepsLeft to 0, so drawSprite state 6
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
                character.act = randomRange2(7, 4);
                break;

            case 7:
                character.act = randomRange2(7, 3);
                break;
            case 8:
            case 10:
            case 11:
                character.act = randomRange2(7, 2);
                break;
            default:
                break;
        }
        character.stepsLeft = 0;
    }

    /**
     * Despite its name, it moves the actor into attack state 6 when the roll is under 40 and the
     * hero is within the reach that typeRanges lists for the actor's type.
     */
    public void checkRetreat(Character character, int index, int horizontalDistance, int verticalDistance, int totalDistance) {
        if (totalDistance < 40 && horizontalDistance < typeRanges[character.type][0] && verticalDistance < typeRanges[character.type][1]) {
            character.spawnTick = 6;
        }
    }

    /**
     * Carries out the actor's current AI state in spawnTick: it sets act, facing or movement
     * fields and picks the next state with a new stepsLeft.
     */
    public void drawSprite(Character character, int index, int horizontalDistance, int verticalDistance, int totalDistance) {
        if (!character.onScreen) {
            // An actor off screen is always forced into state 1 to walk toward the hero.
            character.spawnTick = 1;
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
                character.spawnTick = 13;
            } else if (bossPhase >= 0) {
                // Level 0 is taken as the end of one combo act: the phase goes on to comboActs[1],
                // then [2], and after the third sets bossPhase -1 and sends the actor back to
                // state 0.
                if (character.level == 0) {
                    bossPhase++;
                    if (bossPhase > 2) {
                        bossPhase = -1;
                        character.spawnTick = 0;
                    } else {
                        character.act = comboActs[bossPhase];
                    }
                }
                return;
            }
        }
        switch (character.spawnTick) {
            case 0:
                // Picks the next state at random from this kind's row of actionTable and gives it
                // 20 steps.
                character.spawnTick = actionTable[character.kind][randomRange(0, actionTable[character.kind].length - 1)];
                character.stepsLeft = 20;
                break;

            case 1: // walk towards the player horizontally
                // Kinds 0 and 1 sometimes stop to idle for 30 steps: with mapIndex 0 this happens
                // on rolls of 95 to 99.
                if (character.kind < 2 && totalDistance > 94 + mapIndex) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                    break;
                }
                character.act = 2;
                if (character.boxLeft > player2.boxRight) {
                    character.facing = 0;
                } else if (character.boxRight < player2.boxLeft) {
                    character.facing = 2;
                }
                checkRetreat(character, index, horizontalDistance, verticalDistance, totalDistance);
                if (character.act != 2) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.spawnTick = 0;
                }
                break;

            // Moves vertically toward the hero and returns to state 1 once within 6 pixels; a gap
            // of exactly 6 matches no branch, so facing stays the same.
            case 2: // vertical alignment behavior
                if (character.kind < 2 && totalDistance > 94 + mapIndex) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                    break;
                }
                character.act = 2;
                if (character.y - player2.y > 6) {
                    character.facing = 1;
                } else if (player2.y - character.y > 6) {
                    character.facing = 3;
                } else if (abs(character.y - player2.y) < 6) {
                    character.spawnTick = 1;
                }
                checkRetreat(character, index, horizontalDistance, verticalDistance, totalDistance);
                if (character.act != 2) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.spawnTick = 0;
                }
                break;

            // stepsLeft is reset to 10 on every frame in this state, so it lasts until the actor's
            // state becomes 17, then goes to 14 or 2.
            case 4:
                character.act = 17;
                if (character.state == 17) {
                    if (randomRange(0, 10) < 7) {
                        character.spawnTick = 14;
                    } else {
                        character.spawnTick = 2;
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
                if (character.spawnTick == 5 && character.stepsLeft <= 0) {
                    character.spawnTick = 0;
                }
                break;

            case 6: // attack branch
                // Tier 2 actors only attack on some rolls and otherwise fall back to idling for 30
                // steps.
                if (character.tier == 2) {
                    if (randomRange(0, 10) < 4) {
                        chooseAttack(character, index, totalDistance);
                    } else {
                        character.spawnTick = 5;
                        character.stepsLeft = 30;
                    }
                } else {
                    chooseAttack(character, index, totalDistance);
                }
                if (character.stepsLeft <= 0) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                }
                break;

            // States 7, 8, 9 and 11 each start one act and then move straight on to a follow-up
            // state with 10 steps.
            case 7:
                character.act = 5;
                character.spawnTick = 4;
                character.stepsLeft = 10;
                break;

            case 8:
                character.act = 19;
                character.spawnTick = 2;
                character.stepsLeft = 10;
                break;

            case 9:
                character.act = 4;
                character.spawnTick = 14;
                character.stepsLeft = 10;
                break;

            case 11:
                character.act = 6;
                character.spawnTick = 4;
                character.stepsLeft = 10;
                break;

            case 12:
                // randomRange2(0, 4) gives 0 to 3, always a valid index into the four offsets;
                // drift is negative when the hero's y is greater than the actor's.
                byte[] offsets = {0, 3, 5, 7};
                character.slide = offsets[randomRange2(0, 4)];
                character.drift = (byte) ((player2.y > character.y ? -1 : 1) * offsets[randomRange2(0, 4)]);
                character.act = 20;
                character.spawnTick = 4;
                character.stepsLeft = 10;
                break;

            case 13:
                character.act = 10;
                character.spawnTick = 2;
                character.stepsLeft = 10;
                character.priority = 0;
                break;

            // The opposite of state 2: the facing chosen leads away from the hero vertically,
            // until the countdown ends and state 15 wanders.
            case 14:
                character.act = 2;
                if (character.y - player2.y > 6) {
                    character.facing = 3;
                } else if (player2.y - character.y > 6) {
                    character.facing = 1;
                }
                if (character.act != 2) {
                    character.spawnTick = 15;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.spawnTick = 15;
                }
                break;

            case 15:
                character.act = 2;
                // Random facing; the check below only ends the state on timeout, giving state 0 a
                // fresh 20 steps.
                character.facing = randomRange(0, 3);
                if (character.act != 2) {
                    character.spawnTick = 5;
                    character.stepsLeft = 30;
                }
                if (character.stepsLeft <= 0) {
                    character.spawnTick = 0;
                    character.stepsLeft = 20;
                }
                break;

            // States 17 to 19 pick a ranged or special act by kind, then return to vertical
            // alignment in state 2.
            case 17:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomRange2(14, 2);
                } else if (character.kind == 7 || character.kind == 10) {
                    character.act = 14;
                }
                character.spawnTick = 2;
                character.stepsLeft = 10;
                break;

            case 18:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomRange2(14, 2);
                } else if (character.kind == 7) {
                    character.act = 15;
                } else if (character.kind == 8 || character.kind > 9) {
                    character.act = 14;
                }
                character.spawnTick = 2;
                character.stepsLeft = 10;
                break;

            case 19:
                if (character.kind == 6 || character.kind == 9) {
                    character.act = randomRange2(14, 2);
                } else if (character.kind == 7 || character.kind == 8) {
                    character.act = 14;
                } else if (character.kind == 10 || character.kind == 11) {
                    character.act = 14;
                } else {
                    character.act = 7;
                }
                character.spawnTick = 2;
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
                    if (character.progressPct < 80 && randomRange(0, 20) < 5) {
                        character.act = 15;
                        character.curHp += (character.maxHp / 10) * 2;
                    }
                    character.spawnTick = 2;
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
                character.spawnTick = 19;
            } else if (character.stepsLeft < 0) {
                // Set first as the fallback; the kind cases below overwrite it only when their
                // limits are met.
                character.spawnTick = 0;
                switch (character.kind) {
                    case 0:
                    case 1:
                    case 2:
                    case 3:
                    default:
                        break;

                    case 4:
                        if (totalDistance < 60 && verticalDistance < 6 && horizontalDistance < 60) {
                            character.spawnTick = 17;
                        }
                        break;

                    case 5:
                        if (totalDistance < 60) {
                            if (totalDistance < 20) {
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
                            }
                        }
                        break;

                    case 6:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
                            }
                        }
                        break;

                    case 7:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
                            }
                        }
                        break;

                    case 8:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
                            }
                        }
                        break;

                    case 9:
                        if (totalDistance < 70) {
                            if (totalDistance < 40) {
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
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
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance >= 80) {
                                character.spawnTick = 18;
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
                                character.spawnTick = 21;
                            } else if (verticalDistance < 6 && horizontalDistance < 80) {
                                character.spawnTick = 17;
                            } else if (verticalDistance < 4 && horizontalDistance < 80) {
                                character.spawnTick = 18;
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
     * Camera: scrollX = centerX - player2.x, kept in [maxScrollX, 0]. With centerX 120, hero x 400
     * and maxScrollX -300, that is -280; hero x 50 gives 70, clamped to 0 at the left edge.
     */
    private void updateView2() {
        prevCameraX = scrollX;
        scrollX = centerX - player2.x;
        scrollY = cameraX - player2.y;
        if (scrollX > 0) {
            scrollX = 0;
        }
        if (scrollY > 0) {
            scrollY = 0;
        }
        if (scrollX < maxScrollX) {
            scrollX = maxScrollX;
        }
        if (scrollY < maxScrollY) {
            scrollY = maxScrollY;
        }
        if (player2.state == 0) {
            // Every 70th straight idle frame plays action 1; any other state resets the count.
            if (++idleCounter % 70 == 0) {
                player2.handleAction(1);
            }
        } else {
            idleCounter = 0;
        }
        scrollTo(prevCameraX);
        // The hero's act is applied after scrolling and before its boxes are rebuilt, so
        // clampMonster and the exit checks see this frame's position.
        player2.handleAction(player2.act);
        player2.updateBoxes();
        clampMonster(player2);
        // the hero blinks while the timer counts down
        int hidden = 0;
        // speed is used as a blink timer here: it drops by 1 each frame it is positive, and the
        // hero is left out of drawList whenever the new value is a multiple of 5, for example
        // going from 11 to 10.
        if (player2.speed > 0 && --player2.speed % 5 == 0) {
            hidden = 1;
        }
        if (hidden == 0) {
            drawList.addElement(player2);
        }
        // The hero is added before updateMonsters adds the monsters.
        addLast(player2);
        tickCountdown();
        findHoveredObstacle();
        updateMonsters();
    }

    /**
     * Every 32nd tick, an actor with stun 1 loses guard hp, at least 1, and an effect showing the
     * amount appears 40 pixels above it.
     */
    public void updateDamageOverTime(Character pM) {
        if (pM.stun == 1 && tick % 32 == 0) {
            if (pM.guard <= 0) {
                // A guard of 0 or less is raised to 1 and stays raised on later ticks.
                pM.guard = 1;
            }
            pM.curHp -= pM.guard;
            addEffect(pM.guard, pM.x, pM.y - 40, 0);
        }
    }

    private void updateMonsters() {
        Character pM = null;
        int length = actors.length;
        for (int j = 0; j < length; j++) {
            pM = actors[j];
            if (pM.active) {
                pM.updateVisible(scrollX, scrollY, screenWidth, screenHeight2);
                // Locked actors get their act through setAction, except act 3, which always goes
                // through handleAction.
                if (pM.lock > 0 && pM.act != 3) {
                    pM.setAction(pM.act);
                } else {
                    pM.handleAction(pM.act);
                }
                if (updateEnemyDeath(pM)) {
                    // Drops and unlocks are given only when difficulty2 is 0.
                    if (difficulty2 == 0) {
                        unlockBySpecial(pM.type, pM.kind);
                        spawnDrops(pM.kind - 1, pM.x, pM.y, pM.direction, pM.speed2);
                    }
                    // Kind 4 counts as a kill only on map 0 and kind 5 only on map 1, but kinds
                    // above 4 count on every map, so a kind 5 kill on map 1 is counted once.
                    if (mapIndex == 0 && pM.kind == 4 || mapIndex == 1 && pM.kind == 5) {
                        heroKillCount--;
                    } else if (pM.kind > 4) {
                        heroKillCount--;
                    }
                    // The dead actor is parked off map at x = -160 with priority 1, so
                    // clampMonster will not pull it back, and any linked model is parked the same
                    // way.
                    pM.active = false;
                    pM.priority = 1;
                    pM.x = -160;
                    if (pM.model != null) {
                        pM.model.active = false;
                        pM.model.x = -160;
                    }
                    if (j == targetIndex) {
                        targetIndex = -1;
                    }
                }
                clampMonster(pM);
                // An actor in state 3 blinks once sightRange is 10 or less: it is drawn only when
                // sightRange is not a multiple of 3 (8 is drawn, 9 is not).
                if (pM.state == 3) {
                    if (pM.sightRange > 10) {
                        addSorted(pM);
                    } else if (pM.sightRange % 3 != 0) {
                        addSorted(pM);
                    }
                } else {
                    addSorted(pM);
                }
                addLast(pM);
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
    private void clampMonster(Character pM) {
        updateDamageOverTime(pM);
        if (pM.priority == 1) {
            return;
        }
        if (pM.x < mapBottom) {
            pM.x = mapBottom;
        }
        if (pM.x > areaLeft) {
            pM.x = areaLeft;
        }
        if (pM.y < areaTop) {
            pM.y = areaTop;
        }
        if (pM.y > areaRight) {
            pM.y = areaRight;
        }
    }

    private void checkTriggers() {
        // Exits are checked only while a battle is running, no enemies hold the area, and the hero
        // is in state 2.
        if (!battleRunning || !canMove || player2.state != 2) {
            return;
        }
        for (int i = 0; i < GameData.mapExits[currentMap].length; i++) {
            // Exit row layout: [0] type, [1] to [4] a rectangle, [5] the target row (below -1
            // turns the exit off), [6] the target map and [8] the facing the hero must have. The
            // hero is tested as a 3 by 3 box around its position.
            if (GameData.mapExits[currentMap][i][5] < -1 || player2.facing != GameData.mapExits[currentMap][i][8] || !overlaps(player2.x - 1, player2.y - 1, player2.x + 1, player2.y + 1, GameData.mapExits[currentMap][i][1], GameData.mapExits[currentMap][i][2], GameData.mapExits[currentMap][i][3], GameData.mapExits[currentMap][i][4])) {
                continue;
            }
            if (GameData.mapExits[currentMap][i][0] == 0) {
                // Type 0 exits run script 84 instead of changing map.
                loadScript(84);
                return;
            }
            byte newMap = (byte) GameData.mapExits[currentMap][i][6];
            byte index = (byte) GameData.mapExits[currentMap][i][5];
            // The arrival point is the row at index [5] in the destination map's exit list, and
            // that row's [8] decides the edge used.
            placeHeroAt(GameData.mapExits[newMap][index]);
            loadStage(newMap);
            // endBattle starts the pause that updateBattleState later turns back into a running
            // battle.
            endBattle();
            break;
        }
    }


    /**
     * Places the hero at one edge of the exit rectangle, centred along that edge. Minus binds
     * tighter than >>, so with nP[2] = 100 and nP[4] = 140 the middle is 100 + (40 >> 1) = 120.
     */
    private void placeHeroAt(short[] nP) {
        switch (nP[8]) {
            default:
                break;

            case 0:
                player2.x = nP[1];
                player2.y = nP[2] + (nP[4] - nP[2] >> 1);
                player2.facing = 2;
                player2.direction = 0;
                break;

            case 1:
                player2.x = nP[1] + (nP[3] - nP[1] >> 1);
                player2.y = nP[2];
                player2.facing = 3;
                break;

            case 2:
                player2.x = nP[3];
                player2.y = nP[2] + (nP[4] - nP[2] >> 1);
                player2.facing = 0;
                player2.direction = 1;
                break;

            case 3:
                player2.x = nP[1] + (nP[3] - nP[1] >> 1);
                player2.y = nP[4];
                player2.facing = 1;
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
            canMove = true;
        } else {
            canMove = false;
        }
        if (battleRunning) {
            if (bonusTimer2 > 0 && player2.inRange(actors[0].x) == 0) {
                loadScript(bonusTimer2);
                bonusTimer2 = 0;
                GameData.mapFlags[currentMap * GameData.flagsPerMap + 10] = 0;
            }
            if (bonusTimer2 < 0 && bonusTimer2 > -100) {
                loadScript(-bonusTimer2);
                bonusTimer2 = 0;
                GameData.mapFlags[currentMap * GameData.flagsPerMap + 10] = 0;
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
     * Returns 1 if any actor is in a state other than 3, or has a positive sightRange while
     * active; && binds tighter than ||, so an inactive actor in a state other than 3 still counts.
     */
    public byte hasActiveMonster() {
        if (actors == null) {
            return 0;
        }
        for (int i = 0; i < actors.length; i++) {
            if (actors[i].state != 3 || actors[i].sightRange > 0 && actors[i].active) {
                return 1;
            }
        }

        return 0;
    }

}
