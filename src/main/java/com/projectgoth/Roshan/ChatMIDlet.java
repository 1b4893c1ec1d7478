/*
 * Starts the chat client: each start or resume shows one MainCanvas, built on the first start.
 */
package com.projectgoth.Roshan;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The chat client's MIDlet: shows MainCanvas. */
public class ChatMIDlet extends MIDlet {
    private MainCanvas canvas;

    protected void startApp() {
        // startApp runs again after a pause, so the canvas and its threads are made only once.
        if (canvas == null) {
            canvas = new MainCanvas(this);
        }
        Display.getDisplay(this).setCurrent(canvas);
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
