package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The soft-key bar at the bottom of the screen (softKeys: a label and a command on each side) and
 * the open command menu. While a popup is active, commands set for the page are kept and come
 * back when the popup closes.
 */
final class MenuHolder {
    static CommandMenu activeMenu = null;
    static final MenuHolder softKeys = new MenuHolder();

    final String[] labels = {"", ""};
    final int[] commands = {0, 0};
    private final String[] savedLabels = {"", ""};
    private final int[] savedCommands = {0, 0};

    /** Side 0 is the left soft key, 1 the right one. */
    final void setCommand(String label, int command, int side) {
        if (UiState.activePopup != null) {
            savedLabels[side] = label;
            savedCommands[side] = command;
        } else {
            labels[side] = label;
            commands[side] = command;
        }
        THJava.redraw();
    }

    final void save() {
        System.arraycopy(labels, 0, savedLabels, 0, 2);
        System.arraycopy(commands, 0, savedCommands, 0, 2);
    }

    final void restore() {
        System.arraycopy(savedLabels, 0, labels, 0, 2);
        System.arraycopy(savedCommands, 0, commands, 0, 2);
    }

    static void setMenu(CommandMenu menu) {
        activeMenu = menu;
        THJava.menuShown = menu != null;
        THJava.redraw();
    }

    final void paint(Graphics g, int width, int height) {
        paintKeys(g, width, height, labels[0], labels[1]);
    }

    static void paintKeys(Graphics g, int width, int height, String leftLabel, String rightLabel) {
        int barHeight = ScreenMetrics.menuHeight;
        int y = height - barHeight;
        g.setClip(0, 0, width, height);
        drawGradient(g, 0, y, width, barHeight, 0x148FC2, 0x0B4F80, 0, 0, 0, 0, 0);
        Font font = ScreenMetrics.titleFont;
        g.setFont(font);
        g.setColor(0xFFFFFF);
        g.drawString(leftLabel, 3, y + 2, Graphics.TOP | Graphics.LEFT);
        g.drawString(rightLabel, width - 3, y + 2, Graphics.TOP | Graphics.RIGHT);
    }

    /**
     * Fills the area with a vertical gradient from the top colour to the bottom colour; the last
     * five values (border, shadow, rounding, style, pattern) are 0 in every caller and mean none.
     */
    static void drawGradient(Graphics g, int x, int y, int width, int height, int topColor, int bottomColor,
            int border, int shadow, int rounding, int style, int pattern) {
        for (int i = 0; i < height; i++) {
            int red = mix(topColor >> 16, bottomColor >> 16, i, height);
            int green = mix(topColor >> 8, bottomColor >> 8, i, height);
            int blue = mix(topColor, bottomColor, i, height);
            g.setColor(red, green, blue);
            g.drawLine(x, y + i, x + width - 1, y + i);
        }
    }

    private static int mix(int from, int to, int step, int steps) {
        from &= 0xFF;
        to &= 0xFF;
        return steps <= 1 ? from : from + (to - from) * step / (steps - 1);
    }
}
