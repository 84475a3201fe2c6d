/*
 * Callback interface that receives a rendered page bitmap, or the page's back side, plus an
 * even-page flag.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.graphics.Bitmap;

/**
 * Bitmap监听接口
 */
public interface PageBitmapListener {

    void onPageReady(Bitmap pageBitmap, boolean isEvenPage);

    void onBackPageReady(Bitmap pageBitmap, boolean isEvenPage);

}
