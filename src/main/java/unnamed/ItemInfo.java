package unnamed;

import java.util.Vector;

import multime.MultiME;

public class ItemInfo
{
    public String name;
    public long timestamp;
    public byte kind;
    public Vector runs;
    public String timeLabel;
    public Vector links;
    public int height;

    static {
        MultiME.classLoaded("ds");
    }
    
    /**
     * secondsAgo is passed through MessageListView.millisSince and stored as timestamp. runs starts
     * empty, while timeLabel and links stay null.
     */
    public ItemInfo(String name, final int secondsAgo, final byte kind) {
        this.runs = new Vector();
        this.name = name;
        this.timestamp = MessageListView.millisSince(secondsAgo);
        this.kind = kind;
    }

    public static void staticClinitSuperClone() {
        MultiME.classLoaded("ds");
    }

    public static void staticSuperCleaningRoutine() {}
}
