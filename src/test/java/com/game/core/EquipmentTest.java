package com.game.core;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import Control.Emulator;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * The campaign hub's character sheet, item lists and shop, on one new game: each test starts and
 * ends on the hub (12). The shop test sells a spirit root and buys a second weapon and armour,
 * which the item-list test then equips.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class EquipmentTest {

    static GameEngine game;

    /** Main menu -> new game -> confirm -> loading -> campaign list -> first campaign -> hub. */
    @BeforeClass
    public static void toHub() throws Exception {
        game = Emulator.toMainMenu();
        for (int i = 0; i < 20 && game.sceneState == 4; i++) {
            while (!game.menuReady) {
                Thread.sleep(20);
            }
            Emulator.press(Emulator.FIRE);
        }
        assertEquals(5, game.sceneState);
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 11, 20000));
        Emulator.press(Emulator.FIRE);
        assertTrue(Emulator.waitScene(game, 12, 5000));
    }

    /** Moves the hub's cursor to the entry (0 enter, 1 character, 2-4 lists, 5 shop) and opens it. */
    static void open(int entry) throws Exception {
        for (int i = 0; i < 7 && game.partyMenuCursor != entry; i++) {
            int n = game.menuIndexes.length;
            Emulator.press((entry - game.partyMenuCursor + n) % n <= n / 2 ? Emulator.DOWN : Emulator.UP);
        }
        assertEquals(entry, game.partyMenuCursor);
        Emulator.press(Emulator.FIRE);
    }

    /** Confirms the open dialog and closes the popup that answers it. */
    static void confirm() throws Exception {
        Emulator.press(Emulator.FIRE);
        closePopup();
    }

    /** Waits for the message popup, which holds the keys, and closes it with 5. */
    static void closePopup() throws Exception {
        for (int i = 0; i < 100 && game.activeCommand < 0; i++) {
            Thread.sleep(20);
        }
        Emulator.press(Emulator.FIRE);
        for (int i = 0; i < 100 && game.activeCommand >= 0; i++) {
            Thread.sleep(20);
        }
    }

    static void back() throws Exception {
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(12, game.sceneState);
    }

    @Test
    public void a_characterSheetShowsTheStartingHeroAndItsSlots() throws Exception {
        open(1);
        assertEquals(10, game.sceneState);
        // level 1, weapon 1 (attack +3), armour 1 (HP +10, MP +5, defence +2), roots 1 and 2 on keys 7 and 9
        assertEquals(0, game.heroLevel);
        assertEquals(100, game.heroActor.curHp);
        assertEquals(17, game.attackValue);
        assertEquals(7, game.defenseValue);
        assertEquals(85, game.heroActor.energy);
        assertEquals(3, game.attackPower);
        assertEquals(6, game.critRate);
        assertEquals(1, game.weaponId);
        assertEquals(1, game.armorId);
        assertEquals(0, game.entityRewards[0][0]);
        assertEquals(1, game.entityRewards[1][0]);

        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.selectedOption);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(-1, game.selectedOption);
        Emulator.press(Emulator.UP);
        Emulator.press(Emulator.FIRE);
        assertEquals(3, game.selectedOption);
        Emulator.press(Emulator.RIGHT_SOFT);
        assertEquals(10, game.sceneState);
        back();
    }

    @Test
    public void b_shopSellsAnUnboundRootAndBuysWhatTheGoldPays() throws Exception {
        // the root on key 7 is unbound first: bound roots cannot be sold
        open(4);
        assertEquals(25, game.sceneState);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, game.openDialogId);
        confirm();
        assertEquals(-1, game.equippedItems[0]);
        back();

        open(5);
        assertEquals(9, game.openDialogId);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.FIRE);
        assertEquals(33, game.sceneState);
        assertEquals(1, game.tradeMode);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.RIGHT);
        assertEquals(2, game.tradeTab);
        Emulator.press(Emulator.FIRE);
        assertEquals(10, game.openDialogId);
        confirm();
        assertEquals(400, game.goldAmount);
        assertArrayEquals(new int[] {0, 40, 0, 0, 0, 0, 0, 0, 0, 0}, GameData.inventory[2]);
        back();

        Emulator.press(Emulator.FIRE);
        Emulator.press(Emulator.FIRE);
        assertEquals(33, game.sceneState);
        assertEquals(0, game.tradeMode);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(11, game.openDialogId);
        confirm();
        assertEquals(200, game.goldAmount);
        assertArrayEquals(new int[] {1, 2, 0, 0, 0, 0, 0, 0, 0, 0}, GameData.inventory[0]);
        Emulator.press(Emulator.RIGHT);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        confirm();
        assertEquals(0, game.goldAmount);
        assertArrayEquals(new int[] {19, 20, 0, 0, 0, 0, 0, 0, 0, 0}, GameData.inventory[1]);

        // armour 3 costs 300: refused, no dialog, nothing changes
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(-1, game.openDialogId);
        assertEquals("金钱不够", GameData.messages[12]);
        closePopup();
        assertEquals(0, game.goldAmount);
        assertArrayEquals(new int[] {19, 20, 0, 0, 0, 0, 0, 0, 0, 0}, GameData.inventory[1]);
        back();
    }

    @Test
    public void c_itemListsEquipAndBindAndTheSheetFollows() throws Exception {
        open(2);
        assertEquals(25, game.sceneState);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(0, game.openDialogId);
        confirm();
        assertEquals(1, game.weaponCursor);
        back();
        open(3);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        confirm();
        assertEquals(1, game.armorSlot);
        back();

        // weapon 2: attack +2, crit +1; armour 2: HP +10, MP +5, defence +2
        open(1);
        assertEquals(10, game.sceneState);
        assertEquals(2, game.weaponId);
        assertEquals(2, game.armorId);
        assertEquals(19, game.attackValue);
        assertEquals(7, game.critRate);
        assertEquals(9, game.defenseValue);
        assertEquals(110, game.heroActor.curHp);
        assertEquals(90, game.heroActor.energy);
        back();

        // root 2 moves from key 9 to key 7: unbind (dialog 6), then bind (dialogs 5 and 7)
        open(4);
        Emulator.press(Emulator.DOWN);
        Emulator.press(Emulator.FIRE);
        assertEquals(6, game.openDialogId);
        confirm();
        assertEquals(-1, game.equippedItems[1]);
        assertEquals(-1, game.entityRewards[1][0]);
        Emulator.press(Emulator.FIRE);
        assertEquals(5, game.openDialogId);
        Emulator.press(Emulator.FIRE);
        assertEquals(7, game.openDialogId);
        confirm();
        assertEquals(1, game.equippedItems[0]);
        assertEquals(1, game.entityRewards[0][0]);
        back();
    }
}
