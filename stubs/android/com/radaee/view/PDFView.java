// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.view;

import android.os.Handler;
import android.os.Looper;

import com.radaee.reader.PDFReader;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): the position of the reader
 * in a document. Once the reader has shown a new page, the page is reported to its listener: the
 * first page when the document opens, then each page it moves to.
 */
public class PDFView {

    public static class PDFPos {
        public int pageno;
    }

    private final PDFReader reader;
    private final int pageCount;
    private final PDFReader.PDFReaderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int page;
    private int reported = -1;
    private final Runnable report = new Runnable() {
        @Override
        public void run() {
            if (reader.PDFGetView() == PDFView.this && page != reported) {
                reported = page;
                listener.OnPageChanged(page);
            }
        }
    };

    public PDFView(PDFReader reader, int pageCount, PDFReader.PDFReaderListener listener) {
        this.reader = reader;
        this.pageCount = pageCount;
        this.listener = listener;
        handler.post(report);
    }

    public PDFPos vGetNewPos() {
        PDFPos pos = new PDFPos();
        pos.pageno = page;
        return pos;
    }

    /** Moves to the page of pos, kept within the document; x and y are not used. */
    public void vSetPos(PDFPos pos, int x, int y) {
        page = Math.max(0, Math.min(pos.pageno, pageCount - 1));
        reader.invalidate();
        handler.removeCallbacks(report);
        handler.post(report);
    }
}
