package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.TextBox;

import org.junit.BeforeClass;
import org.junit.Test;

public class BrowseTest {
    @BeforeClass
    public static void startBrowser() throws Exception {
        Phone.start(false, "");
    }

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
        TextField field = SoftKeyBar.activeInput;
        Phone.tap(field);
        Phone.waitFor(() -> THJava.screen.getCurrent() instanceof TextBox);
        TextBox entry = (TextBox) THJava.screen.getCurrent();
        entry.setString("localhost/home");
        field.commandAction(field.go, entry);
        Phone.waitFor(() -> THJava.screen.getCurrent() == Phone.canvas());
        Phone.waitIdle();
        assertEquals("Example home", PageCommandReader.currentPage.title);
        assertTrue(count(ColorElement.class) >= 2 && count(ScriptElement.class) >= 2 && count(RectElement.class) >= 3);
        assertEquals(1, count(PageBox.class));
        assertEquals(2, count(LinkEntry.class));
        assertTrue(((ButtonElement) Phone.find(ButtonElement.class, null)).isImage());

        Phone.tap(Phone.find(LinkEntry.class, "Page two"));
        assertEquals("http://localhost/page2", PageCommandReader.currentPage.url);
        assertEquals("Back", MenuHolder.softKeys.labels[1]);
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertEquals("http://localhost/home", PageCommandReader.currentPage.url);

        Phone.go("localhost/missing");
        assertTrue(PageCanvas.activeDialog instanceof ErrorDialog);
        assertTrue(PageCanvas.activeDialog.text.startsWith("Page not found"));
        assertEquals("the page stays", "http://localhost/home", PageCommandReader.currentPage.url);
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    @Test
    public void aRequestMadeOfflineIsSentOnceTheSessionIsUp() throws Exception {
        Network.online = false;
        THJava.sendRequest(cb.urlTag("localhost/page2"));
        Phone.waitFor(() -> Network.online);
        Phone.waitIdle();
        assertEquals("http://localhost/page2", PageCommandReader.currentPage.url);
    }
}
