package unnamed;

/** The matched part of a highlighted link's text: start index and length. */
final class Selection {
    static int start = 0;
    static int length = 0;
}
