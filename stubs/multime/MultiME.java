/*
 * Stand-in for the runtime of the tool that merged two phone programs into one package. Only the
 * members the merged classes call are here; record stores are handed to the phone's real
 * RecordStore.
 */
package multime;

import java.io.PrintStream;

import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

public final class MultiME {
    public static PrintStream out = System.out;

    /** Called from each merged class's static initialiser; the stand-in keeps no record. */
    public static void classLoaded(String className) {
    }

    public static RecordStore openRecordStore(String name, boolean create, String owner)
            throws RecordStoreException {
        return RecordStore.openRecordStore(name, create);
    }

    public static void deleteRecordStore(String name, String owner) throws RecordStoreException {
        RecordStore.deleteRecordStore(name);
    }

    public static String[] listRecordStores(String owner) {
        String[] names = RecordStore.listRecordStores();
        return names != null ? names : new String[0];
    }
}
