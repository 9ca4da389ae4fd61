/*
 * Units are the game's actors, and the static fields hold the shared game state: the actors array,
 * prototype units that new actors are copied from, player stats, and a flat byte inventory. Each
 * frame, update() sends a unit to a routine chosen by its kind, moveAndCollide() applies velocity
 * and map bounds, and draw() renders it through its Animation. Spawn helpers reuse an idle unit of
 * the wanted kind before copying a prototype, and active3 marks a unit as taken. Inventory helpers
 * add, use, break down and compact (type, count, meta) triples, while equipment sits in
 * equippedSlots as (type, meta) pairs.
 */
import javax.microedition.lcdui.Graphics;

public class Unit {
    public static int actorCount;
    public static Unit[] actors;
    public static Unit player;
    public static Unit sharedUnit;
    public static Unit templateUnit;
    public static Unit auxUnit;
    public static Unit extraUnit;
    public static Unit backupUnit;
    public static Unit spareUnit;
    public static Unit bottomNeighbor;
    public static Unit firstPlayer;
    public static Unit lastPlayer;
    public static Unit activePlayer;
    public static Unit buttonSprite;
    public static Unit crateSprite;
    public static Unit barrelSprite;
    public static Unit allyPlayer;
    public static Unit enemyPlayer;
    public static Unit archerActor;
    public static Unit mageActor;
    public static Unit standbyUnit;
    public static Unit pendingUnit;
    public static Unit lockedTarget;
    public static Unit companion;
    public static Unit[] unitPool = new Unit[5];
    public short[] values;
    public short[] params;
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    public int kind;
    public Animation animation;
    public int state;
    public boolean ready;
    public int frame;
    public boolean facingLeft;
    public boolean active2;
    public boolean active3;
    public boolean frozen;
    public boolean isInteracting = false;
    public int posX;
    public int posY;
    public int velX;
    public int velY;
    public static int noneId = -1;
    public static int invalidId = -1;
    public static int defaultDirection = 1;
    /**
     * Number of occupied inventory slots. addItem raises it when it fills a new slot and refuses
     * more than 30 unless ignoreCapacity is set; it drops when a slot's count reaches zero.
     */
    public static short itemCount = 0;
    public static int currentLayer = 0;
    public static boolean debugMode = false;
    public static boolean flagJ = false;
    public static boolean comboPending = false;
    public static boolean flagL = false;
    public static int selectedIndex = -1;
    public static boolean hardMode = false;
    public static int x = 0;
    public static int y = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int counterB = 0;
    public static int clock = 0;
    public static int tally = 0;
    public static int total;
    public static int amount;
    public static int quantity = 0;
    public static int defaultLevel = 2;
    public static int cannonPower = 0;
    public static int currentHp = 110;
    public static int baseSpeed = 110;
    public static int airY = 110;
    public static int energyMax = 210;
    public static int bonusAttack = 0;
    public static int battleTurn = 0;
    public static int attackRange = 0;
    public static int actionTimer = 0;
    public static boolean bonusActive = false;
    public static int bonusTimer = 0;
    /**
     * Holds (type, meta) pairs. useItem writes the type at an even index and the meta right after
     * it, and treats a type of zero or more as an item already equipped.
     */
    public static byte[] equippedSlots = new byte[10];
    // item slots stored as (type, count, meta) triples
    public static byte[] inventory = new byte[150];
    public int tick = 0;
    public boolean animated = true;
    public int hitTimer = 0;
    public int cooldown = 0;
    public boolean boosted = false;
    public int damageTaken = 0;
    public int lane = 4;
    /**
     * A value of -1 lets the unit move on any layer; any other value limits movement to when it
     * equals currentLayer, and countVisibleActors also requires that match.
     */
    public int frameMark = -1;
    public static int comboCount = 0;
    public int elapsed = 0;
    public int targetX;
    public int targetY;
    /**
     * Cumulative thresholds for a 1..100 roll; the first entry at or above the roll gives the
     * tier. A roll of 80 passes 75 and stops at 90, giving tier 1, and a roll of 99 gives tier 3.
     */
    public static final byte[] dropWeights = {75, 90, 98, 100};
    /**
     * Row 0 is checked against statTable column 5 for category 2 items and row 1 against column 3
     * for category 3 items in useSlot. A stat of 45 in row 0 first fits 50 at index 2, so three
     * reward items are added. A stat above every entry leaves the tier at 0.
     */
    public static final short[][] rangeTable = {{5, 40, 50, 60}, {85, 150, 250, 330}};

    /**
     * Runs once per frame for every unit with a matching frameMark. Gravity of defaultLevel << 8
     * per call (512, or two pixels, at the default of 2) is added only to kinds up to 22 whose
     * animated flag is set.
     */
    public void moveAndCollide() {
        if (frameMark != currentLayer && frameMark != -1) {
            return;
        }

        int old_x = posX;

        if (kind <= 22 && animated) {
            velY += defaultLevel << 8;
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
        if (animated) {
            if (posX <= GameScreen.mapMinX && old_x >= GameScreen.mapMinX && kind != 20) {
                posX = GameScreen.mapMinX + 1;
            }
            if (posX >= GameScreen.mapMaxX && old_x <= GameScreen.mapMaxX && kind != 20) {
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
                animation.draw(g, 20, 215, facingLeft, active2, frame);
                break;
            case 17:
                animation.draw(g, drawX, 0 + drawY, facingLeft, active2, frame);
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
                animation.draw(g, drawX, 0 + drawY, facingLeft, active2, frame);
                break;
        }

        // The damage number climbs two pixels for each cooldown step: at cooldown 5 the offset is
        // 0 and at cooldown 1 it is 8. Boosted hits start 12 pixels higher and use style 3.
        if (cooldown > 0) {
            if (boosted) {
                GameScreen.drawNumber(g, drawX, drawY + hitTop - 22 - ((5 - cooldown) << 1), damageTaken, 3);
            } else {
                GameScreen.drawNumber(g, drawX, drawY + hitTop - 10 - ((5 - cooldown) << 1), damageTaken, 1);
            }
        }
    }

    /**
     * The player is placed at noneId and invalidId before those are reset to -1, so the
     * coordinates stored there are used once. The camera starts on the player, and
     * recalculateStats and changeAction run after the per-battle fields are cleared.
     */
    public static void resetGame() {
        GameScreen.cameraSnap = true;
        GameScreen.reloadFlag = true;
        GameScreen.lastInputTick = -1;
        lockedTarget = null;
        player.posX = noneId;
        player.posY = invalidId;
        player.lane = defaultDirection;

        cameraX = player.posX;
        cameraY = player.posY;

        noneId = invalidId = -1;
        counterB = clock = 0;
        cannonPower = 0;
        comboCount = 0;
        flagJ = comboPending = flagL = false;
        selectedIndex = -1;
        debugMode = false;
        bonusActive = false;
        attackRange = actionTimer = bonusTimer = 0;
        recalculateStats();
        changeAction(2);
    }

    /**
     * If a save record exists it is loaded and screen 0 is shown with prevScreenState set to 3;
     * otherwise screen 12 is shown.
     */
    public static void handleContinue() {
        if (GameScreen.hasSaveRecord()) {
            GameScreen.loadRecord();
            GameScreen.setScreen(0);
            GameScreen.prevScreenState = 3;
        } else {
            GameScreen.setScreen(12);
        }
    }

    /**
     * Walks the unit toward GameScreen.pendingX. In state 0 it arrives within tileW (8 pixels for
     * kind 26), stops, plays the arrival animation and ends the interaction by clearing
     * isInteracting and overlayState. Any other state just waits for ready. Kind 0 also resolves
     * tile collisions and keeps the camera target on itself.
     */
    public void handleInteraction() {
        switch (kind) {
            case 0:
                resolveTileCollision();
                cameraX = posX;
                cameraY = posY;

                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.pendingX) <= GameScreen.tileW) {
                            velX = 0;
                            setAnimation(2, true);
                            isInteracting = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            isInteracting = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                }
                break;
            case 26:
                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.pendingX) <= 8) {
                            velX = 0;
                            setAnimation(1, true);
                            isInteracting = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            isInteracting = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                }
                break;
            default:
                updateMovement(true);
                switch (state) {
                    case 0:
                        if (Math.abs(posX - GameScreen.pendingX) <= GameScreen.tileW) {
                            velX = 0;
                            setAnimation(1, true);
                            isInteracting = false;
                            GameScreen.overlayState = 0;
                        }
                        break;
                    default:
                        if (ready) {
                            isInteracting = false;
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
    public void update() {
        hitTimer--;

        if (isInteracting) {
            handleInteraction();
            return;
        }

        switch (kind) {
            case 0:
                update2();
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
                releaseOnEnd();
                break;
            case 6:
                followPlayer();
                break;
            case 8:
                positionAtBack();
                break;
            case 9:
                updateHud();
                break;
            case 18:
                releaseOnCeiling();
                break;
            case 19:
            case 20:
            case 21:
                updateSpecial();
                break;
            case 22:
                chooseAttack();
                break;
            case 27:
                updateAlternate();
                break;
            case 29:
                releaseOnGround();
                break;
            case 30:
                positionAtCorner();
                break;
            case 31:
                idleTick();
                break;
            case 35:
                releaseOnLand();
                break;
            case 36:
                copySlot();
                break;
            case 37:
                releaseOnHit();
                break;
            case 38:
                releaseOnWall();
                break;
            case 39:
                releaseOnFloor();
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
    public static boolean useItem(int slot, boolean targeted) {
        byte type = inventory[slot * 3];
        byte meta = inventory[slot * 3 + 2];

        if (targeted) {
            inventory[slot * 3 + 1]--;
            if (inventory[slot * 3 + 1] <= 0) {
                inventory[slot * 3] = -1;
                itemCount--;
            }
            spawnProjectile(type, meta, player.posX, player.posY, player.lane);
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
                    // Columns 2 to 5 hold stat changes. currentHp is capped at baseSpeed and airY
                    // at energyMax, so a potion can never overfill either one.
                    currentHp += statTable[type][2];
                    airY += statTable[type][3];
                    bonusAttack += statTable[type][4];
                    battleTurn += statTable[type][5];
                    currentHp = GameScreen.clampValue(currentHp, 0, baseSpeed);
                    airY = GameScreen.clampValue(airY, 0, energyMax);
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

                    if (equippedSlots[index] >= 0) {
                        addItem(equippedSlots[index], equippedSlots[index + 1], 1, true);
                    }

                    equippedSlots[index] = type;
                    equippedSlots[index + 1] = meta;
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
                    currentHp = baseSpeed;
                    airY = energyMax;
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
    public static boolean useSlot(int slot) {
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
     * set, units whose active3 flag is set are skipped, which makes a non-null result free to
     * reuse.
     */
    public static Unit findActor(int kind, boolean inactiveOnly) {
        Unit result = null;
        for (int i = actorCount - 1; i >= 0; i--) {
            if (actors[i] != null && actors[i].kind == kind) {
                if (!inactiveOnly || !actors[i].active3) {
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
        copy.active3 = true;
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
        // prototype field tied to that kind, for example firstPlayer for kind 8 and mageActor for
        // kind 40.
        Unit copy = findActor(kind, true);
        if (copy == null) {
            if (kind == 8) {
                copy = copy(firstPlayer);
            } else if (kind == 5) {
                copy = copy(activePlayer);
            } else if (kind == 36) {
                copy = copy(lastPlayer);
            } else if (kind == 35) {
                copy = copy(crateSprite);
            } else if (kind == 38) {
                copy = copy(allyPlayer);
            } else if (kind == 37) {
                copy = copy(barrelSprite);
            } else if (kind == 39) {
                copy = copy(enemyPlayer);
            } else if (kind == 6) {
                copy = copy(buttonSprite);
            } else if (kind == 40) {
                copy = copy(mageActor);
            } else if (kind == 41) {
                copy = copy(archerActor);
            }
        }

        copy.active3 = true;
        copy.facingLeft = facingLeft;
        copy.active2 = flip;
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
     * Drops and thrown items reuse an idle kind 22 unit, or else copy bottomNeighbor. action picks
     * the animation, which callers set to the item type, and params[0] holds the meta or tier.
     */
    public static Unit spawnProjectile(int action, int kindByte, int x, int y, int direction) {
        Unit projectile = findActor(22, true);
        if (projectile == null) {
            projectile = copy(bottomNeighbor);
        }

        projectile.active3 = true;
        projectile.setAnimation(action, true);
        projectile.lane = direction;
        projectile.posX = x;
        projectile.posY = y;
        projectile.params[0] = (short) kindByte;
        return projectile;
    }

    /**
     * Rolls a drop first, then heals 15 percent of baseSpeed with integer division (110 gives 16),
     * caps the result at baseSpeed, and finishes with levelUp.
     */
    public static void healPlayer(int rollValue, int spawnX, int spawnY, int direction, int mode) {
        rollDrop(rollValue, spawnX, spawnY, direction, mode);
        if (hardMode) {
            currentHp += baseSpeed * 15 / 100;
        } else {
            currentHp += baseSpeed * 15 / 100;
        }
        currentHp = Math.min(currentHp, baseSpeed);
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

                spawnProjectile(meta, tier, spawnX, spawnY, direction);
                break;
            default:
                spawnProjectile(meta, 0, spawnX, spawnY, direction);
                break;
        }

        return meta;
    }

    /**
     * Counts active units of the listed kinds whose health is above zero. In screen range mode a
     * unit must lie within mapMinX..mapMaxX and have frameMark equal to currentLayer, so units
     * marked -1 count only when currentLayer is -1. Otherwise the whole span from 0 to mapLimitX
     * counts.
     */
    public static int countVisibleActors(boolean screenRange) {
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
                    if (actors[i].active3 && actors[i].health > 0) {
                        if (screenRange) {
                            if (actors[i].posX >= GameScreen.mapMinX
                                    && actors[i].posX <= GameScreen.mapMaxX
                                    && actors[i].frameMark == currentLayer) {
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
}
