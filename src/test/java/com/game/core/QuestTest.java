package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The battle's menus and quests, on one MIDlet, in the order a player meets them in the first
 * chapter: its first task taken with the popup, kills counted until it and the next are done and
 * paid, the quest log, the pause menu, saving, and back to the main menu and continue.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class QuestTest {

    /** The pause menu's entries (menuActions): 返回主菜单, 保存, 继续, 音量, 帮助. */
    static final int[] PAUSE = {4, -1, 17, 6, 7};
    static GameEngine game;
    static int savedExp, savedGold;
    /** Scene changes seen so far (a watcher counts them). */
    static volatile int sceneChanges;

    /** New game, the first chapter, 进入战役 and confirm: the chapter's opening, then the battle. */
    @BeforeClass
    public static void toTheFirstBattle() throws Exception {
        game = Emulator.toMainMenu();
        Thread watcher = new Thread() {
            public void run() {
                int last = game.sceneState;
                while (true) {
                    if (game.sceneState != last) {
                        last = game.sceneState;
                        sceneChanges++;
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
        assertEquals(12, Emulator.pressUntil(game, 12, Emulator.FIRE));
        for (int i = 0; i < 3 && game.openDialogId != 12; i++) {
            Emulator.press(Emulator.FIRE); // 进入战役: the confirm dialog
        }
        go(Emulator.FIRE, 23);
        assertTrue(Emulator.waitScene(game, 17, 20000));
    }

    /** Presses the key until the scene changes (a press the frame loop missed is repeated). */
    static void leave(int key) throws Exception {
        int changes = sceneChanges;
        for (int i = 0; i < 3 && sceneChanges == changes; i++) {
            Emulator.press(key);
            for (int t = 0; t < 30 && sceneChanges == changes; t++) {
                Thread.sleep(20);
            }
        }
    }

    static void go(int key, int scene) throws Exception {
        if (game.sceneState != scene) {
            leave(key);
        }
        assertEquals(scene, game.sceneState);
    }

    static void waitMessages() throws Exception {
        for (int i = 0; i < 50 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Thread.sleep(100);
        }
    }

    /** The quest popup (29) with its text shown (updateWave's frames done). */
    static void waitPopup() throws Exception {
        assertTrue(Emulator.waitScene(game, 29, 5000));
        for (int i = 0; i < 100 && game.fadeState != 1; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, game.fadeState);
    }

    /** A monster of the room still alive. */
    static Character alive() {
        for (int i = 0; i < game.actors.length; i++) {
            if (game.actors[i].active && game.actors[i].curHp > 0) {
                return game.actors[i];
            }
        }
        throw new AssertionError("no monster left");
    }

    /** Selects the pause menu's entry (menuActions value) with up/down and 5. */
    static void pauseMenu(int action) throws Exception {
        go(Emulator.RIGHT_SOFT, 15);
        for (int i = 0; i < 5 && PAUSE[game.pauseMenuIndex] != action; i++) {
            Emulator.press(Emulator.DOWN);
        }
        assertEquals(action, PAUSE[game.pauseMenuIndex]);
        if (action > 4) {
            go(Emulator.FIRE, action); // resume (17), volume (6), help (7)
        } else {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void a_theChaptersFirstTaskIsTakenWithItsPopup() throws Exception {
        waitPopup();
        assertEquals(1, game.hero.taskId); // task 1 of task_main row 0
        assertEquals(2, game.hero.status); // running
        assertEquals(2, game.missionResult);
        assertEquals("击败三个敌人", GameData.missionInfo[8]);
        assertEquals(1, game.bagSlots[0]); // in the quest log's accepted list
        go(Emulator.FIRE, 17);
        assertEquals(1, game.missionVisible); // the objective is shown in the battle
        waitMessages();
    }

    @Test
    public void b_killsAreCountedAndEachTaskDoneIsPaid() throws Exception {
        Emulator.fight(game, game.actors[0]);
        for (int i = 0; i < 150 && game.actors[0].active; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, game.hero.conditions[4]); // one kill of three
        assertEquals(2, game.hero.status);
        waitMessages();
        walkRightTo(2);
        for (int i = 0; i < 3 && game.sceneState == 17; i++) {
            Emulator.fight(game, alive());
        }
        // the third kill ends task 1: its popup, 任务完成 with the EXP and gold of t001.tx
        waitPopup();
        assertEquals(4, game.missionResult);
        assertEquals(3, game.hero.conditions[4]);
        assertEquals("50", GameData.missionInfo[5]);
        assertEquals("60", GameData.missionInfo[6]);
        int exp = game.heroExperience, gold = game.goldAmount;
        leave(Emulator.FIRE); // back to the battle, which takes the next task at once
        assertEquals(exp + 50, game.heroExperience);
        assertEquals(gold + 60, game.goldAmount);
        assertEquals(1, game.equipSlots[0]); // in the completed list
        // the next main task: reach the boss's room
        waitPopup();
        assertEquals(2, game.hero.taskId);
        assertEquals(2, game.missionResult);
        go(Emulator.FIRE, 17);
        StoryTest.passTheTutorial(game); // room 2 cleared: its cartoon
        walkRightTo(13);
        waitPopup();
        assertEquals(4, game.missionResult);
        assertEquals("寻找首领", GameData.missionInfo[7]);
        gold = game.goldAmount;
        leave(Emulator.FIRE); // back to the battle, which takes the next task at once
        assertEquals(gold + 50, game.goldAmount);
        waitPopup(); // the last main task: kill the boss
        assertEquals(3, game.hero.taskId);
        go(Emulator.FIRE, 17);
    }

    /** Walks through the room's right exit into the room given. */
    static void walkRightTo(int room) throws Exception {
        for (int i = 0; i < 60 && game.currentMap != room; i++) {
            Emulator.stepToward(game, game.heroActor.x, 200, 4);
            Emulator.hold(Emulator.RIGHT, 300);
        }
        assertEquals(room, game.currentMap);
    }

    @Test
    public void c_theQuestLogListsTheTasks() throws Exception {
        Thread.sleep(300);
        assertEquals(17, game.sceneState);
        game.bagSlots[0] = -1; // as two tasks done before the boss task leave it
        game.bagSlots[2] = 3;
        go(Emulator.LEFT_SOFT, 14);
        Thread.sleep(300);
        assertEquals(1, game.listFlag); // opened
        assertEquals(3, game.bagSlots[0]); // accepted: the boss task
        assertEquals(-1, game.bagSlots[1]); // once
        Emulator.press(Emulator.RIGHT); // the completed tab
        assertEquals(1, game.listMode);
        assertEquals(1, game.equipSlots[0]);
        assertEquals(2, game.equipSlots[1]);
        assertEquals("寻找首领", GameData.questNames[2]);
        Emulator.press(Emulator.DOWN);
        assertEquals(1, game.listRow);
        Emulator.press(Emulator.DOWN); // no third row
        assertEquals(1, game.listRow);
        Emulator.press(Emulator.FIRE); // details of task 2
        assertEquals(1, game.currentTrack);
        assertEquals("寻找首领", game.taskText[7]);
        assertTrue(game.taskText[1].indexOf("前往首领所在之处") >= 0);
        Emulator.press(Emulator.RIGHT_SOFT); // back to the list
        assertEquals(0, game.currentTrack);
        Emulator.press(Emulator.UP);
        assertEquals(0, game.listRow);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, game.listMode);
        Emulator.press(Emulator.RIGHT_SOFT); // closes (the frame shrinks), back to the battle
        assertTrue(Emulator.waitScene(game, 17, 2000));
    }

    @Test
    public void d_thePauseMenuResumesAndOpensVolumeAndHelp() throws Exception {
        pauseMenu(17); // resume
        assertEquals(17, game.sceneState);
        pauseMenu(6);
        assertEquals(6, game.sceneState);
        go(Emulator.RIGHT_SOFT, 15);
        pauseMenu(7);
        assertEquals(7, game.sceneState);
        go(Emulator.RIGHT_SOFT, 15);
        go(Emulator.RIGHT_SOFT, 17);
    }

    @Test
    public void e_saveWritesTheProgressToTheRecordStore() throws Exception {
        pauseMenu(-1);
        assertEquals("保存成功", GameData.messages[12]);
        savedExp = game.heroExperience;
        savedGold = game.goldAmount;
        RecordStore store = RecordStore.openRecordStore("glue5", false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(29);
        assertEquals(game.heroLevel, saved.readByte());
        assertEquals(savedExp, saved.readInt());
        assertEquals(savedGold, saved.readInt());
        assertTrue(savedGold > 0);
        waitMessages();
        go(Emulator.RIGHT_SOFT, 17);
    }

    @Test
    public void f_backToTheMainMenuAndContinue() throws Exception {
        pauseMenu(4);
        assertEquals(14, game.openDialogId); // 确定返回主菜单
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 23, 2000));
        assertTrue(Emulator.waitScene(game, 4, 5000));
        waitMessages(); // 火灵根消失: the first chapter's lent fire root is taken back
        Thread.sleep(200); // the menu's arrows slide in before it takes keys
        for (int i = 0; i < 100 && !game.menuReady; i++) {
            Thread.sleep(20);
        }
        assertEquals(17, game.mainMenuItems[game.mainMenuIndex]); // the cursor on continue
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 11, 5000)); // through the loading screen
        assertEquals(savedExp, game.heroExperience);
        assertEquals(savedGold, game.goldAmount);
    }
}
