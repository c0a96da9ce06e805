package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The scene shown once a difficulty is chosen. It names the chosen difficulty; the game that
 * would follow it is not part of this code.
 */
public final class Settings extends Scene {

    /** 0 easy, 1 medium, 2 hard; -1 while nothing is chosen. */
    public static int difficulty = -1;

    /** Row colours of the difficulty menu, easy to hard. */
    public static int[] normalColors = new int[]{0x2E7D32, 0xC77C02, 0xB71C1C};

    public static int[] highlightColors = new int[]{0x43A047, 0xF5A623, 0xE53935};

    private static TextLabel title;

    /** Difficulty names are strings 0 to 2 of the language file. */
    public static final String getDifficultyName(int index) {
        // The "" + turns a null string into "null".
        return "" + Language.getString(index);
    }

    /** Takes up the chosen difficulty, naming it in the scene. */
    public static final void applySettings() {
        // Made anew each time, since its width depends on the name; MainMenu.instance must already
        // exist.
        title = new TextLabel(MainMenu.instance.bodyFont, getDifficultyName(difficulty));
    }

    public void paint(Graphics g) {
        // Placed at paint time, centred across the screen and 40 design pixels down.
        title.bounds.x = (short) ((Display2.screenWidth - title.bounds.width) / 2);
        title.bounds.y = (short) Display2.scale(40);
        title.paint(g);
    }
}
