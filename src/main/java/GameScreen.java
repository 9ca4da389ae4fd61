/*
 * Runs the game on one full-screen canvas. The `run` loop repaints at least 100 ms apart. Each
 * paint refreshes the key bits, dispatches on `screenState` to one screen routine, then advances
 * `screenTick` and drops stale key releases. Screens change through `setScreen`, which resets the
 * cursor, tick and phase, so routines set up on an early tick and loaders spread their work over
 * frames by jumping `screenTick`. State is mostly static and shared with `Unit`, `DataStore` and
 * `SpriteDef`, and key callbacks write bit masks under the class lock. Progress lives in one
 * record store record, written by `saveRecord` and read back in the same order by `loadRecord`.
 */
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameScreen
extends Canvas
implements Runnable {
    public static MIDlet midlet;
    public static GameScreen instance;
    /**
     * Loop flag for `run`. It starts true in the static block and only `stopRunning` clears it,
     * after which `run` ends the app.
     */
    private static boolean running;
    /**
     * Counts finished frames. `run` resamples `fps` whenever the low four bits are zero, which is
     * once every 16 frames.
     */
    public static long frameCount;
    private static long frameStart;
    /**
     * Clock time at the end of the last fps sample. A value of 0 means no sample has been taken
     * yet, so the first sample only sets this base.
     */
    private static long lastFrameBase;
    public static int fps;
    public static long frameTime;
    public static int frameLag;
    private static boolean paused;
    /**
     * Selects the branch in `drawScreen`: 0 stage loading, 1 menu pages picked by `subScreen`, 2
     * return-to-title loading, 3 play, 6 sound prompt, 7 splash logos, 8 scripted overlay, 9 stat
     * panels, 10 retry dialog, 11 save dialog, 12 difficulty menu, 13 ending, 14 play with the
     * grid reveal, 15 prologue, 16 tutorial prompt, 17 chapter map.
     */
    public static int screenState;
    /**
     * Holds the state replaced by the latest `setScreen`. The pause menu, stat panel, save dialog
     * and difficulty menu return to it on resume or cancel.
     */
    public static int prevScreenState;
    /**
     * Set whenever play hands over to the pause menu, from the soft key or from `hideNotify`.
     * `setScreen(3)` clears it.
     */
    public static boolean pendingMenuReturn;
    /**
     * Frames since the last `setScreen`. `drawScreen` adds one after each dispatch, so a screen
     * entered during a frame first sees 1, which is why several screens do their setup on tick 1.
     * Loaders and text screens also write it to skip ahead.
     */
    public static int screenTick;
    public static long deathTime;
    public static Graphics graphics;
    /**
     * Camera goal in world pixels. `updateCamera` recomputes it from the player or leaves it as a
     * pan command set it.
     */
    public static int targetCamX;
    public static int targetCamY;
    /**
     * World position of the view's top-left corner, stepped toward the target each frame. Layers
     * and actors subtract it when drawing.
     */
    public static int camX;
    public static int camY;
    /**
     * A quarter of `camX`. The far layer scrolls by this, so it moves at a quarter of the ground's
     * speed.
     */
    public static int bgScrollX;
    public static int bgY;
    public static int parallaxX;
    public static int layerY;
    /**
     * Largest camera step per axis per frame, in pixels. The static block sets 16.
     */
    public static int cameraSpeed;
    /**
     * One-shot flag: the next `updateCamera` jumps straight to the target and then clears it.
     */
    public static boolean cameraSnap;
    public static int playerX;
    public static int playerY;
    public static Font font;
    /**
     * Sub-step of the current screen, -1 after `setScreen` or `setSubMenu`. In the panels, -1 is
     * slot picking, 0 an action list and 1 a text box. Screens 0 and 13 use -1 for the grid wipe.
     */
    public static int screenPhase;
    /**
     * Horizontal camera bounds set by `loadMap`, from 0 to the map width in pixels.
     */
    public static int mapMinX;
    public static int mapMaxX;
    public static int mapLimitX;
    /**
     * Set by `loadMap` to the map height minus 221, but not below 0. Following the player pins the
     * camera's top to this value.
     */
    public static int mapMaxY;
    public static long ticksA;
    public static long ticksB;
    public static long ticksC;
    public static long ticksD;
    public static long ticksE;
    public static long ticksF;
    public static boolean flagSkipIntro;
    public static long ticksG;
    public static long ticksH;
    public static long ticksI;
    public static long ticksJ;
    public static boolean flagSkipStory;
    public static int cursorMax;
    /**
     * Cursor shared by every list screen. `setScreen`, `setSubScreen` and `setSubMenu` reset it to
     * 0.
     */
    public static int menuCursor;
    private static int titleScrollX;
    public static Image barBackground;
    public static Image textAtlas;
    public static Image sideBackground;
    public static Image background;
    public static Image titleDecor;
    public static Image menuBackground;
    public static Image confirmImage;
    public static int subScreen;
    /**
     * Pause menu labels. Row 1 is blank because that row is drawn from `musicOptions`.
     */
    public static String[] pauseMenuItems;
    public static String[] musicOptions;
    public static int[] saveSlotFlags;
    public static boolean hasSaveData;
    private static int titleScroll;
    private static int pulseTick;
    /**
     * Line indexes in `textLines` of the first three "$" marker lines in the help text. A marker's
     * position in this array picks which bar image it shows.
     */
    public static final int[] helpBarLines;
    public static final String[] titleMenuItems;
    public static final String[] difficultyNames;
    /**
     * While 0, the title shows the press-any-key screen. Any key sets 1 and the menu list follows.
     * Nothing in this class sets it back to 0.
     */
    public static int introStep;
    public static int unusedZ;
    /**
     * Typewriter counter: the characters shown so far on the current text page. Each frame adds
     * one.
     */
    public static int revealedChars;
    /**
     * Mode of screen 9: 0 the three tabs, 1 stats, 2 equipment, 3 bag.
     */
    public static int panelMode;
    public static String[] statTabNames;
    public static String[] equipSlotNames;
    public static String[] equipActionNames;
    /**
     * Action labels for the bag item in use. Confirming an item replaces it with one of the three
     * arrays below, and its length then decides how rows map to actions.
     */
    public static String[] itemActionNames;
    public static String[] junkActionNames;
    public static String[] useActionNames;
    public static String[] splitActionNames;
    public static String[] equipOnlyActions;
    /**
     * Selected equipment slot, counted in (id, quality) pairs of `equipSlots`.
     */
    public static int selectedEquip;
    public static int unusedD;
    /**
     * Bag slot under the cursor. Its three bytes start at `bagCursor * 3` in `inventory`.
     */
    public static int bagCursor;
    public static Image uiSheet;
    /**
     * Action running in screen 8: 0 none, 1 scripted walk, 2 camera pan, 4 dialog, 5 fade, 6 wait,
     * 7 yes/no prompt. `handleCommand` sets it and `drawOverlay` runs the action until it returns
     * to 0.
     */
    public static int overlayState;
    /**
     * Set by a pan command and cleared by `updateCamera` when the camera reaches its target. The
     * pan state ends at that point.
     */
    public static boolean overlayScrolling;
    /**
     * During a scripted walk, tells whether the camera keeps following the player.
     */
    public static boolean cameraFollowsWalk;
    /**
     * In screen 8, true draws the live world behind the overlay, and false draws the chapter map
     * with its markers.
     */
    public static boolean scriptFromPlay;
    public static int walkTargetX;
    public static int walkTargetY;
    /**
     * Fade opacity from 0 to 255, changed each frame by `fadeStep`, which is +5 or -5.
     */
    public static int fadeAlpha;
    public static int fadeStep;
    /**
     * Frames left in wait state 6.
     */
    public static int overlayTimer;
    /**
     * Dialog portrait: 0 is drawn at the left edge, 1 to 4 at the right edge, and any other value
     * draws none.
     */
    public static int portraitIndex;
    public static String currentMessage;
    /**
     * Index into `DataStore.flags` that receives the answer of the yes/no prompt.
     */
    public static short answerFlagIndex;
    public static String[] yesNoLabels;
    public char[] separatorChars;
    public static Image mapImage;
    public static Image mapMarkerImage;
    public static int kindCounter;
    /**
     * One flag per chapter. The map screen sets them, the save record stores them and the map
     * shows a marker for each set flag.
     */
    public static boolean[] unlockedChapters;
    /**
     * Screen x and y of each chapter marker on the map image.
     */
    public static final int[][] mapMarkerPositions;
    /**
     * True once the typewriter has shown the whole page, so the next select press turns the page.
     */
    public static boolean textFinished;
    /**
     * Draw calls the centre message stays up. It is a byte, and `showMessage` sets it to 30.
     */
    public static byte messageTimer;
    public static String messageText;
    /**
     * Bottom-bar text with priority. While its timer runs, the banner is hidden and not counted
     * down.
     */
    public static int hintTimer;
    public static String hintText;
    public static int bannerTimer;
    public static String bannerText;
    /**
     * Centre message colour: 1 red, 2 green, any other value white.
     */
    public static int messageColor;
    /**
     * First line of `textLines` shown on the current page.
     */
    public static int scrollIndex;
    /**
     * 0 while the ending pages run, 1 for the closing line.
     */
    public static int endingPhase;
    /**
     * Bits of the keys now down, as given by `mapKeyCode`. Key callbacks write it under the class
     * lock.
     */
    private static int keysHeld;
    /**
     * Bits that went down since the previous frame. They stay valid for the whole frame after
     * `updateKeys`.
     */
    private static int keysPressed;
    private static int keysPrevHeld;
    /**
     * Keys released before any frame saw their press. `clearKeys` removes them from `keysHeld`.
     */
    private static int keysReleased;
    /**
     * For each key bit index, `screenTick - 5` at that key's last press during play.
     */
    public static int[] keyDownTick;
    public static boolean[] keyPending;
    public static int[] keyTapGap;
    /**
     * Swaps the roles of the two soft-key bits (4096 and 8192) for confirm and cancel. The button
     * icons swap with them.
     */
    public static boolean useAltSoftKeys;
    /**
     * Stage number. It picks the map and stage records, the background images and the music, and
     * `stageIndex / 3` gives the chapter.
     */
    public static int stageIndex;
    /**
     * Index into `texts` of the line shown under the stage loading bar. Each `setScreen` draws it
     * again at random.
     */
    public static int loadingTextIndex;
    public static DataInputStream resourceStream;
    /**
     * One bit per sprite index, read from the map record. Set bits mark the sprites that
     * `loadSprite` builds.
     */
    private static long spriteMask;
    /**
     * Strings read from "/z" by `loadStrings`. The prologue, ending, help page and loading line
     * all index into it.
     */
    public static String[] texts;
    public static Image numberSheet;
    public static Image numberSheetBig;
    public static Image numberFont;
    public static Image comboLabelImage;
    public static Image bgLayer1;
    public static Image bgLayer2;
    public static Image foregroundImage;
    /**
     * Vertical draw offsets of each layer, indexed by chapter (`stageIndex / 3`).
     */
    public static int[] bgOffsets1;
    public static int[] bgOffsets2;
    public static int[] fgOffsets;
    public static int mapCols;
    public static int mapRows;
    public static int tileW;
    public static int tileH;
    /**
     * One byte per tile, `mapCols * mapRows` of them, read by `loadMap`.
     */
    public static byte[] mapTiles;
    public static int mapFlags;
    public static int unusedZ2;
    private static int[] tempInts;
    public static boolean reloadFlag;
    private static Random random;
    public static Image operatorLogo;
    public static Image publisherLogo;
    public static Image gameLogo;
    public static String operatorLogoName;
    public static String gameLogoName;
    public static String publisherLogoName;
    /**
     * True until the first return-to-title sequence finishes. It gates the one-time string load.
     */
    private static boolean firstLoadPending;
    /**
     * Makes `runMenuLoadStep` end on the map screen (17) instead of the title.
     */
    private static boolean returnToMap;
    public static boolean musicOn;
    /**
     * Track being played or wanted, -1 for none. It is kept while music is off, so turning music
     * on resumes the same track.
     */
    private static int currentTrack;
    private static final String[] midiTypes;
    /**
     * One MIDI player per track. An entry is null once `stopMusic` closes it, and `playMusic`
     * rebuilds a null entry.
     */
    private static Player[] midiPlayers;
    /**
     * Output of `wrapText`, shared by the help, about, dialog, prologue, ending and item texts.
     * Each reader skips null entries.
     */
    public static String[] textLines;
    /**
     * 4x4 cells of the screen wipe. A set cell blacks out a 16x16 square in every 64x64 block of
     * the screen.
     */
    public static boolean[][] gridCells;
    public static int gridX;
    public static int gridY;
    /**
     * Rings finished by `updateGrid`: the outer ring, then the inner one. Callers stop the wipe
     * once this passes 1.
     */
    public static int gridRounds;
    public static int gridStep;
    /**
     * Side of the current ring in cells: 4, then 2.
     */
    public static int gridLimit;
    public static int gridPhase;

    /**
     * Records this canvas in `instance` (each construction overwrites it) and switches to full
     * screen. It also picks the small system font, which `wrapText` uses for measuring, builds the
     * MIDI players and loads "/r.bin" into `DataStore`.
     */
    public GameScreen(MIDlet midlet) {
        this.separatorChars = new char[]{':'};
        GameScreen.midlet = midlet;
        GameScreen.instance = this;
        this.setFullScreenMode(true);
        font = Font.getFont(Font.FACE_SYSTEM, Font.STYLE_PLAIN, Font.SIZE_SMALL);
        GameScreen.initMidi();
        DataStore.load("/r.bin");
    }

    /**
     * Returns player progress to the start of a new game. Max HP and MP are computed before the
     * current values are filled from them.
     */
    public static void resetNewGame() {
        int i = 0;
        // Bag entries are (id, count, quality) triples, and an id of -1 marks an empty slot. The
        // loop requires `inventory.length` to be a multiple of 3.
        while (i < Unit.inventory.length) {
            Unit.inventory[i] = -1;
            Unit.inventory[i + 1] = 0;
            Unit.inventory[i + 2] = 0;
            i += 3;
        }
        for (int i2 = 0; i2 < Unit.equipSlots.length; ++i2) {
            Unit.equipSlots[i2] = -1;
        }
        for (int i3 = 0; i3 < unlockedChapters.length; ++i3) {
            GameScreen.unlockedChapters[i3] = false;
        }
        // Pair 4 of `equipSlots` (bytes 8 and 9) starts as item 0 at quality 2, so a new player
        // has one item equipped. Every other byte was set to -1 just above.
        Unit.equipSlots[8] = 0;
        Unit.equipSlots[9] = 2;
        Unit.flagA = true;
        Unit.flagB = true;
        Unit.flagC = true;
        Unit.flagD = true;
        Unit.flagE = true;
        Unit.bossBattle = false;
        Unit.level = 1;
        Unit.expCur = 0;
        Unit.defenseBonus = 0;
        Unit.attackBonus = 0;
        Unit.itemCount = 0;
        Unit.currentArea = 0;
        // Max HP and MP come from `recalculateStats`, so current HP and MP must be set after it.
        Unit.recalculateStats();
        Unit.currentHp = Unit.playerMaxHp;
        Unit.currentMp = Unit.energyMax;
    }

    /**
     * Frame loop. It runs on its own thread until `running` goes false, pausing while the canvas
     * is hidden, and each pass blocks until `paint` has finished.
     */
    public void run() {
        while (running) {
            // While hidden, the thread spins on `yield` instead of sleeping. No frames are drawn
            // and no ticks pass.
            if (paused) {
                Thread.yield();
                continue;
            }
            // each frame lasts at least 100 ms
            long deadline = System.currentTimeMillis() + 100L;
            // `repaint` only queues a paint. `serviceRepaints` below blocks until `paint` returns,
            // so `frameTime` measures the paint itself.
            this.repaint();
            frameStart = System.currentTimeMillis();
            // `deadline` already holds the start time plus 100, so this is the delay between
            // computing the deadline and the repaint returning. For example, a deadline of 1100 and
            // a `frameStart` of 1003 give a lag of 3 ms.
            GameScreen.frameLag = (int)(frameStart + 100L - deadline);
            this.serviceRepaints();
            frameTime = System.currentTimeMillis() - frameStart;
            // The frame rate is 16 frames times 1000 ms divided by the elapsed time. For example,
            // 1600 ms over 16 frames gives 16000 / 1600 = 10.
            if ((frameCount & 0xFL) == 0L) {
                // The first sample only sets the base, so `elapsed` is 0 and no division takes
                // place.
                if (lastFrameBase == 0L) {
                    lastFrameBase = frameTime + frameStart;
                }
                int elapsed = (int)(frameTime + frameStart - lastFrameBase);
                if (elapsed != 0) {
                    GameScreen.fps = 16000 / elapsed;
                }
                lastFrameBase = frameTime + frameStart;
            }
            // Waits with yields until the 100 ms deadline, which caps the loop at 10 frames per
            // second. A paint longer than that lets the next frame start at once.
            while (System.currentTimeMillis() < deadline) {
                Thread.yield();
            }
            ++frameCount;
        }
        // Reached only after `stopRunning`. The app is destroyed through `Game.instance`, and the
        // reference is then cleared.
        Game.instance.destroyApp(true);
        Game.instance = null;
    }

    /**
     * Only clears the flag. The app closes when `run` next checks its loop condition.
     */
    private static void stopRunning() {
        running = false;
    }

    /**
     * Platform callback when the canvas leaves the screen. It freezes the loop and drops held keys
     * so none stay stuck down. It sends play to the pause menu and stops the music.
     */
    public void hideNotify() {
        paused = true;
        keysHeld = 0;
        if (GameScreen.screenState == 3) {
            GameScreen.setScreen(1);
            GameScreen.setSubScreen(1);
            pendingMenuReturn = true;
        }
        GameScreen.stopMusic();
    }

    /**
     * Only lets frames run again. Music stays stopped until something calls `playMusic`, such as
     * the pause menu's resume row.
     */
    public void showNotify() {
        paused = false;
    }

    /**
     * Every screen change goes through here. It records the old state, resets the cursor, scroll,
     * tick and phase, and clears the player's action and combo ticks.
     */
    public static void setScreen(int screenId) {
        if (screenId == 3) {
            pendingMenuReturn = false;
        }
        menuCursor = 0;
        scrollIndex = 0;
        // Two calls in one frame leave the intermediate screen in `prevScreenState`, not the one
        // shown before.
        prevScreenState = screenState;
        screenState = screenId;
        screenTick = 0;
        Unit.lastActionTick = 0;
        Unit.lastComboTick = 0;
        screenPhase = -1;
        // A random index from 46 to 69 inclusive, read by the stage loading bar.
        loadingTextIndex = GameScreen.randomRange(46, 69);
    }

    /**
     * Any exception from a frame is printed and swallowed, so one failing frame does not stop
     * later paints.
     */
    public void paint(Graphics graphics) {
        try {
            this.drawScreen(graphics);
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Per-frame work. It stores the `Graphics` for the static draw helpers, reads the key edges,
     * runs the current screen, then advances the tick and settles releases.
     */
    public void drawScreen(Graphics graphics) {
        try {
            GameScreen.graphics = graphics;
            graphics.setFont(font);
            // Must run before the dispatch so that every `isKeyPressed` in this frame sees the
            // same edges.
            GameScreen.updateKeys();
            switch (GameScreen.screenState) {
                case 0: {
                    // On first entry outside tutorial mode, the wipe fills the screen one cell per
                    // frame. When both rings are done, the grid counters reset, the music stops
                    // and loading starts from tick 0. Tutorial mode skips the wipe.
                    if (screenPhase == -1 && !Unit.tutorialMode) {
                        GameScreen.updateGrid(true);
                        if (gridRounds <= 1) break;
                        GameScreen.stopMusic();
                        gridPhase = 0;
                        gridLimit = 4;
                        gridStep = 0;
                        gridRounds = 0;
                        screenPhase = 0;
                        GameScreen.screenTick = 0;
                        break;
                    }
                    screenPhase = 0;
                    // `screenTick` doubles as the load step number. `loadStep` moves it to just
                    // below the next step it handles.
                    GameScreen.loadStep(GameScreen.stageIndex, GameScreen.screenTick);
                    break;
                }
                case 1: {
                    this.drawSubScreen();
                    break;
                }
                case 2: {
                    graphics.setColor(0);
                    graphics.fillRect(0, 0, 176, 220);
                    GameScreen.runMenuLoadStep(GameScreen.screenTick);
                    break;
                }
                case 3: {
                    // Normal play frame: camera, actor logic, world, actors, then the HUD on top.
                    GameScreen.updateCamera(true);
                    this.updateActors();
                    GameScreen.drawWorld();
                    this.drawActors(true);
                    this.drawHud();
                    // Bit 8192 (key codes -7) opens the pause menu on page 1 and marks the return.
                    if (GameScreen.isKeyPressed(8192)) {
                        GameScreen.setScreen(1);
                        GameScreen.setSubScreen(1);
                        pendingMenuReturn = true;
                    }
                    // Bit 4096 (key codes -6) opens the stat panel, except while the player is in
                    // action state 4.
                    if (Unit.actionState == 4 || !GameScreen.isKeyPressed(4096)) break;
                    GameScreen.setScreen(9);
                    GameScreen.setSubScreen(0);
                    break;
                }
                case 6: {
                    GameScreen.drawSoundOption();
                    break;
                }
                case 7: {
                    GameScreen.drawIntroLogo();
                    break;
                }
                case 8: {
                    this.drawOverlay(scriptFromPlay);
                    break;
                }
                case 9: {
                    this.drawPanel();
                    break;
                }
                case 10: {
                    this.drawRetryDialog();
                    break;
                }
                case 11: {
                    this.drawSaveDialog();
                    break;
                }
                case 12: {
                    this.drawDifficultyMenu();
                    break;
                }
                case 13: {
                    if (screenPhase == -1) {
                        // The ending runs the same 16-call wipe first, then resets the grid
                        // counters and starts its text from tick 0.
                        GameScreen.updateGrid(true);
                        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
                        if (gridRounds <= 1) break;
                        gridPhase = 0;
                        gridLimit = 4;
                        gridRounds = 0;
                        gridStep = 0;
                        screenPhase = 0;
                        GameScreen.screenTick = 0;
                        break;
                    }
                    this.drawEnding();
                    break;
                }
                case 14: {
                    // Play after a stage load. The same wipe runs with `filled` false, clearing
                    // the cells one by one to reveal the world. After two rings, plain play (state
                    // 3) takes over.
                    GameScreen.updateCamera(true);
                    this.updateActors();
                    GameScreen.drawWorld();
                    this.drawActors(true);
                    this.drawHud();
                    GameScreen.updateGrid(false);
                    if (gridRounds <= 1) break;
                    gridPhase = 0;
                    gridLimit = 4;
                    gridStep = 0;
                    gridRounds = 0;
                    GameScreen.setScreen(3);
                    break;
                }
                case 15: {
                    this.drawPrologue();
                    break;
                }
                case 16: {
                    this.drawTutorialPrompt();
                    break;
                }
                case 17: {
                    this.drawMapScreen();
                    break;
                }
            }
            // The tick advances after the screen has run, even when that screen has just called
            // `setScreen`.
            ++GameScreen.screenTick;
            // Runs last, so a release that arrived before its press was seen still counts as held
            // for this one frame.
            GameScreen.clearKeys();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Iterates from the last unit down, so units added during an update are not visited this
     * frame. While `aimingMode` is set, only kinds 0 and 5 keep thinking.
     */
    public void updateActors() {
        for (int i = Unit.actorCount - 1; i >= 0; --i) {
            Unit actor = Unit.actors[i];
            // Units out of play neither think nor act, but `drawActors` still advances their
            // animations.
            if (!actor.inPlay) continue;
            if (!Unit.aimingMode) {
                actor.think();
                actor.act();
                continue;
            }
            if (actor.kind != 0 && actor.kind != 5) continue;
            actor.think();
            actor.act();
        }
    }

    /**
     * Inclusive overlap test for two boxes given as (left, top, right, bottom) pairs:
     * left1..bottom1 and left2..bottom2. Touching edges count as overlapping.
     */
    public static boolean rectsOverlap(int left1, int top1, int right1, int bottom1, int left2, int top2, int right2, int bottom2) {
        return left1 <= right2 && right1 >= left2 && top1 <= bottom2 && bottom1 >= top2;
    }

    /**
     * Moves the camera toward its target by at most `cameraSpeed` per axis, then derives the layer
     * offsets. With `followPlayer`, the target is first recomputed from the player.
     */
    public static void updateCamera(boolean followPlayer) {
        if (followPlayer) {
            Unit player = Unit.player;
            // The focus point is 30 px ahead of the player on the facing side. For a player at x
            // 500 facing right, focusX is 530 and targetCamX is 442, which puts that point at
            // screen column 88.
            int focusX = player.posX + (player.facingLeft ? -1 : 1) * 30;
            int focusY = player.posY;
            targetCamX = focusX - 88;
            targetCamY = focusY - 110;
            // The upper bound `mapMaxX - 177` keeps the 176 px view inside the map's right edge.
            targetCamX = GameScreen.clampValue(targetCamX, mapMinX, mapMaxX - 176 - 1);
            // Both bounds are `mapMaxY`, so following the player always puts the camera's top at
            // `mapMaxY`, the bottom of the map.
            targetCamY = GameScreen.clampValue(targetCamY, mapMaxY, mapMaxY);
        }
        // Each axis approaches in steps and clamps on arrival. For example, camX 0 with target 40
        // and speed 16 goes 16, 32, then 40.
        if (camX < targetCamX) {
            camX += cameraSpeed;
            if (camX > targetCamX) {
                camX = targetCamX;
            }
        }
        if (camX > targetCamX) {
            camX -= cameraSpeed;
            if (camX < targetCamX) {
                camX = targetCamX;
            }
        }
        if (camY < targetCamY) {
            camY += cameraSpeed;
            if (camY > targetCamY) {
                camY = targetCamY;
            }
        }
        if (camY > targetCamY) {
            camY -= cameraSpeed;
            if (camY < targetCamY) {
                camY = targetCamY;
            }
        }
        // A pan started by command 5 ends here, once both axes have arrived.
        if (camX == targetCamX && camY == targetCamY) {
            overlayScrolling = false;
        }
        // The snap comes after stepping, so a snapped frame still ends exactly on the target.
        if (cameraSnap) {
            camX = targetCamX;
            camY = targetCamY;
            cameraSnap = false;
        }
        // The far layer moves at a quarter of the camera's speed (`>> 2`) and `parallaxX` at an
        // eighth.
        bgScrollX = camX >> 2;
        parallaxX = camX >> 3;
        bgY = camY;
        layerY = camY;
    }

    /**
     * Checks the upper bound first. If min > max, the result is max for large values and min for
     * small ones.
     */
    public static int clampValue(int value, int min, int max) {
        if (value > max) {
            return max;
        }
        if (value < min) {
            return min;
        }
        return value;
    }

    public static void showRetryDialog() {
        GameScreen.setScreen(10);
    }

    /**
     * Switches the page inside screen 1 without changing `screenState` or `screenTick`. Entering
     * page 0 checks the record store again so `hasSaveData` is current.
     */
    public static void setSubScreen(int screenId) {
        subScreen = screenId;
        menuCursor = 0;
        if (screenId == 0) {
            hasSaveData = GameScreen.hasSaveRecord();
        }
        titleScrollX = 176;
    }

    /**
     * Bits 16 and 4 step forward, and bits 1 and 64 step back. `allowUp` gates bits 16 and 1,
     * `allowDown` bits 4 and 64. With zero items it returns 0 without moving.
     */
    private static int moveCursor(int itemCount, boolean allowUp, boolean allowDown) {
        if (itemCount == 0) {
            return 0;
        }
        if (GameScreen.isKeyPressed(16) && allowUp || GameScreen.isKeyPressed(4) && allowDown) {
            ++menuCursor;
        } else if (GameScreen.isKeyPressed(1) && allowUp || GameScreen.isKeyPressed(64) && allowDown) {
            --menuCursor;
        }
        // Adding `itemCount` first keeps a single step below 0 in range. With 5 items, cursor 0
        // stepped back gives (-1 + 5) % 5 = 4, and cursor 4 stepped forward gives 0.
        menuCursor = (menuCursor + itemCount) % itemCount;
        return menuCursor;
    }

    /**
     * Thin wrapper over the `Graphics` stored by `drawScreen`, so it only works during a paint.
     */
    public static void drawRegion(Image image, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
        graphics.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, anchor);
    }

    /**
     * Same as `drawRegion`. The layer tiling in `drawWorld` calls it under this name.
     */
    public static void drawSpriteRegion(Image image, int srcX, int srcY, int w, int h, int transform, int destX, int destY, int anchor) {
        GameScreen.drawRegion(image, srcX, srcY, w, h, transform, destX, destY, anchor);
    }

    /**
     * Loads the six title and menu images together. The guard tests only `background`, so once
     * that image exists, later calls load nothing.
     */
    public static void loadBackgroundImages() {
        try {
            if (background == null) {
                background = Image.createImage("/beijing.png");
                barBackground = Image.createImage("/beijingtiao.png");
                sideBackground = Image.createImage("/beijingjiao.png");
                titleDecor = Image.createImage("/zitishitou.png");
                textAtlas = Image.createImage("/ziti.png");
                menuBackground = Image.createImage("/caidan1.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Drops the title images so their memory can be reclaimed. Load step 1 calls it before a stage
     * is read.
     */
    public static void unloadImages() {
        barBackground = null;
        sideBackground = null;
        textAtlas = null;
        background = null;
        titleDecor = null;
        menuBackground = null;
    }

    /**
     * Pages of screen 1 chosen by `subScreen`: 0 title, 1 pause menu, 2 quit confirm, 4 help, 5
     * about.
     */
    public void drawSubScreen() {
        switch (subScreen) {
            case 0: {
                if (introStep == 0) {
                    graphics.drawImage(background, 0, 0, 0);
                    // The prompt shows on ticks where `tick % 5` is 0, 1 or 2 and hides on 3 and
                    // 4, so it blinks.
                    if (screenTick % 5 == 0 || screenTick % 5 == 1 || screenTick % 5 == 2) {
                        GameScreen.drawOutlinedText(graphics, "\u6309\u4efb\u610f\u952e\u7ee7\u7eed", 88, 110, Graphics.HCENTER | Graphics.BOTTOM);
                    }
                    // `isAnyKeyPressed` checks bits 1 to 2048 only, so the two soft keys do not
                    // leave this screen.
                    if (GameScreen.isAnyKeyPressed()) {
                        introStep = 1;
                    }
                    break;
                }
                // The previous cursor is kept so `pulseTick` restarts whenever the selection
                // moves.
                int previousCursor = menuCursor;
                GameScreen.moveCursor(5, true, true);
                if (menuCursor != previousCursor) {
                    pulseTick = 0;
                }
                int selected = menuCursor;
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                graphics.drawImage(barBackground, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
                // Transform 2 is the MIDP mirror transform. The right corner is the left corner
                // flipped, placed at x 123 = 176 - 53.
                GameScreen.drawRegion(sideBackground, 0, 0, 53, 50, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
                GameScreen.drawRegion(sideBackground, 0, 0, 53, 50, 2, 123, 0, Graphics.TOP | Graphics.LEFT);
                int itemWidth = 62;
                int itemHeight = 16;
                int itemGap = 4;
                int listY = 40;
                for (int i = 0; i < 5; ++i) {
                    // Each label is a 62x16 cell of the text atlas. Column 0 holds the plain label
                    // and column 62 the highlighted one, drawn over the selected row. Rows are 20
                    // px apart from y 40 and centred at x 57.
                    GameScreen.drawRegion(textAtlas, 0, i * itemHeight, itemWidth, itemHeight, 0, 88 - itemWidth / 2, listY + i * (itemHeight + itemGap), Graphics.TOP | Graphics.LEFT);
                    if (i != selected) continue;
                    GameScreen.drawRegion(textAtlas, itemWidth, i * itemHeight, itemWidth, itemHeight, 0, 88 - itemWidth / 2, listY + i * (itemHeight + itemGap), Graphics.TOP | Graphics.LEFT);
                    graphics.drawImage(titleDecor, 88 - (itemWidth / 2 + 10), listY + i * (itemHeight + itemGap) + 5, Graphics.TOP | Graphics.HCENTER);
                    graphics.drawImage(titleDecor, 88 + (itemWidth / 2 + 10), listY + i * (itemHeight + itemGap) + 5, Graphics.TOP | Graphics.HCENTER);
                }
                --titleScroll;
                if (titleScroll < 0) {
                    titleScroll = 176;
                }
                if ((screenTick & 1) == 0) {
                    ++pulseTick;
                }
                if (pulseTick > 4) {
                    pulseTick = 0;
                }
                // Title rows: 0 new game through the difficulty menu, 1 load the save, 2 help, 3
                // about, 4 quit confirm.
                if (GameScreen.isConfirmPressed()) {
                    switch (selected) {
                        case 0: {
                            // A new game always starts at stage 0.
                            stageIndex = 0;
                            GameScreen.setScreen(12);
                            break;
                        }
                        case 1: {
                            Unit.loadGame();
                            break;
                        }
                        case 2: {
                            // Tick 0 becomes 1 on the next frame, which is when the help page
                            // wraps its text.
                            GameScreen.screenTick = 0;
                            scrollIndex = 0;
                            GameScreen.setSubScreen(4);
                            break;
                        }
                        case 3: {
                            GameScreen.screenTick = 0;
                            scrollIndex = 0;
                            GameScreen.setSubScreen(5);
                            break;
                        }
                        case 4: {
                            GameScreen.setSubScreen(2);
                            break;
                        }
                    }
                }
                break;
            }
            case 1: {
                // Pause page: four rows 21 px apart inside a 90x114 box.
                GameScreen.drawPanelFrame(43, 53, 90, 114, false, false, false, null);
                // Row 1 is the music toggle. Its label comes from `musicOptions` by the current
                // state, not from `pauseMenuItems`.
                for (int row = 0; row < pauseMenuItems.length; ++row) {
                    if (row == menuCursor) {
                        graphics.setColor(16776960);
                    } else {
                        graphics.setColor(16777215);
                    }
                    String label = row == 1 ? musicOptions[musicOn ? 0 : 1] : pauseMenuItems[row];
                    // Each label is centred in the box: x = 43 + (90 - text width) / 2.
                    graphics.drawString(label, 43 + (90 - font.stringWidth(label)) / 2, 53 + row * 21 + 18, 0);
                }
                // The cursor moves after the rows are drawn, so a key press shows up on the next
                // frame.
                GameScreen.moveCursor(4, true, true);
                if (GameScreen.isConfirmPressed()) {
                    // Resume returns to the state the pause menu replaced and restarts the current
                    // track.
                    if (menuCursor == 0) {
                        GameScreen.setScreen(prevScreenState);
                        GameScreen.playMusic(currentTrack);
                    } else if (menuCursor == 1) {
                        musicOn = !musicOn;
                        if (musicOn) {
                            GameScreen.playMusic(currentTrack);
                        } else {
                            GameScreen.stopMusic();
                        }
                    } else if (menuCursor == 2) {
                        Unit.loadGame();
                    } else if (menuCursor == 3) {
                        // Quit goes through the loading screen 2. With `returnToMap` cleared, that
                        // sequence ends on the title.
                        returnToMap = false;
                        GameScreen.setScreen(2);
                    }
                }
                // Cancel returns like the resume row but does not call `playMusic`.
                if (!GameScreen.isCancelPressed()) break;
                GameScreen.setScreen(prevScreenState);
                break;
            }
            case 2: {
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
                String prompt = "\u9000\u51fa\u6e38\u620f\uff1f";
                // Outlined text, centred on x 88 with its top at y 110.
                GameScreen.drawOutlinedText(graphics, prompt, 88, 110, Graphics.TOP | Graphics.HCENTER);
                GameScreen.drawConfirmButtons();
                if (GameScreen.isCancelPressed()) {
                    GameScreen.setSubScreen(0);
                    break;
                }
                // Confirm only clears `running`. The app closes when `run` finishes its current
                // frame.
                if (!GameScreen.isConfirmPressed()) break;
                GameScreen.stopRunning();
                break;
            }
            case 4: {
                // This runs once per visit, because the caller set the tick to 0 before switching
                // here.
                if (GameScreen.screenTick == 1) {
                    GameScreen.wrapText(texts[45], 156);
                    int markerCount = 0;
                    for (int i = 0; i < textLines.length; ++i) {
                        // Lines that are just "$" mark where the HP, MP and EXP bar images go.
                        // Their line numbers go into the first three `helpBarLines` slots.
                        if (textLines[i] == null || !textLines[i].equals("$")) continue;
                        helpBarLines[markerCount] = i;
                        ++markerCount;
                    }
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
                int topY = 20;
                graphics.setColor(16777215);
                graphics.drawString("\uff5e\u6e38\u620f\u5e2e\u52a9\uff5e", (176 - font.stringWidth("\uff5e\u6e38\u620f\u5e2e\u52a9\uff5e")) / 2, 4, Graphics.TOP | Graphics.LEFT);
                // Ten lines per page, 18 px apart from y 20. Indexes past the last line are not
                // drawn.
                block16: for (int i = scrollIndex; i < scrollIndex + 10 && i <= textLines.length - 1; ++i) {
                    if (textLines[i] == null) continue;
                    if (textLines[i].equals("$")) {
                        // "$" lines show a bar icon instead of text
                        for (int j = 0; j < helpBarLines.length; ++j) {
                            // Uses the same `uiSheet` bar regions as `drawHud`, chosen by the
                            // marker's slot j.
                            if (helpBarLines[j] != i) continue;
                            switch (j) {
                                case 0: {
                                    GameScreen.drawRegion(uiSheet, 56, 35, 50, 4, 0, 5, topY + (i - scrollIndex) * 18, 0);
                                    break;
                                }
                                case 1: {
                                    GameScreen.drawRegion(uiSheet, 60, 41, 40, 2, 0, 5, topY + (i - scrollIndex) * 18, 0);
                                    break;
                                }
                                case 2: {
                                    GameScreen.drawRegion(uiSheet, 55, 50, 42, 3, 0, 5, topY + (i - scrollIndex) * 18, 0);
                                    break;
                                }
                            }
                            continue block16;
                        }
                        continue;
                    }
                    graphics.drawString(textLines[i], 5, topY + (i - scrollIndex) * 18, Graphics.TOP | Graphics.LEFT);
                }
                // The scroll indicators from `menuBackground` appear only when more text lies
                // above or below the page.
                if (scrollIndex > 0) {
                    GameScreen.drawRegion(menuBackground, 8, 0, 7, 13, 0, 79, 200, Graphics.LEFT | Graphics.TOP);
                }
                if (scrollIndex < textLines.length - 10) {
                    GameScreen.drawRegion(menuBackground, 0, 0, 7, 13, 0, 89, 200, Graphics.LEFT | Graphics.TOP);
                }
                if (GameScreen.isKeyPressed(64)) {
                    scrollIndex -= 10;
                    if (scrollIndex < 0) {
                        scrollIndex += 10;
                    }
                }
                if (GameScreen.isKeyPressed(4)) {
                    scrollIndex += 10;
                    if (scrollIndex > textLines.length - 1) {
                        scrollIndex -= 10;
                    }
                }
                if (!GameScreen.isConfirmPressed() && !GameScreen.isCancelPressed()) break;
                GameScreen.setSubScreen(0);
                break;
            }
            case 5: {
                if (GameScreen.screenTick == 1) {
                    // A fixed string with '|' separators, so each part becomes its own line.
                    GameScreen.wrapText("<<\u7edd\u60c5\u5251-\u8c6a\u534e99\u72c2\u65a9>>|\u5f00\u53d1\u5546\uff1a|\u793a\u4f8b\u5de5\u4f5c\u5ba4|\u793a\u4f8b\u4f20\u5a92|\u5ba2\u670d\u90ae\u7bb1:|support@mail.example|\u5ba2\u670d\u7535\u8bdd\uff1a|000-00000000", 156);
                }
                graphics.setColor(0);
                graphics.fillRect(0, 0, 176, 220);
                GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
                int topY = 20;
                graphics.setColor(16777215);
                for (int i = scrollIndex; i < scrollIndex + 10 && i <= textLines.length - 1; ++i) {
                    if (textLines[i] == null) continue;
                    graphics.drawString(textLines[i], 88, topY + (i - scrollIndex) * 18, Graphics.HCENTER | Graphics.TOP);
                }
                // This page turns with bits 1 and 16 instead of 64 and 4, with the same undo at
                // the ends.
                if (GameScreen.isKeyPressed(1)) {
                    scrollIndex -= 10;
                    if (scrollIndex < 0) {
                        scrollIndex += 10;
                    }
                }
                if (GameScreen.isKeyPressed(16)) {
                    scrollIndex += 10;
                    if (scrollIndex > textLines.length - 1) {
                        scrollIndex -= 10;
                    }
                }
                if (!GameScreen.isConfirmPressed() && !GameScreen.isCancelPressed()) break;
                GameScreen.setSubScreen(0);
                break;
            }
        }
    }

    /**
     * Panel counterpart of `setScreen`. It changes `panelMode` and resets the cursor, tick, scroll
     * and phase while leaving `screenState` alone.
     */
    public static void setSubMenu(int mode) {
        panelMode = mode;
        menuCursor = 0;
        screenTick = 0;
        Unit.lastActionTick = 0;
        Unit.lastComboTick = 0;
        scrollIndex = 0;
        screenPhase = -1;
    }

    public void drawPanel() {
        switch (panelMode) {
            case 0: {
                // Tab list. The three rows open modes 1 to 3.
                this.drawGameFrame(false);
                GameScreen.moveCursor(3, true, true);
                this.drawOptionList(60, 110, statTabNames);
                if (GameScreen.isConfirmPressed()) {
                    switch (menuCursor) {
                        case 0: {
                            GameScreen.setSubMenu(1);
                            break;
                        }
                        case 1: {
                            GameScreen.setSubMenu(2);
                            break;
                        }
                        case 2: {
                            GameScreen.setSubMenu(3);
                            break;
                        }
                    }
                }
                // Cancel leaves the panel for the screen before it. When that was the save dialog
                // (11), it goes to play instead.
                if (!GameScreen.isCancelPressed()) break;
                if (prevScreenState != 11) {
                    GameScreen.setScreen(prevScreenState);
                    break;
                }
                GameScreen.setScreen(3);
                break;
            }
            case 1: {
                this.drawGameFrame(false);
                int panelWidth = 140;
                int panelHeight = 200;
                // A centred 140x200 panel at (18, 10). Text starts at y 36 with rows 20 px apart,
                // labels at x 28 and values at x 73.
                GameScreen.drawPanelFrame((176 - panelWidth) / 2, (220 - panelHeight) / 2, panelWidth, panelHeight, true, false, false, "\u5c5e\u6027");
                int textY = (220 - panelHeight) / 2 + 18 + 8;
                int labelX = (176 - panelWidth) / 2 + 10;
                int valueX = (176 - panelWidth) / 2 + 55;
                int row = 0;
                graphics.setColor(16777215);
                graphics.drawString("\u7b49\u7ea7\uff1a", labelX, textY, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.level).toString(), valueX, textY, 0);
                // `++row` raises the row before the label is drawn, and the value on the same line
                // reuses that row.
                graphics.drawString("\u751f\u547d\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.currentHp).append("/").append(Unit.playerMaxHp).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u9b54\u6cd5\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.currentMp).append("/").append(Unit.energyMax).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u653b\u51fb\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.minAttack).append("-").append(Unit.maxAttack).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u9632\u5fa1\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.defense).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u9b54\u653b\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.magicAttack).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u9b54\u9632\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.magicDefense).toString(), valueX, textY + 20 * row, 0);
                graphics.drawString("\u7ecf\u9a8c\uff1a", labelX, textY + 20 * ++row, 0);
                graphics.drawString(new StringBuffer().append("").append(Unit.expCur).append("/").append(Unit.nextLevelExp).toString(), valueX, textY + 20 * row, 0);
                if (!GameScreen.isConfirmPressed() && !GameScreen.isCancelPressed()) break;
                GameScreen.setSubMenu(0);
                break;
            }
            case 2: {
                this.drawGameFrame(false);
                // In phase -1 the cursor picks a slot and is mirrored into `selectedEquip`. In
                // phase 0 it moves in the action list.
                if (screenPhase == -1) {
                    selectedEquip = GameScreen.moveCursor(5, true, true);
                } else if (screenPhase == 0) {
                    GameScreen.moveCursor(equipActionNames.length, true, true);
                }
                GameScreen.drawPanelFrame(28, 40, 120, 140, true, false, false, "\u88c5\u5907");
                int listY = 66;
                int slotX = 38;
                int nameX = 66;
                int animIndex = Unit.itemSprite.state;
                // `equipSlots` holds (id, quality) pairs, so `i` steps by 2 and `i / 2` is the
                // slot drawn on row i / 2, 20 px apart from y 66. `moveCursor(5, …)` above expects
                // five pairs.
                for (int i = 0; i < Unit.equipSlots.length; i += 2) {
                    byte itemId = Unit.equipSlots[i];
                    byte quality = Unit.equipSlots[i + 1];
                    if (i / 2 == selectedEquip) {
                        // The selected slot's outline alternates between two colours on even and
                        // odd frames.
                        if ((GameScreen.screenTick & 1) == 0) {
                            graphics.setColor(16777215);
                        } else {
                            graphics.setColor(13421772);
                        }
                    } else {
                        graphics.setColor(6708813);
                    }
                    graphics.drawRect(slotX, listY + 20 * (i / 2), 18, 18);
                    graphics.drawRect(nameX, listY + 20 * (i / 2), 70, 18);
                    graphics.setColor(16777215);
                    // A negative id is an empty slot, which shows a fixed label and no icon.
                    if (itemId < 0) {
                        graphics.drawString("\u65e0", nameX + 35, listY + 20 * (i / 2) + 2, Graphics.HCENTER | Graphics.TOP);
                        continue;
                    }
                    // Drawing each item reuses the shared `itemSprite` animator, so its animation
                    // index is saved beforehand and restored after the loop.
                    Unit.itemSprite.setAnimation(itemId, true);
                    Unit.itemSprite.animation.draw(graphics, slotX + 9, listY + 20 * (i / 2) + 18, false, false, Unit.itemSprite.frame);
                    // Quality picks the name colour: 0 white, 1 green, 2 magenta, 3 orange.
                    if (quality == 0) {
                        graphics.setColor(255, 255, 255);
                    } else if (quality == 1) {
                        graphics.setColor(0, 255, 0);
                    } else if (quality == 2) {
                        graphics.setColor(255, 0, 255);
                    } else if (quality == 3) {
                        graphics.setColor(255, 128, 0);
                    }
                    graphics.drawString(Unit.itemNames[itemId][0], nameX + 35, listY + 20 * (i / 2) + 2, Graphics.HCENTER | Graphics.TOP);
                }
                Unit.itemSprite.setAnimation(animIndex, true);
                // Only an occupied slot opens the action list. The early return keeps this confirm
                // press from also choosing an action in the same frame.
                if (screenPhase == -1 && GameScreen.isConfirmPressed() && Unit.equipSlots[menuCursor * 2] >= 0) {
                    screenPhase = 0;
                    selectedEquip = menuCursor;
                    menuCursor = 0;
                    return;
                }
                if (screenPhase == 0) {
                    this.drawOptionList(40, 80, equipActionNames);
                    if (GameScreen.isConfirmPressed()) {
                        switch (menuCursor) {
                            case 0: {
                                screenPhase = 1;
                                // For item types 2 and 3, the name in column `2 + quality` of
                                // `itemNames` is put in front with '|', so `wrapText` gives it its
                                // own first line. The text is wrapped to 60 px.
                                String description = Unit.itemNames[Unit.equipSlots[selectedEquip * 2]][1];
                                if (Unit.statTable[Unit.equipSlots[selectedEquip * 2]][0] == 2 || Unit.statTable[Unit.equipSlots[selectedEquip * 2]][0] == 3) {
                                    description = new StringBuffer().append(Unit.itemNames[Unit.equipSlots[selectedEquip * 2]][2 + Unit.equipSlots[selectedEquip * 2 + 1]]).append("|").append(description).toString();
                                }
                                GameScreen.wrapText(description, 60);
                                scrollIndex = 0;
                                break;
                            }
                            case 1: {
                                // Unequip puts one of the item back in the bag with its quality,
                                // empties the slot and returns the cursor to that slot.
                                Unit.addItem(Unit.equipSlots[selectedEquip * 2], (short)Unit.equipSlots[selectedEquip * 2 + 1], 1, true);
                                Unit.equipSlots[selectedEquip * 2] = -1;
                                Unit.equipSlots[selectedEquip * 2 + 1] = 0;
                                screenPhase = -1;
                                menuCursor = selectedEquip;
                                break;
                            }
                            case 2: {
                                screenPhase = -1;
                                // The cancel row goes back to slot picking with the cursor on the
                                // same slot.
                                menuCursor = selectedEquip;
                                break;
                            }
                        }
                    }
                } else if (screenPhase == 1) {
                    this.drawMessageBox(80, 100);
                }
                // Cancel steps back one level: text box to action list, action list to slot
                // picking, slot picking to the tabs.
                if (!GameScreen.isCancelPressed()) break;
                if (screenPhase == 0) {
                    --screenPhase;
                    menuCursor = selectedEquip;
                    break;
                }
                if (screenPhase == 1) {
                    screenPhase = 0;
                    menuCursor = 0;
                    break;
                }
                GameScreen.setSubMenu(0);
                break;
            }
            case 3: {
                this.drawGameFrame(false);
                // Outside slot picking, the cursor is frozen at `bagCursor`, so arrows move within
                // the action list instead.
                int bagIndex = bagCursor;
                if (screenPhase == -1) {
                    bagIndex = GameScreen.updateBagCursor(Unit.itemCount);
                } else if (screenPhase == 0) {
                    GameScreen.moveCursor(itemActionNames.length, true, true);
                }
                // 110x126 box, with a bottom divider above the name line.
                GameScreen.drawPanelFrame(33, 47, 110, 126, true, true, false, "\u80cc\u5305");
                int gridX = 43;
                int gridY = 73;
                // Page of 20 slots (4 rows of 5) that holds the cursor. `offset` is its first byte
                // offset, at 3 bytes per bag entry (id, count, quality).
                int page = bagIndex / 20;
                int animIndex = Unit.itemSprite.state;
                int selectedCell = 0;
                int j = 0;
                int offset = page * 20 * 3;
                while (j < 20) {
                    int column = j % 5;
                    int row = j / 5;
                    int cellX = gridX + column * 18;
                    int cellY = gridY + row * 18;
                    graphics.setColor(6708813);
                    graphics.drawLine(cellX, cellY, cellX + 18, cellY);
                    graphics.drawLine(cellX + 18, cellY, cellX + 18, cellY + 18);
                    graphics.drawLine(cellX, cellY, cellX, cellY + 18);
                    graphics.drawLine(cellX, cellY + 18, cellX + 18, cellY + 18);
                    // `selectedCell` records the on-page slot of the cursor so the highlight can be
                    // drawn after the grid, on top of it.
                    if (page * 20 + j == bagIndex) {
                        selectedCell = j;
                    }
                    // Each bag entry is 3 bytes: id, count, quality.
                    byte itemId = Unit.inventory[offset];
                    byte quality = Unit.inventory[offset + 2];
                    if (itemId >= 0) {
                        Unit.itemSprite.setAnimation(itemId, true);
                        Unit.itemSprite.animation.draw(graphics, cellX + 9, cellY + 18, false, false, Unit.itemSprite.frame);
                        // The count is drawn in the small digit style at the cell's top-left
                        // corner.
                        GameScreen.drawNumber(graphics, cellX + 1, cellY + 1, Unit.inventory[offset + 1], 0);
                        if (page * 20 + j == bagIndex) {
                            if (quality == 0) {
                                graphics.setColor(255, 255, 255);
                            } else if (quality == 1) {
                                graphics.setColor(0, 255, 0);
                            } else if (quality == 2) {
                                graphics.setColor(255, 0, 255);
                            } else if (quality == 3) {
                                graphics.setColor(255, 128, 0);
                            }
                            // Only the selected occupied cell shows its name, centred at y 151
                            // below the grid.
                            graphics.drawString(Unit.itemNames[itemId][0], 88, 151, Graphics.HCENTER | Graphics.TOP);
                        }
                    }
                    ++j;
                    offset += 3;
                }
                // `j` is reused as the column of the selected cell.
                j = selectedCell % 5;
                int selectedRow = selectedCell / 5;
                int selectedX = gridX + j * 18;
                int selectedY = gridY + selectedRow * 18;
                if ((GameScreen.screenTick & 1) == 0) {
                    graphics.setColor(16777215);
                } else {
                    graphics.setColor(13421772);
                }
                graphics.drawLine(selectedX, selectedY, selectedX + 18, selectedY);
                graphics.drawLine(selectedX + 18, selectedY, selectedX + 18, selectedY + 18);
                graphics.drawLine(selectedX, selectedY, selectedX, selectedY + 18);
                graphics.drawLine(selectedX, selectedY + 18, selectedX + 18, selectedY + 18);
                Unit.itemSprite.setAnimation(animIndex, true);
                // The action list depends on `statTable[id][0]`: type 1 gets three rows, types 0
                // and 5 four, types 2 and 3 five. Other types keep whatever array was used last.
                if (Unit.inventory[bagIndex * 3] > -1 && screenPhase == -1 && GameScreen.isConfirmPressed()) {
                    screenPhase = 0;
                    if (Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 1) {
                        itemActionNames = junkActionNames;
                    } else if (Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 0 || Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 5) {
                        itemActionNames = useActionNames;
                    } else if (Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 2 || Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 3) {
                        itemActionNames = splitActionNames;
                    }
                    return;
                }
                if (screenPhase == 0) {
                    this.drawOptionList(40, 110, itemActionNames);
                    if (GameScreen.isConfirmPressed()) {
                        // map the menu row to an action: 0 view, 1 use, 2 split, 3 drop, 4 cancel
                        int action = 0;
                        // Row 0 is always view, since `action` starts at 0. With three rows, row 1
                        // drops and row 2 cancels. With five, row 3 splits (action 2) and row 4
                        // cancels.
                        switch (itemActionNames.length) {
                            case 3: {
                                switch (menuCursor) {
                                    case 1: {
                                        action = 3;
                                        break;
                                    }
                                    case 2: {
                                        action = 4;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 4: {
                                switch (menuCursor) {
                                    case 1: {
                                        action = 1;
                                        break;
                                    }
                                    case 2: {
                                        action = 3;
                                        break;
                                    }
                                    case 3: {
                                        action = 4;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 5: {
                                switch (menuCursor) {
                                    case 1: {
                                        action = 1;
                                        break;
                                    }
                                    case 2: {
                                        action = 3;
                                        break;
                                    }
                                    case 3: {
                                        action = 2;
                                        break;
                                    }
                                    case 4: {
                                        action = 4;
                                        break;
                                    }
                                }
                                break;
                            }
                        }
                        switch (action) {
                            case 0: {
                                screenPhase = 1;
                                // Same description rule as the equipment view, using this bag
                                // entry's quality byte.
                                String description = Unit.itemNames[Unit.inventory[bagIndex * 3]][1];
                                if (Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 2 || Unit.statTable[Unit.inventory[bagIndex * 3]][0] == 3) {
                                    description = new StringBuffer().append(Unit.itemNames[Unit.inventory[bagIndex * 3]][2 + Unit.inventory[bagIndex * 3 + 2]]).append("|").append(description).toString();
                                }
                                GameScreen.wrapText(description, 60);
                                scrollIndex = 0;
                                break;
                            }
                            case 1: {
                                // The id is read before `useBagItem`, since that call may change
                                // the slot.
                                byte itemId = Unit.inventory[bagIndex * 3];
                                if (!Unit.useBagItem(bagIndex, false)) break;
                                switch (itemId) {
                                    case 18: 
                                    case 19: {
                                        // Items 18 and 19 show messages 2 and 3 (2 + id - 18).
                                        // Item 41 shows message 4, and any other item a prefix
                                        // plus its name.
                                        GameScreen.showMessage(Unit.messages[2 + itemId - 18]);
                                        screenPhase = -1;
                                        break;
                                    }
                                    case 41: {
                                        GameScreen.showMessage(Unit.messages[4]);
                                        screenPhase = -1;
                                        break;
                                    }
                                    default: {
                                        GameScreen.showMessage(new StringBuffer().append("\u5df2\u88c5\u5907").append(Unit.itemNames[itemId][0]).toString());
                                        screenPhase = -1;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 2: {
                                byte itemId = Unit.inventory[bagIndex * 3];
                                // Only a successful `disassembleItem` shows a message, and only
                                // for types 2 and 3.
                                if (!Unit.disassembleItem(bagIndex)) break;
                                switch (Unit.statTable[itemId][0]) {
                                    case 2: 
                                    case 3: {
                                        GameScreen.showMessage(new StringBuffer().append("\u5df2\u5206\u89e3").append(Unit.itemNames[itemId][0]).toString());
                                        screenPhase = -1;
                                        break;
                                    }
                                }
                                break;
                            }
                            case 3: {
                                byte itemId = Unit.inventory[bagIndex * 3];
                                // Drop goes through `useBagItem` with `true`. The message appears
                                // only when that call succeeds.
                                if (!Unit.useBagItem(bagIndex, true)) break;
                                GameScreen.showMessage(new StringBuffer().append("\u4e22\u5f03").append(Unit.itemNames[itemId][0]).toString());
                                screenPhase = -1;
                                break;
                            }
                            case 4: {
                                // The cancel row goes back to slot picking.
                                screenPhase = -1;
                            }
                        }
                    }
                } else if (screenPhase == 1) {
                    this.drawMessageBox(80, 100);
                }
                // Cancel from phase 1 or 0 steps back one phase. From slot picking it returns to
                // the tabs.
                if (!GameScreen.isCancelPressed()) break;
                if (screenPhase != 0 && screenPhase != 1) {
                    GameScreen.setSubMenu(0);
                    break;
                }
                --screenPhase;
                break;
            }
        }
        // Centre and bottom messages are drawn over every panel mode.
        this.drawMessages();
    }

    /**
     * A box centred on the 176x220 screen, with rows 20 px apart and centred vertically. For
     * example, height 110 with 3 rows puts the first row at 55 + 25 = y 80. The cursor row is
     * green.
     */
    private void drawOptionList(int width, int height, String[] options) {
        GameScreen.drawPanelFrame((176 - width) / 2, (220 - height) / 2, width, height, false, false, false, null);
        int textX = (176 - width) / 2 + width / 2;
        int textY = (220 - height) / 2 + (height - options.length * 20) / 2;
        for (int i = 0; i < options.length; ++i) {
            if (i == menuCursor) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(options[i], textX, textY + i * 20, Graphics.HCENTER | Graphics.TOP);
        }
    }

    /**
     * A centred box with text inset 6 px across and 9 px down, showing 4 lines per page.
     */
    private void drawMessageBox(int width, int height) {
        GameScreen.drawPanelFrame((176 - width) / 2, (220 - height) / 2, width, height, false, false, false, null);
        this.drawTextPage((176 - width) / 2 + 6, (220 - height) / 2 + 9, 4);
    }

    /**
     * Draws up to `lineCount` lines from `scrollIndex`, 18 px apart, and pages on the select bit.
     */
    private void drawTextPage(int x, int y, int lineCount) {
        for (int i = scrollIndex; i < scrollIndex + lineCount && i <= textLines.length - 1; ++i) {
            if (textLines[i] == null) continue;
            graphics.setColor(16777215);
            graphics.drawString(textLines[i], x, y + 2 + (i - scrollIndex) * 18, Graphics.TOP | Graphics.LEFT);
        }
        // Select pages forward by `lineCount` lines. Past the end, the box closes back to the
        // action list.
        if (GameScreen.isKeyPressed(256)) {
            scrollIndex += lineCount;
            if (scrollIndex > textLines.length - 1) {
                scrollIndex = 0;
                screenPhase = 0;
                menuCursor = 0;
            }
        }
    }

    /**
     * Bag cursor over `count` slots. Up/down move by a row of 5 and left/right by one, and the
     * result wraps modulo `count`. When `count` is 0, this returns 0 and leaves `bagCursor` as it
     * is.
     */
    public static int updateBagCursor(int count) {
        if (count == 0) {
            return 0;
        }
        // Moving up past the top row is undone. For example, cursor 3 minus 5 gives -2, so it goes
        // back to 3.
        if (GameScreen.isKeyPressed(1)) {
            bagCursor -= 5;
            if (bagCursor < 0) {
                bagCursor += 5;
            }
        } else if (GameScreen.isKeyPressed(16)) {
            bagCursor += 5;
            // Moving down past `count` is undone the same way. The final modulo still wraps a
            // cursor that lands exactly on `count` back to 0.
            if (bagCursor > count) {
                bagCursor -= 5;
            }
        } else if (GameScreen.isKeyPressed(64)) {
            --bagCursor;
        } else if (GameScreen.isKeyPressed(4)) {
            ++bagCursor;
        }
        bagCursor = (bagCursor + count) % count;
        return bagCursor;
    }

    /**
     * Draws a 1 px border in two colours around a black fill, then optional title and bottom
     * dividers, then the corner pieces from `uiSheet`.
     */
    public static void drawPanelFrame(int x, int y, int w, int h, boolean drawTitle, boolean drawBottom, boolean drawNotches, String title) {
        graphics.setColor(6509633);
        graphics.fillRect(x, y, w, h);
        graphics.setColor(16777201);
        graphics.fillRect(x + 1, y + 1, w - 2, h - 2);
        graphics.setColor(0);
        graphics.fillRect(x + 2, y + 2, w - 4, h - 4);
        // `title` must be non-null when `drawTitle` is set, since MIDP `drawString` rejects null.
        if (drawTitle) {
            graphics.setColor(16777215);
            graphics.drawString(title, x + w / 2, y + 5, Graphics.TOP | Graphics.HCENTER);
            graphics.setColor(6708813);
            graphics.drawLine(x + 3, y + 5 + 18, x + w - 4, y + 5 + 18);
            graphics.setColor(0);
            graphics.drawLine(x + 3, y + 6 + 18, x + w - 5, y + 6 + 18);
        }
        // The bottom divider sits 18 px above the bottom edge and leaves room for one text line
        // below it.
        if (drawBottom) {
            graphics.setColor(0);
            graphics.drawLine(x + 3, y + h - 5 - 18, x + w - 5, y + h - 5 - 18);
            graphics.setColor(6708813);
            graphics.drawLine(x + 3, y + h - 6 - 18, x + w - 4, y + h - 6 - 18);
            graphics.setColor(12102795);
            graphics.drawLine(x + 3, y + h - 7 - 18, x + w - 3, y + h - 7 - 18);
        }
        // The notched style adds a centred ornament above the top edge and draws only the two top
        // corners.
        if (drawNotches) {
            GameScreen.drawRegion(uiSheet, 0, 34, 54, 27, 0, x + w / 2 - 27, y - 13, 0);
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 0, x, y - 4, 0);
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 2, x + w - 20, y - 4, 0);
        } else {
            // Sprite transforms 0, 2, 1 and 3 (none, mirror, mirror with 180° rotation, 180°
            // rotation) turn one corner image into the four corners.
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 0, x, y - 4, 0);
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 2, x + w - 20, y - 4, 0);
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 1, x, y + h - 9, 0);
            GameScreen.drawRegion(uiSheet, 83, 3, 20, 12, 3, x + w - 20, y + h - 9, 0);
        }
    }

    /**
     * Screen 8: draws the world or the map behind, runs the current scripted action, and lets
     * `DataStore.flush` be called while no action runs.
     */
    public void drawOverlay(boolean showScene) {
        if (overlayState == 0) {
            if (showScene) {
                GameScreen.updateCamera(true);
                this.drawGameFrame(false);
            } else {
                graphics.drawImage(mapImage, 0, 0, 0);
                for (int i = 0; i < unlockedChapters.length; ++i) {
                    if (!unlockedChapters[i]) continue;
                    graphics.drawImage(mapMarkerImage, mapMarkerPositions[i][0], mapMarkerPositions[i][1], 0);
                }
            }
            // State 0 means no action is running. `DataStore.flush` is called on every such frame.
            DataStore.flush();
        }
        // Messages are drawn before the state's own drawing, so a dialog box or prompt lands on
        // top of them.
        this.drawMessages();
        switch (overlayState) {
            case 1: {
                // A walk updates the world (`drawGameFrame(true)`) so the scripted unit moves. The
                // camera follows the player only when `cameraFollowsWalk` is set.
                GameScreen.updateCamera(cameraFollowsWalk);
                this.drawGameFrame(true);
                break;
            }
            case 2: {
                // `false` keeps the target that command 5 set. The state returns to 0 once
                // `overlayScrolling` clears.
                GameScreen.updateCamera(false);
                this.drawGameFrame(true);
                if (overlayScrolling) break;
                overlayState = 0;
                break;
            }
            case 4: {
                if (showScene) {
                    GameScreen.updateCamera(true);
                    this.drawGameFrame(false);
                } else {
                    graphics.drawImage(mapImage, 0, 0, 0);
                    for (int i = 0; i < unlockedChapters.length; ++i) {
                        if (!unlockedChapters[i]) continue;
                        graphics.drawImage(mapMarkerImage, mapMarkerPositions[i][0], mapMarkerPositions[i][1], 0);
                    }
                }
                this.drawTextScroll();
                break;
            }
            case 5: {
                if (showScene) {
                    GameScreen.updateCamera(true);
                    this.drawGameFrame(false);
                }
                this.drawFade();
                break;
            }
            case 6: {
                if (showScene) {
                    this.drawGameFrame(false);
                }
                // Counts down. A wait of 0 or less still lasts one frame.
                --overlayTimer;
                if (overlayTimer > 0) break;
                overlayState = 0;
                break;
            }
            case 7: {
                // Uses the field rather than the parameter. `drawScreen` passes this same field.
                if (scriptFromPlay) {
                    GameScreen.updateCamera(true);
                    this.drawGameFrame(false);
                }
                this.drawConfirmText();
            }
        }
    }

    /**
     * Applies one script command with its short arguments. Commands that need frames set
     * `overlayState` for `drawOverlay` to run, and the rest take effect at once.
     */
    public static void handleCommand(int command, short[] args) {
        switch (command) {
            case 1: {
                overlayState = 6;
                // args[0] is the wait in frames.
                overlayTimer = args[0];
                break;
            }
            case 2: {
                overlayState = 4;
                // args[0] is the text index and args[1] the portrait. The typewriter restarts and
                // the text is wrapped to 136 px, two lines per page.
                currentMessage = (String)DataStore.texts.elementAt(args[0]);
                portraitIndex = args[1];
                textFinished = false;
                revealedChars = 0;
                GameScreen.wrapText(currentMessage, 136);
                break;
            }
            case 3: {
                currentMessage = (String)DataStore.texts.elementAt(args[0]);
                GameScreen.showMessage(currentMessage);
                // The colour is assigned after `showMessage`, because that call sets it to 0.
                // Values above 2 fall back to 0.
                messageColor = args[1];
                if (messageColor <= 2) break;
                messageColor = 0;
                break;
            }
            case 4: {
                overlayState = 1;
                Unit.changeAction(2);
                // args[0] is the actor index, args[1] and args[2] the walk target.
                Unit unit = Unit.actors[args[0]];
                unit.inPlay = true;
                unit.scriptControlled = true;
                walkTargetX = args[1];
                walkTargetY = args[2];
                // For kind 0, facing is set the opposite way round from other kinds relative to
                // the walk target, and `loopAnimation` is set as well.
                if (unit.kind == 0) {
                    unit.loopAnimation = true;
                    unit.setAnimation(0, true);
                    if (walkTargetX < unit.posX) {
                        unit.facingLeft = true;
                    } else {
                        unit.facingLeft = false;
                    }
                } else {
                    unit.setAnimation(0, true);
                    if (walkTargetX < unit.posX) {
                        unit.facingLeft = false;
                    } else {
                        unit.facingLeft = true;
                    }
                }
                // When the target x equals the current x, `velX` keeps its old value.
                if (walkTargetX != unit.posX) {
                    // The move speed argument is shifted by 8, so `velX` is in 1/256 px
                    // units. For example, 2 becomes 512.
                    unit.velX = args[3] << 8;
                }
                // args[4] equal to 1 keeps the camera on the player during the walk.
                cameraFollowsWalk = args[4] == 1;
                break;
            }
            case 5: {
                overlayState = 2;
                overlayScrolling = true;
                targetCamX = args[0];
                targetCamY = args[1];
                // args[0] and args[1] are the camera target. args[2] equal to 1 jumps there on the
                // next frame.
                cameraSnap = args[2] == 1;
                break;
            }
            case 6: {
                overlayState = 5;
                fadeAlpha = 0;
                // Fades from 0 to 255 in steps of 5, which takes 51 frames. Command 7 runs the
                // reverse.
                fadeStep = 5;
                break;
            }
            case 7: {
                overlayState = 5;
                fadeAlpha = 255;
                fadeStep = -5;
                break;
            }
            case 8: {
                if (args[1] > 0) {
                    // args[1] above 0 marks a boss battle and args[0] selects the stage to load.
                    Unit.bossBattle = true;
                } else {
                    Unit.bossBattle = false;
                }
                stageIndex = args[0];
                // The area resets to 0 and the loading screen starts. `stageIndex` decides what
                // `loadStep` reads.
                Unit.currentArea = 0;
                GameScreen.setScreen(0);
                break;
            }
            case 13: {
                // Yes/no prompt. Confirm writes 0 and cancel writes 1 into
                // `DataStore.flags[answerFlagIndex]`.
                overlayState = 7;
                answerFlagIndex = args[0];
                currentMessage = (String)DataStore.texts.elementAt(args[1]);
                GameScreen.wrapText(currentMessage, 156);
                break;
            }
            case 14: {
                // Arguments are item id, quality and count, in the same order the unequip path
                // passes them.
                Unit.addItem(args[0], args[1], args[2], true);
                break;
            }
            case 15: {
                // Adds args[0] experience, then calls `levelUp`.
                Unit.expCur += args[0];
                Unit.levelUp();
                break;
            }
            case 17: {
                int visibleCount = Unit.countLivingEnemies(true);
                // Stores the count in a flag byte. Counts above 127 wrap in the cast.
                DataStore.flags[args[0]] = (byte)visibleCount;
                break;
            }
            case 18: {
                Unit.spawnFromPrototype(args[0], args[1], args[2], args[3], args[4]);
                break;
            }
            case 19: {
                // Switches to the ending screen.
                GameScreen.setScreen(13);
                break;
            }
            case 20: {
                currentMessage = (String)DataStore.texts.elementAt(args[0]);
                // The banner stays up until something sets `bannerTimer` to 0.
                GameScreen.showBanner(currentMessage);
                break;
            }
            case 21: {
                overlayState = 1;
                Unit.changeAction(2);
                Unit unit = Unit.actors[args[0]];
                unit.inPlay = true;
                unit.scriptControlled = true;
                unit.loopAnimation = false;
                unit.setAnimation(args[1], true);
                break;
            }
            case 22: {
                stageIndex = args[0];
                // Loads the title assets through screen 2, then moves to the map because
                // `returnToMap` is set.
                GameScreen.setScreen(2);
                returnToMap = true;
                break;
            }
        }
    }

    public void drawFade() {
        // MIDP fills are opaque, so a row of black at `fadeAlpha` is blended in 220 times.
        int[] row = new int[176];
        for (int i = 0; i < 176; ++i) {
            row[i] = fadeAlpha << 24;
        }
        // A fresh 176x1 image is built each frame. With `processAlpha` true, the alpha byte of
        // every pixel is kept.
        Image image = Image.createRGBImage(row, 176, 1, true);
        for (int i = 0; i < 220; ++i) {
            graphics.drawImage(image, 0, i, 0);
        }
        // The state ends on reaching either limit. From 0 in steps of 5, that takes 51 frames.
        fadeAlpha += fadeStep;
        if (fadeAlpha >= 255 || fadeAlpha <= 0) {
            overlayState = 0;
        }
    }

    /**
     * Dialog box along the bottom from y 166, showing two wrapped lines per page with an optional
     * portrait behind it.
     */
    public void drawTextScroll() {
        int panelY = 166;
        graphics.setClip(0, 0, 176, 220);
        // Portrait 0 is drawn at x 0 and portraits 1 to 4 at x 176, both at the panel's top edge.
        if (portraitIndex == 0) {
            if (Unit.portraits[portraitIndex] != null) {
                Unit.portraits[portraitIndex].animation.draw(graphics, 0, panelY, false, false, 0);
            }
        } else if (portraitIndex > 0 && portraitIndex <= 4 && Unit.portraits[portraitIndex] != null) {
            Unit.portraits[portraitIndex].animation.draw(graphics, 176, panelY, false, false, 0);
        }
        GameScreen.drawPanelFrame(0, panelY, 176, 220 - panelY, false, false, true, null);
        int lineStart = 0;
        int pageChars = 0;
        for (int i = scrollIndex; i < scrollIndex + 2 && i <= textLines.length - 1; ++i) {
            if (textLines[i] == null) continue;
            // `pageChars` totals the characters of the visible lines. The page counts as finished
            // when `revealedChars` reaches it.
            pageChars += textLines[i].length();
            if (!textFinished) {
                // typewriter effect: show only the characters reached so far
                if (revealedChars < lineStart) break;
                int visibleChars = GameScreen.clampValue(revealedChars - lineStart, 0, textLines[i].length());
                String visibleText = textLines[i].substring(0, visibleChars);
                if (visibleText != null) {
                    graphics.setColor(16777215);
                    graphics.drawString(visibleText, 15, panelY + 15 + (i - scrollIndex) * 19, Graphics.TOP | Graphics.LEFT);
                }
                lineStart += textLines[i].length();
                continue;
            }
            graphics.setColor(16777215);
            graphics.drawString(textLines[i], 15, panelY + 15 + (i - scrollIndex) * 19, Graphics.TOP | Graphics.LEFT);
        }
        // The counter keeps rising after the page is complete, and nothing reads it then.
        ++revealedChars;
        // On the frame the reveal completes, the method returns before the key check, so one press
        // cannot both finish and turn the page.
        if (revealedChars == pageChars && !textFinished) {
            textFinished = true;
            return;
        }
        // The first select press shows the whole page, and the next one moves 2 lines on. Past the
        // last line, the dialog closes and the overlay returns to state 0.
        if (GameScreen.isKeyPressed(256)) {
            if (!textFinished) {
                textFinished = true;
            } else {
                textFinished = false;
                revealedChars = 0;
                scrollIndex += 2;
            }
            if (scrollIndex > textLines.length - 1) {
                scrollIndex = 0;
                overlayState = 0;
            }
        }
    }

    /**
     * Yes/no prompt: up to two lines in a 162x60 box at y 160, with the soft-key icons below.
     */
    public void drawConfirmText() {
        int panelY = 160;
        graphics.setClip(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, panelY, 162, 60, false, false, true, null);
        for (int i = scrollIndex; i < scrollIndex + 2 && i <= textLines.length - 1; ++i) {
            if (textLines[i] == null) continue;
            graphics.setColor(16777215);
            graphics.drawString(textLines[i], 7, panelY + 5 + (i - scrollIndex) * 19, Graphics.TOP | Graphics.LEFT);
        }
        GameScreen.drawConfirmButtons();
        // Confirm and cancel both close the prompt. The flag receives 0 for confirm and 1 for
        // cancel.
        if (GameScreen.isConfirmPressed()) {
            DataStore.flags[answerFlagIndex] = 0;
            overlayState = 0;
        } else if (GameScreen.isCancelPressed()) {
            DataStore.flags[answerFlagIndex] = 1;
            overlayState = 0;
        }
    }

    /**
     * `update` controls both the actor logic and the animation advance inside `drawActors`.
     */
    public void drawGameFrame(boolean update) {
        if (update) {
            this.updateActors();
        }
        GameScreen.drawWorld();
        this.drawActors(update);
        this.drawHud();
    }

    public void drawActors(boolean update) {
        // insertion sort of the visible units into draw order by layer base line
        Unit.drawCount = 0;
        for (int i = 0; i < Unit.actorCount; ++i) {
            Unit unit = Unit.actors[i];
            if (unit == null || !unit.inPlay || !unit.visible) continue;
            int pos = 0;
            // Kinds 8 and 5 pass every comparison, so they go after all units placed so far. Other
            // units go before the first unit whose base line is not lower, so a later unit with an
            // equal base line lands before the earlier one.
            while (pos < Unit.drawCount && (Unit.lanePositions[Unit.drawOrder[pos].lane] < Unit.lanePositions[unit.lane] || unit.kind == 8 || unit.kind == 5)) {
                ++pos;
            }
            for (int j = Unit.drawCount; j > pos; --j) {
                Unit.drawOrder[j] = Unit.drawOrder[j - 1];
            }
            Unit.drawOrder[pos] = unit;
            ++Unit.drawCount;
        }
        // Draw passes in order: layer 3 behind everything, then shadows for layers 0–2, then the
        // layer 0–2 units themselves, then layer 4 on top. Layers 3 and 4 are hidden while
        // `aimingMode` is set.
        for (int i = 0; i < Unit.drawCount; ++i) {
            Unit unit = Unit.drawOrder[i];
            if (unit.lane != 3 || Unit.aimingMode) continue;
            unit.draw(graphics, camX, camY);
        }
        for (int i = 0; i < Unit.drawCount; ++i) {
            Unit unit = Unit.drawOrder[i];
            // Only lanes 0 to 2 get shadows, and the listed kinds get none.
            if (unit.kind == 18 || unit.lane != 0 && unit.lane != 1 && unit.lane != 2 || unit.kind == 27 || unit.kind == 34 || unit.kind == 30 || unit.kind == 36 || unit.kind == 8 || unit.kind == 5 || unit.kind == 35 || unit.kind == 37 || unit.kind == 29 || unit.kind == 28 || unit.kind == 6) continue;
            // shadow shrinks with the height above the layer base line
            int depth = Unit.lanePositions[unit.lane] - unit.posY >> 4;
            int shadowWidth;
            int shrink;
            if (depth < 8) {
                shadowWidth = (unit.hitRight - unit.hitLeft) * (16 - depth) >> 4;
                shrink = depth >> 2;
            } else {
                shadowWidth = unit.hitRight - unit.hitLeft >> 1;
                shrink = 2;
            }
            graphics.setColor(83, 70, 64);
            // The oval is centred on `posX` and vertically centred on the lane's base line.
            graphics.fillArc(unit.posX - camX - (shadowWidth >> 1), Unit.lanePositions[unit.lane] - camY - (4 - shrink), shadowWidth, 4 - shrink << 1, 0, 360);
        }
        for (int i = 0; i < Unit.drawCount; ++i) {
            Unit unit = Unit.drawOrder[i];
            // A kind 30 unit in lanes 0 to 2 is skipped in this pass.
            if (unit.lane != 0 && unit.lane != 1 && unit.lane != 2 || unit.kind == 30) continue;
            unit.draw(graphics, camX, camY);
            if (unit != Unit.lockedTarget) continue;
            // The target marker is drawn 5 px above the top of the locked unit's hitbox.
            Unit.targetMarker.animation.draw(graphics, unit.posX - camX, unit.posY + unit.hitTop - camY - 5, false, false, Unit.targetMarker.frame);
        }
        for (int i = 0; i < Unit.drawCount; ++i) {
            Unit unit = Unit.drawOrder[i];
            if (unit.lane != 4 || Unit.aimingMode) continue;
            unit.draw(graphics, camX, camY);
        }
        // Per-unit `advanceAnimation` runs after all drawing, and only when actors were updated
        // this frame. The same filter as in `updateActors` applies while `aimingMode` is set.
        if (update) {
            for (int i = 0; i < Unit.actorCount; ++i) {
                Unit unit = Unit.actors[i];
                if (unit == null) continue;
                if (!Unit.aimingMode) {
                    unit.advanceAnimation();
                    continue;
                }
                if (unit.kind != 0 && unit.kind != 5) continue;
                unit.advanceAnimation();
            }
        }
    }

    /**
     * HUD frame, then the HP, MP and EXP bars, the target's bar, the combo counter and messages.
     * The maxima must be nonzero.
     */
    public void drawHud() {
        GameScreen.drawRegion(uiSheet, 0, 0, 82, 33, 0, 0, 0, 0);
        // Bars scale to their width. For example, 30 of 60 HP fills 50 * 30 / 60 = 25 px.
        GameScreen.drawRegion(uiSheet, 56, 35, 50 * Unit.currentHp / Unit.playerMaxHp, 4, 0, 28, 9, 0);
        GameScreen.drawRegion(uiSheet, 60, 41, 40 * Unit.currentMp / Unit.energyMax, 2, 0, 32, 15, 0);
        GameScreen.drawRegion(uiSheet, 55, 50, 42 * Unit.expCur / Unit.nextLevelExp, 3, 0, 27, 24, 0);
        if (Unit.lockedTarget != null) {
            graphics.setClip(0, 0, 176, 220);
            int barWidth = 50;
            // The target bar fills leftward from the right edge. Each lower line reaches one more
            // pixel left, which slants the bar's left end.
            int barFill = Unit.lockedTarget.hp * barWidth / Unit.lockedTarget.maxHp;
            graphics.setColor(3745322);
            graphics.drawRect(176 - barWidth - 1, 3, barWidth, 7);
            graphics.setColor(16777215);
            graphics.drawRect(176 - barWidth, 4, barWidth - 1, 5);
            graphics.setColor(16711680);
            graphics.drawLine(176, 5, 176 - barFill + 4, 5);
            graphics.setColor(16724787);
            graphics.drawLine(176, 6, 176 - barFill + 3, 6);
            graphics.setColor(15340032);
            graphics.drawLine(176, 7, 176 - barFill + 2, 7);
            graphics.setColor(10888473);
            graphics.drawLine(176, 8, 176 - barFill + 1, 8);
        }
        GameScreen.drawComboCounter();
        this.drawMessages();
    }

    /**
     * Draws a non-negative number as digit images, one clip window per digit, then restores the
     * caller's clip. The style picks the cell size, vertical shift and digit sheet, and five
     * places limit the value to 0 to 99999.
     */
    public static void drawNumber(Graphics graphics, int x, int y, int value, int style) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int digitIndex = 0;
        if (style == 0) {
            int cellWidth = 4;
            int yShift = 0;
            int cellHeight = 7;
            // For example, 305 skips the 10000 and 1000 places, then draws 3, 0 and 5 at x, x + 4
            // and x + 8. The middle 0 is drawn because a digit has already been shown.
            for (int place = 10000; place >= 1; place /= 10) {
                // Leading zeros are skipped until the first nonzero digit. Zero itself is drawn
                // once as a single "0", which is why the loop stops on `value==0` at position 0.
                if (value / place <= 0 && digitIndex <= 0 && value != 0) continue;
                graphics.setClip(x + digitIndex * cellWidth, y, cellWidth, cellHeight);
                // The sheet is a strip of the digits 0 to 9. It is shifted left by digit *
                // cellWidth, so only that digit falls inside the clip.
                graphics.drawImage(numberSheet, x + digitIndex * cellWidth - value / place * cellWidth, y - yShift, 0);
                if (value == 0 && digitIndex == 0) break;
                value %= place;
                ++digitIndex;
            }
        } else if (style == 1) {
            int cellWidth = 15;
            int yShift = 7;
            int cellHeight = 19;
            for (int place = 10000; place >= 1; place /= 10) {
                if (value / place <= 0 && digitIndex <= 0 && value != 0) continue;
                graphics.setClip(x + digitIndex * cellWidth, y, cellWidth, cellHeight);
                graphics.drawImage(numberSheet, x + digitIndex * cellWidth - value / place * cellWidth, y - yShift, 0);
                if (value == 0 && digitIndex == 0) break;
                value %= place;
                ++digitIndex;
            }
        } else if (style == 2) {
            int cellWidth = 25;
            int yShift = 0;
            int cellHeight = 21;
            for (int place = 10000; place >= 1; place /= 10) {
                if (value / place <= 0 && digitIndex <= 0 && value != 0) continue;
                graphics.setClip(x + digitIndex * cellWidth, y, cellWidth, cellHeight);
                graphics.drawImage(numberFont, x + digitIndex * cellWidth - value / place * cellWidth, y - yShift, 0);
                if (value == 0 && digitIndex == 0) break;
                value %= place;
                ++digitIndex;
            }
        } else if (style == 3) {
            int cellWidth = 21;
            int yShift = 0;
            int cellHeight = 26;
            for (int place = 10000; place >= 1; place /= 10) {
                if (value / place <= 0 && digitIndex <= 0 && value != 0) continue;
                graphics.setClip(x + digitIndex * cellWidth, y, cellWidth, cellHeight);
                graphics.drawImage(numberSheetBig, x + digitIndex * cellWidth - value / place * cellWidth, y - yShift, 0);
                if (value == 0 && digitIndex == 0) break;
                value %= place;
                ++digitIndex;
            }
        }
        graphics.setClip(clipX, clipY, clipWidth, clipHeight);
    }

    /**
     * Loads the map and marker images once. Later calls do nothing while `mapImage` is set.
     */
    public static void loadMapImages() {
        try {
            if (mapImage == null) {
                mapImage = Image.createImage("/map.png");
                mapMarkerImage = Image.createImage("/jian.png");
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Chapter map sequence over 30 frames, then the script overlay drawn on the map.
     */
    public void drawMapScreen() {
        graphics.setClip(0, 0, 176, 220);
        graphics.clipRect(0, 0, 176, 220);
        graphics.drawImage(mapImage, 0, 0, 0);
        // In the first 15 frames, stages 0, 3 and 6 unlock chapters 0, 1 and 2. The newest marker
        // blinks (shown when `tick % 4` is 0 or 1) and earlier ones stay lit. Other stages show no
        // markers here.
        if (screenTick < 15) {
            if (stageIndex == 0) {
                unlockedChapters[0] = true;
                if (screenTick % 4 == 0 || screenTick % 4 == 1) {
                    graphics.drawImage(mapMarkerImage, mapMarkerPositions[0][0], mapMarkerPositions[0][1], 0);
                }
            } else if (stageIndex == 3) {
                unlockedChapters[1] = true;
                graphics.drawImage(mapMarkerImage, mapMarkerPositions[0][0], mapMarkerPositions[0][1], 0);
                if (screenTick % 4 == 0 || screenTick % 4 == 1) {
                    graphics.drawImage(mapMarkerImage, mapMarkerPositions[1][0], mapMarkerPositions[1][1], 0);
                }
            } else if (stageIndex == 6) {
                unlockedChapters[2] = true;
                graphics.drawImage(mapMarkerImage, mapMarkerPositions[0][0], mapMarkerPositions[0][1], 0);
                graphics.drawImage(mapMarkerImage, mapMarkerPositions[1][0], mapMarkerPositions[1][1], 0);
                if (screenTick % 4 == 0 || screenTick % 4 == 1) {
                    graphics.drawImage(mapMarkerImage, mapMarkerPositions[2][0], mapMarkerPositions[2][1], 0);
                }
            }
        } else if (screenTick < 30) {
            for (int i = 0; i < unlockedChapters.length; ++i) {
                if (!unlockedChapters[i]) continue;
                graphics.drawImage(mapMarkerImage, mapMarkerPositions[i][0], mapMarkerPositions[i][1], 0);
            }
        } else {
            // With `scriptFromPlay` false, `drawOverlay` draws the map image behind any script.
            scriptFromPlay = false;
            returnToMap = true;
            // Chapter number from the stage. For example, stage 3 gives chapter 1.
            DataStore.markChapter(stageIndex / 3);
            GameScreen.setScreen(8);
        }
    }

    /**
     * Prologue: texts 0 to 23, one page every 100 ticks, typed one character per frame. After tick
     * 2400, or on a skip key, it moves to the tutorial prompt.
     */
    public void drawPrologue() {
        int line;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
        if (GameScreen.screenTick == 1) {
            textFinished = false;
            textLines = null;
        }
        // Past the last page the screen ends on its own.
        if (GameScreen.screenTick > 2400) {
            GameScreen.setScreen(16);
        }
        // Page n is wrapped on tick 100n + 1.
        if (GameScreen.screenTick % 100 == 1 && GameScreen.screenTick / 100 < 24) {
            GameScreen.wrapText(texts[GameScreen.screenTick / 100], 136);
            revealedChars = 0;
            textFinished = false;
        }
        if (textLines == null) {
            return;
        }
        int shownChars = 0;
        int totalChars = 0;
        for (line = 0; line < textLines.length; ++line) {
            if (textLines[line] == null) continue;
            totalChars += textLines[line].length();
            if (line > textLines.length - 1) break;
            if (!textFinished) {
                if (revealedChars < shownChars) break;
                int visibleChars = GameScreen.clampValue(revealedChars - shownChars, 0, textLines[line].length());
                String part = textLines[line].substring(0, visibleChars);
                if (part != null) {
                    GameScreen.drawOutlinedText(graphics, part, 15, 110 + line * 19, Graphics.TOP | Graphics.LEFT);
                }
                shownChars += textLines[line].length();
                continue;
            }
            GameScreen.drawOutlinedText(graphics, textLines[line], 15, 110 + line * 19, Graphics.TOP | Graphics.LEFT);
        }
        ++revealedChars;
        if (revealedChars == totalChars && !textFinished) {
            textFinished = true;
            // A finished page holds for 20 more frames. For example, finishing at tick 137 sets
            // 180, and the increment after this frame gives 181, so page 2 loads at 201.
            GameScreen.screenTick = 100 * (GameScreen.screenTick / 100 + 1) - 20;
            return;
        }
        if (GameScreen.isKeyPressed(256)) {
            if (!textFinished) {
                textFinished = true;
                GameScreen.screenTick = 100 * (GameScreen.screenTick / 100 + 1) - 20;
            } else {
                // A second press jumps to the page boundary. Tick 200 becomes 201 on the next
                // frame, which loads the next page at once.
                GameScreen.screenTick = 100 * (GameScreen.screenTick / 100 + 1);
            }
        }
        // Bit 4096 or the cancel key skips the rest of the prologue.
        if (GameScreen.isKeyPressed(4096) || GameScreen.isCancelPressed()) {
            GameScreen.setScreen(16);
        }
    }

    /**
     * Draws the centre message and the bottom bar, counting each timer down once per call rather
     * than once per frame.
     */
    public void drawMessages() {
        if (messageTimer > 0) {
            GameScreen.drawPanelFrame(0, 95, 176, 30, false, false, false, null);
            // Colours: 1 red, 2 green, anything else white.
            if (messageColor <= 0) {
                graphics.setColor(16777215);
            } else if (messageColor == 1) {
                graphics.setColor(16711680);
            } else if (messageColor == 2) {
                graphics.setColor(65280);
            } else {
                graphics.setColor(16777215);
            }
            graphics.drawString(messageText, 88, 100, Graphics.TOP | Graphics.HCENTER);
            // The cast is needed because the timer is a byte.
            messageTimer = (byte)(messageTimer - 1);
        }
        // The hint and the banner share the bottom bar. The hint wins, and the banner's timer
        // pauses meanwhile.
        if (bannerTimer > 0 && hintTimer <= 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 198, 176, 28);
            graphics.setColor(16777215);
            graphics.drawString(bannerText, 88, 200, Graphics.TOP | Graphics.HCENTER);
            --bannerTimer;
        }
        if (hintTimer > 0) {
            graphics.setColor(0);
            graphics.fillRect(0, 198, 176, 28);
            graphics.setColor(16777215);
            graphics.drawString(hintText, 88, 200, Graphics.TOP | Graphics.HCENTER);
            --hintTimer;
        }
    }

    /**
     * Null text is ignored. Otherwise the message shows in white for 30 countdown steps.
     */
    public static void showMessage(String text) {
        if (text == null) {
            return;
        }
        messageTimer = 30;
        messageText = text;
        messageColor = 0;
    }

    public static void showBanner(String text) {
        if (text == null) {
            return;
        }
        // The banner effectively stays until cleared, for example by `resetStage` setting the
        // timer to 0.
        bannerTimer = 50000;
        bannerText = text;
    }

    /**
     * The combo label and count appear from 3 hits upward, with the count in style 2 digits.
     */
    public static void drawComboCounter() {
        if (Unit.comboHits > 2) {
            graphics.drawImage(comboLabelImage, 161, 20, Graphics.TOP | Graphics.RIGHT);
            GameScreen.drawNumber(graphics, 96, 20, Unit.comboHits, 2);
        }
    }

    /**
     * Retry prompt after defeat. Confirm resumes play from the save, and cancel returns to the
     * title.
     */
    public void drawRetryDialog() {
        GameScreen.drawPanelFrame(0, 90, 176, 40, false, false, false, null);
        String prompt = "\u91cd\u65b0\u6765\u8fc7\uff1f";
        GameScreen.drawOutlinedText(graphics, prompt, 88, (220 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawConfirmButtons();
        if (GameScreen.isConfirmPressed()) {
            GameScreen.setScreen(3);
            // Play is selected first, then `Unit.loadGame` runs.
            Unit.loadGame();
        } else if (GameScreen.isCancelPressed()) {
            returnToMap = false;
            GameScreen.setScreen(2);
        }
    }

    /**
     * Save prompt. Either answer returns to the screen that opened it.
     */
    public void drawSaveDialog() {
        GameScreen.drawPanelFrame(0, 90, 176, 40, false, false, false, null);
        String prompt = "\u4fdd\u5b58\u8bb0\u5f55\uff1f";
        GameScreen.drawOutlinedText(graphics, prompt, 88, (220 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawConfirmButtons();
        if (GameScreen.isConfirmPressed()) {
            // HP and MP are refilled before saving, so both the record and the live values hold
            // the maxima.
            Unit.currentHp = Unit.playerMaxHp;
            Unit.currentMp = Unit.energyMax;
            GameScreen.saveRecord();
            // The save point's animation restarts only when one exists in the stage.
            if (Unit.savePoint != null) {
                Unit.savePoint.setAnimation(0, true);
            }
            GameScreen.showMessage(Unit.messages[1]);
            GameScreen.setScreen(prevScreenState);
        } else if (GameScreen.isCancelPressed()) {
            GameScreen.setScreen(prevScreenState);
        }
    }

    public void drawTutorialPrompt() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
        String prompt = "\u8fdb\u5165\u6559\u7a0b\u6a21\u5f0f\uff1f";
        GameScreen.drawOutlinedText(graphics, prompt, 88, (220 - font.getHeight()) / 2, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawConfirmButtons();
        // Both answers start the game. They differ only in `Unit.tutorialMode`.
        if (GameScreen.isConfirmPressed()) {
            Unit.tutorialMode = true;
            GameScreen.startGame();
        } else if (GameScreen.isCancelPressed()) {
            Unit.tutorialMode = false;
            GameScreen.startGame();
        }
    }

    /**
     * Difficulty menu with two choices side by side. Confirm sets `Unit.easyMode` and starts the
     * prologue, and cancel returns to the title.
     */
    public void drawDifficultyMenu() {
        graphics.drawImage(background, 0, 0, 0);
        --titleScroll;
        if (titleScroll < 0) {
            titleScroll = 176;
        }
        GameScreen.moveCursor(2, true, true);
        int leftCenterX = 58;
        int leftY = 100;
        int rightCenterX = 116;
        int rightY = 100;
        int cellWidth = 31;
        int cellHeight = 16;
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        graphics.drawImage(barBackground, 0, 220, Graphics.BOTTOM | Graphics.LEFT);
        GameScreen.drawRegion(sideBackground, 0, 0, 53, 50, 0, 0, 0, Graphics.TOP | Graphics.LEFT);
        GameScreen.drawRegion(sideBackground, 0, 0, 53, 50, 2, 123, 0, Graphics.TOP | Graphics.LEFT);
        // Both cells are in atlas row 5 (y 80). Plain labels are at x 0 and 31, and highlighted
        // labels at x 62 and 93, drawn over the chosen one.
        GameScreen.drawRegion(textAtlas, 0, 5 * cellHeight, cellWidth, cellHeight, 0, leftCenterX - cellWidth / 2, leftY, Graphics.TOP | Graphics.LEFT);
        GameScreen.drawRegion(textAtlas, cellWidth, 5 * cellHeight, cellWidth, cellHeight, 0, rightCenterX - cellWidth / 2, rightY, Graphics.TOP | Graphics.LEFT);
        if (menuCursor == 0) {
            GameScreen.drawRegion(textAtlas, 0 + cellWidth * 2, 5 * cellHeight, cellWidth, cellHeight, 0, leftCenterX - cellWidth / 2, leftY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(titleDecor, leftCenterX - cellWidth / 2 - 10, leftY + 5, Graphics.TOP | Graphics.HCENTER);
        } else {
            GameScreen.drawRegion(textAtlas, cellWidth + cellWidth * 2, 5 * cellHeight, cellWidth, cellHeight, 0, rightCenterX - cellWidth / 2, rightY, Graphics.TOP | Graphics.LEFT);
            graphics.drawImage(titleDecor, rightCenterX - cellWidth / 2 - 10, rightY + 5, Graphics.TOP | Graphics.HCENTER);
        }
        GameScreen.drawConfirmButtons();
        if (GameScreen.isConfirmPressed()) {
            if (menuCursor == 0) {
                Unit.easyMode = true;
            } else {
                Unit.easyMode = false;
            }
            GameScreen.setScreen(15);
        } else if (GameScreen.isCancelPressed()) {
            GameScreen.setScreen(prevScreenState);
        }
    }

    /**
     * Starts a new game. Tutorial mode loads stage 10 directly. Otherwise stage 0 begins at the
     * chapter map.
     */
    public static void startGame() {
        if (Unit.tutorialMode) {
            stageIndex = 10;
            GameScreen.setScreen(0);
            // Set after `setScreen`, which overwrites it. `loadStep` carries it through its own
            // switch to screen 14.
            prevScreenState = 3;
        } else {
            stageIndex = 0;
            GameScreen.setScreen(17);
        }
        // `DataStore` is reloaded and progress reset, then saved at once, so the record holds the
        // new game's starting values.
        DataStore.load("/r.bin");
        GameScreen.resetNewGame();
        GameScreen.saveRecord();
    }

    /**
     * Ending: texts 25 to 42, one page every 50 ticks. After tick 1000, the closing line texts[43]
     * shows for 60 ticks or until a key, then the title follows.
     */
    public void drawEnding() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
        if (endingPhase == 0) {
            if (GameScreen.screenTick == 1) {
                textLines = null;
            }
            // Phase 1 starts from tick 0, so the closing line's timeout counts from there.
            if (GameScreen.screenTick > 1000) {
                endingPhase = 1;
                GameScreen.screenTick = 0;
            }
            // Page n is wrapped at tick 50n + 1. n runs from 0 to 17, so the text indexes run from
            // 25 to 42.
            if (GameScreen.screenTick % 50 == 1 && GameScreen.screenTick / 50 < 18) {
                GameScreen.wrapText(texts[GameScreen.screenTick / 50 + 25], 136);
                revealedChars = 0;
            }
            if (textLines == null) {
                return;
            }
            int shownChars = 0;
            int totalChars = 0;
            for (int i = 0; i < textLines.length; ++i) {
                if (textLines[i] == null) continue;
                totalChars += textLines[i].length();
                if (i > textLines.length - 1) {
                    revealedChars = 0;
                    break;
                }
                if (revealedChars < shownChars) break;
                int visibleChars = GameScreen.clampValue(revealedChars - shownChars, 0, textLines[i].length());
                String part = textLines[i].substring(0, visibleChars);
                if (part != null) {
                    GameScreen.drawOutlinedText(graphics, part, 15, 110 + i * 19, Graphics.TOP | Graphics.LEFT);
                }
                shownChars += textLines[i].length();
            }
            ++revealedChars;
            // When a page is fully shown, the tick jumps to 15 before the next boundary. For
            // example, tick 80 becomes 85, and the next page loads at 101.
            if (revealedChars == totalChars) {
                GameScreen.screenTick = 50 * (GameScreen.screenTick / 50 + 1) - 15;
                return;
            }
            return;
        }
        // The closing line is centred at y 110.
        GameScreen.drawOutlinedText(graphics, texts[43], 88, 110, Graphics.TOP | Graphics.HCENTER);
        if (GameScreen.screenTick > 60) {
            returnToMap = false;
            endingPhase = 0;
            GameScreen.setScreen(2);
        }
        if (GameScreen.isConfirmPressed() || GameScreen.isCancelPressed()) {
            endingPhase = 0;
            returnToMap = false;
            GameScreen.setScreen(2);
        }
    }

    /**
     * Synchronized on the class, like the blocks in the key callbacks, which run on the platform
     * event thread while this runs inside `paint`.
     */
    private static synchronized void updateKeys() {
        // keys that went down since the previous frame
        keysPressed = ~keysPrevHeld & keysHeld;
        keysPrevHeld = keysHeld;
    }

    /**
     * Removes releases that arrived before their press was seen, now that one frame has counted
     * them as held.
     */
    private static synchronized void clearKeys() {
        keysHeld &= ~keysReleased;
        keysReleased = 0;
    }

    public void keyPressed(int keyCode) {
        int key = GameScreen.mapKeyCode(keyCode);
        synchronized (GameScreen.class) {
            keysHeld |= key;
        }
        // In gameplay, direction keys also record press timing per key index for double-tap
        // detection. `screenTick - 5` is stored as the press time. `keyTapGap` is the tick gap
        // since the previous press of the same key.
        if (screenState == 3 && (key == 64 || key == 1 || key == 16 || key == 4)) {
            int keyIndex = GameScreen.keyToIndex(key);
            keyTapGap[keyIndex] = screenTick - 5 - keyDownTick[keyIndex];
            keyDownTick[keyIndex] = screenTick - 5;
            keyPending[keyIndex] = true;
        } else if (screenState == 3 && key == 256 && Unit.stunTicks > 0) {
            --Unit.stunTicks;
        }
    }

    public void keyReleased(int keyCode) {
        synchronized (GameScreen.class) {
            // A quick tap can press and release between two frames. Clearing the bit at once would
            // hide it from `updateKeys`, so the release waits for `clearKeys`.
            if ((keysPrevHeld & GameScreen.mapKeyCode(keyCode)) != 0) {
                keysHeld &= ~GameScreen.mapKeyCode(keyCode);
            } else {
                // release before the press was seen: clear it after this frame
                keysReleased |= GameScreen.mapKeyCode(keyCode);
            }
        }
    }

    public static boolean isKeyHeld(int key) {
        return (keysHeld & key) != 0;
    }

    public static boolean isKeyPressed(int key) {
        return (keysPressed & key) != 0;
    }

    /**
     * Position of the highest set bit. For example, 64 gives 6 and 8192 gives 13, which is why the
     * tap arrays hold 14 entries. Both 0 and 1 give 0.
     */
    public static int keyToIndex(int key) {
        int index = 0;
        while (key >> 1 != 0) {
            key >>= 1;
            ++index;
        }
        return index;
    }

    /**
     * Returns true at most once per press. It is true when the gap to the previous press of that
     * key was 1 to 4 ticks. The -5 in both stored ticks cancels, so presses at ticks 10 and 13
     * give a gap of 3. A gap across a screen change can be negative and fails.
     */
    public static boolean consumeDoubleTap(int key) {
        int keyIndex = GameScreen.keyToIndex(key);
        if (!keyPending[keyIndex]) {
            return false;
        }
        keyPending[keyIndex] = false;
        return keyTapGap[keyIndex] > 0 && keyTapGap[keyIndex] < 5;
    }

    public static boolean isAnyKeyPressed() {
        // 4095 covers bits 1 to 2048, leaving out the soft-key bits 4096 and 8192.
        return GameScreen.isKeyPressed(4095);
    }

    public static boolean isLeftPressed() {
        // True on the press frame and on every frame the key stays held.
        return GameScreen.isKeyPressed(64) || GameScreen.isKeyHeld(64);
    }

    public static boolean isRightPressed() {
        return GameScreen.isKeyPressed(4) || GameScreen.isKeyHeld(4);
    }

    /**
     * Turns a key code into one bit. MIDP digit codes 48 to 57 and the star (42) and pound (35)
     * codes each get a bit. Digits 2, 4, 6, 8 and 5 share bits with codes -1 to -5, so both sets
     * drive the same actions. Unknown codes give 0 and set nothing.
     */
    private static int mapKeyCode(int keyCode) {
        switch (keyCode) {
            case -7: {
                return 8192;
            }
            case -6: {
                return 4096;
            }
            case -5: 
            case 53: {
                return 256;
            }
            case -4: 
            case 54: {
                return 4;
            }
            case -3: 
            case 52: {
                return 64;
            }
            case -2: 
            case 56: {
                return 16;
            }
            case -1: 
            case 50: {
                return 1;
            }
            case 35: {
                return 512;
            }
            case 42: {
                return 2048;
            }
            case 48: {
                return 1024;
            }
            case 49: {
                return 128;
            }
            case 51: {
                return 2;
            }
            case 55: {
                return 32;
            }
            case 57: {
                return 8;
            }
        }
        return 0;
    }

    /**
     * The cancel key is whichever soft key is not confirm.
     */
    public static boolean isCancelPressed() {
        if (useAltSoftKeys) {
            return GameScreen.isKeyPressed(4096);
        }
        return GameScreen.isKeyPressed(8192);
    }

    /**
     * Confirm is one soft key or the select bit 0x100, so select also confirms.
     */
    public static boolean isConfirmPressed() {
        int softKey = useAltSoftKeys ? 8192 : 4096;
        return GameScreen.isKeyPressed(softKey | 0x100);
    }

    /**
     * Clears the screen and draws a progress line from x 4 to 171. For example, step 50 of 100
     * reaches 4 + 50 * 167 / 100 = 87. `total` must be nonzero.
     */
    public static void drawProgressBar(int progress, int total, boolean showText) {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
        graphics.setColor(60, 60, 60);
        graphics.drawLine(4, 200, 171, 200);
        graphics.setColor(255, 255, 255);
        graphics.drawLine(4, 200, 4 + progress * 167 / total, 200);
        if (showText) {
            graphics.drawString(texts[loadingTextIndex], 88, 177, Graphics.TOP | Graphics.HCENTER);
        }
    }

    /**
     * Stage loading, one step per frame. Most steps move `screenTick` to one below the next step,
     * because `drawScreen` adds one after this returns. For example, step 1 sets 4, so the next
     * call is step 5. Steps that match nothing only draw the bar.
     */
    private static void loadStep(int stage, int step) {
        GameScreen.drawProgressBar(step, 100, true);
        graphics.setColor(16777215);
        try {
            // Step order: 1 drop title images, 5 free actors, 10 free images, 15 read the map, 20
            // load stage images, 25 to 89 sprites, 90 to 92 read the stage, 93 bind sprites to
            // actors, 100 finish.
            if (step == 1) {
                GameScreen.unloadImages();
                screenTick = 4;
            } else if (step == 5) {
                GameScreen.freeActors();
                GameScreen.gcAndSleep();
                screenTick = 9;
            } else if (step == 10) {
                GameScreen.freeImages();
                GameScreen.gcAndSleep();
                screenTick = 14;
            } else if (step == 15) {
                // The map stream stays open for one frame and is closed at step 20.
                resourceStream = new DataInputStream(GameScreen.class.getResourceAsStream("/m"));
                GameScreen.loadMap(resourceStream, stage);
                screenTick = 19;
            } else if (step == 20) {
                resourceStream.close();
                resourceStream = null;
                GameScreen.prepareLevel();
                screenTick = 24;
            } else if (step == 25) {
                resourceStream = new DataInputStream(GameScreen.class.getResourceAsStream("/a"));
                // The first short of "/a" is the sprite count. Sprites then load one per step from
                // 30 on, so the count must be at most 60 for the steps to end before 90.
                SpriteDef.sprites = new SpriteDef[resourceStream.readUnsignedShort()];
                screenTick = 29;
            } else if (step >= 30 && step < SpriteDef.sprites.length + 30) {
                GameScreen.loadSprite(resourceStream, spriteMask, step - 30);
            } else if (step == 90) {
                resourceStream.close();
                resourceStream = null;
            } else if (step == 91) {
                resourceStream = new DataInputStream(GameScreen.class.getResourceAsStream("/s"));
                GameScreen.loadStage(resourceStream, stage);
            } else if (step == 92) {
                resourceStream.close();
                resourceStream = null;
                GameScreen.gcAndSleep();
            } else if (step == 93) {
                // Each actor from the stage file gets the sprite of its kind. That sprite's bit
                // must be set in the map's `spriteMask`, or the slot is null.
                for (int i = 0; i < Unit.actorCount; ++i) {
                    Unit unit = Unit.actors[i];
                    unit.animation = SpriteDef.sprites[unit.kind];
                    unit.setAnimation(unit.state, false);
                    unit.advanceAnimation();
                }
                screenTick = 99;
            } else if (step == 100) {
                resourceStream = null;
                GameScreen.resetStage();
                // Stages 0 to 8 play track 0, 1 or 2 by chapter, and later stages play track 2.
                if (stageIndex < 9) {
                    GameScreen.playMusic(stageIndex / 3);
                } else {
                    GameScreen.playMusic(2);
                }
                // `setScreen` would replace `prevScreenState` with 0, so the value from before
                // loading is put back.
                int savedScreenState = prevScreenState;
                GameScreen.setScreen(14);
                prevScreenState = savedScreenState;
                // Cleared only after loading, because screen 0 reads it to skip the wipe before
                // this stage.
                Unit.tutorialMode = false;
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Resets per-stage state after loading. The camera snaps on the next update and any banner is
     * removed.
     */
    public static void resetStage() {
        cameraSnap = true;
        reloadFlag = true;
        playerX = 88;
        playerY = 88;
        bannerTimer = 0;
        Unit.resetStageState();
    }

    /**
     * "/z" holds a short count followed by that many UTF strings. A failure is printed and leaves
     * `texts` as it was or partly filled.
     */
    private static void loadStrings() {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/z"));
            short count = dataInputStream.readShort();
            texts = new String[count];
            for (int i = 0; i < count; ++i) {
                GameScreen.texts[i] = dataInputStream.readUTF();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Map file layout: a count, then a table of cumulative end offsets, then the records. Record
     * `stage` starts after `offsets[stage-1]` bytes, relative to the end of the table.
     */
    private static void loadMap(DataInputStream dataInputStream, int stage) throws Exception {
        int count = dataInputStream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; ++i) {
            offsets[i] = dataInputStream.readInt();
        }
        if (stage > 0) {
            // For example, with offsets 100, 250, 400 and stage 2, the skip is 250 bytes, past
            // records 0 and 1.
            dataInputStream.skipBytes(offsets[stage - 1]);
        }
        // Record layout: a 64-bit sprite mask, a flag byte, columns and rows as shorts, tile width
        // and height as bytes, then one byte per tile.
        spriteMask = dataInputStream.readLong();
        mapFlags = dataInputStream.readUnsignedByte();
        mapCols = dataInputStream.readUnsignedShort();
        mapRows = dataInputStream.readUnsignedShort();
        tileW = dataInputStream.readUnsignedByte();
        tileH = dataInputStream.readUnsignedByte();
        mapTiles = new byte[mapCols * mapRows];
        for (int i = 0; i < mapTiles.length; ++i) {
            mapTiles[i] = dataInputStream.readByte();
        }
        if (stage < count - 1) {
            // Skips to the end of the last record. Because the offsets are cumulative, stage 1 of
            // the example skips 400 - 250 = 150 bytes.
            dataInputStream.skipBytes(offsets[count - 1] - offsets[stage]);
        }
        mapMinX = 0;
        mapMaxX = mapCols * tileW;
        mapLimitX = mapMaxX;
        mapMaxY = 0;
        // For example, 20 rows of 16 px give 320 - 220 - 1 = 99. A map shorter than 221 px gives
        // 0.
        mapMaxY = mapRows * tileH - 220 - 1;
        mapMaxY = Math.max(0, mapMaxY);
    }

    /**
     * Stage file uses the same offset-table layout as the map file. Only the start of record
     * `stage` is located before `Unit.load` reads it.
     */
    private static void loadStage(DataInputStream dataInputStream, int stage) throws Exception {
        int count = dataInputStream.readUnsignedShort();
        int[] offsets = new int[count];
        for (int i = 0; i < count; ++i) {
            offsets[i] = dataInputStream.readInt();
        }
        if (stage > 0) {
            dataInputStream.skipBytes(offsets[stage - 1]);
        }
        Unit.load(dataInputStream, false);
    }

    /**
     * Reads one sprite record. Each record starts with its size as a short, so a sprite this map
     * does not need is skipped without parsing.
     */
    private static void loadSprite(DataInputStream dataInputStream, long mask, int index) throws Exception {
        short size = dataInputStream.readShort();
        // the mask selects which sprites this map needs
        if ((1L << index & mask) != 0L) {
            SpriteDef.sprites[index] = new SpriteDef();
            SpriteDef.sprites[index].id = index;
            SpriteDef.sprites[index].load(dataInputStream);
            // Prints the free heap after each sprite that is built.
            System.out.println(Runtime.getRuntime().freeMemory());
        } else {
            dataInputStream.skipBytes(size);
        }
    }

    private static void loadPlaceholder() throws Exception {
    }

    /**
     * Releases each sprite before dropping it, and clears the stage images, tiles and wrapped text
     * lines.
     */
    public static void freeImages() {
        mapImage = null;
        mapMarkerImage = null;
        numberSheetBig = null;
        numberSheet = null;
        numberFont = null;
        comboLabelImage = null;
        bgLayer1 = null;
        bgLayer2 = null;
        foregroundImage = null;
        mapTiles = null;
        if (textLines != null) {
            for (int i = 0; i < textLines.length; ++i) {
                textLines[i] = null;
            }
            textLines = null;
        }
        if (SpriteDef.cachedSprites != null) {
            for (int i = 0; i < SpriteDef.cachedSprites.length; ++i) {
                SpriteDef.cachedSprites[i] = null;
            }
        }
        if (SpriteDef.sprites != null) {
            for (int i = 0; i < SpriteDef.sprites.length; ++i) {
                if (SpriteDef.sprites[i] == null) continue;
                SpriteDef.sprites[i].release();
                SpriteDef.sprites[i] = null;
            }
        }
    }

    /**
     * Releases and clears every actor, the draw list and the shared unit references. Portraits are
     * released even when `actors` is already null.
     */
    public static void freeActors() {
        int i;
        if (Unit.actors != null) {
            for (i = 0; i < Unit.actors.length; ++i) {
                if (Unit.actors[i] == null) continue;
                Unit.actors[i].release();
                Unit.actors[i] = null;
            }
            Unit.actors = null;
            for (i = 0; i < Unit.drawOrder.length; ++i) {
                if (Unit.drawOrder[i] == null) continue;
                Unit.drawOrder[i].release();
                Unit.drawOrder[i] = null;
            }
            Unit.drawOrder = null;
            Unit.player = null;
            Unit.itemSprite = null;
            Unit.partner = null;
            Unit.savePoint = null;
        }
        for (i = 0; i < Unit.portraits.length; ++i) {
            if (Unit.portraits[i] == null) continue;
            Unit.portraits[i].release();
            Unit.portraits[i] = null;
        }
    }

    /**
     * The digit sheets and combo label load for every stage. The three layer images follow
     * `stageIndex`, and stages outside 0 to 10 leave them null after `freeImages`.
     */
    public static void loadLevelImages() {
        try {
            numberSheet = Image.createImage("/shuzi.png");
            numberSheetBig = Image.createImage("/shuzida.png");
            numberFont = Image.createImage("/number.png");
            comboLabelImage = Image.createImage("/zhan.png");
            switch (stageIndex) {
                case 0: {
                    bgLayer1 = Image.createImage("/level1_bj1.png");
                    bgLayer2 = Image.createImage("/level1_bj2.png");
                    foregroundImage = Image.createImage("/level1_lumian.png");
                    break;
                }
                case 1: {
                    bgLayer1 = Image.createImage("/level1_bj1.png");
                    bgLayer2 = Image.createImage("/level1_bj2.png");
                    foregroundImage = Image.createImage("/level1_lumian.png");
                    break;
                }
                case 2: {
                    // Stage 2 loads no `bgLayer1`, and `drawWorld` skips that layer on stage 2.
                    bgLayer2 = Image.createImage("/level1_bj2.png");
                    foregroundImage = Image.createImage("/level2_lumian.png");
                    break;
                }
                case 3: {
                    bgLayer1 = Image.createImage("/level2_bj1.png");
                    bgLayer2 = Image.createImage("/level2_bj2.png");
                    foregroundImage = Image.createImage("/level1_lumian.png");
                    break;
                }
                case 4: {
                    bgLayer1 = Image.createImage("/level2_bj1.png");
                    bgLayer2 = Image.createImage("/level2_bj2.png");
                    foregroundImage = Image.createImage("/level1_lumian.png");
                    break;
                }
                case 5: {
                    bgLayer1 = Image.createImage("/level2_bj1.png");
                    bgLayer2 = Image.createImage("/level2_bj2.png");
                    foregroundImage = Image.createImage("/level2_lumian.png");
                    break;
                }
                case 6: {
                    bgLayer1 = Image.createImage("/level3_bj1.png");
                    bgLayer2 = Image.createImage("/level3_bj2.png");
                    foregroundImage = Image.createImage("/level3_lumian.png");
                    break;
                }
                case 7: {
                    bgLayer1 = Image.createImage("/level3_bj1.png");
                    bgLayer2 = Image.createImage("/level3_bj2.png");
                    foregroundImage = Image.createImage("/level3_lumian.png");
                    break;
                }
                case 8: {
                    bgLayer1 = Image.createImage("/level3_bj1.png");
                    bgLayer2 = Image.createImage("/level3_bj2.png");
                    foregroundImage = Image.createImage("/level3_lumian2.png");
                    break;
                }
                case 9: {
                    bgLayer1 = Image.createImage("/level3_bj1.png");
                    bgLayer2 = Image.createImage("/level3_bj2.png");
                    foregroundImage = Image.createImage("/level3_lumian2.png");
                    break;
                }
                case 10: {
                    bgLayer1 = Image.createImage("/level3_bj1.png");
                    bgLayer2 = Image.createImage("/level3_bj2.png");
                    foregroundImage = Image.createImage("/level3_lumian2.png");
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Draws the three scrolling layers. Each image repeats horizontally: the first piece starts at
     * offset x%width, then whole copies follow, then a final partial copy to fill 176 px. While
     * `aimingMode` is set, the screen is filled black instead.
     */
    public static void drawWorld() {
        graphics.setClip(0, 0, 176, 220);
        graphics.clipRect(0, 0, 176, 220);
        if (Unit.aimingMode) {
            graphics.setColor(0, 0, 0);
            graphics.fillRect(0, 0, 176, 220);
        } else {
            // each layer is tiled horizontally from its scroll offset across the 176 px screen
            if (stageIndex != 2) {
                int scrollX = bgScrollX;
                Image layer = bgLayer1;
                int width = bgLayer1.getWidth();
                int height = bgLayer1.getHeight();
                int offsetY = bgOffsets1[stageIndex / 3];
                // Worked example: width 100 and scroll 250 give startX = 50. The first piece is 50
                // px at x=0, and 176-50 = 126 leaves one whole copy (fullCopies=1) plus 26 px
                // (remainder=26).
                int startX = scrollX % width;
                int fullCopies = (176 - (width - startX)) / width;
                int remainder = (176 - (width - startX)) % width;
                GameScreen.drawSpriteRegion(layer, startX, 0, width - startX, height, 0, 0, offsetY, 0);
                // When the first piece alone is wider than the screen, the difference is negative
                // and nothing more is drawn.
                if (176 - (width - startX) >= 0) {
                    if (fullCopies == 0) {
                        GameScreen.drawSpriteRegion(layer, 0, 0, 176 - (width - startX), height, 0, width - startX, offsetY, 0);
                    } else if (remainder == 0) {
                        // With no remainder, the last copy starts at the screen's right edge and
                        // the clip hides it.
                        for (int i = 0; i < fullCopies + 1; ++i) {
                            GameScreen.drawSpriteRegion(layer, 0, 0, width, height, 0, width - startX + width * i, offsetY, 0);
                        }
                    } else {
                        for (int i = 0; i < fullCopies; ++i) {
                            GameScreen.drawSpriteRegion(layer, 0, 0, width, height, 0, width - startX + width * i, offsetY, 0);
                        }
                        GameScreen.drawSpriteRegion(layer, 0, 0, remainder, height, 0, width - startX + width * fullCopies, offsetY, 0);
                    }
                }
            }
            Image layer = bgLayer2;
            int width = bgLayer2.getWidth();
            int height = bgLayer2.getHeight();
            // The near layer and the ground scroll with `camX` itself. Only the far layer uses the
            // quarter-speed `bgScrollX`.
            int scrollX = camX;
            int offsetY = bgOffsets2[stageIndex / 3];
            int startX = scrollX % width;
            int fullCopies = (176 - (width - startX)) / width;
            int remainder = (176 - (width - startX)) % width;
            GameScreen.drawSpriteRegion(layer, startX, 0, width - startX, height, 0, 0, offsetY, 0);
            if (176 - (width - startX) >= 0) {
                if (fullCopies == 0) {
                    GameScreen.drawSpriteRegion(layer, 0, 0, 176 - (width - startX), height, 0, width - startX, offsetY, 0);
                } else if (remainder == 0) {
                    for (int i = 0; i < fullCopies + 1; ++i) {
                        GameScreen.drawSpriteRegion(layer, 0, 0, width, height, 0, width - startX + width * i, offsetY, 0);
                    }
                } else {
                    for (int i = 0; i < fullCopies; ++i) {
                        GameScreen.drawSpriteRegion(layer, 0, 0, width, height, 0, width - startX + width * i, offsetY, 0);
                    }
                    GameScreen.drawSpriteRegion(layer, 0, 0, remainder, height, 0, width - startX + width * fullCopies, offsetY, 0);
                }
            }
            Image foreground = foregroundImage;
            int foregroundWidth = foregroundImage.getWidth();
            int foregroundHeight = foregroundImage.getHeight();
            int foregroundScrollX = camX;
            int foregroundY = fgOffsets[stageIndex / 3];
            int foregroundStartX = foregroundScrollX % foregroundWidth;
            int foregroundCopies = (176 - (foregroundWidth - foregroundStartX)) / foregroundWidth;
            int foregroundRemainder = (176 - (foregroundWidth - foregroundStartX)) % foregroundWidth;
            // Index of the ground copy under the screen's left edge. On the listed stages, odd
            // copies of the first piece are mirrored (transform 2).
            int tileIndex = foregroundScrollX / foregroundWidth;
            // on these stages every other ground tile is mirrored
            if (stageIndex != 2 && stageIndex != 5 && stageIndex != 8 && stageIndex != 9 && stageIndex != 10) {
                GameScreen.drawSpriteRegion(foreground, foregroundStartX, 0, foregroundWidth - foregroundStartX, foregroundHeight, 0, 0, foregroundY, 0);
            } else {
                GameScreen.drawSpriteRegion(foreground, foregroundStartX, 0, foregroundWidth - foregroundStartX, foregroundHeight, tileIndex % 2 == 0 ? 0 : 2, 0, foregroundY, 0);
            }
            if (176 - (foregroundWidth - foregroundStartX) >= 0) {
                if (foregroundCopies == 0) {
                    if (stageIndex != 2 && stageIndex != 5 && stageIndex != 8 && stageIndex != 9 && stageIndex != 10) {
                        GameScreen.drawSpriteRegion(foreground, 0, 0, 176 - (foregroundWidth - foregroundStartX), foregroundHeight, 0, foregroundWidth - foregroundStartX, foregroundY, 0);
                    } else {
                        // Mirroring shows an image's last columns first, so the start of a flipped
                        // copy is read from its right end. For example, width 200 with a 76 px gap
                        // reads columns 124 to 199.
                        GameScreen.drawSpriteRegion(foreground, foregroundWidth - (176 - (foregroundWidth - foregroundStartX)), 0, 176 - (foregroundWidth - foregroundStartX), foregroundHeight, 2, foregroundWidth - foregroundStartX, foregroundY, 0);
                    }
                } else if (foregroundRemainder == 0) {
                    for (int i = 0; i < foregroundCopies + 1; ++i) {
                        GameScreen.drawSpriteRegion(foreground, 0, 0, foregroundWidth, foregroundHeight, 0, foregroundWidth - foregroundStartX + foregroundWidth * i, foregroundY, 0);
                    }
                } else {
                    for (int i = 0; i < foregroundCopies; ++i) {
                        GameScreen.drawSpriteRegion(foreground, 0, 0, foregroundWidth, foregroundHeight, 0, foregroundWidth - foregroundStartX + foregroundWidth * i, foregroundY, 0);
                    }
                    GameScreen.drawSpriteRegion(foreground, 0, 0, foregroundRemainder, foregroundHeight, 0, foregroundWidth - foregroundStartX + foregroundWidth * foregroundCopies, foregroundY, 0);
                }
            }
        }
    }

    /**
     * Called at load step 20, right after the map has been read.
     */
    private static void prepareLevel() {
        GameScreen.loadLevelImages();
        reloadFlag = true;
        cameraSnap = true;
    }

    /**
     * For example, (46, 69) covers 24 values: |n| % 24 + 46.
     */
    public static int randomRange(int min, int max) {
        if (max == min) {
            return min;
        }
        if (max < min) {
            int temp = min;
            min = max;
            max = temp;
        }
        // Inclusive range, and the bounds may be given in either order. `Math.abs` of
        // `Integer.MIN_VALUE` stays negative, so a very rare draw can fall below min.
        return Math.abs(random.nextInt()) % (max - min + 1) + min;
    }

    /**
     * Logo file names get a leading "/". The confirm icons and `uiSheet` load once, guarded by
     * `confirmImage`. Failures are ignored, so a missing image leaves its field null.
     */
    public static void loadSplash() {
        try {
            operatorLogo = Image.createImage(new StringBuffer().append("/").append(operatorLogoName).toString());
            gameLogo = Image.createImage(new StringBuffer().append("/").append(gameLogoName).toString());
            publisherLogo = Image.createImage(new StringBuffer().append("/").append(publisherLogoName).toString());
            if (confirmImage == null) {
                confirmImage = Image.createImage("/confirm.png");
                uiSheet = Image.createImage("/ui.png");
            }
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Drops the three logos once the splash ends.
     */
    public static void unloadIntroImages() {
        operatorLogo = null;
        publisherLogo = null;
        gameLogo = null;
    }

    /**
     * Splash: loads on tick 0, then shows three logos for 20, 20 and 8 frames. At tick 48 it frees
     * them and shows the sound prompt.
     */
    public static void drawIntroLogo() {
        graphics.setColor(16777215);
        graphics.fillRect(0, 0, 176, 220);
        if (screenTick == 0) {
            GameScreen.loadSplash();
            return;
        }
        // Ticks 1 to 19 show the first logo, 20 to 39 the second, and 40 on the third, each
        // centred.
        Image image = screenTick < 20 ? operatorLogo : (screenTick < 40 ? publisherLogo : gameLogo);
        if (screenTick < 48) {
            graphics.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
        } else {
            graphics.drawImage(image, (176 - image.getWidth()) / 2, (220 - image.getHeight()) / 2, Graphics.TOP | Graphics.LEFT);
            GameScreen.unloadIntroImages();
            GameScreen.setScreen(6);
        }
    }

    /**
     * Music prompt. Either answer sets `musicOn` and loads the title through screen 2.
     */
    public static void drawSoundOption() {
        graphics.setColor(0);
        graphics.fillRect(0, 0, 176, 220);
        GameScreen.drawPanelFrame(0, 4, 176, 212, false, false, false, null);
        graphics.setColor(16777215);
        String prompt = "\u5f00\u542f\u97f3\u4e50\uff1f";
        GameScreen.drawOutlinedText(graphics, prompt, 88, 110, Graphics.TOP | Graphics.HCENTER);
        GameScreen.drawConfirmButtons();
        if (GameScreen.isConfirmPressed()) {
            musicOn = true;
            returnToMap = false;
            GameScreen.setScreen(2);
        } else if (GameScreen.isCancelPressed()) {
            musicOn = false;
            returnToMap = false;
            GameScreen.setScreen(2);
        }
    }

    /**
     * Draws the text at four diagonal 1 px offsets in black, then once more in the light colour on
     * top. Null or empty text draws nothing.
     */
    public static void drawOutlinedText(Graphics graphics, String text, int x, int y, int anchor) {
        if (text == null || text.equals("")) {
            return;
        }
        graphics.setColor(0);
        graphics.drawString(text, x - 1, y - 1, anchor);
        graphics.drawString(text, x - 1, y + 1, anchor);
        graphics.drawString(text, x + 1, y - 1, anchor);
        graphics.drawString(text, x + 1, y + 1, anchor);
        graphics.setColor(16777201);
        graphics.drawString(text, x, y, anchor);
    }

    /**
     * Two 17x14 icons in the bottom corners at x 3 and x 156. They swap with `useAltSoftKeys` to
     * match which soft key confirms.
     */
    public static void drawConfirmButtons() {
        if (useAltSoftKeys) {
            GameScreen.drawRegion(confirmImage, 0, 0, 17, 14, 0, 156, 199, 0);
            GameScreen.drawRegion(confirmImage, 17, 0, 17, 14, 0, 3, 199, 0);
        } else {
            GameScreen.drawRegion(confirmImage, 17, 0, 17, 14, 0, 156, 199, 0);
            GameScreen.drawRegion(confirmImage, 0, 0, 17, 14, 0, 3, 199, 0);
        }
    }

    /**
     * Save record layout, in order: easy mode, stage, player x/y/layer (-1,-1,1 when there is no
     * player), area, hp cur/max, mp cur/max, exp, attack min/max, `attackBonus`, defense,
     * `defenseBonus`, magic attack/defense, level, 3 unlock flags, bag slot count (`itemCount`) as
     * a short, then the raw equip, bag and flag arrays. `loadRecord` reads the same fields in the
     * same order, so both must change together.
     */
    public static void saveRecord() {
        try {
            int i;
            // The "temp" store is created if it does not exist yet.
            RecordStore recordStore = RecordStore.openRecordStore("temp", true);
            ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
            DataOutputStream dataOutputStream = new DataOutputStream(byteArrayOutputStream);
            dataOutputStream.writeBoolean(Unit.easyMode);
            dataOutputStream.writeInt(stageIndex);
            if (Unit.player == null) {
                dataOutputStream.writeInt(-1);
                dataOutputStream.writeInt(-1);
                dataOutputStream.writeInt(1);
            } else {
                dataOutputStream.writeInt(Unit.player.posX);
                dataOutputStream.writeInt(Unit.player.posY);
                dataOutputStream.writeInt(Unit.player.lane);
            }
            dataOutputStream.writeInt(Unit.currentArea);
            dataOutputStream.writeInt(Unit.currentHp);
            dataOutputStream.writeInt(Unit.playerMaxHp);
            dataOutputStream.writeInt(Unit.currentMp);
            dataOutputStream.writeInt(Unit.energyMax);
            dataOutputStream.writeInt(Unit.expCur);
            dataOutputStream.writeInt(Unit.minAttack);
            dataOutputStream.writeInt(Unit.maxAttack);
            dataOutputStream.writeInt(Unit.attackBonus);
            dataOutputStream.writeInt(Unit.defense);
            dataOutputStream.writeInt(Unit.defenseBonus);
            dataOutputStream.writeInt(Unit.magicAttack);
            dataOutputStream.writeInt(Unit.magicDefense);
            dataOutputStream.writeInt(Unit.level);
            for (i = 0; i < 3; ++i) {
                dataOutputStream.writeBoolean(unlockedChapters[i]);
            }
            // The bag slot count is written as 16 bits. Values above 32767 come back negative.
            dataOutputStream.writeShort(Unit.itemCount);
            // The arrays are written raw without lengths, so `loadRecord` must read into arrays of
            // the same sizes.
            dataOutputStream.write(Unit.equipSlots);
            dataOutputStream.write(Unit.inventory);
            dataOutputStream.write(DataStore.flags);
            dataOutputStream.flush();
            byte[] data = byteArrayOutputStream.toByteArray();
            // A new store's first record gets id 1, which both this `setRecord` and `loadRecord`
            // use.
            if (recordStore.getNumRecords() < 1) {
                recordStore.addRecord(data, 0, data.length);
            }
            recordStore.setRecord(1, data, 0, data.length);
            recordStore.closeRecordStore();
            dataOutputStream.close();
            byteArrayOutputStream.close();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Reads record 1 back in the order `saveRecord` wrote it. With no record, nothing is changed.
     */
    public static void loadRecord() {
        try {
            RecordStore recordStore = RecordStore.openRecordStore("temp", true);
            if (recordStore.getNumRecords() > 0) {
                ByteArrayInputStream byteArrayInputStream = new ByteArrayInputStream(recordStore.getRecord(1));
                DataInputStream dataInputStream = new DataInputStream(byteArrayInputStream);
                Unit.easyMode = dataInputStream.readBoolean();
                stageIndex = dataInputStream.readInt();
                // The saved player position and layer go into `Unit.startX`, `startY` and
                // `startLane`, not onto a unit, because no units exist yet at load time.
                Unit.startX = dataInputStream.readInt();
                Unit.startY = dataInputStream.readInt();
                Unit.startLane = dataInputStream.readInt();
                Unit.currentArea = dataInputStream.readInt();
                Unit.currentHp = dataInputStream.readInt();
                Unit.playerMaxHp = dataInputStream.readInt();
                Unit.currentMp = dataInputStream.readInt();
                Unit.energyMax = dataInputStream.readInt();
                Unit.expCur = dataInputStream.readInt();
                Unit.minAttack = dataInputStream.readInt();
                Unit.maxAttack = dataInputStream.readInt();
                Unit.attackBonus = dataInputStream.readInt();
                Unit.defense = dataInputStream.readInt();
                Unit.defenseBonus = dataInputStream.readInt();
                Unit.magicAttack = dataInputStream.readInt();
                Unit.magicDefense = dataInputStream.readInt();
                Unit.level = dataInputStream.readInt();
                for (int i = 0; i < 3; ++i) {
                    unlockedChapters[i] = dataInputStream.readBoolean();
                }
                // Read back as a signed short, matching how it was written.
                Unit.itemCount = dataInputStream.readShort();
                // Fills the existing arrays in place, so their sizes decide how many bytes each
                // one takes.
                dataInputStream.read(Unit.equipSlots);
                dataInputStream.read(Unit.inventory);
                dataInputStream.read(DataStore.flags);
                dataInputStream.close();
                byteArrayInputStream.close();
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * Opening with `true` creates an empty store when none exists. Any exception reports false.
     */
    public static boolean hasSaveRecord() {
        boolean found = false;
        try {
            RecordStore recordStore = RecordStore.openRecordStore("temp", true);
            if (recordStore.getNumRecords() < 1) {
                found = false;
            } else {
                found = true;
            }
            recordStore.closeRecordStore();
        } catch (Exception exception) {
            exception.printStackTrace();
        }
        return found;
    }

    /**
     * Return-to-title sequence, one step per frame while the progress bar fills over 9 ticks. From
     * tick 9 on, it leaves for the map (when `returnToMap` is set) or the title menu.
     */
    public static void runMenuLoadStep(int step) {
        GameScreen.drawProgressBar(step, 9, false);
        try {
            switch (step) {
                case 0: 
                // Steps 0 and 8 only draw the bar.
                case 8: {
                    break;
                }
                case 1: {
                    GameScreen.stopMusic();
                    break;
                }
                case 2: {
                    // Strings and the placeholder step run only on the first pass after start-up.
                    // The final step clears `firstLoadPending`.
                    if (!firstLoadPending) break;
                    GameScreen.loadStrings();
                    break;
                }
                case 3: {
                    GameScreen.freeImages();
                    break;
                }
                case 4: {
                    GameScreen.freeActors();
                    break;
                }
                case 5: {
                    GameScreen.loadBackgroundImages();
                    break;
                }
                case 6: {
                    if (!firstLoadPending) break;
                    GameScreen.loadPlaceholder();
                    break;
                }
                case 7: {
                    GameScreen.loadMapImages();
                    break;
                }
                // Reached from step 9 on.
                default: {
                    firstLoadPending = false;
                    if (returnToMap) {
                        returnToMap = false;
                        GameScreen.setScreen(17);
                        break;
                    }
                    GameScreen.setScreen(1);
                    GameScreen.setSubScreen(0);
                }
            }
        } catch (Exception exception) {
            exception.printStackTrace();
        }
    }

    /**
     * "/s.bin" holds an int count, that many int offsets, then the tracks back to back. Only
     * offset differences are used, so track i is offsets[i + 1] - offsets[i] bytes and the count
     * must be at least 4. Failures are ignored.
     */
    public static void initMidi() {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/s.bin"));
            int count = dataInputStream.readInt();
            int[] offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = dataInputStream.readInt();
            }
            midiPlayers = new Player[3];
            for (int i = 0; i < 3; ++i) {
                // The players are created but not realized here. Playback realizes them on first
                // `start`.
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                dataInputStream.readFully(data);
                InputStream byteArrayInputStream = new ByteArrayInputStream(data);
                GameScreen.midiPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                byteArrayInputStream.close();
            }
            dataInputStream.close();
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Rebuilds the player for `startTrack` after `stopMusic` closed it, skipping the bytes of
     * earlier tracks and reading the same layout as `initMidi`.
     */
    private static void loadSoundFrom(int startTrack) {
        try {
            DataInputStream dataInputStream = new DataInputStream(GameScreen.class.getResourceAsStream("/s.bin"));
            int count = dataInputStream.readInt();
            int[] offsets = new int[count];
            for (int i = 0; i < count; ++i) {
                offsets[i] = dataInputStream.readInt();
            }
            int i = 0;
            while (i < 3) {
                int size = offsets[i + 1] - offsets[i];
                if (i < startTrack) {
                    dataInputStream.skipBytes(size);
                    ++i;
                    continue;
                }
                byte[] data = new byte[size];
                dataInputStream.readFully(data);
                InputStream byteArrayInputStream = new ByteArrayInputStream(data);
                GameScreen.midiPlayers[i] = Manager.createPlayer(byteArrayInputStream, "audio/midi");
                byteArrayInputStream.close();
                // Unlike in `initMidi`, the rebuilt player is realized and prefetched before
                // `playMusic` starts it.
                GameScreen.midiPlayers[i].realize();
                GameScreen.midiPlayers[i].prefetch();
                dataInputStream.close();
                return;
            }
            return;
        } catch (Exception exception) {
            exception.printStackTrace();
            return;
        }
    }

    public static void playMusic(int track) {
        // With music off or no track, only the wanted track is recorded, so turning music on later
        // plays it.
        if (musicOn && track != -1) {
            try {
                // A different track closes the old player first. The same track restarts its
                // existing player.
                if (track != currentTrack) {
                    GameScreen.stopMusic();
                }
                currentTrack = track;
                // A null player means `stopMusic` closed it, so it is rebuilt from "/s.bin".
                if (midiPlayers[currentTrack] == null) {
                    GameScreen.loadSoundFrom(currentTrack);
                }
                // 400 is the MMAPI STARTED state. `setLoopCount` is not allowed while started, so
                // the player is stopped first.
                if (midiPlayers[currentTrack].getState() == 400) {
                    midiPlayers[currentTrack].stop();
                }
                // A loop count of -1 repeats the track indefinitely.
                midiPlayers[currentTrack].setLoopCount(-1);
                midiPlayers[currentTrack].start();
            } catch (Exception exception) {
                exception.printStackTrace();
            }
            return;
        }
        currentTrack = track;
    }

    /**
     * Closes the current track's player and nulls it, keeping `currentTrack`. Errors are ignored.
     */
    public static void stopMusic() {
        if (currentTrack == -1) {
            return;
        }
        if (midiPlayers[currentTrack] == null) {
            return;
        }
        try {
            // 400 is STARTED and 300 PREFETCHED. `stop` moves a started player to PREFETCHED, so
            // the next test then releases its resources.
            if (midiPlayers[currentTrack].getState() == 400) {
                midiPlayers[currentTrack].stop();
            }
            if (midiPlayers[currentTrack].getState() == 300) {
                midiPlayers[currentTrack].deallocate();
            }
            midiPlayers[currentTrack].close();
            midiPlayers[currentTrack] = null;
        } catch (Exception exception) {
            // empty catch block
        }
    }

    /**
     * Requests a collection and waits 500 ms. The load steps that call it take half a second
     * longer.
     */
    public static void gcAndSleep() throws InterruptedException {
        System.gc();
        Thread.sleep(500L);
    }

    /**
     * Splits text into lines at '|', at '\n', or once the pixel width reaches `maxWidth`. The
     * result goes into `textLines`. A line may exceed `maxWidth` by the last character added. A
     * delimiter is dropped, a width break is not.
     */
    public static void wrapText(String text, int maxWidth) {
        int lineStart = 0;
        int lineWidth = 0;
        String source = text;
        int counter = 1;
        // count the lines first: breaks at '|', '\n' or when the width is reached
        for (int i = 0; i < source.length(); ++i) {
            if (source.charAt(i) == '|' || source.charAt(i) == '\n' || lineWidth >= maxWidth) {
                ++counter;
                lineWidth = 0;
            }
            lineWidth += font.charWidth(source.charAt(i));
        }
        // Both passes follow the same break rules, so the array fits the lines. Empty text or a
        // trailing '|' leaves null entries, which is why readers skip nulls. For example, "ab|cd"
        // gives "ab" and "cd".
        textLines = new String[counter];
        int lineIndex = 0;
        counter = 0;
        lineWidth = 0;
        // A break is placed before the character that would start with the width already at the
        // limit. For example, with 6 px characters and a 20 px limit, each line takes 4 characters
        // (24 px).
        while (counter < source.length()) {
            while (counter < source.length() && source.charAt(counter) != '|' && source.charAt(counter) != '\n' && lineWidth < maxWidth) {
                lineWidth += font.charWidth(source.charAt(counter));
                ++counter;
            }
            GameScreen.textLines[lineIndex] = source.substring(lineStart, counter);
            ++lineIndex;
            lineWidth = 0;
            if (counter < source.length() && (source.charAt(counter) == '|' || source.charAt(counter) == '\n')) {
                ++counter;
            }
            lineStart = counter;
        }
    }

    /**
     * Fills or clears one cell per call in rings: the outer ring in 12 calls, then the inner 2x2
     * in 4, for 16 calls in all. Each call also redraws every set cell.
     */
    public static void updateGrid(boolean filled) {
        // walks a shrinking spiral over the 4x4 grid, setting one cell per call
        switch (gridPhase) {
            case 0: {
                // Each ring starts at its own top-left cell. Phases 0 to 3 then walk down column
                // x, right along row y, up the far column and left along the top row.
                gridX = gridRounds;
                gridY = gridRounds;
                if (gridStep < gridLimit - 1) {
                    ++gridStep;
                    if (gridStep == gridLimit - 1) {
                        gridPhase = 1;
                    }
                }
                gridCells[gridX][gridY + gridStep - 1] = filled;
                if (gridPhase == 1) {
                    gridY += gridStep;
                    gridStep = 0;
                }
                break;
            }
            case 1: {
                if (gridStep < gridLimit - 1) {
                    ++gridStep;
                    if (gridStep == gridLimit - 1) {
                        gridPhase = 2;
                    }
                }
                gridCells[gridX + gridStep - 1][gridY] = filled;
                if (gridPhase == 2) {
                    gridX += gridStep;
                    gridStep = 0;
                }
                break;
            }
            case 2: {
                if (Math.abs(gridStep) < gridLimit - 1) {
                    --gridStep;
                    if (Math.abs(gridStep) == gridLimit - 1) {
                        gridPhase = 3;
                    }
                }
                gridCells[gridX][gridY + gridStep + 1] = filled;
                if (gridPhase == 3) {
                    gridY += gridStep;
                    gridStep = 0;
                }
                break;
            }
            case 3: {
                if (Math.abs(gridStep) < gridLimit - 1) {
                    --gridStep;
                    if (Math.abs(gridStep) == gridLimit - 1) {
                        gridPhase = 0;
                    }
                }
                gridCells[gridX + gridStep + 1][gridY] = filled;
                if (gridPhase == 0) {
                    gridX += gridStep;
                    gridStep = 0;
                    // After the outer ring, the side shrinks from 4 to 2 and the ring count rises.
                    // After the inner one, the count reaches 2, which tells callers to stop.
                    if (gridRounds <= 1) {
                        gridLimit -= 2;
                        ++gridRounds;
                    }
                }
                break;
            }
        }
        graphics.setColor(0);
        // Cell (i, j) is a 16x16 square repeated every 64 px in a 4x4 block pattern, so the 4x4
        // grid covers 256x256 px, more than the screen.
        for (int i = 0; i < gridCells.length; ++i) {
            for (int j = 0; j < gridCells[i].length; ++j) {
                if (!gridCells[i][j]) continue;
                for (int k = 0; k < 4; ++k) {
                    for (int m = 0; m < 4; ++m) {
                        graphics.fillRect(16 * i + 64 * k, 16 * j + 64 * m, 16, 16);
                    }
                }
            }
        }
    }

    static {
        // Start-up state: the splash (screen 7) comes first, the camera snaps on its first update,
        // music is on and no track is selected.
        running = true;
        frameCount = 0L;
        frameStart = 0L;
        lastFrameBase = 0L;
        fps = 0;
        frameTime = 0L;
        frameLag = 0;
        paused = false;
        screenState = 7;
        prevScreenState = 3;
        pendingMenuReturn = false;
        screenTick = 0;
        deathTime = -1L;
        targetCamX = 0;
        targetCamY = 0;
        camX = 0;
        camY = 0;
        bgScrollX = 0;
        bgY = 0;
        parallaxX = 0;
        layerY = 0;
        cameraSpeed = 16;
        cameraSnap = true;
        playerX = 0;
        playerY = 0;
        screenPhase = -1;
        ticksA = 0L;
        ticksB = 0L;
        ticksC = 0L;
        ticksD = 0L;
        ticksE = 0L;
        ticksF = 0L;
        flagSkipIntro = false;
        ticksG = 0L;
        ticksH = 0L;
        ticksI = 0L;
        ticksJ = 0L;
        flagSkipStory = false;
        cursorMax = 0;
        menuCursor = 0;
        titleScrollX = 176;
        subScreen = 0;
        pauseMenuItems = new String[]{"\u7ee7\u7eed\u6e38\u620f", "", "\u8bfb\u53d6\u8bb0\u5f55", "\u9000\u51fa\u6e38\u620f"};
        musicOptions = new String[]{"\u5173\u95ed\u97f3\u4e50", "\u5f00\u542f\u97f3\u4e50"};
        saveSlotFlags = new int[]{1, 1};
        hasSaveData = true;
        titleScroll = 176;
        pulseTick = 0;
        helpBarLines = new int[3];
        titleMenuItems = new String[]{"\u5f00\u59cb\u6e38\u620f", "\u7ee7\u7eed\u6e38\u620f", "\u6e38\u620f\u5e2e\u52a9", "\u6e38\u620f\u5173\u4e8e", "\u9000\u51fa\u6e38\u620f"};
        difficultyNames = new String[]{"\u7b80\u5355", "\u56f0\u96be"};
        introStep = 0;
        unusedZ = 0;
        revealedChars = 0;
        panelMode = 0;
        statTabNames = new String[]{"\u5c5e\u6027", "\u88c5\u5907", "\u7269\u54c1"};
        equipSlotNames = new String[]{"\u5934\u76d4\uff1a", "\u8863\u670d\uff1a", "\u62a4\u817f\uff1a", "\u624b\u5957\uff1a", "\u9774\u5b50\uff1a", "\u6b66\u5668\uff1a"};
        equipActionNames = new String[]{"\u67e5\u770b", "\u5378\u4e0b", "\u53d6\u6d88"};
        itemActionNames = new String[]{"\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88"};
        junkActionNames = new String[]{"\u67e5\u770b", "\u4e22\u5f03", "\u53d6\u6d88"};
        useActionNames = new String[]{"\u67e5\u770b", "\u4f7f\u7528", "\u4e22\u5f03", "\u53d6\u6d88"};
        splitActionNames = new String[]{"\u67e5\u770b", "\u4f7f\u7528", "\u4e22\u5f03", "\u5206\u89e3", "\u53d6\u6d88"};
        equipOnlyActions = new String[]{"\u67e5\u770b", "\u88c5\u5907", "\u53d6\u6d88"};
        selectedEquip = 0;
        unusedD = 0;
        overlayState = 0;
        overlayScrolling = false;
        cameraFollowsWalk = true;
        scriptFromPlay = false;
        walkTargetX = 0;
        walkTargetY = 0;
        fadeAlpha = 0;
        fadeStep = 0;
        overlayTimer = 0;
        yesNoLabels = new String[]{"\u662f", "\u5426"};
        kindCounter = 0;
        unlockedChapters = new boolean[]{false, false, false};
        mapMarkerPositions = new int[][]{{50, 50}, {85, 50}, {140, 15}};
        textFinished = false;
        messageTimer = 0;
        hintTimer = 0;
        bannerTimer = 0;
        messageColor = 0;
        scrollIndex = 0;
        endingPhase = 0;
        keysHeld = 0;
        keysPressed = 0;
        keysPrevHeld = 0;
        keysReleased = 0;
        // One slot per key bit index, 0 to 13, as given by `keyToIndex`.
        keyDownTick = new int[14];
        keyPending = new boolean[14];
        keyTapGap = new int[14];
        useAltSoftKeys = false;
        stageIndex = 0;
        loadingTextIndex = 46;
        spriteMask = 0L;
        // Indexed by chapter. Four entries cover stages 0 to 11.
        bgOffsets1 = new int[]{12, 0, 69, 69};
        bgOffsets2 = new int[]{0, 0, 0, 0};
        fgOffsets = new int[]{147, 147, 120, 120};
        mapFlags = 0;
        unusedZ2 = 0;
        tempInts = new int[2];
        // Seeded from the clock, so each run draws different loading lines.
        random = new Random(System.currentTimeMillis());
        operatorLogoName = "yidong.png";
        gameLogoName = "logo.png";
        publisherLogoName = "sina.png";
        firstLoadPending = true;
        returnToMap = false;
        musicOn = true;
        currentTrack = -1;
        midiTypes = new String[]{"audio/midi", "audio/midi", "audio/midi"};
        // Starts empty, so the first wipe fills every cell from nothing.
        gridCells = new boolean[4][4];
        gridX = 0;
        gridY = 0;
        gridRounds = 0;
        gridStep = 0;
        gridLimit = 4;
        gridPhase = 0;
    }
}
