// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.util;

import com.radaee.pdf.Document;

import java.io.IOException;
import java.io.RandomAccessFile;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): a read-only stream over a
 * plain PDF file.
 */
public class PDFFileStream implements Document.PDFStream {
    private final String path;
    private RandomAccessFile file;

    public PDFFileStream(String path) {
        this.path = path;
    }

    @Override
    public boolean open() {
        try {
            file = new RandomAccessFile(path, "r");
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    @Override
    public void close() {
        if (file != null) {
            try {
                file.close();
            } catch (IOException ignored) {}
            file = null;
        }
    }

    @Override
    public boolean writeable() {
        return false;
    }

    @Override
    public int get_size() {
        try {
            return (int) file.length();
        } catch (IOException e) {
            return -1;
        }
    }

    @Override
    public int read(byte[] buf) {
        try {
            return Math.max(file.read(buf), 0);
        } catch (IOException e) {
            return 0;
        }
    }

    @Override
    public int write(byte[] buf) {
        return 0;
    }

    @Override
    public void seek(int pos) {
        try {
            file.seek(pos);
        } catch (IOException ignored) {}
    }

    @Override
    public int tell() {
        try {
            return (int) file.getFilePointer();
        } catch (IOException e) {
            return 0;
        }
    }
}
