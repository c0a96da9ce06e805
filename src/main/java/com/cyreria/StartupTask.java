package com.cyreria;

/**
 * Started by the MIDlet's constructor: begins the module walk.
 */
public class StartupTask implements Runnable {
    /**
     * Kept so that run can call back into the MIDlet that created the task.
     */
    private SkinnerMidlet midlet;

    public StartupTask(SkinnerMidlet midlet) {
        this.midlet = midlet;
    }

    public void run() {
        midlet.startModule(null, null, true);
    }
}
