package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Shows one scene at a time, moves through menus with the keys and asks the game what the chosen
 * items and the answers of its dialog do.
 */
public abstract class GameBase implements EventHandler {

    public static boolean hasSavedGame = false;

    public Scene currentScene;

    /** Set when the menu's art is loaded and may be drawn. */
    public boolean ready = false;

    public Image background;

    /** The screen is cleared to this colour before each frame; -1 leaves it as it is. */
    public int backColor = -1;

    /** Soft keys shown and in use: bit 1 the right one (back), bit 2 the left one. */
    public int softKeys = 0;

    public int buttonHeight;

    public AnimSprite buttonSprite;

    public AnimSprite buttonIcon;

    public BitmapFont bodyFont;

    public BitmapFont smallFont;

    /** The dialog of showMessage. */
    public TextBox choiceMenu = new TextBox();

    /** Event of the dialog's second answer, or -1 when it has only one. */
    public int choice = -1;

    /** Event of the dialog's first answer. */
    public int confirmEvent;

    /** The scene the dialog goes back to when it is answered. */
    public Scene choiceReturn;

    /** Shown by showMainMenuAgain after the main menu. */
    public Scene nextScreen;

    public abstract void onSetScene(Scene scene);

    public abstract void onButtonPressed(Scene scene, MenuItem item);

    public abstract void handleEvent(int event);

    public abstract void showMainMenu();

    public void showScene(Scene scene) {
        if (currentScene != null) {
            // The old scene is detached before the new one is attached, so it no longer passes its
            // items here.
            currentScene.handler = null;
            currentScene.releaseChildren();
        }
        currentScene = scene;
        if (scene != null) {
            scene.handler = this;
            // relayout runs before onSetScene, so the game sees the scene already laid out.
            scene.relayout();
        }
        onSetScene(scene);
    }

    public final void switchScene(Scene scene) {
        showScene(scene);
    }

    /** An item was chosen: an item made with a scene opens it, then the game is told. */
    public final void handleEvent(Scene scene, MenuItem item) {
        if (item.target != null) {
            // The scene is switched first, so onButtonPressed runs with the target already
            // current.
            switchScene(item.target);
        }
        onButtonPressed(scene, item);
    }

    /** The scene was left with the back key. */
    public final void handleDetach(Scene scene) {
        returnToMenu();
    }

    public final void returnToMenu() {
        showMainMenu();
    }

    public final void showMainMenuAgain() {
        // The main menu is shown first and then replaced by nextScreen, which is cleared so it
        // opens only once.
        showMainMenu();
        if (nextScreen != null) {
            switchScene(nextScreen);
            nextScreen = null;
        }
    }

    /** Loads a PNG as the background; a missing one leaves it null. */
    public final void setBackground(String path) {
        background = ImageBank.loadImage(path);
    }

    /**
     * Shows text with two answers: the left soft key (or fire) raises handleEvent(first), the right
     * one handleEvent(second). A second of -1 leaves only the first answer. The flag is not used.
     */
    public final void showMessage(String text, int first, int second, boolean flag) {
        // Taken before switching, so it is the scene under the dialog.
        choiceReturn = currentScene;
        confirmEvent = first;
        choice = second;
        // The dialog leaves one button height free above and below it for the soft keys.
        choiceMenu.bounds.y = (short) buttonHeight;
        choiceMenu.bounds.height = (short) (Display2.screenHeight - 2 * buttonHeight);
        choiceMenu.view.anchor = Graphics.HCENTER | Graphics.VCENTER;
        choiceMenu.view.clear();
        choiceMenu.view.append(bodyFont, text);
        choiceMenu.finish();
        switchScene(choiceMenu);
    }

    public void handleKey(int key) {
        int bits = Display2.keyBits(key);
        Scene scene = currentScene;
        // While the dialog is shown only its answers are read; up, down and back do nothing.
        if (currentScene == choiceMenu) {
            if ((bits & (Display2.FIRE | Display2.SOFT_LEFT)) != 0) {
                // The scene goes back before the event runs, so a scene the event opens is not
                // replaced.
                switchScene(choiceReturn);
                handleEvent(confirmEvent);
            } else if ((bits & Display2.SOFT_RIGHT) != 0 && choice != -1) {
                switchScene(choiceReturn);
                handleEvent(choice);
            }
        } else if ((bits & Display2.SOFT_RIGHT) != 0 && (softKeys & 1) != 0) {
            handleDetach(currentScene);
        } else if (currentScene instanceof Menu) {
            Menu menu = (Menu) currentScene;
            if ((bits & Display2.UP) != 0) {
                menu.moveSelection(-1);
            }
            if ((bits & Display2.DOWN) != 0) {
                menu.moveSelection(1);
            }
            if ((bits & (Display2.FIRE | Display2.SOFT_LEFT)) != 0) {
                menu.handler.handleEvent(menu, menu.getSelected());
            }
        }
        // Compared with the scene from before the key, so any switch made above counts.
        if (currentScene != scene) {
            // The key is used up, so the scene it opened does not take it as well.
            Display2.pressedKeys = 0;
        }
    }

    public void updateFrame() {
        if (currentScene != null) {
            currentScene.update();
        }
    }

    public void paintScene(Graphics g) {
        if (currentScene != null) {
            currentScene.paint(g);
        }
    }

    /**
     * Draws a soft key: frame of the button sprite in the bottom corner of its side (0 left, 1
     * right) with the text at y. The kind (0 yes, 1 no, 2 back) looks the same.
     */
    public final void drawSoftKey(Graphics g, int side, String text, int y, int frame, int kind) {
        int width = buttonSprite.getWidth(frame);
        // Two pixels in from the left or the right edge.
        int x = side == 0 ? 2 : Display2.screenWidth - width - 2;
        buttonSprite.draw(g, frame, x, Display2.screenHeight - buttonHeight);
        // The text is centred on the frame's width.
        smallFont.drawString(g, text, x + (width - smallFont.stringWidth(text)) / 2, y, Display2.textColor);
    }
}
