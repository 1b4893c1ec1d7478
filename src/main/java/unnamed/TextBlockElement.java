package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/** A framed block of text wrapped to its width; `fill` paints it on white first. */
final class TextBlockElement extends Component {
    final byte[] data;
    boolean fill = false;

    TextBlockElement(int x, int y, int width, int height, byte[] data, PageBox box) {
        setBounds(x, y, width, height);
        this.data = data;
        this.page = box;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        if (fill) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, getWidth(), getHeight());
        }
        g.setColor(0x7F9DB9);
        g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        // With fill the text is drawn in black on the white area; without it, the text keeps the
        // colour set before the call.
        g.setColor(fill ? 0 : color);
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        g.clipRect(x + 1, y + 1, getWidth() - 2, getHeight() - 2);
        Vector lines = TextUtil.wrap(BitmapFont.decode(data), getWidth() - 4, font.font);
        for (int i = 0; i < lines.size(); i++) {
            font.drawString(g, (String) lines.elementAt(i), x + 2, y + 1 + i * font.getLineHeight() + font.getBaseline());
        }
        g.setClip(cx, cy, cw, ch);
        g.setColor(color);
    }
}
