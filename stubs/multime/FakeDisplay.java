/*
 * Stand-in for the merging tool's display wrapper: answers colour and alpha depth from the
 * phone's real Display.
 */
package multime;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class FakeDisplay {
    private final Display display;

    private FakeDisplay(Display display) {
        this.display = display;
    }

    public static FakeDisplay getDisplay(MIDlet midlet) {
        return new FakeDisplay(Display.getDisplay(midlet));
    }

    public int numColors() {
        return display.numColors();
    }

    public int numAlphaLevels() {
        return display.numAlphaLevels();
    }
}
