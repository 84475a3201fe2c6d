/*
 * Builds a sectioned list that mixes header strings with Bookmark and Highlight rows, in the order
 * they are added. addHeader records the new item's index in headerPositions, and getItemViewType
 * uses it to pick one of two layouts, so ListView recycles a view only into a row of the same
 * type. getView labels a bookmark with a fixed title, its date and an icon. A highlight gets its
 * label, its date and either a highlight icon or a note icon with the note text, and a header
 * shows its toString.
 */
package com.beldaza.reader.viewers.baseviewer.adapters;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.TreeSet;

public class MetadataRowAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private Context context;
    /**
     * Items are only appended and never removed, so the indexes stored in headerPositions stay
     * valid for as long as the adapter lives.
     */
    private ArrayList<Object> items = new ArrayList<Object>();
    private TreeSet<Integer> headerPositions = new TreeSet<Integer>();

    public MetadataRowAdapter(Context ctx) {
        this.inflater = (LayoutInflater) ctx.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = ctx;
    }

    public void addItem(final Object item) {
        items.add(item);
        notifyDataSetChanged();
    }

    public void addHeader(String title) {
        items.add(title);
        // Index of the title just appended: after two addItem calls, addHeader records position 2.
        headerPositions.add(items.size() - 1);
        notifyDataSetChanged();
    }

    @Override
    public int getItemViewType(int position) {
        // For example, with headers added at 0 and 3, positions 0 and 3 return type 1 and every
        // other position returns 0.
        return headerPositions.contains(position) ? 1 : 0;
    }

    @Override
    public int getViewTypeCount() {
        // Must match the number of distinct values getItemViewType returns, so ListView keeps a
        // separate recycling pool for each layout.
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

        RowHolder rowItemHolder;
        int value = getItemViewType(i);
        if (view == null) {
            rowItemHolder = new RowHolder();
            // A header holder leaves description, date and icon null, which works only because
            // header rows never reach the Bookmark or Highlight branches below.
            switch (value) {
                case 0:
                    view = inflater.inflate(
                            ViewerResources.Layout.fragment_viewer_metadata_row_item, null);

                    rowItemHolder.description = (TextView) view
                            .findViewById(ViewerResources.Id.fragment_viewer_metadata_row_item_description);
                    rowItemHolder.date = (TextView) view
                            .findViewById(ViewerResources.Id.fragment_viewer_metadata_row_item_date);
                    rowItemHolder.icon = (ImageView) view
                            .findViewById(ViewerResources.Id.fragment_viewer_metadata_row_item_icon);
                    break;
                case 1:
                    view = inflater.inflate(
                            ViewerResources.Layout.fragment_viewer_metadata_header_item, null);
                    break;
            }

            // Both layouts are searched with the same title id, so the header layout must also
            // contain a view with that id.
            rowItemHolder.title = (TextView) view
                    .findViewById(ViewerResources.Id.fragment_viewer_metadata_row_item_title);
            view.setTag(rowItemHolder);
        } else {
            rowItemHolder = (RowHolder) view.getTag();
        }

        Object item = items.get(i);
        // Strings and formats come from the inflater's context resources.
        Resources res = inflater.getContext().getResources();
        if (item instanceof Bookmark) {
            Bookmark bookmark = (Bookmark) item;
            rowItemHolder.title.setText(
                    res.getString(ViewerResources.StringIds.fragment_viewer_metadata_bookmark));
            // Recycled row views keep their old visibility, so each branch sets the description's
            // visibility explicitly.
            rowItemHolder.description.setVisibility(View.GONE);
            // A new formatter is built for each row from a date pattern stored as a string
            // resource.
            SimpleDateFormat formatter = new SimpleDateFormat(
                    res.getString(ViewerResources.StringIds.fragment_viewer_metadata_default_dateformat));
            rowItemHolder.date.setText(formatter.format(bookmark.getDate()));
            rowItemHolder.icon.setImageResource(ViewerResources.Drawable2.ic_marcador_nm);
            rowItemHolder.icon.setContentDescription("bookmark");
        } else if (item instanceof Highlight) {
            Highlight highlight = (Highlight) item;
            rowItemHolder.title.setText(highlight.getLabel());
            SimpleDateFormat formatter = new SimpleDateFormat(
                    res.getString(ViewerResources.StringIds.fragment_viewer_metadata_default_dateformat));
            rowItemHolder.date.setText(formatter.format(highlight.getDate()));
            // An empty note gives the highlight icon and a hidden description, and otherwise the
            // note icon and the note text are shown.
            if (highlight.isNoteEmpty()) {
                rowItemHolder.icon.setImageResource(ViewerResources.Drawable2.ic_subrayado_nm);
                rowItemHolder.description.setVisibility(View.GONE);
                rowItemHolder.icon.setContentDescription("highlight");
            } else {
                rowItemHolder.icon.setImageResource(ViewerResources.Drawable2.ic_notas_nm);
                rowItemHolder.description.setText(highlight.getNote());
                rowItemHolder.description.setVisibility(View.VISIBLE);
                rowItemHolder.icon.setContentDescription("note");
            }

        } else { // Header
            // Any other object ends here, including one added through addItem rather than
            // addHeader, and its toString goes into the title view of whichever layout its type
            // selected.
            rowItemHolder.title.setText(item.toString());
        }

        return view;
    }

    public static class RowHolder {
        public TextView title;
        public TextView description;
        public TextView date;
        public ImageView icon;
    }

}
