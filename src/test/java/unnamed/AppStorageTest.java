/*
 * Checks how AppStorage keeps its history of visited pages, with the phone started once for the
 * class. The urls helper lists the first two characters of each entry's url, so "u8" stands for a
 * url beginning "u8". One test checks ordering, the title default, trimming to a byte budget and
 * reloading. The other appends a hand-made record with a wrong check value and expects a fresh
 * AppStorage to skip it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.RecordStore;

import org.junit.BeforeClass;
import org.junit.Test;

public class AppStorageTest {
    @BeforeClass
    public static void startBrowser() throws Exception {
        Phone.start(false, "");
    }

    private static String urls(AppStorage storage) {
        StringBuilder s = new StringBuilder();
        for (int i = 0; i < storage.history.size(); i++) {
            String url = ((FeedItem) storage.history.elementAt(i)).url;
            s.append(url.substring(0, Math.min(2, url.length()))).append(' ');
        }
        return s.toString().trim();
    }

    @Test
    public void historyKeepsNewestFirstWithinItsBudgetAndAcrossARestart() throws Exception {
        AppStorage storage = new AppStorage();
        // Starts from an empty list, whatever the constructor loaded from storage.
        storage.history.removeAllElements();
        storage.addHistoryItem("A", "a", null, null);
        storage.addHistoryItem("B", "b", null, null);
        storage.addHistoryItem("", "a", null, null);
        assertEquals("a repeated url moves to the front", "a b", urls(storage));
        assertEquals("an empty title becomes the url", "a", ((FeedItem) storage.history.elementAt(0)).title);

        StringBuilder long1000 = new StringBuilder();
        for (int i = 0; i < 1000; i++) {
            long1000.append('x');
        }
        for (int i = 0; i < 9; i++) {
            // Each url is 1002 characters, so nine of them cannot fit in 8192 bytes; the oldest
            // go, taking u0, a and b with them.
            storage.addHistoryItem("T", "u" + i + long1000, null, null);
        }
        assertEquals("the oldest entries are dropped to stay within 8192", "u8 u7 u6 u5 u4 u3 u2 u1", urls(storage));

        storage.saveHistory();
        // A second AppStorage reads what saveHistory stored, so the order must survive the reload.
        assertEquals("u8 u7 u6 u5 u4 u3 u2 u1", urls(new AppStorage()));
    }

    @Test
    public void aRecordWhoseCheckValueDoesNotMatchIsDropped() throws Exception {
        AppStorage storage = new AppStorage();
        storage.history.removeAllElements();
        storage.addHistoryItem("Good", "good", null, null);
        storage.saveHistory();
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // Builds a record by hand, field by field, after the saved "Good" entry.
        out.writeUTF("Bad");
        out.writeUTF("bad");
        out.writeUTF("");
        out.writeUTF("");
        out.writeShort(0);
        out.writeLong(1L);
        out.writeByte(0);
        // One more than the OR of the title and url hash codes, so it always differs from that OR.
        out.writeInt(("Bad".hashCode() | "bad".hashCode()) + 1);
        RecordStore store = RecordStore.openRecordStore("History", false);
        store.addRecord(bytes.toByteArray(), 0, bytes.size());
        store.closeRecordStore();
        // Only the "good" entry remains, shown by its first two letters.
        assertEquals("go", urls(new AppStorage()));
    }
}
