package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game, continue, the campaign list and the campaign hub, on one MIDlet whose record store
 * holds the save an earlier session left (level 4, chapters 1 to 3 open). Each test starts and
 * ends on the main menu; the new game, which clears that save, runs last but one.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CampaignTest {

    static final String STORE = "glue5";
    static final int[] SAVED_CHAPTERS = {1, 1, 0, -1, -1, -1};
    static GameEngine game;
    /** The scenes the game changes to, in order. */
    static final List<Integer> scenes = new Vector<Integer>();

    @BeforeClass
    public static void startWithAnEarlierSave() throws Exception {
        game = Emulator.start();
        leaveSave(SAVED_CHAPTERS); // at the logo, before the start-up loading reads the record store
        Emulator.toMainMenu(game);
        Thread watcher = new Thread() {
            public void run() {
                int last = 4;
                while (true) {
                    if (game.sceneState != last) {
                        last = game.sceneState;
                        scenes.add(last);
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
    }

    /** A record in writeState's layout: level 4, on chapter 3, the chapters given open or done. */
    static void leaveSave(int[] chapters) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        out.write(new byte[29]); // fireRootRemoved .. armorMagic
        out.writeByte(4); // heroLevel, the level
        out.write(new byte[12]); // heroExperience, goldAmount, goalValue
        out.writeByte(2); // mapIndex
        for (int chapter : chapters) {
            out.writeInt(chapter); // teamCounts
        }
        for (int i = 0; i < 30; i++) {
            out.writeInt(i == 0 ? 1 : i == 10 ? 19 : i == 20 ? 39 : i == 21 ? 40 : 0); // inventory, as a new game's
        }
        out.write(new byte[] {0, 0, 0, 1}); // weaponCursor, armorSlot, equippedItems
        out.write(new byte[] {0, 1, 0, 10, 0, 1, 1, 1, 10, 0}); // entityRewards
        out.writeByte(chapters[0] > 0 ? 0 : -1); // flagBytes: the first chapter's kills open challenger 1
        for (int i = 1; i < 27; i++) {
            out.writeByte(-1); // flagBytes, extraData
        }
        RecordStore store = RecordStore.openRecordStore(STORE, true);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
    }

    /** Turns the carousel to the entry and selects it, as the player does. */
    static void select(int entry) throws Exception {
        for (int i = 0; i < 16 && game.mainMenuItems[game.mainMenuIndex] != entry; i++) {
            waitMenuReady();
            Emulator.press(Emulator.RIGHT);
        }
        assertEquals(entry, game.mainMenuItems[game.mainMenuIndex]);
        // A press and its release within one slow frame (the menu just back) is lost: again.
        for (int i = 0; i < 5 && game.sceneState == 4 && game.activeCommand < 0; i++) {
            waitMenuReady();
            Emulator.press(Emulator.FIRE);
        }
    }

    static void waitMenuReady() throws Exception {
        for (int i = 0; i < 100 && !(game.sceneState == 4 && game.menuReady); i++) {
            Thread.sleep(20);
        }
    }

    /** Continue, through the loading screen to the campaign list. */
    static void toCampaignList() throws Exception {
        select(17);
        assertTrue(Emulator.waitScene(game, 11, 5000));
    }

    /** The right soft key on the list: through the loading screen to the main menu. */
    static void backToMainMenu() throws Exception {
        scenes.clear();
        Emulator.press(Emulator.RIGHT_SOFT);
        assertTrue(Emulator.waitScene(game, 4, 5000));
        Thread.sleep(50); // the watcher polls every 5 ms
        assertEquals(Arrays.asList(23, 4), scenes);
    }

    @Test
    public void a_continueLoadsTheSaveFromTheRecordStore() throws Exception {
        assertEquals(1, game.saveExists);
        assertEquals(17, game.mainMenuItems[game.mainMenuIndex]); // the cursor starts on continue
        scenes.clear();
        toCampaignList();
        Thread.sleep(50); // the watcher polls every 5 ms
        assertEquals(Arrays.asList(23, 11), scenes);
        assertEquals(4, game.heroLevel);
        assertArrayEquals(SAVED_CHAPTERS, game.teamCounts);
        assertEquals(3, game.pageCount);
        assertEquals(2, game.mapIndex); // on the last open chapter
        backToMainMenu();
    }

    @Test
    public void b_campaignListMovesWithinTheOpenChaptersAndOpensTheHub() throws Exception {
        toCampaignList();
        Emulator.press(Emulator.DOWN); // chapter 4 is locked
        assertEquals(2, game.mapIndex);
        Emulator.press(Emulator.UP);
        assertEquals(1, game.mapIndex);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, game.mapIndex);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(12, game.sceneState);
        assertEquals("第二章战役说明。", game.pageText);
        Emulator.press(Emulator.UP); // 战役选择
        Emulator.press(Emulator.FIRE);
        assertEquals(11, game.sceneState);
        assertEquals(1, game.mapIndex);
        backToMainMenu();
    }

    @Test
    public void c_campaignHubTypesTheDescriptionAndMovesThroughItsButtons() throws Exception {
        toCampaignList();
        Emulator.press(Emulator.FIRE);
        assertEquals(12, game.sceneState);
        assertEquals("第三章战役说明。", game.descLines[0]);
        for (int i = 0; i < 50 && game.typedChars < 2; i++) {
            Thread.sleep(20);
        }
        assertTrue(game.typedChars >= 2); // typed out, a line's width every 5 ticks
        String[] buttons = {"进 入 战 役", "个人信息", "武器整理", "铠甲整理", "灵根整理", "商店", "战役选择"};
        for (int i = 1; i <= 7; i++) {
            Emulator.press(Emulator.DOWN);
            assertEquals(buttons[i % 7], game.partyLabels[game.menuIndexes[game.partyMenuCursor]]);
        }
        Emulator.press(Emulator.UP);
        assertEquals(6, game.partyMenuCursor);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, game.sceneState);
        backToMainMenu();
    }

    @Test
    public void d_newGameAsksThenResetsAndSavesTheProgress() throws Exception {
        select(5);
        assertEquals(5, game.sceneState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, game.sceneState);
        select(5);
        Emulator.press(Emulator.RIGHT); // 否
        assertEquals(1, game.soundOn);
        Emulator.press(Emulator.FIRE);
        assertEquals(4, game.sceneState);
        assertArrayEquals(SAVED_CHAPTERS, game.teamCounts);

        select(5);
        Emulator.press(Emulator.LEFT); // 是
        assertEquals(0, game.soundOn);
        scenes.clear();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 11, 5000));
        Thread.sleep(50); // the watcher polls every 5 ms
        assertEquals(Arrays.asList(23, 11), scenes);
        assertTrue(game.tipText.length() > 0);
        int[] reset = {0, -1, -1, -1, -1, -1};
        assertArrayEquals(reset, game.teamCounts);
        assertEquals(GameData.manData[12], game.heroLevel);
        assertEquals(0, game.mapIndex);
        assertEquals(1, game.pageCount);

        RecordStore store = RecordStore.openRecordStore(STORE, false);
        DataInputStream saved = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
        store.closeRecordStore();
        saved.skipBytes(29);
        assertEquals(GameData.manData[12], saved.readByte());
        saved.skipBytes(13);
        for (int chapter : reset) {
            assertEquals(chapter, saved.readInt());
        }
        backToMainMenu();
    }

    @Test
    public void e_continueAfterTheSaveWasClearedSaysThereIsNone() throws Exception {
        select(17);
        assertEquals(4, game.sceneState);
        assertEquals(0, game.activeCommand); // the popup shows message 0
        assertEquals("没有存档", GameData.messages[0]);
    }
}
