package unnamed;

public final class GameState {

    /** 0 after "restart" in the confirm menu, 1 after the other choice. */
    public static int resumeMode = 0;

    /** Set by GameApp2.loadData when a game of the chosen difficulty is already under way. */
    public static boolean exitConfirmed = false;

    /**
     * Nothing shown here sets or reads this flag.
     */
    public static boolean progressChanged = false;

    public static boolean transitioning = false;

    /** One entry per difficulty; easy is always open. */
    public static boolean[] levelUnlocked = new boolean[]{true, false, false};

    /**
     * Called after the language changes. The only level text is the difficulty name shown by the
     * settings scene, so that is applied again.
     */
    public static final void refreshLevels() {
        Settings.applySettings();
    }
}
