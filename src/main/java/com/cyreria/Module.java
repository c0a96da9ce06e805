package com.cyreria;

import javax.microedition.lcdui.Graphics;

/**
 * A step of the module walk: shown on the page named by getPageName, painted by it and handed its
 * released keys.
 */
public interface Module {
    void unload();

    boolean needsMainPage();

    boolean needsAlternatePage();

    /**
     * The page's fully qualified class name; j returns "com.cyreria.f".
     */
    String getPageName();

    void launch(Object[] args);

    boolean hasIntro();

    void onKey(int keyCode);

    void paint(Graphics g);

    void enter();

    Object getValue(byte key);

    String getInfo(String key);
}
