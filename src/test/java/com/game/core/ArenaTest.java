package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;
import Control.GameCanvas;

import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Display;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * The arena, on one MIDlet, in the order a player goes through it: the arena menu and its sub
 * menu, paying for the challenge, the duel, and the lost duel's way back to the arena menu.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ArenaTest {

    static final int KEY_7 = 55;
    static GameEngine game;
    /** The scenes the game changes to, in order. */
    static final List<Integer> scenes = new Vector<Integer>();

    /** From the main menu's arena entry: the loading screen, then the arena menu (35). */
    @BeforeClass
    public static void toArenaMenu() throws Exception {
        game = startOnA240x320Phone();
        while (game.sceneState == 0) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Emulator.waitScene(game, 3, 20000));
        for (int i = 0; i < 20 && game.sceneState == 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(4, game.sceneState);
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
        while (game.mainMenuItems[game.mainMenuIndex] != 35) {
            waitMenuReady();
            Emulator.press(Emulator.RIGHT);
        }
        waitMenuReady();
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 35, 5000));
        Thread.sleep(50);
        assertEquals(Arrays.asList(23, 35), scenes);
    }

    /** Emulator.start's default device is 176x220; the game draws for 240x320. */
    static GameEngine startOnA240x320Phone() throws Exception {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--resizableDevice", "240", "320", "--appclassloader", "system", "Control.GameMIDlet"});
        for (int i = 0; i < 500; i++, Thread.sleep(20)) {
            if (GameCanvas.midlet != null && Display.getDisplay(GameCanvas.midlet).getCurrent() != null) {
                return ((GameCanvas) Display.getDisplay(GameCanvas.midlet).getCurrent()).world;
            }
        }
        throw new IllegalStateException("the MIDlet did not start");
    }

    static void waitMenuReady() throws Exception {
        for (int i = 0; i < 100 && !(game.sceneState == 4 && game.menuReady); i++) {
            Thread.sleep(20);
        }
    }

    /** Waits for the message popup just queued to show, then closes it (5 skips it). */
    static void closeMessage() throws Exception {
        for (int i = 0; i < 50 && game.activeCommand < 0; i++) {
            Thread.sleep(20);
        }
        for (int i = 0; i < 20 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    static boolean anOpponentIsHurt() {
        for (Character c : game.actors) {
            if (c.curHp < c.maxHp) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void a_arenaMenuChangesItsRowsAndOpensTheSubMenu() throws Exception {
        assertEquals(0, game.focusArea);
        Emulator.press(Emulator.RIGHT); // challenger
        assertEquals(1, game.challengeStage);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, game.challengeStage);
        Emulator.press(Emulator.DOWN); // difficulty
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.challengeDifficulty);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, game.challengeDifficulty);
        Emulator.press(Emulator.DOWN); // map
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.charClass);
        Emulator.press(Emulator.LEFT);
        assertEquals(0, game.charClass);
        Emulator.press(Emulator.DOWN);
        assertEquals(0, game.focusArea);

        // A new game opens no challenger.
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.inSubMenu);
        assertEquals("挑战人物未开启", GameData.messages[11]);
        closeMessage();
        // The story opens the first challenger when its kind is beaten, with this call.
        game.unlockBySpecial(game.unlockIds[0], 1);
        closeMessage();

        Emulator.press(Emulator.FIRE);
        assertEquals(1, game.inSubMenu);
        assertEquals(4, game.focusArea); // 开始挑战
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.UP);
        assertEquals(0, game.focusArea); // 个人信息
        scenes.clear();
        Emulator.press(Emulator.FIRE);
        assertEquals(10, game.sceneState);
        Emulator.press(Emulator.RIGHT_SOFT);
        Emulator.press(Emulator.RIGHT); // 武器整理
        Emulator.press(Emulator.FIRE);
        assertEquals(25, game.sceneState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(Arrays.asList(10, 35, 25, 35), scenes);
        assertEquals(1, game.inSubMenu);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(0, game.inSubMenu);
    }

    @Test
    public void b_startChallengeIsRefusedWithoutTheFeeAndTakesIt() throws Exception {
        int fee = game.spriteFrames[0][0];
        assertEquals(0, game.goldAmount); // no gold in a new game
        Emulator.press(Emulator.FIRE);
        assertEquals(4, game.focusArea); // 开始挑战
        Emulator.press(Emulator.FIRE);
        assertEquals(13, game.openDialogId); // 确定花费[ fee ]金币 进入挑战？
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, game.openDialogId);
        assertEquals("金钱不足！", GameData.messages[12]);
        assertEquals(0, game.goldAmount);
        assertEquals(35, game.sceneState);
        closeMessage();

        game.goldAmount = fee + 50; // as the story's battles would have paid
        scenes.clear();
        Emulator.press(Emulator.FIRE);
        assertEquals(13, game.openDialogId);
        Emulator.press(Emulator.FIRE);
        assertEquals(50, game.goldAmount);
        assertTrue(Emulator.waitScene(game, 34, 10000));
        Thread.sleep(50);
        assertEquals(Arrays.asList(23, 34), scenes.subList(0, 2));
    }

    @Test
    public void c_duelMovesAttacksCastsAndPauses() throws Exception {
        // The challenge's task comes first (29); a key closes it.
        assertTrue(Emulator.waitScene(game, 29, 5000));
        for (int i = 0; i < 10 && game.sceneState != 34; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(34, game.sceneState);
        assertEquals(4, game.actors.length);

        // 7 casts the spirit root bound to it.
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(KEY_7);
        boolean cast = false;
        for (int i = 0; i < 30 && !cast; i++, Thread.sleep(10)) {
            cast = game.heroActor.state == 14;
        }
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(KEY_7);
        assertTrue(cast);
        Thread.sleep(300);

        int x = game.heroActor.x;
        Emulator.hold(Emulator.RIGHT, 300);
        assertTrue(game.heroActor.x > x);

        for (int i = 0; i < 20 && !anOpponentIsHurt(); i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(anOpponentIsHurt());

        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(15, game.sceneState);
        int ticks = game.battleTicks;
        Thread.sleep(300);
        assertEquals(ticks, game.battleTicks); // the duel stands still
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE); // 继续游戏
        assertEquals(34, game.sceneState);
        Thread.sleep(100);
        assertTrue(game.battleTicks > ticks);
    }

    /** On 普通 an enemy's hit worth below 3 takes a hundredth of the hero's HP, plus 0 to 5. */
    @Test
    public void c_onNormalAWeakEnemyHitTakesAHundredthOfTheHerosHp() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT); // the duel stands still
        Hero h = game.heroActor;
        h.state = 0; // not already reeling from a hit
        h.curHp = h.maxHp;
        Missile hit = new Missile();
        hit.hasAttackBox = true;
        hit.attackLeft = h.bodyLeft;
        hit.attackTop = h.bodyTop;
        hit.attackRight = h.bodyRight;
        hit.attackBottom = h.bodyBottom;
        hit.attackDamage = 1; // worth 0
        hit.ownerIndex = 0;
        game.challengeDifficulty = 1;
        game.applyHit(hit, h, -1, -1);
        game.challengeDifficulty = 0;
        int taken = h.maxHp - h.curHp;
        Emulator.press(Emulator.FIRE); // 继续游戏, where c_duel left the cursor
        assertEquals(34, game.sceneState);
        assertTrue(taken >= h.maxHp / 100 && taken <= h.maxHp / 100 + 5 && h.maxHp >= 100);
    }

    @Test
    public void d_lostDuelEndsThroughTheSpoilsInTheArenaMenu() throws Exception {
        scenes.clear();
        // The hero stands still and the four of the challenger's side beat him.
        assertTrue(Emulator.waitScene(game, 19, 60000));
        Emulator.press(Emulator.RIGHT_SOFT); // give up
        assertTrue(Emulator.waitScene(game, 26, 5000));
        for (int i = 0; i < 200 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Thread.sleep(20); // the message giving up queues times out
        }
        Emulator.press(Emulator.RIGHT_SOFT); // nothing to keep or sell
        assertTrue(Emulator.waitScene(game, 35, 5000));
        Thread.sleep(50);
        assertEquals(Arrays.asList(19, 23, 26, 23, 35), scenes);
        assertEquals(0, game.inSubMenu);
        assertEquals(0, game.challengeStage);
    }

    @Test
    public void e_aStoryBattleAfterTheArenaDrawsItsShadowsAndMessages() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT); // leave the arena: it releases the shadows (34)
        assertTrue(Emulator.waitScene(game, 4, 5000));
        while (game.mainMenuItems[game.mainMenuIndex] != 5) {
            waitMenuReady();
            Emulator.press(Emulator.RIGHT);
        }
        waitMenuReady();
        assertEquals(5, Emulator.pressUntil(game, 5, Emulator.FIRE)); // new game
        assertEquals(11, Emulator.pressUntil(game, 11, Emulator.FIRE));
        assertEquals(12, Emulator.pressUntil(game, 12, Emulator.FIRE));
        Emulator.press(Emulator.FIRE); // 进入战役
        Emulator.press(Emulator.FIRE); // confirm
        assertTrue(Emulator.waitScene(game, 29, 20000)); // the chapter's first task, in the battle
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 17, 3000));
        assertTrue(game.controller.picCache[34] != null);
        Thread.sleep(700);
        for (int i = 0; i < 20 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Emulator.press(Emulator.FIRE); // the fire root's reward message shows; 5 closes it
        }
        assertEquals(-1, game.activeCommand);
        assertEquals(-1, game.commandQueue[0]);
    }
}

