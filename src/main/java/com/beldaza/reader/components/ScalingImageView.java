package com.beldaza.reader.components;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.ImageView;

import com.beldaza.reader.R;

/**
 * ImageView that sizes itself by the drawable's aspect ratio. With adjustViewBounds it fits one
 * side to the available space.
 */
public class ScalingImageView extends ImageView {

    private boolean adjustBounds;
    private int maxWidthLimit;
    private int maxHeightLimit;
    private boolean fixedWidth;

    public ScalingImageView(Context context) {
        super(context);
    }

    public ScalingImageView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        readAttributes(context, attrs);
    }

    public ScalingImageView(final Context context, final AttributeSet attrs, final int defStyle) {
        super(context, attrs, defStyle);
        readAttributes(context, attrs);
    }

    /**
     * Only the XML constructors read fixedWidth, so the plain constructor leaves it false.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray a = context.obtainStyledAttributes(attrs, R.styleable.ScalingImageView);
        fixedWidth = a.getBoolean(R.styleable.ScalingImageView_fixedWidth, false);
        a.recycle();
    }

    public void setFixedWidth(final boolean fixedWidth) {
        this.fixedWidth = fixedWidth;
    }

    public boolean getFixedWidth() {
        return fixedWidth;
    }

    /**
     * Stored because onMeasure needs these values. Each setter still updates ImageView as well.
     */
    @Override public void setAdjustViewBounds(final boolean adjustViewBounds) {
        super.setAdjustViewBounds(adjustViewBounds);
        this.adjustBounds = adjustViewBounds;
    }

    @Override public void setMaxWidth(final int maxWidth) {
        super.setMaxWidth(maxWidth);
        this.maxWidthLimit = maxWidth;
    }

    @Override public void setMaxHeight(final int maxHeight) {
        super.setMaxHeight(maxHeight);
        this.maxHeightLimit = maxHeight;
    }

    @Override protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec) {
        // Measures the view keeping the aspect ratio of the drawable.

        // Obtain size and mode parameters restrictions.
        Drawable d = getDrawable();

        int w = 0;
        int h = 0;

        int widthMode = MeasureSpec.getMode(widthMeasureSpec);
        int heightMode = MeasureSpec.getMode(heightMeasureSpec);
        int widthMaxSize = MeasureSpec.getSize(widthMeasureSpec);
        int heightMaxSize = MeasureSpec.getSize(heightMeasureSpec);


        // Change between fixed width or height depending on user preference, usuing respective aspect ratio.
        // This evaluation is used only when the adjustViewBounds value is set to true.
        float ratio;

        // Flags stating which dimension gets adjusted to the aspect ratio.
        boolean fullWidthFitted = false;
        boolean fullHeightFitted = false;

        // Aspect ratio will be required later to calculate available spaces.
        if (d == null) {
            ratio = 0f;
        } else {
            w = d.getIntrinsicWidth();
            h = d.getIntrinsicHeight();
            // Drawables without an intrinsic size report -1, so both sides are clamped to 1 to
            // keep the ratio finite.
            if (w <= 0) w = 1;
            if (h <= 0) h = 1;

            // For example, a 400x200 drawable gives a ratio of 2.0.
            ratio = w / (float) h;

            if (adjustBounds) {
                // fixedWidth always derives the height from the width.
                if (fixedWidth) {
                    fullHeightFitted = true;
                } else {
                    // A 1000x300 spec gives an aspect of 3.33, above 2.0, so the width is fitted;
                    // a 300x1000 spec fits the height instead. Equal values set neither flag. A
                    // zero height spec gives Infinity, which fits the width, or NaN when both
                    // sizes are zero, which sets neither flag.
                    float aspect = widthMaxSize / (float) heightMaxSize;
                    if (aspect > ratio) {
                        fullWidthFitted = true;
                    } else if (aspect < ratio) {
                        fullHeightFitted = true;
                    }
                }
            }
        }

        int pleft = getPaddingLeft();
        int pright = getPaddingRight();
        int pTop = getPaddingTop();
        int pBottom = getPaddingBottom();

        int widthSize, heightSize;

        // No dimension is adjusted: use the intrinsic size.
        if (!fullWidthFitted && !fullHeightFitted) {

            // This path also covers a null drawable, whose size stays 0 plus padding.
            w += pleft + pright;
            h += pTop + pBottom;

            // Check against our minimum height and width
            w = Math.max(w, getSuggestedMinimumWidth());
            h = Math.max(h, getSuggestedMinimumHeight());

            widthSize = resolveSizeAndState(w, widthMeasureSpec, 0);
            heightSize = resolveSizeAndState(h, heightMeasureSpec, 0);

        } else {

            // Decompose the available space to set fixed dimension.
            widthSize = resolveDimension(w + pleft + pright, maxWidthLimit, widthMeasureSpec);
            // The starting sizes are the intrinsic size plus padding, bounded by the spec and the
            // max limit.
            heightSize = resolveDimension(h + pTop + pBottom, maxHeightLimit, heightMeasureSpec);

            if (ratio != 0) {
                // Uses the content area only. A zero content height gives Infinity or NaN, and NaN
                // skips resizing.
                float viewRatio = (widthSize - pleft - pright) / (float) (heightSize - pTop - pBottom);

                // Only resize if the ratios are not approximately equal.
                if (Math.abs(viewRatio - ratio) > 0.0000001) {

                    boolean widthIsFixed = false;

                    // First, try adjusting the width (if allowed).
                    if (fullWidthFitted) {
                        // Calculate using image ratio.
                        int tempSizeWidth = (int) ((heightSize - pTop - pBottom) * ratio) + pleft + pright;

                        // Example: a content height of 300 at ratio 2.0 gives 600 plus padding,
                        // which is used only if it fits within widthSize.
                        if (tempSizeWidth <= widthSize) {
                            widthIsFixed = true;
                            widthSize = tempSizeWidth;
                        }
                    }

                    // The two flags are never both set, so a width that doesn't fit leaves both
                    // sizes as resolved.
                    if (!widthIsFixed && fullHeightFitted) {
                        // Calculate using image ratio.
                        int tempSizeHeight = (int) ((widthSize - pleft - pright) / ratio) + pTop + pBottom;

                        // The height may grow beyond its first estimate when the width is not adjusted.
                        if (!fullWidthFitted) {
                            // Re-resolved so the spec and maxHeightLimit still bound the grown
                            // height.
                            heightSize = resolveDimension(tempSizeHeight, maxHeightLimit, heightMeasureSpec);
                        }

                        // The computed height replaces the current one only when it is not larger.
                        if (tempSizeHeight <= heightSize) {
                            heightSize = tempSizeHeight;
                        }
                    }
                }
            }
        }

        //MUST CALL THIS
        setMeasuredDimension(widthSize, heightSize);
    }

    /**
     * Resolves a dimension in respect of measure specs.
     *
     * @param dimension   The current dimension.
     * @param maxDimension The maximum allowed dimension.
     * @param measureSpec The measure specs.
     * @return An updated dimension.
     */
    private int resolveDimension(final int dimension, int maxDimension, final int measureSpec) {
        // Example: with dimension 800 and max 600, an AT_MOST spec of 500 gives 500, UNSPECIFIED
        // gives 600, and EXACTLY 500 gives 500 whatever the dimension.
        int result;
        int specMode = MeasureSpec.getMode(measureSpec);
        int specSize = MeasureSpec.getSize(measureSpec);
        switch (specMode) {

            //Pre-defined dimension.
            case MeasureSpec.EXACTLY:
                result = specSize;
                break;

            //Wrap-content limited by the spec size and the maximum.
            case MeasureSpec.AT_MOST:
                result = Math.min(Math.min(dimension, specSize), maxDimension);
                break;

            //No constraint, limited by the maximum only.
            case MeasureSpec.UNSPECIFIED:
                result = Math.min(dimension, maxDimension);
                break;

            default:
                result = dimension;
                break;
        }

        return result;
    }
}
