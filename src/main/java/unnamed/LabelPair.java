/*
 * Holds a label, its value and a ready flag that starts false; the static methods only report the
 * class as loaded under its tag.
 */
package unnamed;

import multime.MultiME;

public class LabelPair
{
    public String label;
    public String value;
    public boolean ready;

    static {
        MultiME.classLoaded("dr");
    }
    
    public LabelPair(String label, String value) {
        this.ready = false;
        this.label = label;
        this.value = value;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("dr");
    }

    public static void staticSuperCleaningRoutine() {}
}
