import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;
/**
 * Holds the state of one game entity in instance fields, such as position, velocity, health, hit
 * box, combat counters and animation counters. Static fields hold game-wide state shared by every
 * instance: actor arrays with their counts, references to particular units, permission flags,
 * camera values, counters and constant tables. The methods follow in groups: loading and animation,
 * movement, drawing and inventory, the player, collisions, the enemy routines and the bosses. A
 * static field has one value for the whole program, so assigning it through any instance changes it
 * for all instances.
 */
public class Unit
{

    /**
     * Number of occupied slots in actors; new units are written at this index, and it grows after
     * each load piece and each copy.
     */
    /**
     * Number of live entries in actors; summonReinforcements scans only the indices below this
     * count.
     */
    public static int actorCount;
    public static Unit[] actors;
    public static int drawCount;

    /**
     * Units scanned by checkCollisions from index 0 up to drawCount; null slots, disabled units
     * and player itself are skipped, so the array must be at least drawCount long.
     */
    public static Unit[] drawOrder;

    /**
     * Chosen during load from the kind 0 records, by the rule that depends on bossBattle.
     */
    /**
     * Both update methods read posX, lane and facingLeft from this shared reference. Neither
     * method checks it for null, so it must be set before either runs.
     */
    /**
     * Every AI method measures distance, lane and facing against this unit, so it must be set
     * before any of them run.
     */
    public static Unit player;
    public static Unit savePoint;
    public static Unit goSign;
    public static Unit overheadEffect;
    public static Unit stunEffect;
    public static Unit doorSprite;
    public static Unit itemSprite;
    public static Unit hitSpark;
    public static Unit bossEffect;
    public static Unit aimCursor;
    public static Unit attackStartEffect;
    public static Unit counterEffect;
    public static Unit deathEffect;
    public static Unit laneChangeEffect;
    public static Unit aimedStrike;
    public static Unit volleyShot;
    public static Unit dashShot;
    public static Unit partner;
    public static Unit targetMarker;

    /**
     * Case 3 clears this only when it points at this unit, so another unit's lock survives this
     * one running out of hp.
     */
    /**
     * Set to null by tickAi when the unit it points to dies in state 3, so it never keeps a dead
     * boss.
     */
    public static Unit lockedTarget;
    public static Unit companion;
    public static Unit reserveActor;
    /**
     * Allocated with five empty slots when the class loads, while the other static Unit arrays
     * stay null until something assigns them.
     */
    public static Unit[] portraits = new Unit[5];

    /**
     * Per-unit values read on contact: kind 22 passes params[0] to addItem, and kind 30 in state 1
     * reads params[0] and params[1] as new map bounds and params[2] as a rank.
     */
    /**
     * Slot 0 carries the player's lane, cast to short, from case 16 to case 19 of updateBasic. The
     * array must exist with at least one element before those states run.
     */
    /**
     * Holds waypoint data when it has length 5 (two x/y segment pairs plus a speed in index 4);
     * otherwise, in state 15/18, index 0 counts the shots left.
     */
    public short[] params;
    public short[] frameOffsets;

    /**
     * Chooses the enemy attack-box widening, the hit reaction and the contact event; for the
     * combat kinds, states 3, 11 and 12 exclude the unit from being struck.
     */
    public int kind;

    /**
     * Behaviour state number; every update method switches on it to choose what this tick does.
     */
    /**
     * Selects the switch branch in both update methods. Values 0 to 19 are handled; any other
     * value returns once the timers have run.
     */
    /**
     * The value tickAi switches on; the dispatch covers states 0 to 19.
     */
    public int state;
    public int action;
    public int frame;
    public int posX;
    public int posY;
    public SpriteDef animation;

    /**
     * Index of the current entry in animation.sequences[state].
     */
    /**
     * For player, matched against the current skillHitSteps row; for enemies of kinds 1 to 3, steps
     * 1, 3 or 4 decide whether the attack box is widened and whether contact hurts.
     */
    /**
     * Read only in updateAdvanced: in states 18 and 19 a value of 3 stops the unit before
     * ready is checked.
     */
    public int animStep;
    /**
     * Every new instance starts active, and visible further down starts true as well, while the
     * remaining instance booleans start false.
     */
    /**
     * When true, a finished sequence loops back to its first entry; when false, advanceAnimation
     * holds the last entry.
     */
    public boolean loopAnimation = true;

    /**
     * Most state branches act only while this is true, so a unit stays in its current state until it
     * is set.
     */
    /**
     * Most states act only when this is true and inAir is false. States 0, 4 and 7 ignore it.
     */
    public boolean ready;
    public int velX;
    public int velY;
    public int agility;
    public boolean confused;
    public boolean frozen;
    public boolean inAir;

    /**
     * Set on struck units while bonusActive is true and never cleared here.
     */
    public boolean attackSuppressed;

    /**
     * Lowered by each skill hit and may go below zero until the defeat branch sets it to 0.
     */
    /**
     * Compared with fifths of maxHp to trigger releases. Case 3 treats zero or below as
     * the end of this unit's run.
     */
    public int hp;
    public int maxHp;
    public boolean hitFlash = false;
    public boolean boxOpened = false;
    /**
     * Four edges of the hit box, kept as separate ints; nothing in this class checks that left is
     * below right or that top is below bottom.
     */
    /**
     * The four hit-box edges are offsets from posX/posY, because load subtracts the position from
     * the absolute edges it reads.
     */
    /**
     * Box edges are offsets added to posX and posY, so a box that extends left of or above the
     * unit's position needs a negative hitLeft or hitTop.
     */
    /**
     * hitLeft and hitRight are offsets added to posX to give the left and right edges that case 4
     * tests against the camera.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;

    /**
     * Case 18 of updateBasic adds this plus 40 to posY to place the actor it spawns.
     */
    public int hitBottom;
    /**
     * startX and startY both start at -1 but are not final, so either can be reassigned without
     * changing the other.
     */
    /**
     * -1 means no start has been recorded; load fills startX, startY and startLane only from the
     * first player it picks while they are still -1.
     */
    public static int startX = -1;
    public static int startY = -1;
    public static int level = 1;

    /**
     * Number of occupied inventory slots. addItem raises it when it fills a new slot and refuses
     * more than 30 unless ignoreCapacity is set; it drops when a slot's count reaches zero.
     */
    public static short itemCount = 0;

    /**
     * Counts ticks spent in airborne states 1 and 10; state 2 and the end of a lane shift reset
     * it.
     */
    public static int airTicks = 0;

    /**
     * Allows one jump started in the air until changeAction(2), or changeAction(0) from state 2,
     * clears it.
     */
    public static boolean airJumpUsed = false;
    public static boolean pauseRequested = false;
    public static boolean menuOpen = false;
    public static boolean canAttack1 = false;

    /**
     * -1 while nothing is chosen; castAimedSkill reads it and then resets it.
     */
    public static int selectedIndex = -1;
    public static boolean canAttack2 = false;
    public static boolean canMove = true;
    public static boolean canUseItem = true;
    public static boolean canSave = true;
    public static boolean canSwitch = true;
    public static boolean canPause = true;
    public static boolean bossBattle = false;

    /**
     * load sets this to true at the start of every call; certain kinds then clear it, as the type
     * switch shows.
     */
    public static boolean allAlive = false;

    /**
     * When true, the hitCount threshold reaction is skipped; the currentMp gain on actionState 5
     * contact is the same in both branches.
     */
    public static boolean easyMode = false;
    public static int counterY = 0;
    public static int scoreBonus = 0;

    /**
     * Counts skill hits and stops at 99; reaching exactly 15 arms bonusTimer, state 26 resets it,
     * and each full 5 adds a tenth of the target's expReward to expCur on a defeat.
     */
    /**
     * Static: any unit that dies or recovers in state 3 resets it to 0 for every unit.
     */
    /**
     * This field and comboTimeout are shared by every Unit. Case 3 zeroes both whether or not
     * hp have run out.
     */
    public static int comboHits = 0;
    public static int pendingEvent;

    /**
     * bufferedAction tags the buffered request: 23 replays chooseAttack and 5 replays state 5, when
     * changeAction(2) runs within 2 ticks of lastActionTick.
     */
    public static int bufferedAction;

    /**
     * Holds the screenTick of the last aimed attack press; chooseAttack drops the combo 8 or more
     * ticks after it.
     */
    /**
     * Set to GameScreen.screenTick on each combo increment, so it holds the tick of the latest
     * one.
     */
    public static int lastComboTick = 0;
    public static int gravity = 2;
    public static int defenseBonus = 0;

    /**
     * Resource spent by skill states 11 to 17 and gated in tryUseSkill; capped at energyMax and
     * never taken below 0.
     */
    /**
     * On actionState 5 contact it rises by 40 percent of energyMax and is capped at energyMax: with
     * 210, 84 is added, so 110 becomes 194 and 150 is capped at 210.
     */
    /**
     * Compared against skillParams costs in castAimedSkill.
     */
    public static int currentMp = 110;

    /**
     * Player hit points; levelUp refills them to playerMaxHp, so playerMaxHp works as the maximum.
     */
    public static int currentHp = 110;
    public static int playerMaxHp = 110;
    public static int energyMax = 210;

    /**
     * Raised at most once per checkCollisions call by player states 18, 19, 20, 24 and 25; states
     * 21 and 26 reset it to zero.
     */
    public static int comboCount = 0;

    /**
     * minAttack and maxAttack are the lower and upper bounds passed to randomRange for damage
     * in computeDamage; recalculateStats rebuilds both.
     */
    public static int minAttack = 10;
    public static int magicAttack = 10;
    public static int magicDefense = 0;

    /**
     * Set to 20 on every skill hit and cleared by player state 26.
     */
    public static int comboTimeout = 0;

    /**
     * Stun ticks; while above zero, updatePlayer shows the hit effect and returns before any state
     * or input handling.
     */
    /**
     * In the close band of updateBasic, a value of zero or below forces startAttack(14, 17,
     * true) and skips the random roll.
     */
    public static int stunTicks = 0;
    public static int maxAttack = 10;
    public static int missedHits = 0;

    /**
     * Armed to 20 when comboHits reaches 15; the next skill hit while it is positive turns
     * bonusActive on and zeroes it.
     */
    public static int bonusTimer = 0;
    public static int attackMode1 = 0;
    public static int hitsTaken1 = 0;
    public static int attackMode3 = 0;
    public static boolean hitRecoilPending = false;
    public static int nextLevelExp = 0;
    public static int startLane = 1;

    /**
     * Holds (type, meta) pairs. useBagItem writes the type at an even index and the meta right after
     * it, and treats a type of zero or more as an item already equipped.
     */
    /**
     * Read in pairs: even indices hold a statTable row (negative means empty) and the next odd
     * index holds the variant used to pick bonus columns.
     */
    /**
     * Index 8 selects the statTable row whose column 12 is compared with a roll from
     * randomRange(1, 100); a value of 0 at index 8 skips the critical check.
     */
    public static byte[] equipSlots = new byte[10];
    /**
     * Fixed-size byte buffers allocated once when the class loads and shared by all code: 150
     * bytes here and 10 in equipSlots.
     */
    // item slots stored as (type, count, meta) triples
    public static byte[] inventory = new byte[150];

    /**
     * load stores the value read shifted left by 8, so it is kept 256 times larger than in the
     * stream.
     */
    public int walkSpeed = 0;

    /**
     * Defaults to true, so handleFallAndLanding keeps a new unit inAir until it first lands.
     */
    /**
     * Set back to true in case 3, and whenever case 4 turns or stops the unit.
     */
    public boolean hasGravity = true;

    /**
     * Passed unchanged to every actor of type 41 that updateAdvanced spawns.
     */
    public int attackPower = 0;

    /**
     * Set to 5 on a unit each time it takes a skill hit.
     */
    /**
     * Drops by one per update, stopping at 0.
     */
    /**
     * Counts down by one on each unfrozen tick and stops at zero. Nothing here raises it.
     */
    public int damageNumberTicks = 0;
    public int dashProgress = 0;
    public boolean rewardGiven = false;

    /**
     * Reused as a pixel counter, both by knockback state 4 and by the airborne hop in updateFlyingAi
     * state 7.
     */
    /**
     * Running total of velX >> 8 while in case 4. Reaching 176 in either direction ends the run,
     * and it is zeroed at every turn or stop.
     */
    public int distanceMoved = 0;
    public int hitsTaken = 0;

    /**
     * Set to true when a critical doubles the damage; nothing here clears it.
     */
    public boolean boosted = false;

    /**
     * Index into lanePositions; taps move it down while above 0 and up only while below 2, so
     * input keeps it in 0..2 once it is there.
     */
    /**
     * Default 4 indexes lanePositions[4], which is 214; units collide only with units in the same
     * lane, and floor tiles 0 to 2 match only lanes 0 to 2.
     */
    /**
     * Index into lanePositions. The default 4 puts the unit at height 214. Every write here moves
     * it by one toward the player's lane, and it must stay within 0 to 4 for the array lookups.
     */
    public int lane = 4;
    public boolean visible = true;

    /**
     * Set once the player is in attack range and lane; while true and out of range, the unit
     * stands still instead of patrolling until actionCountdown reaches zero.
     */
    public boolean engaged = false;

    /**
     * Countdown for kind 19 after boxOpened; the unit leaves play once it reaches 0.
     */
    public int dyingTicks = 0;
    public int armor;

    /**
     * Passed to grantKillReward together with kind and position when the unit is defeated.
     */
    public int dropMode;

    /**
     * Outer distance for state 0. Beyond attackDistance but within this many units of posX, the
     * roll uses columns 3 to 5 of the level row.
     */
    public int nearRange;

    /**
     * Inner distance for state 0. Within it the unit attacks only when its cooldown has expired,
     * it shares the player's lane and its attackSuppressed is clear.
     */
    public int attackDistance;

    /**
     * actionCountdown is reset to this after each attack decision, so it sets how many state 0 or
     * 1 ticks pass before the next one.
     */
    /**
     * Reload value copied into actionCountdown whenever an attack or heal starts.
     */
    public int actionInterval;
    public int chaseMode;

    /**
     * Threshold that hitCount must reach before the reaction to repeated hits fires; at 0 or
     * below, every hit reaches it.
     */
    public int retaliationHits;
    /**
     * A value of -1 lets the unit move on any layer; any other value limits movement to when it
     * equals currentArea, and countLivingEnemies also requires that match.
     */
    /**
     * -1 lets the unit collide at any rank; any other value must equal currentArea.
     */
    /**
     * When -1, the unit updates every frame; any other value lets the update methods run only on the
     * frame whose currentArea equals it.
     */
    public int area = -1;

    /**
     * Counts hits taken; when it reaches retaliationHits it is reset to zero and may trigger
     * startAttack.
     */
    /**
     * Case 2 acts only when this is a multiple of 5, including 0, and then resets it to 0.
     */
    public int hitCount;

    /**
     * Set to 15 on the receiving instance when an attack-box contact is taken in actionState 5 or 6.
     */
    public int counterImmunityTicks;
    /**
     * Passed to DataStore.select before switching to screen 8 for kinds 25, 26, 30 and 33.
     */
    public int contactEventId = -1;
    public int lastX;
    public int lastY;
    /**
     * Index fields like this one start at -1, below any valid array index, while unset int fields
     * default to 0.
     */
    public int targetIndex = -1;
    public int frameCounter = 0;
    /**
     * Each new Unit gets its own six-slot array, so changes to one unit's entries never reach
     * another unit.
     */
    /**
     * Up to six unit ids for summonReinforcements, and callers skip the call when entry 0 is -1.
     * Outside kind 12, entries 0 to 2 return left of the view and entries 3 to 5 return right of
     * it.
     */
    /**
     * A value of -1 in slot 0 means nothing is held. summonReinforcements is then skipped, but the
     * fifth threshold is still used up.
     */
    public int[] reinforcementIds = new int[6];
    public int mapEntityIndex = -1;

    /**
     * Once true, struck units get attackSuppressed set and the hitCount threshold reaction is
     * skipped; cleared by state 26 and by actionState 5 contact.
     */
    /**
     * Static: a dying unit clears it, which also ends attackSuppressed for every unit on its next
     * update.
     */
    /**
     * While this is true the update methods never clear attackSuppressed. Case 3 sets it false when
     * hp reach zero.
     */
    public static boolean bonusActive = false;
    public static int damageTaken2 = 0;
    public boolean blocking2 = false;
    public int comboTimer = 0;
    public int mapEntityType = -1;
    public boolean scriptControlled = false;
    public boolean targetLocked = false;
    public int offsetX = 0;
    public int offsetY = 0;

    /**
     * targetX and targetY hold the player's position and lane height captured by case 16 of
     * updateBasic, for the spawn in case 19.
     */
    /**
     * Remembered aim point, written when an attack starts, used for kind 17 and as the steering
     * goal in approachTarget.
     */
    public int targetX = 0;
    public int targetY = 0;
    public int moveStep = 0;
    public int attackStep = 0;
    public int destX;
    public int destY;
    public int bonusAttack = 0;
    public int bonusDefense = 0;
    /**
     * Five fixed values; final fixes only the array reference, so its elements can still be
     * overwritten.
     */
    /**
     * Ground y per lane; case 8 subtracts gravity*4, so lane 1 with gravity 2 lands at
     * 184-8 = 176.
     */
    /**
     * Floor Y per lane, indexed by lane, so lane must be 0 to 4.
     */
    /**
     * Indexed by lane, so lane must stay from 0 to 4; the default lane 4 maps to 214, and lanes 0 to
     * 2 match the tile values handleFallAndLanding lands on.
     */
    // Y position of each lane
    /**
     * Screen y of each lane index 0 to 4; lane values must stay in this range because y is read
     * from here.
     */
    public static final int[] lanePositions = {168, 184, 208, 164, 214};
    // status messages shown when using skills and crystals
    public static final String[] messages = {"\u9b54\u6cd5\u503c\u4e0d\u8db3\u91ca\u653e\u8be5\u6280\u80fd",
            "\u50a8\u5b58\u5b8c\u6bd5", "\u4f7f\u7528\u653b\u51fb\u6c34\u6676,\u653b\u51fb+1",
            "\u4f7f\u7528\u9632\u5fa1\u6c34\u6676,\u9632\u5fa1+1", "\u4f7f\u7528\u50a8\u5b58\u6c34\u6676"};
    /**
     * Sixteen rows of different lengths, each holding one to six entries; only the first row lists
     * 1 through 6.
     */
    /**
     * Row actionState - 11 lists the player animStep values during which the skill counts as a skill
     * hit and widens the hit box; for example, with actionState 12 only steps 1, 5 and 6 count.
     */
    public static final byte[][] skillHitSteps = {{1, 2, 3, 4, 5, 6}, {1, 5, 6}, {1}, {1}, {1}, {2}, {2}, {1}, {2}, {1}, {2},
            {1}, {1}, {1}, {1}, {1}};
    /**
     * Sixteen rows of exactly four shorts, the same row count as skillHitSteps; entries may be
     * negative, such as -20 in the third row.
     */
    public static final short[][] skillParams = {{10, 5, 45, 80}, {30, 20, 55, 100}, {30, -20, 40, 250}, {10, 10, 20, 0},
            {30, 40, 25, 50}, {40, 10, 25, 50}, {35, 0, 25, 100}, {35, 10, 10, 40}, {35, 10, 10, 40}, {40, 0, 15, 80},
            {40, 10, 25, 140}, {25, 10, 0, 10}, {35, 10, 0, 0}, {30, 10, 0, 60}, {30, 0, 0, 60}, {35, 10, 0, 100}};
    /**
     * Three zero bytes, one for each row of questTexts; although the array is final, these bytes
     * can still be changed.
     */
    public static final byte[] questFlags = {0, 0, 0};
    /**
     * Holds zero rows, so any index into it throws ArrayIndexOutOfBoundsException.
     */
    public static final byte[][] emptyTable = new byte[0][];
    // quest titles and goals
    public static final String[][] questTexts = {{"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"},
            {"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"},
            {"\u5b9d\u7bb1\u4efb\u52a1", "\u6740\u6b7b\u5b88\u62a4\u8005\u201d"}};
    /**
     * Values rise strictly and end at 100; the steps between them are 75, 15, 8 and 2, which add
     * up to 100.
     */
    /**
     * Cumulative thresholds for a 1..100 roll; the first entry at or above the roll gives the
     * tier. A roll of 80 passes 75 and stops at 90, giving tier 1, and a roll of 99 gives tier 3.
     */
    public static final byte[] dropWeights = {75, 90, 98, 100};
    public static Unit warningSign;

    /**
     * Holds this unit's index in actors, set by load and copy; health is kept in hp and maxHp
     * instead.
     */
    public int actorIndex;
    /**
     * Ticks spent so far on the current sequence entry; advanceAnimation compares it with the
     * entry's duration.
     */
    public int frameTicks;

    /**
     * Both update methods set this true when the player is to the right (player.posX > posX). It
     * is later read to pick the sign of velocities and of spawned projectile speeds.
     */
    public boolean facingLeft;
    public boolean verticalFlip;

    /**
     * Cleared to take the unit out of play; summonReinforcements revives only actors whose flag is
     * false.
     */
    /**
     * Set to false in case 3 once hp reach zero.
     */
    /**
     * Cleared when this unit dies or its actionCountdown runs out in followPlayer and the
     * positioning methods.
     */
    public boolean inPlay;
    /**
     * setAnimation stores the previous state here before switching.
     */
    public int mapX;
    public int mapY;
    public int graceTimer;
    /**
     * While positive, advanceAnimation does nothing, freezing the animation.
     */
    /**
     * Skill states 18, 20, 22, 24, 25 and 26 set this to 2 on both the receiver and the target; a
     * positive value on the receiver makes resolveTileCollision skip the entity and fall checks.
     */
    /**
     * While positive, each update decrements it and skips the state logic for that tick.
     */
    /**
     * While this is positive, each update runs handleFallAndLanding, decrements it and returns, so
     * cooldowns, target releases and the state switch all pause.
     */
    /**
     * While positive, tickAi only moves the unit and counts down, skipping every decision.
     */
    public int pauseTicks;

    /**
     * Experience this unit gives; on defeat expCur gains expReward plus (comboHits / 5) *
     * (expReward / 10).
     */
    /**
     * Added to the shared expCur when the unit drops out of the map.
     */
    public int expReward;

    /**
     * Chooses the near-range reaction in the chase methods: 1 keeps distance unless two lanes
     * apart, 2 always backs off, and 0 backs off only in the same lane.
     */
    public int laneFollowMode;

    /**
     * Counts the fifth thresholds already passed, from 0 to 4. Once it reaches 4, no more releases
     * happen.
     */
    /**
     * Counts how many fifths of maxHp have been lost and handled, from 0 to 4.
     */
    public int hpFifthsLost;

    /**
     * Decremented only in states 0 and 1, and it can go negative. Attacks from state 0 need it at
     * zero or below.
     */
    public int actionCountdown;

    /**
     * Rows differ in length, from 2 to 14 entries, so a reader must check a row's length before
     * indexing it.
     */
    public static final short statTable[][] = {
            { 3, 100, 65, 95, 0, 0, 0, 20, 0, 30, 0, 40, 10, 5 },
            { 3, 100, 75, 125, 0, 0, 0, 30, 0, 40, 0, 50, 10, 10 },
            { 3, 100, 85, 155, 0, 0, 0, 40, 0, 50, 0, 60, 8, 15 },
            { 3, 100, 90, 190, 0, 0, 0, 50, 0, 60, 0, 70, 8, 20 },
            { 3, 100, 90, 240, 0, 0, 0, 60, 0, 70, 0, 80, 6, 25 },
            { 3, 100, 95, 285, 0, 0, 0, 70, 0, 80, 0, 90, 6, 30 },
            { 3, 100, 95, 335, 0, 0, 0, 80, 0, 90, 0, 100, 4, 35 },
            { 3, 100, 250, 250, 0, 0, 0, 90, 0, 100, 0, 110, 4, 40 },
            { 3, 100, 130, 440, 0, 0, 0, 100, 0, 110, 0, 120, 2, 45 },
            { 3, 100, 70, 700, 0, 0, 110, 0, 120, 0, 130, 0, 2, 50 },
            { 3, 100, 130, 700, 0, 0, 0, 120, 0, 130, 0, 140, 2, 55 },
            { 2, 100, 2, 0, 0, 10, 0, 0, 7, 0, 10, 15, 30 },
            { 2, 100, 2, 0, 0, 20, 0, 0, 7, 0, 20, 25, 50 },
            { 2, 100, 2, 0, 0, 30, 0, 0, 7, 0, 30, 35, 70 },
            { 2, 100, 2, 0, 0, 40, 0, 0, 7, 0, 40, 45, 90 },
            { 2, 100, 2, 0, 0, 50, 0, 0, 7, 0, 50, 55, 110 },
            { 2, 100, 2, 0, 0, 60, 0, 0, 7, 0, 60, 65, 130 },
            { 2, 100, 2, 0, 0, 70, 0, 0, 7, 0, 70, 75, 150 },
            { 0, 100, 0, 0, 1, 0 },
            { 0, 100, 0, 0, 0, 1 },
            { 2, 100, 3, 0, 0, 10, 0, 0, 8, 0, 10, 15, 30 },
            { 2, 100, 3, 0, 0, 20, 0, 0, 8, 0, 20, 25, 50 },
            { 2, 100, 3, 0, 0, 30, 0, 0, 8, 0, 30, 35, 70 },
            { 2, 100, 3, 0, 0, 40, 0, 0, 8, 0, 40, 45, 90 },
            { 2, 100, 3, 0, 0, 50, 0, 0, 8, 0, 50, 55, 110 },
            { 2, 100, 3, 0, 0, 60, 0, 0, 8, 0, 60, 65, 130 },
            { 2, 100, 3, 0, 0, 70, 0, 0, 8, 0, 70, 75, 150 },
            { 2, 100, 1, 0, 0, 30, 0, 0, 6, 0, 10, 15, 30 },
            { 2, 100, 1, 0, 0, 50, 0, 0, 6, 0, 20, 25, 50 },
            { 2, 100, 1, 0, 0, 70, 0, 0, 6, 0, 30, 35, 70 },
            { 2, 100, 1, 0, 0, 90, 0, 0, 6, 0, 40, 45, 90 },
            { 2, 100, 1, 0, 0, 110, 0, 0, 6, 0, 50, 55, 110 },
            { 2, 100, 1, 0, 0, 130, 0, 0, 6, 0, 60, 65, 130 },
            { 2, 100, 1, 0, 0, 150, 0, 0, 6, 0, 70, 75, 150 },
            { 2, 100, 0, 0, 0, 10, 0, 0, 5, 0, 10, 15, 30 },
            { 2, 100, 0, 0, 0, 20, 0, 0, 5, 0, 20, 25, 50 },
            { 2, 100, 0, 0, 0, 30, 0, 0, 5, 0, 30, 35, 70 },
            { 2, 100, 0, 0, 0, 40, 0, 0, 5, 0, 40, 45, 90 },
            { 2, 100, 0, 0, 0, 50, 0, 0, 5, 0, 50, 55, 110 },
            { 2, 100, 0, 0, 0, 60, 0, 0, 5, 0, 60, 65, 130 },
            { 2, 100, 0, 0, 0, 70, 0, 0, 5, 0, 70, 75, 150 },
            { 5, 100 } };

    /**
     * Row 0 is checked against statTable column 5 for category 2 items and row 1 against column 3
     * for category 3 items in disassembleItem. A stat of 45 in row 0 first fits 50 at index 2, so
     * three reward items are added. A stat above every entry leaves the tier at 0.
     */
    public static final short rangeTable[][] = { { 5, 40, 50, 60 }, { 85, 150, 250, 330 } };
    public static final short SLOT_OFFSETS[] = { 42, 67, 102, 132 };
    public static final byte bossAttackOdds[][] = {
            { 80, 90, 100, 0, 10, 20, 0, 20, 50, 0, 20, 40, 10, 0, 10 },
            { 50, 100, 100, 0, 0, 20, 30, 30, 50, 40, 40, 50, 10, 0, 10 },
            { 100, 100, 100, 0, 20, 30, 40, 60, 65, 40, 50, 50, 10, 10, 0 } };
    public static final byte dropTable[][] = { { 0 }, { 0 }, { 0 },
            { 6, 10, 10, 16, 20, 25, 30, 32, 40, 39, 50, 41, 60 }, { 0 }, { 0 },
            { 6, 11, 10, 17, 20, 26, 30, 33, 40, 40, 50, 41, 60 }, { 0 }, { 0 }, { 1, 11, 99 }, { 0 }, { 0 },
            { 6, 1, 10, 11, 20, 20, 30, 27, 40, 34, 50, 41, 55 },
            { 6, 2, 10, 11, 20, 20, 30, 27, 40, 34, 50, 41, 55 },
            { 6, 3, 10, 12, 20, 21, 30, 28, 40, 35, 50, 41, 55 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 }, { 0 },
            { 6, 1, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 30 },
            { 6, 2, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 30 },
            { 6, 3, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 30 },
            { 6, 5, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55 },
            { 6, 6, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 55 },
            { 6, 7, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 55 },
            { 6, 6, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 55 },
            { 6, 7, 10, 15, 20, 24, 30, 31, 40, 38, 50, 41, 55 },
            { 6, 8, 10, 15, 20, 24, 30, 31, 40, 38, 50, 41, 55 },
            { 6, 3, 10, 12, 20, 21, 30, 28, 40, 35, 50, 41, 55 },
            { 6, 4, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55 },
            { 6, 5, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55 },
            { 6, 3, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 30 },
            { 6, 4, 5, 13, 10, 22, 15, 29, 20, 36, 25, 41, 30 },
            { 6, 5, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55 },
            { 6, 5, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 55 },
            { 6, 6, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 55 },
            { 6, 7, 10, 14, 20, 23, 30, 30, 40, 37, 50, 41, 55 },
            { 6, 1, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 50 },
            { 6, 2, 5, 11, 10, 20, 15, 27, 20, 34, 25, 41, 50 },
            { 6, 3, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 50 },
            { 6, 8, 10, 15, 20, 24, 30, 31, 40, 38, 50, 41, 55 },
            { 6, 9, 10, 16, 20, 25, 30, 32, 40, 39, 50, 41, 55 },
            { 6, 10, 10, 16, 20, 25, 30, 32, 40, 39, 50, 41, 55 },
            { 6, 3, 5, 12, 10, 21, 15, 28, 20, 35, 25, 41, 30 },
            { 6, 4, 5, 13, 10, 22, 15, 29, 20, 36, 25, 41, 30 },
            { 6, 5, 10, 13, 20, 22, 30, 29, 40, 36, 50, 41, 60 } };
    public short[] values;

    /**
     * Units whose area is not -1 take part only when area equals this value; kind 30
     * contact in state 1 can raise it.
     */
    /**
     * Compared with each unit's area to decide whether that unit updates this frame.
     */
    public static int currentArea = 0;
    public static boolean laneShiftPending = false;
    public static boolean comboPending = false;
    public static boolean aimingMode = false;
    public static int counterB = 0;
    public static int clock = 0;
    public static int tally = 0;
    public static int total;
    public static int amount;
    public static int quantity = 0;
    public static int attackBonus = 0;
    public int tick = 0;

    /**
     * Contact from hostile units is applied only while the receiving instance's value is zero or
     * below.
     */
    public int hitTimer = 0;

    /**
     * Holds the damage of the most recent skill hit, after any critical doubling.
     */
    public int damageTaken = 0;
    public int elapsed = 0;
    /**
     * actionState is the one global state number that every changeAction guard tests; jumpVelX and
     * jumpVelY carry computeArc's results to setState.
     */
    public static int actionState = 0, lastPlayerX = 0, lastPlayerY = 0, jumpVelX = 0, jumpVelY = 0;
    /**
     * counterWindow is a short window that only counts down here; pressing the opposite direction
     * while it is above zero requests state 5. lastActionTick stamps the tick of a buffered
     * request.
     */
    public static int counterWindow = 0, lastActionTick;

    /**
     * Running total of the expReward values of units that dropped out of the map.
     */
    public static int expCur = 0;
    public static int defense = 0;
    /**
     * Each time this reaches 5 it is cleared and a 20-tick bonusTimer starts, unless one is
     * already running; receiveHit clears it.
     */
    /**
     * Incremented on actionState 5 contact with an attack box, and zeroed when the bonus begins.
     */
    public static int counterHits = 0;
    public boolean canShiftLane = true;
    /**
     * Set to 2, 0 or 1 by player states 15, 16 and 17 when the launch reaction applies.
     */
    public int attackMode = -1;
    /**
     * Any positive value blocks the knockback and launch reactions, while damage, hitCount and
     * defeat still apply.
     */
    /**
     * Countdown for the volley in updateAdvanced, set to 25 by case 19. While it is above zero,
     * case 1 does not return the unit to animation 0.
     */
    public int volleyTicks = 0;

    public static int globalCounter = 0;

    public static int globalState;

    public static int globalLimit = 110;
    public static int spawnCount;
    public static int waveIndex = 0;
    public static int difficulty = 2;
    public static int killCount = 0;
    public static int panelLeft = 110;
    public static int panelTop = 110;
    public static int panelWidth = 110;
    public static int panelHeight = 210;
    public static int scrollX = 0;
    public static int scrollY = 0;
    public static int marginX = 10;
    public static int marginY = 10;
    /**
     * Index of the current waypoint segment in followWaypoints, with waypointTicks counting ticks
     * spent in it.
     */
    public int waypointIndex = 0;
    public int waypointTicks = 0;
    /**
     * Name [0], description [1] and, for equipment, the quality words [2..5] of items 0-41, one row
     * per statTable row. These are placeholder texts.
     */
    public static final String[][] itemNames = {
            {"\u6b66\u56681", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56682", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56683", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56684", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56685", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56686", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56687", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56688", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u56689", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u566810", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6b66\u566811", "\u6b66\u5668", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b1", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b2", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b3", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b4", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b5", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b6", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u624b7", "\u62a4\u624b", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u653b\u51fb\u6c34\u6676", "\u653b\u51fb+1"},
            {"\u9632\u5fa1\u6c34\u6676", "\u9632\u5fa1+1"},
            {"\u6218\u97741", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97742", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97743", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97744", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97745", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97746", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u6218\u97747", "\u6218\u9774", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75321", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75322", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75323", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75324", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75325", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75326", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u62a4\u75327", "\u62a4\u7532", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d41", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d42", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d43", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d44", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d45", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d46", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u5934\u76d47", "\u5934\u76d4", "\u666e\u901a", "\u7cbe\u826f", "\u7a00\u6709", "\u4f20\u8bf4"},
            {"\u50a8\u5b58\u6c34\u6676", "\u50a8\u5b58\u8bb0\u5f55"}};
    public static boolean tutorialMode;
    public static boolean flagA, flagB, flagC, flagD, flagE;


    /*
     * Builds and tracks the actors of a level. load parses a stream of length-prefixed records into
     * the shared actors table. Depending on each record's kind, it fills a lane and parameter list, a
     * block of combat stats, or raw parameters, and it publishes certain kinds through static fields.
     * copy appends a duplicate to the same table, growing it when full, and every unit's actorIndex
     * field stores its index in that table. Animation runs through setAnimation, which restarts a
     * sequence, and advanceAnimation, which steps through it one tick per call; startAttack pairs a
     * state change with follow-up calls for combat kinds.
     */

    /**
     * With piece false, this replaces the table and sizes it for count plus 30 spare slots. With
     * piece true, the records go after the existing ones without growing the table, so a piece
     * must fit in the spare slots left by the last full load.
     */
    public static void load(DataInputStream in, boolean piece) throws Exception {
        int count = in.readUnsignedShort();
        if (!piece) {
            actorCount = count;

            actors = new Unit[actorCount + 30];
            drawOrder = new Unit[actorCount + 30];
        }
        allAlive = true;
        // a piece is appended after the actors already loaded
        int start = 0;
        if (piece) {
            start = actorCount;
        }
        int end = start + count;
        for (int j = start; j < end; j++) {
            // The fields read after this length take exactly 16 bytes: 4 single bytes and 6
            // shorts. That makes size the number of 16-bit payload words left in the record; for
            // example, 58 gives 21.
            int size = (in.readShort() - 16) / 2;
            int type = in.readUnsignedByte();
            Unit unit = new Unit();
            actors[j] = unit;
            // Records the slot index, which copy also assigns for the units it appends.
            unit.actorIndex = j;
            unit.kind = type;
            unit.state = in.readUnsignedByte();
            // Bit 0 sets facingLeft, bit 1 sets verticalFlip and bit 3 sets inPlay; for example, 9
            // sets facingLeft and inPlay.
            int flags = in.readUnsignedByte();
            unit.facingLeft = (flags & 1) != 0;
            unit.verticalFlip = (flags & 2) != 0;
            unit.inPlay = (flags & 8) != 0;
            in.skipBytes(1);
            unit.posX = in.readShort();
            unit.posY = in.readShort();
            unit.hitLeft = in.readShort() - unit.posX;
            unit.hitTop = in.readShort() - unit.posY;
            unit.hitRight = in.readShort() - unit.posX;
            unit.hitBottom = in.readShort() - unit.posY;
            // With no payload, params stays null.
            if (size != 0) {
                switch (unit.kind) {
                case 0:
                case 5:
                case 6:
                case 7:
                case 8:
                case 10:
                case 22:
                case 23:
                case 24:
                case 27:
                case 28:
                case 29:
                case 32:
                case 34:
                case 35:
                case 36:
                case 37:
                case 38:
                case 39:
                case 40:
                case 41: {
                    // These kinds take one lane word, and the rest of the payload becomes params.
                    unit.lane = in.readShort();
                    unit.params = new short[size - 1];
                    for (int i = 0; i < size - 1; i++) {
                        unit.params[i] = in.readShort();
                    }
                    break;
                }
                case 1:
                case 2:
                case 3:
                case 4:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 18:
                case 19:
                case 20:
                case 21: {
                    // The 15 named stats plus 6 reinforcementIds take 21 words, so size must be at
                    // least 21 for the params allocation below.
                    unit.hp = in.readShort();
                    unit.maxHp = unit.hp;
                    unit.agility = in.readShort();
                    unit.walkSpeed = in.readShort() << 8;
                    unit.nearRange = in.readShort();
                    unit.armor = in.readShort();
                    unit.attackDistance = in.readShort();
                    unit.actionInterval = in.readShort();
                    unit.chaseMode = in.readShort();
                    unit.retaliationHits = in.readShort();
                    unit.attackPower = in.readShort();
                    unit.expReward = in.readShort();
                    unit.dropMode = in.readShort();
                    unit.area = in.readShort();
                    unit.lane = in.readShort();
                    unit.laneFollowMode = in.readShort();
                    for (int i = 0; i < 6; i++) {
                        unit.reinforcementIds[i] = in.readShort();
                    }
                    unit.params = new short[size - 21];
                    for (int i = 0; i < size - 21; i++) {
                        unit.params[i] = in.readShort();
                    }
                    break;
                }
                case 25:
                case 26:
                case 31:
                case 33: {
                    // These kinds spend two words on lane and contactEventId; kind 30 below spends
                    // only one, on contactEventId.
                    unit.lane = in.readShort();
                    unit.contactEventId = in.readShort();
                    unit.params = new short[size - 2];
                    for (int i = 0; i < size - 2; i++) {
                        unit.params[i] = in.readShort();
                    }
                    break;
                }
                case 30:{
                    unit.contactEventId = in.readShort();
                    unit.params = new short[size - 1];
                    for (int i = 0; i < size - 1; i++) {
                        unit.params[i] = in.readShort();
                    }
                    break;
                }
                default: {
                    // Unlisted kinds keep the whole payload as params, and lane keeps the
                    // constructor's default of 4.
                    unit.params = new short[size];
                    for (int i = 0; i < size; i++) {
                        unit.params[i] = in.readShort();
                    }
                    break;
                }
                }
            }
            // This switch runs on every record, so the singleton fields end up pointing at the
            // last matching record, except where a null check keeps the first.
            switch (type) {
            case 0: {
                unit.inPlay = false;
                // In a boss battle, the player is the kind 0 record with the facing flag set;
                // otherwise it is one without it. Every other kind 0 record ends up with inPlay
                // false.
                if ((bossBattle && unit.facingLeft) || (!bossBattle && !unit.facingLeft)) {
                    Unit.player = unit;
                    Unit.player.inPlay = true;
                    Unit.player.graceTimer = 50;
                    if (startX == -1) {
                        startX = unit.posX;
                        startY = unit.posY;
                        startLane = unit.lane;
                    }
                }
                break;
            }
            case 4:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 19: {
                // Only a full load lets an already-active unit of these kinds clear allAlive;
                // kinds 18, 20 and 21 below clear it even for a piece.
                if (unit.inPlay && !piece) {
                    allAlive = false;
                }
                break;
            }
            case 5:{
                aimCursor = unit;
                aimCursor.inPlay = false;
                aimCursor.hasGravity = false;
                break;
            }
            case 6:{
                attackStartEffect = unit;
                attackStartEffect.inPlay = false;
                attackStartEffect.hasGravity = false;
                break;
            }
            case 47:
            case 7:
            case 10:{
                unit.hasGravity = false;
                break;
            }
            case 8: {
                hitSpark = unit;
                hitSpark.inPlay = false;
                hitSpark.hasGravity = false;
                break;
            }
            case 9:{
                partner = unit;
                partner.inPlay = true;
                partner.hasGravity = false;
                break;
            }
            case 18:
            case 20:
            case 21: {
                unit.hasGravity = false;
                allAlive = false;
                break;
            }
            case 22: {
                // The null check keeps the first such record, including one from an earlier load,
                // unless the field is reset elsewhere.
                if (itemSprite == null) {
                    itemSprite = unit;
                    itemSprite.inPlay = false;
                }
                break;
            }
            case 23: {
                if (doorSprite == null) {
                    doorSprite = unit;
                    doorSprite.inPlay = false;
                }
                break;
            }
            case 24: {
                unit.hasGravity = false;
                break;
            }
            case 27: {
                overheadEffect = unit;
                break;
            }
            case 28: {
                stunEffect = unit;
                break;
            }
            case 29: {
                warningSign = unit;
                break;
            }
            case 31: {
                // Only a record with state 0 becomes goSign.
                if (unit.state == 0) {
                    goSign = unit;
                }
                break;
            }
            case 32: {
                savePoint = unit;
                break;
            }
            case 34: {
                targetMarker = unit;
                break;
            }
            case 35: {
                counterEffect = unit;
                counterEffect.inPlay = false;
                counterEffect.hasGravity = false;
                break;
            }
            case 36:{
                bossEffect = unit;
                bossEffect.inPlay = false;
                bossEffect.hasGravity = false;
                break;
            }
            case 37: {
                deathEffect = unit;
                deathEffect.inPlay = false;
                deathEffect.hasGravity = false;
                break;
            }
            case 38: {
                laneChangeEffect = unit;
                laneChangeEffect.inPlay = false;
                laneChangeEffect.hasGravity = false;
                break;
            }
            case 39: {
                aimedStrike = unit;
                aimedStrike.inPlay = false;
                aimedStrike.hasGravity = false;
                // params[0] must exist here, so these kinds need a payload of at least 2 words:
                // the lane plus one parameter.
                aimedStrike.attackPower = aimedStrike.params[0];
                break;
            }
            case 40: {
                dashShot = unit;
                dashShot.inPlay = false;
                dashShot.hasGravity = false;
                dashShot.attackPower = dashShot.params[0];
                break;
            }
            case 41: {
                volleyShot = unit;
                volleyShot.inPlay = false;
                volleyShot.hasGravity = false;
                volleyShot.attackPower = volleyShot.params[0];
                break;
            }
            default:
                break;
            }
        }
        if (piece) {
            // Counted only after the loop, because start was taken from the old actorCount.
            actorCount = actorCount + count;
        }
    }

    /**
     * Drops the sprite and arrays of this unit. Copies made by copy hold the same animation
     * reference, so unload acts on the object they also use.
     */
    public void release() {
        if (animation != null) {
            this.animation.unload();
            this.animation = null;
        }
        this.params = null;
        this.frameOffsets = null;
    }
    /**
     * Appends a duplicate of original at the end of actors and returns it. lane, reinforcementIds, contactEventId
     * and area are not copied and keep the constructor defaults.
     */
    public static Unit copy(Unit original) {
        Unit dup = new Unit();
        dup.kind = original.kind;
        dup.animation = original.animation;
        dup.state = original.state;
        dup.facingLeft = original.facingLeft;
        dup.verticalFlip = original.verticalFlip;
        // A duplicate is always made active, whatever original's flag is.
        dup.inPlay = true;
        dup.posX = original.posX;
        dup.posY = original.posY;
        dup.hasGravity = original.hasGravity;
        // Combat kinds get full health and zeroed counters but copy original's other stats. Kinds 39 to
        // 41 carry only attackPower, which load had taken from params[0].
        switch (original.kind) {
        case 18:
        case 4:
        case 11:
        case 12:
        case 13:
        case 14:
        case 15:
        case 16:
        case 17:
        case 19:{
            dup.maxHp = original.maxHp;
            dup.hp = dup.maxHp;
            dup.actionCountdown = 0;
            dup.hitCount = 0;
            dup.hpFifthsLost = 0;
            dup.chaseMode = original.chaseMode;
            dup.actionInterval = original.actionInterval;
            dup.attackDistance = original.attackDistance;
            dup.laneFollowMode = original.laneFollowMode;
            dup.retaliationHits = original.retaliationHits;
            dup.attackPower = original.attackPower;
            dup.armor = original.armor;
            dup.dropMode = original.dropMode;
            dup.expReward = original.expReward;
            dup.walkSpeed = original.walkSpeed;
            dup.nearRange = original.nearRange;
            break;
        }
        case 39:
        case 40:
        case 41: {
            dup.attackPower = original.attackPower;
            break;
        }
        }
        dup.hitLeft = original.hitLeft;
        dup.hitTop = original.hitTop;
        dup.hitRight = original.hitRight;
        dup.hitBottom = original.hitBottom;
        // params gets a new array, so changes to the duplicate's parameters do not reach original.
        // original.params must not be null here.
        dup.params = new short[original.params.length];
        System.arraycopy(original.params, 0, dup.params, 0, original.params.length);
        // grow the actor table when it is full
        if (actors.length == actorCount) {
            // Grows by 10 slots; for example, with 40 slots all used, a 50-slot array receives the
            // 40 and the duplicate goes in slot 40.
            Unit grown[] = new Unit[actorCount + 10];
            System.arraycopy(actors, 0, grown, 0, actors.length);
            actors = null;
            actors = grown;
        }
        dup.actorIndex = actorCount;
        actors[actorCount] = dup;
        actorCount = actorCount + 1;
        return dup;
    }

    /**
     * mapY takes value even when setAnimation returns early because the state is unchanged.
     */
    public void startAttack(int newState, int value, boolean force) {
        mapY = value;
        setAnimation(newState, force);
        switch (kind) {
        case 1: case 2: case 3: {
            // For these kinds, only state 14 triggers openCounterWindow; the spawnActor call runs
            // for every state.
            if(newState == 14)
                openCounterWindow(this);
            // Spawns at the unit's x, 20 below the bottom of its hit box, in its own lane; for
            // example, posY 100 and hitBottom 10 give y 130.
            spawnActor(6, 0, facingLeft, false, posX, (posY + hitBottom) + 20, 0, 0, 0, lane);
        }
        break;
        case 11: case 12: case 13: case 14: case 15: case 16: {
            if(newState == 14)
                openCounterWindow(this);
            spawnActor(6, 0, facingLeft, false, posX, (posY + hitBottom) + 20, 0, 0, 0, lane);
        }
        break;
        // These kinds spawn without the state 14 check.
        case 17: case 18: case 4: {
            spawnActor(6, 0, facingLeft, false, posX, (posY + hitBottom) + 20, 0, 0, 0, lane);
        }
        default:
            break;
        }
    }

    /**
     * Restarts the sequence for state newState. Unless force is set, asking for the current state does
     * nothing, so a running animation is not restarted.
     */
    public void setAnimation(int newState, boolean force) {
        if(!force && state == newState)
            return;
        // Keeps the previous state in mapX before overwriting it.
        mapX = state;
        state = newState;
        animStep = 0;
        // Shows the first entry's frame at once; the low 10 bits hold the frame index.
        frame = animation.sequences[state][0] & 0x3ff;
        frameTicks = 0;
        ready = false;
    }

    // each sequence entry packs the frame index in the low 10 bits and its duration above them
    public void advanceAnimation() {
        if (pauseTicks > 0)
            return;
        frameTicks++;
        // The mask drops the short's sign extension before shifting. For example, entry 0x0C05 is
        // frame 5 with duration 3, so the third call moves on; durations 0 and 1 both move on
        // every call.
        if (frameTicks < ((animation.sequences[state][animStep] & 0xffff) >> 10))
            return;
        animStep++;
        // Past the last entry, ready becomes true. A looping unit restarts at 0, and a non-looping
        // one steps back to stay on its last entry.
        if (animStep >= animation.sequences[state].length) {
            ready = true;
            if (loopAnimation)
                animStep = 0;
            else
                animStep--;
        }
        frame = animation.sequences[state][animStep] & 0x3ff;
        frameTicks = 0;
    }

    /**
     * Sets defaults that load and copy rely on: lane 4 for records without a lane word, and -1 in
     * area and contactEventId when no value was read.
     */
    public Unit() {
        hasGravity = true;
        graceTimer = 0;
        hitCount = 0;
        lane = 4;
        pauseTicks = 0;
        area = -1;
        dropMode = 0;
        // Six slots, matching the six extra stats load reads for combat kinds.
        reinforcementIds = new int[6];
        contactEventId = -1;
        hpFifthsLost = 0;
        actionCountdown = 0;
    }

    /*
     * Units are the game's actors, and the static fields hold the shared game state: the actors array,
     * prototype units that new actors are copied from, player stats, and a flat byte inventory. Each
     * frame, think() sends a unit to a routine chosen by its kind, act() applies velocity
     * and map bounds, and draw() renders it through its SpriteDef. Spawn helpers reuse an idle unit of
     * the wanted kind before copying a prototype, and inPlay marks a unit as taken. Inventory helpers
     * add, use, break down and compact (type, count, meta) triples, while equipment sits in
     * equipSlots as (type, meta) pairs.
     */

    /**
     * Runs once per frame for every unit with a matching area. Gravity, gravity << 8
     * per call (512, or two pixels, at the default of 2) is added only to kinds up to 22 whose
     * hasGravity flag is set.
     */
    public void act() {
        if (area != currentArea && area != -1) {
            return;
        }

        int oldX = posX;

        if (kind <= 22 && hasGravity) {
            velY += gravity << 8;
        }

        // The clamp is applied only while falling, so downward speed tops out at 4096 (16 pixels
        // per frame) and upward speed is unbounded; kind 21 is never clamped.
        if (velY > 0) {
            switch (kind) {
                case 21:
                    break;
                default:
                    velY = GameScreen.clampValue(velY, -4096, 4096);
                    break;
            }
        }

        // positions advance in 8.8 fixed point
        posY = ((posY << 8) + velY) >> 8;

        if (kind == 18) {
            posY = GameScreen.clampValue(posY, 0, GameScreen.mapMaxY + 220);
        }

        // Kind 0 moves forward along velX, subtracting it when facing left; every other kind uses
        // the opposite sign convention.
        if (kind == 0) {
            posX = ((posX << 8) + (facingLeft ? -velX : velX)) >> 8;
        } else {
            // The companion carries the player. The player gets the same vertical step and always
            // moves by -velX, whatever way the companion faces.
            if (this == companion) {
                player.posY = ((player.posY << 8) + velY) >> 8;
                player.posX = ((player.posX << 8) + (-velX)) >> 8;
            }
            posX = ((posX << 8) + (facingLeft ? velX : -velX)) >> 8;
        }

        // The first two checks push a unit back only when this step carried it across an edge from
        // inside, so a unit already outside stays there; kind 20 is exempt. Kind 0 is always kept
        // strictly inside the map.
        if (hasGravity) {
            if (posX <= GameScreen.mapMinX && oldX >= GameScreen.mapMinX && kind != 20) {
                posX = GameScreen.mapMinX + 1;
            }
            if (posX >= GameScreen.mapMaxX && oldX <= GameScreen.mapMaxX && kind != 20) {
                posX = GameScreen.mapMaxX - 1;
            }

            if (kind == 0) {
                if (posX <= GameScreen.mapMinX) {
                    posX = GameScreen.mapMinX + 1;
                }
                if (posX >= GameScreen.mapMaxX) {
                    posX = GameScreen.mapMaxX - 1;
                }
            }
        }

        // Set true exactly when the hitbox overlaps the 176 by 220 rectangle that starts at the
        // camera origin.
        frozen = posX + hitRight >= GameScreen.camX
                && posX + hitLeft <= GameScreen.camX + 176
                && posY + hitBottom >= GameScreen.camY
                && posY + hitTop <= GameScreen.camY + 220;
    }

    /**
     * While hitTimer is positive the unit is skipped on even screen ticks, which makes it blink.
     * Kind 9 is drawn at a fixed screen point that ignores the camera.
     */
    public void draw(Graphics g, int camX, int camY) {
        if (hitTimer > 0) {
            if ((GameScreen.screenTick & 1) == 0) {
                return;
            }
        }

        int drawX = posX - camX;
        int drawY = posY - camY;

        switch (kind) {
            case 9:
                animation.draw(g, 20, 215, facingLeft, verticalFlip, frame);
                break;
            case 17:
                animation.draw(g, drawX, 0 + drawY, facingLeft, verticalFlip, frame);
                // For kind 17 in state 15, two white lines run from just above the hitbox bottom
                // to targetX and targetY. They use GameScreen.graphics and GameScreen's camera
                // rather than the g, camX and camY arguments.
                if (state == 15) {
                    GameScreen.graphics.setColor(255, 255, 255);
                    GameScreen.graphics.drawLine(
                            posX - GameScreen.camX - 4,
                            posY + hitBottom - 8 - GameScreen.camY,
                            targetX - GameScreen.camX - 3,
                            targetY - GameScreen.camY
                    );
                    GameScreen.graphics.drawLine(
                            posX - GameScreen.camX + 2,
                            posY + hitBottom - 8 - GameScreen.camY,
                            targetX - GameScreen.camX + 3,
                            targetY - GameScreen.camY
                    );
                }
                break;
            default:
                animation.draw(g, drawX, 0 + drawY, facingLeft, verticalFlip, frame);
                break;
        }

        // The damage number climbs two pixels for each damageNumberTicks step: at 5 the offset is
        // 0 and at 1 it is 8. Boosted hits start 12 pixels higher and use style 3.
        if (damageNumberTicks > 0) {
            if (boosted) {
                GameScreen.drawNumber(g, drawX, drawY + hitTop - 22 - ((5 - damageNumberTicks) << 1), damageTaken, 3);
            } else {
                GameScreen.drawNumber(g, drawX, drawY + hitTop - 10 - ((5 - damageNumberTicks) << 1), damageTaken, 1);
            }
        }
    }

    /**
     * The player is placed at startX and startY before those are reset to -1, so the
     * coordinates stored there are used once. The camera starts on the player, and
     * recalculateStats and changeAction run after the per-battle fields are cleared.
     */
    public static void resetStageState() {
        GameScreen.cameraSnap = true;
        GameScreen.reloadFlag = true;
        GameScreen.deathTime = -1;
        lockedTarget = null;
        player.posX = startX;
        player.posY = startY;
        player.lane = startLane;

        lastPlayerX = player.posX;
        lastPlayerY = player.posY;

        startX = startY = -1;
        counterB = clock = 0;
        jumpVelY = 0;
        comboCount = 0;
        laneShiftPending = comboPending = aimingMode = false;
        selectedIndex = -1;
        hitRecoilPending = false;
        bonusActive = false;
        comboHits = comboTimeout = bonusTimer = 0;
        recalculateStats();
        changeAction(2);
    }

    /**
     * If a save record exists it is loaded and screen 0 is shown with prevScreenState set to 3;
     * otherwise screen 12 is shown.
     */
    public static void loadGame() {
        if (GameScreen.hasSaveRecord()) {
            GameScreen.loadRecord();
            GameScreen.setScreen(0);
            GameScreen.prevScreenState = 3;
        } else {
            GameScreen.setScreen(12);
        }
    }

    /**
     * Walks the unit toward GameScreen.walkTargetX. In state 0 it arrives within tileW (8 pixels
     * for kind 26), stops, plays the arrival animation and ends the interaction by clearing
     * scriptControlled and overlayState. Any other state just waits for ready. Kind 0 also resolves
     * tile collisions and keeps the camera target on itself.
     */
    public void updateScriptedAction() {
        switch (kind) {
            case 0:
                resolveTileCollision();
                lastPlayerX = posX;
                lastPlayerY = posY;

                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.walkTargetX) <= GameScreen.tileW) {
                            velX = 0;
                            setAnimation(2, true);
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                }
                break;
            case 26:
                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.walkTargetX) <= 8) {
                            velX = 0;
                            setAnimation(1, true);
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                }
                break;
            default:
                handleFallAndLanding(true);
                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.walkTargetX) <= GameScreen.tileW) {
                            velX = 0;
                            setAnimation(1, true);
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            scriptControlled = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                }
                break;
        }
    }

    /**
     * hitTimer counts down on every call and may go below zero, which draw treats as no flash. An
     * active interaction replaces the kind's routine for that frame, and kinds with no case do
     * nothing beyond the countdown.
     */
    public void think() {
        hitTimer--;

        if (scriptControlled) {
            updateScriptedAction();
            return;
        }

        switch (kind) {
            case 0:
                updatePlayer();
                break;
            case 1:
                updateBasic();
                break;
            case 2:
                updateAdvanced();
                break;
            case 3:
                tickAi();
                break;
            case 4:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
                updateAi();
                break;
            case 5:
                castAimedSkill();
                break;
            case 6:
                updateAttackStartEffect();
                break;
            case 8:
                updateHitSpark();
                break;
            case 9:
                followLeader();
                break;
            case 18:
                updateFlyingAi();
                break;
            case 19:
            case 20:
            case 21:
                updateSpecial();
                break;
            case 22:
                idleTick();
                break;
            case 27:
                followPlayer();
                break;
            case 29:
                updateWarningSign();
                break;
            case 30:
                matchPlayerLane();
                break;
            case 31:
                updateGoSign();
                break;
            case 35:
                updateCounterEffect();
                break;
            case 36:
                updateBossEffect();
                break;
            case 37:
                updateDeathEffect();
                break;
            case 38:
                updateLaneChangeEffect();
                break;
            case 39:
                updateAimedStrike();
                break;
            case 40:
                stopOutOfViewAndDash();
                break;
            case 41:
                stopOutOfView();
                break;
            default:
                break;
        }
    }

    /**
     * Capacity is checked first. The scan then keeps looking for a stack with the same type and
     * meta even after it finds the first empty slot (type -1), so merging into a stack wins over
     * opening a new slot. Counts are bytes, so totals above 127 wrap around.
     */
    public static boolean addItem(int itemId, short meta, int quantity, boolean ignoreCapacity) {
        if (!ignoreCapacity && itemCount >= 30) {
            GameScreen.showMessage("物品栏已满");
            return false;
        }

        int emptySlot = -1;
        for (int i = 0; i < inventory.length; i += 3) {
            if (inventory[i] == -1 && emptySlot == -1) {
                emptySlot = i;
            }

            if (inventory[i] == itemId && inventory[i + 2] == meta) {
                inventory[i + 1] += quantity;
                inventory[i + 2] = (byte) meta;
                return true;
            }
        }

        // Reached only when no matching stack and no free triple exist among the 50 slots, which
        // can happen when ignoreCapacity skipped the 30-slot check.
        if (emptySlot == -1) {
            GameScreen.showMessage("物品栏已满");
            return false;
        }

        inventory[emptySlot] = (byte) itemId;
        inventory[emptySlot + 1] += quantity;
        inventory[emptySlot + 2] = (byte) meta;
        itemCount++;
        return true;
    }

    /**
     * One forward pass moves each empty triple one slot toward the end, pulling the next triple
     * down: [A, empty, B] becomes [A, B, empty]. The last triple starts at 144, so the loop stops
     * at 141. One pass is enough for the single slot that callers empty before calling it.
     */
    public static void compactInventory() {
        for (int i = 0; i < inventory.length - 3; i += 3) {
            if (inventory[i] == -1) {
                inventory[i] = inventory[i + 3];
                inventory[i + 1] = inventory[i + 4];
                inventory[i + 2] = inventory[i + 5];
                inventory[i + 3] = -1;
                inventory[i + 4] = 0;
                inventory[i + 5] = 0;
            }
        }
    }

    /**
     * slot is a triple number, so its bytes sit at slot * 3 through slot * 3 + 2. A targeted use
     * always takes one item and launches it from the player's position and lane, with the meta
     * carried as the projectile's kind byte. Otherwise statTable column 0 picks the effect, and
     * unknown categories return false without taking anything.
     */
    public static boolean useBagItem(int slot, boolean targeted) {
        byte type = inventory[slot * 3];
        byte meta = inventory[slot * 3 + 2];

        if (targeted) {
            inventory[slot * 3 + 1]--;
            if (inventory[slot * 3 + 1] <= 0) {
                inventory[slot * 3] = -1;
                itemCount--;
            }
            spawnItemDrop(type, meta, player.posX, player.posY, player.lane);
            compactInventory();
            return true;
        } else {
            switch (statTable[type][0]) {
                case 0:
                    inventory[slot * 3 + 1]--;
                    if (inventory[slot * 3 + 1] <= 0) {
                        inventory[slot * 3] = -1;
                        itemCount--;
                    }
                    // Columns 2 to 5 hold stat changes. currentHp is capped at playerMaxHp and
                    // currentMp at energyMax, so a potion can never overfill either one.
                    currentHp += statTable[type][2];
                    currentMp += statTable[type][3];
                    attackBonus += statTable[type][4];
                    defenseBonus += statTable[type][5];
                    currentHp = GameScreen.clampValue(currentHp, 0, playerMaxHp);
                    currentMp = GameScreen.clampValue(currentMp, 0, energyMax);
                    recalculateStats();
                    compactInventory();
                    return true;
                case 2:
                case 3:
                    inventory[slot * 3 + 1]--;
                    if (inventory[slot * 3 + 1] <= 0) {
                        inventory[slot * 3] = -1;
                        itemCount--;
                    }
                    // Category 2 items take the pair at column 2 times two (a value of 3 gives
                    // index 6, meta at 7), and category 3 always uses index 8. A displaced item is
                    // given back with ignoreCapacity, so a swap never fails on a full bag.
                    int index = 0;
                    if (statTable[type][0] == 2) {
                        index = statTable[type][2] * 2;
                    } else {
                        index = 8;
                    }

                    if (equipSlots[index] >= 0) {
                        addItem(equipSlots[index], equipSlots[index + 1], 1, true);
                    }

                    equipSlots[index] = type;
                    equipSlots[index + 1] = meta;
                    recalculateStats();
                    compactInventory();
                    return true;
                case 5:
                    inventory[slot * 3 + 1]--;
                    if (inventory[slot * 3 + 1] <= 0) {
                        inventory[slot * 3] = -1;
                        itemCount--;
                    }
                    // A full restore sets both stats to their caps and then switches to screen 11.
                    currentHp = playerMaxHp;
                    currentMp = energyMax;
                    compactInventory();
                    GameScreen.setScreen(11);
                    return true;
                default:
                    return false;
            }
        }
    }

    /**
     * Breaks one equipment item into materials: item 19 for category 2 and item 18 for category 3,
     * with a quantity of tier + 1 found through rangeTable. Other categories are left alone and
     * return false.
     */
    public static boolean disassembleItem(int slot) {
        byte type = inventory[slot * 3];

        switch (statTable[type][0]) {
            case 2:
            case 3:
                inventory[slot * 3 + 1]--;
                if (inventory[slot * 3 + 1] <= 0) {
                    inventory[slot * 3] = -1;
                    itemCount--;
                }

                if (statTable[type][0] == 2) {
                    short tier = 0;
                    for (short i = 0; i < rangeTable[0].length; i++) {
                        if (statTable[type][5] <= rangeTable[0][i]) {
                            tier = i;
                            break;
                        }
                    }
                    addItem(19, (short) 0, tier + 1, true);
                } else {
                    short tier = 0;
                    for (short i = 0; i < rangeTable[1].length; i++) {
                        if (statTable[type][3] <= rangeTable[1][i]) {
                            tier = i;
                            break;
                        }
                    }
                    addItem(18, (short) 0, tier + 1, true);
                }
                compactInventory();
                return true;
            default:
                return false;
        }
    }

    /**
     * Scans from the highest index down, so it returns the last matching actor. With inactiveOnly
     * set, units whose inPlay flag is set are skipped, which makes a non-null result free to
     * reuse.
     */
    public static Unit findActor(int kind, boolean inactiveOnly) {
        Unit result = null;
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i] != null && actors[i].kind == kind) {
                if (!inactiveOnly || !actors[i].inPlay) {
                    result = actors[i];
                    break;
                }
            }
        }
        return result;
    }

    /**
     * The first matching actor found, active or not, serves as the template. The copy is marked
     * active and placed at x and y; the result is null when no actor of that kind exists.
     */
    public static Unit spawnFromPrototype(int kind, int action, int x, int y, int direction) {
        Unit prototype = findActor(kind, false);
        if (prototype == null) return null;

        Unit copy = copy(prototype);
        copy.inPlay = true;
        copy.lane = direction;
        copy.setAnimation(action, true);
        copy.posX = x;
        copy.posY = y;
        return copy;
    }

    public static Unit spawnActor(
            int kind,
            int action,
            boolean facingLeft,
            boolean flip,
            int x,
            int y,
            int velX,
            int velY,
            int reserved,
            int direction
    ) {
        // An idle unit of the same kind is reused first. Otherwise a copy is made from the
        // prototype field tied to that kind, for example hitSpark for kind 8 and dashShot for
        // kind 40.
        Unit copy = findActor(kind, true);
        if (copy == null) {
            if (kind == 8) {
                copy = copy(hitSpark);
            } else if (kind == 5) {
                copy = copy(aimCursor);
            } else if (kind == 36) {
                copy = copy(bossEffect);
            } else if (kind == 35) {
                copy = copy(counterEffect);
            } else if (kind == 38) {
                copy = copy(laneChangeEffect);
            } else if (kind == 37) {
                copy = copy(deathEffect);
            } else if (kind == 39) {
                copy = copy(aimedStrike);
            } else if (kind == 6) {
                copy = copy(attackStartEffect);
            } else if (kind == 40) {
                copy = copy(dashShot);
            } else if (kind == 41) {
                copy = copy(volleyShot);
            }
        }

        copy.inPlay = true;
        copy.facingLeft = facingLeft;
        copy.verticalFlip = flip;
        copy.setAnimation(action, true);
        copy.posX = x;
        copy.posY = y;
        copy.velX = velX;
        copy.velY = velY;
        // tick and elapsed are reset because a reused unit still holds the counters from its last
        // life.
        copy.elapsed = copy.tick = 0;
        copy.lane = direction;
        return copy;
    }

    /**
     * Drops and thrown items reuse an idle kind 22 unit, or else copy itemSprite. action picks
     * the animation, which callers set to the item type, and params[0] holds the meta or tier.
     */
    public static Unit spawnItemDrop(int action, int kindByte, int x, int y, int direction) {
        Unit projectile = findActor(22, true);
        if (projectile == null) {
            projectile = copy(itemSprite);
        }

        projectile.inPlay = true;
        projectile.setAnimation(action, true);
        projectile.lane = direction;
        projectile.posX = x;
        projectile.posY = y;
        projectile.params[0] = (short) kindByte;
        return projectile;
    }

    /**
     * Rolls a drop first, then heals 15 percent of playerMaxHp with integer division (110 gives
     * 16), caps the result at playerMaxHp, and finishes with levelUp.
     */
    public static void grantKillReward(int source, int spawnX, int spawnY, int direction, int mode) {
        rollDrop(source, spawnX, spawnY, direction, mode);
        if (easyMode) {
            currentHp += playerMaxHp * 15 / 100;
        } else {
            currentHp += playerMaxHp * 15 / 100;
        }
        currentHp = Math.min(currentHp, playerMaxHp);
        levelUp();
    }

    /**
     * Each source has three rows, picked by mode. A row holds a count followed by (item,
     * threshold) pairs with rising thresholds: for {2, 7, 60, 9, 100}, a roll of 45 gives item 7
     * and 80 gives item 9. If no threshold is reached the result is -1 and nothing spawns.
     */
    public static int rollDrop(int source, int spawnX, int spawnY, int direction, int mode) {
        byte count = dropTable[source * 3 + mode][0];
        int roll = GameScreen.randomRange(1, 100);
        byte meta = -1;

        for (int i = 0; i < count; i++) {
            if (roll <= dropTable[source * 3 + mode][i * 2 + 2]) {
                meta = dropTable[source * 3 + mode][i * 2 + 1];
                break;
            }
        }

        if (meta == -1) {
            return -1;
        }

        switch (statTable[meta][0]) {
            case 2:
            case 3:
                // Equipment drops get a tier from dropWeights. The last weight is 100 and the roll
                // never goes above 100, so the tier always stays between 0 and 3.
                int weightRoll = GameScreen.randomRange(1, 100);
                short tier;
                for (tier = 0; tier < dropWeights.length; tier++) {
                    if (weightRoll <= dropWeights[tier]) {
                        break;
                    }
                }

                spawnItemDrop(meta, tier, spawnX, spawnY, direction);
                break;
            default:
                spawnItemDrop(meta, 0, spawnX, spawnY, direction);
                break;
        }

        return meta;
    }

    /**
     * Counts active units of the listed kinds whose health is above zero. In screen range mode a
     * unit must lie within mapMinX..mapMaxX and have area equal to currentArea, so units
     * marked -1 count only when currentArea is -1. Otherwise the whole span from 0 to mapLimitX
     * counts.
     */
    public static int countLivingEnemies(boolean screenRange) {
        int count = 0;

        for (int i = 0; i < actorCount; i++) {
            switch (actors[i].kind) {
                case 1:
                case 2:
                case 3:
                case 4:
                case 11:
                case 12:
                case 13:
                case 14:
                case 15:
                case 16:
                case 17:
                case 19:
                    if (actors[i].inPlay && actors[i].hp > 0) {
                        if (screenRange) {
                            if (actors[i].posX >= GameScreen.mapMinX
                                    && actors[i].posX <= GameScreen.mapMaxX
                                    && actors[i].area == currentArea) {
                                count++;
                            }
                        } else {
                            if (actors[i].posX >= 0 && actors[i].posX <= GameScreen.mapLimitX) {
                                count++;
                            }
                        }
                    }
                    break;
                default:
                    break;
            }
        }
        return count;
    }

    /**
     * Drives a side-scrolling player through a numbered action-state machine, and keeps the static
     * combat, level and equipment stats that go with it. Each tick, updatePlayer moves sprites and
     * timers along, advances the current actionState, and, while screenState is 3, turns pressed keys
     * into state requests. Every request goes through changeAction, which checks that the current
     * state may make that move and then calls setState, which writes the static player's velocity,
     * actionState and animation. receiveHit, computeDamageToPlayer and computeDamage work out hits from
     * the shared stats. recalculateStats rebuilds those stats from level, easyMode and equipSlots,
     * and levelUp calls it once the experience threshold is met.
     */

    public void updatePlayer() {
        // Collision runs first so that the camera and the attached sprites use the corrected
        // position.
        resolveTileCollision();
        lastPlayerX = posX;
        lastPlayerY = posY;
        if (counterWindow > 0) {
            counterWindow--;
        }
        // The overhead effect follows 20 px above the hit box top and the stun effect 10 px below,
        // both copied each tick.
        if (overheadEffect != null && overheadEffect.visible) {
            overheadEffect.posX = posX;
            overheadEffect.posY = posY + hitTop - 20;
        }
        if (stunEffect != null && stunEffect.visible) {
            stunEffect.posX = posX;
            stunEffect.posY = posY + hitTop + 10;
            stunEffect.facingLeft = facingLeft;
        }
        // When comboTimeout has run out, the bonus and comboHits drop back to their idle values.
        if (comboTimeout > 0) {
            comboTimeout--;
        } else {
            if (bonusActive) bonusActive = false;
            comboHits = 0;
        }
        if (counterHits >= 5) {
            counterHits = 0;
            if (bonusTimer <= 0) bonusTimer = 20;
        }
        if (bonusTimer > 0) bonusTimer--;
        // Pause ticks freeze everything after this point, including counter immunity, the damage
        // number, state and input, but the timers above still run.
        if (pauseTicks > 0) { pauseTicks--; return; }
        if (counterImmunityTicks > 0) counterImmunityTicks--;
        if (damageNumberTicks > 0) damageNumberTicks--;
        if (stunTicks > 0) {
            showOverheadEffect(true);
            if (stunEffect != null && !stunEffect.visible) stunEffect.visible = true;
            stunTicks--;
            return;
        }
        if (stunEffect != null && stunEffect.visible) stunEffect.visible = false;
        // In easy mode currentMp regenerates every 10 screen ticks by 3% of energyMax, using
        // integer math: energyMax 230 gives 690/100 = 6.
        if (GameScreen.screenTick % 10 == 0 && easyMode) {
            currentMp += (energyMax * 3) / 100;
            currentMp = Math.min(currentMp, energyMax);
        }
        switch (actionState) {
        // Airborne states fall through into the shared fall check. State 1 turns into 10 once velY
        // is no longer negative, at the top of the arc.
        case 1: case 10:
            canShiftLane = true;
            airTicks++;
        case 0: case 3: case 22:
            if (actionState == 1 && velY >= 0) changeAction(10);
            // mapRows<<4 is the map height at 16 px per row; falling below it goes to the load
            // screen.
            if (posY + hitTop - 10 > GameScreen.mapRows << 4) GameScreen.showRetryDialog();
            break;
        case 2:
            // Standing idle ends any air time and lets the lane tap work again.
            airTicks = 0;
            canShiftLane = true;
        case 18:
        case 19:
        case 20:
        case 24:
        case 25:
        case 26:
            if (posY + hitTop - 10 > GameScreen.mapRows << 4) GameScreen.showRetryDialog();
            break;
        case 4:
            // The death state waits 1600 ms from the timestamp set in changeAction(4), or until
            // the animation is ready, and returns so that no input is read.
            if (System.currentTimeMillis() - GameScreen.deathTime > 1600L || ready) {
                GameScreen.showRetryDialog();
            }
            return;
        case 5:
            if (counterWindow <= 0) changeAction(2);
            break;
        case 6: case 16: case 17:
            if (ready) changeAction(2);
            break;
        case 7:
            // Adds 3072 per tick, so it passes 28160 on the tenth tick (30720), and the dash goes
            // back to idle.
            dashProgress += 3072;
            if (dashProgress >= 28160) changeAction(2);
            break;
        case 8:
            // When the lane-shift animation finishes, the player snaps to the new lane's y. After
            // short air time it falls as state 10; otherwise a pending shift re-enters state 8
            // once more.
            if (ready) {
                if (airTicks < 5) {
                    posY = lanePositions[lane] - (gravity << 2);
                    changeAction(10);
                    laneShiftPending = false;
                } else {
                    if (laneShiftPending) {
                        posY = lanePositions[lane] - (gravity << 2);
                        changeAction(8);
                        laneShiftPending = false;
                    } else {
                        posY = lanePositions[lane] - (gravity << 2);
                        changeAction(10);
                    }
                }
                airTicks = 0;
            }
            break;
        case 11:
            if (hitRecoilPending) {
                velX = 0;
                // This nudge moves the player 10 px against the facing direction, clamped to the
                // map bounds, and then goes idle.
                posX = GameScreen.clampValue(posX + (player.facingLeft ? 10 : -10), GameScreen.mapMinX, GameScreen.mapMaxX);
                hitRecoilPending = false;
                changeAction(2);
            }
            if (ready) {
                hitRecoilPending = false;
                changeAction(2);
            }
            break;
        case 12:
            // At combo step 5 this state is pushed upward again with velY -3072.
            if (animStep == 5) velY = -3072;
            if (ready) changeAction(10);
            break;
        case 13:
            if (ready) changeAction(10);
            break;
        case 15:
            if (ready) changeAction(10);
            break;
        case 21:
            if (ready) {
                changeAction(2);
                comboPending = false;
            }
            if (posY + hitTop - 10 > (GameScreen.mapRows << 4)) GameScreen.showRetryDialog();
            break;
        default:
            break;
        }
        // Input is read only while screenState is 3; the inner switch has only a default branch,
        // so every state reaches it except 4, which returned earlier.
        if (GameScreen.screenState == 3) {
            switch (actionState) {
            default:
                if (GameScreen.isLeftPressed()) {
                    // While aiming, left with key 64 only turns the player and picks index 0
                    // rather than walking.
                    if (GameScreen.isKeyPressed(64) && aimingMode) {
                        player.facingLeft = true;
                        selectedIndex = 0;
                    } else {
                        // Pressing the opposite way inside the counter window requests state 5 and
                        // buffers it with bufferedAction 5.
                        if (!player.facingLeft && counterWindow > 0) {
                            lastActionTick = GameScreen.screenTick;
                            bufferedAction = 5;
                            changeAction(5);
                        }
                        if (counterWindow <= 0 || player.facingLeft) {
                            // Facing is kept in attack, skill and combo states; changeAction(0)
                            // itself acts only from idle, or adds drift when airborne with no
                            // velX.
                            if (actionState != 24 && actionState != 25 && actionState != 26 &&
                                actionState != 18 && actionState != 19 && actionState != 20 && actionState != 21 && actionState != 11 &&
                                actionState != 12 && actionState != 13 && actionState != 17 && actionState != 15 &&
                                actionState != 16) {
                                player.facingLeft = true;
                            }
                            changeAction(0);
                        }
                    }
                } else if (GameScreen.isRightPressed()) {
                    if (GameScreen.isKeyPressed(4) && aimingMode) {
                        player.facingLeft = false;
                        selectedIndex = 0;
                    } else {
                        if (player.facingLeft && counterWindow > 0) {
                            lastActionTick = GameScreen.screenTick;
                            bufferedAction = 5;
                            changeAction(5);
                        }
                        if (counterWindow <= 0 || !player.facingLeft) {
                            if (actionState != 24 && actionState != 25 && actionState != 26 &&
                                actionState != 18 && actionState != 19 && actionState != 20 && actionState != 21 && actionState != 11 &&
                                actionState != 12 && actionState != 13 && actionState != 17 && actionState != 15 &&
                                actionState != 16) {
                                player.facingLeft = false;
                            }
                            changeAction(0);
                        }
                    }
                } else if (actionState == 0) {
                    changeAction(2);
                }
                // Taps are consumed in priority order, so only one of dash, lane-up or lane-down
                // can start per tick.
                if (GameScreen.consumeDoubleTap(4)) {
                    changeAction(7);
                } else if (GameScreen.consumeDoubleTap(64)) {
                    changeAction(7);
                } else if (GameScreen.consumeDoubleTap(1) && canShiftLane) {
                    // A lane change needs canShiftLane, which idle and airborne ticks set again, so
                    // each grounded or aerial phase allows one change.
                    if (lane > 0 && (actionState == 0 || actionState == 2 || actionState == 1 || actionState == 10)) {
                        lane--;
                        canShiftLane = false;
                        laneShiftPending = true;
                        changeAction(8);
                    }
                } else if (GameScreen.consumeDoubleTap(16) && canShiftLane) {
                    if (lane < 2 && (actionState == 0 || actionState == 2 || actionState == 1 || actionState == 10)) {
                        lane++;
                        canShiftLane = false;
                        laneShiftPending = true;
                        changeAction(8);
                    }
                }
                // Jump: computeArc gets rise 80 on the ground and 40 in the air, with no
                // horizontal run.
                if (GameScreen.isKeyPressed(1)) {
                    if (actionState == 1 || actionState == 10) {
                        startJump(1, 0, 40);
                    } else {
                        startJump(1, 0, 80);
                    }
                } else if (GameScreen.isKeyPressed(128) || GameScreen.isKeyPressed(2)) {
                    if (aimingMode) {
                        if (GameScreen.isKeyPressed(128))       player.facingLeft = true;
                        else if (GameScreen.isKeyPressed(2))    player.facingLeft = false;
                        selectedIndex = 2;
                    } else {
                        if (GameScreen.isKeyPressed(128)) {
                            if (!player.facingLeft) player.facingLeft = true;
                        } else if (GameScreen.isKeyPressed(2)) {
                            if (player.facingLeft) player.facingLeft = false;
                        }
                        // Directional jump: run 100 over rise 80 on the ground, or 60 over 40 in
                        // the air; computeArc traces the numbers.
                        if (actionState == 1 || actionState == 10) {
                            startJump(1, 60, 40);
                        } else {
                            startJump(1, 100, 80);
                        }
                    }
                } else if (GameScreen.isKeyPressed(256)) {
                    if (aimingMode && (actionState == 2 || actionState == 0)) {
                        comboPending = true;
                        lastComboTick = GameScreen.screenTick;
                    }
                    // A grounded press first tries checkCollisions; any hit count above zero uses
                    // up the press and leaves the input switch.
                    int hitCount = 0;
                    if (actionState == 0 || actionState == 2) hitCount = checkCollisions(false, true);
                    if (hitCount > 0) break;
                    if (actionState == 1 || actionState == 10) {
                        changeAction(22);
                    } else {
                        // Records the tick and the attack tag so that a press landing late in an
                        // attack chains through changeAction(2).
                        lastActionTick = GameScreen.screenTick;
                        bufferedAction = 23;
                        chooseAttack();
                    }
                } else if (GameScreen.isKeyPressed(512)) {
                    findNearestTarget();
                } else if (GameScreen.isKeyPressed(32)) {
                    if (aimingMode) {
                        player.facingLeft = true;
                        selectedIndex = 1;
                    } else {
                        tryUseSkill(0);
                    }
                } else if (GameScreen.isKeyPressed(8)) {
                    if (aimingMode) {
                        player.facingLeft = false;
                        selectedIndex = 1;
                    } else {
                        tryUseSkill(2);
                    }
                } else if (GameScreen.isKeyPressed(1024)) {
                    tryUseSkill(1);
                } else if (GameScreen.isKeyPressed(2048)) {
                    // Enters aiming only from idle or walk, resets the combo, and spawns a kind-5
                    // actor at the player's position and lane.
                    if ((actionState == 0 || actionState == 2) && !aimingMode) {
                        changeAction(2);
                        aimingMode = true;
                        comboCount = 0;
                        spawnActor(5, 0, player.facingLeft, false, player.posX, player.posY, 0, 0, 0, player.lane);
                    }
                }
                break;
            }
        }
    }

    /**
     * Picks the next attack state from comboCount: 24..26 normally, 18..20 while an aimed combo is
     * pending. The pending flag and count expire 8 or more ticks after the timestamp in
     * lastComboTick.
     */
    public void chooseAttack() {
        if (GameScreen.screenTick - lastComboTick >= 8) {
            comboCount = 0;
            comboPending = false;
        }
        if (!comboPending) {
            if (equipSlots[8] >= 0 && statTable[equipSlots[8]][13] > 0) {
                if (GameScreen.randomRange(1, 100) <= statTable[equipSlots[8]][13]) {
                    changeAction(24 + comboCount);
                } else {
                    changeAction(24 + comboCount);
                }
            } else {
                changeAction(24 + comboCount);
            }
        } else {
            changeAction(18 + comboCount);
        }
    }

    /**
     * Takes damage into the shared currentHp and cancels the bonus chain. Death clamps to 0 and
     * enters state 4; otherwise, unless counter-immune, it applies the attacker's special effect,
     * enters state 3 and starts hitTimer at 15.
     */
    public void receiveHit(Unit attacker) {
        int damage = computeDamageToPlayer(attacker.kind, attacker.state, attacker.attackPower);
        currentHp -= damage;
        player.damageTaken = damage;
        player.damageNumberTicks = 5;
        comboHits = 0;
        comboTimeout = 0;
        bonusActive = false;
        counterHits = 0;
        if (currentHp <= 0) {
            currentHp = 0;
            changeAction(4);
        } else {
            int speed = 1536;
            if (counterImmunityTicks <= 0) {
                switch (attacker.kind) {
                case 1:
                    // This tests the receiving unit's own state: kind-1 attackers heal by a fifth
                    // of maxHp, clamped to maxHp, when it is 18.
                    if (state == 18) {
                        attacker.hp = GameScreen.clampValue(attacker.hp + attacker.maxHp / 5, 0, attacker.maxHp);
                    }
                    break;
                case 18:
                case 19:
                    // Kind 18 and 19 attackers may stun the player for 50 ticks through stunTicks.
                    if (GameScreen.randomRange(0, 9) < 5) stunTicks = 50;
                    break;
                }
                changeAction(3);
                hitTimer = 15;
                // knock the player away from the attacker
                player.velX = attacker.posX > player.posX ? (player.facingLeft ? speed : -speed) : (player.facingLeft ? -speed : speed);
            }
        }
    }

    /**
     * Rolls damage between minAttack and maxAttack. Skill states 11..13 and 18..21 scale it
     * by skillParams[playerState-11][3] percent, and states 15..17 by a second roll between 50 and 150
     * percent.
     */
    public static int computeDamage(int playerState, Unit target) {
        int damage = 0;
        switch (playerState) {
        case 11:
        case 12:
        case 13:
        case 18:
        case 19:
        case 20:
        case 21:
            damage = GameScreen.randomRange(minAttack, maxAttack) * skillParams[playerState - 11][3] / 100;
            break;
        case 15:
        case 16:
        case 17:
            damage = GameScreen.randomRange(minAttack, maxAttack);
            damage = (damage * GameScreen.randomRange(50, 150)) / 100;
            break;
        case 22:
        case 24:
        case 25:
        case 26:
            damage = GameScreen.randomRange(minAttack, maxAttack);
            break;
        }
        target.boosted = false;
        // Any comboHits that is a multiple of 5, including 0, doubles the result and sets
        // boosted; e.g. a roll of 14 returns 28.
        if (comboHits % 5 == 0) {
            damage = damage << 1;
            target.boosted = true;
        }
        return damage;
    }

    // attack power reduced by a quarter of the defence, at least 1; nothing while the player is invulnerable
    public static int computeDamageToPlayer(int attackerKind, int attackerState, int power) {
        // Example: attackPower 40 with defense 20 gives 40-5 = 35. A kind-1 attacker in state
        // 18 uses playerMaxHp/10 instead, e.g. 375 gives 37.
        int damage = 0;
        int reduced = power - (defense >> 2);
        if (attackerKind == 1 && attackerState == 18) reduced = playerMaxHp / 10;
        damage = Math.max(reduced, 1);
        if (player.counterImmunityTicks > 0) damage = 0;
        return damage;
    }

    public void tryUseSkill(int slot) {
        // Slots 0..2 map to skill states 11..13 and to skillParams rows 0..2. Without enough
        // currentMp the first message is shown and the state stays as it was.
        if (slot == -1) return;
        switch (slot) {
        case 0: case 1: case 2:
            if (currentMp >= skillParams[(11 + slot) - 11][2]) changeAction(11 + slot);
            else GameScreen.showMessage(messages[0]);
            break;
        }
    }

    public static void levelUp() {
        int nextLevel = level + 1;
        // Threshold is 500n + 100n² for the next level n; going from level 1 to 2 needs 1000 + 400
        // = 1400.
        if (expCur >= 500 * nextLevel + (100 * nextLevel) * nextLevel) {
            level++;
            recalculateStats();
            // Raises at most one level per call, because expCur is cleared and any excess is
            // dropped.
            currentHp = playerMaxHp;
            currentMp = energyMax;
            expCur = 0;
            GameScreen.showMessage("升级！");
        }
    }

    /**
     * Rebuilds the base stats from level and easyMode, then adds equipment. Example: level 3,
     * normal mode gives defense 15, magicAttack 25, magicDefense 15, playerMaxHp 375 and energyMax
     * 230 before items.
     */
    public static void recalculateStats() {
        int minBonus = 0, maxBonus = 1;
        if (easyMode) {
            defense = level * 10;
            magicAttack = 30 + level * 10;
            magicDefense = level * 10;
            playerMaxHp = 300 + level * 45;
            energyMax = 200 + level * 5;
        } else {
            defense = level * 5;
            magicAttack = 10 + level * 5;
            magicDefense = level * 5;
            playerMaxHp = 300 + level * 25;
            energyMax = 200 + level * 10;
        }
        int nextLevel = level + 1;
        // Stores the same next-level threshold that levelUp tests against.
        nextLevelExp = 500 * nextLevel + (100 * nextLevel) * nextLevel;
        for (int i = 0, itemType, variant; i < equipSlots.length; i += 2) {
            itemType = equipSlots[i];
            variant = equipSlots[i + 1];
            if (itemType >= 0) {
                switch (statTable[itemType][0]) {
                // Category 2 items add columns 3..7 to the five stats; column 8 names which stat
                // (2..6) also gets the variant bonus from column 9+variant.
                case 2:
                    playerMaxHp += statTable[itemType][3] + (statTable[itemType][8] == 2 ? statTable[itemType][9 + variant] : 0);
                    energyMax += statTable[itemType][4] + (statTable[itemType][8] == 3 ? statTable[itemType][9 + variant] : 0);
                    defense += statTable[itemType][5] + (statTable[itemType][8] == 4 ? statTable[itemType][9 + variant] : 0);
                    magicAttack += statTable[itemType][6] + (statTable[itemType][8] == 5 ? statTable[itemType][9 + variant] : 0);
                    magicDefense += statTable[itemType][7] + (statTable[itemType][8] == 6 ? statTable[itemType][9 + variant] : 0);
                    break;
                case 3:
                    // Category 3 sets the damage roll bonuses from base columns 2 and 3 plus the
                    // variant pair 4+2*variant and 5+2*variant; when several are equipped, the last one
                    // wins.
                    int minBase = statTable[itemType][2];
                    int maxBase = statTable[itemType][3];
                    minBonus = minBase + statTable[itemType][4 + 2 * variant];
                    maxBonus = maxBase + statTable[itemType][5 + 2 * variant];
                    break;
                }
            }
        }
        if (easyMode) {
            // Without a category-3 item at level 3 this gives (60+0)/2 = 30 and (60+1)/2 = 30.
            minAttack = (level * 20 + minBonus) / 2;
            maxAttack = (level * 20 + maxBonus) / 2;
        } else {
            minAttack = (level * 20 + minBonus) / 2;
            maxAttack = (level * 20 + maxBonus) / 2;
        }
        minAttack += attackBonus;
        maxAttack += attackBonus;
        // defenseBonus is added last, after all equipment.
        defense += defenseBonus;
    }

    /**
     * Cycles the lock target among kinds 4 and 11..18 in drawOrder[0..drawCount), using half
     * the Manhattan distance to the player. It returns null when no candidate exists.
     */
    public static Unit findNearestTarget() {
        Unit fartherUnit = null, nearestUnit = null;
        int dist = 0x7FFFFFFF;
        for (int i = 0, current, lockedDist; i < drawCount; i++) {
            switch (drawOrder[i].kind) {
            case 4: case 11: case 12: case 13: case 14: case 15:
            case 16: case 17: case 18:
                current = (Math.abs(drawOrder[i].posX - player.posX) + Math.abs(drawOrder[i].posY - player.posY)) >> 1;
                if (lockedTarget != null) {
                    lockedDist = (Math.abs(lockedTarget.posX - player.posX) + Math.abs(lockedTarget.posY - player.posY)) >> 1;
                    // Remembers the last candidate in scan order that is farther than the current
                    // lock, not the next-nearest one.
                    if (current > lockedDist && drawOrder[i] != lockedTarget) fartherUnit = drawOrder[i];
                }
                // The strict comparison keeps the first unit met among equally near ones.
                if (current < dist) {
                    dist = current;
                    nearestUnit = drawOrder[i];
                }
            }
        }
        // With a lock held, it switches to a farther unit if one exists and otherwise falls back
        // to the nearest; without a lock it takes the nearest.
        if (lockedTarget != null) {
            if (fartherUnit == null) lockedTarget = nearestUnit;
            else lockedTarget = fartherUnit;
        } else lockedTarget = nearestUnit;
        return lockedTarget;
    }

    /**
     * Only mode 1, the jump, is handled. From the ground it always starts; from the air it starts
     * only once until airJumpUsed is cleared. Both cases enter state 1 with computeArc's
     * velocities.
     */
    public static void startJump(int mode, int run, int rise) {
        switch (mode) {
        case 1:
            if (actionState == 2 || actionState == 0) {
                computeArc(rise, run);
                setState(mode, jumpVelX, jumpVelY, false, true);
            } else if (actionState == 1 || actionState == 10) {
                if (!airJumpUsed) {
                    airJumpUsed = true;
                    computeArc(rise, run);
                    setState(mode, jumpVelX, jumpVelY, false, true);
                }
            }
            break;
        }
    }

    /**
     * Writes to the static player whatever the receiver, so actionState and the player's motion
     * always change together.
     */
    public static void setState(int newState, int speedX, int speedY, boolean looping, boolean force) {
        player.velX = speedX;
        player.velY = speedY;
        actionState = newState;
        player.loopAnimation = looping;
        player.setAnimation(newState, force);
    }

    /**
     * Each case checks actionState before calling setState, so a request that is not allowed is
     * ignored silently. Skill cases also charge currentMp unless bonusActive is set.
     */
    public static void changeAction(int newState) {
        switch (newState) {
        case 0:
            // From idle it starts walking at 1536; in the air it only gives horizontal drift, and
            // only when velX is 0.
            if (actionState == 2) {
                airJumpUsed = false;
                setState(newState, 1536, 0, true, false);
            }
            if ((actionState == 1 || actionState == 10) && player.velX == 0) {
                player.velX = 1536;
            }
            break;
        case 2:
            // Ending an attack within 2 ticks of a buffered press replays it, by bufferedAction,
            // instead of going idle.
            if ((actionState == 24 || actionState == 25 || actionState == 26 || actionState == 18 || actionState == 19 || actionState == 20) &&
                (GameScreen.screenTick - lastActionTick) <= 2) {
                if (bufferedAction == 23) {
                    player.chooseAttack();
                    break;
                }
                if (bufferedAction == 5) {
                    changeAction(5);
                    break;
                }
            }
            airJumpUsed = false;
            setState(newState, 0, 0, true, false);
            break;
        case 3:
            // A hit cannot replace the death state.
            if (actionState != 4) setState(newState, 0, 0, false, false);
            break;
        case 4:
            GameScreen.deathTime = System.currentTimeMillis();
            setState(newState, 0, player.velY, false, false);
            break;
        case 5:
            if (actionState == 2 || actionState == 0) setState(newState, 0, 0, false, false);
            if ((actionState == 24 || actionState == 25 || actionState == 26 || actionState == 18 || actionState == 19 || actionState == 20 || actionState == 21) &&
                player.ready) setState(newState, 0, 0, false, true);
            break;
        case 6:
            if (actionState == 5 || actionState == 6) {
                setState(newState, 0, 0, false, true);
                // Leaving into state 6 hides the overhead effect; overheadEffect must be set before
                // this runs.
                overheadEffect.visible = false;
            }
            break;
        case 7:
            if (actionState == 2 || actionState == 0) {
                // Resets dashProgress so that the ten-tick dash count in updatePlayer starts from
                // zero.
                player.dashProgress = 0;
                setState(newState, 2560, 0, true, false);
            }
            break;
        case 8:
            setState(newState, 0, 0, false, true);
            break;
        case 10:
            // Falling keeps the current velocities, so momentum carries over from jumps and lane
            // shifts.
            setState(newState, player.velX, player.velY, false, true);
            break;
        case 11:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                if (!bonusActive) {
                    // The cost comes from skillParams row newState-11, the same row tryUseSkill
                    // checked, floored at zero.
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 5120, 0, false, true);
            }
            break;
        case 12:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                if (!bonusActive) {
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 384, -3072, false, true);
            }
            break;
        case 13:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                // Moves the player 10 px the facing way, clamped to the map, and 60 px up, before
                // the state starts.
                player.posX = GameScreen.clampValue(player.posX + (player.facingLeft ? -10 : 10), GameScreen.mapMinX, GameScreen.mapMaxX);
                player.posY -= 60;
                if (!bonusActive) {
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 0, 0, false, true);
            }
            break;
        case 15:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 768, -1536, false, false);
            }
            break;
        case 16:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 768, 0, false, false);
            }
            break;
        case 17:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    currentMp -= skillParams[newState - 11][2];
                    currentMp = Math.max(currentMp, 0);
                }
                setState(newState, 768, 0, false, false);
            }
            break;
        case 18: case 19:
            // Combo states 18 and 19 start from idle, walk, hit or the first normal attack;
            // chaining within 18..21 waits for the ready flag.
            if (actionState == 2 || actionState == 0 || actionState == 3 || actionState == 24) {
                setState(newState, 0, 0, false, false);
            }
            if ((actionState == 18 || actionState == 19 || actionState == 20 || actionState == 21) && player.ready) {
                setState(newState, 0, 0, false, true);
            }
            break;
        case 20:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                setState(newState, 5120, 0, false, false);
            }
            if (actionState == 19 && player.ready) {
                setState(newState, 5120, 0, false, true);
            }
            break;
        case 21:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                // The final combo step turns the player around, both when it is entered fresh and
                // when it chains from 20.
                player.facingLeft = !player.facingLeft;
                setState(newState, 0, 0, false, false);
            }
            if (actionState == 20 && player.ready) {
                player.facingLeft = !player.facingLeft;
                setState(newState, 0, 0, false, true);
            }
            break;
        case 22:
            setState(newState, player.velX, player.velY, false, true);
            break;
        case 24: case 25: case 26:
            // Normal attacks can also start right after combo finisher 21.
            if (actionState == 2 || actionState == 0 || actionState == 3 || actionState == 21) {
                setState(newState, 0, 0, false, false);
            }
            if ((actionState == 24 || actionState == 25 || actionState == 26) && player.ready) {
                setState(newState, 0, 0, false, true);
            }
            break;
        }
    }

    // jump velocities for a given rise and horizontal run (8.8 fixed point)
    public static void computeArc(int rise, int run) {
        // Example rise 80, run 100: 20480 needs steps of 512, 1024, and so on until the sum
        // reaches it, which takes 9 steps (23040). jumpVelY is -4608 and jumpVelX is
        // (25600/4608)<<8 = 1280.
        rise = rise << 8;
        run = run << 8;
        int steps = 0, step = 512;
        while (rise > 0) {
            rise -= step; step += 512; steps++;
        }
        jumpVelY = -(steps << 9);
        jumpVelX = (run / (steps << 9)) << 8;
    }

    /**
     * Resolves one frame of collision for the static player against the tile map and against every
     * other unit in the same lane, with most state kept in static fields shared by all units.
     * resolveTileCollision runs first: it snaps the player onto a matching lane floor tile, stops
     * early while pauseTicks is positive, and otherwise calls checkCollisions before deciding whether
     * to start a fall. checkCollisions builds the player's box, widened during a skill, tests it
     * against each unit's box, and then either applies the skill hit to that unit or resolves contact
     * effects such as pickups, screen switches and the player being struck. Positions come from
     * player, while hitTimer, pauseTicks and counterImmunityTicks belong to the receiving instance.
     */

    /**
     * Returns 1 when a contact switches screens, 2 when a kind 22 pickup is touched with
     * immediateCollect, and otherwise 0 once all units are checked; an early return leaves later
     * slots unprocessed for this call. filterBySkill enables the skill-hit pass, and
     * immediateCollect enables pickups and screen changes on contact.
     */
    public int checkCollisions(boolean filterBySkill,
            boolean immediateCollect) {
        boolean skillCollisionCheck = filterBySkill;
        if (skillCollisionCheck) {
            // Only the listed combo steps of the current skill count as a skill hit and extend the hit box.
            skillCollisionCheck = false;
            // Scans the row linearly and stops at the first match; if no step matches, the call
            // falls back to normal contact handling with an unwidened box.
            for (int idx = 0; idx < skillHitSteps[actionState - 11].length; idx++) {
                if (player.animStep == skillHitSteps[actionState - 11][idx]) {
                    skillCollisionCheck = true;
                    break;
                }
            }
        }
        // Only the facing side is widened by skillParams[row][0]: a right-facing player at posX
        // 100 with hitRight 20 and a width of 30 gets right = 150, while left stays at posX +
        // hitLeft.
        int left   = player.posX + player.hitLeft
                        - (skillCollisionCheck ? (player.facingLeft ? skillParams[actionState - 11][0] : 0) : 0);
        int right  = player.posX + player.hitRight
                        + (skillCollisionCheck ? (!player.facingLeft ? skillParams[actionState - 11][0] : 0) : 0);
        // For actionState 13 the box is instead shortened from below: with a height of 12, top stays
        // put and bottom moves up by 12; for every other skill, top is raised by 12 and bottom is
        // unchanged.
        int top    = player.posY + player.hitTop
                        - (skillCollisionCheck && actionState != 13 ? skillParams[actionState - 11][1] : 0);
        int bottom = player.posY + player.hitBottom
                        + (skillCollisionCheck ? (actionState != 13 ? 0 : -skillParams[actionState - 11][1]) : 0);
        int result = 0;
        boolean newCombo = false;
        // newCombo limits the combo increment to once per call, however many units the skill
        // strikes.
        for (int entIdx = 0; entIdx < drawCount; ++entIdx) {
            Unit overlap = drawOrder[entIdx];
            if (overlap != null && overlap != player && overlap.inPlay
                    && overlap.lane == player.lane) {
                // only checks units of same lane
                if (overlap.area == -1 || overlap.area == currentArea) {
                    int eLeft   = overlap.posX + overlap.hitLeft;
                    int eRight  = overlap.posX + overlap.hitRight;
                    int eTop    = overlap.posY + overlap.hitTop;
                    int eBottom = overlap.posY + overlap.hitBottom;

                    // True when the unit's current state and step give it an attack box; in normal
                    // contact it decides between an attack hit and plain body contact.
                    boolean hasAttackBox = false;
                    switch (overlap.kind) {
                        case 1:
                            // Kind 1 in state 17 widens only on steps 1 and 3, but in state 18 it
                            // widens on every step; a unit with facingLeft false at posX 200 and
                            // hitLeft -10 gets eLeft 155.
                            if (overlap.state == 17) {
                                if (overlap.animStep == 1
                                        || overlap.animStep == 3) {
                                    hasAttackBox = true;
                                    eLeft -= overlap.facingLeft ? 0 : 35;
                                    eRight += !overlap.facingLeft ? 0 : 35;
                                }
                            }
                            else if (overlap.state == 18) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 35;
                                eRight += !overlap.facingLeft ? 0 : 35;
                            }
                            break;
                        case 2:
                            if (overlap.state == 17 && (overlap.animStep == 1
                                    || overlap.animStep == 3)) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 25;
                                eRight += !overlap.facingLeft ? 0 : 25;
                            }
                            break;
                        // Kind 3 in state 17 widens by 35 on steps 1 and 4 and by 20 on any other
                        // step, so it always has an attack box in that state.
                        case 3:
                            if (overlap.state == 17 && (overlap.animStep == 1
                                    || overlap.animStep == 4)) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 35;
                                eRight += !overlap.facingLeft ? 0 : 35;
                            }
                            else if (overlap.state == 17) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 20;
                                eRight += !overlap.facingLeft ? 0 : 20;
                            }
                            break;
                        // No "default" kind handling; unlisted kinds keep base hit box
                        case 11:
                        case 12:
                        case 13:
                        case 14:
                        case 15:
                        case 16:
                            // Kinds 11 to 16 count every state from 15 up as attacking, with a 25
                            // widening.
                            if (overlap.state >= 15) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 25;
                                eRight += !overlap.facingLeft ? 0 : 25;
                            }
                            break;
                    }

                    // Both boxes are built from inclusive edge values and passed in left, top,
                    // right, bottom order for each rectangle.
                    if (GameScreen.rectsOverlap(left, top, right, bottom, eLeft,
                            eTop, eRight, eBottom)) {
                        if (skillCollisionCheck) {
                            // Skill effects only matter against valid, non-defeated combat targets.
                            switch (overlap.kind) {
                                case 1: case 2: case 3: case 4:
                                case 11: case 12: case 13: case 14: case 15:
                                case 16: case 17: case 18: case 19:

                                    // States 3, 11 and 12 are skipped, so such a unit takes no
                                    // damage, combo credit or reaction from the skill.
                                    if (overlap.state != 3 && overlap.state != 11
                                            && overlap.state != 12) {
                                        lockedTarget = overlap;

                                        // The cap keeps comboHits at 99 or below.
                                        if (comboHits < 99) {
                                            ++comboHits;
                                        }
                                        comboTimeout = 20;
                                        // Base damage first, then the critical branch doubles it for the same enemy.
                                        int damage = computeDamage(player.state,
                                                overlap);

                                        // Only player states up to 26 can crit; a statTable value
                                        // of 15 means a roll of 15 or less doubles 40 damage to
                                        // 80.
                                        if (player.state <= 26) {
                                            int critRoll = GameScreen
                                                    .randomRange(1, 100);
                                            if (equipSlots[8] > 0 &&
                                                    statTable[equipSlots[8]][12]
                                                            > 0 && critRoll <=
                                                            statTable[equipSlots[8]][12]) {
                                                damage <<= 1;
                                                overlap.boosted = true;
                                            }
                                        }
                                        // This check runs before the arming check below, so the
                                        // hit that brings comboHits to 15 only arms bonusTimer,
                                        // and the next skill hit turns the bonus on.
                                        if (bonusTimer > 0 && !bonusActive) {
                                            bonusTimer = 0;
                                            counterHits = 0;
                                            bonusActive = true;
                                            if (partner != null) {
                                                partner.setAnimation(0, true);
                                            }
                                        }
                                        if (bonusActive && !overlap.attackSuppressed) {
                                            overlap.attackSuppressed = true;
                                        }
                                        if (comboHits == 15 && bonusTimer <= 0) {
                                            bonusTimer = 20;
                                        }

                                        // hp may go negative here; the defeat branch later clamps
                                        // it to 0.
                                        overlap.hp -= damage;
                                        overlap.damageTaken = damage;
                                        overlap.damageNumberTicks = 5;
                                        // Units below state 14 are stopped and sent to animation 2
                                        // before the state-specific reaction, which may replace
                                        // that animation.
                                        if (overlap.state < 14) {
                                            overlap.velX = 0;
                                            overlap.velY = 0;
                                            overlap.setAnimation(2, true);
                                        }
                                        // Hit sparks anchor on the side of the target nearer the player.
                                        spawnActor(8, 1, player.facingLeft,
                                                false, overlap.posX + 
                                                (player.posX > overlap.posX ?
                                                overlap.hitRight : overlap.hitLeft), 
                                                overlap.posY + overlap.hitBottom
                                                        - 10, 0, 0, 0,
                                                overlap.lane);
                                        // The player's state selects the knockback, launch or
                                        // hit-pause reaction; states not listed, such as 14 or 23,
                                        // apply only the damage above.
                                        switch (player.state) {
                                            case 11:
                                                if (overlap.state < 14
                                                        && overlap.volleyTicks <= 0
                                                        && overlap.kind <= 17) {
                                                    // The sign depends on both facings: when target and
                                                    // player face the same way, velX is -3072 for
                                                    // left-facing and 3072 for right-facing; when they
                                                    // face opposite ways, the signs swap.
                                                    overlap.velX = overlap.facingLeft ?
                                                        (player.facingLeft
                                                                ? -3 * 1024
                                                                : 3 * 1024)
                                                                : (player.facingLeft 
                                                                    ? 3 * 1024 :
                                                                        -3 * 1024);
                                                    overlap.setAnimation(9, true);
                                                }
                                                ++overlap.hitCount;
                                                // State 11 sets hitRecoilPending on every hit it
                                                // lands, whether or not the knockback applies.
                                                hitRecoilPending = true;
                                                break;
                                            case 12:
                                                // Kinds 1 to 3 can be launched up to state 16, other
                                                // kinds only up to state 14, and kinds above 17
                                                // never.
                                                if ((overlap.kind <= 3
                                                        && overlap.state <= 16
                                                        || overlap.kind > 3
                                                        && overlap.state <= 14)
                                                        && overlap.volleyTicks <= 0 
                                                        && overlap.kind <= 17) {
                                                    overlap.velX = overlap.facingLeft ?
                                                        (player.facingLeft ? -3
                                                                * 256
                                                                : 3 * 256) :
                                                                    (player.facingLeft ? 3
                                                                * 256 : -3 * 256);
                                                    // Negative velY of -3072, while state 13 below uses
                                                    // a positive 5120.
                                                    overlap.velY = -3*1024;
                                                    overlap.setAnimation(6, true);
                                                }
                                                ++overlap.hitCount;
                                                break;
                                            case 13:
                                                if (overlap.state < 14
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.velY = 5 * 1024;
                                                    overlap.velX = overlap.facingLeft ? 
                                                         (player.facingLeft ? -5 * 256 
                                                            : 5 * 256) :
                                                            (player.facingLeft ? 5 * 256 : 
                                                                -5 * 256);
                                                    overlap.setAnimation(7, true);
                                                }
                                                ++overlap.hitCount;
                                                break;
                                            case 15:
                                                if ((overlap.kind <= 3 && overlap.state <= 16 || overlap.kind > 3 && overlap.state <= 14)
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 2;
                                                    overlap.setAnimation(6, true);

                                                    // computeArc gets 20 for kind 17 and 50 otherwise,
                                                    // and jumpVelY is read only after it returns.
                                                    if (overlap.kind == 17)
                                                        computeArc(20, 0);
                                                    else computeArc(50, 0);

                                                    overlap.velX = overlap.facingLeft ? (player.facingLeft ? -3*256 : 3*256) : (player.facingLeft ? 3*256 : -3*256);
                                                    overlap.velY = jumpVelY;
                                                }
                                                break;
                                            case 16:
                                                if ((overlap.kind <= 3 && overlap.state <= 16 || overlap.kind > 3 && overlap.state <= 14)
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 0;
                                                    overlap.hasGravity = false;
                                                    overlap.setAnimation(4, true);
                                                    overlap.velY = 0;
                                                    // Unlike the other states, the direction depends on
                                                    // which side the player stands rather than on the
                                                    // player's facing; it still flips with the target's
                                                    // facing, at a speed of 10240.
                                                    overlap.velX = overlap.facingLeft ?
                                                         (player.posX > overlap.posX ? -10
                                                            * 1024
                                                                : 10 * 1024)
                                                                : (player.posX > overlap.posX ? 10 * 1024 : -10 * 1024);
                                                }
                                                break;
                                            case 17:
                                                if ((overlap.kind <= 3 && overlap.state <= 16 || overlap.kind > 3 && overlap.state <= 14)
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 1;
                                                    overlap.setAnimation(6, true);

                                                    // The same as state 15 but with 80 for kinds other
                                                    // than 17, and a horizontal speed of 384.
                                                    if (overlap.kind == 17) computeArc(20, 0);
                                                    else computeArc(80, 0);

                                                    overlap.velY = jumpVelY;
                                                    overlap.velX = overlap.facingLeft ? (player.facingLeft ? -384 : 384) : (player.facingLeft ? 384 : -384);
                                                }
                                                break;
                                            case 18:
                                            case 20:
                                                // Both the receiver and the target pause for 2
                                                // ticks; the receiver's pause makes
                                                // resolveTileCollision return early.
                                                pauseTicks = 2;
                                                overlap.pauseTicks = 2;
                                                ++overlap.hitCount;
                                                // newCombo guarantees one combo increment per call
                                                // even when several units are struck.
                                                if (!newCombo) {
                                                    ++comboCount;
                                                    lastComboTick = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 19:
                                                if (overlap.state < 14
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.velX = overlap.facingLeft ?
                                                            (player.facingLeft
                                                            ? -3 * 256
                                                            : 3 * 256)
                                                            : (player.facingLeft ? 3 * 256
                                                            : -3 * 256);
                                                    overlap.setAnimation(9, true);
                                                }
                                                ++overlap.hitCount;
                                                if (!newCombo) {
                                                    ++comboCount;
                                                    lastComboTick = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 21:
                                                if (overlap.state < 14
                                                        && overlap.volleyTicks <= 0 && overlap.kind <= 17) {
                                                    overlap.velX = overlap.facingLeft
                                                            ? (player.facingLeft
                                                            ? -3 * 1024
                                                            : 3 * 1024)
                                                            : (player.facingLeft ? 3 * 1024
                                                            : -3 * 1024);
                                                    overlap.setAnimation(9, true);
                                                }
                                                ++overlap.hitCount;
                                                // State 21 knocks back like state 11 but resets the
                                                // combo instead of adding to it.
                                                comboCount = 0;
                                                break;
                                            case 22:
                                                pauseTicks = 2;
                                                overlap.pauseTicks = 2;
                                                break;
                                            case 24:
                                            case 25:
                                                pauseTicks = 2;
                                                overlap.pauseTicks = 2;
                                                ++overlap.hitCount;
                                                if (!newCombo) {
                                                    ++comboCount;
                                                    lastComboTick = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 26: // cancel combo
                                                pauseTicks = 2;
                                                overlap.pauseTicks = 2;
                                                ++overlap.hitCount;
                                                comboCount = 0;
                                                overlap.velX = 0;
                                                // Also ends the bonus and clears comboHits, so the
                                                // next hit starts a fresh count towards 15.
                                                comboTimeout = 0;
                                                comboHits = 0;
                                                bonusActive = false;
                                                break;
                                        }
                                        // Runs after the reaction so that hitCount includes this
                                        // hit; easyMode or an active bonus stop this step, so
                                        // hitCount keeps growing past the threshold.
                                        if (overlap.hitCount >= overlap.retaliationHits && !easyMode && !bonusActive) {
                                            overlap.facingLeft = player.facingLeft;
                                            overlap.hitCount = 0;
                                            // Only these kinds are stopped and sent to
                                            // startAttack(14, 15, true); kinds 1 to 3 just take
                                            // the player's facing and have hitCount reset.
                                            switch (overlap.kind) {
                                                case 4: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
                                                    overlap.velX = 0;
                                                    overlap.velY = 0;
                                                    overlap.startAttack(14, 15, true);
                                                    break;
                                            }
                                        }
                                        // On defeat the unit is stopped and sent to animation 3,
                                        // and hp is clamped to 0 so later checks see exactly zero.
                                        if (overlap.hp <= 0) {
                                            overlap.velX = 0;
                                            overlap.velY = 0;
                                            overlap.setAnimation(3, true);
                                            // With expReward 100 and comboHits 23: 100 + (23 / 5) *
                                            // (100 / 10) = 100 + 4 * 10 = 140, using integer
                                            // division.
                                            expCur += overlap.expReward + (comboHits / 5) * (overlap.expReward / 10);
                                            grantKillReward(overlap.kind, overlap.posX, overlap.posY, overlap.lane, overlap.dropMode);
                                            overlap.hasGravity = true;
                                            overlap.hp = 0;
                                        }
                                    }
                                    break;
                                // A kind 30 unit in state 0 triggers even from a skill hit,
                                // without needing immediateCollect, and ends the call at once.
                                case 30:
                                    switch (overlap.state) {
                                        case 0:
                                            overlap.inPlay = false;
                                            DataStore.select(overlap.contactEventId);
                                            GameScreen.scriptFromPlay = true;
                                            GameScreen.setScreen(8);
                                            return 1;
                                    }
                                    break;
                            }
                        }
                        else {
                            // Normal contact resolves overlap-triggered events and hostile hits outside the skill pass.
                            switch (overlap.kind) {
                                case 19:
                                    // Contact hurts only when hitTimer has run out and actionState is
                                    // neither 7 nor 8; kind 19 also needs its own state to be 0.
                                    if (hitTimer <= 0 && actionState != 7) {
                                        if (actionState == 8) {
                                            break;
                                        }
                                        if (overlap.state == 0) {
                                            receiveHit(overlap);
                                        }
                                    }
                                    break;
                                case 20: case 21:
                                    if (hitTimer <= 0 && actionState != 7) {
                                        if (actionState == 8) {
                                            break;
                                        }
                                        receiveHit(overlap);
                                    }
                                    break;
                                case 22:
                                    // Returns 2 whether or not addItem accepts the item; the unit
                                    // is disabled only if it did.
                                    if (immediateCollect) {
                                        if (addItem(overlap.state, overlap.params[0], 1, false)) {
                                            overlap.inPlay = false;
                                        }
                                        return 2;
                                    }
                                    break;
                                case 25:
                                    // The effect is shown on every frame of overlap, while the
                                    // screen change needs immediateCollect.
                                    showOverheadEffect(false);
                                    if (immediateCollect) {
                                        DataStore.select(overlap.contactEventId);
                                        GameScreen.scriptFromPlay = true;
                                        GameScreen.setScreen(8);
                                        return 1;
                                    }
                                    break;
                                case 26:
                                    showOverheadEffect(false);
                                    if (immediateCollect) {
                                        DataStore.select(overlap.contactEventId);
                                        GameScreen.scriptFromPlay = true;
                                        GameScreen.setScreen(8);
                                        return 1;
                                    }
                                    break;
                                case 30:
                                    switch (overlap.state) {
                                        case 0:
                                            overlap.inPlay = false;
                                            DataStore.select(overlap.contactEventId);
                                            GameScreen.scriptFromPlay = true;
                                            GameScreen.setScreen(8);
                                            return 1;
                                        case 1:
                                            // Accepts only ranks at least as high as currentArea,
                                            // so an earlier marker of a lower rank cannot shrink
                                            // the bounds again.
                                            if (overlap.params[2] >= currentArea) {
                                                GameScreen.mapMinX = overlap.params[0];
                                                GameScreen.mapMaxX = overlap.params[1];
                                                currentArea = overlap.params[2];
                                                // mapMaxX is capped at the map's pixel width: bounds
                                                // of 0 and 5000 on a map 100 columns wide with
                                                // 16-pixel tiles give mapMaxX = 1600.
                                                GameScreen.mapMaxX = Math.min(GameScreen.mapMaxX, GameScreen.mapCols * GameScreen.tileW);
                                                overlap.inPlay = false;
                                            }
                                            break;
                                    }
                                    break;
                                // Switches to screen 11 without selecting data, unlike kinds 25,
                                // 26 and 33.
                                case 32:
                                    showOverheadEffect(false);
                                    if (immediateCollect) {
                                        GameScreen.setScreen(11);
                                        return 1;
                                    }
                                    break;
                                case 33:
                                    showOverheadEffect(false);
                                    if (immediateCollect) {
                                        GameScreen.scriptFromPlay = true;
                                        DataStore.select(overlap.contactEventId);
                                        GameScreen.setScreen(8);
                                        return 1;                                        
                                    }
                                    break;
                                case 1:
                                case 2:
                                case 3:
                                case 4:
                                case 11:
                                case 12:
                                case 13:
                                case 14:
                                case 15:
                                case 16:
                                case 17:
                                case 18:
                                    if (hitTimer <= 0 && actionState != 7) {
                                        // In these actionState codes the player takes no contact
                                        // damage from combat kinds.
                                        if (actionState == 8 || actionState == 18 || actionState == 19 || actionState == 20 || actionState == 21 || actionState == 11
                                                || actionState == 12 || actionState == 13 || actionState == 4 || actionState == 15 || actionState == 17 || actionState == 16) {
                                            break;
                                        }
                                        // Units in states 3, 11 or 12 cause no contact effect at
                                        // all.
                                        if (overlap.state != 3 && overlap.state != 11 && overlap.state != 12) {
                                            if (hasAttackBox) {
                                                // actionState 5 turns contact with an attacking
                                                // unit into a counter for the player: it ends the
                                                // bonus, adds to counterHits and currentMp, and
                                                // spawns actor 35 15 pixels ahead of and above the
                                                // player.
                                                if (actionState == 5) {
                                                    if (bonusActive) {
                                                        bonusActive = false;
                                                    }
                                                    ++counterHits;
                                                    changeAction(6);
                                                    if (easyMode) {
                                                        currentMp += energyMax * 40 / 100;
                                                    }
                                                    else {
                                                        currentMp += energyMax * 40 / 100;
                                                    }
                                                    currentMp = Math.min(currentMp, energyMax);
                                                    // Kinds 1 to 3 skip the partner animation, the counter immunity
                                                    // and the forced animation 2 that other kinds get.
                                                    switch (overlap.kind) {
                                                        case 1:
                                                        case 2:
                                                        case 3:
                                                            break;
                                                        default:
                                                            if (partner != null) {
                                                                partner.setAnimation(1, true);
                                                            }
                                                            counterImmunityTicks = 15;
                                                            overlap.setAnimation(2, true);
                                                            break;
                                                    }
                                                    spawnActor(35, 0, player.facingLeft, false,
                                                            player.posX + 
                                                            (player.facingLeft ? -15 : 15),
                                                            player.posY - 15, 0, 0, 0, player.lane);
                                                }
                                                else if (actionState == 6) {
                                                    // actionState 6 reacts only to kinds 1 and 2 on step 3
                                                    // and to kind 3 on step 4; any other attacking unit
                                                    // has no effect in this mode.
                                                    switch (overlap.kind) {
                                                        case 1:
                                                        case 2:
                                                            if (overlap.state == 17 && overlap.animStep == 3) {
                                                                if(partner != null) {
                                                                    partner.setAnimation(1, true);
                                                                }
                                                                changeAction(6);
                                                                counterImmunityTicks = 15;
                                                                overlap.setAnimation(2, true);
                                                                spawnActor(35, 0,
                                                                        player.facingLeft, false, 
                                                                        player.posX + 
                                                                            (player.facingLeft ? -15 : 15), 
                                                                        player.posY - 15, 
                                                                        0, 0, 0, player.lane);
                                                            }
                                                            break;
                                                        case 3:
                                                            if (overlap.state == 17 && overlap.animStep == 4) {
                                                                if (partner != null) {
                                                                    partner.setAnimation(1, true);
                                                                }
                                                                changeAction(6);
                                                                counterImmunityTicks = 15;
                                                                overlap.setAnimation(2, true);
                                                                spawnActor(35, 0,
                                                                        player.facingLeft, false, 
                                                                        player.posX + 
                                                                            (player.facingLeft ? -15 : 15), 
                                                                        player.posY - 15, 
                                                                        0, 0, 0, player.lane);
                                                            }
                                                            break;
                                                    }
                                                } else {
                                                    // Any other actionState takes the hit: kinds 1 and 2
                                                    // hurt only on steps 1 and 3, kind 3 on steps 1 and
                                                    // 4, and all other kinds on any attacking frame.
                                                    switch (overlap.kind) {
                                                        case 1:
                                                        case 2:
                                                            if (overlap.animStep == 1 || overlap.animStep == 3) {
                                                            // The spark faces the enemy's side and sits on the
                                                            // player's box edge nearest the enemy.
                                                            spawnActor(8, 0,
                                                                    overlap.posX < player.posX, false,
                                                                    player.posX +
                                                                        (overlap.posX > player.posX 
                                                                            ? player.hitLeft 
                                                                            : player.hitRight),
                                                                    player.posY, 0, 0, 0, player.lane);
                                                                receiveHit(overlap);
                                                            }
                                                            break;
                                                        case 3:
                                                            if (overlap.animStep == 1 || overlap.animStep == 4) {
                                                                spawnActor(8, 0,
                                                                        overlap.posX < player.posX, false,
                                                                        player.posX + 
                                                                            (overlap.posX > player.posX 
                                                                                ? player.hitLeft 
                                                                                : player.hitRight), 
                                                                        player.posY, 0, 0, 0, 
                                                                        player.lane);
                                                                receiveHit(overlap);
                                                            }
                                                            break;
                                                        default:
                                                            spawnActor(8, 0,
                                                                    overlap.posX < player.posX, false, 
                                                                    player.posX + 
                                                                        (overlap.posX > player.posX 
                                                                            ? player.hitLeft 
                                                                            : player.hitRight), 
                                                                    player.posY, 0, 0, 0, player.lane);
                                                            receiveHit(overlap);
                                                            break;
                                                    }
                                                }
                                            } else {
                                                // plain body contact without an attack box
                                                overlap.velX = 0;
                                                overlap.velY = 0;
                                                overlap.setAnimation(1, true);
                                                receiveHit(overlap);
                                                // Moves straight on to the next unit after plain
                                                // body contact.
                                                continue;
                                            }
                                        }
                                    }
                                    break;
                                case 39:
                                case 41:
                                    // These kinds hurt on contact under the same hitTimer and
                                    // actionState gates, with no state or attack-box check.
                                    if (hitTimer <= 0 && actionState != 7 && actionState != 8) {
                                        receiveHit(overlap);
                                    }
                                    break;
                                case 40:
                                    if (hitTimer <= 0 && actionState != 7 && actionState != 8) {
                                        receiveHit(overlap);
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        return result;
    }

    /**
     * Must run before any logic that reads the player's landed or falling state this frame, since
     * it snaps posY and may call changeAction(2) or changeAction(10).
     */
    public void resolveTileCollision() {
        int left    = player.posX + player.hitLeft;
        int right   = player.posX + player.hitRight;
        int top     = player.posY + player.hitTop;
        int bottom  = player.posY + player.hitBottom;
        // Integer division truncates towards zero, so an edge at x = -5 with 16-pixel tiles maps
        // to column 0; out-of-map columns and rows are skipped below.
        int minX    = left / GameScreen.tileW;
        int minY    = top / GameScreen.tileH;
        int maxX    = right / GameScreen.tileW;
        int maxY    = bottom / GameScreen.tileH;
        int hitLeftWall = 0, hitRightWall = 0;
        boolean airborne = true;
        for (int tx = minX; tx <= maxX; tx++) {
            if (tx >= 0 && tx < GameScreen.mapCols) {
                for (int ty = minY; ty <= maxY; ty++) {
                    if (ty >= 0 && ty < GameScreen.mapRows) {
                        // mapTiles is row-major, so the index is ty * mapCols + tx; negative tile
                        // values are ignored.
                        byte tile = GameScreen.mapTiles[ty * GameScreen.mapCols + tx];
                        if (tile > -1) {
                            switch (tile) {
                                case 0: case 1: case 2:
                                    // Tiles 0 to 2 are floors for the lane of the same number; the
                                    // player lands only when the tile's top is at or below
                                    // lastPlayerY and posY has reached or passed that top.
                                    if (player.lane == tile && lastPlayerY <= ty * GameScreen.tileH && player.posY >= ty * GameScreen.tileH) {
                                        player.velY = 0;
                                        // Landing sets posY to the lane's fixed Y, not to the tile
                                        // top, so every floor tile in a lane lands the player at
                                        // the same height.
                                        player.posY = lanePositions[player.lane];
                                        // With && binding tighter than ||, actionState 10 calls
                                        // changeAction(2) on its own, while other codes need
                                        // loopAnimation false, ready, and actionState other than 4, 5, 8 and
                                        // 15.
                                        if (!player.loopAnimation && player.ready 
                                                    && actionState != 5 && actionState != 4 
                                                    && actionState != 8 && actionState != 15
                                            || actionState == 10) {
                                            changeAction(2);
                                        }
                                        airborne = false;
                                    }
                                    break;
                            }
                        }
                    }
                }
            }
        }
        // The floor snap above still runs during a hit pause, but entity contact and the fall
        // decision wait until pauseTicks is back to zero.
        if (pauseTicks > 0)
            return;

        if (actionState == 22 && player.ready) {
            changeAction(10);
        }

        // Skill filtering is on whenever actionState is 11 or more; the returns shown here are 0, 1
        // and 2, and each one reaches the else branch and clears companion.
        if (checkCollisions(actionState >= 11, false) == -1) {
            airborne = false;
        }
        else {
            companion = null;
        }
        // Falling starts only when no floor tile was landed on, velY is not upward, and actionState
        // is none of 22, 4, 8, 15, 13 or 12; actionState 22 with ready set also calls
        // changeAction(10).
        if (airborne && player.velY >= 0 && actionState != 22
                && actionState != 4 && actionState != 8 && actionState != 15
                && actionState != 13 && actionState != 12 ||
                actionState == 22 && player.ready) {
            changeAction(10);
        }
    }

    /**
     * Holds each actor's position, fixed-point velocity, hitbox and state number, along with static
     * state that every unit shares. Each tick, one of updateAi, updateFlyingAi, updateSpecial,
     * followLeader or castAimedSkill runs for a unit, and only when area is -1 or equals the shared
     * currentArea. The AI updates call handleFallAndLanding first: a listed kind whose hitbox has
     * dropped far enough below mapMaxY leaves play, and a unit over a tile whose value equals its
     * lane is snapped to that lane's Y. Most state branches wait for ready before switching
     * animation. A unit that leaves play may revive others through summonReinforcements, and when
     * no visible actors remain, mapMaxX is set to mapLimitX before showGoSign is called.
     */

    /*Remove the unit once it drops below the map, and land it
     *on a lane tile that matches its lane
     */
    public void handleFallAndLanding(boolean flag)
    {
        // While hasGravity is true, every call marks the unit inAir, and within this method only
        // landing on its own lane tile clears it again.
        if (hasGravity)
        {
            inAir = true;
        }
        // Only these kinds can drop out of the map. The test uses the hitbox top, so the whole hitbox
        // must be more than 221 pixels below mapMaxY.
        switch (kind)
        {
            case 1:
            case 2:
            case 3:
            case 4:
            case 11:
            case 12:
            case 13:
            case 14:
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
                if (posY + hitTop > GameScreen.mapMaxY + 220 + 1)
                {
                    //Remove when below the map
                    inPlay = false;
                    // expCur is static, so every unit removed this way adds its expReward to one
                    // shared total.
                    expCur += expReward;
                    grantKillReward(kind, posX, posY, lane, dropMode);
                    // If this was the last visible actor, the right map limit is opened before showGoSign
                    // runs. The return then skips the landing test for the removed unit.
                    if (countLivingEnemies(true) == 0)
                    {
                        GameScreen.mapMaxX = GameScreen.mapLimitX;
                        showGoSign();
                    }
                    return;
                }
        }
        // Integer division gives the tile column; for example, with tileW 16, posX 40 falls in column
        // 2.
        int tileX = posX / GameScreen.tileW;
        int tileY = 0;
        switch (kind)
        {
        // Kind 17 in states 7 or 13 tests the tile under its feet (posY + hitBottom) and lands with
        // its feet on the lane line; every other case uses posY itself.
        case 17:
            if (state == 7 || state == 13)
            {
                tileY = (posY + hitBottom) / GameScreen.tileH;
            }
            else
            {
                tileY = posY / GameScreen.tileH;
            }
            break;
        default:
            tileY = posY / GameScreen.tileH;
        }
        // Coordinates outside the grid skip landing, so such a unit keeps its velY until the removal
        // test above catches it.
        if (tileX >= 0 && tileX < GameScreen.mapCols && tileY >= 0 && tileY < GameScreen.mapRows)
        {
            int tileIdx = tileY * GameScreen.mapCols + tileX;
            int tileVal = GameScreen.mapTiles[tileIdx];
            int tileId = 0;
            // Negative tile values and values above 2 never land a unit. A tile from 0 to 2 counts only
            // when it equals this unit's lane, so units on other lanes pass through it.
            if (tileVal > -1)
            {
                switch (tileVal)
                {
                case 0:
                case 1:
                case 2:
                    tileId = tileVal;
                    if (lane == tileId)
                    {
                        velY = 0;
                        inAir = false;
                        switch (kind)
                        {
                        case 17:
                            if (state == 7 || state == 13)
                            {
                                // For example, lane 1 with hitBottom 10 puts posY at 184 - 10 = 174.
                                posY = Unit.lanePositions[lane] - hitBottom;
                            }
                            else
                            {
                                posY = Unit.lanePositions[lane];
                            }
                            break;
                        default:
                            posY = Unit.lanePositions[lane];
                        }
                    }
                    break;
                }
            }
        }

    }

    /*Update the unit's AI behavior based on its current state
     */
    public void updateAi()
    {
        if (area != currentArea && area != -1)
        {
            return;
        }
        // Collision runs before the pause check, so paused units still land or get removed.
        handleFallAndLanding(false);
        if (pauseTicks > 0)
        {
            pauseTicks = pauseTicks - 1;
            return;
        }
        // attackSuppressed never outlasts the shared bonusActive flag.
        if (attackSuppressed && !bonusActive)
        {
            attackSuppressed = false;
        }
        if (damageNumberTicks > 0)
        {
            damageNumberTicks = damageNumberTicks - 1;
        }
        switch (state)
        {
            case 0:
                // State 0 calls handleFallAndLanding a second time this tick, then chaseMode picks
                // the movement routine.
                handleFallAndLanding(true);
                actionCountdown = actionCountdown - 1;
                switch (chaseMode)
                {
                case 0:
                    chaseOpponent();
                    break;
                case 1:
                    engageTarget();
                    break;
                case 2:
                    chaseDirect();
                    break;
                }
                // laneFollowMode decides when an idle unit stops and spawns kind 38. Mode 1 fires only from an
                // adjacent lane within 10 pixels of the player; mode 2 also fires from two lanes away
                // within 40 pixels.
                switch (laneFollowMode)
                {
                case 1:
                    if (Math.abs(lane - Unit.player.lane) == 1 && Math.abs(Unit.player.posX - posX) < 10)
                    {
                        velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    }
                    break;
                case 2:
                    if (Math.abs(Unit.player.lane - lane) == 2)
                    {
                        if (Math.abs(Unit.player.posX - posX) < 40)
                        {
                            velX = 0;
                            setAnimation(11, true);
                            spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                        }
                    }
                    else if (Math.abs(Unit.player.lane - lane) == 1)
                    {
                        if (Math.abs(Unit.player.posX - posX) < 10)
                        {
                            velX = 0;
                            setAnimation(11, true);
                            spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                        }
                    }
                    break;
                case 0:
                    break;
                }

                break;
            case 1:
                actionCountdown = actionCountdown - 1;
                if (ready && !inAir)
                {
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 3:
                if (ready && !inAir)
                {
                    // On death the static comboHits, comboTimeout and bonusActive are reset for every unit
                    // and a held lockedTarget is dropped. Units listed in reinforcementIds are revived, kind 37
                    // spawns here, and the unit leaves play. If hp is still positive, the unit recovers
                    // through animation 5 instead.
                    if (hp <= 0)
                    {
                        comboTimeout = 0;
                        comboHits = 0;
                        bonusActive = false;
                        if (lockedTarget == this)
                        {
                            lockedTarget = null;
                        }
                        hasGravity = true;
                        if (reinforcementIds[0] != -1)
                        {
                            summonReinforcements();
                        }
                        spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                        inPlay = false;
                        if (countLivingEnemies(true) == 0)
                        {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            showGoSign();
                        }
                    }
                    else
                    {
                        comboTimeout = 0;
                        comboHits = 0;
                        setAnimation(5, true);
                    }
                }
                break;
            case 4:
                // distanceMoved counts whole pixels moved during knockback, because velX >> 8 drops the
                // fraction: 2560 adds 10 per tick, so the limit of 176 is passed after 18 ticks.
                distanceMoved = distanceMoved + (velX >> 8);
                // Touching either view edge, from camX to camX + 176, pins the unit inside and sends it
                // back at 10 pixels per tick. The sign comes from its facing and which side of the player
                // it is on; facing left while right of the player gives -2560.
                if (posX + hitRight >= GameScreen.camX + 176)
                {
                    velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
                    posX = GameScreen.camX + 176 - hitRight;
                    setAnimation(8, true);
                    hasGravity = true;
                    distanceMoved = 0;
                }
                else if (posX + hitLeft <= GameScreen.camX)
                {
                    velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
                    posX = GameScreen.camX - hitLeft;
                    setAnimation(8, true);
                    hasGravity = true;
                    distanceMoved = 0;
                }
                else if (distanceMoved <= -176 || distanceMoved >= 176)
                {
                    velX = 0;
                    distanceMoved = 0;
                    setAnimation(3, true);
                    hasGravity = true;
                }
                break;
            case 5:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 6:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(3, true);
                }
                break;
            case 7:
                if (!inAir)
                {
                    // Launch at 1536 >> 8 = 6 pixels per tick on both axes, with velY toward smaller Y.
                    // Facing left while left of the player gives velX -1536.
                    velX = facingLeft ? posX < player.posX ? -1536 : 1536 : posX < player.posX ? 1536 : -1536;
                    velY = -1536;
                    setAnimation(13, true);
                }
                break;
            case 8:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(5, true);
                }
                break;
            case 9:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(10, true);
                }
                break;
            case 10:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 11:
                velX = 0;
                if (ready && !inAir)
                {
                    // Mode 1 moves straight to the player's lane and a random spot 35 or 45 pixels before or
                    // behind the player. Within 50 pixels of either map limit, the spot is instead forced 40
                    // pixels inward.
                    if (laneFollowMode == 1)
                    {
                        lane = player.lane;
                        if (player.posX <= GameScreen.mapMinX + 50)
                        {
                            posX = player.posX + 40;
                        }
                        else if (player.posX >= GameScreen.mapMaxX - 50)
                        {
                            posX = player.posX - 40;
                        }
                        else
                        {
                            int roll = GameScreen.randomRange(0, 3);
                            if (roll == 0)
                            {
                                posX = player.posX + (player.facingLeft ? 45 : -45);
                            }
                            else if (roll == 1)
                            {
                                posX = player.posX + (player.facingLeft ? -45 : 45);
                            }
                            else if (roll == 2)
                            {
                                posX = player.posX + (player.facingLeft ? 35 : -35);
                            }
                            else if (roll == 3)
                            {
                                posX = player.posX + (player.facingLeft ? -35 : 35);
                            }
                        }
                    }
                    else if (laneFollowMode == 2)
                    {
                        if (Math.abs(player.lane - lane) == 2)
                        {
                            lane = lane + (player.lane > lane ? 1 : -1);
                        }
                        else if (Math.abs(player.lane - lane) == 1)
                        {
                            lane = lane + (player.lane > lane ? 1 : -1);
                            if (player.posX <= GameScreen.mapMinX + 50)
                            {
                                posX = player.posX + 40;
                            }
                            else if (player.posX >= GameScreen.mapMaxX - 50)
                            {
                                posX = player.posX - 40;
                            }
                            else
                            {
                                int roll = GameScreen.randomRange(0, 3);
                                if (roll == 0)
                                {
                                    posX = player.posX + (player.facingLeft ? 45 : -45);
                                }
                                else if (roll == 1)
                                {
                                    posX = player.posX + (player.facingLeft ? -45 : 45);
                                }
                                else if (roll == 2)
                                {
                                    posX = player.posX + (player.facingLeft ? 35 : -35);
                                }
                                else if (roll == 3)
                                {
                                    posX = player.posX + (player.facingLeft ? -35 : 35);
                                }
                            }
                        }
                    }
                    // Y is resnapped to the possibly new lane before kind 38 spawns at the arrival point.
                    posY = Unit.lanePositions[lane];
                    spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    setAnimation(12, true);
                }
                break;
            case 12:
                velX = 0;
                if (ready && !inAir)
                {
                    setAnimation(0, true);
                }
                break;
            case 13:
                if (ready && !inAir)
                {
                    velX = 0;
                    velY = 0;
                    posY = Unit.lanePositions[lane];
                    setAnimation(0, true);
                }
                break;
            case 14:
                if (ready && !inAir)
                {
                    velX = 0;
                    // Kind 17 spawns kind 39 at targetX/targetY, passing its attackPower. Kind 4 instead
                    // dashes at three times walkSpeed, which state 15 brings back down to walkSpeed.
                    if (kind == 17)
                    {
                        spawnActor(39, 0, false, false, targetX, targetY, 0, 0, attackPower, lane);
                    }
                    else if (kind == 4)
                    {
                        velX = walkSpeed * 3;
                    }
                    setAnimation(15, true);
                }
                break;
            case 15:
                if (ready && !inAir)
                {
                    if (kind != 4)
                    {
                        velX = 0;
                    }
                    else
                    {
                        velX = walkSpeed;
                    }
                    setAnimation(1, true);
                }
        }

    }

    /*Reactivate the units whose ids are held in reinforcementIds
     */
    public void summonReinforcements()
    {
        // Kind 12 revives every inactive actor whose actorIndex equals reinforcementIds[0] and puts it on its
        // own lane and X. Other kinds check all six entries.
        if (kind == 12)
        {
            int i = 0;
            i = 0;
            while (i < Unit.actorCount)
            {
                if (reinforcementIds[0] == Unit.actors[i].actorIndex && !Unit.actors[i].inPlay)
                {
                    Unit.actors[i].inPlay = true;
                    Unit.actors[i].hp = Unit.actors[i].maxHp;
                    Unit.actors[i].lane = lane;
                    Unit.actors[i].posX = posX;
                    Unit.actors[i].posY = Unit.lanePositions[lane];
                }
                i = i + 1;
            }
        }
        else
        {
            int j = 0;
            j = 0;
            while (j < reinforcementIds.length)
            {
                int i = 0;
                i = 0;
                while (i < Unit.actorCount)
                {
                    // A revived actor becomes active at once and no longer matches, so an id listed twice
                    // revives an actor only once per call.
                    if (reinforcementIds[j] == Unit.actors[i].actorIndex && !Unit.actors[i].inPlay)
                    {
                        Unit.actors[i].inPlay = true;
                        Unit.actors[i].hp = Unit.actors[i].maxHp;
                        // Entries 0 to 2 reappear 20 pixels left of the view and entries 3 to 5 reappear 20
                        // pixels right of it, clamped to the map; camX 100 gives X 80 or 296. Lane and posY
                        // are left unchanged here.
                        if (j < 3)
                        {
                            Unit.actors[i].posX = GameScreen.clampValue(GameScreen.camX - 20, GameScreen.mapMinX, GameScreen.mapMaxX);
                        }
                        else
                        {
                            Unit.actors[i].posX = GameScreen.clampValue(GameScreen.camX + 176 + 20, GameScreen.mapMinX, GameScreen.mapMaxX);
                        }
                    }
                    i = i + 1;
                }
                j = j + 1;
            }
        }
    }

    /*AI update for units that keep to the player's lane
     */
    public void updateFlyingAi()
    {
        if (area != currentArea && area != -1)
        {
            return;
        }
        handleFallAndLanding(false);
        // Lane is forced to the player's lane every tick, before the pause check, so this unit always
        // shares the player's lane.
        lane = player.lane;
        if (attackSuppressed && !bonusActive)
        {
            attackSuppressed = false;
        }
        if (pauseTicks > 0)
        {
            pauseTicks = pauseTicks - 1;
            return;
        }
        if (damageNumberTicks > 0)
        {
            damageNumberTicks = damageNumberTicks - 1;
        }
        switch (state)
        {
            case 0:
                handleFallAndLanding(true);
                actionCountdown -= 1;
                // Modes 7 and 8 return right after moving.
                switch (chaseMode)
                {
                    case 7:
                        approachPlayer();
                        return;
                    case 8:
                        approachTarget();
                        return;
                }
                break;
            case 1:
                actionCountdown -= 1;
                // Unlike updateAi, state 1 here does not wait for inAir to clear.
                if (ready)
                {
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 3:
                if (ready && !inAir)
                {
                    if (hp <= 0)
                    {
                        comboTimeout = 0;
                        comboHits = 0;
                        bonusActive = false;
                        if (lockedTarget == this)
                        {
                            lockedTarget = null;
                        }
                        if (reinforcementIds[0] != -1)
                        {
                            summonReinforcements();
                        }
                        spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                        inPlay = false;
                        if (countLivingEnemies(true) == 0)
                        {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            showGoSign();
                        }
                    }
                    else
                    {
                        comboTimeout = 0;
                        comboHits = 0;
                        setAnimation(5, true);
                    }
                }
                break;
            case 4:
                // Same knockback as updateAi state 4, except that hasGravity is not set here.
                distanceMoved = distanceMoved + (velX >> 8);
                if (posX + hitRight >= GameScreen.camX + 176)
                {
                    velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
                    posX = GameScreen.camX + 176 - hitRight;
                    setAnimation(8, true);
                    distanceMoved = 0;
                    break;
                }
                if (posX + hitLeft <= GameScreen.camX)
                {
                    velX = facingLeft ? posX > player.posX ? -2560 : 2560 : posX > player.posX ? 2560 : -2560;
                    posX = GameScreen.camX - hitLeft;
                    setAnimation(8, true);
                    distanceMoved = 0;
                    break;
                }
                if (distanceMoved <= -176 || distanceMoved >= 176)
                {
                    velX = 0;
                    distanceMoved = 0;
                    setAnimation(3, true);
                }
                break;
            case 5:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 6:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(3, true);
                }
                break;
            // While inAir, distanceMoved adds the pixels moved along Y. Once it passes 45, the unit is
            // snapped back to its lane Y and launched again, which repeats as long as inAir stays set.
            case 7:
                if (inAir)
                {
                    distanceMoved = distanceMoved + (velY >> 8);
                    if (distanceMoved > 45)
                    {
                        posY = Unit.lanePositions[lane];
                        distanceMoved = 0;
                        velX = facingLeft ? posX < player.posX ? -1536 : 1536 : posX < player.posX ? 1536 : -1536;
                        velY = -1536;
                        setAnimation(13, true);
                    }
                }
                break;
            case 8:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(5, true);
                }
                break;
            case 9:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(10, true);
                }
                break;
            case 10:
                if (ready && !inAir)
                {
                    velX = 0;
                    setAnimation(0, true);
                }
                break;
            case 13:
                if (ready && !inAir)
                {
                    velX = 0;
                    velY = 0;
                    setAnimation(0, true);
                }
                break;
            case 14:
                if (ready && !inAir)
                {
                    // Velocity is the gap to the target shifted left by 5, so the unit covers 1/8 of the
                    // starting gap per tick. A 40-pixel gap gives 1280, which is 5 pixels per tick and
                    // arrives in 8 ticks; the X sign follows facingLeft.
                    velX = facingLeft ? targetX - posX << 5 : -(targetX - posX) << 5;
                    velY = targetY - posY << 5;
                    setAnimation(15, true);
                }
                break;
            case 15:
                if (ready && !inAir)
                {
                    // The next target is 80 pixels from the player on this unit's side, clamped to the map,
                    // with a random Y from player.posY - 50 to player.posY.
                    targetX = GameScreen.clampValue(player.posX + (player.posX > posX ? -80 : 80), GameScreen.mapMinX, GameScreen.mapMaxX);
                    targetY = GameScreen.randomRange(player.posY - 50, player.posY);
                    velX = 0;
                    velY = 0;
                    setAnimation(0, true);
                }
        }

    }

    /*Update the special unit kinds 19, 20 and 21
     */
    public void updateSpecial()
    {
        if (area != currentArea && area != -1)
        {
            return;
        }
        switch (kind)
        {
        // For kind 19 the order is collision, pause, box countdown, then timers, so a paused box does
        // not count down.
        case 19:
            handleFallAndLanding(false);
            if (pauseTicks > 0)
            {
                pauseTicks = pauseTicks - 1;
                return;
            }
            // Once boxOpened is set, dyingTicks counts down, and the unit leaves play on the first
            // unpaused tick where it is 0 or below.
            if (boxOpened)
            {
                if (dyingTicks <= 0)
                {
                    inPlay = false;
                    boxOpened = false;
                    return;
                }
                if (dyingTicks > 0)
                {
                    dyingTicks = dyingTicks - 1;
                }
            }
            actionCountdown = actionCountdown - 1;
            if (damageNumberTicks > 0)
            {
                damageNumberTicks = damageNumberTicks - 1;
            }
            if (state == 3)
            {
                if (hp <= 0)
                {
                    comboTimeout = 0;
                    comboHits = 0;
                    bonusActive = false;
                    if (lockedTarget == this)
                    {
                        lockedTarget = null;
                    }
                    if (reinforcementIds[0] != -1)
                    {
                        summonReinforcements();
                    }
                    spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    inPlay = false;
                    if (countLivingEnemies(true) == 0)
                    {
                        GameScreen.mapMaxX = GameScreen.mapLimitX;
                        showGoSign();
                    }
                }

            }
            else if (state == 2)
            {
                if (ready)
                {
                    setAnimation(1, false);
                }
            }
            else if (state == 1)
            {
                // actionCountdown drops by one each tick above; when it runs out it is reloaded
                // from actionInterval, so actionInterval ticks pass between actions.
                if (actionCountdown <= 0)
                {
                    actionCountdown = actionInterval;
                    setAnimation(0, false);
                }
            }
            else if (state == 0 && ready)
            {
                setAnimation(1, false);
            }
            break;
        case 20:
            // Kind 20 waits until the player is within nearRange horizontally and calls showWarningSign on
            // every such tick. Once ready, it sets facingLeft from the player's side, takes the player's
            // lane and charges at walkSpeed.
            if (state == 0)
            {
                int range = Math.abs(player.posX - posX);
                if (range <= nearRange)
                {
                    showWarningSign();
                    if (ready)
                    {
                        if (player.posX > posX)
                        {
                            facingLeft = true;
                        }
                        else
                        {
                            facingLeft = false;
                        }
                        lane = player.lane;
                        posY = Unit.lanePositions[lane];
                        velX = walkSpeed;
                        setAnimation(1, true);
                    }
                }
            }
            else if (state == 1 && (!facingLeft && posX <= GameScreen.camX || facingLeft && posX >= GameScreen.camX + 176))
            {
                    if (reinforcementIds[0] != -1)
                    {
                        summonReinforcements();
                    }
                    inPlay = false;
            }
            break;
        case 21:
            // Kind 21 appears 242 pixels to one side of the player and 192 pixels above the lane Y, then
            // moves at 3072 on both axes; at 12 pixels per tick it covers the 192 pixels in 16 ticks.
            if (state == 0)
            {
                int range = Math.abs(player.posX - posX);
                if (range <= nearRange)
                {
                    showWarningSign();
                    if (ready)
                    {
                        lane = player.lane;
                        posX = player.posX + (player.posX < posX ? 242 : -242);
                        posY = Unit.lanePositions[lane] - 192;
                        velX = player.posX < posX ? 3072 : -3072;
                        velY = 3072;
                        setAnimation(1, true);
                    }
                }
            }
            else if (state == 1)
            {
                if (posY >= Unit.lanePositions[lane])
                {
                    velY = 0;
                    velX = 0;
                    setAnimation(2, true);
                }
            }
            else if (state == 2 && ready)
            {
                if (reinforcementIds[0] != -1)
                {
                    summonReinforcements();
                }
                inPlay = false;
            }
            break;
        }
    }

    /*Move the unit onto the player's lane
     */
    public void matchPlayerLane()
    {
        lane = player.lane;
    }

    /**
     * Deactivates only after the current animation sets ready; the other release methods below share
     * this body.
     */
    public void updateBossEffect()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    public void updateLaneChangeEffect()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    public void updateHitSpark()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    public void updateAimedStrike()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    /*Stop and deactivate the unit once it has left the view
     */
    public void stopOutOfView()
    {
        // A unit not facing left is removed once its hitbox is wholly left of the view; a unit facing
        // left is removed once its hitbox is wholly right of it.
        if (!facingLeft && posX + hitRight < GameScreen.camX || facingLeft && posX + hitLeft > GameScreen.camX + 176)
        {
                        velX = 0;
                        velY = 0;
                        inPlay = false;
        }
    }

    /*Stop and deactivate the unit once it has left the view,
     * and set its speed from its state
     */
    public void stopOutOfViewAndDash()
    {
        if (!facingLeft && posX + hitRight < GameScreen.camX || facingLeft && posX + hitLeft > GameScreen.camX + 176)
        {
                        velX = 0;
                        velY = 0;
                        inPlay = false;
        }
        // This runs even right after the deactivation above. In state 0, once ready, velX becomes 2560
        // (10 pixels per tick); in state 1, once ready, the unit stops.
        if (state == 0)
        {
            if (ready)
            {
            velX = 2560;
            }
        }
        else if (state == 1)
        {
            if (ready)
            {
                velX = 0;
            }
        }
    }

    public void updateDeathEffect()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    public void updateCounterEffect()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    public void updateAttackStartEffect()
    {
        if (ready)
        {
            inPlay = false;
        }
    }

    //Keeps the unit at the player's X position
    public void followLeader()
    {
        // X follows the player on every call, while Y stays fixed at 219.
        posX = player.posX;
        posY = 219;
        switch (state)
        {
        case 0:
            if (!bonusActive)
            {
                setAnimation(2, true);
            }
            break;
        case 1:
            // State 1 waits until the player's counterImmunityTicks run out.
            if (player.counterImmunityTicks <= 0)
            {
                setAnimation(2, true);
            }
            break;
        }
    }

    /*Run the selected action if currentMp is high enough,
     * otherwise show a message
     */
    public void castAimedSkill()
    {

        // Once ready in state 0, the unit removes itself and clears aimingMode before reading the shared
        // selectedIndex; -1 means no choice, and the index is left unchanged.
        switch (state)
        {
            case 0:
                if (ready)
                {
                    inPlay = false;
                    aimingMode = false;
                    if (selectedIndex == -1)
                    {
                        break;
                    }
                    if (selectedIndex == 0)
                    {
                        // Each choice needs currentMp to be at least column 2 of its skillParams row, using rows 5,
                        // 6 and 4 for choices 0, 1 and 2. If so, the player switches to action 16, 17 or 15;
                        // otherwise messages[0] is shown.
                        if (currentMp >= skillParams[5][2])
                        {
                            Unit leader = player;
                            leader.changeAction(16);
                        }
                        else
                        {
                            GameScreen.showMessage(messages[0]);
                        }

                    }
                    else if (selectedIndex == 1)
                    {
                        if (currentMp >= skillParams[6][2])
                        {
                            Unit leader = player;
                            leader.changeAction(17);
                        }
                        else
                        {
                            GameScreen.showMessage(messages[0]);
                        }

                    }
                    else if (selectedIndex == 2)
                    {
                        if (currentMp >= skillParams[4][2])
                        {
                            Unit leader = player;
                            leader.changeAction(15);
                        }
                        else
                        {
                            GameScreen.showMessage(messages[0]);
                        }

                    }
                    // Reset here so that each choice is acted on only once.
                    selectedIndex = -1;
                }
                break;
        }

    }

    /**
     * Runs one unit's behaviour each tick as a state machine keyed on state, in two variants:
     * updateBasic reads its attack odds from row 1 of bossAttackOdds, and updateAdvanced reads them
     * from row 2 and adds a timed volley of spawned actors. Both variants call handleFallAndLanding
     * first. They then treat pauseTicks as a freeze, tick down cooldowns, and call
     * summonReinforcements at each fifth of hp lost, and only after that dispatch on the state.
     * Decisions compare this unit's posX and lane with the shared static player, and changes go
     * through startAttack, setAnimation and approachOrRetreat, with most states waiting for ready
     * and a clear inAir flag. Statics such as bonusActive, lockedTarget, comboTimeout and comboHits
     * are shared by every Unit and are reset here when this unit's hp run out.
     */

    /**
     * Runs one tick of the row 1 behaviour. Movement happens before the freeze check, so a unit
     * under pauseTicks still moves with whatever velX and velY it already had.
     */
    public void updateBasic() {
        handleFallAndLanding(true);
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
            return;
        }
        // Blocking lasts only while the shared bonusActive is set. It drops on the first unfrozen
        // tick after bonusActive clears.
        if (!bonusActive && this.attackSuppressed) {
            this.attackSuppressed = false;
        }
        if (this.damageNumberTicks > 0) {
            this.damageNumberTicks--;
        }
        // each time hp falls past another fifth of its maximum, release held targets
        if (this.hpFifthsLost == 0 && this.hp <= (this.maxHp * 4) / 5) {
            // Worked example: with maxHp 7, the integer thresholds are 28/5=5, 21/5=4,
            // 14/5=2 and 7/5=1. Only one branch of the chain can fire per tick, so a drop from 7
            // straight to 0 releases on four ticks in a row.
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 1 && this.hp <= (this.maxHp * 3) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 2 && this.hp <= (this.maxHp * 2) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 3 && this.hp <= (this.maxHp * 1) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        }
        // Cases 14, 15 and 16 move to animations 17, 18 and 19. Cases 17 to 19 end each attack
        // with animation 1 and a chance to start attack 14 again.
        switch (this.state) {
            case 0:
                // State 0 spends one tick of cooldown every frame, whichever distance band the
                // player is in.
                this.actionCountdown--;
                // Close band: horizontal distance within attackDistance. An attack needs an expired
                // cooldown, the same lane and attackSuppressed clear; otherwise
                // approachOrRetreat(false) runs.
                if (Math.abs(player.posX - this.posX) <= this.attackDistance) {
                    if (this.actionCountdown > 0 || this.lane != player.lane || this.attackSuppressed) {
                        if (this.actionCountdown <= 0 || this.lane != player.lane) {
                            approachOrRetreat(false);
                        } else {
                            approachOrRetreat(false);
                        }
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.actionCountdown = this.actionInterval;
                        this.velX = 0;
                        this.velY = 0;
                        // The roll compares against cumulative thresholds in
                        // bossAttackOdds[1][0..2]. For example, with 40, 70 and 100, a roll of 55
                        // picks the second attack, and a roll at or above the last threshold starts
                        // nothing.
                        if (stunTicks <= 0) {
                            startAttack(14, 17, true);
                        } else {
                            int roll = GameScreen.randomRange(0, 99);
                            if (roll < bossAttackOdds[1][0]) {
                                startAttack(14, 17, true);
                            } else if (roll < bossAttackOdds[1][1]) {
                                startAttack(15, 18, true);
                            } else if (roll < bossAttackOdds[1][2]) {
                                startAttack(16, 19, true);
                            }
                        }
                    }
                } else if (Math.abs(player.posX - this.posX) <= this.nearRange) {
                    // Mid band, up to nearRange: the lane does not matter here, only an expired
                    // cooldown and attackSuppressed clear.
                    if (this.actionCountdown > 0 || this.attackSuppressed) {
                        approachOrRetreat(false);
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.actionCountdown = this.actionInterval;
                        this.velX = 0;
                        this.velY = 0;
                        // Columns 3 to 5 work like the close-band roll, but a roll past column 5
                        // falls back to approachOrRetreat(false).
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[1][3]) {
                            startAttack(14, 17, true);
                        } else if (roll < bossAttackOdds[1][4]) {
                            startAttack(15, 18, true);
                        } else if (roll < bossAttackOdds[1][5]) {
                            startAttack(16, 19, true);
                        } else {
                            approachOrRetreat(false);
                        }
                    }
                }
                // switch lane to follow the player
                if (Math.abs(player.lane - this.lane) != 2) {
                    // A lane change starts with animation 11 and actor 38 when the player is one
                    // lane away and within 10 of posX. Because this runs after the attack code,
                    // setAnimation(11) comes after any attack chosen above in the same tick.
                    if (Math.abs(player.lane - this.lane) == 1 && Math.abs(player.posX - this.posX) < 10) {
                        this.velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        break;
                    }
                } else if (Math.abs(player.posX - this.posX) < 40) {
                    // When the lanes are two apart, the window widens from under 10 to under 40
                    // before the lane change starts.
                    this.velX = 0;
                    setAnimation(11, true);
                    spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    break;
                }
                break;
            case 1:
                // State 1 keeps the cooldown running. Once ready, it turns to face the player and
                // returns to animation 0, but only after volleyTicks has reached zero.
                this.actionCountdown--;
                if (this.ready && !this.inAir && this.volleyTicks <= 0) {
                    this.facingLeft = player.posX > this.posX;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 2:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    // hitCount % 5 == 0 holds at 0, 5, 10 and so on, so a counter that was never
                    // raised also triggers the roll from columns 9 to 11.
                    if (this.hitCount % 5 == 0) {
                        this.hitCount = 0;
                        this.actionCountdown = this.actionInterval;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[1][9]) {
                            startAttack(14, 17, true);
                            break;
                        } else if (roll < bossAttackOdds[1][10]) {
                            startAttack(15, 18, true);
                            break;
                        } else if (roll < bossAttackOdds[1][11]) {
                            startAttack(16, 19, true);
                            break;
                        } else {
                            approachOrRetreat(false);
                            break;
                        }
                    }
                }
                break;
            case 3:
                if (this.ready && !this.inAir) {
                    // The run is over. The code clears the shared attack state and this unit's
                    // lock, then spawns actor 37. If countLivingEnemies(true) reports none, it
                    // widens mapMaxX to mapLimitX and calls showGoSign.
                    if (this.hp <= 0) {
                        comboTimeout = 0;
                        comboHits = 0;
                        bonusActive = false;
                        if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                        this.hasGravity = true;
                        spawnActor(37, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.inPlay = false;
                        if (countLivingEnemies(true) == 0) {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            showGoSign();
                            break;
                        }
                    } else {
                        // Presses remain, so only the shared counters are zeroed and the unit goes
                        // to animation 5.
                        comboTimeout = 0;
                        comboHits = 0;
                        setAnimation(5, true);
                        break;
                    }
                }
                break;
            case 4:
                // velX is divided by 256 each tick. For example, 2560 adds 10 per tick, so after
                // 18 ticks the total of 180 passes 176 and the unit stops with animation 3.
                this.distanceMoved += this.velX >> 8;
                // At the edge of view, the right edge posX + hitRight may not pass camX + 176 and
                // the left edge may not pass camX. The unit is pushed back inside and given a new
                // speed and animation 8.
                if (this.posX + this.hitRight >= GameScreen.camX + 176) {
                    // The sign depends on facingLeft and the player's side together. facingLeft
                    // with the player to the left gives -2560, facingLeft with the player to the
                    // right gives 2560, and the other facing flips both.
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = (GameScreen.camX + 176) - this.hitRight;
                    setAnimation(8, true);
                    this.hasGravity = true;
                    this.distanceMoved = 0;
                } else if (this.posX + this.hitLeft <= GameScreen.camX) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameScreen.camX - this.hitLeft;
                    setAnimation(8, true);
                    this.hasGravity = true;
                    this.distanceMoved = 0;
                } else if (this.distanceMoved <= -176 || this.distanceMoved >= 176) {
                    this.velX = 0;
                    this.distanceMoved = 0;
                    setAnimation(3, true);
                    this.hasGravity = true;
                    break;
                }
                break;
            case 5:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    this.actionCountdown = this.actionInterval;
                    int roll = GameScreen.randomRange(0, 99);
                    if (roll < bossAttackOdds[1][6]) {
                        startAttack(14, 17, true);
                        break;
                    } else if (roll < bossAttackOdds[1][7]) {
                        startAttack(15, 18, true);
                        break;
                    } else if (roll < bossAttackOdds[1][8]) {
                        startAttack(16, 19, true);
                        break;
                    } else {
                        approachOrRetreat(false);
                        break;
                    }
                }
                break;
            case 6:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(3, true);
                    break;
                }
                break;
            case 7:
                if (!this.inAir) {
                    // A hop with velY -1536. For example, facingLeft true with the player to the
                    // right gives velX -1536. This state does not wait for ready.
                    this.velX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
                    this.velY = -1536;
                    setAnimation(13, true);
                    break;
                }
                break;
            case 8:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(5, true);
                    break;
                }
                break;
            case 9:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(10, true);
                    break;
                }
                break;
            case 10:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 11:
                // velX is zeroed on every tick of state 11, ready or not, so the unit stands still
                // while it waits.
                this.velX = 0;
                if (this.ready && !this.inAir) {
                    if (Math.abs(player.lane - this.lane) == 2) {
                        // When the lanes are two apart, the unit only steps one lane closer and
                        // posX is unchanged. A one-lane gap puts it on the player's lane and also
                        // places it beside the player.
                        this.lane += (player.lane > this.lane ? 1 : -1);
                    } else if (Math.abs(player.lane - this.lane) == 1) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                        // positions 50 to 65 pixels away from the player
                        if (player.posX <= GameScreen.mapMinX + 65) {
                            // Near the left map edge the unit always lands 50 to the right. For
                            // example, a player at mapMinX + 60 puts it at mapMinX + 110.
                            this.posX = player.posX + 50;
                        } else if (player.posX >= GameScreen.mapMaxX - 65) {
                            this.posX = player.posX - 50;
                        } else {
                            // Away from the edges, the four results choose 50 or 65 on either side
                            // of the player, chosen by player.facingLeft.
                            int roll = GameScreen.randomRange(0, 3);
                            if (roll == 0) {
                                this.posX = player.posX + (player.facingLeft ? 50 : -50);
                            } else if (roll == 1) {
                                this.posX = player.posX + (player.facingLeft ? -50 : 50);
                            } else if (roll == 2) {
                                this.posX = player.posX + (player.facingLeft ? 65 : -65);
                            } else if (roll == 3) {
                                this.posX = player.posX + (player.facingLeft ? -65 : 65);
                            }
                        }
                    }
                    // posY snaps to the lane height even when the gap was neither 1 nor 2 and the
                    // lane is unchanged.
                    this.posY = lanePositions[this.lane];
                    spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    setAnimation(12, true);
                    break;
                }
                break;
            case 12:
                this.velX = 0;
                if (this.ready && !this.inAir) {
                    setAnimation(0, true);
                    break;
                }
                break;
            case 13:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    // Landing from the hop of state 7 puts posY back on the lane height.
                    this.posY = lanePositions[this.lane];
                    setAnimation(0, true);
                    break;
                }
                break;
            case 14:
                if (this.ready && !this.inAir) {
                    setAnimation(17, true);
                    break;
                }
                break;
            case 15:
                if (this.ready && !this.inAir) {
                    setAnimation(18, true);
                    break;
                }
                break;
            case 16:
                if (this.ready && !this.inAir) {
                    // Captures where the player stands now, so case 19 spawns at this stored spot
                    // and not at the player's later position.
                    this.targetX = player.posX;
                    this.targetY = lanePositions[player.lane];
                    this.params[0] = (short) player.lane;
                    setAnimation(19, true);
                    break;
                }
                break;
            case 17:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Columns 12 to 14 give the chance that a finished attack is followed at once
                    // by startAttack(14, 17, true).
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[1][12]) {
                        startAttack(14, 17, true);
                        break;
                    }
                }
                break;
            case 18:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Actor 36 appears hitBottom + 40 below posY, in the unit's own lane.
                    spawnActor(36, 0, this.facingLeft, false, this.posX, this.posY + this.hitBottom + 40, 0, 0, 0, this.lane);
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[1][13]) {
                        startAttack(14, 17, true);
                        break;
                    }
                }
                break;
            case 19:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    // spawnFromPrototype must return a Unit here, because boxOpened and dyingTicks
                    // are set on the result without a check.
                    Unit spawned = spawnFromPrototype(19, 1, this.targetX, this.targetY, this.params[0]);
                    spawned.boxOpened = true;
                    spawned.dyingTicks = 150;
                    setAnimation(1, true);
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[1][14]) {
                        startAttack(14, 17, true);
                        break;
                    }
                }
                break;
            // Unknown states do nothing beyond the timer work above.
            default:
                return;
        }
    }

    /**
     * Same tick order and states as updateBasic, with these differences: it uses bossAttackOdds row
     * 2, adds a projectile volley driven by volleyTicks, gives attacks 15 and 16 forward speed, and
     * lets attacks 18 and 19 repeat themselves.
     */
    public void updateAdvanced() {
        handleFallAndLanding(true);
        if (this.pauseTicks > 0) {
            this.pauseTicks--;
            return;
        }
        if (!bonusActive && this.attackSuppressed) {
            this.attackSuppressed = false;
        }
        if (this.damageNumberTicks > 0) {
            this.damageNumberTicks--;
        }
        // each time hp falls past another fifth of its maximum, release held targets
        if (this.hpFifthsLost == 0 && this.hp <= (this.maxHp * 4) / 5) {
            // Same fifth thresholds as updateBasic. For example, maxHp 10 gives
            // releases at 8, 6, 4 and 2.
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 1 && this.hp <= (this.maxHp * 3) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 2 && this.hp <= (this.maxHp * 2) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        } else if (this.hpFifthsLost == 3 && this.hp <= (this.maxHp * 1) / 5) {
            if (this.reinforcementIds[0] != -1) {
                summonReinforcements();
            }
            this.hpFifthsLost++;
        }
        // Counting from 25, the value seen at the top of each tick is 24, 16, 8 and 1 on the 2nd,
        // 10th, 18th and 25th following ticks. Those ticks fire actor 41 at the heights of lanes
        // 0, 1, 2 and 0 with speed argument 3072. A frozen tick skips the decrement and so
        // stretches the volley.
        if (this.volleyTicks > 0) {
            if (this.volleyTicks == 24) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[0], 3072, 0, this.attackPower, 0);
            } else if (this.volleyTicks == 16) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[1], 3072, 0, this.attackPower, 1);
            } else if (this.volleyTicks == 8) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[2], 3072, 0, this.attackPower, 2);
            } else if (this.volleyTicks == 1) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[0], 3072, 0, this.attackPower, 0);
            }
            this.volleyTicks--;
        }
        // Row 2 columns follow the same layout as row 1 in updateBasic.
        switch (this.state) {
            case 0:
                this.actionCountdown--;
                if (Math.abs(player.posX - this.posX) <= this.attackDistance) {
                    if (this.actionCountdown > 0 || this.lane != player.lane || this.attackSuppressed) {
                        if (this.actionCountdown <= 0 || this.lane != player.lane) {
                            approachOrRetreat(false);
                        } else {
                            approachOrRetreat(false);
                        }
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.actionCountdown = this.actionInterval;
                        this.velX = 0;
                        this.velY = 0;
                        // Unlike updateBasic, this ignores stunTicks, and a roll past column 2
                        // falls back to approachOrRetreat(false).
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[2][0]) {
                            startAttack(14, 17, true);
                        } else if (roll < bossAttackOdds[2][1]) {
                            startAttack(15, 18, true);
                        } else if (roll < bossAttackOdds[2][2]) {
                            startAttack(16, 19, true);
                        } else {
                            approachOrRetreat(false);
                        }
                    }
                } else if (Math.abs(player.posX - this.posX) <= this.nearRange) {
                    if (this.actionCountdown > 0 || this.attackSuppressed) {
                        approachOrRetreat(false);
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.actionCountdown = this.actionInterval;
                        this.velX = 0;
                        this.velY = 0;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[2][3]) {
                            startAttack(14, 17, true);
                        } else if (roll < bossAttackOdds[2][4]) {
                            startAttack(15, 18, true);
                        } else if (roll < bossAttackOdds[2][5]) {
                            startAttack(16, 19, true);
                        } else {
                            approachOrRetreat(false);
                        }
                    }
                }
                // Same lane-change windows as updateBasic: under 10 for a one-lane gap, under 40
                // for a two-lane gap.
                if (Math.abs(player.lane - this.lane) != 2) {
                    if (Math.abs(player.lane - this.lane) == 1 && Math.abs(player.posX - this.posX) < 10) {
                        this.velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        break;
                    }
                } else if (Math.abs(player.posX - this.posX) < 40) {
                    this.velX = 0;
                    setAnimation(11, true);
                    spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    break;
                }
                break;
            case 1:
                this.actionCountdown--;
                if (this.ready && !this.inAir && this.volleyTicks <= 0) {
                    this.facingLeft = player.posX > this.posX;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 2:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    if (this.hitCount % 5 == 0) {
                        this.hitCount = 0;
                        this.actionCountdown = this.actionInterval;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[2][9]) {
                            startAttack(14, 17, true);
                            break;
                        } else if (roll < bossAttackOdds[2][10]) {
                            startAttack(15, 18, true);
                            break;
                        } else if (roll < bossAttackOdds[2][11]) {
                            startAttack(16, 19, true);
                            break;
                        } else {
                            approachOrRetreat(false);
                            break;
                        }
                    }
                }
                break;
            case 3:
                if (this.ready && !this.inAir) {
                    if (this.hp <= 0) {
                        comboTimeout = 0;
                        comboHits = 0;
                        bonusActive = false;
                        if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                        this.hasGravity = true;
                        spawnActor(37, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.inPlay = false;
                        if (countLivingEnemies(true) == 0) {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            showGoSign();
                            break;
                        }
                    } else {
                        comboTimeout = 0;
                        comboHits = 0;
                        setAnimation(5, true);
                        break;
                    }
                }
                break;
            case 4:
                // Same pacing as updateBasic: velX >> 8 is added each tick until the total reaches
                // 176 either way.
                this.distanceMoved += this.velX >> 8;
                if (this.posX + this.hitRight >= GameScreen.camX + 176) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = (GameScreen.camX + 176) - this.hitRight;
                    setAnimation(8, true);
                    this.hasGravity = true;
                    this.distanceMoved = 0;
                } else if (this.posX + this.hitLeft <= GameScreen.camX) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = GameScreen.camX - this.hitLeft;
                    setAnimation(8, true);
                    this.hasGravity = true;
                    this.distanceMoved = 0;
                } else if (this.distanceMoved <= -176 || this.distanceMoved >= 176) {
                    this.velX = 0;
                    this.distanceMoved = 0;
                    setAnimation(3, true);
                    this.hasGravity = true;
                    break;
                }
                break;
            case 5:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    this.actionCountdown = this.actionInterval;
                    int roll = GameScreen.randomRange(0, 99);
                    if (roll < bossAttackOdds[2][6]) {
                        startAttack(14, 17, true);
                        break;
                    } else if (roll < bossAttackOdds[2][7]) {
                        startAttack(15, 18, true);
                        break;
                    } else if (roll < bossAttackOdds[2][8]) {
                        startAttack(16, 19, true);
                        break;
                    } else {
                        approachOrRetreat(false);
                        break;
                    }
                }
                break;
            case 6:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(3, true);
                    break;
                }
                break;
            case 7:
                if (!this.inAir) {
                    this.velX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
                    this.velY = -1536;
                    setAnimation(13, true);
                    break;
                }
                break;
            case 8:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(5, true);
                    break;
                }
                break;
            case 9:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(10, true);
                    break;
                }
                break;
            case 10:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 11:
                this.velX = 0;
                if (this.ready && !this.inAir) {
                    if (Math.abs(player.lane - this.lane) == 2) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                    } else if (Math.abs(player.lane - this.lane) == 1) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                        // Edge rules match updateBasic: within 65 of either map edge, the unit
                        // lands 50 toward the open side of the player.
                        if (player.posX <= GameScreen.mapMinX + 65) {
                            this.posX = player.posX + 50;
                        } else if (player.posX >= GameScreen.mapMaxX - 65) {
                            this.posX = player.posX - 50;
                        } else {
                            int roll = GameScreen.randomRange(0, 3);
                            if (roll == 0) {
                                this.posX = player.posX + (player.facingLeft ? 50 : -50);
                            } else if (roll == 1) {
                                this.posX = player.posX + (player.facingLeft ? -50 : 50);
                            } else if (roll == 2) {
                                this.posX = player.posX + (player.facingLeft ? 65 : -65);
                            } else if (roll == 3) {
                                this.posX = player.posX + (player.facingLeft ? -65 : 65);
                            }
                        }
                    }
                    this.posY = lanePositions[this.lane];
                    spawnActor(38, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                    setAnimation(12, true);
                    break;
                }
                break;
            case 12:
                this.velX = 0;
                if (this.ready && !this.inAir) {
                    setAnimation(0, true);
                    break;
                }
                break;
            case 13:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    this.posY = lanePositions[this.lane];
                    setAnimation(0, true);
                    break;
                }
                break;
            case 14:
                if (this.ready && !this.inAir) {
                    setAnimation(17, true);
                    break;
                }
                break;
            case 15:
                if (this.ready && !this.inAir) {
                    // Attack 15 gets velX 2048 whatever facingLeft says. Cases 17 to 19 zero it
                    // again when they finish.
                    this.velX = 2048;
                    setAnimation(18, true);
                    break;
                }
                break;
            case 16:
                if (this.ready && !this.inAir) {
                    this.velX = 2048;
                    setAnimation(19, true);
                    break;
                }
                break;
            case 17:
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[2][12]) {
                        startAttack(14, 17, true);
                        break;
                    }
                }
                break;
            case 18:
                // With animStep at 3, the unit is stopped on every tick before ready is
                // checked, which cancels the speed set by case 15 or 16.
                if (this.animStep == 3) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // The speed argument takes its sign from facingLeft: -3072 when it is true,
                    // 3072 otherwise, while false is passed as the spawned actor's own facing
                    // flag.
                    spawnActor(41, 0, false, false, this.posX, this.posY, this.facingLeft ? -3072 : 3072, 0, this.attackPower, this.lane);
                    // Column 13 gives the chance to start attack 15 again rather than attack 14.
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[2][13]) {
                        startAttack(15, 18, true);
                        break;
                    }
                }
                break;
            case 19:
                if (this.animStep == 3) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.ready && !this.inAir) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Starts the volley countdown handled near the top of the method, and case 1
                    // holds the unit until it reaches zero.
                    this.volleyTicks = 25;
                    // Column 14 gives the chance to call startAttack(16, 19, true) again
                    // straight away.
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[2][14]) {
                        startAttack(16, 19, true);
                        break;
                    }
                }
                break;
            default:
                return;
        }
    }

    /**
     * Runs every actor in a lane-based brawler, storing position, velocity, health, timers and a
     * state number per instance, with velocities in 8-bit fixed point (velX >> 8 gives whole
     * pixels). tickAi is the per-tick brain of a boss-like unit: it moves first, then honours
     * pauses, then releases targets as health drops by fifths, then dispatches on state and picks
     * attacks by rolling against cumulative thresholds in bossAttackOdds[0]. The chase, engage and
     * approach methods are simpler per-tick behaviours that end in approachOrRetreat or in patrol
     * and followWaypoints. Static fields share the player and helper sprites, which the static
     * methods drive by setting inPlay and an actionCountdown.
     */



 /* ------------------------------ AI ------------------------------ */

    public void tickAi() {
        // Movement runs before the pause check, so a paused unit still falls and slides.
        handleFallAndLanding(true);

        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        // Blocking lasts only while the shared bonusActive flag is set.
        if (!bonusActive && attackSuppressed) attackSuppressed = false;
        if (damageNumberTicks > 0) damageNumberTicks--;

        // Each lost fifth of the health releases the targets once
        if (hpFifthsLost == 0 && hp <= maxHp * 4 / 5) {
            // reinforcementIds[0] of -1 turns the releases off but the stage still advances.
            if ( reinforcementIds[0] != -1) summonReinforcements();
            hpFifthsLost++;
        } else if (hpFifthsLost == 1 && hp <= maxHp * 3 / 5) {
            if ( reinforcementIds[0] != -1) summonReinforcements();
            hpFifthsLost++;
        } else if (hpFifthsLost == 2 && hp <= maxHp * 2 / 5) {
            if ( reinforcementIds[0] != -1) summonReinforcements();
            hpFifthsLost++;
        } else if (hpFifthsLost == 3 && hp <= maxHp * 1 / 5) {
            if ( reinforcementIds[0] != -1) summonReinforcements();
            hpFifthsLost++;
        }

        switch (state) {

            case 0:
                actionCountdown--;
                // Heal a fifth of the health when nearly dead
                if (hp <= maxHp/20){
                    actionCountdown = actionInterval;
                    velX = 0;
                    velY = 0;
                    hp += maxHp/5;
                    setAnimation(1, true);
                    spawnActor(36, 0, facingLeft, false, posX, posY - 30, 0, 0, 0, lane);
                    break;
                }
                // Attack range is tested before near range, and each uses its own three thresholds
                // from bossAttackOdds[0].
                if (Math.abs(player.posX - posX) <= attackDistance) {
                    if (actionCountdown <= 0 && lane == player.lane && !attackSuppressed) {
                        facingLeft = player.posX > posX;
                        actionCountdown = actionInterval;
                        velX = 0;
                        velY = 0;
                        int roll = GameScreen.randomRange(0, 99);
                        // Thresholds are cumulative: with values 30, 60 and 90, a roll of 45 picks
                        // the second action and a roll of 95 falls through to approachOrRetreat.
                        if (roll < bossAttackOdds[0][0]) startAttack(14, 17, true);
                        else if (roll < bossAttackOdds[0][1]) startAttack(15, 18, true);
                        else if (roll < bossAttackOdds[0][2]) startAttack(16, 19, true);
                        else approachOrRetreat(false);
                    } else if (actionCountdown > 0 && lane == player.lane && ready) {
                        velX = 0;
                        setAnimation(1, true);

                    } else approachOrRetreat(false);
                } else if (Math.abs(player.posX - posX) <= nearRange) {
                    if (actionCountdown <= 0 && !attackSuppressed && lane == player.lane) {
                        facingLeft = player.posX > posX;
                        actionCountdown = actionInterval;
                        velX = 0;
                        velY = 0;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[0][3]) startAttack(14, 17, true);
                        else if (roll < bossAttackOdds[0][4]) startAttack(15, 18, true);
                        else if (roll < bossAttackOdds[0][5]) startAttack(16, 19, true);
                        else approachOrRetreat(false);
                    } else approachOrRetreat(false);
                }
                // Runs after the range logic in the same tick. When the player is two lanes away
                // within 40 px, or one lane away within 10 px, the unit stops, enters animation 11
                // and spawns actor 38; state 11 then shifts it a lane.
                if (Math.abs(player.lane - lane) == 2) {
                    if (Math.abs(player.posX - posX) < 40) {
                        velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    }
                } else if (Math.abs(player.lane - lane) == 1) {
                    if (Math.abs(player.posX - posX) < 10) {
                        velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    }
                }
                break;

            case 1:
                actionCountdown--;
                if (ready && !inAir) {
                    facingLeft = player.posX > posX;
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation(0, true);
                    // Counts hits taken in this state; a multiple of 5, including zero, triggers a
                    // counterattack using thresholds 9 to 11.
                    if (hitCount % 5 == 0) {
                        hitCount = 0;
                        actionCountdown = actionInterval;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < bossAttackOdds[0][9]) startAttack(14, 17, true);
                        else if (roll < bossAttackOdds[0][10]) startAttack(15, 18, true);
                        else if (roll < bossAttackOdds[0][11]) startAttack(16, 19, true);
                        else approachOrRetreat(false);
                    }
                }
                break;
            case 3:
                if (ready && !inAir) {
                    // On death, the shared timers and bonus are reset, actor 37 is spawned and the
                    // unit is deactivated. If no visible actors remain, the map is opened to
                    // mapLimitX and goSign is shown for 30 ticks.
                    if (hp <= 0) {
                        comboTimeout = 0;
                        comboHits = 0;
                        bonusActive = false;
                        if (lockedTarget == this) lockedTarget = null;
                        hasGravity = true;
                        spawnActor(37, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                        inPlay = false;
                        if (countLivingEnemies(true) == 0) {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            showGoSign();
                        }
                    } else {
                        comboTimeout = 0;
                        comboHits = 0;
                        setAnimation(5, true);
                    }
                }
                break;

            case 4:
                // Accumulates the pixels travelled this tick so the slide can be stopped after 176
                // px in either direction.
                distanceMoved += velX >> 8;
                // The view is 176 px wide starting at camX; a unit reaching either edge is clamped
                // inside and bounced at 10 px per tick (2560 >> 8).
                if ((posX + hitRight) >= GameScreen.camX + 176) {

                    // With facingLeft true the sign points towards the player, otherwise away:
                    // facingLeft true and the player to the left gives -2560.
                    velX = facingLeft ? (player.posX < posX ? -2560 : 2560) : (player.posX < posX ? 2560 : -2560);

                    posX = GameScreen.camX + 176 - hitRight;
                    setAnimation( 8, true );
                    hasGravity = true;
                    distanceMoved = 0;

                } else if ((posX + hitLeft) <= GameScreen.camX) {

                    velX = facingLeft ? (player.posX < posX ? -2560 : 2560) : (player.posX < posX ? 2560 : -2560);

                    posX = GameScreen.camX - hitLeft;
                    setAnimation( 8, true );
                    hasGravity = true;
                    distanceMoved = 0;

                } else if( distanceMoved <= -176 || distanceMoved >= 176 ){
                    velX = 0;
                    distanceMoved = 0;
                    setAnimation( 3, true );
                    hasGravity = true;
                }
                break;

            case 5:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation(0, true);
                    actionCountdown = actionInterval;
                    int roll = GameScreen.randomRange(0, 99);
                    if (roll < bossAttackOdds[0][6]) startAttack(14, 17, true);
                    else if (roll < bossAttackOdds[0][7]) startAttack(15, 18, true);
                    else if (roll < bossAttackOdds[0][8]) startAttack(16, 19, true);
                    else approachOrRetreat(false);
                }
                break;
            case 6:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation( 3, true );
                }
                break;
            case 7:
                if (!inAir) {
                    // 1536 is 6 px per tick; the horizontal sign is chosen as in state 4, with a
                    // fixed vertical speed of -1536.
                    velX = facingLeft ? (player.posX > posX ? -1536 : 1536) : (player.posX > posX ? 1536 : -1536);
                    velY = -1536;
                    setAnimation( 13, true );
                }
                break;
            case 8:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation( 5, true );
                }
                break;
            case 9:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation( 10, true );
                }
                break;
            case 10:
                if (ready && !inAir) {
                    velX = 0;
                    setAnimation( 0, true );
                }
                break;
            case 11:
                velX = 0;
                if (ready && !inAir) {

                    // Both lane gaps step one lane towards the player, so a gap of 2 needs two
                    // passes through this state.
                    if (Math.abs(player.lane - lane) == 2) {

                        lane += player.lane > lane ? 1 : -1;
                    } else if (Math.abs(player.lane - lane) == 1) {

                        lane += player.lane > lane ? 1 : -1;

                        // Near either map edge the unit lands 50 px on the open side; otherwise
                        // one of four offsets of 50 or 65 px in front of or behind the player is
                        // rolled.
                        if (player.posX <= GameScreen.mapMinX + 65) posX = player.posX + 50;
                        else if (player.posX >= GameScreen.mapMaxX - 65) posX = player.posX - 50;
                        else {

                            int roll = GameScreen.randomRange(0, 3);
                            if (roll == 0) posX = player.posX + (player.facingLeft ? 50 : -50);
                            else if (roll == 1) posX = player.posX + (player.facingLeft ? -50 : 50);
                            else if (roll == 2) posX = player.posX + (player.facingLeft ? 65 : -65);
                            else if (roll == 3) posX = player.posX + (player.facingLeft ? -65 : 65);
                        }


                    }

                    // y snaps to the new lane's row; lane must remain 0 to 4 for this lookup.
                    posY = lanePositions[lane];

                    spawnActor(38, 0, facingLeft, false, posX, posY, 0, 0, 0, lane);
                    setAnimation( 12, true );
                }
                break;
            case 12:
                velX = 0;
                if (ready && !inAir) {
                    setAnimation( 0, true );
                }
                break;
            case 13:
                if ( ready && !inAir ) {
                    velX = 0;
                    velY = 0;
                    posY = lanePositions[lane];
                    setAnimation( 0, true );
                }
                break;
            case 14:
                if ( ready && !inAir ) {
                    setAnimation( 17, true );
                }
                break;
            case 15:
                if ( ready && !inAir ) {
                    setAnimation( 18, true );
                    // Loads five shots, which state 18 spends one per ready tick.
                    params[0] = 5;
                }
                break;

            case 16:
                if ( ready && !inAir ) {
                    velX = 3072;
                    setAnimation( 19, true );
                }
                break;
            case 17:
                if ( ready && !inAir ) {

                    velX = 0;
                    velY = 0;
                    setAnimation( 1, true );

                    // After the action ends, bossAttackOdds[0][12] is the chance in 100 to repeat
                    // the same action; states 18 and 19 use indices 13 and 14.
                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[0][12]) startAttack(14, 17, true);
                }
                break;
            case 18:
                if ( ready && !inAir ) {
                    // params[0] holds the number of shots left
                    if ( params[0] > 0 ) {
                        params[0]--;
                        // The shot starts 40 px ahead (+40 when facingLeft is true) on the lane's
                        // row and carries attackPower.
                        spawnActor( 40, 0, facingLeft, false, posX + ( facingLeft ? 40 : -40 ),
                                lanePositions[lane], 0, 0, attackPower, lane );
                        setAnimation( 18, true );
                    } else {

                        velX = 0;
                        velY = 0;
                        setAnimation( 1, true );

                        if (GameScreen.randomRange(0, 99) < bossAttackOdds[0][13]) startAttack(15, 18, true);
                    }
                }
                break;
            case 19:
                if ( ready && !inAir ) {
                    velX = 0;
                    velY = 0;
                    setAnimation( 1, true );

                    if (GameScreen.randomRange(0, 99) < bossAttackOdds[0][14]) startAttack(16, 19, true);
                }
                break;
        }
    }

    public void idleTick() {
        handleFallAndLanding(false);
    }

    /**
     * Pins the unit just above the player's feet (player.posY + player.hitTop - 20) until
     * actionCountdown runs out, then hides it.
     */
    public void followPlayer() {
        actionCountdown--;
        posX = player.posX;
        posY = player.posY + player.hitTop - 20;
        if (actionCountdown <= 0) {
            actionCountdown = 0;
            inPlay = false;
        }
    }


    /**
     * Only state 0 places the unit 30 px inside the right edge of the 176 px view; in other states
     * the timer still falls but inPlay is never cleared here.
     */
    public void updateGoSign() {
        actionCountdown--;
        switch (state) {
            case 0:
                posX = GameScreen.camX + 176 - 30;
                posY = GameScreen.camY + 110;
                if (actionCountdown <= 0) {
                    inPlay = false;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Keeps the unit 60 px inside the right edge, 80 px below camY, each tick until the countdown
     * set by the activate methods ends.
     */
    public void updateWarningSign() {
        actionCountdown--;

        posX = GameScreen.camX + 176 - 60;
        posY = GameScreen.camY + 80;

        if (actionCountdown <= 0) {
            inPlay = false;
        }
    }


    /**
     * Shows goSign for 30 ticks, counted down by whichever tick method runs for it.
     */
    public static void showGoSign() {
        goSign.inPlay = true;
        goSign.actionCountdown = 30;
    }

    public static void showWarningSign() {
        warningSign.inPlay = true;
        warningSign.actionCountdown = 30;
    }

    /**
     * Only when the other unit faces the same way as the player: overheadEffect plays animation 1
     * or 0 by the player's facing for 12 ticks, and counterWindow is set to 12.
     */
    public static void openCounterWindow(Unit other) {
        if (other.facingLeft == player.facingLeft) {
            counterWindow = 12;
            if (player.facingLeft)
                overheadEffect.setAnimation(1, true);
            else
                overheadEffect.setAnimation(0, true);
            overheadEffect.actionCountdown = 12;
            overheadEffect.inPlay = true;
        }
    }

    /**
     * Plays animation 2 for an unblocked hit or 3 for a blocked one, each for 5 ticks.
     */
    public static void showOverheadEffect(boolean blocked) {
        if (!blocked) {
            overheadEffect.setAnimation(2, true);
            overheadEffect.actionCountdown = 5;
            overheadEffect.inPlay = true;
        } else {
            overheadEffect.setAnimation(3, false);
            overheadEffect.actionCountdown = 5;
            overheadEffect.inPlay = true;
        }
    }

    /**
     * Same lane and within attackDistance: the unit stops, marks itself engaged and attacks when
     * its cooldown is over. Farther out, laneFollowMode picks backing off or holding; holding means
     * standing still while engaged and the cooldown runs, or patrolling once engaged clears.
     */
    public void chaseOpponent() {

        if (Math.abs(posX - player.posX) <= attackDistance && lane == player.lane && actionState != 8) {
            velX = 0;
            engaged = true;
            if (actionCountdown <= 0 && !attackSuppressed) {
                facingLeft = player.posX > posX;
                actionCountdown = actionInterval;
                // Kind 17 stores the player's lane position as the aim point before attacking.
                if (kind == 17) {
                    targetX = player.posX;
                    targetY = lanePositions[player.lane];
                }
                startAttack(14, 15, true);
            }
        } else if (Math.abs(posX - player.posX) <= nearRange) {
            if (laneFollowMode == 1 && Math.abs(player.lane - lane) != 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            } else if (laneFollowMode == 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 0 && player.lane == lane) {
                approachOrRetreat(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionCountdown <= 0) engaged = false;
            } else {
                patrol(hasGravity);
            }
        }
    }

    /**
     * During its cooldown and in the player's lane, it retreats at double speed when within 100 px
     * and otherwise idles, skipping the rest. After that, velocity is zeroed every tick before the
     * same range logic as chaseOpponent.
     */
    public void engageTarget() {
        if (actionCountdown > 0 && lane == player.lane) {
            if (Math.abs(player.posX - posX) <= 100) {
                approachOrRetreat(true);
            } else {
                velX = 0;
                velY = 0;
                setAnimation(0, true);
            }
            return;
        }
        velX = 0;
        velY = 0;

        if (Math.abs(posX - player.posX) <= attackDistance && lane == player.lane && actionState != 8) {
            engaged = true;
            facingLeft = player.posX > posX;
            velX = 0;
            if (actionCountdown <= 0 && !attackSuppressed) {
                actionCountdown = actionInterval;
                startAttack(14, 15, true);
            }
        } else if (Math.abs(posX - player.posX) <= nearRange) {
            if (laneFollowMode == 1 && Math.abs(player.lane - lane) != 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            } else if (laneFollowMode == 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 0 && player.lane == lane) {
                approachOrRetreat(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionCountdown <= 0) engaged = false;
            } else {
                patrol(hasGravity);
            }
        }
    }

    /**
     * Matches chaseOpponent except that velX is left untouched on entering attack range, so the
     * unit can keep moving while engaged.
     */
    public void chaseDirect() {
        if (Math.abs(posX - player.posX) <= attackDistance && lane == player.lane && actionState != 8) {
            engaged = true;
            if (actionCountdown <= 0 && !attackSuppressed) {
                facingLeft = player.posX > posX;
                actionCountdown = actionInterval;
                if (kind == 17) {
                    targetX = player.posX;
                    targetY = lanePositions[player.lane];
                }
                startAttack(14, 15, true);
            }
        } else if (Math.abs(posX - player.posX) <= nearRange) {
            if (laneFollowMode == 1 && Math.abs(player.lane - lane) != 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            } else if (laneFollowMode == 2) {
                approachOrRetreat(false);
            } else if (laneFollowMode == 0 && player.lane == lane) {
                approachOrRetreat(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionCountdown <= 0) engaged = false;
                } else {
                    patrol(hasGravity);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionCountdown <= 0) engaged = false;
            } else {
                patrol(hasGravity);
            }
        }
    }

    /**
     * Ignores lanes and uses only the x distance. In range during the cooldown it retreats fast
     * with a random vertical push; in near range it drifts by small random steps and steers
     * vertically when more than 15 px below or 50 px above the player.
     */
    public void approachPlayer() {
        if (Math.abs(player.posX - posX) <= attackDistance && actionState != 8) {
            velX = 0;
            if (actionCountdown <= 0 && !attackSuppressed) {
                facingLeft = player.posX > posX;
                velX = 0;
                velY = 0;
                targetX = player.posX;
                targetY = player.posY;
                actionCountdown = actionInterval;
                startAttack(14, 15, true);
            } else if (state != 15) {
                approachOrRetreat(true);
                velY = GameScreen.randomRange(-1, -3) << 8;
            }
        } else {
            if (Math.abs(player.posX - posX) <= nearRange) {
                if (state != 15) {
                    if (actionCountdown <= 0) {
                        approachOrRetreat(false);
                    } else {
                        velX = 0;
                        if (player.posX > posX) {
                            velX = GameScreen.randomRange(-1, 4) << 8;
                            if (posY > player.posY + 15) {
                                velY = GameScreen.randomRange(-6, -8) << 8;
                            } else if (posY < player.posY - 50) {
                                velY = GameScreen.randomRange(6, 8) << 8;
                            }
                        } else {
                            velX = GameScreen.randomRange(-1, 4) << 8;
                            if (posY > player.posY + 15) {
                                velY = GameScreen.randomRange(-6, -8) << 8;
                            } else if (posY < player.posY - 50) {
                                velY = GameScreen.randomRange(6, 8) << 8;
                            }
                        }
                    }
                }
            } else {
                velX = 0;
                velY = 0;
                setAnimation(1, false);
            }
        }
    }

    /**
     * While reloading in range, it steers towards the point stored at the last attack, and stops
     * once within 5 px on both axes.
     */
    public void approachTarget() {
        if (Math.abs(player.posX - posX) <= attackDistance && actionState != 8) {
            velX = 0;
            if (actionCountdown <= 0 && !attackSuppressed) {
                facingLeft = player.posX > posX;
                velX = 0;
                velY = 0;
                targetX = player.posX;
                targetY = player.posY;
                actionCountdown = actionInterval;
                startAttack(14, 15, true);
            } else if (state != 15) {
                // Steer towards the remembered target point
                velX = (targetX - posX) << 5;
                velY = (targetY - posY) << 5;
                if (posX > targetX - 5 && posX < targetX + 5 && posY > targetY - 5 && posY < targetY + 5) {
                    velX = 0;
                    velY = 0;
                }
            }
        } else {
            if (Math.abs(player.posX - posX) <= nearRange) {
                if (state != 15) {
                    if (actionCountdown <= 0) {
                        approachOrRetreat(false);
                    } else if (posX > targetX - 5 && posX < targetX + 5 && posY > targetY - 5 && posY < targetY + 5) {
                        velX = 0;
                        velY = 0;
                    }
                }
            } else {
                velX = 0;
                velY = 0;
                setAnimation(1, false);
            }
        }
    }

    /**
     * velX takes walkSpeed's magnitude, doubled when attack is true. Facing is set from the
     * player's side, and attack flips which way the unit faces, so handleFallAndLanding decides the
     * actual direction.
     */
    public void approachOrRetreat(boolean attack) {
        velX = attack ? (walkSpeed << 1) : walkSpeed;
        if (posX > player.posX) facingLeft = attack;
        else facingLeft = !attack;
    }

    /**
     * Only units with 5-entry params follow waypoints; the rest stand still.
     */
    public void patrol(boolean chase) {
        if (params.length == 5) {
            followWaypoints(chase);
        } else {
            velX = 0;
            velY = 0;
        }
    }

    public void followWaypoints(boolean chase) {
        if (params == null || params.length != 5) return;
        int speed = Math.abs(params[4]);
        // Ticks in the segment equal its x+y offset divided by the speed. For params {60, 0, 0,
        // -30, 3}: segment 0 gives 20 ticks at velX 768, and segment 1 gives -10, so it uses velY
        // -768 for 10 ticks.
        int ticks = (params[waypointIndex * 2] + params[waypointIndex * 2 + 1]) / speed;
        if (ticks > 0) {
            if (params[waypointIndex * 2] > 0) {
                // In chase mode the speed stays positive and facingLeft carries the direction;
                // otherwise the sign of velX does.
                if (chase) {
                    facingLeft = true;
                    velX = speed << 8;
                } else {
                    velX = speed << 8;
                }
            } else {
                velY = speed << 8;
            }
        } else {
            if (params[waypointIndex * 2] < 0) {
                if (chase) {
                    facingLeft = false;
                    velX = speed << 8;
                } else {
                    velX = -(speed << 8);
                }
            } else {
                velY = -speed << 8;
            }
            // The count is made positive so waypointTicks can reach it.
            ticks = -ticks;
        }
        waypointTicks++;
        if (waypointTicks == ticks) {
            waypointTicks = 0;
            waypointIndex++;
        }
        // With 5 entries this wraps after segment 1, so the route loops over two segments.
        if (waypointIndex >= params.length / 2) {
            waypointIndex = 0;
        }
    }
}
