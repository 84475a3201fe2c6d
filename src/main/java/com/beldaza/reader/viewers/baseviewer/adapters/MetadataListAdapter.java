/*
 * Shows a list of strings with one row layout, painting the row at highlightPosition with a tinted
 * background and every other row white. A new row inflates its layout and caches its views in a
 * holder stored as the view's tag, and a recycled row reads the holder back. Either way getView
 * then only rebinds the text, the background and the visibility.
 */
package com.beldaza.reader.viewers.baseviewer.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.reader.viewers.baseviewer.ViewerResources;

import java.util.List;

/**
 * List adapter for strings, with one highlighted row.
 */
public class MetadataListAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    private List<String> items;
    private int highlightPosition;

    /**
     * The list is stored by reference, so later changes to it appear at the next getCount or
     * getView. A highlightPosition outside 0 to size-1, such as -1, highlights no row.
     */
    public MetadataListAdapter(Context ctx, List<String> spine, int highlightPosition) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;

        items = spine;
        this.highlightPosition = highlightPosition;
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int i) {
        // Returns null for every position, so callers must read the string from their own list
        // using the position, which getItemId also returns.
        return null;
    }

    @Override
    public long getItemId(int i) {
        return i;
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        ListItemHolder rowItemHolder;
        if (view == null) {
            view = inflater.inflate(
                    ViewerResources.Layout.fragment_viewer_metadata_listview_item, null);

            rowItemHolder = new ListItemHolder();
            rowItemHolder.textView = (TextView) view
                    .findViewById(ViewerResources.Id.fragment_viewer_metadata_listview_item_textview);
            rowItemHolder.container = (LinearLayout) view
                    .findViewById(ViewerResources.Id.fragment_viewer_metadata_listview_item_linearlayout);
            view.setTag(rowItemHolder);
        } else {
            rowItemHolder = (ListItemHolder) view.getTag();
        }

        rowItemHolder.textView.setText(items.get(i));
        rowItemHolder.textView.setVisibility(View.VISIBLE);

        // Both branches set a colour because a recycled view keeps the previous row's background,
        // and without the white branch a reused highlighted row would stay tinted. For example,
        // with highlightPosition 3 only row 3 is tinted.
        if (i != highlightPosition) {
            rowItemHolder.container.setBackgroundColor(
                    context.getResources().getColor(android.R.color.white));
        } else {
            rowItemHolder.container.setBackgroundColor(
                    context.getResources().getColor(ViewerResources.Color.message_color_opacity_50));
        }
        rowItemHolder.container.setVisibility(View.VISIBLE);
        return view;
    }

    /**
     * Holds the two views found at inflation so that rebinding a recycled row needs no further
     * findViewById calls.
     */
    public static class ListItemHolder {
        public TextView textView;
        public LinearLayout container;
    }

}
