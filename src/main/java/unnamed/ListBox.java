/*
 * Parses a byte array of separator-terminated UTF-8 entries into a list of strings. It paints that
 * list in one of two ways: as an open box that scrolls so the selected row stays in view, or as a
 * closed drop-down that shows only the selected entry beside an arrow button. Painting uses the
 * shared graphics context and style from PageCommandReader, offset by the owning page's scroll
 * position. A tap opens an OptionMenu for choosing an entry unless a network exchange is busy.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

import multime.MultiME;

public final class ListBox extends Component {
    boolean dropDown = false;
    /**
     * Holds the decoded entries as Strings, in the order they appear in the data.
     */
    Vector items = new Vector();
    /**
     * Index into items of the highlighted entry; the constructor's int argument is cast to short,
     * so only its low 16 bits are kept.
     */
    short selectedIndex = 0;
    ScrollBar scroller;
    byte focusState = 0;
    BitmapFont fontMetrics;
    /**
     * When set, text is drawn with this platform Font, and plain fills replace the bitmap style
     * and PageCanvas backgrounds.
     */
    Font customFont;
    ListListener listener;

    static {
        MultiME.classLoaded("cf");
    }

    public ListBox(int left, int top, int width, int height, byte[] data, int selected, PageBox box, boolean dropDown) {
        this.fontMetrics = PageCommandReader.activeStyle;
        this.dropDown = dropDown;
        // Marks the first byte of the entry being collected.
        int start = 0;
        if (data != null) {
            // Entries are separated by the byte -2
            for(int index = 0; index < data.length; ++index) {
                // Only bytes followed by a -2 separator form entries: bytes after the last
                // separator are never added, and an empty run between two separators adds nothing,
                // so 'a','b',-2,-2,'c' yields just "ab".
                if (data[index] == -2) {
                    String entry = "";
                    if (index > start) {
                        try {
                            // If decoding throws, the catch leaves entry as the empty string, and
                            // that empty string is still added.
                            entry = new String(data, start, index - start, "UTF-8");
                        } catch (Exception e) {
                        }

                        this.items.addElement(entry);
                    }

                    start = index + 1;
                }
            }
        }

        this.setBounds(left, top, width, height);
        this.selectedIndex = (short)selected;
        this.page = box;
        this.kind = 1;
        this.scroller = null;
        this.customFont = null;
        this.focusState = -1;
    }

    final void drawItem() {
        Graphics g = PageCommandReader.graphics;
        BitmapFont font = PageCommandReader.activeStyle;
        // Screen position is the layout position minus the page's scroll offset.
        int left = this.left - this.page.getScrollX();
        int top = this.top - this.page.getScrollY();
        int width = this.getWidth();
        int height = this.getHeight();
        // The caller's colour is saved here and restored at the end, so painting leaves the
        // graphics colour unchanged.
        int savedColor = g.getColor();
        if (this.customFont != null) {
            g.setFont(this.customFont);
        }

        if (!this.dropDown) {
            g.setColor(0xFFFFFF);
            if (this.customFont != null) {
                g.fillRect(left, top, width, height);
            } else {
                PageCanvas.fillBackground(left, top, width, height, g);
            }

            g.setColor(0x7F9DB9);
            g.drawRect(left, top, width - 1, height - 1);
            g.setColor(0xF6F6F6);
            // The clip is saved and narrowed to the box so rows past the bottom are cut off, then
            // restored after the loop.
            PageCommandReader.saveClip();
            g.clipRect(left, top, width, height);
            int count = this.items.size();
            int first = 0;
            int row = 0;
            // Example: height 40 with line height 10 shows 4 rows. With `selectedIndex` 6 and 8
            // items, `first` is first 6-4+2+1=5, then capped to 8-4=4.
            int visibleRows = height / font.getLineHeight();
            if (this.selectedIndex >= visibleRows) {
                first = this.selectedIndex - visibleRows + visibleRows / 2 + 1;
            }

            // Keeps the window from running past the last item; with fewer items than rows the
            // result goes negative and is reset to 0 below.
            if (first + visibleRows > count - 1) {
                first = count - visibleRows;
            }

            if (first < 0) {
                first = 0;
            }

            // Rows are drawn from first to the end of the list; the clip hides any beyond
            // visibleRows.
            for(; first < count; ++first) {
                String text = (String)this.items.elementAt(first);
                int textColor = 0;
                int rowY = row * font.getLineHeight();
                if (this.selectedIndex == first) {
                    g.setColor(0x316AC5);
                    if (this.customFont != null) {
                        // With a custom font the highlight bar is a fixed 9 pixels tall instead of
                        // following the line height.
                        g.fillRect(left + 1, top + 1 + rowY, width - 3, 9);
                    } else {
                        PageCanvas.fillBackground(left + 1, top + 1 + rowY, width - 3, font.getLineHeight() + 1, g);
                    }

                    textColor = 0xFFFFFF;
                }

                g.setColor(textColor);
                if (this.customFont != null) {
                    g.drawString(text, left + 3, top + 1 + rowY, Graphics.TOP | Graphics.LEFT);
                } else {
                    // Bitmap text is placed by baseline, hence the added ascent; the platform font
                    // is anchored at TOP|LEFT instead.
                    font.drawString(g, text, left + 3, top + 1 + rowY + font.getAscent());
                }

                ++row;
            }

            PageCommandReader.restoreClip();
        } else {
            // A single space is shown when the list is empty.
            String text = " ";
            if (this.items.size() > 0) {
                text = (String)this.items.elementAt(this.selectedIndex);
            }

            g.setColor(0xFFFFFF);
            if (this.customFont != null) {
                g.fillRect(left, top, width, height);
            } else {
                PageCanvas.fillBackground(left, top, width, height, g);
            }

            g.setColor(0x7F9DB9);
            g.drawRect(left, top, width - 1, height - 1);
            // This line separates a right-hand square, height pixels wide, which holds the
            // gradient button and arrow.
            g.drawLine(left + width - height, top, left + width - height, top + height - 1);
            g.setColor(0xBACBF4);
            MenuHolder.drawGradient(g, left + width - height + 1, top + 1, height - 2, height - 2, 0xFFC3C3C3, 0xFF4B4B4E, 0, 0, 0, 0, 0);
            // Drop-down arrow drawn in black with a white highlight above it
            int arrowX = left + width - height + 1 + (height - 2 - 7 >> 1);
            // Centres a 7-pixel-wide arrow in the button; subtraction binds tighter than >>, so
            // height 20 gives an x offset of (20-9)>>1=5 and a y offset of (20-3)>>1=8.
            int arrowY = top + 1 + (height - 2 - 1 >> 1);
            g.setColor(0);
            // Black rows of 7, 5, 3 and 1 pixels form a downward triangle; the white rows drawn
            // next are the same shape, two pixels higher.
            g.drawLine(arrowX, arrowY, arrowX + 6, arrowY);
            g.drawLine(arrowX + 1, arrowY + 1, arrowX + 1 + 4, arrowY + 1);
            g.drawLine(arrowX + 2, arrowY + 2, arrowX + 2 + 2, arrowY + 2);
            g.drawLine(arrowX + 3, arrowY + 3, arrowX + 3, arrowY + 3);
            g.setColor(0xFFFFFF);
            g.drawLine(arrowX, arrowY - 2, arrowX + 6, arrowY - 2);
            g.drawLine(arrowX + 1, arrowY - 1, arrowX + 1 + 4, arrowY - 1);
            g.drawLine(arrowX + 2, arrowY, arrowX + 2 + 2, arrowY);
            g.drawLine(arrowX + 3, arrowY + 1, arrowX + 3, arrowY + 1);
            PageCommandReader.saveClip();
            // Clipping stops long text from running under the button square.
            g.clipRect(left, top, width - height, height);
            g.setColor(0);
            if (this.customFont != null) {
                g.drawString(text, left + 2, top + 1, Graphics.TOP | Graphics.LEFT);
            } else {
                font.drawString(g, text, left + 2, top + 1 + font.getAscent());
            }

            PageCommandReader.restoreClip();
        }

        g.setColor(savedColor);
    }

    /**
     * Returns true when the tap is consumed: always while NetworkTask.busy, so no menu opens
     * during an exchange, and otherwise only when the pointer is inside the box and the canvas is
     * not being dragged.
     */
    final boolean handleTap(int pointerX, int pointerY) {
        if (NetworkTask.busy) {
            return true;
        } else {
            if (!PageCanvas.dragging && this.contains(pointerX, pointerY)) {
                new OptionMenu(this).showSelectMenu();
                return true;
            }

            return false;
        }
    }

    /**
     * Repeats the static initializer's call; the class has no static fields, so the cleaning
     * routine below has nothing to reset.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cf");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
