/**
 * Runs every actor in a lane-based brawler, storing position, velocity, health, timers and a state
 * number per instance, with velocities in 8-bit fixed point (velX >> 8 gives whole pixels). tickAi
 * is the per-tick brain of a boss-like unit: it moves first, then honours pauses, then releases
 * targets as health drops by fifths, then dispatches on state and picks attacks by rolling against
 * cumulative thresholds in levelTable[0]. The chase, engage and approach methods are simpler
 * per-tick behaviours that end in turnAway or in patrol and followWaypoints. Static fields share
 * the player and helper sprites, which the static methods drive by setting active3 and an
 * actionTimer2 countdown.
 */
public class Unit {

    /**
     * Every AI method measures distance, lane and facing against this unit, so it must be set
     * before any of them run.
     */
    public static Unit player;
    public static Unit headNode;
    public static Unit auxSprite;
    public static Unit altarSprite;
    public static Unit allyPlayer;
    /**
     * Set to null by tickAi when the unit it points to dies in state 3, so it never keeps a dead
     * boss.
     */
    public static Unit lockedTarget;
    /**
     * Holds waypoint data when it has length 5 (two x/y segment pairs plus a speed in index 4);
     * otherwise, in state 15/18, index 0 counts the shots left.
     */
    public short params[ ];
    public int hitLeft;
    public int hitRight;
    public int kind;
    /**
     * The value tickAi switches on; the dispatch covers states 0 to 19.
     */
    public int state;
    public boolean visible = true;
    public boolean ready;
    public boolean facingLeft;
    /**
     * Cleared when this unit dies or its actionTimer2 countdown ends in followPlayer and the
     * positioning methods.
     */
    public boolean active3;
    /**
     * Set once the player is in attack range and lane; while true and out of range, the unit
     * stands still instead of patrolling until actionTimer2 reaches zero.
     */
    public boolean engaged = false;
    public int x;
    public int y;
    public int velX;
    public int velY;
    /**
     * Attacks are suppressed in the chase and approach methods whenever this equals 8.
     */
    public static int counterX = 0;
    public static int sideHintTicks = 0;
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
    public static int counter = 0;
    public static int actionTimer = 0;
    public static boolean bonusActive = false;
    public boolean animated = true;
    public int cooldown = 0;
    public int hitCount = 0;
    public int lane = 4;
    public boolean blocking = false;
    /**
     * While positive, tickAi only moves the unit and counts down, skipping every decision.
     */
    public int pauseTicks = 0;
    public int hp;
    public int maxHp;
    public int jumpSpeed;
    public int nearRange;
    public int attackRange;
    /**
     * Reload value copied into actionTimer2 whenever an attack or heal starts.
     */
    public int cooldown2;
    public int attackPower;
    /**
     * Chooses the near-range reaction in the chase methods: 1 keeps distance unless two lanes
     * apart, 2 always backs off, and 0 backs off only in the same lane.
     */
    public int accuracy;
    public int[ ] extraStats = new int[6];
    public boolean stunned = false;
    public int questProgress = 0;
    /**
     * Counts how many fifths of maxHp have been lost and handled, from 0 to 4.
     */
    public int damageStage = 0;
    public int actionTimer2 = 0;
    /**
     * Remembered aim point, written when an attack starts, used for kind 17 and as the steering
     * goal in approachTarget.
     */
    public int targetX;
    public int targetY;
    /**
     * Index of the current waypoint segment in followWaypoints, with hitStreak counting ticks
     * spent in it.
     */
    public int comboCount3 = 0;
    public int hitStreak = 0;
    /**
     * Screen y of each lane index 0 to 4; lane values must stay in this range because y is read
     * from here.
     */
    public static final int[ ] lanePositions = { 168, 184, 208, 164, 214 };



 /* ------------------------------ AI ------------------------------ */

    public void tickAi() {
        // Movement runs before the pause check, so a paused unit still falls and slides.
        moveAndCollide(true);

        if (pauseTicks > 0) {
            pauseTicks--;
            return;
        }

        // Blocking lasts only while the shared bonusActive flag is set.
        if (!bonusActive && blocking) blocking = false;
        if (cooldown > 0) cooldown--;

        // Each lost fifth of the health releases the targets once
        if (damageStage == 0 && hp <= maxHp * 4 / 5) {
            // extraStats[0] of -1 turns the releases off but the stage still advances.
            if ( extraStats[0] != -1) releaseTargets();
            damageStage++;
        } else if (damageStage == 1 && hp <= maxHp * 3 / 5) {
            if ( extraStats[0] != -1) releaseTargets();
            damageStage++;
        } else if (damageStage == 2 && hp <= maxHp * 2 / 5) {
            if ( extraStats[0] != -1) releaseTargets();
            damageStage++;
        } else if (damageStage == 3 && hp <= maxHp * 1 / 5) {
            if ( extraStats[0] != -1) releaseTargets();
            damageStage++;
        }

        switch (state) {

            case 0:
                actionTimer2--;
                // Heal a fifth of the health when nearly dead
                if (hp <= maxHp/20){
                    actionTimer2 = cooldown2;
                    velX = 0;
                    velY = 0;
                    hp += maxHp/5;
                    setAnimation(1, true);
                    spawnActor(36, 0, facingLeft, false, x, y - 30, 0, 0, 0, lane);
                    break;
                }
                // Attack range is tested before near range, and each uses its own three thresholds
                // from levelTable[0].
                if (Math.abs(player.x - x) <= attackRange) {
                    if (actionTimer2 <= 0 && lane == player.lane && !blocking) {
                        facingLeft = player.x > x;
                        actionTimer2 = cooldown2;
                        velX = 0;
                        velY = 0;
                        int roll = GameScreen.randomRange(0, 99);
                        // Thresholds are cumulative: with values 30, 60 and 90, a roll of 45 picks
                        // the second action and a roll of 95 falls through to turnAway.
                        if (roll < levelTable[0][0]) performAction(14, 17, true);
                        else if (roll < levelTable[0][1]) performAction(15, 18, true);
                        else if (roll < levelTable[0][2]) performAction(16, 19, true);
                        else turnAway(false);
                    } else if (actionTimer2 > 0 && lane == player.lane && ready) {
                        velX = 0;
                        setAnimation(1, true);

                    } else turnAway(false);
                } else if (Math.abs(player.x - x) <= nearRange) {
                    if (actionTimer2 <= 0 && !blocking && lane == player.lane) {
                        facingLeft = player.x > x;
                        actionTimer2 = cooldown2;
                        velX = 0;
                        velY = 0;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < levelTable[0][3]) performAction(14, 17, true);
                        else if (roll < levelTable[0][4]) performAction(15, 18, true);
                        else if (roll < levelTable[0][5]) performAction(16, 19, true);
                        else turnAway(false);
                    } else turnAway(false);
                }
                // Runs after the range logic in the same tick. When the player is two lanes away
                // within 40 px, or one lane away within 10 px, the unit stops, enters animation 11
                // and spawns actor 38; state 11 then shifts it a lane.
                if (Math.abs(player.lane - lane) == 2) {
                    if (Math.abs(player.x - x) < 40) {
                        velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, facingLeft, false, x, y, 0, 0, 0, lane);
                    }
                } else if (Math.abs(player.lane - lane) == 1) {
                    if (Math.abs(player.x - x) < 10) {
                        velX = 0;
                        setAnimation(11, true);
                        spawnActor(38, 0, facingLeft, false, x, y, 0, 0, 0, lane);
                    }
                }
                break;

            case 1:
                actionTimer2--;
                if (ready && !stunned) {
                    facingLeft = player.x > x;
                    setAnimation(0, true);
                }
                break;
            case 2:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation(0, true);
                    // Counts hits taken in this state; a multiple of 5, including zero, triggers a
                    // counterattack using thresholds 9 to 11.
                    if (hitCount % 5 == 0) {
                        hitCount = 0;
                        actionTimer2 = cooldown2;
                        int roll = GameScreen.randomRange(0, 99);
                        if (roll < levelTable[0][9]) performAction(14, 17, true);
                        else if (roll < levelTable[0][10]) performAction(15, 18, true);
                        else if (roll < levelTable[0][11]) performAction(16, 19, true);
                        else turnAway(false);
                    }
                }
                break;
            case 3:
                if (ready && !stunned) {
                    // On death, the shared timers and bonus are reset, actor 37 is spawned and the
                    // unit is deactivated. If no visible actors remain, the map is opened to
                    // mapLimitX and headNode is shown for 30 ticks.
                    if (hp <= 0) {
                        actionTimer = 0;
                        counter = 0;
                        bonusActive = false;
                        if (lockedTarget == this) lockedTarget = null;
                        animated = true;
                        spawnActor(37, 0, facingLeft, false, x, y, 0, 0, 0, lane);
                        active3 = false;
                        if (countVisibleActors(true) == 0) {
                            GameScreen.mapMaxX = GameScreen.mapLimitX;
                            activateLeft();
                        }
                    } else {
                        actionTimer = 0;
                        counter = 0;
                        setAnimation(5, true);
                    }
                }
                break;

            case 4:
                // Accumulates the pixels travelled this tick so the slide can be stopped after 176
                // px in either direction.
                questProgress += ( velX >> 8 );
                // The view is 176 px wide starting at camX; a unit reaching either edge is clamped
                // inside and bounced at 10 px per tick (2560 >> 8).
                if ((x + hitRight) >= GameScreen.camX + 176) {

                    // With facingLeft true the sign points towards the player, otherwise away:
                    // facingLeft true and the player to the left gives -2560.
                    velX = facingLeft ? (player.x < x ? -2560 : 2560) : (player.x < x ? 2560 : -2560);

                    x = GameScreen.camX + 176 - hitRight;
                    setAnimation( 8, true );
                    animated = true;
                    questProgress = 0;

                } else if ((x + hitLeft) <= GameScreen.camX) {

                    velX = facingLeft ? (player.x < x ? -2560 : 2560) : (player.x < x ? 2560 : -2560);

                    x = GameScreen.camX - hitLeft;
                    setAnimation( 8, true );
                    animated = true;
                    questProgress = 0;

                } else if( questProgress <= -176 || questProgress >= 176 ){
                    velX = 0;
                    questProgress = 0;
                    setAnimation( 3, true );
                    animated = true;
                }
                break;

            case 5:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation(0, true);
                    actionTimer2 = cooldown2;
                    int roll = GameScreen.randomRange(0, 99);
                    if (roll < levelTable[0][6]) performAction(14, 17, true);
                    else if (roll < levelTable[0][7]) performAction(15, 18, true);
                    else if (roll < levelTable[0][8]) performAction(16, 19, true);
                    else turnAway(false);
                }
                break;
            case 6:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation( 3, true );
                }
                break;
            case 7:
                if (!stunned) {
                    // 1536 is 6 px per tick; the horizontal sign is chosen as in state 4, with a
                    // fixed vertical speed of -1536.
                    velX = facingLeft ? (player.x > x ? -1536 : 1536) : (player.x > x ? 1536 : -1536);
                    velY = -1536;
                    setAnimation( 13, true );
                }
                break;
            case 8:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation( 5, true );
                }
                break;
            case 9:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation( 10, true );
                }
                break;
            case 10:
                if (ready && !stunned) {
                    velX = 0;
                    setAnimation( 0, true );
                }
                break;
            case 11:
                velX = 0;
                if (ready && !stunned) {

                    // Both lane gaps step one lane towards the player, so a gap of 2 needs two
                    // passes through this state.
                    if (Math.abs(player.lane - lane) == 2) {

                        lane += player.lane > lane ? 1 : -1;
                    } else if (Math.abs(player.lane - lane) == 1) {

                        lane += player.lane > lane ? 1 : -1;

                        // Near either map edge the unit lands 50 px on the open side; otherwise
                        // one of four offsets of 50 or 65 px in front of or behind the player is
                        // rolled.
                        if (player.x <= GameScreen.mapMinX + 65) x = player.x + 50;
                        else if (player.x >= GameScreen.mapMaxX - 65) x = player.x - 50;
                        else {

                            int roll = GameScreen.randomRange(0, 3);
                            if (roll == 0) x = player.x + (player.facingLeft ? 50 : -50);
                            else if (roll == 1) x = player.x + (player.facingLeft ? -50 : 50);
                            else if (roll == 2) x = player.x + (player.facingLeft ? 65 : -65);
                            else if (roll == 3) x = player.x + (player.facingLeft ? -65 : 65);
                        }


                    }

                    // y snaps to the new lane's row; lane must remain 0 to 4 for this lookup.
                    y = lanePositions[lane];

                    spawnActor(38, 0, facingLeft, false, x, y, 0, 0, 0, lane);
                    setAnimation( 12, true );
                }
                break;
            case 12:
                velX = 0;
                if (ready && !stunned) {
                    setAnimation( 0, true );
                }
                break;
            case 13:
                if ( ready && !stunned ) {
                    velX = 0;
                    velY = 0;
                    y = lanePositions[lane];
                    setAnimation( 0, true );
                }
                break;
            case 14:
                if ( ready && !stunned ) {
                    setAnimation( 17, true );
                }
                break;
            case 15:
                if ( ready && !stunned ) {
                    setAnimation( 18, true );
                    // Loads five shots, which state 18 spends one per ready tick.
                    params[0] = 5;
                }
                break;

            case 16:
                if ( ready && !stunned ) {
                    velX = 3072;
                    setAnimation( 19, true );
                }
                break;
            case 17:
                if ( ready && !stunned ) {

                    velX = 0;
                    velY = 0;
                    setAnimation( 1, true );

                    // After the action ends, levelTable[0][12] is the chance in 100 to repeat the
                    // same action; states 18 and 19 use indices 13 and 14.
                    if (GameScreen.randomRange(0, 99) < levelTable[0][12]) performAction(14, 17, true);
                }
                break;
            case 18:
                if ( ready && !stunned ) {
                    // params[0] holds the number of shots left
                    if ( params[0] > 0 ) {
                        params[0]--;
                        // The shot starts 40 px ahead (+40 when facingLeft is true) on the lane's
                        // row and carries attackPower.
                        spawnActor( 40, 0, facingLeft, false, x + ( facingLeft ? 40 : -40 ),
                                lanePositions[lane], 0, 0, attackPower, lane );
                        setAnimation( 18, true );
                    } else {

                        velX = 0;
                        velY = 0;
                        setAnimation( 1, true );

                        if (GameScreen.randomRange(0, 99) < levelTable[0][13]) performAction(15, 18, true);
                    }
                }
                break;
            case 19:
                if ( ready && !stunned ) {
                    velX = 0;
                    velY = 0;
                    setAnimation( 1, true );

                    if (GameScreen.randomRange(0, 99) < levelTable[0][14]) performAction(16, 19, true);
                }
                break;
        }
    }

    public void idleTick() {
        moveAndCollide(false);
    }

    /**
     * Pins the unit just above the player's feet (player.y + player.height - 20) until
     * actionTimer2 runs out, then hides it.
     */
    public void followPlayer() {
        actionTimer2--;
        x = player.x;
        y = player.y + player.height - 20;
        if (actionTimer2 <= 0) {
            actionTimer2 = 0;
            active3 = false;
        }
    }


    /**
     * Only state 0 places the unit 30 px inside the right edge of the 176 px view; in other states
     * the timer still falls but active3 is never cleared here.
     */
    public void positionAtBack() {
        actionTimer2--;
        switch (state) {
            case 0:
                x = GameScreen.camX + 176 - 30;
                y = GameScreen.camY + 110;
                if (actionTimer2 <= 0) {
                    active3 = false;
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
    public void positionAtCorner() {
        actionTimer2--;

        x = GameScreen.camX + 176 - 60;
        y = GameScreen.camY + 80;

        if (actionTimer2 <= 0) {
            active3 = false;
        }
    }


    /**
     * Shows headNode for 30 ticks, counted down by whichever tick method runs for it.
     */
    public static void activateLeft() {
        headNode.active3 = true;
        headNode.actionTimer2 = 30;
    }

    public static void activateRight() {
        auxSprite.active3 = true;
        auxSprite.actionTimer2 = 30;
    }

    /**
     * Only when the other unit faces the same way as the player: altarSprite plays animation 1 or
     * 0 by the player's facing for 12 ticks, and sideHintTicks is set to 12.
     */
    public static void reactToSameSide(Unit other) {
        if (other.facingLeft == player.facingLeft) {
            sideHintTicks = 12;
            if (player.facingLeft)
                altarSprite.setAnimation(1, true);
            else
                altarSprite.setAnimation(0, true);
            altarSprite.actionTimer2 = 12;
            altarSprite.active3 = true;
        }
    }

    /**
     * Plays animation 2 for an unblocked hit or 3 for a blocked one, each for 5 ticks.
     */
    public static void showHitEffect(boolean blocked) {
        if (!blocked) {
            altarSprite.setAnimation(2, true);
            altarSprite.actionTimer2 = 5;
            altarSprite.active3 = true;
        } else {
            altarSprite.setAnimation(3, false);
            altarSprite.actionTimer2 = 5;
            altarSprite.active3 = true;
        }
    }

    /**
     * Same lane and within attackRange: the unit stops, marks itself engaged and attacks when its
     * cooldown is over. Farther out, accuracy picks backing off or holding; holding means standing
     * still while engaged and the cooldown runs, or patrolling once engaged clears.
     */
    public void chaseOpponent() {

        if (Math.abs(x - player.x) <= attackRange && lane == player.lane && counterX != 8) {
            velX = 0;
            engaged = true;
            if (actionTimer2 <= 0 && !blocking) {
                facingLeft = player.x > x;
                actionTimer2 = cooldown2;
                // Kind 17 stores the player's lane position as the aim point before attacking.
                if (kind == 17) {
                    targetX = player.x;
                    targetY = lanePositions[player.lane];
                }
                performAction(14, 15, true);
            }
        } else if (Math.abs(x - player.x) <= nearRange) {
            if (accuracy == 1 && Math.abs(player.lane - lane) != 2) {
                turnAway(false);
            } else if (accuracy == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            } else if (accuracy == 2) {
                turnAway(false);
            } else if (accuracy == 0 && player.lane == lane) {
                turnAway(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionTimer2 <= 0) engaged = false;
            } else {
                patrol(animated);
            }
        }
    }

    /**
     * During its cooldown and in the player's lane, it retreats at double speed when within 100 px
     * and otherwise idles, skipping the rest. After that, velocity is zeroed every tick before the
     * same range logic as chaseOpponent.
     */
    public void engageTarget() {
        if (actionTimer2 > 0 && lane == player.lane) {
            if (Math.abs(player.x - x) <= 100) {
                turnAway(true);
            } else {
                velX = 0;
                velY = 0;
                setAnimation(0, true);
            }
            return;
        }
        velX = 0;
        velY = 0;

        if (Math.abs(x - player.x) <= attackRange && lane == player.lane && counterX != 8) {
            engaged = true;
            facingLeft = player.x > x;
            velX = 0;
            if (actionTimer2 <= 0 && !blocking) {
                actionTimer2 = cooldown2;
                performAction(14, 15, true);
            }
        } else if (Math.abs(x - player.x) <= nearRange) {
            if (accuracy == 1 && Math.abs(player.lane - lane) != 2) {
                turnAway(false);
            } else if (accuracy == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            } else if (accuracy == 2) {
                turnAway(false);
            } else if (accuracy == 0 && player.lane == lane) {
                turnAway(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionTimer2 <= 0) engaged = false;
            } else {
                patrol(animated);
            }
        }
    }

    /**
     * Matches chaseOpponent except that velX is left untouched on entering attack range, so the
     * unit can keep moving while engaged.
     */
    public void chaseDirect() {
        if (Math.abs(x - player.x) <= attackRange && lane == player.lane && counterX != 8) {
            engaged = true;
            if (actionTimer2 <= 0 && !blocking) {
                facingLeft = player.x > x;
                actionTimer2 = cooldown2;
                if (kind == 17) {
                    targetX = player.x;
                    targetY = lanePositions[player.lane];
                }
                performAction(14, 15, true);
            }
        } else if (Math.abs(x - player.x) <= nearRange) {
            if (accuracy == 1 && Math.abs(player.lane - lane) != 2) {
                turnAway(false);
            } else if (accuracy == 1 && Math.abs(player.lane - lane) == 2) {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            } else if (accuracy == 2) {
                turnAway(false);
            } else if (accuracy == 0 && player.lane == lane) {
                turnAway(false);
            } else {
                if (engaged) {
                    velX = 0;
                    setAnimation(1, false);
                    if (actionTimer2 <= 0) engaged = false;
                } else {
                    patrol(animated);
                }
            }
        } else {
            if (engaged) {
                velX = 0;
                setAnimation(1, false);
                if (actionTimer2 <= 0) engaged = false;
            } else {
                patrol(animated);
            }
        }
    }

    /**
     * Ignores lanes and uses only the x distance. In range during the cooldown it retreats fast
     * with a random vertical push; in near range it drifts by small random steps and steers
     * vertically when more than 15 px below or 50 px above the player.
     */
    public void approachPlayer() {
        if (Math.abs(player.x - x) <= attackRange && counterX != 8) {
            velX = 0;
            if (actionTimer2 <= 0 && !blocking) {
                facingLeft = player.x > x;
                velX = 0;
                velY = 0;
                targetX = player.x;
                targetY = player.y;
                actionTimer2 = cooldown2;
                performAction(14, 15, true);
            } else if (state != 15) {
                turnAway(true);
                velY = GameScreen.randomRange(-1, -3) << 8;
            }
        } else {
            if (Math.abs(player.x - x) <= nearRange) {
                if (state != 15) {
                    if (actionTimer2 <= 0) {
                        turnAway(false);
                    } else {
                        velX = 0;
                        if (player.x > x) {
                            velX = GameScreen.randomRange(-1, 4) << 8;
                            if (y > player.y + 15) {
                                velY = GameScreen.randomRange(-6, -8) << 8;
                            } else if (y < player.y - 50) {
                                velY = GameScreen.randomRange(6, 8) << 8;
                            }
                        } else {
                            velX = GameScreen.randomRange(-1, 4) << 8;
                            if (y > player.y + 15) {
                                velY = GameScreen.randomRange(-6, -8) << 8;
                            } else if (y < player.y - 50) {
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
        if (Math.abs(player.x - x) <= attackRange && counterX != 8) {
            velX = 0;
            if (actionTimer2 <= 0 && !blocking) {
                facingLeft = player.x > x;
                velX = 0;
                velY = 0;
                targetX = player.x;
                targetY = player.y;
                actionTimer2 = cooldown2;
                performAction(14, 15, true);
            } else if (state != 15) {
                // Steer towards the remembered target point
                velX = (targetX - x) << 5;
                velY = (targetY - y) << 5;
                if (x > targetX - 5 && x < targetX + 5 && y > targetY - 5 && y < targetY + 5) {
                    velX = 0;
                    velY = 0;
                }
            }
        } else {
            if (Math.abs(player.x - x) <= nearRange) {
                if (state != 15) {
                    if (actionTimer2 <= 0) {
                        turnAway(false);
                    } else if (x > targetX - 5 && x < targetX + 5 && y > targetY - 5 && y < targetY + 5) {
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
     * velX takes jumpSpeed's magnitude, doubled when attack is true. Facing is set from the
     * player's side, and attack flips which way the unit faces, so moveAndCollide decides the
     * actual direction.
     */
    public void turnAway(boolean attack) {
        velX = attack ? (jumpSpeed << 1) : jumpSpeed;
        if (x > player.x) facingLeft = attack;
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
        int abs = Math.abs(params[4]);
        // Ticks in the segment equal its x+y offset divided by the speed. For params {60, 0, 0,
        // -30, 3}: segment 0 gives 20 ticks at velX 768, and segment 1 gives -10, so it uses velY
        // -768 for 10 ticks.
        int i1 = (params[comboCount3 * 2] + params[comboCount3 * 2 + 1]) / abs;
        if (i1 > 0) {
            if (params[comboCount3 * 2] > 0) {
                // In chase mode the speed stays positive and facingLeft carries the direction;
                // otherwise the sign of velX does.
                if (chase) {
                    facingLeft = true;
                    velX = abs << 8;
                } else {
                    velX = abs << 8;
                }
            } else {
                velY = abs << 8;
            }
        } else {
            if (params[comboCount3 * 2] < 0) {
                if (chase) {
                    facingLeft = false;
                    velX = abs << 8;
                } else {
                    velX = -(abs << 8);
                }
            } else {
                velY = -abs << 8;
            }
            // The count is made positive so hitStreak can reach it.
            i1 = -i1;
        }
        hitStreak++;
        if (hitStreak == i1) {
            hitStreak = 0;
            comboCount3++;
        }
        // With 5 entries this wraps after segment 1, so the route loops over two segments.
        if (comboCount3 >= params.length / 2) {
            comboCount3 = 0;
        }
    }


}
