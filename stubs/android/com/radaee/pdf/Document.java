// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.pdf;

import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): a document. It reads the
 * whole file through the given stream, checks that it is a PDF and counts its page objects. It
 * renders nothing.
 */
public class Document {

    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");

    private int pageCount;

    /**
     * The bytes of a document, read by the engine.
     */
    public interface PDFStream {
        boolean open();

        void close();

        boolean writeable();

        int get_size();

        int read(byte[] buf);

        int write(byte[] buf);

        void seek(int pos);

        int tell();
    }

    /**
     * Returns 0 when the stream holds a PDF with pages, -10 when the stream cannot be read and -3
     * when what it holds is no PDF.
     */
    public int OpenStream(PDFStream stream, String password) {
        String text;
        try {
            int size = stream.get_size();
            if (size < 0) {
                return -10;
            }
            byte[] data = new byte[size];
            byte[] buf = new byte[8192];
            int done = 0;
            stream.seek(0);
            while (done < size) {
                int read = Math.min(stream.read(buf), size - done);
                if (read <= 0) {
                    return -10;
                }
                System.arraycopy(buf, 0, data, done, read);
                done += read;
            }
            text = new String(data, StandardCharsets.ISO_8859_1);
        } catch (RuntimeException e) {
            // A stream that did not open fails on its first call.
            return -10;
        }
        int header = text.indexOf("%PDF-");
        if (header < 0 || header > 1024) {
            return -3;
        }
        pageCount = 0;
        for (Matcher page = PAGE.matcher(text); page.find(); ) {
            pageCount++;
        }
        return pageCount > 0 ? 0 : -3;
    }

    public int GetPageCount() {
        return pageCount;
    }

    public void Close() {
        pageCount = 0;
    }
}
