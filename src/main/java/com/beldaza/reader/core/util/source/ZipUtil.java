/*
 * Checks whether a file looks like a zip by its first bytes and opens it as a ZipFile, turning
 * open failures into AppException.
 */
package com.beldaza.reader.core.util.source;

import com.beldaza.reader.core.util.AppException;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipFile;

public class ZipUtil {

    /**
     * True when the file starts with a zip local file header ("PK\3\4").
     */
    public static boolean isZip(File file) {
        byte[] magic = new byte[4];
        try {
            InputStream in = new FileInputStream(file);
            try {
                // A read returning fewer than four bytes, as for a shorter file, counts as not a
                // zip, as does any open or read failure caught below.
                return in.read(magic) == 4 && magic[0] == 'P' && magic[1] == 'K' && magic[2] == 3 && magic[3] == 4;
            } finally {
                in.close();
            }
        } catch (IOException e) {
            return false;
        }
    }

    public static ZipFile open(File file) {
        try {
            return new ZipFile(file);
        } catch (IOException e) {
            throw new AppException(e);
        }
    }
}
