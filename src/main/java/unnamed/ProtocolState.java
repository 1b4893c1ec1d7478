package unnamed;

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

    static void reset() {
        message = null;
        flagged = false;
    }
}
