/*
 * Scans one tag's text from left to right, skips its name, then collects each attribute into a
 * Vector as a name="value" string.
 */
package unnamed;

import java.util.Vector;

/** Reads the attributes of one tag such as <a href='x' target=_top>. */
public class HtmlParser {

    /**
     * Returns each attribute as name="value", whatever quoting the tag used; an attribute
     * without a value gives name="".
     */
    public static Vector parse(String tag) {
        Vector attributes = new Vector();
        int length = tag.length();
        // Starts at 1 to step over the '<' at index 0, so <a href=x> skips "a" and then reads
        // href.
        int i = 1;
        // Skips the tag name.
        while (i < length && " \t\r\n>".indexOf(tag.charAt(i)) < 0) {
            ++i;
        }
        while (i < length) {
            char c = tag.charAt(i);
            // Whitespace, slashes and '>' between attributes are passed over, so <br/> yields no
            // attributes.
            if (c == ' ' || c == '\t' || c == '\r' || c == '\n' || c == '/' || c == '>') {
                ++i;
                continue;
            }
            int start = i;
            while (i < length && " \t\r\n=/>".indexOf(tag.charAt(i)) < 0) {
                ++i;
            }
            String name = tag.substring(start, i);
            String value = "";
            if (i < length && tag.charAt(i) == '=') {
                ++i;
                if (i < length && (tag.charAt(i) == '"' || tag.charAt(i) == '\'')) {
                    // The value runs to the next quote of the same kind. With no closing quote it
                    // takes the rest of the tag, and i then goes past length, which ends the loop.
                    int end = tag.indexOf(tag.charAt(i), i + 1);
                    if (end < 0) {
                        end = length;
                    }
                    value = tag.substring(i + 1, end);
                    i = end + 1;
                } else {
                    start = i;
                    // An unquoted value stops at whitespace or '>', so target=_top> gives _top.
                    while (i < length && " \t\r\n>".indexOf(tag.charAt(i)) < 0) {
                        ++i;
                    }
                    value = tag.substring(start, i);
                }
            }
            attributes.addElement(name + "=\"" + value + "\"");
        }
        return attributes;
    }
}
