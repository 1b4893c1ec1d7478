/*
 * Starts the server over HTTPS and the browser in Server-Mode 1, then checks the mode read, that a
 * session id arrived, and that a page loads over it.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class SecureSessionTest {
    @Test
    public void inModeOneTheSessionIsSetUpOverHttps() throws Exception {
        Phone.start(true, "Server-Mode: 1\n");
        assertEquals(1, ServerConfig.mode);
        assertTrue(THJava.app.clientId.length() > 0);
        Phone.go("localhost/page2");
        assertEquals("Page two", PageCommandReader.currentPage.title);
    }
}
