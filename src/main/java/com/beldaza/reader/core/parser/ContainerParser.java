/*
 * Locates an EPUB's OPF package document through META-INF/container.xml and builds a publication
 * from it. readEpub calls findRootFilePath, which walks from container to rootfiles and returns
 * the full-path of the first rootfile whose media type is the OPF package type. That path goes to
 * OpfParser, and display options and the NCX are then applied to the same object before finish is
 * called. Parse and I/O failures surface as AppException.
 */
package com.beldaza.reader.core.parser;

import android.util.Xml;

import com.beldaza.reader.core.model.EpubPublication;
import com.beldaza.reader.core.model.Publication;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.XmlUtils;
import com.beldaza.reader.core.util.store.BlobStore;
import com.beldaza.reader.core.parser.epub.DisplayOptionsParser;
import com.beldaza.reader.core.parser.epub.NcxParser;

import java.io.IOException;
import java.io.InputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class ContainerParser {

    /**
     * Order matters: the NCX step reads the NCX href and the chapters that the OPF manifest
     * stored, so it must run after parsePublication. finish runs last, once layout and table of
     * contents are set.
     */
    public static Publication readEpub(BlobStore store) {
        String opfFilePath = findRootFilePath(store);
        Publication publication = OpfParser.parsePublication(store, opfFilePath);

        if (publication instanceof EpubPublication) {
            publication.setFixedLayout(DisplayOptionsParser.isFixedLayout(store));
            NcxParser.parseNcx(store, (EpubPublication) publication);
            publication.finish();
        }
        else {
            publication = null;
        }

        return publication;
    }


    /**
     * Parses the contents of the container.xml file, find the path of the OPF
     */
    public static String findRootFilePath(BlobStore store) {
        InputStream input = store.openStream("META-INF/container.xml");
        try {
            XmlPullParser parser = Xml.newPullParser();
            // With namespace processing off, getName returns the raw qualified name, which is what
            // TagReader compares against.
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(input, null);

            parser.nextTag();

            // Check that the root element is of the correct type
            TagReader tr = new TagReader(parser);
            tr.requireStartTag("container");

            // Only the first rootfiles element is used; any other child of container is skipped
            // whole.
            while (parser.next() != XmlPullParser.END_TAG) {
                // Ignore things that aren't tags.
                if (parser.getEventType() !=  XmlPullParser.START_TAG) continue;

                tr = new TagReader(parser);
                if (tr.isTag("rootfiles")) {
                    return findRootFile(parser, tr);
                }

                XmlUtils.skipElement(parser);
            }
            throw new AppException("Malformed META-INF/container.xml");
        }
        catch (IOException e) {
            throw new AppException(e);
        }
        catch (XmlPullParserException e) {
            throw new AppException(e);
        }
        finally {
            // Runs on every exit, including the return from inside the loop; a failing close is
            // also rethrown as AppException.
            try {
                input.close();
            }
            catch (IOException e) {
                throw new AppException(e);
            }
        }
    }


    /**
     * Expects the parser on the rootfiles start tag. The first matching rootfile wins, and a match
     * with no full-path attribute yields null.
     */
    private static String findRootFile(XmlPullParser parser, TagReader tr) throws IOException, XmlPullParserException {
        tr.requireStartTag("rootfiles");

        while (parser.next() != XmlPullParser.END_TAG) {
            if (parser.getEventType() !=  XmlPullParser.START_TAG) continue;

            TagReader tr2 = new TagReader(parser);
            if (tr2.isTag("rootfile")) {
                String mediaType = tr2.getAttribute("media-type");
                if ("application/oebps-package+xml".equals(mediaType)) {
                    return tr2.getAttribute("full-path");
                }
            }

            XmlUtils.skipElement(parser);
        }
        throw new AppException("Malformed META-INF/container.xml");
    }


}
