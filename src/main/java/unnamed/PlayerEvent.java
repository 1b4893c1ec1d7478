/*
 * Turns a player's event name into updates of the element's state, buffering indicator and
 * listener. The listener receives 1 only for "started" and 0 for end of media, close and stop,
 * while errors go to handleError instead. Once the element is closing, close, stop and error
 * events are ignored, but start, buffering and end-of-media events are still applied.
 */
package unnamed;

import multime.MultiME;

/**
 * Applies one player event to a `PlayerElement`, then redraws unless the element is closing.
 */
final class PlayerEvent implements Runnable {
    private final String eventName;
    private final PlayerElement player;

    static {
        MultiME.classLoaded("cc");
    }

    PlayerEvent(PlayerElement player, String eventName) {
        this.player = player;
        this.eventName = eventName;
    }

    public final void run() {
        PlayerElement element = this.player;
        String event = this.eventName;

        // Names are compared by reference, so eventName must be the same String instance as these
        // literals; an equal but distinct string matches no branch and only the redraw can happen.
        if (event != "endOfMedia") {
            // deviceUnavailable changes nothing; only the redraw below can run.
            if (event != "deviceUnavailable") {
                if (event == "bufferingStarted") {
                    element.startBuffering();
                } else if (event == "bufferingStopped") {
                    element.stopBuffering();
                } else if (event == "closed" && !element.closing) {
                    element.state = event;
                    element.stopBuffering();
                    if (element.listener != null) {
                        element.listener.stateChanged(0);
                    }
                } else if (event == "started") {
                    element.state = event;
                    element.stopBuffering();
                    if (element.listener != null) {
                        element.listener.stateChanged(1);
                    }
                } else if (event == "stopped" && !element.closing) {
                    element.state = event;
                    element.stopBuffering();
                    if (element.listener != null) {
                        element.listener.stateChanged(0);
                    }
                } else if (event == "error" && !element.closing) {
                    element.state = event;
                    element.stopBuffering();
                    element.handleError();
                }
            }
        } else {
            // End of media records the state and notifies the listener but leaves buffering as it
            // is.
            element.state = event;
            if (element.listener != null) {
                element.listener.stateChanged(0);
            }
        }

        if (!element.closing) {
            THJava.redraw();
        }

    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cc");
    }

    public static void staticSuperCleaningRoutine() {
    }
}
