package com.melvarel.sdk;

import android.content.Context;
import android.content.res.TypedArray;

/**
 * Reads single attributes of a style resource.
 */
class StyleHelper {

    /**
     * The attribute of the style as a pixel size (paddings, margins), or defaultValue when the
     * style does not set it.
     */
    int getStyleAttribute(Context context, int attribute, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attribute});
        try {
            return values.getDimensionPixelSize(0, defaultValue);
        } finally {
            values.recycle();
        }
    }

    /**
     * A layout dimension of the style: a pixel size, or MATCH_PARENT / WRAP_CONTENT; defaultValue
     * when the style does not set it.
     */
    int getStyledDimension(Context context, int attribute, int styleRes, int defaultValue) {
        TypedArray values = context.obtainStyledAttributes(styleRes, new int[]{attribute});
        try {
            return values.getLayoutDimension(0, defaultValue);
        } finally {
            values.recycle();
        }
    }
}
