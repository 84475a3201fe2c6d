/*
 * Reads an OPF package document into a Publication. parsePublication opens the file, checks the
 * package root, then hands the parser, still on that start tag, to a PackageParser. Its
 * parsePackage dispatches metadata, manifest and spine children to the matching methods, and
 * subclasses plug in through parseMetaTag, parseManifest and addManifestItem. Each parse method
 * starts on its element's start tag and must leave the parser on that element's end tag, because
 * every caller's loop resumes with next().
 */
package com.beldaza.reader.core.parser;

import android.util.Xml;

import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.EpubPublication;
import com.beldaza.reader.core.model.Publication;
import com.beldaza.reader.core.parser.epub.PackageParser;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.XmlUtils;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public abstract class OpfParser {

    /**
     * Shared target of all parse steps; manifest items become chapters on it and spine itemrefs
     * become spine entries.
     */
    protected Publication publication;

    public OpfParser(Publication publication) {
        this.publication = publication;
    }

    public Publication getPublication() {
        return publication;
    }

    public static Publication parsePublication(BlobStore store, String opfPath) {
        InputStream input = store.openStream(opfPath);
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);

            parser.nextTag();

            // Check that the root element is of the correct type
            TagReader tr = new TagReader(parser);
            tr.requireStartTag("package");

            // The version attribute is read but not used
            tr.getAttribute("version");
            // The EpubPublication passed in is the one getPublication returns, so result and the
            // object that the parse fills are the same.
            EpubPublication publication  = new EpubPublication();
            OpfParser pp = new PackageParser(publication);
            Publication result = pp.getPublication();
            result.setPath(opfPath);

            pp.parsePackage(parser, store);
            return result;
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

    /**
     * Metadata and manifest may come in either order, but reaching spine ends the parse at once,
     * so nothing after spine is read. Example: a package holding metadata, manifest, spine and
     * guide reads three children and leaves guide unread.
     */
    public void parsePackage(XmlPullParser parser, BlobStore store) throws IOException, XmlPullParserException {
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            TagReader tr = new TagReader(parser);
            if (tr.isTag("metadata")) {
                this.parseMetadata(parser, tr);
            }
            else if (tr.isTag("manifest")) {
                this.parseManifest(parser, tr);
            }
            else if (tr.isTag("spine")) {
                this.parseSpine(parser, tr);
                return;
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }
        // Reached when the package element closes without a spine.
        throw new AppException("Malformed " + store.getName());
    }

    protected void parseMetadata(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {
        tr.requireStartTag("metadata");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            TagReader tr2 = new TagReader(parser);
            if (tr2.isTag("meta")) {
                this.parseMetaTag(parser, tr2);
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }
        // Confirms the loop stopped on metadata's own end tag, which holds only if every meta
        // handler consumed its element fully.
        tr.requireEndTag("metadata");
    }

    private void parseSpine(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {
        tr.requireStartTag("spine");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            TagReader tr2 = new TagReader(parser);
            if (tr2.isTag("itemref")) {
                // Add the item to the spine items list.
                String idref = tr2.getAttribute("idref");
                publication.addSpineItem(idref);
                // Moves to the itemref end tag so the loop's next() continues after it; this
                // expects itemref to be empty.
                parser.nextTag();
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }
        tr.requireEndTag("spine");
    }

    /**
     * Called with the parser on a meta start tag; implementations must leave it on that meta's end
     * tag.
     */
    protected abstract void parseMetaTag(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException;

    //==========================================================================
    // OPF: Manifest
    //==========================================================================

    protected void parseManifest(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {
        tr.requireStartTag("manifest");
        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() != XmlPullParser.START_TAG) continue;

            TagReader tr2 = new TagReader(parser);
            if (tr2.isTag("item")) {
                String mediaType = tr2.getAttribute("media-type");
                this.addManifestItem(mediaType, tr2);
                parser.nextTag();
            }
            else {
                XmlUtils.skipElement(parser);
            }
        }
        tr.requireEndTag("manifest");
    }

    protected void addManifestItem(String mediaType, TagReader tr2) {
        // mediaType must be non-null, since equals is called on it. Only XHTML and HTML items
        // become chapters; images, styles and the NCX are not added here.
        if (mediaType.equals("application/xhtml+xml") || mediaType.equals("text/html")) {
            String id = tr2.getAttribute("id");
            String href = tr2.getAttribute("href");
            Chapter chapter = new Chapter(publication, id, href, mediaType);
            publication.addChapter(chapter);
        }
    }
}
