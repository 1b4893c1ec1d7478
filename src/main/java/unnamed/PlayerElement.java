/*
 * Wraps a media Player for one url. Taps on its PlayerButtons call play and stop, and the player's
 * events return through playerUpdate, which posts a PlayerEvent that updates state, buffering and
 * the listener. drawItem paints a framed box with the caption, or with the url until a caption
 * arrives, and, when statusArea is set, a status line. close marks the element as closing before
 * closing the player, so later events no longer change it.
 */
package unnamed;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.lcdui.Graphics;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;

/**
 * A media player on the page (command 42, type 0) for the url of the command, with its play and
 * stop buttons (PlayerButton) and its state shown in statusArea. Player events reach PlayerEvent
 * on the user-interface thread.
 */
final class PlayerElement extends Component implements PlayerListener {
    final String url;
    /**
     * Null means no status line is drawn.
     */
    Rect statusArea = null;
    PlayerButton playButton = null;
    PlayerButton stopButton = null;
    MediaListener listener = null;
    /**
     * Name of the last state event applied by PlayerEvent, shown in the status line.
     */
    String state = "";
    /**
     * Once set, PlayerEvent ignores closed, stopped and error events and skips its redraw.
     */
    boolean closing = false;
    private boolean buffering = false;
    private String caption = "";
    private Player player = null;
    private Object failure = null;

    PlayerElement(int x, int y, int width, int height, String url, PageBox box) {
        setBounds(x, y, width, height);
        this.url = url;
        this.page = box;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        int dx = page.getScrollX();
        int dy = page.getScrollY();
        int color = g.getColor();
        g.setColor(0xF0F0F0);
        g.fillRect(left - dx, top - dy, getWidth(), getHeight());
        g.setColor(0x707070);
        g.drawRect(left - dx, top - dy, getWidth() - 1, getHeight() - 1);
        g.setColor(0);
        // The clip is saved and narrowed so a long caption or url is cut at the box edge, then
        // restored at the end.
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(left - dx, top - dy, getWidth(), getHeight());
        font.drawString(g, caption.length() > 0 ? caption : url, left - dx + 3, top - dy + 2 + font.getBaseline());
        if (statusArea != null) {
            // Buffering overrides the state text from bufferingStarted until bufferingStopped or a
            // started, stopped, closed or error event clears it.
            String text = buffering ? "Buffering" : state;
            font.drawString(g, text, statusArea.left - dx + 2, statusArea.top - dy + font.getBaseline());
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }

    /** Starts playing, creating the player on first use; it loads on its own thread. */
    final void play() {
        // Creating, realizing and prefetching can block on the network, so they run off the
        // calling thread; each call starts a new thread.
        new Thread() {
            public void run() {
                try {
                    if (player == null) {
                        player = Manager.createPlayer(url);
                        if (player == null) {
                            // A host without players for locators (the emulator) plays the fetched stream.
                            ContentConnection connection = (ContentConnection) Connector.open(url);
                            player = Manager.createPlayer(connection.openInputStream(), connection.getType());
                        }
                        player.addPlayerListener(PlayerElement.this);
                        // realize and prefetch come before start, and the created player is kept,
                        // so later calls only start it again.
                        player.realize();
                        player.prefetch();
                    }
                    player.start();
                } catch (Exception e) {
                    // Any failure becomes an error event; this works while player is still null
                    // because playerUpdate ignores its source.
                    playerUpdate(player, PlayerListener.ERROR, e.getMessage());
                }
            }
        }.start();
    }

    final void stop() {
        try {
            // Without a player nothing was started, so stopping does nothing.
            if (player != null) {
                player.stop();
            }
        } catch (Exception e) {
            playerUpdate(player, PlayerListener.ERROR, e.getMessage());
        }
    }

    public final void playerUpdate(Player source, String event, Object data) {
        if (PlayerListener.ERROR.equals(event)) {
            // Kept so handleError can append the cause to its alert.
            failure = data;
        }
        // The player's own events and the errors raised in play and stop all pass through here.
        THJava.post(new PlayerEvent(this, event), data);
    }

    final void startBuffering() {
        buffering = true;
    }

    final void stopBuffering() {
        buffering = false;
    }

    final void handleError() {
        AlertScreen.show("Error", "The media could not be played: " + url + (failure != null ? " (" + failure + ")" : ""));
    }

    /** Text from the server shown on the player; "stop" stops it. */
    final void update(String text) {
        // Any other text, including an empty one, replaces the caption; an empty caption makes
        // drawItem fall back to the url.
        if (text.equals("stop")) {
            stop();
        } else {
            caption = text;
            THJava.redraw();
        }
    }

    final void close() {
        // Set before closing, so the closed event the player then sends does not change state or
        // trigger a redraw.
        closing = true;
        if (player != null) {
            player.close();
        }
    }
}
