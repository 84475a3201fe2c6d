package com.beldaza.reader.core.util.zip;

import com.beldaza.reader.core.util.io.ZipEntryWriter;

import java.io.IOException;

import javax.crypto.Cipher;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;

/**
 * How a downloaded book is kept on the device: every entry encrypted with the device cipher and
 * marked so in its entry comment, except audio and video, which stay plain; a last entry, MARKER,
 * says the archive is in this form (util.source.ZipEntryUtil reads it).
 */
public class ZipEntryUtil {

    public static final int ENTRY_ENCRYPTED = 0;
    public static final int ENTRY_PLAIN = 1;
    public static final String ENCRYPTED_COMMENT = "encrypted";
    public static final String MARKER = "META-INF/device_content.txt";

    public static int getEntryType(boolean video, boolean audio, long size) {
        return video || audio ? ENTRY_PLAIN : ENTRY_ENCRYPTED;
    }

    public static void prepareEntry(ZipArchiveOutputStream zos, ZipArchiveEntry entry, long size, int type) {
        if (type == ENTRY_ENCRYPTED) {
            entry.setComment(ENCRYPTED_COMMENT);
        }
    }

    public static ZipEntryWriter createWriter(int type, ZipArchiveOutputStream zos, Cipher cipher, long size) {
        return new ZipEntryWriter(zos, type == ENTRY_ENCRYPTED ? cipher : null);
    }

    public static void finishArchive(ZipArchiveOutputStream zos, boolean video, boolean music) throws IOException {
        zos.putArchiveEntry(new ZipArchiveEntry(MARKER));
        zos.write(("video=" + video + "\nmusic=" + music + "\n").getBytes("UTF-8"));
        zos.closeArchiveEntry();
    }
}
