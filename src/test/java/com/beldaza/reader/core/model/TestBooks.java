/*
 * Builds the fixtures the other tests share. storeBook makes a Book from a JSON object with store
 * listing fields, naming it "Title " plus the ISBN so tests can check the title.
 * writeDownloadedEpub zips the rows of the EPUB table into the book's content file, encrypting
 * with the installation cipher, so a test can then open the book. In the table, the manifest lists
 * the second chapter before the first while the spine orders them the other way. The NCX nests one
 * entry pointing to an anchor inside chapter one.
 */
package com.beldaza.reader.core.model;

import android.content.Context;

import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.io.ZipEntryWriter;
import com.beldaza.reader.core.util.zip.ZipEntryUtil;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

import javax.crypto.Cipher;

import org.apache.commons.compress.archivers.zip.ZipArchiveEntry;
import org.apache.commons.compress.archivers.zip.ZipArchiveOutputStream;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The tests' books: a store book as the server describes it, and a small EPUB (container, OPF in
 * OEBPS/, NCX with a nested entry, two chapters) kept as a download leaves it on the device.
 */
public class TestBooks {

    /**
     * Public so the search test can compare the loaded page against its head. Its second paragraph
     * carries the "sec" anchor the NCX points to, and accented letters that only UTF-8 encoding
     * keeps.
     */
    public static final String CHAPTER_ONE = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>One</title></head>\n"
            + "<body><h1>Chapter One</h1><p>It was a bright cold day in April.</p>"
            + "<p id=\"sec\">The song was called Canción fría.</p></body></html>";

    /**
     * Each row is an entry name and its text content. mimetype comes first, as EPUB containers
     * require. The container names OEBPS/content.opf, and the OPF's hrefs are relative to OEBPS/.
     */
    private static final String[][] EPUB = {
        {"mimetype", "application/epub+zip"},
        {"META-INF/container.xml", "<?xml version=\"1.0\"?>\n"
            + "<container version=\"1.0\" xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\">"
            + "<rootfiles><rootfile full-path=\"OEBPS/content.opf\" media-type=\"application/oebps-package+xml\"/></rootfiles>"
            + "</container>"},
        {"OEBPS/content.opf", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<package xmlns=\"http://www.idpf.org/2007/opf\" version=\"2.0\" unique-identifier=\"id\">"
            + "<metadata xmlns:dc=\"http://purl.org/dc/elements/1.1/\"><dc:title>A Test Book</dc:title><meta name=\"cover\" content=\"c\"/></metadata>"
            + "<manifest>"
            + "<item id=\"ncx\" href=\"toc.ncx\" media-type=\"application/x-dtbncx+xml\"/>"
            + "<item id=\"ch2\" href=\"Text/ch2.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "<item id=\"ch1\" href=\"Text/ch1.xhtml\" media-type=\"application/xhtml+xml\"/>"
            + "</manifest>"
            + "<spine toc=\"ncx\"><itemref idref=\"ch1\"/><itemref idref=\"ch2\"/></spine>"
            + "</package>"},
        {"OEBPS/toc.ncx", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<ncx xmlns=\"http://www.daisy.org/z3986/2005/ncx/\" version=\"2005-1\">"
            + "<head><meta name=\"dtb:uid\" content=\"id\"/></head><docTitle><text>A Test Book</text></docTitle>"
            + "<navMap>"
            + "<navPoint id=\"n1\" playOrder=\"1\"><navLabel><text>Chapter One</text></navLabel><content src=\"Text/ch1.xhtml\"/>"
            + "<navPoint id=\"n2\" playOrder=\"2\"><navLabel><text>A Song</text></navLabel><content src=\"Text/ch1.xhtml#sec\"/></navPoint>"
            + "</navPoint>"
            + "<navPoint id=\"n3\" playOrder=\"3\"><navLabel><text>Chapter Two</text></navLabel><content src=\"Text/ch2.xhtml\"/></navPoint>"
            + "</navMap></ncx>"},
        {"OEBPS/Text/ch1.xhtml", CHAPTER_ONE},
        {"OEBPS/Text/ch2.xhtml", "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n"
            + "<html xmlns=\"http://www.w3.org/1999/xhtml\"><head><title>Two</title></head>\n"
            + "<body><h1>Chapter Two</h1><p>The clocks were striking thirteen.</p></body></html>"},
    };

    /**
     * The format argument lets tests make EPUB or PDF books from the same listing. Both timestamps
     * are epoch milliseconds.
     */
    public static Book storeBook(String isbn, String format) throws JSONException {
        return new Book(new JSONObject()
                .put("isbn", isbn).put("title", "Title " + isbn).put("author", "Ana Gil, Luis Paz")
                .put("publisher", "Pub").put("synopsis", "Syn").put("language", "spa")
                .put("format", format).put("ownership", "purchase")
                .put("dateTimestamp", 1700000000000L).put("publishTimeTimestamp", 1600000000000L));
    }

    /**
     * Writes the EPUB to the book's content file the way BookDownloadTask re-zips a download:
     * every entry through util.zip.ZipEntryUtil with the device cipher.
     */
    public static void writeDownloadedEpub(Book book, Context context) throws IOException {
        // FileOutputStream replaces whatever the content file held.
        ZipArchiveOutputStream zos = new ZipArchiveOutputStream(new BufferedOutputStream(new FileOutputStream(book.getContentFile(context))));
        // Compression level 0: the deflater stores data uncompressed.
        zos.setLevel(0);
        // One encrypting cipher from InstallationKeys serves every entry of the archive.
        Cipher cipher = InstallationKeys.createCipher(Cipher.ENCRYPT_MODE);
        for (String[] file : EPUB) {
            // Sizes are taken in UTF-8 bytes, not characters, which differ for the accented text
            // in chapter one.
            byte[] bytes = file[1].getBytes("UTF-8");
            // The entry type depends on the byte length and two false flags. The same type then
            // drives prepareEntry and createWriter, and the same flags appear in finishArchive.
            int type = ZipEntryUtil.getEntryType(false, false, bytes.length);
            ZipArchiveEntry entry = new ZipArchiveEntry(file[0]);
            // For every entry the order is prepare, put, write, finish the writer, then close the
            // entry.
            ZipEntryUtil.prepareEntry(zos, entry, bytes.length, type);
            zos.putArchiveEntry(entry);
            ZipEntryWriter writer = ZipEntryUtil.createWriter(type, zos, cipher, bytes.length);
            writer.write(bytes, 0, bytes.length);
            writer.finish();
            zos.closeArchiveEntry();
        }
        // The archive is finished with the helper before the stream is closed.
        ZipEntryUtil.finishArchive(zos, false, false);
        zos.close();
    }
}
