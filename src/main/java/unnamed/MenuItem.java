package unnamed;

/** One row of a Menu. A row that is not selectable is a title. */
public final class MenuItem {

    /**
     * Set by Menu.layout from the label's place and size; zero until then.
     */
    public Bounds bounds = new Bounds(0, 0, 0, 0);

    public Widget label;

    public boolean selectable;

    public boolean hidden = false;

    /** The scene this item opens, or null. */
    public Scene target;

    public MenuItem(boolean selectable) {
        this.selectable = selectable;
    }

    /** An item that opens a scene. */
    public MenuItem(Scene target) {
        // Always selectable, so choosing it opens target through GameBase.handleEvent.
        this.selectable = true;
        this.target = target;
    }
}
