package unnamed;

/**
 * Line metrics of the page layout at one page width: lineGap is the title bar's height, which the
 * page stream's top-level content is shifted down by; lineHeight is a menu line. The url given to
 * update is what the title bar shows while the page has no title yet.
 */
final class Metrics {
    static int lineGap = 20;
    static int lineHeight = ScreenMetrics.menuHeight;
    final int pageWidth;
    String url = "";

    Metrics(int pageWidth) {
        this.pageWidth = pageWidth;
        BitmapFont font = PageCommandReader.getStyle(ScreenMetrics.height > 150 ? 2 : 1);
        if (font != null) {
            lineGap = font.getHeight() + 6;
        }
    }

    final void update(String url) {
        this.url = url;
        THJava.redraw();
    }
}
