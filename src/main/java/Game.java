import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: the program's start. It creates the one GameScreen, makes it current and starts its
 * frame loop; GameScreen's `run()` ends the MIDlet through `destroyApp` when the player quits.
 */
public class Game
extends MIDlet {
    public static Game instance;
    private GameScreen screen;

    public Game() {
        instance = this;
    }

    protected void startApp() {
        if (screen == null) {
            screen = new GameScreen(this);
            Display.getDisplay(this).setCurrent(screen);
            new Thread(screen).start();
        } else {
            Display.getDisplay(this).setCurrent(screen);
        }
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        this.notifyDestroyed();
    }
}
