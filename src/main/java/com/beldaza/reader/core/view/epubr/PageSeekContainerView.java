/*
 * Seek bar area of the reader's bottom bar that maps seek-bar progress to reading positions and
 * back through one of two strategies chosen by the user's layout mode. attachBottomBar must come
 * first: it links the bottom bar, resets the bar to a 0–100 range and installs the drag listener,
 * which records the start position for undo and navigates on release. Page updates ask the
 * strategy for the current index and either set the bar and show it or clear and hide it. While
 * hidden, the strategy updates its loading state, and onDraw paints whichever dot animation is
 * running.
 */
package com.beldaza.reader.core.view.epubr;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.SeekBar;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;
import com.beldaza.reader.core.view.epubr.read.EpubReadPager;
import com.beldaza.reader.core.view.epubr.target.LocatorTarget;
import com.beldaza.reader.core.view.epubr.target.Target;
import com.beldaza.reader.core.view.shared.CurveDotsIndicator;
import com.beldaza.reader.core.view.shared.ProgressDotsIndicator;

import java.util.ArrayList;

public class PageSeekContainerView extends FrameLayout {

    protected SeekBar seekBar;
    protected EpubReaderBottomBar bottomBar;
    /**
     * Both animations are painted through this view's onDraw rather than as child views.
     */
    protected ProgressDotsIndicator chapterLoadingAnim = new ProgressDotsIndicator(this);
    protected CurveDotsIndicator absPageCalcAnim = new CurveDotsIndicator(this);
    /**
     * True after a page index was applied to the bar and false after it was cleared.
     */
    protected boolean positionSynced = false;
    protected Paint paint;
    protected ChapterSeekStrategy chapterSeekDelegate = new ChapterSeekStrategy(this);
    protected PercentSeekStrategy percentSeekDelegate = new PercentSeekStrategy(this);
    /**
     * Gathers every progress value reported while the bar moves and is emptied when a drag ends.
     */
    private ArrayList<Integer> mProgressHistory = new ArrayList<Integer>();

    public PageSeekContainerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Needed for onDraw to run, since the dot animations are painted there.
        setWillNotDraw(false);
        paint = new Paint();
        paint.setColor(getResources().getColor(android.R.color.white));
        paint.setAntiAlias(true);
        paint.setTypeface(Typeface.create("sans", Typeface.NORMAL));

    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        seekBar = (SeekBar) findViewById(AppResources.ViewIds.epubr_viewer_bottombar_seek_page);
    }

    public ProgressDotsIndicator getChapterLoadingAnim() {
        return chapterLoadingAnim;
    }

    public CurveDotsIndicator getAbsPageCalcAnim() {
        return absPageCalcAnim;
    }

    public SeekBar getSeekBar() {
        return seekBar;
    }

    public void attachBottomBar(final EpubReaderBottomBar bottomBar) {

        this.bottomBar = bottomBar;

        seekBar.setMax(100);
        seekBar.setProgress(0);
        positionSynced = false;

        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                // The final progress goes to the strategy's target and the reader navigates there,
                // then auto-hide restarts for a fresh delay.
                Target target = targetPageForProgress(seekBar);
                getEpubWebViewMgrToRead().navigateToTarget(target, true);
                mProgressHistory.clear();
                getEpubReaderActivity().getReaderView().scheduleAutoHide();
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // TARGET
                LocatorTarget target = buildSeekTarget(null);
                // Pushing the pre-drag position lets the previous-position button return to it.
                bottomBar.getEpubReaderView().getPreviousPositionManager().push(target);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // Only user drags suppress auto-hide, so a pending hide reschedules instead of
                // closing the controls mid-drag; programmatic setProgress calls do not.
                if (fromUser) {
                    PageSeekContainerView.this.bottomBar.getEpubReaderView().suppressAutoHide();
                }
                mProgressHistory.add(progress);
            }

        });

    }

    private PageSeekStrategy getPageSeekContainerDelegate() {
        int pageNumberingType = getPageNumberingType();
        // Layout mode 1 picks the chapter strategy, 0 the percent strategy, and any other value
        // returns null.
        return (pageNumberingType == 1? chapterSeekDelegate :
                (pageNumberingType == 0? percentSeekDelegate : null));
    }

    private int getPageNumberingType() {
        User user = User.getInstance();
        ReadingSettings settings = user.getSettings();
        return settings.getLayoutMode();
    }

    public LocatorTarget buildSeekTarget(boolean[] loadedPages) {
        EpubReadPager readManager = getEpubWebViewMgrToRead();
        ReadingSession session = getEpubReaderActivity().getBook().getRenderer().getSession();
        // The pager's current page is written into the session first so the locator built from it
        // reflects where the reader is now.
        readManager.applyPage(session);
        Locator localisation = Locator.fromHeaderSegment(session, false);
        return new LocatorTarget(session.getId(), localisation);
    }

    private Target targetPageForProgress(SeekBar seekBar) {
        int progress = seekBar.getProgress();
        return getPageSeekContainerDelegate().createTarget(progress);
    }

    public EpubReaderActivity getEpubReaderActivity() {
        return bottomBar.getEpubReaderActivity();
    }

    public EpubReadPager getEpubWebViewMgrToRead() {
        return bottomBar.getEpubReaderView().getEpubReaderAreaMgr().getReadPager();
    }

    public void onChapterLoaded() {
        refreshSeekState();
    }

    public void resetAnimations() {
        absPageCalcAnim.stop();
        chapterLoadingAnim.stop();
    }

    public void refreshSeekBar() {
        refreshSeekState();
    }

    public void prepareSeekState() {
        getPageSeekContainerDelegate().layoutSeekWeights();
        refreshSeekState();
    }

    public void onChapterSet(LaidOutChapter chapter) {
        // The chapter index is fed to the page-calculation animation as its progress.
        absPageCalcAnim.setProgress(chapter.getIndex());
    }

    private void refreshSeekState() {
        PageSeekStrategy pageSeekStrategy = getPageSeekContainerDelegate();
        pageSeekStrategy.setupSeekRange();
    }

    private void setSeekBarEnabled(boolean enable) {
        if (enable) {
            // Enabled state and visibility change together and only on a real transition;
            // INVISIBLE keeps the bar's space in the layout.
            if (!seekBar.isEnabled()) {
                seekBar.setEnabled(true);
                seekBar.setVisibility(View.VISIBLE);
            }
            // Both animations stop whenever a position is shown, even if the bar was already
            // enabled.
            chapterLoadingAnim.stop();
            absPageCalcAnim.stop();
        } else {
            if (seekBar.isEnabled()) {
                seekBar.setEnabled(false);
                seekBar.setVisibility(View.INVISIBLE);
            }
            PageSeekStrategy pageSeekStrategy = getPageSeekContainerDelegate();
            pageSeekStrategy.updateLoadingState();
        }
    }

    public void updateFromPages(boolean[] loadedPages) {
        applyPagePosition(loadedPages);
    }

    protected void setPosition(int pageNumber) {
        seekBar.setProgress(pageNumber);
        positionSynced = true;
        setSeekBarEnabled(true);
    }

    protected void clearPosition() {
        if (seekBar.getProgress() != 0)
            seekBar.setProgress(0);
        positionSynced = false;
        setSeekBarEnabled(false);
    }

    protected void resetToDefault() {
        // Passing null asks the strategy for a position without a loaded-pages array.
        applyPagePosition(null);
    }

    private void applyPagePosition(boolean[] loadedPages) {
        int pageNumber = findPagePosition(loadedPages);
        // A negative index from the strategy means no position can be shown, so the bar is reset
        // to 0 and hidden.
        if (pageNumber < 0) {
            clearPosition();
        } else {
            setPosition(pageNumber);
        }
    }

    private int findPagePosition(boolean[] loadedPages) {
        EpubChapterReadState chapterReadState = getEpubWebViewMgrToRead().getCurrentChapterState();
        PageSeekStrategy  pageSeekStrategy = getPageSeekContainerDelegate();
        return pageSeekStrategy.pageIndexFor(chapterReadState, loadedPages);
    }
    
    
    // DRAW

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Dots are drawn only while an animation runs, and chapter loading wins when both do.
        if (chapterLoadingAnim.isRunning() || absPageCalcAnim.isRunning()) {

            int width = getWidth();
            int height = getHeight();
            float borderSize = 1f;
            // With borderSize 1 and a 48 px height, until is 32 and to is 48 - 32 = 16.
            float until = borderSize * height * 2f / 3f;
            int to = (int) (height - until);

            if (chapterLoadingAnim.isRunning()) {
                chapterLoadingAnim.drawDots(canvas, 0f, until, width, to);
            } else {
                absPageCalcAnim.draw(canvas, 0f, until, width, to);
            }

        }

    }
}
