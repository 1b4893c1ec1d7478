/*
 * Holds history, favorites, favorite folders, feeds and the saved-page list in Vectors, loading
 * each from its own record store in the constructor and writing it back through saveRecords.
 * Methods that change a list set that list's dirty flag, and each save method rewrites its store
 * only while the flag is set. FeedItem entries go through serialize and deserialize, while folder
 * and saved-page entries are stored as raw string bytes. Static images and flags are set in the
 * static initializer and can be reloaded or released by the two static routines at the end.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Vector;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import multime.MultiME;

public final class AppStorage {
  public static String savedPageFolder = "/";
  /**
   * Shared by all instances; filled from the "Save Page" store only when THJava.savePagesEnabled
   * is set.
   */
  public static Vector savedPages = new Vector();
  public static boolean storeEnabled = true;
  // History
  Vector history = new Vector();
  // Favorites
  Vector favorites = new Vector();
  Vector favFolders = new Vector();
  // Feeds
  Vector feeds = new Vector();
  // Key value store;
  public String[] keys;
  public String[] values;
  public int keyCount;

  /**
   * A save method writes its store only while the matching flag is true.
   */
  boolean historyDirty = false;
  boolean favoritesDirty = false;
  boolean feedsDirty = false;
  boolean favFoldersDirty = false;
  public boolean needsRefresh;
  // Set by findFavorite
  boolean favoriteFound = false;
  // Saved pages of the folder savedPageFolder: name, path pairs
  static Vector entries = new Vector();
  static Image favIcon=null, rssIcon=null;
  static Image favImage=null, masthead=null, mastheadBorder=null, tabImage=null;
  public static String lastTitle = "";
  static {
    MultiME.classLoaded("bh");
    rssIcon = ButtonElement.loadImage("/rss.png");
    favIcon = ButtonElement.loadImage("/fav.png");
    favImage = favIcon;
    masthead = ButtonElement.loadImage("/masthead.png");
    mastheadBorder = ButtonElement.loadImage("/mhboarder.png");
    tabImage = ButtonElement.loadImage("/tf.png");
  }
  /**
   * Static initializers run in textual order, so this runs after the static block and picks up the
   * loaded masthead image.
   */
  static Image logo = masthead;
  AppStorage() {
    // With storage disabled nothing is read, but every list is marked dirty so the next save call
    // replaces each store with the in-memory list.
    if (!storeEnabled) {
      historyDirty = true;
      favoritesDirty = true;
      feedsDirty = true;
      favFoldersDirty = true;
    } else {
      loadRecords("History", history, false);
      historyDirty = false;
      loadRecords("Favorites", favorites, false);
      favoritesDirty = false;
      clearKeyValues();
      loadRecords("Feeds", feeds, false);
      feedsDirty = false;
      loadRecords("FavFolders", favFolders, false);
      favFoldersDirty = false;
    }
    if (THJava.savePagesEnabled) {
      loadRecords("Save Page", savedPages, true);
    }
  }

  /**
   * Reads record IDs 1 to getNumRecords(), which relies on saveRecords recreating the store so IDs
   * stay contiguous from 1. Any exception is swallowed, leaving items holding whatever was read
   * before the failure.
   */
  private static void loadRecords(String recordName,
                                  Vector items,
                                  boolean savedPageStore) {
    RecordStore rs = null;
    try {
      rs = MultiME.openRecordStore(recordName, true, "bh");
      int start = 0;
      int count = rs.getNumRecords();
      if (!savedPageStore) {
        for (int i = start; i < count; ++i) {
          byte[] record = rs.getRecord(i + 1);
          if (recordName.equals("FavFolders")) {
            String folder = new String(record);
            items.addElement(folder);
          } else {
            FeedItem item;
            // Drops records that deserialize rejects and items still lacking a url or title, such
            // as ones cut short by a read error.
            if ((item = deserialize(record)) != null && item.url != null && item.title !=
                null) {
              items.addElement(item);
            }
          }
        }
      } else if (THJava.savePagesEnabled) {
        // In the saved-page store the first record is the folder and every later record is one
        // page.
        if (start < count) {
          byte[] record = rs.getRecord(1 + start);
          savedPageFolder = new String(record);
          start++;
        }
        for (int i = start; i < count; ++i) {
          byte[] record = rs.getRecord(i + 1);
          items.addElement(new String(record));
        }
      }
    } catch (Exception e) {
    }
    // Closing sits in its own try so the store is closed even after a read failure.
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e2) {
    }
  }

  /**
   * Puts the new entry at the front; an entry with the same url is replaced and moved to the
   * front, and otherwise the oldest entries are trimmed first. The dirty flag is set even when the
   * link is null or empty and nothing is added.
   */
  public final void addHistoryItem(String title, String link,
                                   String requestedUrl, byte[] iconCode) {
    historyDirty = true;
    if (link == null) {
      return;
    }
    if (link.length() == 0) {
      return;
    }
    if (title.length() == 0 && link != null) {
      title = link;
    }
    // For example, a 300-character title is cut to 253 characters plus "...", 256 in all.
    if (title.length() > 256) {
      title = title.substring(0, 253) + "...";
    }
    int size = history.size();
    FeedItem item = new FeedItem();
    item.title = title;
    item.url = link;
    item.info = requestedUrl;
    item.icon = iconCode;
    item.timestamp = Clock.now();
    try {
      int i = 0;
      for (i = 0; i < size; ++i) {
        FeedItem other = (FeedItem)history.elementAt(i);
        if (other.url.equals(link)) {
          history.removeElementAt(i);
          history.insertElementAt(item, 0);
          break;
        }
      }
      // i only reaches size when no existing entry had the same url.
      if (i >= size) {
        // The new item's cost counts only string and icon lengths, without the 9-unit overhead or
        // the 2 for each null that estimateSize adds.
        int totalSize = ((title != null ? title.length() : 0) + (link != null ?
            link.length() : 0) + (requestedUrl != null ? requestedUrl.length() : 0) + (
            iconCode != null ? iconCode.length : 0)) + totalSize();
        // Drop the oldest entries until the history fits its size budget
        while (totalSize > 8192 && size > 0) {
          FeedItem last = (FeedItem)history.elementAt(size - 1);
          totalSize -= estimateSize(last);
          history.removeElementAt(size - 1);
          size = history.size();
        }
        history.insertElementAt(item, 0);
      }
    } catch (Exception e) {
    }
  }

  /**
   * Approximate stored size: 9 plus each field's length, with 2 for a null field. A title of 4
   * characters, a url of 20, and null info and icon give 9 + 4 + 20 + 2 + 2 = 37.
   */
  private static int estimateSize(FeedItem item) {
    int total = 9;
    total += item.title != null ? item.title.length() : 2;
    total += item.url != null ? item.url.length() : 2;
    total += item.info != null ? item.info.length() : 2;
    total += item.icon != null ? item.icon.length : 2;
    return total;
  }

  private int totalSize() {
    int total = 0;
    int size = history.size();
    for (int i = 0; i < size; ++i) {
      total += estimateSize((FeedItem)history.elementAt(i));
    }
    return total;
  }

  public final void saveHistory() {
    if (historyDirty) {
      saveRecords("History", history, false);
      historyDirty = false;
    }
  }

  public static void saveSavedPages() {
    saveRecords("Save Page", savedPages, true);
  }

  /**
   * The store is deleted first so record IDs restart at 1 and no stale records remain. An empty
   * list leaves no store at all, except the saved-page store, which always gets its folder record.
   */
  private static synchronized void saveRecords(String recordName,
                                       Vector data,
                                       boolean savedPageStore) {
    try {
      // Deleting is attempted separately because it throws when the store does not exist yet.
      MultiME.deleteRecordStore(recordName, "bh");
    } catch (Exception e) {
    }
    if (data.size() == 0 && !savedPageStore) {
      return;
    }
    RecordStore rs = null;
    try {
      rs = MultiME.openRecordStore(recordName, true, "bh");
      int start = 0;
      int count = data.size();
      if (savedPageStore) {
        if (THJava.savePagesEnabled) {
          byte[] folder = savedPageFolder.getBytes();
          rs.addRecord(folder, 0, folder.length);
          for (int i = start; i < count; ++i) {
            byte[] raw = data.elementAt(i).toString().getBytes();
            rs.addRecord(raw, 0, raw.length);
          }
        }
      } else {
        for (int i = start; i < count; ++i) {
          if (recordName.equals("FavFolders")) {
            String folder = (String)data.elementAt(i);
            byte[] folderBytes = folder.getBytes();
            rs.addRecord(folderBytes, 0, folderBytes.length);
          } else {
            byte[] raw = serialize( (FeedItem) data.elementAt(i));
            rs.addRecord(raw, 0, raw.length);
          }
        }
      }
    } catch (Exception e) {
    }
    try {
      if (rs != null) {
        rs.closeRecordStore();
      }
    } catch (Exception e2) {
    }
  }

  /**
   * Appends without checking for an existing entry with the same url.
   */
  public final void addFavorite(String title, String link,
                                byte[] iconCode, boolean b) {
    favoritesDirty = true;
    FeedItem item = new FeedItem();
    item.title = title;
    item.url = link;
    item.icon = iconCode;
    item.timestamp = Clock.now();
    favorites.addElement(item);
  }

  /**
   * Sets favoriteFound: whether a favorite has this url.
   */
  public final void findFavorite(String link) {
    favoriteFound = false;
    for (int i = 0; i < favorites.size() && !favoriteFound; ++i) {
      favoriteFound = UrlUtil.matches(((FeedItem) favorites.elementAt(i)).url, link);
    }
  }

  public final void saveFavorites() {
    if (favoritesDirty) {
      saveRecords("Favorites", favorites, false);
      favoritesDirty = false;
    }
  }

  public final void saveFavFolders() {
    if (favFoldersDirty) {
      saveRecords("FavFolders", favFolders, false);
      favFoldersDirty = false;
    }
  }

  public final void saveFeeds() {
    if (feedsDirty) {
      saveRecords("Feeds", feeds, false);
    }
    // The flag is cleared even when nothing was written.
    feedsDirty = false;
  }

  /**
   * Marks the first history entry with status 1, then resets the matching feed's timestamp and
   * status. If no feed has this url, needsRefresh is set instead.
   */
  public final void markFeedRead(String link) {
    int n = feeds.size();
    FeedItem latest = (FeedItem) history.elementAt(0);
    latest.status = 1;
    for (int i = 0; i < n; ++i) {
      FeedItem feed = (FeedItem) feeds.elementAt(i);
      if (link.equals(feed.url)) {
        feed.timestamp = Clock.now();
        feed.status = 0;
        feedsDirty = true;
        return;
      }
    }
    needsRefresh = true;
  }

  /**
   * Appends without checking for duplicate keys, and grows both arrays by three slots when full,
   * so capacity goes 3, 6, 9.
   */
  public final void addKeyValue(String key, String value) {
    if (keys == null) {
      keys = new String[3];
      values = new String[3];
    } else if (keyCount == keys.length) {
      String[] newKeys = new String[keyCount + 3];
      String[] newValues = new String[keyCount + 3];
      for (int i = 0; i < keyCount; ++i) {
        newKeys[i] = keys[i];
        newValues[i] = values[i];
      }
      keys = newKeys;
      values = newValues;
    }
    keys[keyCount] = key;
    values[keyCount++] = value;
  }

  public final void clearKeyValues() {
    keys = null;
    values = null;
    keyCount = 0;
    // Clearing the key-value pairs also resets needsRefresh.
    needsRefresh = false;
  }

  /**
   * Only the first feed with an equal url is updated; with no match nothing changes and the flag
   * is left as it was.
   */
  public final void setFeedStatus(String link, int status) {
    int n = feeds.size();
    for (int i = 0; i < n; ++i) {
      FeedItem feed = (FeedItem) feeds.elementAt(i);
      if (link.equals(feed.url)) {
        feed.status = (byte)status;
        feedsDirty = true;
        return;
      }
    }
  }

  /**
   * Record layout: title, url, info and extra as UTF strings (null written as empty), a short icon
   * length followed by the icon bytes, a long timestamp, a status byte and an int check value.
   * Returns null if writing throws.
   */
  private static byte[] serialize(FeedItem item) {
    byte[] bytes = null;
    try {
      ByteArrayOutputStream outStream = new ByteArrayOutputStream(256);
      DataOutputStream dos = new DataOutputStream(outStream);
      dos.writeUTF( (item.title != null ? item.title: ""));
      dos.writeUTF( (item.url != null ? item.url: ""));
      dos.writeUTF( (item.info != null ? item.info: ""));
      dos.writeUTF( (item.extra != null ? item.extra: ""));
      if (item.icon == null) {
        dos.writeShort(0);
      } else {
        dos.writeShort(item.icon.length);
        dos.write(item.icon);
      }
      dos.writeLong(item.timestamp);
      dos.writeByte(item.status);
      // The check value is the bitwise OR of the title and url hash codes; deserialize recomputes
      // it to reject records that do not match.
      dos.writeInt( (item.title != null ? item.title.hashCode() : 0) | (item.url != null ?
          item.url.hashCode() : 0));
      dos.flush();
      bytes = outStream.toByteArray();
      dos.close();
    } catch (Exception e) {
    }
    return bytes;
  }

  private static FeedItem deserialize(byte[] data) {
    // Records of 8 bytes or fewer are rejected outright.
    if (data != null && data.length <= 8) {
      return null;
    }
    FeedItem item = new FeedItem();
    try {
      DataInputStream dis = new DataInputStream(new ByteArrayInputStream(data));
      item.title = dis.readUTF();
      item.url = dis.readUTF();
      item.info = dis.readUTF();
      // Records in the legacy format have no extra field and no check value.
      if (!ProtocolState.legacyRecords) item.extra = dis.readUTF();
      else item.extra = "";
      int iconLength;
      if ( (iconLength = dis.readShort()) > 0) {
        item.icon = new byte[iconLength];
        dis.read(item.icon, 0, iconLength);
      }
      item.timestamp = dis.readLong();
      item.status = dis.readByte();
      // A check value that differs from the one recomputed from the read title and url rejects the
      // record.
      if (!ProtocolState.legacyRecords && dis.readInt() != ( (item.title != null ? item.title.hashCode() : 0) | (item.url != null ?
            item.url.hashCode() : 0))) {
        dis.close();
        return null;
      }
      dis.close();
    } catch (Exception e) {
    }
    // If reading throws, the partly filled item is still returned; loadRecords then drops it when
    // url or title is missing.
    return item;
  }
  
  /**
   * Puts the static fields back to their initial values and reloads the images, repeating what the
   * static initializer does.
   */
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bh");
    savedPageFolder = "/";
    savedPages = new Vector();
    storeEnabled = true;
    favIcon = null;
    rssIcon = null;
    favImage = null;
    masthead = null;
    mastheadBorder = null;
    tabImage = null;
    lastTitle = "";
    rssIcon = ButtonElement.loadImage("/rss.png");
    favIcon = ButtonElement.loadImage("/fav.png");
    favImage = favIcon;
    masthead = ButtonElement.loadImage("/masthead.png");
    mastheadBorder = ButtonElement.loadImage("/mhboarder.png");
    tabImage = ButtonElement.loadImage("/tf.png");
  }
  
  /**
   * Releases the static strings, Vector and images by nulling them and disables storage.
   */
  public static void staticSuperCleaningRoutine() {
    savedPageFolder = null;
    savedPages = null;
    storeEnabled = false;
    favIcon = null;
    rssIcon = null;
    favImage = null;
    masthead = null;
    mastheadBorder = null;
    tabImage = null;
    lastTitle = null;
  }
}
