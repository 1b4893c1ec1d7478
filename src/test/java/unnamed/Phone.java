package unnamed;

import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.nio.file.Paths;

import standin.PageServer;

/** Starts the page server stand-in and the browser MIDlet headless, and uses the browser as a user. */
final class Phone {
    static PageServer server;

    interface Condition {
        boolean holds() throws Exception;
    }

    /** The server on stubs/pages, the browser with browser.jad plus extra settings; waits for the session. */
    static void start(boolean https, String extraJadLines) throws Exception {
        server = PageServer.start(new File("stubs/pages"), https);
        if (https) {
            System.setProperty("javax.net.ssl.trustStore", server.trustStore.getPath());
        }
        File jad = File.createTempFile("browser", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("browser.jad")), "UTF-8").replace("Server-Mode: 0\n", "") + extraJadLines);
        out.close();
        org.microemu.app.Headless.main(new String[] {"--appclassloader", "system", "--rms", "memory", "--propertiesjad", jad.getPath(), "unnamed.THJava"});
        waitFor(() -> THJava.app != null && THJava.app.clientId.length() > 0);
        waitIdle();
    }

    static void waitFor(Condition condition) throws Exception {
        for (long end = System.currentTimeMillis() + 10000; !condition.holds(); Thread.sleep(20)) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
        }
    }

    /** Waits until no request runs and the reader is done. */
    static void waitIdle() throws Exception {
        Thread.sleep(50);
        waitFor(() -> cb.current == null && !Network.reader.loading && !cb.busy);
        Thread.sleep(50);
    }

    static PageCanvas canvas() {
        return THJava.app.getPageCanvas();
    }

    /** Types an address into the start page's field and selects Go. */
    static void go(String address) throws Exception {
        THJava.sendRequest(cb.urlTag(address));
        waitIdle();
    }

    static void key(int keyCode) throws Exception {
        canvas().keyPressed(keyCode);
        waitIdle();
    }

    /** Taps a screen point. */
    static void tap(int x, int y) throws Exception {
        canvas().pointerPressed(x, y);
        canvas().pointerReleased(x, y);
        waitIdle();
    }

    /** Taps the middle of an element of the page. */
    static void tap(Component c) throws Exception {
        tap((c.left + c.right) / 2 - c.page.getScrollX(), (c.top + c.bottom) / 2 - c.page.getScrollY());
    }

    /** The element of a class whose text (decoded data or label) starts with the text given. */
    static Component find(Class type, String text) {
        for (int i = 0; i < 2; i++) {
            java.util.Vector all = new java.util.Vector();
            collect(PageCommandReader.currentPage.rootBox, all);
            for (int j = 0; j < all.size(); j++) {
                Component c = (Component) all.elementAt(j);
                if (type.isInstance(c) && (text == null || text(c).startsWith(text))) {
                    return c;
                }
            }
        }
        fail("no " + type.getSimpleName() + " " + text + " on the page");
        return null;
    }

    private static void collect(PageBox box, java.util.Vector all) {
        for (int i = 0; i < box.children.size(); i++) {
            Object c = box.children.elementAt(i);
            all.addElement(c);
            if (c instanceof PageBox) {
                collect((PageBox) c, all);
            }
        }
    }

    static String text(Component c) {
        if (c instanceof LinkEntry) {
            return BitmapFont.decode(((LinkEntry) c).data);
        }
        if (c instanceof TextElement) {
            return BitmapFont.decode(((TextElement) c).data);
        }
        if (c instanceof SelectElement) {
            return BitmapFont.decode(((SelectElement) c).label);
        }
        return c instanceof TextBlockElement ? BitmapFont.decode(((TextBlockElement) c).data) : "";
    }
}
