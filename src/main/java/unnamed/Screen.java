package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A popup drawn over the page, in screen coordinates. While it is UiState.activePopup, keys,
 * pointer events and soft-key commands reach it before the page.
 */
class Screen extends Component {
    boolean visible = false;
    int dragY = 0;
    int dragRemainder = 0;

    /** Keeps the page's soft keys, to be given back by close(). */
    final void prepareShow() {
        MenuHolder.softKeys.save();
        visible = true;
        dragY = 0;
        dragRemainder = 0;
    }

    void close() {
        visible = false;
        if (UiState.activePopup == this) {
            UiState.activePopup = null;
        }
        MenuHolder.setMenu(null);
        MenuHolder.softKeys.restore();
        THJava.popupShown = UiState.activePopup != null;
        THJava.redraw();
    }

    /** Number keys as they are, other keys as their game action. */
    final int mapKey(int keyCode) {
        if (keyCode >= Canvas.KEY_NUM0 && keyCode <= Canvas.KEY_NUM9) {
            return keyCode;
        }
        try {
            return THJava.app.getPageCanvas().getGameAction(keyCode);
        } catch (Exception e) {
            return 0;
        }
    }

    void paint(Graphics g) {
    }

    boolean handleKey(int keyCode, boolean quiet) {
        return false;
    }

    boolean handleDrag(int x, int y) {
        return false;
    }

    void handlePointerPressed(int x, int y) {
    }

    void handleCommand(int command) {
    }

    /** A soft key pressed while this popup is active: side 0 is left, 1 right. */
    void handleSoftKey(int side) {
        if (MenuHolder.activeMenu != null && side == 0) {
            handleCommand(MenuHolder.activeMenu.selectedCommand());
        } else {
            handleCommand(MenuHolder.softKeys.commands[side]);
        }
    }
}
