package unnamed;

/**
 * 场景/菜单的事件接口。
 */
public interface EventHandler {

    /**
     * Handles an item chosen in a scene.
     * @param scene The scene the event comes from.
     * @param item The {@link MenuItem} that triggered the event.
     */
    void handleEvent(final Scene scene, final MenuItem item);

    /**
     * Handles detachment from a scene.
     * @param scene The scene being detached from.
     */
    void handleDetach(final Scene scene);
}
