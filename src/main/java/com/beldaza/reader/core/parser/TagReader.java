/*
 * Wraps the parser's current start tag so callers can check and read elements by local name. Every
 * check prepends the prefix taken from that start tag's raw name, so the same prefix is used for
 * an element and its end tag.
 */
package com.beldaza.reader.core.parser;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class TagReader {

    protected XmlPullParser parser;
    protected String name;
    protected String prefix;

    /**
     * Fails unless the parser sits on a start tag; later parser moves do not change the stored
     * name.
     */
    public TagReader(XmlPullParser parser) throws XmlPullParserException {
        if (parser.getEventType() != XmlPullParser.START_TAG) {
            throw new AppException("Expected START_TAG");
        }
        this.parser = parser;
        this.name = parser.getName();
        this.prefix = XmlUtils.extractPrefix(this.name);
    }

    public void requireStartTag(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.START_TAG, null, this.prefix + name);
    }

    public void requireEndTag(String name) throws IOException, XmlPullParserException {
        parser.require(XmlPullParser.END_TAG, null, this.prefix + name);
    }

    public String getAttribute(String attribute) {
        return parser.getAttributeValue(null, attribute);
    }

    public boolean isTag(String localTagName) {
        return name.equals(prefix + localTagName);
    }
}
