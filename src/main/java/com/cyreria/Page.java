package com.cyreria;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Item;

/**
 * A screen of the pack on which the current module is shown.
 */
public interface Page {
    /**
     * The page as an LCDUI Displayable; j casts it to Canvas to repaint and to read game actions.
     */
    Displayable asDisplayable();

    void show(Display display);

    void activate();

    void clearScreen();

    void resetState();

    void handleItem(Item item, short resId);

    void handleObject(Object object, short util);
}
