/*
 * Plays a full-width slide animation over the reader using a captured page bitmap. A capture
 * arriving through onPageReady or onBackPageReady is stored, the view becomes visible, and one of
 * two preloaded animations starts. While it runs, onDraw paints the capture with a gray border.
 * When either animation ends, the shared listener hides the view and recycles the capture.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

public class StepAnimationCaptureLRView extends View implements PageBitmapListener
{
    protected Animation leftAnimation;
    protected Animation rightAnimation;

    /**
     * Set by the animation start callback and cleared by hideAnimation; onDraw paints only while
     * this is true.
     */
    protected boolean animating = false;
    protected Paint strokePaint;
    /**
     * The capture currently shown. This view recycles it when it is replaced or hidden, so callers
     * must not reuse a bitmap after passing it in.
     */
    protected Bitmap bitmap;
    protected ReaderAreaManager reader;


    public StepAnimationCaptureLRView(final Context context, AttributeSet attributeSet)
    {
        super(context, attributeSet);
        this.strokePaint = new Paint();
        this.strokePaint.setStyle(Paint.Style.STROKE);
        this.strokePaint.setColor(Color.GRAY);
        // The border width is 3 dp, converted to pixels for this view's display.
        this.strokePaint.setStrokeWidth(ViewUtil.dpToPxForView(this, 3.0f));

        leftAnimation = AnimationUtils.loadAnimation(getContext(),
                AppResources.AnimIds.page_move_current_to_left_100per);
        rightAnimation = AnimationUtils.loadAnimation(getContext(),
                AppResources.AnimIds.page_move_current_to_right_100per);
        // One listener serves both animations, so start and end handling is the same whichever
        // direction played.
        Animation.AnimationListener listener = new Animation.AnimationListener()
        {
            @Override
            public void onAnimationStart(Animation animation)
            {
                StepAnimationCaptureLRView.this.animating = true;
            }

            @Override
            public void onAnimationEnd(Animation animation)
            {
                StepAnimationCaptureLRView.this.hideAnimation();
                // clean up the capture when the animation is done
                StepAnimationCaptureLRView.this.invalidate();
            }

            @Override
            public void onAnimationRepeat(Animation animation)
            {

            }
        };
        leftAnimation.setAnimationListener(listener);
        rightAnimation.setAnimationListener(listener);
    }

    public void setReader(ReaderAreaManager reader)
    {
        this.reader = reader;
    }

    public void onStepForward(int mode)
    {
    }

    public void onStepBackward(int mode)
    {
    }

    public void hideAnimation()
    {
        animating = false;
        if (bitmap != null)
        {
            // Recycling frees the pixel memory at once. The reference is then cleared so that
            // neither onDraw nor the next capture touches the recycled bitmap.
            bitmap.recycle();
            bitmap = null;
        }
        setVisibility(View.GONE);
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);
        // The capture is drawn unscaled at the view's origin, so a larger capture is clipped and a
        // smaller one leaves the rest of the view uncovered. The stroke outlines the whole view.
        if (animating && (bitmap != null))
        {
            canvas.drawBitmap(bitmap, 0, 0, null);
            canvas.drawRect(0, 0, getWidth(), getHeight(), strokePaint);
        }
    }

    @Override
    public void onPageReady(Bitmap bitmap, boolean abSwipe)
    {
        startAnimation2(bitmap, false);
    }

    @Override
    public void onBackPageReady(Bitmap bitmap, boolean abSwipe)
    {
        startAnimation2(bitmap, true);
    }

    private void startAnimation2(Bitmap bmp, boolean back)
    {
        if (this.bitmap != null)
        {
            this.bitmap.recycle();
        }
        this.bitmap = bmp;
        setVisibility(View.VISIBLE);

        // Going back plays the move-to-left animation, and going forward plays the move-to-right
        // one.
        startAnimation(back ? leftAnimation : rightAnimation);
    }

}
