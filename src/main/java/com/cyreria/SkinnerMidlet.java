/*
 * MIDlet that runs a sequence of modules and can hand control to a ScreenModule. The constructor
 * publishes itself as the static instance and starts a StartupTask thread. Modules are built by
 * reflection from class names and cached by name. startModule either takes the next entry of
 * moduleClassNames or a named class, and activateModule then unloads the previous module, creates
 * pages on demand, shows the module's page and launches it. startGame frees the pages, resources
 * and most cached modules before starting a ScreenModule, and stopGame ends it. Record-store text,
 * locale and skinner-mode detection from application properties, and class-name aliasing are also
 * handled here.
 */
package com.cyreria;

import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.io.ConnectionNotFoundException;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public class SkinnerMidlet extends MIDlet implements GameConstants, Lifecycle {
    public static SkinnerMidlet instance;
    public ResourceManager resourceManager;

    /**
     * Cleared by activateModule after the first launch of a module whose hasIntro is true, so
     * shouldShowIntro answers true only until then.
     */
    private boolean firstLaunch = true;
    /**
     * readRecord and writeRecord build store names as recordPrefix + storeCode + "." + a suffix.
     */
    private final String recordPrefix = "SRS";
	
	//Unique code for record store
	private final int storeCode = 9058;
	private final byte startMode = 1;
	private ScreenModule activeModule ;

	/**
	 * Keyed by class name. getModule builds no new module once it holds maxModules entries, though
	 * cached names are still returned.
	 */
	private Hashtable moduleCache ;
	private final byte maxModules = 10;

	private Module currentModule;
	
	private String currentModuleName;
	/**
	 * Next position for nextModule. After nextModule returns a module, moduleIndex - 1 is the
	 * entry that produced it, and startModule relies on that.
	 */
	private int moduleIndex = 0;

    /**
     * Some names repeat, such as "com.cyreria.n" at 3, 4 and 12. Because getModule caches by name,
     * a repeated entry yields the instance still cached, unless it was removed first.
     */
    public final String[] moduleClassNames = {"com.cyreria.r", "com.cyreria.w", "com.cyreria.t", "com.cyreria.n", "com.cyreria.n", "com.cyreria.o", "com.cyreria.p", "com.cyreria.q", "com.cyreria.v", "com.cyreria.bm", "com.cyreria.ex", "com.cyreria.j", "com.cyreria.n", "com.cyreria.p"};
    public Page currentPage;
    private Page alternatePage ;
    private Page mainPage ;
    
	/**
	 * Volatile because other threads read it, such as StartupTask, TimedModuleLoader and screen
	 * threads through resetGame.
	 */
	public volatile boolean running = false;

	private String forceLocaleKey = "Skinner-Force-Locale";
	private String localePropertyKey = "microedition.locale";
	private String autoLocalePrefix = "auto-";
	private String menuLocaleValue = "menu";
	private final String skinnerWapValue = "wap";
	private final String skinnerWapStaticValue = "wapstatic";
	private final String skinnerStaticValue = "static";
	private final String skinnerOffValue = "off";
	private final String skinnerImplKey = "Skinner_MG_Impl";
	

	/**
	 * instance is set before the startup thread starts, so that thread can reach the MIDlet
	 * through SkinnerMidlet.instance. The constructor returns without waiting for it.
	 */
	public SkinnerMidlet() {
		instance = this ;
		resourceManager = new ResourceManager();
		moduleCache = new Hashtable();

		new Thread(new StartupTask(this)).start();
	}

	/**
	 * Returns null when the class is missing, abstract or not accessible.
	 */
	private Page instantiatePage(String className) {
		try {
			return (Page) Class.forName(className).newInstance();

		} catch (ClassNotFoundException e) {
			return null;
		} catch (InstantiationException e) {
			return null;
		} catch (IllegalAccessException e) {
			return null;
		}
	}

	/**
	 * Lifecycle events reach the active screen only while a game is running. Before that, modules
	 * get no start or stop.
	 */
	public void startApp() {
		if (running)
			if (this.activeModule != null)
				this.activeModule.start();
	}

	public void pauseApp() {
		if (running)
			if (this.activeModule != null)
				this.activeModule.stop();
	}

	/**
	 * Only drops references. Nothing is unloaded or saved here.
	 */
	public void destroyApp(boolean unconditional) {
		this.mainPage = null ;
		this.alternatePage = null;
		this.resourceManager = null;
	}

    /**
     * Skips entries whose module can't be obtained. Example: at index 13, a null result moves
     * moduleIndex to 14, and null is returned because the list is used up.
     */
    private Module nextModule() {
        if (moduleIndex >= moduleClassNames.length) {
            return null;
        }

        Module result = null;
        // The post-increment moves the index before the null check, so an entry that failed is
        // never tried again.
        while ((result = getModule(moduleClassNames[moduleIndex++])) == null) {
            if (moduleIndex >= moduleClassNames.length) {
                return result;
            }
        }
        return result;
    }
    
    /**
     * Moves moduleIndex just past the next "com.cyreria.j" entry at or after the current index; leaves
     * it unchanged if none remains.
     */
    private void skipPastJModule() {
        for (int i = moduleIndex; i < moduleClassNames.length; ++i) {
            if (moduleClassNames[i].equals("com.cyreria.j")) {
                moduleIndex = i + 1;
                return;
            }
        }
    }
    
    /**
     * True once the walk has passed any "com.cyreria.j" entry. For example, with moduleIndex 12 the
     * indexes 0 to 11 are checked and index 11 matches.
     */
    public boolean isModuleLoaded() {
        for (int i = 0; i < moduleIndex && i < moduleClassNames.length; ++i) {
            if (moduleClassNames[i].equals("com.cyreria.j")) {
                return true;
            }
        }
        return false;
    }
    
    /**
     * With clean true, a running game is stopped before the module is fetched from the cache or
     * built.
     */
    public Module loadModule(String name, boolean clean) {
        if (clean) {
            stopGame();
        }
        return getModule(name);
    }
    
    /**
     * The cache is checked first, so the maxModules limit only blocks new instances. A class that
     * is not a Module gives null and isn't cached. A missing class is silent, and other failures
     * are printed.
     */
    public Module getModule(String name) {
        try {
            final Object cachedObj = this.moduleCache.get(name);
            if (cachedObj != null) {
                return (Module)cachedObj;
            }
            if (this.moduleCache.size() == this.maxModules) {
                return null;
            }
            final Class loadedClass = Class.forName(name);
            final Object instance = loadedClass.newInstance();
            if (!(instance instanceof Module)) {
                return null;
            }
            final Module module = (Module)instance;
            this.moduleCache.put(name, module);
            return module;
        }
        catch (ClassNotFoundException e) {
            return null;
        }
        catch (Exception e2) {
            e2.printStackTrace();
            return null;
        }
    }
    
    public void logModules() {
        final StringBuffer out = new StringBuffer("Modules:");
        for (Enumeration e = this.moduleCache.keys(); e.hasMoreElements();) {
            // Each entry appears through its module's toString, not through its key.
            out.append(this.moduleCache.get(e.nextElement())).append(" ");
        }
        this.logMessage(out.toString(), "CoreMIDlet");
    }
    
    public Display getDisplay() {
        return Display.getDisplay(this);
    }
    
    /**
     * Returns null when the display shows the current page, so callers only get a displayable set
     * from outside the page system.
     */
    public Displayable getCurrentDisplayable() {
        final Displayable current = this.getDisplay().getCurrent();
        if (this.currentPage != null && current == this.currentPage.asDisplayable()) {
            return null;
        }
        return current;
    }
    
    /**
     * A null displayable is ignored. Clearing currentPage stops getCurrentDisplayable from
     * filtering. The new displayable is also stored on the active screen so restoreScreen can show
     * it again. There is a 200 ms pause before the switch and another after it.
     */
    public void setScreen(final Displayable displayable) {
        if (displayable == null) {
            return;
        }

        this.currentPage = null;
        System.gc();

        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException e) {
            e.printStackTrace();
        }
        if (this.activeModule != null) {
            this.activeModule.displayable = displayable;
        }

        this.getDisplay().setCurrent(displayable);
        Thread.yield();
        try {
            Thread.sleep(200L);
        }
        catch (InterruptedException ex) {}
    }
    
    /**
     * Needs an active screen: activeModule is used without a null check.
     */
    public void restoreScreen() {
        if (this.activeModule.displayable != null) {
            this.getDisplay().setCurrent(this.activeModule.displayable);
        }
    }

    /**
     * Needs currentPage to be non-null, since both calls go to it directly.
     */
    public void resetPage() {
        currentPage.clearScreen();
        currentPage.resetState();
    }



    /**
     * Only the main and alternate keys pick a target, and only when that page exists and isn't
     * already current. Any other key leaves currentPage as it is. resetPage runs in every case, so
     * for example "com.cyreria.f" with the main page already current still clears and resets it.
     */
    public void switchPage(final String pageKey) {
        Page targetPage = null;

        if (pageKey.equals("com.cyreria.g")) {
            if (this.alternatePage != null && this.currentPage != this.alternatePage) {
                targetPage = this.alternatePage;
            }
        }
        else if (pageKey.equals("com.cyreria.f")) {
            if (this.mainPage != null && this.currentPage != this.mainPage) {
                targetPage = this.mainPage;
            }
        }

        if (targetPage != null) {
            targetPage.show(this.getDisplay());
            this.currentPage = targetPage;
        }

        this.resetPage();
    }

    
    /**
     * Synchronized, so module switches don't interleave. A null className takes the next list
     * entry. When the list is used up the app exits and false is returned.
     */
    public synchronized boolean startModule(String className, final Object[] args, final boolean unloadPrevious) {
        Module module;
        if (className == null) {
            module = this.nextModule();
            if (module == null) {
                this.exitApp();
                return false;
            }
            // nextModule has already moved past the entry it used, so the name lies one slot back.
            className = this.moduleClassNames[this.moduleIndex - 1];
        }else {
            module = this.getModule(className);
        }
        if (module == null) {
            return false;
        }
        this.activateModule(module, className, args, unloadPrevious);
        return true;
    }
    
    /**
     * Order matters: the old module is unloaded, resources and pages are ensured, currentModule is
     * set, and then the module's page is shown before launch, so the module starts with its page
     * current and reset.
     */
    private void activateModule(Module module, final String className, final Object[] args, final boolean unloadPrevious) {
        if (this.currentModule != null && unloadPrevious) {
            // The previous module leaves the cache, so a later getModule for it builds a fresh
            // instance; restarting the current module launches such a fresh one.
            this.moduleCache.remove(this.currentModuleName);
            this.currentModule.unload();
            if (module == this.currentModule) {
                module = this.getModule(className);
            }
            this.currentModule = null;
        }
        // startGame sets resourceManager to null, so the next module activation builds a new one.
        if (this.resourceManager == null) {
            this.resourceManager = new ResourceManager();
        }
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e) {
        }
        // Pages are created only when missing and requested. If instantiatePage fails, the field
        // stays null and switchPage then keeps the previous page.
        if (this.mainPage == null && module.needsMainPage()) {
            this.mainPage = this.instantiatePage("com.cyreria.f");
        }
        if (this.alternatePage == null && module.needsAlternatePage()) {
            this.alternatePage = this.instantiatePage("com.cyreria.g");
        }
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e) {
        }
        if (this.moduleCache == null) {
            this.moduleCache = new Hashtable();
        }
        this.currentModule = module;
        this.currentModuleName = className;
        System.gc();
        try {
            Thread.sleep(100L);
        }
        catch (InterruptedException e) {
        }
        SkinnerMidlet.instance.switchPage(module.getPageName());
        module.launch(args);
        // firstLaunch is cleared only after launch, so during the first launch of an intro module
        // shouldShowIntro still returns true.
        if (this.currentModule.hasIntro() && this.firstLaunch) {
            this.firstLaunch = false;
        }
    }
    
    public boolean shouldShowIntro() {
        // Needs a current module, since currentModule is used without a null check.
        return this.currentModule.hasIntro() && this.firstLaunch;
    }
    
    public Module getCurrentModule() {
        return this.currentModule;
    }

    /**
     * Any failure, including a class that is not a ScreenModule, gives null. startGame still sets
     * running in that case.
     */
    private ScreenModule createScreen(String className) {
        try {
            Class c = Class.forName(className);
            Object instance = c.newInstance();
            if (!(instance instanceof ScreenModule)) 
                return null;
            
            return (ScreenModule)instance;
        }
        catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }
	
	/**
	 * Hands control to a ScreenModule. Clears the main and alternate pages, the resource manager,
	 * the registry and every cached module except "com.cyreria.j". Does nothing if already running.
	 */
	public synchronized void startGame(String classname) {
		// Synchronized together with the guard, so a second call during a running game does
		// nothing.
		if (running)
			return;

		long start = System.currentTimeMillis();
		try {

			Thread.sleep(1000);
            
			// Moves the list position past the "com.cyreria.j" entry. Example: from index 5, with
			// "j" at 11, moduleIndex becomes 12, so a later startModule(null, ...) through
			// resetGame resumes at index 12.
			skipPastJModule();
			
			// resetPage needs currentPage to be set here, because startGame uses it before
			// anything else.
			resetPage();
            // Each page is activated, which resets and clears it, before its reference is dropped.
            // activateModule creates new pages when later modules need them.
            if (this.alternatePage != null) {
                this.alternatePage.activate();
            }
            this.alternatePage = null;
            if (this.mainPage != null) {
                this.mainPage.activate();
            }
            this.mainPage = null;
            // Needs a non-null resourceManager, which activateModule restores before each launch.
            this.resourceManager.release();
            this.resourceManager = null;
			ResourceRegistry.getInstance().clear();

			// Unload every cached module except "com.cyreria.j"
			for (Enumeration keys = moduleCache.keys(); keys.hasMoreElements();) {
				String name = (String) keys.nextElement();
				// "com.cyreria.j" stays cached, so a later getModule returns that same instance
				// without building a new one.
				if (!name.equals("com.cyreria.j")) {
					Object o = moduleCache.remove(name);
					if (o != null) {
						((Module) o).unload(); 
					}
				}
			}

			System.gc();
			Thread.sleep(100);
			System.gc();
			Thread.sleep(500);
			
			activeModule = createScreen(classname);
			long end = System.currentTimeMillis();
			if ("true".equals("false")) {
				if (end - start < 3000) {
					try {
						Thread.sleep(3000 - ((end - start)));
					} catch (Exception e) {
					}
				}
			}

			// Set even when createScreen returned null. Exceptions from start are swallowed, so
			// the game still counts as running.
			running = true;
			if (activeModule != null)
				try {
					activeModule.start();
				} catch (Exception e) {
				}
			Thread.sleep(50);
		} catch (InterruptedException e) {
		}
	}

	/**
	 * onActiveChange(false) is sent only if a game was running. The screen reference and its
	 * displayable are dropped either way, followed by a collection and a one-second pause.
	 */
	public synchronized void stopGame() {
		if (running) {
			running = false;
			try {
				this.activeModule.onActiveChange(false);
			} catch (Exception e) {
			}
		}
		if (this.activeModule != null) {
			this.activeModule.displayable = null;
			this.activeModule = null;
		}
		System.gc();
		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}
	}

	public String getGameProperty(String key, int mode) {
		// Example: key "Name" with mode 2 reads the property "Game2-Name".
		key = "Game" + mode + "-" + key;
		return getAppProperty(key);
	}

	/**
	 * Only the part after the last dot names the store. For example, "com.cyreria.x" opens store
	 * "SRS9058.x", which is created if missing. Returns record 1 as trimmed text, or null on any
	 * failure.
	 */
	public String readRecord(String name) {
		String info = null;
		boolean recordAvailable = false;
		RecordStore recordStore = null;

		// Only the text after the last dot is used, so "a.b.x" and "x" share a store.
		int position = name.lastIndexOf('.');
		if (position != -1)
			name = name.substring(position + 1, name.length());

		try {
			recordStore = RecordStore.openRecordStore(recordPrefix + storeCode
					+ "." + name, true);
			recordAvailable = true;
		} catch (Exception ex) {
		}

		try {
			if (recordAvailable && recordStore != null
					&& recordStore.getNumRecords() > 0) {
				// Only record 1 is read. A store created empty by the open above holds no records
				// and gives null.
				byte[] data = recordStore.getRecord(1);
				if (data != null)
					info = new String(data).trim();
			}
		} catch (Exception ex) {
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception ex) {
		}

		return info;
	}

	/**
	 * Stores value as record 1 of the store named by the text after the last dot. Example:
	 * "com.cyreria.x" writes to "SRS9058.x". Every failure is ignored.
	 */
	public void writeRecord(String name, String value) {
		RecordStore recordStore = null;
		boolean recordAvailable = false;

		int position = name.lastIndexOf('.');
		if (position != -1)
			name = name.substring(position + 1, name.length());

		try {
			recordStore = RecordStore.openRecordStore(recordPrefix + storeCode
					+ "." + name, true);
			recordAvailable = true;
		} catch (Exception ex) {
		}

		if ((recordAvailable) && (recordStore != null)) {
			try {
				byte[] data = value.getBytes();
				boolean exists = false;
				// Record 1 is overwritten when getRecord finds it, and a new record is added when
				// InvalidRecordIDException says it is absent.
				try {
					recordStore.getRecord(1);
					exists = true;
				} catch (InvalidRecordIDException e) {
				}

				if (exists)
					recordStore.setRecord(1, data, 0, data.length);
				else
					recordStore.addRecord(data, 0, data.length);

			} catch (Exception ex) {
			}
		}
		try {
			if (recordStore != null)
				recordStore.closeRecordStore();
		} catch (Exception ex) {
		}
	}

	public Object getModuleValue(String name, byte key) {
		// May build and cache the module as a side effect, and counts toward the maxModules limit.
		Module module = getModule(name);
		if (module == null)
			return null;
		return module.getValue(key);
	}

    public String getGameInfo(final String infoKey) {
        // "Game-Name" is answered here. Every other key needs a current module.
        if (infoKey.equals("Game-Name")) {
            return "2 for 1 Summer Pack";
        }
        return this.currentModule.getInfo(infoKey);
    }

	// Returns the index into localeCodes of the locale to use, or -1 if none matches
	public byte detectLocale() {
		// Without the property, forced becomes "auto-", so the system locale decides.
		String forced = getAppProperty(forceLocaleKey);
		if (null == forced) {
			forced = autoLocalePrefix;
		}
		String systemLocale = System.getProperty(localePropertyKey);
		String systemCode;
		try {
			// A missing or too short system locale makes substring or toLowerCase throw, leaving
			// systemCode empty.
			systemCode = systemLocale.toLowerCase().trim().substring(0, 2);
		} catch (Exception e) {
			systemCode = "";
		}
		// Example: "auto-de" with system "fr-FR" tries "fr" first and then "de".
		if (forced.startsWith(autoLocalePrefix)) {
			for (byte i = 0; i < localeCodes.length; i++) {
				if (systemCode.equals(localeCodes[i]))
					return i;
			}
			// Code following the "auto-" prefix
			String fallbackCode;
			try {
				fallbackCode = forced.substring(5, 7);
			} catch (Exception e) {
				fallbackCode = "";
			}
			for (byte i = 0; i < localeCodes.length; i++) {
				if (fallbackCode.equals(localeCodes[i]))
					return i;
			}
			return -1;
		}
		// "menu" skips detection and returns -1. Any other value is matched by its first two
		// letters, with "cs" mapped to "cz", and falls back to the system code. Example: "cs-CZ"
		// is matched as "cz".
		if (!forced.equals(menuLocaleValue)) {
			String forcedCode;
			try {
				forcedCode = forced.substring(0, 2);
			} catch (Exception e) {
				forcedCode = "";
			}
			if ("cs".equals(forcedCode))
				forcedCode = "cz";
			for (byte i = 0; i < localeCodes.length; i++) {
				if (forcedCode.equals(localeCodes[i]))
					return i;
			}
			for (byte i = 0; i < localeCodes.length; i++) {
				if (systemCode.equals(localeCodes[i]))
					return i;
			}
		}
		return -1;
	}

    /**
     * Closes the active screen's pause gate, so threads in waitIfPaused block until resumeScreen
     * opens it.
     */
    public void suspendScreen() {
        if (this.activeModule != null) {
            this.activeModule.beginWait();
        }
    }
    
    public void resumeScreen() {
        if (this.activeModule != null) {
            this.activeModule.endWait();
        }
    }

    
	/**
	 * Returns 0 for "wap", 1 for "wapstatic", 2 for "static" and 3 otherwise, "off" included.
	 */
	public byte detectSkinnerMode() {
		String res = getAppProperty(skinnerImplKey);

		if (res == null || res.equals(""))
			return 3;
		if (!res.equals(skinnerStaticValue) && !res.equals(skinnerWapValue) && !res.equals(skinnerWapStaticValue))
			return 3;
		if (res.equals(skinnerOffValue))
			return 3;
		if (res.equals(skinnerWapValue))
			return 0;
		if (res.equals(skinnerWapStaticValue))
			return 1;
		if (res.equals(skinnerStaticValue))
			return 2;

		return 3;
	}

	/**
	 * Pauses a second on each side of the platform request and then exits, whether or not the
	 * request found a handler.
	 */
	public void openUrl(String url) {
		System.gc();


		try {
			Thread.sleep(1000);
		} catch (InterruptedException e) {
		}

		try {
			SkinnerMidlet.instance.platformRequest(url);
		}

		catch (ConnectionNotFoundException e) {
		}

		try {
			Thread.sleep(1000);
		} catch (Exception e) {
		}

		SkinnerMidlet.instance.exitApp();

	}

	public void exitApp() {
		// notifyDestroyed ends the MIDlet without calling destroyApp, so the references cleared
		// there stay set.
		notifyDestroyed();
	}
	
	public void logMessage(String out, String cls) {
        System.out.println("Thread: " + Thread.currentThread().getName()
                + ", " + "Class: " + cls + ", " + "Out: " + out);
	}
    
    /**
     * Every key code passes through unchanged, so callers receive the raw code.
     */
    public int mapKey(final int keyCode) {
        return keyCode;
    }
    
    /**
     * Only ids 1 and 2 with the listed names map to a class, and all other pairs return null.
     * Example: "b1" with id 1 loads "ba", while "b1" with id 2 returns null.
     */
    public Class resolveClassAlias(final String name, final int id) {
        try {
            if (id == 2 && "com.cyreria.SkinnerProxy".equals(name)) {
                return Class.forName("com.cyreria.z");
            }
            if (id == 2 && "com.slg.j2me.lib.sys.Application2".equals(name)) {
                return Class.forName("com.slg.j2me.lib.sys.Application2");
            }
            if (id == 2 && "com.slg.j2me.game.GameApp2".equals(name)) {
                return Class.forName("com.slg.j2me.game.GameApp2");
            }
            if (id == 2 && "z2".equals(name)) {
                return Class.forName("bla");
            }
            if (id == 2 && "y2".equals(name)) {
                return Class.forName("bka");
            }
            if (id == 2 && "x2".equals(name)) {
                return Class.forName("bja");
            }
            if (id == 2 && "w2".equals(name)) {
                return Class.forName("bia");
            }
            if (id == 2 && "v2".equals(name)) {
                return Class.forName("bha");
            }
            if (id == 2 && "u2".equals(name)) {
                return Class.forName("bga");
            }
            if (id == 2 && "t2".equals(name)) {
                return Class.forName("bfa");
            }
            if (id == 2 && "s2".equals(name)) {
                return Class.forName("bea");
            }
            if (id == 2 && "r2".equals(name)) {
                return Class.forName("bda");
            }
            if (id == 2 && "q2".equals(name)) {
                return Class.forName("bca");
            }
            if (id == 2 && "p2".equals(name)) {
                return Class.forName("bba");
            }
            if (id == 2 && "o2".equals(name)) {
                return Class.forName("baa");
            }
            if (id == 2 && "n2".equals(name)) {
                return Class.forName("za");
            }
            if (id == 2 && "m2".equals(name)) {
                return Class.forName("ya");
            }
            if (id == 2 && "l2".equals(name)) {
                return Class.forName("xa");
            }
            if (id == 2 && "k2".equals(name)) {
                return Class.forName("wa");
            }
            if (id == 2 && "j2".equals(name)) {
                return Class.forName("va");
            }
            if (id == 2 && "i2".equals(name)) {
                return Class.forName("ua");
            }
            if (id == 2 && "h2".equals(name)) {
                return Class.forName("ta");
            }
            if (id == 2 && "g2".equals(name)) {
                return Class.forName("sa");
            }
            if (id == 2 && "f2".equals(name)) {
                return Class.forName("ra");
            }
            if (id == 2 && "e2".equals(name)) {
                return Class.forName("qa");
            }
            if (id == 2 && "d2".equals(name)) {
                return Class.forName("pa");
            }
            if (id == 2 && "c2".equals(name)) {
                return Class.forName("oa");
            }
            if (id == 2 && "b2".equals(name)) {
                return Class.forName("na");
            }
            if (id == 2 && "aj2".equals(name)) {
                return Class.forName("ma");
            }
            if (id == 2 && "ai2".equals(name)) {
                return Class.forName("la");
            }
            if (id == 2 && "ah2".equals(name)) {
                return Class.forName("ka");
            }
            if (id == 2 && "ag2".equals(name)) {
                return Class.forName("ja");
            }
            if (id == 2 && "af2".equals(name)) {
                return Class.forName("ia");
            }
            if (id == 2 && "ae2".equals(name)) {
                return Class.forName("ha");
            }
            if (id == 2 && "ad2".equals(name)) {
                return Class.forName("ga");
            }
            if (id == 2 && "ac2".equals(name)) {
                return Class.forName("fa");
            }
            if (id == 2 && "ab2".equals(name)) {
                return Class.forName("ea");
            }
            if (id == 2 && "aa2".equals(name)) {
                return Class.forName("da");
            }
            if (id == 2 && "a2".equals(name)) {
                return Class.forName("ca");
            }
            if (id == 1 && "com.cyreria.SkinnerProxy".equals(name)) {
                return Class.forName("com.cyreria.z");
            }
            if (id == 1 && "b1".equals(name)) {
                return Class.forName("ba");
            }
            if (id == 1 && "a1".equals(name)) {
                return Class.forName("a1");
            }
        }
        catch (Throwable error) {
            // rethrow always throws, so the throw here is never reached. It only marks this path
            // as ending. Errors such as ClassNotFoundException reach the caller unwrapped.
            throw rethrow(error);
        }
        return null;
    }

    // Rethrows the original exception without declaring it
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // T is erased, so the cast checks nothing and the original throwable, checked or not, is
        // thrown unchanged.
        throw (T) thrown;
    }
}
