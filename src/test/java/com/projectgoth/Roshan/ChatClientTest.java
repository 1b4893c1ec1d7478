/*
 * Runs the chat MIDlet in a headless emulator against a local ChatServer that serves a temporary
 * copy of the chat example folder. start copies the folder, starts the server on a free port,
 * collects each text the emulator's Message listener reports, and launches the client. All tests
 * share this one canvas, server and folder. Both tests wait by painting until data arrives. The
 * message test then checks labels, avatars, screen pixels and link opening. The emoticon test
 * checks the image cache, grid movement, and restoring from record stores once the server's files
 * are gone.
 */
package com.projectgoth.Roshan;

import static com.projectgoth.Roshan.ChatTestSupport.field;
import static com.projectgoth.Roshan.ChatTestSupport.paintUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Vector;
import java.util.stream.Stream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.app.ui.Message;

import standin.ChatServer;
import unnamed.ImageEntry;
import unnamed.ImageGrid;
import unnamed.ItemInfo;
import unnamed.MessageListView;

/** The chat client against the chat stand-in, serving a copy of stubs/chat-example. */
public class ChatClientTest {
    /**
     * Temporary copy of the example data; the emoticon test deletes files from it, which leaves
     * the folder under stubs as it was.
     */
    static Path folder;
    static ChatServer server;
    static MainCanvas canvas;
    /**
     * A synchronized Vector behind the List type, because the emulator reports opened urls from
     * threads of its own.
     */
    static final List<String> opened = new Vector<>();

    @BeforeClass
    public static void start() throws Exception {
        folder = Files.createTempDirectory("chat");
        try (Stream<Path> files = Files.walk(Paths.get("stubs/chat-example"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                // relativize makes each walked path relative to the example folder, and resolving
                // it against the temporary folder rebuilds the same tree; walk lists directories
                // before their contents, so createDirectories runs before the copies into them.
                Path to = folder.resolve(Paths.get("stubs/chat-example").relativize(p).toString());
                if (Files.isDirectory(p)) {
                    Files.createDirectories(to);
                } else {
                    Files.copy(p, to);
                }
            }
        }
        // Port 0 lets the server take a free port, read back through port() to build the client's
        // address.
        server = new ChatServer(folder.toFile(), 0);
        Message.addListener((level, title, text, thrown) -> opened.add(text));
        canvas = ChatTestSupport.start("http://localhost:" + server.port());
    }

    @AfterClass
    public static void stop() {
        server.stop();
    }

    @Test
    public void messagesAreShownNewestFirstWithAvatarsAndOpenLinks() throws Exception {
        MessageListView view = (MessageListView) field(canvas, "messageView");
        Vector messages = (Vector) field(view, "messages");
        // Painting repeatedly until all five messages are listed and both senders' avatars load
        // from storage.
        paintUntil(canvas, () -> messages.size() == 5 && MainCanvas.loadImage(MainCanvas.imageKey("bob"), true) != null
                && MainCanvas.loadImage(MainCanvas.imageKey("alice"), true) != null);
        // Expected time labels and senders, newest message first.
        String[] labels = {"< 1 min ago:", "40 min ago:", "3 h ago:", "1 day ago:", "3 days ago:"};
        String[] senders = {"alice", "bob", "alice", "bob", "alice"};
        for (int i = 0; i < 5; ++i) {
            ItemInfo item = (ItemInfo) messages.elementAt(i);
            assertEquals(labels[i], item.timeLabel);
            assertEquals(senders[i], item.name);
        }
        // The avatar arrived in its record store and is fitted to the avatar square.
        Image avatar = MainCanvas.loadImage(MainCanvas.imageKey("alice"), true);
        assertEquals(MainCanvas.avatarSize, avatar.getWidth());
        // The assertion expects the record store named "abob" to hold exactly one record.
        RecordStore store = RecordStore.openRecordStore("abob", false);
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();

        // The newest message's avatar, or with avatars off the blank placeholder on the panel.
        Image screen = Image.createImage(MainCanvas.screenWidth, MainCanvas.screenHeight);
        int[] pixel = new int[1];
        canvas.paint(screen.getGraphics());
        // Samples the pixel at x 10, halfway down the first avatar square, which starts 6 pixels
        // below the header.
        screen.getRGB(pixel, 0, 1, 10, MainCanvas.headerHeight + 6 + MainCanvas.avatarSize / 2, 1, 1);
        assertEquals(0xD05A8C, pixel[0] & 0xFFFFFF);
        canvas.settings.showAvatars = false;
        canvas.paint(screen.getGraphics());
        screen.getRGB(pixel, 0, 1, 10, MainCanvas.headerHeight + 6 + MainCanvas.avatarSize / 2, 1, 1);
        // With avatars off, the same pixel must carry Resources colour 1 instead.
        assertEquals(Resources.getColor(1), pixel[0] & 0xFFFFFF);
        canvas.settings.showAvatars = true;

        int down = canvas.getKeyCode(Canvas.DOWN);
        canvas.keyPressed(down); // the newest message, which has no link
        canvas.keyPressed(down); // the first link of the second message
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        // One more step down and fire opens the next link, so two opened urls are expected.
        canvas.keyPressed(down);
        canvas.keyPressed(canvas.getKeyCode(Canvas.FIRE));
        paintUntil(canvas, () -> opened.size() == 2);
        // The emulator reports each request from a thread of its own, so in either order.
        List<String> urls = new ArrayList<>(opened);
        Collections.sort(urls);
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/map.html", urls.get(0));
        assertEquals("MIDlet requests that the device handle the following URL: http://localhost/menu.html", urls.get(1));
    }

    /**
     * True only when every listed name maps to an ImageEntry; a missing or different value counts
     * as not cached.
     */
    static boolean allCached() {
        for (Object name : ImageGrid.names) {
            if (!(ImageGrid.imageCache.get(name) instanceof ImageEntry)) {
                return false;
            }
        }
        return true;
    }

    @Test
    public void emoticonGridFetchesStoresAndRestoresFromRecordStores() throws Exception {
        // Emoticons named in messages are fetched before the grid is ever shown.
        paintUntil(canvas, () -> ImageGrid.imageCache.get("coffee") instanceof ImageEntry);
        // Twelve emoticons are listed, while "star" has not been fetched yet because only the ones
        // named in messages come early.
        assertEquals(12, ImageGrid.names.size());
        assertNull(ImageGrid.imageCache.get("star"));

        // KEY_NUM0 switches between the messages and emoticons views; the same key at the end
        // brings back MESSAGES.
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(MainCanvas.EMOTICONS, MainCanvas.currentView);
        paintUntil(canvas, ChatClientTest::allCached);
        ImageGrid grid = (ImageGrid) field(canvas, "grid");
        canvas.keyPressed(canvas.getKeyCode(Canvas.RIGHT));
        canvas.keyPressed(canvas.getKeyCode(Canvas.DOWN));
        // Right then down moves one column and one row, so the selection is index columns + 1 in
        // the name list read row by row.
        assertEquals(ImageGrid.names.elementAt(ImageGrid.columns + 1), grid.getSelectedName());

        // A restart starts with an empty cache, and the server no longer has the images.
        ImageGrid.imageCache.clear();
        for (File png : folder.resolve("emoticons").toFile().listFiles()) {
            png.delete();
        }
        paintUntil(canvas, ChatClientTest::allCached);
        // The restored entry still maps the ";-)" text to its name, description and image, which
        // now come only from record stores.
        ImageEntry entry = ImageGrid.getEntry(";-)");
        assertEquals("wink", entry.name);
        assertEquals("Winking face", entry.description);
        assertNotNull(entry.image);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(MainCanvas.MESSAGES, MainCanvas.currentView);
    }
}
