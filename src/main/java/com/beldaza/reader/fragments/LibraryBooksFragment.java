/*
 * Shows the user's library books, optionally narrowed by a book state filter and a search query,
 * as either a grid or a list inside a fragment. Each reload fetches the books from the current
 * session, sorts them, may append an "add books" placeholder, and starts background cover loads
 * for books whose cover is not cached. A finished cover load can trigger another reload, and
 * onPause cancels the outstanding loads. The scroll position is kept across pause, resume and
 * state saving so the rebuilt view reopens at the same place. Clicks are forwarded to a
 * host-provided listener.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.adapters.BaseBookAdapter;
import com.beldaza.reader.adapters.BookGridAdapter;
import com.beldaza.reader.adapters.BookListAdapter;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.sync.update.CoverLoadTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.NetworkUtil;

import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.LinkedList;

public class LibraryBooksFragment extends BaseBookViewFragment implements CoverLoadTask.CoverListener {
  private LibraryBooksInteractionListener listener;

  /**
   * Current contents shown by the adapter; loadBooks assigns it and indexOfBook searches it.
   */
  private LinkedList<Book> books;
  private View rootView;
  private AbsListView listView, gridView;
  private BookGridAdapter gridAdapter;
  private BookListAdapter listAdapter;
  private AbsListView activeListView;
  private TextView emptySubtextView;
  private Button exploreButton;
  private CoverLoadTask coverLoadTask;
  /**
   * Tracks every started cover task so onPause can cancel them; coverLoadTask only ever refers to
   * the most recently started one.
   */
  private final LinkedList<CoverLoadTask> coverLoadTasks = new LinkedList<CoverLoadTask>();
  private RelativeLayout emptyLayout;
  private MainAppActivity activity;

  private int bookStateFilter = 0;
  private String queryFilter = null;

  /**
   * A value of -1 means there is no position to restore, and setupAdapterView then leaves the
   * scroll alone.
   */
  private int scrollPosition = -1;
  private int scrollOffset = -1;

  /**
   * The argument keys written here are the ones onCreate reads back, so they must stay in step.
   */
  public static LibraryBooksFragment newInstance(int bookStateFilter, String queryFilter) {
    LibraryBooksFragment fragment = new LibraryBooksFragment();
    Bundle args = new Bundle();
    args.putInt("book_state_filter", bookStateFilter);
    args.putString("book_query_filter", queryFilter);
    fragment.setArguments(args);
    return fragment;
  }

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
    this.activity = (MainAppActivity) activity;
    // The listener can be null when no host implements the interface; the click handlers check for
    // null before calling it.
    listener = FragmentUtils.getListener(this, LibraryBooksInteractionListener.class);
    if (listener == null) {
      Log.w("LibraryBooksFragment", "Activity should implement " + "LibraryBooksInteractionListener.");
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    if (savedInstanceState != null) {
      // A restored position is applied later by setupAdapterView, once the adapter view has been
      // rebuilt.
      scrollPosition = savedInstanceState.getInt("pos_in_view");
      scrollOffset = savedInstanceState.getInt("top_distance_in_view");
    }
    if (getArguments() != null) {
      bookStateFilter = getArguments().getInt("book_state_filter");
      queryFilter = getArguments().getString("book_query_filter");
    }
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
    rootView = inflater.inflate(AppResources.LayoutRes.fragment_library_books, container, false);

    // Both the grid and the list are inflated, and setupAdapterView shows only one of them and
    // makes it the active view.
    gridView = (AbsListView) rootView.findViewById(AppResources.IdRes.fragment_library_selector_all_books_gridview);
    listView = (AbsListView) rootView.findViewById(AppResources.IdRes.fragment_library_selector_all_books_listview);

    emptyLayout = (RelativeLayout) rootView.findViewById(AppResources.IdRes.fragment_library_empty_relativelayout);
    emptyLayout.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        // consume clicks so they do not reach the views below
      }
    });
    emptySubtextView = (TextView) rootView.findViewById(AppResources.IdRes.fragment_library_empty_subtext_textview);
    exploreButton = (Button) rootView.findViewById(AppResources.IdRes.fragment_library_empty_explore_button);
    exploreButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        listener.onExploreSearch(queryFilter);
      }
    });

    return rootView;
  }

  @Override
  public void onSaveInstanceState(Bundle outState) {
    // The first visible item index is paired with that item's top offset in pixels, so a ListView
    // can be restored to the exact pixel.
    outState.putInt("pos_in_view", getScrollPosition());
    outState.putInt("top_distance_in_view", getScrollOffset());

    super.onSaveInstanceState(outState);
  }

  private int getScrollPosition() {
    return this.activeListView != null ? this.activeListView.getFirstVisiblePosition() : -1;
  }

  /**
   * Returns 0 rather than -1 when no view is active or nothing is laid out. If the first visible
   * row has scrolled 30 pixels above the top, getTop gives -30, and setSelectionFromTop later puts
   * it back at that offset.
   */
  private int getScrollOffset() {
    int listTop = 0;
    if (this.activeListView != null) {
      final View firstVisibleListChild = this.activeListView.getChildAt(0);
      if (firstVisibleListChild != null) {
        listTop = firstVisibleListChild.getTop();
      }
    }
    return listTop;
  }

  @Override
  public void onResume() {
    // The list is rebuilt on each resume, which also restarts the cover loads cancelled in
    // onPause.
    this.reloadBooks();
    super.onResume();
    if (queryFilter != null) {
      ActionBar actionBar = activity.getSupportActionBar();
      if (actionBar != null) {
        // Only a search result view changes the title, formatting the query into the "results for"
        // string, and it turns off the drawer indicator.
        String title = String.format(getResources().getString(AppResources.StringRes.fragment_search_results_results_for), queryFilter);
        actionBar.setTitle(title);
      }
      NavigationDrawerFragment drawer = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
      if (drawer != null) {
        drawer.setDrawerIndicatorEnabled(false);
      }

      AnalyticsTracker.trackEvent(activity,
          ShopConfig.getInstance(activity),
          AppResources.StringRes.analytics_event_library,
          AppResources.StringRes.analytics_event_library_search,
          queryFilter);
    }
  }

  @Override
  public void onPause() {
    // The scroll is captured before pausing so the reload in onResume can restore it.
    this.scrollPosition = getScrollPosition();
    this.scrollOffset = getScrollOffset();
    // Every cover task started by reloadBooks is cancelled, pending or running; onResume starts them again.
    for (CoverLoadTask task : coverLoadTasks) {
      task.cancel(true);
    }
    coverLoadTasks.clear();
    super.onPause();
  }

  @Override
  public void onDetach() {
    super.onDetach();
    listener = null;
  }

  @Override
  public void onStyleChanged(int style) {
    this.resetScrollAndReload();
  }

  @Override
  public void onSortFilterChanged(int sortOrder) {
    this.resetScrollAndReload();
  }

  @Override
  public void onPageSelected(int position) {
    this.resetScrollAndReload();
  }

  /**
   * Style, sort and page changes show different content, so the saved scroll is dropped before
   * reloading instead of being applied to the new list.
   */
  private void resetScrollAndReload() {
    this.scrollPosition = -1;
    this.scrollOffset = -1;
    this.reloadBooks();
  }

  public void reloadBooks() {
    // getResources and getString need the fragment to be attached, so no reload happens while it
    // is detached.
    if (isAdded()) {
      books = loadBooks(queryFilter, bookStateFilter, bookSortOrder);
      if (books != null) {
        for (Book book : books) {
          // A cover load task starts only for books that have an ISBN and no cover in the shared
          // cache.
          if (book.getIsbn() != null) {
            Bitmap bitmap = BookCoverCache.getInstance().getCover(book.getIsbn());
            if (bitmap == null) {
              coverLoadTask = new CoverLoadTask(activity.getApplicationContext(), this, book);
              coverLoadTasks.add(coverLoadTask);
              coverLoadTask.execute();
            }
          }
        }

        // 1 = list style
        if (shouldUseSingleColumn() || getResources().getBoolean(AppResources.BoolRes.isIBiblio)) {
          bookViewStyle = 1;
        }

        setupAdapterView();

        // check if this search has any results
        if (books.size() == 0 && queryFilter != null) {
          if (emptySubtextView != null) {
            String nobooks;
            if (getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog)) {
              nobooks = getString(AppResources.StringRes.fragment_library_search_no_books_subtitle_premium_suffix);
            } else {
              nobooks = getString(AppResources.StringRes.fragment_library_search_no_books_subtitle_no_premium_suffix);
            }
            emptySubtextView.setText(String.format(getString(AppResources.StringRes.fragment_library_search_no_books_subtitle), nobooks));
            activity.hideProgressBar();
            emptyLayout.setVisibility(View.VISIBLE);
          }
        }
      }
    }
  }

  private LinkedList<Book> loadBooks(String queryFilter, int bookStateFilter, int bookSortOrder) {
    // The list from the session is sorted only when it is non-empty. The placeholder is appended
    // after sorting, so it stays last.
    LinkedList<Book> result = ReaderSettings.getInstance().getSession().getBooksExcluding(queryFilter, bookStateFilter);
    if (result.size() > 0) {
      result = sortBooks(result, bookSortOrder);
    }

    // Append the "add books" item when showing the unfiltered library outside of a search
    if (bookStateFilter == 0 && queryFilter == null && !ReaderSettings.getInstance().isOffline() && !getResources().getBoolean(AppResources.BoolRes.isIBiblio)) {
      result = this.appendAddBookItem(result);
    }

    // Also assigns the field, so callers that ignore the return value still see the new list.
    this.books = result;
    return result;
  }

  private LinkedList<Book> sortBooks(LinkedList<Book> books, int bookSortOrder) {
    Comparator<Book> order;
    // 0 sorts by title, 1 by author, 2 by progress descending and 3 by purchase; any other value,
    // the dialog's "recent", by last use. The list is sorted in place and the same instance is returned.
    switch (bookSortOrder) {
      case 0:
        order = User.TITLE_ASC;
        break;

      case 1:
        order = User.AUTHOR_ASC;
        break;

      case 2:
        order = User.READING_PERCENT_DESC;
        break;

      case 3:
        order = User.RIGHT_TO_USE_DESC;
        break;

      default:
        order = User.LAST_USE_DESC;
        break;
    }

    Collections.sort(books, order);
    return books;
  }

  /**
   * Adds the placeholder only to a non-empty list while the network is available, so an empty
   * library never gets it. Returns the same list instance it was given.
   */
  public LinkedList<Book> appendAddBookItem(LinkedList<Book> books) {
    if (books != null && books.size() > 0 && NetworkUtil.isNetworkAvailable(activity)) {
      // Placeholder entry using the "plus_icon_book" value; it is passed to the adapter like any
      // other book.
      Book addBook = new Book(
          null, "", "", "",
          "plus_icon_book", null,
          new Date(), null, null,
          null, null, null,
          0, 0l,
          null, 0, null,
          null, true);

      books.add(addBook);
    }
    return books;
  }

  private void setupAdapterView() {
    BaseBookAdapter adapter = null;

    // 0 = grid style, 1 = list style
    if (this.bookViewStyle == 0) {
      gridAdapter = new BookGridAdapter(activity);
      adapter = gridAdapter;
      activeListView = gridView;
      gridView.setVisibility(View.VISIBLE);
      listView.setVisibility(View.GONE);
    } else if (this.bookViewStyle == 1) {
      listAdapter = new BookListAdapter(activity);
      adapter = listAdapter;
      activeListView = listView;
      gridView.setVisibility(View.GONE);
      listView.setVisibility(View.VISIBLE);
    }

    adapter.setBooks(books);
    activeListView.setAdapter(adapter);
    adapter.notifyDataSetChanged();

    activeListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
      @Override
      public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          // The item is taken from the active view's adapter, so the same handler works in both
          // grid and list mode.
          Book book = (Book) activeListView.getAdapter().getItem(position);
          listener.onBookClicked(book);
        }
      }
    });
    activeListView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
      @Override
      public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
        if (listener != null) {
          // Long presses are ignored in search results but still return true, so the event is
          // consumed either way.
          if (queryFilter == null) {
            Book book = (Book) activeListView.getAdapter().getItem(position);
            listener.onBookLongClicked(book);
          }
        }
        return true;
      }
    });
    if (scrollPosition != -1) {
      activeListView.clearFocus();
      // The restore is posted so it runs after the new adapter has been laid out. A ListView gets
      // the pixel offset back, while a GridView is only moved to the position.
      activeListView.post(new Runnable() {
        @Override
        public void run() {
          if (activeListView instanceof ListView) {
            ((ListView) activeListView).setSelectionFromTop(scrollPosition, scrollOffset);
          } else if (activeListView instanceof GridView) {
            activeListView.setSelection(scrollPosition);
          }
        }
      });
    }

    firstTimeViewStyle = false;
  }

  /**
   * Rebinds a single row in place without rebuilding the adapter. Nothing happens when the book is
   * not found or its row is not on screen.
   */
  public void refreshBookItem(Book book) {
    int index = indexOfBook(book);
    View child = getChildViewAt(index);
    if (child != null) {
      BaseBookAdapter.BookViewHolder viewHolder = (BaseBookAdapter.BookViewHolder) child.getTag();
      BaseBookAdapter adapter = (BaseBookAdapter) activeListView.getAdapter();
      adapter.bindView(index, viewHolder, book);
    }
  }

  public void selectBook(Book book) {
    int index = indexOfBook(book);
    activeListView.setSelection(index);
  }

  /**
   * Subscription books are skipped, and the first non-subscription book whose ISBN matches wins.
   * The result is -1 when none matches.
   */
  private int indexOfBook(Book bookToRefresh) {
    int result = -1;
    for (int i = 0; i < books.size(); i++) {
      Book book = books.get(i);
      if (!book.isFromSubscription() && book.getIsbn().equals(bookToRefresh.getIsbn())) {
        result = i;
        break;
      }
    }
    return result;
  }

  private View getChildViewAt(int index) {
    if (index == -1) {
      return null;
    }
    // Child views exist only for visible rows, so the adapter index is turned into a child index.
    // With the book at index 12 and first visible position 10, this asks for child 2; for an
    // off-screen row getChildAt returns null.
    return activeListView.getChildAt(index - activeListView.getFirstVisiblePosition());
  }

  @Override
  public void onCoverLoaded(String isbn, Bitmap coverImg) {
    // The whole list is reloaded only when the cache reports that a refresh is needed. That reload
    // can start new tasks for covers that are still missing.
    if (BookCoverCache.getInstance().isRefreshNeeded()) {
      this.reloadBooks();
    }
  }

  @Override
  public void onNoCover() {
    // nop
  }

  public void restartLoad()
  {
    this.resetScrollAndReload();
  }

  public boolean isTaskRunning(CoverLoadTask task) {
    // True only for a task that has not been cancelled and is executing right now; a pending or
    // finished task gives false.
    return task != null && !task.isCancelled() && task.getStatus().equals(AsyncTask.Status.RUNNING);
  }

  public int getBookStateFilter() {
    return bookStateFilter;
  }

  /**
   * Callbacks the host gives this fragment: a request to explore with the current query, plus
   * plain and long clicks on a book item.
   */
  public interface LibraryBooksInteractionListener {
    public void onExploreSearch(String queryFilter);

    public void onBookClicked(Book book);

    public void onBookLongClicked(Book book);
  }
}
