package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ItemInfo
{
    public String name;
    public long timestamp;
    public byte kind;
    public Vector children;
    public String path;
    public Vector entries;
    public int count;

    static {
        MultiME.classLoaded("ds");
    }
    
    /**
     * time is passed through MessageListView.millisSince and stored as timestamp. children starts
     * empty, while path and entries stay null.
     */
    public ItemInfo(String name, final int time, final byte kind) {
        this.children = new Vector();
        this.name = name;
        this.timestamp = MessageListView.millisSince(time);
        this.kind = kind;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ds");
    }

    public static void staticSuperCleaningRoutine() {}
}
