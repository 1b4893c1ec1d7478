package com.projectgoth.Roshan;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.Hashtable;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * The chat client's strings (read from /chat-strings.txt, lines "id=text"), colours, images
 * (/img<id>.png) and the panel and arrow drawing.
 */
public class Resources {
    private static Hashtable strings;
    private static Hashtable images = new Hashtable();

    /** Pairs of colour id and RGB value. */
    private static final int[] COLORS = {
        1, 0xFFFFFF,   // panel background
        2, 0x6B8EB5,   // panel border
        3, 0x3C5A7D,   // scroll arrows
        4, 0x3C5A7D,   // header background
        5, 0xFFFFFF,   // header text
        48, 0x707070,  // empty list text
        69, 0x000000,  // emoticon caption
        70, 0xC8D2DC,  // empty emoticon cell
        71, 0xE07000,  // emoticon selection frame
        107, 0x808080, // time label
        108, 0x000000, // message text
        109, 0x0000CC, // link text
        110, 0xFFFFFF, // selected link text
        111, 0x0000CC, // selected link background
        124, 0x6B8EB5, // message separator ends
        125, 0xC8D2DC, // message separator
    };

    public static synchronized String getString(int id) {
        if (strings == null) {
            strings = new Hashtable();
            try {
                InputStream in = Resources.class.getResourceAsStream("/chat-strings.txt");
                InputStreamReader reader = new InputStreamReader(in, "UTF-8");
                StringBuffer line = new StringBuffer();
                int c;
                do {
                    c = reader.read();
                    if (c == '\n' || c == -1) {
                        int equals = line.toString().indexOf('=');
                        if (equals > 0) {
                            strings.put(new Integer(Integer.parseInt(line.toString().substring(0, equals).trim())),
                                    line.toString().substring(equals + 1));
                        }
                        line.setLength(0);
                    } else if (c != '\r') {
                        line.append((char) c);
                    }
                } while (c != -1);
                reader.close();
            } catch (Exception e) {
            }
        }
        String text = (String) strings.get(new Integer(id));
        return text != null ? text : "";
    }

    /** Puts value in place of the template's "%s". */
    public static String format(String template, String value) {
        int at = template.indexOf("%s");
        if (at < 0) {
            return template;
        }
        return template.substring(0, at) + value + template.substring(at + 2);
    }

    public static int getColor(int id) {
        for (int i = 0; i < COLORS.length; i += 2) {
            if (COLORS[i] == id) {
                return COLORS[i + 1];
            }
        }
        return 0;
    }

    /** Null when the image is missing from the resources. */
    public static Image getImage(int id) {
        Image image = (Image) images.get(new Integer(id));
        if (image == null) {
            try {
                image = Image.createImage("/img" + id + ".png");
                images.put(new Integer(id), image);
            } catch (Exception e) {
            }
        }
        return image;
    }

    public static void drawPanelBackground(Graphics g, int x, int y, int border, int width, int height) {
        g.setColor(getColor(1));
        g.fillRect(x, y, width, height);
    }

    /** Draws a frame border pixels thick around the panel, over any clip set inside it. */
    public static void drawPanelBorder(Graphics g, int x, int y, int border, int width, int height) {
        g.setClip(x, y, width, height);
        g.setColor(getColor(2));
        for (int i = 0; i < border; ++i) {
            g.drawRect(x + i, y + i, width - 1 - 2 * i, height - 1 - 2 * i);
        }
    }

    /** Both arrows fill a 12-pixel square whose top left corner is x, y. */
    public static void drawUpArrow(Graphics g, int x, int y) {
        g.setColor(getColor(3));
        g.fillTriangle(x + 6, y + 2, x + 1, y + 9, x + 11, y + 9);
    }

    public static void drawDownArrow(Graphics g, int x, int y) {
        g.setColor(getColor(3));
        g.fillTriangle(x + 1, y + 2, x + 11, y + 2, x + 6, y + 9);
    }

    public static int divideRoundUp(int value, int divisor) {
        return (value + divisor - 1) / divisor;
    }
}
