package unnamed;

import javax.microedition.lcdui.Graphics;

/** A vertical scroll bar: its track is the component's rectangle, `thumb` the visible part. */
final class ScrollBar extends Component {
    final Rect thumb = new Rect();

    ScrollBar(int x, int y, int width, int height) {
        setBounds(x, y, width, height);
    }

    final void setThumbBounds(int x, int y, int width, int height) {
        thumb.setBounds(x, y, width, height);
    }

    final void draw(Graphics g, int dx, int dy) {
        g.setColor(0xE0E0E0);
        g.fillRect(left + dx, top + dy, getWidth(), getHeight());
        g.setColor(0x3366CC);
        g.fillRect(thumb.left + dx, thumb.top + dy, thumb.getWidth(), thumb.getHeight());
    }
}
