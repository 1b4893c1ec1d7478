/*
 * Checks the start page's tabs, built from the pages loaded from the local server: history,
 * favourites and feeds, how their entries open pages, and that the lists survive destroyApp.
 * startBrowser loads home then favs once, and the tests share that one browser and its storage.
 * Helpers show a tab through the reader, join its titles, and tap its rows by computed position.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

public class StartPageTest {
    @BeforeClass
    public static void startBrowser() throws Exception {
        Phone.start(false, "");
        Phone.go("localhost/home");
        Phone.go("localhost/favs");
    }

    /** Shows the start page at a tab and returns its titles. */
    private static String tab(int type) throws Exception {
        // Shows the tab of that type and joins the entries' titles, each followed by |; entries
        // that are not FeedItems give their toString.
        Network.reader.navigate(type);
        StringBuilder titles = new StringBuilder();
        Vector entries = selectedTab().entries();
        for (int i = 0; i < entries.size(); i++) {
            Object entry = entries.elementAt(i);
            titles.append(entry instanceof FeedItem ? ((FeedItem) entry).title : entry).append('|');
        }
        return titles.toString();
    }

    private static StartPageTab selectedTab() {
        for (Object c : PageCommandReader.currentPage.rootBox.children) {
            if (c instanceof StartPageTab && ((StartPageTab) c).selected) {
                return (StartPageTab) c;
            }
        }
        throw new AssertionError("no tab");
    }

    /** Taps an entry of the shown list. */
    private static void open(int row) throws Exception {
        StartPageTab tab = selectedTab();
        // Rows are taken to start 4 below the tab, each lineHeight + 10 tall, tapped 5 into the
        // row at x 10; with a 12-pixel line, row 1 is tapped at bottom + 31.
        Phone.tap(10, tab.bottom + 4 + row * (PageCommandReader.largeStyle.getLineHeight() + 10) + 5);
    }

    @Test
    public void historyListsTheLoadedPagesAndOpensThem() throws Exception {
        // History lists the latest load first, so row 1 is the home page.
        assertEquals("Favourites and feeds|Example home|", tab(2));
        open(1);
        assertEquals("Example home", PageCommandReader.currentPage.title);
    }

    @Test
    public void favouritesComeFromTheServerAndTheirLinkShowsThem() throws Exception {
        // Cleared so that the favs page starts as not a favourite.
        PageCommandReader.storage.favorites.removeAllElements();
        Phone.go("localhost/favs");
        assertEquals("no favourite link on a page that is not a favourite", 0, Phone.find(LinkEntry.class, "").kind);
        Phone.tap(Phone.find(LinkEntry.class, "Add to favourites"));
        assertEquals("Favourites and feeds|Page two|", tab(0));
        Phone.go("localhost/favs");
        assertEquals("a favourite page keeps its favourite link", 3, Phone.find(LinkEntry.class, "Favourite").kind);
        Phone.tap(Phone.find(LinkEntry.class, "Favourite"));
        // The Favourite link shows the start page at tab 0.
        assertTrue(PageCommandReader.currentPage.rootBox.children.contains(selectedTab()) && selectedTab().type == 0);
        open(1);
        assertEquals("Page two", PageCommandReader.currentPage.title);
    }

    @Test
    public void feedsComeFromThePagesRssLinksAndAreMarkedRead() throws Exception {
        Phone.go("localhost/favs");
        assertEquals("Example news RSS 1|Favourites and feeds RSS 2|", tab(1));
        Phone.go("localhost/favs");
        assertEquals("command 70 sets the feed's status", 1, ((FeedItem) PageCommandReader.storage.feeds.elementAt(0)).status);
        tab(1);
        // Opening the first feed clears its status and marks the history entry read with status 1.
        open(0);
        FeedItem feed = (FeedItem) PageCommandReader.storage.feeds.elementAt(0);
        assertEquals(0, feed.status);
        assertEquals("the page read is marked", 1, ((FeedItem) PageCommandReader.storage.history.elementAt(0)).status);
    }

    @Test
    public void theListsAreKeptWhenTheBrowserExits() throws Exception {
        Phone.go("localhost/favs");
        Phone.tap(Phone.find(LinkEntry.class, "Add to favourites"));
        // destroyApp stores the lists, and a new AppStorage reads them back.
        THJava.app.destroyApp(true);
        AppStorage again = new AppStorage();
        assertTrue(again.history.size() >= 2);
        assertTrue(again.favorites.size() >= 2);
        assertEquals(2, again.feeds.size());
    }
}
