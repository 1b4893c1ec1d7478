/*
 * Checks each dialog the browser shows for a server page: its class, title, text and soft-key
 * labels, and where each button leads. Every test starts from the same state: popup and menu
 * closed, the error flag and last version-check time reset, and the dialogs page loaded. A message
 * listener, registered before the phone starts, records requests to open URLs. The product's name
 * is read once from the OK/Cancel dialog's title and is then expected as the title of the code's
 * own questions.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.TextBox;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;

/** The dialogs and messages the page server sends (stubs/pages/d-*.txt), and their buttons. */
public class DialogsTest {
    static final String HOST = "http://localhost/";
    /** What the browser asked the emulator to open (platformRequest). */
    static final List<String> opened = new Vector<>();
    /** The product's name: the title the code's own questions show. */
    static String name;

    @BeforeClass
    public static void start() throws Exception {
        // Keeps only the text after the message's last space, so a message ending in a URL records
        // just that URL.
        Message.addListener((level, title, text, thrown) -> opened.add(text.substring(text.lastIndexOf(' ') + 1)));
        Phone.start(false, "");
        // Later title checks for the code's own questions compare against this name.
        name = open("d-okcancel").title;
    }

    @Before
    public void onDialogsPage() throws Exception {
        if (UiState.activePopup != null) {
            UiState.activePopup.close();
        }
        THJava.closeMenu();
        // Resets the error flag and the time of the last version check so neither carries over
        // from an earlier test; with the time at zero the version offer can show again.
        AlertScreen.errorShown = false;
        ProtocolState.lastCheckTime = 0;
        Phone.go("localhost/dialogs");
        assertEquals(HOST + "dialogs", page());
    }

    /**
     * The two soft-key labels joined by a bar, for example Menu|Back.
     */
    static String keys() {
        return MenuHolder.softKeys.labels[0] + "|" + MenuHolder.softKeys.labels[1];
    }

    static String page() {
        return PageCommandReader.currentPage.url;
    }

    /** Loads a dialog page; the dialog it shows. */
    static DialogScreen open(String name) throws Exception {
        Phone.go("localhost/" + name);
        assertTrue(UiState.activePopup == PageCanvas.activeDialog);
        return PageCanvas.activeDialog;
    }

    /**
     * The text only has to start with the expected words. The OK and cancel labels are compared as
     * one string, so a dialog with no cancel label reads OK|.
     */
    static void check(DialogScreen d, String title, String text, String ok, String cancel) {
        assertEquals(title, d.title);
        assertTrue(d.text, d.text.startsWith(text));
        assertEquals(ok + "|" + cancel, d.okLabel + "|" + d.cancelLabel);
    }

    @Test
    public void alertAndStatusMessage() throws Exception {
        Phone.key(PageCanvas.SOFT_LEFT); // the Menu is open when the alert comes
        DialogScreen d = open("d-alert");
        assertTrue(d instanceof AlertScreen);
        check(d, "Alert", "Hello from the page server", "OK", "");
        // The alert also sets the status message; OK closes it and leaves the dialogs page with
        // its Menu|Back keys.
        assertEquals("Alert sent", ProtocolState.message);
        Phone.key(PageCanvas.SOFT_LEFT);
        assertNull(UiState.activePopup);
        assertEquals(HOST + "dialogs", page());
        assertEquals("Menu|Back", keys());
    }

    @Test
    public void serverErrorsAndQuestions() throws Exception {
        DialogScreen d = open("d-error");
        assertTrue(d instanceof ErrorDialog);
        check(d, "Error 2", "The server could not reach that site", "OK", "");
        Phone.key(PageCanvas.SOFT_LEFT);
        assertNull(UiState.activePopup);
        // Cancel closes the question and stays on the dialogs page, while OK sends the request and
        // lands on the result page.
        check(open("d-okcancel"), name, "Send the form again?", "OK", "Cancel");
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertNull(UiState.activePopup);
        assertEquals(HOST + "dialogs", page());
        open("d-okcancel");
        Phone.key(PageCanvas.SOFT_LEFT);
        assertEquals("OK (114) reached the server", HOST + "result", page());
        // The popup question's left button loads page two.
        check(open("d-popup"), name, "Page two wants to open.", "Popup", "Cancel");
        Phone.key(PageCanvas.SOFT_LEFT);
        assertEquals(HOST + "page2", page());
    }

    @Test
    public void certificateQuestion() throws Exception {
        // Cancel on the certificate question stays put; Continue loads page two.
        check(open("d-cert"), name, "The certificate of this site is self-signed", "Continue", "Cancel");
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertNull(UiState.activePopup);
        assertEquals(HOST + "dialogs", page());
        open("d-cert");
        Phone.key(PageCanvas.SOFT_LEFT);
        assertEquals(HOST + "page2", page());
        Phone.go("localhost/dialogs");
        Phone.go("localhost/d-trusted");
        assertNull("no text: 107 at once", UiState.activePopup);
        assertEquals(HOST + "page2", page());
    }

    @Test
    public void nextPage() throws Exception {
        Phone.go("localhost/d-next");
        assertEquals(HOST + "page2", page());
    }

    @Test
    public void notConnectedSetsUpTheSessionAgain() throws Exception {
        // The client id marks the session, so a new id after OK shows that the session was set up
        // again.
        String id = THJava.app.clientId;
        check(open("d-noconn"), name, name + " is not connected.", "OK", "");
        Phone.go("localhost/dialogs");
        assertTrue("a new page keeps it", UiState.activePopup instanceof DialogScreen);
        Phone.key(PageCanvas.SOFT_LEFT);
        // Waits for the new session. A tap on the link later sets up yet another one, and that
        // request also reaches page two.
        Phone.waitFor(() -> !THJava.app.clientId.equals(id));
        assertNull(UiState.activePopup);
        String id2 = THJava.app.clientId;
        Phone.tap(Phone.find(LinkEntry.class, "Request again"));
        Phone.waitFor(() -> !THJava.app.clientId.equals(id2) && HOST.concat("page2").equals(page()));
    }

    @Test
    public void errorReportIsSentWithInfo() throws Exception {
        // Two rounds: the first picks the menu's first entry, and the second moves down to Add
        // Info, types a note and confirms it.
        for (int i = 0; i < 2; i++) {
            DialogScreen d = open("d-report");
            check(d, name + " Error Reporting", "Woops!", "Menu", "Cancel");
            Phone.go("localhost/page2");
            // Loading another page leaves the report dialog open.
            assertTrue(UiState.activePopup == d);
            Phone.key(PageCanvas.SOFT_LEFT);
            assertEquals("Select|Cancel", keys());
            if (i == 0) {
                Phone.key(PageCanvas.SOFT_LEFT);
            } else {
                Phone.key(Phone.canvas().getKeyCode(javax.microedition.lcdui.Canvas.DOWN));
                Phone.key(PageCanvas.SOFT_LEFT);
                TextBox box = (TextBox) THJava.screen.getCurrent();
                assertEquals("Add Info", box.getTitle());
                box.setString("It broke");
                // Reads the text box's commands through Displayable's non-public getCommands,
                // fires the first one as if pressed, then waits until the canvas is showing again.
                java.lang.reflect.Method commands = Displayable.class.getDeclaredMethod("getCommands");
                commands.setAccessible(true);
                Command ok = (Command) ((Vector) commands.invoke(box)).elementAt(0);
                MIDletBridge.getMIDletAccess().getDisplayAccess().commandAction(ok, box);
                Phone.waitIdle();
                assertTrue(THJava.screen.getCurrent() == Phone.canvas());
            }
            // Either way, the server answers with the dialogs page.
            assertEquals("the log's page came back", HOST + "dialogs", page());
            Phone.go("localhost/dialogs");
        }
    }

    @Test
    public void versionOfferComparesMajorAndMinorWithTheJad() throws Exception {
        // Phone versions 1.1.0, 1.2 and 2.0.0 get no offer of 1.1, while 0.9.0 and the build's own
        // version do; index 3 splits the two groups. The finally block restores the real version
        // for later tests.
        String jad = PageCommandReader.appVersion;
        String[] versions = {"1.1.0", "1.2", "2.0.0", "0.9.0", jad};
        try {
            for (int i = 0; i < versions.length; i++) {
                PageCommandReader.appVersion = versions[i];
                Phone.go("localhost/d-version");
                assertEquals("1.1 offered, phone " + versions[i], i >= 3, UiState.activePopup != null);
            }
        } finally {
            PageCommandReader.appVersion = jad;
        }
        check(PageCanvas.activeDialog, name, "A new version of " + name + " ME (1.1) is available", "Download", "Cancel");
        // Download asks the emulator to open the download URL, which the listener records, and it
        // stamps the check time within the last minute.
        opened.clear();
        Phone.key(PageCanvas.SOFT_LEFT);
        assertEquals("[" + HOST + "download]", opened.toString());
        assertTrue(Clock.now() - ProtocolState.lastCheckTime < 60000);
    }

    @Test
    public void versionOfferAtMostOnceADay() throws Exception {
        // Cancel also stamps the check time. A day is 86400000 ms: one minute short of a day later
        // the offer stays hidden, and one millisecond past a day it shows again.
        open("d-version");
        Phone.key(PageCanvas.SOFT_RIGHT);
        long answered = ProtocolState.lastCheckTime;
        assertTrue(answered > 0);
        Phone.go("localhost/d-version");
        assertNull(UiState.activePopup);
        ProtocolState.lastCheckTime = Clock.now() - 86400000L + 60000;
        Phone.go("localhost/d-version");
        assertNull(UiState.activePopup);
        ProtocolState.lastCheckTime = Clock.now() - 86400001L;
        Phone.go("localhost/d-version");
        assertTrue(UiState.activePopup != null);
        // Clearing the field and calling load brings back the value Cancel stamped, not the two
        // later edits, which were set only in memory.
        ProtocolState.lastCheckTime = 0;
        ProtocolState.load();
        assertEquals("kept in the record store", answered, ProtocolState.lastCheckTime);
    }

    @Test
    public void downloadAndMail() throws Exception {
        // Cancel opens nothing. Continue asks for the file, and the mail page then asks for its
        // mailto link, so the list holds exactly these two, in that order.
        check(open("d-download"), name, "Download: " + HOST + "tone.wav", "Continue", "Cancel");
        opened.clear();
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertNull(UiState.activePopup);
        open("d-download");
        Phone.key(PageCanvas.SOFT_LEFT);
        Phone.go("localhost/d-mail");
        assertEquals("[" + HOST + "tone.wav, mailto:someone@example.com]", opened.toString());
        assertNull(UiState.activePopup);
    }

    @Test
    public void acceptQuestion() throws Exception {
        open("d-noconn");
        // The accept question has an empty title, and even while the not-connected dialog is up it
        // becomes the active popup.
        check(open("d-accept"), "", "Accept the terms of this site?", "Accept", "Cancel");
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertNull(UiState.activePopup);
        open("d-accept");
        Phone.key(PageCanvas.SOFT_LEFT);
        assertEquals(HOST + "page2", page());
    }

    @Test
    public void newPageClosesTheDialog() throws Exception {
        // Loading a page while an alert is up clears both the popup and the active dialog.
        open("d-alert");
        Phone.go("localhost/page2");
        assertNull(UiState.activePopup);
        assertNull(PageCanvas.activeDialog);
    }
}
