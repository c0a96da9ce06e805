/*
 * Full-screen canvas used as the main page. It puts itself into full-screen mode when built or
 * shown, paints by delegating to the current module, and passes key releases to that module.
 * Presses and repeats only force an immediate repaint, and most Page callbacks do nothing.
 */
package com.cyreria;

import com.nokia.mid.ui.FullCanvas;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.Item;

public class f extends FullCanvas implements Page, GameConstants, Lifecycle {
	
	/**
	 * Fixed logical size for callers, independent of the real size that getScreenWidth and
	 * getScreenHeight report.
	 */
	public int logicalWidth = 128;
	public int logicalHeight = 160;    
	private long lastKeyTime = -1;
	private final long repeatDelay = 100;
	private boolean ready = false;

	public f() {
		enableFullScreen();
	}

	public void enableFullScreen() {
		setFullScreenMode(true);
	}


	public Displayable asDisplayable() {
		return this;
	}

	public String getPageKey() {
		return "com.cyreria.f";
	}

	/**
	 * resetState and clearScreen are both empty here, so activating this page changes nothing.
	 */
	public void activate() {
		resetState();
		clearScreen();
	}

	protected void keyRepeated(int keyCode) {
		keyCode = SkinnerMidlet.instance.mapKey(keyCode);
		refresh();
	}

	/**
	 * Exceptions are swallowed, so a failing repaint can't escape the key event.
	 */
	protected void keyPressed(int keyCode) {
		try {
			keyCode = SkinnerMidlet.instance.mapKey(keyCode);
			refresh();
			lastKeyTime = System.currentTimeMillis();
		} catch (Exception e) {
		}
	}

	/**
	 * Only the release reaches the module, so a held key gives one module key plus repaints for
	 * each repeat.
	 */
	protected void keyReleased(int keyCode) {
		keyCode = SkinnerMidlet.instance.mapKey(keyCode);
		if (SkinnerMidlet.instance.getCurrentModule() != null) {
			SkinnerMidlet.instance.getCurrentModule().onKey(keyCode);
		}
		refresh();
	}

	public void paint(Graphics g) {

		try {
			// Nothing is drawn without a current module and a current page. A module exception
			// leaves the frame as far as it was drawn.
			if (SkinnerMidlet.instance.getCurrentModule() != null && 
					SkinnerMidlet.instance.currentPage != null) {
				try {
					SkinnerMidlet.instance
					.getCurrentModule().paint(g);
				}catch(Exception e) {}
			}
		} catch (Exception e) {
			return;
		}
	}

	public int getScreenWidth() {
		return getWidth();
	}

	public int getScreenHeight() {
		return getHeight();
	}

	public int getLogicalHeight() {
		return logicalHeight;
	}

	public int getLogicalWidth() {
		return logicalWidth;
	}

	public void refresh() {
		// serviceRepaints blocks until the pending paint has run, so the frame is drawn when
		// refresh returns.
		repaint();
		serviceRepaints();
	}
	
	
	public void show(Display display) {
		setFullScreenMode(true);
		display.setCurrent(this);
	}

	public void handleShort(short code) {

	}
	
	public void handleInput(InputHandler input) {}

	public void addCommand(Command command) {
	}

	public void removeCommand(Command command) {
	}

	public void clearScreen() {
	}

	@Override
	public void handleItem(Item item, short resId) {}

	@Override
	public void handleObject(Object object, short util) {}

	public void handleItemIndexed(Item item, short resId, int index) {}

	public void handleText(String text, short resId) {}

	public void handleFlag(int value, boolean flag, short resId) {}

	public void handleTextIndexed(String text, short resId, int index) {}

	public void handleFlagIndexed(int value, boolean flag, short resId, int index) {}

	public void resetState() {}

	public void setPrimaryImage(Image image) {}

	public void setSecondaryImage(Image image) {}

	public void setTertiaryImage(Image image) {}
}
