import javax.microedition.rms.RecordStore;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** Jobs 1-3: start-up, the title menu with help and about, and quitting. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class StartupTest extends GameDriver {
    @Test
    public void test1StartUpReachesPressAnyKey() {
        startToTitle();
        assertEquals(0, GameScreen.introStep);
        assertNotNull("texts of /z loaded", GameScreen.texts);
        assertTrue(GameScreen.texts.length >= 70);
        // the soft keys are not "any key" on the title
        press(LSK);
        press(RSK);
        assertEquals(0, GameScreen.introStep);
        press(FIRE);
        assertEquals(1, GameScreen.introStep);
        assertNoGameException();
    }

    @Test
    public void test2TitleMenuHelpAndAbout() throws Exception {
        titleItem(2);
        assertEquals(4, GameScreen.subScreen);
        frames(3);
        // the help text fits one page, so paging on is undone
        press(RIGHT);
        assertEquals(0, GameScreen.scrollIndex);
        press(RSK);
        assertEquals(0, GameScreen.subScreen);
        titleItem(3);
        assertEquals(5, GameScreen.subScreen);
        press(LSK);
        assertEquals(0, GameScreen.subScreen);
        // the cursor wraps from the first item to the last
        while (GameScreen.menuCursor != 0) {
            press(DOWN);
        }
        press(UP);
        assertEquals(4, GameScreen.menuCursor);
        // each return to the title looks for a save and closes the store again: an open one can't be deleted
        RecordStore.deleteRecordStore("temp");
        assertNoGameException();
    }

    @Test
    public void test3QuitDestroysTheMidlet() {
        titleItem(4);
        assertEquals(2, GameScreen.subScreen);
        press(RSK);
        assertEquals("no keeps the game", 0, GameScreen.subScreen);
        assertNotNull(Game.instance);
        titleItem(4);
        // the frame loop ends with this press, so no frames are waited for
        GameScreen.instance.keyPressed(LSK);
        waitFor("MIDlet destroyed", new Check() { public boolean ok() { return Game.instance == null; } }, 5);
        assertNull(Game.instance);
    }
}
