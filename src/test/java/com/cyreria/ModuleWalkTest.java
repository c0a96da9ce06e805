package com.cyreria;

import static org.junit.Assert.*;

import java.util.Hashtable;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ModuleWalkTest {
    @Test
    public void walkSkipsMissingStartsGameAndExitsAtEnd() throws Exception {
        SkinnerMidlet midlet = PackHost.start();
        // Every entry before the game menu is missing and was skipped.
        assertEquals(12, PackHost.field(midlet, "moduleIndex"));
        assertTrue(midlet.isModuleLoaded());

        Hashtable cache = (Hashtable) PackHost.field(midlet, "moduleCache");
        // Fills the cache up to 10 entries; with 10 held, getModule of a new class gives null.
        for (int i = cache.size(); i < 10; i++)
            cache.put("filler" + i, new j());
        assertNull(midlet.getModule(ShellTest.Target.class.getName()));
        // Freeing one entry lets the same class load.
        cache.remove("filler9");
        assertNotNull(midlet.getModule(ShellTest.Target.class.getName()));

        // Fire on the menu starts the chosen game, off the key thread: golf's screen becomes current.
        f page = (f) midlet.currentPage;
        page.keyReleased(page.getKeyCode(javax.microedition.lcdui.Canvas.FIRE));
        // Polls for up to 10 seconds, since the game starts on another thread.
        PackHost.waitUntil(() -> midlet.running && PackHost.field(midlet, "activeModule") != null, 10000);
        assertEquals("unnamed.GameMidlet", PackHost.field(midlet, "activeModule").getClass().getName());
        PackHost.waitUntil(() -> midlet.getDisplay().getCurrent().getClass().getName().equals("unnamed.GameScreen"), 5000);

        // The entries after the game menu are missing too: the walk ends and the pack exits.
        assertFalse(midlet.startModule(null, null, true));
        // No MIDlet context is left once the pack has exited.
        assertNull(MIDletBridge.getMIDletContext(midlet));
    }
}
