package Control;

import com.game.core.GameEngine;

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
        GameEngine game = start();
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
}
