package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * The full-screen canvas base the game is written against. Phones do not provide this package, so
 * it ships in the game's jar and hands every key event on to the game's own handlers.
 */
public abstract class FullCn extends Canvas {
    protected void keyPressed(int keyCode) {
        KEYPRESSED(keyCode);
    }

    protected void keyReleased(int keyCode) {
        KEYRELEASED(keyCode);
    }

    public abstract void KEYPRESSED(int keyCode);

    public abstract void KEYRELEASED(int keyCode);
}
