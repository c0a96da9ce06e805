package unnamed;

import static org.junit.Assert.*;
import static unnamed.GolfDriver.*;

import java.io.DataInputStream;
import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import com.cyreria.PackHost;

/** The golf game's other menus on the shipped data, driven with keys from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class GolfMenusTest {
    // items of the main menu (menu 6) and of "More" (menu 2), as make_golf_data.py lays them out
    static final int PLAY = 0, COURSES = 1, PLAYER = 2, OPTIONS = 3, HELP = 4, STATS = 5, CARDS = 6, MORE = 7;
    static final int PRACTICE = 0, NIGHT = 1, RULES = 2, RESET = 3, ABOUT = 4;

    @BeforeClass
    public static void startPack() throws Exception {
        startGolf();
        waitMenu(0);
        press(FIRE); // English
        waitMenu(1);
        press(FIRE);
        waitMenu(6);
    }

    /** Moves the selection of the current menu to the given item and runs it. */
    static void choose(int item) throws Exception {
        moveTo(item);
        press(FIRE);
    }

    static void moveTo(int item) throws Exception {
        // At most 12 DOWNs are tried. The assert then fails if the item was never reached.
        for (int n = 0; n < 12 && i("menuItem") != item; n++)
            key(DOWN);
        assertEquals(item, i("menuItem"));
    }

    static String text(int id) throws Exception {
        return (String) call("getString", new Class<?>[]{int.class}, id);
    }

    static String[][] paged() throws Exception {
        return (String[][]) field("pagedText").get(game);
    }

    /** The options word of the saved record (after the language byte). */
    static int savedOptions() throws Exception {
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        // getNextRecordID() − 1 is taken as the newest record.
        byte[] rec = store.getRecord(store.getNextRecordID() - 1);
        store.closeRecordStore();
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(rec));
        in.readByte();
        return in.readInt();
    }

    /** A key press that the game has taken before the next one (input is latched every 100 ms). */
    static void key(int key) throws Exception {
        press(key);
        Thread.sleep(250);
    }

    /** Holds a key down for the given time, so that the game repeats it. */
    static void hold(int key, int millis) throws Exception {
        game.keyPressed(key);
        Thread.sleep(millis);
        game.keyReleased(key);
        Thread.sleep(250);
    }

    static void back() throws Exception {
        press(SOFT2);
        waitMenu(6);
    }

    @Test
    public void a_optionsToggleSoundVibrationAndTutorialAndAreSaved() throws Exception {
        int before = i("options");
        // Options bits as used here: 1 sound, 2 vibration, 16 tutorial.
        assertEquals(0, before & 1); // sound off, tutorial cleared by the start prompt
        choose(OPTIONS);
        waitMenu(4);
        press(FIRE); // sound on
        Thread.sleep(300);
        assertEquals(1, i("options") & 1);
        key(DOWN);
        press(RIGHT); // vibration, toggled with a side key
        Thread.sleep(300);
        // & binds tighter than ^, so this is the old vibration bit flipped.
        assertEquals(before & 2 ^ 2, i("options") & 2);
        key(DOWN);
        press(FIRE); // tutorial
        Thread.sleep(300);
        assertEquals(before & 16 ^ 16, i("options") & 16);
        int options = i("options");
        back(); // leaving menu 4 saves, and the main menu starts the music (resource 199, a WAV)
        assertEquals(options, savedOptions());
        assertEquals(199, i("musicKey"));
        // the clip is loaded and handed to MMAPI as audio/x-wav (a host without a sound device gives no Player)
        byte[][] clips = (byte[][]) field("soundClips").get(game);
        // A WAV clip begins with the bytes "RIFF".
        assertEquals("RIFF", new String(clips[0], 0, 4, "ISO-8859-1"));
        assertEquals(199, ((int[]) field("soundKeys").get(game))[0]);
        // put the tutorial and vibration back and the sound off again
        choose(OPTIONS);
        waitMenu(4);
        // key rather than press, so each toggle is taken before the next key. Toggling all three
        // again restores the first state.
        key(FIRE);
        key(DOWN);
        key(FIRE);
        key(DOWN);
        key(FIRE);
        back();
        assertEquals(before, savedOptions());
    }

    @Test
    public void b_helpAndRulesTurnTheirPages() throws Exception {
        choose(HELP);
        waitMenu(3);
        assertEquals(0, i("pageIndex"));
        assertEquals("Aim", paged()[0][1]);
        assertTrue(String.join(" ", paged()[0]).contains("Left and Right turn")); // key names 355+
        key(RIGHT);
        assertEquals(1, i("pageIndex"));
        assertEquals("Clubs", paged()[0][1]);
        key(LEFT);
        // LEFT from page 0 wraps to the last page.
        press(LEFT); // page 7 is skipped
        Thread.sleep(300);
        assertEquals(8, i("pageIndex"));
        assertEquals("Menu", paged()[0][1]);
        back();
        choose(MORE);
        waitMenu(2);
        choose(RULES);
        waitMenu(5);
        assertEquals("Stroke play", paged()[0][1]);
        key(RIGHT);
        assertEquals("Match play", paged()[0][1]);
        press(SOFT2);
        waitMenu(2);
        back();
    }

    @Test
    public void c_playerPicksAGolferAndEntersANameThatIsSaved() throws Exception {
        // Cards opens golfer selection while no golfer has been made.
        choose(CARDS); // a new player makes a golfer first
        waitMenu(21);
        back();
        choose(PLAYER);
        waitMenu(21);
        assertEquals(1, i("menuItem"));
        key(RIGHT); // next golfer
        // The low byte holds the golfer index and bit 0x100 the style.
        assertEquals(1, i("playerProfile") & 0xFF);
        key(DOWN);
        key(RIGHT); // the other style
        assertEquals(0x100, i("playerProfile") & 0x100);
        choose(3); // name
        waitMenu(20);
        // The letter under the cursor steps from blank to A and then to B. RIGHT moves to the next
        // letter.
        key(UP); // A
        key(RIGHT);
        key(UP);
        key(UP); // B
        assertEquals("AB", call("playerName", new Class<?>[0]));
        press(FIRE);
        waitMenu(22);
        assertTrue(String.join(" ", menuTexts()[0]).contains("Hello, AB!"));
        press(FIRE); // saved, then the card list
        waitMenu(10);
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        // Skips the language byte, the options int and the 33 stat ints.
        in.skip(1 + 4 + 33 * 4);
        assertEquals(0x80000101, in.readInt());
        // 6 is the name buffer's length, not the length of "AB".
        assertEquals(6, in.readInt()); // the name buffer, blank after the name
        assertEquals('A', in.readChar());
        assertEquals('B', in.readChar());
        back();
        choose(PLAYER); // golfer select again, with the name saved
        waitMenu(21);
        key(RIGHT);
        // RIGHT now gives golfer 2, since golfer 1 was saved.
        assertEquals(2, i("playerProfile") & 0xFF);
        key(LEFT);
        assertEquals(21, i("menuId"));
        back();
    }

    @Test
    public void d_statisticsListThe33Stats() throws Exception {
        int[] stats = (int[]) field("stats").get(game);
        // stats[5] is the birdie count, the row checked below.
        stats[5] = 2; // one under par (see tick's par count)
        choose(STATS);
        waitMenu(11);
        assertEquals(33, paged().length);
        assertEquals("Birdies : 2", paged()[5][0]);
        assertEquals("Best front nine : --", paged()[0][0]);
        key(DOWN);
        key(DOWN);
        assertEquals(2, i("listIndex"));
        back();
    }

    @Test
    public void e_cardsListAndDetail() throws Exception {
        // The high bit marks a new card, shown with "*". The label number is the low bits + 1, so
        // 0x80|1 is "* Trophy 2".
        field("cardSlots").set(game, new byte[]{(byte) (0x80 | 19), (byte) (0x80 | 1), 0});
        choose(CARDS);
        waitMenu(10);
        assertEquals(3, paged().length);
        assertEquals("* Trophy 2", paged()[1][0]);
        assertEquals("Trophy 1", paged()[2][0]);
        key(DOWN);
        press(FIRE); // card detail
        waitMenu(13);
        assertEquals(1, i("listIndex"));
        // Opening the detail clears the card's new bit.
        assertEquals(1, ((byte[]) field("cardSlots").get(game))[1]); // no longer new
        assertEquals("For winning course 2.", paged()[1][2]);
        press(SOFT2);
        waitMenu(10);
        back();
    }

    static String[][] menuTexts() throws Exception {
        return (String[][]) field("menuTexts").get(game);
    }

    /** In game: the soft key opens the pause menu; its "leave" item (labelled by the mode) is chosen. */
    static void pauseAndLeave(int label) throws Exception {
        press(SOFT1);
        waitMenu(24);
        int[] menu = (int[]) field("menuData").get(game);
        // The entry after item 5's position in menuData is its label id, which tells the modes
        // apart.
        assertEquals(label, menu[(Integer) call("findCurrentItem", new Class<?>[]{int.class}, 5) + 1]);
        choose(5);
    }

    @Test
    public void f_playShowsTheLevelIntroThenThePauseMenuResumesAndLeaves() throws Exception {
        choose(PLAY);
        waitMenu(12);
        assertEquals("Course 1", menuTexts()[0][0]);
        assertEquals("Stroke play", menuTexts()[1][0]);
        assertTrue(String.join(" ", menuTexts()[1]).contains("Two holes by the water. Mind the pond."));
        press(FIRE);
        waitPhase(0);
        press(SOFT1); // in-game soft key "Menu"
        waitMenu(24);
        choose(2); // sound on, from the pause menu
        Thread.sleep(300);
        assertEquals(1, i("options") & 1);
        press(FIRE); // and off again
        Thread.sleep(300);
        choose(1); // resume
        waitPhase(0);
        assertEquals(0, i("options") & 1);
        pauseAndLeave(23);
        waitMenu(25);
        // On hole 1 there is nothing to save, so the only choice is to leave.
        assertEquals("Leave", menuTexts()[1][0]); // hole 1: nothing to save
        press(FIRE);
        waitMenu(10);
        back();
    }

    @Test
    public void g_courseListStartsOnTheFirstCourseAndPicksALevelThatIsPlayed() throws Exception {
        choose(STATS);
        waitMenu(11);
        // Moves the stats list far down first, so the course list must open at 0 on its own.
        hold(DOWN, 2500); // past row 12
        assertTrue(i("listIndex") > 12);
        back();
        choose(COURSES);
        waitMenu(14);
        assertEquals(0, i("listIndex"));
        assertEquals(12, paged().length);
        assertEquals("Course 3", paged()[2][0]);
        assertTrue(String.join(" ", paged()[2]).contains("Course 3: two holes by the water."));
        hold(DOWN, 2500); // the held key stops at the last course
        assertEquals(11, i("listIndex"));
        hold(UP, 2000);
        key(DOWN);
        key(DOWN);
        press(FIRE); // pick course 3
        waitMenu(13);
        assertEquals(2, i("currentLevel"));
        assertEquals(2, i("activeSlot"));
        press(FIRE); // play it
        waitPhase(0);
        assertEquals(2, i("currentLevel"));
        assertEquals(0, i("currentHole"));
        pauseAndLeave(23);
        waitMenu(25);
        press(FIRE);
        waitMenu(10);
        back();
    }

    @Test
    public void h_practiceModePlaysARandomHoleOfLevel12AndReturns() throws Exception {
        // The hole is random, so practice is restarted up to 11 times to get one past the first
        // four.
        for (int n = 0; ; n++) { // started again until the random hole is past the first four
            choose(MORE);
            waitMenu(2);
            choose(PRACTICE);
            waitPhase(0);
            assertEquals(12, i("currentLevel"));
            assertEquals(0, i("practiceMode"));
            if (i("currentHole") >= 4 || n == 10)
                break;
            pauseAndLeave(5);
            waitMenu(7);
            choose(1);
            waitMenu(6);
        }
        assertTrue(i("currentHole") >= 4);
        // Paints onto an offscreen 128×160 image to run the HUD drawing with practice state.
        call("paintScreen", new Class<?>[]{Graphics.class}, Image.createImage(128, 160).getGraphics()); // the HUD
        // Practice returns phase 0 and puts the ball back on the tee.
        assertEquals(0, shot(95)); // the shot is played out and the ball goes back to the tee
        assertEquals(i("teeX"), i("ballX"));
        pauseAndLeave(5);
        waitMenu(7);
        choose(1); // main menu
        waitMenu(6);
        assertEquals(2, i("currentLevel"));
    }

    @Test
    public void i_nightModeReplaysLevel0AndReturns() throws Exception {
        choose(MORE);
        waitMenu(2);
        choose(NIGHT);
        waitPhase(0);
        assertTrue((Boolean) field("nightMode").get(game));
        assertEquals(0, i("currentLevel"));
        pauseAndLeave(5);
        waitMenu(8);
        choose(1);
        waitMenu(6);
        assertFalse((Boolean) field("nightMode").get(game));
        assertEquals(2, i("currentLevel"));
    }

    @Test
    public void j_aboutShowsTheOperatorTextsAndItsEntryGoesThroughTheHost() throws Exception {
        choose(MORE);
        waitMenu(2);
        choose(ABOUT);
        waitMenu(19);
        assertEquals("Golf, one of the 2 for 1 Summer Pack.", String.join(" ", menuTexts()[0]));
        assertNotNull(field("logoImage").get(game)); // /gmg.png
        assertEquals("More games", menuTexts()[2][0]);
        press(FIRE); // the operator URL, through the host's hasResource (platformRequest)
        // Done when the menu is left, or when the entry's action has changed to 0x10006, meaning
        // it now leads back.
        PackHost.waitUntil(() -> i("gameState") == 5 && i("menuId") != 19 || ((int[]) field("menuData").get(game))[(Integer) call("findCurrentItem", new Class<?>[]{int.class}, 2) + 3] == 0x10006, 10000);
        Thread.sleep(600);
        if (i("menuId") == 19)
            press(FIRE); // the host could not open it: the entry now leads back
        waitMenu(6);
    }

    @Test
    public void k_cheatSequenceOpensTheCheatMenuThatScoresTheHole() throws Exception {
        choose(PLAY);
        waitMenu(12);
        assertEquals("Match play", menuTexts()[1][0]); // course 3 is match play
        press(FIRE);
        waitPhase(0);
        for (int digit : new int[]{7, 8, 3, 8, 3})
            key('0' + digit);
        waitMenu(26);
        moveTo(2); // hole score: par +1
        key(RIGHT);
        assertEquals(1, i("cheatHoleAdjust"));
        press(FIRE);
        waitPhase(6); // scorecard, against the opponent
        // Five strokes: the hole's par adjusted by +1.
        assertEquals(5, ((short[]) field("strokes").get(game))[0]);
        assertEquals("Alex", ((String[]) field("cardLabels").get(game))[15]);
        press(FIRE);
        waitPhase(0);
        assertEquals(1, i("currentHole"));
    }

    @Test
    public void l_matchPlayAgainstAnOpponentIsDecided() throws Exception {
        key('*'); // the cheat menu opens again with the star key
        waitMenu(26);
        // Two LEFTs set the course adjustment to −2.
        moveTo(3); // course score: par -2 over the course, so the player wins the match
        key(LEFT);
        key(LEFT);
        press(FIRE);
        waitPhase(6, 24);
        assertEquals("You win! 2 up", ((String[]) field("cardLabels").get(game))[0]);
        assertEquals(1, i("roundResult"));
        // The result banner may still be up before the scorecard.
        if (i("shotPhase") == 24)
            dismiss();
        waitPhase(6);
        press(FIRE);
        waitMenu(10); // the match is over: level advanced, saved
        assertEquals(3, i("currentLevel"));
        back();
    }

    @Test
    public void m_resetProgressClearsLevelStatsAndCards() throws Exception {
        choose(MORE);
        waitMenu(2);
        choose(RESET);
        waitMenu(17);
        press(FIRE); // yes
        waitMenu(6);
        assertEquals(0, i("currentLevel"));
        int[] stats = (int[]) field("stats").get(game);
        for (int n = 0; n < 32; n++)
            assertEquals(0, stats[n]);
        assertEquals(1, stats[32]); // the resets are counted
        assertNull(field("cardSlots").get(game));
        RecordStore store = RecordStore.openRecordStore("BRRS1", false);
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(store.getNextRecordID() - 1)));
        store.closeRecordStore();
        // Skips language, options, stats and profile, then the name using its stored length.
        in.skip(1 + 4 + 33 * 4 + 4);
        in.skip(in.readInt() * 2);
        assertEquals(0, in.readByte()); // level
        choose(MORE);
        waitMenu(2);
        choose(RESET);
        // Menu 16 instead of 17, because progress is already empty.
        waitMenu(16); // nothing left to reset
        press(FIRE);
        waitMenu(2);
        back();
    }

    @Test
    public void n_tutorialRunsOnLevel0WithItsOptionAndNamesTheKeys() throws Exception {
        choose(OPTIONS);
        waitMenu(4);
        choose(2); // tutorial on
        Thread.sleep(300);
        assertEquals(16, i("options") & 16);
        back();
        choose(PLAY);
        waitMenu(12);
        press(FIRE);
        waitPhase(0);
        assertTrue((Boolean) field("tutorialMode").get(game));
        assertEquals(129, i("hintTextId"));
        assertTrue(String.join(" ", (String[]) field("hintTexts").get(game)).startsWith("Welcome! Fire: next tip. 0: end"));
        // hintSlide 0 means the tip is fully on screen.
        PackHost.waitUntil(() -> i("hintSlide") == 0, 5000); // on screen, though earlier cases showed banners
        key(FIRE);
        assertEquals(130, i("hintTextId"));
        key('0'); // end it
        PackHost.waitUntil(() -> !(Boolean) field("tutorialMode").get(game), 5000);
    }
}
