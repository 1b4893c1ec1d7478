/*
 * Shows a scrollable grid of named images and caches image entries, backed by one record store per
 * name or alias, while also running as a thread that repaints when woken. addEntry fills the cache
 * and the stores through saveRecord and encodeEntry, and getEntry reads the cache first, then
 * falls back to loadRecord and decodeEntry. drawGrid looks up each visible name through getEntry,
 * asks the owner for images it cannot find and then notifies the thread, whose run loop waits,
 * sleeps 100 ms and refreshes the owner. The move and page methods shift the 1-based selectedIndex
 * and topRow under the instance monitor that run also waits on.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.projectgoth.Roshan.Resources;
import com.projectgoth.Roshan.MainCanvas;

import multime.MultiME;

public class ImageGrid extends Thread
{
    static {
        // Reports the class as loaded under the same tag its record store calls pass.
        MultiME.classLoaded("dq");
    }

    /**
     * Grid size in cells is the screen size divided by cellSize, minus 2. For a 176-pixel width
     * and 16-pixel icons, cellSize is 19 and columns is 176 / 19 - 2 = 7.
     */
    public static int columns;
    public static int rows;
    /**
     * 1-based index into names of the selected cell; the cell at (row, column) maps to (row - 1) *
     * columns + column.
     */
    private int selectedIndex = 1;
    /**
     * The 1-based row shown at the top of the view; most moves shift it
     * one row at a time.
     */
    private int topRow = 1;
    /**
     * Maps a name to its ImageEntry, or an alias to the name string of its entry; getEntry follows
     * that one hop.
     */
    public static Hashtable imageCache = new Hashtable();
    private MainCanvas owner;
    /**
     * Names in grid order, so names.elementAt(i - 1) fills cell i; matchNames also tries them
     * before extraNames.
     */
    public static Vector names = new Vector();
    /**
     * matchNames tries these only at positions where no grid name matches.
     */
    public static Vector extraNames = new Vector();
    public String label = null; 

    /**
     * Pitch of one cell: the icon plus 3 pixels, which also leaves room for the selection frame
     * drawn just outside the icon.
     */
    public static int cellSize = MainCanvas.iconSize + 3;

    /**
     * Shared by encodeEntry and decodeEntry, which are synchronized on the class so concurrent
     * calls cannot mix streams.
     */
    private static ByteArrayInputStream recordInput = null;
    private static DataInputStream dataInput = null;
    private static ByteArrayOutputStream byteOutput = null;
    private static DataOutputStream dataOutput = null;
    /**
     * Store opened by saveRecord or loadRecord; both hold storeLock while using it and close it in
     * finally.
     */
    private static RecordStore recordStore = null;
    private static Object storeLock = new Object();

    /**
     * Sets columns and rows from the current cellSize without recomputing it; updateLayout does
     * both after the icon size changes.
     */
    public ImageGrid(MainCanvas owner)
    {
        this.owner = owner;
        ImageGrid.columns = MainCanvas.screenWidth / ImageGrid.cellSize - 2;
        ImageGrid.rows = MainCanvas.screenHeight / ImageGrid.cellSize - 2;
    }

    public static void updateLayout() {
        ImageGrid.cellSize = MainCanvas.iconSize + 3;
        ImageGrid.columns = MainCanvas.screenWidth / ImageGrid.cellSize - 2;
        ImageGrid.rows = MainCanvas.screenHeight / ImageGrid.cellSize - 2;
    }

    // Collects the known names found in the text, separated by spaces; null if none.
    public String matchNames(String text) {
        // Locks are taken names first, then extraNames. At each position, grid names are tried in
        // order and the first prefix match is taken. A name already contained anywhere in the
        // result, even inside another name, is not appended again. With names "ab" and "a" and
        // text "abxa", position 0 matches "ab" and position 3 matches "a", but "ab" contains "a",
        // so the result is "ab".
        synchronized (ImageGrid.names) {
            synchronized (ImageGrid.extraNames) {
                String matched = null;
                for (int i = 0; i < text.length(); ++i) {
                    boolean found = false;
                    for (int nameIndex = 0; nameIndex < ImageGrid.names.size(); ++nameIndex) {
                        String name = ImageGrid.names.elementAt(nameIndex).toString();
                        if (text.startsWith(name, i)) {
                            if (matched == null) {
                                matched = name;
                            }
                            else if (matched.indexOf(name) < 0) {
                                matched = matched + " " + name;
                            }
                            // Jumps to the last character of the match so the loop's ++i resumes
                            // right after it; matches never overlap.
                            i += name.length() - 1;
                            found = true;
                            break;
                        }
                    }
                    // extraNames are tried only where no grid name started at this position.
                    if (!found) {
                        int extraIndex = 0;
                        while (extraIndex < ImageGrid.extraNames.size()) {
                            String extraName = ImageGrid.extraNames.elementAt(extraIndex).toString();
                            if (text.startsWith(extraName, i)) {
                                if (matched == null) {
                                    matched = extraName;
                                }
                                else if (matched.indexOf(extraName) < 0) {
                                    matched = matched + " " + extraName;
                                }
                                i += extraName.length() - 1;
                                break;
                            }
                            ++extraIndex;
                        }
                    }
                }
                return matched;
            }
        }
    }
    
    public synchronized String getSelectedName() {
        // Vector.elementAt throws if selectedIndex is larger than names.size().
        return ImageGrid.names.elementAt(this.selectedIndex - 1).toString();
    }
    
    public static boolean clearRecordStores() {
        // Clears the whole cache, then deletes each store whose name starts with "e", the prefix
        // saveRecord and loadRecord add to every key. A failed delete is skipped; only a failure
        // to list the stores returns false.
        ImageGrid.imageCache.clear();
        try {
            String[] storeNames = MultiME.listRecordStores("dq");
            int index = 0;
            while (index < storeNames.length) {
                if (storeNames[index].startsWith("e")) {
                    try {
                        MultiME.deleteRecordStore(storeNames[index], "dq");
                    }
                    catch (Exception ex) {}
                }
                ++index;
            }
        }
        catch (Exception ex) {
            return false;
        }
        return true;
    }

    // Record layout: image flag, name, aliases, then description and image bytes when an image is present.
    public static synchronized byte[] encodeEntry(ImageEntry entry, byte[] imageData) {
        try {
            try {
                ImageGrid.byteOutput = new ByteArrayOutputStream();
                ImageGrid.dataOutput = new DataOutputStream(ImageGrid.byteOutput);
                // This is the flag decodeEntry reads first: 1 means description and image bytes
                // follow, and 0 means only name and aliases. The image bytes are written from
                // imageData with a length prefix, not from entry.image, so imageData must be the
                // bytes the image was built from. A null string, or one too long for writeUTF,
                // makes the call return null.
                if (entry.image != null) {
                    ImageGrid.dataOutput.writeInt(1);
                    ImageGrid.dataOutput.writeUTF(entry.name);
                    ImageGrid.dataOutput.writeUTF(entry.aliases);
                    ImageGrid.dataOutput.writeUTF(entry.description);
                    ImageGrid.dataOutput.writeInt(imageData.length);
                    ImageGrid.dataOutput.write(imageData);
                }
                else {
                    ImageGrid.dataOutput.writeInt(0);
                    ImageGrid.dataOutput.writeUTF(entry.name);
                    ImageGrid.dataOutput.writeUTF(entry.aliases);
                }
                ImageGrid.dataOutput.flush();
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                if (ImageGrid.byteOutput != null) {
                    ImageGrid.byteOutput.close();
                }
                if (ImageGrid.dataOutput != null) {
                    ImageGrid.dataOutput.close();
                }
            }
            // Closing a ByteArrayOutputStream has no effect, so its buffer is still readable after
            // the finally block.
            return ImageGrid.byteOutput.toByteArray();
        }
        catch (Throwable thrown) {
            // Anything the close calls throw propagates unchanged through rethrowUnchecked.
            throw ImageGrid.rethrowUnchecked(thrown);
        }
    }

    /**
     * Result holder of decodeEntry; being static, it is guarded by the same class lock as the
     * streams.
     */
    private static ImageEntry decodedEntry = null;
    public static synchronized ImageEntry decodeEntry(byte[] record) {
        try {
            ImageGrid.decodedEntry = null;
            try {
                ImageGrid.recordInput = new ByteArrayInputStream(record);
                ImageGrid.dataInput = new DataInputStream(ImageGrid.recordInput);
                ImageGrid.decodedEntry = new ImageEntry();
                // Flag 0 marks an alias record, so description and image are not read.
                if (ImageGrid.dataInput.readInt() == 0) {
                    ImageGrid.decodedEntry.name = ImageGrid.dataInput.readUTF();
                    ImageGrid.decodedEntry.aliases = ImageGrid.dataInput.readUTF();
                }
                else {
                    ImageGrid.decodedEntry.name = ImageGrid.dataInput.readUTF();
                    ImageGrid.decodedEntry.aliases = ImageGrid.dataInput.readUTF();
                    ImageGrid.decodedEntry.description = ImageGrid.dataInput.readUTF();
                    // The length prefix sizes the buffer for the image bytes; a corrupt record
                    // that makes the read or createImage throw yields null.
                    int length = ImageGrid.dataInput.readInt();
                    byte[] imageData = new byte[length];
                    ImageGrid.dataInput.read(imageData, 0, length);
                    ImageGrid.decodedEntry.image = Image.createImage(imageData, 0, length);
                }
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                if (ImageGrid.recordInput != null) {
                    ImageGrid.recordInput.close();
                }
                if (ImageGrid.dataInput != null) {
                    ImageGrid.dataInput.close();
                }
            }
            return ImageGrid.decodedEntry;
        }
        catch (Throwable thrown) {
            throw ImageGrid.rethrowUnchecked(thrown);
        }
    }

    // Without image data only an alias record pointing to the name is stored.
    private static boolean saveRecord(String name, String aliases, String description, byte[] data) {
        synchronized (ImageGrid.storeLock) {
            ImageGrid.recordStore = null;
            try {
                // The store is keyed "e" + name for a full entry and "e" + aliases for an alias
                // record. Each store holds one record, added as record 1 on the first save and
                // overwritten afterwards. An alias record is an entry with no image whose aliases
                // field is the single alias, so decoding it gives back the target's name.
                ImageEntry entry = new ImageEntry(name, aliases, description, (data != null) ? Image.createImage(data, 0, data.length) : null);
                byte[] record = ImageGrid.encodeEntry(entry, data);
                ImageGrid.recordStore = MultiME.openRecordStore("e" + ((data != null) ? name : aliases), true, "dq");
                if (ImageGrid.recordStore.getNumRecords() == 0) {
                    ImageGrid.recordStore.addRecord(record, 0, record.length);
                }
                else {
                    ImageGrid.recordStore.setRecord(1, record, 0, record.length);
                }
                return true;
            }
            catch (RecordStoreFullException ex) {
                // A full store wipes every cached and stored entry; false tells addEntry to stop.
                ImageGrid.clearRecordStores();
                return false;
            }
            catch (Exception ex) {}
            finally {
                MainCanvas.closeStore(ImageGrid.recordStore);
            }
            // Other failures, such as invalid image data, are swallowed and still count as saved.
            return true;
        }
    }

    public static void addEntry(String name, String aliases, String description, byte[] data) {
        // Runs only when getEntry finds nothing, and getEntry also checks the stores, so an
        // existing name is never overwritten. Aliases are split on single spaces after trimming.
        // With aliases " x y " and name "n", x and y are cached as pointing to "n" and saved in
        // stores "ex" and "ey", then the full entry is cached and saved in "en" with aliases "x
        // y". A failed save returns at once, leaving later aliases and the entry unsaved. data
        // must not be null, since the image is built from it.
        synchronized (ImageGrid.imageCache) {
            int start = 0;
            if (aliases != null) {
                aliases = aliases.trim();
            }
            if (ImageGrid.getEntry(name) == null) {
                if (aliases != null) {
                    while (start < aliases.length()) {
                        int end = aliases.indexOf(" ", start);
                        if (end == -1) {
                            end = aliases.length();
                        }
                        String alias = aliases.substring(start, end);
                        ImageGrid.imageCache.put(alias, name);
                        if (!ImageGrid.saveRecord(name, alias, null, null)) {
                            return;
                        }
                        start = end + 1;
                    }
                }
                ImageEntry entry = new ImageEntry(name, aliases, description, Image.createImage(data, 0, data.length));
                ImageGrid.imageCache.put(name, entry);
                if (!ImageGrid.saveRecord(name, aliases, description, data)) {
                    return;
                }
            }
        }
    }

    /**
     * Cache-only entry with no aliases and description "not found"; it is never written to a store
     * and is lost on clearRecordStores.
     */
    public static void addImage(String name, Image image) {
        synchronized (ImageGrid.imageCache) {
            ImageGrid.imageCache.put(name, new ImageEntry(name, null, "not found", image));
        }
    }

    public static ImageEntry loadRecord(String key) {
        synchronized (ImageGrid.storeLock) {
            ImageGrid.recordStore = null;
            try {
                // The store is opened without creating it, so a key with no store throws and
                // yields null; record 1 is the only record saveRecord writes.
                ImageGrid.recordStore = MultiME.openRecordStore("e" + key, false, "dq");
                return ImageGrid.decodeEntry(ImageGrid.recordStore.getRecord(1));
            }
            catch (Exception ex) {
                return null;
            }
            finally {
                MainCanvas.closeStore(ImageGrid.recordStore);
            }
        }
    }

    // Cache values are either entries or, for aliases, the name of the entry.
    public static ImageEntry getEntry(String key) {
        // A cached alias resolves through one name lookup; if that name is no longer cached, get
        // returns null and so does this call.
        synchronized (ImageGrid.imageCache) {
            if (ImageGrid.imageCache.containsKey(key)) {
                if (ImageGrid.imageCache.get(key) instanceof String) {
                    key = ImageGrid.imageCache.get(key).toString();
                }
                return (ImageEntry)ImageGrid.imageCache.get(key);
            }
            // On a miss, the key's store is read. An alias record holds only a name, so the named
            // entry is loaded and cached, and its aliases are re-registered. For example, key "b"
            // whose record names "a" loads store "ea"; if a's aliases are "b c", then a, b and c
            // are all cached. If store "ea" is missing or unreadable, the result is null.
            ImageEntry entry = ImageGrid.loadRecord(key);
            if (entry != null) {
                // A full record is cached under the key it was found by; if it has aliases,
                // control falls through so they get registered too.
                if (entry.image != null) {
                    ImageGrid.imageCache.put(key, entry);
                    if (entry.aliases == null || entry.aliases.length() == 0) {
                        return entry;
                    }
                }
                else {
                    // An alias record's name field points at the full entry, which is loaded from
                    // its own store and cached under its name.
                    entry = ImageGrid.loadRecord(entry.name);
                    if (entry == null) {
                        return null;
                    }
                    ImageGrid.imageCache.put(entry.name, entry);
                }
                int start = 0;
                // Each alias maps to the entry's name, so later lookups by any alias hit the
                // cache.
                while (start < entry.aliases.length()) {
                    int end = entry.aliases.indexOf(" ", start);
                    if (end == -1) {
                        end = entry.aliases.length();
                    }
                    ImageGrid.imageCache.put(entry.aliases.substring(start, end), entry.name);
                    start = end + 1;
                }
                return (ImageEntry)ImageGrid.imageCache.get(entry.name);
            }
            return null;
        }
    }

    /**
     * Centers the grid: for width 176, 7 columns and cellSize 19, left = (176 - 133) / 2 = 21.
     * Once needsLoad is set, later cells skip getEntry and draw as empty frames, so each paint
     * reads at most one uncached name from the stores. The notify at the end triggers another
     * paint, which fills in the next one.
     */
    public void drawGrid(Graphics graphics) {
        synchronized (ImageGrid.names) {
            String caption = null;
            Image image = null;
            boolean needsLoad = false;
            ImageEntry entry = null;
            graphics.setFont(Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL));
            final int left = (MainCanvas.screenWidth - ImageGrid.columns * ImageGrid.cellSize) / 2;
            final int top = (MainCanvas.contentHeight - ImageGrid.rows * ImageGrid.cellSize) / 2;
            Resources.drawPanelBackground(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
            int x = left;
            int y = top;
            boolean drawEmpty = true;
            int row = this.topRow;
            for (int rowIndex = 1; rowIndex <= ImageGrid.rows; ++rowIndex) {
                // The update part resets drawEmpty and image before each cell.
                for (int column = 1; column <= ImageGrid.columns; drawEmpty = true, ++column, image = null) {
                    final int index = (row - 1) * ImageGrid.columns + column;
                    if (index <= ImageGrid.names.size() && !needsLoad) {
                        if (!ImageGrid.imageCache.containsKey(ImageGrid.names.elementAt(index - 1).toString())) {
                            needsLoad = true;
                        }
                        entry = ImageGrid.getEntry(ImageGrid.names.elementAt(index - 1).toString());
                        if (entry != null) {
                            image = entry.image;
                        }
                        if (image != null) {
                            graphics.drawImage(image, x, y, Graphics.TOP | Graphics.LEFT);
                            drawEmpty = false;
                        }
                        else if (index <= ImageGrid.names.size()) {
                            // No image is in the cache or the store, so the owner is asked to
                            // fetch it by name; later cells wait for the next paint.
                            this.owner.requestImage(ImageGrid.names.elementAt(index - 1).toString());
                            needsLoad = true;
                        }
                    }
                    if (drawEmpty) {
                        graphics.setColor(Resources.getColor(70));
                        graphics.setStrokeStyle(1);
                        graphics.drawRect(x, y, MainCanvas.iconSize, MainCanvas.iconSize);
                        graphics.setStrokeStyle(0);
                    }
                    // The selected cell gets a two-pixel frame around its icon, and its image is
                    // repeated below the grid at y = rows * cellSize + 12. Its caption becomes
                    // "[description] name", with the description fitted to half the screen width.
                    if (this.selectedIndex == index) {
                        graphics.setColor(Resources.getColor(71));
                        graphics.drawRect(x - 2, y - 2, ImageGrid.cellSize, ImageGrid.cellSize);
                        graphics.drawRect(x - 3, y - 3, ImageGrid.cellSize + 2, ImageGrid.cellSize + 2);
                        if (image != null) {
                            graphics.drawImage(image, left, ImageGrid.rows * ImageGrid.cellSize + 12, Graphics.TOP | Graphics.LEFT);
                        }
                        if (entry != null) {
                            caption = "[" + MainCanvas.fitText(entry.description, MainCanvas.screenWidth / 2, graphics) + "] " + entry.name;
                        }
                    }
                    x += ImageGrid.cellSize;
                    // Cleared so a cell past the end of names does not reuse the previous cell's
                    // entry for the caption.
                    entry = null;
                }
                x = left;
                y += ImageGrid.cellSize;
                ++row;
            }
            if (caption != null) {
                graphics.setColor(Resources.getColor(69));
                graphics.drawString(MainCanvas.fitText(caption, MainCanvas.screenWidth - left - ImageGrid.cellSize - 2, graphics), left + ImageGrid.cellSize, ImageGrid.rows * ImageGrid.cellSize + 12, Graphics.TOP | Graphics.LEFT);
            }
            // An up arrow shows when rows are hidden above, and a down arrow when names remain
            // past the last visible cell. For example, topRow 1 with 5 rows of 7 shows 35 cells,
            // so 40 names draw the down arrow.
            if (this.topRow > 1) {
                Resources.drawUpArrow(graphics, left + ImageGrid.columns * ImageGrid.cellSize, (MainCanvas.contentHeight - ImageGrid.rows * ImageGrid.cellSize) / 2);
            }
            if ((this.topRow - 1) * ImageGrid.columns + ImageGrid.rows * ImageGrid.columns < ImageGrid.names.size()) {
                Resources.drawDownArrow(graphics, left + ImageGrid.columns * ImageGrid.cellSize, ImageGrid.cellSize * ImageGrid.rows);
            }
            Resources.drawPanelBorder(graphics, 0, 0, 2, MainCanvas.screenWidth, MainCanvas.screenHeight);
            // Wakes the redraw thread when images are still missing.
            if (needsLoad) {
                synchronized (this) {
                    try {
                        this.notify();
                    }
                    catch (Exception ex) {}
                }
            }
        }
    }
    
    public boolean moveUp() {
        synchronized (this) {
            // True when the selection is on the top visible row, so the view must scroll. With 7
            // columns, topRow 2 and selection 10, 14 >= 10, so topRow becomes 1 and the selection
            // 3. At topRow 1 the move is refused.
            if (this.topRow * ImageGrid.columns >= this.selectedIndex) {
                if (this.topRow == 1) {
                    return false;
                }
                --this.topRow;
                this.selectedIndex -= ImageGrid.columns;
            }
            else {
                this.selectedIndex -= ImageGrid.columns;
            }
            return true;
        }
    }
    
    public boolean moveDown() {
        synchronized (this) {
            // True when the selection is above the bottom visible row; otherwise the view scrolls
            // only if the next row's first cell is within names. With 7 columns, 5 rows, 40 names,
            // topRow 1 and selection 30, 28 < 30 and 35 > 40 is false, so topRow becomes 2 and the
            // selection 37.
            if ((this.topRow + ImageGrid.rows - 2) * ImageGrid.columns >= this.selectedIndex) {
                this.selectedIndex += ImageGrid.columns;
            }
            else {
                if ((this.topRow + ImageGrid.rows - 1) * ImageGrid.columns > ImageGrid.names.size()) {
                    return false;
                }
                ++this.topRow;
                this.selectedIndex += ImageGrid.columns;
            }
            return true;
        }
    }
    
    public boolean moveRight() {
        synchronized (this) {
            // In the last column, the selection wraps to the first cell of the next row unless it
            // is already at or past the last name. It scrolls one row when that cell falls below
            // the view.
            if (this.selectedIndex % ImageGrid.columns == 0) {
                if (this.selectedIndex >= ImageGrid.names.size()) {
                    return false;
                }
                ++this.selectedIndex;
                if ((this.topRow + ImageGrid.rows - 1) * ImageGrid.columns < this.selectedIndex) {
                    ++this.topRow;
                }
            }
            else {
                ++this.selectedIndex;
            }
            return true;
        }
    }
    
    /**
     * From the first column, the selection wraps to the last cell of the previous row, scrolling
     * up when it leaves the view.
     */
    public boolean moveLeft() {
        synchronized (this) {
            // With 7 columns, topRow 2 and selection 8, 8 % 7 is 1, so the selection becomes 7,
            // and (2 - 1) * 7 >= 7 scrolls topRow back to 1.
            if (this.selectedIndex % ImageGrid.columns == 1) {
                if (this.selectedIndex <= 1) {
                    return false;
                }
                --this.selectedIndex;
                if ((this.topRow - 1) * ImageGrid.columns >= this.selectedIndex) {
                    --this.topRow;
                }
            }
            else {
                --this.selectedIndex;
            }
            return true;
        }
    }
    
    public boolean nextPage() {
        synchronized (this) {
            // Refused when the bottom visible row already reaches past the last name. Otherwise a
            // page advances rows - 1, keeping the old bottom row on top: with 7 columns, 5 rows,
            // 100 names and topRow 1, 70 < 100, so topRow becomes 5 and the selection 29.
            if ((this.topRow + ImageGrid.rows - 1) * ImageGrid.columns > ImageGrid.names.size()) {
                return false;
            }
            if ((this.topRow + 2 * ImageGrid.rows - 1) * ImageGrid.columns < ImageGrid.names.size()) {
                this.topRow += ImageGrid.rows - 1;
                this.selectedIndex = (this.topRow - 1) * ImageGrid.columns + 1;
            }
            else {
                this.topRow = Resources.divideRoundUp(ImageGrid.names.size(), ImageGrid.columns) - ImageGrid.rows + 1;
                this.selectedIndex = (this.topRow - 1) * ImageGrid.columns + 1;
            }
            return true;
        }
    }
    
    public boolean previousPage() {
        synchronized (this) {
            // Steps back rows - 1 rows, clamping at the top. With 5 rows and 7 columns, topRow 3
            // gives 3 - 5 + 1 = -1, so topRow and the selection reset to 1; topRow 9 becomes 5
            // with selection 29.
            if (this.topRow == 1) {
                return false;
            }
            if (this.topRow - ImageGrid.rows + 1 <= 1) {
                this.topRow = 1;
                this.selectedIndex = 1;
            }
            else {
                this.topRow -= ImageGrid.rows - 1;
                this.selectedIndex = (this.topRow - 1) * ImageGrid.columns + 1;
            }
            return true;
        }
    }
    
    public void run() {
        // Never exits. Each wake from drawGrid is followed by a 100 ms pause, then the owner is
        // refreshed with argument 2 on the EMOTICONS view and Integer.MAX_VALUE elsewhere.
        // Exceptions, including interruption, are swallowed and the loop waits again.
        while (true) {
            try {
                synchronized (this) {
                    this.wait();
                }
                Thread.sleep(100L);
                if (MainCanvas.currentView == MainCanvas.EMOTICONS) {
                    this.owner.refresh(2);
                    continue;
                }
                this.owner.refresh(Integer.MAX_VALUE);
            }
            catch (Exception ex) {}
        }
    }

    /**
     * Restores the static fields to the values the static initializer and field declarations give;
     * columns and rows are left for the constructor or updateLayout.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dq");
        ImageGrid.imageCache = new Hashtable();
        ImageGrid.names = new Vector();
        ImageGrid.extraNames = new Vector();
        ImageGrid.cellSize = MainCanvas.iconSize + 3;
        ImageGrid.recordInput = null;
        ImageGrid.dataInput = null;
        ImageGrid.byteOutput = null;
        ImageGrid.dataOutput = null;
        ImageGrid.recordStore = null;
        ImageGrid.storeLock = new Object();
        ImageGrid.decodedEntry = null;
    }

    /**
     * Nulls the shared collections, so methods that lock names or imageCache throw until
     * staticClinitSuperClone runs again; storeLock is kept.
     */
    public static void staticSuperCleaningRoutine() {
        ImageGrid.columns = 0;
        ImageGrid.rows = 0;
        ImageGrid.imageCache = null;
        ImageGrid.names = null;
        ImageGrid.extraNames = null;
        ImageGrid.cellSize = 0;
        ImageGrid.recordInput = null;
        ImageGrid.dataInput = null;
        ImageGrid.byteOutput = null;
        ImageGrid.dataOutput = null;
        ImageGrid.recordStore = null;
        ImageGrid.decodedEntry = null;
    }

    // Rethrows any throwable without declaring it.
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to the type variable is unchecked and erased, so the original throwable leaves
        // unchanged; the RuntimeException return type lets callers write throw.
        throw (T) thrown;
    }
}
