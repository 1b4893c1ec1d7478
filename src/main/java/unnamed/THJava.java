package unnamed;

import java.util.Timer;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.midlet.MIDlet;

/**
 * The browser's MIDlet. It builds the screen, the reader and the start page, sets up the session
 * with the page server through the doorkeeper (run), sends the user's requests through
 * NetworkTask, and carries out the commands of soft keys, menus and dialog buttons (dispatchKey).
 */
public final class THJava extends MIDlet implements Runnable {
    static THJava app = null;
    static Display screen = null;
    ProgressBar progressBar = null;
    String clientId = "";
    private PageCanvas canvas = null;

    static PlayerElement activePlayer = null;
    static LinkEntry activeLink = null;
    static Metrics layoutCache = null;
    static Runnable pendingEvent = null;
    static boolean fileApiAvailable = false;
    static boolean replacingPage = false;
    static boolean editing = false;
    static boolean useCache = false;
    static boolean touchMode = false;
    static boolean pointerMode = false;
    static boolean savePagesEnabled = false;
    static boolean fullScreen = false;
    static boolean zoomMode = false;
    static boolean paused = false;
    static boolean backgrounded = false;
    static boolean suspended = false;
    static boolean menuShown = false;
    static boolean dialogShown = false;
    static boolean popupShown = false;
    static boolean keyOnLoad = false;
    static boolean clearFontCache = false;
    static boolean removeOld = false;
    static boolean quietLoad = false;
    static boolean historyMode = false;
    static boolean backgroundDownload = false;
    static int scrollX = 0;
    static int scrollY = 0;
    static int prevScrollX = 0;
    static int prevScrollY = 0;
    static int hintWidth = 0;
    static int hintHeight = 0;
    static int savedHintWidth = 0;
    static int launchMode = 0;
    static int memoryThreshold = 100000;
    static byte defaultPalette = 1;
    /** Index of the current page in the back list, -1 before the first page. */
    static int historyIndex = -1;
    private static final Vector backList = new Vector();

    public THJava() {
        app = this;
    }

    protected final void startApp() {
        paused = false;
        if (canvas == null) {
            screen = Display.getDisplay(this);
            ServerConfig.load(this);
            ProtocolState.load();
            Network.serverUrl = Network.buildUrl(ServerConfig.host, 0);
            fileApiAvailable = System.getProperty("microedition.io.file.FileConnection.version") != null;
            savePagesEnabled = fileApiAvailable;
            canvas = new PageCanvas();
            touchMode = pointerMode = canvas.hasPointerEvents();
            progressBar = new ProgressBar();
            Network.reader = new PageCommandReader();
            MenuHolder.softKeys.setCommand("Menu", 1, 0);
            Network.reader.navigate(PageCommandReader.navigationType);
            new Thread(this).start();
        }
        screen.setCurrent(canvas);
    }

    protected final void pauseApp() {
        paused = true;
    }

    protected final void destroyApp(boolean unconditional) {
        saveAll();
    }

    final PageCanvas getPageCanvas() {
        return canvas;
    }

    /**
     * Sets up the session through the doorkeeper, then sends the request made while offline. The
     * session is up (Network.online) only when the doorkeeper's answer gave a new client id.
     */
    public final void run() {
        String previousId = clientId;
        Network.online = true;
        int[] sizes = BitmapFont.loadSizes();
        NetworkTask doorkeeper = new NetworkTask("<FZ," + ProtocolState.state + "," + ProtocolState.state + "," + sizes[0] + "," + sizes[1] + "," + sizes[2] + ">\r\n");
        doorkeeper.useDoorkeeper = true;
        doorkeeper.foreground = false;
        doorkeeper.run();
        // handleData makes a new string for the id, so an unchanged reference means no answer.
        Network.online = clientId != previousId;
        if (!Network.online) {
            return;
        }
        String request = Network.offlineRequest;
        if (request != null) {
            Network.offlineRequest = null;
            sendRequest(request);
        }
    }

    /** Command 0: the session's client id. */
    final void handleData(byte[] data) {
        clientId = BitmapFont.decodeString(data);
    }

    static void sendRequest(String request) {
        new NetworkTask(request).start();
    }

    /** A request whose answer comes without the progress bar. */
    static void sendCommand(String command) {
        NetworkTask task = new NetworkTask(command);
        task.foreground = false;
        task.start();
    }

    final void sendKey(int key) {
        sendRequest("<ky," + key + ">\r\n");
    }

    /** A link's target: an sms: address is sent as a text message, any other is loaded. */
    static void openLink(byte[] payload) {
        String url = BitmapFont.decodeString(payload);
        if (url.startsWith("sms:")) {
            int queryStart = url.indexOf('?');
            String number = url.substring(4, queryStart < 0 ? url.length() : queryStart);
            int bodyStart = url.indexOf("body=");
            String text = bodyStart < 0 ? "" : url.substring(bodyStart + 5);
            // The body is URL-encoded: "+" is a space, "%XX" a byte of its UTF-8 text.
            java.io.ByteArrayOutputStream bytes = new java.io.ByteArrayOutputStream();
            for (int i = 0; i < text.length(); i++) {
                char c = text.charAt(i);
                if (c == '%' && i + 2 < text.length() && Character.digit(text.charAt(i + 1), 16) >= 0 && Character.digit(text.charAt(i + 2), 16) >= 0) {
                    bytes.write(Integer.parseInt(text.substring(i + 1, i + 3), 16));
                    i += 2;
                } else {
                    byte[] encoded = BitmapFont.encode(c == '+' ? " " : String.valueOf(c));
                    bytes.write(encoded, 0, encoded.length);
                }
            }
            new Thread(new SmsSender(number, BitmapFont.decodeString(bytes.toByteArray()))).start();
        } else {
            sendRequest(NetworkTask.urlTag(url));
        }
    }

    /** Carries out a command of a soft key, a menu entry or a dialog button. */
    final void dispatchKey(int command) {
        switch (command) {
        case 0:
            break;
        case 1:
            openMenu();
            break;
        case 2:
            closeMenu();
            break;
        case 5:
            goBack();
            break;
        case 6:
            stop();
            break;
        case 0x10:
            Network.reader.navigate(PageCommandReader.navigationType);
            break;
        case 0x1B:
            quit();
            break;
        case 0x1F:
            Network.reader.navigate(0);
            break;
        case 0x04:
            showPopup(new String[] {"Original size", "Fit screen", "Fit width", "Fit height"}, "IMAGE", 0x04, canvas.focused());
            break;
        case 0x13:
            showPopup(new String[] {"About", "License", "FAQ", "Support", "Keys"}, "HELP", 0x13, null);
            break;
        case 0x1E:
            showPopup(new String[] {"Add bookmark", "Show bookmarks"}, "BOOKMARKS", 0x1E,
                    PageCommandReader.currentPage != null ? PageCommandReader.currentPage.url : null);
            break;
        case 0x17:
            showPopup(new String[] {"Exit"}, "EXIT", 0x17, null);
            break;
        case 0x18:
            BackgroundJob.setPath(AppStorage.savedPageFolder);
            BackgroundJob.browse((byte) 1);
            break;
        case 0x15:
            new ReloadTask(1).start();
            break;
        case 109:
        case 110:
            if (command == 110) {
                ProtocolState.versionChecked();
            }
            try {
                // The phone may need the browser to exit to carry out the download.
                if (platformRequest(PageCommandReader.downloadUrl)) {
                    quit();
                }
            } catch (Exception e) {
                Network.alert("Error", "The download could not be started: " + PageCommandReader.downloadUrl);
            }
            break;
        case 111:
            ProtocolState.versionChecked();
            break;
        case 118:
            CommandMenu menu = new CommandMenu(3, 0, ScreenMetrics.width, false);
            menu.addItem(0x21, "Send", 0, null);
            menu.addItem(0x22, "Add Info", 1, null);
            menu.addItem(120, "Cancel", 2, null);
            showMenu(menu);
            break;
        case 0x21:
            ErrorReporter.send();
            break;
        case 0x22:
            ErrorReporter.addInfo();
            break;
        case 120:
            Network.online = false;
            new Thread(this).start();
            break;
        default:
            sendKey(command);
        }
    }

    private static void showPopup(String[] items, String title, int action, Object payload) {
        OptionMenu menu = new OptionMenu(items, title, 0, action);
        menu.payload = payload;
        menu.showSelectMenu();
    }

    /** The Menu soft key: a menu of the browser's commands. */
    private void openMenu() {
        CommandMenu menu = new CommandMenu(3, 0, ScreenMetrics.width, false);
        int position = 0;
        menu.addItem(0x10, "Home", position++, null);
        Component focused = canvas.focused();
        if (focused instanceof ButtonElement && ((ButtonElement) focused).isImage()) {
            menu.addItem(0x04, "Image options", position++, null);
        }
        if (savePagesEnabled) {
            if (PageCommandReader.currentPage != null && PageCommandReader.currentPage.url != null && !replacingPage) {
                menu.addItem(0x18, "Save page", position++, null);
            }
            menu.addItem(0x15, "Saved pages", position++, null);
        }
        menu.addItem(0x1E, "Bookmarks", position++, null);
        menu.addItem(0x13, "Help", position++, null);
        menu.addItem(0x17, "Exit", position++, null);
        showMenu(menu);
    }

    private static void showMenu(CommandMenu menu) {
        MenuHolder.softKeys.save();
        MenuHolder.softKeys.setCommand("Select", 101, 0);
        MenuHolder.softKeys.setCommand("Cancel", 2, 1);
        MenuHolder.setMenu(menu);
    }

    /** Closes the command menu and a popup menu. */
    static void closeMenu() {
        if (MenuHolder.activeMenu != null) {
            MenuHolder.setMenu(null);
            MenuHolder.softKeys.restore();
        }
        if (UiState.activePopup instanceof OptionMenu) {
            UiState.activePopup.close();
        }
    }

    /** Leaves the text entry and any menu for the page. */
    final void closeScreen() {
        editing = false;
        screen.setCurrent(canvas);
        closeMenu();
    }

    /**
     * Back: the page before, or the start page from the first page, or the last page from the start
     * page and from a page that Stop ended before it joined the back list.
     */
    static void goBack() {
        int last = backList.size() - 1;
        if (last >= 0 && (replacingPage || !backList.elementAt(last).equals(PageCommandReader.currentPage.url))) {
            sendRequest(NetworkTask.urlTag((String) backList.elementAt(last)));
        } else if (last > 0) {
            backList.removeElementAt(last);
            historyIndex = last - 1;
            sendRequest(NetworkTask.urlTag((String) backList.elementAt(last - 1)));
        } else {
            Network.reader.navigate(PageCommandReader.navigationType);
        }
    }

    /**
     * A page has loaded: it joins the back list, its RSS links (command 43) join the feeds, and a
     * feed opened from the list is marked read.
     */
    static void pageLoaded(String url) {
        if (url == null || replacingPage) {
            return;
        }
        AppStorage storage = PageCommandReader.storage;
        for (int i = 0; i < storage.keyCount; i++) {
            boolean known = false;
            for (int j = 0; j < storage.feeds.size() && !known; j++) {
                known = storage.values[i].equals(((FeedItem) storage.feeds.elementAt(j)).url);
            }
            if (!known) {
                FeedItem feed = new FeedItem();
                feed.title = storage.keys[i];
                feed.url = storage.values[i];
                feed.timestamp = Clock.now();
                storage.feeds.addElement(feed);
                storage.feedsDirty = true;
            }
        }
        if (backList.isEmpty() || !url.equals(backList.lastElement())) {
            backList.addElement(url);
        }
        historyIndex = backList.size() - 1;
        if (launchMode != 1 && MenuHolder.activeMenu == null) {
            MenuHolder.softKeys.setCommand("Back", 5, 1);
        }
        if (url.equals(StartPageTab.feedOpened)) {
            StartPageTab.feedOpened = null;
            storage.markFeedRead(url);
        }
    }

    static void removeCache(String url) {
        backList.removeElement(url);
        historyIndex = backList.size() - 1;
    }

    /**
     * Stop: cancels the running request and ends a read under way by closing its stream, off the
     * key thread (the close waits for the read's next bytes); the reader is ready for the next
     * answer once the stopped request has ended.
     */
    private static void stop() {
        final NetworkTask task = NetworkTask.current;
        if (task != null && task.isAlive()) {
            task.cancelled = true;
            new Thread() {
                public void run() {
                    PageCommandReader.closeCommandStream();
                    try {
                        task.join();
                    } catch (InterruptedException e) {
                    }
                    Network.reader.loading = false;
                }
            }.start();
        }
        NetworkTask.busy = false;
        ProgressBar.visible = false;
        stopProgress();
        app.canvas.setBusy(false);
        MenuHolder.softKeys.setCommand(historyIndex >= 0 ? "Back" : "", 5, 1);
    }

    /** Shows the progress bar for a request being sent, with the sliding indicator under it. */
    final void prepareRequest() {
        progressBar.basePercent = 0;
        progressBar.setProgress(0);
        ProgressBar.visible = true;
        ScreenMetrics.progressOffset = 0;
        ProgressTask.running = true;
        new Timer().schedule(new ProgressTask(), 0);
    }

    /** Progress of the answer, beyond what the bar showed while waiting for it. */
    final void setProgress(int percent) {
        progressBar.setProgress(progressBar.basePercent + percent);
        if (percent >= 100) {
            stopProgress();
        }
        redraw();
    }

    static void stopProgress() {
        ProgressTask.running = false;
        ScreenMetrics.progressOffset = 0;
        redraw();
    }

    static void redraw() {
        if (app != null && app.canvas != null) {
            app.canvas.repaint();
        }
    }

    /** A new page: the view starts afresh, without the last page's status message. */
    static void refreshView() {
        ProtocolState.message = null;
        app.canvas.refreshAll();
    }

    static void beginOverlay() {
        popupShown = true;
        stopProgress();
    }

    static void updateOverlay() {
        redraw();
    }

    static void post(Runnable event, Object argument) {
        if (event != null) {
            screen.callSerially(event);
        }
    }

    /** Whether the texts of a font state can be drawn: the built-in state 1, or one whose font data is kept. */
    static boolean isSupported(int state) {
        return state == 1 || BitmapFont.fontData(state) != null;
    }

    static void setZoom(int level) {
        PageCanvas.zoomLevel = level;
        zoomMode = level != 0;
        redraw();
    }

    /** The image at the given size (nearest pixel); a size of 0 keeps the image's own. */
    static Image scaleImage(Image image, int width, int height) {
        int w = image.getWidth();
        int h = image.getHeight();
        if (width <= 0 || height <= 0 || width == w && height == h) {
            return image;
        }
        int[] source = new int[w * h];
        image.getRGB(source, 0, w, 0, 0, w, h);
        int[] scaled = new int[width * height];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                scaled[y * width + x] = source[(y * h / height) * w + x * w / width];
            }
        }
        return Image.createRGBImage(scaled, width, height, true);
    }

    static void resetApp() {
        app.canvas.layoutPage(app.canvas.getWidth(), app.canvas.getHeight(), true);
    }

    static void releaseResources() {
        if (PageCommandReader.cachedPage != null) {
            PageCommandReader.cachedPage.trim(Integer.MAX_VALUE);
        }
        System.gc();
    }

    static void freeMemory() {
        PageCommandReader.cachedPage = null;
        releaseResources();
    }

    static void handleOutOfMemory(int threshold, Object cause) {
        if (PageCommandReader.currentPage != null) {
            PageCommandReader.currentPage.trim(threshold);
        }
        System.gc();
        Network.alert("Error", "Not enough memory: the page is shown in part.");
    }

    final void leaveFullScreen() {
        fullScreen = false;
        canvas.setFullScreenMode(false);
    }

    private static void saveAll() {
        AppStorage storage = PageCommandReader.storage;
        if (storage != null) {
            storage.saveHistory();
            storage.saveFavorites();
            storage.saveFavFolders();
            storage.saveFeeds();
            if (savePagesEnabled) {
                AppStorage.saveSavedPages();
            }
        }
    }

    /** Exit: keeps what the storage holds and ends the MIDlet. */
    static void quit() {
        saveAll();
        app.notifyDestroyed();
    }
}
