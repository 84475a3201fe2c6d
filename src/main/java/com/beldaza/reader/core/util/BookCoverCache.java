package com.beldaza.reader.core.util;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.startup.search.NodeStore;

import android.graphics.Bitmap;
import android.util.LruCache;

/**
 * Process-wide cache of cover bitmaps keyed by ISBN, bounded to an eighth of the heap.
 */
public class BookCoverCache {

    private static BookCoverCache instance;

    private final LruCache<String, Bitmap> cache = new LruCache<String, Bitmap>((int) (Runtime.getRuntime().maxMemory() / 8)) {
        @Override
        protected int sizeOf(String key, Bitmap value) {
            return value.getByteCount();
        }
    };

    private static NodeStore nodeCache;
    private static Book nodeCacheBook;

    /**
     * The parsed documents of the book being read, kept from one search in it to the next.
     */
    public static synchronized NodeStore getCache() {
        Book book = ReaderSettings.getInstance().getCurrentBook();
        if (nodeCache == null || nodeCacheBook != book) {
            nodeCache = new NodeStore(null, book);
            nodeCacheBook = book;
        }
        return nodeCache;
    }

    public static synchronized BookCoverCache getInstance() {
        if (instance == null) {
            instance = new BookCoverCache();
        }
        return instance;
    }

    public Bitmap get(String isbn) {
        return cache.get(isbn);
    }

    public void put(String isbn, Bitmap bitmap) {
        if (bitmap != null) {
            cache.put(isbn, bitmap);
        }
    }
}
