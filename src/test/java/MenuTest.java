import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 10-11: the system menu and the character panel in play, and the bag's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MenuTest extends GameDriver {
    /** Opens the action list of the bag slot under the cursor and picks row n. */
    private static void bagAction(int n) {
        press(LSK);
        while (GameScreen.menuCursor != n) {
            press(DOWN);
        }
        press(LSK);
    }

    private static void assertSlot(int slot, int id, int count, int quality) {
        assertEquals("id", id, Unit.inventory[slot * 3]);
        assertEquals("count", count, Unit.inventory[slot * 3 + 1]);
        assertEquals("quality", quality, Unit.inventory[slot * 3 + 2]);
    }

    private static void assertSystemMenu() {
        assertScreen(1);
        assertEquals(1, GameScreen.subScreen);
    }

    @Test
    public void test1SystemMenu() {
        startToTitle();
        // hiding the phone outside play opens no menu
        GameScreen.instance.hideNotify();
        GameScreen.instance.showNotify();
        frames(2);
        assertEquals(0, GameScreen.subScreen);
        newGame(false);
        walkTo(80);
        press(RSK);
        assertSystemMenu();
        press(DOWN);
        press(LSK);
        assertTrue("music on", GameScreen.musicOn);
        press(LSK);
        assertFalse("music off", GameScreen.musicOn);
        press(RSK);
        assertScreen(3);
        GameScreen.instance.hideNotify();
        assertSystemMenu();
        GameScreen.instance.showNotify();
        press(LSK);
        assertScreen(3);
        // load the record: the new game's save puts the player back at the start
        press(RSK);
        press(DOWN);
        press(DOWN);
        press(LSK);
        waitScreen(3, 60);
        assertEquals(40, Unit.player.posX);
        press(RSK);
        press(UP);
        press(LSK);
        waitForTitle();
        assertNoGameException();
    }

    @Test
    public void test2CharacterPanel() {
        newGame(false);
        press(LSK);
        assertScreen(9);
        assertEquals(0, GameScreen.panelMode);
        press(LSK);
        assertEquals("status", 1, GameScreen.panelMode);
        press(LSK);
        press(DOWN);
        press(LSK);
        assertEquals("equipment", 2, GameScreen.panelMode);
        // an empty equipment slot offers nothing
        press(LSK);
        assertEquals(-1, GameScreen.screenPhase);
        // the new game's item 0 sits in the fifth slot: view it, then take it off
        press(UP);
        press(LSK);
        press(LSK);
        assertEquals("view", 1, GameScreen.screenPhase);
        press(RSK);
        press(DOWN);
        press(LSK);
        assertEquals(-1, Unit.equipSlots[8]);
        assertSlot(0, 0, 1, 2);
        press(RSK);
        press(DOWN);
        press(DOWN);
        press(LSK);
        assertEquals("bag", 3, GameScreen.panelMode);
        // break it down into two crystals (item 18)
        bagAction(3);
        assertSlot(0, 18, 2, 0);
        // use one
        int bonus = Unit.attackBonus;
        bagAction(1);
        assertEquals(bonus + 1, Unit.attackBonus);
        assertSlot(0, 18, 1, 0);
        // view it, then drop it at the player's feet
        bagAction(0);
        assertEquals("view", 1, GameScreen.screenPhase);
        press(RSK);
        press(RSK);
        bagAction(2);
        assertEquals(0, Unit.itemCount);
        Unit drop = null;
        for (int i = 0; i < Unit.actorCount; ++i) {
            if (Unit.actors[i].kind == 22 && Unit.actors[i].inPlay && Unit.actors[i].posX == Unit.player.posX) {
                drop = Unit.actors[i];
            }
        }
        assertEquals("dropped crystal", 18, drop.state);
        // an empty bag slot offers nothing
        press(LSK);
        assertEquals(-1, GameScreen.screenPhase);
        press(RSK);
        press(RSK);
        assertScreen(3);
        // a full bag (30 slots) refuses to pick the crystal up
        for (int i = 0; i < 30; ++i) {
            Unit.addItem(20 + i % 20, (short)(i / 20), 1, false);
        }
        press(FIRE);
        assertEquals("\u7269\u54c1\u680f\u5df2\u6ee1", GameScreen.messageText);
        assertTrue(drop.inPlay);
        assertEquals(30, Unit.itemCount);
        assertNoGameException();
    }

    @Test
    public void test3BagRules() {
        // in the system menu nothing else touches the bag
        press(RSK);
        GameScreen.resetNewGame();
        // stacks by id and quality
        assertTrue(Unit.addItem(19, (short)0, 2, false));
        assertTrue(Unit.addItem(19, (short)0, 1, false));
        assertTrue(Unit.addItem(1, (short)1, 1, false));
        assertEquals(2, Unit.itemCount);
        assertSlot(0, 19, 3, 0);
        assertSlot(1, 1, 1, 1);
        // a crystal adds its bonus
        assertTrue(Unit.useBagItem(0, false));
        assertEquals(1, Unit.defenseBonus);
        assertSlot(0, 19, 2, 0);
        // equipping item 1 swaps out item 0, which goes back to the bag
        assertTrue(Unit.useBagItem(1, false));
        assertEquals(1, Unit.equipSlots[8]);
        assertEquals(1, Unit.equipSlots[9]);
        assertSlot(1, 0, 1, 2);
        // item 0 breaks into two of item 18; a crystal does not break down
        assertTrue(Unit.disassembleItem(1));
        assertSlot(1, 18, 2, 0);
        assertFalse(Unit.disassembleItem(1));
        assertSlot(1, 18, 2, 0);
        // dropping the last of slot 0 closes the gap
        assertTrue(Unit.useBagItem(0, true));
        assertTrue(Unit.useBagItem(0, true));
        assertSlot(0, 18, 2, 0);
        assertSlot(1, -1, 0, 0);
        assertEquals(1, Unit.itemCount);
        // the storage crystal (41) restores HP and asks to save
        Unit.currentHp = 1;
        Unit.addItem(41, (short)0, 1, false);
        assertTrue(Unit.useBagItem(1, false));
        assertEquals(Unit.playerMaxHp, Unit.currentHp);
        assertScreen(11);
        press(RSK);
        assertSystemMenu();
        // 30 slots are the limit, except for gifts and taken-off equipment
        for (int i = 1; i < 30; ++i) {
            assertTrue(Unit.addItem(i, (short)3, 1, false));
        }
        assertFalse(Unit.addItem(30, (short)3, 1, false));
        assertEquals(30, Unit.itemCount);
        assertTrue(Unit.addItem(30, (short)3, 1, true));
        assertEquals(31, Unit.itemCount);
        assertNoGameException();
    }
}
