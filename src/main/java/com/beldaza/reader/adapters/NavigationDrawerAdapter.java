/*
 * Extends SimpleAdapter so each drawer row can be enabled or disabled by an "enabled" entry in its
 * data map. getView lets SimpleAdapter build new rows and gives each one an id from
 * NavigationDrawerFragment.sectionTitles. It then mirrors the flag onto the row's text, background
 * and icon, while isEnabled reports the same flag to the list.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SimpleAdapter;
import android.widget.TextView;

import com.beldaza.reader.AppResources.IdRes;
import com.beldaza.reader.fragments.NavigationDrawerFragment;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Clase para personalizar el comportamiento del adapter (menu deslizante)
 */
public class NavigationDrawerAdapter extends SimpleAdapter {

    public NavigationDrawerAdapter(Context context,
                                   List<? extends Map<String, ?>> data, int resource, String[] from,
                                   int[] to) {
        super(context, data, resource, from, to);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View item = convertView;

        if (convertView == null) {
            item = super.getView(position, convertView, parent);
            // The id is assigned only when the row is first built and is taken from sectionTitles
            // at that position, which must have an entry for every position.
            item.setId(NavigationDrawerFragment.sectionTitles[position]);
        }

        if (item != null) {
            boolean enabled = true;

            @SuppressWarnings("unchecked")
            HashMap<String, Object> attrb = (HashMap<String, Object>) getItem(position);
            if (attrb != null && attrb.containsKey("enabled")) {
                // The value must be a String; parseBoolean gives true only for "true" in any
                // letter case, so any other text disables the row, while a missing key leaves it
                // enabled.
                enabled = Boolean.parseBoolean((String) attrb.get("enabled"));
            }

            TextView title = (TextView) item.findViewById(IdRes.fragment_navigation_drawer_listview_item_textview);

            LinearLayout back = (LinearLayout) item.findViewById(IdRes.fragment_navigation_drawer_listview_item_linearlayout);

            ImageView icon = (ImageView) item.findViewById(IdRes.fragment_navigation_drawer_listview_item_imageview);

            title.setEnabled(enabled);
            back.setEnabled(enabled);
            icon.setEnabled(enabled);
        }

        return item;
    }

    @Override
    public boolean areAllItemsEnabled() {
        // Returning false makes the list ask isEnabled for each position instead of treating every
        // row as clickable.
        return false;
    }

    @Override
    public boolean isEnabled(int position) {
        // Uses the same rule as getView, so a row looks disabled exactly when it can't be
        // selected; each data map must be a HashMap for this cast.
        HashMap<String, Object> attrb = (HashMap<String, Object>) getItem(position);
        if (attrb != null && attrb.containsKey("enabled")) {
            return Boolean.parseBoolean((String) attrb.get("enabled"));
        }
        return true;
    }
}
