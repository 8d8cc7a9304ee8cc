package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;

/**
 * The first chapter's cutscenes, dialogue and tutorial prompts, on one MIDlet, as a player meets
 * them: the opening cutscene (27) skipped with 0, the battle, the NPC in room 1 (dialogue, 21),
 * then, room 1 and room 2 fought through, the chapter's second cutscene with its dialogue and its
 * tutorial prompts (22).
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StoryTest {

    static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;
    static GameEngine game;

    /** New game, the first chapter's hub, 进入战役 and its confirm: the loading screen. */
    @BeforeClass
    public static void enterTheFirstChapter() throws Exception {
        game = Emulator.toMainMenu();
        assertEquals(5, Emulator.pressUntil(game, 5, Emulator.FIRE));
        assertEquals(11, Emulator.pressUntil(game, 11, Emulator.FIRE));
        assertEquals(12, Emulator.pressUntil(game, 12, Emulator.FIRE));
        Emulator.press(Emulator.FIRE); // 进入战役
        Emulator.press(Emulator.FIRE); // confirm
        assertEquals(23, game.sceneState);
    }

    static boolean waitFor(java.util.concurrent.Callable<Boolean> c, int millis) throws Exception {
        for (int i = 0; i < millis / 20 && !c.call(); i++) {
            Thread.sleep(20);
        }
        return c.call();
    }

    /** The battle again: the task popup (29) closed with 5, then the message popups. */
    static void backInTheBattle() throws Exception {
        assertTrue(Emulator.waitScene(game, 17, 5000));
        if (Emulator.waitScene(game, 29, 2000)) {
            Thread.sleep(500);
            Emulator.press(Emulator.FIRE);
            assertTrue(Emulator.waitScene(game, 17, 3000));
        }
        Thread.sleep(700);
        for (int i = 0; i < 20 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    /**
     * Fights every monster met (the hero outlasting them) and walks on through the right exits, 5
     * closing the popups, until a cutscene starts: room 2's once it is cleared.
     */
    static void fightOnToTheCutscene() throws Exception {
        for (int i = 0; i < 800 && game.sceneState != 27; i++) {
            Hero h = game.heroActor;
            h.curHp = h.maxHp;
            int x = h.x + 99, y = 200;
            for (int k = 0; k < game.actors.length; k++) {
                if (game.actors[k].active && game.actors[k].curHp > 0) {
                    x = game.actors[k].x;
                    y = game.actors[k].y;
                }
            }
            if (game.sceneState != 17) {
                Thread.sleep(300);
                Emulator.press(Emulator.FIRE); // task popups (29), the level-up (24)
            } else if (Math.abs(y - h.y) > 8) {
                Emulator.hold(y < h.y ? Emulator.UP : Emulator.DOWN, 100);
            } else if (Math.abs(x - h.x) > 40) {
                Emulator.hold(x < h.x ? Emulator.LEFT : Emulator.RIGHT, 120);
            } else if ((x > h.x) != (h.direction == 0)) {
                Emulator.hold(x > h.x ? Emulator.RIGHT : Emulator.LEFT, 60);
            } else {
                Emulator.press(Emulator.FIRE);
            }
        }
    }

    /** The tutorial cartoon met in room 2, passed as a player does: 0, 5 in its dialogue, the asked keys. */
    static void passTheTutorial(GameEngine g) throws Exception {
        int[] keys = {0, 0, Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE, KEY_7, 0, KEY_9};
        assertTrue(Emulator.waitScene(g, 27, 5000));
        for (int i = 0; i < 100 && (g.sceneState == 27 || g.sceneState == 21 || g.sceneState == 22); i++) {
            Emulator.press(g.sceneState == 22 ? keys[g.tutorialStep] : g.sceneState == 21 ? Emulator.FIRE : KEY_0);
        }
        assertTrue(Emulator.waitScene(g, 17, 5000));
    }

    @Test
    public void a_theOpeningPlaysItsStepsAnd0SkipsToItsEnd() throws Exception {
        assertTrue(Emulator.waitScene(game, 27, 10000));
        // step 0: the caption, typed from cartoon_s.tx line 0, between the letterbox bars
        assertEquals(0, game.cartoonStepIndex);
        assertEquals(3, game.stepCount);
        assertEquals(0, game.stepType);
        assertEquals("第一章", game.descLines[0]);
        // timed: it ends by itself, and the picture (pack 49) follows
        assertTrue(waitFor(() -> game.cartoonStepIndex == 1, 4000));
        assertEquals(1, game.stepType);
        assertTrue(game.letterboxState > 0); // the bars, with "按[0]键跳过"
        assertEquals(55, game.fadeProgress);
        Emulator.press(KEY_0);
        assertEquals(2, game.cartoonStepIndex); // the moves of 00.cartoon
        assertEquals(2, game.stepType);
        assertEquals(21, game.cutsceneFrames.length);
        Emulator.press(KEY_0); // past the last step: the chapter's list says loading, then battle
        assertEquals(1, game.lastSprite);
        assertEquals(23, game.sceneState);
        backInTheBattle();
        assertEquals(1, game.currentMap);
        assertTrue(game.battleRunning);
    }

    @Test
    public void b_theNpcTalksPageByPageAndTheBattleGoesOn() throws Exception {
        // the NPC of room 1 stands by the lower left corner: walk down beside it
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(Emulator.DOWN);
        waitFor(() -> game.hoveredNpcIndex >= 0, 5000);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(Emulator.DOWN);
        assertEquals(0, game.hoveredNpcIndex);
        for (int i = 0; i < 10 && game.sceneState == 17; i++) {
            Emulator.press(Emulator.FIRE); // (a hit taken holds the talk back)
        }
        assertEquals(21, game.sceneState);
        assertEquals(17, game.escapeScene);
        assertEquals(3, game.scriptCount); // /data/d/d001
        assertEquals("路人", game.scriptLabels[0]);
        assertEquals("前方有妖兵出没。", GameData.dialogTexts[0]);
        // 5 while the page is typed shows it whole; 5 on a whole page turns it
        assertTrue(game.typedChars < 8);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.scriptStep);
        assertEquals(8, game.typedChars);
        for (int step = 1; step < 3; step++) {
            Emulator.press(Emulator.FIRE);
            assertEquals(21, game.sceneState);
            assertEquals(step, game.scriptStep);
            assertTrue(waitFor(() -> game.typedChars == game.descLines[game.lineIndex].length(), 2000));
        }
        Emulator.press(Emulator.FIRE);
        assertEquals(17, game.sceneState);
        assertTrue(game.battleRunning);
    }

    @Test
    public void c_aScriptedDialogueInTheCutsceneReturnsToIt() throws Exception {
        // the chapter's second cartoon: room 2's cartoon field (mapTable [11] = -1), once it is cleared
        fightOnToTheCutscene();
        assertEquals(2, game.currentMap);
        assertEquals(27, game.sceneState);
        assertEquals(5, game.stepCount);
        for (int i = 0; i < 10 && game.cartoonStepIndex < 4; i++) {
            Emulator.press(KEY_0);
        }
        assertEquals(4, game.cartoonStepIndex);
        Emulator.press(KEY_0); // step 4 of the first chapter's cartoon: no skip before it is done
        assertEquals(4, game.cartoonStepIndex);
        // its event at tick 12 opens /data/d/d002
        assertTrue(Emulator.waitScene(game, 21, 3000));
        assertEquals(27, game.escapeScene);
        assertEquals(2, game.scriptCount);
        assertEquals("按提示操作。", GameData.dialogTexts[0]);
        for (int i = 0; i < 6 && game.sceneState == 21; i++) {
            Thread.sleep(400);
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(27, game.sceneState);
        assertEquals(4, game.cartoonStepIndex);
    }

    @Test
    public void d_tutorialPromptsBlinkUntilTheAskedKey() throws Exception {
        int[] asked = {2, 3, 4, 5, 6, 7, 9};
        int[] keys = {Emulator.UP, Emulator.DOWN, Emulator.LEFT, Emulator.RIGHT, Emulator.FIRE, KEY_7, KEY_9};
        for (int i = 0; i < asked.length; i++) {
            assertTrue(Emulator.waitScene(game, 22, 3000));
            assertEquals(asked[i], game.tutorialStep); // "按[2]键或上方向键" ...
            int timer = game.stepTimer;
            if (i == 0) {
                Emulator.press(KEY_0); // another key: the prompt stays, the cutscene waits
                int blink = game.animTick;
                Thread.sleep(300);
                assertTrue(game.animTick != blink);
                assertEquals(22, game.sceneState);
                assertEquals(timer, game.stepTimer);
            }
            Emulator.press(keys[i]);
            assertTrue(game.sceneState != 22 || game.tutorialStep != asked[i]);
        }
        // the cartoon's last step ends it: loading, then the battle
        assertTrue(Emulator.waitScene(game, 23, 5000));
        assertEquals(2, game.lastSprite);
        assertTrue(Emulator.waitScene(game, 17, 5000));
    }
}
