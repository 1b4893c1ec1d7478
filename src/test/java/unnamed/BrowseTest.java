/*
 * Drives the page browser end to end, on a phone started once for the class. The tests type an
 * address, follow a link and go back, and stop a load under way. They check that connections close
 * after cancelled or failed requests, that commands queued during a connect are kept, and that the
 * browser recovers when the page server stops or restarts. Several tests point Network.serverUrl
 * at a slow link or a test-owned ServerSocket and restore it afterwards. They wait on the browser
 * through Phone.waitFor and Phone.waitIdle.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.Arrays;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

import standin.PageServer;

public class BrowseTest {
    @BeforeClass
    public static void startBrowser() throws Exception {
        Phone.start(false, "");
    }

    /**
     * Counts children of the root box of the given type, plus the children of each nested PageBox
     * one level down and no deeper.
     */
    private static int count(Class type) {
        int n = 0;
        for (Object c : PageCommandReader.currentPage.rootBox.children) {
            n += type.isInstance(c) ? 1 : 0;
            if (c instanceof PageBox) {
                for (Object inner : ((PageBox) c).children) {
                    n += type.isInstance(inner) ? 1 : 0;
                }
            }
        }
        return n;
    }

    @Test
    public void typeAnAddressFollowALinkAndGoBack() throws Exception {
        THJava.app.dispatchKey(0x10);
        TextField field = StartPageTab.activeInput;
        Phone.tap(field);
        Phone.waitFor(() -> THJava.screen.getCurrent() instanceof TextBox);
        TextBox entry = (TextBox) THJava.screen.getCurrent();
        entry.setString("localhost/home");
        // Calling commandAction with the field's own go Command acts like pressing Go on the
        // TextBox just filled in.
        field.commandAction(field.go, entry);
        Phone.waitFor(() -> THJava.screen.getCurrent() == Phone.canvas());
        Phone.waitIdle();
        assertEquals("Example home", PageCommandReader.currentPage.title);
        assertTrue(count(ColorElement.class) >= 2 && count(StyleElement.class) >= 2 && count(RectElement.class) >= 3);
        // Exactly one nested PageBox is expected on the home page.
        assertEquals(1, count(PageBox.class));
        assertEquals(2, count(LinkEntry.class));
        assertTrue(((ButtonElement) Phone.find(ButtonElement.class, null)).isImage());

        Phone.tap(Phone.find(LinkEntry.class, "Page two"));
        assertEquals("http://localhost/page2", PageCommandReader.currentPage.url);
        assertEquals("Back", MenuHolder.softKeys.labels[1]);
        // The right soft key, labelled Back as checked above, returns to the home page.
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertEquals("http://localhost/home", PageCommandReader.currentPage.url);

        Phone.go("localhost/missing");
        // A missing page opens an ErrorDialog and leaves the current page in place; the left soft
        // key is then pressed on the dialog.
        assertTrue(PageCanvas.activeDialog instanceof ErrorDialog);
        assertTrue(PageCanvas.activeDialog.text.startsWith("Page not found"));
        assertEquals("the page stays", "http://localhost/home", PageCommandReader.currentPage.url);
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    /** Where the home page's last link stands: it moves with the text sizes that the session's <FZ> gave. */
    private static int homeLayout() throws Exception {
        Phone.go("localhost/home");
        return Phone.find(LinkEntry.class, "Forms").top;
    }

    private static boolean showing(String url) {
        PageModel page = PageCommandReader.currentPage;
        // A page that has not loaded yet counts as not showing.
        return page != null && url.equals(page.url);
    }

    @Test
    public void stopEndsAReadUnderWayAndTheNextRequestLoads() throws Exception {
        Phone.go("localhost/home");
        String direct = Network.serverUrl;
        // Routes the next request through the slow link; direct keeps the normal address so it can
        // be put back afterwards.
        Network.serverUrl = "http://localhost:" + Phone.slowLink() + "/page?0";
        THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
        Phone.waitFor(() -> Network.reader.loading);
        // Set only once loading has begun, so the transfer holds with no bytes passing while the
        // key is sent.
        Phone.stalled = true;
        Thread.sleep(300);
        Phone.onEventThreadOnly(() -> THJava.app.dispatchKey(6));
        assertFalse("Stop's key came back while no byte passed, and the bar went", ProgressBar.visible);
        Phone.stalled = false;
        Phone.waitIdle();
        // Either no page was built or it has no links, because the read ended before them.
        assertTrue("the read ended at Stop, before the links", PageCommandReader.currentPage.rootBox == null || count(LinkEntry.class) == 0);
        Network.serverUrl = direct;
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertEquals("Back shows the page before the stopped one", "http://localhost/home", PageCommandReader.currentPage.url);
    }

    /** While work runs, the phone's page requests go to the test's own listener. */
    private static void withServer(ServerSocket listener, Phone.Work work) throws Exception {
        String direct = Network.serverUrl;
        // Every request in work goes to the listener's port, with the same path the slow link is
        // given.
        Network.serverUrl = "http://localhost:" + listener.getLocalPort() + "/page?0";
        try {
            work.run();
        } finally {
            Network.serverUrl = direct;
            listener.close();
        }
    }

    /** Reads what the phone sends until it closes the connection; false if it keeps it open 5 s. */
    private static boolean closedByPhone(Socket socket) throws Exception {
        // The timeout applies to each read, so the limit is 5 s with no data, not 5 s in all; a
        // read of -1 means the phone closed its end.
        socket.setSoTimeout(5000);
        try {
            while (socket.getInputStream().read() >= 0) {
            }
            return true;
        } catch (SocketTimeoutException e) {
            return false;
        } finally {
            // The test's socket is closed whatever the outcome.
            socket.close();
        }
    }

    @Test
    public void aRequestThatEndsWithoutItsPageClosesItsConnection() throws Exception {
        ServerSocket listener = new ServerSocket(0);
        withServer(listener, () -> {
            NetworkTask stopped = new NetworkTask(NetworkTask.urlTag("localhost/page2"));
            // Marked cancelled before it starts, the task still connects, and the phone must close
            // the connection without an answer.
            stopped.cancelled = true;
            stopped.start();
            assertTrue("a request stopped before its answer", closedByPhone(listener.accept()));
            Phone.onEventThread(() -> THJava.app.dispatchKey(6));

            THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
            Socket socket = listener.accept();
            socket.getInputStream().read(new byte[4096]);
            // A 500 answer with Connection: close and no body; after the phone closes its side,
            // AlertScreen must be the active popup.
            socket.getOutputStream().write("HTTP/1.1 500 Oops\r\nConnection: close\r\n\r\n".getBytes());
            assertTrue("a request answered 500", closedByPhone(socket));
            Phone.waitIdle();
            assertSame(AlertScreen.instance, UiState.activePopup);
            Phone.key(PageCanvas.SOFT_LEFT);
        });
    }

    @Test
    public void aCommandQueuedWhileARequestConnectsIsKept() throws Exception {
        ServerSocket listener = new ServerSocket(0, 1);
        withServer(listener, () -> {
            // The listener's queue is full, so the phone waits to connect, as on a slow network.
            Socket[] queued = {new Socket("localhost", listener.getLocalPort()), new Socket("localhost", listener.getLocalPort())};
            // Queued before the request, this command is expected to travel in that request's
            // body.
            NetworkTask.appendPending("<XY,1,1,0,0,0>\r\n");
            THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
            // Polls the request thread's stack until it is inside Socket.connect, so the next
            // command is queued during the connect and not before it.
            Phone.waitFor(() -> NetworkTask.current != null && Arrays.stream(NetworkTask.current.getStackTrace())
                    .anyMatch(f -> f.getClassName().equals("java.net.Socket") && f.getMethodName().equals("connect")));
            NetworkTask.appendPending("<XY,2,2,0,0,0>\r\n");
            // Accepting and closing the two filler connections frees the queue, so the phone's
            // connect completes and its socket is accepted next.
            for (Socket s : queued) {
                listener.accept().close();
                s.close();
            }
            Socket socket = listener.accept();
            socket.getInputStream().read(new byte[4096]);
            // An empty 200 answer ends the request normally.
            socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 0\r\n\r\n".getBytes());
            Phone.waitIdle();
            socket.close();
            assertTrue("the command made after the request's body waits for the next", PendingCommandsTest.pending().contains("<XY,2,2,0,0,0>"));
        });
    }

    @Test
    public void aRequestMadeWhileTheServerIsDownWaitsForTheSession() throws Exception {
        // Records the Forms link position while the session is healthy, to compare against after
        // recovery.
        int healthy = homeLayout();
        Phone.server.stop();
        Phone.onEventThread(() -> THJava.app.dispatchKey(120));
        assertTrue("no session without the server", !Network.online);
        THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
        Phone.waitIdle();
        // With no session, the request is kept as its raw url command instead of being sent.
        assertEquals("<url,localhost/page2>\r\n", Network.offlineRequest);
        // The server is brought back on the same pages; the next request must load page2, and the
        // matching layout shows the sizes arrived again.
        Phone.server = Phone.onPort80(() -> PageServer.start(new File("stubs/pages"), false));
        THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
        Phone.waitFor(() -> showing("http://localhost/page2"));
        assertEquals("sizes from <FZ>", healthy, homeLayout());
    }

    @Test
    public void aRestartedServerGetsANewSessionAndTheRequestAgain() throws Exception {
        int healthy = homeLayout();
        Phone.server.stop();
        // The server restarts between requests with no failed request in between; the next request
        // must open a new session and be sent again.
        Phone.server = Phone.onPort80(() -> PageServer.start(new File("stubs/pages"), false));
        THJava.sendRequest(NetworkTask.urlTag("localhost/page2"));
        Phone.waitFor(() -> showing("http://localhost/page2"));
        assertEquals("sizes from <FZ>", healthy, homeLayout());
    }
}
