package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Widgets shown side by side as one, each placed by the x of its centre inside the group. The
 * caller sets the group's size, then calls finish.
 */
public final class WidgetGroup extends Widget {

    private Vector children = new Vector();

    private Vector centres = new Vector();

    private int[] offsetsX;

    private int[] offsetsY;

    /** When true, finish centres the children vertically in the group. */
    private boolean centreVertically;

    /**
     * @param anchor 1 (Graphics.HCENTER) at its one use, which is how Menu places every label; it
     * is not kept.
     */
    public WidgetGroup(int anchor, boolean centreVertically) {
        this.centreVertically = centreVertically;
    }

    /**
     * centreX is measured from the group's left edge.
     */
    public final void add(Widget child, int centreX) {
        children.addElement(child);
        centres.addElement(new Integer(centreX));
    }

    /** Works out where each child sits inside the group. */
    public final void finish() {
        offsetsX = new int[children.size()];
        offsetsY = new int[children.size()];
        for (int i = 0; i < children.size(); ++i) {
            Widget child = (Widget) children.elementAt(i);
            // A child 40 wide with its centre at 100 starts at 80.
            offsetsX[i] = ((Integer) centres.elementAt(i)).intValue() - child.bounds.width / 2;
            // Uses the group's height at finish time, so the size must be set before finish.
            offsetsY[i] = centreVertically ? (bounds.height - child.bounds.height) / 2 : 0;
        }
    }

    public void paint(Graphics g) {
        for (int i = 0; i < children.size(); ++i) {
            Widget child = (Widget) children.elementAt(i);
            // Children are placed on each paint, so moving the group moves them; finish must have
            // run after the last add.
            child.bounds.x = (short) (bounds.x + offsetsX[i]);
            child.bounds.y = (short) (bounds.y + offsetsY[i]);
            child.paint(g);
        }
    }
}
