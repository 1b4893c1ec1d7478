/*
 * Each tab draws itself as a gradient box with its label centred. The selected tab also draws its
 * entries in rows below it, read afresh from PageCommandReader.storage on each call. Taps and keys
 * find a row by the same listTop and rowHeight arithmetic the drawing uses, so the three must
 * change together. Changing tabs asks Network.reader to navigate to the tab's type. Opening an
 * entry sends a url request, and a feed records feedOpened so that THJava.pageLoaded can mark it
 * read.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A tab of the start page: type 0 favourites, 2 history, 1 feeds. The selected tab lists its
 * entries below the tabs; selecting an entry loads its page. `next`/`prev` are the tabs beside
 * it. activeInput is the start page's address field.
 */
final class StartPageTab extends Component {
    static String activeUrl = null;
    static TextField activeInput = null;
    /**
     * This is the url of the feed last opened from the Feeds tab; pageLoaded clears it once that
     * url loads.
     */
    static String feedOpened = null;
    StartPageTab next = null;
    StartPageTab prev = null;
    final byte type;
    final boolean selected;
    final int id;
    /** The highlighted entry, or -1 for the tab itself. */
    int row = -1;

    StartPageTab(int x, int y, int width, int height, byte type, boolean selected, int id, PageBox box) {
        setBounds(x, y, width, height);
        this.type = type;
        this.selected = selected;
        this.id = id;
        this.page = box;
    }

    private String label() {
        return type == 0 ? "Favorites" : type == 2 ? "History" : "Feeds";
    }

    /** The entries: favourite folder names and favourites, the history, or the feeds. */
    final Vector entries() {
        AppStorage storage = PageCommandReader.storage;
        Vector list = new Vector();
        if (type == 0) {
            // Favourite folders come first and favourites after them, so row indexes count the
            // folders first.
            for (int i = 0; i < storage.favFolders.size(); i++) {
                list.addElement(storage.favFolders.elementAt(i));
            }
            append(list, storage.favorites);
        } else if (type == 2) {
            append(list, storage.history);
        } else {
            append(list, storage.feeds);
        }
        return list;
    }

    private static void append(Vector list, Vector items) {
        for (int i = 0; i < items.size(); i++) {
            list.addElement(items.elementAt(i));
        }
    }

    private int rowHeight() {
        // Each row is the large style's line height plus 10 pixels, and handleTap and handleKey
        // divide and multiply by this same value.
        return PageCommandReader.largeStyle.getLineHeight() + 10;
    }

    private int listTop() {
        // The list starts 4 pixels below the tab's bottom edge, in page coordinates.
        return bottom + 4;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.mediumStyle;
        int dx = page.getScrollX();
        int dy = page.getScrollY();
        int color = g.getColor();
        int x = left - dx;
        int y = top - dy;
        if (selected) {
            MenuHolder.drawGradient(g, x, y, getWidth(), getHeight(), 0x148FC2, 0x0B4F80, 0, 0, 0, 0, 0);
        } else {
            MenuHolder.drawGradient(g, x, y, getWidth(), getHeight(), 0xF0F0F0, 0xC0C0C0, 0, 0, 0, 0, 0);
        }
        if (AppStorage.tabImage != null) {
            g.drawImage(AppStorage.tabImage, x + 2, y + 2, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(selected ? 0xFFFFFF : 0);
        String label = label();
        // The label is centred in the tab: a tab 60 wide with a label 40 wide puts the label at x
        // + 10.
        font.drawString(g, label, x + (getWidth() - font.stringWidth(label)) / 2, y + (getHeight() - font.getHeight()) / 2 + font.getBaseline());
        if (selected) {
            Vector list = entries();
            int rowY = listTop() - dy;
            int width = THJava.app.getPageCanvas().pageWidth;
            for (int i = 0; i < list.size(); i++, rowY += rowHeight()) {
                Object entry = list.elementAt(i);
                // Entries that are not FeedItem, such as favourite folder names, are shown in
                // square brackets.
                String text = entry instanceof FeedItem ? ((FeedItem) entry).title : "[" + entry + "]";
                if (i == row) {
                    g.setColor(0x0F49D4);
                    // The highlight spans the page width from x 0 and is 2 pixels shorter than the
                    // row, which leaves a gap between rows.
                    g.fillRect(0, rowY, width, rowHeight() - 2);
                }
                Image icon = type == 0 ? AppStorage.favIcon : type == 1 ? AppStorage.rssIcon : null;
                int textX = 4;
                if (icon != null) {
                    g.drawImage(icon, 4, rowY + 4, Graphics.TOP | Graphics.LEFT);
                    textX += icon.getWidth() + 4;
                }
                // Text is white on the highlight, dark blue for a feed whose status is not 0, and
                // black otherwise.
                g.setColor(i == row ? 0xFFFFFF : entry instanceof FeedItem && ((FeedItem) entry).status != 0 ? 0x0B4F80 : 0);
                // The text is cut to fit between textX and a 4-pixel right margin, with room left
                // for the ellipsis.
                font.drawString(g, TextUtil.fitBitmap(text, width - textX - 4, font, font.stringWidth(TextUtil.ellipsis)), textX, rowY + 5 + font.getBaseline());
            }
        }
        g.setColor(color);
    }

    /** A tap on a tab shows its list; a tap on an entry of the shown list opens it. */
    final boolean handleTap(int x, int y) {
        if (contains(x, y)) {
            if (!selected) {
                // Tapping a tab that is not selected asks the reader to show that type, because
                // selected is final and this object does not change.
                Network.reader.navigate(type);
            }
            return true;
        }
        if (selected && y >= listTop()) {
            // With listTop 40 and rowHeight 20, a tap at y 85 gives 45 / 20 = 2, the third entry.
            // A tap below the last entry returns false.
            int tapped = (y - listTop()) / rowHeight();
            if (tapped < entries().size()) {
                row = tapped;
                open();
                return true;
            }
        }
        return false;
    }

    /** Keys while focused: Up/Down move through the list, Left/Right change tabs, Fire opens. */
    final boolean handleKey(int action) {
        // Left and Right work whether or not this tab is selected. After navigating, focusType
        // focuses the tab of the new type.
        if (action == Canvas.LEFT && prev != null || action == Canvas.RIGHT && next != null) {
            Network.reader.navigate((action == Canvas.LEFT ? prev : next).type);
            THJava.app.getPageCanvas().focusType(action == Canvas.LEFT ? prev.type : next.type);
            return true;
        }
        if (!selected) {
            if (action == Canvas.FIRE) {
                Network.reader.navigate(type);
                THJava.app.getPageCanvas().focusType(type);
                return true;
            }
            return false;
        }
        int count = entries().size();
        // row runs from -1, the tab itself, to count - 1, and Up from row 0 returns the focus to
        // the tab.
        if (action == Canvas.DOWN && row < count - 1 || action == Canvas.UP && row >= 0) {
            row += action == Canvas.DOWN ? 1 : -1;
            // The view scrolls so that the highlighted row, at listTop + row * rowHeight, is
            // visible.
            THJava.app.getPageCanvas().scrollToShow(0, listTop() + row * rowHeight(), rowHeight());
            return true;
        }
        if (action == Canvas.FIRE && row >= 0) {
            open();
            return true;
        }
        return false;
    }

    private void open() {
        Object entry = entries().elementAt(row);
        // Only FeedItem entries carry a url, so opening a folder name does nothing.
        if (!(entry instanceof FeedItem)) {
            return;
        }
        FeedItem item = (FeedItem) entry;
        if (type == 1) {
            feedOpened = item.url;
        }
        THJava.sendRequest(NetworkTask.urlTag(item.url));
    }
}
