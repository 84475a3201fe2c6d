/*
 * Decides whether the book uses fixed layout from an optional display-options file under META-INF.
 * Only the platform element named "*" is read, and inside it only the option named fixed-layout,
 * whose text decides the result. A missing file, a missing wildcard platform or a missing option
 * each give false.
 */
package com.beldaza.reader.core.parser.epub;

import android.util.Xml;

import com.beldaza.reader.core.parser.TagReader;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.XmlUtils;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class DisplayOptionsParser {

    public static boolean isFixedLayout(BlobStore store) {
        boolean fixedLayout = false;
        final String optionsFile = "META-INF/com.apple.ibooks.display-options.xml";
        InputStream input = store.openStream(optionsFile);
        // A null stream is taken to mean the file is absent, which keeps the default false instead
        // of failing.
        if (input != null) {
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(input, null);

                parser.nextTag();

                // Check that the root element is of the correct type
                TagReader tr = new TagReader(parser);
                tr.requireStartTag("display_options");

                while (parser.next() != XmlPullParser.END_TAG) {
                    // Ignore things that aren't tags.
                    if (parser.getEventType() != XmlPullParser.START_TAG) continue;

                    tr = new TagReader(parser);
                    if (tr.isTag("platform")) {
                        String name = tr.getAttribute("name");
                        if (name != null && name.equals("*")) {
                            fixedLayout = readFixedLayout(parser, tr);
                            // The first wildcard platform settles the answer; the rest of the file
                            // is not read, and the finally block still closes the stream.
                            break;
                        }
                    }

                    XmlUtils.skipElement(parser);
                }
            }
            catch (IOException e) {
                throw new AppException(e);
            }
            catch (XmlPullParserException e) {
                throw new AppException(e);
            }
            finally {
                try {
                    input.close();
                }
                catch (IOException e) {
                    throw new AppException(e);
                }
            }
        }

        return fixedLayout;
    }

    private static boolean readFixedLayout(XmlPullParser parser, TagReader tr)
            throws IOException, XmlPullParserException {

        boolean fixedLayout = false;
        tr.requireStartTag("platform");
        while (parser.next() != XmlPullParser.END_TAG) {
            // Ignore things that aren't tags.
            if (parser.getEventType() != XmlPullParser.START_TAG) {
                continue;
            }

            TagReader option = new TagReader(parser);
            if (option.isTag("option")) {
                // Get the name attribute
                String name = option.getAttribute("name");
                if ("fixed-layout".equals(name)) {
                    // The option's text must follow its start tag directly. Boolean.parseBoolean
                    // ignores case, so "TRUE" gives true, while "yes" or " true" with a leading
                    // space give false; an empty option leaves false.
                    if (parser.next() == XmlPullParser.TEXT)
                        fixedLayout = Boolean.parseBoolean(parser.getText());
                    return fixedLayout;
                }
            }

            XmlUtils.skipElement(parser);
        }
        // Reached when platform closes with no fixed-layout option.
        tr.requireEndTag("platform");

        return fixedLayout;
    }
}
