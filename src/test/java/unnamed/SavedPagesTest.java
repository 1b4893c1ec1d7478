/*
 * Drives saving pages to the phone's file system through the browser's menus and popups, using
 * keys only, and checks the .blt files left in the emulator's file-system folder. The tests run in
 * name order and share state: test1 saves two pages in c/, test2 and test3 list and open them with
 * the server stopped, test4 deletes one, test5 restarts the server and switches to e/, and test6
 * makes a save fail. Helpers read OptionMenu's private items by reflection and find popups by
 * polling UiState.activePopup.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.HashSet;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

import standin.PageServer;

/** The saved pages as a user keeps them: the tests run in order, each on what the one before left. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SavedPagesTest {
    /** The phone's file system: its roots c/ and e/ are folders in here. */
    private static File files;

    @BeforeClass
    public static void startBrowser() throws Exception {
        // A fresh temporary home, so the file API starts from folders no earlier run used.
        File home = Files.createTempDirectory("phone").toFile();
        Phone.start(false, "", home);
        files = new File(home, ".microemulator/filesystem");
    }

    private static int code(int gameAction) {
        return Phone.canvas().getKeyCode(gameAction);
    }

    /**
     * Waits for an OptionMenu popup other than old: null accepts any, and the delete test passes
     * the list shown before to wait for its rebuilt one.
     */
    private static OptionMenu popup(Object old) throws Exception {
        Phone.waitFor(() -> UiState.activePopup instanceof OptionMenu && UiState.activePopup != old);
        return (OptionMenu) UiState.activePopup;
    }

    private static String[] items(OptionMenu menu) throws Exception {
        Field items = OptionMenu.class.getDeclaredField("items");
        items.setAccessible(true);
        return (String[]) items.get(menu);
    }

    /** Moves the highlight of the popup shown to an item and selects it (Fire). */
    private static void choose(String item) throws Exception {
        OptionMenu menu = popup(null);
        int index = Arrays.asList(items(menu)).indexOf(item);
        assertTrue(item, index >= 0);
        // Down is pressed from the first item, so the highlight is taken to start at the top.
        for (int i = 0; i < index; i++) {
            Phone.key(code(Canvas.DOWN));
        }
        Phone.key(code(Canvas.FIRE));
    }

    /** An entry of the browser's Menu (soft key), or of the saved pages' Menu while they show. */
    private static void menu(int command) throws Exception {
        // The first Left soft key opens the menu; Down moves until the command is highlighted, and
        // the second Left selects it.
        Phone.key(PageCanvas.SOFT_LEFT);
        while (MenuHolder.activeMenu.selectedCommand() != command) {
            Phone.key(code(Canvas.DOWN));
        }
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    private static void confirmSaved() throws Exception {
        Phone.waitFor(() -> PageCanvas.activeDialog != null && "Saved".equals(PageCanvas.activeDialog.title));
        Phone.key(PageCanvas.SOFT_LEFT);
    }

    private static String[] saved(String folder) {
        // Only .blt files, sorted by name; File.list gives null for a missing folder, and the sort
        // then throws.
        String[] names = new File(files, folder).list((dir, name) -> name.endsWith(".blt"));
        Arrays.sort(names);
        return names;
    }

    private static String text(String folder, String name) throws Exception {
        return new String(Files.readAllBytes(new File(files, folder + "/" + name).toPath()), "UTF-8");
    }

    @Test
    public void test1SavesTwoPagesFromTheServer() throws Exception {
        Phone.go("localhost/home");
        // Command 0x18 opens a folder popup at /, whose listing a background job fills, so each
        // step waits for its path.
        menu(0x18);
        assertEquals("/", BackgroundJob.getPath());
        choose("c/");
        Phone.waitFor(() -> BackgroundJob.getPath().equals("/c/"));
        choose("[Save here]");
        confirmSaved();
        Phone.go("localhost/page2");
        // No folder is chosen this time: the popup is expected at /c/ again, which the
        // savedPageFolder check confirms.
        menu(0x18);
        choose("[Save here]");
        confirmSaved();

        assertEquals("/c/", AppStorage.savedPageFolder);
        String[] names = saved("c");
        // The assertions expect the file of the earlier save to sort first.
        assertEquals(2, names.length);
        assertTrue(text("c", names[0]).contains("Example home"));
        assertTrue(text("c", names[1]).contains("Page two"));
        assertEquals("the page shown stays", "Page two", PageCommandReader.currentPage.title);
    }

    @Test
    public void test2ListsTheSavedPagesWithoutTheServer() throws Exception {
        // The server is stopped, so the list must be read from the files.
        Phone.server.stop();
        menu(0x15);
        String[] listed = items(popup(null));
        // Sorted, since the popup's order is not assumed.
        Arrays.sort(listed);
        assertEquals(Arrays.asList(saved("c")), Arrays.asList(listed));
        Phone.key(PageCanvas.SOFT_RIGHT);
        assertEquals(null, UiState.activePopup);
    }

    @Test
    public void test3OpensEachSavedPage() throws Exception {
        HashSet<String> titles = new HashSet<>();
        for (String name : saved("c")) {
            PageModel before = PageCommandReader.currentPage;
            menu(0x15);
            choose(name);
            // Waits for the page to be replaced and the reader to finish before reading its title.
            Phone.waitFor(() -> PageCommandReader.currentPage != before && !Network.reader.loading);
            Phone.waitIdle();
            titles.add(PageCommandReader.currentPage.title);
            assertTrue(PageCommandReader.currentPage.rootBox.children.size() > 3);
        }
        assertEquals(new HashSet<>(Arrays.asList("Example home", "Page two")), titles);
        Phone.find(LinkEntry.class, "Home");
    }

    @Test
    public void test4DeletesOne() throws Exception {
        menu(0x15);
        OptionMenu list = popup(null);
        String first = items(list)[0];
        // Command 125 of the saved pages' menu removes the highlighted entry, the first; both its
        // file and its list entry must go.
        menu(125);
        OptionMenu after = popup(list);
        assertEquals(1, items(after).length);
        assertFalse(Arrays.asList(saved("c")).contains(first));
        assertEquals(1, saved("c").length);
        Phone.key(PageCanvas.SOFT_RIGHT);
    }

    @Test
    public void test5ChoosesAnotherFolderAndSavesThere() throws Exception {
        // The server was stopped in test2, so it is started again for the pages below.
        Phone.server = Phone.onPort80(() -> PageServer.start(new File("stubs/pages"), false));
        menu(0x15);
        menu(126);
        choose("..");
        Phone.waitFor(() -> BackgroundJob.getPath().equals("/"));
        choose("e/");
        Phone.waitFor(() -> BackgroundJob.getPath().equals("/e/"));
        choose("[Use this folder]");
        Phone.waitFor(() -> "/e/".equals(AppStorage.savedPageFolder));
        // e/ holds no saved pages yet, so the list shown is empty.
        assertEquals(0, items(popup(null)).length);
        Phone.key(PageCanvas.SOFT_RIGHT);

        Phone.go("localhost/forms");
        menu(0x18);
        choose("[Save here]");
        confirmSaved();
        assertEquals(1, saved("e").length);
        assertEquals(1, saved("c").length);
    }

    @Test
    public void test6ASaveThatFailsLeavesTheNextPageShown() throws Exception {
        String server = Network.serverUrl;
        // Port 1 on localhost makes the save's request fail, which the Error dialog shows.
        Network.serverUrl = "http://localhost:1/page?0";
        menu(0x18);
        choose("[Save here]");
        Phone.waitFor(() -> PageCanvas.activeDialog != null && "Error".equals(PageCanvas.activeDialog.title));
        Phone.key(PageCanvas.SOFT_LEFT);
        // Restored before the next page is asked for, which must then load normally.
        Network.serverUrl = server;
        Phone.go("localhost/page2");
        assertEquals("Page two", PageCommandReader.currentPage.title);
        // The failed save added no file.
        assertEquals(1, saved("e").length);
    }
}
