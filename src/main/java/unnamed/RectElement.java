/*
 * Fills a rectangle or a triangle with whatever colour the graphics context currently holds,
 * offset by the page box's scroll.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

/** A rectangle, or a triangle, filled with the current colour. */
final class RectElement extends Component {
    private int[] triangle = null;

    RectElement(int x, int y, int width, int height, PageBox box) {
        setBounds(x, y, width, height);
        this.page = box;
    }

    RectElement(int x1, int y1, int x2, int y2, int x3, int y3, PageBox box) {
        int minX = Math.min(x1, Math.min(x2, x3));
        int minY = Math.min(y1, Math.min(y2, y3));
        // Bounds enclose all three vertices inclusively: for (0,0), (4,2), (2,6) this gives left
        // 0, top 0, width 5, height 7.
        setBounds(minX, minY, Math.max(x1, Math.max(x2, x3)) - minX + 1, Math.max(y1, Math.max(y2, y3)) - minY + 1);
        triangle = new int[] {x1, y1, x2, y2, x3, y3};
        this.page = box;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        int dx = page.getScrollX();
        int dy = page.getScrollY();
        // Only the triangle constructor sets triangle, so null selects the rectangle.
        if (triangle == null) {
            g.fillRect(left - dx, top - dy, getWidth(), getHeight());
        } else {
            g.fillTriangle(triangle[0] - dx, triangle[1] - dy, triangle[2] - dx, triangle[3] - dy, triangle[4] - dx, triangle[5] - dy);
        }
    }
}
