/*
 * Sends one request to the server on its own thread. It builds a text body from a client header,
 * queued commands, the request and possibly a page URL tag, then appends any binary payload and
 * pads the result to a multiple of 8 bytes. In one mode it encrypts the body before posting it,
 * and it hands the response to Network.reader or to a background store. Static state is shared
 * across tasks: pendingCommands holds commands until a request carrying them is answered, current
 * names the newest task, and busy marks an exchange in progress. After the exchange, finish
 * coordinates with the canvas painter through PageCanvas.lock and updates the soft keys, layout,
 * progress bar and busy indicator.
 */
package unnamed;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.InterruptedIOException;
import java.io.OutputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.io.HttpsConnection;

import multime.MultiME;

final class NetworkTask extends Thread {
    /**
     * Text appended after the header; set to null once the body has been written.
     */
    private String request;
    private byte[] payload = null;
    /**
     * Commands that ride along on the next request; the queue is cleared only after a response
     * shows it was delivered unchanged.
     */
    private static String pendingCommands;
    /**
     * When false the response is not read; the task writes the body and closes the connection.
     */
    boolean readResponse = true;
    /**
     * Background tasks skip the refresh thread and leave the progress bar alone; while editing
     * they also skip marking the canvas busy.
     */
    boolean foreground = true;
    /**
     * Makes an empty response still go through finish's full update, and offline makes a non-null
     * request be saved.
     */
    boolean forceUpdate = false;
    /**
     * Checked after the body is sent and after the input stream opens; a cancelled task stops the
     * refresher and makes finish return before any UI update.
     */
    boolean cancelled = false;
    static NetworkTask current;
    /**
     * With ServerConfig.mode 0 the task posts to the plain-HTTP doorkeeper path with an encrypted
     * body; with any other mode it posts to the HTTPS doorkeeper path unencrypted.
     */
    public boolean useDoorkeeper = false;
    /**
     * Cleared as soon as the response status is OK and again in finish; ListBox consumes taps
     * while it is set.
     */
    static boolean busy;
    /**
     * True only for the byte[] constructor; it selects the upload URL and makes the payload follow
     * the text body.
     */
    private boolean binaryUpload;

    static {
        MultiME.classLoaded("cb");
        pendingCommands = null;
        current = null;
        busy = false;
    }

    public NetworkTask(byte[] payload) {
        this.payload = payload;
        // Each new task replaces current, so run and finish can tell whether a newer task has
        // started since.
        current = this;
        this.binaryUpload = true;
    }

    public NetworkTask(String request) {
        this.request = request;
        current = this;
        this.binaryUpload = false;
    }

    /**
     * A non-empty url is also recorded as `PageCommandReader.defaultUrl`. A null url still produces a
     * tag, because concatenation turns it into "<url,null>\r\n".
     */
    static String urlTag(String url) {
        if (url != null && url.length() > 0) {
            PageCommandReader.defaultUrl = url;
        }

        return "<url," + url + ">\r\n";
    }

    /**
     * Commands are joined as-is; removePending finds a command's end by its '>\r\n' terminator.
     */
    static void appendPending(String command) {
        if (pendingCommands == null) {
            pendingCommands = command;
        } else {
            pendingCommands = pendingCommands + command;
        }

    }

    /**
     * Deletes each queued command from an occurrence of prefix up to and including the next
     * '>\r\n', so "<A,1>\r\n<B,2>\r\n" with prefix "<A" leaves "<B,2>\r\n"; an occurrence with no
     * terminator after it ends the loop and stays in place.
     */
    static void removePending(String prefix) {
        if (pendingCommands == null) {
            return;
        }

        int start;
        int end;
        while((start = pendingCommands.indexOf(prefix)) != -1 && (end = pendingCommands.indexOf(">\r\n", start + prefix.length())) != -1) {
            // end + 3 skips the three terminator characters.
            pendingCommands = pendingCommands.substring(0, start) + pendingCommands.substring(end + 3);
        }

    }

    public final void run() {
        if (!THJava.editing || this.foreground) {
            THJava.app.getPageCanvas().setBusy(true);
        }

        try {
            if (Network.online) {
                HttpConnection connection = null;
                OutputStream output = null;
                InputStream input = null;
                boolean noContent = false;
                int status = 0;

                exchange:
                try {
                    if (this.useDoorkeeper && ServerConfig.mode != 0) {
                        String secureUrl = "https://" + ServerConfig.host + ":443/cgi-bin/thdoorkeeper?0%20";
                        connection = (HttpsConnection)Connector.open(secureUrl, Connector.READ_WRITE, true);
                    } else {
                        String url = Network.serverUrl;
                        if (this.binaryUpload) {
                            url = Network.buildUrl(ServerConfig.host, 6);
                        } else if (this.useDoorkeeper && ServerConfig.mode == 0) {
                            url = "http://" + ServerConfig.host + ":80/cgi-bin/thdoorkeeper?3%20";
                        }

                        // `true` asks for timeout exceptions.
                        connection = (HttpConnection)Connector.open(url, Connector.READ_WRITE, true);
                    }

                    connection.setRequestMethod("POST");
                    String body = "<UI " + THJava.app.clientId + ">\r\n";
                    boolean includedPending = false;
                    // This snapshot of the queue reference is what the request sends, and is used
                    // after the response arrives to decide whether the queue may be cleared.
                    String sentPending = pendingCommands;
                    // Queued commands are held back only while editing and the request contains
                    // "<KD>\r\n" or "<IQ"; in every other case a non-null queue goes ahead of the
                    // request.
                    if ((this.request == null || this.request.indexOf("<KD>\r\n") < 0 && this.request.indexOf("<IQ") < 0 || !THJava.editing) && sentPending != null) {
                        body = body + sentPending;
                        includedPending = true;
                    }

                    // A binary upload has no text request.
                    if (this.request != null) {
                        body = body + this.request;
                    }
                    // Outside editing, an "<IQ" body with no "<url" tag gets the current page's
                    // URL appended, which urlTag also records as the default URL.
                    if (!THJava.editing && body.indexOf("<IQ") >= 0 && body.indexOf("<url") < 0 && PageCommandReader.currentPage != null) {
                        if (PageCommandReader.currentPage.url != null) {
                            body = body + urlTag(PageCommandReader.currentPage.url);
                        }
                    }

                    byte[] encoded = BitmapFont.encode(body);
                    // Padding up to the next multiple of 8 bytes; a full block is added when already aligned
                    int remainder = encoded.length + (this.payload != null && this.binaryUpload ? this.payload.length : 0) & 7;
                    // Example: 21 bytes of text and payload leave a remainder of 5, so 3 bytes
                    // valued 0, 1, 2 are added for a total of 24; 16 bytes instead gain 8 bytes
                    // valued 0 to 7.
                    byte[] buffer = new byte[encoded.length + (this.payload != null && this.binaryUpload ? this.payload.length : 0) + (8 - remainder)];
                    System.arraycopy(encoded, 0, buffer, 0, encoded.length);
                    int offset = encoded.length;
                    if (this.payload != null && this.binaryUpload) {
                        System.arraycopy(this.payload, 0, buffer, offset, this.payload.length);
                        offset += this.payload.length;
                    }

                    for(int value = 0; offset != buffer.length; ++value) {
                        buffer[offset++] = (byte)value;
                    }

                    XteaCipher cipher = new XteaCipher(true);
                    byte[] outgoing = new byte[buffer.length];
                    // outgoing starts as a copy of buffer and is encrypted in place only for the
                    // plain-HTTP doorkeeper; in every other case the padded bytes are sent as they
                    // are.
                    System.arraycopy(buffer, 0, outgoing, 0, buffer.length);
                    if (this.useDoorkeeper && ServerConfig.mode == 0) {
                        cipher.transform(outgoing, 0, buffer.length, outgoing, 0);
                    }

                    output = connection.openOutputStream();
                    output.write(outgoing);
                    this.request = null;
                    if (this.readResponse) {
                        RefreshThread refresher = new RefreshThread();
                        if (this.foreground && !Network.reader.background) {
                            THJava.app.prepareRequest();
                            THJava.redraw();
                        }

                        if (this.foreground) {
                            refresher.start();
                        }

                        // Leaving through `break exchange` skips the rest of the exchange, but the
                        // finally block still closes what is open and runs `finish`.
                        if (this.cancelled) {
                            if (refresher.isAlive()) {
                                refresher.done = true;
                            }

                            break exchange;
                        }

                        // A non-200 status throws with status already set, which the generic catch
                        // turns into the connectivity alert.
                        status = connection.getResponseCode();
                        if (status != HttpConnection.HTTP_OK) {
                            throw new IOException("Response status not OK");
                        }

                        input = connection.openInputStream();
                        if (this.cancelled) {
                            if (refresher.isAlive()) {
                                refresher.done = true;
                            }

                            break exchange;
                        }

                        // appendPending builds a new String for every append, so an identity match
                        // shows nothing was queued during the exchange; if something was, the
                        // whole queue, including the commands just sent, stays for the next
                        // request.
                        if (sentPending != null && pendingCommands == sentPending && includedPending) {
                            pendingCommands = null;
                        }

                        busy = false;
                        // A missing content-length counts as 0 and is handled as an empty
                        // response.
                        int contentLength = connection.getHeaderFieldInt("content-length", 0);
                        if (contentLength >= 1) {
                            // If an earlier foreground read is still loading, layout is paused and
                            // this thread polls every 200 ms, so this response is not read until
                            // that load ends.
                            if (!Network.reader.background && Network.reader.loading) {
                                PageCommandReader.pauseLayout();

                                do {
                                    Clock.sleep(200);
                                } while(Network.reader.loading);
                            }

                            if (refresher.isAlive()) {
                                refresher.done = true;
                            }

                            Network.reader.reportedBytes = 0;
                            // While a background download job is active, the body is saved to a
                            // file named from the current time with a .blt extension instead of
                            // being read.
                            if (!THJava.backgroundDownload || !BackgroundJob.active) {
                                // read gets true exactly in the case where the body was encrypted:
                                // doorkeeper with mode 0.
                                if (!this.useDoorkeeper || ServerConfig.mode != 0) {
                                    Network.reader.read(input, false);
                                } else {
                                    Network.reader.read(input, true);
                                }

                                Network.reader.finishRead();
                            } else {
                                BackgroundJob.store((byte)0, input, BackgroundJob.directory() + Long.toString(Clock.now()) + ".blt");
                            }
                        } else if (!this.forceUpdate) {
                            noContent = true;
                        }

                        input.close();
                    }

                    output.close();
                    output = null;
                    connection.close();
                    connection = null;
                    // If no newer task has taken over and the progress bar is showing, the task is
                    // treated as foreground so the bar is hidden below.
                    if ((current == this || current == null) && ProgressBar.visible) {
                        this.foreground = true;
                    }

                    if (!Network.reader.background && this.foreground) {
                        ProgressBar.visible = false;
                    }

                    THJava.app.getPageCanvas().repaint();
                } catch (SecurityException e) {
                    if (this.foreground) {
                        ProgressBar.visible = false;
                    }

                    Network.alert("Error", "Network access is disabled. Check security settings.");
                } catch (OutOfMemoryError e) {
                    // The finally block closes the streams and the connection.
                    THJava.freeMemory();
                    if (this.foreground) {
                        ProgressBar.visible = false;
                    }
                } catch (Exception e) {
                    if (this.foreground) {
                        ProgressBar.visible = false;
                    }

                    // A status other than 0 or 200 means the server did answer; after the alert,
                    // break exchange leaves the catch and the finally block still runs.
                    if (status != 0 && status != HttpConnection.HTTP_OK) {
                        Network.alert("Error", "Sorry, due to connectivity problems, the last command could not be completed. ");
                        break exchange;
                    }

                    boolean report = true;
                    // End-of-stream, interrupted and plain IOException failures are dropped
                    // silently; IOException subclasses other than those two, and any other
                    // exception, show their text in the alert.
                    if (e instanceof IOException && (e instanceof EOFException || e instanceof InterruptedIOException || "java.io.IOException".equals(e.getClass().getName()))) {
                        report = false;
                    }

                    if (report) {
                        Network.alert("Error", "Sorry, due to connectivity problems, the last command could not be completed. " + e.toString());
                    }
                } finally {
                    // However the exchange ended, the streams and the connection are closed.
                    try {
                        if (input != null) {
                            input.close();
                        }

                        if (output != null) {
                            output.close();
                        }

                        if (connection != null) {
                            connection.close();
                        }
                    } catch (IOException closeError) {
                    }

                    // finish also runs after cancellation or an error; with noContent it only
                    // clears the busy state.
                    finish(noContent);
                }
            } else {
                // Offline, a non-null request is saved in Network.offlineRequest when it contains
                // "<EU", "<url" or "<FO" or when forceUpdate is set; THJava.app then runs on a new
                // thread.
                if (this.request != null && (this.request.indexOf("<EU") != -1 || this.request.indexOf("<url") != -1 || this.forceUpdate || this.request.indexOf("<FO") != -1)) {
                    Network.offlineRequest = this.request;
                }

                Thread worker = new Thread(THJava.app);
                worker.start();
            }
        } catch (Exception e) {
        }

        // current is cleared only if no newer task replaced it in the meantime.
        if (current == this) {
            current = null;
        }

    }

    /**
     * Runs under PageCanvas.lock: bit 1 of paintFlags marks this update, and if bit 2 is set the
     * thread waits for a notify before touching canvas state. The finally block keeps only bit 2
     * and notifies, so a painter waiting on the lock resumes even after an early return or an
     * exception.
     */
    private void finish(boolean noContent) {
        synchronized(PageCanvas.lock) {
            try {
                PageCanvas.paintFlags |= 1;
                if ((PageCanvas.paintFlags & 2) == 2) {
                    PageCanvas.lock.wait();
                }

                busy = false;
                // A cancelled task clears busy but makes no UI changes.
                if (this.cancelled) {
                    return;
                }

                if (noContent) {
                    THJava.app.getPageCanvas().setBusy(false);
                    return;
                }

                if (THJava.zoomMode && THJava.app.getPageCanvas().isZoomed()) {
                    THJava.setZoom(0);
                }

                if (!Network.reader.background) {
                    if (this.readResponse && this.foreground) {
                        THJava.app.setProgress(100);
                    }

                    // Soft key: Close in launch mode 1 with no menu open, Back when there is
                    // history, Cancel while a menu is open; otherwise the key is left unchanged.
                    if (THJava.launchMode == 1 && MenuHolder.activeMenu == null) {
                        MenuHolder.softKeys.setCommand("Close", 27, 1);
                    } else if (MenuHolder.activeMenu == null && THJava.historyIndex >= 0) {
                        MenuHolder.softKeys.setCommand("Back", 5, 1);
                    } else if (MenuHolder.activeMenu != null) {
                        MenuHolder.softKeys.setCommand("Cancel", 2, 1);
                    }

                    // Unless the canvas is locked, a loading or pending layout is marked pending
                    // and reset if still loading, and focus is moved while the focus lock is held.
                    if ((Network.reader.loading || PageCanvas.layoutPending) && !THJava.app.getPageCanvas().locked) {
                        PageCanvas.layoutPending = true;
                        if (Network.reader.loading) {
                            THJava.app.getPageCanvas().resetLayout();
                        }

                        if (THJava.app.getPageCanvas().focusedItem != 0) {
                            THJava.app.getPageCanvas().setFocusLocked(true);
                            THJava.app.getPageCanvas().moveFocus(false);
                            THJava.app.getPageCanvas().setFocusLocked(false);
                        }
                    }

                    Network.reader.loading = false;
                    if (this.foreground && current == this) {
                        ProgressBar.visible = false;
                    }

                    THJava.app.getPageCanvas().setBusy(false);
                    // Repaints when this is the current task or the current task runs in the
                    // background.
                    if (current == this || current != null && !current.foreground) {
                        THJava.app.getPageCanvas().repaint();
                    }

                    THJava.post(THJava.pendingEvent, null);
                    if (PageCommandReader.currentPage != null) {
                        PageCommandReader.currentPage.onLoaded();
                    }

                    THJava.post(THJava.pendingEvent, null);
                } else if (current == null || current == this) {
                    THJava.app.getPageCanvas().setBusy(false);
                }
            } catch (Exception e) {
                return;
            } finally {
                try {
                    PageCanvas.paintFlags &= 2;
                    PageCanvas.lock.notify();
                } catch (Exception e) {
                }

            }

        }
    }

    /**
     * Resets the statics to their initial values, as the static initializer does; the cleaning
     * routine below does the same without the classLoaded call.
     */
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cb");
        pendingCommands = null;
        current = null;
        busy = false;
    }

    public static void staticSuperCleaningRoutine() {
        pendingCommands = null;
        current = null;
        busy = false;
    }
}
