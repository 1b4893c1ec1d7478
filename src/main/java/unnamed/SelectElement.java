/*
 * Draws a form option as an 11-pixel circle or square with its label after it, in page coordinates
 * shifted by the page's scroll. A tap on it changes its checked state, redraws it with the pressed
 * look, marks the network busy and sends the request that buildRequest makes.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * An option of a form with its label: a radio button (command 26) or a check option (27). A tap
 * selects it and sends its request.
 */
final class SelectElement extends Component {
    final byte[] label;
    final boolean radio;
    boolean checked;

    SelectElement(int x, int y, byte[] label, boolean checked, PageBox box, boolean radio) {
        this.label = label;
        this.checked = checked;
        this.radio = radio;
        this.page = box;
        BitmapFont font = PageCommandReader.activeStyle;
        // The width is 14 pixels for the box and its gap plus the label's width. The height is at
        // least 12 so the 11-pixel box fits even beside a small font.
        setBounds(x, y, 14 + font.bytesWidth(label), Math.max(12, font.getHeight()));
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        // The colour in use is kept and set back before the label is drawn, so the label keeps the
        // text colour set before this item.
        int color = g.getColor();
        g.setColor(0xFFFFFF);
        if (radio) {
            g.fillArc(x, y, 11, 11, 0, 360);
        } else {
            g.fillRect(x, y, 11, 11);
        }
        g.setColor(0x1C5180);
        if (radio) {
            g.drawArc(x, y, 11, 11, 0, 360);
            if (checked) {
                g.fillArc(x + 3, y + 3, 6, 6, 0, 360);
            }
        } else {
            g.drawRect(x, y, 11, 11);
            if (checked) {
                g.fillRect(x + 3, y + 3, 6, 6);
            }
        }
        g.setColor(color);
        font.drawBytes(g, label, x + 14, y + font.getBaseline());
    }

    final boolean handleTap(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        // While a request is under way, the tap is taken but changes nothing, so no second request
        // starts.
        if (NetworkTask.busy) {
            return true;
        }
        // A radio option always ends checked, while a check option flips from false to true or
        // from true to false.
        checked = radio || !checked;
        drawItem();
        ButtonElement.drawPressed(PageCommandReader.graphics, left - page.getScrollX(), top - page.getScrollY(), 12, 12);
        NetworkTask.busy = true;
        THJava.sendRequest(buildRequest());
        return true;
    }
}
