import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 4-6: a new game, the world map with the chapter intro, and the tutorial. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class NewGameTest extends GameDriver {
    @Test
    public void test1NewGameDifficultyPrologueAndSave() {
        startToTitle();
        assertFalse(GameScreen.hasSaveRecord());
        // a page that ends with a separator wraps to a last line that is null
        GameScreen.texts[0] += "|";
        // "continue" with no save record starts a new game instead of loading
        titleItem(1);
        assertScreen(12);
        press(RSK);
        waitForTitle();
        titleItem(0);
        assertScreen(12);
        assertEquals(0, GameScreen.menuCursor);
        press(RIGHT);
        assertEquals(1, GameScreen.menuCursor);
        press(UP);
        assertEquals(0, GameScreen.menuCursor);
        press(LSK);
        assertTrue("the left label is easy", Unit.easyMode);
        assertScreen(15);
        frames(5);
        press(RSK);
        assertScreen(16);
        assertFalse(GameScreen.hasSaveRecord());
        assertNoGameException();
    }

    @Test
    public void test2NoTutorialShowsMapAndChapterIntro() {
        press(RSK);
        assertTrue("saved at once", GameScreen.hasSaveRecord());
        assertScreen(17);
        assertEquals(0, GameScreen.stageIndex);
        waitScreen(8, 10);
        waitFor("dialogue", new Check() { public boolean ok() { return GameScreen.overlayState == 4; } }, 5);
        assertEquals(DataStore.texts.elementAt(0), GameScreen.currentMessage);
        // the first press only finishes the typing
        press(FIRE);
        assertEquals(4, GameScreen.overlayState);
        press(FIRE);
        assertScreen(0);
        waitScreen(14, 60);
        waitScreen(3, 10);
        assertEquals(0, GameScreen.stageIndex);
        assertNoGameException();
    }

    @Test
    public void test3TutorialLeadsToChapterOne() {
        quitToTitle();
        titleItem(0);
        press(LSK);
        press(LSK);
        press(LSK);
        assertScreen(0);
        assertEquals(10, GameScreen.stageIndex);
        assertEquals("no wipe: loading has begun", 0, GameScreen.screenPhase);
        waitScreen(3, 60);
        // straight to the way out (kind 25 at x 780), skipping the tutorial's wave
        Unit.player.posX = 700;
        walkTo(775);
        assertScreen(3);
        press(FIRE);
        waitScreen(17, 10);
        assertEquals(0, GameScreen.stageIndex);
        waitScreen(8, 10);
        assertTrue("chapter 1 reached", GameScreen.unlockedChapters[0]);
        assertNoGameException();
    }
}
