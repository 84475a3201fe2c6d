/*
 * Specializes OpfParser for EPUB packages: meta elements are skipped, manifest items still become
 * chapters, and the item with the NCX media type supplies the NCX href stored on the
 * EpubPublication. A manifest without such an item is rejected once it has been read.
 */
package com.beldaza.reader.core.parser.epub;

import com.beldaza.reader.core.parser.OpfParser;
import com.beldaza.reader.core.parser.TagReader;
import com.beldaza.reader.core.model.EpubPublication;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.XmlUtils;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class PackageParser extends OpfParser {

    public PackageParser(EpubPublication publication) {
        super(publication);
    }

    public EpubPublication getBook() {
        return (EpubPublication) publication;
    }

    //==========================================================================
    // OPF: Metadata
    //==========================================================================

    @Override
    protected void parseMetaTag(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {
        // Just skip it
        XmlUtils.skipElement(parser);
    }

    //==========================================================================
    // OPF: Manifest
    //==========================================================================

    @Override
    protected void parseManifest(XmlPullParser parser, TagReader tr2) throws IOException, XmlPullParserException {
        // Parse manifest
        super.parseManifest(parser, tr2);

        // Post condition
        if (this.getBook().getNcxHref() == null) {
            // NcxParser.parseNcx later reads this href, so a package that reaches here without one
            // stops the parse.
            throw new AppException("Missing NCX declaration");
        }
    }

    @Override
    protected void addManifestItem(String mediaType, TagReader tr2) {
        super.addManifestItem(mediaType, tr2);

        // The base call runs first, but the NCX media type is not a chapter type, so the NCX never
        // becomes a chapter. With several NCX items, the last one read wins.
        if (mediaType.equals("application/x-dtbncx+xml")) {
            // Extract NCX info
            String href = tr2.getAttribute("href");
            this.getBook().setNcxHref(href);
        }
    }
}
