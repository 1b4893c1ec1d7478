package unnamed;

import java.util.Enumeration;

import javax.microedition.io.Connector;
import javax.microedition.io.file.FileConnection;

/**
 * Lists the saved pages (.blt files) of the saved-page folder into AppStorage.entries as name,
 * path pairs, and shows them as a popup: Select opens one; its Menu deletes one or sets the folder.
 */
final class ReloadTask extends Thread {
    private final int mode;

    ReloadTask(int mode) {
        this.mode = mode;
    }

    public final void run() {
        BackgroundJob.afterPopup();
        AppStorage.entries.removeAllElements();
        try {
            if (!AppStorage.savedPageFolder.equals("/")) {
                FileConnection folder = (FileConnection) Connector.open(BackgroundJob.url(AppStorage.savedPageFolder), Connector.READ);
                Enumeration names = folder.list("*.blt", false);
                while (names.hasMoreElements()) {
                    String name = (String) names.nextElement();
                    AppStorage.entries.addElement(name);
                    AppStorage.entries.addElement(AppStorage.savedPageFolder + name);
                }
                folder.close();
            }
        } catch (Exception e) {
            Network.alert("Error", "The saved pages could not be listed: " + e.getMessage());
            return;
        }
        String[] items = new String[AppStorage.entries.size() / 2];
        for (int i = 0; i < items.length; i++) {
            items[i] = (String) AppStorage.entries.elementAt(i << 1);
        }
        new OptionMenu(items, mode == 1 ? "SAVED PAGES" : AppStorage.savedPageFolder, 0, 0x15).showMenu();
    }
}
