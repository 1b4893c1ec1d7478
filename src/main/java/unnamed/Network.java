package unnamed;

final class Network {
    static PageCommandReader reader = null;
    static String serverUrl = null;
    /** False until THJava.run brings the session up; requests made before are kept. */
    static boolean online = false;
    static String offlineRequest = null;

    static String buildUrl(String host, int kind) {
        return "http://" + host + "/page?" + kind;
    }

    static void alert(String title, String text) {
        AlertScreen.show(title, text);
    }
}
