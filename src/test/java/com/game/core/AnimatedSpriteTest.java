/*
 * Tests AnimatedSprite on small hand-built static tables: one test steps an animation through
 * startAnim and advanceFrame, the other checks where updateBoxes places mirrored boxes.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AnimatedSpriteTest {

    /**
     * AnimatedSprite is abstract, so an empty anonymous subclass is built; type 0 selects row 0 of
     * each table.
     */
    private static AnimatedSprite sprite() {
        AnimatedSprite s = new AnimatedSprite() {
        };
        s.type = 0;
        return s;
    }

    @Test
    public void animationRunsFromItsStartUpToTheNextAnimationsStart() {
        AnimatedSprite.animStarts = new short[][] {{0, 4, 6}};
        AnimatedSprite.frameIndices = new short[][] {{0, 1, 2, 3, 4, 5}};
        AnimatedSprite.framePartBounds = new short[][] {{0, 10, 20, 30, 40, 50, 60}};
        AnimatedSprite s = sprite();

        // Anim 1 spans counters 4 and 5 (animStarts entries 4 and 6), and frame 4 starts its parts
        // at 40.
        s.startAnim(1);
        assertEquals(4, s.frameCounter);
        assertEquals(40, s.partStart);
        assertFalse(s.advanceFrame());
        assertEquals(50, s.partStart);
        // The counter reaches 6, which is frameEnd, so frame 5's data stays.
        assertTrue(s.advanceFrame());
        assertEquals(5, s.frameIndex);
    }

    @Test
    public void directionOneMirrorsBothBoxesAroundX() {
        AnimatedSprite.attackBoxTable = new short[][] {{-5, -20, 10, 0}};
        AnimatedSprite.bodyBoxTable = new short[][] {{2, -8, 30, -4}};
        AnimatedSprite s = sprite();
        s.frameIndex = 0;
        s.x = 100;
        s.y = 50;
        // Direction 1 mirrors: attackLeft = 100 - 10 = 90, attackRight = 100 + 5 = 105, bodyLeft =
        // 100 - 30 = 70.
        s.direction = 1;

        assertTrue(s.updateBoxes());
        assertEquals(90, s.attackLeft);
        assertEquals(105, s.attackRight);
        assertEquals(30, s.attackTop);
        assertEquals(50, s.attackBottom);
        assertEquals(70, s.bodyLeft);
        assertEquals(98, s.bodyRight);
        assertEquals(42, s.bodyTop);
        assertEquals(46, s.bodyBottom);
    }
}
