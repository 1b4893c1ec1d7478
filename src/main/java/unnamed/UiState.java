package unnamed;

import javax.microedition.lcdui.Displayable;

/** What the screen shows over the page: the active popup, and whether drawing is suspended. */
final class UiState {
    static Screen activePopup = null;
    static boolean popupVisible = false;
    static boolean suspended = false;
    static Object suspendedBy = null;

    static void show(Displayable displayable) {
        THJava.screen.setCurrent(displayable);
    }
}
