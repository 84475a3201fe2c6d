package com.beldaza.reader.core.util.io;

import com.beldaza.reader.core.util.AppException;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Writes one zip entry's data, through the cipher when there is one.
 */
public class ZipEntryWriter {

    protected OutputStream out;
    protected Cipher cipher;

    public ZipEntryWriter(OutputStream out, Cipher cipher) {
        this.out = out;
        this.cipher = cipher;
    }

    public void write(byte[] bytes, int offset, int length) throws IOException {
        if (cipher == null) {
            out.write(bytes, offset, length);
        } else {
            byte[] encrypted = cipher.update(bytes, offset, length);
            if (encrypted != null) {
                out.write(encrypted);
            }
        }
    }

    /**
     * Writes the cipher's last block; the cipher is then ready for the next entry.
     */
    public void finish() throws IOException {
        if (cipher != null) {
            try {
                out.write(cipher.doFinal());
            } catch (GeneralSecurityException e) {
                throw new AppException(e);
            }
        }
    }
}
