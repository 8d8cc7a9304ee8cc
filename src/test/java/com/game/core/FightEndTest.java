package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The end of a fight, on one MIDlet, in the order a player meets it in the first chapter: the
 * hero dies and is revived, then dies and gives up (spoils bag, campaign list); back in the
 * battle a kill raises the level, the boss falls (flash, its task done, the closing room's cartoon,
 * results, the next campaign opened and saved), and the spoils bag keeps, deletes and sells.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightEndTest {

    static GameEngine game;
    /** The scenes the game changes to, in order. */
    static final List<Integer> scenes = new Vector<Integer>();

    @BeforeClass
    public static void toTheFirstBattle() throws Exception {
        game = Emulator.toMainMenu();
        Thread watcher = new Thread() {
            public void run() {
                int last = game.sceneState;
                while (true) {
                    if (game.sceneState != last) {
                        scenes.add(last = game.sceneState);
                    }
                    try {
                        Thread.sleep(5);
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        };
        watcher.setDaemon(true);
        watcher.start();
        assertEquals(5, Emulator.pressUntil(game, 5, Emulator.FIRE));
        assertEquals(11, Emulator.pressUntil(game, 11, Emulator.FIRE));
        enterBattle();
    }

    /** From the campaign list (11): the hub, 进入战役 and confirm, into the battle (17). */
    static void enterBattle() throws Exception {
        assertEquals(12, Emulator.pressUntil(game, 12, Emulator.FIRE));
        for (int i = 0; i < 3 && game.openDialogId != 12; i++) {
            Emulator.press(Emulator.FIRE); // 进入战役: the confirm dialog
        }
        go(Emulator.FIRE, 23);
        assertTrue(Emulator.waitScene(game, 17, 20000));
        closePopup();
    }

    /** Presses the key (again if the frame loop missed it) until the scene is the one given. */
    static void go(int key, int scene) throws Exception {
        for (int i = 0; i < 3 && game.sceneState != scene; i++) {
            Emulator.press(key);
            Emulator.waitScene(game, scene, 600);
        }
        assertEquals(scene, game.sceneState);
    }

    /** Closes the message popups (5 skips them). */
    static void closeMessages() throws Exception {
        for (int i = 0; i < 20 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /** Quest popups (29) coming up: each waits for its text, then 5 closes it. */
    static void closePopup() throws Exception {
        while (Emulator.waitScene(game, 29, 3000)) {
            for (int t = 0; t < 100 && game.fadeState != 1; t++) {
                Thread.sleep(20);
            }
            closeMessages();
            go(Emulator.FIRE, 17);
        }
        closeMessages();
    }

    /** A monster of the room still alive. */
    static Character alive() {
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].active && game.actors[i].curHp > 0) {
                return game.actors[i];
            }
        }
        return null;
    }

    static void walkRightTo(int room) throws Exception {
        for (int i = 0; i < 60 && game.currentMap != room; i++) {
            Emulator.stepToward(game, game.heroActor.x, 200, 4);
            Emulator.hold(Emulator.RIGHT, 300);
        }
        assertEquals(room, game.currentMap);
    }

    /** The hero, at 1 HP, walks up to the room's monster, which strikes him down: scene 19. */
    static void die() throws Exception {
        game.heroActor.curHp = 1;
        Character m = alive();
        for (int i = 0; i < 200 && game.sceneState == 17; i++) {
            if (game.heroActor.curHp > 0) {
                Emulator.stepToward(game, m.x, m.y, 30);
            }
            Thread.sleep(100);
        }
        assertTrue(Emulator.waitScene(game, 19, 5000));
    }

    @Test
    public void a_deathScreenCountsDownAndTheLeftSoftKeyRevivesWithALifeSpent() throws Exception {
        assertEquals(0, game.goalValue); // a new game's lives (man.data [15])
        die();
        int count = game.respawnCountdown;
        Thread.sleep(1500);
        assertTrue(game.respawnCountdown < count);
        Emulator.press(Emulator.LEFT_SOFT); // "live"
        assertTrue(Emulator.waitScene(game, 17, 5000));
        assertEquals(0, game.goalValue); // set to 1, then the one spent
        assertTrue(game.heroActor.curHp > 0);
    }

    @Test
    public void b_theRightSoftKeyGivesUpThroughTheSpoilsBag() throws Exception {
        die();
        scenes.clear();
        Emulator.press(Emulator.RIGHT_SOFT); // "exit"
        assertTrue(Emulator.waitScene(game, 26, 5000));
        closeMessages();
        Emulator.press(Emulator.RIGHT_SOFT); // nothing to keep or sell
        assertTrue(Emulator.waitScene(game, 11, 5000));
        Thread.sleep(50);
        assertEquals(Arrays.asList(23, 26, 23, 11), scenes);
        enterBattle();
    }

    @Test
    public void c_aKillWithEnoughExpShowsTheLevelUp() throws Exception {
        int level = game.heroLevel;
        game.heroExperience = game.expToNextLevel - 1; // one kill short of the next level
        Emulator.fight(game, game.actors[0]);
        assertTrue(Emulator.waitScene(game, 24, 3000));
        assertEquals(level + 1, game.heroLevel);
        assertTrue(game.attackPrev < game.attackNext && game.defensePrev < game.defenseBase);
        assertTrue(game.lifePrev < game.lifeNext);
        go(Emulator.FIRE, 17);
        closeMessages();
    }

    @Test
    public void d_theBossFallsTheResultsOpenTheNextCampaignAndSave() throws Exception {
        walkRightTo(2);
        closeMessages();
        for (int i = 0; i < 3 && alive() != null && game.sceneState == 17; i++) {
            Emulator.fight(game, alive());
        }
        closePopup();
        StoryTest.passTheTutorial(game); // room 2 cleared: its cartoon
        walkRightTo(13);
        closePopup();
        Character boss = alive();
        assertEquals(4, boss.kind);
        scenes.clear();
        Emulator.fight(game, boss);
        assertTrue(Emulator.waitScene(game, 16, 3000)); // the flash
        assertTrue(Emulator.waitScene(game, 17, 5000));
        closePopup(); // task 3 done
        for (int i = 0; i < 200 && game.deferredEvents.size() > 0; i++) { // the spoils on the ground
            Missile p = (Missile) game.deferredEvents.elementAt(0);
            Emulator.stepToward(game, p.x, p.y, 4);
        }
        walkRightTo(14); // the closing room: its cartoon
        assertTrue(Emulator.waitScene(game, 27, 5000));
        Emulator.press(48); // 0 skips it
        assertTrue(Emulator.waitScene(game, 30, 5000));
        scenes.remove(Integer.valueOf(24)); // a level-up the task's EXP brings
        assertEquals(Arrays.asList(16, 17, 29, 17, 27, 30), scenes);
        assertEquals(1, game.scoreTable[3]); // generals killed
        assertTrue(game.scoreTable[2] >= 4); // kills
        assertTrue(GameData.messages[11].startsWith("开启新战役"));
        RecordStore store = RecordStore.openRecordStore("glue5", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(43);
        assertEquals(1, saved.readInt()); // the first campaign once done
        assertEquals(0, saved.readInt()); // the second one open
        closeMessages();
        go(Emulator.RIGHT_SOFT, 23);
        assertTrue(Emulator.waitScene(game, 26, 5000));
        assertEquals(58, game.spoilsSlots[0]); // the boss's spirit root
    }

    @Test
    public void e_theSpoilsBagKeepsDeletesAndSellsTheRest() throws Exception {
        closeMessages();
        game.spoilsSlots[1] = 2; // as a chapter with more drops leaves them
        game.spoilsSlots[2] = 3;
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.spoilsCursor);
        Emulator.press(Emulator.UP);
        assertEquals(0, game.spoilsCursor);
        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.openDialogId); // 绑定 / 删除
        go(Emulator.FIRE, 25); // keep: the spirit root list in bind mode
        assertEquals(1, game.effectSlot);
        assertEquals(2, game.category);
        int cell = game.itemCursor;
        Emulator.press(Emulator.FIRE);
        assertEquals(4, game.openDialogId);
        go(Emulator.FIRE, 26);
        assertEquals(58, GameData.inventory[2][cell]);
        assertEquals(0, game.spoilsSlots[0]);
        closeMessages();
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.DOWN); // 删除
        Emulator.press(Emulator.FIRE);
        assertEquals(3, game.openDialogId);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.spoilsSlots[1]);
        closeMessages();
        int gold = game.goldAmount;
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(2, game.openDialogId); // sell the rest
        Emulator.press(Emulator.FIRE);
        assertEquals(gold + game.sellPrice(3), game.goldAmount);
        assertTrue(Emulator.waitScene(game, 11, 5000));
    }
}
