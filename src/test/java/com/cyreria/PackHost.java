/*
 * Boots the pack headless inside the test JVM and offers polling, app-property and reflection
 * helpers for the tests. start launches the emulator only while SkinnerMidlet.instance is null, so
 * later calls reuse the running pack. It then polls through waitUntil until module j is current
 * and its page is on the display.
 */
package com.cyreria;

import java.lang.reflect.Field;
import java.util.jar.Attributes;

import org.microemu.app.Headless;

/** Starts the pack in MicroEmulator inside the test JVM, once, and waits for the game menu. */
public class PackHost {
    public static SkinnerMidlet start() throws Exception {
        if (SkinnerMidlet.instance == null)
            Headless.main(new String[]{"--usesystemclassloader", "com.cyreria.SkinnerMidlet",
                    "--propertiesjad", "src/main/resources/META-INF/MANIFEST.MF"});
        // Up to 20 s for the menu module, its page and the display to agree; a timeout surfaces as
        // the AssertionError from waitUntil.
        waitUntil(() -> SkinnerMidlet.instance != null && SkinnerMidlet.instance.getCurrentModule() instanceof j
                && SkinnerMidlet.instance.currentPage != null
                && SkinnerMidlet.instance.getDisplay().getCurrent() == SkinnerMidlet.instance.currentPage.asDisplayable(), 20000);
        return SkinnerMidlet.instance;
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitUntil(Condition condition, long millis) throws Exception {
        long end = System.currentTimeMillis() + millis;
        // The condition is checked before the deadline, so even a zero timeout evaluates it once.
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end)
                throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    /** Sets (or with null removes) an app property as the suite descriptor would give it. */
    public static void setAppProperty(String key, String value) throws Exception {
        // Reaches the emulator's static Common instance and its jad Manifest, whose main
        // attributes stand in for the suite descriptor.
        Field common = Class.forName("org.microemu.app.Common").getDeclaredField("instance");
        common.setAccessible(true);
        Field jad = Class.forName("org.microemu.app.Common").getDeclaredField("jad");
        jad.setAccessible(true);
        Attributes attributes = ((java.util.jar.Manifest) jad.get(common.get(null))).getMainAttributes();
        if (value == null)
            attributes.remove(new Attributes.Name(key));
        else
            attributes.putValue(key, value);
    }

    public static Object field(Object owner, String name) throws Exception {
        // Only fields declared on the owner's own runtime class are found, not inherited ones.
        Field field = owner.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(owner);
    }
}
