/*
 * Reads book content from a BlobStore, either as UTF-8 text or as raw bytes, and retries byte
 * reads under a chapter's base path. Store access is synchronized on this instance.
 */
package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.UnsupportedEncodingException;

public class ContentStore {

    protected BlobStore store;

    public ContentStore(BlobStore store) {
        this.store = store;
    }

    public BlobStore getStore() {
        return store;
    }

    /**
     * A missing key gives null, and the checked encoding error is rethrown as AppException.
     */
    public synchronized String readText(String key) {
        byte[] bytes = store.read(key);
        String text;
        if (bytes == null) {
            text = null;
        } else {
            try {
                text = new String(bytes, "UTF-8");
            } catch (UnsupportedEncodingException ex) {
                throw new AppException(ex);
            }
        }
        return text;
    }

    public synchronized long sizeOf(String key) {
        return store.getSize(key);
    }

    /**
     * Returns null when the store is closed or both lookups miss. The chapter is used only if the
     * direct read of absolutePath misses.
     */
    public synchronized byte[] readBytes(String absolutePath, Chapter chapter) {
        byte[] bytes = null;
        if (!store.isClosed()) {
            bytes = store.read(absolutePath);
            if (bytes == null) {
                String key = resolveKey(absolutePath, chapter);
                if (key != null) {
                    bytes = store.read(key);
                }
            }
        }
        return bytes;
    }

    /**
     * A base path of "OEBPS/" and a path of "img.png" give "OEBPS/img.png". An empty base path
     * gives null, so no retry read happens.
     */
    private static String resolveKey(String path, Chapter chapter) {
        String prefix = chapter.getBasePath();
        return prefix.equals("") ? null : prefix + path;
    }

}
