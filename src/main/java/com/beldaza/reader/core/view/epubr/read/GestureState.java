package com.beldaza.reader.core.view.epubr.read;

import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The gesture that the touches fed so far make (EpubGestureTracker), as the touch handler and the
 * zoom handler read it.
 */
public interface GestureState {
    void feedEvent(MotionEvent event);

    boolean isSingleTap();

    boolean isDoubleTap();

    boolean isScroll();

    boolean isScaling();

    EpubGestureTracker.ScalePhase getScalePhase();

    boolean isFling();

    boolean isHorizontalFling();

    boolean isLeftFling();

    ScaleGestureDetector getScaleDetector();

    float getInitialScale();

    float getScrollDx();

    float getScrollDy();
}
