package com.beldaza.reader.core.util;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.startup.search.NodeStore;

import android.graphics.Bitmap;
import android.util.LruCache;

import java.util.ArrayList;
import java.util.HashMap;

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

    private final HashMap<String, ArrayList<Category>> layouts = new HashMap<String, ArrayList<Category>>();
    private boolean refreshNeeded;
    private static Category recommended;

    public Bitmap get(String isbn) {
        return cache.get(isbn);
    }

    public Bitmap getCover(String isbn) {
        return get(isbn);
    }

    public synchronized void put(String isbn, Bitmap bitmap) {
        if (bitmap != null) {
            refreshNeeded |= cache.put(isbn, bitmap) == null;
        }
    }

    /**
     * True once after covers that were not cached before have arrived.
     */
    public synchronized boolean isRefreshNeeded() {
        boolean needed = refreshNeeded;
        refreshNeeded = false;
        return needed;
    }

    public void clear() {
        cache.evictAll();
        layouts.clear();
        recommended = null;
    }

    /**
     * The shop's lists of one layout (e.g. "device.shop.highlight"), premium or not.
     */
    public ArrayList<Category> getLayouts(boolean premium, String layout) {
        return layouts.get(premium + "/" + layout);
    }

    public void putLayouts(boolean premium, String layout, ArrayList<Category> lists) {
        layouts.put(premium + "/" + layout, lists);
    }

    public void storeLists(boolean premium, String layout, ArrayList<Category> lists) {
        putLayouts(premium, layout, lists);
    }

    /**
     * The books recommended to the user, kept for the home screen.
     */
    public static Category getCachedCategory() {
        return recommended;
    }

    public static void cacheCategory(Category category) {
        recommended = category;
    }

    public static void cacheRecommended(Category category) {
        cacheCategory(category);
    }
}
