/*
 * An address box on a page. drawItem paints it, and handleTap or edit replaces the display with a
 * TextBox. commandAction returns to the page canvas and, on Go, stores the entered text and sends
 * it as a url request. edit and commandAction share the static current field and THJava.editing,
 * which is true while the TextBox is up and false after either command.
 */
package unnamed;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.TextBox;

/**
 * An address field of the page. Selecting it opens the phone's text entry; Go sends the address
 * to the server. `current` is the field being edited, `url` its text.
 */
final class TextField extends Component implements CommandListener {
    static TextField current = null;
    String url;
    private final int constraints;
    private final int padding;
    private final boolean password;
    Command go;

    /** A height of 0 fits one line of the current style, padded on each side. */
    TextField(int x, int y, int width, int height, int constraints, int padding, String text, PageBox box, boolean password) {
        this.url = text;
        this.constraints = constraints;
        this.padding = padding;
        this.password = password;
        this.page = box;
        // For example, a style height of 12 and padding 3 give 12 + 6 + 2 = 20 pixels; the extra 2
        // covers the one-pixel frame at top and bottom.
        setBounds(x, y, width, height > 0 ? height : PageCommandReader.activeStyle.getHeight() + 2 * padding + 2);
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        g.fillRect(x, y, getWidth(), getHeight());
        g.setColor(0x7F9DB9);
        g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        g.setColor(0);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + 1, y + 1, getWidth() - 2, getHeight() - 2);
        // Text starts one pixel past the frame plus the padding; the clip set just before cuts off
        // any text wider than the inside.
        font.drawString(g, url, x + padding + 1, y + padding + 1 + font.getBaseline());
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }

    final boolean handleTap(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        edit();
        return true;
    }

    /** Opens the phone's text entry on the field. */
    final void edit() {
        current = this;
        THJava.editing = true;
        // A password field ORs the PASSWORD modifier into the caller's constraints; entry is
        // capped at 256 characters.
        TextBox box = new TextBox("Address", url, 256, password ? javax.microedition.lcdui.TextField.PASSWORD | constraints : constraints);
        go = new Command("Go", Command.OK, 1);
        box.addCommand(go);
        box.addCommand(new Command("Cancel", Command.BACK, 2));
        box.setCommandListener(this);
        UiState.show(box);
    }

    public final void commandAction(Command command, Displayable displayable) {
        THJava.editing = false;
        UiState.show(THJava.app.getPageCanvas());
        // go is compared by identity, so only the Command made by the latest edit counts; Cancel
        // just returns to the page with url unchanged.
        if (command == go) {
            url = ((TextBox) displayable).getString();
            THJava.sendRequest(NetworkTask.urlTag(url));
        }
    }
}
