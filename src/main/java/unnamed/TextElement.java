package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * Text of the page in the current style and colour: one line, or wrapped to its width; a
 * selectable text (a form field's label) is drawn in white on the field's bar.
 */
final class TextElement extends Component {
    final int id;
    final byte[] data;
    boolean wrapped = false;
    boolean underlined = false;
    boolean selectable = false;

    TextElement(int x, int y, int width, int height, int id, byte[] data, PageBox box) {
        setBounds(x, y, width, height);
        this.id = id;
        this.data = data;
        this.page = box;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        String text = BitmapFont.decode(data);
        int color = g.getColor();
        if (selectable) {
            g.setColor(0xFFFFFF);
        }
        Vector lines = TextUtil.wrap(text, wrapped ? getWidth() : Integer.MAX_VALUE, font.font);
        for (int i = 0; i < lines.size(); i++) {
            String line = (String) lines.elementAt(i);
            int lineY = y + i * font.getLineHeight();
            font.drawString(g, line, x, lineY + font.getBaseline());
            if (underlined) {
                g.drawLine(x, lineY + font.getBaseline() + 1, x + font.stringWidth(line), lineY + font.getBaseline() + 1);
            }
        }
        g.setColor(color);
    }
}
