package com.beldaza.reader.core.startup;

import android.content.Context;

import com.beldaza.reader.core.util.AppException;

import java.io.File;
import java.io.IOException;

/**
 * Scratch files in the app's cache folder, on the same storage as the books, so a finished
 * download can be renamed into place.
 */
public class StorageHelper {

    protected File directory;

    private StorageHelper(File directory) {
        this.directory = directory;
    }

    public static StorageHelper getStorage(Context context) {
        return new StorageHelper(context.getCacheDir());
    }

    public File createTempFile(String prefix) {
        try {
            return File.createTempFile(prefix, null, directory);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }
}
