package com.hellomoto.fullscreen;

import javax.microedition.lcdui.Canvas;

/**
 * Stand-in for a phone maker's full-screen canvas API, which no registry serves: a plain MIDP
 * Canvas that hands every key event on to the game's own handlers. It ships in the game's jar,
 * since the phones the game runs on here do not provide the package.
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
