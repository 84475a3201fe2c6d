package com.beldaza.reader.core.util.source;

import java.util.zip.ZipFile;

/**
 * A zipped book imported from a local file.
 */
public class ZipEntrySource extends ZipFileSource {

    public ZipEntrySource(ZipFile zip) {
        super(zip);
    }
}
