/*
 * Builds and tracks the actors of a level. load parses a stream of length-prefixed records into
 * the shared actors table. Depending on each record's kind, it fills a lane and parameter list, a
 * block of combat stats, or raw parameters, and it publishes certain kinds through static fields.
 * copy appends a duplicate to the same table, growing it when full, and every unit's hitPoints
 * field stores its index in that table. Animation runs through setAnimation, which restarts a
 * sequence, and advanceFrame, which steps through it one tick per call; performAction pairs a
 * state change with follow-up calls for combat kinds.
 */
import java.io.DataInputStream;

public class Unit {

	/**
	 * Number of occupied slots in actors; new units are written at this index, and it grows after
	 * each load piece and each copy.
	 */
	public static int actorCount;
	public static Unit[] actors;
	public static Unit[] backupSlots;

	/**
	 * Chosen during load from the kind 0 records, by the rule that depends on bossBattle.
	 */
	public static Unit player;
	public static Unit defaultSlot;
	public static Unit headNode;
	public static Unit auxSprite;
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
	public short frameOffsets[];
	public short params[];

	/**
	 * Holds this unit's index in actors, set by load and copy; health is kept in hp and maxHp
	 * instead.
	 */
	public int hitPoints;
	/**
	 * The four hit-box edges are offsets from posX/posY, because load subtracts the position from
	 * the absolute edges it reads.
	 */
	public int hitLeft;
	public int hitTop;
	public int hitRight;
	public int hitBottom;
	public int kind;
	public SpriteDef animation;
	public int state;
	/**
	 * When true, a finished sequence loops back to its first entry; when false, advanceFrame holds
	 * the last entry.
	 */
	public boolean active = true;
	public boolean ready;
	/**
	 * Index of the current entry in animation.sequences[state].
	 */
	public int comboStep;
	public int frame;
	/**
	 * Ticks spent so far on the current sequence entry; advanceFrame compares it with the entry's
	 * duration.
	 */
	public int skillPoints;
	public boolean facingLeft;
	public boolean active2;
	public boolean active3;
	/**
	 * setAnimation stores the previous state here before switching.
	 */
	public int mapX;
	public int mapY;
	public int posX;
	public int posY;
	/**
	 * -1 means no start has been recorded; load fills startX, startY and startLane only from the
	 * first player it picks while they are still -1.
	 */
	public static int startX = -1;
	public static int startY = -1;
	public static int startLane = 1;
	public static boolean bossBattle = false;
	/**
	 * load sets this to true at the start of every call; certain kinds then clear it, as the type
	 * switch shows.
	 */
	public static boolean allAlive = false;
	public boolean animated;
	public int graceTimer;
	public int hitCount;
	public int lane;
	/**
	 * While positive, advanceFrame does nothing, freezing the animation.
	 */
	public int pauseTicks;
	public int hp;
	public int maxHp;
	public int agility;
	/**
	 * load stores the value read shifted left by 8, so it is kept 256 times larger than in the
	 * stream.
	 */
	public int jumpSpeed;
	public int nearRange;
	public int armor;
	public int attackRange2;
	public int cooldown2;
	public int attackMode2;
	public int debuffTimer;
	public int attackPower;
	public int bonus;
	public int accuracy;
	public int frameMark;
	public int evasion;
	public int extraStats[];
	public int lastItem;
	public int damageStage;
	public int actionTimer2;

	/**
	 * Rows differ in length, from 2 to 14 entries, so a reader must check a row's length before
	 * indexing it.
	 */
	public static final short STAT_TABLE[][] = {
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
	public static final short LEVEL_BOUNDS[][] = { { 5, 40, 50, 60 }, { 85, 150, 250, 330 } };
	public static final short SLOT_OFFSETS[] = { 42, 67, 102, 132 };
	public static final byte CHANCE_TABLE[][] = {
			{ 80, 90, 100, 0, 10, 20, 0, 20, 50, 0, 20, 40, 10, 0, 10 },
			{ 50, 100, 100, 0, 0, 20, 30, 30, 50, 40, 40, 50, 10, 0, 10 },
			{ 100, 100, 100, 0, 20, 30, 40, 60, 65, 40, 50, 50, 10, 10, 0 } };
	public static final byte DROP_TABLE[][] = { { 0 }, { 0 }, { 0 },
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
			backupSlots = new Unit[actorCount + 30];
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
			Unit Obj = new Unit();
			actors[j] = Obj;
			// Records the slot index, which copy also assigns for the units it appends.
			Obj.hitPoints = j;
			Obj.kind = type;
			Obj.state = in.readUnsignedByte();
			// Bit 0 sets facingLeft, bit 1 sets active2 and bit 3 sets active3; for example, 9
			// sets facingLeft and active3.
			int v = in.readUnsignedByte();
			Obj.facingLeft = (v & 1) != 0;
			Obj.active2 = (v & 2) != 0;
			Obj.active3 = (v & 8) != 0;
			in.skipBytes(1);
			Obj.posX = in.readShort();
			Obj.posY = in.readShort();
			Obj.hitLeft = (in.readShort() - Obj.posX);
			Obj.hitTop = (in.readShort() - Obj.posY);
			Obj.hitRight = (in.readShort() - Obj.posX);
			Obj.hitBottom = (in.readShort() - Obj.posY);
			// With no payload, params stays null.
			if (size != 0) {
				switch (Obj.kind) {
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
					Obj.lane = in.readShort();
					Obj.params = new short[size - 1];
					for (int l = 0; l < (size - 1); l++) {
						Obj.params[l] = in.readShort();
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
					// The 15 named stats plus 6 extraStats take 21 words, so size must be at least
					// 21 for the params allocation below.
					Obj.hp = in.readShort();
					Obj.maxHp = (Obj).hp;
					Obj.agility = in.readShort();
					Obj.jumpSpeed = (in.readShort() << 8);
					Obj.nearRange = in.readShort();
					Obj.armor = in.readShort();
					Obj.attackRange2 = in.readShort();
					Obj.cooldown2 = in.readShort();
					Obj.attackMode2 = in.readShort();
					Obj.debuffTimer = in.readShort();
					Obj.attackPower = in.readShort();
					Obj.bonus = in.readShort();
					Obj.evasion = in.readShort();
					Obj.frameMark = in.readShort();
					Obj.lane = in.readShort();
					Obj.accuracy = in.readShort();
					for (int l = 0; l < 6; l++) {
						Obj.extraStats[l] = in.readShort();
					}
					Obj.params = new short[size - 21];
					for (int l = 0; l < (size - 21); l++) {
						Obj.params[l] = in.readShort();
					}
					break;
				}
				case 25:
				case 26:
				case 31:
				case 33: {
					// These kinds spend two words on lane and lastItem; kind 30 below spends only
					// one, on lastItem.
					Obj.lane = in.readShort();
					Obj.lastItem = in.readShort();
					Obj.params = new short[size - 2];
					for (int l = 0; l < (size - 2); l++) {
						Obj.params[l] = in.readShort();
					}
					break;
				}
				case 30:{
					Obj.lastItem = in.readShort();
					Obj.params = new short[size - 1];
					for (int l = 0; l < (size - 1); l++) {
						Obj.params[l] = in.readShort();
					}
					break;
				}
				default: {
					// Unlisted kinds keep the whole payload as params, and lane keeps the
					// constructor's default of 4.
					Obj.params = new short[size];
					for (int l = 0; l < size; l++) {
						Obj.params[l] = in.readShort();
					}
					break;
				}
				}
			}
			// This switch runs on every record, so the singleton fields end up pointing at the
			// last matching record, except where a null check keeps the first.
			switch (type) {
			case 0: {
				Obj.active3 = false;
				// In a boss battle, the player is the kind 0 record with the facing flag set;
				// otherwise it is one without it. Every other kind 0 record ends up with active3
				// false.
				if (((bossBattle) && (Obj.facingLeft)) || ((!(bossBattle)) && (!(Obj.facingLeft)))) {
					Unit.player = Obj;
					(Unit.player).active3 = true;
					(Unit.player).graceTimer = 50;
					if (startX == -1) {
						startX = Obj.posX;
						startY = Obj.posY;
						startLane = Obj.lane;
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
				if (Obj.active3 && (!(piece))) {
					allAlive = false;
				}
				break;
			}
			case 5:{
				activePlayer = Obj;
				activePlayer.active3 = false;
				activePlayer.animated = false;
				break;
			}
			case 6:{
				buttonSprite = Obj;
				buttonSprite.active3 = false;
				buttonSprite.animated = false;
				break;
			}
			case 47:
			case 7:
			case 10:{
				(Obj).animated = false;
				break;
			}
			case 8: {
				firstPlayer = Obj;
				firstPlayer.active3 = false;
				firstPlayer.animated = false;
				break;
			}
			case 9:{
				partner = Obj;
				partner.active3 = true;
				partner.animated = false;
				break;
			}
			case 18:
			case 20:
			case 21: {
				Obj.animated = false;
				allAlive = false;
				break;
			}
			case 22: {
				// The null check keeps the first such record, including one from an earlier load,
				// unless the field is reset elsewhere.
				if (bottomNeighbor == null) {
					bottomNeighbor = Obj;
					bottomNeighbor.active3 = false;
				}
				break;
			}
			case 23: {
				if (doorSprite == null) {
					doorSprite = Obj;
					doorSprite.active3 = false;
				}
				break;
			}
			case 24: {
				Obj.animated = false;
				break;
			}
			case 27: {
				altarSprite = Obj;
				break;
			}
			case 28: {
				bottomSprite = Obj;
				break;
			}
			case 29: {
				auxSprite = Obj;
				break;
			}
			case 31: {
				// Only a record with state 0 becomes headNode.
				if (Obj.state == 0) {
					headNode = Obj;
				}
				break;
			}
			case 32: {
				defaultSlot = Obj;
				break;
			}
			case 34: {
				bridgeSprite = Obj;
				break;
			}
			case 35: {
				crateSprite = Obj;
				crateSprite.active3 = false;
				crateSprite.animated = false;
				break;
			}
			case 36:{
				lastPlayer = Obj;
				lastPlayer.active3 = false;
				lastPlayer.animated = false;
				break;
			}
			case 37: {
				barrelSprite = Obj;
				barrelSprite.active3 = false;
				barrelSprite.animated = false;
				break;
			}
			case 38: {
				allyPlayer = Obj;
				allyPlayer.active3 = false;
				allyPlayer.animated = false;
				break;
			}
			case 39: {
				enemyPlayer = Obj;
				enemyPlayer.active3 = false;
				enemyPlayer.animated = false;
				// params[0] must exist here, so these kinds need a payload of at least 2 words:
				// the lane plus one parameter.
				enemyPlayer.attackPower = enemyPlayer.params[0];
				break;
			}
			case 40: {
				mageActor = Obj;
				mageActor.active3 = false;
				mageActor.animated = false;
				mageActor.attackPower = mageActor.params[0];
				break;
			}
			case 41: {
				archerActor = Obj;
				archerActor.active3 = false;
				archerActor.animated = false;
				archerActor.attackPower = archerActor.params[0];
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
	 * Appends a duplicate of Obj at the end of actors and returns it. lane, extraStats, lastItem
	 * and frameMark are not copied and keep the constructor defaults.
	 */
	public static Unit copy(Unit Obj) {
		Unit dup = new Unit();
		dup.kind = Obj.kind;
		dup.animation = Obj.animation;
		dup.state = Obj.state;
		dup.facingLeft = Obj.facingLeft;
		dup.active2 = Obj.active2;
		// A duplicate is always made active, whatever Obj's flag is.
		dup.active3 = true;
		dup.posX = Obj.posX;
		dup.posY = Obj.posY;
		dup.animated = Obj.animated;
		// Combat kinds get full health and zeroed counters but copy Obj's other stats. Kinds 39 to
		// 41 carry only attackPower, which load had taken from params[0].
		switch (Obj.kind) {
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
			(dup).maxHp = (Obj).maxHp;
			(dup).hp = (dup).maxHp;
			(dup).actionTimer2 = 0;
			(dup).hitCount = 0;
			(dup).damageStage = 0;
			(dup).attackMode2 = (Obj).attackMode2;
			(dup).cooldown2 = (Obj).cooldown2;
			(dup).attackRange2 = (Obj).attackRange2;
			(dup).accuracy = (Obj).accuracy;
			(dup).debuffTimer = (Obj).debuffTimer;
			(dup).attackPower = (Obj).attackPower;
			(dup).armor = (Obj).armor;
			(dup).evasion = (Obj).evasion;
			(dup).bonus = (Obj).bonus;
			(dup).jumpSpeed = (Obj).jumpSpeed;
			(dup).nearRange = (Obj).nearRange;
			break;
		}
		case 39:
		case 40:
		case 41: {
			(dup).attackPower = (Obj).attackPower;
			break;
		}
		}
		dup.hitLeft = Obj.hitLeft;
		dup.hitTop = Obj.hitTop;
		dup.hitRight = Obj.hitRight;
		dup.hitBottom = Obj.hitBottom;
		// params gets a new array, so changes to the duplicate's parameters do not reach Obj.
		// Obj.params must not be null here.
		dup.params = new short[Obj.params.length];
		System.arraycopy(Obj.params, 0, dup.params, 0, Obj.params.length);
		// grow the actor table when it is full
		if (actors.length == actorCount) {
			// Grows by 10 slots; for example, with 40 slots all used, a 50-slot array receives the
			// 40 and the duplicate goes in slot 40.
			Unit grown[] = new Unit[actorCount + 10];
			System.arraycopy(actors, 0, grown, 0, actors.length);
			actors = null;
			actors = grown;
		}
		dup.hitPoints = actorCount;
		actors[actorCount] = dup;
		actorCount = actorCount + 1;
		return dup;
	}

	/**
	 * mapY takes value even when setAnimation returns early because the state is unchanged.
	 */
	public void performAction(int newState, int value, boolean force) {
		mapY = value;
		setAnimation(newState, force);
		switch (kind) {
		case 1: case 2: case 3: {
			// For these kinds, only state 14 triggers reactToSameSide; the spawnActor call runs
			// for every state.
			if(newState == 14)
				reactToSameSide(this);
			// Spawns at the unit's x, 20 below the bottom of its hit box, in its own lane; for
			// example, posY 100 and hitBottom 10 give y 130.
			spawnActor(6, 0, facingLeft, false, posX, (posY + hitBottom) + 20, 0, 0, 0, lane);
		}
		break;
		case 11: case 12: case 13: case 14: case 15: case 16: {
			if(newState == 14)
				reactToSameSide(this);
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
	 * Restarts the sequence for state s. Unless force is set, asking for the current state does
	 * nothing, so a running animation is not restarted.
	 */
	public void setAnimation(int s, boolean force) {
		if(!force && state == s)
			return;
		// Keeps the previous state in mapX before overwriting it.
		mapX = state;
		state = s;
		comboStep = 0;
		// Shows the first entry's frame at once; the low 10 bits hold the frame index.
		frame = ((animation.sequences[state][0]) & 0x3ff);
		skillPoints = 0;
		ready = false;
	}

	// each sequence entry packs the frame index in the low 10 bits and its duration above them
	public void advanceFrame() {
		if (pauseTicks > 0)
			return;
		skillPoints++;
		// The mask drops the short's sign extension before shifting. For example, entry 0x0C05 is
		// frame 5 with duration 3, so the third call moves on; durations 0 and 1 both move on
		// every call.
		if ((skillPoints) < (((animation.sequences[state][comboStep]) & 0xffff) >> 10))
			return;
		comboStep++;
		// Past the last entry, ready becomes true. A looping unit restarts at 0, and a non-looping
		// one steps back to stay on its last entry.
		if (comboStep >= animation.sequences[state].length) {
			ready = true;
			if (active)
				comboStep = 0;
			else
				comboStep--;
		}
		frame = ((animation.sequences[state][comboStep]) & 0x3ff);
		skillPoints = 0;
	}

	/**
	 * Sets defaults that load and copy rely on: lane 4 for records without a lane word, and -1 in
	 * frameMark and lastItem when no value was read.
	 */
	public Unit() {
		animated = true;
		graceTimer = 0;
		hitCount = 0;
		lane = 4;
		pauseTicks = 0;
		frameMark = -1;
		evasion = 0;
		// Six slots, matching the six extra stats load reads for combat kinds.
		extraStats = new int[6];
		lastItem = -1;
		damageStage = 0;
		actionTimer2 = 0;
	}

}
