package unnamed;

import javax.microedition.lcdui.Graphics;

/** What the game needs from the device it runs on. */
public final class Platform {

    public static Platform instance = new Platform();

    /** The state GameApp2 goes back to after leaving the game: the menus. */
    public static int mainState = 1;

    public boolean soundEnabled = true;

    /** A MIDlet may always close itself. */
    public static final boolean canExit() {
        return true;
    }

    /** Game 2 plays no sound, so only the choice is kept. */
    public final void setSound(boolean on) {
        soundEnabled = on;
    }

    /** A restart locks medium and hard again. */
    public final void resetProgress() {
        for (int i = 0; i < GameState.levelUnlocked.length; ++i) {
            // Only index 0, easy, stays open.
            GameState.levelUnlocked[i] = i == 0;
        }
    }

    /** Forgets the game under way, so choosing a difficulty starts a new one. */
    public final void clearProgress() {
        // Only the started flag is cleared; unlocked levels are kept.
        MainMenu.started = false;
    }

    /** Draws text centred across the screen with its top at y. */
    public static final void drawLabel(Graphics g, BitmapFont font, String text, int y) {
        // A text wider than the screen gets a negative x and is cut at both sides.
        font.drawString(g, text, (Display2.screenWidth - font.stringWidth(text)) / 2, y, Display2.textColor);
    }
}
