/*
 * Runs the chat screen and its single network thread. The constructor reads the JAD settings and
 * sets the shared static sizes before it builds the message list and the emoticon grid. run first
 * loads the emoticon list into ImageGrid's name tables and the messages into the view, queueing
 * the emoticon images those messages use. It then serves the image queue forever: each job is
 * fetched over HTTP, stored in the grid or a record store, and followed by a repaint. Key presses
 * and the network thread both lock messageView, and the queue object guards the fetch jobs.
 */
package com.projectgoth.Roshan;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.StringItem;
import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.RecordStore;

import multime.MultiME;
import unnamed.ImageGrid;
import unnamed.MessageListView;

/**
 * The chat client's screen: a header over the message list, or the emoticon grid on the whole
 * screen ('0' switches). Its thread fetches the emoticon list and the messages from the chat server
 * (JAD setting Chat-Server), then the avatars and emoticon images the views ask for.
 */
public class MainCanvas extends Canvas implements Runnable {
    /**
     * These are the values of currentView; the '0' key toggles between them, and paint and refresh
     * test only for EMOTICONS.
     */
    public static final int MESSAGES = 1;
    public static final int EMOTICONS = 7;

    /**
     * Layout measures are shared as statics with the views and are derived by the constructor from
     * the font height and the screen size.
     */
    public static int screenWidth;
    public static int screenHeight;
    public static int headerHeight;
    public static int contentHeight;
    public static int avatarSize;
    public static int fontHeight;
    public static int iconSize;
    /**
     * This keeps its previous value (0 at first) when Chat-Max-Messages is missing or not a
     * number.
     */
    public static int maxMessages;
    public static int currentView;
    /** Carries the font that messages are measured and drawn with. */
    public static StringItem textItem;

    public static class Settings {
        public boolean showAvatars = true;
    }

    public Settings settings = new Settings();
    private MIDlet midlet;
    private String server;
    private MessageListView messageView;
    private ImageGrid grid;
    /** Images still to fetch, each {name, "avatar" or "emoticon"}. */
    private Vector queue = new Vector();
    /**
     * Keys are "kind/name" for every image queued in this run, so a repeated request is ignored;
     * entries stay after the fetch, whatever its outcome.
     */
    private Hashtable requested = new Hashtable();
    /** An emoticon name maps to {aliases, description}, each alias to its name. */
    private Hashtable emoticons = new Hashtable();

    public MainCanvas(MIDlet midlet) {
        this.midlet = midlet;
        server = midlet.getAppProperty("Chat-Server");
        // Avatars stay on unless the JAD property is exactly "off"; a missing property counts as
        // on.
        settings.showAvatars = !"off".equals(midlet.getAppProperty("Chat-Avatars"));
        try {
            // Integer.parseInt throws NumberFormatException on null or on text that is not a
            // number, and the empty catch then leaves maxMessages as it was.
            maxMessages = Integer.parseInt(midlet.getAppProperty("Chat-Max-Messages"));
        } catch (Exception e) {
        }
        textItem = new StringItem(null, null);
        textItem.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
        // The small font's height drives every size below.
        fontHeight = textItem.getFont().getHeight();
        screenWidth = getWidth();
        screenHeight = getHeight();
        // Example: a font height of 12 on a 240x320 screen gives headerHeight 16, contentHeight
        // 304, avatarSize 28 and iconSize 14.
        headerHeight = fontHeight + 4;
        contentHeight = screenHeight - headerHeight;
        avatarSize = 2 * fontHeight + 4;
        iconSize = fontHeight + 2;
        currentView = MESSAGES;
        // The views read the sizes above when their classes load.
        messageView = new MessageListView(this);
        grid = new ImageGrid(this);
        messageView.start();
        grid.start();
        // The network thread starts last, after both views exist, because run uses messageView and
        // grid and may call refresh straight away.
        new Thread(this).start();
    }

    protected void paint(Graphics g) {
        // The grid covers the whole screen, so the header is skipped.
        if (currentView == EMOTICONS) {
            grid.drawGrid(g);
            return;
        }
        g.setClip(0, 0, screenWidth, screenHeight);
        g.setColor(Resources.getColor(4));
        g.fillRect(0, 0, screenWidth, headerHeight);
        g.setColor(Resources.getColor(5));
        g.setFont(textItem.getFont());
        // Text starts 2 pixels down, so the header (fontHeight + 4 tall) leaves 2 pixels above and
        // below; string 1 is left-aligned and string 3 right-aligned, each 3 pixels from the edge.
        g.drawString(Resources.getString(1), 3, 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(Resources.getString(3), screenWidth - 3, 2, Graphics.TOP | Graphics.RIGHT);
        // The network thread's addMessage holds the same lock, so the list cannot change in the
        // middle of a paint.
        synchronized (messageView) {
            messageView.paint(g);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // '0' is tested on the raw key code before any game action, so it switches views from
        // either view.
        if (keyCode == KEY_NUM0) {
            currentView = currentView == EMOTICONS ? MESSAGES : EMOTICONS;
        } else if (currentView == EMOTICONS) {
            // '*' and '#' page the grid; other keys go through game actions, so the arrow keys and
            // any number keys the phone maps to them move the selection alike.
            if (keyCode == KEY_STAR) {
                grid.previousPage();
            } else if (keyCode == KEY_POUND) {
                grid.nextPage();
            } else if (action == UP) {
                grid.moveUp();
            } else if (action == DOWN) {
                grid.moveDown();
            } else if (action == LEFT) {
                grid.moveLeft();
            } else if (action == RIGHT) {
                grid.moveRight();
            }
        } else {
            // The network thread adds messages under the same lock.
            synchronized (messageView) {
                if (action == UP) {
                    messageView.selectPrevious();
                } else if (action == DOWN) {
                    messageView.selectNext();
                } else if (action == FIRE) {
                    try {
                        midlet.platformRequest(messageView.getSelectedHref());
                    } catch (Exception e) {
                        // No message or no link selected.
                    }
                }
            }
        }
        // Integer.MAX_VALUE has bits 1 and 2 set, so the whole screen repaints after every key,
        // even one that changed nothing.
        refresh(Integer.MAX_VALUE);
    }

    /**
     * Repaints the parts named by bits: 1 the header, 2 the content (the grid fills both). It does
     * not wait for the paint: the views' threads wait for the notify that the paint sends when more
     * images are to load.
     */
    public void refresh(int parts) {
        // In the grid view any request repaints everything. Example: parts 2 in the message view
        // fails the first two tests and repaints only the band from headerHeight, contentHeight
        // tall; parts 0 or 4 repaints nothing.
        if (currentView == EMOTICONS || (parts & 3) == 3) {
            repaint();
        } else if ((parts & 1) != 0) {
            repaint(0, 0, screenWidth, headerHeight);
        } else if ((parts & 2) != 0) {
            repaint(0, headerHeight, screenWidth, contentHeight);
        }
    }

    /** Asks for an emoticon image; it is stored through ImageGrid.addEntry. */
    public void requestImage(String name) {
        // Position -1 appends the job to the end of the queue.
        requestImage(name, -1, true);
    }

    /**
     * Queues a fetch at position (-1 for the end). Each image is asked for once per run; a sender's
     * avatar is stored in the record store imageKey(name).
     */
    public void requestImage(String name, int position, boolean emoticon) {
        // The kind also forms the URL path "/kind/name" in run, so an avatar and an emoticon with
        // the same name are separate jobs.
        String[] job = new String[] {name, emoticon ? "emoticon" : "avatar"};
        synchronized (queue) {
            // Hashtable.put returns the previous value, so null means this key is new and only
            // then is the job queued.
            if (requested.put(job[1] + "/" + name, job) == null) {
                // Example: with 2 queued jobs, position 5 or -1 appends at index 2, while position
                // 0 puts the job first so it is fetched next.
                queue.insertElementAt(job, position < 0 || position > queue.size() ? queue.size() : position);
                // This wakes the network thread waiting in run; notify needs the queue's lock,
                // which the synchronized block holds.
                queue.notify();
            }
        }
    }

    public void run() {
        try {
            Vector lines = readLines("/emoticons");
            // The lock on ImageGrid.names is held for the whole load, so the name tables change as
            // one step for code that synchronizes on it.
            synchronized (ImageGrid.names) {
                for (int i = 0; i < lines.size(); ++i) {
                    // Example: "smile|:) :-)|Smiling" maps smile to {":) :-)", "Smiling"} and maps
                    // each of ":)" and ":-)" to "smile".
                    String[] parts = fields((String) lines.elementAt(i), 3);
                    emoticons.put(parts[0], new String[] {parts[1], parts[2]});
                    ImageGrid.names.addElement(parts[0]);
                    Vector aliases = words(parts[1], ' ');
                    for (int j = 0; j < aliases.size(); ++j) {
                        emoticons.put(aliases.elementAt(j), parts[0]);
                        ImageGrid.extraNames.addElement(aliases.elementAt(j));
                    }
                }
            }
        } catch (Exception e) {
            // A bad line or a failed fetch ends the emoticon load but keeps the entries already
            // added; the messages still load below.
            MultiME.out.println("chat server: " + e);
        }
        try {
            Vector lines = readLines("/messages");
            for (int i = 0; i < lines.size(); ++i) {
                // Each message line has four '|' fields: an int, a byte and two texts, the last of
                // which is scanned for emoticons. A line that does not parse ends the whole
                // message load, and earlier messages are kept.
                String[] parts = fields((String) lines.elementAt(i), 4);
                // The lock is taken once per message, so paints and key presses can run between
                // messages.
                synchronized (messageView) {
                    messageView.addMessage(Integer.parseInt(parts[0]), Byte.parseByte(parts[1]), parts[2], parts[3]);
                }
                // Fetches the emoticons the message names, by name or alias.
                String found = grid.matchNames(parts[3]);
                // When matchNames finds nothing, the empty string gives no words.
                Vector matched = words(found == null ? "" : found, ' ');
                for (int j = 0; j < matched.size(); ++j) {
                    Object name = matched.elementAt(j);
                    // An alias is turned into its emoticon name so the image is fetched and stored
                    // under the name, for example ":)" becomes "smile".
                    if (emoticons.get(name) instanceof String) {
                        name = emoticons.get(name);
                    }
                    // Images already in the grid are not asked for; requestImage also drops
                    // repeats.
                    if (ImageGrid.getEntry((String) name) == null) {
                        requestImage((String) name);
                    }
                }
            }
        } catch (Exception e) {
            MultiME.out.println("chat server: " + e);
        }
        // One full repaint shows everything loaded so far before the image loop starts.
        refresh(Integer.MAX_VALUE);
        while (true) {
            String[] job;
            synchronized (queue) {
                // wait sits in a loop, so an interrupt or a spurious wake-up with an empty queue
                // just waits again.
                while (queue.isEmpty()) {
                    try {
                        queue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // The front job is taken first, so jobs inserted at position 0 jump ahead of the
                // rest.
                job = (String[]) queue.elementAt(0);
                queue.removeElementAt(0);
            }
            // This stays null for emoticons, so the finally block closes nothing.
            RecordStore store = null;
            try {
                // Example: the avatar job for "a b" fetches server + "/avatar/a%20b".
                byte[] data = fetch("/" + job[1] + "/" + encode(job[0]));
                if (job[1].equals("emoticon")) {
                    String[] info = (String[]) emoticons.get(job[0]);
                    // info[0] holds the aliases and info[1] the description from the emoticon
                    // list.
                    ImageGrid.addEntry(job[0], info[0], info[1], data);
                } else {
                    store = MultiME.openRecordStore(imageKey(job[0]), true, "chat");
                    // The first save adds record 1, the first id of a new store; later saves
                    // overwrite record 1, the record loadImage reads.
                    if (store.getNumRecords() == 0) {
                        store.addRecord(data, 0, data.length);
                    } else {
                        store.setRecord(1, data, 0, data.length);
                    }
                }
                refresh(Integer.MAX_VALUE);
            } catch (Exception e) {
                // The failed job is logged and dropped; because its key stays in requested, it is
                // not queued again in this run.
                MultiME.out.println("chat server: " + job[1] + " " + job[0] + ": " + e);
            } finally {
                closeStore(store);
            }
        }
    }

    private byte[] fetch(String path) throws IOException {
        // The full URL is the Chat-Server setting followed by the path.
        HttpConnection connection = (HttpConnection) Connector.open(server + path);
        InputStream in = null;
        try {
            if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
                // Any status other than 200 becomes an IOException carrying the path and the code.
                throw new IOException(path + ": HTTP " + connection.getResponseCode());
            }
            in = connection.openInputStream();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            // The loop ends when read returns -1 at the end of the body.
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            return out.toByteArray();
        } finally {
            // The finally block closes the stream and then the connection, on success and on error
            // alike.
            if (in != null) {
                in.close();
            }
            connection.close();
        }
    }

    private Vector readLines(String path) throws IOException {
        // words already drops empty pieces, so the loop below only has to trim lines (removing a
        // '\r' before '\n') and drop lines that were just blanks.
        Vector lines = words(new String(fetch(path), "UTF-8"), '\n');
        // Walking backwards keeps the indices still to visit valid after a removal.
        for (int i = lines.size() - 1; i >= 0; --i) {
            String line = ((String) lines.elementAt(i)).trim();
            if (line.length() == 0) {
                lines.removeElementAt(i);
            } else {
                lines.setElementAt(line, i);
            }
        }
        return lines;
    }

    /** Splits at '|' into exactly count fields, the last one keeping the rest of the line. */
    private static String[] fields(String line, int count) throws IOException {
        String[] fields = new String[count];
        int start = 0;
        for (int i = 0; i < count - 1; ++i) {
            // Example: "a|b|c|d" with count 3 gives "a", "b", "c|d"; "a|b" with count 3 throws
            // because the second '|' is missing.
            int end = line.indexOf('|', start);
            if (end < 0) {
                throw new IOException("bad line: " + line);
            }
            fields[i] = line.substring(start, end);
            start = end + 1;
        }
        fields[count - 1] = line.substring(start);
        return fields;
    }

    /** The non-empty pieces of text between separators. */
    private static Vector words(String text, char separator) {
        Vector pieces = new Vector();
        int start = 0;
        // The test uses <= so the piece after the last separator is taken. Example: "a,,b" gives
        // "a" and "b", and "" gives an empty Vector.
        while (start <= text.length()) {
            int end = text.indexOf(separator, start);
            if (end < 0) {
                end = text.length();
            }
            if (end > start) {
                pieces.addElement(text.substring(start, end));
            }
            start = end + 1;
        }
        return pieces;
    }

    /** Percent-encodes a name for a URL path (UTF-8). */
    private static String encode(String name) throws IOException {
        byte[] bytes = name.getBytes("UTF-8");
        StringBuffer out = new StringBuffer();
        for (int i = 0; i < bytes.length; ++i) {
            int b = bytes[i] & 0xFF;
            // Only digits, letters, '-', '_' and '.' pass unchanged; each other byte becomes %XX.
            // Example: a space becomes "%20", and "é" (UTF-8 bytes C3 A9) becomes "%C3%A9".
            if (b >= '0' && b <= '9' || b >= 'A' && b <= 'Z' || b >= 'a' && b <= 'z' || b == '-' || b == '_' || b == '.') {
                out.append((char) b);
            } else {
                out.append('%').append("0123456789ABCDEF".charAt(b >> 4)).append("0123456789ABCDEF".charAt(b & 15));
            }
        }
        return out.toString();
    }

    /** The record store name of a sender's avatar (at most 32 characters). */
    public static String imageKey(String name) {
        String key = "a" + name;
        // Record store names are limited to 32 characters, so the prefixed name is cut to that
        // length.
        return key.length() > 32 ? key.substring(0, 32) : key;
    }

    /**
     * Reads the image stored under key, or null; with fit, scales it to avatarSize square.
     */
    public static Image loadImage(String key, boolean fit) {
        RecordStore store = null;
        try {
            // Opening with create false throws when no avatar was saved, and the catch then
            // returns null.
            store = MultiME.openRecordStore(key, false, "chat");
            byte[] data = store.getRecord(1);
            Image image = Image.createImage(data, 0, data.length);
            int w = image.getWidth();
            int h = image.getHeight();
            // Images that are unscaled or already exactly the target size are returned as they
            // are.
            if (!fit || w == avatarSize && h == avatarSize) {
                return image;
            }
            int[] pixels = new int[w * h];
            int[] scaled = new int[avatarSize * avatarSize];
            image.getRGB(pixels, 0, w, 0, 0, w, h);
            for (int i = 0; i < scaled.length; ++i) {
                // This is a nearest-pixel pick: target row i / avatarSize and column i %
                // avatarSize map to source row row*h/avatarSize and column col*w/avatarSize.
                // Example: avatarSize 28, a 56x56 image and i 29 give source index 2*56 + 2 = 114.
                scaled[i] = pixels[i / avatarSize * h / avatarSize * w + i % avatarSize * w / avatarSize];
            }
            // The alpha flag keeps the source pixels' transparency.
            return Image.createRGBImage(scaled, avatarSize, avatarSize, true);
        } catch (Exception e) {
            return null;
        } finally {
            closeStore(store);
        }
    }

    /** Cuts text to width in the graphics' font, ending it with "..." when cut. */
    public static String fitText(String text, int width, Graphics g) {
        if (text == null) {
            return "";
        }
        Font font = g.getFont();
        int length = text.length();
        if (font.stringWidth(text) <= width) {
            return text;
        }
        // Characters are removed one at a time until the text plus "..." fits; if even "..." is
        // too wide, length reaches 0 and "..." alone is returned.
        while (length > 0 && font.stringWidth(text.substring(0, length) + "...") > width) {
            --length;
        }
        return text.substring(0, length) + "...";
    }

    public static void closeStore(RecordStore store) {
        if (store != null) {
            try {
                // Errors on close are swallowed, so the finally blocks that call this never throw
                // from it.
                store.closeRecordStore();
            } catch (Exception e) {
            }
        }
    }
}
