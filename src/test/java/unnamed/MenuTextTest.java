/*
 * Tests a bitmap font built from a three-frame sprite, menu selection that steps over unselectable
 * and hidden items and wraps around, and a text view that wraps lines to its bounds and clamps
 * scrolling to its content.
 */
package unnamed;

import static org.junit.Assert.*;

import org.junit.Test;

/** Menus, text layout and fonts of the menu game, on a font built here: A 5, B 7 and space 3 wide, 10 high. */
public class MenuTextTest {

    static BitmapFont font(int spacing) {
        ImageBank bank = new ImageBank("/no-such-font.is.anim", false, false, true);
        AnimSprite glyphs = new AnimSprite();
        glyphs.count = 3;
        glyphs.frameData = new short[12];
        glyphs.setFrame(0, 0, 0, 5, 10);
        glyphs.setFrame(1, 5, 0, 7, 10);
        glyphs.setFrame(2, 12, 0, 3, 10);
        bank.entries.put("font", glyphs);
        // The static name string maps characters to frames in order: A to 0, B to 1 and space to
        // 2. It is set before the font is built, and every test shares it.
        ImageBank.nameChars = "AB ";
        BitmapFont font = new BitmapFont(bank, "font");
        font.spacing = spacing;
        return font;
    }

    @Test
    public void fontWidthComesFromItsCharacterMap() {
        assertEquals(5 + 7 + 7 + 5, font(0).stringWidth("ABBA"));
        // A spacing of 1 adds one pixel to each glyph: A 5+1, space 3+1, B 7+1.
        assertEquals(6 + 4 + 8, font(1).stringWidth("A B"));
        assertEquals(10, font(0).height());
    }

    @Test
    public void menuSelectionSkipsHeadersAndHiddenItems() {
        Menu menu = new Menu();
        MenuItem header = new MenuItem(false);
        MenuItem first = new MenuItem(true);
        MenuItem hidden = new MenuItem(true);
        MenuItem last = new MenuItem(menu);
        hidden.hidden = true;
        menu.add(header);
        menu.add(first);
        menu.add(hidden);
        menu.add(last);
        // Moving by 1 from the start lands on index 1, because the header built with false cannot
        // be selected.
        menu.moveSelection(1);
        assertSame(first, menu.getSelected());
        menu.moveSelection(1);
        assertSame(last, menu.getSelected());
        menu.moveSelection(1);
        assertSame(first, menu.getSelected());
        // Moving back from the first item wraps past the header to the last item, index 3.
        menu.moveSelection(-1);
        assertEquals(3, menu.selectedIndex);
    }

    @Test
    public void textViewWrapsAtSpacesAndBreaksAtNewlines() {
        TextView view = new TextView();
        view.bounds = new Bounds(0, 0, 20, 100);
        BitmapFont font = font(0);
        // "AB AB" is 27 wide, so each AB takes a line.
        view.append(font, "AB AB AB");
        assertEquals(30, view.content.height);
        // Each newline starts a line, so 30 grows by two lines of 10 to 50.
        view.append(font, "\n\nA");
        assertEquals(50, view.content.height);
        view.clear();
        view.append(font, "A A");
        // "A A" is 5+3+5 = 13 wide, which fits on one line within 20.
        assertEquals(10, view.content.height);
    }

    @Test
    public void textViewScrollsToItsEndAndStops() {
        TextView view = new TextView();
        view.bounds = new Bounds(0, 0, 20, 20);
        view.append(font(0), "A\nA\nA\nA");
        // Offsets are 16.16 fixed point, and 40 pixels of content in a 20-high view let scrollY
        // run from -20 to 0. Calls return false when the offset cannot move.
        assertTrue(view.scrollBy(-15 << 16));
        assertEquals(-15, view.scrollY);
        assertTrue(view.scrollBy(-15 << 16));
        assertEquals(-20, view.scrollY);
        assertFalse(view.scrollBy(-1 << 16));
        assertTrue(view.scrollBy(30 << 16));
        assertEquals(0, view.scrollY);
        assertFalse(view.scrollBy(1 << 16));
    }
}
