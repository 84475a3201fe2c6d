package com.beldaza.reader.core.util.store;

import java.io.InputStream;

/**
 * Read access to the files of an opened book, by path inside the book ("META-INF/container.xml").
 */
public interface BlobStore {

    /**
     * Null for a missing entry.
     */
    byte[] read(String key);

    /**
     * The size of an entry, -1 for a missing one.
     */
    long getSize(String key);

    boolean isClosed();

    /**
     * Null for a missing entry.
     */
    InputStream openStream(String key);

    String getName();
}
