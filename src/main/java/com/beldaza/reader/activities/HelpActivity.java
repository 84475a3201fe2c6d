/*
 * Lists help sections from two parallel string arrays under a fixed header. The first section
 * opens in an external viewer; any other is shown in a WebView fragment that replaces the whole
 * content view. That fragment sets the activity title, and going back pops it and restores the
 * list's title.
 */
package com.beldaza.reader.activities;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ViewUtil;

public class HelpActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(AppResources.LayoutRes.activity_help);

        ViewUtil.setupActionBar(getSupportActionBar());

        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), AppResources.StringRes.analytics_screen_help);

        // Both arrays are indexed with the same value, so they must have equal length and matching
        // order.
        final String[] sections = getResources().getStringArray(AppResources.ArrayRes.help_sections);
        final String[] sectionFiles = getResources().getStringArray(AppResources.ArrayRes.help_sections_files);

        ListView listView = (ListView)findViewById(AppResources.IdRes.help_activity_list_view);

        LayoutInflater inflater = LayoutInflater.from(this);
        TextView header = (TextView)inflater.inflate(AppResources.LayoutRes.activity_help_listview_header, listView, false);
        header.setText(AppResources.StringRes.help_text);
        // The header is added as non-selectable, which shifts every item's position up by one
        // against the arrays.
        listView.addHeaderView(header, null, false);

        listView.setAdapter(new ArrayAdapter<String>(this,
                AppResources.LayoutRes.activity_help_listview_item, AppResources.IdRes.activity_help_listview_item_textview, sections));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping position 3 opens sections[2] and sectionFiles[2].
                int sectionIndex = position - 1; // list view has header
                // The section's file string is parsed as a URI and handed to another app, so it
                // must be viewable externally.
                if (position == 1) { // the first section is opened in an external viewer
                    String html = sectionFiles[sectionIndex];
                    // 1. Create the Intent object.
                    Intent viewIntent = new Intent(Intent.ACTION_VIEW);

                    // 2. Create the Uri object.
                    Uri webpage = Uri.parse(html);

                    // 3. Set data.
                    viewIntent.setData(webpage);

                    // 4. Start third-party activity.
                    HelpActivity.this.startActivity(viewIntent);
                } else {
                    // Every section but the first goes to an in-app WebView, which loads the file
                    // string as a URL.
                    showHelpSection(sections[sectionIndex], sectionFiles[sectionIndex]);
                }

            }

        });
    }

    @Override
    public void onBackPressed() {
        // Pops the detail fragment if one is on the back stack; otherwise the activity finishes.
        super.onBackPressed();

        if (!isFinishing()) {
            // The detail fragment changed the activity title, so returning to the list must
            // restore it.
            setTitle(AppResources.StringRes.help_activity_title); // only call if is not finishing
        }

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        boolean processed = false;
        if (id == android.R.id.home) {

            onBackPressed();
            processed = true;
        }

        // Up is handled like back, so from a detail section it returns to the list instead of
        // leaving the activity.
        return processed ? true : super.onOptionsItemSelected(item);
    }

    private void showHelpSection(String sectionTitle, String fileContent) {
        // Replacing android.R.id.content covers the whole list; adding it to the back stack lets
        // back undo it.
        getSupportFragmentManager().beginTransaction()
                .replace(android.R.id.content, HelpDetailFragment.newInstance(sectionTitle, fileContent))
                .addToBackStack(null)
                .commit();
    }

    public static class HelpDetailFragment extends Fragment {

        private WebView webView;

        /**
         * Passes title and file in the arguments bundle, which the framework restores when the
         * fragment is recreated.
         */
        public static HelpDetailFragment newInstance(String sectionTitle, String fileContent) {
            HelpDetailFragment fragment = new HelpDetailFragment();
            Bundle bundle = new Bundle();
            bundle.putString("arg:title", sectionTitle);
            bundle.putString("arg:assetFile", fileContent);
            fragment.setArguments(bundle);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            // The layout's root must be a WebView for this cast; the view is also kept for use in
            // onActivityCreated.
            return webView = (WebView)inflater.inflate(AppResources.LayoutRes.fragment_help_detail, container, false);
        }

        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Runs once the activity exists, so it can set the activity's title to the section
            // title.
            getActivity().setTitle(getArguments().getString("arg:title"));

            webView.setScrollBarStyle(WebView.SCROLLBARS_OUTSIDE_INSET);
            // The file string is loaded as a URL, so the array must hold values loadUrl accepts.
            webView.loadUrl(getArguments().getString("arg:assetFile"));
        }
    }
}
