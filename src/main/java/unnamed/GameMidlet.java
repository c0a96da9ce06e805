package unnamed;

import javax.microedition.lcdui.Display;

import com.cyreria.ScreenModule;
import com.cyreria.SkinnerMidlet;

/**
 * Game 1 (golf) in the pack: the host of GameScreen, in the place of the game's own MIDlet.
 */
public class GameMidlet extends ScreenModule {
    /** The pack's display, used by GameScreen for vibration. */
    public static Display device;
    private GameScreen screen;

    public void start() {
        // The screen is made once and kept, so a later start reuses it.
        if (screen == null) {
            screen = new GameScreen();
            screen.host = this;
            // device is set only on that first start.
            device = SkinnerMidlet.instance.getDisplay();
        }
        SkinnerMidlet.instance.setScreen(screen);
        screen.startLoop();
    }

    public void stop() {
        if (screen != null) {
            // The screen is told it is hidden before the thread is cleared; with no screen yet,
            // only clearThread runs.
            screen.hideNotify();
        }
        GameScreen.clearThread();
    }

    public void onActiveChange(boolean active) {
        // Becoming active again does nothing here.
        if (!active) {
            stop();
        }
    }

    protected void draw() {
    }

    /** Opens the operator URL through the pack. */
    public boolean hasResource(String url) {
        return requestPlatform(url);
    }

    public void setQuitting(boolean quitting) {
        // Only true resets; false leaves the game as it is.
        if (quitting) {
            resetGame();
        }
    }

    public void quit() {
        resetGame();
    }
}
