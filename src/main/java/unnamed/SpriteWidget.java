package unnamed;

import javax.microedition.lcdui.Graphics;

/** One frame of a sprite, sized to the frame it is made with. */
public final class SpriteWidget extends Widget {

    public AnimSprite sprite;

    public int frame;

    public SpriteWidget(AnimSprite sprite, int frame) {
        this.sprite = sprite;
        this.frame = frame;
        // The size is taken once, so a later change of frame keeps the first frame's size.
        bounds.width = (short) sprite.getWidth(frame);
        bounds.height = (short) sprite.getHeight(frame);
    }

    public void paint(Graphics g) {
        sprite.draw(g, frame, bounds.x, bounds.y);
    }
}
