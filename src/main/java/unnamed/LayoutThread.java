/*
 * Runs one layout of the given canvas on its own thread, using the canvas's current width and
 * height.
 */
package unnamed;

import multime.MultiME;

final class LayoutThread extends Thread {
  private PageCanvas canvas = null;

  static {
    MultiME.classLoaded("bi");
  }

  LayoutThread(PageCanvas canvas) {
    this.canvas = canvas;
  }
  public final void run() {
    canvas.layoutPage(canvas.getWidth(), canvas.getHeight(), false);
  }
  
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bi");
  }
  
  public static void staticSuperCleaningRoutine() {
  }
}
