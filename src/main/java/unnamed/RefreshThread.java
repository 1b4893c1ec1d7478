package unnamed;

import multime.MultiME;

/**
 * Polls done only at the top of each pass, so a stop takes effect after the current sleep
 * finishes.
 */
final class RefreshThread extends Thread {
  volatile boolean done = false;

  static {
    MultiME.classLoaded("cr");
  }

  // Advances the progress bar, waiting a little longer after each step, until it reaches 20
  public final void run() {
    while(!done) { try {
      ProgressBar progressBar = THJava.app.progressBar;
      progressBar.setProgress(progressBar.basePercent);
      if(THJava.app.getPageCanvas().isShown()) {
        THJava.app.getPageCanvas().repaint();
      }

      // At 0 percent this waits 500 ms, and each step adds 32 ms, so 20 percent waits 1140 ms.
      Thread.sleep(500 + (progressBar.basePercent << 5));
      if(progressBar.basePercent >= 20) {
        break;
      }

      ++progressBar.basePercent;
    } catch (Exception e) {
    } }

  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cr");
  }

  public static void staticSuperCleaningRoutine() {}
}
