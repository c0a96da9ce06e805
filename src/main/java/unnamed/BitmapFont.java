package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font whose glyphs are the frames of one ImageBank set. Frame i is the character at position i
 * of ImageBank.nameChars as it stood when the font was made.
 */
public final class BitmapFont {

    public AnimSprite glyphs;

    public String chars;

    /** Drawing offset of every glyph. */
    public int offsetX = 0;

    public int offsetY = 1;

    /** Extra space after every character. */
    public int spacing = 1;

    private int lineHeight = 0;

    public BitmapFont(ImageBank bank, String setName) {
        glyphs = bank.getSet(setName);
        chars = ImageBank.nameChars;
        // The line height is the tallest glyph. An empty set gives 0, and blankWidth is then 0
        // too.
        for (int i = 0; i < glyphs.count; ++i) {
            if (glyphs.getHeight(i) > lineHeight) {
                lineHeight = glyphs.getHeight(i);
            }
        }
    }

    public final int height() {
        return lineHeight;
    }

    /** Width of a character without a glyph, such as a space the font does not draw. */
    private int blankWidth() {
        // Integer division: a height of 17 gives 8.
        return lineHeight / 2;
    }

    public final short stringWidth(String text) {
        int width = 0;
        for (int i = 0; i < text.length(); ++i) {
            // A character not in chars advances by blankWidth instead of a glyph's width.
            int frame = chars.indexOf(text.charAt(i));
            width += (frame == -1 ? blankWidth() : glyphs.getWidth(frame)) + spacing;
        }
        // Cast to short; widths above 32767 wrap.
        return (short) width;
    }

    /** Draws text with its top-left corner at (x, y). The glyphs keep the colours of their image. */
    public final void drawString(Graphics g, String text, int x, int y, int color) {
        for (int i = 0; i < text.length(); ++i) {
            int frame = chars.indexOf(text.charAt(i));
            if (frame == -1) {
                x += blankWidth() + spacing;
            } else {
                // The default offsetY of 1 draws every glyph one pixel lower.
                glyphs.draw(g, frame, x + offsetX, y + offsetY);
                x += glyphs.getWidth(frame) + spacing;
            }
        }
    }
}
