package Control;

import com.game.core.Character;
import com.game.core.GameEngine;
import com.game.core.Hero;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts Control.GameMIDlet headless in MicroEmulator, in the test's own JVM, and presses its keys
 * as a player does. Each test class runs in a JVM of its own (see the pom).
 */
public class Emulator {

    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5;
    public static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    public static GameEngine start() throws InterruptedException {
        System.setProperty("java.awt.headless", "true");
        Headless.main(new String[] {"--appclassloader", "system", "--resizableDevice", "240", "320", "Control.GameMIDlet"});
        long end = System.currentTimeMillis() + 10000;
        while (GameCanvas.midlet == null || GameCanvas.midlet.canvas.world == null) {
            if (System.currentTimeMillis() > end) {
                throw new IllegalStateException("the MIDlet did not start");
            }
            Thread.sleep(20);
        }
        return GameCanvas.midlet.canvas.world;
    }

    /** Starts the MIDlet and goes as a player does from the logo (sound on) to the main menu. */
    public static GameEngine toMainMenu() throws InterruptedException {
        return toMainMenu(start());
    }

    /** From the logo (sound on) of the MIDlet started to the main menu, as a player goes. */
    public static GameEngine toMainMenu(GameEngine game) throws InterruptedException {
        while (game.sceneState == 0) {
            press(FIRE);
        }
        if (!waitScene(game, 3, 20000)) {
            throw new IllegalStateException("no title screen, scene " + game.sceneState);
        }
        for (int i = 0; i < 20 && game.sceneState == 3; i++) {
            press(FIRE);
        }
        if (game.sceneState != 4) {
            throw new IllegalStateException("no main menu, scene " + game.sceneState);
        }
        return game;
    }

    /** One key press and release, as the emulator's keypad sends it, then a few frames. */
    public static void press(int keyCode) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(keyCode);
        Thread.sleep(150);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(keyCode);
        Thread.sleep(150);
    }

    /** Waits until the engine shows the scene; false after the timeout. */
    public static boolean waitScene(GameEngine game, int scene, long millis) throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (game.sceneState != scene) {
            if (System.currentTimeMillis() > end) {
                return false;
            }
            Thread.sleep(20);
        }
        return true;
    }

    /** Holds the key down for the time given (the frame loop polls held keys), then a frame. */
    public static void hold(int key, int millis) throws InterruptedException {
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyPressed(key);
        Thread.sleep(millis);
        MIDletBridge.getMIDletAccess().getDisplayAccess().keyReleased(key);
        Thread.sleep(60);
    }

    /** Presses the key until the engine shows the scene; the scene it shows at the end. */
    public static int pressUntil(GameEngine game, int scene, int key) throws InterruptedException {
        for (int i = 0; i < 20 && game.sceneState != scene; i++) {
            press(key);
            waitScene(game, scene, 700);
        }
        return game.sceneState;
    }

    /** One step of the hero toward the point: first onto its row, then across to within reach. */
    public static void stepToward(GameEngine game, int x, int y, int reach) throws InterruptedException {
        Hero h = game.heroActor;
        if (Math.abs(y - h.y) > 8) {
            hold(y < h.y ? UP : DOWN, 100);
        } else if (Math.abs(x - h.x) > reach) {
            hold(x < h.x ? LEFT : RIGHT, 120);
        }
    }

    /** Fights the monster until it dies or the battle gives way to another scene. */
    public static void fight(GameEngine game, Character m) throws InterruptedException {
        for (int i = 0; i < 300 && m.curHp > 0 && game.sceneState == 17; i++) {
            game.heroActor.curHp = game.heroActor.maxHp; // the hero outlasts the fight
            Hero h = game.heroActor;
            if (Math.abs(m.y - h.y) > 8 || Math.abs(m.x - h.x) > 40) {
                stepToward(game, m.x, m.y, 40);
                continue;
            }
            if ((m.x > h.x) != (h.direction == 0)) {
                hold(m.x > h.x ? RIGHT : LEFT, 60);
            }
            press(FIRE);
        }
    }
}
