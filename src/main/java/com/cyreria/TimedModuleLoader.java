package com.cyreria;

public class TimedModuleLoader implements GameConstants, Runnable {
	private volatile long remainingMillis;
	private volatile boolean clearCacheOnLoad = false;

	private String targetModule;
	private volatile boolean active;
	private volatile boolean paused;
	private Thread worker = null;
	
	/**
	 * A Thread can be started only once. A second call while the worker is still set throws
	 * IllegalThreadStateException.
	 */
	public void schedule(long duration, String targetModuleClass) {
		this.remainingMillis = duration;
		this.targetModule = targetModuleClass;
		if (this.worker == null)
			this.worker = new Thread(this);
		
		worker.start();
	}
	
	public void scheduleWithCacheClear(long duration, String targetModuleClass, boolean clearCache) {
		this.clearCacheOnLoad = clearCache;
		this.remainingMillis = duration;
		this.targetModule = targetModuleClass;
		if (this.worker == null)
			this.worker = new Thread(this);
		
		worker.start();
	}
	
	public boolean isActive() {
		return active;
	}
	
	public boolean isPaused() {
		return paused;
	}
	
	public void cancel() {
		clearCacheOnLoad = false;
		active = false;
	}
	
	public void setPaused(boolean paused) {
		this.paused = paused;
	}
	
	public long getRemainingMillis() {
		return remainingMillis;
	}
	
	/**
	 * Counts remainingMillis down about every 500 ms while not paused. At zero it loads and enters
	 * the target once, then stops the loop. However the loop ends, the worker is then cleared so
	 * that the loader can be scheduled again.
	 */
	public void run() {
		this.active = true;
		
		try {
			Thread.sleep(100);
			long tick = System.currentTimeMillis();
			while(active) {
				
				if(remainingMillis <= 0) {
					remainingMillis = 0;
					// clearCacheOnLoad true stops the running game first. A null module here ends
					// the loop through the exception.
					Module module = SkinnerMidlet.instance.loadModule(targetModule, clearCacheOnLoad);
					module.enter();
					
					cancel();
					worker = null;
					targetModule = null;
					
				}
				
				if(!isPaused() && remainingMillis > 0)
					remainingMillis -= (System.currentTimeMillis() - tick);
				
				tick = System.currentTimeMillis();
				Thread.sleep(500);
			}
		}catch(Exception e) {
			e.printStackTrace();
		}
		active = false;
		worker = null;
	}
	
}
