package unnamed;

/** An entry of the history, the favourites or the feeds. */
final class FeedItem {
    String title;
    String url;
    String info;
    String extra;
    byte[] icon;
    long timestamp;
    byte status;
}
