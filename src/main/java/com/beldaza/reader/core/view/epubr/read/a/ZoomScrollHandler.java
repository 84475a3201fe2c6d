/*
 * Drives a WebView's zoom and scroll from gestures. A double tap either zooms to twice the initial
 * scale, then animates the scroll to centre the tapped point, or zooms fully back out. Pinches
 * zoom one discrete step at a time until a target is reached, and scrolling pans only while
 * zoomed. Zooming out runs asynchronously. resetScrollThen first returns the scroll to the origin
 * and may wait for it. zoomOutStep then posts one zoomOut per 1 ms tick until it hits the initial
 * scale, the target, or a step that changes nothing, and finally runs the caller's Runnable.
 */
package com.beldaza.reader.core.view.epubr.read.a;

import android.animation.AnimatorSet;
import android.animation.ValueAnimator;
import android.os.Build;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;
import com.beldaza.reader.core.view.epubr.read.GestureState;

/**
 * WebView缩放和滚动处理器
 */
public class ZoomScrollHandler {
    protected EpubWebViewToRead webView;

    public ZoomScrollHandler(EpubWebViewToRead webView) {
        this.webView = webView;
    }

    /**
     * Runs the continuation at once when already at the origin or before KitKat. Otherwise it
     * polls every 5 ms, repeating scrollTo until both offsets read 0.
     */
    public void resetScrollThen(final Runnable runner) {
        if (webView.getScrollX() == 0 && webView.getScrollY() == 0) {
            runner.run();
        } else {
            webView.scrollTo(0, 0);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                runner.run();
            } else {
                webView.invalidate();
                webView.postDelayed(new Runnable() {

                    @Override
                    public void run() {
                        if (webView.getScrollX() == 0 && webView.getScrollY() == 0) {
                            runner.run();
                        } else {
                            webView.scrollTo(0, 0);
                            webView.postDelayed(this, 5);
                        }
                    }
                }, 5);
            }
        }
    }

    /**
     * Steps zoomIn until the target is reached; it stops early when zoomIn fails or the scale does
     * not change, which ends the loop at maximum zoom. Each step is discrete, so the result can
     * overshoot.
     */
    public void zoomToScale(float targetScale) {
        for (float scale = webView.getCurrentScale(); scale < targetScale; ) {
            if (!webView.zoomIn()) {
                break;
            }
            final float newScale = webView.getCurrentScale();
            if (scale == newScale) {
                break;
            }
            scale = newScale;
        }
    }

    private void runIfNotNull(Runnable runner) {
        if (runner != null) {
            runner.run();
        }
    }

    /**
     * Target 0 means only the initial-scale check or a failed step ends the zoom-out.
     */
    public void zoomOutToInitial(final Runnable runnerAfterOutToInitial) {
        resetScrollThen(new Runnable() {
            @Override
            public void run() {
                zoomOutStep(0, runnerAfterOutToInitial);
            }
        });
    }

    /**
     * Unlike zoomOutToInitial, this does not reset scroll before starting.
     */
    private void zoomOutTo(final float targetScale, final Runnable runnerAfterOutToInitial) {
        zoomOutStep(targetScale, runnerAfterOutToInitial);
    }

    private void zoomOutStep(final float targetScale, final Runnable runnerAfterOutToInitial) {
        // One-element array so the anonymous Runnables can update the scale between steps.
        final float[] scale = {webView.getCurrentScale()};
        if (isWithinInitialScale(scale[0])) {
            runIfNotNull(runnerAfterOutToInitial);
        } else if (scale[0] <= targetScale) {
            runIfNotNull(runnerAfterOutToInitial);
        } else {
            // Runs once immediately, then re-posts itself as self after each successful step.
            new Runnable() {

                @Override
                public void run() {
                    if (scale[0] <= targetScale) {
                        runIfNotNull(runnerAfterOutToInitial);
                    } else {
                        final Runnable self = this;
                        Runnable zoomOutRunner = new Runnable() {
                            @Override
                            public void run() {
                                if (!webView.canZoomOut()) {
                                    runIfNotNull(runnerAfterOutToInitial);
                                    return;
                                }
                                if (webView.zoomOut()) {
                                    float currentScale = webView.getCurrentScale();
                                    // An unchanged scale after zoomOut ends the loop instead of
                                    // re-posting forever.
                                    if (scale[0] == currentScale) {
                                        runIfNotNull(runnerAfterOutToInitial);
                                    } else if (isWithinInitialScale(currentScale)) {
                                        runIfNotNull(runnerAfterOutToInitial);
                                    } else {
                                        scale[0] = currentScale;
                                        webView.postDelayed(self, 1);
                                    }
                                } else {
                                    runIfNotNull(runnerAfterOutToInitial);
                                }
                            }
                        };
                        // On KitKat and later the ratio never exceeds MAX_VALUE, so scroll is
                        // always reset before a step. Earlier, example: initial 1.0 and scale 2.0
                        // give 2.0 > 1.5, so it zooms without a reset.
                        float crossPageLimit = Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT ? Integer
                                .MAX_VALUE : 1.5f;
                        if (scale[0] / webView.getInitialScale() <= crossPageLimit) {
                            resetScrollThen(zoomOutRunner);
                        } else {
                            zoomOutRunner.run();
                        }
                    }
                }
            }.run();
        }
    }

    private boolean isAtInitialScale() {
        return isWithinInitialScale(webView.getCurrentScale());
    }

    /**
     * A 0.1% tolerance absorbs float error; with initial 1.0, any scale up to 1.001 counts as
     * initial.
     */
    private boolean isWithinInitialScale(float scale) {
        return scale <= webView.getInitialScale() * 1.001f;
    }

    /**
     * 以当前点为中心进行放大
     */
    private void zoomAtPoint(final MotionEvent e) {
        // Zooms toward twice the initial scale; scroll is animated only when the view started at
        // initial scale. Target scroll is tap·factor − centre; example: width 1000, tap x 300,
        // factor 2 and scrollX 0 give toX −100, so scrollX animates to 100 and the tapped point
        // lands at 500.
        float initialScale = webView.getInitialScale();
        float current = webView.getCurrentScale();
        final float _x = e.getX();
        final float _y = e.getY();
        final float oldScale = webView.getCurrentScale();
        zoomToScale(initialScale * 2);
        if (isWithinInitialScale(current)) {
            float scrollX = webView.getScrollX();
            float scrollY = webView.getScrollY();
            float factor = webView.getCurrentScale() / oldScale;
            float x = webView.getWidth() / 2;
            float y = webView.getHeight() / 2;
            int toX = (int) (x + scrollX - _x * factor);
            ValueAnimator animatorX = ValueAnimator.ofFloat(scrollX, scrollX - toX);
            float toY = (int) (y + scrollY - _y * factor);
            ValueAnimator animatorY = ValueAnimator.ofFloat(scrollY, scrollY - toY);
            AnimatorSet set = new AnimatorSet();
            set.setDuration(300);
            set.setInterpolator(new AccelerateDecelerateInterpolator());
            animatorX.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    // Updates are skipped once the view is detached, since the 300 ms animation
                    // can outlive it.
                    if (webView.isAttached()) {
                        float value = (float) animation.getAnimatedValue();
                        webView.setScrollX((int) value);
                    }
                }

            });
            animatorY.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                @Override
                public void onAnimationUpdate(ValueAnimator animation) {
                    if (webView.isAttached()) {
                        float value = (float) animation.getAnimatedValue();
                        webView.setScrollY((int) value);
                    }
                }
            });
            set.playTogether(animatorX, animatorY);
            set.start();
        }
    }

    /**
     * At or above twice the initial scale a double tap zooms fully out; below that it zooms in at
     * the tap.
     */
    public void onDoubleTap(MotionEvent e) {
        float initialScale = webView.getInitialScale();
        if (webView.getCurrentScale() >= initialScale * 2) {
            zoomOutToInitial(null);
        } else {
            zoomAtPoint(e);
        }
    }

    /**
     * Target is the gesture's scale factor times the scale from gesture state; example: 1.5 × 1.2
     * zooms in to 1.8, while 1.5 × 0.8 zooms out to 1.2.
     */
    public void onScale(GestureState e) {
        ScaleGestureDetector detector = e.getScaleDetector();
        float scaleFactor = detector.getScaleFactor();
        float factor = scaleFactor * e.getInitialScale();
        if (scaleFactor >= 1) {
            zoomToScale(factor);
        } else if (scaleFactor < 1) {
            zoomOutTo(factor, null);
        }
    }

    /**
     * No panning at initial scale; on each axis the distance is applied only if the view can
     * scroll further that way, truncated to whole pixels.
     */
    public void onScroll(GestureState e) {
        if (isAtInitialScale()) {
        } else {
            float distanceX = e.getScrollDx();
            float distanceY = e.getScrollDy();
            int tmpX = 0;
            if (distanceX > 0) {
                if (webView.canScrollHorizontally(1)) {
                    tmpX = (int) (distanceX);
                }
            } else if (distanceX < 0) {
                if (webView.canScrollHorizontally(-1)) {
                    tmpX = (int) (distanceX);
                }
            }
            int tmpY = 0;
            if (distanceY > 0) {
                if (webView.canScrollVertically(1)) {
                    tmpY = (int) (distanceY);
                }
            } else if (distanceY < 0) {
                if (webView.canScrollVertically(-1)) {
                    tmpY = (int) (distanceY);
                }
            }
            webView.scrollBy(tmpX, tmpY);
        }
    }
}
