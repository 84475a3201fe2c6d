/*
 * Makes a text tag that the user drags left and right and that settles in one of three horizontal
 * positions: expanded at x 0, collapsed with only a strip left showing, or fully off screen at
 * minus its width. Every touch goes first to a gesture detector, whose listener records the grab
 * point on down and handles taps and flings. Drag moves and releases that the detector leaves
 * unhandled are handled here. Drags, taps and flings all end in snapToNearest, setExpanded or the
 * tap listener, and all moves between states go through applyExpanded.
 */
package com.beldaza.bqviewercontrols;

import android.content.Context;
import android.os.Build;
import android.support.v4.view.GestureDetectorCompat;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ViewPropertyAnimator;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;
import android.widget.TextView;

public class ExpandableTagView extends TextView {

    private GestureDetectorCompat gestureDetector;
    /**
     * Starts true and changes only in applyExpanded, and only once the view has a width.
     */
    private boolean expanded = true;
    /**
     * Zero means not yet computed. It is filled the first time applyExpanded runs with a nonzero
     * width, and if it works out to 0 it is computed again on each call.
     */
    private int collapsedTranslation = 0;
    /**
     * Distance from the finger's raw X to the view's X at touch down, so a drag keeps the grabbed
     * point under the finger.
     */
    private float touchOffset;
    private int animationDuration;
    private Interpolator interpolator = new DecelerateInterpolator();
    /**
     * Fraction of the width that a release must pass to change state. With width 400, an expanded
     * tag collapses when let go left of -100, and a collapsed one expands when let go right of
     * -300.
     */
    private float swipeThreshold = 0.25f;
    /**
     * Pixel tolerance around the expanded and collapsed positions for deciding what a tap means.
     */
    private int tapOffset = 0;
    private OnExpandedTagTappedListener tapListener;

    public ExpandableTagView(Context context) {
        super(context);
        init();
    }

    public ExpandableTagView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public ExpandableTagView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event){

        boolean doDefault = gestureDetector.onTouchEvent(event);

        // Downs, taps and flings are handled by the listener, which returns true for each, so an
        // up that ended a tap or fling does not also snap below.
        if (doDefault) return true;

        float xPos = event.getRawX();

        switch (event.getAction() & MotionEvent.ACTION_MASK) {
            case MotionEvent.ACTION_MOVE:

                // A move is applied only if it keeps X between -width and 0; any other move is
                // dropped. With width 400 and touchOffset 50, raw X 30 gives -20, which is
                // applied, while raw X 80 gives 30, which is ignored.
                if (((xPos - touchOffset) >= -getWidth()) && (xPos - touchOffset <= 0)) {
                    setX(xPos - touchOffset);
                }

                invalidate();

                break;

            case MotionEvent.ACTION_UP:
                // An up the detector did not claim is a plain drag release, so the tag settles
                // from wherever it was left.
                snapToNearest(getX());
                break;

            default:
                // Other actions, such as cancel, are reported as not handled.
                return false;
        }

        return true;
    }

    private void init(){
        animationDuration = getResources().getInteger(android.R.integer.config_shortAnimTime);
        gestureDetector = new GestureDetectorCompat(this.getContext(), new GestureListener());
    }

    public void setOnExpandedTagTappedListener(OnExpandedTagTappedListener listener){
        this.tapListener = listener;
    }

    /**
     * Always targets the on-screen collapsed position, never the off-screen one.
     */
    public void setExpanded(Boolean expanded){
        applyExpanded(expanded, false);
    }

    public void applyExpanded(Boolean expanded, Boolean offScreen){

        // Before layout the width is 0, so the call does nothing and the state is left as it was.
        if (this.getWidth() != 0) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB_MR2) {

                if (collapsedTranslation == 0) {
                    // Negative whenever the view is wider than the collapsed strip. A 60 px strip
                    // on a 400 px view gives -340, which leaves 60 px visible.
                    collapsedTranslation = (int) getResources().getDimension(ViewerResources.Dimen.expandable_tag_collapsed_width) - this.getWidth();
                    tapOffset = (int) getResources().getDimension(ViewerResources.Dimen.expandable_tag_tap_offset);
                }

                // On API 18 (HONEYCOMB_MR2) and up the change is animated; below that the view
                // jumps there with setX.
                this.animate().translationX((expanded) ? 0 : ((offScreen) ? -this.getWidth() : collapsedTranslation))
                        .setDuration(animationDuration)
                        .setInterpolator(interpolator);
            } else {
                setX((expanded) ? 0 : ((offScreen) ? -this.getWidth() : collapsedTranslation));
            }

            // Set at once, before any animation finishes, so a touch during the slide works from
            // the new state.
            this.expanded = expanded;
        }
    }

    private void snapToNearest(float xPos){

        // The state flips only if the release point is past the threshold; otherwise the view
        // returns to the position of its current state.
        if ((expanded && xPos < -this.getWidth() * swipeThreshold) || (!expanded && xPos > -this.getWidth() * (1 - swipeThreshold))) {
            applyExpanded(!expanded, false);
        } else {
            applyExpanded(expanded, false);
        }

    }

    private class GestureListener extends GestureDetector.SimpleOnGestureListener {

        @Override
        public boolean onDown(MotionEvent event) {

            float xPos = event.getRawX();

            touchOffset = xPos - getX();

            return true;
        }

        @Override
        public boolean onSingleTapUp(MotionEvent event){

            float xPos = getX();

            // A tap near the expanded position goes to the listener. With no listener set, the tap
            // falls through to the checks below.
            if (xPos >= 0 - tapOffset && tapListener != null) {
                tapListener.onTagTapped(ExpandableTagView.this);
            } else if (xPos <= collapsedTranslation + tapOffset){
                // A tap at or near the collapsed position expands the tag.
                setExpanded(true);
            } else {
                // A tap at some middle position settles the tag the same way a release would.
                snapToNearest(xPos);
            }

            return true;
        }

        @Override
        public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY){

            float xPos = getX();

            // Velocity is ignored: a fling settles on position alone, using the same thresholds as
            // a release.
            snapToNearest(xPos);

            return true;

        }
    }

    public interface OnExpandedTagTappedListener
    {
        void onTagTapped(ExpandableTagView view);
    }



}
