/*
 * Checks the chat message list's rules on fresh views over the canvas of the chat program started
 * offline: age labels, newest-first order and trimming, moving the window to follow the selection,
 * reflowing time labels, stepping through links, drawing avatars and breaking long words. The
 * helpers read the view's private fields by reflection. The tests can therefore follow its
 * internal state: the vector of message items with their laid-out runs, the first and last visible
 * indexes, and the scroll offset.
 */
package unnamed;

import static com.projectgoth.Roshan.ChatTestSupport.field;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.Vector;

import javax.microedition.lcdui.Font;

import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.ChatTestSupport;
import com.projectgoth.Roshan.MainCanvas;

/** The message list's rules, on views of the running chat MIDlet's canvas. */
public class MessageListViewTest {
    static MainCanvas canvas;

    @BeforeClass
    public static void start() throws Exception {
        canvas = ChatTestSupport.startOffline();
    }

    static Vector messages(MessageListView view) throws Exception {
        return (Vector) field(view, "messages");
    }

    static int number(MessageListView view, String name) throws Exception {
        return (Integer) field(view, name);
    }

    /** Where the last visible message ends, from the top of the view. */
    static int bottom(MessageListView view) throws Exception {
        // Starts at minus the scroll offset, the part of the first visible message hidden above
        // the top, then adds each visible item's height; an offset of 10 with heights 30 and 40
        // gives 60.
        int height = -number(view, "scrollOffset");
        for (int i = number(view, "firstVisible"); i <= number(view, "lastVisible"); ++i) {
            height += ((ItemInfo) messages(view).elementAt(i)).height;
        }
        return height;
    }

    /**
     * A run by index within a message's laid-out runs; in these tests run 0 is the time label.
     */
    static TextRun run(MessageListView view, int message, int run) throws Exception {
        return (TextRun) ((ItemInfo) messages(view).elementAt(message)).runs.elementAt(run);
    }

    @Test
    public void formatTimeAgoPicksTheUnit() {
        MessageListView view = new MessageListView(canvas);
        long now = System.currentTimeMillis();
        // A time in the future still counts as under a minute, and units round down: 150000 ms is
        // 2.5 minutes, shown as 2; 7300000 ms is about 2.03 hours, shown as 2 h; 90000000 ms is 25
        // hours, shown as 1 day.
        assertEquals("< 1 min ago", view.formatTimeAgo(now + 5000));
        assertEquals("< 1 min ago", view.formatTimeAgo(now - 50000));
        assertEquals("2 min ago", view.formatTimeAgo(now - 150000));
        assertEquals("58 min ago", view.formatTimeAgo(now - 3500000));
        assertEquals("2 h ago", view.formatTimeAgo(now - 7300000));
        assertEquals("1 day ago", view.formatTimeAgo(now - 90000000L));
        assertEquals("2 days ago", view.formatTimeAgo(now - 200000000L));
        assertEquals("a message's age in seconds, past 24.8 days", "30 days ago", view.formatTimeAgo(MessageListView.millisSince(30 * 86400)));
    }

    @Test
    public void messagesAreKeptNewestFirstAndTrimmed() throws Exception {
        MessageListView view = new MessageListView(canvas);
        // The first argument orders the messages, smallest first, so the list reads s1 upward; of
        // the twelve added, the two largest, 70000 and 90000, are dropped.
        int[] ages = {500, 20, 9000, 100, 70000, 5, 300, 40, 8000, 60, 90000, 1};
        for (int age : ages) {
            view.addMessage(age, (byte) 1, "s" + age, "hello");
        }
        // Without Chat-Max-Messages the view keeps 10, dropping the oldest.
        String[] expected = {"s1", "s5", "s20", "s40", "s60", "s100", "s300", "s500", "s8000", "s9000"};
        Vector messages = messages(view);
        assertEquals(expected.length, messages.size());
        for (int i = 0; i < expected.length; ++i) {
            assertEquals(expected[i], ((ItemInfo) messages.elementAt(i)).name);
        }
    }

    @Test
    public void steppingScrollsTheWindowToTheSelection() throws Exception {
        MessageListView view = new MessageListView(canvas);
        // Six messages. selectNext returns false once there is nothing further, and it must
        // succeed at least six times to reach message 5, with the last message's bottom meeting
        // the view's bottom.
        for (int i = 1; i <= 6; ++i) {
            view.addMessage(i * 10, (byte) 1, "s", "message number " + i);
        }
        int steps = 0;
        while (view.selectNext()) {
            ++steps;
        }
        assertEquals(5, view.selectedMessage);
        assertTrue(steps >= 6);
        assertEquals(5, number(view, "lastVisible"));
        // The last message ends at the bottom of the view.
        assertTrue(number(view, "firstVisible") > 0);
        assertEquals(MessageListView.viewHeight, bottom(view));
        // Stepping back up returns to message 0, with the window at the top and no offset.
        while (view.selectPrevious()) {
        }
        assertEquals(0, view.selectedMessage);
        assertEquals(0, number(view, "firstVisible"));
        assertEquals(0, number(view, "scrollOffset"));
    }

    @Test
    public void aSelectionCutOffAtTheBottomIsScrolledToFirst() throws Exception {
        MessageListView view = new MessageListView(canvas);
        // Bodies of mixed length, so some messages wrap and the window can stop part-way through
        // one.
        String[] bodies = {"one", "two lines of text here to wrap around the line end", "three",
                "four is a long message with many words in it", "five", "six", "seven words are here to wrap the line", "eight"};
        for (int i = 0; i < bodies.length; ++i) {
            view.addMessage((i + 1) * 100, (byte) 1, "s", bodies[i]);
        }
        while (view.selectNext()) {
        }
        // After stepping to the end and back one, a message with value 5, below all others, goes
        // in at index 0 and pushes the selection one place down, to the last visible slot, cut off
        // at the bottom.
        view.selectPrevious();
        // A newer message moves the selection down with its message, to the view's cut-off bottom.
        view.addMessage(5, (byte) 1, "s", "newest");
        int selected = view.selectedMessage;
        assertEquals(selected, number(view, "lastVisible"));
        assertTrue(bottom(view) > MessageListView.viewHeight);
        // The next step scrolls that message fully into view before it moves the selection.
        view.selectNext();
        assertEquals("Down first shows the whole selected message", selected, view.selectedMessage);
        assertEquals(MessageListView.viewHeight, bottom(view));
    }

    @Test
    public void timeLabelsAreReflowedAsMessagesAge() throws Exception {
        MessageListView view = new MessageListView(canvas);
        Font font = MessageListView.textFont;
        int textWidth = MessageListView.viewWidth - 12 - MainCanvas.avatarSize;
        // A word that just fits beside "9 min ago:", and no longer beside "10 min ago:".
        String word = "";
        // Builds a word of m's and then i's that just fits after the 9-minute label on one line,
        // so the one character wider 10-minute label pushes it to the next line.
        while (font.stringWidth("9 min ago: " + word + "m") <= textWidth) {
            word += "m";
        }
        while (font.stringWidth("9 min ago: " + word + "i") <= textWidth) {
            word += "i";
        }
        assertTrue(font.stringWidth("10 min ago: " + word) > textWidth);
        view.addMessage(30, (byte) 1, "a", "ok");
        // At 590 seconds the label reads 9 min, and the word stays on the label's line.
        view.addMessage(590, (byte) 1, "b", word + " end");
        assertEquals(run(view, 1, 0).y, run(view, 1, 1).y);
        // Just over a minute later (the layout is stale past 60 s) a message arrives, and the older
        // labels are laid out again.
        for (Object item : messages(view)) {
            ((ItemInfo) item).timestamp -= 61000;
        }
        // Both the timestamps and the view's last layout time move back 61 seconds, so the next
        // add finds the layout stale and lays every item out again; 30 s becomes 91 s (1 min) and
        // 590 s becomes 651 s (10 min).
        Field laidOut = MessageListView.class.getDeclaredField("lastLayoutTime");
        laidOut.setAccessible(true);
        laidOut.setLong(view, laidOut.getLong(view) - 61000);
        view.addMessage(1, (byte) 1, "c", "new");

        // Indexes shift by one, since the new message goes first: item 1 is the 30-second message
        // and item 2 the long word.
        TextRun label = run(view, 1, 0);
        assertEquals("1 min ago:", label.text);
        assertEquals("the text follows the shorter label", label.x + font.stringWidth(label.text + " "), run(view, 1, 1).x);
        label = run(view, 2, 0);
        TextRun wordRun = run(view, 2, 1);
        TextRun end = run(view, 2, 2);
        assertEquals("10 min ago:", label.text);
        assertEquals("the word opens the second line", label.x, wordRun.x);
        assertTrue(wordRun.y > label.y);
        assertEquals(wordRun.y, end.y);
        assertEquals(wordRun.x + font.stringWidth(word + " "), end.x);
        // The item's height exceeds the second line's top plus one font height.
        assertTrue(((ItemInfo) messages(view).elementAt(2)).height > end.y + MainCanvas.fontHeight);
    }

    @Test
    public void linksAreSteppedBeforeMessages() throws Exception {
        MessageListView view = new MessageListView(canvas);
        // Links in either tag case, with quoted and bare href values; the third message has a
        // stray closing tag, a lone < and a link left unclosed.
        view.addMessage(10, (byte) 1, "a", "see <a href=\"http://x/1\">one</a> and <A HREF=x2>two</A>");
        view.addMessage(20, (byte) 1, "b", "no links");
        view.addMessage(30, (byte) 1, "c", "stray </a> <3 <a href='http://x/3'>open link");
        // Each step visits the links of the selected message before moving on: two links in
        // message 0, then message 1 with none, then message 2's link.
        view.selectNext();
        assertEquals("http://x/1", view.getSelectedHref());
        view.selectNext();
        assertEquals("x2", view.getSelectedHref());
        view.selectNext();
        assertEquals(1, view.selectedMessage);
        view.selectNext();
        assertEquals(2, view.selectedMessage);
        assertEquals("http://x/3", view.getSelectedHref());
        // Two steps back from message 2 land on message 0's last link.
        view.selectPrevious();
        view.selectPrevious();
        assertEquals(0, view.selectedMessage);
        assertEquals("x2", view.getSelectedHref());
        // Link runs are kind 2 and lie within their spans.
        ItemInfo item = (ItemInfo) messages(view).elementAt(2);
        LinkSpan span = (LinkSpan) item.links.elementAt(0);
        // Runs of kind 2 are exactly those with indexes from span.start to span.end inclusive.
        for (int i = 0; i < item.runs.size(); ++i) {
            TextRun run = (TextRun) item.runs.elementAt(i);
            assertEquals(i >= span.start && i <= span.end, run.kind == 2);
        }
    }

    @Test
    public void aSenderWithoutAnAvatarHoldsBackNoOther() throws Exception {
        // Stores bob's avatar PNG in the chat record store under his image key; carol has none.
        byte[] png = java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/chat-example/avatars/bob.png"));
        javax.microedition.rms.RecordStore store = multime.MultiME.openRecordStore(MainCanvas.imageKey("bob"), true, "chat");
        store.addRecord(png, 0, png.length);
        store.closeRecordStore();
        MessageListView view = new MessageListView(canvas);
        view.addMessage(20, (byte) 1, "bob", "stored avatar");
        view.addMessage(10, (byte) 1, "carol", "no avatar");
        javax.microedition.lcdui.Graphics g = javax.microedition.lcdui.Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight).getGraphics();
        // Carol's message sorts first, so bob's is drawn below it; after two paints his avatar
        // must be in the cache even though carol's lookup finds nothing.
        view.paint(g);
        view.paint(g);
        assertTrue("bob's avatar is drawn below carol's message", view.imageCache.containsKey(MainCanvas.imageKey("bob")));
    }

    @Test
    public void wordsWiderThanALineAreBroken() throws Exception {
        MessageListView view = new MessageListView(canvas);
        String word = "Pneumonoultramicroscopicsilicovolcanoconiosis";
        // A 45-letter word written twice is much wider than a line.
        view.addMessage(10, (byte) 1, "a", word + word + " is far too long");
        ItemInfo item = (ItemInfo) messages(view).elementAt(0);
        StringBuffer joined = new StringBuffer();
        int textWidth = MessageListView.viewWidth - 12 - MainCanvas.avatarSize;
        // Every run after the label fits within the text width, and joining them with spaces
        // removed rebuilds the text in order, so no piece is lost or moved after the next word.
        for (int i = 1; i < item.runs.size(); ++i) {
            TextRun run = (TextRun) item.runs.elementAt(i);
            assertTrue(MessageListView.textFont.stringWidth(run.text.trim()) <= textWidth);
            joined.append(run.text.trim());
        }
        assertEquals("the word's last piece stays before the next word", word + word + "isfartoolong", joined.toString().replace(" ", ""));
        // The label plus the word's pieces and the following words make at least four runs.
        assertFalse(item.runs.size() < 4);
    }
}
