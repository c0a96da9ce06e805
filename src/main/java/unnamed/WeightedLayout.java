package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** Lays out child widgets side by side, horizontally or vertically, each
 * sized in proportion to its weight.
 */
public class WeightedLayout extends Scene {

    /**
     * Only bit 0 is tested: odd values lay out horizontally, even ones vertically.
     */
    private int layoutMode;

    private Vector children;

    private Vector weights;

    public Bounds savedRect;

    public Bounds tempRect = new Bounds(0, 0, 0, 0);

    /** Creates a {@link WeightedLayout} object. 
     * @param mode The layout mode. If bit 1 is set the layout is horizontal,
     * otherwise it is vertical.
     */
    public WeightedLayout(int mode) {
        super();
        this.layoutMode = mode;
        this.children = new Vector();
        this.weights = new Vector();
    }

    public void relayout() {
        layout();
    }

    public final void releaseChildren() {
        for (int i = 0, n = children.size(); i < n; i++) {
            Widget scene = (Widget) children.elementAt(i);
            if (scene instanceof Scene) {
                ((Scene) scene).handler = null;
                ((Scene) scene).releaseChildren();
            }
        }
    }

    /** Adds a child to this layout. 
     * @param child The widget which is added.
     * @param weight The weight of the widget relative to the other children.
     */
    public final void addChild(final Widget child, final int weight) {
        children.addElement(child);
        weights.addElement(new Integer(weight));
    }

    /** Lays out the children. This method will split the size of the scene 
     * on each child in proportion to their weights.
     * Horizontal layouts place the children from left to right, vertical
     * layouts from top to bottom.
     */
    public void layout() {
        // A total weight of zero makes the division below throw whenever there are children.
        int totalWeight = 0;
        for (int i = 0; i < weights.size(); i++) {
            totalWeight += ((Integer) weights.elementAt(i)).intValue();
        }
        if ((layoutMode & 1) != 0) {
            int position = 0;
            for (int i = 0, weight; i < children.size(); i++) {
                final Widget child = (Widget) children.elementAt(i);
                weight = ((Integer) weights.elementAt(i)).intValue();
                child.bounds.x = (short) position;
                child.bounds.y = 0;
                // Integer division rounds down, so a few pixels may be left over at the end; e.g.
                // weights 1,1,1 over 100 give 33 each, covering 99.
                child.bounds.width = (short) ((weight * this.bounds.width) / totalWeight);
                child.bounds.height = this.bounds.height;
                position += child.bounds.width;
                if (child instanceof Scene) {
                    final Scene scene = (Scene) child;
                    // Children take this layout's handler before they lay themselves out.
                    scene.handler = super.handler;
                    scene.relayout();
                }
            }
        } 
        else {
            int position = 0;
            for (int i = 0, weight; i < children.size(); i++) {
                final Widget child = (Widget) children.elementAt(i);
                weight = ((Integer) weights.elementAt(i)).intValue();
                child.bounds.x = 0;
                child.bounds.y = (short) position;
                child.bounds.width = this.bounds.width;
                child.bounds.height = (short) ((weight * this.bounds.height) / totalWeight);
                position += child.bounds.height;
                if (child instanceof Scene) {
                    final Scene scene = (Scene) child;
                    scene.handler = super.handler;
                    scene.relayout();
                }
            }
        }
    }

    /** Paints the child scenes. 
     * @param g The graphics object for painting.
     */
    public final void paint(Graphics g) {
        for (int i = 0, childEnd, layoutEnd, n = children.size(); i < n; i++) {
            final Widget child = (Widget) children.elementAt(i);
            // Children keep bounds relative to this layout. For painting, they are shifted to
            // absolute coordinates and clipped to this layout's far edge, then restored; tempRect
            // is shared by all children.
            savedRect = child.bounds;
            // The real bounds of the scene are a combination of the parent
            // dimensions and its own.
            tempRect.x = (short) (bounds.x + child.bounds.x);
            tempRect.y = (short) (bounds.y + child.bounds.y);
            childEnd = tempRect.x + child.bounds.width;
            // The same applies to x: the clip edge is bounds.x + bounds.width.
            layoutEnd = bounds.x + bounds.width;
            tempRect.width = (short) (FixedMath.min(childEnd,layoutEnd) - tempRect.x);
            childEnd = tempRect.y + child.bounds.height;
            layoutEnd = bounds.y + bounds.height;
            tempRect.height = (short) (FixedMath.min(childEnd,layoutEnd) - tempRect.y);
            child.bounds = tempRect;
            child.paint(g);
            child.bounds = savedRect;
        }
    }

    public boolean handleTouch(final int x, final int y) 
    {
        boolean touched = false;
        for (int i = 0, n = children.size(); i < n; i++) {
            final Widget child = (Widget) children.elementAt(i);
            if (child instanceof Scene) {
                final Scene scene = (Scene) child;
                // Every child is offered the touch; there is no stop after the first one that
                // handles it.
                touched |= scene.handleTouch(x, y);
            }
        }
        return touched;
    }

}
