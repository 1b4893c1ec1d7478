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
      progressBar.setProgress(progressBar.lastWidth);
      if(THJava.app.getPageCanvas().isShown()) {
        THJava.app.getPageCanvas().repaint();
      }

      // At width 0 this waits 500 ms, and each step adds 32 ms, so width 20 waits 1140 ms.
      Thread.sleep(500 + (progressBar.lastWidth << 5));
      if(progressBar.lastWidth >= 20) {
        break;
      }

      ++progressBar.lastWidth;
    } catch (Exception e) {
    } }

  }

  public static void staticClinitSuperClone() {
    MultiME.classLoaded("cr");
  }

  public static void staticSuperCleaningRoutine() {}
}
