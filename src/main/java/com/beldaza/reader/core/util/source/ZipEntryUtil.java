/*
 * Reads a downloaded book's zip, decrypting the entries whose comment marks them encrypted as they
 * are read and passing the others through unchanged; isZipEntry tells a zip in this form by its
 * marker entry.
 */
package com.beldaza.reader.core.util.source;

import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.AppException;

import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * A book as the device keeps it after download (see util.zip.ZipEntryUtil): entries marked
 * encrypted are decrypted with the device cipher as they are read.
 */
public class ZipEntryUtil extends ZipFileSource {

    public ZipEntryUtil(ZipFile zip) {
        super(zip);
    }

    public static boolean isZipEntry(ZipFile zip) {
        return zip.getEntry(com.beldaza.reader.core.util.zip.ZipEntryUtil.MARKER) != null;
    }

    private static boolean isEncrypted(ZipEntry entry) {
        return com.beldaza.reader.core.util.zip.ZipEntryUtil.ENCRYPTED_COMMENT.equals(entry.getComment());
    }

    @Override
    public long getSize(String key) {
        ZipEntry entry = zip.getEntry(key);
        // An encrypted entry's recorded size is that of its stored bytes, not of the decrypted
        // content, so the entry is decrypted whole and its bytes counted; plain entries use the
        // zip's recorded size.
        if (entry != null && isEncrypted(entry)) {
            return read(key).length;
        }
        return super.getSize(key);
    }

    @Override
    public InputStream openStream(String key) {
        ZipEntry entry = zip.getEntry(key);
        if (entry == null) {
            return null;
        }
        try {
            InputStream in = zip.getInputStream(entry);
            // Decryption happens as the caller reads, and closing the CipherInputStream also
            // closes the entry stream under it.
            return isEncrypted(entry) ? new CipherInputStream(in, InstallationKeys.createCipher(Cipher.DECRYPT_MODE)) : in;
        } catch (IOException e) {
            throw new AppException(e);
        }
    }
}
