/**
 * Resolves one frame of collision for the static player against the tile map and against every
 * other unit in the same lane, with most state kept in static fields shared by all units.
 * resolveTileCollision runs first: it snaps the player onto a matching lane floor tile, stops
 * early while pauseTicks is positive, and otherwise calls checkCollisions before deciding whether
 * to start a fall. checkCollisions builds the player's box, widened during a skill, tests it
 * against each unit's box, and then either applies the skill hit to that unit or resolves contact
 * effects such as pickups, screen switches and the player being struck. Positions come from
 * player, while hitTimer, pauseTicks and blinkTimer belong to the receiving instance.
 */
public class Unit {
    public static int entityCount;   // number of active entities
    /**
     * Units scanned by checkCollisions from index 0 up to entityCount; null slots, disabled units
     * and player itself are skipped, so the array must be at least entityCount long.
     */
    public static Unit[] backupSlots;
    public static Unit player;
    public static Unit mageActor;
    public static Unit crateSprite;
    public static Unit auxSprite;
    public static Unit altarSprite;
    public static Unit partner;
    public static Unit lockedTarget; // target currently being attacked
    public static Unit companion;
    public short[] frameOffsets;
    /**
     * Per-unit values read on contact: kind 22 passes params[0] to addItem, and kind 30 in state 1
     * reads params[0] and params[1] as new map bounds and params[2] as a rank.
     */
    public short[] params;
    /**
     * Box edges are offsets added to posX and posY, so a box that extends left of or above the
     * unit's position needs a negative hitLeft or hitTop.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * Chooses the enemy attack-box widening, the hit reaction and the contact event; for the
     * combat kinds, states 3, 11 and 12 exclude the unit from being struck.
     */
    public int kind;
    public int state;
    public boolean active = true;
    /**
     * For player, matched against the current skillTargets row; for enemies of kinds 1 to 3, steps
     * 1, 3 or 4 decide whether the attack box is widened and whether contact hurts.
     */
    public int comboStep;
    public boolean facingLeft;
    public boolean enabled;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    /**
     * Units whose frameMark is not -1 take part only when frameMark equals this value; kind 30
     * contact in state 1 can raise it.
     */
    public static int bestRank = 0;
    public static boolean debugMode = false;
    /**
     * When true, the hitCount threshold reaction is skipped; the airY gain on counterX 5 contact
     * is the same in both branches.
     */
    public static boolean hardMode = false;
    /**
     * Compared against fixed codes throughout; when skill filtering is on it picks row counterX -
     * 11 of skillTargets and skillParams, so it must then be between 11 and 26 to stay within
     * skillTargets' sixteen rows.
     */
    public static int counterX = 0;
    /**
     * A floor tile is landed on only if its top edge is at or below cameraY, so floor rows above
     * that line are ignored.
     */
    public static int cameraY = 0;
    /**
     * Written to a struck unit's velY right after computeArc runs in player states 15 and 17.
     */
    public static int cannonPower = 0;
    /**
     * Set to GameScreen.screenTick on each combo increment, so it holds the tick of the latest
     * one.
     */
    public static int color = 0;
    /**
     * Raised at most once per checkCollisions call by player states 18, 19, 20, 24 and 25; states
     * 21 and 26 reset it to zero.
     */
    public static int comboCount = 0;
    /**
     * On counterX 5 contact it rises by 40 percent of energyMax and is capped at energyMax: with
     * 210, 84 is added, so 110 becomes 194 and 150 is capped at 210.
     */
    public static int airY = 110;
    public static int energyMax = 210;
    public static int score = 0;
    public static int fontSize = 10;
    /**
     * Counts skill hits and stops at 99; reaching exactly 15 arms bonusTimer, state 26 resets it,
     * and each full 5 adds a tenth of the target's bonus to the score on a defeat.
     */
    public static int attackRange = 0;
    /**
     * Set to 20 on every skill hit and cleared by player state 26.
     */
    public static int actionTimer = 0;
    /**
     * Incremented on counterX 5 contact with an attack box, and zeroed when the bonus begins.
     */
    public static int hits = 0;
    /**
     * Once true, struck units get blocking set and the hitCount threshold reaction is skipped;
     * cleared by state 26 and by counterX 5 contact.
     */
    public static boolean bonusActive = false;
    /**
     * Armed to 20 when attackRange reaches 15; the next skill hit while it is positive turns
     * bonusActive on and zeroes it.
     */
    public static int bonusTimer = 0;
    /**
     * Index 8 selects the statTable row whose column 12 is compared with a roll from
     * randomRange(1, 100); a value of 0 at index 8 skips the critical check.
     */
    public static byte[] equippedSlots = new byte[10];
    public boolean animated = true;
    /**
     * Set to 15 on the receiving instance when an attack-box contact is taken in counterX 5 or 6.
     */
    public int blinkTimer = 0;
    /**
     * Contact from hostile units is applied only while the receiving instance's value is zero or
     * below.
     */
    public int hitTimer = 0;
    /**
     * Set to 5 on a unit each time it takes a skill hit.
     */
    public int cooldown = 0;
    /**
     * Set to true when a critical doubles the damage; nothing here clears it.
     */
    public boolean boosted = false;
    /**
     * Holds the damage of the most recent skill hit, after any critical doubling.
     */
    public int damageTaken = 0;
    /**
     * Counts hits taken; when it reaches debuffTimer it is reset to zero and may trigger
     * performAction.
     */
    public int hitCount = 0;
    /**
     * Default 4 indexes lanePositions[4], which is 214; units collide only with units in the same
     * lane, and floor tiles 0 to 2 match only lanes 0 to 2.
     */
    public int lane = 4;
    /**
     * Set on struck units while bonusActive is true and never cleared here.
     */
    public boolean blocking = false;
    /**
     * Skill states 18, 20, 22, 24, 25 and 26 set this to 2 on both the receiver and the target; a
     * positive value on the receiver makes resolveTileCollision skip the entity and fall checks.
     */
    public int pauseTicks = 0;
    /**
     * Lowered by each skill hit and may go below zero until the defeat branch sets it to 0.
     */
    public int hp;
    /**
     * Threshold that hitCount must reach before the reaction to repeated hits fires; at 0 or
     * below, every hit reaches it.
     */
    public int debuffTimer;
    /**
     * Score value of this unit; on defeat the score gains bonus plus (attackRange / 5) * (bonus /
     * 10).
     */
    public int bonus;
    /**
     * -1 lets the unit collide at any rank; any other value must equal bestRank.
     */
    public int frameMark = -1;
    /**
     * Passed to healPlayer together with kind and position when the unit is defeated.
     */
    public int evasion = 0;
    /**
     * Passed to DataStore.select before switching to screen 8 for kinds 25, 26, 30 and 33.
     */
    public int lastItem = -1;
    /**
     * Set to 2, 0 or 1 by player states 15, 16 and 17 when the launch reaction applies.
     */
    public int attackMode = -1;
    /**
     * Any positive value blocks the knockback and launch reactions, while damage, hitCount and
     * defeat still apply.
     */
    public int accuracyBonus = 0;
    /**
     * Floor Y per lane, indexed by lane, so lane must be 0 to 4.
     */
    public static final int[] lanePositions = { 168, 184, 208, 164, 214 };
    /**
     * Row counterX - 11 lists the player comboStep values during which the skill counts as a skill
     * hit and widens the hit box; for example, with counterX 12 only steps 1, 5 and 6 count.
     */
    public static final byte[][] skillTargets = { {1,2,3,4,5,6}, {1,5,6},
            {1}, {1}, {1}, {2}, {2}, {1}, {2}, {1}, {2}, {1}, {1}, {1},
            {1}, {1} };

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
            for (int idx = 0; idx < skillTargets[counterX - 11].length; idx++) {
                if (player.comboStep == skillTargets[counterX - 11][idx]) {
                    skillCollisionCheck = true;
                    break;
                }
            }
        }
        // Only the facing side is widened by skillParams[row][0]: a right-facing player at posX
        // 100 with hitRight 20 and a width of 30 gets right = 150, while left stays at posX +
        // hitLeft.
        int left   = player.posX + player.hitLeft
                        - (skillCollisionCheck ? (player.facingLeft ? skillParams[counterX - 11][0] : (short) 0) : 0);
        int right  = player.posX + player.hitRight
                        + (skillCollisionCheck ? (!player.facingLeft ? skillParams[counterX - 11][0] : (short) 0) : 0);
        // For counterX 13 the box is instead shortened from below: with a height of 12, top stays
        // put and bottom moves up by 12; for every other skill, top is raised by 12 and bottom is
        // unchanged.
        int top    = player.posY + player.hitTop
                        - (skillCollisionCheck && counterX != 13 ? skillParams[counterX - 11][1] : 0);
        int bottom = player.posY + player.hitBottom
                        + (skillCollisionCheck ? (counterX != 13 ? 0 : -skillParams[counterX - 11][1]) : 0);
        int result = 0;
        boolean newCombo = false;
        // newCombo limits the combo increment to once per call, however many units the skill
        // strikes.
        for (int entIdx = 0; entIdx < entityCount; ++entIdx) {
            Unit overlap = backupSlots[entIdx];
            if (overlap != null && overlap != player && overlap.enabled
                    && overlap.lane == player.lane) {
                // only checks units of same lane
                if (overlap.frameMark == -1 || overlap.frameMark == bestRank) {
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
                                if (overlap.comboStep == 1
                                        || overlap.comboStep == 3) {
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
                            if (overlap.state == 17 && (overlap.comboStep == 1
                                    || overlap.comboStep == 3)) {
                                hasAttackBox = true;
                                eLeft -= overlap.facingLeft ? 0 : 25;
                                eRight += !overlap.facingLeft ? 0 : 25;
                            }
                            break;
                        // Kind 3 in state 17 widens by 35 on steps 1 and 4 and by 20 on any other
                        // step, so it always has an attack box in that state.
                        case 3:
                            if (overlap.state == 17 && (overlap.comboStep == 1
                                    || overlap.comboStep == 4)) {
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
                                        
                                        // The cap keeps attackRange at 99 or below.
                                        if (attackRange < 99) {
                                            ++attackRange;
                                        }
                                        actionTimer = 20;
                                        // Base damage first, then the critical branch doubles it for the same enemy.
                                        int damage = computeDamage(player.state,
                                                overlap);
                                        
                                        // Only player states up to 26 can crit; a statTable value
                                        // of 15 means a roll of 15 or less doubles 40 damage to
                                        // 80.
                                        if (player.state <= 26) {
                                            int critRoll = GameScreen
                                                    .randomRange(1, 100);
                                            if (equippedSlots[8] > 0 &&
                                                    statTable[equippedSlots[8]][12]
                                                            > 0 && critRoll <=
                                                            statTable[equippedSlots[8]][12]) {
                                                damage <<= 1;
                                                overlap.boosted = true;
                                            }
                                        }
                                        // This check runs before the arming check below, so the
                                        // hit that brings attackRange to 15 only arms bonusTimer,
                                        // and the next skill hit turns the bonus on.
                                        if (bonusTimer > 0 && !bonusActive) {
                                            bonusTimer = 0;
                                            hits = 0;
                                            bonusActive = true;
                                            if (partner != null) {
                                                partner.setAnimation(0, true);
                                            }
                                        }
                                        if (bonusActive && !overlap.blocking) {
                                            overlap.blocking = true;
                                        }
                                        if (attackRange == 15 && bonusTimer <= 0) {
                                            bonusTimer = 20;
                                        }
                                        
                                        // hp may go negative here; the defeat branch later clamps
                                        // it to 0.
                                        overlap.hp -= damage;
                                        overlap.damageTaken = damage;
                                        overlap.cooldown = 5;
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
                                                        && overlap.accuracyBonus <= 0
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
                                                // State 11 sets debugMode on every hit it lands,
                                                // whether or not the knockback applies.
                                                debugMode = true;
                                                break;
                                            case 12:
                                                // Kinds 1 to 3 can be launched up to state 16, other
                                                // kinds only up to state 14, and kinds above 17
                                                // never.
                                                if ((overlap.kind <= 3
                                                        && overlap.state <= 16
                                                        || overlap.kind > 3
                                                        && overlap.state <= 14)
                                                        && overlap.accuracyBonus <= 0 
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
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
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
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 2;
                                                    overlap.setAnimation(6, true);
                                                    
                                                    // computeArc gets 20 for kind 17 and 50 otherwise,
                                                    // and cannonPower is read only after it returns.
                                                    if (overlap.kind == 17)
                                                        computeArc(20, 0);
                                                    else computeArc(50, 0);
                                                    
                                                    overlap.velX = overlap.facingLeft ? (player.facingLeft ? -3*256 : 3*256) : (player.facingLeft ? 3*256 : -3*256);
                                                    overlap.velY = cannonPower;
                                                }
                                                break;
                                            case 16:
                                                if ((overlap.kind <= 3 && overlap.state <= 16 || overlap.kind > 3 && overlap.state <= 14)
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 0;
                                                    overlap.animated = false;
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
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
                                                    overlap.attackMode = 1;
                                                    overlap.setAnimation(6, true);
                                                    
                                                    // The same as state 15 but with 80 for kinds other
                                                    // than 17, and a horizontal speed of 384.
                                                    if (overlap.kind == 17) computeArc(20, 0);
                                                    else computeArc(80, 0);
                                                    
                                                    overlap.velY = cannonPower;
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
                                                    color = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 19:
                                                if (overlap.state < 14
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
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
                                                    color = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 21:
                                                if (overlap.state < 14
                                                        && overlap.accuracyBonus <= 0 && overlap.kind <= 17) {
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
                                                    color = GameScreen.screenTick;
                                                    newCombo = true;
                                                }
                                                break;
                                            case 26: // cancel combo
                                                pauseTicks = 2;
                                                overlap.pauseTicks = 2;
                                                ++overlap.hitCount;
                                                comboCount = 0;
                                                overlap.velX = 0;
                                                // Also ends the bonus and clears attackRange, so the
                                                // next hit starts a fresh count towards 15.
                                                actionTimer = 0;
                                                attackRange = 0;
                                                bonusActive = false;
                                                break;
                                        }
                                        // Runs after the reaction so that hitCount includes this
                                        // hit; hardMode or an active bonus stop this step, so
                                        // hitCount keeps growing past the threshold.
                                        if (overlap.hitCount >= overlap.debuffTimer && !hardMode && !bonusActive) {
                                            overlap.facingLeft = player.facingLeft;
                                            overlap.hitCount = 0;
                                            // Only these kinds are stopped and sent to
                                            // performAction(14, 15, true); kinds 1 to 3 just take
                                            // the player's facing and have hitCount reset.
                                            switch (overlap.kind) {
                                                case 4: case 11: case 12: case 13: case 14: case 15: case 16: case 17: case 18:
                                                    overlap.velX = 0;
                                                    overlap.velY = 0;
                                                    overlap.performAction(14, 15, true);
                                                    break;
                                            }
                                        }
                                        // On defeat the unit is stopped and sent to animation 3,
                                        // and hp is clamped to 0 so later checks see exactly zero.
                                        if (overlap.hp <= 0) {
                                            overlap.velX = 0;
                                            overlap.velY = 0;
                                            overlap.setAnimation(3, true);
                                            // With bonus 100 and attackRange 23: 100 + (23 / 5) *
                                            // (100 / 10) = 100 + 4 * 10 = 140, using integer
                                            // division.
                                            score += (overlap.bonus + (attackRange / 5) * (overlap.bonus / 10));
                                            healPlayer(overlap.kind, overlap.posX, overlap.posY, overlap.lane, overlap.evasion);
                                            overlap.animated = true;
                                            overlap.hp = 0;
                                        }
                                    }
                                    break;
                                // A kind 30 unit in state 0 triggers even from a skill hit,
                                // without needing immediateCollect, and ends the call at once.
                                case 30:
                                    switch (overlap.state) {
                                        case 0:
                                            overlap.enabled = false;
                                            DataStore.select(overlap.lastItem);
                                            GameScreen.pendingLoadFlag = true;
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
                                    // Contact hurts only when hitTimer has run out and counterX is
                                    // neither 7 nor 8; kind 19 also needs its own state to be 0.
                                    if (hitTimer <= 0 && counterX != 7) {
                                        if (counterX == 8) {
                                            break;
                                        }
                                        if (overlap.state == 0) {
                                            receiveHit(overlap);
                                        }
                                    }
                                    break;
                                case 20: case 21:
                                    if (hitTimer <= 0 && counterX != 7) {
                                        if (counterX == 8) {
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
                                            overlap.enabled = false;
                                        }
                                        return 2;
                                    }
                                    break;
                                case 25:
                                    // The effect is shown on every frame of overlap, while the
                                    // screen change needs immediateCollect.
                                    showHitEffect(false);
                                    if (immediateCollect) {
                                        DataStore.select(overlap.lastItem);
                                        GameScreen.pendingLoadFlag = true;
                                        GameScreen.setScreen(8);
                                        return 1;
                                    }
                                    break;
                                case 26:
                                    showHitEffect(false);
                                    if (immediateCollect) {
                                        DataStore.select(overlap.lastItem);
                                        GameScreen.pendingLoadFlag = true;
                                        GameScreen.setScreen(8);
                                        return 1;
                                    }
                                    break;
                                case 30:
                                    switch (overlap.state) {
                                        case 0:
                                            overlap.enabled = false;
                                            DataStore.select(overlap.lastItem);
                                            GameScreen.pendingLoadFlag = true;
                                            GameScreen.setScreen(8);
                                            return 1;
                                        case 1:
                                            // Accepts only ranks at least as high as bestRank, so
                                            // an earlier marker of a lower rank cannot shrink the
                                            // bounds again.
                                            if (overlap.params[2] >= bestRank) {
                                                GameScreen.mapMinX = overlap.params[0];
                                                GameScreen.mapMaxX = overlap.params[1];
                                                bestRank = overlap.params[2];
                                                // mapMaxX is capped at the map's pixel width: bounds
                                                // of 0 and 5000 on a map 100 columns wide with
                                                // 16-pixel tiles give mapMaxX = 1600.
                                                GameScreen.mapMaxX = Math.min(GameScreen.mapMaxX, GameScreen.mapCols * GameScreen.tileW);
                                                overlap.enabled = false;
                                            }
                                            break;
                                    }
                                    break;
                                // Switches to screen 11 without selecting data, unlike kinds 25,
                                // 26 and 33.
                                case 32:
                                    showHitEffect(false);
                                    if (immediateCollect) {
                                        GameScreen.setScreen(11);
                                        return 1;
                                    }
                                    break;
                                case 33:
                                    showHitEffect(false);
                                    if (immediateCollect) {
                                        GameScreen.pendingLoadFlag = true;
                                        DataStore.select(overlap.lastItem);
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
                                    if (hitTimer <= 0 && counterX != 7) {
                                        // In these counterX codes the player takes no contact
                                        // damage from combat kinds.
                                        if (counterX == 8 || counterX == 18 || counterX == 19 || counterX == 20 || counterX == 21 || counterX == 11
                                                || counterX == 12 || counterX == 13 || counterX == 4 || counterX == 15 || counterX == 17 || counterX == 16) {
                                            break;
                                        }
                                        // Units in states 3, 11 or 12 cause no contact effect at
                                        // all.
                                        if (overlap.state != 3 && overlap.state != 11 && overlap.state != 12) {
                                            if (hasAttackBox) {
                                                // counterX 5 turns contact with an attacking unit
                                                // into a counter for the player: it ends the bonus,
                                                // adds to hits and airY, and spawns actor 35 15
                                                // pixels ahead of and above the player.
                                                if (counterX == 5) {
                                                    if (bonusActive) {
                                                        bonusActive = false;
                                                    }
                                                    ++hits;
                                                    changeAction(6);
                                                    if (hardMode) {
                                                        airY += (energyMax * 40 / 100);
                                                    }
                                                    else {
                                                        airY += (energyMax * 40 / 100);
                                                    }
                                                    airY = Math.min(airY, energyMax);
                                                    // Kinds 1 to 3 skip the partner animation, the blink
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
                                                            blinkTimer = 15;
                                                            overlap.setAnimation(2, true);
                                                            break;
                                                    }
                                                    spawnActor(35, 0, player.facingLeft, false,
                                                            player.posX + 
                                                            (player.facingLeft ? -15 : 15),
                                                            player.posY - 15, 0, 0, 0, player.lane);
                                                }
                                                else if (counterX == 6) {
                                                    // counterX 6 reacts only to kinds 1 and 2 on step 3
                                                    // and to kind 3 on step 4; any other attacking unit
                                                    // has no effect in this mode.
                                                    switch (overlap.kind) {
                                                        case 1:
                                                        case 2:
                                                            if (overlap.state == 17 && overlap.comboStep == 3) {
                                                                if(partner != null) {
                                                                    partner.setAnimation(1, true);
                                                                }
                                                                changeAction(6);
                                                                blinkTimer = 15;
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
                                                            if (overlap.state == 17 && overlap.comboStep == 4) {
                                                                if (partner != null) {
                                                                    partner.setAnimation(1, true);
                                                                }
                                                                changeAction(6);
                                                                blinkTimer = 15;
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
                                                    // Any other counterX takes the hit: kinds 1 and 2
                                                    // hurt only on steps 1 and 3, kind 3 on steps 1 and
                                                    // 4, and all other kinds on any attacking frame.
                                                    switch (overlap.kind) {
                                                        case 1:
                                                        case 2:
                                                            if (overlap.comboStep == 1 || overlap.comboStep == 3) {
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
                                                            if (overlap.comboStep == 1 || overlap.comboStep == 4) {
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
                                    // counterX gates, with no state or attack-box check.
                                    if (hitTimer <= 0 && counterX != 7 && counterX != 8) {
                                        receiveHit(overlap);
                                    }
                                    break;
                                case 40:
                                    if (hitTimer <= 0 && counterX != 7 && counterX != 8) {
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
        int left2   = player.posX + player.hitLeft;
        int right2  = player.posX + player.hitRight;
        int top     = player.posY + player.hitTop;
        int bottom  = player.posY + player.hitBottom;
        // Integer division truncates towards zero, so an edge at x = -5 with 16-pixel tiles maps
        // to column 0; out-of-map columns and rows are skipped below.
        int minX    = left2 / GameScreen.tileW;
        int minY    = top / GameScreen.tileH;
        int maxX    = right2 / GameScreen.tileW;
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
                                    // player lands only when the tile's top is at or below cameraY
                                    // and posY has reached or passed that top.
                                    if (player.lane == (int) tile && cameraY <= ty * GameScreen.tileH && player.posY >= ty * GameScreen.tileH) {
                                        player.velY = 0;
                                        // Landing sets posY to the lane's fixed Y, not to the tile
                                        // top, so every floor tile in a lane lands the player at
                                        // the same height.
                                        player.posY = lanePositions[player.lane];
                                        // With && binding tighter than ||, counterX 10 calls
                                        // changeAction(2) on its own, while other codes need
                                        // active false, ready, and counterX other than 4, 5, 8 and
                                        // 15.
                                        if (player.active == false && player.ready 
                                                    && counterX != 5 && counterX != 4 
                                                    && counterX != 8 && counterX != 15
                                            || counterX == 10) {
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

        if (counterX == 22 && player.ready) {
            changeAction(10);
        }

        // Skill filtering is on whenever counterX is 11 or more; the returns shown here are 0, 1
        // and 2, and each one reaches the else branch and clears companion.
        if (checkCollisions(counterX >= 11, false) == -1) {
            airborne = false;
        }
        else {
            companion = null;
        }
        // Falling starts only when no floor tile was landed on, velY is not upward, and counterX
        // is none of 22, 4, 8, 15, 13 or 12; counterX 22 with ready set also calls
        // changeAction(10).
        if (airborne && player.velY >= 0 && counterX != 22
                && counterX != 4 && counterX != 8 && counterX != 15
                && counterX != 13 && counterX != 12 ||
                counterX == 22 && player.ready) {
            changeAction(10);
        }
    }
}
