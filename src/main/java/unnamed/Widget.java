package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * GUI控件基类。
 */
public abstract class Widget {

    /**
     * Starts out covering the whole screen until a layout sets it.
     */
    public Bounds bounds = new Bounds(0, 0, Display2.screenWidth, Display2.screenHeight);

    /**
     * Updates this widget. Does nothing by default.
     */
    public void update() {
    }

    /**
     * Paints the widget. 
     * @param g The graphics context to paint with.
     */
    public abstract void paint(Graphics g);
}
