package unnamed;

import javax.microedition.lcdui.Graphics;

/** A label whose text is placed inside its bounds by anchor flags, so its width may be set. */
public final class ChoiceLabel extends TextLabel {

    /** Graphics.HCENTER (1) centres the text across the bounds; otherwise it starts at the left. */
    public int anchor;

    public ChoiceLabel(int anchor, BitmapFont font, String text) {
        super(font, text);
        this.anchor = anchor;
    }

    public void paint(Graphics g) {
        int x = bounds.x;
        if ((anchor & Graphics.HCENTER) != 0) {
            // Half the spare width; a text wider than the bounds gives a negative shift, so it
            // starts left of bounds.x.
            x += (bounds.width - font.stringWidth(text)) / 2;
        }
        font.drawString(g, text, x, bounds.y, Display2.textColor);
    }
}
