package com.slg.j2me.game;

import com.cyreria.ScreenModule;
import com.cyreria.SkinnerMidlet;
import com.slg.j2me.lib.sys.Application2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import unnamed.AnimSprite;
import unnamed.Display2;
import unnamed.FixedMath;
import unnamed.GameState;
import unnamed.Language;
import unnamed.MainMenu;
import unnamed.Scene;

/**
 * Game 2 of the pack. The pack's game menu starts it with
 * SkinnerMidlet.startGame("com.slg.j2me.game.GameApp2"); it runs the menus of MainMenu on the
 * Display2 canvas in a thread of its own.
 */
public class GameApp2 extends Application2 implements Runnable {

    public static GameApp2 instance;

    public static MainMenu menu;

    /** 0 the title, 1 the menus. */
    public static int mode = 0;

    /** The state that changeState(2) leaves for: 0 ends the game. */
    public int nextState = 0;

    /** The language file: its locales and their strings. */
    public static final String LANGUAGE_FILE = "/language.bin";

    /** The record store that keeps the language and MainMenu's state. */
    public static final String STORE_NAME = "Game2";

    /**
     * Bytes last read from or written to record 1. saveState compares against them and skips
     * unchanged writes. Stays null until either has happened.
     */
    private static byte[] savedData;

    /** Phase of drawWavyImage's waves, a 16.16 angle. */
    private static int wavePhase = 0;

    private Thread thread;

    public GameApp2() {
        instance = this;
    }

    /**
     * The first call shows the canvas (which fixes the screen size before MainMenu is loaded) and
     * starts the loop; a later one resumes after stop.
     */
    public void start() {
        if (thread == null) {
            display = SkinnerMidlet.instance.getDisplay();
            Display2 canvas = new Display2();
            menu = new MainMenu();
            SkinnerMidlet.instance.setScreen(canvas);
            // The thread is made once. A later start only resumes, and only if stop paused it.
            thread = new Thread(this);
            thread.start();
        } else if (paused) {
            paused = false;
            // Paused time would otherwise count as one long frame in timeScale.
            resetTimer();
            // Before loading ends, the menu has no data to take events 18 and 17.
            if (initialized) {
                menu.handleEvent(18);
            }
        }
    }

    public void stop() {
        paused = true;
        if (initialized) {
            menu.handleEvent(17);
        }
    }

    public void onActiveChange(boolean active) {
        if (!active) {
            // Losing activity ends the loop rather than pausing it. run then saves and calls
            // resetGame.
            running = false;
        }
    }

    protected void draw() {
        Display2.refresh();
    }

    public void run() {
        try {
            // The menu already exists, made in start before this thread, so loadState can hand it
            // the saved state.
            loadState();
            Language.loadStrings(LANGUAGE_FILE);
            menu.loadAssets();
            menu.initTitle();
            initialized = true;
            running = true;
            // Reset after loading, so the load time is not measured as the first frame.
            resetTimer();
            while (running) {
                ScreenModule.waitIfPaused();
                nextFrame();
                // + binds tighter than &, so the mask keeps the low 24 bits of the sum.
                wavePhase = wavePhase + FixedMath.mul(timeScale, 128 << 16) & 0xFFFFFF;
                // Keys still held count as pressed again; each newly queued key is ORed in below.
                Display2.pressedKeys = Display2.heldKeys;
                int key;
                boolean keyed = false;
                // Drains the whole queue every frame; nextKey returns 0 once it is empty.
                while ((key = Display2.nextKey()) != 0) {
                    Display2.pressedKeys |= Display2.keyBits(key);
                    handleKey(key);
                    keyed = true;
                }
                if (keyed) {
                    // saveState writes only when the bytes differ from the last save.
                    saveState();
                }
                // While paused, updates stop but drawing goes on.
                if (!paused) {
                    if (mode == 0) {
                        menu.updateTitle();
                    } else {
                        menu.updateFrame();
                    }
                }
                Display2.refresh();
                Display2.canvas.serviceRepaints();
                // At most 25 frames a second, fewer when the frame's work takes time.
                Thread.sleep(40);
            }
            // A final save on the way out. resetGame runs even after an exception.
            saveState();
        } catch (Exception e) {
            e.printStackTrace();
        }
        resetGame();
    }

    /** Any key on the title opens the menus; paint waits, so it never sees the title half left. */
    private synchronized void handleKey(int key) {
        menu.handleKey(key);
        if (mode == 0 && menu.ready && !paused) {
            nextMode();
        }
    }

    public synchronized void paint(Graphics g) {
        // AnimSprite.draw leaves the clip on its last frame, so the full screen is restored first.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
        AnimSprite.clipReset = false;
        // A backColor of -1 means no fill.
        if (menu.backColor != -1) {
            g.setColor(menu.backColor);
            g.fillRect(0, 0, Display2.screenWidth, Display2.screenHeight);
        }
        menu.paintScene(g);
    }

    /** Leaves the title for the menus, which open on the main menu. */
    public static void nextMode() {
        mode = 1;
        menu.returnToMenu();
    }

    public static void openScene(Scene scene) {
        mode = 1;
        menu.switchScene(scene);
    }

    public void setNextState(int next) {
        nextState = next;
    }

    /**
     * State 2 leaves for nextState: 0 ends the game, any other opens the menus. State 1, play, has
     * nothing to run here.
     */
    public static void changeState(int newState) {
        if (newState == 2) {
            if (instance.nextState == 0) {
                quit();
            } else {
                menu.returnToMenu();
            }
            // Cleared after every leave, so the next leave ends the game unless setNextState is
            // called again.
            instance.nextState = 0;
        }
    }

    /**
     * Ids 0 to 2 are the difficulties, 11 and 12 the further data of medium and hard. Game 2 has no
     * level data, so loading a difficulty only reports, in GameState.exitConfirmed, whether a game
     * begun earlier (MainMenu.started) is still under way.
     */
    public static void loadData(int id) {
        if (id < 3) {
            GameState.exitConfirmed = MainMenu.started;
        }
    }

    /**
     * Draws an image whose rows sway sideways in a wave: amplitude in pixels and frequency in turns
     * per row, both 16.16; phase is added to the wave's angle.
     */
    public void drawWavyImage(Graphics g, Image image, int x, int y, int phase, int amplitude, int frequency) {
        int width = image.getWidth();
        for (int row = 0; row < image.getHeight(); ++row) {
            int angle = wavePhase + phase + (FixedMath.mul(row << 16, frequency) << 8);
            int shift = FixedMath.mul(amplitude, FixedMath.sin(angle));
            // A one-row clip: the whole image is drawn shifted, but only this row shows.
            g.setClip(x, y + row, width, 1);
            // Rounds toward zero. -1.5 pixels (-98304) gives -1, where -98304 >> 16 would give -2.
            g.drawImage(image, x + (shift < 0 ? -(-shift >> 16) : shift >> 16), y, Graphics.TOP | Graphics.LEFT);
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0, 0, Display2.screenWidth, Display2.screenHeight);
    }

    /** Reads the language and MainMenu's state from the record store, if it has them. */
    public static void loadState() {
        try {
            // true creates the store if it is missing. The whole state lives in record 1.
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            // An empty store leaves the defaults as they are.
            if (store.getNumRecords() > 0) {
                savedData = store.getRecord(1);
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(savedData));
                // Must read in the order saveState writes: the language first, then the menu.
                Language.readLanguage(in);
                menu.loadState(in);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /** Writes the language and MainMenu's state when they differ from what was last saved. */
    public static void saveState() {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        Language.writeLanguage(out);
        menu.saveState(out);
        byte[] data = bytes.toByteArray();
        // Identical bytes return before the store is opened.
        if (savedData != null && savedData.length == data.length) {
            int i = 0;
            while (i < data.length && savedData[i] == data[i]) {
                ++i;
            }
            if (i == data.length) {
                return;
            }
        }
        try {
            RecordStore store = RecordStore.openRecordStore(STORE_NAME, true);
            if (store.getNumRecords() > 0) {
                store.setRecord(1, data, 0, data.length);
            } else {
                store.addRecord(data, 0, data.length);
            }
            store.closeRecordStore();
            // Updated only after a successful write, so a failed write is tried again on the next
            // save.
            savedData = data;
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
}
