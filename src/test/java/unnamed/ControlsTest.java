/*
 * Drives the running browser through its key and tap helpers and checks how page controls behave:
 * plain and drop-down lists, selectable options, buttons, links, focus movement on a long page,
 * the soft-key menu and the scrolling option menu. The emulated phone is started once for the
 * class. Before each test, any open menu and popup are closed. Most tests load a page, find an
 * element among the root box's children, act on it, then look the element up again, because a
 * request replaces the page and with it every element object.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.Test;

public class ControlsTest {
    @BeforeClass
    public static void startBrowser() throws Exception {
        // Starts the emulated phone once, shared by every test in the class.
        Phone.start(false, "");
    }

    @org.junit.Before
    public void closePopups() {
        // Clears the soft-key menu and any popup left by an earlier test, since an open popup
        // takes the keys and taps meant for the page.
        THJava.closeMenu();
        if (UiState.activePopup != null) {
            UiState.activePopup.close();
        }
    }

    /**
     * Maps a game action such as Canvas.DOWN to the key code this canvas uses for it, so the tests
     * press the key a device would send.
     */
    private static int key(int action) {
        return Phone.canvas().getKeyCode(action);
    }

    /**
     * Returns the first list on the current page whose drop-down flag matches. It is looked up
     * afresh after each request because a reloaded page holds new ListBox objects. Fails the test
     * when there is no such list.
     */
    private static ListBox list(boolean dropDown) {
        for (Object c : PageCommandReader.currentPage.rootBox.children) {
            if (c instanceof ListBox && ((ListBox) c).dropDown == dropDown) {
                return (ListBox) c;
            }
        }
        throw new AssertionError();
    }

    /** Opens a list's menu, moves down once and selects. */
    private static void choose(ListBox list) throws Exception {
        Phone.tap(list);
        assertTrue(UiState.activePopup instanceof OptionMenu);
        // One Down from the current choice, so a list at index 0 ends at index 1; the left soft
        // key confirms, and the menu must then be gone.
        Phone.key(key(Canvas.DOWN));
        Phone.key(PageCanvas.SOFT_LEFT);
        assertNull(UiState.activePopup);
    }

    @Test
    public void listChoicesReachTheServerOrTheListener() throws Exception {
        Phone.go("localhost/forms");
        choose(list(false));
        // The first choice moves index 0 to 1, and the value is read from the list on the page
        // that came back.
        assertEquals("the page comes back with the choice", 1, list(false).selectedIndex);
        choose(list(true));
        assertEquals(1, list(true).selectedIndex);

        // This list gets its own listener, so choosing calls it once and sends no request; the
        // same object stays on the page and its index goes from 1 to 2.
        ListBox own = list(false);
        final int[] changed = {0};
        own.listener = (box, reason) -> changed[0]++;
        choose(own);
        assertEquals(1, changed[0]);
        assertTrue("no request: the same page", own == list(false));
        assertEquals(2, own.selectedIndex);

        // With the network flag set, a tap inside the list's box opens no menu. The flag is
        // cleared again so that later tests can tap.
        NetworkTask.busy = true;
        Phone.canvas().handleTap(own.left + 2, own.top + 2);
        assertNull("taps wait while a request runs", UiState.activePopup);
        NetworkTask.busy = false;
    }

    @Test
    public void theChosenLastItemOfAListIsShown() throws Exception {
        Phone.go("localhost/forms");
        ListBox box = list(false);
        Phone.tap(box);
        // Presses Down until the last item is reached; from index 1 in a five-item list, i runs 1,
        // 2, 3, which is three presses, ending on index 4.
        for (int i = box.selectedIndex; i < box.items.size() - 1; i++) {
            Phone.key(key(Canvas.DOWN));
        }
        Phone.key(PageCanvas.SOFT_LEFT);
        box = list(false);
        assertEquals(box.items.size() - 1, box.selectedIndex);
        // Paints the page on the event thread before the canvas buffer is read back below.
        Phone.onEventThread(() -> Phone.canvas().paint(javax.microedition.lcdui.Image.createImage(1, 1).getGraphics()));
        int[] rgb = new int[box.getWidth() * box.getHeight()];
        // Copies the box's pixels out of the buffer; the box's page position minus the page scroll
        // gives its place on screen.
        Phone.canvas().getBuffer().getRGB(rgb, 0, box.getWidth(), box.left - box.page.getScrollX(), box.top - box.page.getScrollY(), box.getWidth(), box.getHeight());
        // Counts pixels of the highlight colour with the alpha byte masked off; more than eight
        // box-widths of them means the highlight fills the row inside the box rather than one
        // line.
        long lit = java.util.Arrays.stream(rgb).filter(p -> (p & 0xFFFFFF) == 0x316AC5).count();
        assertTrue("the highlighted row is in the box, not only its top line", lit > 8 * box.getWidth());
    }

    @Test
    public void buttonsCheckBoxesOptionsAndLinksSendTheirRequests() throws Exception {
        Phone.go("localhost/forms");
        Phone.tap(Phone.find(SelectElement.class, "Small"));
        assertTrue(((SelectElement) Phone.find(SelectElement.class, "Small")).checked);
        // The first button on the page must be of kind 1 and checked, and a tap clears it, as seen
        // on the page that comes back.
        ButtonElement box = (ButtonElement) Phone.find(ButtonElement.class, null);
        assertTrue(box.kind == 1 && box.checked);
        Phone.tap(box);
        assertFalse(((ButtonElement) Phone.find(ButtonElement.class, null)).checked);
        // Taps the first submit button; the result page echoes the submitted values, so news and
        // terms read off and size reads Small.
        for (Object c : PageCommandReader.currentPage.rootBox.children) {
            if (c instanceof ButtonElement && ((ButtonElement) c).submit) {
                Phone.tap((ButtonElement) c);
                break;
            }
        }
        assertEquals("Result", PageCommandReader.currentPage.title);
        assertEquals("news=off size=Small terms=off", Phone.text(Phone.find(TextElement.class, "news")));

        Phone.go("localhost/page2");
        LinkEntry link = (LinkEntry) Phone.find(LinkEntry.class, "Dialogs");
        // The link must be of kind 1, and tapping it makes its target the current page's URL.
        assertEquals(1, link.kind);
        Phone.tap(link);
        assertEquals("http://localhost/dialogs", PageCommandReader.currentPage.url);
    }

    @Test
    public void downAndUpWalkALongPageScreenByScreenToItsLinks() throws Exception {
        Phone.go("localhost/long");
        LinkEntry top = (LinkEntry) Phone.find(LinkEntry.class, "Top link"), bottom = (LinkEntry) Phone.find(LinkEntry.class, "Bottom link");
        // Presses Down until the bottom link has focus, failing after 20 presses. y holds the
        // scroll position before each press and starts at 0, so no press may leave the page
        // scrolled higher than before.
        for (int i = 0, y = 0; Phone.canvas().focused() != bottom; i++, y = PageCommandReader.currentPage.rootBox.scrollY) {
            assertTrue("Down reaches the bottom link", i < 20);
            Phone.key(key(Canvas.DOWN));
            assertTrue("Down never scrolls back up", PageCommandReader.currentPage.rootBox.scrollY >= y);
        }
        // Then Up, again within 20 presses, until the top link has focus.
        for (int i = 0; Phone.canvas().focused() != top; i++) {
            assertTrue("Up reaches the top link", i < 20);
            Phone.key(key(Canvas.UP));
        }
    }

    @Test
    public void theMenuOpensImageOptionsHelpAndBookmarks() throws Exception {
        Phone.go("localhost/forms");
        // Moves focus down until an image button has it, then opens the menu with the left soft
        // key.
        while (!(Phone.canvas().focused() instanceof ButtonElement && ((ButtonElement) Phone.canvas().focused()).isImage())) {
            Phone.key(key(Canvas.DOWN));
        }
        Phone.key(PageCanvas.SOFT_LEFT);
        // Picks the entry for command 0x04, then two Downs and the left soft key choose within
        // what opens; the image button on the reloaded page must then be wider than 100 pixels.
        choose(0x04);
        Phone.key(key(Canvas.DOWN));
        Phone.key(key(Canvas.DOWN));
        Phone.key(PageCanvas.SOFT_LEFT);
        assertTrue("fit width: the server sends the image again, wider", imageButton().getWidth() > 100);

        Phone.key(PageCanvas.SOFT_LEFT);
        // Command 0x13, then one Down and Fire, lead to the page titled License.
        choose(0x13);
        Phone.key(key(Canvas.DOWN));
        Phone.key(key(Canvas.FIRE));
        assertEquals("License", PageCommandReader.currentPage.title);

        Phone.key(PageCanvas.SOFT_LEFT);
        // Command 0x1E and Fire store the license page as a favourite, which storage then finds by
        // its URL, and leave a dialog open that the left soft key closes.
        choose(0x1E);
        Phone.key(key(Canvas.FIRE));
        PageCommandReader.storage.findFavorite("http://localhost/license-agreement");
        assertTrue(PageCommandReader.storage.favoriteFound);
        assertTrue(PageCanvas.activeDialog != null);
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    /** Moves down the open menu to a command's entry and selects it. */
    private static void choose(int command) throws Exception {
        // Presses Down until the open menu's selected command equals the one wanted; ten presses
        // without reaching it fail the test.
        for (int i = 0; MenuHolder.activeMenu.selectedCommand() != command; i++) {
            assertTrue("no such entry", i < 10);
            Phone.key(key(Canvas.DOWN));
        }
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    /**
     * First image button on the current page, looked up afresh after each reload; fails when there
     * is none.
     */
    private static ButtonElement imageButton() {
        for (Object c : PageCommandReader.currentPage.rootBox.children) {
            if (c instanceof ButtonElement && ((ButtonElement) c).isImage()) {
                return (ButtonElement) c;
            }
        }
        throw new AssertionError();
    }

    @Test
    public void popupMenusWrapAroundPageAndDrag() throws Exception {
        // Thirty items, so the menu has more entries than rows in view and scrolls.
        String[] items = new String[30];
        for (int i = 0; i < items.length; i++) {
            items[i] = "item " + i;
        }
        OptionMenu menu = new OptionMenu(items, "T", 0, 0x13);
        menu.showSelectMenu();
        // Up on the first item wraps to the last; Down, sent through the canvas instead of
        // straight to the menu, wraps back to index 0.
        menu.handleKey(key(Canvas.UP), true);
        Phone.canvas().keyPressed(key(Canvas.DOWN));
        assertEquals("up from the first goes to the last, down from the last to the first", 0, field(menu, "selectedIndex"));
        // Private fields are read by reflection through the helper below.
        int rows = field(menu, "visibleRows");
        ScrollBar bar = (ScrollBar) OptionMenuTestAccess.get(menu, "scrollBar");
        javax.microedition.lcdui.Graphics g = Phone.canvas().getBufferGraphics();
        // The menu is painted before each press, so the bar and thumb bounds used for the presses
        // match the current top index.
        menu.paint(g);
        menu.handlePointerPressed(bar.left + 2, menu.bottom - 1);
        // Paging down moves one row less than a screen but never past the point where the last row
        // fills the view; with 30 items and 8 visible rows the top becomes min(7, 22) = 7.
        assertEquals("a press below the thumb pages down", Math.min(rows - 1, items.length - rows), field(menu, "topIndex"));
        menu.paint(g);
        menu.handlePointerPressed(bar.left + 2, menu.top + 1);
        assertEquals("a press above the thumb pages up", 0, field(menu, "topIndex"));
        menu.paint(g);
        // A press on the thumb, then a drag down by a third of the menu's height, must scroll the
        // list.
        menu.handlePointerPressed(bar.left + 2, bar.thumb.top + 1);
        menu.handleDrag(bar.left + 2, bar.thumb.top + 1);
        menu.handleDrag(bar.left + 2, bar.thumb.top + 1 + (menu.bottom - menu.top) / 3);
        assertTrue("dragging the thumb scrolls", field(menu, "topIndex") > 0);
        menu.close();

        menu = new OptionMenu(items, "T", items.length - 1, 0x13);
        menu.showSelectMenu();
        // Opened on index 29, the top index plus the visible rows equals 30, so the chosen item
        // sits on the bottom row.
        assertEquals("opened on the last item, it is the last row in view", items.length, field(menu, "topIndex") + field(menu, "visibleRows"));
        menu.close();
    }

    /**
     * Reads an int field of the menu by name.
     */
    private static int field(OptionMenu menu, String name) throws Exception {
        return (Integer) OptionMenuTestAccess.get(menu, name);
    }

    /**
     * getDeclaredField looks only at fields declared on OptionMenu itself, not inherited ones;
     * setAccessible lets private ones be read.
     */
    static final class OptionMenuTestAccess {
        static Object get(Object o, String name) throws Exception {
            java.lang.reflect.Field f = OptionMenu.class.getDeclaredField(name);
            f.setAccessible(true);
            return f.get(o);
        }
    }
}
