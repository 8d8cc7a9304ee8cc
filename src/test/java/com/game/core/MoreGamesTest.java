package com.game.core;

import static org.junit.Assert.assertTrue;

import Control.Emulator;

import java.util.List;
import java.util.Vector;

import org.junit.Test;

/** The main menu's more-games entry ends the MIDlet, so it has a JVM of its own. */
public class MoreGamesTest {

    @Test
    public void moreGamesOpensTheLinkAndEnds() throws Exception {
        MenusTest.game = Emulator.toMainMenu();
        List<String> calls = new Vector<String>();
        MenusTest.recordPlatformCalls(calls);
        MenusTest.select(37);
        for (int i = 0; i < 100 && !calls.contains("notifyDestroyed"); i++) {
            Thread.sleep(20);
        }
        assertTrue(calls.toString(), calls.contains("platformRequest http://portal.example/gamecms/go/jpgd"));
        assertTrue(calls.toString(), calls.contains("notifyDestroyed"));
    }
}
