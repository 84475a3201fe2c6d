/*
 * Sits over the reader's web view and holds the bookmark toggle, a delayed loading spinner and
 * note icons for highlights. It also paints title, progress and pages-left text while the current
 * page view is not ready. onFinishInflate binds the child views and creates the handler. setReader
 * must supply the ReaderAreaManager before layout or drawing, because onLayout and onDraw reach
 * the reader view and pager through it. A chapter change refreshes the bookmark icon and rebuilds
 * the note icons from the current chapter state.
 */
package com.beldaza.reader.core.view.epubr.read;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.FinalChapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.BookTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.view.epubr.EpubReaderView;
import com.beldaza.reader.core.view.epubr.ReaderAreaManager;
import com.beldaza.reader.core.view.epubr.read.annotation.StepReadChapter;

import java.util.LinkedList;

public class StepInfoOverWebView extends ViewGroup
{

    protected ReaderAreaManager reader;

    protected Handler handler;
    protected Paint infoPaint;
    /**
     * Resource id of the drawable now on the bookmark icon. It is 0 until the first update, so the
     * first ready chapter always loads a drawable.
     */
    protected int bookmarkIconRes = 0;

    /**
     * Holds note views and their bullet icons in pairs, all of them children of this group;
     * rebuildNotes removes every one before adding new ones.
     */
    protected LinkedList<ImageView> noteViews = new LinkedList<ImageView>();


    protected ImageView bookmarkIcon;
    protected ProgressBar loadingProgress;

    public StepInfoOverWebView(Context context, AttributeSet attrs)
    {
        super(context, attrs);
        infoPaint = new Paint();
        infoPaint.setColor(0xffaaaaaa);
        infoPaint.setAntiAlias(true);
        infoPaint.setTypeface(Typeface.create("sans", Typeface.NORMAL));
    }

    public void setReader(ReaderAreaManager reader)
    {
        this.reader = reader;
    }

    public void onUpdate()
    {

    }

    public EpubChapterReadState getCurrentEpubChapterInWebViewReadState()
    {
        return reader.getReadPager().getCurrentChapterState();
    }

    public EpubReaderActivity getEpubReaderActivity()
    {
        return reader.getActivity();
    }

    @Override
    protected void onFinishInflate()
    {
        super.onFinishInflate();
        // The bookmark and spinner are looked up among the inflated children, so both must exist
        // in the layout for the later calls on them to work.
        bookmarkIcon = (ImageView)
                findViewById(AppResources.ViewIds.epubr_viewer_step_info_over_webview_bookmark);
        bookmarkIcon.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                onBookmarkClicked();
            }
        });
        loadingProgress = (ProgressBar)
                findViewById(AppResources.ViewIds.epubr_viewer_step_info_over_webview_wait_chapter_load);
        // The handler is created here, so showLoading and hideLoading work only after inflation
        // finishes. It posts to the thread that ran this method.
        handler = new Handler();
    }


    private void onBookmarkClicked()
    {
        EpubChapterReadState chapState = getCurrentEpubChapterInWebViewReadState();
        // Clicks do nothing until the chapter has a layout.
        if (isChapterReady(chapState))
        {
            int actionRes = 0;
            // A true result from drainPendingNotes is treated as a removal: the icon is deselected
            // and a delete event is tracked. Otherwise a new bookmark with the next annotation id
            // is saved at the current progress.
            if (!chapState.drainPendingNotes())
            {
                // add a bookmark at this page
                BookAnnotations stats = getEpubReaderActivity().getBookStats();
                Bookmark bm = new Bookmark(stats.nextId());
                boolean ok = chapState.saveProgress(bm);
                if (ok)
                {
                    // The bookmark is stored with the book's annotations only if saving the
                    // progress into it worked. On failure, actionRes stays 0 and nothing is
                    // selected.
                    getEpubReaderActivity().getBookStats().updateBookmark(bm);
                    actionRes = AppResources.StringIds.analytics_event_reader_bookmark_create;
                    bookmarkIcon.setSelected(true);
                }
            }
            else
            {
                bookmarkIcon.setSelected(false);
                actionRes = AppResources.StringIds.analytics_event_reader_bookmark_delete;
            }

            // Re-derives the selected state and the drawable from the chapter, so the icon follows
            // what the chapter reports and not only the branch taken above.
            updateBookmarkIcon(chapState);

            AnalyticsTracker.trackEvent(getContext(),
                    ShopConfig.getInstance(getContext()),
                    AppResources.StringIds.analytics_event_reader,
                    AppResources.StringIds.analytics_event_reader_bookmark,
                    actionRes);
        }
    }

    public void redraw()
    {
        invalidate();
    }

    public void onChapterChanged()
    {
        // The redraw comes first so that the info text reflects the new chapter even while it is
        // not ready.
        invalidateView();
        EpubChapterReadState chapState = getCurrentEpubChapterInWebViewReadState();
        updateBookmarkIcon(chapState);
        rebuildNotes(chapState);
    }

    /**
     * Hides all the notes over the current chapter.
     */
    public void hideNotes()
    {
        if (!noteViews.isEmpty())
        {
            for (ImageView ni : noteViews)
            {
                ni.setVisibility(View.INVISIBLE);
            }
        }
    }

    /**
     * Shows all the notes over the current chapter.
     */
    public void showNotes()
    {
        if (!noteViews.isEmpty())
        {
            for (ImageView ni : noteViews)
            {
                ni.setVisibility(View.VISIBLE);
            }
        }
    }

    public void onWebViewLoaded(EpubWebViewToRead ewvtr)
    {
        // Notes are rebuilt only once the loaded web view can be navigated.
        if (ewvtr.canNavigate())
        {
            EpubChapterReadState chapState = getCurrentEpubChapterInWebViewReadState();
            rebuildNotes(chapState);
        }
    }

    /**
     * Rebuilds the notes of the current chapter.
     *
     * @param chapState
     */
    private void rebuildNotes(EpubChapterReadState chapState)
    {
        // Old icons are removed in every case, so a chapter that is not ready, or is not a
        // StepReadChapter, ends up with no note icons.
        if (!noteViews.isEmpty())
        {
            for (ImageView ni : noteViews)
            {
                removeView(ni);
            }
            noteViews.clear();
        }

        if (isChapterReady(chapState) && chapState instanceof StepReadChapter)
        {
            final StepReadChapter chapter = ((StepReadChapter) chapState);

            LinkedList<Highlight> annots = chapter.getSearchResults();
            if (annots != null)
            {
                // add the icons for each annotation on the visible pages
                final ChapterModel chapModel = chapter.getChapterModel();
                final int spreadMode = chapModel.getSpreadMode();
                // This value is compared with each highlight's position to pick the highlights on
                // the visible page. In spread mode 2 the following page is visible too, so its
                // highlights count as well.
                final int currentPage = chapter.getPageCount();
                for (final Highlight h : annots)
                {
                    int page = h.getPosition();
                    if ((page == currentPage)
                            || ((spreadMode == 2) && (page == (currentPage + 1))))
                    {
                        final EpubReaderActivity activity = getEpubReaderActivity();
                        LayoutInflater inflater = LayoutInflater.from(getContext());
                        // The bullet is a second icon from the same note layout. It is placed at
                        // the same point but has no touch handler.
                        ImageView bullet = (ImageView) inflater
                                .inflate(AppResources.NoteLayouts.epubr_note, this, false);
                        ImageView view = createNoteView(chapter, h, activity, inflater);
                        noteViews.add(view);
                        noteViews.add(bullet);
                        // Where onLayout puts both: the right edge of the highlight's page, and
                        // the highlight's lower edge.
                        Point place = new Point((spreadMode == 2 && page == currentPage) ? getWidth() / 2 : getWidth(), h.getAnchor());
                        view.setTag(place);
                        bullet.setTag(place);
                        addView(view);
                        addView(bullet);
                    }
                }
            }
        }
    }

    private ImageView createNoteView(
            final StepReadChapter chapter,
            final Highlight highlight,
            final EpubReaderActivity activity,
            LayoutInflater inflater)
    {
        final ImageView note = (ImageView) inflater
                .inflate(AppResources.NoteLayouts.epubr_note, this, false);
        // Only the press opens the dialog and consumes the event; other actions return false and
        // pass through.
        note.setOnTouchListener(new View.OnTouchListener()
        {
            @Override
            public boolean onTouch(View v, MotionEvent event)
            {
                if (event.getAction() == MotionEvent.ACTION_DOWN)
                {
                    // The pending dialog drives this task. Delivering a result adds it to the
                    // chapter as a note, and executing works on the task's item.
                    BookTask task = new BookTask(highlight, true)
                    {
                        @Override
                        public void deliver(String result)
                        {
                            chapter.addNote(result, item);
                        }

                        @Override
                        public void execute()
                        {
                            // remove the annotation from the chapter
                            chapter.removeNote(item);
                        }
                    };
                    activity.setPendingDialog(task);
                    return true;
                }
                return false;
            }
        });
        return note;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
    {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // The spinner and the note icons take the size of their own images.
        measureChildren(widthMeasureSpec, heightMeasureSpec);
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b)
    {
        // layout the over image to show the bookmark status
        EpubReaderView readerView = reader.getReaderView();
        final float w = getWidth();
        final float h = getHeight();
        final float overlayTop = EpubReaderView.topPaddingFor(readerView.getHeight());
        BitmapDrawable bm = (BitmapDrawable) getResources()
                .getDrawable(AppResources.LayoutIds.epubr_viewer_bookmark_day_mode_off);
        float paddingRight = getResources()
                .getDimensionPixelSize(AppResources.DimenIds.activity_epub_bookmark_custom_padding_right_pixels);
        // The icon starts its intrinsic width plus the right padding in from the edge and ends at
        // the full right edge. For example, a width of 1080, an icon of 96 and a padding of 24
        // give left 960 and right 1080. Its height always comes from the day-mode off drawable,
        // whichever drawable is shown.
        float bmL = w - bm.getIntrinsicWidth() - paddingRight;
        float bmT = 0f;
        float bmH = (float) bm.getIntrinsicHeight();
        bookmarkIcon.layout((int) bmL, (int) bmT, (int) w, (int) bmH);
        // The spinner goes in the middle, and each note icon inside its page's right edge, ending
        // at its highlight's lower edge.
        int spinnerW = loadingProgress.getMeasuredWidth();
        int spinnerH = loadingProgress.getMeasuredHeight();
        // For example, a 100 px spinner in a 1080 px width spans from 490 to 590.
        loadingProgress.layout((int) (w - spinnerW) / 2, (int) (h - spinnerH) / 2, (int) (w + spinnerW) / 2, (int) (h + spinnerH) / 2);
        for (ImageView note : noteViews)
        {
            Point place = (Point) note.getTag();
            // The right padding applies to notes too. For example, an anchor at x 500 with padding
            // 24 and a 40 px icon spans from 436 to 476, with its bottom at the anchor's y.
            int noteR = place.x - (int) paddingRight;
            note.layout(noteR - note.getMeasuredWidth(), place.y - note.getMeasuredHeight(), noteR, place.y);
        }
    }

    public void showLoading()
    {
        showLoadingDelayed(500);
    }

    public void hideLoading()
    {
        hideLoadingDelayed(500);
    }

    private void showLoadingDelayed(int mlsDelay)
    {
        // The spinner is hidden at once and shown only after the delay. Posted runnables are not
        // cancelled, so a hideLoading call made afterwards with the same delay runs later and
        // leaves the spinner hidden.
        loadingProgress.setVisibility(View.INVISIBLE);
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadingProgress.setVisibility(View.VISIBLE);
            }
        }, mlsDelay);
    }

    private void hideLoadingDelayed(int mlsDelay)
    {
        // The spinner stays as it is for the whole delay before being hidden.
        handler.postDelayed(new Runnable()
        {
            @Override
            public void run()
            {
                loadingProgress.setVisibility(View.INVISIBLE);
            }
        }, mlsDelay);
    }

    public void invalidateView()
    {
        invalidate();
    }


    protected boolean isChapterReady(EpubChapterReadState chap)
    {
        // A chapter counts as ready once it has a layout. Bookmark clicks, icon updates and note
        // rebuilds all wait for this.
        return chap.hasLayout();
    }

    public void onWebViewReloaded(EpubWebViewToRead ewvtr)
    {
        if (ewvtr.canNavigate())
        {
            // A reload refreshes only the bookmark icon and leaves the note icons as they are.
            refreshBookmark();
        }
    }

    public void refreshBookmark()
    {
        EpubChapterReadState chap = getCurrentEpubChapterInWebViewReadState();
        updateBookmarkIcon(chap);
    }

    private void updateBookmarkIcon(EpubChapterReadState chapState)
    {
        if (isChapterReady(chapState))
        {
            // The pending-note state sets the selection and, together with the reading mode, picks
            // one of six drawables.
            boolean bookmarked = chapState.hasPendingNote();
            bookmarkIcon.setSelected(bookmarked);
            User user = User.getInstance();
            ReadingMode mode = user.getSettings().getReadingMode();
            int resId = 0;
            switch (mode)
            {
                case DAY:
                {
                    resId = bookmarked
                            ? AppResources.LayoutIds.epubr_viewer_bookmark_day_mode_on
                            : AppResources.LayoutIds.epubr_viewer_bookmark_day_mode_off;
                    break;
                }
                case NIGHT:
                {
                    resId = bookmarked
                            ? AppResources.LayoutIds.epubr_viewer_bookmark_night_mode_on
                            : AppResources.LayoutIds.epubr_viewer_bookmark_night_mode_off;
                    break;
                }
                case BEIGE:
                {
                    resId = bookmarked
                            ? AppResources.LayoutIds.epubr_viewer_bookmark_beige_mode_on
                            : AppResources.LayoutIds.epubr_viewer_bookmark_beige_mode_off;
                    break;
                }
                default:
                {
                    // Any reading mode other than day, night or beige fails here, though only
                    // while a chapter is ready.
                    throw new AppException("INTERNAL ERROR");
                }
            }

            // The drawable is reloaded only when the chosen id differs from the one already shown.
            if (resId != bookmarkIconRes)
            {
                bookmarkIconRes = resId;
                BitmapDrawable bm = (BitmapDrawable) getResources().getDrawable(resId);
                bookmarkIcon.setImageDrawable(bm);
            }
        }
    }

    @Override
    protected void onDraw(Canvas canvas)
    {
        super.onDraw(canvas);

        final float w = getWidth(), h = getHeight();
        EpubReaderActivity readerActivity = getEpubReaderActivity();
        EpubReaderView readerView = reader.getReaderView();
        // Nothing is drawn until the reader view has finished its first layout, and the info
        // appears only for a StepReadChapter.
        if (readerView.isLayoutInitialized())
        {
            EpubReadPager readPager = reader.getReadPager();
            boolean curViewReady = readPager.isCurrViewReady();
            EpubChapterReadState chapState = getCurrentEpubChapterInWebViewReadState();
            if ((chapState != null) && (chapState instanceof StepReadChapter) && !curViewReady)
            {
                // draw info only if the current view is still not ready
                ReadingSettings settings = User.getInstance().getSettings();
                if (settings.isShowTitle())
                {
                    String title = readerActivity.getBook().getTitle();
                    int visibleChars;
                    // Portrait titles are cut to 40 characters and landscape ones to 70. Each
                    // orientation has its own top padding, and addInfoToCanvas then centres the
                    // title.
                    if (!ShopConfig.isLandscape(readerActivity))
                    {
                        visibleChars = 40;
                        title = NumberUtils.ellipsize(title, visibleChars, "...");
                        int padding = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_title_padding_top_portrait);
                        addInfoToCanvas(title, padding, canvas);
                    }
                    else
                    {
                        visibleChars = 70;
                        title = NumberUtils.ellipsize(title, visibleChars, "...");
                        int padding = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_title_padding_top_landscape);
                        addInfoToCanvas(title, padding, canvas);

                    }
                }

                if (settings.isShowPercentage())
                {
                    float percent = chapState.getProgressPercent();
                    StringBuilder progress = new StringBuilder();
                    // A negative percentage leaves the text empty. The %.0f format rounds, so 42.4
                    // shows as 42 and 99.6 already shows as 100; the exact 100 case is written
                    // directly.
                    if (percent >= 0)
                    {
                        // calculate read percentage
                        String strPercent =
                                (percent != 100.f) ? String.format("%.0f", percent) + "%" : "100%";
                        progress.append(strPercent).append(" ")
                                .append(getResources().getString(AppResources.StringIds.read));
                    }
                    if (progress != null)
                    {
                        int paddingBottom = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_padding_bottom);
                        int infoTextSize = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_text_size);
                        infoPaint.setTextSize(infoTextSize);
                        float paddingHorizontal = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_horizontal_padding);
                        // The progress text is drawn at the left padding, with its baseline the
                        // bottom padding above the overlay's bottom edge.
                        canvas.drawText(progress.toString(), paddingHorizontal,
                                h - paddingBottom,
                                infoPaint);
                    }
                }

                if (settings.isPagesUntilEndChapter())
                {
                    LaidOutChapter chapter = chapState.getChapter();
                    StringBuilder pageCount = new StringBuilder();
                    if (chapState.hasLayout())
                    {
                        int textId = -1;
                        int actual = -1;
                        if (chapter instanceof ChapterModel)
                        {
                            // Pages left are the chapter's page count minus the state's count, and
                            // one fewer in spread mode 2 because the next page is shown too. For
                            // example, 20 and 5 give 15, or 14 in spread mode.
                            int actualPage = chapState.getPageCount();
                            int pages = chapter.getPageCount();
                            int diff = pages - actualPage;
                            int spreadMode = chapState.getChapter().getSpreadMode();
                            actual = (spreadMode == 2) ? diff - 1 : diff;
                            textId = AppResources.StringIds.pages_finish_current_chapter_medium;
                        }
                        else if (chapter instanceof FinalChapter)
                        {
                            ChapterLayout layout = chapter.getLayout();
                            int pages = layout.getTotalPages();
                            int start = chapter.getStartPage();
                            // In the final chapter the count runs to the end of the book: the
                            // total layout pages minus the chapter's start page.
                            actual = pages - start;
                            textId = AppResources.StringIds.pages_finish_book_medium;
                        }

                        // add the text and value
                        String pageCounts = getResources().getString(textId);
                        // The string resource is a format with one integer slot, filled with the
                        // computed count.
                        pageCount.append(String.format(pageCounts, actual));
                    }

                    if (pageCount != null)
                    {
                        int paddingBottom = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_padding_bottom);
                        int infoTextSize = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_text_size);
                        infoPaint.setTextSize(infoTextSize);
                        float paddingHorizontal = getResources()
                                .getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_horizontal_padding);
                        String finalText = pageCount.toString();
                        // The text is right-aligned by taking its measured width and the
                        // horizontal padding off the overlay width.
                        canvas.drawText(finalText,
                                w - infoPaint.measureText(finalText) - paddingHorizontal,
                                h - paddingBottom,
                                infoPaint);
                    }
                }
            }
        }
    }

    private void addInfoToCanvas(String info, int padding, Canvas canvas)
    {
        int textSize =
                getResources().getDimensionPixelSize(AppResources.DimenIds.epub_web_view_info_overlay_title_text_size);
        infoPaint.setTextSize(textSize);
        final float w = (float) getWidth();
        float infoWidth = infoPaint.measureText(info);
        // Centres the text, so a 400 px title in a 1080 px width starts at 340. The baseline sits
        // one text size below the top padding; for example, padding 48 and size 36 give 84.
        float paddingHorizontal = (w - infoWidth) / 2f;
        float baseline = padding + textSize;
        canvas.drawText(info.toString(), paddingHorizontal, baseline, infoPaint);
    }
}
