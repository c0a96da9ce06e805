package unnamed;

import com.slg.j2me.game.GameApp2;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The game's full-screen canvas, and the screen facts the game reads from it. Sizes in the game's
 * art are for a 240x320 screen; scale and offset turn them into pixels of this one.
 */
public final class Display2 extends Canvas {

    public static Display2 canvas;

    public static int screenWidth;

    public static int screenHeight;

    /** Screen height over 320, in 16.16. */
    public static int speedScale = 65536;

    /** Key bits (UP, LEFT, RIGHT, DOWN, FIRE, SOFT_LEFT, SOFT_RIGHT) of the keys down this frame. */
    public static int pressedKeys = 0;

    public static final int UP = 1;
    public static final int LEFT = 2;
    public static final int RIGHT = 4;
    public static final int DOWN = 8;
    public static final int FIRE = 16;
    public static final int SOFT_LEFT = 512;
    public static final int SOFT_RIGHT = 1024;

    public static int textColor = 0xFFFFFF;

    /** True while the canvas is hidden. */
    public static boolean suspended = false;

    /** Keys held now, by bit. */
    public static int heldKeys = 0;

    private static int[] keyQueue = new int[16];

    private static int queued = 0;

    /** Makes the canvas and takes the screen size from it. */
    public Display2() {
        // Full-screen mode is set first, so getWidth and getHeight give the whole screen.
        setFullScreenMode(true);
        // keyBits and refresh go through this canvas, so the last one made is the one they use.
        canvas = this;
        screenWidth = getWidth();
        screenHeight = getHeight();
        // A 640-pixel-high screen gives 131072 (2.0); a 240-high one gives 49152 (0.75).
        speedScale = (screenHeight << 16) / 320;
    }

    /** A length of the 320-pixel-high design in pixels of this screen. */
    public static final int scale(int value) {
        // Multiplies before dividing so small values keep their precision: 15 on a 480-high screen
        // gives 22.
        return value * screenHeight / 320;
    }

    /** A width of the 240-pixel-wide design in pixels of this screen. */
    public static final int offset(int value) {
        return value * screenWidth / 240;
    }

    public static final void refresh() {
        canvas.repaint();
    }

    /** The key bit of a key code: a soft key, or the code's game action. */
    public static final int keyBits(int keyCode) {
        // -6 and -7 are read as the left and right soft keys, before any game action is looked up.
        if (keyCode == -6) {
            return SOFT_LEFT;
        }
        if (keyCode == -7) {
            return SOFT_RIGHT;
        }
        switch (canvas.getGameAction(keyCode)) {
            case Canvas.UP:
                return UP;
            case Canvas.LEFT:
                return LEFT;
            case Canvas.RIGHT:
                return RIGHT;
            case Canvas.DOWN:
                return DOWN;
            case Canvas.FIRE:
                return FIRE;
            default:
                return 0;
        }
    }

    /** The next key pressed since the last call, or 0 when none is left. */
    public static final synchronized int nextKey() {
        if (queued == 0) {
            return 0;
        }
        int key = keyQueue[0];
        --queued;
        // The rest move down one place, so keys come out in the order they were pressed.
        System.arraycopy(keyQueue, 1, keyQueue, 0, queued);
        return key;
    }

    protected final void keyPressed(int keyCode) {
        // The same lock as the synchronized static nextKey, so the queue is never changed while it
        // is read.
        synchronized (Display2.class) {
            heldKeys |= keyBits(keyCode);
            // With 16 codes waiting, further presses are dropped from the queue but still count as
            // held.
            if (queued < keyQueue.length) {
                keyQueue[queued++] = keyCode;
            }
        }
    }

    protected final void keyReleased(int keyCode) {
        synchronized (Display2.class) {
            // A code with no key bit clears nothing.
            heldKeys &= ~keyBits(keyCode);
        }
    }

    protected final void showNotify() {
        suspended = false;
    }

    protected final void hideNotify() {
        suspended = true;
    }

    protected final void paint(Graphics g) {
        GameApp2.instance.paint(g);
    }
}
