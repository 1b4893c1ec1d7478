package unnamed;

/** A link of a message: the runs start..end (indexes into the message's runs) and its target. */
public class LinkSpan {
    public int start;
    public int end;
    public String href;

    public LinkSpan(int start, int end) {
        this.start = start;
        this.end = end;
    }
}
