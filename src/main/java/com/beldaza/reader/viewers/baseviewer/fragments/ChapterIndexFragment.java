package com.beldaza.reader.viewers.baseviewer.fragments;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.Publication;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.TocEntry;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.adapters.MetadataListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * The chapter index fragment displays the list of chapters available within the book
 * and allows the user to select one to navigate to.
 */
public class ChapterIndexFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * The model listener interface associated with manual interaction from within
     * the fragment.
     */
    public interface ChapterSelectionListener
    {
        /**
         * chapterIndex is the clicked row's position in the title list. firstVisiblePosition is
         * the list's top row at click time, so the index can be reopened at the same scroll.
         */
        void onChapterSelected(int chapterIndex, int firstVisiblePosition);
    }

    private ChapterSelectionListener listener;
    private MetadataListAdapter chapterAdapter;
    private List<String> chapterTitles = new ArrayList<String>();
    private Activity activity;
    private ListView listView;
    /**
     * Scroll position to restore. It comes from the arguments and is overwritten on each handled
     * click.
     */
    int firstVisiblePosition = 0;

    /**
     * Titles are resolved here and carried in the arguments bundle, so a recreated fragment
     * rebuilds its list without the book.
     */
    public static ChapterIndexFragment newInstance(Context context, Book book, int firstVisiblePosition) {

        ChapterIndexFragment chapterIndexFragment = new ChapterIndexFragment();

        Bundle args = new Bundle();
        args.putStringArrayList("chapter_list", loadChapterTitles(context, book));
        args.putInt("first_visible_position", firstVisiblePosition);

        chapterIndexFragment.setArguments(args);
        return chapterIndexFragment;
    }

    /**
     * Returns one string per TOC entry, in TOC order. A null book yields an empty list, and
     * entries without a title get the localized no-title string.
     */
    private static ArrayList<String> loadChapterTitles(Context context, Book book) {

        ArrayList<String> chapters = new ArrayList<>();

        if (book != null) {

            for (TocEntry entry : book.getFormatInfo().getTableOfContents().getEntries()) {

                if (entry.getTitle() != null) {
                    chapters.add(entry.getTitle());
                }
                else {
                    chapters.add(context.getResources().getString(  ViewerResources.StringIds.fragment_viewer_chapter_index_notitle));
                }

            }
        }

        return chapters;
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        this.activity = activity;
        // May be null; clicks are then ignored.
        this.listener = FragmentUtils.getListener(this, ChapterSelectionListener.class);

		if (this.listener == null) {
			Log.w( "onAttach",
				   "Activity should implement ViewerChapterInteractionListener." );
        }
    }


    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // Without arguments the fields keep their defaults: an empty title list and position
            // 0.
            chapterTitles = getArguments().getStringArrayList("chapter_list");
            firstVisiblePosition = getArguments().getInt("first_visible_position");
        }
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment layout into local view accessor
        View rootView = inflater.inflate(ViewerResources.Layout.fragment_viewer_chapter_index, container, false);

        // Return the bare view if no model is loaded
        try {
            // Called only to probe the session. A missing session or book surfaces as a
            // NullPointerException, and the layout is returned with no adapter or click handler.
            ReaderSettings.getInstance().getSession().getBookOnReader();
        } catch (NullPointerException e) {
            return rootView;
        }

        int chapterIndex = findCurrentChapterIndex();

        // Create an adapter to drive the listview content
        chapterAdapter = new MetadataListAdapter( activity, chapterTitles, chapterIndex);

        // Get a listview accessor
        listView = (ListView) rootView.findViewById(ViewerResources.Id.fragment_viewer_chapter_index_listview);

        // Set the adapter on the listview
        listView.setAdapter(chapterAdapter);
        // Restores the scroll position handed in through the arguments.
        listView.setSelection(firstVisiblePosition);

        // Attach click event handler
        listView.setOnItemClickListener(this);

        return rootView;
    }

    /**
     * Find the index of the current chapter within the TOC. The current page is first obtained and the current
     * chapter is derived from it. The visible TOC entries are then enumerated, comparing chapter destinations to
     * find the applicable TOC entry.
     * @return  the index of the current chapter
     */
    private int findCurrentChapterIndex() {

        // Default to entry zero
        int chapterIndex = 0;

        // Get the current chapter and page
        EpubReaderActivity readerActivity = (EpubReaderActivity) activity;
        // Assumes the host is an EpubReaderActivity; any other host throws ClassCastException.
        Publication publication = readerActivity.getPublication();
        Chapter currentChapter = readerActivity.getCurrentPage().getChapter();

        // Eliminate all hidden entries
        ArrayList<TocEntry> tocEntries = new ArrayList<>();
        ArrayList<Integer> tocPositions = new ArrayList<>();
        int tocPosition = 0;
        for (TocEntry entry : publication.getTableOfContents().getEntries()) {

            if (!entry.isHidden()) {
                tocEntries.add(entry);
                tocPositions.add(tocPosition);
            }
            tocPosition++;
        }

        // Scan all TOC entries and find the index to the current one.
        // An entry past the current chapter means the current chapter belongs to the previous entry.
        for (TocEntry entry : tocEntries) {

            // Identity comparison: the destination must be the very Chapter object the current
            // page returns.
            if (entry.getDestination() == currentChapter) {
                // Found it, exactly matching this entry
                break;
            }
            else if (currentChapter.getIndex() < entry.getDestination().getIndex()) {
                // Found the next entry, so step back to the previous one
                chapterIndex--;
                break;
            }

            // Counts the entries passed. With visible destinations at chapter indexes 0, 3 and 7
            // and the current chapter at 5, the count reaches 2, then the entry at 7 steps it back
            // to 1.
            chapterIndex++;
        }

        // Past the last visible entry, the current chapter belongs to the last one
        if (chapterIndex == tocEntries.size() && chapterIndex > 0) {
            chapterIndex--;
        }

        // Map the visible entry index to its row in the full title list
        if (chapterIndex >= 0 && chapterIndex < tocPositions.size()) {
            chapterIndex = tocPositions.get(chapterIndex);
        }

        return chapterIndex;
    }

    /**
     * A callback method invoked when a list view item is selected from the collection
     * of items in the adapter.
     * @param parent    the {@link android.widget.AdapterView} where the click happened
     * @param view      the {@link android.view.View} that was clicked within the AdapterView
     * @param position  the position of the view in the adapter
     * @param id        the row id of the item that was clicked
     */
    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

        // Listener set?
        if (listener != null) {

            // Captured before notifying, so the listener can reopen the index at the same scroll.
            firstVisiblePosition = listView.getFirstVisiblePosition();

            AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity),
                                           ViewerResources.StringIds.analytics_event_reader,
                                           ViewerResources.StringIds.analytics_event_reader_open_chapter_from_toc,
                                           ViewerResources.StringIds.analytics_event_reader_open_chapter);

            this.listener.onChapterSelected( position, firstVisiblePosition );
        }
    }
}
