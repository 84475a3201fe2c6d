/*
 * Root frame of the EPUB reader screen that links the reading area manager, the bottom bar and a
 * progress bar, and runs the auto-hide timer for the reader controls. Inflation creates the area
 * manager and handler, initializeReader then attaches the bottom bar and sets the manager up, and
 * restoreReaderState loads the position. Minimum paddings for the reading area are computed from
 * the view size once per orientation and kept in two-slot arrays, landscape at index 0 and
 * portrait at 1. Position, chapter, page and seek-bar events are forwarded to the bottom bar and
 * area manager and end by refreshing the progress bar.
 */
package com.beldaza.reader.core.view.epubr;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ProgressBar;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.DensityUtils;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

public class EpubReaderView extends FrameLayout {

    protected Handler handler;
    protected ReaderAreaManager areaManager;
    protected EpubReaderBottomBar bottomBar;
    protected ProgressBar progressBar;
    /**
     * Passed this view so the history can reach the reader; the bottom bar's previous-position
     * button undoes through it.
     */
    protected NavigationHistory previousPositionManager = new NavigationHistory(this);

    /**
     * Each flag turns true on the first padding computation for its orientation, after which the
     * stored minimums for that slot are not recomputed.
     */
    protected boolean[] layoutReady = new boolean[]{false, false};
    protected int[] readAreaPaddingHorizMin = new int[2], readAreaPaddingTopMin = new int[2], readAreaPaddingBottomMin = new int[2];
    /**
     * One shared runnable instance lets removeCallbacks cancel whatever hide is pending.
     */
    protected AutoHideRunnable hideControlsTask = new AutoHideRunnable();

    public EpubReaderView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // FrameLayout skips drawing by default; clearing that flag lets this view draw.
        setWillNotDraw(false);
    }

    public EpubReaderActivity getEpubReaderActivity() {
        return (EpubReaderActivity) getContext();
    }

    public EpubReaderBottomBar getEpubReaderBottomBar() {
        return this.bottomBar;
    }

    public NavigationHistory getPreviousPositionManager() {
        return previousPositionManager;
    }

    private int getOrientationIndex() {
        return ShopConfig.isLandscape(getEpubReaderActivity()) ? 0 : 1;
    }

    public boolean isLayoutInitialized() {
        int or = getOrientationIndex();
        return layoutReady[or];
    }

    /**
     * A zero minimum means the padding for the current orientation has not been computed yet, so
     * reading it before the first size change or layout throws.
     */
    public int getReadAreaPaddingHorizMin() {
        int or = getOrientationIndex();
        if (readAreaPaddingHorizMin[or] == 0) {
            throw new AppException("INTERNAL ERROR");
        }
        return readAreaPaddingHorizMin[or];
    }

    public int getReadAreaPaddingTopMin() {
        int or = getOrientationIndex();
        if (readAreaPaddingTopMin[or] == 0) {
            throw new AppException("INTERNAL ERROR");
        }
        return readAreaPaddingTopMin[or];
    }

    public int getReadAreaPaddingBottomMin() {
        int or = getOrientationIndex();
        if (readAreaPaddingBottomMin[or] == 0) {
            throw new AppException("INTERNAL ERROR");
        }
        return readAreaPaddingBottomMin[or];
    }

    /**
     * The minimum padding is passed through the user's margin setting, so these scaled values
     * follow the setting while the minimums stay fixed.
     */
    public float getReadAreaPaddingHoriz() {
        return User.getInstance().getSettings().scaleByMargin((float) getReadAreaPaddingHorizMin());
    }

    public float getReadAreaPaddingTop() {
        return User.getInstance().getSettings().scaleByMargin((float) getReadAreaPaddingTopMin());
    }

    public float getBookPaddingBottom() {
        return User.getInstance().getSettings().scaleByMargin((float) getReadAreaPaddingBottomMin());
    }

    /**
     * Returns the view's own Handler, which is null until onFinishInflate creates it.
     */
    @Override
    public Handler getHandler() {
        return this.handler;
    }

    public ReaderAreaManager getEpubReaderAreaMgr() {
        return areaManager;
    }

    public void resetPosition() {
        // The bottom bar clears the navigation history and rebuilds the seek state before the area
        // manager reacts and the progress bar is redrawn.
        bottomBar.resetPreviousPosition();
        getEpubReaderAreaMgr().onPositionReset();
        updateProgressBar();
    }

    public void setChapter(LaidOutChapter chapter) {
        bottomBar.onChapterChanged(chapter);
        updateProgressBar();
    }

    public void setPages(boolean[] pages) {
        bottomBar.updateWithLoadedPages(pages);
        getEpubReaderAreaMgr().onPagesUpdated();
        updateProgressBar();
    }

    /**
     * The overlay over the pages (bookmark and notes) hides while something covers the reader.
     */
    public void hideOverlays() {
        getEpubReaderAreaMgr().getOverlay().setVisibility(View.INVISIBLE);
    }

    public void showOverlays() {
        getEpubReaderAreaMgr().getOverlay().setVisibility(View.VISIBLE);
    }

    public void startTracking() {
        getEpubReaderAreaMgr().startTracking();
    }

    public void stopTracking() {
        getEpubReaderAreaMgr().stopTracking();
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        // Only constructed here; initializeReader must later call setUp on it.
        this.areaManager = new ReaderAreaManager(this);

        // bottom bar
        this.bottomBar = (EpubReaderBottomBar) findViewById(AppResources.ViewIds.epubr_viewer_bottombar);

        // progress bar
        this.progressBar = (ProgressBar) findViewById(AppResources.ViewIds.activity_epup_bottom_progress_bar);

        // Handler() binds to the looper of the inflating thread, so auto-hide posts run on that
        // thread.
        this.handler = new Handler();
    }

    public void initializeReader() {
        bottomBar.attachReaderView(this);
        areaManager.setUp();
    }

    /**
     * With no saved state, the controls start the 4-second auto-hide. Otherwise the action bar is
     * hidden on the first layout change only, and the listener then removes itself so later
     * layouts leave the bar alone.
     */
    public void restoreReaderState(final boolean restored, final Bundle savedInstanceState) {

        getEpubReaderAreaMgr().load(restored);

        getEpubReaderBottomBar().refreshSeekBar();

        if (savedInstanceState == null) {
            scheduleAutoHide();
        } else {
            this.addOnLayoutChangeListener(new OnLayoutChangeListener() {
                @Override
                public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
                    hideActionBarOnLayout();
                    EpubReaderView.this.removeOnLayoutChangeListener(this);
                }
            });
        }

    }

    public void onSeekBarShown() {
        getEpubReaderAreaMgr().onSeekBarShown();
        getEpubReaderBottomBar().hideSeekBar();
        updateProgressBar();
    }

    public void onSeekBarHidden() {
        getEpubReaderAreaMgr().onSeekBarHidden();
        getEpubReaderBottomBar().onPageChanged();
        updateProgressBar();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw,
                                 int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        computeReadAreaPadding();
    }

    /**
     * Called from both onSizeChanged and onLayout; the per-orientation flag makes only the first
     * call for an orientation do any work.
     */
    protected void computeReadAreaPadding() {
        int or = getOrientationIndex();
        if (layoutReady[or]) {
            return;
        } else {
            // The flag is set before the sizes are read, so a later resize in the same orientation
            // keeps the first values even if the width or height changed.
            layoutReady[or] = true;
        }

        int width = getWidth();
        int height = getHeight();

        boolean isLandscape = ShopConfig.isLandscape(getEpubReaderActivity());
        readAreaPaddingHorizMin[or] = horizontalPaddingFor(isLandscape, width);
        readAreaPaddingTopMin[or] = topPaddingFor(height);
        readAreaPaddingBottomMin[or] = bottomPaddingFor(height);
    }

    public static int horizontalPaddingFor(boolean isLandscape, int width) {
        // Landscape uses DensityUtils.toRatio(5f) of the width and portrait toRatio(8f); the cast
        // truncates toward zero.
        return (int) ((isLandscape ? (DensityUtils.toRatio(5f) * width) : (DensityUtils.toRatio(8f) * width)));
    }

    public static int topPaddingFor(int height) {
        return (int) ((DensityUtils.toRatio(6f) * height));
    }

    public static int bottomPaddingFor(int height) {
        return (int) (((DensityUtils.toRatio(6f) * height)));
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        // The bottom bar's page label width is set before super.onMeasure so the children are
        // measured with it.
        bottomBar.updatePageWidth();
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);

        computeReadAreaPadding();
    }

    @Override
    protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Dropping any pending hide keeps the runnable from calling into the activity after the
        // view leaves the window; the area manager is then released.
        cancelAutoHide();
        areaManager.release();
    }

    public boolean isActionBarHidden() {
        // A missing action bar counts as hidden, so toggleActionBar then takes the show branch.
        return (getEpubReaderActivity().getSupportActionBar() == null || !getEpubReaderActivity().getSupportActionBar().isShowing());
    }

    public void toggleActionBar() {
        if (isActionBarHidden()) {
            showActionBar();
        } else {
            hideActionBar();
        }
    }

    private void showActionBar() {
        // Showing and hiding the controls map to the activity's onBeforeReady and onAfterReady
        // calls.
        getEpubReaderActivity().onBeforeReady();
    }

    private void hideActionBar() {
        getEpubReaderActivity().onAfterReady();
    }

    public void hideActionBarOnLayout() {
        getEpubReaderActivity().onAfterReady();
    }

    // RUNNABLE
    protected class AutoHideRunnable implements Runnable {

        public boolean keepVisible = false;

        @Override
        public void run() {

            // suppressAutoHide sets keepVisible while the user drags the seek bar, so a hide that
            // fires then starts another 4-second wait instead of hiding.
            if (keepVisible) {
                scheduleAutoHide();
                keepVisible = false;
            } else {
                hideActionBar();
            }

        }

    }

    public void scheduleAutoHide() {
        scheduleAutoHideAfter(4000);
    }

    public void scheduleAutoHideAfter(long millis) {
        // Removing first keeps at most one hide pending, and the flag reset means an earlier
        // suppress does not carry over to this timer.
        handler.removeCallbacks(hideControlsTask);
        hideControlsTask.keepVisible = false;
        handler.postDelayed(hideControlsTask, millis);
    }

    public void suppressAutoHide() {
        hideControlsTask.keepVisible = true;
    }

    public void cancelAutoHide() {
        handler.removeCallbacks(hideControlsTask);
    }


    private void updateProgressBar(){
        EpubChapterReadState chapterReadState =
                getEpubReaderAreaMgr().getReadPager().getCurrentChapterState();

        if(chapterReadState != null){
            float percent = chapterReadState.getProgressPercent();
            // Only values from 0 to 100 update the bar, so a negative "unknown" percent leaves it
            // as it was; Math.round turns 42.5 into 43.
            if(percent >= 0 && percent <= 100){
                progressBar.setProgress(Math.round(percent));
                progressBar.setProgressDrawable(getResources().getDrawable(AppResources.LayoutIds.fragment_viewer_progressbar));
            }
        }
    }
}
