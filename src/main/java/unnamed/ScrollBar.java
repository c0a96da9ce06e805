package unnamed;

import javax.microedition.lcdui.Graphics;

/** The bar at the right edge of a TextBox that shows how far its text is scrolled. */
public final class ScrollBar {

    private TextView view;

    private int position = 0;

    public ScrollBar(TextView view) {
        this.view = view;
    }

    /** Shows the text scrolled by this many pixels from its top. */
    public final void scrollBy(int pixels) {
        position = pixels;
    }

    /** Drawn only while the text is taller than the view. */
    public final void paint(Graphics g) {
        Bounds box = view.bounds;
        int textHeight = view.content.height;
        if (textHeight > box.height) {
            if (AnimSprite.clipReset) {
                g.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
                AnimSprite.clipReset = false;
            }
            int x = box.x + box.width - 3;
            // The thumb is the visible share of the bar: a 100-high box over 400 of text gives 25.
            int thumb = box.height * box.height / textHeight;
            g.setColor(0x404040);
            g.fillRect(x, box.y, 2, box.height);
            g.setColor(0xFFFFFF);
            // position 0 puts the thumb at the top; textHeight - box.height puts it at the bottom.
            // The divisor is positive here.
            g.fillRect(x, box.y + position * (box.height - thumb) / (textHeight - box.height), 2, thumb);
        }
    }
}
