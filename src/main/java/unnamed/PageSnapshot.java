package unnamed;

/** A page kept aside; a new page drops it when THJava.clearFontCache is set. */
final class PageSnapshot {
    static PageSnapshot current = null;
}
