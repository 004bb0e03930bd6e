/*
 * MIDlet entry point: the first start builds the game canvas, hands it to the engine and shows it,
 * while later starts only restart that canvas. Pause and destroy both forward to the canvas's
 * hideNotify. startLoading stops music, then either shows a launcher screen built from the
 * engine's catalog URL or ends the MIDlet.
 */
package com.sellaza.Flatout3D;

import engine.GameCanvas;
import engine.GameEngine;
import engine.LauncherCanvas;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class Flatout3D extends MIDlet {
    private GameCanvas gameCanvas;
    private LauncherCanvas loadScreen;
    public static Flatout3D instance = null;

    public void startApp() {
        // The static instance works as a first-start flag, because startApp is called again after
        // each pause and this keeps the existing canvas.
        if (this.instance == null) {
            this.instance = this;
            gameCanvas = new GameCanvas(this);
            GameEngine.initialize(this, gameCanvas);
            System.gc();
            gameCanvas.start();
            Display.getDisplay(this).setCurrent(gameCanvas);
        } else {
            System.gc();
            gameCanvas.start();
        }
    }

    public void pauseApp() {
        if (gameCanvas != null) {
            gameCanvas.hideNotify();
        }
    }

    public void destroyApp(boolean unconditional) {
        // Destroying reuses the pause path, so hideNotify is the only cleanup done.
        pauseApp();
    }

    public void startLoading() {
        GameEngine.stopAllMusic();
        // Either hand over to the launcher screen or quit the MIDlet
        if (GameEngine.hasCatalogUrl()) {
            Display.getDisplay(this).setCurrent(null);
            loadScreen = new LauncherCanvas(this, GameEngine.catalogUrl, gameCanvas);
            loadScreen.startThread();
            Display.getDisplay(this).setCurrent(loadScreen);
            // Cleared only after the URL has been passed to the launcher.
            GameEngine.catalogUrl = null;
        } else {
            notifyDestroyed();
        }
    }

}
