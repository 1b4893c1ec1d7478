package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A message box over the page with one or two buttons on the soft keys. A button closes it and,
 * when it has a command, hands the command to THJava.dispatchKey. One dialog shows at a time; a
 * new page closes it unless it is not `closable`.
 */
class DialogScreen extends Screen {
    String title = "";
    String text = "";
    String okLabel = "OK";
    String cancelLabel = "";
    int okCommand = 0;
    int cancelCommand = 0;
    boolean closable = true;
    private int scroll = 0;

    /** Type 1 has OK alone, type 3 OK and Cancel. */
    static DialogScreen show(String title, String text, int type, int okCommand, int cancelCommand) {
        return show(title, text, "OK", okCommand, type == 3 ? "Cancel" : "", cancelCommand);
    }

    static DialogScreen show(String title, String text, String okLabel, int okCommand, String cancelLabel, int cancelCommand) {
        DialogScreen dialog = new DialogScreen();
        dialog.open(title, text, okLabel, okCommand, cancelLabel, cancelCommand);
        return dialog;
    }

    final void open(String title, String text, String okLabel, int okCommand, String cancelLabel, int cancelCommand) {
        // An open command menu goes first, so that closing the dialog gives back the page's keys.
        THJava.closeMenu();
        if (UiState.activePopup != null) {
            UiState.activePopup.close();
        }
        this.title = title;
        this.text = text;
        this.okLabel = okLabel;
        this.cancelLabel = cancelLabel;
        this.okCommand = okCommand;
        this.cancelCommand = cancelCommand;
        this.closable = true;
        this.scroll = 0;
        prepareShow();
        UiState.activePopup = this;
        PageCanvas.activeDialog = this;
        THJava.dialogShown = true;
        THJava.beginOverlay();
    }

    static void closeAll() {
        if (PageCanvas.activeDialog != null && PageCanvas.activeDialog.closable) {
            PageCanvas.activeDialog.dismiss();
        }
    }

    final void dismiss() {
        close();
    }

    void close() {
        if (PageCanvas.activeDialog == this) {
            PageCanvas.activeDialog = null;
            THJava.dialogShown = false;
        }
        super.close();
    }

    private void press(int command) {
        close();
        if (command != 0) {
            THJava.app.dispatchKey(command);
        }
    }

    final void handleSoftKey(int side) {
        if (side == 0 && okLabel.length() > 0) {
            press(okCommand);
        } else if (side == 1 && cancelLabel.length() > 0) {
            press(cancelCommand);
        }
    }

    /** Fire is the first button; Up and Down scroll a long text. */
    final boolean handleKey(int keyCode, boolean quiet) {
        int action = mapKey(keyCode);
        if (action == Canvas.FIRE) {
            press(okCommand);
        } else if (action == Canvas.DOWN) {
            scroll++;
        } else if (action == Canvas.UP && scroll > 0) {
            scroll--;
        }
        THJava.redraw();
        return true;
    }

    final void paint(Graphics g) {
        int width = ScreenMetrics.width;
        int height = ScreenMetrics.height;
        Font font = ScreenMetrics.menuFont;
        int lineHeight = font.getHeight();
        Vector lines = TextUtil.wrap(text, width - 16, font);
        int rows = Math.min(lines.size(), (height - ScreenMetrics.menuHeight - 30) / lineHeight - 1);
        scroll = Math.max(0, Math.min(scroll, lines.size() - rows));
        int boxHeight = (rows + 1) * lineHeight + 12;
        int y = height - ScreenMetrics.menuHeight - boxHeight - 2;
        g.setClip(0, 0, width, height);
        MenuHolder.drawGradient(g, 2, y, width - 4, lineHeight + 4, 0x148FC2, 0xD6E4F2, 0, 0, 0, 0, 0);
        g.setColor(0xFFFFFF);
        g.fillRect(2, y + lineHeight + 4, width - 4, boxHeight - lineHeight - 4);
        g.setColor(0);
        g.drawRect(2, y, width - 5, boxHeight);
        g.setFont(ScreenMetrics.titleFont);
        g.drawString(title, 6, y + 2, Graphics.TOP | Graphics.LEFT);
        g.setFont(font);
        for (int i = 0; i < rows; i++) {
            g.drawString((String) lines.elementAt(scroll + i), 8, y + lineHeight + 8 + i * lineHeight, Graphics.TOP | Graphics.LEFT);
        }
        MenuHolder.paintKeys(g, width, height, okLabel, cancelLabel);
    }
}
