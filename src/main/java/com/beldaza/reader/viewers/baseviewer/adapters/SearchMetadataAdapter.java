/*
 * Lists search matches grouped under header strings, in insertion order. addHeader records the
 * header's index so that getItemViewType selects the header layout, and every other row uses the
 * search-row layout. Both layouts bind into the single TextView held in SearchRowHolder. A match
 * is drawn by TextHighlighter from its start, end and text, and a header is drawn with its
 * toString. clear empties the items and the header indexes together and refreshes the list.
 */
package com.beldaza.reader.viewers.baseviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.beldaza.reader.core.startup.search.SearchResult;
import com.beldaza.reader.core.util.TextHighlighter;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;

import java.util.ArrayList;
import java.util.TreeSet;

/**
 * searchResult adapter
 */
public class SearchMetadataAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private ArrayList<Object> items = new ArrayList<Object>();
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();

    public SearchMetadataAdapter(Context ctx) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
    }

    public void addItem(final Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addHeader(String title) {
        items.add(title);
        // Index of the header just appended, used by getItemViewType to choose the header layout.
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        return items.get(i);
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        SearchRowHolder rowItemHolder;
        int value = getItemViewType(i);
        if (view == null) {
            rowItemHolder = new SearchRowHolder();
            switch (value) {
                case 0:
                    view = inflater.inflate(
                            ViewerResources.Layout.fragment_viewer_search_metadata_row_item, null);

                    rowItemHolder.data = (TextView) view
                            .findViewById(ViewerResources.Id.fragment_viewer_search_metadata_row_item_data);
                    break;
                case 1:
                    view = inflater.inflate(
                            ViewerResources.Layout.fragment_viewer_metadata_header_item, null);
                    // The header layout's title view is stored in the same data field as the match
                    // text, so the binding below needs no check of the row type.
                    rowItemHolder.data = (TextView) view
                            .findViewById(ViewerResources.Id.fragment_viewer_metadata_row_item_title);
                    break;
            }
            view.setTag(rowItemHolder);
        } else {
            rowItemHolder = (SearchRowHolder) view.getTag();
        }

        Object item = items.get(i);
        if (item instanceof SearchResult.Match) {
            SearchResult.Match match = (SearchResult.Match) item;
            // The match's offsets and text go to TextHighlighter together with the target view and
            // the constructor's Context.
            TextHighlighter.highlight(match.start, match.end, match.text, rowItemHolder.data, this.context);

        } else { // Header
            rowItemHolder.data.setText(item.toString());
        }

        return view;
    }

    /**
     * Both collections are cleared together, because stale header indexes left alone would mark
     * future rows, such as a new position 0, as headers.
     */
    public void clear() {
        this.items.clear();
        this.headerPositions.clear();
        notifyDataSetChanged();
    }

    public static class SearchRowHolder {
        public TextView data;
    }

}
