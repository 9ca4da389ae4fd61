import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Rules that play rests on: key edges and double taps (in play), then, with the game held in the
 * system menu, the level-up and damage sums.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class RulesTest extends GameDriver {
    @Test
    public void test1KeyEdges() {
        startToTitle();
        newGame(false);
        // a tap released before the frame saw it counts once: one 6 px step, then idle
        final int x = Unit.player.posX;
        tap(RIGHT);
        waitFor("a step", new Check() { public boolean ok() { return Unit.player.posX != x; } }, 3);
        ticks(3);
        assertEquals(x + 6, Unit.player.posX);
        assertEquals(2, Unit.actionState);
        // a held key is pressed on its first frame only: one attack however long fire is held
        GameScreen.instance.keyPressed(FIRE);
        String seen = "";
        int last = Unit.actionState;
        for (int t0 = GameScreen.screenTick, t = t0; t >= t0 && t < t0 + 10; t = GameScreen.screenTick) {
            if (Unit.actionState != last) {
                seen += " " + Unit.actionState;
                last = Unit.actionState;
            }
            sleep(5);
        }
        GameScreen.instance.keyReleased(FIRE);
        assertEquals("24 2", seen.trim());
    }

    @Test
    public void test2DoubleTapsNeedAGapOf1To4Ticks() {
        // both taps in one tick: a single step
        ticks(6);
        int x = Unit.player.posX;
        tap(RIGHT);
        tap(RIGHT);
        ticks(3);
        assertEquals(x + 6, Unit.player.posX);
        // taps 7 ticks apart: two steps
        ticks(6);
        tap(RIGHT);
        ticks(7);
        tap(RIGHT);
        ticks(3);
        assertEquals(x + 18, Unit.player.posX);
        assertFalse(Unit.actionState == 7);
        // taps 2 ticks apart: a dash
        ticks(6);
        tap(LEFT);
        ticks(2);
        tap(LEFT);
        ticks(2);
        assertEquals(7, Unit.actionState);
    }

    @Test
    public void test3LevelUpSums() {
        press(RSK);
        waitScreen(1, 3);
        // a new game wears weapon 0 at tier 2: damage bonus 65..95+30
        Unit.easyMode = false;
        Unit.level = 3;
        Unit.recalculateStats();
        assertEquals(300 + 3 * 25, Unit.playerMaxHp);
        assertEquals(200 + 3 * 10, Unit.energyMax);
        assertEquals(3 * 5 + Unit.defenseBonus, Unit.defense);
        assertEquals((3 * 20 + 65) / 2 + Unit.attackBonus, Unit.minAttack);
        assertEquals((3 * 20 + 125) / 2 + Unit.attackBonus, Unit.maxAttack);
        assertEquals(500 * 4 + 100 * 16, Unit.nextLevelExp);
        Unit.easyMode = true;
        Unit.recalculateStats();
        assertEquals(300 + 3 * 45, Unit.playerMaxHp);
        assertEquals(200 + 3 * 5, Unit.energyMax);
        assertEquals(3 * 10 + Unit.defenseBonus, Unit.defense);
        // the next level needs 500n + 100n^2 EXP; reaching it refills HP and MP
        Unit.level = 1;
        Unit.recalculateStats();
        assertEquals(1400, Unit.nextLevelExp);
        Unit.expCur = 1399;
        Unit.levelUp();
        assertEquals(1, Unit.level);
        Unit.expCur = 1400;
        Unit.currentHp = 1;
        Unit.currentMp = 0;
        Unit.levelUp();
        assertEquals(2, Unit.level);
        assertEquals(0, Unit.expCur);
        assertEquals(2400, Unit.nextLevelExp);
        assertEquals(300 + 2 * 45, Unit.currentHp);
        assertEquals(Unit.energyMax, Unit.currentMp);
    }

    @Test
    public void test4DamageSums() {
        Unit foe = new Unit();
        Unit.minAttack = 10;
        Unit.maxAttack = 20;
        for (int i = 0; i < 50; ++i) {
            Unit.comboHits = 1;
            assertBetween(10, 20, Unit.computeDamage(24, foe));
            assertFalse(foe.boosted);
            // skill 9 (state 13) deals 250%, the aimed skills 50..150%
            assertBetween(25, 50, Unit.computeDamage(13, foe));
            assertBetween(5, 30, Unit.computeDamage(16, foe));
            // every fifth hit of a chain doubles
            Unit.comboHits = 5;
            assertBetween(20, 40, Unit.computeDamage(25, foe));
            assertTrue(foe.boosted);
        }
        // a blow takes attack minus a quarter of the defence, at least 1, and nothing while counter-immune
        foe.kind = 11;
        foe.attackPower = 30;
        Unit.defense = 20;
        Unit.currentHp = 100;
        Unit.player.counterImmunityTicks = 0;
        Unit.player.receiveHit(foe);
        assertEquals(75, Unit.currentHp);
        assertEquals(3, Unit.actionState);
        foe.attackPower = 2;
        Unit.player.receiveHit(foe);
        assertEquals(74, Unit.currentHp);
        Unit.player.counterImmunityTicks = 5;
        Unit.player.receiveHit(foe);
        assertEquals(74, Unit.currentHp);
        // a lethal blow stops at 0 and starts dying
        Unit.player.counterImmunityTicks = 0;
        foe.attackPower = 100;
        Unit.player.receiveHit(foe);
        assertEquals(0, Unit.currentHp);
        assertEquals(4, Unit.actionState);
    }

    private static void assertBetween(int min, int max, int value) {
        assertTrue(value + " in " + min + ".." + max, value >= min && value <= max);
    }

}
