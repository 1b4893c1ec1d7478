package unnamed;

final class UrlUtil {
    /** Whether two addresses name the same page, whatever their scheme, "www." or final slash. */
    static boolean matches(String a, String b) {
        return a != null && b != null && strip(a).equals(strip(b));
    }

    private static String strip(String url) {
        url = url.toLowerCase().trim();
        int scheme = url.indexOf("://");
        if (scheme >= 0) {
            url = url.substring(scheme + 3);
        }
        if (url.startsWith("www.")) {
            url = url.substring(4);
        }
        return url.endsWith("/") ? url.substring(0, url.length() - 1) : url;
    }
}
