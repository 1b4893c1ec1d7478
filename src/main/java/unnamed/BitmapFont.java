package unnamed;

import java.io.UnsupportedEncodingException;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

/**
 * A text style of the page stream, drawn with the phone's system font nearest to its size. The
 * stream's text is UTF-8; the server's font data (command 2) is kept in the record store
 * "FontData" + font id and holds the three text sizes: small, medium, large.
 */
final class BitmapFont {
    private static final Font[] SYSTEM = {
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
        Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_LARGE)
    };
    private static int[] sizes = null;

    final Font font;
    int overhangTop = 1;
    int overhangBottom = 1;

    BitmapFont(String name, int size, int style, int alpha) {
        int best = 0;
        for (int i = 1; i < SYSTEM.length; i++) {
            if (Math.abs(SYSTEM[i].getHeight() - size) < Math.abs(SYSTEM[best].getHeight() - size)) {
                best = i;
            }
        }
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, SYSTEM[best].getSize());
    }

    final int getAscent() {
        return font.getBaselinePosition();
    }

    final int getDescent() {
        return font.getHeight() - font.getBaselinePosition();
    }

    final int getHeight() {
        return font.getHeight();
    }

    final int getTextHeight() {
        return font.getHeight();
    }

    final int getLineHeight() {
        return font.getHeight() + 2;
    }

    final int getBaseline() {
        return font.getBaselinePosition();
    }

    final int stringWidth(String s) {
        return font.stringWidth(s);
    }

    final int bytesWidth(byte[] data) {
        return font.stringWidth(decode(data));
    }

    /** Draws s with its baseline at y. */
    final void drawString(Graphics g, String s, int x, int y) {
        g.setFont(font);
        g.drawString(s, x, y - font.getBaselinePosition(), Graphics.TOP | Graphics.LEFT);
    }

    final void drawBytes(Graphics g, byte[] data, int x, int y) {
        drawString(g, decode(data), x, y);
    }

    static byte[] encode(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            return s.getBytes();
        }
    }

    /** The text of drawn bytes: up to the first 0 byte, which ends a text followed by other data. */
    static String decode(byte[] data) {
        int length = 0;
        while (data != null && length < data.length && data[length] != 0) {
            length++;
        }
        return decodeString(data, length);
    }

    static String decodeString(byte[] data) {
        return decodeString(data, data == null ? 0 : data.length);
    }

    private static String decodeString(byte[] data, int length) {
        if (data == null) {
            return "";
        }
        try {
            return new String(data, 0, length, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return new String(data, 0, length);
        }
    }

    static byte[] encodeString(String s) {
        return encode(s);
    }

    static void reset() {
        sizes = null;
    }

    /** The three text sizes of the current font state: the server's font data, else the phone's. */
    static int[] loadSizes() {
        if (sizes == null) {
            byte[] data = fontData(ProtocolState.state);
            sizes = new int[3];
            for (int i = 0; i < 3; i++) {
                sizes[i] = data != null && data.length >= 3 ? data[i] & 0xFF : SYSTEM[i].getHeight();
            }
        }
        return sizes;
    }

    static byte[] fontData(int fontId) {
        RecordStore store = null;
        try {
            store = MultiME.openRecordStore("FontData" + fontId, false, "bj");
            return store.getRecord(1);
        } catch (Exception e) {
            return null;
        } finally {
            try {
                if (store != null) {
                    store.closeRecordStore();
                }
            } catch (Exception e) {
            }
        }
    }

    /** Whether the display blends alpha, so text can be drawn anti-aliased. */
    static boolean isSupported(MIDlet midlet) {
        return Display.getDisplay(midlet).numAlphaLevels() > 2;
    }

    /** Frees the record stores of every font but the one of fontState. */
    static void purge(int fontState) {
        String[] names = MultiME.listRecordStores("bj");
        for (int i = 0; i < names.length; i++) {
            if (names[i].startsWith("FontData") && !names[i].equals("FontData" + fontState)) {
                try {
                    MultiME.deleteRecordStore(names[i], "bj");
                } catch (Exception e) {
                }
            }
        }
    }
}
