/*
 * Runs the game's front end as one scene controller: the animated title screen, the main, options,
 * language, about, pause, confirm and difficulty menus, the text panels, and the soft-key hints
 * drawn over them. loadAssets builds the fonts, sprites and menu trees once, and refreshLabels
 * fills their labels from the current language. onSetScene sets the softKeys bit mask and rebuilds
 * a panel's text whenever it is shown, and paintHints reads that mask back. Key presses, button
 * presses and numbered events drive scene changes and data loading. Most state is static and
 * shared, and saveState and loadState must stay in matching order.
 */
package unnamed;

import com.slg.j2me.game.GameApp2;
import com.slg.j2me.lib.sys.Application2;
import com.cyreria.SkinnerMidlet;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A single live instance is published through the static instance field by the constructor, so
 * static code and other classes reach it that way.
 */
public final class MainMenu extends GameBase {
    public static MainMenu instance;
    public static int tickCounter = 0;
    public static boolean paused = false;
    public static boolean started = false;
    public static int menuMode = 0;
    public static boolean inBackground = false;
    public static boolean vibrationEnabled = true;
    public static Settings settingsScene;
    /**
     * Root menu; its bounds set in loadAssets are copied to the language menu and anchor the
     * layout of every other panel.
     */
    public static Menu mainMenu = new Menu();
    private static Menu optionsMenu = new Menu();
    public static Menu aboutMenu = new Menu();
    public static Menu pauseMenu = new Menu();
    public static Menu confirmMenu = new Menu();
    public static Menu difficultyMenu = new Menu();
    public static FadeTransition transition;
    public static TextBox scoreBox = new TextBox();
    public static TextBox resultBox = new TextBox();
    public static TextView messageBox = new TextView();
    public static TextBox errorBox = new TextBox();
    private static Menu languageMenu = new Menu();
    private static MenuItem languageButton = new MenuItem(languageMenu);
    private static MenuItem languageHeader = new MenuItem(false);
    /**
     * One button per locale, in the same order as Language.localeNames; created in loadAssets
     * before refreshLabels gives them labels.
     */
    private static MenuItem[] localeButtons;
    private static TextBox helpBox = new TextBox();
    private static TextBox storyBox = new TextBox();
    private static TextBox versionBox = new TextBox();
    public static TextView creditsText = new TextView();
    public static AnimSprite menuBar;
    public static AnimSprite menuHeader;
    public static AnimSprite leftArrow;
    public static AnimSprite rightArrow;
    public static AnimSprite pointer;

    static {
        new MenuItem(false);
    }

    public static MenuItem pauseHeader = new MenuItem(false);
    public static MenuItem quitButton = new MenuItem(true);
    public static MenuItem helpButton = new MenuItem(true);
    public static MenuItem startButton = new MenuItem(true);
    private static MenuItem confirmHeader = new MenuItem(false);
    private static MenuItem restartButton = new MenuItem(true);
    private static MenuItem cancelButton = new MenuItem(true);
    private static MenuItem difficultyHeader = new MenuItem(false);
    private static MenuItem easyButton = new MenuItem(true);
    private static MenuItem mediumButton = new MenuItem(true);
    private static MenuItem hardButton = new MenuItem(true);
    private static MenuItem optionsButton = new MenuItem(optionsMenu);
    private static MenuItem aboutButton = new MenuItem(aboutMenu);
    private static MenuItem moreGamesButton = new MenuItem(true);
    private static MenuItem optionsHeader = new MenuItem(false);
    private static MenuItem vibrationToggle = new MenuItem(true);
    private static MenuItem aboutHeader = new MenuItem(false);
    private static MenuItem helpPanelButton = new MenuItem(helpBox);

    static {
        new MenuItem(false);
    }

    private static MenuItem storyPanelButton = new MenuItem(storyBox);
    private static MenuItem creditsPanelButton = new MenuItem(creditsText);
    private static MenuItem versionPanelButton = new MenuItem(versionBox);
    private static TextLabel vibrationLabel;
    private static SpriteWidget vibrationIcon;
    public static ImageBank menuAnims;
    public static ImageBank menuBarAnims;
    /**
     * Y of the soft-key hint row: screen height less the button icon's height and a 2 pixel
     * margin.
     */
    public static short bottomRowY;
    public static short panelY;
    public static short panelHeight;
    /**
     * Scene shown once the message queue empties; when null, handleKey advances GameApp2 to its
     * next mode instead.
     */
    private Scene returnScene;
    public Image titleBg = null;
    public Image titleImage = null;
    public Image[] skyImages = new Image[2];
    /**
     * Horizontal sky tile positions in 16.16 fixed point; initTitle sets the second to the first
     * image's width.
     */
    public int[] skyOffsets = new int[2];
    public int skyScroll = 0;
    /**
     * Written and read as four ints by saveState and loadState, so changing its length changes the
     * save layout.
     */
    public static int[] levelUnlocks = new int[]{12, 4, 2, 0};
    /**
     * Message codes used as a stack: showNextMessage decrements pendingCount and then reads that
     * slot, so the last code stored is shown first.
     */
    private static int[] pendingMessages = new int[4];
    private static int pendingCount = 0;
    public static boolean cheatEnabled = false;
    public int cheatIndex = 0;
    /**
     * Key codes that must be pressed in this exact order, checked one at a time by handleKey
     * through cheatIndex.
     */
    public static final int[] cheatKeys = new int[]{56, 55, 49, 52, 51, 56};
    /**
     * Milliseconds kept within one second by updateFrame and updateTitle; values above 500 make
     * the title prompt and difficulty highlight show, which gives a one-second blink.
     */
    private static int elapsedTime = 0;
    /**
     * Title and header Y in 16.16 fixed point, eased toward titleTargetY each frame in paintScene.
     */
    public int titleY = 0;
    public int titleTargetY = 0;
    public int[] slideOffsets = new int[2];
    /**
     * Pointer position in 16.16 fixed point, eased toward the selected item in paintPointer.
     */
    public int pointerX = 0;
    public static int pointerY = 0;
    public int pointerPhase = 0;

    public MainMenu() {
        instance = this;
        // The first slide offset starts one screen width to the left, off screen.
        slideOffsets[0] = -Display2.screenWidth;
    }

    public final void exit() {
        // Queues state 0 as the state to follow, then switches to state 2.
        GameApp2.instance.setNextState(0);
        GameApp2.changeState(2);
    }

    public final void loadAssets() {
        // The small font always comes from its bank; the body font falls back to the same object
        // when the game font bank has no "gamefont" set.
        ImageBank smallFontBank = new ImageBank("/display-small.is.anim", false, true, true);
        smallFont = new BitmapFont(smallFontBank, "display-small");
        ImageBank gameFontBank;
        if ((gameFontBank = new ImageBank("/gamefont.is.anim", false, true, true)).getSet("gamefont") != null) {
            bodyFont = new BitmapFont(gameFontBank, "gamefont");
            bodyFont.offsetX = 0;
            bodyFont.offsetY = 0;
        } else {
            bodyFont = smallFont;
        }

        // Runs after the fallback, so when bodyFont and smallFont are the same object both lines
        // set one field.
        bodyFont.spacing = 0;
        smallFont.spacing = 0;
        menuBarAnims = new ImageBank("/menubars.is.anim", false, true, false);
        menuBar = menuBarAnims.getSet("bar");
        menuHeader = menuBarAnims.getSet("menu-header");
        menuAnims = new ImageBank("/menu.is.anim", false, true, false);
        buttonSprite = menuAnims.getSet("button");
        buttonIcon = menuAnims.getSet("button-icon");
        // These getSet calls keep no result; only the sets stored in fields are used later in this
        // class.
        menuAnims.getSet("stick");
        leftArrow = menuAnims.getSet("left-tri");
        rightArrow = menuAnims.getSet("right-tri");
        menuAnims.getSet("lock");
        menuAnims.getSet("confetti");
        pointer = menuAnims.getSet("pointer");
        new SpriteWidget(leftArrow, 0);
        new SpriteWidget(rightArrow, 0);
        Application2.resetTimer();
        setBackground("/slglogo.png");
        // Button height drives the rest of the layout: the main menu fills from just under the
        // header down to one button height above the bottom, plus 4 pixels.
        super.buttonHeight = buttonSprite.getHeight(0);
        mainMenu.bounds.y = (short) (menuHeader.getHeight(0) + 2);
        mainMenu.bounds.height = (short) (Display2.screenHeight - mainMenu.bounds.y - super.buttonHeight + 4);
        // Sub-panels start a scaled 8 pixels below the main menu top but keep its height, so all
        // of them share one vertical frame.
        panelY = (short) (mainMenu.bounds.y + Display2.scale(8));
        panelHeight = mainMenu.bounds.height;
        storyBox.bounds.y = helpBox.bounds.y = versionBox.bounds.y = confirmMenu.bounds.y = pauseMenu.bounds.y = optionsMenu.bounds.y = aboutMenu.bounds.y = difficultyMenu.bounds.y = resultBox.bounds.y = panelY;
        storyBox.bounds.height = helpBox.bounds.height = versionBox.bounds.height = confirmMenu.bounds.height = pauseMenu.bounds.height = optionsMenu.bounds.height = aboutMenu.bounds.height = difficultyMenu.bounds.height = resultBox.bounds.height = panelHeight;
        creditsText.bounds.y = panelY;
        creditsText.bounds.height = panelHeight;
        // Full-screen boxes leave room only for the button row at the bottom.
        errorBox.view.bounds.height = messageBox.bounds.height = scoreBox.bounds.height = (short) (Display2.screenHeight - super.buttonHeight + 4);
        bottomRowY = (short) (Display2.screenHeight - buttonIcon.getHeight(0) - 2);

        // If Settings fails to construct, the stack trace is printed and settingsScene stays null;
        // later switches to it then receive null.
        try {
            settingsScene = new Settings();
        } catch (Exception e) {
            e.printStackTrace();
        }

        localeButtons = new MenuItem[Language.localeCount];

        for (int i = 0; i < Language.localeCount; ++i) {
            localeButtons[i] = new MenuItem(true);
        }

        // Must come after localeButtons exists, because refreshLabels writes each locale button's
        // label.
        refreshLabels();
        pauseMenu.add(pauseHeader);
        pauseMenu.add(quitButton);
        pauseMenu.add(helpButton);
        mainMenu.add(startButton);
        mainMenu.add(optionsButton);
        mainMenu.add(aboutButton);
        mainMenu.add(versionPanelButton);
        mainMenu.add(moreGamesButton);
        confirmMenu.add(confirmHeader);
        confirmMenu.add(restartButton);
        confirmMenu.add(cancelButton);
        difficultyMenu.add(difficultyHeader);
        difficultyMenu.add(easyButton);
        difficultyMenu.add(mediumButton);
        difficultyMenu.add(hardButton);
        // Only the difficulty menu is laid out here explicitly.
        difficultyMenu.layout();
        optionsMenu.add(optionsHeader);
        optionsMenu.add(vibrationToggle);
        optionsMenu.add(languageButton);
        // The language menu shares the main menu's frame instead of the sub-panel frame set above.
        languageMenu.bounds.y = mainMenu.bounds.y;
        languageMenu.bounds.height = mainMenu.bounds.height;
        languageMenu.add(languageHeader);

        for (int i = 0; i < Language.localeCount; ++i) {
            languageMenu.add(localeButtons[i]);
        }

        aboutMenu.add(aboutHeader);
        aboutMenu.add(helpPanelButton);
        aboutMenu.add(storyPanelButton);
        aboutMenu.add(creditsPanelButton);
        // The fade is placed one full screen height down, just below the visible area, before it
        // starts.
        transition = new FadeTransition();
        transition.bounds.height = (short) Display2.screenHeight;
        transition.bounds.y = (short) Display2.screenHeight;
        transition.start();
    }

    /**
     * Rebuilds every label from the current language, so it runs at load and again after a
     * language change; the menu trees keep the same items and only their labels are replaced.
     */
    public final void refreshLabels() {
        pauseHeader.label = new TextLabel(bodyFont, "" + Language.getString(28));
        quitButton.label = new TextLabel(bodyFont, "" + Language.getString(12));
        helpButton.label = new TextLabel(bodyFont, "" + Language.getString(11));
        startButton.label = new TextLabel(bodyFont, "" + Language.getString(10));
        optionsButton.label = new TextLabel(bodyFont, "" + Language.getString(14));
        aboutButton.label = new TextLabel(bodyFont, "" + Language.getString(15));
        versionPanelButton.label = new TextLabel(bodyFont, "" + Language.getString(37));
        moreGamesButton.label = new TextLabel(bodyFont, "" + Language.getString(16));
        confirmHeader.label = new TextLabel(bodyFont, "" + Language.getString(17));
        restartButton.label = new TextLabel(bodyFont, "" + Language.getString(18));
        // Difficulty choices are given three quarters of the screen width, e.g. 180 pixels on a
        // 240 pixel screen.
        short choiceWidth = (short) (Display2.screenWidth * 3 / 4);
        difficultyHeader.label = new ChoiceLabel(Graphics.HCENTER, bodyFont, "" + Language.getString(19));
        easyButton.label = new ChoiceLabel(Graphics.HCENTER, bodyFont, Settings.getDifficultyName(0));
        mediumButton.label = new ChoiceLabel(Graphics.HCENTER, bodyFont, Settings.getDifficultyName(1));
        hardButton.label = new ChoiceLabel(Graphics.HCENTER, bodyFont, Settings.getDifficultyName(2));
        easyButton.label.bounds.width = choiceWidth;
        mediumButton.label.bounds.width = choiceWidth;
        hardButton.label.bounds.width = choiceWidth;
        cancelButton.label = new TextLabel(bodyFont, "" + Language.getString(19));

        for (int i = 0; i < Language.localeCount; ++i) {
            localeButtons[i].label = new TextLabel(bodyFont, Language.localeNames[i]);
        }

        languageHeader.label = new TextLabel(bodyFont, "" + Language.getString(9));
        languageButton.label = new TextLabel(bodyFont, "" + Language.getString(9));
        optionsHeader.label = new TextLabel(bodyFont, "" + Language.getString(14));
        vibrationLabel = new TextLabel(bodyFont, "" + Language.getString(33) + " ");
        // A new icon starts at frame 0; onButtonPressed re-syncs its frame to vibrationEnabled
        // when the options menu is opened.
        vibrationIcon = new SpriteWidget(buttonIcon, 0);
        WidgetGroup group;
        (group = new WidgetGroup(Graphics.HCENTER, true)).add(vibrationLabel, vibrationLabel.bounds.width / 2);
        group.add(vibrationIcon, vibrationLabel.bounds.width + vibrationIcon.bounds.width / 2);
        group.bounds.width = (short) (vibrationLabel.bounds.width + vibrationIcon.bounds.width);
        group.bounds.height = FixedMath.max(vibrationLabel.bounds.height, vibrationIcon.bounds.height);
        group.finish();
        vibrationToggle.label = group;
        aboutHeader.label = new TextLabel(bodyFont, "" + Language.getString(15));
        helpPanelButton.label = new TextLabel(bodyFont, "" + Language.getString(34));
        storyPanelButton.label = new TextLabel(bodyFont, "" + Language.getString(35));
        helpBox.view.anchor = Graphics.HCENTER;
        storyBox.view.anchor = Graphics.HCENTER;
        creditsPanelButton.label = new TextLabel(bodyFont, "" + Language.getString(36));
        creditsText.anchor = Graphics.HCENTER;
        versionBox.view.anchor = Graphics.HCENTER;
    }

    /**
     * Rebuilt each time the version panel opens, using the version string read from the MIDlet
     * property.
     */
    public final void buildVersionText() {
        versionBox.view.clear();
        versionBox.view.append(bodyFont, "" + Language.getString(44));
        versionBox.view.append(smallFont, "" + Language.getString(45) + "V. " + SkinnerMidlet.instance.getGameProperty("MIDlet-Version", 2) + "\n\n\n");
        versionBox.view.append(smallFont, "" + Language.getString(46));
        String text;
        int space = (text = "" + Language.getString(47)).indexOf(32);
        // Drops the first space so the line may fit on one row
        text = new String(text.getBytes(), 0, space) + new String(text.getBytes(), space + 1, text.length() - (space + 1));
        // When the joined line is wider than the screen, strings 47 and 48 are appended unchanged;
        // otherwise both are appended with their first space removed, e.g. "A B C" becomes "AB C".
        if (smallFont.stringWidth(text) > Display2.screenWidth) {
            versionBox.view.append(smallFont, "" + Language.getString(47) + "\n\n");
            versionBox.view.append(smallFont, "" + Language.getString(48) + "\n");
        } else {
            versionBox.view.append(smallFont, text + "\n\n");
            int nextSpace = (text = "" + Language.getString(48)).indexOf(32);
            text = new String(text.getBytes(), 0, nextSpace) + new String(text.getBytes(), nextSpace + 1, text.length() - (nextSpace + 1));
            versionBox.view.append(smallFont, text + "\n");
        }
    }

    /**
     * Rebuilt each time the story panel opens: a heading in the body font, then five strings in
     * the small font.
     */
    public final void buildStoryText() {
        storyBox.view.clear();
        storyBox.view.append(bodyFont, "\n" + Language.getString(35) + "\n");
        storyBox.view.append(smallFont, "" + Language.getString(39));
        storyBox.view.append(smallFont, "" + Language.getString(40));
        storyBox.view.append(smallFont, "" + Language.getString(41));
        storyBox.view.append(smallFont, "" + Language.getString(42));
        storyBox.view.append(smallFont, "" + Language.getString(43));
    }

    public final void buildHelpText() {
        helpBox.view.clear();
        helpBox.view.append(bodyFont, "\n" + Language.getString(34) + "\n");
        helpBox.view.append(smallFont, "" + Language.getString(38) + "\n\n");
    }

    /**
     * Rebuilt each time the credits open; the long runs of blank lines at the start and end let
     * the text scroll in from below and fully off the top before the scroll ends.
     */
    public final void buildCreditsText() {
        creditsText.clear();
        creditsText.append(bodyFont, "\n\n\n\n\n\n\n\n\n\n\n");
        creditsText.append(smallFont, "\n\n\n***\n\n\n");
        creditsText.append(bodyFont, "" + Language.getString(49));
        creditsText.append(smallFont, "\n\n\n***\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(50));
        creditsText.append(smallFont, "\n\n\n***\n\n\n\n");
        // The extra line appears only while a saved game is flagged.
        if (GameBase.hasSavedGame) {
            creditsText.append(smallFont, "" + Language.getString(51) + "\n\n");
        }

        creditsText.append(bodyFont, "" + Language.getString(36) + "\n\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(52) + "\n\n");
        creditsText.append(bodyFont, "OWEN BRIGHT\nLEO FINCH\nSAM ROWE\nJAY 'ZED' COLE\n\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(53) + "\n\n");
        creditsText.append(bodyFont, "TOM REED\n");
        creditsText.append(bodyFont, "DAN 'DUSTY' MILLER\n");
        creditsText.append(bodyFont, "NEIL BRIGHT\n");
        creditsText.append(bodyFont, "RAY HOLT\n\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(54) + "\n\n");
        creditsText.append(bodyFont, "GUS PARKER\n\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(55) + "\n\n");
        creditsText.append(bodyFont, "NEIL BRIGHT\n\n\n\n");
        creditsText.append(smallFont, "" + Language.getString(56) + "\n\n");
        creditsText.append(bodyFont, "MARCO VENTI\n\n\n\n\n\n\n\n\n\n\n\n\n\n\n");
    }

    public final void showResult() {
        switchScene(resultBox);
    }

    /**
     * Picks the message pair from GameState.resumeMode: 0, set by the restart button, uses strings
     * 23 and 24, and any other value uses 25 and 26; both end with string 27.
     */
    public final void buildResultText() {
        resultBox.view.anchor = 3;
        resultBox.view.clear();
        if (GameState.resumeMode == 0) {
            resultBox.view.append(bodyFont, "" + Language.getString(23) + "\n");
            resultBox.view.append(smallFont, "" + Language.getString(24) + "" + "\n\n" + "" + Language.getString(27) + "");
        } else {
            resultBox.view.append(bodyFont, "" + Language.getString(25) + "\n");
            resultBox.view.append(smallFont, "" + Language.getString(26) + "" + "\n\n" + "" + Language.getString(27) + "");
        }

        resultBox.finish();
    }

    /**
     * Returns false and leaves the box unchanged when the queue is empty; otherwise it fills
     * messageBox with the next queued message and returns true.
     */
    public final boolean showNextMessage() {
        if (pendingCount == 0) {
            return false;
        } else {
            messageBox.anchor = 3;
            messageBox.clear();
            messageBox.append(bodyFont, "" + Language.getString(21) + "\n\n");
            --pendingCount;
            // Code 0 shows only the heading, code 1 adds string 22, and any other code prints its
            // number after "UNKNOWN".
            switch (pendingMessages[pendingCount]) {
                case 0:
                    break;
                case 1:
                    messageBox.append(smallFont, "\n" + Language.getString(22) + "\n\n");
                    break;
                default:
                    messageBox.append(smallFont, "\nUNKNOWN " + pendingMessages[pendingCount] + "\n\n");
            }

            messageBox.finish();
            return true;
        }
    }

    /**
     * Prepares the title screen: stops audio, drops the menu background so its memory can be
     * reclaimed, loads the title images, and sets the title to slide down from above.
     */
    public final void initTitle() {
        Application2.stopAudio();
        background = null;
        Application2.collectGarbage();
        titleImage = ImageBank.loadImage("/title.png");
        titleBg = ImageBank.loadImage("/title_bg.png");
        skyImages[0] = ImageBank.loadImage("/bg-scrolling-sky.png");
        skyImages[1] = ImageBank.loadImage("/bg-scrolling-sky2.png");
        // The sky offsets are set only when the first sky image loaded; the second tile starts one
        // image width to the right.
        if (skyImages[0] != null) {
            skyOffsets[0] = 0;
            skyOffsets[1] = skyImages[0].getWidth() << 16;
        }

        if (titleImage != null) {
            // Starting at minus the image height puts the title just above the top edge, e.g. an
            // 80 pixel tall image starts at -80.
            titleY = -(titleImage.getHeight() << 16);
        }

        titleTargetY = Display2.scale(12) << 16;
        Application2.resetTimer();
        backColor = -1;
        // Bit 4 makes handleKey return to the menu on any key press.
        softKeys = 4;
        super.ready = true;
    }

    /**
     * Scrolls the two sky images in half-pixel units: x is computed at twice the pixel scale and
     * halved when drawing.
     */
    private void drawSkyScroll(Graphics graphics) {
        if (skyImages[0] != null) {
            // Advances by half a unit per frame and wraps past twice the image width less one,
            // e.g. past 199 for a 100 pixel wide image.
            skyScroll += FixedMath.parse("0.5");
            if (skyScroll > (skyImages[0].getWidth() << 1) - 1 << 16) {
                skyScroll = 0;
            }

            // Fixed-point to integer, rounding toward zero
            int x = -skyScroll < 0 ? -(skyScroll >> 16) : -skyScroll >> 16;
            // Chosen once per frame from the parity of the starting x, so every tile in one frame
            // uses the same image.
            boolean useSecond = (x & 1) != 0;

            // The loop bound is doubled to match x's half-pixel units, so tiles cover the full
            // screen width.
            while (x < (Display2.screenWidth << 1)) {
                if (useSecond) {
                    graphics.drawImage(skyImages[1], x / 2, 0, 20);
                } else {
                    graphics.drawImage(skyImages[0], x / 2, 0, 20);
                }

                x += (skyImages[0].getWidth() << 1) - 1;
            }
        }

    }

    /**
     * Does nothing unless ready, so repeated calls are harmless; it releases the current scene and
     * the background and clears ready.
     */
    public final void unloadMenu() {
        if (super.ready) {
            super.ready = false;
            Application2.freeMemory();
            if (currentScene != null) {
                currentScene.unload();
            }

            background = null;
            Application2.freeMemory();
        }

    }

    /**
     * Counterpart of unloadMenu: acts only when not ready, reloads the menu background only if it
     * was dropped, then sets ready again.
     */
    public final void reloadMenu() {
        if (!super.ready) {
            Application2.freeMemory();
            if (background == null) {
                setBackground("/menu_bg.png");
            }

            Application2.freeMemory();
            Display2.refresh();
            super.ready = true;
        }

    }

    public final void showMainMenu() {
        instance.setBackground("/menu_bg.png");
        // Showing the main menu clears the saved-game flag, which changes the soft keys chosen
        // later by onSetScene and paintHints.
        GameBase.hasSavedGame = false;
        super.showScene(mainMenu);
        backColor = 4673145;
    }

    public final void exitUnlessCancelled(boolean cancelled) {
        if (!cancelled) {
            this.exit();
        }

    }

    /**
     * Sets the softKeys mask for the new scene: bit 1 shows the right soft key and bit 2 the left
     * one in paintHints. The checks run in order, so a later specific match overrides the general
     * Menu or TextBox case, e.g. versionBox first gets 1 or 2 and then 1.
     */
    public final void onSetScene(Scene scene) {
        if (scene instanceof Menu) {
            softKeys = scene == mainMenu ? 2 : 3;
        }

        if (scene instanceof TextBox || scene instanceof TextView) {
            softKeys = GameBase.hasSavedGame ? 2 : 1;
        }

        if (scene == versionBox) {
            softKeys = 1;
            this.buildVersionText();
        }

        if (scene == helpBox) {
            softKeys = 1;
            this.buildHelpText();
        }

        if (scene == storyBox) {
            softKeys = 1;
            this.buildStoryText();
        }

        if (scene == creditsText) {
            softKeys = GameBase.hasSavedGame ? 2 : 1;
            this.buildCreditsText();
        }

        if (scene == choiceMenu) {
            // Bit 2 always, bit 1 only once a choice is made, e.g. choice -1 gives 2 and any other
            // gives 3.
            softKeys = 2 | (choice == -1 ? 0 : 1);
        }

        if (scene == scoreBox) {
            softKeys = 2;
        }

        if (scene == resultBox) {
            this.buildResultText();
            softKeys = 3;
        }

        if (scene == errorBox) {
            softKeys = 2;
        }

        if (scene == messageBox) {
            softKeys = 2;
        }

        if (scene == pauseMenu) {
            softKeys = 3;
        }

    }

    public final void handleKey(int key) {
        try {
            // Keys are ignored until the application is initialised and this menu is ready, and
            // while paused.
            if (!Application2.initialized || !super.ready || Application2.paused) {
                return;
            }

            if (GameApp2.mode != 0) {
                super.handleKey(key);
            }

            // In title mode any key releases every title image, loads the menu background and
            // restarts the header slide from above the screen; skyImages itself is nulled, so the
            // sky cannot be drawn again without new arrays.
            if (GameApp2.mode == 0) {
                background = null;
                titleBg = null;
                titleImage = null;
                skyImages[0] = null;
                skyImages[1] = null;
                skyImages = null;
                this.setBackground("/menu_bg.png");
                titleY = Display2.scale(-80) << 16;
                titleTargetY = Display2.scale(8) << 16;
                Display2.refresh();
            } else if (GameApp2.mode == 1) {
                // Tracks the hidden key sequence that turns the cheat on
                if (!cheatEnabled) {
                    // A wrong key resets progress to the start, even if it matches the first key
                    // of the sequence; six matching keys in a row switch the cheat on.
                    if (key == cheatKeys[cheatIndex]) {
                        ++cheatIndex;
                        if (cheatIndex > cheatKeys.length - 1) {
                            cheatEnabled = true;
                        }
                    } else {
                        cheatIndex = 0;
                    }
                }

                // softKeys bit 4 turns any pressed key into a return to the menu.
                if ((softKeys & 4) != 0 && Display2.pressedKeys != 0) {
                    this.returnToMenu();
                }

                // On the result box, restart mode reloads data sets 0 to 2 and exits, while resume
                // mode goes on to difficulty selection.
                if (currentScene == resultBox && (Display2.pressedKeys & 528) != 0) {
                    if (GameState.resumeMode == 0) {
                        GameApp2.loadData(0);
                        GameApp2.loadData(1);
                        GameApp2.loadData(2);
                        this.exitUnlessCancelled(false);
                    } else {
                        this.switchScene(difficultyMenu);
                    }
                }

                // Each confirming press shows the next queued message; only when none remain does
                // control leave the message box.
                if (currentScene == messageBox && (Display2.pressedKeys & 528) != 0 && !this.showNextMessage()) {
                    if (returnScene != null) {
                        this.switchScene(returnScene);
                    } else {
                        GameApp2.nextMode();
                    }
                }
            }

        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Handles a chosen menu item; several independent checks run in turn, so one press can match
     * more than one branch.
     */
    public final void onButtonPressed(Scene scene, MenuItem item) {
        // Quit acts only where the platform allows exiting: a pending exit confirmation turns
        // sound off and clears itself, otherwise the app changes to state 2.
        if (item == quitButton && Platform.canExit()) {
            if (GameState.exitConfirmed) {
                Platform.instance.setSound(false);
                GameState.exitConfirmed = false;
            } else {
                GameApp2.changeState(2);
            }
        }

        if (item == helpButton) {
            showMessage("" + Language.getString(57) + "", 4, 5, true);
        }

        if (scene == mainMenu) {
            if (item == startButton) {
                this.switchScene(confirmMenu);
            }

            if (item == optionsButton) {
                // Syncs the vibration icon before the options menu opens, since refreshLabels
                // recreates it at frame 0.
                vibrationIcon.frame = vibrationEnabled ? 0 : 1;
            }

            if (item == moreGamesButton) {
                String url = SkinnerMidlet.instance.getGameProperty("P1-GetMoreGames", 2);
                // The follow-up code depends on whether the property holds a URL: 21 matches the
                // handleEvent case that asks to fetch more games, 2 matches the case that quits.
                showMessage("" + Language.getString(58) + "", url != null ? 21 : 2, 3, false);
            }
        }

        // Every item on the confirm menu leads to the result box; the restart button clears data
        // sets 0 to 2 and progress, and any other item keeps progress in resume mode.
        if (scene == confirmMenu) {
            if (item == restartButton) {
                GameState.resumeMode = 0;
                GameApp2.loadData(0);
                GameApp2.loadData(1);
                GameApp2.loadData(2);
                Platform.instance.resetProgress();
            } else {
                GameState.resumeMode = 1;
                GameState.progressChanged = true;
            }

            if (item == restartButton) {
                menuMode = 0;
                started = false;
                paused = false;
            }

            this.showResult();
        }

        if (scene == difficultyMenu) {
            // -1 marks no valid choice, so a press on a locked level or on the header leaves the
            // scene unchanged.
            Settings.difficulty = -1;
            // Easy needs no unlock; medium and hard check levelUnlocked[1] and [2].
            if (item == easyButton) {
                Settings.difficulty = 0;
                GameState.exitConfirmed = false;
                GameApp2.loadData(Settings.difficulty);
                // Loading can set exitConfirmed, which diverts to the pause menu and ends the
                // handler before the settings scene opens.
                if (GameState.exitConfirmed) {
                    this.switchScene(pauseMenu);
                    return;
                }
            }

            if (item == mediumButton && GameState.levelUnlocked[1]) {
                Settings.difficulty = 1;
                GameState.exitConfirmed = false;
                GameApp2.loadData(Settings.difficulty);
                if (GameState.exitConfirmed) {
                    this.switchScene(pauseMenu);
                    return;
                }

                // After medium's main data, data set 11 is also loaded; hard loads set 12 the same
                // way.
                GameApp2.loadData(11);
            }

            if (item == hardButton && GameState.levelUnlocked[2]) {
                Settings.difficulty = 2;
                GameState.exitConfirmed = false;
                GameApp2.loadData(Settings.difficulty);
                if (GameState.exitConfirmed) {
                    this.switchScene(pauseMenu);
                    return;
                }

                GameApp2.loadData(12);
            }

            // Any valid choice marks the game as started in menu mode 1 and opens the settings
            // scene.
            if (Settings.difficulty != -1) {
                menuMode = 1;
                paused = false;
                started = true;
                Settings.applySettings();
                this.switchScene(settingsScene);
            }
        }

        if (scene == optionsMenu && item == vibrationToggle) {
            // Toggles the setting, swaps the icon frame (0 on, 1 off) and gives a 500 vibration
            // pulse as feedback only when turning it on.
            vibrationEnabled = !vibrationEnabled;
            vibrationIcon.frame = vibrationEnabled ? 0 : 1;
            if (vibrationEnabled) {
                Application2.display.vibrate(500);
            }
        }

        if (scene == languageMenu) {
            for (int i = 0; i < Language.localeCount; ++i) {
                if (item == localeButtons[i]) {
                    // The index is offset by 1 because item 0 of languageMenu is its header,
                    // which was added before the locale buttons.
                    Language.setLanguage(languageMenu.selectedIndex - 1);
                    // Labels are rebuilt in the new language before leaving the menu.
                    this.refreshLabels();
                    GameState.refreshLevels();
                    this.returnToMenu();
                }
            }
        }

    }

    /**
     * Scrolls a text box by keys only when its content is taller than the box; up scrolls with a
     * positive step and down with a negative one, scaled by frame time.
     */
    public static final void updateTextScroll(TextBox box) {
        if (box.view.content.height > box.bounds.height) {
            int speed = FixedMath.mul(8388608, Display2.speedScale);
            int step = FixedMath.mul(Application2.timeScale, speed);
            if ((Display2.pressedKeys & Display2.UP) != 0) {
                box.view.scrollBy(step);
            } else if ((Display2.pressedKeys & Display2.DOWN) != 0) {
                box.view.scrollBy(-step);
            }

            // The scroll bar moves by the negative of the view's scroll position to follow the
            // text.
            box.scrollBar.scrollBy(-box.view.scrollY);
        }
    }

    public final void updateFrame() {
        super.updateFrame();
        // Wraps elapsedTime once a second, e.g. 980 plus a 40 ms frame gives 20.
        elapsedTime += Application2.frameTime;
        if (elapsedTime > 1000) {
            elapsedTime -= 1000;
        }

        if (currentScene instanceof TextBox) {
            updateTextScroll((TextBox) currentScene);
        }

        if (currentScene == creditsText) {
            TextView credits = (TextView) currentScene;
            // Credits scroll at a quarter of the rate used in updateTextScroll, whose base
            // constant is four times this one.
            int speed = FixedMath.mul(2097152, Display2.speedScale);
            // scrollBy returning false ends the credits and goes back to the menu.
            if (!credits.scrollBy(-FixedMath.mul(Application2.timeScale, speed))) {
                this.returnToMenu();
                GameBase.hasSavedGame = false;
            }
        }

    }

    /**
     * Dispatches numbered events; case order matters because some cases fall through.
     */
    public final void handleEvent(int event) {
        switch (event) {
            case 2:
                // Quits and then falls through to the shared break.
                Application2.quit();
            case 3:
            default:
                break;
            case 4:
                // Restarting on difficulty 0 also clears progress; difficulties 1 and 2 load their
                // extra data set, turn sound on and change to state 1. With difficulty -1 only the
                // transition flag is cleared.
                nextScreen = confirmMenu;
                if (Settings.difficulty == 0) {
                    Platform.instance.clearProgress();
                    Settings.applySettings();
                    this.switchScene(settingsScene);
                }

                if (Settings.difficulty == 1) {
                    GameApp2.loadData(11);
                    Platform.instance.setSound(true);
                    GameState.exitConfirmed = false;
                    Settings.applySettings();
                    this.switchScene(settingsScene);
                    GameApp2.changeState(1);
                }

                if (Settings.difficulty == 2) {
                    GameApp2.loadData(12);
                    Platform.instance.setSound(true);
                    GameState.exitConfirmed = false;
                    Settings.applySettings();
                    this.switchScene(settingsScene);
                    GameApp2.changeState(1);
                }

                GameState.transitioning = false;
                break;
            case 5:
                break;
            case 10:
                this.returnToMenu();
                break;
            case 11:
                // Passing true makes exitUnlessCancelled do nothing here; the state change below
                // does the switch instead.
                this.exitUnlessCancelled(true);
                GameApp2.instance.setNextState(Platform.mainState);
                GameApp2.changeState(2);
                break;
            case 12:
                GameApp2.nextMode();
                nextScreen = confirmMenu;
                this.showMainMenuAgain();
                break;
            case 17:
                inBackground = true;
                Application2.stopAudio();
                this.showMainMenu();
                break;
            case 18:
                inBackground = false;
                this.showMainMenu();
                break;
            case 20:
                // Opens the confirm menu only in menu modes 0 and 1; other modes fall through to
                // case 19 and do nothing.
                if (menuMode == 0 || menuMode == 1) {
                    GameApp2.openScene(confirmMenu);
                    break;
                }
            case 19:
                break;
            case 21:
                System.out.println("eventAskGetMoreGames");
                this.showMessage("" + Language.getString(59) + "", 22, 2, true);
                break;
            case 22:
                try {
                    String url;
                    System.out.println("Attempting to connect to: " + (url = SkinnerMidlet.instance.getGameProperty("P1-GetMoreGames", 2)));
                    // On a successful open the app quits through case 2; on failure an error
                    // message is shown; an exception reading the property also quits.
                    if (tryConnect(url)) {
                        System.out.println("Connected OK, quitting...");
                        this.handleEvent(2);
                        break;
                    }

                    System.out.println("Failed to connect, showing error message...");
                    this.showMessage("" + Language.getString(60) + "", 2, -1, true);
                    break;
                } catch (Exception e) {
                    System.out.println("Exception reading app property: " + e);
                    this.handleEvent(2);
            }
        }

    }

    /**
     * Returns false only when openUrl throws ConnectionNotFoundException; any other exception
     * reaches the caller, which handleEvent's case 22 catches.
     */
    public static final boolean tryConnect(String url) {
        try {
            Application2.instance.openUrl(url);
            return true;
        } catch (ConnectionNotFoundException e) {
            System.out.println(e.toString());
            return false;
        }
    }

    /**
     * Without a title image the title screen is skipped by moving to the next mode; otherwise it
     * only advances the one-second blink timer.
     */
    public final void updateTitle() {
        if (titleImage != null) {
            elapsedTime += Application2.frameTime;
            if (elapsedTime > 1000) {
                elapsedTime -= 1000;
                return;
            }
        } else {
            GameApp2.nextMode();
        }

    }

    public final void paintScene(Graphics graphics) {
        // When not ready or paused only the base painting runs; while the display is suspended
        // nothing is drawn.
        if (!super.ready || Application2.paused) {
            super.paintScene(graphics);
        } else if (!Display2.suspended) {
            if (GameApp2.mode == 1 && menuBar != null) {
                if (currentScene != transition) {
                    if (background != null) {
                        if (currentScene == settingsScene) {
                            // A background shorter than the screen is padded below with a fill
                            // colour and two fixed bands at scaled Y 240 to 290.
                            if (background.getHeight() < Display2.screenHeight) {
                                if (AnimSprite.clipReset) {
                                    // Resets the clip to a region larger than the screen the first
                                    // time after a sprite flags it, so fills are not cut off.
                                    graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                                    AnimSprite.clipReset = false;
                                }

                                graphics.drawImage(background, 0, 0, 20);
                                graphics.setColor(2365965);
                                graphics.fillRect(0, background.getHeight(), Display2.screenWidth, Display2.screenHeight - background.getHeight());
                                graphics.setColor(13154700);
                                graphics.fillRect(0, Display2.scale(240), Display2.screenWidth, Display2.scale(50));
                                graphics.setColor(8025431);
                                graphics.drawRect(-1, Display2.scale(240), Display2.screenWidth + 2, Display2.scale(50));
                                graphics.setColor(7763571);
                                int floorY = Display2.scale(240) + Display2.scale(50);
                                graphics.fillRect(0, floorY, Display2.screenWidth, Display2.screenHeight - floorY);
                            } else {
                                graphics.drawImage(background, 0, 0, 20);
                            }
                        } else if (currentScene != transition) {
                            GameApp2.instance.drawWavyImage(graphics, background, 0, 0, 0, FixedMath.parse("2.5"), FixedMath.parse("0.03"));
                        }
                    } else {
                        this.paintFallbackBackground(graphics);
                    }

                    if (currentScene != settingsScene) {
                        // Header eases a quarter of the remaining distance per frame, e.g. from
                        // -80 toward 8 it first moves 22 pixels.
                        titleY += titleTargetY - titleY >> 2;
                        // Fixed-point Y becomes whole pixels by rounding toward zero in both
                        // signs.
                        menuHeader.draw(graphics, 0, Display2.screenWidth - menuHeader.getWidth(0) >> 1, titleY < 0 ? -(-titleY >> 16) : titleY >> 16);
                    }
                }

                // Difficulty rows are filled before the base scene paints the menu on top of them.
                if (currentScene == difficultyMenu) {
                    this.paintSelection(graphics);
                }

                super.paintScene(graphics);
                if (currentScene instanceof Menu) {
                    this.paintPointer(graphics, (Menu) currentScene);
                }

                this.paintHints(graphics);
                if (cheatEnabled) {
                    Platform.drawLabel(graphics, smallFont, "0 CHEAT ON!", Display2.screenHeight - smallFont.height());
                }
            } else if (GameApp2.mode == 0) {
                if (Application2.initialized) {
                    drawSkyScroll(graphics);
                    if (titleBg != null) {
                        // The title backdrop is aligned with the bottom of the screen.
                        int bgY = Display2.screenHeight - titleBg.getHeight();
                        GameApp2.instance.drawWavyImage(graphics, titleBg, 0, bgY, 0, FixedMath.parse("2.5"), FixedMath.parse("0.07"));
                    } else {
                        this.paintFallbackBackground(graphics);
                    }

                    // The title eases more slowly than the menu header: an eighth of the remaining
                    // distance per frame.
                    titleY += titleTargetY - titleY >> 3;
                    if (titleImage != null) {
                        graphics.drawImage(titleImage, Display2.offset(4) + (Display2.screenWidth - titleImage.getWidth() >> 1), titleY < 0 ? -(-titleY >> 16) : titleY >> 16, 20);
                    }

                    // Prompt string 7 is shown only in the second half of each second, which makes
                    // it blink.
                    if (elapsedTime > 500) {
                        short textWidth = smallFont.stringWidth("" + Language.getString(7) + "");
                        smallFont.drawString(graphics, "" + Language.getString(7) + "", (Display2.screenWidth - textWidth) / 2, Display2.scale(300), Display2.textColor);
                    }
                } else {
                    super.paintScene(graphics);
                }
            }

        }
    }

    /**
     * Draws a vertical gradient outward from the screen middle: row 0 is next to the centre line,
     * and each step paints one line above and one below it.
     */
    public final void paintFallbackBackground(Graphics graphics) {
        if (AnimSprite.clipReset) {
            graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
            AnimSprite.clipReset = false;
        }

        for (int row = 0; row < Display2.screenHeight >> 1; ++row) {
            // The blend factor is row divided by screen height in 16.16, so it runs from 0 at the
            // centre to just under 0.5 at the edges, e.g. 0.25 at row 80 on a 320 pixel screen.
            int upperBlend = FixedMath.div(row < 0 ? -(-row << 16) : row << 16, Display2.screenHeight < 0 ? -(-Display2.screenHeight << 16) : Display2.screenHeight << 16);
            graphics.setColor(ColorUtil.blend(upperBlend, 14024189, 1488882));
            graphics.fillRect(0, (Display2.screenHeight >> 1) - (row + 1), Display2.screenWidth, 1);
            int lowerBlend = FixedMath.div(row < 0 ? -(-row << 16) : row << 16, Display2.screenHeight < 0 ? -(-Display2.screenHeight << 16) : Display2.screenHeight << 16);
            graphics.setColor(ColorUtil.blend(lowerBlend, 14024189, 1020095));
            graphics.fillRect(0, (Display2.screenHeight >> 1) + row, Display2.screenWidth, 1);
        }

    }

    /**
     * Eases the pointer a quarter of the way toward the left side of the selected item each frame,
     * vertically centred on its label.
     */
    public final void paintPointer(Graphics graphics, Menu menu) {
        MenuItem selected;
        int targetX = (selected = menu.getSelected()).bounds.x - pointer.getWidth(0) * 3 / 2;
        int targetY = selected.bounds.y + (selected.label.bounds.height >> 1) - (pointer.getHeight(2) >> 1);
        pointerX += (targetX < 0 ? -(-targetX << 16) : targetX << 16) - pointerX >> 2;
        pointerY += (targetY < 0 ? -(-targetY << 16) : targetY << 16) - pointerY >> 2;
        // Phase steps by 10 and wraps into 0..255, e.g. 250 becomes 260 and then 4.
        this.pointerPhase += 10;
        if (this.pointerPhase > 255) {
            this.pointerPhase -= 256;
        }

        // Horizontal bobbing of the pointer
        int amplitude;
        int wave = FixedMath.mul((amplitude = Display2.offset(3)) < 0 ? -(-amplitude << 16) : amplitude << 16, FixedMath.sin(this.pointerPhase < 0 ? -(-this.pointerPhase << 16) : this.pointerPhase << 16));
        // Adds the amplitude to the scaled sine, and the sum is subtracted from the X position.
        int bob = amplitude + (wave < 0 ? -(-wave >> 16) : wave >> 16);
        pointer.draw(graphics, 2, (pointerX < 0 ? -(-pointerX >> 16) : pointerX >> 16) - bob, pointerY < 0 ? -(-pointerY >> 16) : pointerY >> 16);
    }

    /**
     * Draws a coloured bar behind each difficulty row, plus an icon showing whether that level is
     * unlocked.
     */
    public final void paintSelection(Graphics graphics) {
        Vector items = difficultyMenu.items;
        int unlockIndex = 0;

        for (int index = 0; index < items.size(); ++index) {
            MenuItem item;
            // Only selectable, visible items advance unlockIndex, so the Nth such row reads
            // levelUnlocked[N] and the Nth entry of the colour tables.
            if ((item = (MenuItem) items.elementAt(index)).selectable && !item.hidden) {
                if (AnimSprite.clipReset) {
                    graphics.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                    AnimSprite.clipReset = false;
                }

                // The highlight follows the blink timer, so the selected row flashes once a
                // second.
                boolean highlighted = elapsedTime > 500 && item == difficultyMenu.getSelected();
                // Locked rows use a fixed pair of colours; unlocked rows take theirs from
                // Settings.
                if (!GameState.levelUnlocked[unlockIndex]) {
                    graphics.setColor(highlighted ? 10526880 : 8421504);
                } else {
                    graphics.setColor(highlighted ? Settings.highlightColors[unlockIndex] : Settings.normalColors[unlockIndex]);
                }

                graphics.fillRect(0, item.bounds.y, Display2.screenWidth, item.bounds.height);
                graphics.setColor(16777215);
                graphics.drawRect(-1, item.bounds.y, Display2.screenWidth + 1, item.bounds.height);
                if (currentScene instanceof Menu) {
                    if (GameState.levelUnlocked[unlockIndex]) {
                        // Icon frame 0 marks an unlocked row and frame 1 a locked one, centred
                        // vertically in the row.
                        buttonIcon.draw(graphics, 0, Display2.screenWidth - buttonIcon.getWidth(0) * 3 / 2, item.bounds.y + (item.bounds.height >> 1) - (buttonIcon.getHeight(0) >> 1));
                    } else {
                        buttonIcon.draw(graphics, 1, Display2.screenWidth - buttonIcon.getWidth(0) * 3 / 2, item.bounds.y + (item.bounds.height >> 1) - (buttonIcon.getHeight(1) >> 1));
                    }
                }

                ++unlockIndex;
            }
        }

    }

    /**
     * Draws soft-key hints at bottomRowY according to the current scene and the softKeys mask from
     * onSetScene.
     */
    public final void paintHints(Graphics graphics) {
        short y = bottomRowY;
        if (currentScene == choiceMenu) {
            if (choice == -1) {
                drawSoftKey(graphics, 0, "" + Language.getString(61) + "", y, 0, 0);
            } else {
                drawSoftKey(graphics, 0, "" + Language.getString(65) + "", y, 0, 0);
                drawSoftKey(graphics, 1, "" + Language.getString(66) + "", y, 0, 1);
            }
        } else if (currentScene != messageBox && currentScene != scoreBox) {
            // During credits the right key is shown only when no saved game is flagged, whatever
            // the mask says.
            if (currentScene == creditsText) {
                if (!GameBase.hasSavedGame) {
                    drawSoftKey(graphics, 1, "" + Language.getString(63) + "", y, 0, 2);
                }
            } else {
                if ((softKeys & 1) != 0) {
                    drawSoftKey(graphics, 1, "" + Language.getString(63) + "", y, 0, 2);
                }

                if ((softKeys & 2) != 0) {
                    if (GameBase.hasSavedGame) {
                        drawSoftKey(graphics, 0, "" + Language.getString(61) + "", y, 0, 0);
                    } else if (currentScene == optionsMenu) {
                        drawSoftKey(graphics, 0, "" + Language.getString(64) + "", y, 0, 0);
                    } else {
                        drawSoftKey(graphics, 0, "" + Language.getString(64) + "", y, 0, 0);
                    }
                }
            }
        } else {
            drawSoftKey(graphics, 0, "" + Language.getString(61) + "", y, 0, 0);
        }

    }

    /**
     * Writes levelUnlocks, paused, started, each levelUnlocked flag and the vibration setting;
     * loadState reads them in exactly this order, so both methods must change together.
     */
    public final void saveState(DataOutputStream stream) {
        try {
            for (int i = 0; i < levelUnlocks.length; ++i) {
                stream.writeInt(levelUnlocks[i]);
            }

            stream.writeBoolean(paused);
            stream.writeBoolean(started);

            for (int i = 0; i < GameState.levelUnlocked.length; ++i) {
                stream.writeBoolean(GameState.levelUnlocked[i]);
            }

            stream.writeBoolean(vibrationEnabled);
        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Reads in saveState's order; a short or failing stream leaves the fields read so far updated
     * and the rest unchanged, since the exception is only printed.
     */
    public final void loadState(DataInputStream stream) {
        try {
            for (int i = 0; i < levelUnlocks.length; ++i) {
                levelUnlocks[i] = stream.readInt();
            }

            paused = stream.readBoolean();
            started = stream.readBoolean();

            for (int i = 0; i < GameState.levelUnlocked.length; ++i) {
                GameState.levelUnlocked[i] = stream.readBoolean();
            }

            vibrationEnabled = stream.readBoolean();
        } catch (Exception e) {
            e.printStackTrace();
        }

    }
}
