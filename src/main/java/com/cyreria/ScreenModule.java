/*
 * Base class for the screens that SkinnerMidlet.startGame creates and starts, holding the
 * Displayable last set for the screen. A pause gate is shared through static fields: beginWait
 * closes it, endWait opens it and wakes all waiters, and waitIfPaused blocks the calling thread
 * while it is closed. resetGame and the property and platform helpers act on the one SkinnerMidlet
 * instance.
 */
package com.cyreria;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Displayable;

public abstract class ScreenModule implements GameConstants {
    private boolean cleanupDone = false;

    /**
     * Static, so every ScreenModule shares one lock and one flag; the methods here read and write
     * waiting only while holding this lock.
     */
    public static final Boolean pauseLock = new Boolean(false);
	public static boolean waiting = false;
    
	public Displayable displayable = null;

	public abstract void start();

	public abstract void stop();

	public abstract void onActiveChange(boolean active);

	protected void beginWait() {
		synchronized (pauseLock) {
			if (!waiting)
				waiting = true;

		}
	}

	protected abstract void draw();

	public void endWait() {
		synchronized (pauseLock) {
			if (waiting) {
				waiting = false;
				pauseLock.notifyAll();
			}
		}

	}

	public static void waitIfPaused() {
		synchronized (pauseLock) {
			// A loop rather than a single wait, so a thread that wakes while the gate is still
			// closed waits again.
			while (waiting) {
				try {
					pauseLock.wait();
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}
		}
	}


	public void init() {}

	
	/**
	 * cleanupDone makes this take effect at most once per screen. It clears running before
	 * stopGame, so stopGame skips onActiveChange. It then asks startModule for the next entry in
	 * moduleClassNames.
	 */
	public void resetGame() {
	    if (SkinnerMidlet.instance.running && !cleanupDone) {
			SkinnerMidlet.instance.running = false;
			SkinnerMidlet.instance.stopGame();
			SkinnerMidlet.instance.startModule(null, null, true);
			cleanupDone = true;
		}
    }

	
	public String getProperty(String key) {
		return SkinnerMidlet.instance.getAppProperty(key);
	}

	public boolean requestPlatform(String url) {
		try {
			return SkinnerMidlet.instance.platformRequest(url);
		} catch (ConnectionNotFoundException e) {
			return true;
		}
	}


}
