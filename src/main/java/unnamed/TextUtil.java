package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;

final class TextUtil {
    static final String ellipsis = "...";

    /** Cuts text to fit width, ending it with the ellipsis when it had to be cut. */
    static String fit(String text, int width, Font font, int ellipsisWidth) {
        if (font.stringWidth(text) <= width) {
            return text;
        }
        int n = text.length();
        while (n > 0 && font.stringWidth(text.substring(0, n)) + ellipsisWidth > width) {
            n--;
        }
        return text.substring(0, n) + ellipsis;
    }

    static String fitBitmap(String text, int width, BitmapFont font, int ellipsisWidth) {
        return fit(text, width, font.font, ellipsisWidth);
    }

    /** Breaks text at spaces into lines that fit width, and at each "\n"; a word longer than a line stays whole. */
    static Vector wrap(String text, int width, Font font) {
        Vector lines = new Vector();
        String line = "";
        int start = 0;
        while (true) {
            int space = text.indexOf(' ', start);
            int newline = text.indexOf('\n', start);
            if (newline >= 0 && (space < 0 || newline < space)) {
                space = newline;
            }
            String word = text.substring(start, space < 0 ? text.length() : space);
            String joined = line.length() == 0 ? word : line + " " + word;
            if (line.length() > 0 && word.length() > 0 && font.stringWidth(joined) > width) {
                lines.addElement(line);
                line = word;
            } else {
                line = joined;
            }
            if (space < 0) {
                break;
            }
            if (space == newline) {
                lines.addElement(line);
                line = "";
            }
            start = space + 1;
        }
        lines.addElement(line);
        return lines;
    }
}
