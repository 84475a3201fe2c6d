/*
 * Stand-in for the shop's server (see README, "Stand-in server"): the book files it serves. An
 * EPUB is kept in stubs/server/data/books as its folder of files and zipped here (every entry
 * stored, the mimetype first); a PDF is kept as it is. Each file goes out encrypted with its
 * book's own AES key, AES/ECB/PKCS5Padding, the key sent Base64-encoded as "cek".
 */
package com.beldaza.shopserver;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

final class BookFiles {

    private BookFiles() {
    }

    static byte[] content(File file) throws IOException {
        if (!file.isDirectory()) return Files.readAllBytes(file.toPath());
        Path root = file.toPath();
        List<Path> paths;
        try (Stream<Path> walk = Files.walk(root)) {
            paths = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toCollection(ArrayList::new));
        }
        paths.sort((a, b) -> Boolean.compare(!a.endsWith("mimetype"), !b.endsWith("mimetype")));
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Path p : paths) {
                byte[] data = Files.readAllBytes(p);
                ZipEntry e = new ZipEntry(root.relativize(p).toString().replace(File.separatorChar, '/'));
                CRC32 crc = new CRC32();
                crc.update(data);
                e.setTime(p.toFile().lastModified());
                e.setMethod(ZipEntry.STORED);
                e.setSize(data.length);
                e.setCompressedSize(data.length);
                e.setCrc(crc.getValue());
                zip.putNextEntry(e);
                zip.write(data);
                zip.closeEntry();
            }
        }
        return out.toByteArray();
    }

    static byte[] encrypt(byte[] data, String cek) throws Exception {
        Cipher c = Cipher.getInstance("AES/ECB/PKCS5Padding");
        c.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(Base64.getDecoder().decode(cek), "AES"));
        return c.doFinal(data);
    }
}
