package unnamed;

import javax.microedition.lcdui.Font;

/** The phone screen's size, the fonts of menus and titles, and the loading indicator's offset. */
final class ScreenMetrics {
    static int width = 176;
    static int height = 208;
    static Font menuFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    static Font titleFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL);
    /** Height of the soft-key bar at the bottom of the screen. */
    static int menuHeight = menuFont.getHeight() + 4;
    static int progressOffset = 0;
}
