/*
 * Shows one store book's full details and routes the user's actions on it to a host listener.
 * newInstance packs the book and a premium flag into the arguments, and onCreate reads them back.
 * onCreateView wires the views and the related-books grid. Each onResume binds the book to the
 * views and starts a related-books load keyed by ISBN. The load answers through onLoaded(Book) or
 * onFailure, and a missing cover is fetched in the background and delivered to onLoaded(Bitmap).
 * onPause cancels both loads. The buy and sample buttons share one click timestamp, so a fast
 * second tap on either is dropped.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.RatingBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.adapters.StoreGridAdapter;
import com.beldaza.reader.components.ExpandableInfoView;
import com.beldaza.reader.components.ExpandableTextView;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.booklanguage.BookLoadTask;
import com.beldaza.reader.core.booklanguage.CoverBitmapTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.NetworkUtil;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.Locale;

/**
 * Fragment that shows details of a book.
 * <p>
 * Requires a {@link Book} passed through the fragment arguments.
 * </p>
 */
public class StoreBookDetailsFragment extends Fragment implements AdapterView.OnItemClickListener,
        CoverBitmapTask.CoverListener, BookLoadTask.BookLoadListener, BackPressHandler {

    /**
     * Receiver of buy, sample, related-book, free-book and premium actions. It is looked up in
     * onAttach and may stay null; the click handlers then do nothing.
     */
    private BookActionListener listener;

    //Views
    private RelativeLayout relatedBooksLayout;
    private ImageView coverView;
    private TextView titleView;
    private TextView authorView;
    private Button buyButton;
    private Button sampleButton;
    private TextView languageView;
    private TextView isbnView;
    private TextView publishedDateView;
    private TextView languagePagesDateView;
    private TextView categoriesView;
    private TextView formatView;
    private TextView pageNumberView;
    private TextView fileSizeView;
    private ExpandableTextView synopsisView;
    private TextView publisherView;
    private RatingBar ratingBar;
    private GridView relatedBooksGrid;
    private ExpandableInfoView extraInfoView;
    /**
     * Used only for coming-soon books whose ownership is "purchase" or "subscription".
     * extraInfoView covers coming-soon books not yet owned and the premium surcharge notice.
     */
    private ExpandableInfoView preorderExtraInfoView;
    /**
     * Made visible only for non-premium filed books when the shop has a premium catalog resource
     * flag set; tapping it forwards onPremiumRequested.
     */
    private RelativeLayout subscriptionLayout;
    /**
     * Stands in for the cover with title and author text until a bitmap exists. It is hidden in
     * bindBookDetails when the book already carries a cover, or in onLoaded(Bitmap).
     */
    private RelativeLayout placeholderCoverLayout;
    private TextView placeholderTitleView;
    private TextView placeholderAuthorView;

    //Data
    private Book book;
    /**
     * Built in onCreateView with the premium flag and filled by onLoaded(Book) with the
     * recommendations.
     */
    private StoreGridAdapter bookAdapter;
    /**
     * Kept so onPause can cancel a cover fetch that is still running.
     */
    private CoverBitmapTask coverLoadTask;
    /**
     * Replaced on every onResume and cancelled in onPause, so at most one tracked related-books
     * load exists at a time.
     */
    private BookLoadTask relatedBooksLoader;
    /**
     * Set once the recommendations callback has run, and carried across recreation through the
     * saved instance state.
     */
    private boolean recommendedHandled;
    /**
     * Read from the "is_premium" argument. It chooses which price fields are shown, the buy button
     * wording, the surcharge notice and the analytics category.
     */
    private boolean premium;
    /**
     * Shared debounce for the buy and sample buttons. A tap counts only if at least 1000 ms of
     * elapsedRealtime have passed since the last accepted tap on either button. For example, an
     * accepted tap at 5000 ms followed by one at 5600 ms gives 600 < 1000, so the second is
     * ignored.
     */
    private long lastClickTime = 0;

    /**
     * Search mode indicates that this detail view is being show from within a search fragment
     */
    private Boolean searchMode = false;

    //Animation
    private Animation coverAnimation;

    /**
     * Cast from the attaching activity in onAttach; a host that is not an AppCompatActivity makes
     * that cast throw ClassCastException.
     */
    private AppCompatActivity activity;

    /**
     * Common constructor for Book details fragments.
     */
    public static StoreBookDetailsFragment newInstance(Book book, boolean premiumBook) {

        // The argument keys "book" and "is_premium" must match the ones onCreate reads.
        StoreBookDetailsFragment fragment = new StoreBookDetailsFragment();
        Bundle args = new Bundle();
        args.putParcelable("book", book);
        args.putBoolean("is_premium", premiumBook);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onAttach(Activity activity) {

        super.onAttach(activity);
        this.activity = (AppCompatActivity) activity;

        // Searched for through FragmentUtils; a null result only logs a warning, and the fragment
        // keeps working without action callbacks.
        listener = FragmentUtils.findListener(this, BookActionListener.class);
        if (listener == null) {
            Log.w("onAttach", "StoreBookDetailsFragment:Activity should implement OnBookSelectedListener.");
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // Restores the recommendations flag written by onSaveInstanceState when the fragment is
        // recreated.
        if (savedInstanceState != null) {
            recommendedHandled = savedInstanceState.getBoolean("recommended_handled");
        }

        Bundle args = getArguments();
        // Without arguments, book stays null; onResume dereferences it for binding and for the
        // ISBN.
        if (args != null) {

            book = args.getParcelable("book");
            premium = args.getBoolean("is_premium");

        } else {
            Log.w("StoreBookDetailsFragment:onCreate", "No book to display");
        }

        // onAttach runs before onCreate, so activity is normally set here. Otherwise
        // coverAnimation stays null for onLoaded(Bitmap).
        if (activity != null)
            coverAnimation = AnimationUtils.loadAnimation(activity.getApplicationContext(), AppResources.AnimRes.store_cover_anim);

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View layout = inflater.inflate(AppResources.LayoutRes.fragment_store_book_details, container, false);

        relatedBooksLayout = (RelativeLayout) layout.findViewById(AppResources.IdRes.fragment_store_book_details_related_books_layout);
        coverView = (ImageView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_cover);
        titleView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_title);
        authorView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_author);
        buyButton = (Button) layout.findViewById(AppResources.IdRes.fragment_store_book_details_buy);
        sampleButton = (Button) layout.findViewById(AppResources.IdRes.fragment_store_book_details_downloadsample);
        languageView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_language);
        languagePagesDateView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_languagepagesdate);
        publisherView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_publisher);
        isbnView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_isbn);
        synopsisView = (ExpandableTextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_synopsis);
        publishedDateView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_publisheddate);
        categoriesView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_categories);
        formatView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_format);
        pageNumberView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_page_number);
        fileSizeView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_book_file_size);
        ratingBar = (RatingBar) layout.findViewById(AppResources.IdRes.fragment_store_book_details_rating);
        relatedBooksGrid = (GridView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_related_books);
        extraInfoView = (ExpandableInfoView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_extra_info);
        preorderExtraInfoView = (ExpandableInfoView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_preorder_extra_info);
        subscriptionLayout = (RelativeLayout) layout.findViewById(AppResources.IdRes.fragment_store_book_details_available_on_subscription);
        placeholderCoverLayout = (RelativeLayout) layout.findViewById(AppResources.IdRes.fragment_store_book_details_placeholder_cover_layout);
        placeholderTitleView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_placeholder_title);
        placeholderAuthorView = (TextView) layout.findViewById(AppResources.IdRes.fragment_store_book_details_placeholder_author);
        // The adapter takes the premium flag so grid items follow the same pricing mode as this
        // screen.
        bookAdapter = new StoreGridAdapter(activity, premium);
        relatedBooksGrid.setAdapter(bookAdapter);
        // Grid taps come back to onItemClick, which maps the position to an adapter item.
        relatedBooksGrid.setOnItemClickListener(this);

        return layout;
    }

    @Override
    public void onResume() {

        super.onResume();

        // Binding on every resume refreshes all labels and visibilities from the current book,
        // including any change made through setBook.
        bindBookDetails(book);
        // A new task is needed each time because onPause cancels the previous one. The query is
        // the single ISBN of the shown book.
        relatedBooksLoader = new BookLoadTask(activity, this);
        relatedBooksLoader.executeOnQueue(new String[]{book.getIsbn()});

        ActionBar actionBar = activity.getSupportActionBar();
        if (actionBar != null) {
            // Resets the action bar to standard navigation with an empty title, so the screen
            // shows no tabs or list navigation.
            actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
            actionBar.setTitle("");
        }

        // Turns off the drawer indicator if the main activity's navigation drawer fragment is
        // present.
        final NavigationDrawerFragment fragment = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
        if (fragment != null)
            fragment.setDrawerIndicatorEnabled(false);

        // The screen name reported to analytics differs between premium and regular catalog
        // details.
        if (premium)
            AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity),
                    AppResources.StringRes.analytics_screen_shop_premium_book_details);
        else
            AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity),
                    AppResources.StringRes.analytics_screen_shop_book_details);
    }

    @Override
    public void onPause() {

        super.onPause();

        // Both loads are cancelled on pause so their callbacks are not delivered into a paused
        // screen; onResume starts the related-books load again.
        if (coverLoadTask != null)
            coverLoadTask.cancelTask();

        if (relatedBooksLoader != null)
            relatedBooksLoader.cancelTask();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {

        // Stored before super so the flag travels with the rest of the fragment's saved state.
        outState.putBoolean("recommended_handled", recommendedHandled);
        super.onSaveInstanceState(outState);
    }

    //Data load callbacks
    //Recommended books

    @Override
    public void onLoaded(Book loadedBook) {

        // The recommendations are copied onto the displayed book so they stay with it after this
        // callback.
        ArrayList<Book> loadedBooks = loadedBook.getRecommendations();
        book.setRecommendations(loadedBooks);

        if (loadedBooks != null && loadedBooks.size() > 0) {

            // The list is copied into a LinkedList for the adapter. An empty or null result
            // instead hides the whole related-books section.
            LinkedList<Book> books = new LinkedList<>(loadedBooks);
            bookAdapter.setBooks(books);
            bookAdapter.notifyDataSetChanged();
            relatedBooksLayout.setVisibility(View.VISIBLE);

        } else {

            relatedBooksLayout.setVisibility(View.GONE);

        }

        recommendedHandled = true;
    }

    /**
     * Fired when a cover is loaded from the server and the background task has finished.
     *
     * @param bitmap cover image of the book associated to this task.
     */
    @Override
    public void onLoaded(Bitmap bitmap) {

        // The placeholder is hidden before the bitmap is set, and the cover then plays the store
        // cover animation.
        placeholderCoverLayout.setVisibility(View.GONE);
        coverView.setImageBitmap(bitmap);
        coverView.startAnimation(coverAnimation);
    }

    /**
     * Also called directly from the buy click handler when no network is available. Either way it
     * hides the related section and shows a short no-network toast.
     */
    @Override
    public void onFailure() {

        relatedBooksLayout.setVisibility(View.GONE);

        Toast.makeText(activity.getApplicationContext(), activity.getResources().getString(AppResources.StringRes.error_no_network), Toast.LENGTH_SHORT).show();
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {

        // The position indexes the adapter's current list, so the selected related book is the one
        // the grid shows at that position.
        if (listener != null) listener.onRelatedBookSelected((Book) bookAdapter.getItem(pos));
    }

    //Data loading helpers

    /**
     * Shows the book details to the user.
     *
     * @param book to display details.
     */
    private void bindBookDetails(final Book book) {

        final Resources resources = getResources();

        // An attached cover is shown at once. Otherwise a background fetch is started, and the
        // placeholder stays visible until onLoaded(Bitmap).
        if (book.getCover() != null) {
            placeholderCoverLayout.setVisibility(View.GONE);
            coverView.setImageDrawable(new BitmapDrawable(getActivity().getResources(), book.getCover()));
        } else {
            loadCover(this.book);
        }
        titleView.setText(book.getTitle());
        titleView.setContentDescription(book.getIsbn());
        // Cleared first because binding runs on every resume. Without it, author lines would pile
        // up on each return to the screen.
        authorView.setText("");

        // Each author gets its own line, with a trailing newline after each name.
        for (String name : book.getAuthors()) {
            authorView.append(name + "\n");
        }

        placeholderAuthorView.setText(book.joinAuthors(", "));
        placeholderTitleView.setText(book.getTitle());

        // Premium mode uses the store price text and its formatted form; regular mode uses the
        // store price and its display form. For free or sample books, price must parse as a float,
        // because setBuyButtonText and the click handler call Float.parseFloat on it.
        final String price = premium ? book.getStorePriceText() : book.getStorePrice();
        final String priceLabel = premium ? book.getStorePriceFormatted() : book.getStorePriceDisplay();

        if (User.getInstance().getSubscriptionStatus().equals("courtesy"))
            listener.onNoNetwork();

        setBuyButtonText(buyButton, book, resources, price, priceLabel);
        setBuyClickListener(buyButton, book, price, priceLabel);

        // The sample button appears only outside premium, for books not marked coming soon, with
        // ownership "none" and the sample flag set.
        if (!premium && !book.getCurrencyCode().equals("coming_soon") && book.getOwnership().equals("none") && book.isSampleFlag()) {
            sampleButton.setVisibility(View.VISIBLE);
        } else {
            sampleButton.setVisibility(View.GONE);
        }

        sampleButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Shares lastClickTime with the buy button, so a sample tap right after a buy tap
                // is also dropped.
                if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                if (listener != null) {
                    // The book is marked not filed before the request. The button is disabled only
                    // for the length of the synchronous listener call.
                    StoreBookDetailsFragment.this.book.setFiled(false);
                    sampleButton.setEnabled(false);
                    listener.onSampleRequested(StoreBookDetailsFragment.this.book);
                    sampleButton.setEnabled(true);
                    trackEvent(StoreBookDetailsFragment.this.book.getTitle(), null, AppResources.StringRes.analytics_event_shop_add_sample);
                }
            }
        });

        // The language line is hidden when the book reports no language name for the current
        // resources.
        if (book.getLanguageName(getResources()) != null) {
            languageView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_language), book.getLanguageName(getResources())));
        } else {
            languageView.setVisibility(View.GONE);
        }

        if (book.getPages() > 0) {

            // Fills language, page count and four-digit year. An empty string takes the year's
            // place when there is no publish date.
            String label = String.format(resources.getString(AppResources.StringRes.fragment_book_details_language_pages_date),
                    book.getLanguageName(getResources()),
                    book.getPages(),
                    book.getPublishDate() != null ? new SimpleDateFormat("yyyy", Locale.getDefault()).format(book.getPublishDate()) : "");
            // With no date, the text from the last " |" onward is cut off, so no empty year
            // segment remains. The resource text must contain " |", or lastIndexOf returns -1 and
            // substring throws.
            if (book.getPublishDate() == null) label = label.substring(0, label.lastIndexOf(" |"));

            languagePagesDateView.setText(label);
        } else {

            // Without pages, the line is language plus year when a date exists, or just the
            // language name.
            String label = book.getPublishDate() != null ?
                    String.format(resources.getString(AppResources.StringRes.fragment_book_details_language_date),
                            book.getLanguageName(getResources()),
                            new SimpleDateFormat("yyyy", Locale.getDefault()).format(book.getPublishDate())) :
                    book.getLanguageName(getResources());

            languagePagesDateView.setText(label);
        }

        // Publisher and ISBN lines are each hidden when their value is null, rather than showing
        // an empty label.
        if (book.getPublisher() != null) {
            publisherView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_publisher), book.getPublisher()));
        } else {
            publisherView.setVisibility(View.GONE);
        }

        if (book.getIsbn() != null) {
            isbnView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_isbn), book.getIsbn()));
        } else {
            isbnView.setVisibility(View.GONE);
        }

        // HTML in the synopsis is flattened to plain text. A null or whitespace-only result is
        // replaced by the not-available string.
        String synopsis = getSynopsisText(book);

        if (synopsis == null || synopsis.trim().equals("")) {
            synopsis = getString(AppResources.StringRes.fragment_book_details_synopsis_not_available);
        }

        synopsisView.setText(synopsis);

        if (book.getPublishDate() != null) {
            // Unlike the year-only label above, this line shows the full date as dd-MM-yyyy in the
            // default locale.
            publishedDateView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_published_date), new SimpleDateFormat("dd-MM-yyyy", Locale.getDefault()).format(book.getPublishDate())));
        } else {
            publishedDateView.setVisibility(View.GONE);
        }

        // A header string comes first, then one category per line. A null or empty list hides the
        // view.
        if (book.getCategories() != null && book.getCategories().size() > 0) {

            categoriesView.setText(AppResources.StringRes.fragment_book_details_categories);

            for (String category : book.getCategories()) {
                categoriesView.append("\n" + category);
            }
        } else {
            categoriesView.setVisibility(View.GONE);
        }

        if (book.getFormat() != null) {
            formatView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_format), book.getFormat()));
        } else {
            formatView.setVisibility(View.GONE);
        }

        if (book.getPages() > 0) {
            pageNumberView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_page_number), book.getPages()));
        } else {
            pageNumberView.setVisibility(View.GONE);
        }

        // A file size of zero or less hides the line. Otherwise the size is formatted by the book
        // with the arguments 2 and false.
        if (book.getFileSizeBytes() > 0) {
            fileSizeView.setText(String.format(resources.getString(AppResources.StringRes.fragment_book_details_file_size), book.getFormattedSize(2, false)));
        } else {
            fileSizeView.setVisibility(View.GONE);
        }

        if (book.getRatingsNumber() != 0) {
            // The bar is disabled so it only displays and cannot be changed; it is hidden when the
            // ratings count is zero.
            ratingBar.setEnabled(false);
            ratingBar.setRating((float) book.getStorePriceValue());
        } else {
            ratingBar.setVisibility(View.GONE);
        }

        // Hide all optional text views and relay only on those that would require attention
        relatedBooksLayout.setVisibility(View.GONE);
        // Both notices start hidden on each bind, so at most the one chosen below becomes visible.
        extraInfoView.setVisibility(View.GONE);
        preorderExtraInfoView.setVisibility(View.GONE);

        // This book is coming soon to the store...
        if (book.getCurrencyCode().equals("coming_soon")) {

            if (book.getPublishDate() != null) {
                // The date format gets no explicit locale here, so the platform's default locale
                // applies.
                String publishDate = new SimpleDateFormat("dd/MM/yyyy").format(book.getPublishDate());
                if (!book.getOwnership().equals("purchase") && !book.getOwnership().equals("subscription")) {
                    extraInfoView.setHeaderText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_header_text), publishDate));
                    extraInfoView.setDescriptionText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_description_text), book.getTitle(), publishDate));
                    extraInfoView.setVisibility(View.VISIBLE);
                } else {
                    preorderExtraInfoView.setHeaderText(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_bought_header_text));
                    preorderExtraInfoView.setDescriptionText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_bought_description_text), book.getTitle(), publishDate));
                    preorderExtraInfoView.setVisibility(View.VISIBLE);
                }
            } else {
                if (!book.getOwnership().equals("purchase") && !book.getOwnership().equals("subscription")) {
                    extraInfoView.setHeaderText(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_header_no_date_text));
                    extraInfoView.setDescriptionText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_description_no_date_text), book.getTitle()));
                    extraInfoView.setVisibility(View.VISIBLE);
                } else {
                    preorderExtraInfoView.setHeaderText(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_bought_header_text));
                    preorderExtraInfoView.setDescriptionText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_coming_soon_bought_description_no_date_text), book.getTitle()));
                    preorderExtraInfoView.setVisibility(View.VISIBLE);
                }
            }
        } else if (premium) {
            if (book.isFiledFlag()) {// This book is available on premium
                // The surcharge is the regular store price minus the premium price text, shown
                // only when the premium price is above zero. For example, "12.00" and "3.00" give
                // p = 3.0 and fee = 9.0, which formatPrice renders in the description.
                float p = Float.parseFloat(book.getStorePriceText());
                if (p > 0) {
                    float fee = Float.parseFloat(book.getStorePrice()) - p;
                    extraInfoView.setHeaderText(getResources().getString(AppResources.StringRes.fragment_store_book_details_overcost_header_text));
                    extraInfoView.setDescriptionText(String.format(getResources().getString(AppResources.StringRes.fragment_store_book_details_overcost_description_text), book.getStorePriceFormatted(), book.getTitle(), book.formatPrice(String.valueOf(fee))));
                    extraInfoView.setVisibility(View.VISIBLE);
                }
            }
        } else if (!premium && book.isFiledFlag() && getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
            // Offers the premium catalog only to non-premium viewers of a filed book, and only
            // when the shop's boolean resource says a premium catalog exists.
            subscriptionLayout.setVisibility(View.VISIBLE);
        }

        subscriptionLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    // This listener captures the book passed to this bind, while the analytics
                    // label uses the fragment's current book.
                    listener.onPremiumRequested(book);
                    trackEvent(StoreBookDetailsFragment.this.book.getTitle(), null, AppResources.StringRes.analytics_event_shop_available_on_premium);
                }
            }
        });
    }

    /**
     * Returns null when the book has no synopsis; bindBookDetails then shows the not-available
     * text.
     */
    private String getSynopsisText(Book book) {
        String synopsis = book.getSynopsis();

        // The synopsis is treated as HTML and reduced to plain text. Newlines become <br /> first
        // because HTML parsing collapses raw newlines. On API 24 and later the legacy mode flag is
        // used.
        if (synopsis != null) {
            synopsis = Build.VERSION.SDK_INT >= Build.VERSION_CODES.N
                    ? Html.fromHtml(synopsis.replaceAll("\n", "<br />"), Html.FROM_HTML_MODE_LEGACY).toString()
                    : Html.fromHtml(synopsis.replaceAll("\n", "<br />")).toString();
        }

        return synopsis;
    }

    private void setBuyClickListener(final Button buyButton, final Book book, final String price, final CharSequence priceLabel) {
        // Each tap is debounced against the shared timestamp before any action is taken. Nothing
        // happens when no listener is attached.
        buyButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                if ((SystemClock.elapsedRealtime() - lastClickTime) < 1000) {
                    return;
                }

                lastClickTime = SystemClock.elapsedRealtime();

                if (listener != null) {
                    // Free-or-sample books need a network connection. The button is disabled only
                    // while the listener's buy request runs, and an analytics event follows.
                    if (book.isFreeOrSample()) {
                        if (NetworkUtil.isNetworkAvailable(activity)) {
                            buyButton.setEnabled(false);
                            listener.onBuyRequested(book);
                            buyButton.setEnabled(true);

                            // A zero price always logs the add-to-library action under the premium
                            // shop category. For example, price "0" in regular mode still switches
                            // the category to premium shop. A non-zero price logs the buy action
                            // under the category chosen by premium, in both branches.
                            if (Float.parseFloat(price) == 0 || User.getInstance().getSubscriptionStatus().equals("unsubscribed")) {
                                int actionRes = (Float.parseFloat(price) == 0) ? AppResources.StringRes.analytics_event_premium_shop_add_to_library : AppResources.StringRes.analytics_event_shop_buy;
                                int categoryRes = premium ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;

                                if (Float.parseFloat(price) == 0) categoryRes = AppResources.StringRes.analytics_event_premium_shop;

                                AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryRes, actionRes, book.getIsbn() + " - " + book.getTitle());
                            } else {
                                int categoryRes = premium ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;
                                AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), categoryRes,
                                        AppResources.StringRes.analytics_event_shop_buy, book.getIsbn() + " - " + book.getTitle());
                            }
                        } else {
                            onFailure();
                        }
                    } else {
                        // Other books fall into two cases. An unsubscribed book goes through the
                        // network-checked buy path; any other book goes straight to
                        // onFreeBookRequested with no network check.
                        if (book.isUnsubscribed()) {
                            if (NetworkUtil.isNetworkAvailable(activity)) {
                                buyButton.setEnabled(false);
                                listener.onBuyRequested(StoreBookDetailsFragment.this.book);
                                buyButton.setEnabled(true);
                            } else {
                                onFailure();
                            }
                        } else {
                            listener.onFreeBookRequested(StoreBookDetailsFragment.this.book);
                        }
                    }
                }
            }
        });
    }

    private void setBuyButtonText(Button buyButton, Book book, Resources resources, String price, CharSequence priceLabel) {
        if (book.isFreeOrSample()) {
            // A zero price shows the free label. Otherwise the label holds priceLabel, worded as
            // an extra cost in premium mode, a preorder for coming-soon books, or a plain
            // purchase.
            if (Float.parseFloat(price) == 0) {
                buyButton.setText(getResources().getString(AppResources.StringRes.fragment_store_book_details_buy_free));
            } else {
                if (premium)
                    buyButton.setText(String.format(resources.getString(AppResources.StringRes.fragment_store_book_details_add_extra_cost), priceLabel));
                else if (book.getCurrencyCode().equals("coming_soon"))
                    buyButton.setText(String.format(resources.getString(AppResources.StringRes.fragment_store_book_details_preorder), priceLabel));
                else
                    buyButton.setText(String.format(resources.getString(AppResources.StringRes.fragment_store_book_details_buy), priceLabel));
            }
        } else {
            // A coming-soon book already bought or obtained by subscription has nothing left to
            // buy, so the button is hidden.
            boolean isComingSoonAndBought = book.getCurrencyCode().equals("coming_soon") &&
                    (book.getOwnership().equals("purchase") || book.getOwnership().equals("subscription"));

            if (isComingSoonAndBought)
                buyButton.setVisibility(View.GONE);
            else if (book.isUnsubscribed())
                buyButton.setText(AppResources.StringRes.fragment_store_book_details_buy_free);
            else
                buyButton.setText(AppResources.StringRes.fragment_store_book_details_go_to_library);
        }
    }

    private void loadCover(Book book) {

        // Fetches only when no cover is attached yet. The task reports back to this fragment
        // through onLoaded(Bitmap).
        if (book.getCover() == null) {

            coverLoadTask = new CoverBitmapTask(activity.getApplicationContext(), book, false, true, this);
            coverLoadTask.executeOnQueue(new Void[0]);
        }
    }


    @Override
    public boolean onBackPressed() {

        // Only search mode consumes the back press; otherwise false lets the host handle it.
        boolean consumed = false;

        if (searchMode) {
            consumed = true;

            // A flag of 0 pops down to the search-results entry and leaves it on top. If that tag
            // is not on the stack, the whole stack is popped inclusively.
            if (!getFragmentManager().popBackStackImmediate("store_search_results_transaction_tag", 0)) {
                getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
            }
        }

        return consumed;
    }

    /**
     * Set by the host when details are opened from search; it changes only onBackPressed.
     */
    public void setSearchMode(boolean searchMode) {
        this.searchMode = searchMode;
    }

    /**
     * Empty placeholder method for when a query is changed, but no reaction is required
     *
     * @param query The new search query
     */
    public void onSearchQueryChanged(String query) {
    }

    /**
     * Rebinds at once, so the views must already exist; calling this before onCreateView would
     * touch null views.
     */
    public void setBook(Book book) {
        this.book = book;

        bindBookDetails(this.book);
    }

    /**
     * The category follows the premium flag. With an extra label "X" and title "Y" the label
     * becomes "X - Y"; the callers here pass null, so it is just the title.
     */
    private void trackEvent(String bookTitle, String extraLabel, int action) {
        int category = (premium) ? AppResources.StringRes.analytics_event_premium_shop : AppResources.StringRes.analytics_event_shop;
        String label = bookTitle;

        if (extraLabel != null) {
            label = extraLabel + " - " + label;
        }

        AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity), category, action, label);
    }

    //Listener

    public interface BookActionListener {
        /**
         * Called from bindBookDetails when the user's subscription status is "courtesy".
         */
        void onNoNetwork();

        /**
         * Receives free-or-sample and unsubscribed books, but only when a network connection is
         * available.
         */
        void onBuyRequested(Book book);

        /**
         * Receives the adapter item at the tapped grid position.
         */
        void onRelatedBookSelected(Book book);

        /**
         * Receives the book after its filed flag is cleared.
         */
        void onSampleRequested(Book book);

        /**
         * Receives books that are neither free-or-sample nor unsubscribed, with no network check.
         */
        void onFreeBookRequested(Book book);

        /**
         * Fired from the subscription layout tap with the book passed to the latest bind.
         */
        void onPremiumRequested(Book book);
    }
}
