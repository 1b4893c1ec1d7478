/*
 * Draws a bar as wide as the screen whose filled part tracks a percentage, with the percentage at
 * the right and "Loading..." text that flips from white to black where the fill ends. The bar
 * height and text width are measured once from the current style font and kept in static fields.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;

import multime.MultiME;

/**
 * Displays a progress (percentage value) in a form of rectangle
 */
public final class ProgressBar {
    /**
     * Zero until the first paint with an active style measures the font; shared by all bars.
     */
    private static short barHeight = 0;
    int barWidth;
    private int fillWidth;
    private String label = "0%";
    short basePercent, percent, lastPercent;
    static int loadingTextWidth = 0;

    public ProgressBar() {
        barWidth = THJava.app.getPageCanvas().getScreenWidth();
        fillWidth = 0;
    }

    /**
     * Sets the current percentage. Range should be 0 to 100.
     */
    public final void setProgress(int p) {
        if (p > 100) {
            p = 100;
        }
        // Width of the filled part in pixels; at a bar width of 240, p = 50 gives 120 and the
        // label "50%".
        fillWidth = (p * barWidth) / 100;
        label = p + "%";
        percent = (short)p;
    }

    /**
     * Render current percentage to the screen
     */
    public final void paint(Graphics g) {
        // Nothing is drawn until a style is active, because the font metrics come from it.
        if (!visible) return;
        if (PageCommandReader.activeStyle == null) return;
        if (loadingTextWidth <= 0 && PageCommandReader.activeStyle != null) {
            // Uses style 2 on canvases taller than 150 pixels and style 1 otherwise.
            BitmapFont measureFont = PageCommandReader.getStyle(THJava.app.getPageCanvas().height >
                                                     150 ? 2 : 1);
            barHeight = (short) (measureFont.getAscent() - measureFont.getDescent() + 6);
            loadingTextWidth = measureFont.bytesWidth(BitmapFont.encode("Loading..."));
        }
        lastPercent = percent;
        BitmapFont font;
        int textWidth, x, clipX = g.getClipX(), clipY = g.getClipY(), clipW = g.getClipWidth(), clipH = g.getClipHeight();
        g.setColor(0x0);
        g.drawRect(0, 0, barWidth - 1, barHeight - 1);
        g.setColor(0xffffff);
        g.fillRect(1, 1, barWidth - 2, barHeight - 2);
        g.setColor(0x3366cc);
        g.fillRect(1, 1, fillWidth - 2, barHeight - 2);
        font = PageCommandReader.getStyle(THJava.app.getPageCanvas().height > 150 ? 2 : 1);
        textWidth = font.bytesWidth(BitmapFont.encode(label));
        x = barWidth - textWidth;
        g.setColor(0x000000);
        font.drawString(g, label, barWidth - textWidth - 10, font.getAscent() + 3);
        g.setColor(0xffffff);
        // "Loading..." is drawn twice at the same spot, in white clipped to the filled part and in
        // black clipped to the rest, so the text stays readable across the fill edge.
        g.setClip(1, 1, fillWidth - 2, barHeight - 2);
        // Centres the text in the space left of the percentage label. With a bar width of 240, a
        // label width of 30 and a text width of 60: x = 210 and (210 - 60) >> 1 = 75.
        x = x > loadingTextWidth ? (x - loadingTextWidth) >> 1 : 0;
        font.drawString(g, "Loading...", x, font.getAscent() + 3);
        g.setColor(0);
        g.setClip(fillWidth - 1, 1, barWidth - fillWidth, barHeight - 2);
        font.drawString(g,"Loading...", x, font.getAscent() + 3);
        // Restores the caller's clip, which the two clipped draws above replaced.
        g.setClip(clipX, clipY, clipW, clipH);
    }
    
    public static boolean visible=false;
    
    public static void staticClinitSuperClone() {
        MultiME.classLoaded("bk");
        barHeight = 0;
        loadingTextWidth = 0;
        visible = false;
    }
    
    public static void staticSuperCleaningRoutine() {
        barHeight = 0;
        loadingTextWidth = 0;
        visible = false;
    }
    
    static {
        MultiME.classLoaded("bk");
    }
}
