/*
 * Tests the browser's request encoding and its page-stream reader, with a JDK HttpServer on port
 * 80 acting as the page server and hand-built streams fed straight to the reader. The nested
 * Stream builder writes opcodes, varints, doubled coordinates and length-prefixed UTF-8 strings,
 * and can pad and encipher with XteaCipher. startBrowser runs once: it records every request body,
 * answers the session request with an enciphered id, starts the MIDlet headless against localhost
 * and waits for the session. All tests share that one browser and the reader's current page.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import com.sun.net.httpserver.HttpServer;

/** The request encoding of NetworkTask and the rules of the page stream, with this test as the page server. */
public class PageStreamTest {
    /**
     * Every request body the handler receives, in arrival order; the handler adds from the
     * server's threads while tests read. Entry 0 is the session request, which the first test
     * deciphers.
     */
    static final Vector<byte[]> bodies = new Vector<byte[]>();

    /** A stream being written: opcodes, varints (last byte marked by 0x80), doubled coordinates. */
    static final class Stream extends ByteArrayOutputStream {
        Stream op(int code) {
            write(code);
            return this;
        }

        /**
         * Big-endian base 128: groups counts the 7-bit groups needed, at least one, so 0 is the
         * single byte 0x80. Only the last byte gets 0x80; for 200 the groups are 1 and 72, written
         * as 0x01 then 0xC8.
         */
        Stream v(int value) {
            int groups = 1;
            while (value >>> (7 * groups) != 0) {
                groups++;
            }
            for (int i = groups - 1; i >= 0; i--) {
                write(((value >>> (7 * i)) & 0x7F) | (i == 0 ? 0x80 : 0));
            }
            return this;
        }

        /**
         * Each coordinate is written doubled, so 200 goes out as the varint 400, bytes 0x03 0x90;
         * the placement test expects 200 back, so the reader halves it.
         */
        Stream xy(int... values) {
            for (int value : values) {
                v(2 * value);
            }
            return this;
        }

        Stream str(String s) throws Exception {
            byte[] data = s.getBytes("UTF-8");
            v(data.length);
            write(data);
            return this;
        }

        /**
         * The prefix of every stream the tests read; the placement test expects the first command
         * after it to be child 0 of the root box, so the prefix adds no root children.
         */
        Stream page() {
            return op(1).v(0).v(100).v(0).op(28).v(1).xy(0, 0, 176, 176, 176, 400).v(0);
        }

        /** Pads with 0xFF (the end of the stream) to whole blocks and enciphers them. */
        byte[] enciphered() {
            // XTEA works on 8-byte blocks: a 13-byte stream gets three 0xFF bytes to reach 16, and
            // a stream already whole gets none.
            while (size() % 8 != 0) {
                write(0xFF);
            }
            byte[] data = toByteArray();
            new XteaCipher(true).transform(data, 0, data.length, data, 0);
            return data;
        }
    }

    @BeforeClass
    public static void startBrowser() throws Exception {
        HttpServer server = Phone.onPort80(() -> HttpServer.create(new InetSocketAddress(80), 0));
        server.createContext("/", exchange -> {
            byte[] body = readAll(exchange.getRequestBody());
            bodies.add(body);
            byte[] answer = new byte[0];
            try {
                // The session request: its answer is command 0 with the id, enciphered, which the
                // first test expects to become clientId id7.
                if (exchange.getRequestURI().toString().contains("thdoorkeeper")) {
                    answer = new Stream().op(0).str("id7").enciphered();
                } else if (new String(body).contains("<url,slow>")) {
                    Thread.sleep(1500);
                    answer = new Stream().page().op(3).str("slow").str("Slow").v(0).toByteArray();
                }
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            exchange.sendResponseHeaders(200, answer.length == 0 ? -1 : answer.length);
            OutputStream out = exchange.getResponseBody();
            out.write(answer);
            out.close();
        });
        server.start();
        File jad = File.createTempFile("stream", ".jad");
        FileWriter out = new FileWriter(jad);
        out.write("MIDlet-Name: B\nMIDlet-Version: 1.0\nMIDlet-Vendor: u\nMIDlet-1: B,,unnamed.THJava\nServer-Host: localhost\nServer-Mode: 0\n");
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "unnamed.THJava"});
        Phone.waitFor(() -> THJava.app != null && THJava.app.clientId.length() > 0);
        Phone.waitIdle();
    }

    static byte[] readAll(java.io.InputStream in) throws java.io.IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int b; (b = in.read()) >= 0; ) {
            out.write(b);
        }
        return out.toByteArray();
    }

    /** The text of a body and a check of its padding: 1 to 8 bytes counting 0, 1, 2... */
    static String text(byte[] body) {
        assertEquals(0, body.length % 8);
        int end = body.length;
        // Padding counts 0, 1, 2..., so the last zero byte starts it: for a body ending 00 01 02
        // the scan stops just past the 00 and end-- lands on it. A body with no zero byte runs the
        // index below 0 and throws.
        while (body[end - 1] != 0) {
            end--;
        }
        end--;
        for (int i = end; i < body.length; i++) {
            assertEquals(i - end, body[i]);
        }
        return new String(body, 0, end);
    }

    @Test
    public void requestsArePaddedAndTheDoorkeeperSessionIsEnciphered() throws Exception {
        byte[] doorkeeper = bodies.get(0).clone();
        new XteaCipher(false).transform(doorkeeper, 0, doorkeeper.length, doorkeeper, 0);
        int[] sizes = BitmapFont.loadSizes();
        // The session request carries an empty UI session and the three font sizes, then the
        // padding.
        assertEquals("<UI >\r\n<FZ,1,1," + sizes[0] + "," + sizes[1] + "," + sizes[2] + ">\r\n", text(doorkeeper));
        assertEquals("the enciphered answer's command 0 is the session", "id7", THJava.app.clientId);

        int sent = bodies.size();
        // A queued command goes out inside the next request, after the UI line that now carries
        // id7 and before the url; this body is not enciphered.
        NetworkTask.appendPending("<XY,0,5,0,0,0>\r\n");
        THJava.sendRequest("<url,a>\r\n");
        Phone.waitFor(() -> bodies.size() == sent + 1);
        assertEquals("<UI id7>\r\n<XY,0,5,0,0,0>\r\n<url,a>\r\n", text(bodies.lastElement()));
    }

    private static void read(byte[] stream, boolean enciphered) {
        Network.reader.read(new ByteArrayInputStream(stream), enciphered);
        Network.reader.finishRead();
    }

    @Test
    public void elementsArePlacedInTheirBoxes() throws Exception {
        // Entries are split on -2: a, an empty one, bc, and d after the last separator, of which
        // only a and bc are kept.
        byte[] items = {'a', -2, -2, 'b', 'c', -2, 'd'};
        Stream s = new Stream().page();
        s.op(4).xy(200, 3, 50, 10).v(9).str("far");
        s.op(29).v(1).xy(10, 20, 100, 50, 100, 80);
        s.op(4).xy(5, 6, 50, 10).v(10).str("inner");
        // v(0) after 29 ends the box opened above, so the list after it is the root's third child.
        s.op(29).v(0);
        s.op(24).xy(1, 2, 60, 30).v(0).v(3).v(items.length).write(items);
        read(s.toByteArray(), false);

        Vector children = PageCommandReader.currentPage.rootBox.children;
        TextElement far = (TextElement) children.elementAt(0);
        assertEquals("a two-byte varint", 200, far.left);
        assertEquals("top-level content is shifted below the title bar", 3 + Metrics.lineGap, far.top);
        PageBox box = (PageBox) children.elementAt(1);
        assertEquals(1, box.depth);
        TextElement inner = (TextElement) box.children.elementAt(0);
        assertEquals("inner", BitmapFont.decode(inner.data));
        assertEquals(15, inner.left);
        // The box top 20 takes the shift and the element's own 6 is added without another.
        assertEquals("inside a box no further shift", 20 + Metrics.lineGap + 6, inner.top);
        ListBox list = (ListBox) children.elementAt(2);
        assertEquals("empty entries and bytes after the last separator are dropped", 2, list.items.size());
        assertEquals("bc", list.items.elementAt(1));
        assertEquals(2, list.selectedIndex);
    }

    @Test
    public void encipheredSectionsAndStreamsAreRead() throws Exception {
        Stream s = new Stream().page();
        for (int section = 1; section <= 8; section++) {
            Stream inside = new Stream();
            inside.op(4).xy(0, section, 10, 10).v(section).str("s" + section).op(41);
            // Each section is opcode 11 followed by the enciphered blocks of an inner stream
            // ending in opcode 41; the zero bytes after it number four for sections 1 to 7 and
            // three for the eighth, and the plain element after them must still be read.
            s.op(11).write(inside.enciphered());
            s.write(new byte[section >= 8 ? 3 : 4]);
        }
        s.op(4).xy(0, 9, 10, 10).v(9).str("plain");
        read(s.toByteArray(), false);
        Vector children = PageCommandReader.currentPage.rootBox.children;
        assertEquals(9, children.size());
        assertEquals("s8", BitmapFont.decode(((TextElement) children.elementAt(7)).data));
        assertEquals("plain", BitmapFont.decode(((TextElement) children.elementAt(8)).data));

        // The whole stream is enciphered and read with enciphered true: its 0xFF padding ends it,
        // and the new page's only child is the one element.
        read(new Stream().page().op(4).xy(0, 0, 10, 10).v(1).str("whole").enciphered(), true);
        assertTrue(BitmapFont.decode(((TextElement) PageCommandReader.currentPage.rootBox.children.elementAt(0)).data).equals("whole"));
    }

    @Test
    public void progressShowsWhileWaitingAndStopCancels() throws Exception {
        String before = PageCommandReader.currentPage.url;
        THJava.sendRequest("<url,slow>\r\n");
        Thread.sleep(800);
        assertTrue(ProgressBar.visible);
        assertTrue("the bar moves while the answer is awaited", THJava.app.progressBar.basePercent > 0);
        THJava.app.dispatchKey(6);
        Thread.sleep(1500);
        Phone.waitIdle();
        assertEquals("the answer of a stopped request is not shown", before, PageCommandReader.currentPage.url);
        assertTrue(!ProgressBar.visible && !NetworkTask.busy);
    }
}
