package com.radaee.view;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.radaee.reader.PDFReader;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): the position of the reader
 * in a document. A move to another page redraws the reader and is then reported to its listener.
 */
public class PDFView {

    public static class PDFPos {
        public int pageno;
    }

    private final View host;
    private final int pageCount;
    private final PDFReader.PDFReaderListener listener;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private int page;

    public PDFView(View host, int pageCount, PDFReader.PDFReaderListener listener) {
        this.host = host;
        this.pageCount = pageCount;
        this.listener = listener;
    }

    public PDFPos vGetNewPos() {
        PDFPos pos = new PDFPos();
        pos.pageno = page;
        return pos;
    }

    /** Moves to the page of pos, kept within the document; x and y are not used. */
    public void vSetPos(PDFPos pos, int x, int y) {
        final int target = Math.max(0, Math.min(pos.pageno, pageCount - 1));
        if (target != page) {
            page = target;
            host.invalidate();
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.OnPageChanged(target);
                }
            });
        }
    }
}
