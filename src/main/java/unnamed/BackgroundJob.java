package unnamed;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;
import javax.microedition.io.file.FileSystemRegistry;

/**
 * Saved pages: a page's raw stream kept in a .blt file, through the phone's file API. A job runs
 * one operation on its own thread: 1 makes the browsed folder the saved-page folder, 2 opens the
 * saved page at `path`, 3 lists the browsed folder, 4 deletes the saved page at `path`, 5 saves
 * the current page into the browsed folder. browse() lists folders as a popup: [0] this folder,
 * [1] "..", [2] the saved pages, then subfolders; kind 1 saves into the folder chosen, kind 0
 * makes it the saved-page folder.
 */
final class BackgroundJob extends Thread {
    static int targetIndex = 0;
    static boolean choosingFolder = false;
    /**
     * True while a saved page's stream is being stored (NetworkTask stores it instead of showing
     * it).
     */
    static boolean active = false;
    private static String path = "/";
    private static byte browseKind = 0;
    private static Vector folders = new Vector();
    private final int operation;
    private final byte kind;

    BackgroundJob(int operation, byte kind) {
        this.operation = operation;
        this.kind = kind;
    }

    static void setPath(String value) {
        path = value;
    }

    static String getPath() {
        return path;
    }

    /** The folder pages are saved in, as a file URL ending in "/". */
    static String directory() {
        return "file:///" + (AppStorage.savedPageFolder.startsWith("/") ? AppStorage.savedPageFolder.substring(1) : AppStorage.savedPageFolder);
    }

    static String url(String folderPath) {
        return "file://" + folderPath;
    }

    public final void run() {
        afterPopup();
        try {
            if (operation == 1) {
                setHome(path);
                new ReloadTask(1).run();
            } else if (operation == 2) {
                open(path);
            } else if (operation == 3) {
                browse(kind);
            } else if (operation == 4) {
                FileConnection file = (FileConnection) Connector.open(url(path));
                file.delete();
                file.close();
                AppStorage.savedPages.removeElement(path);
                new ReloadTask(1).run();
            } else if (operation == 5) {
                setHome(path);
                Network.reader.background = true;
                active = true;
                THJava.backgroundDownload = true;
                try {
                    // The page is asked for again; NetworkTask hands the answer to store().
                    new NetworkTask(NetworkTask.urlTag(PageCommandReader.currentPage.url)).run();
                } finally {
                    active = false;
                    THJava.backgroundDownload = false;
                    Network.reader.background = false;
                }
            }
        } catch (Exception e) {
            Network.alert("Error", "The saved pages could not be used: " + e.getMessage());
        }
    }

    /** Waits (a second at most) until the popup whose choice started this job has closed. */
    static void afterPopup() {
        for (int i = 0; i < 50 && UiState.activePopup instanceof OptionMenu; i++) {
            try {
                Clock.sleep(20);
            } catch (InterruptedException e) {
            }
        }
    }

    private static void setHome(String folder) {
        AppStorage.savedPageFolder = folder;
        AppStorage.saveSavedPages();
    }

    /** Reads a saved page as if it came from the server. */
    private static void open(String filePath) throws Exception {
        FileConnection file = (FileConnection) Connector.open(url(filePath), Connector.READ);
        InputStream in = file.openInputStream();
        try {
            PageCommandReader reader = Network.reader;
            reader.read(in, false);
            reader.finishRead();
            reader.loading = false;
            THJava.app.getPageCanvas().setBusy(false);
            if (PageCommandReader.currentPage != null) {
                PageCommandReader.currentPage.onLoaded();
            }
            THJava.redraw();
        } finally {
            in.close();
            file.close();
        }
    }

    /** Writes a stream (the answer NetworkTask got) to a file, while a save runs. */
    static void store(byte type, InputStream in, String fileUrl) {
        try {
            FileConnection file = (FileConnection) Connector.open(fileUrl);
            file.create();
            OutputStream out = file.openOutputStream();
            byte[] buffer = new byte[1024];
            int n;
            while ((n = in.read(buffer)) > 0) {
                out.write(buffer, 0, n);
            }
            out.close();
            file.close();
            AppStorage.savedPages.addElement(fileUrl.substring(7));
            AppStorage.saveSavedPages();
            Network.alert("Saved", "The page is saved in " + AppStorage.savedPageFolder);
        } catch (Exception e) {
            Network.alert("Error", "The page could not be saved: " + e.getMessage());
        }
    }

    /** Lists the folder at `path` (the phone's roots at "/") as a popup. */
    static void browse(byte kind) {
        browseKind = kind;
        choosingFolder = kind == 0;
        folders.removeAllElements();
        try {
            Enumeration names;
            if (path.equals("/")) {
                names = FileSystemRegistry.listRoots();
            } else {
                FileConnection folder = (FileConnection) Connector.open(url(path), Connector.READ);
                names = folder.list();
                folder.close();
            }
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                if (name.endsWith("/")) {
                    folders.addElement(name);
                }
            }
        } catch (Exception e) {
            Network.alert("Error", "The folder could not be read: " + e.getMessage());
            return;
        }
        String[] items = new String[folders.size() + 3];
        items[0] = kind == 1 ? "[Save here]" : "[Use this folder]";
        items[1] = "..";
        items[2] = "[Saved pages]";
        for (int i = 0; i < folders.size(); i++) {
            items[i + 3] = (String) folders.elementAt(i);
        }
        OptionMenu menu = new OptionMenu(items, path, 0, 0x14);
        menu.showSelectMenu();
    }

    /** Moves `path` to the chosen entry of the list: ".." or a subfolder; the chooser shows again. */
    static void refresh() {
        if (targetIndex == 1 && !path.equals("/")) {
            path = path.substring(0, path.lastIndexOf('/', path.length() - 2) + 1);
        } else if (targetIndex >= 3 && targetIndex - 3 < folders.size()) {
            path = path + folders.elementAt(targetIndex - 3);
        }
        new BackgroundJob(3, browseKind).start();
    }

    /** "This folder" chosen while saving: the page is saved there. */
    static void selectFolder() {
        new BackgroundJob(5, (byte) 1).start();
    }
}
