package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A box of the page: its view is the component's rectangle, its content (width x height) scrolls
 * behind it by scrollX/scrollY. Children are drawn in order; links and controls are the ones that
 * take focus; boxes are the nested boxes.
 */
final class PageBox extends Component {
    int id;
    int x;
    int y;
    int width;
    int height;
    int depth;
    int scrollX = 0;
    int scrollY = 0;
    Vector children = new Vector();
    Vector links = new Vector();
    Vector controls = new Vector();
    Vector boxes = new Vector();
    private PageBox parent = null;

    PageBox(int id, int x, int y, int viewWidth, int viewHeight, int contentWidth, int contentHeight, int depth) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = contentWidth;
        this.height = contentHeight;
        this.depth = depth;
        setBounds(x, y, viewWidth, viewHeight);
    }

    final PageBox getParent() {
        return parent;
    }

    final void setParent(PageBox parent) {
        this.parent = parent;
        this.page = parent;
    }

    /** Registers a nested box. */
    final void add(PageBox box) {
        boxes.addElement(box);
    }

    /** Adds a child to draw; links and controls also join the focus order. */
    final void append(Component c) {
        children.addElement(c);
        if (c instanceof LinkEntry) {
            links.addElement(c);
        } else if (c instanceof ButtonElement || c instanceof ListBox || c instanceof SelectElement
                || c instanceof TextField || c instanceof StartPageTab || c instanceof PlayerButton) {
            controls.addElement(c);
        }
    }

    /** Scroll offset of this box's content on the screen, its parents' included. */
    final int getScrollX() {
        return scrollX + (parent != null ? parent.getScrollX() : 0);
    }

    final int getScrollY() {
        return scrollY + (parent != null ? parent.getScrollY() : 0);
    }

    /** The view's position in the content. */
    final int getX() {
        return scrollX;
    }

    final int getY() {
        return scrollY;
    }

    final PageBox find(int boxId) {
        if (id == boxId) {
            return this;
        }
        for (int i = 0; i < boxes.size(); i++) {
            PageBox found = ((PageBox) boxes.elementAt(i)).find(boxId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    /** Draws the children clipped to the view. A nested box is drawn at its parent's scroll. */
    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        int cx = g.getClipX(), cy = g.getClipY(), cw = g.getClipWidth(), ch = g.getClipHeight();
        if (parent != null) {
            g.clipRect(left - parent.getScrollX(), top - parent.getScrollY(), getWidth(), getHeight());
        }
        if (children != null) {
            for (int i = 0; i < children.size(); i++) {
                ((Component) children.elementAt(i)).drawItem();
            }
        }
        g.setClip(cx, cy, cw, ch);
    }

    /** Redraws part of the page into the canvas buffer, e.g. one control after a change. */
    final void beginUpdate() {
        PageCommandReader.graphics = THJava.app.getPageCanvas().getBufferGraphics();
    }

    final void endUpdate() {
        THJava.app.getPageCanvas().repaint();
    }
}
