/**
 * Runs one unit's behaviour each tick as a state machine keyed on curState, in two variants:
 * updateBasic reads its attack odds from row 1 of levelTable, and updateAdvanced reads them from
 * row 2 and adds a timed volley of spawned actors. Both variants call moveAndCollide first. They
 * then treat curActionTimer as a freeze, tick down cooldowns, and call releaseTargets at each
 * fifth of buttonPresses lost, and only after that dispatch on the state. Decisions compare this
 * unit's posX and lane with the shared static player, and changes go through performAction,
 * setAnimation and turnAway, with most states waiting for stateReady and a clear stunned flag.
 * Statics such as bonusActive, lockedTarget, actionTimer and attackRange are shared by every Unit
 * and are reset here when this unit's buttonPresses run out.
 */
public class Unit {

    /**
     * Both update methods read posX, lane and facingLeft from this shared reference. Neither
     * method checks it for null, so it must be set before either runs.
     */
    public static Unit player;

    public static Unit headNode;

    public static Unit auxSprite;

    public static Unit fieldHead;

    public static Unit tail;

    public static Unit ministerActor;

    public static Unit bottomNeighbor;

    public static Unit allyPlayer;

    /**
     * Case 3 clears this only when it points at this unit, so another unit's lock survives this
     * one running out of buttonPresses.
     */
    public static Unit lockedTarget;

    /**
     * Slot 0 carries the player's lane, cast to short, from case 16 to case 19 of updateBasic. The
     * array must exist with at least one element before those states run.
     */
    public short[] params;

    /**
     * hitMinX and hitMaxX are offsets added to posX to give the left and right edges that case 4
     * tests against the camera.
     */
    public int hitMinX;

    public int hitMaxX;

    /**
     * Case 18 of updateBasic adds this plus 40 to posY to place the actor it spawns.
     */
    public int hitMaxY;

    /**
     * Selects the switch branch in both update methods. Values 0 to 19 are handled; any other
     * value returns once the timers have run.
     */
    public int curState;

    public boolean enabled = true;

    /**
     * Most states act only when this is true and stunned is false. States 0, 4 and 7 ignore it.
     */
    public boolean stateReady;

    /**
     * Read only in updateAdvanced: in states 18 and 19 a value of 3 stops the unit before
     * stateReady is checked.
     */
    public int comboStep;

    /**
     * Both update methods set this true when the player is to the right (player.posX > posX). It
     * is later read to pick the sign of velocities and of spawned projectile speeds.
     */
    public boolean facingLeft;

    /**
     * Set to false in case 3 once buttonPresses reach zero.
     */
    public boolean active3;

    public int posX;

    public int posY;

    public int velX;

    public int velY;

    public static int globalCounter = 0;

    public static int globalState;

    public static int globalLimit = 110;

    /**
     * This field and actionTimer are shared by every Unit. Case 3 zeroes both whether or not
     * buttonPresses have run out.
     */
    public static int attackRange = 0;

    public static int actionTimer = 0;

    /**
     * In the close band of updateBasic, a value of zero or below forces performAction(14, 17,
     * true) and skips the random roll.
     */
    public static int mistakes = 0;

    /**
     * While this is true the update methods never clear blocking. Case 3 sets it false when
     * buttonPresses reach zero.
     */
    public static boolean bonusActive = false;

    /**
     * Set back to true in case 3, and whenever case 4 turns or stops the unit.
     */
    public boolean active = true;

    /**
     * Counts down by one on each unfrozen tick and stops at zero. Nothing here raises it.
     */
    public int cdTimer1 = 0;

    /**
     * Case 2 acts only when this is a multiple of 5, including 0, and then resets it to 0.
     */
    public int hitCount = 0;

    /**
     * Index into lanePositions. The default 4 puts the unit at height 214. Every write here moves
     * it by one toward the player's lane, and it must stay within 0 to 4 for the array lookups.
     */
    public int lane = 4;

    public boolean blocking = false;

    /**
     * While this is positive, each update runs moveAndCollide, decrements it and returns, so
     * cooldowns, target releases and the state switch all pause.
     */
    public int curActionTimer = 0;

    /**
     * Compared with fifths of maxButtonPresses to trigger releases. Case 3 treats zero or below as
     * the end of this unit's run.
     */
    public int buttonPresses;

    public int maxButtonPresses;

    /**
     * Outer distance for state 0. Beyond attackRange2 but within this many units of posX, the roll
     * uses columns 3 to 5 of the level row.
     */
    public int highFloor;

    /**
     * Inner distance for state 0. Within it the unit attacks only when its cooldown has expired,
     * it shares the player's lane and it is not blocking.
     */
    public int attackRange2;

    /**
     * curActionTimer2 is reset to this after each attack decision, so it sets how many state 0 or
     * 1 ticks pass before the next one.
     */
    public int cooldown2;

    /**
     * Passed unchanged to every actor of type 41 that updateAdvanced spawns.
     */
    public int buttonsReq;

    /**
     * A value of -1 in slot 0 means nothing is held. releaseTargets is then skipped, but the fifth
     * threshold is still used up.
     */
    public int[] targetIds = new int[6];

    public boolean stunned = false;

    /**
     * Running total of velX >> 8 while in case 4. Reaching 176 in either direction ends the run,
     * and it is zeroed at every turn or stop.
     */
    public int nAnimFrameSub2 = 0;

    public boolean boxOpened = false;

    public int dyingTicks = 0;

    /**
     * Countdown for the volley in updateAdvanced, set to 25 by case 19. While it is above zero,
     * case 1 does not return the unit to animation 0.
     */
    public int accuracyBonus = 0;

    /**
     * Counts the fifth thresholds already passed, from 0 to 4. Once it reaches 4, no more releases
     * happen.
     */
    public int nAnimFrameSub = 0;

    /**
     * Decremented only in states 0 and 1, and it can go negative. Attacks from state 0 need it at
     * zero or below.
     */
    public int curActionTimer2 = 0;

    /**
     * targetX and targetY hold the player's position and lane height captured by case 16 of
     * updateBasic, for the spawn in case 19.
     */
    public int targetX;

    public int targetY;

    // Y position of each lane
    public static final int[] lanePositions = {168, 184, 208, 164, 214};

    /**
     * Runs one tick of the row 1 behaviour. Movement happens before the freeze check, so a unit
     * under curActionTimer still moves with whatever velX and velY it already had.
     */
    public void updateBasic() {
        moveAndCollide(true);
        if (this.curActionTimer > 0) {
            this.curActionTimer--;
            return;
        }
        // Blocking lasts only while the shared bonusActive is set. It drops on the first unfrozen
        // tick after bonusActive clears.
        if (!bonusActive && this.blocking) {
            this.blocking = false;
        }
        if (this.cdTimer1 > 0) {
            this.cdTimer1--;
        }
        // each time buttonPresses falls past another fifth of its maximum, release held targets
        if (this.nAnimFrameSub == 0 && this.buttonPresses <= (this.maxButtonPresses * 4) / 5) {
            // Worked example: with maxButtonPresses 7, the integer thresholds are 28/5=5, 21/5=4,
            // 14/5=2 and 7/5=1. Only one branch of the chain can fire per tick, so a drop from 7
            // straight to 0 releases on four ticks in a row.
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 1 && this.buttonPresses <= (this.maxButtonPresses * 3) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 2 && this.buttonPresses <= (this.maxButtonPresses * 2) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 3 && this.buttonPresses <= (this.maxButtonPresses * 1) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        }
        // Cases 14, 15 and 16 move to animations 17, 18 and 19. Cases 17 to 19 end each attack
        // with animation 1 and a chance to start attack 14 again.
        switch (this.curState) {
            case 0:
                // State 0 spends one tick of cooldown every frame, whichever distance band the
                // player is in.
                this.curActionTimer2--;
                // Close band: horizontal distance within attackRange2. An attack needs an expired
                // cooldown, the same lane and no blocking; otherwise turnAway(false) runs.
                if (Math.abs(player.posX - this.posX) <= this.attackRange2) {
                    if (this.curActionTimer2 > 0 || this.lane != player.lane || this.blocking) {
                        if (this.curActionTimer2 <= 0 || this.lane != player.lane) {
                            turnAway(false);
                        } else {
                            turnAway(false);
                        }
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.curActionTimer2 = this.cooldown2;
                        this.velX = 0;
                        this.velY = 0;
                        // The roll compares against cumulative thresholds in levelTable[1][0..2].
                        // For example, with 40, 70 and 100, a roll of 55 picks the second attack,
                        // and a roll at or above the last threshold starts nothing.
                        if (mistakes <= 0) {
                            performAction(14, 17, true);
                        } else {
                            int random = Screen.randomRange(0, 99);
                            if (random < levelTable[1][0]) {
                                performAction(14, 17, true);
                            } else if (random < levelTable[1][1]) {
                                performAction(15, 18, true);
                            } else if (random < levelTable[1][2]) {
                                performAction(16, 19, true);
                            }
                        }
                    }
                } else if (Math.abs(player.posX - this.posX) <= this.highFloor) {
                    // Mid band, up to highFloor: the lane does not matter here, only an expired
                    // cooldown and no blocking.
                    if (this.curActionTimer2 > 0 || this.blocking) {
                        turnAway(false);
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.curActionTimer2 = this.cooldown2;
                        this.velX = 0;
                        this.velY = 0;
                        // Columns 3 to 5 work like the close-band roll, but a roll past column 5
                        // falls back to turnAway(false).
                        int random2 = Screen.randomRange(0, 99);
                        if (random2 < levelTable[1][3]) {
                            performAction(14, 17, true);
                        } else if (random2 < levelTable[1][4]) {
                            performAction(15, 18, true);
                        } else if (random2 < levelTable[1][5]) {
                            performAction(16, 19, true);
                        } else {
                            turnAway(false);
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
                // returns to animation 0, but only after accuracyBonus has reached zero.
                this.curActionTimer2--;
                if (this.stateReady && !this.stunned && this.accuracyBonus <= 0) {
                    this.facingLeft = player.posX > this.posX;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 2:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    // hitCount % 5 == 0 holds at 0, 5, 10 and so on, so a counter that was never
                    // raised also triggers the roll from columns 9 to 11.
                    if (this.hitCount % 5 == 0) {
                        this.hitCount = 0;
                        this.curActionTimer2 = this.cooldown2;
                        int random3 = Screen.randomRange(0, 99);
                        if (random3 < levelTable[1][9]) {
                            performAction(14, 17, true);
                            break;
                        } else if (random3 < levelTable[1][10]) {
                            performAction(15, 18, true);
                            break;
                        } else if (random3 < levelTable[1][11]) {
                            performAction(16, 19, true);
                            break;
                        } else {
                            turnAway(false);
                            break;
                        }
                    }
                }
                break;
            case 3:
                if (this.stateReady && !this.stunned) {
                    // The run is over. The code clears the shared attack state and this unit's
                    // lock, then spawns actor 37. If countVisibleActors(true) reports none, it
                    // widens mapMaxX to mapLimitX and calls activateLeft.
                    if (this.buttonPresses <= 0) {
                        actionTimer = 0;
                        attackRange = 0;
                        bonusActive = false;
                        if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                        this.active = true;
                        spawnActor(37, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.active3 = false;
                        if (countVisibleActors(true) == 0) {
                            Screen.mapMaxX = Screen.mapLimitX;
                            activateLeft();
                            break;
                        }
                    } else {
                        // Presses remain, so only the shared counters are zeroed and the unit goes
                        // to animation 5.
                        actionTimer = 0;
                        attackRange = 0;
                        setAnimation(5, true);
                        break;
                    }
                }
                break;
            case 4:
                // velX is divided by 256 each tick. For example, 2560 adds 10 per tick, so after
                // 18 ticks the total of 180 passes 176 and the unit stops with animation 3.
                this.nAnimFrameSub2 += this.velX >> 8;
                // At the edge of view, the right edge posX + hitMaxX may not pass camX + 176 and
                // the left edge may not pass camX. The unit is pushed back inside and given a new
                // speed and animation 8.
                if (this.posX + this.hitMaxX >= Screen.camX + 176) {
                    // The sign depends on facingLeft and the player's side together. facingLeft
                    // with the player to the left gives -2560, facingLeft with the player to the
                    // right gives 2560, and the other facing flips both.
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = (Screen.camX + 176) - this.hitMaxX;
                    setAnimation(8, true);
                    this.active = true;
                    this.nAnimFrameSub2 = 0;
                } else if (this.posX + this.hitMinX <= Screen.camX) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = Screen.camX - this.hitMinX;
                    setAnimation(8, true);
                    this.active = true;
                    this.nAnimFrameSub2 = 0;
                } else if (this.nAnimFrameSub2 <= -176 || this.nAnimFrameSub2 >= 176) {
                    this.velX = 0;
                    this.nAnimFrameSub2 = 0;
                    setAnimation(3, true);
                    this.active = true;
                    break;
                }
                break;
            case 5:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    this.curActionTimer2 = this.cooldown2;
                    int random4 = Screen.randomRange(0, 99);
                    if (random4 < levelTable[1][6]) {
                        performAction(14, 17, true);
                        break;
                    } else if (random4 < levelTable[1][7]) {
                        performAction(15, 18, true);
                        break;
                    } else if (random4 < levelTable[1][8]) {
                        performAction(16, 19, true);
                        break;
                    } else {
                        turnAway(false);
                        break;
                    }
                }
                break;
            case 6:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(3, true);
                    break;
                }
                break;
            case 7:
                if (!this.stunned) {
                    // A hop with velY -1536. For example, facingLeft true with the player to the
                    // right gives velX -1536. This state does not wait for stateReady.
                    this.velX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
                    this.velY = -1536;
                    setAnimation(13, true);
                    break;
                }
                break;
            case 8:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(5, true);
                    break;
                }
                break;
            case 9:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(10, true);
                    break;
                }
                break;
            case 10:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 11:
                // velX is zeroed on every tick of state 11, ready or not, so the unit stands still
                // while it waits.
                this.velX = 0;
                if (this.stateReady && !this.stunned) {
                    if (Math.abs(player.lane - this.lane) == 2) {
                        // When the lanes are two apart, the unit only steps one lane closer and
                        // posX is unchanged. A one-lane gap puts it on the player's lane and also
                        // places it beside the player.
                        this.lane += (player.lane > this.lane ? 1 : -1);
                    } else if (Math.abs(player.lane - this.lane) == 1) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                        // positions 50 to 65 pixels away from the player
                        if (player.posX <= Screen.mapMinX + 65) {
                            // Near the left map edge the unit always lands 50 to the right. For
                            // example, a player at mapMinX + 60 puts it at mapMinX + 110.
                            this.posX = player.posX + 50;
                        } else if (player.posX >= Screen.mapMaxX - 65) {
                            this.posX = player.posX - 50;
                        } else {
                            // Away from the edges, the four results choose 50 or 65 on either side
                            // of the player, chosen by player.facingLeft.
                            int random5 = Screen.randomRange(0, 3);
                            if (random5 == 0) {
                                this.posX = player.posX + (player.facingLeft ? 50 : -50);
                            } else if (random5 == 1) {
                                this.posX = player.posX + (player.facingLeft ? -50 : 50);
                            } else if (random5 == 2) {
                                this.posX = player.posX + (player.facingLeft ? 65 : -65);
                            } else if (random5 == 3) {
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
                if (this.stateReady && !this.stunned) {
                    setAnimation(0, true);
                    break;
                }
                break;
            case 13:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    // Landing from the hop of state 7 puts posY back on the lane height.
                    this.posY = lanePositions[this.lane];
                    setAnimation(0, true);
                    break;
                }
                break;
            case 14:
                if (this.stateReady && !this.stunned) {
                    setAnimation(17, true);
                    break;
                }
                break;
            case 15:
                if (this.stateReady && !this.stunned) {
                    setAnimation(18, true);
                    break;
                }
                break;
            case 16:
                if (this.stateReady && !this.stunned) {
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
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Columns 12 to 14 give the chance that a finished attack is followed at once
                    // by performAction(14, 17, true).
                    if (Screen.randomRange(0, 99) < levelTable[1][12]) {
                        performAction(14, 17, true);
                        break;
                    }
                }
                break;
            case 18:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Actor 36 appears hitMaxY + 40 below posY, in the unit's own lane.
                    spawnActor(36, 0, this.facingLeft, false, this.posX, this.posY + this.hitMaxY + 40, 0, 0, 0, this.lane);
                    if (Screen.randomRange(0, 99) < levelTable[1][13]) {
                        performAction(14, 17, true);
                        break;
                    }
                }
                break;
            case 19:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    // spawnFromPrototype must return a Unit here, because boxOpened and dyingTicks
                    // are set on the result without a check.
                    Unit ld = spawnFromPrototype(19, 1, this.targetX, this.targetY, this.params[0]);
                    ld.boxOpened = true;
                    ld.dyingTicks = 150;
                    setAnimation(1, true);
                    if (Screen.randomRange(0, 99) < levelTable[1][14]) {
                        performAction(14, 17, true);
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
     * Same tick order and states as updateBasic, with these differences: it uses levelTable row 2,
     * adds a projectile volley driven by accuracyBonus, gives attacks 15 and 16 forward speed, and
     * lets attacks 18 and 19 repeat themselves.
     */
    public void updateAdvanced() {
        moveAndCollide(true);
        if (this.curActionTimer > 0) {
            this.curActionTimer--;
            return;
        }
        if (!bonusActive && this.blocking) {
            this.blocking = false;
        }
        if (this.cdTimer1 > 0) {
            this.cdTimer1--;
        }
        // each time buttonPresses falls past another fifth of its maximum, release held targets
        if (this.nAnimFrameSub == 0 && this.buttonPresses <= (this.maxButtonPresses * 4) / 5) {
            // Same fifth thresholds as updateBasic. For example, maxButtonPresses 10 gives
            // releases at 8, 6, 4 and 2.
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 1 && this.buttonPresses <= (this.maxButtonPresses * 3) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 2 && this.buttonPresses <= (this.maxButtonPresses * 2) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        } else if (this.nAnimFrameSub == 3 && this.buttonPresses <= (this.maxButtonPresses * 1) / 5) {
            if (this.targetIds[0] != -1) {
                releaseTargets();
            }
            this.nAnimFrameSub++;
        }
        // Counting from 25, the value seen at the top of each tick is 24, 16, 8 and 1 on the 2nd,
        // 10th, 18th and 25th following ticks. Those ticks fire actor 41 at the heights of lanes
        // 0, 1, 2 and 0 with speed argument 3072. A frozen tick skips the decrement and so
        // stretches the volley.
        if (this.accuracyBonus > 0) {
            if (this.accuracyBonus == 24) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[0], 3072, 0, this.buttonsReq, 0);
            } else if (this.accuracyBonus == 16) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[1], 3072, 0, this.buttonsReq, 1);
            } else if (this.accuracyBonus == 8) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[2], 3072, 0, this.buttonsReq, 2);
            } else if (this.accuracyBonus == 1) {
                spawnActor(41, 0, this.facingLeft, false, this.posX, lanePositions[0], 3072, 0, this.buttonsReq, 0);
            }
            this.accuracyBonus--;
        }
        // Row 2 columns follow the same layout as row 1 in updateBasic.
        switch (this.curState) {
            case 0:
                this.curActionTimer2--;
                if (Math.abs(player.posX - this.posX) <= this.attackRange2) {
                    if (this.curActionTimer2 > 0 || this.lane != player.lane || this.blocking) {
                        if (this.curActionTimer2 <= 0 || this.lane != player.lane) {
                            turnAway(false);
                        } else {
                            turnAway(false);
                        }
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.curActionTimer2 = this.cooldown2;
                        this.velX = 0;
                        this.velY = 0;
                        // Unlike updateBasic, this ignores mistakes, and a roll past column 2
                        // falls back to turnAway(false).
                        int random = Screen.randomRange(0, 99);
                        if (random < levelTable[2][0]) {
                            performAction(14, 17, true);
                        } else if (random < levelTable[2][1]) {
                            performAction(15, 18, true);
                        } else if (random < levelTable[2][2]) {
                            performAction(16, 19, true);
                        } else {
                            turnAway(false);
                        }
                    }
                } else if (Math.abs(player.posX - this.posX) <= this.highFloor) {
                    if (this.curActionTimer2 > 0 || this.blocking) {
                        turnAway(false);
                    } else {
                        this.facingLeft = player.posX > this.posX;
                        this.curActionTimer2 = this.cooldown2;
                        this.velX = 0;
                        this.velY = 0;
                        int random2 = Screen.randomRange(0, 99);
                        if (random2 < levelTable[2][3]) {
                            performAction(14, 17, true);
                        } else if (random2 < levelTable[2][4]) {
                            performAction(15, 18, true);
                        } else if (random2 < levelTable[2][5]) {
                            performAction(16, 19, true);
                        } else {
                            turnAway(false);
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
                this.curActionTimer2--;
                if (this.stateReady && !this.stunned && this.accuracyBonus <= 0) {
                    this.facingLeft = player.posX > this.posX;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 2:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    if (this.hitCount % 5 == 0) {
                        this.hitCount = 0;
                        this.curActionTimer2 = this.cooldown2;
                        int random3 = Screen.randomRange(0, 99);
                        if (random3 < levelTable[2][9]) {
                            performAction(14, 17, true);
                            break;
                        } else if (random3 < levelTable[2][10]) {
                            performAction(15, 18, true);
                            break;
                        } else if (random3 < levelTable[2][11]) {
                            performAction(16, 19, true);
                            break;
                        } else {
                            turnAway(false);
                            break;
                        }
                    }
                }
                break;
            case 3:
                if (this.stateReady && !this.stunned) {
                    if (this.buttonPresses <= 0) {
                        actionTimer = 0;
                        attackRange = 0;
                        bonusActive = false;
                        if (lockedTarget == this) {
                            lockedTarget = null;
                        }
                        this.active = true;
                        spawnActor(37, 0, this.facingLeft, false, this.posX, this.posY, 0, 0, 0, this.lane);
                        this.active3 = false;
                        if (countVisibleActors(true) == 0) {
                            Screen.mapMaxX = Screen.mapLimitX;
                            activateLeft();
                            break;
                        }
                    } else {
                        actionTimer = 0;
                        attackRange = 0;
                        setAnimation(5, true);
                        break;
                    }
                }
                break;
            case 4:
                // Same pacing as updateBasic: velX >> 8 is added each tick until the total reaches
                // 176 either way.
                this.nAnimFrameSub2 += this.velX >> 8;
                if (this.posX + this.hitMaxX >= Screen.camX + 176) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = (Screen.camX + 176) - this.hitMaxX;
                    setAnimation(8, true);
                    this.active = true;
                    this.nAnimFrameSub2 = 0;
                } else if (this.posX + this.hitMinX <= Screen.camX) {
                    this.velX = this.facingLeft ? player.posX < this.posX ? -2560 : 2560 : player.posX < this.posX ? 2560 : -2560;
                    this.posX = Screen.camX - this.hitMinX;
                    setAnimation(8, true);
                    this.active = true;
                    this.nAnimFrameSub2 = 0;
                } else if (this.nAnimFrameSub2 <= -176 || this.nAnimFrameSub2 >= 176) {
                    this.velX = 0;
                    this.nAnimFrameSub2 = 0;
                    setAnimation(3, true);
                    this.active = true;
                    break;
                }
                break;
            case 5:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    this.curActionTimer2 = this.cooldown2;
                    int random4 = Screen.randomRange(0, 99);
                    if (random4 < levelTable[2][6]) {
                        performAction(14, 17, true);
                        break;
                    } else if (random4 < levelTable[2][7]) {
                        performAction(15, 18, true);
                        break;
                    } else if (random4 < levelTable[2][8]) {
                        performAction(16, 19, true);
                        break;
                    } else {
                        turnAway(false);
                        break;
                    }
                }
                break;
            case 6:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(3, true);
                    break;
                }
                break;
            case 7:
                if (!this.stunned) {
                    this.velX = this.facingLeft ? player.posX > this.posX ? -1536 : 1536 : player.posX > this.posX ? 1536 : -1536;
                    this.velY = -1536;
                    setAnimation(13, true);
                    break;
                }
                break;
            case 8:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(5, true);
                    break;
                }
                break;
            case 9:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(10, true);
                    break;
                }
                break;
            case 10:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    setAnimation(0, true);
                    break;
                }
                break;
            case 11:
                this.velX = 0;
                if (this.stateReady && !this.stunned) {
                    if (Math.abs(player.lane - this.lane) == 2) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                    } else if (Math.abs(player.lane - this.lane) == 1) {
                        this.lane += (player.lane > this.lane ? 1 : -1);
                        // Edge rules match updateBasic: within 65 of either map edge, the unit
                        // lands 50 toward the open side of the player.
                        if (player.posX <= Screen.mapMinX + 65) {
                            this.posX = player.posX + 50;
                        } else if (player.posX >= Screen.mapMaxX - 65) {
                            this.posX = player.posX - 50;
                        } else {
                            int random5 = Screen.randomRange(0, 3);
                            if (random5 == 0) {
                                this.posX = player.posX + (player.facingLeft ? 50 : -50);
                            } else if (random5 == 1) {
                                this.posX = player.posX + (player.facingLeft ? -50 : 50);
                            } else if (random5 == 2) {
                                this.posX = player.posX + (player.facingLeft ? 65 : -65);
                            } else if (random5 == 3) {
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
                if (this.stateReady && !this.stunned) {
                    setAnimation(0, true);
                    break;
                }
                break;
            case 13:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    this.posY = lanePositions[this.lane];
                    setAnimation(0, true);
                    break;
                }
                break;
            case 14:
                if (this.stateReady && !this.stunned) {
                    setAnimation(17, true);
                    break;
                }
                break;
            case 15:
                if (this.stateReady && !this.stunned) {
                    // Attack 15 gets velX 2048 whatever facingLeft says. Cases 17 to 19 zero it
                    // again when they finish.
                    this.velX = 2048;
                    setAnimation(18, true);
                    break;
                }
                break;
            case 16:
                if (this.stateReady && !this.stunned) {
                    this.velX = 2048;
                    setAnimation(19, true);
                    break;
                }
                break;
            case 17:
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    if (Screen.randomRange(0, 99) < levelTable[2][12]) {
                        performAction(14, 17, true);
                        break;
                    }
                }
                break;
            case 18:
                // With comboStep at 3, the unit is stopped on every tick before stateReady is
                // checked, which cancels the speed set by case 15 or 16.
                if (this.comboStep == 3) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // The speed argument takes its sign from facingLeft: -3072 when it is true,
                    // 3072 otherwise, while false is passed as the spawned actor's own facing
                    // flag.
                    spawnActor(41, 0, false, false, this.posX, this.posY, this.facingLeft ? -3072 : 3072, 0, this.buttonsReq, this.lane);
                    // Column 13 gives the chance to start attack 15 again rather than attack 14.
                    if (Screen.randomRange(0, 99) < levelTable[2][13]) {
                        performAction(15, 18, true);
                        break;
                    }
                }
                break;
            case 19:
                if (this.comboStep == 3) {
                    this.velX = 0;
                    this.velY = 0;
                }
                if (this.stateReady && !this.stunned) {
                    this.velX = 0;
                    this.velY = 0;
                    setAnimation(1, true);
                    // Starts the volley countdown handled near the top of the method, and case 1
                    // holds the unit until it reaches zero.
                    this.accuracyBonus = 25;
                    // Column 14 gives the chance to call performAction(16, 19, true) again
                    // straight away.
                    if (Screen.randomRange(0, 99) < levelTable[2][14]) {
                        performAction(16, 19, true);
                        break;
                    }
                }
                break;
            default:
                return;
        }
    }
}
