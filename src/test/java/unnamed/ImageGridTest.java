/*
 * Exercises the emoticon grid inside the chat program started offline: its static name lists, how
 * entries are encoded and decoded, lookup by name or alias through record stores, and cell and
 * page movement. A PNG test resource is read once into bytes for building entries. Both name lists
 * are static and shared by every grid, so they are emptied before each test.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Arrays;
import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import com.projectgoth.Roshan.ChatTestSupport;
import com.projectgoth.Roshan.MainCanvas;
import com.projectgoth.Roshan.Resources;

/** The emoticon grid's rules, inside the running chat MIDlet (record stores in memory). */
public class ImageGridTest {
    static MainCanvas canvas;
    static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        canvas = ChatTestSupport.startOffline();
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = ImageGridTest.class.getResourceAsStream("/img132.png")) {
            // Reads the resource one byte at a time until read returns -1.
            for (int b; (b = in.read()) >= 0; ) {
                out.write(b);
            }
        }
        png = out.toByteArray();
    }

    @Before
    public void clear() {
        ImageGrid.names.removeAllElements();
        ImageGrid.extraNames.removeAllElements();
    }

    @Test
    public void matchNamesPrefersNamesAndListsEachOnce() {
        ImageGrid grid = new ImageGrid(canvas);
        ImageGrid.names.addElement("smile");
        ImageGrid.names.addElement("sm");
        ImageGrid.extraNames.addElement(":)");
        ImageGrid.extraNames.addElement(")");
        // Each match is listed once, in the order found. The first text yields smile :) without sm
        // or ), the second yields sm ), and text with no match gives null.
        assertEquals("smile :)", grid.matchNames("a smile :) and smile (again)"));
        assertEquals("sm )", grid.matchNames("small )"));
        assertNull(grid.matchNames("nothing here"));
    }

    @Test
    public void entriesSurviveEncodeAndDecode() throws Exception {
        ImageEntry full = new ImageEntry("smile", ":) :-)", "Smiling", Image.createImage(png, 0, png.length));
        // A full entry comes back intact, its image decoded from the stored PNG bytes at 16 pixels
        // wide.
        byte[] record = ImageGrid.encodeEntry(full, png);
        ImageEntry back = ImageGrid.decodeEntry(record);
        assertEquals("smile", back.name);
        assertEquals(":) :-)", back.aliases);
        assertEquals("Smiling", back.description);
        assertEquals(16, back.image.getWidth());

        // An entry without image or description still decodes, with both left null.
        ImageEntry alias = ImageGrid.decodeEntry(ImageGrid.encodeEntry(new ImageEntry("smile", ":)", null, null), null));
        assertEquals("smile", alias.name);
        assertNull(alias.image);
        assertNull(alias.description);

        // A record cut to 12 bytes decodes to null, and an entry that has an image but empty
        // aliases is not encoded.
        assertNull(ImageGrid.decodeEntry(Arrays.copyOf(record, 12)));
        assertNull(ImageGrid.encodeEntry(new ImageEntry("x", "", null, full.image), png));
    }

    @Test
    public void aliasesAreFoundThroughRecordStores() throws Exception {
        // Adding an entry creates a store named e plus the name and one per alias, with the spaces
        // around the aliases trimmed.
        ImageGrid.addEntry("wink", " ;) ;-) ", "Winking", png);
        List<String> stores = Arrays.asList(RecordStore.listRecordStores());
        assertTrue(stores.containsAll(Arrays.asList("ewink", "e;)", "e;-)")));

        // With the cache cleared, the alias is resolved through its store, and the lookup also
        // caches the sibling alias ;) as mapping to wink.
        ImageGrid.imageCache.clear();
        ImageEntry entry = ImageGrid.getEntry(";-)");
        assertEquals("wink", entry.name);
        assertEquals("Winking", entry.description);
        assertEquals("wink", ImageGrid.imageCache.get(";)"));

        // A stored name is not replaced.
        ImageGrid.imageCache.clear();
        ImageGrid.addEntry("wink", "", "Other", png);
        assertEquals("Winking", ImageGrid.getEntry("wink").description);
        // An unknown name returns null and creates no store.
        assertNull(ImageGrid.getEntry("nope"));
        assertFalse(Arrays.asList(RecordStore.listRecordStores()).contains("enope"));

        // An alias whose entry's store is gone finds nothing.
        RecordStore.deleteRecordStore("ewink");
        ImageGrid.imageCache.clear();
        assertNull(ImageGrid.getEntry(";)"));
    }

    @Test
    public void pagesScrollByAllButOneRow() throws Exception {
        ImageGrid grid = new ImageGrid(canvas);
        int columns = ImageGrid.columns;
        int rows = ImageGrid.rows;
        Vector names = ImageGrid.names;
        for (int i = 0; i < 100; ++i) {
            names.addElement("n" + i);
        }
        // With 100 names, Left and Up fail at the first cell; Right past the last column goes to
        // the next row's first cell, and Up returns to n0.
        assertFalse(grid.moveLeft());
        assertFalse(grid.moveUp());
        for (int i = 1; i < columns; ++i) {
            grid.moveRight();
        }
        assertTrue(grid.moveRight());
        assertEquals("n" + columns, grid.getSelectedName());
        assertTrue(grid.moveUp());
        assertEquals("n0", grid.getSelectedName());

        // A page moves rows - 1 rows, and the last page selects the first cell of row ceil(100 /
        // columns) - rows; with 5 columns and 4 rows that is row 16, name n80.
        assertTrue(grid.nextPage());
        assertEquals("n" + (rows - 1) * columns, grid.getSelectedName());
        while (grid.nextPage()) {
        }
        int lastTop = Resources.divideRoundUp(100, columns) - rows + 1;
        assertEquals("n" + (lastTop - 1) * columns, grid.getSelectedName());
        assertTrue(grid.previousPage());
        while (grid.previousPage()) {
        }
        assertEquals("n0", grid.getSelectedName());

        // Left from the top row's first cell scrolls up to the row above.
        grid.nextPage();
        assertTrue(grid.moveLeft());
        assertEquals("n" + ((rows - 1) * columns - 1), grid.getSelectedName());
        // After one page the top row is rows - 1, read by reflection.
        assertEquals(rows - 1, ChatTestSupport.field(grid, "topRow"));
    }
}
