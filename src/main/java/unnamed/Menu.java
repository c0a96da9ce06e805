package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A list of items stacked from the top of its bounds, each label centred across them. */
public class Menu extends Scene {

    public Vector items = new Vector();

    public int selectedIndex = 0;

    public final void add(MenuItem item) {
        items.addElement(item);
    }

    /** Places the items and moves the selection off a title or hidden row. */
    public final void layout() {
        int gap = Display2.scale(10);
        // The first item sits one gap below the top; 10 design pixels are 15 on a 480-high screen.
        int y = bounds.y + gap;
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (!item.hidden) {
                Widget label = item.label;
                // Item and label share x and y, and the item takes the label's size.
                item.bounds.x = label.bounds.x = (short) (bounds.x + (bounds.width - label.bounds.width) / 2);
                item.bounds.y = label.bounds.y = (short) y;
                item.bounds.width = label.bounds.width;
                item.bounds.height = label.bounds.height;
                // Hidden items take no space.
                y += label.bounds.height + gap;
            }
        }
        // A title or hidden row moves the selection down to the next usable one.
        if (!canSelect(selectedIndex)) {
            moveSelection(1);
        }
    }

    public void relayout() {
        layout();
    }

    private boolean canSelect(int index) {
        MenuItem item = (MenuItem) items.elementAt(index);
        return item.selectable && !item.hidden;
    }

    /**
     * Moves the selection by step (1 down, -1 up) to the next selectable, visible item, going round
     * at either end.
     */
    public final void moveSelection(int step) {
        int index = selectedIndex;
        // At most one pass round the list, so with nothing selectable the selection stays where it
        // is.
        for (int i = 0; i < items.size(); ++i) {
            // Adding the size keeps the index from going negative: index 0, step -1 in 5 items
            // gives 4.
            index = (index + step + items.size()) % items.size();
            if (canSelect(index)) {
                selectedIndex = index;
                return;
            }
        }
    }

    public final MenuItem getSelected() {
        return (MenuItem) items.elementAt(selectedIndex);
    }

    public void paint(Graphics g) {
        for (int i = 0; i < items.size(); ++i) {
            MenuItem item = (MenuItem) items.elementAt(i);
            if (!item.hidden) {
                item.label.paint(g);
            }
        }
    }
}
