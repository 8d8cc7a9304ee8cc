/*
 * Unit checks on two GameData statics: the frame-range search over scriptArgs, and AnimatedSprite
 * sharing the slot array that prepare sets up.
 */
package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertSame;

import org.junit.Test;

public class GameDataTest {

    @Test
    public void findFrameRangeLooksOnlyAtTheTypesRecords() {
        // Read as records of a type and two values: only records from the start index are
        // searched, so the type-2 record at index 0 is passed over, and an absent type gives {0,
        // 0}.
        GameData.scriptArgs = new short[] {2, 0, 3, 5, 3, 4, 2, 4, 9};
        assertArrayEquals(new short[] {3, 4}, GameData.findFrameRange(5, 3, 6));
        assertArrayEquals(new short[] {4, 9}, GameData.findFrameRange(2, 6, 9));
        assertArrayEquals(new short[] {0, 0}, GameData.findFrameRange(7, 0, 9));
    }

    @Test
    public void spritesSeeTheSlotsLoadedAfterPrepare() {
        GameData.prepare(80);
        short[] starts = {0, 3};
        GameData.frameIndex[63] = starts;
        assertSame(starts, AnimatedSprite.animStarts[63]);
    }
}
