package unnamed;

/** The Bookmarks popup: adds the page to the favourites, or shows the favourites. */
final class Bookmarks {
    static void open(String url, boolean show) {
        if (show) {
            Network.reader.navigate(0);
            return;
        }
        AppStorage storage = PageCommandReader.storage;
        storage.findFavorite(url);
        if (!storage.favoriteFound) {
            PageModel page = PageCommandReader.currentPage;
            storage.addFavorite(page.title != null && page.title.length() > 0 ? page.title : url, url, page.data, true);
            storage.saveFavorites();
            AlertScreen.show("Bookmarks", "Added to your favorites: " + url);
        }
    }
}
