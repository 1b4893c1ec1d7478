/*
 * Places a page control whose size comes from the current page's image of the same id, or 12 by 12
 * pixels without one. drawItem paints a check box, a grey gradient button or the image, shifted by
 * the page box's scroll offsets, and puts back the graphics colour it found. handleTap flips a
 * check box, draws the pressed frame, sets NetworkTask.busy and sends buildRequest's text. While
 * busy is set, taps inside the control are swallowed. The static helpers load or decode images and
 * give null when that fails.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A control of the page: the image of the same id placed as a button (command 13), a submit
 * button (14, `submit`) or a check box (15, kind 1, `checked`). A tap draws it pressed and sends
 * its request.
 */
final class ButtonElement extends Component {
    final long id;
    boolean checked = false;
    boolean submit = false;

    ButtonElement(int x, int y, long id, PageBox box) {
        this.id = id;
        this.page = box;
        ImageElement image = image();
        // The image is looked up here, once, so a button built before its image is on the page
        // keeps the 12-pixel size.
        setBounds(x, y, image != null ? image.width : 12, image != null ? image.height : 12);
    }

    private ImageElement image() {
        return PageCommandReader.currentPage == null ? null : PageCommandReader.currentPage.getImage(id);
    }

    final boolean isImage() {
        return kind == 0 && !submit && image() != null;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        int x = left - page.getScrollX();
        int y = top - page.getScrollY();
        int color = g.getColor();
        ImageElement image = image();
        if (kind == 1) {
            g.setColor(0xFFFFFF);
            g.fillRect(x, y, 11, 11);
            g.setColor(0x1C5180);
            g.drawRect(x, y, 11, 11);
            if (checked) {
                g.drawLine(x + 2, y + 6, x + 4, y + 8);
                g.drawLine(x + 4, y + 8, x + 9, y + 3);
                g.drawLine(x + 2, y + 5, x + 4, y + 7);
                g.drawLine(x + 4, y + 7, x + 9, y + 2);
            }
        } else if (submit || image == null || image.getImage() == null) {
            MenuHolder.drawGradient(g, x, y, getWidth(), getHeight(), 0xFFFFFF, 0xC0C0C0, 0, 0, 0, 0, 0);
            g.setColor(0x707070);
            g.drawRect(x, y, getWidth() - 1, getHeight() - 1);
        } else {
            g.drawImage(image.getImage(), x, y, Graphics.TOP | Graphics.LEFT);
        }
        g.setColor(color);
    }

    final boolean handleTap(int x, int y) {
        if (!contains(x, y)) {
            return false;
        }
        if (NetworkTask.busy) {
            // True, so the tap is consumed without toggling or sending while a request is
            // outstanding.
            return true;
        }
        if (kind == 1) {
            checked = !checked;
            drawItem();
        }
        drawPressed(PageCommandReader.graphics, left - page.getScrollX(), top - page.getScrollY(), getWidth(), getHeight());
        // Set before sending, so further taps hit the busy check above for as long as it stays
        // set.
        NetworkTask.busy = true;
        THJava.sendRequest(buildRequest());
        return true;
    }

    /** Draws a sunken frame over the area, as a button looks while it is pressed. */
    static void drawPressed(Graphics g, int x, int y, int width, int height) {
        int color = g.getColor();
        // Dark top and left edges with light bottom and right edges give the sunken look.
        g.setColor(0x404040);
        g.drawLine(x, y, x + width - 1, y);
        g.drawLine(x, y, x, y + height - 1);
        g.setColor(0xFFFFFF);
        g.drawLine(x + 1, y + height - 1, x + width - 1, y + height - 1);
        g.drawLine(x + width - 1, y + 1, x + width - 1, y + height - 1);
        g.setColor(color);
        THJava.app.getPageCanvas().repaint();
    }

    /** The image of a resource file, or null where there is none. */
    static Image loadImage(String path) {
        try {
            return Image.createImage(path);
        } catch (Exception e) {
            return null;
        }
    }

    static Image createImage(byte[] data) {
        try {
            // Null data also gives null, since the NullPointerException from data.length is caught
            // here.
            return Image.createImage(data, 0, data.length);
        } catch (Exception e) {
            return null;
        }
    }
}
