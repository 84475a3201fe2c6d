/*
 * Small helpers for XmlPullParser-based parsing: skipping an element with all its children, and
 * taking the namespace prefix from a tag name.
 */
package com.beldaza.reader.core.util;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class XmlUtils {

    /**
     * Counts depth from the current start tag. For <a><b/></a> started at a, b's start raises
     * depth to 2, b's end lowers it to 1 and a's end to 0, leaving the parser on a's END_TAG.
     */
    public static void skipElement(XmlPullParser parser) throws IOException, XmlPullParserException {

        if (parser.getEventType() != XmlPullParser.START_TAG)
            throw new AppException("Bad XML");       // the Start element is already consumed

        int depth = 1;
        while (true) {
            switch (parser.next()) {
                case XmlPullParser.START_TAG     : depth++; break;
                case XmlPullParser.END_TAG       : depth--; break;
            }
            if (depth == 0) break;
        }

        if (parser.getEventType() != XmlPullParser.END_TAG)
            throw new AppException("Bad XML");
    }

    /**
     * Keeps the colon: "dc:title" gives "dc:", and "title" gives an empty string.
     */
    public static String extractPrefix(String tag) {
        int colon = tag.indexOf(':');
        String prefix = "";
        if (colon != -1) {
            prefix = tag.substring(0, colon+1);
        }
        return prefix;
    }
}
