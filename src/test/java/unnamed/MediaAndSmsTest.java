package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.BeforeClass;
import org.junit.Test;

/** The media page of the page server stand-in: its player (tone.wav) and its sms: link. */
public class MediaAndSmsTest {
    static File outbox;

    @BeforeClass
    public static void start() throws Exception {
        outbox = File.createTempFile("sms-outbox", ".txt");
        outbox.deleteOnExit();
        System.setProperty("sms.outbox", outbox.getPath());
        Phone.start(false, "");
    }

    @Test
    public void playButtonPlaysTheWavAndANewPageClosesThePlayer() throws Exception {
        Phone.go("localhost/media");
        PlayerElement player = (PlayerElement) Phone.find(PlayerElement.class, null);
        assertEquals("http://localhost/tone.wav", player.url);
        Phone.tap(player.playButton);
        Phone.waitFor(() -> player.state.length() > 0);
        if (player.state.equals("error")) {
            // No sound device: the emulator made a player of the fetched WAV but has no audio line
            // (Java Sound's "No line matching interface Clip"); handleError shows it in an alert.
            assertSame(AlertScreen.instance, UiState.activePopup);
            assertTrue(AlertScreen.instance.text, AlertScreen.instance.text.startsWith("The media could not be played: " + player.url + " ("));
            assertTrue(AlertScreen.instance.text, AlertScreen.instance.text.contains("Clip"));
            Phone.key(PageCanvas.SOFT_LEFT);
        } else {
            // With one, the emulator reports the short tone's end.
            assertEquals("endOfMedia", player.state);
        }
        Phone.go("localhost/home");
        assertTrue(player.closing);
        assertNull(THJava.activePlayer);
    }

    @Test
    public void smsLinkSendsItsDecodedBody() throws Exception {
        Phone.go("localhost/media");
        Phone.tap(Phone.find(LinkEntry.class, "Send SMS"));
        Phone.waitFor(() -> UiState.activePopup instanceof DialogScreen && ((DialogScreen) UiState.activePopup).text.equals("Message Sent"));
        assertEquals("+15551234\tHello, see you at caf\u00e9\n", new String(Files.readAllBytes(outbox.toPath()), "UTF-8"));
        Phone.key(PageCanvas.SOFT_LEFT);
    }
}
