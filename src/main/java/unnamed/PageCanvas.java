/*
 * Keeps one off-screen image the size of the display. Each paint redraws that image from the
 * current page and then copies it to the screen, but while a request is finishing the paint only
 * copies the last image. Paint and NetworkTask.finish share lock and paintFlags, so that neither
 * runs in the middle of the other. The focus is a 1-based index into a list that is rebuilt from
 * the box tree on every query. Scrolling keeps each box within its content and replaces the queued
 * position tag that the next request sends.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The browser's screen. It draws the page (PageCommandReader.currentPage) into a buffer, with the
 * title bar or progress bar over the top (Metrics.lineGap high), then the popup, the open menu and
 * the soft keys (a dialog draws its own buttons there). Keys and pointer events go to the popup,
 * the menu, the soft keys or the page, in that order; on the page they move the focus through
 * links and controls, scroll, and activate.
 */
final class PageCanvas extends Canvas {
    /**
     * Raw key codes that keyPressed treats as the left and right soft keys; pointerPressed also
     * sends them for taps on the bottom bar.
     */
    static final int SOFT_LEFT = -6;
    static final int SOFT_RIGHT = -7;

    /** Bit 1: a request is finishing (NetworkTask.finish); bit 2: a paint is running. */
    static final Object lock = new Object();
    static int paintFlags = 0;
    static int pageOffset = 0;
    static int scrollPos = 0;
    static int zoomLevel = 0;
    static int scaledHeight = 0;
    static int layoutWidth = 0;
    static int baseWidth = 1;
    static int baseHeight = 1;
    static Object pendingRender = null;
    static boolean suppressRepaint = false;
    static boolean layoutPending = false;
    static boolean dragging = false;
    static DialogScreen activeDialog = null;

    int width;
    int height;
    int pageWidth;
    int toolbarHeight;
    int offsetX = 0;
    int offsetY = 0;
    int marginLeft = 0;
    int viewportWidth;
    int viewportHeight;
    int originX = 0;
    int originY = 0;
    int layoutMode = 0;
    int pageStyle = 0;
    /** Position in the focus order, from 1; 0 when nothing has the focus. */
    int focusedItem = 0;
    boolean locked = false;
    boolean pendingLoad = false;
    boolean pageOffsetReset = false;
    Image pageBackground = null;
    private Image buffer;
    /**
     * Draws the busy square in the title bar and takes 10 more pixels from the title.
     */
    private boolean busy = false;
    /**
     * NetworkTask.finish sets this around moveFocus, so the focus is placed again after the page
     * changed, without scrolling.
     */
    private boolean focusLocked = false;
    private int pressX;
    private int pressY;
    /**
     * The last pointer point; each drag step scrolls by the movement since this point.
     */
    private int lastX;
    private int lastY;
    /**
     * The scrollable box under the press. It is null when the press landed on a popup, a menu or
     * the soft-key bar, which turns off both dragging and the tap on release.
     */
    private PageBox dragBox = null;

    PageCanvas() {
        // Full-screen mode is set first, so the forced layout gets the whole display and creates
        // the buffer before any paint.
        setFullScreenMode(true);
        layoutPage(getWidth(), getHeight(), true);
        baseWidth = width;
        baseHeight = width;
    }

    protected final void sizeChanged(int w, int h) {
        new LayoutThread(this).start();
    }

    /** Fits the buffer and the page width to the screen size. */
    final void layoutPage(int w, int h, boolean force) {
        // The buffer is recreated only when forced or when its size differs, and its old content
        // is lost. ScreenMetrics is updated at the same time, and Metrics reads
        // ScreenMetrics.height to pick its style.
        if (force || buffer == null || buffer.getWidth() != w || buffer.getHeight() != h) {
            buffer = Image.createImage(w, h);
            width = w;
            height = h;
            pageWidth = w;
            viewportWidth = w;
            viewportHeight = h - ScreenMetrics.menuHeight;
            toolbarHeight = ScreenMetrics.menuHeight;
            ScreenMetrics.width = w;
            ScreenMetrics.height = h;
        }
        repaint();
    }

    final Image getBuffer() {
        return buffer;
    }

    final Graphics getBufferGraphics() {
        // Image.getGraphics returns a new Graphics on each call, with the whole image as its clip.
        return buffer.getGraphics();
    }

    static void fillBackground(int x, int y, int width, int height, Graphics g) {
        g.fillRect(x, y, width, height);
    }

    static void relayout() {
        scrollPos = 0;
        layoutPending = false;
    }

    final int getViewWidth() {
        return width;
    }

    final int getViewHeight() {
        // Only the soft-key bar is left out; the title bar still counts as view, which is why
        // isBehind tests lineGap on its own.
        return height - ScreenMetrics.menuHeight;
    }

    final int getScreenWidth() {
        return width;
    }

    final void setBusy(boolean busy) {
        this.busy = busy;
        repaint();
    }

    /** Whether the page is still being built; the reader waits with a new answer until it is not. */
    final void setLoading(boolean loading) {
        pendingLoad = loading;
        Network.reader.loading = loading;
    }

    final void flushPending() {
        repaint();
    }

    final void fullRepaint() {
        repaint();
    }

    final void refreshAll() {
        focusedItem = 0;
        pendingLoad = false;
        repaint();
    }

    final void resetView() {
        offsetX = 0;
        offsetY = 0;
        focusedItem = 0;
        zoomLevel = 0;
    }

    final void resetLayout() {
        new LayoutThread(this).start();
    }

    final void setMode(int mode) {
        layoutMode = mode;
        pageStyle = mode;
        repaint();
    }

    final boolean isZoomed() {
        return zoomLevel != 0;
    }

    final void setFocusLocked(boolean locked) {
        focusLocked = locked;
    }

    final void forwardKey(int keyCode) {
        repaint();
    }

    final void resetInput() {
        dragging = false;
        dragBox = null;
    }

    protected final void paint(Graphics g) {
        synchronized (lock) {
            // Bit 1 means a request is finishing: the old buffer is shown without rendering, so
            // nothing is drawn from state that is being changed.
            if ((paintFlags & 1) != 0) {
                g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
                return;
            }
            paintFlags |= 2;
        }
        try {
            if (!suppressRepaint) {
                // Render runs outside the lock, so a finish can enter, see bit 2 and wait, which
                // releases the lock.
                render(buffer.getGraphics());
            }
            g.drawImage(buffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        } finally {
            synchronized (lock) {
                // Clearing bit 2 and then notifying wakes any finish that is waiting for this
                // paint.
                paintFlags &= ~2;
                lock.notifyAll();
            }
        }
    }

    private void render(Graphics g) {
        // Components draw through PageCommandReader.graphics, so it must point at the buffer
        // before any of them draws.
        PageCommandReader.graphics = g;
        g.setClip(0, 0, width, height);
        g.setColor(PageCommandReader.pageBackground);
        g.fillRect(0, 0, width, height);
        if (pageBackground != null) {
            g.drawImage(pageBackground, 0, 0, Graphics.TOP | Graphics.LEFT);
        }
        PageModel page = PageCommandReader.currentPage;
        if (page != null && page.rootBox != null && PageCommandReader.mediumStyle != null) {
            BitmapFont parseStyle = PageCommandReader.activeStyle;
            // The page is drawn in the medium style, and the reader's active style is put back
            // afterwards.
            PageCommandReader.activeStyle = PageCommandReader.mediumStyle;
            g.setColor(0);
            // A RuntimeException while the page is drawn is dropped, so the title, popup, menu and
            // soft keys still appear in this frame.
            try {
                page.rootBox.drawItem();
                Component focused = focused();
                if (focused != null) {
                    g.setColor(0x0F49D4);
                    // The focus frame sits one pixel outside the item, at its page position minus
                    // the scroll of the item's box and its parents.
                    g.drawRect(focused.left - focused.page.getScrollX() - 1, focused.top - focused.page.getScrollY() - 1, focused.getWidth() + 1, focused.getHeight() + 1);
                }
            } catch (RuntimeException e) {
            }
            PageCommandReader.activeStyle = parseStyle;
        }
        // Resets the clip in case drawing stopped part way with a box's clip still set.
        g.setClip(0, 0, width, height);
        if (ProgressBar.visible && THJava.app.progressBar != null) {
            THJava.app.progressBar.paint(g);
        } else {
            drawTitle(g, page);
        }
        if (ProgressTask.running && ScreenMetrics.progressOffset > 0) {
            g.setColor(0x3366CC);
            g.fillRect(2, Metrics.lineGap - 3, ScreenMetrics.progressOffset, 2);
        }
        if (UiState.activePopup != null) {
            UiState.activePopup.paint(g);
        }
        if (MenuHolder.activeMenu != null) {
            MenuHolder.activeMenu.paint(g, height);
        }
        if (!(UiState.activePopup instanceof DialogScreen)) {
            MenuHolder.softKeys.paint(g, width, height);
        }
    }

    private void drawTitle(Graphics g, PageModel page) {
        // The title is the first of these: a protocol message, the layout cache's non-empty url,
        // the page's non-empty title, or Start.
        String title = ProtocolState.message;
        if (title == null && THJava.layoutCache != null && THJava.layoutCache.url != null && THJava.layoutCache.url.length() > 0) {
            title = THJava.layoutCache.url;
        }
        if (title == null) {
            title = page != null && page.title != null && page.title.length() > 0 ? page.title : "Start";
        }
        MenuHolder.drawGradient(g, 0, 0, width, Metrics.lineGap, 0x148FC2, 0xD6E4F2, 0, 0, 0, 0, 0);
        g.setColor(0xFFFFFF);
        g.setFont(ScreenMetrics.titleFont);
        // When busy, the 6x6 square at width-9 needs room. With a width of 176 the title gets 160
        // pixels instead of 170.
        int right = busy ? width - 12 : width - 2;
        g.drawString(TextUtil.fit(title, right - 4, ScreenMetrics.titleFont, ScreenMetrics.titleFont.stringWidth(TextUtil.ellipsis)), 3, 3, Graphics.TOP | Graphics.LEFT);
        if (busy) {
            g.fillRect(width - 9, 4, 6, 6);
        }
    }

    /** Links and controls of the page in the order they take the focus. */
    final Vector focusables() {
        Vector items = new Vector();
        PageModel page = PageCommandReader.currentPage;
        if (page != null && page.rootBox != null) {
            collect(page.rootBox, items);
        }
        return items;
    }

    /**
     * Works depth first in child order, so a nested box's items fall where that box sits among its
     * parent's children. A child counts only if its own box lists it as a link or control and it
     * is wider than 0.
     */
    private static void collect(PageBox box, Vector items) {
        Vector children = box.children;
        for (int i = 0; children != null && i < children.size(); i++) {
            Component c = (Component) children.elementAt(i);
            if (c instanceof PageBox) {
                collect((PageBox) c, items);
            } else if ((box.links != null && box.links.contains(c) || box.controls != null && box.controls.contains(c)) && c.getWidth() > 0) {
                items.addElement(c);
            }
        }
    }

    final Component focused() {
        Vector items = focusables();
        // A focusedItem past the end of the list, as after the page shrank, gives null.
        return focusedItem > 0 && focusedItem <= items.size() ? (Component) items.elementAt(focusedItem - 1) : null;
    }

    /** Gives the focus to the start page's tab of a type. */
    final void focusType(byte type) {
        Vector items = focusables();
        for (int i = 0; i < items.size(); i++) {
            // The loop does not stop at a match, so the last tab of that type wins; with no match
            // the focus stays as it was.
            if (items.elementAt(i) instanceof StartPageTab && ((StartPageTab) items.elementAt(i)).type == type) {
                focusedItem = i + 1;
            }
        }
        repaint();
    }

    private boolean isVisible(Component c) {
        int x = c.left - c.page.getScrollX();
        return !isBehind(c, true) && !isBehind(c, false) && x + c.getWidth() > 0 && x < width;
    }

    /** Whether a component lies wholly above the view (going down), or wholly below it (going up). */
    private boolean isBehind(Component c, boolean forward) {
        int y = c.top - c.page.getScrollY();
        // Going down, an item whose bottom is at or above lineGap is hidden under the title bar.
        // Going up, an item whose top is at or past the view height is hidden under the soft keys.
        return forward ? y + c.getHeight() <= Metrics.lineGap : y >= getViewHeight();
    }

    /**
     * Moves the focus to the next (or previous) link or control; with none focused, to the first
     * one not above the view (the last one not below it, going up). One that is off the screen is
     * scrolled to, a screen at most at a time; the page scrolls on when there is none. While the
     * focus is locked (the page changed under it) it stays, or goes to the nearest shown item in
     * that direction, and nothing scrolls.
     */
    final void moveFocus(boolean forward) {
        Vector items = focusables();
        int step = forward ? 1 : -1;
        if (focusLocked) {
            // Starts at the focused item, clamped to the end of the list, and walks to the first
            // visible one. For example, focusedItem 5 with 3 items starts at index 2. With nothing
            // focused, i is -1 and the focus becomes 0.
            int i = Math.min(focusedItem, items.size()) - 1;
            while (i >= 0 && i < items.size() && !isVisible((Component) items.elementAt(i))) {
                i += step;
            }
            focusedItem = i >= 0 && i < items.size() ? i + 1 : 0;
            return;
        }
        // With nothing focused, going down starts at index 0 (-1 + 1) and going up starts at the
        // last index.
        int next = focusedItem == 0 && !forward ? items.size() - 1 : focusedItem - 1 + step;
        // Items hidden on the far side are skipped only on this fresh start; otherwise the
        // neighbour is taken even when it is off screen, and it is scrolled to.
        while (focusedItem == 0 && next >= 0 && next < items.size() && isBehind((Component) items.elementAt(next), forward)) {
            next += step;
        }
        // A view of 188 with a lineGap of 20 gives a step of 158.
        int pageStep = getViewHeight() - Metrics.lineGap - 10;
        if (next >= 0 && next < items.size()) {
            Component c = (Component) items.elementAt(next);
            if (!isVisible(c)) {
                int y = c.top - c.page.getScrollY();
                // Scrolls just far enough to bring the item 4 pixels clear of the bar, capped at
                // one step. An item at y 250 that is 15 high, in a 188 view, scrolls down by 81.
                scrollBy(0, forward ? Math.min(pageStep, y + c.getHeight() - getViewHeight() + 4) : Math.max(-pageStep, y - Metrics.lineGap - 4));
            }
            // Scrolling is clamped, so the item may still be hidden. In that case the old focus
            // stays unless it has scrolled away too.
            if (isVisible(c)) {
                focusedItem = next + 1;
            } else if (focusedItem > 0 && !isVisible((Component) items.elementAt(focusedItem - 1))) {
                focusedItem = 0;
            }
        } else {
            scrollBy(0, forward ? pageStep : -pageStep);
        }
        repaint();
    }

    /** Scrolls the page so that the rows y..y+h of the page (in page coordinates) show. */
    final void scrollToShow(int x, int y, int h) {
        PageBox root = PageCommandReader.currentPage.rootBox;
        // A hidden top is handled first, and then the bottom is not checked. Both tests use the
        // root box's scroll, so a current page with a root box is required.
        if (y - root.scrollY < Metrics.lineGap) {
            scrollTo(root.scrollX, y - Metrics.lineGap);
        } else if (y + h - root.scrollY > getViewHeight()) {
            scrollTo(root.scrollX, y + h - getViewHeight());
        }
        repaint();
    }

    final void scrollTo(int x, int y) {
        scroll(PageCommandReader.currentPage == null ? null : PageCommandReader.currentPage.rootBox, x, y);
    }

    final void scrollBy(int dx, int dy) {
        PageModel page = PageCommandReader.currentPage;
        if (page != null && page.rootBox != null) {
            scroll(page.rootBox, page.rootBox.scrollX + dx, page.rootBox.scrollY + dy);
        }
    }

    /** Scrolls a box within its content, and queues the new position for the next request. */
    private void scroll(PageBox box, int x, int y) {
        if (box == null) {
            return;
        }
        int viewWidth = box.getParent() == null ? width : box.getWidth();
        // The page's top-level content starts below the title bar (lineGap), which stays on top.
        int viewHeight = box.getParent() == null ? height - Metrics.lineGap : box.getHeight();
        // For example, content 500 wide in a 240 view allows 0 to 260. Content smaller than its
        // view gives a negative upper bound, which max raises to 0.
        box.scrollX = Math.max(0, Math.min(x, box.width - viewWidth));
        box.scrollY = Math.max(0, Math.min(y, box.height - viewHeight));
        scrollPos = PageCommandReader.currentPage.rootBox.scrollY;
        // Only one position tag stays queued. Appending builds a new queue string, so a request
        // already in flight does not clear it and the tag goes with the next request.
        NetworkTask.removePending("<XY");
        NetworkTask.appendPending(PageCommandReader.getPositionTag());
        repaint();
    }

    protected final void keyPressed(int keyCode) {
        if (THJava.editing) {
            return;
        }
        int side = keyCode == SOFT_LEFT ? 0 : keyCode == SOFT_RIGHT ? 1 : -1;
        int action = 0;
        try {
            // getGameAction throws for a key code that is not valid; action then stays 0.
            action = getGameAction(keyCode);
        } catch (Exception e) {
        }
        // A popup takes the soft keys itself. Other keys go to a menu opened over the popup as
        // game actions, or else to the popup as raw key codes.
        if (UiState.activePopup != null) {
            if (side >= 0) {
                UiState.activePopup.handleSoftKey(side);
            } else if (MenuHolder.activeMenu != null) {
                MenuHolder.activeMenu.handleKey(action);
            } else {
                UiState.activePopup.handleKey(keyCode, false);
            }
        } else if (MenuHolder.activeMenu != null) {
            if (side == 0 || action == FIRE) {
                int command = MenuHolder.activeMenu.selectedCommand();
                // The menu is closed before the chosen command is dispatched.
                THJava.closeMenu();
                THJava.app.dispatchKey(command);
            } else if (side == 1) {
                THJava.closeMenu();
            } else {
                MenuHolder.activeMenu.handleKey(action);
            }
        } else if (side >= 0) {
            THJava.app.dispatchKey(MenuHolder.softKeys.commands[side]);
        } else {
            Component focused = focused();
            // The focused item gets the key first; if it uses the key, the focus does not move.
            if (focused != null && focused.handleKey(action)) {
                repaint();
                return;
            }
            if (action == UP || action == LEFT) {
                moveFocus(false);
            } else if (action == DOWN || action == RIGHT) {
                moveFocus(true);
            } else if (action == FIRE && focused != null) {
                // Fire taps the item at its own top-left corner, in content coordinates, as in
                // handleTap below.
                focused.handleTap(focused.left, focused.top);
            }
        }
        repaint();
    }

    protected final void keyRepeated(int keyCode) {
        keyPressed(keyCode);
    }

    protected final void pointerPressed(int x, int y) {
        pressX = lastX = x;
        pressY = lastY = y;
        dragging = false;
        dragBox = null;
        // The bottom menuHeight pixels act as the soft keys, split into a left half and a right
        // half.
        if (y >= height - ScreenMetrics.menuHeight) {
            keyPressed(x < width / 2 ? SOFT_LEFT : SOFT_RIGHT);
        } else if (UiState.activePopup != null) {
            UiState.activePopup.handlePointerPressed(x, y);
        } else if (MenuHolder.activeMenu != null) {
            int command = MenuHolder.activeMenu.commandAt(x, y, height);
            THJava.closeMenu();
            if (command != 0) {
                THJava.app.dispatchKey(command);
            }
        } else {
            // On the page, the press only picks the box to drag, so nothing changes and no repaint
            // is needed.
            dragBox = boxAt(x, y);
            return;
        }
        repaint();
    }

    /** The innermost box under a screen point whose content is larger than its view. */
    private PageBox boxAt(int x, int y) {
        PageModel page = PageCommandReader.currentPage;
        if (page == null || page.rootBox == null) {
            return null;
        }
        PageBox found = page.rootBox;
        for (int i = 0; i < found.boxes.size(); i++) {
            PageBox box = (PageBox) found.boxes.elementAt(i);
            // The point is shifted into the current box's content by adding its scroll, including
            // its parents' scroll. Only boxes with more content than view qualify. On a match the
            // search moves into that box, and i = -1 restarts the loop at its first nested box.
            // With no match the root is returned.
            if ((box.width > box.getWidth() || box.height > box.getHeight())
                    && box.contains(x + found.getScrollX(), y + found.getScrollY())) {
                found = box;
                i = -1;
            }
        }
        return found;
    }

    protected final void pointerDragged(int x, int y) {
        if (UiState.activePopup != null) {
            UiState.activePopup.handleDrag(x, y);
        } else if (dragBox != null) {
            // Dragging starts once the x and y distances from the press add up to more than 4, and
            // it stays on until release.
            if (Math.abs(x - pressX) + Math.abs(y - pressY) > 4) {
                dragging = true;
            }
            if (dragging) {
                // The content follows the finger, so moving from y 100 to 90 scrolls 10 further
                // down the content. lastX and lastY follow every event, so the first step after
                // the threshold uses only the latest move.
                scroll(dragBox, dragBox.scrollX + lastX - x, dragBox.scrollY + lastY - y);
            }
        }
        lastX = x;
        lastY = y;
        repaint();
    }

    protected final void pointerReleased(int x, int y) {
        if (dragBox != null) {
            // A press that began on the page ends in a tap at the release point.
            handleTap(x, y);
        }
        dragging = false;
        dragBox = null;
        repaint();
    }

    /** A tap at a screen point: the link or control there takes the focus and is activated. */
    final boolean handleTap(int x, int y) {
        Vector items = focusables();
        // The search runs from the last item, so among overlapping items the later one wins. The
        // screen point is shifted into the item's content coordinates.
        for (int i = items.size() - 1; i >= 0; i--) {
            Component c = (Component) items.elementAt(i);
            if (c.handleTap(x + c.page.getScrollX(), y + c.page.getScrollY())) {
                // The tap may have changed the page, so the focus is set only if the item is still
                // focusable; i still comes from the earlier list.
                if (focusables().contains(c)) {
                    focusedItem = i + 1;
                }
                return true;
            }
        }
        return false;
    }
}
