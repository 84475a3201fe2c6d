/*
 * Serves a book's entries from an open zip by entry name; read loads a whole entry through
 * openStream, which subclasses override to change how entry bytes become content.
 */
package com.beldaza.reader.core.util.source;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A book whose content file is a plain zip (an EPUB as published).
 */
public class ZipFileSource implements BlobStore {

    protected ZipFile zip;
    protected boolean closed;

    public ZipFileSource(ZipFile zip) {
        this.zip = zip;
    }

    @Override
    public byte[] read(String key) {
        InputStream in = openStream(key);
        return in == null ? null : IOUtil.readAll(in);
    }

    @Override
    public long getSize(String key) {
        ZipEntry entry = zip.getEntry(key);
        // The zip's recorded uncompressed size, which is itself -1 when the archive does not
        // record it.
        return entry == null ? -1 : entry.getSize();
    }

    @Override
    public boolean isClosed() {
        return closed;
    }

    @Override
    public InputStream openStream(String key) {
        ZipEntry entry = zip.getEntry(key);
        try {
            // A missing entry gives null, while an I/O failure on an existing one is rethrown as
            // AppException.
            return entry == null ? null : zip.getInputStream(entry);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }

    @Override
    public String getName() {
        // Only the archive's file name, without the folders above it.
        return new File(zip.getName()).getName();
    }
}
