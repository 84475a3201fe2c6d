/*
 * Adapts an AesFileDecryptor to the Document.PDFStream interface as a read-only stream. open
 * builds the decryptor from the path and key string given to the constructor, and size, read, seek
 * and tell delegate to it.
 */
package com.radaee.util;

import com.beldaza.reader.core.crypto.AesFileDecryptor;
import com.beldaza.reader.core.util.AppException;
import com.radaee.pdf.Document;

public class PDFAesEcbPkcs5PaddingStream implements Document.PDFStream {
    private String mCekBase64;
    private String mPath;

    private AesFileDecryptor mFileReader;

    @Override
    public boolean open() {
        try {
            mFileReader = new AesFileDecryptor(mPath, mCekBase64);
            mFileReader.open();
            return true;
        } catch (AppException e) {
            // Only AppException is turned into false; other exceptions pass to the caller.
            return false;
        }
    }

    @Override
    public void close() {
        if (mFileReader != null) {
            try {
                mFileReader.close();
            } catch (Exception ignored) {}
            mFileReader = null;
        }
    }

    @Override
    public boolean writeable() {
        return false;
    }

    @Override
    public int get_size() {
        // get_size, read, seek and tell need a successful open first, because mFileReader is null
        // before open and after close. Long lengths and positions are narrowed to int, so values
        // above Integer.MAX_VALUE wrap.
        return (int) mFileReader.getDecryptedLength();
    }

    @Override
    public int read(byte[] buf) {
        return (int) mFileReader.read(buf);
    }

    @Override
    public int write(byte[] buf) {
        throw new UnsupportedOperationException("write not implemented");
    }

    @Override
    public void seek(int pos) {
        mFileReader.seek(pos);
    }

    @Override
    public int tell() {
        return (int) mFileReader.getPosition();
    }

    public PDFAesEcbPkcs5PaddingStream(String path, String cek) {
        mPath      = path;
        mCekBase64 = cek;
    }
}
