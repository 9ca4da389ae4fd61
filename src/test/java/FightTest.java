import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Jobs 8-9: enemies and a boss fight back and die, the area opens; dying leads to the retry question. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class FightTest extends GameDriver {
    private static Unit find(int kind, int x) {
        for (int i = 0; i < Unit.actorCount; ++i) {
            Unit u = Unit.actors[i];
            if (u.kind == kind && (x < 0 || Math.abs(u.posX - x) < 40)) {
                return u;
            }
        }
        return null;
    }

    /** Changes lane with double taps, closes in and attacks until the unit's HP is gone. */
    private static void beat(Unit u) {
        long end = System.currentTimeMillis() + 60000;
        while (u.hp > 0 && System.currentTimeMillis() < end) {
            if (Unit.player.lane != u.lane) {
                int key = Unit.player.lane > u.lane ? UP : DOWN;
                hold(key, 1);
                hold(key, 1);
                frames(8);
                continue;
            }
            int d = u.posX - Unit.player.posX;
            if (Math.abs(d) > 24 || Unit.player.facingLeft != d < 0) {
                hold(d > 0 ? RIGHT : LEFT, 1);
            } else {
                press(FIRE);
            }
        }
        assertEquals("beaten", 0, u.hp);
    }

    @Test
    public void test1EnemiesAndBossFightBackAndDie() {
        startToTitle();
        newGame(false);
        loadStage(2);
        Unit boss = find(1, 720);
        Unit[] enemies = {find(11, 280), find(12, 340), find(11, 400)};
        walkTo(200);
        // the kind-30 marker at x 180 starts area 1 and closes it at x 460
        assertEquals(1, Unit.currentArea);
        assertEquals(460, GameScreen.mapMaxX);
        final int hp = Unit.currentHp;
        waitFor("an enemy hit", new Check() { public boolean ok() { return Unit.currentHp < hp; } }, 20);
        // the boss of area 2 waits
        assertEquals(720, boss.posX);
        for (int i = 0; i < enemies.length; ++i) {
            Unit enemy = enemies[i];
            int exp = Unit.expCur;
            beat(enemy);
            assertTrue("experience", Unit.expCur > exp);
            waitFor("puff", new Check() { public boolean ok() { return find(37, -1).inPlay; } }, 5);
            assertFalse(enemy.inPlay);
            if (i < 2) {
                // the area stays closed while enemies live
                assertEquals(460, GameScreen.mapMaxX);
                assertFalse(Unit.goSign.inPlay);
            }
        }
        assertEquals(GameScreen.mapLimitX, GameScreen.mapMaxX);
        assertTrue("go-on sign", Unit.goSign.inPlay);
        frames(35);
        assertFalse("the sign shows for a moment", Unit.goSign.inPlay);
        walkTo(640);
        assertEquals(2, Unit.currentArea);
        final int hp2 = Unit.currentHp;
        waitFor("a boss hit", new Check() { public boolean ok() { return Unit.currentHp < hp2; } }, 30);
        beat(boss);
        waitFor("boss gone", new Check() { public boolean ok() { return !find(1, -1).inPlay; } }, 10);
        assertTrue(Unit.goSign.inPlay);
        assertScreen(3);
        assertNoGameException();
    }

    @Test
    public void test2DyingOrFallingAsksToRetry() {
        // the save of the new game holds stage 0 at full HP
        loadStage(1);
        walkTo(200);
        Unit.currentHp = 1;
        waitFor("death", new Check() { public boolean ok() { return Unit.actionState == 4; } }, 20);
        assertEquals(0, Unit.currentHp);
        // the character panel does not open while dying
        press(LSK);
        assertTrue(GameScreen.screenState != 9);
        waitScreen(10, 5);
        press(LSK);
        waitScreen(3, 60);
        assertEquals(0, GameScreen.stageIndex);
        assertEquals(Unit.playerMaxHp, Unit.currentHp);
        assertEquals(40, Unit.player.posX);
        // falling below the map (mapRows << 4) asks the same question; "no" goes back to the title
        Unit.player.posY = GameScreen.mapRows << 4;
        waitScreen(10, 5);
        press(RSK);
        waitForTitle();
        assertNoGameException();
    }
}
