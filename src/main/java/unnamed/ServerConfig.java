package unnamed;

import javax.microedition.midlet.MIDlet;

/** The page server's host and the doorkeeper mode, from the JAD settings Server-Host and Server-Mode. */
final class ServerConfig {
    static String host = "localhost";
    static int mode = 0;

    static void load(MIDlet midlet) {
        String value = midlet.getAppProperty("Server-Host");
        if (value != null) {
            host = value.trim();
        }
        value = midlet.getAppProperty("Server-Mode");
        if (value != null) {
            mode = Integer.parseInt(value.trim());
        }
    }
}
