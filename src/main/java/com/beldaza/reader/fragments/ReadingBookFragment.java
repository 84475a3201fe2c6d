/*
 * Shows one card of the home screen's "keep reading" pager: the session book at a given position,
 * after the session is sorted with User.LAST_USE_DESC. bindBook fills in cover, title, author,
 * progress and last-read time. It takes the cover from BookCoverCache or from background tasks,
 * and wires a click that starts the book's download through the MainAppActivity host. Afterwards
 * the owning fragment pushes state updates into onBookChanged, which switches among the
 * not-downloaded, downloading and reading-progress views. When no book sits at the position, the
 * card's views are hidden instead.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.booklanguage.CoverBitmapTask;
import com.beldaza.reader.core.sync.update.CoverLoadTask;
import com.beldaza.reader.core.util.BookCoverCache;

import java.text.SimpleDateFormat;
import java.util.Collections;
import java.util.LinkedList;

/**
 * Book information displayed in the "keep reading" section
 */
public class ReadingBookFragment extends Fragment {

    /**
     * Static, so every instance shares it: each newInstance call replaces the listener used by all
     * existing pages.
     */
    private static ReadingBookListener listener;
    private Activity activity;
    private View rootView;
    /**
     * Set only when bindBook finds a book at position; the click handler and showReadingProgress
     * read it.
     */
    private Book book;
    /**
     * Index into the sorted session list, read from the arguments in onCreate; it stays 0 when
     * there are no arguments.
     */
    private int position;
    private ProgressBar progressBar;
    private TextView percentView;
    private TextView notDownloadedView;
    private TextView lastReadTimeView;
    private TextView titleView;

    public ReadingBookFragment() {
    }

    /**
     * Instantiates new ReadingBookFragment
     */
    public static ReadingBookFragment newInstance(int position,ReadingBookFragment.ReadingBookListener listener) {
        // The position travels in the arguments bundle, so it survives recreation; the static
        // listener does not.
        ReadingBookFragment.listener=listener;
        ReadingBookFragment fragment = new ReadingBookFragment();
        Bundle args = new Bundle();
        args.putInt("position", position);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            position = getArguments().getInt("position");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        rootView = inflater.inflate(AppResources.LayoutRes.fragment_home_reading_book, container, false);
        bindBook();
        return rootView;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onResume() {
        super.onResume();
    }


    /**
     * Binds the model with the view and sets the click listener to open it
     */
    public void bindBook() {
        // The view references are looked up before the login check, so the show methods have them
        // even when no book is bound.
        final ImageView coverImageView = (ImageView) rootView.findViewById(AppResources.IdRes.fragment_home_item_cover_imageview);
        final ImageView coverImageViewBg = (ImageView) rootView.findViewById(AppResources.IdRes.fragment_home_item_cover_imageview_bg);
        if (coverImageViewBg != null) {
            coverImageViewBg.setBackgroundColor(getResources().getColor(AppResources.ColorRes.white));
        }
        titleView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_item_title_textview);
        TextView authorTextView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_item_author_textview);
        percentView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_item_percentage_textview);
        notDownloadedView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_item_notdownloaded_textview);
        lastReadTimeView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_home_item_lastreadtime_textview);
        progressBar = (ProgressBar) rootView.findViewById(AppResources.IdRes.fragment_home_item_progressbar);


        // Logged-out users get the views as inflated, with no book and no click handler.
        if(!User.getInstance().isLoggedIn()) {
            return;
        }
        LinkedList<Book> listBooks = ReaderSettings.getInstance().getSession();
        // Collections.sort reorders the returned list in place, and position then indexes that
        // order.
        Collections.sort(listBooks, User.LAST_USE_DESC);
        // The position must fall inside the list. With 3 books, positions 0 to 2 bind a book,
        // while position 3 takes the else branch.
        if (listBooks != null && listBooks.size()!=0 && position <=listBooks.size() -1) {

            book = listBooks.get(position);
            String mainCoverKey = book.getIsbn();

            // Cover bitmaps are cached under the book's ISBN. On a miss CoverLoadTask runs, and
            // its callback reads the bitmap back from the cache by the key it reports.
            if (BookCoverCache.getInstance().get(mainCoverKey)!=null) {
                coverImageView.setImageBitmap(BookCoverCache.getInstance().get(mainCoverKey));
            } else {
                CoverLoadTask task = new CoverLoadTask(activity, new CoverLoadTask.CoverListener() {
                    @Override
                    public void onCoverLoaded(String key, Bitmap bitmap) {
                        coverImageView.setImageBitmap(BookCoverCache.getInstance().get(key));
                    }

                    @Override
                    public void onNoCover() {
                        // When CoverLoadTask finds no cover, CoverBitmapTask supplies one, and its
                        // bitmap is set directly without caching. A failure leaves the image view
                        // as it is.
                        new CoverBitmapTask(activity, book, true, true, new CoverBitmapTask.CoverListener() {
                            @Override
                            public void onLoaded(Bitmap coverBitmap) {
                                coverImageView.setImageBitmap(coverBitmap);
                            }

                            @Override
                            public void onFailure() {
                                // Ignored
                            }
                        }).executeOnQueue();
                    }
                }, book);
                task.execute();
            }

            // getString and getResources need an attached fragment, so text is filled in only
            // while added.
            if(isAdded()) {
                titleView.setText(book.getTitle());
                authorTextView.setText(book.getAuthor());
                percentView.setText(book.getReadingPercent() + " " + getString(AppResources.StringRes.fragment_home_keepreading_percent_read));

                progressBar.setMax(100);
                progressBar.setProgress(book.getReadingPercent());

                // Day/month and 24-hour time in the default locale; for example, 5 March at 14:30
                // shows as 05/03 14:30.
                SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM HH:mm");
                lastReadTimeView.setText(getResources().getString(AppResources.StringRes.fragment_home_last_reading_date) + ": " + dateFormat.format(book.getLastUseDate()));
                coverImageView.setVisibility(View.VISIBLE);
                if (coverImageViewBg != null) {
                    coverImageViewBg.setVisibility(View.VISIBLE);
                }
                titleView.setVisibility(View.VISIBLE);
                authorTextView.setVisibility(View.VISIBLE);
            // A book not yet downloaded or opened shows the not-downloaded message instead of its
            // progress.
            if (!book.isDownloadedOrOpen()) {
                showNotDownloaded();
            } else {
                showReadingProgress();
            }
            }

            RelativeLayout relativeLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.fragment_home_item_relativelayout);
            relativeLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A book that is already downloading reports the selection to the shared
                    // listener, which on the home screen rebuilds the content, and shows the
                    // not-downloaded message. Download is then requested in both cases.
                    if(book.isDownloading()) {
                        listener.onBookSelected();
                        showNotDownloaded();
                    }
                    // The host is cast to MainAppActivity for the last two arguments, so this page
                    // must live in that activity or the click throws ClassCastException.
                    book.download(activity, (MainAppActivity) activity, (MainAppActivity) activity);

                }
            });
        }else{
            // No book at this position: the cover and text are hidden but keep their space. The
            // not-downloaded message shows unless the session is empty, where it is removed too.
            coverImageView.setVisibility(View.INVISIBLE);
            if (coverImageViewBg != null) {
                coverImageViewBg.setVisibility(View.INVISIBLE);
            }
            titleView.setVisibility(View.INVISIBLE);
            authorTextView.setVisibility(View.INVISIBLE);
            showNotDownloaded();
            if (listBooks != null && listBooks.size() == 0) {
                notDownloadedView.setVisibility(View.GONE);
            }

        }
    }


    /**
     * Show "not downloaded" message instead o the progress view
     */
    private void showNotDownloaded() {

        // Each show method does nothing while detached, because it reads resources through the
        // fragment.
        if (isAdded()) {
            notDownloadedView.setText(getResources().getString(AppResources.StringRes.fragment_home_not_downloaded));
            notDownloadedView.setTextColor(getResources().getColor(AppResources.ColorRes.main_color));
            notDownloadedView.setVisibility(View.VISIBLE);
            percentView.setVisibility(View.INVISIBLE);
            progressBar.setVisibility(View.INVISIBLE);
            lastReadTimeView.setVisibility(View.INVISIBLE);
        }

    }


    /**
     * Show progress view instead of the "not downloaded" message
     */
    private void showReadingProgress() {
        if (isAdded()) {
            notDownloadedView.setVisibility(View.GONE);
            percentView.setVisibility(View.VISIBLE);
            percentView.setText(book.getReadingPercent() + " " + getString(AppResources.StringRes.fragment_home_keepreading_percent_read));
            progressBar.setProgress(book.getReadingPercent());
            // Clears any download progress that onBookChanged left in the secondary bar.
            progressBar.setSecondaryProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            lastReadTimeView.setVisibility(View.VISIBLE);
        }
    }


    /**
     * Show downloading state
     */
    private void showDownloading() {
        if (isAdded()) {
            notDownloadedView.setVisibility(View.GONE);
            // Primary progress is zeroed, so only the secondary download progress set by
            // onBookChanged is visible.
            progressBar.setProgress(0);
            progressBar.setVisibility(View.VISIBLE);
            percentView.setVisibility(View.INVISIBLE);
            lastReadTimeView.setVisibility(View.INVISIBLE);
        }
    }


    public void onBookChanged(Book book) {
        // Books are matched by the title currently shown, not by identity, so a page reacts only
        // when the changed book has the same title.
        if (titleView.getText().equals(book.getTitle())) {
            // State 1 shows the not-downloaded message. State 2 shows the downloading bar with
            // getProgressPercent as secondary progress; for example, 40 fills it to 40 of the max
            // of 100 set in bindBook. Any other state shows reading progress.
            if (book.getState() == 2 || book.getState() == 1) {
                if(book.getState()==1) {
                    showNotDownloaded();
                }else {
                    progressBar.setSecondaryProgress(book.getProgressPercent());
                    showDownloading();
                }
            } else { // Show progress
                showReadingProgress();
            }
        }
    }


    /**
     * Implemented by HomeFragment, which reloads its content when notified.
     */
    public interface ReadingBookListener {
        void onBookSelected();
    }
}
