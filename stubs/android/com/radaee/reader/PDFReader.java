// Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here); see the class comment.
package com.radaee.reader;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

/**
 * Stand-in for the RadaeePDF engine (a PDF renderer, not rebuilt here): the reader view. It shows
 * each page as a plain sheet with its number (white, or black in dark mode), one page or, in view
 * mode 4, two side by side; it reports page changes and taps to its listener.
 */
public class PDFReader extends View {

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final GestureDetector gestures;
    private PDFReaderListener listener;
    private PDFView view;
    private int viewMode;
    private int pageCount;
    private float scale = 1;
    private float scaleX;
    private float scaleY;

    public PDFReader(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextAlign(Paint.Align.CENTER);
        gestures = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                if (listener != null) {
                    listener.OnSingleTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                if (listener != null) {
                    listener.OnDoubleTap(e.getX(), e.getY());
                }
                return true;
            }

            @Override
            public void onLongPress(MotionEvent e) {
                if (listener != null) {
                    listener.OnLongPress(e.getX(), e.getY());
                }
            }
        });
    }

    public void PDFOpen(Document document, boolean readOnly, PDFReaderListener listener) {
        this.listener = listener;
        this.pageCount = document.GetPageCount();
        this.view = new PDFView(this, pageCount, listener);
        invalidate();
    }

    public void PDFClose() {
        view = null;
        listener = null;
        invalidate();
    }

    /** Mode 4 shows two pages side by side; any other mode one page. */
    public void PDFSetView(int mode) {
        viewMode = mode;
        invalidate();
    }

    public void PDFGotoPage(int page) {
        if (view != null) {
            PDFView.PDFPos pos = view.vGetNewPos();
            pos.pageno = page;
            view.vSetPos(pos, 0, 0);
        }
    }

    public float PDFGetScale() {
        return scale;
    }

    /** Zooms the pages around (x, y). */
    public void PDFSetScale(float scale, float x, float y) {
        this.scale = scale;
        this.scaleX = x;
        this.scaleY = y;
        invalidate();
    }

    public PDFView PDFGetView() {
        return view;
    }

    /** The stand-in shows no annotations, so there is none to perform. */
    public void PDFPerformAnnot() {
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        return gestures.onTouchEvent(event);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        canvas.drawColor(Color.GRAY);
        if (view == null) {
            return;
        }
        canvas.save();
        canvas.scale(scale, scale, scaleX, scaleY);
        int first = view.vGetNewPos().pageno;
        int columns = viewMode == 4 ? 2 : 1;
        float width = (float) getWidth() / columns;
        float margin = 16;
        paint.setTextSize(Math.max(12, width / 8));
        for (int i = 0; i < columns && first + i < pageCount; i++) {
            float left = i * width + margin;
            paint.setColor(Global.dark_mode ? Color.BLACK : Color.WHITE);
            canvas.drawRect(left, margin, left + width - 2 * margin, getHeight() - margin, paint);
            paint.setColor(Global.dark_mode ? Color.WHITE : Color.BLACK);
            canvas.drawText(String.valueOf(first + i + 1), left + width / 2 - margin, getHeight() / 2f, paint);
        }
        canvas.restore();
    }

    public interface PDFReaderListener {
        void OnPageModified(int pageno);

        void OnPageChanged(int pageno);

        void OnAnnotClicked(PDFVPage vpage, Page.Annotation annot);

        void OnSelectEnd(String text);

        void OnOpenURI(String uri);

        void OnOpenJS(String js);

        void OnOpenMovie(String path);

        void OnOpenSound(int[] paras, String path);

        void OnOpenAttachment(String path);

        void OnOpen3D(String path);

        void OnSingleTap(float x, float y);

        void OnLongPress(float x, float y);

        void OnDoubleTap(float x, float y);
    }
}
