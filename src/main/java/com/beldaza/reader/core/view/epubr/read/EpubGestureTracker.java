/*
 * Sorts the touch events of one reader web view into one gesture kind, plus its details, which the
 * touch handler reads back after each event. feedEvent passes each event to the scale detector,
 * but only in paged mode (when the view's chapter state is a SinglePageController), and then to
 * the gesture detector. Their callbacks overwrite the shared fields: gesture type, fling
 * direction, scroll deltas, scale phase and initial scale. onDown resets the type to NONE at the
 * start of each touch, so a query made right after feedEvent shows what this touch has produced so
 * far. Only onSingleTapConfirmed hands an event back to the owner's handleTouch; the other
 * callbacks just record state and return false.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.read.a.SinglePageController;

public class EpubGestureTracker implements
        GestureDetector.OnDoubleTapListener,
        GestureDetector.OnGestureListener,
        ScaleGestureDetector.OnScaleGestureListener, GestureState {

    /**
     * Tells which scale-detector callback ran last; the touch handler acts only on STEP.
     */
    public enum ScalePhase {
        BEGIN, STEP, END;
    }

    public enum GestureType {
        NONE, SINGLETAP, DOUBLETAP, SCROLL, FLING, SCALING;
    }

    public enum FlingDirection {
        NONE, UP, DOWN, LEFT, RIGHT;
    }

    protected GestureDetector gestureDetector;
    protected ScaleGestureDetector scaleDetector;
    protected EpubTouchHandler owner;

    /**
     * Reset by onDown and overwritten by the later callbacks of the same touch; the isX queries
     * below read it.
     */
    protected GestureType gestureType = GestureType.NONE;
    /**
     * Stays null until the first pinch begins, and onDown does not reset it. onScaleEnd sets END
     * even when scaling is not allowed.
     */
    protected ScalePhase scalePhase;
    protected FlingDirection flingDirection = FlingDirection.NONE;

    /**
     * Holds the web view's scale, captured once in onScaleBegin; onScale does not update it.
     */
    protected float initialScale;

    /**
     * These hold the distanceX/distanceY of the last accepted onScroll, which GestureDetector
     * measures from the previous scroll event rather than from the touch-down.
     */
    protected float scrollDx;
    protected float scrollDy;

    public EpubGestureTracker(EpubTouchHandler handler) {
        this.owner = handler;
        Context context = handler.getWebView().getContext();

        // The double-tap callbacks are sent to this same object, so every gesture kind updates the
        // one gestureType field.
        gestureDetector = new GestureDetector(context, this);
        gestureDetector.setOnDoubleTapListener(this);

        scaleDetector = new ScaleGestureDetector(context, this);
    }

    @Override
    public void feedEvent(MotionEvent event) {

        // The scale detector runs first so that isScaleInProgress is current when the gesture
        // detector's callbacks for the same event check it. Outside paged mode pinches are never
        // tracked.
        if (isPagedMode()) {
            scaleDetector.onTouchEvent(event);
        }

        gestureDetector.onTouchEvent(event);
    }

    @Override
    public boolean onDown(MotionEvent e) {
        gestureType = GestureType.NONE;
        return false;
    }

    @Override
    public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {

        // A fling is ignored during a pinch. e1 can be null when the detector never saw the down
        // event.
        if (isScaleInProgress() || e1 == null) {
            return false;
        }

        boolean paged = isPagedMode();

        FlingDirection direction;
        // The axis is chosen by the larger absolute velocity, and ties go horizontal. For example,
        // vx = -1200 and vy = 300 give a horizontal fling, and since vx is negative it is LEFT.
        if (Math.abs(velocityX) >= Math.abs(velocityY)) {
            float dX = Math.abs(e1.getX() - e2.getX());
            // In paged mode a fling must be fast (at least 600 dp/s) and also short (under 250 dp
            // of travel). For example, at a density of 3, 1800 px/s is 600 dp/s and a travel of
            // 600 px is 200 dp, so the fling is accepted. A travel of 900 px (300 dp) is rejected.
            if (paged) {
                if (!(isFastFling(velocityX) && isSlowFling(dX))) {
                    return false;
                }
            }

            direction = velocityX > 0 ? FlingDirection.RIGHT : FlingDirection.LEFT;
        } else {
            float dY = Math.abs(e1.getY() - e2.getY());
            if (paged) {
                if (!(isFastFling(velocityY) && isSlowFling(dY))) {
                    return false;
                }
            }

            direction = velocityY > 0 ? FlingDirection.UP : FlingDirection.DOWN;
        }

        gestureType = GestureType.FLING;
        flingDirection = direction;

        // The return value is false even for an accepted fling; the result is read back through
        // isFling.
        return false;
    }

    @Override
    public void onLongPress(MotionEvent e) {
    }

    @Override
    public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {

        // A scroll is recorded only in paged mode, outside a pinch, and while the web view still
        // has room to scroll in at least one direction.
        if (isPagedMode() && !isScaleInProgress() && canScroll()) {
            gestureType = GestureType.SCROLL;

            scrollDx = distanceX;
            scrollDy = distanceY;
        }
        return false;
    }

    @Override
    public void onShowPress(MotionEvent e) {
    }

    @Override
    public boolean onDoubleTap(MotionEvent e) {
        return false;
    }

    @Override
    public boolean onDoubleTapEvent(MotionEvent e) {
        // isTapAllowed is true only in paged mode.
        if (isTapAllowed()) {
            // only the final ACTION_UP of the double tap marks the gesture
            int action = e.getAction();
            if (action == MotionEvent.ACTION_UP) {
                gestureType = GestureType.DOUBLETAP;
            }
        }

        return false;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        // Outside paged mode the tap-up itself marks SINGLETAP, because onSingleTapConfirmed
        // returns early there. In paged mode the tap is marked only once it is confirmed, so the
        // first tap of a double tap does not count as a single tap.
        if (!isTapAllowed()) {
            gestureType = GestureType.SINGLETAP;
        }

        return false;
    }

    @Override
    public boolean onSingleTapConfirmed(MotionEvent e) {
        // The detector calls this from a delayed message after the double-tap timeout, not from an
        // onTouch call. That is why it calls owner.handleTouch itself: otherwise nothing would
        // dispatch the confirmed tap.
        if (!isTapAllowed()) {
            return false;
        }

        gestureType = GestureType.SINGLETAP;
        return owner.handleTouch(e);
    }

    @Override
    public boolean onScaleBegin(ScaleGestureDetector detector) {
        // Returning false tells ScaleGestureDetector to stop recognising this pinch, so outside
        // paged mode no later scale callbacks arrive for it.
        if (!isScaleAllowed()) {
            return false;
        }

        gestureType = GestureType.SCALING;
        scalePhase = ScalePhase.BEGIN;

        initialScale = owner.getWebView().getCurrentScale();

        return true;
    }

    @Override
    public boolean onScale(ScaleGestureDetector detector) {
        if (isScaleAllowed()) {
            scalePhase = ScalePhase.STEP;
        }

        // Because false is returned, the detector keeps accumulating movement, so its scale factor
        // stays measured from the last handled event rather than from the previous step.
        return false;
    }

    @Override
    public void onScaleEnd(ScaleGestureDetector detector) {
        scalePhase = ScalePhase.END;
    }

    private boolean isPagedMode() {
        EpubChapterReadState chapterState = owner.getWebView().getCurrentEpubChapterInWebViewReadState();
        // Paged mode is decided purely by the runtime type of the current view's chapter state.
        return chapterState instanceof SinglePageController;
    }

    private boolean canScroll() {
        EpubWebViewToRead view = owner.getWebView();
        // True if the view can scroll by at least one step in any of the four directions.
        return view.canScrollHorizontally(1) ||
                view.canScrollHorizontally(-1) ||
                view.canScrollVertically(1) ||
                view.canScrollVertically(-1);
    }

    private boolean isTapAllowed() {
        if (isPagedMode()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isScaleAllowed() {
        if (isPagedMode()) {
            return true;
        } else {
            return false;
        }
    }

    private boolean isScaleInProgress() {
        return isPagedMode() && scaleDetector.isInProgress();
    }


    /**
     * Converts an absolute velocity from px/s to dp/s with ViewUtil.pxToDp, so the 600 threshold
     * does not depend on screen density.
     */
    private boolean isFastFling(float velocityVal) {
        float dpVal = ViewUtil.pxToDp(owner.getWebView().getResources(), Math.abs(velocityVal));
        return dpVal >= 600.0F;
    }

    /**
     * Tests a travel distance rather than a speed: the move must stay under 250 dp.
     */
    private boolean isSlowFling(float dVal) {
        float dpVal = ViewUtil.pxToDp(owner.getWebView().getResources(), Math.abs(dVal));
        return dpVal < 250.0F;
    }

    @Override
    public boolean isSingleTap() {
        return gestureType == GestureType.SINGLETAP;
    }

    @Override
    public boolean isDoubleTap() {
        return gestureType == GestureType.DOUBLETAP;
    }

    @Override
    public boolean isScroll() {
        return gestureType == GestureType.SCROLL;
    }

    @Override
    public boolean isScaling() {
        return gestureType == GestureType.SCALING;
    }

    @Override
    public ScalePhase getScalePhase() {
        return scalePhase;
    }

    @Override
    public boolean isFling() {
        return gestureType == GestureType.FLING;
    }

    @Override
    public boolean isHorizontalFling() {
        // Only meaningful after a fling in this touch; when the type is not FLING it returns
        // false, even though flingDirection keeps its old value.
        return isFling() && (flingDirection == FlingDirection.LEFT || flingDirection == FlingDirection.RIGHT);

    }

    @Override
    public boolean isLeftFling() {
        return isFling() && flingDirection == FlingDirection.LEFT;
    }

    @Override
    public ScaleGestureDetector getScaleDetector() {
        return scaleDetector;
    }

    @Override
    public float getInitialScale() {
        return initialScale;
    }

    @Override
    public float getScrollDx() {
        return scrollDx;
    }

    @Override
    public float getScrollDy() {
        return scrollDy;
    }
}
