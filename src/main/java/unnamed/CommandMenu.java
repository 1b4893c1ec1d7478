package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** A menu of commands that opens above the soft-key bar; Select runs the highlighted one. */
final class CommandMenu {
    private final int left;
    private final int width;
    private final int offset;
    private final boolean fromTop;
    private final Vector labels = new Vector();
    private final Vector commands = new Vector();
    int selected = 0;

    /**
     * The menu's left margin within `width`; it opens `offset` pixels above the soft-key bar, or
     * below the top of the screen when `fromTop`.
     */
    CommandMenu(int left, int offset, int width, boolean fromTop) {
        this.left = left;
        this.width = width - 2 * left;
        this.offset = offset;
        this.fromTop = fromTop;
    }

    /** Puts a command at a position of the menu. */
    final void addItem(int command, String label, int position, Object icon) {
        position = Math.min(position, labels.size());
        labels.insertElementAt(label, position);
        commands.insertElementAt(new Integer(command), position);
    }

    final int selectedCommand() {
        return commands.isEmpty() ? 0 : ((Integer) commands.elementAt(selected)).intValue();
    }

    /** Up and Down move through the items, wrapping round. */
    final boolean handleKey(int action) {
        if (action == Canvas.UP) {
            selected = (selected + labels.size() - 1) % labels.size();
        } else if (action == Canvas.DOWN) {
            selected = (selected + 1) % labels.size();
        } else {
            return false;
        }
        THJava.redraw();
        return true;
    }

    /** The command of the item at a screen point, or 0. */
    final int commandAt(int x, int y, int screenHeight) {
        int row = (y - top(screenHeight)) / rowHeight();
        if (x < left || x >= left + width || y < top(screenHeight) || row >= labels.size()) {
            return 0;
        }
        selected = row;
        return selectedCommand();
    }

    private int rowHeight() {
        return ScreenMetrics.menuFont.getHeight() + 4;
    }

    private int top(int screenHeight) {
        return fromTop ? offset : screenHeight - ScreenMetrics.menuHeight - labels.size() * rowHeight() - 2 - offset;
    }

    final void paint(Graphics g, int screenHeight) {
        Font font = ScreenMetrics.menuFont;
        int y = top(screenHeight);
        g.setColor(0x8FB58B);
        g.fillRect(left + 3, y + 3, width, labels.size() * rowHeight() + 2);
        g.setColor(0xFFFFFF);
        g.fillRect(left, y, width, labels.size() * rowHeight() + 2);
        g.setColor(0);
        g.drawRect(left, y, width, labels.size() * rowHeight() + 2);
        g.setFont(font);
        for (int i = 0; i < labels.size(); i++) {
            int rowY = y + 1 + i * rowHeight();
            if (i == selected) {
                g.setColor(0x0F49D4);
                g.fillRect(left + 1, rowY, width - 1, rowHeight());
                g.setColor(0xFFFFFF);
            } else {
                g.setColor(0);
            }
            g.drawString((String) labels.elementAt(i), left + 4, rowY + 2, Graphics.TOP | Graphics.LEFT);
        }
    }
}
