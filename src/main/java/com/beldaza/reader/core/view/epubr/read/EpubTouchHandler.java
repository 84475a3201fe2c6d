/*
 * Acts as the touch listener for one reader web view. Each event goes first to a new
 * EpubGestureTracker made for this handler, and its classified gesture decides the action. While
 * text selection is active, nothing is consumed and a single tap closes the selection action mode.
 * Otherwise dispatchGesture turns pages, toggles the action bar, or forwards double taps, scrolls
 * and scale steps to the view's zoom processor. Taps and vertical flings pick a screen zone by x
 * position, with edges of one third of the width for portrait books and one quarter for landscape
 * ones.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.os.Build;
import android.view.ActionMode;
import android.view.MotionEvent;
import android.view.View;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;

public class EpubTouchHandler implements View.OnTouchListener {

    protected EpubWebViewToRead webView;
    protected GestureState gestureTracker;

    /**
     * These are the fractions of the view width that count as the left and right edge zones in
     * zoneOf.
     */
    private final float portraitEdgeRatio = 0.33333334F;
    private final float landscapeEdgeRatio = 0.25F;

    public EpubTouchHandler(EpubWebViewToRead webView) {
        this.webView = webView;

        initGesture();
    }

    public void initGesture() {
        // A new tracker starts from NONE, so resetGesture drops any half-recognised gesture and
        // any stored fling or scroll data.
        this.gestureTracker = new EpubGestureTracker(this);
    }

    public void resetGesture() {
        initGesture();
    }

    public boolean isAreaLocked() {
        return webView.hasSelectCallback();
    }

    public GestureState getGestureTracker() {
        return gestureTracker;
    }

    public EpubWebViewToRead getWebView() {
        return webView;
    }

    @Override
    public boolean onTouch(View v, MotionEvent event) {

        // The tracker is fed before anything is read, so the gesture checks below see this event's
        // callbacks.
        gestureTracker.feedEvent(event);

        boolean consumed = false;
        // Selection mode is signalled by the view having a select callback; events are then passed
        // through to the web view.
        if (isAreaLocked()) {
            consumed = false;

            if (gestureTracker.isSingleTap()) {
                webView.disableSelectActionBar();

                ActionMode mode = webView.getSelectActionModeCallbackWrapper().getCreateActionMode();
                finishActionMode(mode);
            }
        } else {
            consumed = handleTouch(event);
        }
        return consumed;
    }

    public boolean handleTouch(MotionEvent event) {
        dispatchGesture(event);
        // Only ACTION_MOVE is reported as consumed, so down and up events still reach the web
        // view.
        return event.getAction() == MotionEvent.ACTION_MOVE;
    }

    private void dispatchGesture(MotionEvent event) {
        EpubWebViewToRead webView = getWebView();
        if (!webView.canNavigate())
            return;

        // Without chapter content, the only action is a single tap in the centre zone, which
        // toggles the action bar.
        if (!webView.hasChapterContent()) {
            int zone = zoneOfEvent(event);
            if (zone == 0 && getGestureTracker().isSingleTap()) turnPage(0);
            return;
        }

        GestureState gesture = getGestureTracker();
        if (gesture.isSingleTap()) {
            webView.getCurrentEpubChapterInWebViewReadState();
            // Single taps turn pages by zone only when the book's format is landscape.
            if (getWebView().getEpubReaderActivity().getBook().getFormatInfo().isLandscape()) {
                turnPage(zoneOfEvent(event));
            }
        } else if (gesture.isFling()) {
            // On every API level except KitKat, each fling flips the scroll lock. A horizontal
            // fling opposite to the previous one then forces the lock on.
            if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                setScrollLocked(!isScrollLocked());
            }

            if (gesture.isHorizontalFling()) {
                if (Build.VERSION.SDK_INT != Build.VERSION_CODES.KITKAT) {
                    int direction = gesture.isLeftFling() ? -1 : 1;
                    if (lastDirection != 0 && lastDirection != direction) {
                        setScrollLocked(true);
                    }
                    lastDirection = direction;
                }
                // A left fling goes to the next page (direction 1) and a right fling to the
                // previous one.
                if (gesture.isLeftFling()) {
                    turnPage(1);
                } else {
                    turnPage(-1);
                }
            } else {
                // A vertical fling acts like a tap at this event's zone: left edge back, right
                // edge forward, centre toggles the action bar.
                turnPage(zoneOfEvent(event));
            }
        } else if (gesture.isDoubleTap()) {
            webView.getPrePagedScrollAndZoomProcessor().onDoubleTap(event);
        } else if (gesture.isScroll()) {
            webView.getPrePagedScrollAndZoomProcessor().onScroll(gesture);
        } else if (gesture.isScaling()) {
            // Only STEP phases reach the zoom processor; BEGIN and END do nothing here.
            if (gesture.getScalePhase() == EpubGestureTracker.ScalePhase.STEP) {
                webView.getPrePagedScrollAndZoomProcessor().onScale(gesture);
            }
        }
    }

    public void turnPage(int direction) {
        EpubWebViewToRead webView = getWebView();
        ReaderAreaManager areaMgr = webView.getEpubReaderAreaMgr();
        // Nothing happens while the area manager is busy. 0 toggles the action bar, 1 moves
        // forward, and any other value moves back.
        if (!areaMgr.isBusy()) {
            if (direction == 0)
                areaMgr.getView().toggleActionBar();
            else {
                boolean next = direction == 1;
                if (webView.navigatePage(next)) {
                    getWebView().getEpubReaderActivity();
                    // the analytics event ids are looked up but not sent
                    if (next) {
                        int analyticsEvent = AppResources.Strings.analytics_event_reader_change_step_next;
                    } else {
                        int analyticsEvent = AppResources.Strings.analytics_event_reader_change_step_previous;
                    }
                }
            }
        }
    }

    /**
     * Stays 0 until the first horizontal fling (outside KitKat) records -1 or 1.
     */
    private int lastDirection = 0;
    private boolean scrollLocked = false;

    public boolean isScrollLocked() {
        return scrollLocked;
    }

    public void setScrollLocked(boolean scrollLocked) {
        this.scrollLocked = scrollLocked;
    }

    // -1 for the left edge, 1 for the right edge, 0 for the centre
    public int zoneOf(float x, float y) {
        int width = getWebView().getWidth();
        float edgeRatio = portraitEdgeRatio;
        if (getWebView().getEpubReaderActivity().getBook().getFormatInfo().isLandscape()) {
            edgeRatio = landscapeEdgeRatio;
        }

        // For a width of 1080 in portrait, x up to about 360 gives -1 and x of about 720 or more
        // gives 1; with landscape books the limits are 270 and 810. y is not used.
        return x <= width * 1.0F * edgeRatio ? -1 : x >= (1.0F - edgeRatio) * (width * 1.0F) ? 1 : 0;
    }

    private int zoneOfEvent(MotionEvent event) {
        return zoneOf(event.getX(), event.getY());
    }

    private void finishActionMode(ActionMode actionMode) {
        // A null create mode makes it finish the prepare mode instead, if that exists. A non-null
        // create mode is finished only below KitKat.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT || actionMode == null) {
            if (actionMode == null) {
                actionMode = webView.getSelectActionModeCallbackWrapper().getPrepareActionMode();
                if (actionMode != null) {
                    actionMode.finish();
                }
            }
        } else {
            actionMode.finish();
        }
    }
}
