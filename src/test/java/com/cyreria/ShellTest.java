/*
 * Starts the pack once for the whole class and checks its shell against the running emulator: menu
 * keys, game properties, records, locale and skinner-mode detection, the timed loader, module
 * restart and screen suspension. The tests share the one static midlet and change app properties
 * and system properties. Every test leaves state the next may see, which is why several reset or
 * clear what they touched.
 */
package com.cyreria;

import static org.junit.Assert.*;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import org.junit.BeforeClass;
import org.junit.Test;

public class ShellTest {
    static SkinnerMidlet midlet;

    @BeforeClass
    public static void startPack() throws Exception {
        midlet = PackHost.start();
    }

    @Test
    public void startShowsGameMenuOnPageF() {
        assertTrue(midlet.getCurrentModule() instanceof j);
        assertTrue(midlet.currentPage instanceof f);
        assertSame(midlet.currentPage, midlet.getDisplay().getCurrent());
    }

    @Test
    public void gameMenuKeysMoveSelection() {
        f page = (f) midlet.currentPage;
        j menu = (j) midlet.getCurrentModule();
        // Reset first, since another test may have moved the selection; the asserts expect DOWN
        // from item 1 to wrap back to 0.
        menu.selected = 0;
        page.keyReleased(page.getKeyCode(Canvas.DOWN));
        assertEquals(1, menu.selected);
        page.keyReleased(page.getKeyCode(Canvas.DOWN));
        assertEquals(0, menu.selected);
        page.keyReleased(page.getKeyCode(Canvas.UP));
        assertEquals(1, menu.selected);
    }

    @Test
    public void gamePropertyReadsNumberedKey() {
        assertEquals("Golf", midlet.getGameProperty("Title", 1));
        assertNotNull(midlet.getGameProperty("P1-GetMoreGames", 2));
    }

    @Test
    public void recordWrittenIsReadBack() {
        // A key never written reads as null.
        assertNull(midlet.readRecord("com.cyreria.never"));
        midlet.writeRecord("com.cyreria.x", "first");
        midlet.writeRecord("other.x", "second ");
        // Both writes end in "x" and the read of "x" is expected to give the later value with its
        // trailing space dropped.
        assertEquals("second", midlet.readRecord("x"));
    }

    @Test
    public void detectLocale() throws Exception {
        // A device locale matching no code, so only the forced property decides the first three
        // cases.
        System.setProperty("microedition.locale", "xx-YY");
        PackHost.setAppProperty("Skinner-Force-Locale", "de");
        assertEquals("de", GameConstants.localeCodes[midlet.detectLocale()]);
        PackHost.setAppProperty("Skinner-Force-Locale", "cs-CZ");
        assertEquals("cz", GameConstants.localeCodes[midlet.detectLocale()]);
        // With an unmatched device locale, "auto-fr" falls back to its suffix; once the device
        // says it-IT, the same value yields "it".
        PackHost.setAppProperty("Skinner-Force-Locale", "auto-fr");
        assertEquals("fr", GameConstants.localeCodes[midlet.detectLocale()]);
        System.setProperty("microedition.locale", "it-IT");
        assertEquals("it", GameConstants.localeCodes[midlet.detectLocale()]);
        PackHost.setAppProperty("Skinner-Force-Locale", "menu");
        assertEquals(-1, midlet.detectLocale());
        // Removed so later tests run without a forced locale.
        PackHost.setAppProperty("Skinner-Force-Locale", null);
    }

    @Test
    public void detectSkinnerMode() throws Exception {
        String[] values = {null, "wap", "wapstatic", "static", "off"};
        // Absent and "off" both expect mode 3; values[i] is the assertion message, naming the
        // failing case.
        int[] modes = {3, 0, 1, 2, 3};
        for (int i = 0; i < values.length; i++) {
            PackHost.setAppProperty("Skinner_MG_Impl", values[i]);
            assertEquals(values[i], modes[i], midlet.detectSkinnerMode());
        }
    }

    /** A module that records being entered. */
    public static class Target implements Module {
        /**
         * Static so the loader, which creates its own instance by class name, reports back to the
         * test.
         */
        static boolean entered;
        public void unload() {}
        public boolean needsMainPage() { return false; }
        public boolean needsAlternatePage() { return false; }
        public String getPageName() { return ""; }
        public void launch(Object[] args) {}
        public boolean hasIntro() { return false; }
        public void onKey(int keyCode) {}
        public void paint(Graphics g) {}
        public void enter() { entered = true; }
        public Object getValue(byte key) { return null; }
        public String getInfo(String key) { return null; }
    }

    @Test
    public void timedLoaderCountsDownThenEnters() throws Exception {
        TimedModuleLoader loader = new TimedModuleLoader();
        loader.schedule(1500, Target.class.getName());
        // Remaining time under 1500 shows the countdown has begun, and the module must not be
        // entered yet.
        PackHost.waitUntil(() -> loader.getRemainingMillis() < 1500, 2000);
        assertFalse(Target.entered);
        PackHost.waitUntil(() -> Target.entered, 4000);
        assertTrue(midlet.getModule(Target.class.getName()) instanceof Target);
        PackHost.waitUntil(() -> !loader.isActive(), 2000);

        // Cancelled, it can be scheduled again once its thread has ended.
        loader.schedule(60000, Target.class.getName());
        PackHost.waitUntil(loader::isActive, 2000);
        loader.cancel();
        // schedule throws IllegalThreadStateException while the cancelled thread is still alive,
        // so it is retried until accepted.
        PackHost.waitUntil(() -> {
            try {
                loader.schedule(60000, Target.class.getName());
                return true;
            } catch (IllegalThreadStateException e) {
                return false;
            }
        }, 2000);
        PackHost.waitUntil(loader::isActive, 2000);
        // Cancelled so no module is entered 60 s later during other tests.
        loader.cancel();
    }

    @Test
    public void restartWithUnloadLaunchesFreshModule() {
        Module before = midlet.getCurrentModule();
        // The third argument asks for an unload first; a different, freshly registered instance is
        // then expected.
        assertTrue(midlet.startModule("com.cyreria.j", null, true));
        assertNotSame(before, midlet.getCurrentModule());
        assertSame(midlet.getModule("com.cyreria.j"), midlet.getCurrentModule());
    }

    /** A game screen that does nothing. */
    public static class Screen extends ScreenModule {
        public void start() {}
        public void stop() {}
        public void onActiveChange(boolean active) {}
        protected void draw() {}
    }

    @Test
    public void suspendHoldsDrawingUntilResume() throws Exception {
        java.lang.reflect.Field active = SkinnerMidlet.class.getDeclaredField("activeModule");
        active.setAccessible(true);
        // A ScreenModule is placed as the active module by reflection so suspendScreen has a
        // screen to act on.
        active.set(midlet, new Screen());
        midlet.suspendScreen();
        Thread drawer = new Thread(ScreenModule::waitIfPaused);
        drawer.start();
        // Still alive after 300 ms means waitIfPaused is blocking while suspended.
        drawer.join(300);
        assertTrue(drawer.isAlive());
        midlet.resumeScreen();
        drawer.join(2000);
        assertFalse(drawer.isAlive());
        // Cleared so the shell does not keep the dummy screen as active.
        active.set(midlet, null);
    }
}
