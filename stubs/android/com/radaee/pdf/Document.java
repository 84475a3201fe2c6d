// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.pdf;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): a document. It reads the
 * whole file through the given stream, checks that it is a PDF and counts its pages from the page
 * tree. It renders nothing.
 */
public class Document {

    private static final Pattern PAGES = Pattern.compile("/Type\\s*/Pages\\b");
    private static final Pattern COUNT = Pattern.compile("/Count\\s+(\\d+)");
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page\\b");
    private static final Pattern OBJECT_STREAM = Pattern.compile("/Type\\s*/ObjStm\\b");
    private static final Pattern STREAM_START = Pattern.compile("stream\r?\n");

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
        pageCount = countPages(text);
        return pageCount > 0 ? 0 : -3;
    }

    public int GetPageCount() {
        return pageCount;
    }

    public void Close() {
        pageCount = 0;
    }

    /**
     * The root of the page tree holds the largest /Count. A file whose page tree sits in
     * compressed object streams is searched again in their inflated text; the page objects are
     * counted when no tree is found.
     */
    private static int countPages(String text) {
        int count = countInPageTree(text);
        if (count == 0) {
            count = countInPageTree(inflateObjectStreams(text));
        }
        if (count == 0) {
            Matcher page = PAGE.matcher(text);
            while (page.find()) {
                count++;
            }
        }
        return count;
    }

    private static int countInPageTree(String text) {
        int max = 0;
        Matcher pages = PAGES.matcher(text);
        while (pages.find()) {
            int start = dictionaryStart(text, pages.start());
            int end = start < 0 ? -1 : dictionaryEnd(text, start);
            if (end < 0) {
                continue;
            }
            Matcher count = COUNT.matcher(text.substring(start, end));
            if (count.find()) {
                max = Math.max(max, Integer.parseInt(count.group(1)));
            }
        }
        return max;
    }

    /** The "<<" that opens the dictionary holding the given position. */
    private static int dictionaryStart(String text, int from) {
        int depth = 0;
        for (int i = from - 1; i > 0; i--) {
            if (text.startsWith(">>", i - 1)) {
                depth++;
                i--;
            } else if (text.startsWith("<<", i - 1)) {
                if (depth == 0) {
                    return i - 1;
                }
                depth--;
                i--;
            }
        }
        return -1;
    }

    /** The end of the ">>" that closes the dictionary opened at start. */
    private static int dictionaryEnd(String text, int start) {
        int depth = 0;
        for (int i = start; i < text.length() - 1; i++) {
            if (text.startsWith("<<", i)) {
                depth++;
                i++;
            } else if (text.startsWith(">>", i)) {
                depth--;
                i++;
                if (depth == 0) {
                    return i + 1;
                }
            }
        }
        return -1;
    }

    private static String inflateObjectStreams(String text) {
        StringBuilder out = new StringBuilder();
        Matcher objectStream = OBJECT_STREAM.matcher(text);
        while (objectStream.find()) {
            Matcher start = STREAM_START.matcher(text);
            int end = start.find(objectStream.end()) ? text.indexOf("endstream", start.end()) : -1;
            if (end > 0) {
                out.append(inflate(text.substring(start.end(), end).getBytes(StandardCharsets.ISO_8859_1)));
            }
        }
        return out.toString();
    }

    private static String inflate(byte[] data) {
        Inflater inflater = new Inflater();
        inflater.setInput(data);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        try {
            while (!inflater.finished()) {
                int n = inflater.inflate(buf);
                if (n == 0 && (inflater.needsInput() || inflater.needsDictionary())) {
                    break;
                }
                out.write(buf, 0, n);
            }
        } catch (DataFormatException ignored) {
        } finally {
            inflater.end();
        }
        return new String(out.toByteArray(), StandardCharsets.ISO_8859_1);
    }
}
