package unnamed;

/** A widget that can be shown on its own: a menu, a text or a layout of other scenes. */
public abstract class Scene extends Widget {

    /** Gets the items chosen in this scene; set while the scene is shown. */
    public EventHandler handler;

    /** Lays the scene out again inside its bounds. */
    public void relayout() {
    }

    /** Detaches the handlers of the scenes inside this one. */
    public void releaseChildren() {
    }

    /** Returns true when the touch at (x, y) was used. */
    public boolean handleTouch(int x, int y) {
        // By default the touch is not used, so the caller may pass it on.
        return false;
    }

    /** Frees what the scene holds while the menu is unloaded. */
    public void unload() {
    }
}
