/*
 * Checks how a Character built over sprite type 0 switches actions: a running action 5 holds
 * through requests for 4 until its animation ends, and action 3 is not replaced by setAction(5).
 */
package com.game.core;

import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

public class CharacterTest {

    private Character actor;

    @Before
    public void setUp() {
        SpriteTables.setUpType0();
        actor = new Character();
        actor.init(0, 0, 1, 100, 100, 0, 0, 0);
    }

    @Test
    public void lowerPriorityActionWaitsForTheAnimationToEnd() {
        actor.updateTick(1);
        assertEquals(1, actor.state);

        actor.setAction(5);
        // Nine updates asking for action 4 leave action 5 in place; the tenth update is the one
        // that lets 4 through.
        for (int step = 1; step < 10; step++) {
            actor.updateTick(4);
            assertEquals(5, actor.state);
        }
        actor.updateTick(4);
        assertEquals(4, actor.state);
    }

    @Test
    public void deadActorKeepsItsState() {
        actor.setAction(3);
        actor.setAction(5);
        assertEquals(3, actor.state);
    }
}
