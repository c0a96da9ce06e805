/*
 * Draws one line of text in a bitmap font, with its bounds sized to that text when the label is
 * made.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** One line of text, sized to it. */
public class TextLabel extends Widget {

    public BitmapFont font;

    public String text;

    public TextLabel(BitmapFont font, String text) {
        this.font = font;
        this.text = text;
        // Size is set only here, so later changes to text or font leave the bounds as they were.
        bounds.width = font.stringWidth(text);
        bounds.height = (short) font.height();
    }

    public void paint(Graphics g) {
        font.drawString(g, text, bounds.x, bounds.y, Display2.textColor);
    }
}
