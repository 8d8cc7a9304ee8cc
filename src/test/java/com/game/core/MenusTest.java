/*
 * Drives one running game through the emulator's key, pointer and lifecycle calls, and asserts on
 * GameEngine and GameData fields after each step. A proxy installed once before the tests logs the
 * MIDlet's platform calls into the shared calls list. select and touch wait for the carousel's
 * ready flag before sending input, since input sent earlier may be missed. All tests share the
 * single game instance.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.List;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/**
 * The main menu's side entries, the pause, the message popup and touch, on one MIDlet: each test
 * starts and ends on the main menu, and the exit, which ends the MIDlet, runs last.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenusTest {

    static GameEngine game;
    /** Platform calls the MIDlet makes: "platformRequest <url>", "notifyDestroyed". */
    static final List<String> calls = new Vector<String>();

    @BeforeClass
    public static void toMainMenu() throws Exception {
        game = Emulator.toMainMenu();
        // Installed once for the whole class, so the z_ test later finds its calls in this list.
        recordPlatformCalls(calls);
    }

    /** Puts a recorder in front of the emulator the MIDlet's platform calls go to. */
    static void recordPlatformCalls(final List<String> calls) {
        final MicroEmulator emulator = MIDletBridge.getMicroEmulator();
        // The proxy implements only the MicroEmulator interface; each call is logged by method
        // name, with platformRequest's first argument appended, then forwarded unchanged to the
        // emulator that was in place before.
        MIDletBridge.setMicroEmulator((MicroEmulator) Proxy.newProxyInstance(
                MicroEmulator.class.getClassLoader(), new Class[] {MicroEmulator.class},
                new InvocationHandler() {
                    public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                        calls.add(method.getName() + (method.getName().equals("platformRequest") ? " " + args[0] : ""));
                        return method.invoke(emulator, args);
                    }
                }));
    }

    /** Turns the carousel the short way to the entry and selects it, as the player does. */
    static void select(int entry) throws Exception {
        for (int i = 0; i < 16 && game.mainMenuItems[game.mainMenuIndex] != entry; i++) {
            int at = 0;
            while (game.mainMenuItems[at] != entry) {
                at++;
            }
            int n = game.mainMenuItems.length;
            waitMenuReady();
            // The forward distance modulo n picks the key: with n = 8, index 6 and target 1, (1 -
            // 6 + 8) % 8 = 3, which is at most 4, so RIGHT is pressed; a distance of 5 or more
            // presses LEFT.
            Emulator.press((at - game.mainMenuIndex + n) % n <= n / 2 ? Emulator.RIGHT : Emulator.LEFT);
        }
        assertEquals(entry, game.mainMenuItems[game.mainMenuIndex]);
        waitMenuReady();
        Emulator.press(Emulator.FIRE);
    }

    /**
     * Polls up to 100 × 20 ms for scene 4 with menuReady set, then returns even if neither came,
     * leaving the caller's assertion to fail.
     */
    static void waitMenuReady() throws Exception {
        for (int i = 0; i < 100 && !(game.sceneState == 4 && game.menuReady); i++) {
            Thread.sleep(20);
        }
    }

    static void touch(int x, int y) throws Exception {
        waitMenuReady();
        // Press and release go straight to the display, with 150 ms pauses so the frame loop
        // handles each before the next; the release is what clears pendingKey.
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerPressed(x, y);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().pointerReleased(x, y);
        Thread.sleep(150);
    }

    /** The confirm dialog's "no" or "yes" row, where handlePress lays them out (on a first touch) for the font's widths. */
    static void touchConfirmRow(boolean no) throws Exception {
        // The first touch makes handlePress lay the dialog out, so dialogX, dialogWidth and the
        // rest are set before the row position is computed from them.
        touch(0, 0);
        // The "no" row sits dialogCX plus one cell width in from the right edge, "yes" sits
        // dialogCX in from the left; both lie one line height plus 10 above the dialog's bottom.
        int x = no ? game.dialogX + game.dialogWidth - game.dialogCX - game.cellWidth : game.dialogX + game.dialogCX;
        touch(x, game.dialogY + game.dialogHeight - 10 - game.renderer.lineHeight);
    }

    @Test
    public void a_touchOnButtonsRowsAndSoftKeysActsAsKeys() throws Exception {
        // From index 0, one step left reaches entry -1, the exit entry.
        touch(55, 290); // the carousel's left arrow
        assertEquals(-1, game.mainMenuItems[game.mainMenuIndex]);
        assertEquals(-1, game.pendingKey); // the release cleared the key
        touch(120, 290); // its centre button: the exit entry
        assertEquals(5, game.sceneState);
        // In scene 5 a row touch only moves the choice, seen as soundOn going 0, 1, 0; the scene
        // stays 5.
        assertEquals(0, game.soundOn);
        touchConfirmRow(true);
        assertEquals(1, game.soundOn);
        touchConfirmRow(false);
        assertEquals(0, game.soundOn);
        assertEquals(5, game.sceneState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, game.sceneState);
        // Two more left steps from the exit entry reach entry 8; the touch at (220, 310) then acts
        // as the right soft key.
        touch(55, 290);
        touch(55, 290);
        assertEquals(8, game.mainMenuItems[game.mainMenuIndex]);
        touch(120, 290);
        assertEquals(8, game.sceneState);
        touch(220, 310); // the right soft key's corner
        assertEquals(4, game.sceneState);
    }

    @Test
    public void b_aboutShowsItsLinesUntilTheRightSoftKey() throws Exception {
        select(8);
        assertEquals(8, game.sceneState);
        assertTrue(GameData.aboutLines.length > 0 && GameData.aboutLines[0].length() > 0);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, game.sceneState);
    }

    @Test
    public void c_helpTurnsItsElevenPages() throws Exception {
        select(7);
        assertEquals(7, game.sceneState);
        assertEquals(11, GameData.pages.length);
        assertEquals(0, game.menuIndex);
        Emulator.press(Emulator.RIGHT);
        assertEquals(1, game.menuIndex);
        // Pages wrap: LEFT from page 0 goes to index 10, the last of the 11.
        Emulator.press(Emulator.LEFT);
        Emulator.press(Emulator.LEFT);
        assertEquals(10, game.menuIndex);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, game.sceneState);
        assertEquals(0, game.menuIndex);
    }

    @Test
    public void d_volumeStepsByTenAndTheMusicFollows() throws Exception {
        select(6);
        assertEquals(6, game.sceneState);
        assertEquals(40, game.volume);
        // Four steps of 10 take the volume from 40 to 0, which turns the music off; one RIGHT back
        // to 10 turns it on again.
        for (int i = 0; i < 4; i++) {
            Emulator.press(Emulator.LEFT);
        }
        assertEquals(0, game.volume);
        assertFalse(game.musicOn);
        Emulator.press(Emulator.RIGHT);
        assertEquals(10, game.volume);
        assertTrue(game.musicOn);
        assertEquals(1, game.musicState());
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(4, game.sceneState);
    }

    @Test
    public void e_messagePopupWaitsForFiveOrTimesOut() throws Exception {
        select(17); // continue with no save: message 0
        assertEquals(0, game.activeCommand);
        assertTrue(GameData.messages[0].length() > 0);
        // After 2.5 s, message 0 is still up: it waits for FIRE, and RIGHT does not reach the
        // carousel meanwhile.
        Thread.sleep(2500);
        Emulator.press(Emulator.RIGHT); // held back while the message is up
        assertEquals(0, game.activeCommand);
        assertEquals(0, game.mainMenuIndex);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, game.activeCommand);
        assertEquals(4, game.sceneState);

        GameData.messages[12] = "保存成功"; // as the pause menu's save writes it
        // A queued command becomes activeCommand on a later frame, hence the 300 ms wait; this one
        // closes by itself, checked within 250 × 20 ms = 5 s.
        game.queueCommand(12);
        Thread.sleep(300);
        assertEquals(12, game.activeCommand);
        for (int i = 0; i < 250 && game.activeCommand == 12; i++) { // about 32 frames
            Thread.sleep(20);
        }
        assertEquals(-1, game.activeCommand);
    }

    @Test
    public void f_pauseStopsLogicAndMusicUntilTheRightSoftKey() throws Exception {
        // While paused, tick stays frozen and RIGHT moves nothing; the right soft key resumes both
        // logic and music.
        MIDletBridge.getMIDletAccess().pauseApp();
        assertTrue(game.bPause);
        assertEquals(0, game.musicState());
        int tick = game.tick;
        Emulator.press(Emulator.RIGHT);
        assertEquals(tick, game.tick);
        assertEquals(0, game.mainMenuIndex);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertFalse(game.bPause);
        assertTrue(game.tick > tick);
        assertEquals(1, game.musicState());
        assertEquals(4, game.sceneState);
    }

    @Test
    public void z_exitSavesShowsMoreGamesThenOpensTheLinkAndEnds() throws Exception {
        // The z_ prefix makes NAME_ASCENDING run this after every other test, since the exit ends
        // the MIDlet the class shares.
        select(-1);
        assertEquals(5, game.sceneState);
        Emulator.press(Emulator.FIRE);
        assertEquals(36, game.sceneState);
        Emulator.press(Emulator.LEFT_SOFT);
        // The calls arrive after the press returns, so this polls up to 2 s for notifyDestroyed.
        for (int i = 0; i < 100 && !calls.contains("notifyDestroyed"); i++) {
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.contains("platformRequest http://portal.example/gamecms/go/jpgd"));
        assertTrue(calls.toString(), calls.contains("notifyDestroyed"));
    }
}
