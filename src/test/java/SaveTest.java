import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;

/** Job 12: saving at the save point or with the storage crystal, continuing, and the save record. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveTest extends GameDriver {
    /** The stage number in the save record (after the easy-mode flag). */
    private static int savedStage() {
        try {
            RecordStore store = RecordStore.openRecordStore("temp", false);
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(1)));
            store.closeRecordStore();
            in.readBoolean();
            return in.readInt();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    @Test
    public void test1SavePointCrystalAndContinue() {
        startToTitle();
        newGame(true);
        assertEquals("a new game is saved at stage 10", 10, savedStage());
        loadStage(1);
        // straight to the save point (kind 32 at x 560), skipping the first wave's arena
        Unit.player.posX = 530;
        walkTo(550);
        assertScreen(3);
        Unit.currentHp = 1;
        Unit.currentMp = 0;
        press(FIRE);
        assertScreen(11);
        press(RSK);
        assertScreen(3);
        assertEquals("cancel does not save", 10, savedStage());
        assertEquals("nor refill", 1, Unit.currentHp);
        press(FIRE);
        assertScreen(11);
        press(LSK);
        assertScreen(3);
        assertEquals(1, savedStage());
        assertEquals(Unit.playerMaxHp, Unit.currentHp);
        assertEquals(Unit.energyMax, Unit.currentMp);
        assertEquals(Unit.messages[1], GameScreen.messageText);
        int x = Unit.player.posX;
        int lane = Unit.player.lane;
        // the storage crystal: panel, bag tab, first slot, "use"
        Unit.addItem(41, (short)0, 1, false);
        press(LSK);
        assertScreen(9);
        press(DOWN);
        press(DOWN);
        press(LSK);
        press(LSK);
        press(DOWN);
        press(LSK);
        assertScreen(11);
        assertEquals("the crystal is used up", 0, Unit.itemCount);
        press(RSK);
        assertScreen(9);
        press(RSK);
        press(RSK);
        assertScreen(3);
        walkTo(620);
        // quit to the title and continue
        quitToTitle();
        titleItem(1);
        waitScreen(3, 60);
        assertEquals(1, GameScreen.stageIndex);
        assertEquals(x, Unit.player.posX);
        assertEquals(lane, Unit.player.lane);
        // a few frames on, he still stands on his lane in play
        ticks(6);
        assertScreen(3);
        assertEquals(2, Unit.actionState);
        assertEquals(Unit.lanePositions[lane], Unit.player.posY, 2);
        assertNoGameException();
    }

    @Test
    public void test2RecordRoundTrip() {
        // the system menu freezes play while the fields are set
        press(RSK);
        assertEquals(1, GameScreen.subScreen);
        Unit.level = 7;
        Unit.currentHp = 33;
        Unit.playerMaxHp = 90;
        Unit.currentMp = 12;
        Unit.energyMax = 40;
        Unit.inventory[0] = 19;
        Unit.inventory[1] = 3;
        Unit.itemCount = 1;
        Unit.equipSlots[0] = 11;
        Unit.equipSlots[1] = 2;
        DataStore.flags[1] = 1;
        GameScreen.stageIndex = 4;
        Unit.player.posX = 321;
        Unit.player.posY = 208;
        Unit.player.lane = 2;
        GameScreen.saveRecord();
        Unit.level = 1;
        Unit.currentHp = Unit.playerMaxHp = Unit.currentMp = Unit.energyMax = 0;
        Unit.inventory[0] = -1;
        Unit.inventory[1] = 0;
        Unit.itemCount = 0;
        Unit.equipSlots[0] = -1;
        Unit.equipSlots[1] = 0;
        DataStore.flags[1] = 0;
        GameScreen.stageIndex = 0;
        GameScreen.loadRecord();
        assertEquals(7, Unit.level);
        assertEquals(33, Unit.currentHp);
        assertEquals(90, Unit.playerMaxHp);
        assertEquals(12, Unit.currentMp);
        assertEquals(40, Unit.energyMax);
        assertEquals(19, Unit.inventory[0]);
        assertEquals(3, Unit.inventory[1]);
        assertEquals(1, Unit.itemCount);
        assertEquals(11, Unit.equipSlots[0]);
        assertEquals(2, Unit.equipSlots[1]);
        assertEquals(1, DataStore.flags[1]);
        assertEquals(4, GameScreen.stageIndex);
        // the position waits in startX/startY/startLane for the next stage load
        assertEquals(321, Unit.startX);
        assertEquals(208, Unit.startY);
        assertEquals(2, Unit.startLane);
        assertNoGameException();
    }
}
