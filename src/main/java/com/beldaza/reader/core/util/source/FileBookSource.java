/*
 * Serves a book's files straight from the file system, each key being a path relative to a base
 * folder; read and getSize use the same lookup as openStream, and a key that names no regular file
 * counts as missing.
 */
package com.beldaza.reader.core.util.source;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.store.BlobStore;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.InputStream;

/**
 * A book kept as plain files: paths are read from the folder of the content file.
 */
public class FileBookSource implements BlobStore {

    protected File file;

    public FileBookSource(File file) {
        this.file = file;
    }

    /**
     * The base is the file itself when it is a folder, else the folder holding it: file
     * /books/a/content.opf with key OEBPS/ch1.html gives /books/a/OEBPS/ch1.html.
     */
    private File resolve(String key) {
        return new File(file.isDirectory() ? file : file.getParentFile(), key);
    }

    @Override
    public byte[] read(String key) {
        InputStream in = openStream(key);
        return in == null ? null : IOUtil.readAll(in);
    }

    @Override
    public long getSize(String key) {
        File entry = resolve(key);
        return entry.isFile() ? entry.length() : -1;
    }

    @Override
    public boolean isClosed() {
        return false;
    }

    @Override
    public InputStream openStream(String key) {
        File entry = resolve(key);
        try {
            return entry.isFile() ? new FileInputStream(entry) : null;
        } catch (FileNotFoundException e) {
            throw new AppException(e);
        }
    }

    @Override
    public String getName() {
        return file.getName();
    }
}
