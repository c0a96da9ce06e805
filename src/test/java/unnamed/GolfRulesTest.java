/*
 * Tests GameScreen's private helpers through reflection on one shared instance. The helpers are
 * checksums, big-endian byte reading and writing, key mapping, text wrapping, placeholder
 * substitution and the save/load round trip. The MIDP runtime is started once before the instance
 * is built. Then call invokes private methods, and set and get write and read private fields.
 * Field values persist between tests because the screen is shared, so each test first sets every
 * field its assertions depend on.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.zip.CRC32;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

/** The golf game's rules that need no data file; GameScreen's members are private, so they are reached by reflection. */
public class GolfRulesTest {
    /**
     * Built once for the whole class, so a field changed in one test stays changed for the next.
     */
    static GameScreen screen;

    @BeforeClass
    public static void startRuntime() throws Exception {
        // GameCanvas and the record store need the MIDP runtime.
        com.cyreria.PackHost.start();
        screen = new GameScreen();
    }

    /**
     * Picks the first declared method whose name and argument count match and whose reference
     * parameters accept the arguments. The search runs in getDeclaredMethods order. For example,
     * call("crc32", data, 11, 9) matches a byte[] parameter and two primitive ones. Method.invoke
     * then unboxes the Integers.
     */
    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameScreen.class.getDeclaredMethods()) {
            Class<?>[] types = m.getParameterTypes();
            if (!m.getName().equals(name) || types.length != args.length)
                continue;
            boolean fits = true;
            for (int i = 0; i < types.length; i++)
                fits &= types[i].isPrimitive() || args[i] == null || types[i].isInstance(args[i]);
            if (fits) {
                m.setAccessible(true);
                return m.invoke(screen, args);
            }
        }
        // Reached when no declared method has the name, the arity and compatible reference
        // parameters.
        throw new NoSuchMethodException(name);
    }

    /**
     * Field.set unboxes into the field's type without narrowing. A byte field therefore needs a
     * Byte value, which is why the tests cast with (byte).
     */
    static void set(String name, Object value) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.set(screen, value);
    }

    static Object get(String name) throws Exception {
        Field f = GameScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(screen);
    }

    @Test
    public void crc32MatchesStandardCrc() throws Exception {
        // The bytes "123456789" sit at indexes 2 to 10, so an end index of 11 and a length of 9
        // cover exactly them. 0xCBF43926 is the standard CRC-32 check value for that string.
        byte[] data = "xx123456789".getBytes("US-ASCII");
        // The range is the given length of bytes that end before the given index.
        assertEquals(0xCBF43926, call("crc32", data, 11, 9));
        CRC32 crc = new CRC32();
        crc.update(data, 1, 6);
        // An end of 7 and a length of 6 cover indexes 1 to 6, the same range as crc.update(data,
        // 1, 6). The long from getValue is cast to compare as an int.
        assertEquals((int) crc.getValue(), call("crc32", data, 7, 6));
    }

    @Test
    public void bigEndianReadersAndWriters() throws Exception {
        byte[] b = new byte[6];
        // writeInt stores the most significant byte first at offset 1. It returns the offset just
        // past the four bytes, 1 + 4 = 5.
        assertEquals(5, call("writeInt", b, 1, 0x8123FEDC));
        assertArrayEquals(new byte[]{0, (byte) 0x81, 0x23, (byte) 0xFE, (byte) 0xDC, 0}, b);
        assertEquals(0x8123FEDC, call("readInt", b, 1));
        // Bytes 3 and 4 hold FE DC, which reads back as a negative short.
        assertEquals((short) 0xFEDC, call("readShort", b, 3));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The stream overloads give FF FF FF FE for -2. writeChars then writes a length int of 2
        // followed by two bytes per char, as the expected array shows.
        call("writeInt", out, -2);
        call("writeChars", out, "Ab".toCharArray());
        byte[] s = out.toByteArray();
        assertArrayEquals(new byte[]{-1, -1, -1, -2, 0, 0, 0, 2, 0, 'A', 0, 'b'}, s);
        // Offset 0 reads back the -2, and offset 4 reads back the char count of 2.
        assertEquals(-2, call("readInt2", s, 0));
        assertEquals(2, call("readInt2", s, 4));
    }

    @Test
    public void keysGoThroughTheKeyMap() throws Exception {
        set("keyMap", null);
        // With no key map, every key maps to -1.
        assertEquals(-1, call("mapKeyCode", -5));
        set("keyMap", new int[]{-5, 0x100000, 50, 1 << 2, -6, 0x1000000});
        assertEquals(0x100000, call("mapKeyCode", -5));
        assertEquals(4, call("mapKeyCode", 50));
        // A code that appears in no pair gives -1.
        assertEquals(-1, call("mapKeyCode", 51));
        set("pressedGather", 0);
        set("heldGather", 0);
        set("leftSoftLabel", null);
        screen.keyPressed(-5);
        screen.keyPressed(-6); // a soft key without a label is ignored
        // A press sets the mapped bit in both the pressed and the held masks. The ignored -6 adds
        // nothing to either.
        assertEquals(0x100000, get("pressedGather"));
        assertEquals(0x100000, get("heldGather"));
        // Release clears only the held bit, and the pressed bit stays set.
        screen.keyReleased(-5);
        assertEquals(0, get("heldGather"));
        assertEquals(0x100000, get("pressedGather"));
    }

    @Test
    public void textWrapsAtSpacesAndNewlines() throws Exception {
        // The default font is placed in slot 0 of the fonts array so that widths can be measured.
        // The limit is the exact width of "aaa bbb", so "aaa bbb" fits and " ccc" spills onto a
        // second line.
        Font font = Font.getDefaultFont();
        ((Font[]) get("fonts"))[0] = font;
        int limit = font.stringWidth("aaa bbb");
        assertArrayEquals(new String[]{"aaa bbb", "ccc"}, (String[]) call("wrapText", "aaa bbb ccc", 0, limit));
        // A newline forces a break even though "aaa bbb" would fit on one line.
        assertArrayEquals(new String[]{"aaa", "bbb"}, (String[]) call("wrapText", "aaa\nbbb", 0, limit));
        // U+00AC is a space that does not break
        assertArrayEquals(new String[]{"a b"}, (String[]) call("wrapText", "a\u00acb", 0, limit));
    }

    @Test
    public void placeholdersAreSubstituted() throws Exception {
        set("textRecords", new byte[][]{(byte[]) call("encodeString", "Hi %0%, hole %1%")});
        // Eighteen empty groups, with only entries 0 and 1 filled. They are the groups for %0% and
        // %1% in record 0's text.
        int[][] groups = new int[18][0];
        groups[0] = new int[]{0};
        groups[1] = new int[]{7, 0};
        set("placeholderGroups", groups);
        set("playerName", "ANN   ".toCharArray());
        set("currentLevel", (byte) 2);
        set("activeSlot", (byte) -1);
        // The space-padded name comes back as "ANN", and currentLevel 2 is shown as hole 3.
        assertEquals("Hi ANN, hole 3", call("getString", 0));
        // Only the %n% token that matches the given index is replaced by the value.
        assertEquals("Par 4 here", call("substitutePlaceholder", 4, "Par %4% here", "4"));
        assertEquals("Total 72", call("substitutePlaceholder", 12, "Total %12%", "72"));
    }

    @Test
    public void saveAndLoadRoundTripThroughRecordStore() throws Exception {
        set("language", (byte) 1);
        set("options", 0x17);
        // Every entry gets a distinct value, with -7 at index 0, so a slot that was not restored
        // shows up.
        int[] stats = (int[]) get("stats");
        for (int i = 0; i < stats.length; i++)
            stats[i] = i * 1000 - 7;
        set("playerProfile", 0x80000102);
        set("playerName", "MAX".toCharArray());
        set("currentLevel", (byte) 4);
        set("introsShown", 9);
        set("levelProgress", new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -13});
        set("lastSlot", (byte) 3);
        set("cardSlots", new byte[]{5, (byte) 0x86});
        set("activeSlot", (byte) -1);
        set("readyFlag", (byte) 1);
        set("difficulty", (byte) 2);
        set("currentHole", (byte) 17);
        short[] strokes = (short[]) get("strokes");
        for (int i = 0; i < 18; i++)
            strokes[i] = (short) (i * 300);
        // Afterwards the fields are zeroed or nulled, so the assertions can pass only if loadState
        // reads the values back from the record store.
        call("saveState");

        set("language", (byte) 0);
        set("options", 0);
        java.util.Arrays.fill(stats, 0);
        set("playerName", null);
        set("cardSlots", null);
        set("currentHole", (byte) 0);
        java.util.Arrays.fill(strokes, (short) 0);
        call("loadState");

        assertEquals((byte) 1, get("language"));
        assertEquals(0x13, get("options")); // bit 2 is cleared on load
        // 32 × 1000 − 7 = 31993; this needs stats to have at least 33 entries.
        assertEquals(32 * 1000 - 7, stats[32]);
        assertEquals(0x80000102, get("playerProfile"));
        assertArrayEquals("MAX".toCharArray(), (char[]) get("playerName"));
        assertEquals((byte) 4, get("currentLevel"));
        assertEquals(9, get("introsShown"));
        assertArrayEquals(new int[]{1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 12, -13}, (int[]) get("levelProgress"));
        assertEquals((byte) 3, get("lastSlot"));
        assertArrayEquals(new byte[]{5, (byte) 0x86}, (byte[]) get("cardSlots"));
        assertEquals((byte) -1, get("activeSlot"));
        assertEquals((byte) 1, get("readyFlag"));
        assertEquals((byte) 2, get("difficulty"));
        assertEquals((byte) 17, get("currentHole"));
        // 17 × 300 = 5100, which fits in a short.
        assertEquals((short) 5100, strokes[17]);
    }
}
