/*
 * Animates the progress indicator by advancing ScreenMetrics.progressOffset by step pixels every
 * 10 ms and repainting. It stops four pixels short of the canvas width or when running is cleared.
 */
package unnamed;

import java.util.TimerTask;

import multime.MultiME;

final class ProgressTask extends TimerTask {
    private static int step;
    static boolean running;

    static {
        MultiME.classLoaded("cd");
        step = 3;
        running = true;
    }

    public final void run() {
        try {
            // Example: with width 240 and offset 0, the loop stops after 79 steps of 3, at 237.
            while(running && ScreenMetrics.progressOffset < THJava.app.getPageCanvas().width - 4) {
                // Any menu, dialog, edit, zoom or popup stops the progress display and ends the
                // task at once.
                if (MenuHolder.activeMenu != null || THJava.dialogShown || THJava.menuShown || THJava.editing || THJava.zoomMode || THJava.popupShown) {
                    THJava.stopProgress();
                    return;
                }

                ScreenMetrics.progressOffset += step;
                THJava.app.getPageCanvas().repaint();
                Clock.sleep(10);
            }
        } catch (Exception e) {
            return;
        }
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("cd");
        step = 3;
        running = true;
    }

    /**
     * Clearing running ends a loop in progress at its next check.
     */
    public static void staticSuperCleaningRoutine() {
        step = 0;
        running = false;
    }
}
