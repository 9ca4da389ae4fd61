/**
 * Holds the state of one game entity in instance fields, such as position, velocity, health, hit
 * box, combat counters and animation counters. Static fields hold game-wide state shared by every
 * instance: actor arrays with their counts, references to particular units, permission flags,
 * camera values, counters and constant tables. The class has no methods, so other code reads and
 * writes every field directly. A static field has one value for the whole program, so assigning it
 * through any instance changes it for all instances.
 */
public class Unit
{
    public static int actorCount;
    public static Unit[] actors;
    public static int entityCount;
    public static Unit[] backupSlots;
    public static Unit player;
    public static Unit defaultSlot;
    public static Unit headNode;
    public static Unit altarSprite;
    public static Unit bottomSprite;
    public static Unit doorSprite;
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
    public static Unit partner;
    public static Unit bridgeSprite;
    public static Unit lockedTarget;
    public static Unit companion;
    public static Unit reserveActor;
    /**
     * Allocated with five empty slots when the class loads, while the other static Unit arrays
     * stay null until something assigns them.
     */
    public static Unit[] partyMembers = new Unit[5];
    public short[] params;
    public short[] frameOffsets;
    public int kind;
    public int state;
    public int action;
    public int frame;
    public int posX;
    public int posY;
    public SpriteDef animation;
    public int comboStep;
    /**
     * Every new instance starts active, and visible further down starts true as well, while the
     * remaining instance booleans start false.
     */
    public boolean active = true;
    public boolean ready;
    public int velX;
    public int velY;
    public int agility;
    public boolean confused;
    public boolean frozen;
    public boolean stunned;
    public boolean blocking;
    public int hp;
    public int maxHp;
    public boolean hitFlash = false;
    public boolean boxOpened = false;
    /**
     * Four edges of the hit box, kept as separate ints; nothing in this class checks that left is
     * below right or that top is below bottom.
     */
    public int hitLeft;
    public int hitTop;
    public int hitRight;
    public int hitBottom;
    /**
     * noneId and invalidId both start at -1 but are not final, so either can be reassigned without
     * changing the other.
     */
    public static int noneId = -1;
    public static int invalidId = -1;
    public static int level = 1;
    public static short itemCount = 0;
    public static int comboCount2 = 0;
    public static boolean attackLocked = false;
    public static boolean pauseRequested = false;
    public static boolean menuOpen = false;
    public static boolean canAttack1 = false;
    public static int selectedIndex = -1;
    public static boolean canAttack2 = false;
    public static boolean canMove = true;
    public static boolean canUseItem = true;
    public static boolean canSave = true;
    public static boolean canSwitch = true;
    public static boolean canPause = true;
    public static boolean bossBattle = false;
    public static boolean allAlive = false;
    public static boolean hardMode = false;
    public static int counterX = 0;
    public static int counterY = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    public static int scoreBonus = 0;
    public static int cannonPower = 0;
    public static int attackRange = 0;
    public static int pendingEvent;
    public static int height;
    public static int color = 0;
    public static int defaultLevel = 2;
    public static int battleTurn = 0;
    public static int airY = 110;
    public static int currentHp = 110;
    public static int baseSpeed = 110;
    public static int energyMax = 210;
    public static int comboCount = 0;
    public static int counter = 0;
    public static int cooldownMax = 10;
    public static int fontSize = 10;
    public static int lootCount = 0;
    public static int actionTimer = 0;
    public static int mistakes = 0;
    public static int cooldownBase = 10;
    public static int missedHits = 0;
    public static int bonusTimer = 0;
    public static int attackMode1 = 0;
    public static int hitsTaken1 = 0;
    public static int attackMode3 = 0;
    public static boolean debugMode = false;
    public static int hitsGiven = 0;
    public static int defaultDirection = 1;
    public static byte[] scratchBytes = new byte[10];
    /**
     * Fixed-size byte buffers allocated once when the class loads and shared by all code: 150
     * bytes here and 10 in scratchBytes.
     */
    public static byte[] saveBuffer = new byte[150];
    public int jumpSpeed = 0;
    public boolean animated = true;
    public int attackPower = 0;
    public int cooldown = 0;
    public int animTimer = 0;
    public boolean rewardGiven = false;
    public int questProgress = 0;
    public int hitsTaken = 0;
    public boolean boosted = false;
    public int lane = 4;
    public boolean visible = true;
    public boolean engaged = false;
    public int dyingTicks = 0;
    public int armor;
    public int evasion;
    public int nearRange;
    public int attackRange2;
    public int cooldown2;
    public int attackMode2;
    public int debuffTimer;
    public int frameMark;
    public int hitCount;
    public int blinkTimer;
    public int lastItem;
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
    public int[] extraStats = new int[6];
    public int mapEntityIndex = -1;
    public static boolean bonusActive = false;
    public static int damageTaken2 = 0;
    public boolean blocking2 = false;
    public int comboTimer = 0;
    public int mapEntityType = -1;
    public boolean isInteracting = false;
    public boolean targetLocked = false;
    public int offsetX = 0;
    public int offsetY = 0;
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
    public static final int[] menuOffsets = {168, 184, 208, 164, 214};
    // status messages shown when using skills and crystals
    public static final String[] messages = {"\u9b54\u6cd5\u503c\u4e0d\u8db3\u91ca\u653e\u8be5\u6280\u80fd",
            "\u50a8\u5b58\u5b8c\u6bd5", "\u4f7f\u7528\u653b\u51fb\u6c34\u6676,\u653b\u51fb+1",
            "\u4f7f\u7528\u9632\u5fa1\u6c34\u6676,\u9632\u5fa1+1", "\u4f7f\u7528\u50a8\u5b58\u6c34\u6676"};
    /**
     * Sixteen rows of different lengths, each holding one to six entries; only the first row lists
     * 1 through 6.
     */
    public static final byte[][] skillSlots = {{1, 2, 3, 4, 5, 6}, {1, 5, 6}, {1}, {1}, {1}, {2}, {2}, {1}, {2}, {1}, {2},
            {1}, {1}, {1}, {1}, {1}};
    /**
     * Sixteen rows of exactly four shorts, the same row count as skillSlots; entries may be
     * negative, such as -20 in the third row.
     */
    public static final short[][] skillStats = {{10, 5, 45, 80}, {30, 20, 55, 100}, {30, -20, 40, 250}, {10, 10, 20, 0},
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
    public static final byte[] dropChances = {75, 90, 98, 100};
}
