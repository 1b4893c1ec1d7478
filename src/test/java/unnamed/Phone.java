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
        start(https, extraJadLines, null);
    }

    /** As above; with a home folder the phone has the file API, rooted in home/.microemulator/filesystem (README). */
    static void start(boolean https, String extraJadLines, File home) throws Exception {
        server = onPort80(() -> PageServer.start(new File("stubs/pages"), https));
        if (https) {
            System.setProperty("javax.net.ssl.trustStore", server.trustStore.getPath());
        }
        File jad = File.createTempFile("browser", ".jad");
        jad.deleteOnExit();
        FileWriter out = new FileWriter(jad);
        out.write(new String(Files.readAllBytes(Paths.get("browser.jad")), "UTF-8").replace("Server-Mode: 0\n", "") + extraJadLines);
        out.close();
        java.util.List<String> args = new java.util.ArrayList<>(java.util.Arrays.asList("--appclassloader", "system", "--rms", "memory"));
        if (home != null) {
            System.setProperty("user.home", home.getPath());
            args.addAll(java.util.Arrays.asList("--impl", "org.microemu.cldc.file.FileSystem"));
        }
        args.addAll(java.util.Arrays.asList("--propertiesjad", jad.getPath(), "unnamed.THJava"));
        org.microemu.app.Headless.main(args.toArray(new String[0]));
        waitFor(() -> THJava.app != null && THJava.app.clientId.length() > 0);
        waitIdle();
    }

    /** Starts a server on port 80, waiting while another run still holds the port. */
    static <T> T onPort80(java.util.concurrent.Callable<T> start) throws Exception {
        for (long end = System.currentTimeMillis() + 300000; ; Thread.sleep(500)) {
            try {
                return start.call();
            } catch (java.net.BindException e) {
                if (System.currentTimeMillis() > end) {
                    throw e;
                }
            }
        }
    }

    /** While set, the slow link passes no byte of an answer, as a stalled network. */
    static volatile boolean stalled;

    /** A slow link to the page server on port 80, as over a slow network: answers pass in small pieces. Gives its port. */
    static int slowLink() throws Exception {
        java.net.ServerSocket listener = new java.net.ServerSocket(0);
        daemon(() -> {
            while (true) {
                java.net.Socket phone = listener.accept(), server = new java.net.Socket("localhost", 80);
                daemon(() -> pump(phone, server, 0));
                daemon(() -> pump(server, phone, 50));
            }
        });
        return listener.getLocalPort();
    }

    private static void pump(java.net.Socket from, java.net.Socket to, int pause) throws Exception {
        byte[] piece = new byte[32];
        for (int n; (n = from.getInputStream().read(piece)) > 0; Thread.sleep(pause)) {
            while (pause > 0 && stalled) {
                Thread.sleep(10);
            }
            to.getOutputStream().write(piece, 0, n);
        }
        from.close();
        to.close();
    }

    interface Work {
        void run() throws Exception;
    }

    private static void daemon(Work work) {
        Thread t = new Thread(() -> {
            try {
                work.run();
            } catch (Exception e) {
            }
        });
        t.setDaemon(true);
        t.start();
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
        waitFor(() -> NetworkTask.current == null && !Network.reader.loading && !NetworkTask.busy);
        Thread.sleep(50);
    }

    static PageCanvas canvas() {
        return THJava.app.getPageCanvas();
    }

    /** Asks for the page at an address, as Go on the start page's field does, and waits for it. */
    static void go(String address) throws Exception {
        THJava.sendRequest(NetworkTask.urlTag(address));
        waitIdle();
    }

    /** Runs an input event on the phone's event thread, as the phone delivers it, and waits for it. */
    static void onEventThread(Runnable event) throws Exception {
        onEventThreadOnly(event);
        waitIdle();
    }

    /** Runs an input event on the phone's event thread and waits for it, not for the requests it leaves. */
    static void onEventThreadOnly(Runnable event) throws Exception {
        final boolean[] done = {false};
        THJava.screen.callSerially(() -> {
            try {
                event.run();
            } finally {
                done[0] = true;
            }
        });
        waitFor(() -> done[0]);
    }

    static void key(int keyCode) throws Exception {
        onEventThread(() -> canvas().keyPressed(keyCode));
    }

    /** Taps a screen point. */
    static void tap(int x, int y) throws Exception {
        onEventThread(() -> {
            canvas().pointerPressed(x, y);
            canvas().pointerReleased(x, y);
        });
    }

    /** Taps the middle of an element of the page, scrolled into view first. */
    static void tap(Component c) throws Exception {
        canvas().scrollToShow(c.left, c.top, c.getHeight());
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
