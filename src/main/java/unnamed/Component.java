package unnamed;

/**
 * A rectangle of the page, in page coordinates, that draws itself and may answer a tap. `page` is
 * the box it lies in, `index` its position among the page's elements (what `<mc,N>` names).
 */
class Component {
    short left;
    int top;
    short right;
    int bottom;
    byte kind;
    PageBox page;
    int index;

    final void init() {
        left = 0;
        top = 0;
        right = -1;
        bottom = -1;
        kind = 0;
    }

    final void setBounds(int left, int top, int width, int height) {
        this.left = (short) left;
        this.top = top;
        this.right = (short) (left + width - 1);
        this.bottom = top + height - 1;
    }

    final void setWidth(int width) {
        right = (short) (left + width - 1);
    }

    final void setHeight(int height) {
        bottom = top + height - 1;
    }

    final int getWidth() {
        return right - left + 1;
    }

    final int getHeight() {
        return bottom - top + 1;
    }

    final boolean contains(int x, int y) {
        return x >= left && x <= right && y >= top && y <= bottom;
    }

    void drawItem() {
    }

    boolean handleTap(int x, int y) {
        return false;
    }

    /** A key's game action while this has the focus; true when it used the key. */
    boolean handleKey(int action) {
        return false;
    }

    /** The request that activates this element on the server. */
    String buildRequest() {
        return "<mc," + index + ">\r\n";
    }
}
