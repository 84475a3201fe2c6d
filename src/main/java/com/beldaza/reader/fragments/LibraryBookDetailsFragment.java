/*
 * Shows one library book's details: title, cover, synopsis, publication metadata, reading
 * progress, annotation counts and the user's star rating. newInstance reads the book's stored
 * annotations once and packs their counts, the progress and the book into the arguments, and
 * onCreate unpacks them into fields. onCreateView binds the views and onResume fills them through
 * populateViews, so the data is redrawn on every resume but never recounted. The rating loads in
 * the background, and onPause hands a changed rating to the hosting activity's listener.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.components.ExpandableTextView;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.booklanguage.RecordTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.Rating;
import com.beldaza.reader.core.storage.BookSyncStorage;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedList;
import java.util.Locale;
import java.util.Map;

//-------------------------------------------------------------------------------------------------

/**
 * A fragment showing the details of an ePub book from a user library
 * contained in the application.
 */
public class LibraryBookDetailsFragment extends Fragment {

    //---------------------------------------------------------------------------------------------

    public interface OnLibraryBookDetailsInteractionListener {
        /**
         * This interface must be implemented by activities that contain this
         * fragment to allow an interaction in this fragment to be communicated
         * to the activity and potentially other fragments contained in that
         * activity.
         */
        void saveRating(String isbn, Rating rating);
    }

    //---------------------------------------------------------------------------------------------

    // UI
    private AppCompatActivity activity;
    /**
     * Host callback found in onAttach and cleared in onDetach; it may be null, in which case
     * onPause does not save the rating.
     */
    private OnLibraryBookDetailsInteractionListener interactionListener;
    private TextView titleText;
    private TextView authorText;
    private RatingBar userRating;
    private ImageView coverImage;
    private TextView bookmarksText;
    private TextView notesText;
    private TextView highlightsText;
    private TextView readPercentText;
    private TextView lastReadText;
    private ExpandableTextView synopsisView;
    private TextView languageText;
    private TextView publisherText;
    private TextView isbnText;
    private TextView publishedDateText;
    private TextView categoriesText;
    private TextView formatText;
    private TextView pageNumberText;
    private TextView fileSizeText;

    private View metadataContainer;
    private View ratingContainer;
    private LinearLayout preorderContainer;

    private TextView preorderDetailsText;
    private View lastReadingContainer;

    private RelativeLayout placeholderCoverLayout;
    private TextView placeholderTitle;
    private TextView placeholderAuthor;
    /**
     * Rating as last loaded from storage. onPause compares the bar against it, so an unchanged
     * rating is not saved again.
     */
    private int lastSavedRating = 0;

    // State
    private Book book;
    /**
     * The counts, progress and last-use date are read from the arguments in onCreate. They are
     * fixed when newInstance runs, so later annotation changes show only in a new instance.
     */
    private int bookmarksCount;
    private int notesCount;
    private int highlightsCount;
    private int percentRead;
    private Date lastDateUsed;

    //---------------------------------------------------------------------------------------------

    /**
     * Constructs a new instance of this fragment.
     */
    public LibraryBookDetailsFragment() {
        // Required empty public constructor
    }

    /**
     * Factory the callers use to create the fragment. onCreateView and populateViews dereference
     * book without a check, so an instance built without these arguments would fail there.
     */
    public static LibraryBookDetailsFragment newInstance(Book book, Context context) {
        LibraryBookDetailsFragment fragment = new LibraryBookDetailsFragment();
        Bundle args = new Bundle();
        putBookArguments(args, book, context);
        fragment.setArguments(args);
        return fragment;
    }

    //---------------------------------------------------------------------------------------------

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // The cast requires an AppCompatActivity host, whose support action bar and fragment
        // manager are used in onResume.
        this.activity = (AppCompatActivity) activity;
        // A host that does not implement the interface is tolerated with a warning. The only
        // effect is that ratings are not saved.
        this.interactionListener = FragmentUtils.getListener(this,
                OnLibraryBookDetailsInteractionListener.class);

        if (interactionListener == null)
            Log.w("onAttach", "LibraryBookDetailsFragment:Activity should implement " +
                    "OnLibraryBookDetailsInteractionListener.");

        // Needed so that onPrepareOptionsMenu is called and can hide the library menu items.
        setHasOptionsMenu(true);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The keys read here must match those written in putBookArguments. A missing int key reads
        // as 0 and a missing date as null.
        if (getArguments() != null) {
            book = getArguments().getParcelable("book");
            bookmarksCount = getArguments().getInt("bookmarks_count");
            notesCount = getArguments().getInt("notes_count");
            highlightsCount = getArguments().getInt("highlights_count");
            percentRead = getArguments().getInt("percent_read");
            lastDateUsed = (Date) getArguments().getSerializable("last_date_used");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater,
                             ViewGroup container,
                             Bundle savedInstanceState) {
        // Views are only looked up here. Their content is set in populateViews from onResume, so
        // returning to the fragment refreshes the text.
        View rootView = inflater.inflate(
                AppResources.LayoutRes.fragment_library_book_details, container, false);

        titleText = (TextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_title);
        authorText = (TextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_author);
        ratingContainer = rootView.findViewById(
                AppResources.IdRes.fragment_book_details_extra_info_rating_container);
        userRating = (RatingBar) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_user_rating);
        coverImage = (ImageView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_cover);

        bookmarksText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_bookmarks_text);
        notesText = (TextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_notes_text);
        highlightsText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_highlights_text);
        readPercentText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_read_percent_text);
        lastReadText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_last_read_text);
        synopsisView = (ExpandableTextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_synopsis);
        languageText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_language);
        publisherText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_publisher);
        isbnText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_isbn);
        publishedDateText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_publisheddate);
        categoriesText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_categories);
        formatText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_format);
        pageNumberText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_page_number);
        fileSizeText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_book_file_size);
        metadataContainer = rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_metadata_container2);
        preorderContainer = (LinearLayout)  rootView.findViewById(
                AppResources.IdRes.fragment_book_details_extra_info_preorder_container);

        preorderDetailsText = (TextView)  rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_preorder_details);
        lastReadingContainer = rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_metadata_lastreading);


        // The placeholder layout shows the title and author in place of a cover. populateViews
        // hides it once a cached bitmap is found.
        placeholderCoverLayout = (RelativeLayout) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_placeholder_cover_layout);
        placeholderTitle = (TextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_placeholder_title);
        placeholderAuthor = (TextView) rootView.findViewById(
                AppResources.IdRes.fragment_library_book_details_placeholder_author);

        //hide highlights and notes UI for fixed layouts
        if (book.isFixedLayout()) {
            // Fixed-layout books have no highlight or note containers. Their counts are still set
            // in populateViews, but on hidden views.
            rootView.findViewById(AppResources.IdRes.fragment_library_book_details_highlights_container).
                    setVisibility(View.GONE);
            rootView.findViewById(AppResources.IdRes.fragment_library_book_details_notes_container).
                    setVisibility(View.GONE);

        }
        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set title
        ActionBar actionBar = activity.getSupportActionBar();

        if (actionBar != null) {
            // Resets any list navigation mode a previous screen set, then shows the book title as
            // the bar title.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle(book.getTitle());
        }

        // The drawer indicator is turned off while details are shown. If no drawer fragment exists
        // under that id, the step is skipped.
        NavigationDrawerFragment drawer = (NavigationDrawerFragment)
                activity
                        .getSupportFragmentManager()
                        .findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);

        if (drawer != null)
            drawer.setDrawerIndicatorEnabled(false);

        populateViews();
    }

    //---------------------------------------------------------------------------------------------

    private void populateViews() {
        // Each optional metadata field follows the same rule: a missing value (null, zero pages or
        // zero file size) hides its view instead of showing an empty label.
        Resources resources = getResources();

        titleText.setText(book.getTitle());
        authorText.setText(book.getAuthor());
        placeholderAuthor.setText(book.getAuthor());

        placeholderTitle.setText(book.getTitle());

        // Read image from cache
        if (BookCoverCache
                .getInstance()
                .getCover(book.getIsbn()) != null) {
            // Show the cover
            placeholderCoverLayout.setVisibility(View.GONE);
            // The cache is queried a second time for the bitmap after the null check. Without a
            // cached cover, the placeholder stays visible.
            coverImage.setImageBitmap(BookCoverCache
                    .getInstance()
                    .getCover(book.getIsbn()));
        }

        // getSynopsis returns null for a missing synopsis. Both null and whitespace-only text fall
        // back to the not-available string.
        String synopsis = getSynopsis();
        if (synopsis == null || synopsis.trim().equals("")) {
            synopsis = getString(
                    AppResources.StringRes.fragment_book_details_synopsis_not_available);
        }
        synopsisView.setText(synopsis);

        // percentRead holds a whole percentage. For example, 37 becomes 0.37f and the percent
        // formatter renders it as "37%" in the default locale.
        readPercentText.setText(
                String.format(resources.getString(
                        AppResources.StringRes.fragment_library_read_percent),
                        NumberFormat.getPercentInstance().format((float) percentRead / 100)));
        lastReadText.setText(String.format(
                getResources().getString(
                        AppResources.StringRes.fragment_library_book_details_last_read),
                new SimpleDateFormat("dd/MM HH:mm").format(lastDateUsed)));

        // The format strings take one argument each. For the publisher, the name fills the
        // placeholder in the localized label.
        if (book.getPublisher() != null)
            publisherText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_publisher),
                            book.getPublisher()));
        else
            publisherText.setVisibility(View.GONE);

        // Only the presence of a language code is checked. The shown text is the name resolved
        // from resources.
        if (book.getLanguage() != null)
            languageText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_language),
                            book.getLanguageName(getResources())));
        else
            languageText.setVisibility(View.GONE);

        if (book.getIsbn() != null)
            isbnText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_isbn),
                            book.getIsbn()));
        else
            isbnText.setVisibility(View.GONE);

        Date date = book.getPublishDate();
        if (date != null) {
            publishedDateText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_published_date),
                            new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(date)));
        } else {
            publishedDateText.setVisibility(View.GONE);
        }

        // The label comes from a string resource id, and each category is appended on its own
        // line. For example, ["Fiction", "Crime"] gives the label followed by two lines.
        ArrayList<String> categories = book.getCategories();
        if (categories != null && categories.size() > 0) {

            categoriesText.setText(AppResources.StringRes.fragment_book_details_categories);
            for (String category : categories) {
                categoriesText.append("\n" + category);
            }

        } else {
            categoriesText.setVisibility(View.GONE);
        }

        if (book.getFormat() != null)
            formatText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_format),
                            book.getFormat()));
        else
            formatText.setVisibility(View.GONE);

        if (book.getPages() > 0)
            pageNumberText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_page_number),
                            book.getPages()));
        else
            pageNumberText.setVisibility(View.GONE);

        if (book.getFileSizeBytes() != 0.0f)
            fileSizeText.setText(
                    String.format(
                            resources.getString(
                                    AppResources.StringRes.fragment_book_details_file_size),
                            book.getFormattedSize(2, false)));
        else
            fileSizeText.setVisibility(View.GONE);

        // A book published after the catalog is shown as a preorder: the rating and reading blocks
        // are hidden and the publish date is shown as the release date. This branch reuses the
        // date read above.
        if (book.isPublishedAfterCatalog()) {
            preorderContainer.setVisibility(View.VISIBLE);
            metadataContainer.setVisibility(View.GONE);
            ratingContainer.setVisibility(View.GONE);
            preorderDetailsText.setText(
                    String.format(
                            getResources().getString(AppResources.StringRes.fragment_library_listview_item_preorder_text),
                            new SimpleDateFormat("dd/MM/yyyy").format(date)));
            preorderDetailsText.setVisibility(View.VISIBLE);
            lastReadingContainer.setVisibility(View.GONE);
        } else {
            preorderContainer.setVisibility(View.GONE);
            metadataContainer.setVisibility(View.VISIBLE);
            ratingContainer.setVisibility(View.VISIBLE);
            preorderDetailsText.setVisibility(View.GONE);
            lastReadingContainer.setVisibility(View.VISIBLE);
        }

        // This check runs after the preorder branch and decides the metadata container last. It
        // shows the annotation counts only for a book that is not filed and is downloaded or open,
        // whatever the preorder branch set.
        if (!book.isFiled() && book.isDownloadedOrOpen()) {
            // Book details
            bookmarksText.setText(String.valueOf(this.bookmarksCount));
            notesText.setText(String.valueOf(this.notesCount));
            highlightsText.setText(String.valueOf(this.highlightsCount));
            metadataContainer.setVisibility(View.VISIBLE);
        } else
            metadataContainer.setVisibility(View.GONE);

        // Ratings are only offered for full books when the shop configuration enables them.
        // Otherwise, the whole rating container is hidden.
        if (!book.isSample() && ShopConfig.isRatingsEnabled(getResources())) {
            // The bar stays disabled until the stored rating arrives or the lookup fails. This
            // keeps the user from setting a value that onLoaded would then overwrite.
            userRating.setMax(5);
            userRating.setEnabled(false);
            RecordTask recordTask = new RecordTask(activity, new RecordTask.RecordListener() {
                @Override
                public void onLoaded(Rating rating) {
                    // The loaded value becomes the baseline for onPause, so only a rating the user
                    // changed is passed to the listener.
                    lastSavedRating = rating.getRating();
                    userRating.setProgress(rating.getRating());
                    userRating.setEnabled(true);
                }

                @Override
                public void onFailure() {
                    // On failure the bar is enabled with its current progress, and lastSavedRating
                    // keeps its previous value.
                    userRating.setEnabled(true);
                }
            });

            // The lookup is keyed by the book's ISBN, the same key saveRating receives in onPause.
            recordTask.executeOnQueue(new String[]{book.getIsbn()});
        } else
            ratingContainer.setVisibility(View.GONE);
    }

    /**
     * Returns null when the book has no synopsis. Otherwise it returns plain text with HTML tags
     * removed and the original line breaks kept.
     */
    private String getSynopsis() {
        String synopsis = book.getSynopsis();

        // The synopsis is converted from HTML to plain text. On N and later the legacy mode flag
        // is used, and older versions use the single-argument form.
        if (synopsis == null)
            return synopsis;
        else {
            // Html.fromHtml() turns "\n" (new line character) into a space.
            // In order to keep the new line character, "\n" is converted to "<br />" first.

            synopsis = synopsis.replaceAll("\n", "<br />");
            // For example, "Part one\nPart two" becomes "Part one<br />Part two", and fromHtml
            // turns the break tag back into a line break in the plain text.
            @SuppressWarnings("deprecation")
            String tempSynopsis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(synopsis, Html.FROM_HTML_MODE_LEGACY).toString()
                    : Html.fromHtml(synopsis).toString();
            return tempSynopsis;
        }
    }

    //---------------------------------------------------------------------------------------------
    @Override
    public void onPause() {
        super.onPause();
        if (interactionListener != null) {
            // A progress of 0 means no rating was chosen, so it is never saved. For example, a
            // loaded 3 changed to 4 saves 4, while 3 left as 3 saves nothing.
            int currentRating = userRating.getProgress();
            if (lastSavedRating != currentRating && currentRating != 0) {
                interactionListener.saveRating(book.getIsbn(),
                        new Rating(currentRating));
            }
        }
    }

    /**
     * Clearing the reference drops the link to the host once the fragment leaves it.
     */
    @Override
    public void onDetach() {
        super.onDetach();
        interactionListener = null;
    }

    /**
     * The host's library menu contributes these items. They are both disabled and hidden while the
     * details are shown, and each is skipped when the menu lacks it.
     */
    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // Disallow search
        MenuItem item = menu.findItem(
                AppResources.IdRes.fragment_library_menu_action_search);

        if (item != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }

        // Disallow drop-down menu icon
        item = menu.findItem(AppResources.IdRes.fragment_library_menu_action_dropdown_root);

        if (item != null) {
            item.setEnabled(false);
            item.setVisible(false);
        }

        super.onPrepareOptionsMenu(menu);
    }
    //---------------------------------------------------------------------------------------------

    private static void putBookArguments(Bundle args, Book book, Context context) {
        // Starts from empty annotations for the book. They stay empty when no user data file
        // exists, and then all counts below are zero.
        BookAnnotations bookAnnotations = new BookAnnotations(book);

        // Loading happens only when the per-book user data file exists.
        if (book.getUserDataFile(context).exists()) {
            try {
                // A load failure is not passed on. The annotations are flagged dirty and counting
                // continues with whatever they hold.
                BookSyncStorage reader = new BookSyncStorage(context);
                reader.load(bookAnnotations);
            } catch (AppException e) {
                // Set the bookmarks as dirty
                bookAnnotations.setDirty(true);
            }
        } else {
            Log.w("LibraryBookDetailsFragment:setupArgsFromBookEpub",
                    "No metadata info found on device for book " + book.getAuthor());
        }

        // Bookmarks are summed over every list in the map. For example, lists of sizes 2 and 3
        // give 5.
        int bookmarksSize = 0;
        for (Map.Entry<Integer, LinkedList<Bookmark>> entry : bookAnnotations
                .getBookmarkMap().getMap().entrySet()) {
            bookmarksSize += entry.getValue().size();
        }

        // Each highlight counts once, either as a plain highlight or as a note. For example, three
        // highlights with one note text give highlights 2 and notes 1.
        int highlightsSize = 0;
        int notesSize = 0;
        for (Map.Entry<Integer, LinkedList<Highlight>> entry : bookAnnotations
                .getHighlightMap().getMap().entrySet()) {
            LinkedList<Highlight> hl = entry.getValue();
            for (Highlight highlight : hl) {
                if (highlight.isNoteEmpty()) {
                    ++highlightsSize;
                } else {
                    ++notesSize;
                }
            }
        }

        args.putInt("bookmarks_count", bookmarksSize);
        args.putInt("notes_count", notesSize);
        args.putInt("highlights_count", highlightsSize);

        // Get percentage read
        int percentRead = Math.round(book.getPdfRenderer().getCurrentProgress());
        args.putInt("percent_read", percentRead);

        // Get last date used
        args.putSerializable("last_date_used", book.getLastUseDate());

        // The book itself is stored last. onCreate reads it back under the same key.
        args.putParcelable("book", book);
    }

    //---------------------------------------------------------------------------------------------

}
