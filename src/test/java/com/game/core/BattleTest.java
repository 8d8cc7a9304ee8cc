package com.game.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The first chapter's battle, on one MIDlet, in the order a player meets it: from the campaign hub
 * into room 1 (one monster), fight, pick up its drop, cast, leave for room 2, look at the minimap.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class BattleTest {

    static final int KEY_0 = 48, KEY_7 = 55, KEY_9 = 57;
    static GameEngine game;

    /** New game, then the first chapter of the campaign list: the hub (12). */
    @BeforeClass
    public static void toCampaignHub() throws Exception {
        game = Emulator.toMainMenu();
        assertEquals(5, Emulator.pressUntil(game, 5, Emulator.FIRE));
        assertEquals(11, Emulator.pressUntil(game, 11, Emulator.FIRE));
        assertEquals(12, Emulator.pressUntil(game, 12, Emulator.FIRE));
    }

    /** Closes the message popups (5 skips them). */
    static void closeMessages() throws Exception {
        for (int i = 0; i < 20 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Emulator.press(Emulator.FIRE);
        }
    }

    @Test
    public void a1_enterWithoutAWeaponIsRefused() throws Exception {
        byte weapon = game.weaponCursor;
        game.weaponCursor = -1; // as after the weapon was taken off (the spoils bag's replace dialog)
        game.partyMenuCursor = 0;
        Emulator.press(Emulator.FIRE); // 进入战役
        assertEquals("请佩戴武器进入战场", GameData.messages[12]);
        assertTrue(game.activeCommand == 12 || game.commandQueue[0] == 12);
        assertEquals(12, game.sceneState);
        assertEquals(-1, game.openDialogId);
        game.weaponCursor = weapon;
        for (int i = 0; i < 50 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Thread.sleep(100); // message 12 closes by itself
        }
    }

    @Test
    public void a2_enterWithAWeaponLoadsTheOpeningThenTheBattle() throws Exception {
        Emulator.press(Emulator.FIRE); // 进入战役
        assertEquals(12, game.openDialogId); // the confirm dialog
        Emulator.press(Emulator.FIRE);
        assertEquals(23, game.sceneState); // loading, with a tip
        assertTrue(game.tipText.length() > 0);
        assertTrue(Emulator.waitScene(game, 27, 10000)); // the chapter's opening cartoon
        assertTrue(Emulator.waitScene(game, 17, 10000));
        assertTrue(Emulator.waitScene(game, 29, 10000)); // the chapter's first task
        Thread.sleep(500);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 17, 3000));
        closeMessages();
        assertEquals(1, game.currentMap);
        assertTrue(game.battleRunning);
    }

    @Test
    public void b_movesWithinTheRoomAndTheCameraFollows() throws Exception {
        int x = game.heroActor.x;
        Emulator.hold(Emulator.RIGHT, 600);
        Thread.sleep(200); // the camera is set before the hero's step of the frame
        assertTrue(game.heroActor.x > x);
        assertEquals(0, game.heroActor.direction); // faces right
        assertEquals(Math.max(game.centerX - game.heroActor.x, game.minCameraX), game.scrollX);
        assertTrue(game.scrollX < 0);
        x = game.heroActor.x;
        for (int i = 0; i < 5 && game.heroActor.direction != 1; i++) {
            Emulator.hold(Emulator.LEFT, 300); // (a hit taken meanwhile holds the hero's turn back)
        }
        assertTrue(game.heroActor.x < x);
        assertEquals(1, game.heroActor.direction);
        Emulator.hold(Emulator.UP, 800);
        assertEquals(game.areaTop, game.heroActor.y); // the room's upper bound
    }

    @Test
    public void c_theMonsterApproachesAndHurtsTheHero() throws Exception {
        // it stood at x 300 (00.mon), the hero came in at x 105
        Character m = game.actors[0];
        boolean attacked = false;
        int hp = game.heroActor.curHp; // (b_ may have taken a hit already)
        for (int i = 0; i < 1500 && game.heroActor.curHp == hp; i++) {
            attacked |= m.state == 7;
            Thread.sleep(20);
            if (i % 250 == 249) { // one standing on the hero and facing away strikes the air: step off
                Emulator.hold(m.x > game.heroActor.x ? Emulator.LEFT : Emulator.RIGHT, 200);
            }
        }
        assertTrue("hero " + game.heroActor.x + "," + game.heroActor.y + " monster " + m.x + "," + m.y + " phase "
                + m.actionPhase + " bossFlag2 " + game.activeCommand, game.heroActor.curHp < hp);
        assertTrue(attacked || m.state == 7);
        assertTrue(Math.abs(m.x - game.heroActor.x) < 60 && Math.abs(m.y - game.heroActor.y) < 40);
    }

    @Test
    public void d_attacksHurtKnockAndKillTheMonsterInReach() throws Exception {
        Character m = game.actors[0];
        boolean hurt = false;
        boolean number = false;
        boolean pushed = false;
        for (int i = 0; i < 150 && m.curHp > 0; i++) {
            Hero h = game.heroActor;
            if (Math.abs(m.y - h.y) > 8 || Math.abs(m.x - h.x) > 40) {
                Emulator.stepToward(game, m.x, m.y, 40);
                continue;
            }
            if ((m.x > h.x) != (h.direction == 0)) {
                Emulator.hold(m.x > h.x ? Emulator.RIGHT : Emulator.LEFT, 60); // turn to it
            }
            int hp = m.curHp;
            int x = m.x;
            Emulator.press(Emulator.FIRE);
            for (int t = 0; t < 15; t++) {
                hurt |= m.state == 4;
                Thread.sleep(20);
            }
            if (m.curHp < hp) {
                pushed |= (m.x - x) * (x - h.x) > 0; // knocked back, away from the hero
                for (int e = 0; e < game.effects.length; e += 5) {
                    number |= game.effects[e] >= 0 && game.effects[e + 1] > 1;
                }
            }
        }
        assertTrue(m.curHp <= 0);
        assertTrue(number); // the damage number
        assertTrue(hurt); // the hurt action
        assertTrue(pushed);
        // step back while it dies, so that its drop does not fall under the hero's feet
        Emulator.hold(m.x > game.heroActor.x ? Emulator.LEFT : Emulator.RIGHT, 400);
        for (int i = 0; i < 150 && m.active; i++) {
            Thread.sleep(20);
        }
        assertEquals(1, m.deathFlag);
        assertTrue(!m.active);
        assertEquals(-1, game.npcFlags[1]); // the room is cleared
    }

    @Test
    public void e_walkingOverTheDropRestoresHp() throws Exception {
        Missile drop = null;
        for (int i = 0; i < game.deferredEvents.size(); i++) {
            Missile p = (Missile) game.deferredEvents.elementAt(i);
            if (p.damage == 63) {
                drop = p; // item 63: 恢复20%生命
            }
        }
        assertTrue(drop != null);
        int hp = game.heroActor.curHp;
        assertTrue(hp < game.heroActor.maxHp);
        for (int i = 0; i < 100 && game.deferredEvents.contains(drop); i++) {
            Emulator.stepToward(game, drop.x, drop.y, 4);
        }
        assertEquals(63, game.pickupItem);
        assertEquals(Math.min(game.heroActor.maxHp, hp + game.heroActor.maxHp / 10 * 2), game.heroActor.curHp);
    }

    @Test
    public void f_magicKeysCastTheBoundSpiritRootsAndSpendQi() throws Exception {
        closeMessages();
        Thread.sleep(600);
        // key 7: the chapter's fire root (free in the first chapter until it is done)
        int element = game.entityRewards[0][2];
        assertTrue(element >= 0);
        Emulator.press(KEY_7);
        assertEquals(game.actByState[element], game.heroActor.state);
        Thread.sleep(800);
        // after the first chapter qi is spent: (level - 1) * 40 + 80
        game.fireRootRemoved = 1;
        int qi = game.heroActor.energy = game.heroActor.maxEnergy = 400;
        Emulator.press(KEY_7);
        assertEquals(qi - ((game.entityRewards[0][1] - 1) * 40 + 80), game.heroActor.energy);
        Thread.sleep(800);
        game.heroActor.energy = 10;
        Emulator.press(KEY_7);
        assertEquals("真气不足！", GameData.messages[12]);
        assertEquals(10, game.heroActor.energy);
        closeMessagesWaiting();
        // key 9 with no root bound to it
        game.entityRewards[1] = game.newFilledRow();
        Emulator.press(KEY_9);
        assertEquals("未装备灵根！", GameData.messages[12]);
        closeMessagesWaiting();
    }

    static void closeMessagesWaiting() throws Exception {
        for (int i = 0; i < 50 && (game.activeCommand >= 0 || game.commandQueue[0] >= 0); i++) {
            Thread.sleep(100);
        }
    }

    @Test
    public void g_theRoomsExitLoadsTheNextRoom() throws Exception {
        assertEquals(1, game.currentMap);
        for (int i = 0; i < 60 && game.currentMap == 1; i++) {
            Emulator.stepToward(game, game.heroActor.x, 200, 4);
            Emulator.hold(Emulator.RIGHT, 300);
        }
        assertEquals(2, game.currentMap);
        assertEquals(2, game.actors.length); // room 2's monsters
        assertTrue(game.heroActor.x < 100); // at its left door, facing in
        assertEquals(0, game.heroActor.direction);
    }

    @Test
    public void h_theMinimapShowsTheRoomsVisited() throws Exception {
        // A list cursor leaves colorCycle up to 16, past cycleColors' 12; animTick stands still here.
        game.renderer.colorCycle = 14;
        game.animTick = 93;
        Emulator.press(KEY_0);
        assertEquals(28, game.sceneState);
        assertTrue(game.renderer.colorCycle < game.cycleColors[1].length); // the room's fill drew
        int s = game.mapTileStride;
        assertEquals(1, game.puzzleCells[1 * s + 5]);
        assertEquals(1, game.puzzleCells[2 * s + 5]);
        assertEquals(1, game.puzzleCells[16 * s + 5]); // the way between them
        assertEquals(0, game.puzzleCells[13 * s + 5]);
        Emulator.press(KEY_0);
        assertEquals(17, game.sceneState);
        Emulator.press(KEY_0);
        assertEquals(28, game.sceneState);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(17, game.sceneState);
    }

    /**
     * Room 1's monster is dead by f_: in room 2, 7 casts the fire root (level 1: one strike at the
     * hero, reaching ahead to his right) on a monster standing there. Only the spell hurts it here.
     */
    @Test
    public void i_theFireRootHurtsAMonsterInItsReach() throws Exception {
        Character m = game.actors[0];
        int hp = m.curHp;
        for (int i = 0; i < 100 && m.curHp >= hp; i++) {
            Hero h = game.heroActor;
            if (Math.abs(m.y - h.y) > 8 || Math.abs(m.x - 30 - h.x) > 15) {
                Emulator.stepToward(game, m.x - 30, m.y, 15);
                continue;
            }
            h.energy = 400;
            Emulator.press(KEY_7); // (a hit taken meanwhile cuts the cast short)
            Thread.sleep(300);
        }
        assertTrue(m.curHp < hp);
    }

    /** A kind 11 monster on the hero's row, 80 or more away, with a mid roll, attacks from afar. */
    @Test
    public void j_aFarKindElevenMonsterOnTheHerosRowAttacksFromAfar() {
        Character m = new Character();
        m.kind = 11;
        m.stepsLeft = -1;
        game.chooseMonsterAction(m, 0, 90, 2, 50);
        assertEquals(18, m.actionPhase);
    }

    /** The element table's pair of root 2: its second entry, body 1, is the one it outdoes. */
    @Test
    public void k_aRootOutdoesTheBodyOfItsPairsSecondEntry() {
        assertEquals(2, game.elementAdvantage(2, 1, 1));
    }
}
