/*
 * Drives a started emulator from the logo scene (0) through scene 3 to the main menu (4), then
 * checks that its carousel index wraps both ways.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import org.junit.Test;

public class StartUpTest {

    @Test
    public void fromTheLogoToTheMainMenuAndAroundItsCarousel() throws Exception {
        GameEngine game = Emulator.start();
        assertEquals(0, game.sceneState);
        while (game.sceneState == 0) {
            Emulator.press(Emulator.FIRE);
        }
        assertTrue(Emulator.waitScene(game, 3, 20000));
        for (int i = 0; i < 20 && game.sceneState == 3; i++) {
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(4, game.sceneState);

        int entries = game.mainMenuItems.length;
        // Each RIGHT moves the index on by one; the last press (i = entries) wraps it back to 0.
        for (int i = 1; i <= entries; i++) {
            Thread.sleep(600);
            Emulator.press(Emulator.RIGHT);
            assertEquals(i % entries, game.mainMenuIndex);
        }
        Thread.sleep(600);
        // LEFT from index 0 wraps to the last entry.
        Emulator.press(Emulator.LEFT);
        assertEquals(entries - 1, game.mainMenuIndex);
    }
}
