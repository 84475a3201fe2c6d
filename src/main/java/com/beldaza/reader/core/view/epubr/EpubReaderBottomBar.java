/*
 * Bottom control strip of the EPUB reader, holding the undo-to-previous-position button, the page
 * seek container, and two labels for percent and page number. It does nothing until
 * attachReaderView links it to the reader view and passes itself on to the seek container. After
 * that the reader view calls refreshSeekBar, onPageChanged, updateWithLoadedPages,
 * resetPreviousPosition and onChapterChanged. Most of these forward to the seek container and then
 * rebuild the labels from the read pager's current chapter state.
 */
package com.beldaza.reader.core.view.epubr;

import android.content.Context;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

public class EpubReaderBottomBar extends LinearLayout {

    protected ImageButton previousPositionButton;
    protected PageSeekContainerView pageSeekContainer;
    protected TextView percentText;
    protected TextView pageValueText;
    protected EpubReaderView readerView;

    public EpubReaderBottomBar(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public EpubReaderView getEpubReaderView() {
        return readerView;
    }

    public EpubReaderActivity getEpubReaderActivity() {
        return (EpubReaderActivity) getContext();
    }

    public void setPreviousButtonEnabled(boolean enabled) {
        previousPositionButton.setEnabled(enabled);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();

        EpubReaderActivity readerActivity = getEpubReaderActivity();

        //prevent mouse events from propagating to main viewer
        this.setOnTouchListener(new OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                return true;
            }
        });

        previousPositionButton = (ImageButton) findViewById(AppResources.ViewIds.epubr_viewer_previous_position_button);
        previousPositionButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // Auto-hide is cancelled during the undo and restarted afterwards, so the controls
                // stay up for a fresh delay after jumping back.
                getEpubReaderView().cancelAutoHide();
                readerView.getPreviousPositionManager().undo();
                getEpubReaderView().scheduleAutoHide();
            }
        });
        // The button starts disabled until something calls setPreviousButtonEnabled(true).
        setPreviousButtonEnabled(false);

        pageSeekContainer = (PageSeekContainerView) findViewById(AppResources.ViewIds.epubr_viewer_bottombar_seek_page_container);

        percentText = (TextView) findViewById(AppResources.ViewIds.epubr_viewer_bottombar_page_percent);
        pageValueText = (TextView) findViewById(AppResources.ViewIds.epubr_viewer_bottombar_page_value);

    }

    /**
     * The reader view calls this at the start of its onMeasure, before measuring children. The
     * width written straight into the existing layout params therefore takes effect in that same
     * pass without a setLayoutParams call.
     */
    public void updatePageWidth() {
        EpubReaderActivity readerActivity = getEpubReaderActivity();

        boolean isLandscape = ShopConfig.isLandscape(readerActivity);
        LinearLayout pageView = (LinearLayout) findViewById(AppResources.ViewIds.epubr_viewer_bottombar_page);

        ViewGroup.LayoutParams pageParams = pageView.getLayoutParams();

        int width;
        if (isLandscape) {
            width = (int) ViewUtil.dpToPxForView(this, 111f);
        } else {
            width = (int) ViewUtil.dpToPxForView(this, 70f);
        }

        pageParams.width = width;
    }

    public PageSeekContainerView getPageSeekContainerView() {
        return pageSeekContainer;
    }

    /**
     * Must run before any method that reaches readerView; it also wires the seek bar listener
     * through attachBottomBar.
     */
    public void attachReaderView(EpubReaderView readerView) {
        this.readerView = readerView;
        pageSeekContainer.attachBottomBar(this);
    }

    public void refreshSeekBar() {
        pageSeekContainer.onChapterLoaded();
        updateLabels();
    }

    public void hideSeekBar() {
        pageSeekContainer.resetAnimations();
    }

    public void onPageChanged() {
        pageSeekContainer.refreshSeekBar();
        updateLabels();
    }

    // invoked while reading
    public void updateWithLoadedPages(boolean[] loadedPages) {
        pageSeekContainer.updateFromPages(loadedPages);
        updateLabels();
    }

    public void resetPreviousPosition() {
        readerView.getPreviousPositionManager().clear();
        pageSeekContainer.prepareSeekState();
        updateLabels();
    }

    public void onChapterChanged(LaidOutChapter chapter) {
        pageSeekContainer.onChapterSet(chapter);
    }

    /**
     * Builds both labels from the current chapter state, the total page count and the layout mode
     * from the user settings.
     */
    private void updateLabels() {
        EpubReaderActivity readerActivity = getEpubReaderActivity();
        ReadingSettings settings = User.getInstance().getSettings();
        EpubChapterReadState chapterState = getEpubReaderView().getEpubReaderAreaMgr().getReadPager().
                getCurrentChapterState();
        LaidOutChapter chapter = chapterState.getChapter();
        int absPage = readerActivity.getReaderSettings().getTotalPages();
        int pageNumberingType = settings.getLayoutMode();

        // Percent
        float chapterPercent = chapterState.getProgressPercent();
        String percentStr;
        // A negative progress percent means none is known, so the scroll ratio is tried next and
        // then the placeholder; 42.6 prints as "43 %".
        if (chapterPercent >= 0) {
            percentStr = String.format("%.0f", chapterPercent);
        } else {
            float scrollPercent = chapterState.getScrollRatio();
            if (scrollPercent >= 0) {
                percentStr = String.format("%.0f", scrollPercent);
            } else {
                percentStr = " - ";
            }
        }
        percentText.setText(percentStr + " %");

        // Chapter Page

        String chapterPageStr = null;
        if (chapterState.isReadable()) {
            int chapterPage = chapterState.getCurrentPageNumber();
            if (chapter.getColumnCount() == 2) {
                // With two columns the post-increment shows both visible pages: chapterPage 7
                // gives "7 - 8".
                chapterPageStr = "" + (chapterPage++) + " - " + chapterPage;
            } else {
                chapterPageStr = "" + chapterPage;
            }
        } else {
            // An unreadable chapter shows " - " in layout mode 1 and nothing in mode 0.
            if (pageNumberingType == 1) {
               chapterPageStr = " - ";
            } else if (pageNumberingType == 0) {
                chapterPageStr = "";
            }
        }

        String absPageStr = null;
        // A total of zero or less is treated as unknown and gets the same placeholder rule as the
        // chapter page.
        if (absPage > 0) {
            absPageStr = "" + absPage;
        } else {
            if (pageNumberingType == 1) {
                absPageStr = " - ";
            } else if (pageNumberingType == 0) {
                absPageStr = "";
            }
        }

        // When both parts are empty the label is cleared instead of showing a bare " / ".
        if (chapterPageStr.equals("") && absPageStr.equals("")) {
            pageValueText.setText("");
        } else {
            pageValueText.setText(chapterPageStr + " / " + absPageStr);
        }
    }

}
