/*
 * Entry point that creates the MainCanvas on the first startApp only, then makes it current and
 * activates it on every start or resume. destroyApp closes the save data, and exit runs it before
 * telling the platform the MIDlet is finished.
 */
package game;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/**
 * The MIDlet: shows the one MainCanvas.
 */
public class App extends MIDlet {

    private static App instance;
    private MainCanvas canvas;

    public App() {
        instance = this;
    }

    public static App getInstance() {
        return instance;
    }

    protected void startApp() {
        if (canvas == null) {
            canvas = new MainCanvas();
        }
        Display.getDisplay(this).setCurrent(canvas);
        canvas.activate();
    }

    protected void pauseApp() {
    }

    /** The settings are written and the save closed. */
    protected void destroyApp(boolean unconditional) {
        SaveData.close();
    }

    public void vibrate(int ms) {
        Display.getDisplay(this).vibrate(ms);
    }

    public void exit() {
        destroyApp(true);
        notifyDestroyed();
    }
}
