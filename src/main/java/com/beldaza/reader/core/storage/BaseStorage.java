package com.beldaza.reader.core.storage;

import android.content.Context;

/**
 * Base of the stores that keep a book's data in files.
 */
public abstract class BaseStorage {

    protected Context context;

    public BaseStorage(Context context) {
        this.context = context;
    }
}
