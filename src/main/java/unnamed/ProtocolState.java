package unnamed;

import javax.microedition.rms.RecordStore;

import multime.MultiME;

/** State of the page protocol: the font state, flags of the stream and the server's status message. */
final class ProtocolState {
    static byte state = 1;
    static boolean pending = false;
    static boolean legacyRecords = false;
    static boolean flagged = false;
    static long lastCheckTime = 0L;
    static String message = null;

    /** Shows the server's status message in the title bar. */
    static void setMessage(String text) {
        message = text;
        THJava.redraw();
    }

    /** The version offer was answered: none again for a day, also after a restart. */
    static void versionChecked() {
        lastCheckTime = Clock.now();
        RecordStore store = null;
        try {
            MultiME.deleteRecordStore("Protocol", "bj");
        } catch (Exception e) {
        }
        try {
            store = MultiME.openRecordStore("Protocol", true, "bj");
            byte[] data = Long.toString(lastCheckTime).getBytes();
            store.addRecord(data, 0, data.length);
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void load() {
        try {
            RecordStore store = MultiME.openRecordStore("Protocol", false, "bj");
            lastCheckTime = Long.parseLong(new String(store.getRecord(1)));
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    static void reset() {
        message = null;
        flagged = false;
    }
}
