/*
 * Shows a page-turn curl by handing the drawing to a PageCurlRenderer. Step calls decide whether a
 * renderer exists for the current mode, and page captures arriving through the bitmap listener
 * start the curl. onDraw then asks the renderer to paint over the whole view. With no renderer the
 * view still becomes visible but draws nothing.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

public class StepAnimationCurlView extends View implements PageBitmapListener
{
    protected PageCurlRenderer curlRenderer;
    protected ReaderAreaManager reader;

    public StepAnimationCurlView(Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        // A renderer exists from construction, so captures that arrive before any step call still
        // curl.
        this.curlRenderer = new PageCurlRenderer(this);
    }

    public void setReader(ReaderAreaManager reader)
    {
        this.reader = reader;
    }

    public void onStepForward(int mode)
    {
        setUpAnimation(mode);
    }

    public void onStepBackward(int mode)
    {
        setUpAnimation(mode);
    }

    public void setUpAnimation(int mode)
    {
        // only mode 2 uses the curl renderer
        if (mode == 2)
        {
            // A new renderer is created for each step, so no curl state carries over from the
            // previous turn.
            this.curlRenderer = new PageCurlRenderer(this);
        }
        else
        {
            this.curlRenderer = null;
        }
    }

    public void hideAnimation()
    {
        setVisibility(View.GONE);
        if (this.curlRenderer != null)
        {
            this.curlRenderer.stop();
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        if (this.curlRenderer != null)
        {
            // The curl covers the view from its origin to its current width and height.
            this.curlRenderer.drawCurl(canvas, 0, 0, getWidth(), getHeight());
        }
    }

    @Override
    public void onPageReady(Bitmap bitmap, boolean abswipe)
    {
        showBitmap(bitmap, false, abswipe);
    }

    @Override
    public void onBackPageReady(Bitmap bitmap, boolean abswipe)
    {
        showBitmap(bitmap, true, abswipe);
    }

    private void showBitmap(Bitmap bitmap, boolean rewind, boolean abswipe)
    {
        setVisibility(View.VISIBLE);
        // rewind is true for the back page, and abswipe is passed through unchanged.
        if (curlRenderer != null)
        {
            curlRenderer.startCurl(bitmap, rewind, abswipe);
        }
    }

    public Bitmap getPageBitmap()
    {
        EpubChapterReadState currChapterState = reader.getReadPager().getCurrentChapterState();
        // Returns null when the pager has no current chapter state; otherwise the capture comes
        // from that chapter's web view.
        return currChapterState == null ? null
                : currChapterState.getEpubWebView().captureBitmap();
    }
}
