package unnamed;

/** The server's error message for an error code that has no dialog of its own. */
final class ErrorDialog extends DialogScreen {
    ErrorDialog(int code, byte[] data) {
        open("Error " + code, BitmapFont.decodeString(data), "OK", 0, "", 0);
    }
}
