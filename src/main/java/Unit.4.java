/**
 * Drives a side-scrolling player through a numbered action-state machine, and keeps the static
 * combat, level and equipment stats that go with it. Each tick, updatePlayer moves sprites and
 * timers along, advances the current actionState, and, while screenState is 3, turns pressed keys
 * into state requests. Every request goes through changeAction, which checks that the current
 * state may make that move and then calls setState, which writes the static player's velocity,
 * actionState and animation. receiveHit, computeMoveDistance and computeDamage work out hits from
 * the shared stats. recalculateStats rebuilds those stats from level, hardMode and equippedSlots,
 * and levelUp calls it once the experience threshold is met.
 */
public class Unit {
    public static int entityCount;
    public static Unit[] backupSlots;
    public static Unit player;
    public static Unit auxSprite;
    public static Unit altarSprite;
    public static Unit bottomSprite;
    public static Unit firstPlayer;
    public static Unit lastPlayer;
    public static Unit activePlayer;
    public static Unit buttonSprite;
    public static Unit crateSprite;
    public static Unit lockedTarget;
    public static short itemCount = 0;
    public static boolean debugMode = false;
    public static boolean laneShiftPending = false;
    public static boolean comboPending = false;
    public static boolean aimingMode = false;
    public static int selectedIndex = -1;
    public static boolean hardMode = false;
    /**
     * actionState is the one global state number that every changeAction guard tests; jumpVelX and
     * cannonPower carry computeArc's results to setState.
     */
    public static int actionState = 0, cameraX = 0, cameraY = 0, jumpVelX = 0, cannonPower = 0;
    /**
     * counter is a short window that only counts down here; pressing the opposite direction while
     * it is above zero requests state 5. lastActionTick stamps the tick of a buffered request.
     */
    public static int counter = 0, lastActionTick;
    /**
     * height tags the buffered request: 23 replays chooseAttack and 5 replays state 5, when
     * changeAction(2) runs within 2 ticks of lastActionTick.
     */
    public static int height;
    /**
     * Holds the screenTick of the last aimed attack press; chooseAttack drops the combo 8 or more
     * ticks after it.
     */
    public static int color = 0;
    public static int defaultLevel = 2;
    public static int comboCount = 0;
    /**
     * Player hit points; levelUp refills them to baseSpeed, so baseSpeed works as the maximum.
     */
    public static int currentHp = 110;
    public static int baseSpeed = 110;
    /**
     * Resource spent by skill states 11 to 17 and gated in tryUseSkill; capped at energyMax and
     * never taken below 0.
     */
    public static int airY = 110;
    public static int energyMax = 210;
    public static int hitsTaken = 0;
    public static int hitsGiven = 0;
    /**
     * cooldownMax and cooldownBase are the lower and upper bounds passed to randomRange for damage
     * in computeDamage; recalculateStats rebuilds both.
     */
    public static int cooldownMax = 10;
    public static int cooldownBase = 10;
    public static int cooldownBonus = 0;
    public static int menuColumn = 0;
    public static int battleTurn = 0;
    public static int fontSize = 10;
    public static int lootCount = 0;
    public static int attackRange = 0;
    public static int actionTimer = 0;
    /**
     * Stun ticks; while above zero, updatePlayer shows the hit effect and returns before any state
     * or input handling.
     */
    public static int mistakes = 0;
    /**
     * Each time this reaches 5 it is cleared and a 20-tick bonusTimer starts, unless one is
     * already running; receiveHit clears it.
     */
    public static int hits = 0;
    public static boolean bonusActive = false;
    public static int bonusTimer = 0;
    public static int level = 1;
    /**
     * Read in pairs: even indices hold a statTable row (negative means empty) and the next odd
     * index holds the variant used to pick bonus columns.
     */
    public static byte[] equippedSlots = new byte[10];
    public int kind;
    public int hitTop;
    public boolean active = true;
    /**
     * Index into lanePositions; taps move it down while above 0 and up only while below 2, so
     * input keeps it in 0..2 once it is there.
     */
    public int lane = 4;
    public boolean facingLeft;
    public int state;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public int animTimer = 0;
    public int blinkTimer = 0;
    public boolean ready;
    public int hitTimer = 0;
    public int cooldown = 0;
    public boolean boosted = false;
    public int damageTaken = 0;
    public boolean canAct = true;
    public int pauseTicks = 0;
    public int comboStep;
    public int hp;
    public int maxHp;
    public int attackPower;
    public int[] extraStats = new int[6];
    /**
     * Allows one jump started in the air until changeAction(2), or changeAction(0) from state 2,
     * clears it.
     */
    public static boolean attackLocked = false;
    /**
     * Counts ticks spent in airborne states 1 and 10; state 2 and the end of a lane shift reset
     * it.
     */
    public static int comboCount2 = 0;
    /**
     * Ground y per lane; case 8 subtracts defaultLevel*4, so lane 1 with defaultLevel 2 lands at
     * 184-8 = 176.
     */
    public static final int[] lanePositions = {168, 184, 208, 164, 214};

    public void updatePlayer() {
        // Collision runs first so that the camera and the attached sprites use the corrected
        // position.
        resolveTileCollision();
        cameraX = posX;
        cameraY = posY;
        if (counter > 0) {
            counter--;
        }
        // The altar sprite follows 20 px above the hit box top and the bottom sprite 10 px below,
        // both copied each tick.
        if (altarSprite != null && altarSprite.visible) {
            altarSprite.posX = posX;
            altarSprite.posY = posY + hitTop - 20;
        }
        if (bottomSprite != null && bottomSprite.visible) {
            bottomSprite.posX = posX;
            bottomSprite.posY = posY + hitTop + 10;
            bottomSprite.facingLeft = facingLeft;
        }
        // When actionTimer has run out, the bonus and attackRange drop back to their idle values.
        if (actionTimer > 0) {
            actionTimer--;
        } else {
            if (bonusActive) bonusActive = false;
            attackRange = 0;
        }
        if (hits >= 5) {
            hits = 0;
            if (bonusTimer <= 0) bonusTimer = 20;
        }
        if (bonusTimer > 0) bonusTimer--;
        // Pause ticks freeze everything after this point, including blink, cooldown, state and
        // input, but the timers above still run.
        if (pauseTicks > 0) { pauseTicks--; return; }
        if (blinkTimer > 0) blinkTimer--;
        if (cooldown > 0) cooldown--;
        if (mistakes > 0) {
            showHitEffect(true);
            if (bottomSprite != null && !bottomSprite.visible) bottomSprite.visible = true;
            mistakes--;
            return;
        }
        if (bottomSprite != null && bottomSprite.visible) bottomSprite.visible = false;
        // In hard mode airY regenerates every 10 screen ticks by 3% of energyMax, using integer
        // math: energyMax 230 gives 690/100 = 6.
        if (GameScreen.screenTick % 10 == 0 && hardMode) {
            airY += (energyMax * 3) / 100;
            airY = Math.min(airY, energyMax);
        }
        switch (actionState) {
        // Airborne states fall through into the shared fall check. State 1 turns into 10 once velY
        // is no longer negative, at the top of the arc.
        case 1: case 10:
            canAct = true;
            comboCount2++;
        case 0: case 3: case 22:
            if (actionState == 1 && velY >= 0) changeAction(10);
            // mapRows<<4 is the map height at 16 px per row; falling below it goes to the load
            // screen.
            if (posY + hitTop - 10 > GameScreen.mapRows << 4) GameScreen.enterLoadScreen();
            break;
        case 2:
            // Standing idle ends any air time and lets the lane tap work again.
            comboCount2 = 0;
            canAct = true;
        case 18:
        case 19:
        case 20:
        case 24:
        case 25:
        case 26:
            if (posY + hitTop - 10 > GameScreen.mapRows << 4) GameScreen.enterLoadScreen();
            break;
        case 4:
            // The death state waits 1600 ms from the timestamp set in changeAction(4), or until
            // the animation is ready, and returns so that no input is read.
            if (System.currentTimeMillis() - GameScreen.lastInputTick > 1600L || ready) {
                GameScreen.enterLoadScreen();
            }
            return;
        case 5:
            if (counter <= 0) changeAction(2);
            break;
        case 6: case 16: case 17:
            if (ready) changeAction(2);
            break;
        case 7:
            // Adds 3072 per tick, so it passes 28160 on the tenth tick (30720), and the dash goes
            // back to idle.
            animTimer += 3072;
            if (animTimer >= 28160) changeAction(2);
            break;
        case 8:
            // When the lane-shift animation finishes, the player snaps to the new lane's y. After
            // short air time it falls as state 10; otherwise a pending shift re-enters state 8
            // once more.
            if (ready) {
                if (comboCount2 < 5) {
                    posY = lanePositions[lane] - (defaultLevel << 2);
                    changeAction(10);
                    laneShiftPending = false;
                } else {
                    if (laneShiftPending) {
                        posY = lanePositions[lane] - (defaultLevel << 2);
                        changeAction(8);
                        laneShiftPending = false;
                    } else {
                        posY = lanePositions[lane] - (defaultLevel << 2);
                        changeAction(10);
                    }
                }
                comboCount2 = 0;
            }
            break;
        case 11:
            if (debugMode) {
                velX = 0;
                // This nudge moves the player 10 px against the facing direction, clamped to the
                // map bounds, and then goes idle.
                posX = GameScreen.clampValue(posX + (player.facingLeft ? 10 : -10), GameScreen.mapMinX, GameScreen.mapMaxX);
                debugMode = false;
                changeAction(2);
            }
            if (ready) {
                debugMode = false;
                changeAction(2);
            }
            break;
        case 12:
            // At combo step 5 this state is pushed upward again with velY -3072.
            if (comboStep == 5) velY = -3072;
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
            if (posY + hitTop - 10 > (GameScreen.mapRows << 4)) GameScreen.enterLoadScreen();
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
                        // buffers it with height 5.
                        if (!player.facingLeft && counter > 0) {
                            lastActionTick = GameScreen.screenTick;
                            height = 5;
                            changeAction(5);
                        }
                        if (counter <= 0 || player.facingLeft) {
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
                        if (player.facingLeft && counter > 0) {
                            lastActionTick = GameScreen.screenTick;
                            height = 5;
                            changeAction(5);
                        }
                        if (counter <= 0 || !player.facingLeft) {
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
                if (GameScreen.consumeKeyTap(4)) {
                    changeAction(7);
                } else if (GameScreen.consumeKeyTap(64)) {
                    changeAction(7);
                } else if (GameScreen.consumeKeyTap(1) && canAct) {
                    // A lane change needs canAct, which idle and airborne ticks set again, so each
                    // grounded or aerial phase allows one change.
                    if (lane > 0 && (actionState == 0 || actionState == 2 || actionState == 1 || actionState == 10)) {
                        lane--;
                        canAct = false;
                        laneShiftPending = true;
                        changeAction(8);
                    }
                } else if (GameScreen.consumeKeyTap(16) && canAct) {
                    if (lane < 2 && (actionState == 0 || actionState == 2 || actionState == 1 || actionState == 10)) {
                        lane++;
                        canAct = false;
                        laneShiftPending = true;
                        changeAction(8);
                    }
                }
                // Jump: computeArc gets rise 80 on the ground and 40 in the air, with no
                // horizontal run.
                if (GameScreen.isKeyPressed(1)) {
                    if (actionState == 1 || actionState == 10) {
                        startMove(1, 0, 40);
                    } else {
                        startMove(1, 0, 80);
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
                            startMove(1, 60, 40);
                        } else {
                            startMove(1, 100, 80);
                        }
                    }
                } else if (GameScreen.isKeyPressed(256)) {
                    if (aimingMode && (actionState == 2 || actionState == 0)) {
                        comboPending = true;
                        color = GameScreen.screenTick;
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
                        height = 23;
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
     * pending. The pending flag and count expire 8 or more ticks after the timestamp in color.
     */
    public void chooseAttack() {
        if (GameScreen.screenTick - color >= 8) {
            comboCount = 0;
            comboPending = false;
        }
        if (!comboPending) {
            if (equippedSlots[8] >= 0 && statTable[equippedSlots[8]][13] > 0) {
                if (GameScreen.randomRange(1, 100) <= statTable[equippedSlots[8]][13]) {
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
     * enters state 4; otherwise, unless blinking, it applies the attacker's special effect, enters
     * state 3 and starts hitTimer at 15.
     */
    public void receiveHit(Unit attacker) {
        int damage = computeMoveDistance(attacker.kind, attacker.state, attacker.attackPower);
        currentHp -= damage;
        player.damageTaken = damage;
        player.cooldown = 5;
        attackRange = 0;
        actionTimer = 0;
        bonusActive = false;
        hits = 0;
        if (currentHp <= 0) {
            currentHp = 0;
            changeAction(4);
        } else {
            int speed = 1536;
            if (blinkTimer <= 0) {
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
                    // Kind 18 and 19 attackers may stun the player for 50 ticks through mistakes.
                    if (GameScreen.randomRange(0, 9) < 5) mistakes = 50;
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
     * Rolls damage between cooldownMax and cooldownBase. Skill states 11..13 and 18..21 scale it
     * by skillParams[kind-11][3] percent, and states 15..17 by a second roll between 50 and 150
     * percent.
     */
    public static int computeDamage(int kind, Unit attacker) {
        int damage = 0;
        switch (kind) {
        case 11:
        case 12:
        case 13:
        case 18:
        case 19:
        case 20:
        case 21:
            damage = GameScreen.randomRange(cooldownMax, cooldownBase) * skillParams[kind - 11][3] / 100;
            break;
        case 15:
        case 16:
        case 17:
            damage = GameScreen.randomRange(cooldownMax, cooldownBase);
            damage = (damage * GameScreen.randomRange(50, 150)) / 100;
            break;
        case 22:
        case 24:
        case 25:
        case 26:
            damage = GameScreen.randomRange(cooldownMax, cooldownBase);
            break;
        }
        attacker.boosted = false;
        // Any attackRange that is a multiple of 5, including 0, doubles the result and sets
        // boosted; e.g. a roll of 14 returns 28.
        if (attackRange % 5 == 0) {
            damage = damage << 1;
            attacker.boosted = true;
        }
        return damage;
    }

    // attack power reduced by a quarter of the defence, at least 1; nothing while the player is invulnerable
    public static int computeMoveDistance(int slot, int target, int speedBase) {
        // Example: attackPower 40 with menuColumn 20 gives 40-5 = 35. A kind-1 attacker in state
        // 18 uses baseSpeed/10 instead, e.g. 375 gives 37.
        int q = 0;
        int speed = speedBase - (menuColumn >> 2);
        if (slot == 1 && target == 18) speed = baseSpeed / 10;
        q = Math.max(speed, 1);
        if (player.blinkTimer > 0) q = 0;
        return q;
    }

    public void tryUseSkill(int slot) {
        // Slots 0..2 map to skill states 11..13 and to skillParams rows 0..2. Without enough airY
        // the first message is shown and the state stays as it was.
        if (slot == -1) return;
        switch (slot) {
        case 0: case 1: case 2:
            if (airY >= skillParams[(11 + slot) - 11][2]) changeAction(11 + slot);
            else GameScreen.showMessage(messageTexts[0]);
            break;
        }
    }

    public static void levelUp() {
        int nextLevel = level + 1;
        // Threshold is 500n + 100n² for the next level n; going from level 1 to 2 needs 1000 + 400
        // = 1400.
        if (hitsTaken >= 500 * nextLevel + (100 * nextLevel) * nextLevel) {
            level++;
            recalculateStats();
            // Raises at most one level per call, because hitsTaken is cleared and any excess is
            // dropped.
            currentHp = baseSpeed;
            airY = energyMax;
            hitsTaken = 0;
            GameScreen.showMessage("升级！");
        }
    }

    /**
     * Rebuilds the base stats from level and hardMode, then adds equipment. Example: level 3,
     * normal mode gives menuColumn 15, fontSize 25, lootCount 15, baseSpeed 375 and energyMax 230
     * before items.
     */
    public static void recalculateStats() {
        int minBonus = 0, maxBonus = 1;
        if (hardMode) {
            menuColumn = level * 10;
            fontSize = 30 + level * 10;
            lootCount = level * 10;
            baseSpeed = 300 + level * 45;
            energyMax = 200 + level * 5;
        } else {
            menuColumn = level * 5;
            fontSize = 10 + level * 5;
            lootCount = level * 5;
            baseSpeed = 300 + level * 25;
            energyMax = 200 + level * 10;
        }
        int nextLevel = level + 1;
        // Stores the same next-level threshold that levelUp tests against.
        hitsGiven = 500 * nextLevel + (100 * nextLevel) * nextLevel;
        for (int g = 0, slot, type; g < equippedSlots.length; g += 2) {
            slot = equippedSlots[g];
            type = equippedSlots[g + 1];
            if (slot >= 0) {
                switch (statTable[slot][0]) {
                // Category 2 items add columns 3..7 to the five stats; column 8 names which stat
                // (2..6) also gets the variant bonus from column 9+type.
                case 2:
                    baseSpeed += statTable[slot][3] + (statTable[slot][8] == 2 ? statTable[slot][9 + type] : 0);
                    energyMax += statTable[slot][4] + (statTable[slot][8] == 3 ? statTable[slot][9 + type] : 0);
                    menuColumn += statTable[slot][5] + (statTable[slot][8] == 4 ? statTable[slot][9 + type] : 0);
                    fontSize += statTable[slot][6] + (statTable[slot][8] == 5 ? statTable[slot][9 + type] : 0);
                    lootCount += statTable[slot][7] + (statTable[slot][8] == 6 ? statTable[slot][9 + type] : 0);
                    break;
                case 3:
                    // Category 3 sets the damage roll bonuses from base columns 2 and 3 plus the
                    // variant pair 4+2*type and 5+2*type; when several are equipped, the last one
                    // wins.
                    int minBase = statTable[slot][2];
                    int maxBase = statTable[slot][3];
                    minBonus = minBase + statTable[slot][4 + 2 * type];
                    maxBonus = maxBase + statTable[slot][5 + 2 * type];
                    break;
                }
            }
        }
        if (hardMode) {
            // Without a category-3 item at level 3 this gives (60+0)/2 = 30 and (60+1)/2 = 30.
            cooldownMax = (level * 20 + minBonus) / 2;
            cooldownBase = (level * 20 + maxBonus) / 2;
        } else {
            cooldownMax = (level * 20 + minBonus) / 2;
            cooldownBase = (level * 20 + maxBonus) / 2;
        }
        cooldownMax += cooldownBonus;
        cooldownBase += cooldownBonus;
        // battleTurn is added last, after all equipment.
        menuColumn += battleTurn;
    }

    /**
     * Cycles the lock target among kinds 4 and 11..18 in backupSlots[0..entityCount), using half
     * the Manhattan distance to the player. It returns null when no candidate exists.
     */
    public static Unit findNearestTarget() {
        Unit unit1 = null, unit2 = null;
        int dist = 0x7FFFFFFF;
        for (int i = 0, current, lockedDist; i < entityCount; i++) {
            switch (backupSlots[i].kind) {
            case 4: case 11: case 12: case 13: case 14: case 15:
            case 16: case 17: case 18:
                current = ((Math.abs(backupSlots[i].posX - player.posX) + Math.abs(backupSlots[i].posY - player.posY)) >> 1);
                if (lockedTarget != null) {
                    lockedDist = ((Math.abs(lockedTarget.posX - player.posX) + Math.abs(lockedTarget.posY - player.posY)) >> 1);
                    // Remembers the last candidate in scan order that is farther than the current
                    // lock, not the next-nearest one.
                    if (current > lockedDist && backupSlots[i] != lockedTarget) unit1 = backupSlots[i];
                }
                // The strict comparison keeps the first unit met among equally near ones.
                if (current < dist) {
                    dist = current;
                    unit2 = backupSlots[i];
                }
            }
        }
        // With a lock held, it switches to a farther unit if one exists and otherwise falls back
        // to the nearest; without a lock it takes the nearest.
        if (lockedTarget != null) {
            if (unit1 == null) lockedTarget = unit2;
            else lockedTarget = unit1;
        } else lockedTarget = unit2;
        return lockedTarget;
    }

    /**
     * Only mode 1, the jump, is handled. From the ground it always starts; from the air it starts
     * only once until attackLocked is cleared. Both cases enter state 1 with computeArc's
     * velocities.
     */
    public static void startMove(int needMove, int offX, int maxX) {
        switch (needMove) {
        case 1:
            if (actionState == 2 || actionState == 0) {
                computeArc(maxX, offX);
                setState(needMove, jumpVelX, cannonPower, false, true);
            } else if (actionState == 1 || actionState == 10) {
                if (!attackLocked) {
                    attackLocked = true;
                    computeArc(maxX, offX);
                    setState(needMove, jumpVelX, cannonPower, false, true);
                }
            }
            break;
        }
    }

    /**
     * Writes to the static player whatever the receiver, so actionState and the player's motion
     * always change together.
     */
    public static void setState(int statu, int speedX, int speedY, boolean attacking, boolean needMove) {
        player.velX = speedX;
        player.velY = speedY;
        actionState = statu;
        player.active = attacking;
        player.setAnimation(statu, needMove);
    }

    /**
     * Each case checks actionState before calling setState, so a request that is not allowed is
     * ignored silently. Skill cases also charge airY unless bonusActive is set.
     */
    public static void changeAction(int needMove) {
        switch (needMove) {
        case 0:
            // From idle it starts walking at 1536; in the air it only gives horizontal drift, and
            // only when velX is 0.
            if (actionState == 2) {
                attackLocked = false;
                setState(needMove, 1536, 0, true, false);
            }
            if ((actionState == 1 || actionState == 10) && player.velX == 0) {
                player.velX = 1536;
            }
            break;
        case 2:
            // Ending an attack within 2 ticks of a buffered press replays it, by height, instead
            // of going idle.
            if ((actionState == 24 || actionState == 25 || actionState == 26 || actionState == 18 || actionState == 19 || actionState == 20) &&
                (GameScreen.screenTick - lastActionTick) <= 2) {
                if (height == 23) {
                    player.chooseAttack();
                    break;
                }
                if (height == 5) {
                    changeAction(5);
                    break;
                }
            }
            attackLocked = false;
            setState(needMove, 0, 0, true, false);
            break;
        case 3:
            // A hit cannot replace the death state.
            if (actionState != 4) setState(needMove, 0, 0, false, false);
            break;
        case 4:
            GameScreen.lastInputTick = System.currentTimeMillis();
            setState(needMove, 0, player.velY, false, false);
            break;
        case 5:
            if (actionState == 2 || actionState == 0) setState(needMove, 0, 0, false, false);
            if ((actionState == 24 || actionState == 25 || actionState == 26 || actionState == 18 || actionState == 19 || actionState == 20 || actionState == 21) &&
                player.ready) setState(needMove, 0, 0, false, true);
            break;
        case 6:
            if (actionState == 5 || actionState == 6) {
                setState(needMove, 0, 0, false, true);
                // Leaving into state 6 hides the altar sprite; altarSprite must be set before this
                // runs.
                altarSprite.visible = false;
            }
            break;
        case 7:
            if (actionState == 2 || actionState == 0) {
                // Resets animTimer so that the ten-tick dash count in updatePlayer starts from
                // zero.
                player.animTimer = 0;
                setState(needMove, 2560, 0, true, false);
            }
            break;
        case 8:
            setState(needMove, 0, 0, false, true);
            break;
        case 10:
            // Falling keeps the current velocities, so momentum carries over from jumps and lane
            // shifts.
            setState(needMove, player.velX, player.velY, false, true);
            break;
        case 11:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                if (!bonusActive) {
                    // The cost comes from skillParams row needMove-11, the same row tryUseSkill
                    // checked, floored at zero.
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 5120, 0, false, true);
            }
            break;
        case 12:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                if (!bonusActive) {
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 384, -3072, false, true);
            }
            break;
        case 13:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                // Moves the player 10 px the facing way, clamped to the map, and 60 px up, before
                // the state starts.
                player.posX = GameScreen.clampValue(player.posX + (player.facingLeft ? -10 : 10), GameScreen.mapMinX, GameScreen.mapMaxX);
                player.posY -= 60;
                if (!bonusActive) {
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 0, 0, false, true);
            }
            break;
        case 15:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 768, -1536, false, false);
            }
            break;
        case 16:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 768, 0, false, false);
            }
            break;
        case 17:
            if (actionState == 2 || actionState == 0) {
                if (!bonusActive) {
                    airY -= skillParams[needMove - 11][2];
                    airY = Math.max(airY, 0);
                }
                setState(needMove, 768, 0, false, false);
            }
            break;
        case 18: case 19:
            // Combo states 18 and 19 start from idle, walk, hit or the first normal attack;
            // chaining within 18..21 waits for the ready flag.
            if (actionState == 2 || actionState == 0 || actionState == 3 || actionState == 24) {
                setState(needMove, 0, 0, false, false);
            }
            if ((actionState == 18 || actionState == 19 || actionState == 20 || actionState == 21) && player.ready) {
                setState(needMove, 0, 0, false, true);
            }
            break;
        case 20:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                setState(needMove, 5120, 0, false, false);
            }
            if (actionState == 19 && player.ready) {
                setState(needMove, 5120, 0, false, true);
            }
            break;
        case 21:
            if (actionState == 2 || actionState == 0 || actionState == 3) {
                // The final combo step turns the player around, both when it is entered fresh and
                // when it chains from 20.
                player.facingLeft = !player.facingLeft;
                setState(needMove, 0, 0, false, false);
            }
            if (actionState == 20 && player.ready) {
                player.facingLeft = !player.facingLeft;
                setState(needMove, 0, 0, false, true);
            }
            break;
        case 22:
            setState(needMove, player.velX, player.velY, false, true);
            break;
        case 24: case 25: case 26:
            // Normal attacks can also start right after combo finisher 21.
            if (actionState == 2 || actionState == 0 || actionState == 3 || actionState == 21) {
                setState(needMove, 0, 0, false, false);
            }
            if ((actionState == 24 || actionState == 25 || actionState == 26) && player.ready) {
                setState(needMove, 0, 0, false, true);
            }
            break;
        }
    }

    // jump velocities for a given rise and horizontal run (8.8 fixed point)
    public static void computeArc(int rise, int run) {
        // Example rise 80, run 100: 20480 needs steps of 512, 1024, and so on until the sum
        // reaches it, which takes 9 steps (23040). cannonPower is -4608 and jumpVelX is
        // (25600/4608)<<8 = 1280.
        rise = rise << 8;
        run = run << 8;
        int steps = 0, step = 512;
        while (rise > 0) {
            rise -= step; step += 512; steps++;
        }
        cannonPower = -(steps << 9);
        jumpVelX = ((run / (steps << 9)) << 8);
    }

}
