/*
 * Builds the viewer's bottom bar from an inflated layout, styles it from XML attributes and passes
 * its events to one BottomBarListener. Page state lives in numberOfPages and in the seek bar's
 * progress. setNumberOfPages fixes the seek range, and setCurrentPage moves the thumb from code. A
 * user drag is clamped to page 1 or above and turned into new texts by showPage. With no listener
 * set, the bar still updates itself and drops the events.
 */
package com.beldaza.bqviewercontrols;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.TextView;

/**
 * Bottom bar of a viewer: a back button, a seek bar over the pages of the book and two texts, the
 * percentage read and "current / total" pages. The seek bar's progress is the page number, from 1.
 * Colours and drawables come from the BottomBarView attributes.
 */
public class BottomBarView extends LinearLayout {

    /**
     * Told of every touch on the bar, so the viewer can keep it on screen.
     */
    public interface BottomBarListener {
        void onInteraction();

        void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser);

        void onSeekStarted();

        void onSeekStopped();

        void onToolbarTouched();
    }

    private ImageButton backButton;
    private SeekBar seekBar;
    private TextView mainText;
    private TextView secondaryText;
    /**
     * Null until setBottomBarInteractionListener is called; every callback checks it, so events
     * that come before then are lost.
     */
    private BottomBarListener listener;
    /**
     * Also used as the seek bar's max. It is 0 until setNumberOfPages, which keeps showPage from
     * dividing by zero and turns off the clamp to page 1.
     */
    private int numberOfPages = 0;

    public BottomBarView(Context context, AttributeSet attrs) {
        super(context, attrs);
        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        // Attaching to this view makes the layout's children direct children of the bar. The
        // layout must hold the four ids looked up below, or later calls on a missing view fail.
        LayoutInflater.from(context).inflate(ViewerResources.Layout.bottom_bar_view, this, true);
        backButton = (ImageButton) findViewById(ViewerResources.Id.back_button);
        seekBar = (SeekBar) findViewById(ViewerResources.Id.seek_page);
        mainText = (TextView) findViewById(ViewerResources.Id.main_text);
        secondaryText = (TextView) findViewById(ViewerResources.Id.secondary_text);

        TypedArray a = context.obtainStyledAttributes(attrs, ViewerResources.Styleable.BottomBarView);
        setBackgroundColor(a.getColor(ViewerResources.Styleable.BottomBarView_backgroundColor, 0xE6212121));
        Drawable back = a.getDrawable(ViewerResources.Styleable.BottomBarView_backButtonDrawable);
        // An unset drawable attribute leaves the layout's own drawable in place; the same holds
        // for the thumb and progress drawables below.
        if (back != null) {
            backButton.setImageDrawable(back);
        }
        Drawable thumb = a.getDrawable(ViewerResources.Styleable.BottomBarView_progressThumbDrawable);
        if (thumb != null) {
            seekBar.setThumb(thumb);
        }
        Drawable progress = a.getDrawable(ViewerResources.Styleable.BottomBarView_progressDrawable);
        if (progress != null) {
            seekBar.setProgressDrawable(progress);
        }
        mainText.setTextColor(a.getColor(ViewerResources.Styleable.BottomBarView_progressPercentageColor, Color.WHITE));
        secondaryText.setTextColor(a.getColor(ViewerResources.Styleable.BottomBarView_progressCurrentAndMaxTextColor, Color.LTGRAY));
        // The TypedArray must not be read after this recycle.
        a.recycle();

        backButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // The back button only reports an interaction; what going back does is up to the
                // listener.
                if (listener != null) {
                    listener.onInteraction();
                }
            }
        });
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // The seek range starts at 0, so with 200 pages a drag to the far left gives 0 and
                // becomes 1. setProgress here runs this callback again with fromUser false, so the
                // listener hears page 1 twice, first as a change from code.
                if (fromUser && progress < 1 && numberOfPages > 0) {
                    progress = 1;
                    seekBar.setProgress(progress);
                }
                // Only drags refresh the texts here; changes from code go through setCurrentPage,
                // which refreshes them itself.
                if (fromUser) {
                    showPage(progress, false);
                }
                // Reported for every change, from the user or from code, after any clamp.
                if (listener != null) {
                    listener.onSeekChanged(seekBar, progress, fromUser);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSeekStarted();
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                if (listener != null) {
                    listener.onSeekStopped();
                }
            }
        });
    }

    /**
     * Touches on the bar stay on the bar, so they never reach the page below it.
     */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (listener != null) {
            listener.onToolbarTouched();
        }
        return true;
    }

    public void setBottomBarInteractionListener(BottomBarListener listener) {
        this.listener = listener;
    }

    public void setBackButtonEnabled(boolean enabled) {
        backButton.setEnabled(enabled);
    }

    public void setBackButtonVisibility(boolean visible) {
        backButton.setVisibility(visible ? View.VISIBLE : View.GONE);
    }

    public void setNumberOfPages(int numberOfPages) {
        this.numberOfPages = numberOfPages;
        // Progress runs from 0 to numberOfPages, so a progress of n is page n.
        seekBar.setMax(numberOfPages);
    }

    public int getNumberOfPages() {
        return numberOfPages;
    }

    /**
     * lastPage shows the book as read whole, even when the last screen starts before the last page.
     */
    public void setCurrentPage(int page, boolean lastPage) {
        // Moving the thumb from code also reaches onSeekChanged, with fromUser false, but the
        // texts are refreshed only once.
        seekBar.setProgress(page);
        showPage(page, lastPage);
    }

    private void showPage(int page, boolean lastPage) {
        // Integer division rounds down: page 37 of 200 gives 3700 / 200 = 18%, and page 199 shows
        // 99% unless lastPage forces 100.
        int percent = lastPage ? 100 : (numberOfPages > 0 ? page * 100 / numberOfPages : 0);
        mainText.setText(percent + "%");
        // Page 37 of 200 reads "37 / 200"; page is shown as given, without a check against
        // numberOfPages.
        secondaryText.setText(page + " / " + numberOfPages);
    }
}
