/*
 * Shows a six-entry navigation list and a sync row inside a DrawerLayout, and reports item picks
 * and sync taps to the host activity through NavigationDrawerInteractionListener. onAttach
 * captures the listener, and onCreate restores the selection, the hidden rows and the last sync
 * time. onCreateView builds the rows from the parallel title and icon arrays and replays the last
 * selected section. setUp, which the host must call after the view exists, wires up the drawer
 * toggle. Row visibility is kept in shownElements and reapplied to laid-out rows while the drawer
 * slides.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarDrawerToggle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.LinearInterpolator;
import android.view.animation.RotateAnimation;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.reader.R;
import com.beldaza.reader.adapters.NavigationDrawerAdapter;
import com.beldaza.reader.analytics.AnalyticsTracker;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;

/**
 * Fragment used for managing interactions for and presentation of a navigation drawer.
 */
public class NavigationDrawerFragment extends Fragment {

    /**
     * Positions of the sections in the navigation list.
     */
    public static final int
            FRAGMENT_HOME = 0,
            FRAGMENT_LIBRARY = 1,
            FRAGMENT_STORE_BOOKS = 2,
            FRAGMENT_STORE_MAGAZINES = 3,
            FRAGMENT_STORE = 4,
            FRAGMENT_CONFIGURATION = 5;
    /**
     * Indexed by the FRAGMENT_* constants; it must keep the same length and order as
     * navigationIcons, because onCreateView reads navigationIcons[i] for each title.
     */
    public static final int[] sectionTitles = {
            R.string.fragment_home_title,
            R.string.fragment_library_title,
            R.string.fragment_store_premium_title,
            R.string.fragment_store_premium_magazine_title,
            R.string.fragment_store_title,
            R.string.fragment_configuration_title
    };

    /**
     * One selector per section, in sectionTitles order; a shorter array would throw in
     * onCreateView.
     */
    private static int[] navigationIcons = {
            R.drawable.ic_nd_home_selector,
            R.drawable.ic_nd_biblioteca_selector,
            R.drawable.ic_nd_libros_selector,
            R.drawable.ic_nd_revistas_selector,
            R.drawable.ic_nd_tienda_selector,
            R.drawable.ic_nd_configuracion_selector
    };

    //Save the selected position
    private int selectedPosition = 0;
    /**
     * Whether the state was restored from a saved instance.
     */
    private boolean stateRestored;

    private NavigationDrawerAdapter adapter;
    /**
     * One map per row, with string values for "name", "image" (a drawable id as text) and
     * "enabled" ("true" or "false"); applyItemEnabled edits these maps and then calls
     * notifyDataSetChanged.
     */
    private ArrayList<HashMap<String, String>> items;
    private String[] titles;
    /**
     * The section that onCreateView reopens; setLastSelected never stores FRAGMENT_CONFIGURATION
     * here, so the settings section is not reopened when the fragment is recreated.
     */
    private int lastSelectedFragment;


    /**
     * Helper component to pass events to the Activity.
     */
    private NavigationDrawerInteractionListener listener;

    private ListView navigationList;
    private DrawerLayout drawerLayout;
    private ActionBarDrawerToggle drawerToggle;
    private View drawerContainer;

    /**
     * Per-row visibility flags, one per section; null until restored in onCreate or filled with
     * true in onCreateView.
     */
    private boolean[] shownElements;
    private View syncLayout;
    private ImageView syncIcon;
    private TextView syncText;
    /**
     * True when no spin is wanted; the animation listener cancels the rotation at its next repeat
     * once this is true.
     */
    private boolean syncAnimationIdle = true;
    private RotateAnimation syncAnimation;
    /**
     * Epoch milliseconds of the last sync, or -1 when there has been none or the last sync failed.
     */
    private long lastSyncTime = -1;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // The default section is the library on builds flagged isIBiblio and home otherwise; a
        // saved state overrides it.
        if (getResources().getBoolean(R.bool.isIBiblio)) {
            lastSelectedFragment = FRAGMENT_LIBRARY;
        } else {
            lastSelectedFragment = FRAGMENT_HOME;
        }

        if (savedInstanceState != null) {
            // These keys match the ones written in onSaveInstanceState.
            selectedPosition = savedInstanceState.getInt("selected_navigation_drawer_position");
            lastSelectedFragment = savedInstanceState.getInt("last_selected_fragment_in_navigation_drawer_position");
            shownElements = savedInstanceState.getBooleanArray("shown_elements_status");
            lastSyncTime = savedInstanceState.getLong("last_sync_data");

            stateRestored = true;
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Indicate that this fragment would like to influence the set of actions in the action bar.
        setHasOptionsMenu(true);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_navigation_drawer, container, false);

        navigationList = (ListView) v.findViewById(R.id.navigation_drawer_list);

        navigationList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                view.setActivated(true);
                onItemClicked(position);
            }
        });

        // titlesId is the static sectionTitles array itself, not a copy, so the catalog title
        // written below stays in sectionTitles for the rest of the process.
        int[] titlesId = sectionTitles;
        if (getResources().getBoolean(R.bool.isIBiblio)) {
            titlesId[FRAGMENT_STORE] = R.string.fragment_catalog_title;
        }

        titles = new String[titlesId.length];
        for (int i = 0; i < titlesId.length; i++) {
            titles[i] = getString(titlesId[i]);
        }

        // We create the hashmap for the adapter
        String[] from;
        items = new ArrayList<>();
        items.clear();

        for (int i = 0; i < titles.length; i++) {
            HashMap<String, String> item = new HashMap<>();
            item.put("name", titles[i]);
            item.put("image", Integer.toString(navigationIcons[i]));
            item.put("enabled", Boolean.toString(true));
            items.add(item);
        }

        // isIBiblio builds also swap the store icon for the catalog icon, to match the title
        // change above.
        if (getResources().getBoolean(R.bool.isIBiblio)) {
            items.get(FRAGMENT_STORE).put("image", Integer.toString(R.drawable.ic_nd_catalog_selector));
        }

        // from and to pair up by index: the "image" value goes to the image view and "name" goes
        // to the text view.
        from = new String[]{"image", "name"};

        int[] to = new int[]{R.id.fragment_navigation_drawer_listview_item_imageview, R.id.fragment_navigation_drawer_listview_item_textview};
        adapter = new NavigationDrawerAdapter(getActivity(), items, R.layout.fragment_navigation_drawer_listview_item, from, to);

        navigationList.setAdapter(adapter);
        // Checks the restored or default position; the onItemClicked call at the end may then
        // check a different row.
        navigationList.setItemChecked(selectedPosition, true);

        // Reached only when nothing was restored: every row starts shown, with one flag per title
        // (six).
        if (shownElements == null) {
            shownElements = new boolean[titles.length];
            Arrays.fill(shownElements, true);
        }

        syncLayout = v.findViewById(R.id.fragment_navigation_drawer_sync_layout);
        syncText = (TextView) syncLayout.findViewById(R.id.fragment_navigation_drawer_sync_text);
        syncIcon = (ImageView) syncLayout.findViewById(R.id.fragment_navigation_drawer_sync_icon);
        syncLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null)
                    listener.onSyncRequested();
            }
        });

        // One full counterclockwise turn (0 to -360 degrees) around the icon centre, one second
        // per turn, repeating forever.
        syncAnimation = new RotateAnimation(0, -360f,
            Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

        // Configure rotate animation
        syncAnimation.setDuration(1000);
        syncAnimation.setInterpolator(new LinearInterpolator());
        syncAnimation.setRepeatCount(Animation.INFINITE);

        syncAnimation.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {

            }

            @Override
            public void onAnimationEnd(Animation animation) {

            }

            @Override
            public void onAnimationRepeat(Animation animation) {
                // Stopping only sets syncAnimationIdle, so the rotation ends here at the next turn
                // boundary and the icon finishes its current turn, up to one second later.
                if (syncAnimationIdle)
                    animation.cancel();
            }
        });

        // Formatted in the default time zone; for example, a sync at 14:05:09 on 1 March shows as
        // "01/03 14:05:09", while -1 shows "-".
        if (lastSyncTime != -1) {
            syncText.setText(String.format(getResources().getString(R.string.navigation_drawer_sync), new SimpleDateFormat("dd/MM HH:mm:ss").format(new Date(lastSyncTime))));
        } else {
            syncText.setText(String.format(getResources().getString(R.string.navigation_drawer_sync), "-"));
        }

        // Replays the last section through the full path: the listener is told, and a drawer close
        // is scheduled that does nothing if drawerLayout is still null when it runs.
        onItemClicked(lastSelectedFragment);

        return v;
    }

    /**
     * Users of this fragment must call this method to set up the navigation drawer interactions.
     *
     * @param fragmentId   The android:id of this fragment in its activity's layout.
     * @param drawerLayout The DrawerLayout containing this fragment's UI.
     */
    public void setUp(int fragmentId, DrawerLayout drawerLayout) {
        // Needs an attached activity; getAppActionBar casts it to AppCompatActivity, so any other
        // host throws ClassCastException.
        drawerContainer = getActivity().findViewById(fragmentId);
        this.drawerLayout = drawerLayout;
        this.drawerLayout.setDrawerShadow(R.drawable.drawer_shadow, GravityCompat.START);

        // ActionBarDrawerToggle ties together the the proper interactions between the navigation drawer and the action bar app icon.
        ActionBar appActionBar = getAppActionBar();
        if (appActionBar != null) {
            appActionBar.setDisplayHomeAsUpEnabled(true);
            appActionBar.setHomeButtonEnabled(true);
            appActionBar.setHomeAsUpIndicator(R.drawable.apptheme_ic_navigation_drawer);
        }

        Toolbar toolbar = (Toolbar) getActivity().findViewById(R.id.toolbar);

        drawerToggle = new ActionBarDrawerToggle(getActivity(), this.drawerLayout, toolbar,
                R.string.navigation_drawer_open, R.string.navigation_drawer_close) {
            @Override
            public void onDrawerSlide(View drawerView, float slideOffset) {
                super.onDrawerSlide(drawerView, slideOffset);
                // An offset of 0 means fully closed; once the drawer starts to show, its rows are
                // laid out and the stored visibility is applied, covering rows that were skipped
                // earlier.
                if (slideOffset != 0) {
                    for (int i = 0; i < shownElements.length; i++) {
                        setElementVisible(i, shownElements[i]);
                    }
                }

            }

            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);

                // Skips the analytics call while the fragment is detached; the close callback
                // below logs without this check.
                if (NavigationDrawerFragment.this.isAdded()) {
                    //Save in analytics
                    AnalyticsTracker.logSelectContent("Home", "open_menu", "");
                }
            }

            @Override
            public void onDrawerClosed(View drawerView) {
                super.onDrawerClosed(drawerView);
                AnalyticsTracker.logSelectContent("Home", "close_menu", "");
            }
        };

        // Sync the toggle and the element visibility once the drawer has been laid out.
        this.drawerLayout.post(new Runnable() {
            @Override
            public void run() {
                drawerToggle.syncState();
                refreshShownElements();
            }
        });

        // Registers the toggle as the drawer listener, so slide, open and close events reach the
        // overrides above.
        this.drawerLayout.setDrawerListener(drawerToggle);
    }

    public void setItemEnabled(final int position, final boolean enabled) {

        // Does nothing before onCreateView has built the list or while the fragment is detached.
        if (navigationList == null || getActivity() == null)
            return;

        applyItemEnabled(position, enabled);
    }

    private void applyItemEnabled(final int position, final boolean enabled) {
        // position must be 0 to 5; the flag is stored as the text "true" or "false".
        items.get(position).put("enabled", Boolean.toString(enabled));
        adapter.notifyDataSetChanged();
    }

    /**
     * Selects the item without notifying the listener.
     */
    public void selectItem(int position) {
        // Updates only the checked row and the remembered section: the listener is not called and
        // the drawer is not closed.
        navigateTo(position, true);
    }

    private void onItemClicked(int position) {
        navigateTo(position, false);
    }

    /**
     * Shared path for taps and programmatic selection; justSelect true skips notifying the
     * listener and closing the drawer.
     */
    private void navigateTo(final int position, boolean justSelect) {

        selectedPosition = position;
        // Example: choosing configuration (5) after library (1) leaves selectedPosition at 5 but
        // lastSelectedFragment at 1, so a recreated fragment reopens the library.
        setLastSelected(position);

        // Null before onCreateView, which is when selectItem may already be called.
        if (navigationList != null) {
            navigationList.setItemChecked(position, true);
        }

        if (!justSelect) {

            if (listener != null) {
                listener.onNavigationItemSelected(selectedPosition);
            }

            // Delay closing the navigation drawer.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    // Runs 200 ms later on the calling thread's looper; drawerLayout is checked
                    // again then, since setUp may not have run yet.
                    if (drawerLayout != null)
                        drawerLayout.closeDrawer(drawerContainer);
                }
            }, 200);
        }
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // An activity without the interface leaves listener null, and taps and sync presses then
        // only update this fragment.
        try {
            listener = (NavigationDrawerInteractionListener) activity;
        } catch (ClassCastException e) {
            listener = null;
            Log.w("onAttach", "NavigationDrawerFragment:Activity must implement NavigationDrawerInteractionListener.");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        listener = null;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // The same keys that onCreate reads back.
        outState.putInt("selected_navigation_drawer_position", selectedPosition);
        outState.putInt("last_selected_fragment_in_navigation_drawer_position", lastSelectedFragment);
        outState.putBooleanArray("shown_elements_status", shownElements);
        outState.putLong("last_sync_data", lastSyncTime);
        super.onSaveInstanceState(outState);
    }

    /**
     * drawerToggle is set in setUp; calling this, onOptionsItemSelected or the indicator methods
     * before setUp throws NullPointerException.
     */
    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Forward the new configuration the drawer toggle component.
        drawerToggle.onConfigurationChanged(newConfig);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Lets the toggle consume the home button press that opens or closes the drawer.
        if (drawerToggle.onOptionsItemSelected(item)) {
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Remembers the selected item unless it is the configuration section.
     */
    private void setLastSelected(int selected) {
        if (selected != FRAGMENT_CONFIGURATION) {
            lastSelectedFragment = selected;
        }
    }

    public void setDrawerIndicatorEnabled(Boolean isEnabled) {
        drawerToggle.setDrawerIndicatorEnabled(isEnabled);
    }

    public Boolean isDrawerIndicatorEnabled() {
        return drawerToggle.isDrawerIndicatorEnabled();
    }

    /**
     * element must be a section index (0 to 5); the flag is kept so later slides and refreshes
     * reapply it, even if the row is not laid out now.
     */
    public void setElementShown(int element, boolean shown) {
        shownElements[element] = shown;
        setElementVisible(element, shown);
    }

    private ActionBar getAppActionBar() {
        return ((AppCompatActivity) getActivity()).getSupportActionBar();
    }

    /**
     * Run by the task that setUp posts after layout, when the list rows exist.
     */
    private void refreshShownElements() {
        for (int i = 0; i < shownElements.length; i++) {
            setElementVisible(i, shownElements[i]);
        }
    }

    /**
     * position is converted to a child index relative to the first visible row, since only
     * laid-out rows are children. Rows not laid out are skipped and updated on the next slide.
     */
    private void setElementVisible(int position, boolean visible) {
        //Retrieve the defined view or null if it is not accesible at the moment
        final View itemView = navigationList.getChildAt(position - navigationList.getFirstVisiblePosition());
        // Example: with first visible row 2, position 4 maps to child 2; positions outside the
        // laid-out rows give null and are skipped.
        if (itemView != null) {
            if (!visible) {
                itemView.setVisibility(View.GONE);
                // A 0 by 1 pixel size is set along with GONE so the hidden row takes almost no
                // space in the list.
                itemView.setLayoutParams(new ListView.LayoutParams(0, 1));
            } else {
                itemView.setVisibility(View.VISIBLE);
                // Restores full width and height for a shown row.
                itemView.setLayoutParams(new ListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));
            }
        }
    }

    public void setLastSyncTime(Date date) {
        // The text and stored time change only while the fragment is attached; the spin is told to
        // stop either way.
        if (isAdded()) {
            if (date != null) {
                syncText.setText(String.format(getResources().getString(R.string.navigation_drawer_sync), new SimpleDateFormat("dd/MM HH:mm:ss").format(date)));
                lastSyncTime = date.getTime();
            } else {
                // A null date means the sync failed: the error text is shown and lastSyncTime
                // resets to -1, so a recreated fragment shows "-".
                syncText.setText(getResources().getString(R.string.navigation_drawer_sync_error));
                lastSyncTime = -1;
            }
        }

        stopSyncAnimation();
    }

    public void startSyncAnimation() {
        // A start request while the icon is already spinning is ignored; only stopSyncAnimation
        // makes the flag idle again.
        if (syncAnimationIdle) {
            syncAnimationIdle = false;
            syncIcon.startAnimation(syncAnimation);
        }
    }

    public void stopSyncAnimation() {
        // Does not cancel at once; the repeat listener ends the spin at the end of the current
        // turn.
        syncAnimationIdle = true;
    }

    /**
     * Callbacks interface that all activities using this fragment must implement.
     */
    public static interface NavigationDrawerInteractionListener {
        /**
         * Called when an item in the navigation drawer is selected.
         */
        void onNavigationItemSelected(int position);

        /**
         * Request sync the books.
         */
        void onSyncRequested();

    }
}
