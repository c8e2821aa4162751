import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the game canvas and starts its loader and repaint tasks.
 */
public class AppState extends MIDlet {
    public static AppState instance;
    /**
     * Read on every pass of GameCanvas.run(); true ends the loader and repaint threads.
     */
    public static boolean exitRequested = false;

    public AppState() {
        instance = this;
    }

    protected void startApp() {
        Display.getDisplay(this).setCurrent(GameCanvas.instance);
        GameCanvas.runTask(-2);
        GameCanvas.runTask(-1);
    }

    protected void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        GameUtil.stopAll();
        exitRequested = true;
        notifyDestroyed();
    }
}
