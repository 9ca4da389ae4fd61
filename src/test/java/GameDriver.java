import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

import org.microemu.app.Headless;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Starts the real MIDlet `Game` in MicroEmulator without a display (once per test JVM) and drives
 * `GameScreen.instance` with key events, waiting on the game's own frame loop.
 */
public class GameDriver {
    public static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, LSK = -6, RSK = -7;
    private static ByteArrayOutputStream errors;

    public static interface Check {
        boolean ok();
    }

    /** Starts the MIDlet and answers the music question with "off"; returns on the title. */
    public static void startToTitle() {
        if (GameScreen.instance == null) {
            errors = new ByteArrayOutputStream();
            final PrintStream err = System.err;
            System.setErr(new PrintStream(new java.io.OutputStream() {
                public void write(int b) {
                    errors.write(b);
                    err.write(b);
                }
            }, true));
            Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "Game"});
        }
        waitFor("music question", new Check() { public boolean ok() { return GameScreen.screenState == 6; } }, 20);
        press(RSK);
        waitForTitle();
    }

    public static void waitForTitle() {
        waitFor("title", new Check() { public boolean ok() {
            return GameScreen.screenState == 1 && GameScreen.subScreen == 0; } }, 30);
    }

    public static void waitFor(String what, Check check, int seconds) {
        long end = System.currentTimeMillis() + seconds * 1000L;
        while (!check.ok()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what + " (screen " + GameScreen.screenState + ")");
            }
            sleep(20);
        }
    }

    public static void waitScreen(final int screen, int seconds) {
        waitFor("screen " + screen, new Check() { public boolean ok() { return GameScreen.screenState == screen; } }, seconds);
    }

    /** Waits for the given number of game frames. */
    public static void frames(int n) {
        final int target = GameScreen.frameCount < 0 ? 0 : (int)GameScreen.frameCount + n;
        waitFor(n + " frames", new Check() { public boolean ok() { return GameScreen.frameCount >= target; } }, 5 + n / 5);
    }

    public static void press(int key) {
        GameScreen.instance.keyPressed(key);
        frames(2);
        GameScreen.instance.keyReleased(key);
        frames(2);
    }

    public static void hold(int key, int n) {
        GameScreen.instance.keyPressed(key);
        frames(n);
        GameScreen.instance.keyReleased(key);
        frames(1);
    }

    /** Title menu: opens it from "press any key" and picks item n (0 new game ... 4 exit). */
    public static void titleItem(int n) {
        if (GameScreen.introStep == 0) {
            press('5');
        }
        while (GameScreen.menuCursor != n) {
            press(DOWN);
        }
        press(LSK);
    }

    /** New game without the tutorial: difficulty, prologue skipped, "no"; waits for play. */
    public static void newGame(boolean tutorial) {
        titleItem(0);
        waitScreen(12, 5);
        press(LSK);
        waitScreen(15, 5);
        press(LSK);
        waitScreen(16, 5);
        press(tutorial ? LSK : RSK);
        // without the tutorial, the chapter intro's dialogue over the map waits for fire
        long end = System.currentTimeMillis() + 60000L;
        while (GameScreen.screenState != 3 && System.currentTimeMillis() < end) {
            if (GameScreen.screenState == 8 && GameScreen.overlayState == 4) {
                press(FIRE);
            }
            frames(1);
        }
        assertScreen(3);
        // an arrow pressed within 10 ticks of a new screen counts as a double tap
        ticks(12);
    }

    /** From play: the system menu's last item, "quit", back to the title. */
    public static void quitToTitle() {
        press(RSK);
        assertScreen(1);
        for (int i = 0; i < 3; ++i) {
            press(DOWN);
        }
        press(LSK);
        waitForTitle();
    }

    /** Press and release between two frames; the game still sees the press once. */
    public static void tap(int key) {
        GameScreen.instance.keyPressed(key);
        GameScreen.instance.keyReleased(key);
    }

    public static void doubleTap(int key) {
        ticks(6);
        tap(key);
        ticks(2);
        tap(key);
        ticks(2);
    }

    /**
     * Waits for n more drawn frames. GameScreen.screenTick counts them (a new screen restarts it);
     * frameCount can run ahead of the drawing when the machine is busy.
     */
    public static void ticks(int n) {
        final int start = GameScreen.screenTick;
        final int end = start + n;
        waitFor(n + " ticks", new Check() { public boolean ok() {
            return GameScreen.screenTick >= end || GameScreen.screenTick < start; } }, 5 + n / 5);
    }

    /** Loads stage n the way script command 8 does and waits for play. */
    public static void loadStage(int n) {
        GameScreen.handleCommand(8, new short[] {(short)n, 0});
        waitScreen(3, 60);
    }

    /** Walks the player along his lane until his x passes `x` (left or right). */
    public static void walkTo(final int x) {
        final int key = Unit.player.posX < x ? RIGHT : LEFT;
        GameScreen.instance.keyPressed(key);
        waitFor("x " + x, new Check() { public boolean ok() {
            return key == RIGHT ? Unit.player.posX >= x : Unit.player.posX <= x; } }, 30);
        GameScreen.instance.keyReleased(key);
        frames(3);
    }

    /** Fails when the game code printed a stack trace (music device errors aside). */
    public static void assertNoGameException() {
        String log = errors == null ? "" : errors.toString();
        String[] lines = log.split("\n");
        for (int i = 0; i < lines.length; ++i) {
            if (lines[i].indexOf("Exception") >= 0 && lines[i].indexOf("Midi") < 0 && lines[i].indexOf("SourceDataLine") < 0
                    && lines[i].indexOf("LineUnavailable") < 0) {
                fail("game printed: " + lines[i] + (i + 1 < lines.length ? lines[i + 1] : ""));
            }
        }
    }

    public static void assertScreen(int screen) {
        assertEquals("screen", screen, GameScreen.screenState);
    }

    public static void sleep(int ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new RuntimeException(e);
        }
    }
}
