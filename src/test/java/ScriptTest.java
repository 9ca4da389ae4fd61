import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Jobs 13-14: a scripted NPC event, the ending and credits, and the script engine's rules. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class ScriptTest extends GameDriver {
    /** Moves the dialogue on until it closes. */
    private static void readOn() {
        frames(2);
        while (GameScreen.screenState == 8 && GameScreen.overlayState == 4) {
            press(FIRE);
        }
    }

    /** Turns off the stage's area markers, so the enemies stay idle and the way stays open. */
    private static void openStage() {
        for (int i = 0; i < Unit.actorCount; ++i) {
            if (Unit.actors[i].kind == 30 && Unit.actors[i].state == 1) {
                Unit.actors[i].inPlay = false;
            }
        }
    }

    private static void talk(String first) {
        press(FIRE);
        assertScreen(8);
        assertEquals(4, GameScreen.overlayState);
        assertEquals(first, GameScreen.currentMessage);
    }

    @Test
    public void test1NpcGivesAGiftOnce() {
        startToTitle();
        newGame(false);
        openStage();
        walkTo(490);
        int exp = Unit.expCur;
        talk("Hello, traveller.");
        readOn();
        assertEquals("yes/no", 7, GameScreen.overlayState);
        // "no" gives nothing
        press(RSK);
        assertEquals("Come back later.", GameScreen.currentMessage);
        readOn();
        assertScreen(3);
        assertEquals(0, Unit.itemCount);
        assertEquals(exp, Unit.expCur);
        talk("Hello, traveller.");
        readOn();
        press(LSK);
        assertEquals("Good luck.", GameScreen.currentMessage);
        assertEquals(1, DataStore.flags[1]);
        assertEquals(19, Unit.inventory[0]);
        assertEquals(1, Unit.inventory[1]);
        assertEquals(exp + 50, Unit.expCur);
        readOn();
        assertScreen(3);
        talk("Good luck.");
        readOn();
        assertScreen(3);
        assertEquals(1, Unit.inventory[1]);
        assertEquals(exp + 50, Unit.expCur);
        assertNoGameException();
    }

    @Test
    public void test2EndingReturnsToTitle() {
        // an ending page that ends with a separator
        GameScreen.texts[25] += "|";
        loadStage(8);
        openStage();
        walkTo(775);
        press(FIRE);
        waitScreen(13, 5);
        waitFor("first credits page", new Check() { public boolean ok() {
            return GameScreen.textLines != null && GameScreen.textLines[0].startsWith("Ending page"); } }, 10);
        // keys do not skip the credits
        press(LSK);
        assertScreen(13);
        assertEquals(0, GameScreen.endingPhase);
        waitFor("the end", new Check() { public boolean ok() { return GameScreen.endingPhase == 1; } }, 120);
        press(LSK);
        waitForTitle();
        assertNoGameException();
    }

    @Test
    public void test3ScriptEngine() {
        newGame(false);
        // an empty event returns to play at once
        DataStore.select(-1);
        GameScreen.scriptFromPlay = true;
        GameScreen.setScreen(8);
        frames(3);
        assertScreen(3);
        // a dialogue line that ends with a separator still types out and closes
        DataStore.texts.addElement("Go on.|");
        DataStore.select(-1);
        GameScreen.handleCommand(2, new short[] {(short)(DataStore.texts.size() - 1), -1});
        GameScreen.setScreen(8);
        frames(10);
        press(FIRE);
        frames(2);
        assertScreen(3);
        // a fade half way blends black over the frame, here a white one
        final Image image = Image.createImage(176, 220);
        Display.getDisplay(Game.instance).callSerially(new Runnable() { public void run() {
            Graphics screen = GameScreen.graphics;
            GameScreen.graphics = image.getGraphics();
            GameScreen.graphics.setColor(0xffffff);
            GameScreen.graphics.fillRect(0, 0, 176, 220);
            GameScreen.fadeAlpha = 128;
            GameScreen.fadeStep = 0;
            GameScreen.instance.drawFade();
            GameScreen.graphics = screen;
        } });
        frames(2);
        int[] pixel = new int[1];
        image.getRGB(pixel, 0, 1, 88, 110, 1, 1);
        assertEquals("grey", 127, pixel[0] & 0xff, 2);
        // chapter 2 from the map: its stage loads only after the dialogue closes
        GameScreen.handleCommand(22, new short[] {3});
        waitFor("chapter dialogue", new Check() { public boolean ok() {
            return GameScreen.screenState == 8 && GameScreen.overlayState == 4; } }, 20);
        frames(20);
        assertScreen(8);
        readOn();
        waitScreen(3, 60);
        assertEquals(3, GameScreen.stageIndex);
        // a chapter without an event loads its stage at once
        GameScreen.handleCommand(22, new short[] {9});
        waitScreen(0, 20);
        waitScreen(3, 60);
        assertEquals(9, GameScreen.stageIndex);
        assertNoGameException();
    }
}
