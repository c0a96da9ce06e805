package unnamed;

import static org.junit.Assert.*;
import static unnamed.GolfDriver.*;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.cyreria.PackHost;

/** The golf game on the shipped data (src/main/resources), started as the pack's menu starts it and played with keys. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfDataTest {
    /**
     * The methods run in name order and form one play-through. Each one starts where the previous
     * one left the game.
     */
    @BeforeClass
    public static void startPack() throws Exception {
        startGolf();
    }

    @Test
    public void a_firstStartGoesThroughLanguageAndStartToTheMainMenu() throws Exception {
        waitMenu(0);
        // -1 means no language has been chosen yet, which is why menu 0 comes first.
        assertEquals(-1, i("language"));
        press(DOWN);
        // Gives the game time to take DOWN before FIRE, since input is only latched periodically.
        Thread.sleep(300);
        press(FIRE); // Deutsch
        waitMenu(1);
        assertEquals(1, i("language"));
        assertEquals("Spielen", call("getString", new Class<?>[]{int.class}, 26));
        press(FIRE);
        PackHost.waitUntil(() -> i("gameState") == 4, 5000); // title
        waitMenu(6);
    }

    @Test
    public void b_newGameLoadsTheHoleWithItsTerrain() throws Exception {
        press(FIRE); // Spielen: the level's intro
        waitMenu(12);
        press(FIRE);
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
        int sand = (Integer) call("computeLie", new Class<?>[]{int.class}, 0);
        assertTrue(sand >= 40 && sand <= 65);
        field("lieTerrain").set(null, 7);
    }

    @Test
    public void c_shotsMoveTheBallOutOfBoundsIsPromptedAndAHoledHoleShowsTheScorecard() throws Exception {
        // aim far to the left and hit a full shot: the ball leaves the course
        game.keyPressed(LEFT);
        // Holding LEFT for 3.5 s turns the aim far enough to leave the course.
        Thread.sleep(3500);
        game.keyReleased(LEFT);
        assertEquals(10, shot(95));
        dismiss(); // the ball is dropped back at the tee with a penalty stroke
        waitPhase(0);
        assertEquals(i("teeX"), i("ballX"));
        // Two strokes on hole 1: the shot out of bounds and its penalty.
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
        // The high bit marks a card as new. The low bits are its index, here 19 for the first slot
        // and 0 for the last.
        assertEquals((byte) (0x80 | 19), cards[0]);
        assertEquals((byte) (0x80 | 0), cards[cards.length - 1]);
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        // Saving keeps a single record rather than adding one per save.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
        press(SOFT2); // back
        waitMenu(6);

        // a new start, from state 0 with the values a fresh process has, reads the save back
        field("language").set(null, (byte) -1);
        field("currentLevel").set(null, (byte) 0);
        field("gameState").set(null, 0);
        waitMenu(1); // the language menu is skipped
        assertEquals(1, i("language"));
        assertEquals(1, i("currentLevel"));
        assertEquals("Spielen", call("getString", new Class<?>[]{int.class}, 26));
        press(FIRE);
        waitMenu(6);
        press(UP);
        Thread.sleep(300);
        // UP from the first item wraps to the last one.
        press(FIRE); // save and quit, the last item: the host ends the game and the pack goes on (to the end of its list)
        PackHost.waitUntil(() -> !pack.running && field("gameThread").get(null) == null, 10000);
        // A null context means the pack has exited. Later methods call GameScreen directly and
        // need no running pack.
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
            // Roll distances come out in steps of 5.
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
        // shotType 4 makes even a bad lie a sure shot.
        assertEquals(100, call("computeChance", new Class<?>[]{int.class}, 40));
    }

    @Test
    public void f_powerMeterRisesAt32Per200MsInShortPasses() throws Exception {
        // the game has quit, so nothing else moves the meter
        field("gameState").set(null, 12);
        field("shotPhase").set(null, 2);
        field("meterPos").set(null, 0);
        field("meterBase").set(null, 256);
        // 40 × 5 ms = 200 ms, which must add up to 32. Short passes must accumulate rather than
        // round away.
        for (int n = 0; n < 40; n++) // 200 ms in passes of 5 ms, as on a fast host
            call("advance", new Class<?>[]{long.class}, 5L);
        assertEquals(32, i("meterPos"));
    }
}
