/*
 * Plays the menu game end to end inside the pack host. Each test restarts game 2 and sends key
 * presses to the shared canvas. After each key it waits for the game's key queue to empty, then
 * reads the current scene as text or reads painted pixels. startGame quits any running game and
 * waits for the pack's own module. It clears the static menus and flags by hand and deletes the
 * record store unless asked to keep it. Tests that close the game wait for the pack to regain
 * control. Browser stands in for the emulator device to capture platform requests.
 */
package unnamed;

import static org.junit.Assert.*;

import com.cyreria.PackHost;
import com.cyreria.SkinnerMidlet;
import com.cyreria.j;
import com.slg.j2me.game.GameApp2;
import com.slg.j2me.lib.sys.Application2;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.MicroEmulator;

/** The menu game's screens and items, played with keys on the shipped data, in game 2 as the pack starts it. */
public class MenuGameTest {
    /**
     * Started once and shared by all tests.
     */
    static SkinnerMidlet pack;
    static int up, down, fire;
    /**
     * The raw codes for the left and right soft keys.
     */
    static final int LEFT_SOFT = -6, RIGHT_SOFT = -7;

    @Before
    public void freshGame() throws Exception {
        startGame(false);
    }

    /**
     * Ends the game if it runs and starts it again from the pack, with the class state of a new VM.
     * Headless keeps record stores in memory, so the saved state is kept only when keepSaved.
     */
    static void startGame(boolean keepSaved) throws Exception {
        if (pack == null)
            pack = PackHost.start();
        // After quitting, the wait needs the pack to be idle with its own module and page current
        // before a new game can start.
        Application2.quit();
        PackHost.waitUntil(() -> !pack.running && pack.getCurrentModule() instanceof j && pack.currentPage != null, 10000);
        try {
            if (!keepSaved)
                RecordStore.deleteRecordStore(GameApp2.STORE_NAME);
        } catch (javax.microedition.rms.RecordStoreNotFoundException e) {
        }
        if (GameApp2.menu != null) { // MainMenu must not be loaded before the first game sets the screen size
            // Empties the items of every static Menu field and resets its selection, because these
            // statics outlive a game within one VM.
            for (Field f : MainMenu.class.getDeclaredFields())
                if (f.getType() == Menu.class) {
                    f.setAccessible(true);
                    ((Menu) f.get(null)).items.removeAllElements();
                    ((Menu) f.get(null)).selectedIndex = 0;
                }
            // Sets the flags back to the values a new VM would have.
            Application2.initialized = MainMenu.cheatEnabled = MainMenu.started = false;
            GameApp2.mode = 0;
            MainMenu.vibrationEnabled = true;
            GameState.levelUnlocked = new boolean[]{true, false, false};
            Language.current = -1;
        }
        // The game starts on its own thread. The test waits up to 10 s for it to be both
        // initialized and running.
        new Thread(() -> pack.startGame("com.slg.j2me.game.GameApp2")).start();
        PackHost.waitUntil(() -> Application2.initialized && Application2.running, 10000);
        set(pack, "moduleIndex", 11); // when the game ends the walk goes back to the pack's menu, not on to exit
        // Game-action keys are looked up from the canvas rather than hard-coded, because their
        // codes come from the device mapping.
        up = Display2.canvas.getKeyCode(Canvas.UP);
        down = Display2.canvas.getKeyCode(Canvas.DOWN);
        fire = Display2.canvas.getKeyCode(Canvas.FIRE);
    }

    /**
     * Each code is held for 50 ms, then released. The loop waits until Display2's queued count is
     * 0, then gives the frame that handled the key 120 ms to finish.
     */
    static void key(int... codes) throws Exception {
        for (int code : codes) {
            Display2.canvas.keyPressed(code);
            Thread.sleep(50);
            Display2.canvas.keyReleased(code);
            PackHost.waitUntil(() -> (Integer) get(null, Display2.class, "queued") == 0, 5000);
            Thread.sleep(120); // the frame that took the key ends
        }
    }

    static Scene scene() {
        return GameApp2.menu.currentScene;
    }

    /** Moves the current menu's selection to the item with this label and fires. */
    static void choose(String label) throws Exception {
        Menu menu = (Menu) scene();
        // Presses down at most as many times as there are items. If the label never becomes
        // selected, the assertion below fails.
        for (int i = 0; i < menu.items.size() && !text(menu.getSelected().label).equals(label); i++)
            key(down);
        assertEquals(label, text(menu.getSelected().label));
        key(fire);
    }

    /** The words the scene or widget shows, separated by spaces. */
    static String text(Object o) throws Exception {
        if (o instanceof TextLabel)
            return ((TextLabel) o).text;
        if (o instanceof MenuItem)
            return text(((MenuItem) o).label);
        if (o instanceof TextBox)
            return text(((TextBox) o).view);
        if (o instanceof Settings)
            return text(get(null, Settings.class, "title"));
        // A menu contributes its items, a TextView its words and a WidgetGroup its children. Any
        // other type contributes nothing.
        Vector parts = o instanceof Menu ? ((Menu) o).items : o instanceof TextView ? (Vector) get(o, "words")
                : o instanceof WidgetGroup ? (Vector) get(o, "children") : new Vector();
        // Each part is added with a leading space, and trim removes the first one.
        String s = "";
        for (Object part : parts)
            s += " " + text(part);
        return s.trim();
    }

    static String shown() throws Exception {
        return text(scene());
    }

    static Object get(Object owner, String name) throws Exception {
        return get(owner, owner.getClass(), name);
    }

    /**
     * The explicit type allows reading static fields with a null owner, and fields declared on a
     * superclass.
     */
    static Object get(Object owner, Class type, String name) throws Exception {
        Field f = type.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(owner);
    }

    /**
     * Looks only at fields declared on the owner's runtime class itself.
     */
    static void set(Object owner, String name, Object value) throws Exception {
        Field f = owner.getClass().getDeclaredField(name);
        f.setAccessible(true);
        f.set(owner, value);
    }

    /** The screen as the game paints it. */
    static int[] screen() {
        // Paints one frame into an offscreen image and returns its pixels row by row as ARGB ints.
        Image image = Image.createImage(Display2.screenWidth, Display2.screenHeight);
        GameApp2.instance.paint(image.getGraphics());
        int[] rgb = new int[Display2.screenWidth * Display2.screenHeight];
        image.getRGB(rgb, 0, Display2.screenWidth, 0, 0, Display2.screenWidth, Display2.screenHeight);
        return rgb;
    }

    static int pixel(int x, int y) {
        // The mask drops the alpha byte so that results compare with 0xRRGGBB constants.
        return screen()[y * Display2.screenWidth + x] & 0xFFFFFF;
    }

    /**
     * The fire after DIFFICULTY dismisses the result box, which leads to the difficulty menu.
     */
    static void playEasy() throws Exception {
        choose("START");
        choose("DIFFICULTY");
        key(fire);
        choose("EASY");
    }

    static void waitForGameEnd() throws Exception {
        // The game counts as ended once neither the game nor the pack is running and the pack's
        // own module is current.
        PackHost.waitUntil(() -> !Application2.running && !pack.running && pack.getCurrentModule() instanceof j, 10000);
    }

    @Test
    public void titleBlinksItsPromptAndAKeyOpensTheMainMenu() throws Exception {
        assertEquals(0, GameApp2.mode);
        assertEquals("PRESS ANY KEY", Language.getString(7));
        boolean lit = false, dark = false;
        // The prompt's row is scale(300) + 4. Fifteen samples are taken 100 ms apart, and each is
        // checked for any pure white pixel in that row. Both a lit and a dark sample must appear
        // within about 1.5 s.
        int promptY = Display2.scale(300) + 4, w = Display2.screenWidth;
        for (int i = 0; i < 15; i++, Thread.sleep(100)) {
            int[] rgb = screen();
            boolean white = false;
            for (int x = 0; x < w; x++)
                white |= (rgb[promptY * w + x] & 0xFFFFFF) == 0xFFFFFF;
            lit |= white;
            dark |= !white;
        }
        assertTrue(lit && dark);
        int[] title = new int[1]; // the title image has slid in
        Image.createImage("/title.png").getRGB(title, 0, 1, 0, 0, 1, 1);
        // The centre pixel at scale(12) + 10 must equal the top-left pixel of title.png.
        assertEquals(title[0] & 0xFFFFFF, pixel(w / 2, Display2.scale(12) + 10));
        key(fire);
        assertEquals(1, GameApp2.mode);
        assertSame(MainMenu.mainMenu, scene());
        assertEquals("START OPTIONS ABOUT VERSION MORE GAMES", shown());
    }

    @Test
    public void startConfirmResultDifficultyAndSettings() throws Exception {
        key(fire);
        choose("START");
        assertSame(MainMenu.confirmMenu, scene());
        assertEquals("START RESET DIFFICULTY", shown());
        choose("DIFFICULTY");
        assertSame(MainMenu.resultBox, scene());
        assertEquals("READY CHOOSE HOW HARD THE GAME SHOULD BE. PRESS FIRE TO CONTINUE", shown());
        key(fire);
        assertSame(MainMenu.difficultyMenu, scene());
        assertEquals("DIFFICULTY EASY MEDIUM HARD", shown());
        // Medium and hard are locked: grey rows, and choosing one does nothing. Easy has its colour.
        Vector rows = MainMenu.difficultyMenu.items;
        // Colours are sampled 2 px inside the right edge and 2 px below each row's top, at rows 1
        // to 3 (EASY, MEDIUM, HARD).
        int right = Display2.screenWidth - 2;
        for (int i = 1; i <= 3; i++) {
            int colour = pixel(right, ((MenuItem) rows.elementAt(i)).bounds.y + 2);
            if (i == 1)
                assertTrue(colour == Settings.normalColors[0] || colour == Settings.highlightColors[0]);
            else
                assertTrue(colour == 0x808080 || colour == 0xA0A0A0);
        }
        choose("MEDIUM");
        assertSame(MainMenu.difficultyMenu, scene());
        GameState.levelUnlocked[1] = true; // nothing in the code unlocks a difficulty
        // Once unlocked, the MEDIUM row uses the colours at index 1.
        int colour = pixel(right, ((MenuItem) rows.elementAt(2)).bounds.y + 2);
        assertTrue(colour == Settings.normalColors[1] || colour == Settings.highlightColors[1]);
        // Fire on MEDIUM is now accepted and opens the settings scene.
        key(fire);
        assertSame(MainMenu.settingsScene, scene());
        assertEquals("MEDIUM", shown());
        // Reset locks them again, and confirming its result ends the game.
        key(RIGHT_SOFT);
        choose("START");
        choose("RESET");
        assertEquals("PROGRESS RESET MEDIUM AND HARD ARE LOCKED AGAIN. THE GAME WILL NOW CLOSE. PRESS FIRE TO CONTINUE", shown());
        assertFalse(GameState.levelUnlocked[1]);
        key(fire);
        waitForGameEnd();
    }

    @Test
    public void optionsToggleVibrationAndSwitchTheLanguage() throws Exception {
        key(fire);
        choose("OPTIONS");
        assertEquals("OPTIONS VIBRATION LANGUAGE", shown());
        SpriteWidget icon = (SpriteWidget) get(null, MainMenu.class, "vibrationIcon");
        assertEquals(0, icon.frame);
        choose("VIBRATION");
        assertFalse(MainMenu.vibrationEnabled);
        assertEquals(1, icon.frame);
        key(fire);
        assertTrue(MainMenu.vibrationEnabled);
        assertEquals(0, icon.frame);
        choose("LANGUAGE");
        assertEquals("LANGUAGE ENGLISH DEUTSCH", shown());
        choose("DEUTSCH");
        assertSame(MainMenu.mainMenu, scene());
        assertEquals("START OPTIONEN INFO VERSION MEHR SPIELE", shown());
        choose("OPTIONEN");
        assertEquals("OPTIONEN VIBRATION SPRACHE", shown());
        choose("SPRACHE");
        choose("ENGLISH");
        assertEquals("START OPTIONS ABOUT VERSION MORE GAMES", shown());
    }

    @Test
    public void aboutShowsHelpStoryAndScrollingCredits() throws Exception {
        key(fire);
        choose("ABOUT");
        assertEquals("ABOUT HELP STORY CREDITS", shown());
        choose("HELP");
        assertTrue(shown().startsWith("HELP MOVE THROUGH THE MENUS WITH UP AND DOWN."));
        TextView view = ((TextBox) scene()).view;
        assertEquals(Display2.screenWidth, view.bounds.width);
        assertTrue(view.content.height > view.bounds.height);
        // Down is held for 500 ms, so that several frames of scrolling run. A negative scrollY
        // means the content has moved up.
        Display2.canvas.keyPressed(down);
        Thread.sleep(500);
        Display2.canvas.keyReleased(down);
        int scrolled = view.scrollY;
        assertTrue(scrolled < 0);
        Display2.canvas.keyPressed(up);
        Thread.sleep(200);
        Display2.canvas.keyReleased(up);
        assertTrue(view.scrollY > scrolled);
        key(RIGHT_SOFT);
        assertSame(MainMenu.mainMenu, scene());
        choose("ABOUT");
        choose("STORY");
        assertTrue(shown().startsWith("STORY IT IS THE FIRST DAY OF THE SUMMER HOLIDAYS."));
        key(RIGHT_SOFT);
        choose("ABOUT");
        choose("CREDITS");
        assertSame(MainMenu.creditsText, scene());
        assertTrue(shown().startsWith("*** MENU GAME *** A GAME OF THE 2 FOR 1 SUMMER PACK. *** CREDITS PROGRAMMING"));
        Thread.sleep(500);
        assertTrue(MainMenu.creditsText.scrollY < 0);
        // The credits scroll to their end by themselves; skip most of the way, then they return.
        Bounds content = MainMenu.creditsText.content, box = MainMenu.creditsText.bounds;
        // scrollBy takes a 16.16 amount, hence the << 16. This jumps to 10 px short of the end,
        // and the test then waits up to 5 s for the main menu to return.
        MainMenu.creditsText.scrollBy(-(content.height - box.height - 10) << 16);
        PackHost.waitUntil(() -> scene() == MainMenu.mainMenu, 5000);
    }

    @Test
    public void versionBoxShowsTheSuiteVersion() throws Exception {
        key(fire);
        choose("VERSION");
        assertEquals("VERSION MENU GAME V. 1.0.0 PART OF THE 2 FOR 1 SUMMER PACK. ALL RIGHTS RESERVED. THANK YOU FOR PLAYING.", shown());
        // The version of game 2 as the pack reports it.
        assertEquals("1.0.0", pack.getGameProperty("MIDlet-Version", 2));
        key(RIGHT_SOFT);
        assertSame(MainMenu.mainMenu, scene());
    }

    @Test
    public void moreGamesAsksThenMakesThePlatformRequestAndQuits() throws Exception {
        // The constructor installs the Browser as the emulator device. The finally block puts the
        // original device back even if an assertion fails.
        Browser browser = new Browser(false);
        try {
            key(fire);
            choose("MORE GAMES");
            assertEquals("GET MORE GAMES? THIS LEAVES THE GAME.", shown());
            key(RIGHT_SOFT);
            assertSame(MainMenu.mainMenu, scene());
            choose("MORE GAMES");
            key(fire);
            assertEquals("OPEN THE MORE GAMES WEB PAGE? THE GAME WILL CLOSE.", shown());
            key(fire);
            waitForGameEnd();
            // The URL the game passed to the platform request.
            assertEquals("http://localhost/games", browser.requested);
            // A device that cannot open the page: the failure message, then the game quits.
            startGame(false);
            browser.fail = true;
            key(fire);
            choose("MORE GAMES");
            // The two fires get past the question and its confirmation.
            key(fire, fire);
            assertEquals("THE WEB PAGE COULD NOT BE OPENED. THE GAME WILL CLOSE.", shown());
            assertTrue(Application2.running);
            key(LEFT_SOFT);
            waitForGameEnd();
        } finally {
            MIDletBridge.setMicroEmulator(browser.device);
        }
    }

    @Test
    public void cheatShowsItsLineAndThePauseMenuQuits() throws Exception {
        key(fire);
        int[] before = screen();
        // Five keys of the sequence leave the cheat off, and the final '8' turns it on.
        key('8', '7', '1', '4', '3');
        assertFalse(MainMenu.cheatEnabled);
        key('8');
        assertTrue(MainMenu.cheatEnabled);
        int[] after = screen();
        // Counts the pixels that changed in the bottom band, which is as tall as the small font.
        // More than 50 changed pixels means the cheat line was drawn.
        int changed = 0, w = Display2.screenWidth, top = Display2.screenHeight - GameApp2.menu.smallFont.height();
        for (int i = top * w; i < after.length; i++)
            changed += before[i] != after[i] ? 1 : 0;
        assertTrue(changed > 50);
        // A game under way: choosing a difficulty again opens the pause menu.
        playEasy();
        // Going back and choosing EASY a second time, with a game under way, gives the pause menu.
        key(RIGHT_SOFT);
        playEasy();
        assertSame(MainMenu.pauseMenu, scene());
        assertEquals("GAME RUNNING QUIT NEW GAME", shown());
        choose("NEW GAME");
        assertEquals("START A NEW GAME? THE GAME IN PROGRESS WILL BE LOST.", shown());
        key(fire);
        assertSame(MainMenu.settingsScene, scene());
        key(RIGHT_SOFT);
        playEasy();
        key(RIGHT_SOFT);
        playEasy();
        choose("QUIT");
        assertTrue(Application2.running); // the first press only turns the sound off
        key(fire);
        waitForGameEnd();
    }

    @Test
    public void vibrationLanguageAndUnlocksSurviveARestart() throws Exception {
        key(fire);
        choose("OPTIONS");
        choose("VIBRATION");
        choose("LANGUAGE");
        choose("DEUTSCH");
        GameState.levelUnlocked[2] = true; // nothing in the code unlocks a difficulty
        // Keeps the record store, so the values below come from the saved state.
        startGame(true);
        assertFalse(MainMenu.vibrationEnabled);
        assertTrue(GameState.levelUnlocked[2]);
        assertEquals(1, Language.current);
        // String 7 of locale 1.
        assertEquals("TASTE DR\u00dcCKEN", Language.getString(7));
        key(fire);
        assertEquals("START OPTIONEN INFO VERSION MEHR SPIELE", shown());
        choose("OPTIONEN");
        assertEquals(1, ((SpriteWidget) get(null, MainMenu.class, "vibrationIcon")).frame);
    }

    /** The device's platform request: it records the URL, and fails when told to. */
    public static class Browser implements MicroEmulator {
        final MicroEmulator device = MIDletBridge.getMicroEmulator();
        volatile String requested;
        volatile boolean fail;

        Browser(boolean fail) {
            this.fail = fail;
            MIDletBridge.setMicroEmulator(this);
        }

        public boolean platformRequest(String url) {
            requested = url;
            if (fail)
                throw Browser.<RuntimeException>unchecked(new ConnectionNotFoundException(url));
            return device.platformRequest(url);
        }

        @SuppressWarnings("unchecked")
        static <T extends Exception> T unchecked(Exception e) throws T {
            throw (T) e;
        }

        public org.microemu.RecordStoreManager getRecordStoreManager() { return device.getRecordStoreManager(); }
        public org.microemu.app.launcher.Launcher getLauncher() { return device.getLauncher(); }
        public String getAppProperty(String key) { return device.getAppProperty(key); }
        public java.io.InputStream getResourceAsStream(String name) { return device.getResourceAsStream(name); }
        public void notifyDestroyed(org.microemu.MIDletContext context) { device.notifyDestroyed(context); }
        public void destroyMIDletContext(org.microemu.MIDletContext context) { device.destroyMIDletContext(context); }
        public int checkPermission(String permission) { return device.checkPermission(permission); }
    }
}
