package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class Sprite2Test {

    private static Sprite2 sprite() {
        Sprite2 s = new Sprite2() {
        };
        s.type = 0;
        return s;
    }

    @Test
    public void animationRunsFromItsStartUpToTheNextAnimationsStart() {
        Sprite2.animStarts = new short[][] {{0, 4, 6}};
        Sprite2.frameIndices = new short[][] {{0, 1, 2, 3, 4, 5}};
        Sprite2.framePartBounds = new short[][] {{0, 10, 20, 30, 40, 50, 60}};
        Sprite2 s = sprite();

        s.startAnim(1);
        assertEquals(4, s.frameCounter);
        assertEquals(40, s.partStart);
        assertFalse(s.advanceFrame());
        assertEquals(50, s.partStart);
        assertTrue(s.advanceFrame());
        assertEquals(5, s.frameIndex);
    }

    @Test
    public void directionOneMirrorsBothBoxesAroundX() {
        Sprite2.attackBoxTable = new short[][] {{-5, -20, 10, 0}};
        Sprite2.bodyBoxTable = new short[][] {{2, -8, 30, -4}};
        Sprite2 s = sprite();
        s.frameIndex = 0;
        s.x = 100;
        s.y = 50;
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
