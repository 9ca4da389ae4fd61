/*
 * Runs a whole small game on one full-screen canvas. A thread in run() renders each frame into a
 * 240x320 off-screen image, and paint only copies that image to the display. renderScene first
 * samples key edges, then switches on the static scene number to the method for the splash, menus,
 * staged loading, play, scripted sequences, the pause menu or a prompt, and last advances
 * sceneTick and drops key edges. Platform key callbacks set bits under the class lock, and each
 * frame reads them as held or newly pressed keys. Loading is spread over frames by jumping
 * sceneTick from step to step, and saveGame and loadGame must keep the same field order in the
 * record store.
 */
import com.nokia.mid.ui.DirectGraphics;
import com.nokia.mid.ui.DirectUtils;
import com.nokia.mid.ui.FullCanvas;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.InputStream;
import java.util.Random;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends FullCanvas implements Runnable {
    
    public static MIDlet midlet;
    /**
     * Set by the constructor, so static code can reach the one canvas.
     */
    public static GameCanvas instance;
    /**
     * Every scene draws into this 240x320 image through graphics, and paint copies it whole.
     * Nothing reaches the screen unless renderScene drew it here during the frame.
     */
    public Image backBuffer;
    /**
     * Cleared only by stopRunning, which the exit confirmation calls. The run loop then leaves and
     * destroys the application from the game thread.
     */
    private static boolean running = true;
    
    public static long frameCount = 0;
    /**
     * Pacing timestamps used by run. lastFrameTime is taken right after rendering, and lastFpsTime
     * marks the end of the previous 16-frame window that the fps figure is measured over.
     */
    private static long lastFrameTime = 0;
    private static long lastFpsTime = 0;
    public static int fps = 0;
    /**
     * Milliseconds the last call to serviceRepaints took, measured around that call in run.
     */
    public static long frameDuration = 0;
    /**
     * Holds the milliseconds spent in renderScene and repaint for the last frame, not a wait. A
     * frame that starts at t and finishes rendering at t+30 stores 30.
     */
    public static int frameDelay = 0;
    
    /**
     * Set by hideNotify and cleared by showNotify. While it is true the run loop only yields, so
     * no rendering, input sampling or game logic happens in the background.
     */
    private static boolean paused = false;
    
    /**
     * Scene number that renderScene dispatches on. It starts at 7, the splash sequence. Change it
     * through setScene so that cursor, timers and subState reset together with it.
     */
    public static int scene = 7;
    /**
     * The scene active before the last setScene call. Menus and prompts return to it when they
     * close.
     */
    public static int previousScene = 3;
    /**
     * Set when play is interrupted into the in-game menu, either by the soft key or by hideNotify.
     * It is cleared whenever setScene(3) re-enters play.
     */
    public static boolean resumeOnShow = false;
    /**
     * Frames since the current scene or pause page began. setScene and setMenuState zero it,
     * renderScene adds one after each frame, and the loading, story and credits code overwrite it
     * to skip ahead.
     */
    public static int sceneTick = 0;
    public static long keyTime = -1;
    
    public static Graphics graphics;
    public static DirectGraphics directGraphics = null;
    
    /**
     * Where the camera wants to be. updateCamera recomputes it from the player while following,
     * and runEvent command 5 sets it directly for scripted pans.
     */
    public static int targetCamX = 0;
    public static int targetCamY = 0;
    /**
     * Top-left corner of the view in map pixels. It moves toward the target by cameraStep pixels
     * per axis each frame unless snapCamera forces a jump.
     */
    public static int camX = 0;
    public static int camY = 0;
    /**
     * Background scroll values derived from camX in updateCamera. The far X value is a quarter of
     * camX and the near X value an eighth, while both Y values equal camY.
     */
    public static int parallaxFarX = 0;
    public static int parallaxFarY = 0;
    public static int parallaxNearX = 0;
    public static int parallaxNearY = 0;
    public static int cameraStep = 16;
    /**
     * When true, the next updateCamera call puts the camera exactly on its target and clears the
     * flag. Loading and resetSession set it so that a new level does not open with a slide.
     */
    public static boolean snapCamera = true;
    
    public static int titleX = 0;
    public static int titleY = 0;
    public static Font font;
    
    /**
     * Sub-step of the current scene or pause page. -1 is the base state, for example a list with
     * no action menu open, and setScene and setMenuState restore it.
     */
    public static int subState = -1;
    
    /**
     * Camera limits filled by loadMap. camX is kept between minCamX and mapRight - 241, and camY
     * is held at camYLimit.
     */
    public static int minCamX;
    public static int mapRight;
    public static int mapRightBackup;
    public static int camYLimit;
    
    public static long tickStartA = 0;
    public static long tickStartB = 0;
    public static long tickStartC = 0;
    public static long tickStartD = 0;
    public static long tickStartE = 0;
    public static long tickStartF = 0;
    public static boolean flagA = false;
    public static long tickStartG = 0;
    public static long tickStartH = 0;
    public static long tickStartI = 0;
    public static long tickStartJ = 0;
    public static boolean flagB = false;
    
    public static int spareA = 0;
    /**
     * Shared selection index for every list on screen. setScene, setSubScene and setMenuState
     * reset it to 0, so any newly opened list starts at its first row.
     */
    public static int cursor = 0;
    private static int spareB = 256;
    
    public static Image barImage;
    public static Image textImage;
    public static Image barEndImage;
    public static Image bgImage;
    public static Image arrowImage;
    public static Image menuImage;
    public static Image confirmImage;
    
    public static int subScene = 0;
    /**
     * Rows of the in-game menu. Row 1 is blank here because drawMainMenu draws the music on/off
     * label in its place.
     */
    public static String[] mainMenuItems = new String[] {
        "继续游戏", "", "读取记录", "退出游戏"
    };
    /**
     * Index 0 is the label for turning music off and is shown while music is on; index 1 is the
     * label for turning it on.
     */
    public static String[] musicOptions = new String[] {"关闭音乐", "开启音乐"};
    public static int[] menuCounts = new int[] {1, 1};
    /**
     * Reread from the record store each time setSubScene(0) shows the title.
     */
    public static boolean hasSave = true;
    /**
     * Counts down from 240 to 0 and wraps, once per frame on the title list and the difficulty
     * screen.
     */
    private static int bgScroll = 240;
    private static int selectBlink = 0;
    
    /**
     * Line indices of the "$" markers in the wrapped help text, in order of appearance. Marker
     * number h is drawn as the h-th bar graphic instead of as text.
     */
    public static final int[] helpIndices = new int[3];
    
    public static final String[] startMenuItems = new String[] {
        "开始游戏", "继续游戏", "游戏帮助", "游戏关于", "退出游戏"
    };
    public static final String[] difficultyNames = new String[] {"简单", "困难"};
    
    /**
     * 0 shows the press-any-key title and 1 the start list; the title sets it to 1 on the first
     * key.
     */
    public static int titleSub = 0;
    public static int spareC = 0;
    public static int textScrollPos = 0;
    
    /**
     * Page of the pause menu drawn by drawPauseMenu: 0 is the tab list, 1 the hero stats, 2 the
     * equipment and 3 the bag.
     */
    public static int menuState = 0;
    public static String[] attributeTabs = new String[] {"属性", "装备", "物品"};
    public static String[] equipSlotLabels = new String[] {
        "头盔：", "衣服：", "护腿：", "手套：", "靴子：", "武器："
    };
    public static String[] unequipActions = new String[] {"查看", "卸下", "取消"};
    /**
     * Action list shown for a selected bag item. drawPauseMenu points this at one of the three
     * lists below according to the item's category, so the list's length tells which list is
     * active.
     */
    public static String[] bagActions = new String[] {"查看", "丢弃", "取消"};
    public static String[] equipItemActions = new String[] {"查看", "丢弃", "取消"};
    public static String[] usableBagActions = new String[] {"查看", "使用", "丢弃", "取消"};
    public static String[] splittableBagActions = new String[] {"查看", "使用", "丢弃", "分解", "取消"};
    public static String[] equipPickActions = new String[] {"查看", "装备", "取消"};
    /**
     * Equipment slot whose action menu is open. It is kept while the menu borrows cursor, so the
     * cursor can go back to the slot when the menu closes.
     */
    public static int equipSelect = 0;
    public static int spareD = 0;
    /**
     * Selected bag entry, moved by moveBagCursor and kept between frames.
     */
    public static int bagSelect;

    public static Image uiImage;
    /**
     * State of the scripted sequence in drawTransition. In state 0, Script.update runs the next
     * command. Each command that takes time sets a nonzero state, and the drawing code for that
     * state sets it back to 0 when it is finished.
     */
    public static int transitionState = 0;
    /**
     * True during a scripted camera pan. updateCamera clears it once both axes reach their target.
     */
    public static boolean cameraMoving = false;
    /**
     * Set by runEvent command 4. True lets scripted movement keep the camera following the player,
     * false leaves the camera where it is.
     */
    public static boolean cameraSmooth = true;
    /**
     * Selects the backdrop of the scripted scene: true draws the level, false the world map image
     * with its unlock marks.
     */
    public static boolean skipFade = false;
    public static int targetPosX = 0;
    public static int targetPosY = 0;
    /**
     * Current fade opacity from 0 to 255 and its change per frame, +5 or -5, as set by runEvent
     * commands 6 and 7.
     */
    public static int fadeAlpha = 0;
    public static int fadeStep = 0;
    public static int waitFrames = 0;
    /**
     * Portrait slot for the current dialog. drawDialog draws slot 0 against the left edge and
     * slots 1 to 4 against the right edge.
     */
    public static int currentMap;
    public static String currentText;
    /**
     * Script flag index that receives the yes/no answer.
     */
    public static short confirmSlot;
    public static String[] yesNoLabels = new String[] {"是", "否"};
    public char[] separatorChars = new char[] {':'};
    public static Image mapImage;
    public static Image mapMarkerImage;
    public static int spareE = 0;
    /**
     * Which of the three world-map marks are unlocked. They are saved with the game and drawn at
     * the matching unlockMarkPos coordinates.
     */
    public static boolean[] unlockMarks = new boolean[3];
    public static final int[][] unlockMarkPos = new int[][] { { 78, 92 }, { 128, 91 }, { 199, 36 } };
    /**
     * False while a dialog or story page is still being typed out one character per frame.
     */
    public static boolean textRevealDone = false;
    /**
     * Frames left for the centered popup, counted down by drawPopups. showPopup sets 30, about 2.4
     * s at 80 ms per frame.
     */
    public static byte popupTimer = 0;
    public static String popupText;
    public static int messageTimer = 0;
    public static String messageText;
    /**
     * showWarning sets this to 50000 frames, so a warning stays on the bottom line until
     * resetSession zeroes it. It is hidden on frames where a message is shown.
     */
    public static int warningTimer = 0;
    public static String warningText;
    public static int popupColor = 0;
    public static int textScroll = 0;
    public static int creditsPhase = 0;
    
    /**
     * keyState has a bit for each key down now, keyTapped the bits that became down since the
     * previous frame, keyPrev the state seen last frame, and keyReleasedBits the releases that
     * arrived before the frame saw the press.
     */
    private static int keyState = 0;
    private static int keyTapped = 0;
    private static int keyPrev = 0;
    private static int keyReleasedBits = 0;
    
    /**
     * Per-key double-tap bookkeeping indexed by bitIndex. The 14 entries cover bits 0 to 13; 8192,
     * bit 13, is the highest value mapKeyCode produces.
     */
    public static int[] keyLastTap = new int[14];
    public static boolean[] keyTapPending = new boolean[14];
    public static int[] keyTapGap = new int[14];
    /**
     * Swaps the roles of the two soft keys for confirm and back, and swaps their icons in
     * drawSoftKeys.
     */
    public static boolean swapSoftKeys = false;
    
    public static int levelIndex = 0;
    /**
     * stringTable index of the tip shown while a level loads. setScene picks it at random from 46
     * to 69 inclusive.
     */
    public static int sceneTitleIndex = 46;
    /**
     * Stream kept open between frames, because runLoadState reads one part of a file per step.
     */
    public static DataInputStream dataStream;
    /**
     * 64-bit mask read from the level header. If bit i is set, animation i is loaded for this
     * level; if it is clear, that record's bytes are skipped.
     */
    private static long loadFlags = 0;
    /**
     * Strings read once from /z. Indices 0 to 23 are story pages, 25 to 42 credits pages, 43 the
     * closing credits line, 45 the help text, and 46 to 69 loading tips.
     */
    public static String[] stringTable;
    
    public static Image digitSmallImage;
    public static Image digitLargeImage;
    public static Image numberImage;
    public static Image banner;
    public static Image layer1Image;
    public static Image layer2Image;
    public static Image terrainImage;
    /**
     * Vertical draw positions of the background and terrain strips, indexed by levelIndex / 3, so
     * there is one entry per chapter of three levels.
     */
    public static int[] layer1Offsets = new int[] { 20, 19, 139, 139 };
    public static int[] layer2Offsets = new int[] { 0, 0, 0, 0 };
    public static int[] terrainOffsets = new int[] { 247, 247, 220, 220 };
    
    public static int mapCols;
    public static int mapRows;
    public static int tileW;
    public static int tileH;
    /**
     * Map tiles read by loadMap, mapCols * mapRows bytes in row-major order.
     */
    public static byte[] mapData;
    
    public static int mapHeader1 = 0;
    public static int spareF = 0;
    private static int[] spareG = new int[2];
    public static boolean reloadPending;
    
    private static Random random = new Random( System.currentTimeMillis() );
    
    public static Image splashOperator;
    public static Image splashPublisher;
    public static Image splashLogo;
    public static String splashOperatorName = "yidong.png";
    public static String splashLogoName = "logo.png";
    public static String splashPublisherName = "sina.png";
    
    /**
     * True until the first full loadStage pass has finished, so strings and extra data are loaded
     * only once.
     */
    private static boolean loadPending = true;
    /**
     * When set, loadStage finishes at the world-map intro, scene 17, instead of the title menu.
     */
    private static boolean pendingMenu = false;
    
    public static boolean musicEnabled = true;
    /**
     * Track last requested by playMusic, or -1 for none. It is recorded even while music is off,
     * so switching music on later resumes the right track.
     */
    private static int currentTrack = -1;
    
    private static final String[] mimeTypes = new String[] {
        "audio/midi", "audio/midi", "audio/midi"
    };
    
    /**
     * Three MIDI players, one per track of /s.bin. stopMusic closes and nulls the active one, and
     * playMusic rebuilds it through loadMusicTrack when needed.
     */
    private static Player[] players;
    public static String[] textLines;
    /**
     * Cells of the 4x4 wipe pattern that updateGrid walks as a spiral. A true cell is painted
     * black in every 64x64 block of the screen.
     */
    public static boolean[][] gridCells = new boolean[4][4];
    public static int gridRow = 0;
    public static int gridCol = 0;
    public static int moveCount = 0;
    public static int moveOffset = 0;
    /**
     * State of the spiral walk: moveDir is the side being walked (0 to 3), moveOffset the steps
     * taken along it, moveLimit the ring's side length (4, then 2) and moveCount the rings
     * finished.
     */
    public static int moveLimit = 4;
    public static int moveDir = 0;
    
    /**
     * Creates the off-screen buffer and takes its Graphics for all rendering. It picks the system
     * face, plain style, small size font (MIDP constants 0, 0, 8), creates the music players and
     * loads the script file.
     */
    public GameCanvas( MIDlet app ) {
        midlet = app;
        instance = this;
        backBuffer = Image.createImage( 240, 320 );
        
        graphics = backBuffer.getGraphics();
        font = Font.getFont( 0, 0, 8 );
        loadSounds();
        Script.load( ( "/r.bin" ) ); // load r.bin for first time
    }
    
    /**
     * Puts the hero back to a fresh game. The bag becomes empty triples of id, count and tier, the
     * equipment empty pairs of id and tier, the map marks locked and the stats those of level 1.
     */
    public static void resetGameData() {
        for ( int i = 0; i < Actor.bag.length; i += 3 ) {
            Actor.bag[i] = -1;
            Actor.bag[i + 1] = 0;
            Actor.bag[i + 2] = 0;
        }

        for ( int i = 0; i < Actor.equipment.length; i++ ) {
            Actor.equipment[i] = -1;
        }

        for ( int i = 0; i < unlockMarks.length; i++ ) {
            unlockMarks[i] = false;
        }

        // Equipment pair 4, indices 8 and 9, starts filled with item 0 at tier 2.
        Actor.equipment[8] = 0;
        Actor.equipment[9] = 2;
        Actor.initFlagOne = true;
        Actor.initFlagTwo = true;
        Actor.initFlagThree = true;
        Actor.initFlagFour = true;
        Actor.initFlagFive = true;
        Actor.levelEntryFlag = false;
        Actor.heroLevel = 1;
        Actor.heroExp = 0;
        Actor.heroDefenseBonus = 0;
        Actor.heroAttackBonus = 0;
        Actor.bagCount = 0;
        Actor.checkpoint = 0;
        // Stats are recomputed before HP and MP are set, so the maxima already reflect the reset
        // level, bonuses and equipment.
        Actor.recalcStats();
        Actor.heroHp = Actor.heroHpMax;
        Actor.heroMp = Actor.heroMpMax;
    }
    
    /**
     * Main loop: renders a frame, repaints and waits until the frame time is used up.
     */
    public void run() {
        // Each pass takes at least 80 ms, so the game never runs faster than 12.5 frames per
        // second. Slower frames simply take longer, and nothing catches up for the lost time.
        while ( running ) {
            if ( paused ) {
                Thread.yield();
            } else {
                // limiting fps to 12.5
                long frameEnd = System.currentTimeMillis() + 80;
                // Renders into the back buffer and then requests a repaint. serviceRepaints below
                // blocks until paint has copied the buffer, so the next frame never draws over a
                // frame that has not been shown yet.
                renderScene( graphics );
                repaint();
                
                lastFrameTime = System.currentTimeMillis();
                // frameEnd was set to now + 80 before rendering, so this works out to the
                // rendering time. Rendering from t to t+30 gives 30.
                int sleepTime = (int)( lastFrameTime + 80 - frameEnd );
                frameDelay = sleepTime;
                serviceRepaints();
                frameDuration = System.currentTimeMillis() - lastFrameTime;
                
                // update fps every 16 frames
                if ( ( frameCount & 15 ) == 0 ) {
                    // The first window only records its end. Each later window gives fps = 16000 /
                    // elapsed ms; 16 frames over 1280 ms gives 12. The check against zero protects
                    // that first window.
                    if ( lastFpsTime == 0 ) {
                        lastFpsTime = lastFrameTime + frameDuration;
                    }
                    sleepTime = (int)( lastFrameTime + frameDuration - lastFpsTime );
                    if ( sleepTime != 0 ) {
                        fps = 16 * 1000 / sleepTime;
                    }
                    lastFpsTime = lastFrameTime + frameDuration;
                }
                
                // Yields in a loop instead of sleeping until the 80 ms frame slot is used up.
                while ( System.currentTimeMillis() < frameEnd ) {
                    Thread.yield();
                }
                
                frameCount++;
            }
        }
        // Reached only after stopRunning. The application is destroyed from the game thread and
        // its static reference dropped.
        Game.instance.destroyApp( true );
        Game.instance = null;
    }
    
    private static void stopRunning() {
        running = false;
    }
    
    /**
     * Called when the canvas is hidden. It halts the loop and clears held keys so none stay stuck
     * on return. During play it opens the in-game menu so the player returns to a paused game, and
     * it stops the music.
     */
    public void hideNotify() {
        paused = true;
        keyState = 0;
        
        if ( scene == 3 ) {
            setScene( 1 );
            setSubScene( 1 );
            resumeOnShow = true;
        }
        stopMusic();
    }
    
    public void showNotify() {
        paused = false;
    }
    
    /**
     * Every scene change goes through here so that cursor, text scroll, subState and the actor
     * timers start fresh. previousScene keeps the scene being left, which the back actions use.
     */
    public static void setScene( int p_scene ) {
        if ( p_scene == 3 ) {
            resumeOnShow = false;
        }
        cursor = 0;
        textScroll = 0;
        previousScene = scene;
        scene = p_scene;
        sceneTick = 0;
        Actor.stateTimer = 0;
        Actor.actionTimer = 0;
        // The loading screen shows a random tip from indices 46 to 69.
        subState = -1;

        // random text index for the loading screen
        sceneTitleIndex = randomRange( 46, 69 );
    }
    
    /**
     * Only copies the finished frame. All drawing happens in renderScene on the game thread.
     */
    public void paint( Graphics g ) {
        g.drawImage( backBuffer, 0, 0, 0 );
    }
    
    /**
     * One frame. Key edges are computed first and dropped last, so isKeyDown reports a press for
     * exactly one frame, whichever scene method handles it.
     */
    public void renderScene( Graphics g ) {
        try {
            graphics = g;
            // DirectGraphics from the Nokia UI library is taken each frame for the ARGB fills in
            // drawFade.
            directGraphics = DirectUtils.getDirectGraphics( g );
            g.setFont( font );
            
            updateKeyState();
            switch ( scene ) {
                case 0:
                    // Scene 0 first closes a spiral wipe, unless the tutorial is being entered.
                    // Once two rings are done, the wipe state is reset and subState becomes 0.
                    // sceneTick restarts at 0, so the next frame runs loading step 1.
                    if ( subState == -1 && Actor.tutorial == false ) {
                        updateGrid( true );
                        if ( moveCount > 1 ) {
                            stopMusic();
                            moveDir = 0;
                            moveLimit = 4;
                            moveOffset = 0;
                            moveCount = 0;
                            subState = 0;
                            sceneTick = 0;
                            break;
                        }
                    } else {
                        subState = 0;
                        // sceneTick serves as the loading step number.
                        runLoadState( levelIndex, sceneTick );
                        break;
                    }
                    break;
                case 1:
                    drawMainMenu();
                    break;
                case 2:
                    g.setColor( 0 );
                    g.fillRect( 0, 0, 240, 320 );
                    loadStage( sceneTick );
                    break; // loading
                case 3:
                    // Play frame: camera, actor logic, background, sprites and HUD, in that order,
                    // so sprites cover the background and the HUD covers both.
                    updateCamera( true );
                    drawEntities();
                    drawBackground();
                    drawSprites( true );
                    drawHud();
                    // The left soft key (4096) opens the in-game menu. The right soft key (8192)
                    // opens the pause menu unless Actor.gameState is 4.
                    if ( isKeyDown( 4096 ) ) {
                        setScene( 1 );
                        setSubScene( 1 );
                        resumeOnShow = true;
                    }
                    if ( Actor.gameState != 4 ) {
                        if ( isKeyDown( 8192 ) ) {
                            setScene( 9 );
                            setSubScene( 0 );
                        }
                    }
                    break;
                case 6:
                    drawSoundPrompt();
                    break;
                case 7:
                    drawSplash();
                    break;
                case 8:
                    drawTransition( skipFade );
                    break;
                case 9:
                    drawPauseMenu();
                    break;
                case 10:
                    drawRetryPrompt();
                    break;
                case 11:
                    drawSavePrompt();
                    break;
                case 12:
                    drawMenuSelect();
                    break;
                case 13: // finished game
                    // Ending: the same wipe closes over an empty panel, then the credits run.
                    if ( subState == -1 ) {
                        updateGrid( true );
                        drawPanel( 0, 4, 240, 312, false, false, false, null );
                        if ( moveCount > 1 ) {
                            moveDir = 0;
                            moveLimit = 4;
                            moveCount = 0;
                            moveOffset = 0;
                            subState = 0;
                            sceneTick = 0;
                            break;
                        }
                    } else {
                        drawCreditsScroll();
                        break;
                    }
                    break;
                case 14: // load to gameplay scene
                    updateCamera( true );
                    drawEntities();
                    drawBackground();
                    drawSprites( true );
                    drawHud();
                    // The new level is drawn first and then one wipe cell is cleared each frame,
                    // so the spiral opens over it. Once both rings are cleared, play begins.
                    updateGrid( false );

                    if ( moveCount > 1 ) {
                        moveDir = 0;
                        moveLimit = 4;
                        moveOffset = 0;
                        moveCount = 0;
                        setScene( 3 );
                    }
                    break;
                case 15:
                    drawStoryText();
                    break;
                case 16: // tutorial
                    drawTutorialPrompt();
                    break;
                case 17: // map intro
                    drawMapIntro();
                    break;
                default:
                    break;
            }
            sceneTick++;
            
            clearKeyEdges();
        } catch ( Exception ex ) {
            // An exception only loses the rest of this frame; the loop keeps running and tries
            // again next frame.
            ex.printStackTrace();
        }
    }
    
    public void drawEntities() {
        // Runs think and move for every active actor, from the last index to the first. In dark
        // scenes only types 0 and 5 act; the rest stay frozen.
        for ( int i = Actor.count - 1; i >= 0; i-- ) {
            Actor entity = Actor.actors[i];
            if ( !entity.active ) {
                continue;
            }
            
            if ( !Actor.darkScene ) {
                entity.think();
                entity.move();
                continue;
            }
            
            if ( entity.type == 0 || entity.type == 5 ) {
                entity.think();
                entity.move();
            }
        }
    }
    
    /**
     * Edges are inclusive, so boxes that only touch count as overlapping; x ranges 0..10 and
     * 10..20 overlap.
     */
    public static boolean rectsOverlap( int ax1, int ay1, int ax2, int ay2, int bx1, int by1, int bx2, int by2 ) {
        return ax1 <= bx2 && ax2 >= bx1 && ay1 <= by2 && ay2 >= by1;
    }

    /**
     * With smooth true the target follows the player, 30 px ahead in the facing direction and
     * centered in the 240x320 view. With false the target a script command set is kept, and only
     * the stepping below runs.
     */
    public static void updateCamera( boolean smooth ) {
        if ( smooth ) {
            Actor player = Actor.player;
            
            // A player at x 400 facing right gives a target camX of 430 - 120 = 310, then clamped
            // to the map.
            int targetX = player.x + (player.facingLeft ? -1 : 1) * 30;
            int playerY = player.y;
            
            targetCamX = targetX - 240 / 2;
            targetCamY = playerY - 320 / 2;
            
            targetCamX = clamp( targetCamX, minCamX, mapRight - 240 - 1 );
            // Both bounds are camYLimit, so the vertical position is fixed by the map height.
            targetCamY = clamp( targetCamY, camYLimit, camYLimit );
        }

        // Each axis moves at most cameraStep pixels and stops exactly on the target. Going from 0
        // toward 40 takes the values 16, 32 and 40.
        if ( camX < targetCamX ) {
            camX += cameraStep;
            if ( camX > targetCamX ) {
                camX = targetCamX;
            }
        }
        if ( camX > targetCamX ) {
            camX -= cameraStep;
            if ( camX < targetCamX ) {
                camX = targetCamX;
            }
        }
        if ( camY < targetCamY ) {
            camY += cameraStep;
            if ( camY > targetCamY ) {
                camY = targetCamY;
            }
        }
        if ( camY > targetCamY ) {
            camY -= cameraStep;
            if ( camY < targetCamY ) {
                camY = targetCamY;
            }
        }

        if ( camX == targetCamX && camY == targetCamY ) {
            cameraMoving = false;
        }

        // A snap overrides the stepping above for this frame and takes effect only once.
        if ( snapCamera ) {
            camX = targetCamX;
            camY = targetCamY;
            snapCamera = false;
        }

        // The background layers use these shifted values to scroll slower than the ground.
        parallaxFarX = camX >> 2;
        parallaxNearX = camX >> 3;
        parallaxFarY = camY;
        parallaxNearY = camY;
    }
    
    public static int clamp( int value, int min, int max ) {
        if ( value > max ) {
            return max;
        }
        if ( value < min ) {
            return min;
        }
        return value;
    }
    
    public static void showRetryPrompt() {
        setScene( 10 );
    }
    
    /**
     * Entering subScene 0 rereads whether a save exists, so the title list reflects the current
     * store.
     */
    public static void setSubScene( int p_subScene ) {
        subScene = p_subScene;
        cursor = 0;
        if ( p_subScene == 0 ) {
            hasSave = hasSaveRecord();
        }
        spareB = 256;
    }
    
    /**
     * Moves cursor forward on down or right (keys 16 and 4) and back on up or left (1 and 64), as
     * the two flags allow, and wraps it: with count 5, -1 becomes 4 and 5 becomes 0. A count of 0
     * returns 0 and leaves cursor unchanged.
     */
    private static int moveSelection( int count, boolean useA, boolean useB ) {
        if ( count == 0 ) {
            return 0;
        }
        
        if ( ( isKeyDown( 16 ) && useA ) || ( isKeyDown( 4 ) && useB ) ) {
            cursor++;
        } else if ( ( isKeyDown( 1 ) && useA ) || ( isKeyDown( 64 ) && useB ) ) {
            cursor--;
        }
        
        cursor = ( cursor + count ) % count;
        
        return cursor;
    }
    
    /**
     * Forwards to the MIDP 2 drawRegion. Transform 0 is none, 1 is a mirror plus 180° rotation (a
     * vertical flip), 2 a horizontal mirror and 3 a 180° rotation.
     */
    public static void drawRegion( Image image, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor ) {
        graphics.drawRegion( image, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor );
    }
    
    public static void drawRegionAt( Image image, int srcX, int srcY, int srcW, int srcH, int transform, int dstX, int dstY, int anchor ) {
        drawRegion( image, srcX, srcY, srcW, srcH, transform, dstX, dstY, anchor );
    }
    
    /**
     * Loads the title and menu images once, using a non-null bgImage as the sign that they are
     * loaded. A failure part way through leaves the images after it null, and the error is only
     * printed.
     */
    public static void loadImages() {
        try {
            if ( bgImage == null ) {
                bgImage = Image.createImage( ( "/beijing.png" ) );
                barImage = Image.createImage( ( "/beijingtiao.png" ) );
                barEndImage = Image.createImage( ( "/beijingjiao.png" ) );
                arrowImage = Image.createImage( ( "/zitishitou.png" ) );
                textImage = Image.createImage( ( "/ziti.png" ) );
                menuImage = Image.createImage( ( "/caidan1.png" ) );
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Drops the references so the memory can be reclaimed before a level is loaded.
     */
    public static void unloadImages() {
        barImage = null;
        barEndImage = null;
        textImage = null;
        bgImage = null;
        arrowImage = null;
        menuImage = null;
    }
    
    /**
     * Title and in-game menu, chosen by subScene: 0 is the title and start list, 1 the in-game
     * menu, 2 the exit confirmation, 4 the help pages and 5 the about page.
     */
    public void drawMainMenu() {
        switch ( subScene ) {
        case 0:
            if ( titleSub == 0 ) {
                // anykey to continue
                graphics.drawImage( bgImage, 0, 0, 0 );
                // The prompt is visible on 3 frames out of every 5, a blink.
                if ( sceneTick % 5 == 0 || sceneTick % 5 == 1 || sceneTick % 5 == 2 ) {
                    drawOutlined( graphics, "按任意键继续", 120, 160, Graphics.HCENTER | Graphics.BOTTOM );
                }
                if ( anyKeyPressed() ) {
                    titleSub = 1;
                }
            } else {
                // The highlight blink restarts whenever the selection changes.
                int cursorBefore = cursor;
                moveSelection( 5, true, true );
                if ( cursor != cursorBefore ) {
                    selectBlink = 0;
                }
                
                int selected = cursor;
                graphics.setColor( 0 );
                graphics.fillRect( 0, 0, 240, 320 );
                graphics.drawImage( barImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT );
                drawRegion( barEndImage, 0, 0, 53, 50, 0, 0, 0, Graphics.TOP | Graphics.LEFT );
                drawRegion( barEndImage, 0, 0, 53, 50, 2, 187, 0, Graphics.TOP | Graphics.LEFT );
                
                // draw menu items
                int itemWidth = 62;
                // Each label is a 62x16 cell of textImage, with column 0 plain and column 62
                // highlighted. Rows are 20 px apart from y 60, and the left edge is at x 89 so the
                // labels are centered.
                int itemHeight = 16;
                int itemGap = 4;
                int listY = 60;
                int unusedTen = 10;
                int unusedLimit = 160;
                
                for ( int idx = 0; idx < 5; idx++ ) {
                    drawRegion( textImage, 0, idx * itemHeight, itemWidth, itemHeight, 0, 120 - itemWidth / 2, listY + idx * ( itemHeight + itemGap ), Graphics.TOP | Graphics.LEFT );
                    if ( idx == selected ) {
                        // highlight selected item
                        drawRegion( textImage, itemWidth, idx * itemHeight, itemWidth, itemHeight, 0, 120 - itemWidth / 2, listY + idx * ( itemHeight + itemGap ), Graphics.TOP | Graphics.LEFT );
                        graphics.drawImage( arrowImage, 120 - ( itemWidth / 2 + 10 ), listY + idx * ( itemHeight + itemGap ) + 5, Graphics.TOP | Graphics.HCENTER );
                        graphics.drawImage( arrowImage, 120 + ( itemWidth / 2 + 10 ), listY + idx * ( itemHeight + itemGap ) + 5, Graphics.TOP | Graphics.HCENTER );
                    }
                }
                
                // scroll background
                bgScroll--;
                if ( bgScroll < 0 ) {
                    bgScroll = 240;
                }
                if ( ( sceneTick & 1 ) == 0 ) {
                    selectBlink++;
                }
                if ( selectBlink > 4 ) {
                    selectBlink = 0;
                }
                
                // Confirm acts on the row. New game goes to the difficulty choice, continue loads
                // the save, help and about reset the scroll before opening, and exit asks first.
                if ( isConfirmPressed() ) {
                    switch ( selected ) {
                        case 0: // new game
                            levelIndex = 0;
                            setScene( 12 );
                            break;
                        case 1: // continue
                            Actor.loadSavedGame();
                            break;
                        case 2: // instruction
                            sceneTick = 0;
                            textScroll = 0;
                            setSubScene( 4 );
                            break;
                        case 3: // about
                            sceneTick = 0;
                            textScroll = 0;
                            setSubScene( 5 );
                            break;
                        case 4: // exit
                            setSubScene( 2 );
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
        case 1:
            // In-game menu: a 90x122 panel with four rows 23 px apart. Row 1 shows the music label
            // for the current state.
            drawPanel( 75, 99, 90, 122, false, false, false, null );
            for ( int i = 0; i < mainMenuItems.length; i++ ) {
                Object unused = null;
                if ( i == cursor ) {
                    graphics.setColor( 0xFFFF00 );
                } else {
                    graphics.setColor( 0xFFFFFF );
                }
                
                String label;
                if ( i == 1 ) {
                    label = musicOptions[musicEnabled ? 0 : 1];
                } else {
                    label = mainMenuItems[i];
                }
                
                graphics.drawString( label, 75 + ( 90 - font.stringWidth( label ) ) / 2, 99 + i * 23 + 18, 0 );
            }
            
            moveSelection( 4, true, true );
            if ( isConfirmPressed() ) {
                // Resume returns to the scene that was left and restarts the remembered track.
                // Quit goes through loading with pendingMenu cleared, which ends at the title.
                if ( cursor == 0 ) {
                    setScene( previousScene );
                    playMusic( currentTrack );
                } else if ( cursor == 1 ) {
                    musicEnabled = !musicEnabled;
                    if ( musicEnabled ) {
                        playMusic( currentTrack );
                    } else {
                        stopMusic();
                    }
                } else if ( cursor == 2 ) {
                    Actor.loadSavedGame(); // game_load
                } else if ( cursor == 3 ) {
                    pendingMenu = false;
                    setScene( 2 );
                }
            }
            if ( isBackPressed() ) {
                setScene( previousScene );
            }
            break;
        case 2:
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 240, 320 );
            drawPanel( 0, 4, 240, 312, false, false, false, null );
            String exitText = ( "退出游戏？" );
            drawOutlined( graphics, exitText, 120, 160, Graphics.TOP | Graphics.HCENTER );
            drawSoftKeys();
            if ( isBackPressed() ) {
                setSubScene( 0 );
            } else if ( isConfirmPressed() ) {
                stopRunning();
            }
            break;
        case 4:
            // sceneTick is 1 on the first frame of this page, because it was zeroed before the
            // switch and incremented after that frame. The help text is wrapped then and its "$"
            // markers are located; later frames reuse textLines.
            if ( sceneTick == 1 ) {
                wrapText( stringTable[45], 220 );
                int count = 0;
                for ( int k = 0; k < textLines.length; k++ ) {
                    if ( textLines[k] != null ) {
                        if ( textLines[k].equals( "$" ) ) {
                            helpIndices[count] = k;
                            count++;
                        }
                    }
                }
            }
            
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 240, 320 );
            drawPanel( 0, 4, 240, 312, false, false, false, null );
            
            int rowY = 20;
            graphics.setColor( 0xFFFFFF );
            graphics.drawString( "～游戏帮助～", ( 240 - font.stringWidth( "～游戏帮助～" ) ) / 2, 4, 0x14 );
            
            for ( int k = textScroll; k < textScroll + 14 && k <= textLines.length - 1; k++ ) {
                if ( textLines[k] == null ) {
                    continue;
                }
                // A "$" line is replaced by one of the HUD bar graphics, chosen by which marker it
                // is (first, second or third).
                if ( textLines[k].equals( "$" ) ) {
                    int h = 0;
                    while ( h < helpIndices.length ) {
                        if ( helpIndices[h] == k ) {
                            switch ( h ) {
                                case 0:
                                    drawRegion( uiImage, 56, 35, 50, 4, 0, 5, rowY + ( k - textScroll ) * 20, 0 );
                                    break;
                                case 1:
                                    drawRegion( uiImage, 60, 41, 40, 2, 0, 5, rowY + ( k - textScroll ) * 20, 0 );
                                    break;
                                case 2:
                                    drawRegion( uiImage, 55, 50, 42, 3, 0, 5, rowY + ( k - textScroll ) * 20, 0 );
                                    break;
                            }
                            break;
                        }
                        h++;
                    }
                } else {
                    graphics.drawString( textLines[k], 5, rowY + ( k - textScroll ) * 20, 0x14 );
                }
            }
            
            // Page arrows appear when there is text above or below the 14-line page.
            if ( textScroll > 0 ) {
                drawRegion( menuImage, 8, 0, 7, 13, 0, 111, 300, Graphics.LEFT | Graphics.TOP );
            }
            
            if ( textScroll < textLines.length - 14 ) {
                drawRegion( menuImage, 0, 0, 7, 13, 0, 121, 300, Graphics.LEFT | Graphics.TOP );
            }
            
            // Left and right page by 14 lines. A page that would start before the first line or
            // after the last line is undone.
            if ( isKeyDown( 64 ) ) {
                textScroll -= 14;
                if ( textScroll < 0 ) {
                    textScroll = textScroll + 14;
                }
            }
            
            if ( isKeyDown( 4 ) ) {
                textScroll += 14;
                if ( textScroll > textLines.length - 1 ) {
                    textScroll = textScroll - 14;
                }
            }
            
            if ( isConfirmPressed() || isBackPressed() ) {
                setSubScene( 0 );
            }
            break;
        case 5:
            if ( sceneTick == 1 ) {
                wrapText( "<<绝情剑-豪华99狂斩>>|开发商：|星河游戏工作室|蓝海网络代理发行|客服邮箱:|support@mail.example|客服电话：|000-00000000", 220 );
            }
            
            graphics.setColor( 0 );
            graphics.fillRect( 0, 0, 240, 320 );
            drawPanel( 0, 4, 240, 312, false, false, false, null );
            
            int i = 20;
            graphics.setColor( 0xFFFFFF );
            for ( int k = textScroll; k < textScroll + 14 && k <= textLines.length - 1; k++ ) {
                if ( textLines[k] != null ) {
                    graphics.drawString( textLines[k], 120, i + ( k - textScroll ) * 20, Graphics.HCENTER | Graphics.TOP );
                }
            }
            
            if ( isKeyDown( 1 ) ) {
                textScroll -= 14;
                if ( textScroll < 0 ) {
                    textScroll = textScroll + 14;
                }
            }
            
            if ( isKeyDown( 16 ) ) {
                textScroll += 14;
                if ( textScroll > textLines.length - 1 ) {
                    textScroll = textScroll - 14;
                }
            }
            
            if ( isConfirmPressed() || isBackPressed() ) {
                setSubScene( 0 );
            }
            break;
        default:
            break;
        }
    }
    
    /**
     * Switches the pause page and resets cursor, timers, scroll and subState, so the new page
     * starts clean.
     */
    public static void setMenuState( int p_menuState ) {
        menuState = p_menuState;
        cursor = 0;
        sceneTick = 0;
        Actor.stateTimer = 0;
        Actor.actionTimer = 0;
        textScroll = 0;
        subState = -1;
    }
    
    /**
     * Pause menu drawn over a frozen scene. Each page handles its own keys, and back steps one
     * level out; drawPopups runs after every page.
     */
    public void drawPauseMenu() {
        int bagIndex;
        switch ( menuState ) {
        case 0: // tabs
            drawScene( false );
            moveSelection( 3, true, true );
            drawMenuList( 60, 110, attributeTabs );
            if ( isConfirmPressed() ) {
                switch ( cursor ) {
                    case 0: // Attribute
                        setMenuState( 1 );
                        break;
                    case 1: // equip
                        setMenuState( 2 );
                        break;
                    case 2: // bag
                        setMenuState( 3 );
                        break;
                }
            }
            if ( isBackPressed() ) {
                // Back from the tabs returns to the previous scene. The one exception is a pause
                // opened from the save prompt, which goes to play instead of back to that prompt.
                if ( previousScene != 11 ) {
                    setScene( previousScene );
                } else {
                    setScene( 3 );
                }
            }
            break;
        case 1: // hero
            drawScene( false );
            
            int panelW = 170;
            int panelH = 200;
            // Stats panel, 170x200, centered at (35, 60). Rows are 22 px apart from y 86, with
            // labels at x 45 and values at x 90.
            drawPanel( ( 240 - panelW ) / 2, ( 320 - panelH ) / 2, panelW, panelH, true, false, false, "属性" );

            int textY = ( 320 - panelH ) / 2 + 20 + 8;
            int labelX = ( 240 - panelW ) / 2 + 10;
            int valueX = ( 240 - panelW ) / 2 + 55;

            graphics.setColor( 0xFFFFFF );
            int row = 0;
            graphics.drawString( "等级：", labelX, textY - 2, 0 );
            graphics.drawString( "" + Actor.heroLevel, valueX, textY - 2, 0 );
            row++;
            
            graphics.drawString( "生命：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroHp + "/" + Actor.heroHpMax, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "魔法：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroMp + "/" + Actor.heroMpMax, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "攻击：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroAttackMin + "-" + Actor.heroAttackMax, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "防御：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroDefense, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "魔攻：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroMagicAttack, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "魔防：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroMagicDefense, valueX, textY + 22 * row - 2, 0 );
            row++;
            
            graphics.drawString( "经验：", labelX, textY + 22 * row - 2, 0 );
            graphics.drawString( "" + Actor.heroExp + "/" + Actor.heroExpMax, valueX, textY + 22 * row - 2, 0 );

            if ( isConfirmPressed() || isBackPressed() ) {
                setMenuState( 0 ); // back menu
            }
            break;

        case 2: // equipment
            drawScene( false );
            
            // While no action menu is open, the cursor moves over the slots; while one is open, it
            // moves over that menu's entries.
            if ( subState == -1 ) {
                equipSelect = moveSelection( 5, true, true );
            } else if ( subState == 0 ) {
                moveSelection( unequipActions.length, true, true );
            }
            
            int height = 140;
            int width = 120;
            int panelX = ( 240 - width ) / 2;
            int panelY = ( 320 - height ) / 2;
            drawPanel( panelX, panelY, width, height, true, false, false, "装备" );

            // Slots are stacked 20 px apart: an 18x18 icon box at x 70 and a 70 px name box at x
            // 98.
            int listY = panelY + 28;
            int slotX = panelX + 10;
            int nameX = panelX + 38;
            // The shared item icon actor is pointed at each item in turn to draw it, then set back
            // to its own action afterwards.
            int savedVal = Actor.itemIcon.action;
            
            for ( int i = 0; i < Actor.equipment.length; i += 2 ) {
                byte itemId = Actor.equipment[i];
                byte itemTier = Actor.equipment[i + 1];
                if ( i / 2 == equipSelect ) {
                    // The selected slot's border alternates white and grey on even and odd frames.
                    if ( ( sceneTick & 1 ) == 0 ) {
                        graphics.setColor( 0xFFFFFF );
                    } else {
                        graphics.setColor( 0xCCCCCC );
                    }
                } else {
                    graphics.setColor( 0x665E4D );
                }

                graphics.drawRect( slotX, listY + 20 * ( i / 2 ), 18, 18 );
                graphics.drawRect( nameX, listY + 20 * ( i / 2 ), 70, 18 );
                graphics.setColor( 0xFFFFFF );

                if ( itemId < 0 ) {
                    graphics.drawString( "无", nameX + 35, listY + 20 * ( i / 2 ), 17 );
                } else {
                    Actor.itemIcon.setAction( itemId, true );
                    Actor.itemIcon.animation.draw( graphics, slotX + 9, listY + 20 * ( i / 2 ) + 18, false, false, Actor.itemIcon.frame );
                    // Name color by tier: 0 white, 1 green, 2 magenta, 3 orange.
                    if ( itemTier == 0 ) {
                        graphics.setColor( 255, 255, 255 );
                    } else if ( itemTier == 1 ) {
                        graphics.setColor( 0, 255, 0 );
                    } else if ( itemTier == 2 ) {
                        graphics.setColor( 255, 0, 255 );
                    } else if ( itemTier == 3 ) {
                        graphics.setColor( 255, 0x80, 0 );
                    }

                    graphics.drawString( Actor.itemTexts[itemId][0], nameX + 35, listY + 20 * ( i / 2 ), 17 );
                }
            }
            
            Actor.itemIcon.setAction( savedVal, true );
            
            // Opening the action list returns at once. Otherwise the same confirm press would also
            // be read below as picking the list's first entry in this frame.
            if ( subState == -1 && isConfirmPressed() && Actor.equipment[cursor * 2] >= 0 ) {
                subState = 0;
                equipSelect = cursor;
                cursor = 0;
                return;
            }
            if ( subState == 0 ) {
                drawMenuList( 40, 80, unequipActions );
                if ( isConfirmPressed() ) {
                    switch ( cursor ) {
                        case 0: // view
                            subState = 1;
                            // Item description. Categories 2 and 3 get the text for the item's
                            // tier in front of it, with '|' starting a new line, and the text is
                            // wrapped to 60 px for the small panel.
                            String text = Actor.itemTexts[Actor.equipment[equipSelect * 2]][1];
                            if ( Actor.itemInfo[Actor.equipment[equipSelect * 2]][0] == 2 || Actor.itemInfo[Actor.equipment[equipSelect * 2]][0] == 3 ) {
                                text = Actor.itemTexts[Actor.equipment[equipSelect * 2]][2 + Actor.equipment[equipSelect * 2 + 1]] + "|" + text;
                            }
                            wrapText( text, 60 );
                            textScroll = 0;
                            break;
                        case 1: // unequip
                            // The item goes back into the bag before the slot is emptied, so it is
                            // kept.
                            Actor.addItem( Actor.equipment[equipSelect * 2], ( short )Actor.equipment[equipSelect * 2 + 1], 1, true );
                            Actor.equipment[equipSelect * 2] = -1;
                            Actor.equipment[equipSelect * 2 + 1] = 0;
                            subState = -1;
                            cursor = equipSelect;
                            break;
                        case 2: // cancel
                            subState = -1;
                            cursor = equipSelect;
                            break;
                        default:
                            break;
                    }
                }
            } else if ( subState == 1 ) {
                drawTextPanel( 80, 100 );
            }
            
            // Back steps out one level: from the action list to the slot list with the slot
            // reselected, from the text view to the action list, and otherwise to the tabs.
            if ( isBackPressed() ) {
                if ( subState == 0 ) {
                    subState--;
                    cursor = equipSelect;
                } else if ( subState == 1 ) {
                    subState = 0;
                    cursor = 0;
                } else {
                    setMenuState( 0 );
                }
            }
            break;
        case 3: // bag
            drawScene( false );
            // The bag cursor only moves while no action menu is open; otherwise the last selection
            // is reused.
            bagIndex = bagSelect;
            if ( subState == -1 ) {
                bagIndex = moveBagCursor( Actor.bagCount );
            } else if ( subState == 0 ) {
                moveSelection( bagActions.length, true, true );
            }

            // The bag is drawn as a 5x4 grid of 18 px cells from (75, 125). Each bag entry takes
            // three bytes: id, count and tier.
            drawPanel( 65, 97, 110, 126, true, true, false, "背包" );
            
            int gridX = 75;
            int gridY = 125;
            int rows = bagIndex / 20 + ( bagIndex > 20 ? ( bagIndex % 20 > 0 ? 1 : 0 ) : 0 );
            savedVal = Actor.itemIcon.action;
            int selectedCell = 0;
            int cell = 0;
            // The grid's data starts at rows * 20 entries of three bytes; with rows 0, entries 0
            // to 19 are shown.
            int dataIdx = rows * 20 * 3;
            
            while ( cell < 20 ) {
                int col = cell % 5;
                int rowIdx = cell / 5;
                int sx = gridX + col * 18;
                int sy = gridY + rowIdx * 18;

                graphics.setColor( 0x665E4D );
                graphics.drawLine( sx, sy, sx + 18, sy );
                graphics.drawLine( sx + 18, sy, sx + 18, sy + 18 );
                graphics.drawLine( sx, sy, sx, sy + 18 );
                graphics.drawLine( sx, sy + 18, sx + 18, sy + 18 );

                // The selected cell is remembered while drawing so its highlight can be drawn
                // after the whole grid, on top of the neighbouring borders.
                if ( rows * 20 + cell == bagIndex ) {
                    selectedCell = cell;
                }

                byte itemId = Actor.bag[dataIdx];
                byte itemTier = Actor.bag[dataIdx + 2];

                if ( itemId >= 0 ) {
                    Actor.itemIcon.setAction( itemId, true );
                    Actor.itemIcon.animation.draw( graphics, sx + 9, sy + 18, false, false, Actor.itemIcon.frame );
                    // The stack count is drawn in small digits at the cell's top-left corner.
                    drawNumber( graphics, sx + 1, sy + 1, Actor.bag[dataIdx + 1], 0 );

                    if ( rows * 20 + cell == bagIndex ) {
                        if ( itemTier == 0 ) {
                            graphics.setColor( 255, 255, 255 );
                        } else if ( itemTier == 1 ) {
                            graphics.setColor( 0, 255, 0 );
                        } else if ( itemTier == 2 ) {
                            graphics.setColor( 255, 0, 255 );
                        } else if ( itemTier == 3 ) {
                            graphics.setColor( 255, 0x80, 0 );
                        }

                        // Only the selected item's name is shown, below the grid, in its tier
                        // color.
                        graphics.drawString( Actor.itemTexts[itemId][0], 120, 199, Graphics.TOP | Graphics.HCENTER );
                    }
                }

                cell++;
                dataIdx += 3;
            }
            
            int col = selectedCell % 5;
            int rowIdx = selectedCell / 5;
            int sx = gridX + col * 18;
            int sy = gridY + rowIdx * 18;

            if ( ( sceneTick & 1 ) == 0 ) {
                graphics.setColor( 0xFFFFFF );
            } else {
                graphics.setColor( 0xCCCCCC );
            }

            graphics.drawLine( sx, sy, sx + 18, sy );
            graphics.drawLine( sx + 18, sy, sx + 18, sy + 18 );
            graphics.drawLine( sx, sy, sx, sy + 18 );
            graphics.drawLine( sx, sy + 18, sx + 18, sy + 18 );

            Actor.itemIcon.setAction( savedVal, true );
            
            // The action list depends on the item category: 1 gets view, discard and cancel; 0 and
            // 5 add use; 2 and 3 also add split. Any other category keeps the list used last.
            if ( Actor.bag[bagIndex * 3] > -1 && subState == -1 && isConfirmPressed() ) {
                subState = 0;
                if ( Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 1 ) {
                    bagActions = equipItemActions;
                } else if ( Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 0 || Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 5 ) {
                    bagActions = usableBagActions;
                } else if ( Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 2 || Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 3 ) {
                    bagActions = splittableBagActions;
                }
                return;
            }
            if ( subState == 0 ) {
                drawMenuList( 40, 110, bagActions );
                if ( isConfirmPressed() ) {
                    int action = 0;
                    // The lists differ in length, so each choice is mapped to one code: 0 view, 1
                    // use, 2 split, 3 discard, 4 cancel. Row 3 of the five-entry list maps to
                    // split.
                    switch ( bagActions.length ) {
                        case 3: // equipItemActions
                            switch ( cursor ) {
                                case 0:
                                    action = 0;
                                    break;
                                case 1:
                                    action = 3;
                                    break;
                                case 2:
                                    action = 4;
                                    break;
                            }
                            break;
                        case 4: // usableBagActions
                            switch ( cursor ) {
                                case 0:
                                    action = 0;
                                    break;
                                case 1:
                                    action = 1;
                                    break;
                                case 2:
                                    action = 3;
                                    break;
                                case 3:
                                    action = 4;
                                    break;
                            }
                            break;
                        case 5: // splittableBagActions
                            switch ( cursor ) {
                                case 0:
                                    action = 0;
                                    break;
                                case 1:
                                    action = 1;
                                    break;
                                case 2:
                                    action = 3;
                                    break;
                                case 3:
                                    action = 2;
                                    break;
                                case 4:
                                    action = 4;
                                    break;
                            }
                            break;
                        default:
                            break;
                    }

                    switch ( action ) {
                        case 0: // view
                            subState = 1;
                            String itemText = Actor.itemTexts[Actor.bag[bagIndex * 3]][1];
                            if ( Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 2 || Actor.itemInfo[Actor.bag[bagIndex * 3]][0] == 3 ) {
                                itemText = Actor.itemTexts[Actor.bag[bagIndex * 3]][2 + Actor.bag[bagIndex * 3 + 2]] + "|" + itemText;
                            }
                            wrapText( itemText, 60 );
                            textScroll = 0;
                            break;
                        case 1: // use item
                            // The id is read before the call, because the bag entry may be changed
                            // once the item is used.
                            byte itemId = Actor.bag[bagIndex * 3];
                            if ( Actor.useBagItem( bagIndex, false ) ) {
                                // Categories 2 and 3 are equipment, so using them is reported as
                                // equipping. Each popup also closes the action list.
                                switch ( Actor.itemInfo[itemId][0] ) {
                                    case 0:
                                        showPopup( "使用" + Actor.itemTexts[itemId][0] );
                                        subState = -1;
                                        break;
                                    case 2:
                                    case 3:
                                        showPopup( "已装备" + Actor.itemTexts[itemId][0] );
                                        subState = -1;
                                        break;
                                    case 5:
                                        showPopup( Actor.messages[4] );
                                        subState = -1;
                                        break;
                                }
                            }
                            break;
                        case 2: // split
                            itemId = Actor.bag[bagIndex * 3];
                            // Splitting is only reported for the equipment categories; on failure
                            // the action list stays open.
                            if ( Actor.splitItem( bagIndex ) ) {
                                switch ( Actor.itemInfo[itemId][0] ) {
                                    case 2:
                                    case 3:
                                        showPopup( "已分解" + Actor.itemTexts[itemId][0] );
                                        subState = -1;
                                        break;
                                }
                            }
                            break;
                        case 3: // discard
                            itemId = Actor.bag[bagIndex * 3];
                            if ( Actor.useBagItem( bagIndex, true ) ) {
                                showPopup( "丢弃" + Actor.itemTexts[itemId][0] );
                                subState = -1;
                            }
                            break;
                        case 4: // cancel
                            subState = -1;
                            break;
                    }
                }
            } else if ( subState == 1 ) {
                drawTextPanel( 80, 100 );
            }
            
            // Back closes the text view or the action list one level at a time, or returns to the
            // tabs.
            if ( isBackPressed() ) {
                if ( subState == 0 || subState == 1 ) {
                    subState--;
                } else {
                    setMenuState( 0 );
                }
            }
            break;
        default:
            break;
        }
        // Popups are drawn last so that they sit on top of every page.
        drawPopups();
    }
    
    /**
     * Draws a centered panel with its rows 22 px apart and vertically centered; three rows in a
     * 110 px panel start at y 127. The row at cursor is drawn green.
     */
    private void drawMenuList( int width, int height, String[] items ) {
        drawPanel( ( 240 - width ) / 2, ( 320 - height ) / 2, width, height, false, false, false, null );
        int textX = ( 240 - width ) / 2 + width / 2;
        int textY0 = ( 320 - height ) / 2 + ( height - items.length * 22 ) / 2;
        for ( int i = 0; i < items.length; i++ ) {
            if ( i == cursor ) {
                graphics.setColor( 0xFF00 );
            } else {
                graphics.setColor( 0xFFFFFF );
            }
            graphics.drawString( items[i], textX, textY0 + i * 22, Graphics.TOP | Graphics.HCENTER );
        }
    }
    
    /**
     * A centered panel holding four lines of the wrapped text, paged by drawTextLines.
     */
    private void drawTextPanel( int width, int height ) {
        drawPanel( ( 240 - width ) / 2, ( 320 - height ) / 2, width, height, false, false, false, null );
        drawTextLines( ( 240 - width ) / 2 + 6, ( 320 - height ) / 2 + 9, 4 );
    }
    
    /**
     * Shows count lines from textScroll, 20 px apart. Fire pages forward; paging past the last
     * line resets the scroll and returns to the action list.
     */
    private void drawTextLines( int x, int y, int count ) {
        for ( int k = textScroll; k < textScroll + count && k <= textLines.length - 1; k++ ) {
            if ( textLines[k] != null ) {
                graphics.setColor( 0xFFFFFF );
                graphics.drawString( textLines[k], x, y + 2 + ( k - textScroll ) * 20, Graphics.TOP | Graphics.LEFT );
            }
        }
        
        if ( isKeyDown( 256 ) ) {
            textScroll += count;
            if ( textScroll > textLines.length - 1 ) {
                textScroll = 0;
                subState = 0;
                cursor = 0;
            }
        }
    }
    
    /**
     * Up and down move a whole row of five, left and right one entry, and the result wraps modulo
     * count; at 6 of 7, right gives 0. A row move that would pass count is undone. A count of 0
     * returns 0 and leaves bagSelect unchanged.
     */
    public static int moveBagCursor( int count ) {
        if ( count == 0 ) {
            return 0;
        }
        
        if ( isKeyDown( 1 ) ) {
            bagSelect -= 5;
            if ( bagSelect < 0 ) {
                bagSelect = bagSelect + 5;
            }
        } else if ( isKeyDown( 16 ) ) {
            bagSelect += 5;
            if ( bagSelect > count ) {
                bagSelect = bagSelect - 5;
            }
        } else if ( isKeyDown( 64 ) ) {
            bagSelect -= 1;
        } else if ( isKeyDown( 4 ) ) {
            bagSelect += 1;
        }
        
        bagSelect = ( bagSelect + count ) % count;
        return bagSelect;
    }
    
    /**
     * Three stacked fills leave a 1 px brown edge, a 1 px light line and a black inside. An
     * optional title rule 25 px down, footer rules 25 px up and corner or header pieces from
     * uiImage complete the frame.
     */
    public static void drawPanel( int x, int y, int width, int height, boolean showTitle, boolean showFooter, boolean showTabs, String title ) {
        graphics.setColor( 0x635441 );
        graphics.fillRect( x, y, width, height );
        graphics.setColor( 0xFFFFF1 );
        graphics.fillRect( x + 1, y + 1, width - 2, height - 2 );
        graphics.setColor( 0 );
        graphics.fillRect( x + 2, y + 2, width - 4, height - 4 );

        if ( showTitle ) {
            graphics.setColor( 0xFFFFFF );
            graphics.drawString( title, x + width / 2, y + 2, Graphics.TOP | Graphics.HCENTER );
            graphics.setColor( 0x665E4D );
            graphics.drawLine( x + 3, y + 5 + 20, x + width - 4, y + 5 + 20 );
            graphics.setColor( 0 );
            graphics.drawLine( x + 3, y + 6 + 20, x + width - 5, y + 6 + 20 );
        }

        if ( showFooter ) {
            graphics.setColor( 0 );
            graphics.drawLine( x + 3, y + height - 5 - 20, x + width - 5, y + height - 5 - 20 );
            graphics.setColor( 0x665E4D );
            graphics.drawLine( x + 3, y + height - 6 - 20, x + width - 4, y + height - 6 - 20 );
            graphics.setColor( 0xB8AC8B );
            graphics.drawLine( x + 3, y + height - 7 - 20, x + width - 3, y + height - 7 - 20 );
        }

        if ( showTabs ) {
            // The header piece is centered over the top edge, and only the top corners are drawn.
            drawRegion( uiImage, 0, 34, 54, 27, 0, x + width / 2 - 27, y - 13, 0 );
            drawRegion( uiImage, 83, 3, 20, 12, 0, x, y - 4, 0 );
            drawRegion( uiImage, 83, 3, 20, 12, 2, x + width - 20, y - 4, 0 );
        } else {
            // All four corners come from one image turned into place: plain, mirrored, flipped
            // vertically and rotated by 180°.
            drawRegion( uiImage, 83, 3, 20, 12, 0, x, y - 4, 0 );
            drawRegion( uiImage, 83, 3, 20, 12, 2, x + width - 20, y - 4, 0 );
            drawRegion( uiImage, 83, 3, 20, 12, 1, x, y + height - 9, 0 );
            drawRegion( uiImage, 83, 3, 20, 12, 3, x + width - 20, y + height - 9, 0 );
        }
    }
    
    /**
     * Scripted-sequence frame. In state 0 the backdrop is drawn and Script.update runs commands. A
     * command may set a new state, which the switch below handles in the same frame.
     */
    public void drawTransition( boolean showScene ) {
        if ( transitionState == 0 ) {
            if ( showScene ) {
                updateCamera( true );
                drawScene( false );
            } else {
                graphics.drawImage( mapImage, 0, 0, 0 );

                for ( int i = 0; i < unlockMarks.length; i++ ) {
                    if ( unlockMarks[i] ) {
                        graphics.drawImage( mapMarkerImage, unlockMarkPos[i][0], unlockMarkPos[i][1], 0 );
                    }
                }
            }
            
            // Commands run through runEvent, which sets the state for anything that lasts more
            // than one frame.
            Script.update();
        }
        drawPopups();
        
        switch ( transitionState ) {
            case 1:
                // State 1: scripted movement with actor logic running. The camera follows the
                // player only while cameraSmooth is true.
                updateCamera( cameraSmooth );
                drawScene( true );
                break;
            case 2:
                // State 2: pans toward the script's target without following the player, and hands
                // control back once the target is reached.
                updateCamera( false );
                drawScene( true );
                if ( !cameraMoving ) {
                    transitionState = 0;
                }
                break;
            case 4:
                if ( showScene ) {
                    updateCamera( true );
                    drawScene( false );
                } else {
                    graphics.drawImage( mapImage, 0, 0, 0 );

                    for ( int i = 0; i < unlockMarks.length; i++ ) {
                        if ( unlockMarks[i] ) {
                            graphics.drawImage( mapMarkerImage, unlockMarkPos[i][0], unlockMarkPos[i][1], 0 );
                        }
                    }
                }

                // State 4: the dialog box over the backdrop, until drawDialog closes it.
                drawDialog();
                break;
            case 5:
                if ( showScene ) {
                    updateCamera( true );
                    drawScene( false );
                }
                // State 5: a fade over the scene, ended by drawFade.
                drawFade();
                break;
            case 6:
                if ( showScene ) {
                    drawScene( false );
                }
                // State 6 waits the number of frames the script gave.
                waitFrames--;
                if ( waitFrames <= 0 ) {
                    transitionState = 0;
                }
                break;
            case 7:
                if ( skipFade ) {
                    updateCamera( true );
                    drawScene( false );
                }
                // State 7: a yes/no question that drawYesNo ends on either answer.
                drawYesNo();
                break;
            default:
                break;
        }
    }
    
    /**
     * Executes one script command with its short arguments. Commands that take time set
     * transitionState, so drawTransition plays them out before Script.update runs the next
     * command.
     */
    public static void runEvent( int code, short[] args ) {
        switch ( code ) {
            case 1:
                transitionState = 6;
                waitFrames = args[0];
                break;
            case 2:
                transitionState = 4;
                // Dialog: text from Script.texts, the portrait slot, wrapped to 200 px and typed
                // out from the start.
                currentText = (String)Script.texts.elementAt( args[0] );
                currentMap = args[1];
                textRevealDone = false;
                textScrollPos = 0;
                wrapText( currentText, 200 );
                break;
            case 3:
                currentText = (String)Script.texts.elementAt( args[0] );
                showPopup( currentText );
                // The color is set after showPopup, because showPopup resets it. Values above 2
                // fall back to white.
                popupColor = args[1];
                if ( popupColor > 2 ) {
                    popupColor = 0;
                }
                break;
            case 4:
                transitionState = 1;
                Actor.setMode( 2 );
                // Moves an actor toward a point. Type 0 faces the target, while other types get
                // the opposite facing flag. The speed argument is shifted left by 8 (2 becomes
                // 512) and is only set when the target differs in x.
                Actor entity = Actor.actors[args[0]];
                entity.active = true;
                entity.triggered = true;
                targetPosX = args[1];
                targetPosY = args[2];
                if ( entity.type == 0 ) {
                    entity.scripted = true;
                    entity.setAction( 0, true );
                    if ( targetPosX < entity.x ) {
                        entity.facingLeft = true;
                    } else {
                        entity.facingLeft = false;
                    }
                } else {
                    entity.setAction( 0, true );
                    if ( targetPosX < entity.x ) {
                        entity.facingLeft = false;
                    } else {
                        entity.facingLeft = true;
                    }
                }
                if ( targetPosX != entity.x ) {
                    entity.speed = args[3] << 8;
                }
                cameraSmooth = args[4] == 1;
                break;
            case 5:
                // Pan to a camera position; a third argument of 1 jumps there on the next frame.
                transitionState = 2;
                cameraMoving = true;
                targetCamX = args[0];
                targetCamY = args[1];
                snapCamera = args[2] == 1;
                break;
            case 6:
                // Fade to black, starting at alpha 0 and rising by 5 per frame; command 7 runs the
                // same fade back from black.
                transitionState = 5;
                fadeAlpha = 0;
                fadeStep = 5;
                break;
            case 7:
                transitionState = 5;
                fadeAlpha = 255;
                fadeStep = -5;
                break;
            case 8:
                // Level change: a positive second argument sets the entry flag, the checkpoint is
                // reset and scene 0 loads level args[0].
                if ( args[1] > 0 ) {
                    Actor.levelEntryFlag = true;
                } else {
                    Actor.levelEntryFlag = false;
                }
                levelIndex = args[0];
                Actor.checkpoint = 0;
                setScene( 0 );
                break;
            case 13:
                // Yes/no question whose answer goes to Script.flags[args[0]].
                transitionState = 7;
                confirmSlot = args[0];
                currentText = (String)Script.texts.elementAt( args[1] );
                wrapText( currentText, 220 );
                break;
            case 14:
                Actor.addItem( args[0], args[1], args[2], true );
                break;
            case 15:
                Actor.heroExp += args[0];
                Actor.checkLevelUp();
                break;
            case 17:
                // Stores the result of the condition check as a script flag, for later commands to
                // test.
                int result = Actor.checkCondition( true );
                Script.flags[args[0]] = (byte)result;
                break;
            case 18:
                Actor.setupActor( args[0], args[1], args[2], args[3], args[4] );
                break;
            case 19:
                setScene( 13 );
                break;
            case 20:
                currentText = (String)Script.texts.elementAt( args[0] );
                showWarning( currentText );
                break;
            case 21:
                transitionState = 1;
                Actor.setMode( 2 );
                entity = Actor.actors[args[0]];
                entity.active = true;
                entity.triggered = true;
                entity.scripted = false;
                entity.setAction( args[1], true );
                break;
            case 22:
                // Chapter change through the full loading scene. That scene ends on the map intro
                // because pendingMenu is set.
                levelIndex = args[0];
                setScene( 2 );
                pendingMenu = true;
                break;
            default:
                break;
        }
    }
    
    /**
     * Each call draws one step and moves alpha by fadeStep. The state ends as soon as alpha
     * reaches 0 or 255: fading in from 0 takes 51 steps to reach 255.
     */
    public void drawFade() {
        // The ARGB colour also sets the fill's alpha, so black at fadeAlpha is blended in.
        directGraphics.setARGBColor( fadeAlpha << 24 );
        graphics.fillRect( 0, 0, 240, 320 );
        fadeAlpha += fadeStep;
        if ( fadeAlpha >= 255 || fadeAlpha <= 0 ) {
            transitionState = 0;
        }
    }
    
    /**
     * Dialog box along the bottom with a portrait, showing two lines per page typed out one
     * character per frame.
     */
    public void drawDialog() {
        int dialogY = 262;
        graphics.setClip( 0, 0, 240, 320 );
        if ( currentMap == 0 ) {
            if ( Actor.portraits[currentMap] != null ) {
                Actor.portraits[currentMap].animation.draw( graphics, 0, dialogY, false, false, 0 );
            }
        } else if ( currentMap > 0 && currentMap <= 4 ) {
            if ( Actor.portraits[currentMap] != null ) {
                Actor.portraits[currentMap].animation.draw( graphics, 240, dialogY, false, false, 0 );
            }
        }
        
        // The header variant of the panel is used, so only its top corners get ornaments.
        drawPanel( 0, dialogY, 240, 320 - dialogY, false, false, true, null );
        Object unused = null;
        int shownChars = 0;
        int totalChars = 0;
        
        // textScrollPos counts the characters shown across both lines. With lines of 10 and 8
        // characters and position 13, the first line shows all 10 and the second its first 3.
        for ( int i = textScroll; i < textScroll + 2 && i <= textLines.length - 1; i++ ) {
            if ( textLines[i] == null ) {
                continue;
            }
            totalChars += textLines[i].length();
            if ( !textRevealDone ) {
                if ( textScrollPos >= shownChars ) {
                    int cut = clamp( textScrollPos - shownChars, 0, textLines[i].length() );
                    String part = textLines[i].substring( 0, cut );
                    if ( part != null ) {
                        graphics.setColor( 0xFFFFFF );
                        graphics.drawString( part, 15, dialogY + 15 + ( i - textScroll ) * 21, Graphics.TOP | Graphics.LEFT );
                    }
                    shownChars += textLines[i].length();
                } else {
                    break;
                }
            } else if ( textLines[i] != null ) {
                graphics.setColor( 0xFFFFFF );
                graphics.drawString( textLines[i], 15, dialogY + 15 + ( i - textScroll ) * 21, Graphics.TOP | Graphics.LEFT );
            }
        }
        
        textScrollPos++;
        // When the last character appears, the reveal is marked done and the frame ends without
        // reading keys.
        if ( textScrollPos == totalChars && !textRevealDone ) {
            textRevealDone = true;
            return;
        }
        
        // Fire first completes the typing and then turns the page. Past the last page the dialog
        // closes, and the script continues on the next frame.
        if ( isKeyDown( 256 ) ) {
            if ( !textRevealDone ) {
                textRevealDone = true;
            } else {
                textRevealDone = false;
                textScrollPos = 0;
                textScroll += 2;
            }
            if ( textScroll > textLines.length - 1 ) {
                textScroll = 0;
                transitionState = 0;
            }
        }
    }
    
    /**
     * Confirm writes 0 and back writes 1 to the script flag, then the script resumes.
     */
    public void drawYesNo() {
        int boxY = 260;
        graphics.setClip( 0, 0, 240, 320 );
        drawPanel( 0, boxY, 226, 60, false, false, true, null );

        for ( int i = textScroll; i < textScroll + 2 && i <= textLines.length - 1; i++ ) {
            if ( textLines[i] != null ) {
                graphics.setColor( 0xFFFFFF );
                graphics.drawString( textLines[i], 7, boxY + 5 + ( i - textScroll ) * 21, Graphics.TOP | Graphics.LEFT );
            }
        }

        drawSoftKeys();
        if ( isConfirmPressed() ) {
            Script.flags[confirmSlot] = 0;
            transitionState = 0;
        } else if ( isBackPressed() ) {
            Script.flags[confirmSlot] = 1;
            transitionState = 0;
        }
    }
    
    /**
     * With false, actors are drawn but neither updated nor animated, which gives a still backdrop
     * behind menus and dialogs.
     */
    public void drawScene( boolean showSprites ) {
        if ( showSprites ) {
            drawEntities();
        }
        drawBackground();
        drawSprites( showSprites );
        drawHud();
    }
    
    /**
     * Builds drawList ordered by the ground line of each actor's layer. It then draws in passes:
     * layer 3, shadows, layers 0 to 2, and layer 4 on top.
     */
    public void drawSprites( boolean allowUpdate ) {
        Actor.drawCount = 0;
        for ( int i = 0; i < Actor.count; i++ ) {
            Actor entity = Actor.actors[i];
            if ( entity == null || !entity.active || !entity.visible ) {
                continue;
            }

            // skip past entries that draw before this one
            int insertAt;
            // Insertion sort: the actor goes before the first entry whose layer line is not lower
            // than its own, so among equal lines later actors go first. Types 8 and 5 pass every
            // entry and land at the end.
            for ( insertAt = 0; insertAt < Actor.drawCount; insertAt++ ) {
                if ( !( Actor.layerY[Actor.drawList[insertAt].layer] < Actor.layerY[entity.layer] || entity.type == 8 || entity.type == 5 ) ) {
                    break;
                }
            }

            for ( int shift = Actor.drawCount; shift > insertAt; shift-- ) {
                Actor.drawList[shift] = Actor.drawList[shift - 1];
            }

            Actor.drawList[insertAt] = entity;
            Actor.drawCount++;
        }
        
        for ( int i = 0; i < Actor.drawCount; i++ ) {
            Actor entity = Actor.drawList[i];
            // Layer 3 is drawn first, behind everything. Both layer 3 and layer 4 are left out in
            // dark scenes.
            if ( entity.layer == 3 && !Actor.darkScene ) {
                entity.draw( graphics, camX, camY );
            }
        }
        
        for ( int i = 0; i < Actor.drawCount; i++ ) {
            Actor entity = Actor.drawList[i];
            if ( entity.type == 18 ) {
                continue;
            }
            if ( entity.layer == 0 || entity.layer == 1 || entity.layer == 2 ) {
                if ( entity.type == 27 || entity.type == 34 || entity.type == 30 || entity.type == 36 || entity.type == 8 || entity.type == 5 || entity.type == 35 || entity.type == 37 || entity.type == 29 || entity.type == 28 || entity.type == 6 ) {
                    continue;
                }
                // Height above the layer's ground line in 16 px units, (layerY - y) >> 4; shadows
                // shrink as it grows. A 32 px wide actor 48 px up gives 3, so the shadow is
                // 32*13>>4 = 26 wide and 8 high. At 8 or more the shadow is half the actor's width
                // and 4 high.
                int i2 = Actor.layerY[entity.layer] - entity.y >> 4;
                int shadowW;
                int shadowRows;
                if ( i2 < 8 ) {
                    shadowW = ( entity.right - entity.left ) * ( 16 - i2 ) >> 4;
                    shadowRows = i2 >> 2;
                } else {
                    shadowW = ( entity.right - entity.left ) >> 1;
                    shadowRows = 2;
                }
                graphics.setColor( 83, 70, 64 );
                graphics.fillArc( entity.x - camX - ( shadowW >> 1 ), Actor.layerY[entity.layer] - camY - ( 4 - shadowRows ), shadowW, 4 - shadowRows << 1, 0, 360 );
            }
        }
        
        for ( int i = 0; i < Actor.drawCount; i++ ) {
            Actor entity = Actor.drawList[i];
            if ( ( entity.layer == 0 || entity.layer == 1 || entity.layer == 2 ) && entity.type != 30 ) {
                entity.draw( graphics, camX, camY );
                // The boss gets a marker 5 px above its top edge.
                if ( entity == Actor.boss ) {
                    Actor.bossMarker.animation.draw( graphics, entity.x - camX, entity.y + entity.top - camY - 5, false, false, Actor.bossMarker.frame );
                }
            }
        }
        
        for ( int i = 0; i < Actor.drawCount; i++ ) {
            Actor entity = Actor.drawList[i];
            if ( entity.layer == 4 && !Actor.darkScene ) {
                entity.draw( graphics, camX, camY );
            }
        }
        
        // Animation frames advance only when the scene is live; in dark scenes only types 0 and 5
        // animate.
        if ( allowUpdate ) {
            for ( int i = 0; i < Actor.count; i++ ) {
                Actor entity = Actor.actors[i];
                if ( entity == null ) {
                    continue;
                }
                if ( !Actor.darkScene ) {
                    entity.advanceFrame();
                } else if ( entity.type == 0 || entity.type == 5 ) {
                    entity.advanceFrame();
                }
            }
        }
    }
    
    /**
     * Each bar is scaled to its maximum: 30 of 120 HP fills 12 px of the 50 px bar. A zero maximum
     * throws, which renderScene catches, losing the rest of the frame.
     */
    public void drawHud() {
        drawRegion( uiImage, 0, 0, 82, 33, 0, 0, 0, 0 );
        drawRegion( uiImage, 56, 35, 50 * Actor.heroHp / Actor.heroHpMax, 4, 0, 28, 9, 0 );
        drawRegion( uiImage, 60, 41, 40 * Actor.heroMp / Actor.heroMpMax, 2, 0, 32, 15, 0 );
        drawRegion( uiImage, 55, 50, 42 * Actor.heroExp / Actor.heroExpMax, 3, 0, 27, 24, 0 );

        if ( Actor.boss != null ) {
            graphics.setClip( 0, 0, 240, 320 );
            int barW = 50;
            // The boss bar fills from the right edge, and each row starts 1 px further along,
            // which gives the bar a slanted end.
            int barFill = ( Actor.boss.hp * barW ) / Actor.boss.maxHp;
            graphics.setColor( 0x39262A );
            graphics.drawRect( 240 - barW - 1, 3, barW, 7 );
            graphics.setColor( 0xFFFFFF );
            graphics.drawRect( 240 - barW, 4, barW - 1, 5 );
            graphics.setColor( 0xFF0000 );
            graphics.drawLine( 240, 5, 240 - barFill + 4, 5 );
            graphics.setColor( 0xFF3333 );
            graphics.drawLine( 240, 6, 240 - barFill + 3, 6 );
            graphics.setColor( 0xEA1200 );
            graphics.drawLine( 240, 7, 240 - barFill + 2, 7 );
            graphics.setColor( 0xA62519 );
            graphics.drawLine( 240, 8, 240 - barFill + 1, 8 );
        }

        drawBanner();
        drawPopups();
    }
    
    /**
     * Draws value from a strip of digit images. Each digit is clipped to one cell while the strip
     * is shifted left by digit * cell width. Leading zeros are skipped and 0 draws one digit. With
     * kind 0, 305 draws 3 at x, 0 at x+4 and 5 at x+8. The kinds differ in image, cell size and
     * vertical shift, and the caller's clip is restored at the end.
     */
    public static void drawNumber( Graphics graphics, int x, int y, int value, int kind ) {
        int clipX = graphics.getClipX();
        int clipY = graphics.getClipY();
        int clipWidth = graphics.getClipWidth();
        int clipHeight = graphics.getClipHeight();
        int digitIndex = 0;
        int unusedA = 0;
        int unusedB = 0;
        int unusedC = 0;
        
        if ( kind == 0 ) {
            int cellW = 4;
            int yShift = 0;
            int cellH = 7;
            for ( int place = 10000; place >= 1; place /= 10 ) {
                if ( value / place > 0 || digitIndex > 0 || value == 0 ) {
                    graphics.setClip( x + digitIndex * cellW, y, cellW, cellH );
                    graphics.drawImage( digitSmallImage, x + digitIndex * cellW - value / place * cellW, y - yShift, 0 );
                    if ( value == 0 && digitIndex == 0 ) {
                        break;
                    }
                    value %= place;
                    digitIndex++;
                }
            }
        } else if ( kind == 1 ) {
            int cellW = 15;
            int yShift = 7;
            int cellH = 19;
            for ( int place = 10000; place >= 1; place /= 10 ) {
                if ( value / place > 0 || digitIndex > 0 || value == 0 ) {
                    graphics.setClip( x + digitIndex * cellW, y, cellW, cellH );
                    graphics.drawImage( digitSmallImage, x + digitIndex * cellW - value / place * cellW, y - yShift, 0 );
                    if ( value == 0 && digitIndex == 0 ) {
                        break;
                    }
                    value %= place;
                    digitIndex++;
                }
            }
        } else if ( kind == 2 ) {
            int cellW = 25;
            int yShift = 0;
            int cellH = 21;
            for ( int place = 10000; place >= 1; place /= 10 ) {
                if ( value / place > 0 || digitIndex > 0 || value == 0 ) {
                    graphics.setClip( x + digitIndex * cellW, y, cellW, cellH );
                    graphics.drawImage( numberImage, x + digitIndex * cellW - value / place * cellW, y - yShift, 0 );
                    if ( value == 0 && digitIndex == 0 ) {
                        break;
                    }
                    value %= place;
                    digitIndex++;
                }
            }
        } else if ( kind == 3 ) {
            int cellW = 21;
            int yShift = 0;
            int cellH = 26;
            for ( int place = 10000; place >= 1; place /= 10 ) {
                if ( value / place > 0 || digitIndex > 0 || value == 0 ) {
                    graphics.setClip( x + digitIndex * cellW, y, cellW, cellH );
                    graphics.drawImage( digitLargeImage, x + digitIndex * cellW - value / place * cellW, y - yShift, 0 );
                    if ( value == 0 && digitIndex == 0 ) {
                        break;
                    }
                    value %= place;
                    digitIndex++;
                }
            }
        }
        
        graphics.setClip( clipX, clipY, clipWidth, clipHeight );
    }
    
    /**
     * Loaded once, with a non-null mapImage as the sign; unloadLevel clears both.
     */
    public static void loadMapImages() {
        try {
            if ( mapImage == null ) {
                mapImage = Image.createImage( ( "/map.png" ) );
                mapMarkerImage = Image.createImage( ( "/jian.png" ) );
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * World-map intro. For 15 frames the mark of the current chapter blinks (chapters start at
     * levels 0, 3 and 6) and earlier marks stay steady. Until frame 30 every unlocked mark shows;
     * then the chapter's script loads and the scripted scene starts over the map.
     */
    public void drawMapIntro() {
        graphics.setClip( 0, 0, 240, 320 );
        graphics.clipRect( 0, 0, 240, 320 );
        graphics.drawImage( mapImage, 0, 0, 0 );
        if ( sceneTick < 15 ) {
            if ( levelIndex == 0 ) {
                unlockMarks[0] = true;
                if ( sceneTick % 4 == 0 || sceneTick % 4 == 1 ) {
                    graphics.drawImage( mapMarkerImage, unlockMarkPos[0][0], unlockMarkPos[0][1], 0 );
                }
            } else if ( levelIndex == 3 ) {
                unlockMarks[1] = true;
                graphics.drawImage( mapMarkerImage, unlockMarkPos[0][0], unlockMarkPos[0][1], 0 );
                if ( sceneTick % 4 == 0 || sceneTick % 4 == 1 ) {
                    graphics.drawImage( mapMarkerImage, unlockMarkPos[1][0], unlockMarkPos[1][1], 0 );
                }
            } else if ( levelIndex == 6 ) {
                unlockMarks[2] = true;
                graphics.drawImage( mapMarkerImage, unlockMarkPos[0][0], unlockMarkPos[0][1], 0 );
                graphics.drawImage( mapMarkerImage, unlockMarkPos[1][0], unlockMarkPos[1][1], 0 );
                if ( sceneTick % 4 == 0 || sceneTick % 4 == 1 ) {
                    graphics.drawImage( mapMarkerImage, unlockMarkPos[2][0], unlockMarkPos[2][1], 0 );
                }
            }
        } else if ( sceneTick < 30 ) {
            for ( int i = 0; i < unlockMarks.length; i++ ) {
                if ( unlockMarks[i] ) {
                    graphics.drawImage( mapMarkerImage, unlockMarkPos[i][0], unlockMarkPos[i][1], 0 );
                }
            }
        } else {
            skipFade = false;
            pendingMenu = true;
            Script.loadChapter( ( levelIndex / 3 ) );
            setScene( 8 );
        }
    }
    
    /**
     * Story pages 0 to 23 of stringTable, 100 frames each, typed out in outlined lines from y 160,
     * 21 px apart.
     */
    public void drawStoryText() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        drawPanel( 0, 4, 240, 312, false, false, false, null );
        if ( sceneTick == 1 ) {
            textRevealDone = false;
            textLines = null;
        }
        if ( sceneTick > 2400 ) {
            setScene( 16 );
        }
        // A page loads on the first frame of each hundred: 1, 101, 201 and so on.
        if ( sceneTick % 100 == 1 && sceneTick / 100 < 24 ) {
            wrapText( stringTable[sceneTick / 100], 200 );
            textScrollPos = 0;
            textRevealDone = false;
        }
        if ( textLines == null ) {
            return;
        }
        Object unused = null;
        int shownChars = 0;
        int totalChars = 0;
        for ( int i = 0; i < textLines.length; i++ ) {
            if ( textLines[i] == null ) {
                continue;
            }
            totalChars += textLines[i].length();
            if ( i > textLines.length - 1 ) {
                break;
            }
            if ( !textRevealDone ) {
                if ( textScrollPos >= shownChars ) {
                    int cut = clamp( textScrollPos - shownChars, 0, textLines[i].length() );
                    String part = textLines[i].substring( 0, cut );
                    if ( part != null ) {
                        drawOutlined( graphics, part, 15, 160 + i * 21, Graphics.TOP | Graphics.LEFT );
                    }
                    shownChars += textLines[i].length();
                } else {
                    break;
                }
            } else if ( textLines[i] != null ) {
                drawOutlined( graphics, textLines[i], 15, 160 + i * 21, Graphics.TOP | Graphics.LEFT );
            }
        }
        textScrollPos++;
        if ( textScrollPos == totalChars && !textRevealDone ) {
            textRevealDone = true;
            // When typing ends, sceneTick jumps to 20 frames before the next page. Done at 137
            // gives 180, so page 2 loads at 201.
            sceneTick = 100 * ( sceneTick / 100 + 1 ) - 20;
            return;
        }
        if ( isKeyDown( 256 ) ) {
            if ( !textRevealDone ) {
                textRevealDone = true;
                sceneTick = 100 * ( sceneTick / 100 + 1 ) - 20;
            } else {
                // Fire after the reveal goes straight to 200, so the next page loads on the next
                // frame.
                sceneTick = 100 * ( sceneTick / 100 + 1 );
            }
        }
        // Skipping, or passing 2400 frames, goes on to the tutorial prompt.
        if ( isKeyDown( 4096 ) || isBackPressed() ) {
            setScene( 16 );
        }
    }
    
    /**
     * Overlays: the popup in mid-screen and the bottom line, where a running message hides any
     * warning.
     */
    public void drawPopups() {
        if ( popupTimer > 0 ) {
            drawPanel( 0, 145, 240, 30, false, false, false, null );
            if ( popupColor <= 0 ) {
                graphics.setColor( 0xFFFFFF );
            } else if ( popupColor == 1 ) {
                graphics.setColor( 0xFF0000 );
            } else if ( popupColor == 2 ) {
                graphics.setColor( 0xFF00 );
            } else {
                graphics.setColor( 0xFFFFFF );
            }
            
            graphics.drawString( popupText, 120, 149, Graphics.TOP | Graphics.HCENTER );
            popupTimer--;
        }
        if ( warningTimer > 0 && messageTimer <= 0 ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 296, 240, 30 );
            graphics.setColor( 0xFFFFFF );
            graphics.drawString( warningText, 120, 298, Graphics.TOP | Graphics.HCENTER );
            warningTimer--;
        }
        if ( messageTimer > 0 ) {
            graphics.setColor( 0 );
            graphics.fillRect( 0, 296, 240, 30 );
            graphics.setColor( 0xFFFFFF );
            graphics.drawString( messageText, 120, 298, Graphics.TOP | Graphics.HCENTER );
            messageTimer--;
        }
    }
    
    /**
     * Null is ignored. The color resets to white, so callers that want a color set it afterwards.
     */
    public static void showPopup( String text ) {
        if ( text == null ) {
            return;
        }
        popupTimer = 30;
        popupText = text;
        popupColor = 0;
    }
    
    public static void showWarning( String text ) {
        if ( text == null ) {
            return;
        }
        warningTimer = 50000;
        warningText = text;
    }
    
    /**
     * Shows the combo counter from 3 up, with the banner image beside the large digits.
     */
    public static void drawBanner() {
        if ( Actor.comboCount > 2 ) {
            graphics.drawImage( banner, 225, 20, Graphics.TOP | Graphics.RIGHT );
            drawNumber( graphics, 160, 20, Actor.comboCount, 2 );
        }
    }
    
    /**
     * Confirm replays from the save; back returns to the title through loading.
     */
    public void drawRetryPrompt() {
        drawPanel( 0, 140, 240, 40, false, false, false, null );
        String prompt = "重新来过？";
        drawOutlined( graphics, prompt, 120, ( 320 - font.getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
        drawSoftKeys();
        if ( isConfirmPressed() ) {
            setScene( 3 );
            Actor.loadSavedGame();
        } else if ( isBackPressed() ) {
            pendingMenu = false;
            setScene( 2 );
        }
    }
    
    /**
     * HP and MP are refilled before saving, so the record holds full values. The save point's
     * action is reset and a popup confirms.
     */
    public void drawSavePrompt() {
        drawPanel( 0, 140, 240, 40, false, false, false, null );
        String prompt = "保存记录？";
        drawOutlined( graphics, prompt, 120, ( 320 - font.getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
        drawSoftKeys();
        if ( isConfirmPressed() ) {
            Actor.heroHp = Actor.heroHpMax;
            Actor.heroMp = Actor.heroMpMax;
            saveGame();
            if ( Actor.savePoint != null ) {
                Actor.savePoint.setAction( 0, true );
            }
            showPopup( Actor.messages[1] );
            setScene( previousScene );
        } else if ( isBackPressed() ) {
            setScene( previousScene );
        }
    }
    
    /**
     * Both answers set the tutorial flag and start a new game through enterTutorial.
     */
    public void drawTutorialPrompt() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        drawPanel( 0, 4, 240, 312, false, false, false, null );
        String prompt = "进入教程模式？";
        drawOutlined( graphics, prompt, 120, ( 320 - font.getHeight() ) / 2, Graphics.TOP | Graphics.HCENTER );
        drawSoftKeys();
        if ( isConfirmPressed() ) {
            Actor.tutorial = true;
            enterTutorial();
        } else if ( isBackPressed() ) {
            Actor.tutorial = false;
            enterTutorial();
        }
    }
    
    /**
     * Difficulty choice: two 31x16 labels from row 5 of textImage, with the highlighted version
     * two cells to the right. Left is easy. Confirm goes on to the story, back returns.
     */
    public void drawMenuSelect() {
        graphics.drawImage( bgImage, 0, 0, 0 );
        bgScroll--;
        if ( bgScroll < 0 ) {
            bgScroll = 240;
        }
        moveSelection( 2, true, true );
        int unusedA = 10;
        int unusedB = 160;
        int leftCenterX = 80;
        int leftY = 100;
        int rightCenterX = 160;
        int rightY = 100;
        int cellW = 31;
        int cellH = 16;
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        graphics.drawImage( barImage, 0, 320, Graphics.BOTTOM | Graphics.LEFT );
        drawRegion( barEndImage, 0, 0, 53, 50, 0, 0, 0, Graphics.TOP | Graphics.LEFT );
        drawRegion( barEndImage, 0, 0, 53, 50, 2, 187, 0, Graphics.TOP | Graphics.LEFT );
        drawRegion( textImage, 0, 5 * cellH, cellW, cellH, 0, leftCenterX - cellW / 2, leftY, Graphics.TOP | Graphics.LEFT );
        drawRegion( textImage, cellW, 5 * cellH, cellW, cellH, 0, rightCenterX - cellW / 2, rightY, Graphics.TOP | Graphics.LEFT );
        if ( cursor == 0 ) {
            drawRegion( textImage, 0 + cellW * 2, 5 * cellH, cellW, cellH, 0, leftCenterX - cellW / 2, leftY, Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( arrowImage, leftCenterX - cellW / 2 - 10, leftY + 5, Graphics.TOP | Graphics.HCENTER );
        } else {
            drawRegion( textImage, cellW + cellW * 2, 5 * cellH, cellW, cellH, 0, rightCenterX - cellW / 2, rightY, Graphics.TOP | Graphics.LEFT );
            graphics.drawImage( arrowImage, rightCenterX - cellW / 2 - 10, rightY + 5, Graphics.TOP | Graphics.HCENTER );
        }
        drawSoftKeys();
        if ( isConfirmPressed() ) {
            if ( cursor == 0 ) {
                Actor.easyMode = true;
            } else {
                Actor.easyMode = false;
            }
            setScene( 15 );
        } else if ( isBackPressed() ) {
            setScene( previousScene );
        }
    }
    
    /**
     * Starts a new game. The tutorial runs level 10 with play as its return scene; otherwise level
     * 0 starts from the map intro. The script, the hero data and the save slot are then reset,
     * overwriting any earlier save.
     */
    public static void enterTutorial() {
        if ( Actor.tutorial ) {
            levelIndex = 10;
            setScene( 0 );
            previousScene = 3;
        } else {
            levelIndex = 0;
            setScene( 17 );
        }
        Script.load( ( "/r.bin" ) );
        resetGameData();
        saveGame();
    }
    
    /**
     * Credits: pages 25 to 42 of stringTable, 50 frames each and typed out. Once a page is
     * complete, sceneTick jumps to 15 frames before the next page; done at 67 gives 85, and the
     * next page loads at 101. After 1000 frames the closing line shows for 60 frames or until a
     * key, then loading returns to the title.
     */
    public void drawCreditsScroll() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        drawPanel( 0, 4, 240, 312, false, false, false, null );
        if ( creditsPhase == 0 ) {
            if ( sceneTick == 1 ) {
                textLines = null;
            }
            if ( sceneTick > 1000 ) {
                creditsPhase = 1;
                sceneTick = 0;
            }
            if ( sceneTick % 50 == 1 && sceneTick / 50 < 18 ) {
                wrapText( stringTable[sceneTick / 50 + 25], 200 );
                textScrollPos = 0;
            }
            if ( textLines == null ) {
                return;
            }
            Object unused = null;
            int shownChars = 0;
            int totalChars = 0;
            for ( int i = 0; i < textLines.length; i++ ) {
                if ( textLines[i] == null ) {
                    continue;
                }
                totalChars += textLines[i].length();
                if ( i > textLines.length - 1 ) {
                    textScrollPos = 0;
                    break;
                }
                if ( textScrollPos >= shownChars ) {
                    int cut = clamp( textScrollPos - shownChars, 0, textLines[i].length() );
                    String part = textLines[i].substring( 0, cut );
                    if ( part != null ) {
                        drawOutlined( graphics, part, 15, 160 + i * 21, Graphics.TOP | Graphics.LEFT );
                    }
                    shownChars += textLines[i].length();
                } else {
                    break;
                }
            }
            textScrollPos++;
            if ( textScrollPos == totalChars ) {
                sceneTick = 50 * ( sceneTick / 50 + 1 ) - 15;
            }
        } else {
            drawOutlined( graphics, stringTable[43], 120, 160, Graphics.TOP | Graphics.HCENTER );
            if ( sceneTick > 60 ) {
                pendingMenu = false;
                creditsPhase = 0;
                setScene( 2 );
            }
            if ( isConfirmPressed() || isBackPressed() ) {
                creditsPhase = 0;
                pendingMenu = false;
                setScene( 2 );
            }
        }
    }
    
    // keys newly pressed since the last frame
    private static synchronized void updateKeyState() {
        // A bit counts as newly pressed when it is down now and was not down last frame.
        keyTapped = ~keyPrev & keyState;
        keyPrev = keyState;
    }
    
    // release keys whose release arrived before their press was seen
    private static synchronized void clearKeyEdges() {
        // Deferred releases are applied after the frame has used the press, so a press and release
        // within one frame still counts once.
        keyState &= ~keyReleasedBits;
        keyReleasedBits = 0;
    }
    
    /**
     * In play, direction presses record their frame number for double-tap checks; the -5 cancels
     * out in the gap. Fire presses lower Actor.mashCount while it is positive.
     */
    public void keyPressed( int keyCode ) {
        int key = mapKeyCode( keyCode );
        synchronized ( GameCanvas.class ) {
            keyState |= key;
        }
        if ( scene == 3 && ( key == 64 || key == 1 || key == 16 || key == 4 ) ) {
            int bit = bitIndex( key );
            keyTapGap[bit] = sceneTick - 5 - keyLastTap[bit];
            keyLastTap[bit] = sceneTick - 5;
            keyTapPending[bit] = true;
        } else if ( scene == 3 && key == 256 && Actor.mashCount > 0 ) {
            Actor.mashCount--;
        }
    }
    
    /**
     * A release of a key the frame has already sampled clears it at once. Otherwise the release is
     * deferred to the end of the next frame, so the tap is not lost.
     */
    public void keyReleased( int keyCode ) {
        int key = mapKeyCode( keyCode );
        synchronized ( GameCanvas.class ) {
            if ( ( keyPrev & key ) != 0 ) {
                keyState &= ~key;
            } else {
                keyReleasedBits |= key;
            }
        }
    }
    
    public static boolean isKeyHeld( int key ) {
        return ( keyState & key ) != 0;
    }
    
    public static boolean isKeyDown( int key ) {
        return ( keyTapped & key ) != 0;
    }
    
    /**
     * Index of the highest set bit: 64 gives 6, while 1 and 0 both give 0.
     */
    public static int bitIndex( int key ) {
        int index = 0;
        while ( key >> 1 != 0 ) {
            key >>= 1;
            index++;
        }
        return index;
    }
    
    /**
     * Consumes the pending press and is true if it came 1 to 4 frames after the previous press of
     * the same key, as with presses at frames 100 and 103.
     */
    public static boolean isDoubleTap( int key ) {
        int bit = bitIndex( key );
        if ( !keyTapPending[bit] ) {
            return false;
        }
        keyTapPending[bit] = false;
        return keyTapGap[bit] > 0 && keyTapGap[bit] < 5;
    }
    
    public static boolean anyKeyPressed() {
        // 16383 has bits 0 to 13 set, which covers every key mapKeyCode produces.
        return isKeyDown( 16383 );
    }
    
    /**
     * True on the first frame of a press and for as long as the key is held.
     */
    public static boolean isLeftPressed() {
        return isKeyDown( 64 ) || isKeyHeld( 64 );
    }
    
    public static boolean isRightPressed() {
        return isKeyDown( 4 ) || isKeyHeld( 4 );
    }
    
    /**
     * The negative codes are the Nokia direction, select and soft keys, from -1 for up to -7 for
     * the right soft key. The positive ones are the character codes of the digits, '*' and '#',
     * with 2, 4, 6, 8 and 5 doubling as directions and fire. Unmapped keys give 0.
     */
    private static int mapKeyCode( int keyCode ) {
        switch ( keyCode ) {
            case -7:
                return 8192;
            case -6:
                return 4096;
            case -5:
            case 53:
                return 256;
            case -4:
            case 54:
                return 4;
            case -3:
            case 52:
                return 64;
            case -2:
            case 56:
                return 16;
            case -1:
            case 50:
                return 1;
            case 35:
                return 512;
            case 42:
                return 2048;
            case 48:
                return 1024;
            case 49:
                return 128;
            case 51:
                return 2;
            case 55:
                return 32;
            case 57:
                return 8;
            default:
                return 0;
        }
    }
    
    public static boolean isBackPressed() {
        if ( swapSoftKeys ) {
            return isKeyDown( 4096 );
        }
        return isKeyDown( 8192 );
    }
    
    /**
     * Confirm is fire (256) or the left soft key, or the right soft key when the keys are swapped.
     */
    public static boolean isConfirmPressed() {
        int unusedValue = 0;
        int softKey;
        if ( swapSoftKeys ) {
            softKey = 8192;
        } else {
            softKey = 4096;
        }
        return isKeyDown( softKey | 0x100 );
    }
    
    public static void drawSceneTitle( int step, int total, boolean showText ) {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        drawPanel( 0, 4, 240, 312, false, false, false, null );
        graphics.setColor( 60, 60, 60 );
        graphics.drawLine( 4, 300, 235, 300 );
        graphics.setColor( 255, 255, 255 );
        graphics.drawLine( 4, 300, 4 + step * 231 / total, 300 );
        if ( showText ) {
            graphics.drawString( stringTable[sceneTitleIndex], 120, 275, Graphics.TOP | Graphics.HCENTER );
        }
    }
    
    /**
     * One loading step per frame. Each step sets sceneTick to just before the next step, so the
     * work goes at frame speed while the bar jumps.
     */
    private static void runLoadState( int level, int step ) {
        drawSceneTitle( step, 100, true );
        graphics.setColor( 0xFFFFFF );
        try {
            if ( step == 1 ) {
                unloadImages();
                sceneTick = 4;
            } else if ( step == 5 ) {
                unloadEntities();
                collectGarbage();
                sceneTick = 9;
            } else if ( step == 10 ) {
                unloadLevel();
                collectGarbage();
                sceneTick = 14;
            } else if ( step == 15 ) {
                // Map file: header and tiles for this level only.
                dataStream = new DataInputStream( "/m".getClass().getResourceAsStream( "/m" ) );
                loadMap( dataStream, level );
                sceneTick = 19;
            } else if ( step == 20 ) {
                dataStream.close();
                dataStream = null;
                prepareLevel();
                sceneTick = 24;
            } else if ( step == 25 ) {
                // The animation file starts with the count. Steps from 30 on read one animation
                // each, and after the last one the ticks run on with no work until 90.
                dataStream = new DataInputStream( "/a".getClass().getResourceAsStream( "/a" ) );
                Animation.all = new Animation[dataStream.readUnsignedShort()];
                sceneTick = 29;
            } else if ( step >= 30 && step < Animation.all.length + 30 ) {
                loadAnimation( dataStream, loadFlags, step - 30 );
            } else if ( step == 90 ) {
                dataStream.close();
                dataStream = null;
            } else if ( step == 91 ) {
                dataStream = new DataInputStream( "/s".getClass().getResourceAsStream( "/s" ) );
                loadActorData( dataStream, level );
            } else if ( step == 92 ) {
                dataStream.close();
                dataStream = null;
                collectGarbage();
            } else if ( step == 93 ) {
                // Binds each actor to its animation by type and sets its first frame, now that
                // every animation is loaded.
                for ( int i = 0; i < Actor.count; i++ ) {
                    Actor entity = Actor.actors[i];
                    entity.animation = Animation.all[entity.type];
                    entity.setAction( entity.action, false );
                    entity.advanceFrame();
                }
                sceneTick = 99;
            } else if ( step == 100 ) {
                dataStream = null;
                resetSession();
                // Levels 0 to 8 play track level / 3; other levels play track 2.
                if ( levelIndex < 9 ) {
                    playMusic( levelIndex / 3 );
                } else {
                    playMusic( 2 );
                }
                // setScene would record scene 0 as previousScene, so the old value is kept as the
                // back target.
                int savedScene = previousScene;
                setScene( 14 );
                previousScene = savedScene;
                Actor.tutorial = false;
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    public static void resetSession() {
        snapCamera = true;
        reloadPending = true;
        titleX = 120;
        titleY = 120;
        warningTimer = 0;
        Actor.resetAll();
    }
    
    /**
     * /z holds a short count followed by that many UTF strings.
     */
    private static void loadStrings() {
        try {
            DataInputStream stream = new DataInputStream( "/z".getClass().getResourceAsStream( "/z" ) );
            short count = stream.readShort();
            stringTable = new String[count];
            for ( int i = 0; i < count; i++ ) {
                stringTable[i] = stream.readUTF();
            }
            stream.close();
            Object unused = null;
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * The offsets are cumulative end positions of the level records after the table, so level n
     * starts offsets[n-1] bytes in; level 2 skips offsets[1]. After the tiles the remaining
     * records are skipped, and the camera bounds are set from the map size.
     */
    private static void loadMap( DataInputStream stream, int level ) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for ( int i = 0; i < count; i++ ) {
            offsets[i] = stream.readInt();
        }
        if ( level > 0 ) {
            stream.skipBytes( offsets[level - 1] );
        }
        loadFlags = stream.readLong();
        mapHeader1 = stream.readUnsignedByte();
        mapCols = stream.readUnsignedShort();
        mapRows = stream.readUnsignedShort();
        tileW = stream.readUnsignedByte();
        tileH = stream.readUnsignedByte();
        mapData = new byte[mapCols * mapRows];
        for ( int i = 0; i < mapData.length; i++ ) {
            mapData[i] = stream.readByte();
        }
        if ( level < count - 1 ) {
            stream.skipBytes( offsets[count - 1] - offsets[level] );
        }
        minCamX = 0;
        mapRight = mapCols * tileW;
        mapRightBackup = mapRight;
        camYLimit = 0;
        // Lowest scroll position for the map's height: 20 rows of 16 px give -1, which is raised
        // to 0.
        camYLimit = mapRows * tileH - 320 - 1;
        camYLimit = Math.max( 0, camYLimit );
    }
    
    /**
     * Same layout as the map file: a table of cumulative offsets, then Actor parses the level's
     * actors.
     */
    private static void loadActorData( DataInputStream stream, int level ) throws Exception {
        int count = stream.readUnsignedShort();
        int[] offsets = new int[count];
        for ( int i = 0; i < count; i++ ) {
            offsets[i] = stream.readInt();
        }
        if ( level > 0 ) {
            stream.skipBytes( offsets[level - 1] );
        }
        Actor.loadActors( stream, false );
    }
    
    // loads the animation only if its bit is set in the level's flags
    private static void loadAnimation( DataInputStream stream, long flags, int index ) throws Exception {
        // Each record starts with its size so unneeded records can be skipped. The flag bit index
        // is the animation index.
        short size = stream.readShort();
        if ( ( 1L << index & flags ) != 0L ) {
            Animation.all[index] = new Animation();
            Animation.all[index].id = index;
            Animation.all[index].load( stream );
            System.out.println( Runtime.getRuntime().freeMemory() );
        } else {
            stream.skipBytes( size );
        }
    }
    
    private static void loadExtra() throws Exception {
    }
    
    /**
     * Drops every level image, the tiles, the wrapped text and all animations so the next level
     * can load into free memory.
     */
    public static void unloadLevel() {
        mapImage = null;
        mapMarkerImage = null;
        digitLargeImage = null;
        digitSmallImage = null;
        numberImage = null;
        banner = null;
        layer1Image = null;
        layer2Image = null;
        terrainImage = null;
        mapData = null;
        if ( textLines != null ) {
            for ( int i = 0; i < textLines.length; i++ ) {
                textLines[i] = null;
            }
            textLines = null;
        }
        if ( Animation.resources != null ) {
            for ( int i = 0; i < Animation.resources.length; i++ ) {
                Animation.resources[i] = null;
            }
        }
        if ( Animation.all != null ) {
            for ( int i = 0; i < Animation.all.length; i++ ) {
                if ( Animation.all[i] != null ) {
                    Animation.all[i].release();
                    Animation.all[i] = null;
                }
            }
        }
    }
    
    /**
     * Releases every actor, the draw list and the portraits, and clears the special actor
     * references that point into them.
     */
    public static void unloadEntities() {
        if ( Actor.actors != null ) {
            for ( int i = 0; i < Actor.actors.length; i++ ) {
                if ( Actor.actors[i] != null ) {
                    Actor.actors[i].release();
                    Actor.actors[i] = null;
                }
            }
            Actor.actors = null;
            for ( int i = 0; i < Actor.drawList.length; i++ ) {
                if ( Actor.drawList[i] != null ) {
                    Actor.drawList[i].release();
                    Actor.drawList[i] = null;
                }
            }
            Actor.drawList = null;
            Actor.player = null;
            Actor.itemIcon = null;
            Actor.auxActor = null;
            Actor.savePoint = null;
        }
        for ( int i = 0; i < Actor.portraits.length; i++ ) {
            if ( Actor.portraits[i] != null ) {
                Actor.portraits[i].release();
                Actor.portraits[i] = null;
            }
        }
    }
    
    /**
     * Loads the digit, banner and three background strips for levelIndex. Level 2 loads no far
     * layer, matching drawBackground, which skips that layer for level 2.
     */
    public static void loadLevelImages() {
        try {
            digitSmallImage = Image.createImage( ( "/shuzi.png" ) );
            digitLargeImage = Image.createImage( ( "/shuzida.png" ) );
            numberImage = Image.createImage( ( "/number.png" ) );
            banner = Image.createImage( ( "/zhan.png" ) );
            switch ( levelIndex ) {
            case 0:
                layer1Image = Image.createImage( ( "/level1_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level1_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level1_lumian.png" ) );
                break;
            case 1:
                layer1Image = Image.createImage( ( "/level1_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level1_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level1_lumian.png" ) );
                break;
            case 2:
                layer2Image = Image.createImage( ( "/level1_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level2_lumian.png" ) );
                break;
            case 3:
                layer1Image = Image.createImage( ( "/level2_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level2_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level1_lumian.png" ) );
                break;
            case 4:
                layer1Image = Image.createImage( ( "/level2_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level2_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level1_lumian.png" ) );
                break;
            case 5:
                layer1Image = Image.createImage( ( "/level2_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level2_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level2_lumian.png" ) );
                break;
            case 6:
                layer1Image = Image.createImage( ( "/level3_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level3_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level3_lumian.png" ) );
                break;
            case 7:
                layer1Image = Image.createImage( ( "/level3_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level3_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level3_lumian.png" ) );
                break;
            case 8:
                layer1Image = Image.createImage( ( "/level3_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level3_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level3_lumian2.png" ) );
                break;
            case 9:
                layer1Image = Image.createImage( ( "/level3_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level3_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level3_lumian2.png" ) );
                break;
            case 10:
                layer1Image = Image.createImage( ( "/level3_bj1.png" ) );
                layer2Image = Image.createImage( ( "/level3_bj2.png" ) );
                terrainImage = Image.createImage( ( "/level3_lumian2.png" ) );
                break;
            default:
                break;
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Each strip repeats horizontally. The tail of a tile, starting at scroll % width, fills from
     * x 0, then full tiles and one part follow up to 240. With width 176 and scroll 300, the tail
     * is 52 px taken from 124, a full tile goes at 52 and 12 px at 228.
     */
    public static void drawBackground() {
        graphics.setClip( 0, 0, 240, 320 );
        graphics.clipRect( 0, 0, 240, 320 );
        
        if ( Actor.darkScene ) {
            graphics.setColor( 0, 0, 0 );
            graphics.fillRect( 0, 0, 240, 320 );
        } else {
            int unusedA = 0;
            int unusedB = 0;
            int unusedC = 0;
            int unusedD = 0;
            int unusedE = 0;
            int unusedF = 0;
            int unusedG = 0;
            
            if ( levelIndex != 2 ) {
                // The far layer scrolls by parallaxFarX, a quarter of camX; the near layer and the
                // terrain use camX.
                int scrollX = parallaxFarX;
                Image layer = layer1Image;
                int width = layer1Image.getWidth();
                int height = layer1Image.getHeight();
                int offsetY = layer1Offsets[levelIndex / 3];
                int startX = scrollX % width;
                int fullTiles = ( 240 - ( width - startX ) ) / width;
                int remainder = ( 240 - ( width - startX ) ) % width;
                drawRegionAt( layer, startX, 0, width - startX, height, 0, 0, offsetY, 0 );
                
                if ( 240 - ( width - startX ) >= 0 ) {
                    if ( fullTiles == 0 ) {
                        drawRegionAt( layer, 0, 0, 240 - ( width - startX ), height, 0, width - startX, offsetY, 0 );
                    } else if ( remainder == 0 ) {
                        for ( int idx = 0; idx < fullTiles + 1; idx++ ) {
                            drawRegionAt( layer, 0, 0, width, height, 0, width - startX + width * idx, offsetY, 0 );
                        }
                    } else {
                        for ( int idx = 0; idx < fullTiles; idx++ ) {
                            drawRegionAt( layer, 0, 0, width, height, 0, width - startX + width * idx, offsetY, 0 );
                        }
                        drawRegionAt( layer, 0, 0, remainder, height, 0, width - startX + width * fullTiles, offsetY, 0 );
                    }
                }
            }
            
            Image layer = layer2Image;
            int width = layer2Image.getWidth();
            int height = layer2Image.getHeight();
            int scrollX = camX;
            int offsetY = layer2Offsets[levelIndex / 3];
            int startX = scrollX % width;
            int fullTiles = ( 240 - ( width - startX ) ) / width;
            int remainder = ( 240 - ( width - startX ) ) % width;
            drawRegionAt( layer, startX, 0, width - startX, height, 0, 0, offsetY, 0 );
            
            if ( 240 - ( width - startX ) >= 0 ) {
                if ( fullTiles == 0 ) {
                    drawRegionAt( layer, 0, 0, 240 - ( width - startX ), height, 0, width - startX, offsetY, 0 );
                } else if ( remainder == 0 ) {
                    for ( int idx = 0; idx < fullTiles + 1; idx++ ) {
                        drawRegionAt( layer, 0, 0, width, height, 0, width - startX + width * idx, offsetY, 0 );
                    }
                } else {
                    for ( int idx = 0; idx < fullTiles; idx++ ) {
                        drawRegionAt( layer, 0, 0, width, height, 0, width - startX + width * idx, offsetY, 0 );
                    }
                    drawRegionAt( layer, 0, 0, remainder, height, 0, width - startX + width * fullTiles, offsetY, 0 );
                }
            }
            
            Image terrain = terrainImage;
            int terrainWidth = terrainImage.getWidth();
            int terrainHeight = terrainImage.getHeight();
            int terrainScrollX = camX;
            int terrainY = terrainOffsets[levelIndex / 3];
            int tx = terrainScrollX % terrainWidth;
            int tFull = ( 240 - ( terrainWidth - tx ) ) / terrainWidth;
            int tRem = ( 240 - ( terrainWidth - tx ) ) % terrainWidth;
            int tileCol = terrainScrollX / terrainWidth;

            // some levels mirror every other terrain tile
            if ( levelIndex == 2 || levelIndex == 5 || levelIndex == 8 || levelIndex == 9 || levelIndex == 10 ) {
                // On these levels the first tile is mirrored when its position camX / width is
                // odd.
                drawRegionAt( terrain, tx, 0, terrainWidth - tx, terrainHeight, ( tileCol % 2 == 0 ? 0 : 2 ), 0, terrainY, 0 );
            } else {
                drawRegionAt( terrain, tx, 0, terrainWidth - tx, terrainHeight, 0, 0, terrainY, 0 );
            }

            if ( 240 - ( terrainWidth - tx ) >= 0 ) {
                if ( tFull == 0 ) {
                    if ( levelIndex == 2 || levelIndex == 5 || levelIndex == 8 || levelIndex == 9 || levelIndex == 10 ) {
                        drawRegionAt( terrain, terrainWidth - ( 240 - ( terrainWidth - tx ) ), 0, 240 - ( terrainWidth - tx ), terrainHeight, 2, terrainWidth - tx, terrainY, 0 );
                    } else {
                        drawRegionAt( terrain, 0, 0, 240 - ( terrainWidth - tx ), terrainHeight, 0, terrainWidth - tx, terrainY, 0 );
                    }
                } else if ( tRem == 0 ) {
                    for ( int idx = 0; idx < tFull + 1; idx++ ) {
                        drawRegionAt( terrain, 0, 0, terrainWidth, terrainHeight, 0, terrainWidth - tx + terrainWidth * idx, terrainY, 0 );
                    }
                } else {
                    for ( int idx = 0; idx < tFull; idx++ ) {
                        drawRegionAt( terrain, 0, 0, terrainWidth, terrainHeight, 0, terrainWidth - tx + terrainWidth * idx, terrainY, 0 );
                    }
                    drawRegionAt( terrain, 0, 0, tRem, terrainHeight, 0, terrainWidth - tx + terrainWidth * tFull, terrainY, 0 );
                }
            }
        }
    }
    
    private static void prepareLevel() {
        loadLevelImages();
        reloadPending = true;
        snapCamera = true;
    }
    
    /**
     * Returns a value in the inclusive range, swapping bounds given in reverse order. For (46, 69)
     * it computes abs(nextInt) % 24 + 46.
     */
    public static int randomRange( int min, int max ) {
        if ( max == min ) {
            return min;
        } else if ( max < min ) {
            int temp = min;
            min = max;
            max = temp;
        }
        return Math.abs( random.nextInt() ) % ( max - min + 1 ) + min;
    }
    
    /**
     * Errors are ignored, so a missing splash image leaves its field null. confirmImage and
     * uiImage are loaded only once.
     */
    public static void loadSceneData() {
        try {
            splashOperator = Image.createImage( "/" + splashOperatorName );
            splashLogo = Image.createImage( "/" + splashLogoName );
            splashPublisher = Image.createImage( "/" + splashPublisherName );
            
            if ( confirmImage == null ) {
                confirmImage = Image.createImage( "/confirm.png" );
                uiImage = Image.createImage( "/ui.png" );
            }
        } catch ( Exception ex ) {
        }
    }
    
    public static void releaseSplash() {
        splashOperator = null;
        splashPublisher = null;
        splashLogo = null;
    }
    
    /**
     * Frame 0 loads the images, frames 1 to 19 show the first, 20 to 39 the second and 40 to 47
     * the third. Frame 48 releases them and asks about music.
     */
    public static void drawSplash() {
        graphics.setColor( 0xFFFFFF );
        graphics.fillRect( 0, 0, 240, 320 );
        
        if ( sceneTick == 0 ) {
            loadSceneData();
            return;
        }
        
        Image splashImg;
        if ( sceneTick < 20 ) {
            splashImg = splashOperator;
        } else if ( sceneTick < 40 ) {
            splashImg = splashPublisher;
        } else {
            splashImg = splashLogo;
        }
        
        if ( sceneTick < 48 ) {
            graphics.drawImage( splashImg, ( 240 - splashImg.getWidth() ) / 2, ( 320 - splashImg.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
            return;
        }
        
        graphics.drawImage( splashImg, ( 240 - splashImg.getWidth() ) / 2, ( 320 - splashImg.getHeight() ) / 2, Graphics.TOP | Graphics.LEFT );
        releaseSplash();
        setScene( 6 );
    }
    
    /**
     * Either answer goes through loading, which ends at the title.
     */
    public static void drawSoundPrompt() {
        graphics.setColor( 0 );
        graphics.fillRect( 0, 0, 240, 320 );
        drawPanel( 0, 4, 240, 312, false, false, false, null );
        graphics.setColor( 0xFFFFFF );
        String prompt = "开启音乐？";
        drawOutlined( graphics, prompt, 120, 160, Graphics.TOP | Graphics.HCENTER );
        drawSoftKeys();
        if ( isConfirmPressed() ) {
            musicEnabled = true;
            pendingMenu = false;
            setScene( 2 );
            return;
        }
        
        if ( isBackPressed() ) {
            musicEnabled = false;
            pendingMenu = false;
            setScene( 2 );
        }
    }
    
    /**
     * Outline: black copies at four diagonal offsets, then near-white text on top. Null or empty
     * text draws nothing.
     */
    public static void drawOutlined( Graphics graphics, String text, int x, int y, int anchor ) {
        if ( text == null ) {
            return;
        }
        if ( text.equals( "" ) ) {
            return;
        }
        graphics.setColor( 0 );
        graphics.drawString( text, x - 1, y - 1, anchor );
        graphics.drawString( text, x - 1, y + 1, anchor );
        graphics.drawString( text, x + 1, y - 1, anchor );
        graphics.drawString( text, x + 1, y + 1, anchor );
        graphics.setColor( 0xFFFFF1 );
        graphics.drawString( text, x, y, anchor );
    }
    
    /**
     * Confirm and back icons in the bottom corners, swapped along with the key roles.
     */
    public static void drawSoftKeys() {
        if ( swapSoftKeys ) {
            drawRegion( confirmImage, 0, 0, 17, 14, 0, 220, 299, 0 );
            drawRegion( confirmImage, 17, 0, 17, 14, 0, 3, 299, 0 );
            return;
        }
        drawRegion( confirmImage, 17, 0, 17, 14, 0, 220, 299, 0 );
        drawRegion( confirmImage, 0, 0, 17, 14, 0, 3, 299, 0 );
    }
    
    /**
     * Writes record 1 of the store "temp". The fields must stay in the order loadGame reads them,
     * and the arrays are written without lengths. With no player, the position is stored as -1, -1
     * on layer 1.
     */
    public static void saveGame() {
        try {
            RecordStore store = RecordStore.openRecordStore( "temp", true );
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream( bytes );
            
            out.writeBoolean( Actor.easyMode );
            out.writeInt( levelIndex );
            if ( Actor.player == null ) {
                out.writeInt( -1 );
                out.writeInt( -1 );
                out.writeInt( 1 );
            } else {
                out.writeInt( Actor.player.x );
                out.writeInt( Actor.player.y );
                out.writeInt( Actor.player.layer );
            }
            out.writeInt( Actor.checkpoint );
            out.writeInt( Actor.heroHp );
            out.writeInt( Actor.heroHpMax );
            out.writeInt( Actor.heroMp );
            out.writeInt( Actor.heroMpMax );
            out.writeInt( Actor.heroExp );
            out.writeInt( Actor.heroAttackMin );
            out.writeInt( Actor.heroAttackMax );
            out.writeInt( Actor.heroAttackBonus );
            out.writeInt( Actor.heroDefense );
            out.writeInt( Actor.heroDefenseBonus );
            out.writeInt( Actor.heroMagicAttack );
            out.writeInt( Actor.heroMagicDefense );
            out.writeInt( Actor.heroLevel );
            for ( int i = 0; i < 3; i++ ) {
                out.writeBoolean( unlockMarks[i] );
            }
            out.writeShort( Actor.bagCount );
            out.write( Actor.equipment );
            out.write( Actor.bag );
            out.write( Script.flags );
            out.flush();
            byte[] data = bytes.toByteArray();
            // The first save adds record 1; every save then overwrites it.
            if ( store.getNumRecords() < 1 ) {
                store.addRecord( data, 0, data.length );
            }
            store.setRecord( 1, data, 0, data.length );
            store.closeRecordStore();
            out.close();
            bytes.close();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Reads record 1 in saveGame's order. The player position goes into Actor's saved fields, and
     * each array is filled up to its current length.
     */
    public static void loadGame() {
        try {
            RecordStore store = RecordStore.openRecordStore( "temp", true );
            if ( store.getNumRecords() > 0 ) {
                ByteArrayInputStream bytes = new ByteArrayInputStream( store.getRecord( 1 ) );
                DataInputStream in = new DataInputStream( bytes );
                
                Actor.easyMode = in.readBoolean();
                levelIndex = in.readInt();
                Actor.savedX = in.readInt();
                Actor.savedY = in.readInt();
                Actor.savedLayer = in.readInt();
                Actor.checkpoint = in.readInt();
                Actor.heroHp = in.readInt();
                Actor.heroHpMax = in.readInt();
                Actor.heroMp = in.readInt();
                Actor.heroMpMax = in.readInt();
                Actor.heroExp = in.readInt();
                Actor.heroAttackMin = in.readInt();
                Actor.heroAttackMax = in.readInt();
                Actor.heroAttackBonus = in.readInt();
                Actor.heroDefense = in.readInt();
                Actor.heroDefenseBonus = in.readInt();
                Actor.heroMagicAttack = in.readInt();
                Actor.heroMagicDefense = in.readInt();
                Actor.heroLevel = in.readInt();
                for ( int i = 0; i < 3; i++ ) {
                    unlockMarks[i] = in.readBoolean();
                }
                Actor.bagCount = in.readShort();
                in.read( Actor.equipment );
                in.read( Actor.bag );
                in.read( Script.flags );
                in.close();
                bytes.close();
            }
            store.closeRecordStore();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * Opening with create means the store exists after the first check.
     */
    public static boolean hasSaveRecord() {
        boolean found = false;
        
        try {
            RecordStore store = RecordStore.openRecordStore( "temp", true );
            if ( store.getNumRecords() < 1 ) {
                found = false;
            } else {
                found = true;
            }
            store.closeRecordStore();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
        return found;
    }

    /**
     * Start-up and return-to-title loading, one step per frame over 9 steps. It stops the music,
     * loads strings once, unloads the level and actors, loads menu and map images, then opens the
     * title or the map intro.
     */
    public static void loadStage( int step ) {
        drawSceneTitle( step, 9, false );
        try {
            switch ( step ) {
            case 0:
            case 8:
                break;
            case 1:
                stopMusic();
                break;
            case 2:
                if ( loadPending ) {
                    loadStrings();
                }
                break;
            case 3:
                unloadLevel();
                break;
            case 4:
                unloadEntities();
                break;
            case 5:
                loadImages();
                break;
            case 6:
                if ( loadPending ) {
                    loadExtra();
                }
                break;
            case 7:
                loadMapImages();
                break;
            default:
                // From here on strings and extra data are not reloaded.
                loadPending = false;
                if ( pendingMenu ) {
                    pendingMenu = false;
                    setScene( 17 );
                    break;
                }
                setScene( 1 );
                setSubScene( 0 );
                break;
            }
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * /s.bin holds a count, that many offsets, then the tracks; track i is offsets[i+1] -
     * offsets[i] bytes. The players are created but not realized, and errors are ignored.
     */
    public static void loadSounds() {
        try {
            DataInputStream stream = new DataInputStream( "/s.bin".getClass().getResourceAsStream( "/s.bin" ) );
            int count = stream.readInt();
            int[] offsets = new int[count];
            for ( int i = 0; i < count; i++ ) {
                offsets[i] = stream.readInt();
            }
            players = new Player[3];
            for ( int i = 0; i < 3; i++ ) {
                byte[] data = new byte[offsets[i + 1] - offsets[i]];
                stream.readFully( data );
                InputStream clip = new ByteArrayInputStream( data );
                players[i] = Manager.createPlayer( clip, "audio/midi" );
                clip.close();
                Object unusedA = null;
                Object unusedB = null;
            }
            stream.close();
            Object unused = null;
        } catch ( Exception ex ) {
        }
    }
    
    /**
     * Rebuilds the player for startTrack only, after skipping the earlier tracks, and realizes and
     * prefetches it so start can begin quickly.
     */
    private static void loadMusicTrack( int startTrack ) {
        try {
            DataInputStream stream = new DataInputStream( "/s.bin".getClass().getResourceAsStream( "/s.bin" ) );
            int count = stream.readInt();
            int[] offsets = new int[count];
            for ( int i = 0; i < count; i++ ) {
                offsets[i] = stream.readInt();
            }
            int idx = 0;
            while ( idx < 3 ) {
                int size = offsets[idx + 1] - offsets[idx];
                if ( idx < startTrack ) {
                    stream.skipBytes( size );
                    idx++;
                    continue;
                }
                byte[] data = new byte[size];
                stream.readFully( data );
                InputStream clip = new ByteArrayInputStream( data );
                players[idx] = Manager.createPlayer( clip, "audio/midi" );
                clip.close();
                players[idx].realize();
                players[idx].prefetch();
                Object unusedA = null;
                Object unusedB = null;
                stream.close();
                Object unusedC = null;
                return;
            }
            return;
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * While music is off, or for track -1, only the track is remembered. Otherwise a different
     * track stops the old one, and a running player (state 400, STARTED) is restarted to loop
     * forever.
     */
    public static void playMusic( int trackIndex ) {
        if ( !musicEnabled || trackIndex == -1 ) {
            currentTrack = trackIndex;
            return;
        }
        try {
            if ( trackIndex != currentTrack ) {
                stopMusic();
            }
            currentTrack = trackIndex;
            if ( players[currentTrack] == null ) {
                loadMusicTrack( currentTrack );
            }
            if ( players[currentTrack].getState() == 400 ) {
                players[currentTrack].stop();
            }
            players[currentTrack].setLoopCount( -1 );
            players[currentTrack].start();
        } catch ( Exception ex ) {
            ex.printStackTrace();
        }
    }
    
    /**
     * A started player is stopped, a prefetched one (state 300) deallocated, then it is closed and
     * nulled, so the next play rebuilds it.
     */
    public static void stopMusic() {
        if ( currentTrack == -1 ) {
            return;
        }
        if ( players[currentTrack] == null ) {
            return;
        }
        try {
            if ( players[currentTrack].getState() == 400 ) {
                players[currentTrack].stop();
            }
            if ( players[currentTrack].getState() == 300 ) {
                players[currentTrack].deallocate();
            }
            players[currentTrack].close();
            players[currentTrack] = null;
        } catch ( Exception ex ) {
        }
    }
    
    /**
     * Requests a collection, then pauses 200 ms.
     */
    public static void collectGarbage() throws InterruptedException {
        System.gc();
        Thread.sleep( 200L );
    }
    
    /**
     * Splits text into textLines at '|' or newline, or when a line's width reaches maxWidth,
     * consuming the separator; "AB|CD" gives "AB" and "CD". The first pass only counts lines, so
     * unfilled slots stay null, which is why the drawing loops skip null entries.
     */
    public static void wrapText( String text, int maxWidth ) {
        int lineStart = 0;
        int lineWidth = 0;
        String copy = text;
        int lines = 1;

        for ( int k = 0; k < copy.length(); k++ ) {
            if ( copy.charAt( k ) == '|' || copy.charAt( k ) == '\n' || lineWidth >= maxWidth ) {
                lines++;
                lineWidth = 0;
            }
            lineWidth = lineWidth + font.charWidth( copy.charAt( k ) );
        }

        textLines = new String[lines];
        int row = 0;
        int pos = 0;
        int rowWidth = 0;
        while ( pos < copy.length() ) {
            while ( pos < copy.length() && copy.charAt( pos ) != '|' && copy.charAt( pos ) != '\n' && rowWidth < maxWidth ) {
                rowWidth = rowWidth + font.charWidth( copy.charAt( pos ) );
                pos++;
            }

            textLines[row] = copy.substring( lineStart, pos );
            row++;
            rowWidth = 0;

            if ( pos < copy.length() && ( copy.charAt( pos ) == '|' || copy.charAt( pos ) == '\n' ) ) {
                pos++;
            }

            lineStart = pos;
        }
    }
    
    /**
     * Sets one wipe cell per frame while walking a square spiral. The first ring, side 4, takes 12
     * frames from [0][0] around to [1][0]. The ring after it, side 2, covers [1][1], [1][2],
     * [2][2] and [2][1]. After that moveCount is 2, so 16 frames set every cell. The grid is then
     * redrawn, each true cell as a 16 px square in every 64x64 block.
     */
    public static void updateGrid( boolean filled ) {
        switch ( moveDir ) {
        case 0:
            gridRow = moveCount;
            gridCol = moveCount;
            if ( moveOffset < moveLimit - 1 ) {
                moveOffset++;
                if ( moveOffset == moveLimit - 1 ) {
                    moveDir = 1;
                }
            }
            
            gridCells[gridRow][gridCol + moveOffset - 1] = filled;
            if ( moveDir == 1 ) {
                gridCol += moveOffset;
                moveOffset = 0;
            }
            break;
        case 1:
            if ( moveOffset < moveLimit - 1 ) {
                moveOffset++;
                if ( moveOffset == moveLimit - 1 ) {
                    moveDir = 2;
                }
            }
            gridCells[gridRow + moveOffset - 1][gridCol] = filled;
            if ( moveDir == 2 ) {
                gridRow += moveOffset;
                moveOffset = 0;
            }
            break;

        case 2:
            if ( Math.abs( moveOffset ) < moveLimit - 1 ) {
                moveOffset--;
                if ( Math.abs( moveOffset ) == moveLimit - 1 ) {
                    moveDir = 3;
                }
            }
            gridCells[gridRow][gridCol + moveOffset + 1] = filled;
            if ( moveDir == 3 ) {
                gridCol += moveOffset;
                moveOffset = 0;
            }
            break;

        case 3:
            if ( Math.abs( moveOffset ) < moveLimit - 1 ) {
                moveOffset--;
                if ( Math.abs( moveOffset ) == moveLimit - 1 ) {
                    moveDir = 0;
                }
            }
            gridCells[gridRow + moveOffset + 1][gridCol] = filled;
            if ( moveDir == 0 ) {
                gridRow += moveOffset;
                moveOffset = 0;
                if ( moveCount <= 1 ) {
                    moveLimit -= 2;
                    moveCount++;
                }
            }
            break;
        default:
            break;
        }
        
        graphics.setColor( 0 );
        for ( int row = 0; row < gridCells.length; row++ ) {
            for ( int col = 0; col < gridCells[row].length; col++ ) {
                if ( gridCells[row][col] ) {
                    for ( int cellX = 0; cellX < 5; cellX++ ) {
                        for ( int cellY = 0; cellY < 5; cellY++ ) {
                            graphics.fillRect( 16 * row + 64 * cellX, 16 * col + 64 * cellY, 16, 16 );
                        }
                    }
                }
            }
        }
    }
}
