/*
 * Writes small data files into the test-classes directory so that the game's loaders find them at
 * a root resource path such as "/menu-test.lang". The tests then check what the loaders parsed and
 * delete each file in a finally block. An ImageBank descriptor and a two-locale language file are
 * covered. Both rely on static state of the loaders, which the language test resets before
 * loading.
 */
package unnamed;

import static org.junit.Assert.*;

import com.slg.j2me.game.GameApp2;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/** The menu game's file formats, read from small files this test writes onto the class path. */
public class MenuDataTest {

    /**
     * Resolves the directory from which this class was loaded. It works only when classes come
     * from a directory rather than a jar.
     */
    static File onClassPath(String name) throws Exception {
        return new File(new File(MenuDataTest.class.getProtectionDomain().getCodeSource().getLocation().toURI()), name);
    }

    @Test
    public void imageBankParsesADescriptor() throws Exception {
        File file = onClassPath("menu-test.is.anim");
        FileOutputStream out = new FileOutputStream(file);
        // Each line has the form image/set_suffix:x,y,w,h. Set "one" takes frames from two
        // different images, so it records per-frame image indexes (b.png is 1). Set "two" uses one
        // image and has none.
        out.write("a.png/one_065:0,0,4,5\nb.png/one_066:4,1,6,7\na.png/two_067:8,9,3,2\n".getBytes("US-ASCII"));
        out.close();
        try {
            ImageBank bank = new ImageBank("/menu-test.is.anim", false, false, true);
            AnimSprite one = bank.getSet("one");
            assertEquals(2, one.count);
            assertEquals(6, one.getWidth(1));
            assertEquals(7, one.getHeight(1));
            assertEquals(2, one.frameNames.size());
            assertEquals(1, one.imageIndexes[1]);
            AnimSprite two = bank.getSet("two");
            assertEquals(1, two.count);
            assertNull(two.imageIndexes);
            assertEquals(2, two.getHeight(0));
            assertEquals("ABC", ImageBank.nameChars);
        } finally {
            file.delete();
        }
    }

    @Test
    public void languageLoadsTwoLocalesAndSwitches() throws Exception {
        File file = onClassPath("menu-test.lang");
        DataOutputStream out = new DataOutputStream(new FileOutputStream(file));
        // The layout as written here is a locale count and a string count, then a code and a name
        // for each locale, then each locale's strings in order.
        out.writeShort(2);
        out.writeShort(2);
        out.writeUTF("en");
        out.writeUTF("English");
        out.writeUTF("de");
        out.writeUTF("Deutsch");
        out.writeUTF("Yes");
        out.writeUTF("No");
        out.writeUTF("Ja");
        out.writeUTF("Nein");
        out.close();
        try {
            new GameApp2();
            // Clears static state that an earlier load would have left behind.
            Language.current = -1;
            Language.localeCodes = null;
            Language.loadStrings("/menu-test.lang");
            assertEquals(2, Language.localeCount);
            assertEquals("Deutsch", Language.localeNames[1]);
            // Before setLanguage is called, strings come from the first locale.
            assertEquals("No", Language.getString(1));
            Language.setLanguage(1);
            assertEquals("Ja", Language.getString(0));
            assertEquals("Nein", Language.getString(1));
        } finally {
            file.delete();
        }
    }
}
