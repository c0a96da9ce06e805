package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text laid out in lines as it is appended, in any mix of fonts. Lines break at "\n" and wrap at
 * spaces to the view's width. The text scrolls up and down inside the bounds.
 */
public class TextView extends Scene {

    /**
     * Anchor flags: Graphics.HCENTER (1) centres each line, Graphics.VCENTER (2) lets finish
     * centre a short text vertically.
     */
    public int anchor = 0;

    /** Size of the laid-out text; only its height is kept. */
    public Bounds content = new Bounds(0, 0, 0, 0);

    /** How far the text is scrolled, in pixels: 0 at the top, negative further down. */
    public int scrollY = 0;

    /** The words, each placed relative to the top-left corner of the text. */
    private Vector words = new Vector();

    /**
     * 16.16; scrollY holds its whole pixels.
     */
    private int scroll = 0;

    /**
     * Set by finish to centre a short text; zero otherwise.
     */
    private int top = 0;

    private int lineX = 0;

    private int lineY = 0;

    private int lineHeight = 0;

    /**
     * Index in words of the open line's first word.
     */
    private int lineStart = 0;

    /**
     * How far centreLine has already moved the open line's words.
     */
    private int lineShift = 0;

    private static int margin() {
        return Display2.offset(8);
    }

    public final void clear() {
        words.removeAllElements();
        lineX = lineY = lineHeight = lineStart = lineShift = 0;
        content.height = 0;
        scroll = scrollY = top = 0;
    }

    public final void append(BitmapFont font, String text) {
        int start = 0;
        // The loop goes one past the end and treats it as a line end, so the last word is placed
        // without opening a new line.
        for (int i = 0; i <= text.length(); ++i) {
            char c = i < text.length() ? text.charAt(i) : '\n';
            if (c == ' ' || c == '\n') {
                // A run of spaces places no empty words, but each space still adds width.
                if (i > start) {
                    placeWord(font, text.substring(start, i));
                }
                if (c == ' ') {
                    placeSpace(font);
                } else if (i < text.length()) {
                    // An explicit break advances at least one font height, so an empty line still
                    // takes space.
                    newLine(font.height());
                }
                start = i + 1;
            }
        }
        centreLine();
        // Covers the open line too, and is worked out again on every append.
        content.height = (short) (lineY + lineHeight);
    }

    private void placeWord(BitmapFont font, String word) {
        int width = font.stringWidth(word);
        // A word moves down only when the line already holds something, so one wider than the view
        // stays on a line of its own.
        if (lineX > 0 && lineX + width > bounds.width - 2 * margin()) {
            newLine(0);
        }
        TextLabel label = new TextLabel(font, word);
        // lineShift is added so a word joining a line that is already centred lines up with it.
        label.bounds.x = (short) (lineX + lineShift);
        label.bounds.y = (short) lineY;
        words.addElement(label);
        lineX += width;
        if (font.height() > lineHeight) {
            lineHeight = font.height();
        }
    }

    private void placeSpace(BitmapFont font) {
        int width = font.stringWidth(" ");
        // A space that would overflow ends the line instead of being added.
        if (lineX + width > bounds.width - 2 * margin()) {
            newLine(0);
        } else {
            lineX += width;
        }
    }

    private void newLine(int minHeight) {
        centreLine();
        // Advances by the taller of the line and minHeight; a wrap passes 0, so an empty wrapped
        // line adds nothing.
        lineY += lineHeight > minHeight ? lineHeight : minHeight;
        lineX = lineHeight = lineShift = 0;
        lineStart = words.size();
    }

    /** With HCENTER, moves the words of the open line so that it stays centred. */
    private void centreLine() {
        if ((anchor & Graphics.HCENTER) != 0) {
            // Inner width less the line's width, halved: 200 inside with a 120-wide line gives 40.
            int shift = (bounds.width - 2 * margin() - lineX) / 2;
            for (int i = lineStart; i < words.size(); ++i) {
                TextLabel label = (TextLabel) words.elementAt(i);
                // Only the change since the last call is added, so a second call on the same line
                // does not shift it twice.
                label.bounds.x += shift - lineShift;
            }
            lineShift = shift;
        }
    }

    /** Ends the text; with VCENTER a text shorter than the view is centred in it. */
    public final void finish() {
        // Meant to run after the last append; a text taller than the view keeps top at 0.
        if ((anchor & Graphics.VCENTER) != 0 && content.height < bounds.height) {
            top = (bounds.height - content.height) / 2;
        }
    }

    /**
     * Moves the text by a 16.16 number of pixels, down when positive. Returns false when it cannot
     * move that way any further.
     */
    public final boolean scrollBy(int delta) {
        // The - binds before <<: a 100-high view over 300 of text gives -200 << 16.
        int lowest = content.height > bounds.height ? bounds.height - content.height << 16 : 0;
        int previous = scroll;
        scroll += delta;
        if (scroll > 0) {
            scroll = 0;
        }
        if (scroll < lowest) {
            scroll = lowest;
        }
        // Rounds toward 0 on both sides, so -1.5 gives -1 and not -2.
        scrollY = scroll < 0 ? -(-scroll >> 16) : scroll >> 16;
        return scroll != previous;
    }

    /** Draws the lines that lie wholly inside the bounds. */
    public void paint(Graphics g) {
        int originY = bounds.y + top + scrollY;
        for (int i = 0; i < words.size(); ++i) {
            TextLabel label = (TextLabel) words.elementAt(i);
            int y = originY + label.bounds.y;
            // Words partly outside the bounds are skipped, not clipped.
            if (y >= bounds.y && y + label.bounds.height <= bounds.y + bounds.height) {
                label.font.drawString(g, label.text, bounds.x + margin() + label.bounds.x, y, Display2.textColor);
            }
        }
    }
}
