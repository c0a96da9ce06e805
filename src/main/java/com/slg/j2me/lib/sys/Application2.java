package com.slg.j2me.lib.sys;

import com.cyreria.ScreenModule;
import com.cyreria.SkinnerMidlet;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;

/**
 * The system side of game 2 as the pack runs it: frame timing, memory, leaving the game and
 * reaching the platform.
 */
public abstract class Application2 extends ScreenModule {

    public static Application2 instance;

    public static Display display;

    /** Set once the game's data is loaded and its loop runs. */
    public static boolean initialized = false;

    /** Set between stop and start. */
    public static boolean paused = false;

    /** Cleared to end the loop. */
    public static boolean running = false;

    /** Milliseconds the last frame took. */
    public static int frameTime = 0;

    /** The last frame's time in seconds, 16.16. */
    public static int timeScale = 0;

    public static long lastTime = 0;

    public Application2() {
        instance = this;
    }

    /** Starts timing afresh, so that a long load does not count as one frame. */
    public static void resetTimer() {
        lastTime = System.currentTimeMillis();
    }

    /** Measures the frame that has just ended. */
    public static void nextFrame() {
        long now = System.currentTimeMillis();
        frameTime = (int) (now - lastTime);
        lastTime = now;
        // Frame time as 16.16 seconds: 40 ms gives (40 << 16) / 1000 = 2621. Valid for frames
        // under 32768 ms, beyond which the shift overflows int.
        timeScale = (frameTime << 16) / 1000;
    }

    /** Game 2 plays no sound, so there is nothing to stop. */
    public static void stopAudio() {
    }

    public static void collectGarbage() {
        System.gc();
    }

    public static void freeMemory() {
        System.gc();
    }

    /** Called while data loads; nothing shows the progress. */
    public static void loadingTick() {
    }

    /** Ends the game: the loop stops and hands back to the pack with resetGame. */
    public static void quit() {
        // GameApp2.run finishes the current frame, saves and then resets.
        running = false;
    }

    public void openUrl(String url) throws ConnectionNotFoundException {
        // A ConnectionNotFoundException from platformRequest passes to the caller.
        SkinnerMidlet.instance.platformRequest(url);
    }
}
