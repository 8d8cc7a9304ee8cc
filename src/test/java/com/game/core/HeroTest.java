/*
 * Checks that setAction, called through a Character reference, sets Hero's idle and attack
 * follow-up fields for each of three actions.
 */
package com.game.core;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HeroTest {

    @Test
    public void shotFrameAndDelayFollowTheActionEvenThroughCharacter() {
        SpriteTables.setUpType0();
        Hero hero = new Hero();
        hero.setupBody(0, 0, 0, 57, 90, 0);
        Character actor = hero;

        actor.setAction(5);
        assertEquals(5, hero.idleFollowUp);
        assertEquals(5, hero.attackFollowUp);

        actor.setAction(12);
        assertEquals(0, hero.idleFollowUp);
        assertEquals(3, hero.attackFollowUp);

        actor.setAction(2);
        assertEquals(0, hero.idleFollowUp);
        assertEquals(0, hero.attackFollowUp);
    }
}
