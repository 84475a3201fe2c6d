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
import android.widget.TextView;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.adapters.MetadataRowAdapter;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedList;

/**
 * The viewer metadata fragment renders a listview of metadata items associated
 * with the currently opened publication. Metadata items are bookmarks and highlights.
 * The metadata is presented in a listview, grouped by chapter.
 */
public class ViewerMetadataFragment extends Fragment implements AdapterView.OnItemClickListener
{
    /**
     * Keyed by chapter index. Only chapters with at least one bookmark or highlight have a key,
     * and each list is already sorted.
     */
    private HashMap<Integer, ArrayList<BaseRecord>> metadataMap;
    /**
     * Indexed by chapter index, matching the keys of metadataMap.
     */
    private ArrayList<String> chapterTitles;
    private ListView listView;
    private MetadataSelectionListener listener;
    private MetadataRowAdapter adapter;
    private Activity activity;
    private boolean isFixedLayout = false;

    /**
     * The model listener interface associated with manual interaction from within
     * the fragment.
     */
    public interface MetadataSelectionListener
    {
        void onMetadataItemSelected(BaseRecord dataItem);
    }

    /**
     * Everything is computed from the book up front and packed into the arguments, so the fragment
     * can be recreated from its bundle alone.
     */
    public static ViewerMetadataFragment newInstance(Book book, Context context) {

        // Create the new fragment instance
        ViewerMetadataFragment newFragment = new ViewerMetadataFragment();

        // Pack intent arguments into fragment
        Bundle arguments = new Bundle();
        putArguments(arguments, book, context);
        newFragment.setArguments(arguments);

        // Return the new instance
        return newFragment;
    }

    @SuppressWarnings("unchecked")
    private static void putArguments(Bundle arguments, Book book, Context context) {

        // Pull normalised lists from the book
        BookAnnotations annotations = book.getUserData();
        // The casts assume toMap() returns HashMaps keyed by chapter index; anything else throws
        // ClassCastException here.
        HashMap<Integer, LinkedList<Bookmark>> bookmarkMap = (HashMap<Integer, LinkedList<Bookmark>>) annotations.getBookmarkMap().toMap();
        HashMap<Integer, LinkedList<Highlight>> highlightMap = (HashMap<Integer, LinkedList<Highlight>>)annotations.getHighlightMap().toMap();

        // Pull a list of chapter titles
        ArrayList<Chapter> chapters = book.getFormatInfo().getChapters();
        ArrayList<String> chapterTitles = new ArrayList<String>();
        for (int x = 0; x<chapters.size(); x++) {

            String title = chapters.get(x).getTitle();

            // Null titles get the localized no-title string, so every chapter index has header
            // text.
            if (title == null) {
                title = context.getResources()
	                           .getString(ViewerResources.StringIds.fragment_viewer_chapter_index_notitle);
            }

            chapterTitles.add(title);
        }

        // Load the current list as serialized data
        arguments.putSerializable("metadata_map",
                                  buildMetadataMap( bookmarkMap, highlightMap, chapters.size() ) );
        arguments.putStringArrayList("chapter_list", chapterTitles);

	    ReaderSettings settings = ReaderSettings.getInstance();
	    // The fixed-layout flag is read from the settings' current book, not from the book
	    // argument.
	    arguments.putBoolean("is_fixed_layout", settings.getCurrentBook().isFixedLayout());
    }

    @Override
    @SuppressWarnings("unchecked")
    public void onAttach(Activity activity) {
        super.onAttach(activity);

        // Remember the container activity
        this.activity = activity;

        // Remember the model listener for future use
        this.listener = FragmentUtils.getListener(this, MetadataSelectionListener.class);

        // Warn if nothing implements the callback
        if (this.listener == null) {
            Log.w( "ViewerMetadataFragment:onAttach",
                   "Activity or fragment should implement " +
                   "ViewerMetadataInteractionListener." );
        }
    }

    @SuppressWarnings("unchecked")
    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            this.metadataMap = (HashMap<Integer, ArrayList<BaseRecord>>) getArguments().getSerializable("metadata_map");
            this.chapterTitles = (ArrayList<String>) getArguments().getStringArrayList("chapter_list");
            this.isFixedLayout = getArguments().getBoolean("is_fixed_layout");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // Inflate the fragment layout into local view accessor
        View view = inflater.inflate(ViewerResources.Layout.fragment_viewer_metadata, container, false);

        // Get a listview accessor
        this.listView = (ListView) view.findViewById(ViewerResources.Id.fragment_viewer_metadata_list_view);

        // Declare and attach the 'no content to see' view
        View emptyView = view.findViewById(ViewerResources.Id.fragment_viewer_metadata_empty);
        // Fixed-layout books swap in bookmark-only wording for the empty view.
        if (isFixedLayout) {
            TextView tv = (TextView) emptyView.findViewById(ViewerResources.Id.fragment_viewer_metadata_no_items_text);
            tv.setText(ViewerResources.StringIds.fragment_viewer_metadata_no_bookmarks_text);
            tv = (TextView) emptyView.findViewById(ViewerResources.Id.fragment_viewer_metadata_no_items_description);
            tv.setText(ViewerResources.StringIds.fragment_viewer_metadata_no_bookmarks_description);
        }
        // ListView shows this view while it has no adapter or an empty one.
        this.listView.setEmptyView(emptyView);

        // Establish the item click listener
        this.listView.setOnItemClickListener(this);

        // Done, return the view hierarchy containing listview
        return view;
    }

    /**
     * Rebuilt on every resume from the argument data, so rows reflect only what newInstance
     * packed. The adapter is attached only when it has rows; otherwise the empty view stays
     * visible.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Rebuild the adapter
        adapter = new MetadataRowAdapter(this.activity.getApplicationContext());

        // Merge together bookmarks and highlights and display the resulting rows
        for( int x=0; x<chapterTitles.size(); x++ ) {
            // Chapters with no records get no header. Map keys at or beyond the title count are
            // never visited.
            if (metadataMap.containsKey(x)) {
                adapter.addHeader(chapterTitles.get(x));
                for (BaseRecord item : metadataMap.get(x)) {
                    adapter.addItem(item);
                }
            }
        }

        // Set the adapter on the list view
        if (adapter.getCount() > 0)
            listView.setAdapter(adapter);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View ignored, int position, long id) {

        // Only item rows are handled, not headers
        if (this.adapter.getItemViewType(position) == 0) {

            // Type 0 is taken as a record row; any other type is ignored.
            BaseRecord item = (BaseRecord) this.adapter.getItem(position);

            // Inform the listener, if any
            if (listener != null) {
                listener.onMetadataItemSelected(item);
            }
        }
    }

    /**
     * Merges bookmarks and highlights per chapter for indexes 0 to chapterCount - 1. Records under
     * any other key are dropped, and chapters with nothing get no key.
     */
    @SuppressWarnings("unchecked")
    private static HashMap<Integer,ArrayList<BaseRecord>> buildMetadataMap(HashMap<Integer,LinkedList<Bookmark>> bookmarkMap,
                                                                           HashMap<Integer,LinkedList<Highlight>> highlightMap,
                                                                           int chapterCount) {

        // Create data map
        HashMap<Integer,ArrayList<BaseRecord>> items = new HashMap<Integer,ArrayList<BaseRecord>>();

        // Copy items from the bookmark and highlight maps, sorting them into relevancy order.
        for( int x=0; x<chapterCount; x++ ) {

            // Bookmarks go in before highlights. That order only decides ties left by the
            // comparator, since Collections.sort is stable.
            ArrayList<BaseRecord> metaItems = new ArrayList<BaseRecord>();
            if (bookmarkMap.containsKey(x)) {
                metaItems.addAll(bookmarkMap.get(x));
            }
            if (highlightMap.containsKey(x)) {
                metaItems.addAll(highlightMap.get(x));
            }

            // Only add if not empty!
            if (metaItems.size()>0) {
                sortItems(metaItems);
                items.put(x, metaItems);
            }
        }

        return items;
    }

    /**
     * Sort the bookmarks and highlights of one chapter. Highlights always sort first, followed by bookmarks;
     * within each type items are ordered by id, then position, then date with the newest first.
     * @param items     the items to be sorted
     */
    private static void sortItems( ArrayList<BaseRecord> items ) {

        // We need a comparator that can cope with mixed items
        Collections.sort( items, new Comparator() {

            @Override
            public int compare(Object object1, Object object2) {
                return compareRecords( (BaseRecord) object1, (BaseRecord) object2 );
            }

            protected int compareIds( BaseRecord obj1, BaseRecord obj2 ) {

                int id1 = obj1.getId();
                int id2 = obj2.getId();

                // Compared without subtraction, so ids of opposite sign cannot overflow.
                return id1>id2 ? 1 : id1<id2 ? -1 : 0;
            }

            protected int compareDates( BaseRecord obj1, BaseRecord obj2 ) {

                // Negated so newer dates sort first.
                return -obj1.getDate().compareTo( obj2.getDate() );
            }

            // Incomplete highlights come before complete ones, ahead of the id, range and date
            // order.
            protected int compareHighlights( Highlight item1, Highlight item2 ) {

                int compare;

                // We're dealing with highlights here, do a special sort !
                if (item1.isComplete() != item2.isComplete()) {

                    // Sort by completeness, incomplete highlights first
                    compare = !item1.isComplete() ? -1 : 1;
                } else {

                    // Sort by id
                    compare = compareIds( item1, item2 );
                    if (compare == 0) {

                        // Same id, compare the ranges
                        compare = Highlight.compareRanges( item1.getStartPosition(), item1.getEndPosition(), item2.getStartPosition(), item2.getEndPosition() );
                        if (compare == 0) {

                            // Both highlight ranges equal, now sort by date.
                            compare = compareDates( item1, item2 );
                        }
                    }
                }

                return compare;
            }

            protected int compareBookmarks( Bookmark item1, Bookmark item2 ) {

                // We're dealing with bookmarks here, do a special sort.

                // Sort by id
                int compare = compareIds(item1, item2);
                // Bookmark positions reuse the highlight range comparison.
                if (compare == 0) {

                    // Same id, compare the positions
                    compare = Highlight.compareRanges( item1.getStartPosition(), item1.getEndPosition(), item2.getStartPosition(), item2.getEndPosition() );
                    if (compare == 0) {

                        // Same position, sort by date.
                        compare = compareDates( item1, item2 );
                    }
                }

                return compare;
            }

            public int compareRecords( BaseRecord object1, BaseRecord object2 ) {

                int compare;

                // We handle bookmarks and highlights only
                if (!(object1 instanceof Highlight || object1 instanceof Bookmark)) {
                    // A first record that is neither a Highlight nor a Bookmark aborts the whole
                    // sort with AppException.
                    throw new AppException( "INTERNAL ERROR" );
                }

                // Highlights first...
                if (object1 instanceof Highlight) {

                    // Check its another highlight
                    if (object2 instanceof Highlight) {
                        compare = compareHighlights((Highlight) object1, (Highlight) object2);
                    } else {
                        // A highlight compared with a bookmark sorts first.
                        compare = -1;
                    }
                } else {
                    if (object2 instanceof Bookmark) {
                        compare = compareBookmarks((Bookmark) object1, (Bookmark) object2);
                    } else {
                        // A bookmark compared with a highlight sorts after it.
                        compare = 1;
                    }
                }

                return compare;
            }
        });
    }
}
