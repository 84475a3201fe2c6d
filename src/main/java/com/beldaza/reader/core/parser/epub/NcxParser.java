/*
 * Builds the table of contents from the NCX file named in the manifest. parseNcx finds navMap
 * under the ncx root, parseNavMap walks its top-level navPoints, and parseNavPoint recurses into
 * nested ones. Each labelled point whose target matches a chapter is added to the publication's
 * TOC tree, and untitled chapters take the label as their title. All methods share one pull
 * parser, and each leaves it on its element's end tag.
 */
package com.beldaza.reader.core.parser.epub;

import android.util.Xml;

import com.beldaza.reader.core.parser.TagReader;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.EpubPublication;
import com.beldaza.reader.core.model.TocEntry;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.XmlUtils;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class NcxParser {

    public static void parseNcx(BlobStore store, EpubPublication publication) {
        // Set by PackageParser from the manifest, which rejects a package without one.
        String ncxHref = publication.getNcxHref();
        InputStream ncxInput = store.openStream(ncxHref);

        // If the NCX stream is null, nothing is added and no error is raised.
        if (ncxInput != null) {
            // This base is passed along with every src to findChapter.
            String baseUrl = IOUtil.getBaseUrl(ncxHref);
            try {
                XmlPullParser parser = Xml.newPullParser();
                parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
                parser.setInput(ncxInput, null);

                parser.nextTag();

                // Check that the root element is of the correct type
                TagReader tr = new TagReader(parser);
                tr.requireStartTag("ncx");

                while (parser.next() != XmlPullParser.END_TAG) {
                    // Ignore things that aren't tags.
                    if (parser.getEventType() !=  XmlPullParser.START_TAG) continue;

                    tr = new TagReader(parser);
                    if (tr.isTag("navMap")) {
                        parseNavMap(parser, publication, baseUrl, tr);
                        return;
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
                    ncxInput.close();
                }
                catch (IOException e) {
                    throw new AppException(e);
                }
            }
            // Runs only when ncx closes with no navMap; a found navMap returns before here.
            throw new AppException("Malformed NCX " + store.getName());
        }
    }

    private static void parseNavMap(XmlPullParser parser, EpubPublication publication, String baseUrl, TagReader tr) throws IOException, XmlPullParserException {

        tr.requireStartTag("navMap");

        while (parser.next() != XmlPullParser.END_TAG) {
            // Ignore things that aren't tags.
            if (parser.getEventType() !=  XmlPullParser.START_TAG) continue;

            TagReader child = new TagReader(parser);
            if (child.isTag("navPoint")) {
                parseNavPoint(parser, publication, baseUrl, child, null);
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }

        tr.requireEndTag("navMap");
    }

    /**
     * rootPoint is the parent entry, and it is null for top-level points. currentPoint stays null
     * until this point's label resolves to a chapter, and nested navPoints are attached under it.
     * For example, a nested point that appears before the label, or one under a label whose src
     * matches no chapter, is added at top level instead.
     */
    private static void parseNavPoint(XmlPullParser parser, EpubPublication publication, String baseUrl, TagReader tr, TocEntry rootPoint) throws IOException, XmlPullParserException {
        tr.requireStartTag("navPoint");

        TocEntry currentPoint = null;
        while (parser.next() != XmlPullParser.END_TAG) {
            // Ignore things that aren't tags.
            if (parser.getEventType() !=  XmlPullParser.START_TAG) continue;

            TagReader child = new TagReader(parser);
            if (child.isTag("navLabel")) {
                String text = parseNavLabel(parser, child);

                // Assumes content directly follows navLabel; this moves onto its start tag to read
                // src.
                parser.nextTag();
                TagReader content = new TagReader(parser);
                String url = content.getAttribute("src");
                Chapter chapter = publication.findChapter(baseUrl, url);

                if (chapter != null) {
                    if (rootPoint != null)
                        currentPoint = publication.getTocTree().addChildEntry(rootPoint, chapter, text, url, false);
                    else
                        currentPoint = publication.getTocTree().addEntry(chapter, text, url, false);

                    // Only fills a missing title, so the first label pointing at a chapter wins
                    // over later ones.
                    if (chapter.getTitle() == null)
                        chapter.setTitle(text);
                }

                // Moves to content's end tag, which expects content to be empty.
                parser.nextTag();
            }
            else if (child.isTag("navPoint")) {
                parseNavPoint(parser, publication, baseUrl, child, currentPoint);
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }

        tr.requireEndTag("navPoint");
    }

    /**
     * Expects navLabel to hold exactly one text element and nothing else; leaves the parser on
     * navLabel's end tag.
     */
    private static String parseNavLabel(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {

        String text;

        tr.requireStartTag("navLabel");
        parser.nextTag();

        TagReader textTag = new TagReader(parser);
        textTag.requireStartTag("text");
        text = parser.nextText();
        textTag.requireEndTag("text");

        parser.nextTag();

        tr.requireEndTag("navLabel");
        return text;
    }

}
