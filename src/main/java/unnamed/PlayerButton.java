/*
 * Draws one control of a PlayerElement and turns a tap inside it into play or stop. The play
 * button registers as the element's listener, so PlayerEvent's stateChanged calls drive its
 * highlighted fill: 1 on started, 0 on stopped, closed or endOfMedia.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** The play (or stop) button of a media player; the play button shows whether it plays. */
final class PlayerButton extends Component implements MediaListener {
    private final PlayerElement player;
    private final boolean play;
    private boolean playing = false;

    PlayerButton(int x, int y, int width, int height, PlayerElement player, PageBox box, boolean play) {
        setBounds(x, y, width, height);
        this.player = player;
        this.play = play;
        this.page = box;
        // Only the play button listens, and the element holds a single listener, so a later play
        // button for the same element replaces this one.
        if (play) {
            player.listener = this;
        }
    }

    public final void stateChanged(int state) {
        playing = state == 1;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        // The stop button never gets stateChanged calls, and the play test keeps it unhighlighted
        // anyway.
        MenuHolder.drawGradient(g, x, y, getWidth(), getHeight(), playing && play ? 0x148FC2 : 0xFFFFFF, 0xC0C0C0, 0, 0, 0, 0, 0);
        g.setColor(0x404040);
        g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        int cx = x + getWidth() / 2;
        int cy = y + getHeight() / 2;
        if (play) {
            // Right-pointing triangle 7 pixels wide and 10 tall; the stop branch draws an 8 by 8
            // square, both centred.
            g.fillTriangle(cx - 3, cy - 5, cx - 3, cy + 5, cx + 4, cy);
        } else {
            g.fillRect(cx - 4, cy - 4, 8, 8);
        }
        g.setColor(color);
    }

    final boolean handleTap(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (play) {
            player.play();
        } else {
            player.stop();
        }
        return true;
    }
}
