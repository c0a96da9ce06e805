package com.cyreria;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The pack's game menu, shown on page com.cyreria.f: lists the games by their Title property, moves
 * the selection with up/down and starts the chosen game with fire.
 */
public class j implements Module, Runnable, GameConstants {
    /** The ScreenModule class of each game, in the order of the Game<n>-Title properties. */
    public final String[] gameClassNames = {"unnamed.GameMidlet", "com.slg.j2me.game.GameApp2"};
    /**
     * Index into gameClassNames. UP and DOWN keep it within 0 to length - 1.
     */
    public int selected = 0;

    public void unload() {
    }

    public boolean needsMainPage() {
        return true;
    }

    public boolean needsAlternatePage() {
        return false;
    }

    public String getPageName() {
        return "com.cyreria.f";
    }

    public void launch(Object[] args) {
        ((Canvas) SkinnerMidlet.instance.currentPage.asDisplayable()).repaint();
    }

    public boolean hasIntro() {
        return false;
    }

    public void onKey(int keyCode) {
        int action = ((Canvas) SkinnerMidlet.instance.currentPage.asDisplayable()).getGameAction(keyCode);
        if (action == Canvas.UP)
            selected = (selected + gameClassNames.length - 1) % gameClassNames.length;
        else if (action == Canvas.DOWN)
            selected = (selected + 1) % gameClassNames.length;
        else if (action == Canvas.FIRE)
            // startGame sleeps and waits on the game's start, so it runs off the key thread.
            new Thread(this).start();
    }

    public void run() {
        SkinnerMidlet.instance.startGame(gameClassNames[selected]);
    }

    public void paint(Graphics g) {
        Canvas canvas = (Canvas) SkinnerMidlet.instance.currentPage.asDisplayable();
        Font font = Font.getDefaultFont();
        g.setColor(0x000000);
        g.fillRect(0, 0, canvas.getWidth(), canvas.getHeight());
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(SkinnerMidlet.instance.getGameInfo("Game-Name"), canvas.getWidth() / 2, 4, Graphics.TOP | Graphics.HCENTER);
        for (int i = 0; i < gameClassNames.length; i++) {
            // Rows are font height + 8 apart, below the name drawn at y 4. With a 12-pixel font,
            // row 0 sits at y 32.
            int y = 12 + (i + 1) * (font.getHeight() + 8);
            if (i == selected) {
                g.setColor(0xFFCC00);
                // The highlight reaches 2 pixels above and below the text.
                g.fillRect(0, y - 2, canvas.getWidth(), font.getHeight() + 4);
                g.setColor(0x000000);
            } else {
                g.setColor(0xFFFFFF);
            }
            // Game properties are numbered from 1. Entry i of gameClassNames must therefore match
            // property Game<i+1>-Title.
            g.drawString(SkinnerMidlet.instance.getGameProperty("Title", i + 1), canvas.getWidth() / 2, y, Graphics.TOP | Graphics.HCENTER);
        }
    }

    public void enter() {
        // Starts this same module again by its own class name.
        SkinnerMidlet.instance.startModule(getClass().getName(), null, false);
    }

    public Object getValue(byte key) {
        return null;
    }

    public String getInfo(String key) {
        return null;
    }
}
