package com.projectgoth.Roshan;

import java.util.Vector;

/** Splits a message body into text pieces and its link tags. */
public class MarkupTokenizer {

    /**
     * Returns the text between tags, each <a ...> tag and each </a> as separate Strings. Only
     * link tags count (any case); any other '<' stays text. A </a> without an open link is
     * dropped, and a link left open is closed at the end.
     */
    public static Vector tokenize(String body) {
        Vector tokens = new Vector();
        StringBuffer text = new StringBuffer();
        boolean open = false;
        int i = 0;
        while (i < body.length()) {
            int end = body.charAt(i) == '<' ? body.indexOf('>', i) : -1;
            String lookahead = end < 0 ? "" : body.substring(i, Math.min(body.length(), i + 4)).toLowerCase();
            boolean opening = lookahead.startsWith("<a ") || lookahead.startsWith("<a>");
            if (opening || lookahead.equals("</a>")) {
                if (text.length() > 0) {
                    tokens.addElement(text.toString());
                    text.setLength(0);
                }
                if (opening) {
                    if (open) {
                        tokens.addElement("</a>");
                    }
                    tokens.addElement("<a" + body.substring(i + 2, end + 1));
                } else if (open) {
                    tokens.addElement("</a>");
                }
                open = opening;
                i = end + 1;
            } else {
                text.append(body.charAt(i++));
            }
        }
        if (text.length() > 0) {
            tokens.addElement(text.toString());
        }
        if (open) {
            tokens.addElement("</a>");
        }
        return tokens;
    }
}
