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
 * The chapters after the first and the arena once the story has moved on, on one MIDlet whose
 * record store holds a save with chapters 1 to 4 done and chapter 5 open: chapter 2 entered again,
 * a duel on the second map with the story at chapter 2, and chapter 5 played to its end, which
 * opens the sixth. FightEndTest's helpers drive the battles.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ChaptersTest {

    static final int[] PAUSE = {4, -1, 17, 6, 7};
    static GameEngine game;

    @BeforeClass
    public static void startWithFourChaptersDone() throws Exception {
        FightEndTest.game = game = Emulator.start();
        CampaignTest.leaveSave(new int[] {1, 1, 1, 1, 0, -1}); // before the start-up loading reads it
        Emulator.toMainMenu(game);
    }

    /** Turns the main menu's carousel to the entry and selects it. */
    static void select(int entry) throws Exception {
        CampaignTest.game = game;
        CampaignTest.select(entry);
    }

    /** A level-up (24) that a kill or the task's EXP brings: 5 returns to the battle. */
    static void closeLevelUp() throws Exception {
        if (Emulator.waitScene(game, 24, 1500)) {
            FightEndTest.go(Emulator.FIRE, 17);
        }
    }

    @Test
    public void a_chapterTwoIsEnteredFromTheCampaignList() throws Exception {
        select(17); // continue
        assertTrue(Emulator.waitScene(game, 11, 5000));
        assertEquals(4, game.mapIndex); // on the open chapter
        for (int i = 0; i < 3; i++) {
            Emulator.press(Emulator.UP);
        }
        assertEquals(1, game.mapIndex);
        FightEndTest.enterBattle(); // through the loading screen and the chapter's opening (27)
        assertEquals(17, game.sceneState);
        assertEquals(0, game.currentMap);
        assertEquals(4, game.hero.taskId); // chapter 2's task (task_main row 1)
        assertTrue(FightEndTest.alive() != null);
        assertTrue(game.controller.picCache[game.stageResource] != null);
    }

    @Test
    public void b_aDuelOnTheSecondMapWithTheStoryAtChapterTwo() throws Exception {
        FightEndTest.go(Emulator.RIGHT_SOFT, 15);
        for (int i = 0; i < 5 && PAUSE[game.pauseMenuIndex] != 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE); // 返回主菜单
        Emulator.press(Emulator.FIRE); // confirm
        assertTrue(Emulator.waitScene(game, 4, 5000));
        FightEndTest.closeMessages();
        select(35);
        assertTrue(Emulator.waitScene(game, 35, 5000));
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN); // the map row
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.charClass);
        Emulator.press(Emulator.DOWN);
        game.goldAmount = 500; // as the story's battles would have paid
        Emulator.press(Emulator.FIRE); // the sub menu, on 开始挑战
        Emulator.press(Emulator.FIRE);
        assertEquals(13, game.openDialogId);
        Emulator.press(Emulator.FIRE); // pays
        assertTrue(Emulator.waitScene(game, 34, 10000));
        assertEquals(1, game.mapIndex); // the story's chapter
        assertEquals(5, game.currentMap); // the second map's duel room
        assertEquals(4, game.actors.length);
        int ticks = game.battleTicks;
        Thread.sleep(300);
        assertTrue(game.battleTicks > ticks);
    }

    @Test
    public void c_chapterFivePlayedToItsEndOpensTheSixth() throws Exception {
        FightEndTest.go(Emulator.RIGHT_SOFT, 15);
        for (int i = 0; i < 5 && PAUSE[game.pauseMenuIndex] != 4; i++) {
            Emulator.press(Emulator.DOWN);
        }
        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 4, 5000));
        FightEndTest.closeMessages();
        select(17);
        assertTrue(Emulator.waitScene(game, 11, 5000));
        assertEquals(4, game.mapIndex);
        FightEndTest.enterBattle();
        Emulator.fight(game, FightEndTest.alive());
        closeLevelUp();
        FightEndTest.walkRightTo(1);
        Character boss = FightEndTest.alive();
        assertEquals(5, boss.kind);
        Emulator.fight(game, boss);
        assertTrue(Emulator.waitScene(game, 16, 3000)); // the flash
        assertTrue(Emulator.waitScene(game, 17, 5000));
        FightEndTest.closePopup(); // the chapter's task done
        closeLevelUp();
        FightEndTest.walkRightTo(2); // the closing room: its cartoon
        assertTrue(Emulator.waitScene(game, 27, 5000));
        Emulator.press(48); // 0 skips it
        assertTrue(Emulator.waitScene(game, 30, 5000));
        assertEquals("开启新战役“第六章”", GameData.messages[11]);
        RecordStore store = RecordStore.openRecordStore(CampaignTest.STORE, false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(42);
        assertEquals(5, saved.readByte()); // mapIndex
        saved.skipBytes(16);
        assertEquals(1, saved.readInt()); // chapter 5 done
        assertEquals(0, saved.readInt()); // chapter 6 open
    }
}
