package unnamed;

/**
 * The alert the server or the browser shows (one instance), the error-report state of the
 * session, and the start page shown again after the fonts change.
 */
final class AlertScreen extends DialogScreen {
    static final AlertScreen instance = new AlertScreen();
    static boolean ready = false;
    static boolean errorShown = false;
    static boolean dismissed = false;
    /** The request that failed, sent with an error report. */
    static String errorLog = null;

    static void show(String text) {
        show("Alert", text);
    }

    static void show(String title, String text) {
        instance.open(title, text, "OK", 0, "", 0);
    }

    /** Builds the start page again, at the given list. */
    static void show(int navigationType) {
        Network.reader.navigate(navigationType);
    }
}
