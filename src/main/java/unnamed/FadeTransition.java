package unnamed;

import javax.microedition.lcdui.Graphics;

/** A black curtain that, once started, rises from its start position to the top of the screen. */
public final class FadeTransition extends Scene {

    private boolean moving = false;

    public final void start() {
        moving = true;
    }

    /** Each call moves the curtain a quarter of the way up. */
    public void update() {
        if (moving) {
            // Adding 3 rounds the step up so the curtain reaches 0: y 10 moves 3 to 7, y 1 moves 1
            // to 0.
            bounds.y -= (bounds.y + 3) >> 2;
            moving = bounds.y > 0;
        }
    }

    public void paint(Graphics g) {
        if (AnimSprite.clipReset) {
            g.setClip(0, 0, Display2.screenWidth * 2, Display2.screenHeight * 2);
            AnimSprite.clipReset = false;
        }
        g.setColor(0);
        g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
    }
}
