/*
 * Runs a Help popup entry as soon as it is built. It closes the menu first, then shows a
 * one-button dialog with the app's name and version, or with the key guide.
 */
package unnamed;

/** The Help popup's own entries: 0 about the browser, 1 the keys. */
final class MenuAction {
    MenuAction(int action, OptionMenu menu) {
        menu.close();
        if (action == 0) {
            DialogScreen.show("About", THJava.app.getAppProperty("MIDlet-Name") + " " + THJava.app.getAppProperty("MIDlet-Version")
                    + "\nA thin-client browser: pages are rendered by the page server at " + ServerConfig.host + ".", 1, 0, 0);
        } else {
            DialogScreen.show("Keys", "Up/Down: next link or control. Fire: open it. Left soft key: Menu. Right soft key: Back or Stop.", 1, 0, 0);
        }
    }
}
