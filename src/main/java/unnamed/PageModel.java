package unnamed;

import java.util.Vector;

/**
 * A page as the stream builds it: the root box, the box that elements go into now, the images
 * (elements) that image buttons show, and the page's address, title and icon.
 */
final class PageModel {
    String url = null;
    String title = null;
    byte[] data = null;
    int expectedSize = 1;
    int contentWidth = 0;
    int contentHeight = 0;
    PageBox rootBox = null;
    PageBox box = null;
    Vector elements = new Vector();
    Vector secondaryElements = new Vector();
    private int count = 0;

    final void addElement(Component c) {
        c.index = count++;
        if (c instanceof PageBox && rootBox == null) {
            rootBox = box = (PageBox) c;
            return;
        }
        if (c.page == null) {
            c.page = box;
        }
        if (c instanceof PageBox) {
            box.add((PageBox) c);
            ((PageBox) c).setParent(box);
        }
        box.append(c);
    }

    final PageBox getBoxById(int id) {
        return rootBox == null ? null : rootBox.find(id);
    }

    /** Drops the boxes for a new root box; images stay for the buttons that name them. */
    final void clearAll() {
        rootBox = null;
        box = null;
        count = 0;
        secondaryElements.removeAllElements();
    }

    final ImageElement getImage(long id) {
        for (int i = elements.size() - 1; i >= 0; i--) {
            ImageElement image = (ImageElement) elements.elementAt(i);
            if (image.id == id) {
                return image;
            }
        }
        return null;
    }

    /** Shows what the stream has built so far. */
    final void relayoutAll() {
        PageCanvas.layoutPending = true;
        THJava.redraw();
    }

    /** Frees decoded images, keeping their data, until the free memory reaches the threshold. */
    final void trim(int threshold) {
        for (int i = 0; i < elements.size() && Runtime.getRuntime().freeMemory() < threshold; i++) {
            ImageElement image = (ImageElement) elements.elementAt(i);
            if (image.data != null) {
                image.image = null;
            }
        }
    }

    /** The page has arrived: it joins the back list, and the server's scroll position is applied. */
    final void onLoaded() {
        THJava.pageLoaded(url);
        if (THJava.scrollX != 0 || THJava.scrollY != 0) {
            THJava.app.getPageCanvas().scrollTo(THJava.scrollX, THJava.scrollY);
        }
    }
}
