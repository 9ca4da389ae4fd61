import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/**
 * Job 7, playing stage 1: moving, area triggers, a pick-up, attacks and combos, skills, aiming,
 * lock-on, guard and counter, the last kill of an area with its level-up and the HUD. The tests
 * share one game and run in order along the stage.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class PlayTest extends GameDriver {
    private static Unit npc;

    @Test
    public void test1WalkDashLanesAndJump() {
        startToTitle();
        newGame(false);
        npc = unit(26, 1);
        int x = Unit.player.posX;
        GameScreen.instance.keyPressed(RIGHT);
        ticks(3);
        GameScreen.instance.keyReleased(RIGHT);
        ticks(2);
        assertTrue("walks right", Unit.player.posX >= x + 12 && !Unit.player.facingLeft);
        // two taps 7 ticks apart are two steps, not a dash
        x = Unit.player.posX;
        tap(LEFT);
        ticks(7);
        tap(LEFT);
        ticks(2);
        assertEquals("no dash", x - 12, Unit.player.posX);
        x = Unit.player.posX;
        doubleTap(LEFT);
        assertEquals("double tap dashes", 7, Unit.actionState);
        waitState(2);
        assertTrue("a dash goes far", Unit.player.posX < x - 40);
        // the first up is a jump, the second moves up a lane; there is no lane above 0
        doubleTap(UP);
        waitState(2);
        assertEquals(0, Unit.player.lane);
        doubleTap(UP);
        waitState(2);
        assertEquals(0, Unit.player.lane);
        assertEquals(Unit.lanePositions[0], Unit.player.posY, 2);
        GameScreen.instance.keyPressed(UP);
        waitFor("top of the jump", new Check() { public boolean ok() {
            return Unit.player.posY < Unit.lanePositions[0] - 40; } }, 5);
        GameScreen.instance.keyReleased(UP);
        waitState(2);
        assertEquals(Unit.lanePositions[0], Unit.player.posY, 2);
    }

    @Test
    public void test2AreaTriggers() {
        assertEquals(0, Unit.currentArea);
        // both markers lie on lane 1; kind 30 follows the player's lane, so lane 0 meets them too
        walkTo(200);
        assertNull("both markers are used up", unit(30, -1));
        assertEquals("its event ran", "Enemies ahead!", GameScreen.messageText);
        assertEquals(1, Unit.currentArea);
        assertEquals(100, GameScreen.mapMinX);
        assertEquals(460, GameScreen.mapMaxX);
        // walking back cannot leave the area
        GameScreen.instance.keyPressed(LEFT);
        waitFor("the left edge", new Check() { public boolean ok() {
            return Unit.player.posX <= GameScreen.mapMinX + 1; } }, 5);
        ticks(3);
        GameScreen.instance.keyReleased(LEFT);
        assertEquals(GameScreen.mapMinX + 1, Unit.player.posX);
    }

    @Test
    public void test3PickUpADropOnItsLane() {
        final Unit drop = unit(22, 1);
        int item = drop.state;
        ticks(5);
        assertEquals("the drop stays on its lane", Unit.lanePositions[1], drop.posY, 2);
        // from lane 0 fire is an attack, not a pick-up
        press(FIRE);
        ticks(3);
        assertTrue(drop.inPlay);
        assertEquals(0, Unit.itemCount);
        toLane(1);
        press(FIRE);
        waitFor("picked up", new Check() { public boolean ok() { return !drop.inPlay; } }, 3);
        assertEquals(item, Unit.inventory[0]);
        assertEquals(1, Unit.inventory[1]);
    }

    @Test
    public void test4AttackAndCombo() {
        assertEquals("attacks into the air do not chain", "24 24", attacks(2));
        Unit enemy = unit(11, 1);
        // it survives the combo: the first weapon kills a 40 HP enemy with one blow
        enemy.hp = enemy.maxHp = 1000;
        approach(enemy);
        String seen = attacks(9);
        assertTrue(seen, seen.indexOf("24 25 26") >= 0);
        assertEquals("a hit locks on", enemy, Unit.lockedTarget);
        enemy.hp = 1;
        fight(enemy);
        assertNull(Unit.lockedTarget);
    }

    @Test
    public void test5SkillsCostMp() {
        int[] keys = {'7', '0', '9'};
        for (int i = 0; i < 3; ++i) {
            waitState(2);
            ticks(2);
            int mp = Unit.currentMp;
            GameScreen.instance.keyPressed(keys[i]);
            waitState(11 + i);
            GameScreen.instance.keyReleased(keys[i]);
            int spent = mp - Unit.currentMp;
            assertTrue("skill " + i + " spent " + spent, spent <= Unit.skillParams[i][2]
                    && spent >= Unit.skillParams[i][2] - Unit.energyMax * 3 / 100);
        }
        waitState(2);
        setMp(10);
        press('7');
        waitFor("not enough MP", new Check() { public boolean ok() {
            return Unit.messages[0].equals(GameScreen.messageText); } }, 3);
        assertTrue("nothing cast", Unit.actionState != 11 && Unit.currentMp >= 10);
    }

    @Test
    public void test6AimModeStopsTheWorldUntilAChoice() {
        // aiming starts only from idle or walking
        GameScreen.instance.keyPressed(UP);
        waitState(1);
        tap('*');
        ticks(2);
        assertFalse(Unit.aimingMode);
        GameScreen.instance.keyReleased(UP);
        waitState(2);
        setMp(Unit.energyMax);
        // the cursor lasts 30 ticks, so a choice made 5 ticks after `*` still counts
        ticks(6);
        tap('*');
        waitFor("aim mode", new Check() { public boolean ok() { return Unit.aimingMode; } }, 3);
        assertNotNull("the cursor", unit(5, -1));
        int ticks = npc.hitTimer;
        ticks(5);
        tap(LEFT);
        for (int t = npc.hitTimer; Unit.aimingMode; t = npc.hitTimer) {
            assertEquals("only kinds 0 and 5 update", ticks, t);
            sleep(5);
        }
        sleep(20);
        assertEquals("the chosen skill is cast", 16, Unit.actionState);
        assertTrue(Unit.energyMax - Unit.currentMp >= Unit.skillParams[5][2] - Unit.energyMax * 3 / 100);
        ticks(2);
        assertTrue("the world goes on", npc.hitTimer < ticks);
        waitState(2);
    }

    @Test
    public void test7LockOnCyclesTargets() {
        Unit a = unit(12, 0);
        Unit b = unit(11, 2);
        final Unit near = distance(a) <= distance(b) ? a : b;
        press('#');
        waitFor("a lock", new Check() { public boolean ok() { return Unit.lockedTarget != null; } }, 3);
        assertEquals(near, Unit.lockedTarget);
        press('#');
        waitFor("the next lock", new Check() { public boolean ok() { return Unit.lockedTarget != near; } }, 3);
        assertEquals(near == a ? b : a, Unit.lockedTarget);
        // the target marker and the enemy bar are drawn over it
        ticks(3);
        assertNoGameException();
    }

    @Test
    public void test8GuardAndCounter() {
        Unit enemy = unit(12, 0);
        toLane(0);
        approach(enemy);
        // not guarding: the hint shows over the player, then the blow takes attack minus defence/4
        int hp = Unit.currentHp;
        waitWindow();
        assertTrue(Unit.overheadEffect.inPlay);
        assertEquals(Unit.player.posX, Unit.overheadEffect.posX);
        waitState(3);
        assertEquals(hp - Math.max(enemy.attackPower - (Unit.defense >> 2), 1), Unit.currentHp);
        // turning away in the window guards, and the blow becomes a counter that gives MP; a turn
        // that comes too late (a slow test thread) takes the blow and is tried again
        setMp(0);
        for (int tries = 0; tries < 3 && Unit.actionState != 6; ++tries) {
            waitState(2);
            approach(enemy);
            hp = Unit.currentHp;
            waitWindow();
            int away = Unit.player.facingLeft ? RIGHT : LEFT;
            GameScreen.instance.keyPressed(away);
            waitFor("the blow", new Check() { public boolean ok() {
                return Unit.actionState == 6 || Unit.actionState == 3; } }, 5);
            GameScreen.instance.keyReleased(away);
        }
        assertEquals(6, Unit.actionState);
        assertEquals(hp, Unit.currentHp);
        assertTrue(Unit.currentMp >= Unit.energyMax * 40 / 100);
    }

    @Test
    public void test9LastKillOpensTheMapAndLevelsUp() {
        fight(unit(12, 0));
        Unit last = unit(11, 2);
        Unit.expCur = Unit.nextLevelExp - 100;
        fight(last);
        waitFor("go-on sign", new Check() { public boolean ok() { return Unit.goSign.inPlay; } }, 3);
        assertEquals("at the right of the view", GameScreen.camX + 146, Unit.goSign.posX, 10);
        assertEquals(GameScreen.mapLimitX, GameScreen.mapMaxX);
        assertEquals(2, Unit.level);
        assertEquals(0, Unit.expCur);
        assertEquals(Unit.playerMaxHp, Unit.currentHp);
        assertEquals("升级！", GameScreen.messageText);
        // the sign and the HUD message go away after a while
        waitFor("sign gone", new Check() { public boolean ok() { return !Unit.goSign.inPlay; } }, 5);
        waitFor("message gone", new Check() { public boolean ok() { return GameScreen.messageTimer <= 0; } }, 5);
        press('#');
        ticks(3);
        assertNull("nothing left to lock on", Unit.lockedTarget);
        assertNoGameException();
    }

    /** The first active unit of the kind on the lane (any lane for -1), or null. */
    private static Unit unit(int kind, int lane) {
        for (int i = 0; i < Unit.actorCount; ++i) {
            Unit u = Unit.actors[i];
            if (u.inPlay && u.kind == kind && (lane < 0 || u.lane == lane)) {
                return u;
            }
        }
        return null;
    }

    private static void waitState(final int s) {
        waitFor("state " + s, new Check() { public boolean ok() { return Unit.actionState == s; } }, 5);
    }

    /** Sets MP in the middle of a frame gap, away from the game's own writes. */
    private static void setMp(int mp) {
        ticks(1);
        sleep(30);
        Unit.currentMp = mp;
    }

    /** Waits for the next attack window: an enemy blow facing the player opens Unit.counterWindow. */
    private static void waitWindow() {
        waitFor("window closed", new Check() { public boolean ok() { return Unit.counterWindow <= 0; } }, 3);
        waitFor("attack window", new Check() { public boolean ok() { return Unit.counterWindow > 0; } }, 10);
    }

    private static void toLane(int lane) {
        while (Unit.player.lane != lane) {
            doubleTap(Unit.player.lane < lane ? DOWN : UP);
            waitState(2);
        }
    }

    private static int distance(Unit u) {
        return Math.abs(u.posX - Unit.player.posX) + Math.abs(u.posY - Unit.player.posY);
    }

    /** Walks towards the unit until it is within reach, facing it. */
    private static void approach(final Unit u) {
        ticks(6);
        int key = u.posX > Unit.player.posX ? RIGHT : LEFT;
        GameScreen.instance.keyPressed(key);
        waitFor("reach", new Check() { public boolean ok() {
            return Math.abs(u.posX - Unit.player.posX) <= 24; } }, 10);
        GameScreen.instance.keyReleased(key);
        ticks(2);
    }

    private static void fight(Unit u) {
        toLane(u.lane);
        for (int i = 0; i < 20 && u.inPlay && u.hp > 0; ++i) {
            if (Math.abs(u.posX - Unit.player.posX) > 24 || u.posX > Unit.player.posX == Unit.player.facingLeft) {
                approach(u);
            }
            attacks(1);
        }
        assertTrue("killed", u.hp <= 0);
        ticks(6);
    }

    /** Presses fire n times, 4 ticks apart, and lists the attack states the player went through. */
    private static String attacks(int n) {
        String seen = "";
        int last = -1;
        for (int i = 0; i < 2 * n; ++i) {
            if (i % 2 == 0) {
                GameScreen.instance.keyPressed(FIRE);
            } else {
                GameScreen.instance.keyReleased(FIRE);
            }
            for (int t0 = GameScreen.screenTick, t = t0; t >= t0 && t < t0 + 2; t = GameScreen.screenTick) {
                int s = Unit.actionState;
                if (s != last && s >= 24) {
                    seen += " " + s;
                }
                last = s;
                sleep(5);
            }
        }
        return seen.trim();
    }
}
