package unnamed;

import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.cyreria.PackHost;
import com.cyreria.SkinnerMidlet;

/** The golf game on the shipped data (src/main/resources), started as the pack's menu starts it and played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfDataTest {
    static final int DOWN = -2, LEFT = -3, FIRE = -5; // MicroEmulator's key codes
    static SkinnerMidlet pack;
    static GameScreen game;

    @BeforeClass
    public static void startPack() throws Exception {
        pack = PackHost.start();
        new Thread(() -> pack.startGame("unnamed.GameMidlet")).start(); // as fire on "Golf" in the pack's menu
        PackHost.waitUntil(() -> pack.getDisplay().getCurrent() instanceof GameScreen, 10000);
        game = (GameScreen) pack.getDisplay().getCurrent();
    }

    static Field field(String name) throws Exception {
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
        Thread.sleep(40);
        game.keyReleased(key);
    }

    static void waitMenu(int menu) throws Exception {
        PackHost.waitUntil(() -> i("gameState") == 5 && i("menuId") == menu, 20000);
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
        PackHost.waitUntil(() -> i("shotPhase") == 1 && i("markerX") == 64 && i("markerY") == 96, 5000);
        press(FIRE);
        PackHost.waitUntil(() -> i("shotPhase") == 2, 5000);
        int peak = i("meterBase") + 32;
        int power = peak * percent / 100;
        if (i("club") == 16) { // putter: enough power for the distance to the pin, at least enough to roll
            int full = (Integer) call("computeRollDistance", new Class<?>[0]);
            int need = (Integer) call("approxDistance", new Class<?>[]{int.class, int.class}, i("pinX") - i("restX"), i("pinY") - i("restY")) >> 8;
            power = Math.max(40, 256 * need / full * 11 / 10);
        }
        final int target = power;
        PackHost.waitUntil(() -> i("shotPhase") != 2 || i("meterPos") >= target, 20000);
        press(FIRE);
        PackHost.waitUntil(() -> i("shotPhase") != 2, 5000);
        if (i("shotPhase") == 3) {
            int window = (i("swingRange") << 8) / 180;
            PackHost.waitUntil(() -> i("shotPhase") != 3 || i("meterPos") >= 2 * peak - window / 2 - 8, 20000);
            press(FIRE);
        }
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

    @Test
    public void a_firstStartGoesThroughLanguageAndStartToTheMainMenu() throws Exception {
        waitMenu(0);
        assertEquals(-1, i("language"));
        press(DOWN);
        Thread.sleep(300);
        press(FIRE); // Deutsch
        waitMenu(1);
        assertEquals(1, i("language"));
        assertEquals("Spielen", call("getString", new Class<?>[]{int.class}, 23));
        press(FIRE);
        PackHost.waitUntil(() -> i("gameState") == 4, 5000); // title
        waitMenu(6);
    }

    @Test
    public void b_newGameLoadsTheHoleWithItsTerrain() throws Exception {
        press(FIRE); // Spielen
        waitPhase(0);
        assertEquals(0, i("currentHole"));
        assertEquals(i("teeX"), i("ballX"));
        // hole 1 of make_golf_data.py
        assertEquals(7, zone(50, 185));  // tee
        assertEquals(1, zone(50, 150));  // fairway
        assertEquals(2, zone(28, 100));  // bunker
        assertEquals(3, zone(78, 100));  // pond
        assertEquals(8, zone(50, 25));   // green, over the pin block
        assertEquals(0, zone(15, 150));  // rough
        assertEquals(-2, zone(2, 150));  // out of bounds
        // the lie after landing comes from the terrain's row of resource 103
        field("lieTerrain").set(null, 2);
        int sand = (Integer) call("lookupTerrainVolume", new Class<?>[]{int.class}, 0);
        assertTrue(sand >= 40 && sand <= 65);
        field("lieTerrain").set(null, 7);
    }

    @Test
    public void c_shotsMoveTheBallOutOfBoundsIsPromptedAndAHoledHoleShowsTheScorecard() throws Exception {
        // aim far to the left and hit a full shot: the ball leaves the course
        game.keyPressed(LEFT);
        Thread.sleep(3500);
        game.keyReleased(LEFT);
        assertEquals(10, shot(95));
        dismiss(); // the ball is dropped back at the tee with a penalty stroke
        waitPhase(0);
        assertEquals(i("teeX"), i("ballX"));
        assertEquals(2, ((short[]) field("strokes").get(null))[0]);
        assertEquals(6, playOut());
        assertNotNull(field("cardLabels").get(null));
        assertEquals(i("pinX"), i("ballX"));
        press(FIRE);
        waitPhase(0);
        assertEquals(1, i("currentHole"));
    }

    @Test
    public void d_waterIsPromptedAndTheCourseEndSavesAndANewStartContinues() throws Exception {
        // hole 2: a weak shot falls in the water in front of the green
        assertEquals(8, shot(34));
        dismiss();
        assertEquals(24, playOut()); // result banner, then the scorecard
        dismiss();
        waitPhase(6);
        press(FIRE);
        waitMenu(10); // course over: level advanced, cards awarded, saved
        assertEquals(1, i("currentLevel"));
        byte[] cards = (byte[]) field("cardSlots").get(null);
        assertEquals((byte) (0x80 | 19), cards[0]);
        assertEquals((byte) (0x80 | 0), cards[cards.length - 1]);
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press(FIRE);
        waitMenu(6);

        // a new start, from state 0 with the values a fresh process has, reads the save back
        field("language").set(null, (byte) -1);
        field("currentLevel").set(null, (byte) 0);
        field("gameState").set(null, 0);
        waitMenu(1); // the language menu is skipped
        assertEquals(1, i("language"));
        assertEquals(1, i("currentLevel"));
        assertEquals("Spielen", call("getString", new Class<?>[]{int.class}, 23));
        press(FIRE);
        waitMenu(6);
        press(DOWN);
        Thread.sleep(300);
        press(FIRE); // save and quit: the host ends the game and the pack goes on (to the end of its list)
        PackHost.waitUntil(() -> !pack.running && field("gameThread").get(null) == null, 10000);
        PackHost.waitUntil(() -> org.microemu.MIDletBridge.getMIDletContext(pack) == null, 10000); // the pack exited
    }

    @Test
    public void e_rollDistanceAndChanceFollowClubAndLie() throws Exception {
        // with the shipped terrain table, at full power on the fairway
        field("lieTerrain").set(null, 1);
        field("shotType").set(null, (byte) 0);
        field("rain").set(null, (byte) 0);
        int[] roll = new int[17];
        for (int club : new int[]{0, 8, 16}) {
            field("club").set(null, (byte) club);
            roll[club] = (Integer) call("computeRollDistance", new Class<?>[0]);
            assertEquals(0, roll[club] % 5);
        }
        assertTrue(roll[0] > roll[8] && roll[8] > roll[16] && roll[16] > 0);
        // a perfect lie is a sure shot; a bad lie is harder with a long club than with a wedge
        field("club").set(null, (byte) 0);
        assertEquals(100, call("computeChance", new Class<?>[]{int.class}, 100));
        int driverFromSand = (Integer) call("computeChance", new Class<?>[]{int.class}, 40);
        field("club").set(null, (byte) 12);
        int wedgeFromSand = (Integer) call("computeChance", new Class<?>[]{int.class}, 40);
        assertTrue(driverFromSand < wedgeFromSand && wedgeFromSand < 100);
        field("shotType").set(null, (byte) 4);
        assertEquals(100, call("computeChance", new Class<?>[]{int.class}, 40));
    }

    @Test
    public void f_powerMeterRisesAt32Per200MsInShortPasses() throws Exception {
        // the game has quit, so nothing else moves the meter
        field("gameState").set(null, 12);
        field("shotPhase").set(null, 2);
        field("meterPos").set(null, 0);
        field("meterBase").set(null, 256);
        for (int n = 0; n < 40; n++) // 200 ms in passes of 5 ms, as on a fast host
            call("advance", new Class<?>[]{long.class}, 5L);
        assertEquals(32, i("meterPos"));
    }
}
