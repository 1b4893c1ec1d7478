package unnamed;

import multime.MultiME;

final class LayoutThread extends Thread {
  private PageCanvas pc = null;

  static {
    MultiME.classLoaded("bi");
  }

  LayoutThread(PageCanvas pc) {
    this.pc = pc;
  }
  /**
   * Lays out the page at the canvas's current size on this thread.
   */
  public final void run() {
    pc.layoutPage(pc.getWidth(), pc.getHeight(), false);
  }
  
  public static void staticClinitSuperClone() {
    MultiME.classLoaded("bi");
  }
  
  public static void staticSuperCleaningRoutine() {
  }
}
