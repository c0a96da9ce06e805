package unnamed;

import javax.microedition.lcdui.Graphics;

/** A TextView with a scroll bar; the view shares the box's bounds. */
public class TextBox extends Scene {

    public TextView view = new TextView();

    public ScrollBar scrollBar = new ScrollBar(view);

    public TextBox() {
        // The same Bounds object, so moving or resizing the box moves the view.
        view.bounds = bounds;
    }

    public final void finish() {
        view.finish();
    }

    public void paint(Graphics g) {
        view.paint(g);
        scrollBar.paint(g);
    }
}
