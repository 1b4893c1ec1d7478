package unnamed;

/**
 * One piece of a message drawn at x, y (relative to the message top): kind 1 is text, 2 link text,
 * 3 the time label.
 */
public class TextRun {
    public int kind;
    public String text;
    public int x;
    public int y;

    public TextRun(int kind, String text) {
        this.kind = kind;
        this.text = text;
    }
}
