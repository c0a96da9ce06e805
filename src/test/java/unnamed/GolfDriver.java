package unnamed;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import com.cyreria.PackHost;
import com.cyreria.SkinnerMidlet;

/** Drives the golf game as the pack starts it: reflection on GameScreen, keys, waits, and shots. */
class GolfDriver {
    /**
     * The negative codes are what MicroEmulator sends for these keys. Number keys are sent as
     * their characters.
     */
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT1 = -6, SOFT2 = -7; // MicroEmulator's key codes
    static SkinnerMidlet pack;
    static GameScreen game;

    /** Starts the pack headless and golf as fire on "Golf" in the pack's menu does. */
    static void startGolf() throws Exception {
        pack = PackHost.start();
        // Runs on its own thread so this one can poll for the GameScreen while the game starts.
        new Thread(() -> pack.startGame("unnamed.GameMidlet")).start();
        PackHost.waitUntil(() -> pack.getDisplay().getCurrent() instanceof GameScreen, 10000);
        game = (GameScreen) pack.getDisplay().getCurrent();
    }

    static Field field(String name) throws Exception {
        // Only GameScreen's own fields. For static fields the owner passed to get or set is
        // ignored.
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static int i(String name) throws Exception {
        return ((Number) field(name).get(game)).intValue();
    }

    static Object call(String name, Class<?>[] types, Object... args) throws Exception {
        Method m = GameScreen.class.getDeclaredMethod(name, types);
        m.setAccessible(true);
        return m.invoke(game, args);
    }

    static void press(int key) throws Exception {
        game.keyPressed(key);
        // The press is held 40 ms so the game sees the key down before it is released.
        Thread.sleep(40);
        game.keyReleased(key);
    }

    static void waitMenu(int menu) throws Exception {
        PackHost.waitUntil(() -> i("gameState") == 5 && i("menuId") == menu, 20000);
        // The extra 600 ms lets the menu settle before the next key.
        Thread.sleep(600);
    }

    static void waitPhase(int... phases) throws Exception {
        PackHost.waitUntil(() -> {
            for (int p : phases)
                if (i("gameState") == 12 && i("shotPhase") == p)
                    return true;
            return false;
        }, 60000);
    }

    /** One shot: address, power to the given share of the meter's peak, accuracy near the peak; then waits until it is scored. */
    static int shot(int percent) throws Exception {
        waitPhase(0);
        press(FIRE);
        // The second FIRE waits until the aim marker sits at 64,96.
        PackHost.waitUntil(() -> i("shotPhase") == 1 && i("markerX") == 64 && i("markerY") == 96, 5000);
        press(FIRE);
        PackHost.waitUntil(() -> i("shotPhase") == 2, 5000);
        // Example: meterBase 256 gives a peak of 288, and 95 % gives a power target of 273.
        int peak = i("meterBase") + 32;
        int power = peak * percent / 100;
        if (i("club") == 16) { // putter: enough power for the distance to the pin, at least enough to roll
            int full = (Integer) call("computeRollDistance", new Class<?>[0]);
            // approxDistance works in fixed point, so >> 8 gives whole units. Example: need 50 and
            // full 200 give 256*50/200*11/10 = 70.
            int need = (Integer) call("approxDistance", new Class<?>[]{int.class, int.class}, i("pinX") - i("restX"), i("pinY") - i("restY")) >> 8;
            power = Math.max(40, 256 * need / full * 11 / 10);
        }
        final int target = power;
        PackHost.waitUntil(() -> i("shotPhase") != 2 || i("meterPos") >= target, 20000);
        press(FIRE);
        PackHost.waitUntil(() -> i("shotPhase") != 2, 5000);
        if (i("shotPhase") == 3) {
            // window = swingRange·256/180. The press comes on the way back down, at 2·peak −
            // window/2 − 8. Example: swingRange 90 and peak 288 give 576 − 64 − 8 = 504.
            int window = (i("swingRange") << 8) / 180;
            PackHost.waitUntil(() -> i("shotPhase") != 3 || i("meterPos") >= 2 * peak - window / 2 - 8, 20000);
            press(FIRE);
        }
        // Phases 3, 4, 7, 11 and 12 are treated as the ball still in play. Waiting past them
        // reaches the scored result.
        PackHost.waitUntil(() -> i("shotPhase") != 3 && i("shotPhase") != 4 && i("shotPhase") != 11 && i("shotPhase") != 12 && i("shotPhase") != 7, 30000);
        PackHost.waitUntil(() -> i("shotPhase") != 5 && (i("gameState") == 12 || i("gameState") == 5), 30000);
        return i("shotPhase");
    }

    /** Answers a prompt or banner (water, out of bounds, round result) with FIRE once it has slid in. */
    static void dismiss() throws Exception {
        PackHost.waitUntil(() -> i("hintSlide") >= 0, 5000);
        press(FIRE);
    }

    /** Plays shots until the hole is holed; a water or out-of-bounds prompt is answered with FIRE (play again). */
    static int playOut() throws Exception {
        // Capped at 30 shots so a hole that is never holed fails instead of hanging the run.
        for (int n = 0; n < 30; n++) {
            int phase = shot(95);
            if (phase == 8 || phase == 10)
                dismiss();
            else if (phase == 6 || phase == 24)
                return phase;
        }
        throw new AssertionError("not holed in 30 shots");
    }

    static int zone(int x, int y) throws Exception {
        return (Integer) call("getZoneAt", new Class<?>[]{int.class, int.class}, x << 8, y << 8);
    }

}
