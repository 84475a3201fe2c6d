/*
 * Shows the reader's settings screen, limited to the options that the launching intent enables
 * through boolean extras keyed by preference key strings. Below API 11 or on screens smaller than
 * extra-large, the activity inflates a blank screen and appends the text, screen and reading-info
 * categories itself. Otherwise it shows headers and one of the three nested fragments, which share
 * static bind methods with the activity through the common interface. Each bind method removes
 * preferences whose extra is false and attaches listeners to the rest; the listeners set static
 * change flags and send analytics events, and on back or up the flags go back to the caller as
 * result extras.
 */
package com.beldaza.reader.viewers.baseviewer.activities;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceFragment;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.AppCompatPreferenceActivity;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.viewers.baseviewer.ViewerResources;
import com.beldaza.reader.viewers.baseviewer.interfaces.PreferenceActivityAndFragmentCommonInterface;

import java.util.List;

/**
 * Hosts the headers in two-pane mode and is itself the preference screen in single pane;
 * implementing the common interface lets the fragments' static bind methods run against it too.
 */
public class ViewerSettingsActivity extends AppCompatPreferenceActivity implements PreferenceActivityAndFragmentCommonInterface {
    /**
     * Keys under which createResultIntent puts the three change flags.
     */
    public static String categoryTextChangedKey = "categoryTextChanged";
    public static String transitionChangedKey = "transitionChanged";
    public static String columnModeChangedKey = "columnModeChanged";
    /**
     * Set in onCreate and read by the static listener and bind methods, which have no activity of
     * their own, to resolve preference keys and to pass a context to analytics.
     */
    private static PreferenceActivity settingsActivity;
    /**
     * Decides which options appear: each boolean is keyed by a preference key string, and a
     * missing key counts as false.
     */
    private static Bundle extras;
    /**
     * Change flags set to true by the listeners, reset in onCreate and returned through
     * createResultIntent.
     */
    private static boolean textChanged = false;
    private static boolean pageTransitionChanged = false;
    private static boolean columnModeChanged = false;
    /**
     * Shared by every list preference bound through bindPreferenceSummary; it keeps the summary in
     * step with the value and records real changes.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // findIndexOfValue gives -1 when the value matches no entry value, and the summary
                // is then cleared to null.
                int index = listPreference.findIndexOfValue(stringValue);
                // Set the summary to reflect the new value.
                preference.setSummary(index >= 0 ? listPreference.getEntries()[index] : null);

                //Track analytics depending on the preference
                if (!stringValue.equals(listPreference.getValue())) {
                    //Something changed, analytics
                    int action = 0;
                    // Both are string resource ids passed to analytics, and both stay 0 when no
                    // key or case below matches.
                    int label = 0;

                    // Keys are compared with resource strings resolved through the static
                    // activity, so this code needs onCreate to have run first.
                    if (preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_text_category_margins_string))
                            || preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string))
                            || preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_text_category_alignment_string))) {

                        //Text settings
                        textChanged = true;
                        if (preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_text_category_margins_string))) {
                            action = ViewerResources.StringIds.analytics_event_reader_settings_margin;
                        } else if (preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string))) {
                            action = ViewerResources.StringIds.analytics_event_reader_settings_line_height;
                            // Shifts the index into the line spacing range of the switch below:
                            // entry index 1 becomes 4, the single line height label.
                            index += 3;
                        } else { //alignment_preference
                            action = ViewerResources.StringIds.analytics_event_reader_settings_alignment;
                            // Shifts the index into the alignment range: entry 0 becomes 6, the
                            // original label, and entry 1 becomes 7, the justified label.
                            index += 6;
                        }
                        //Offset the index so each preference maps to its own labels
                        switch (index) {
                            // Cases 0 to 2 belong to margins, 3 to 5 to line spacing and 6 to 7 to
                            // alignment; within each range the labels have to follow the order of
                            // the entries in the matching preference resource.
                            case 0:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_margin_medium;
                                break;
                            case 1:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_margin_narrow;
                                break;
                            case 2:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_margin_wide;
                                break;
                            case 3:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_line_height_medium;
                                break;
                            case 4:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_line_height_single;
                                break;
                            case 5:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_line_height_double;
                                break;
                            case 6:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_alignment_original;
                                break;
                            case 7:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_alignment_justified;
                                break;
                        }

                        // Reached only on a real change to one of the three text keys; the
                        // category, action and label are all passed as resource ids.
                        AnalyticsTracker.trackEvent(settingsActivity, ShopConfig.getInstance(settingsActivity), ViewerResources.StringIds.analytics_event_reader_settings, action, label);

                    } else if (preference.getKey().equals(settingsActivity.getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string))) {
                        //Transition
                        pageTransitionChanged = true;
                        //Depending on the value we jump 0, 1 or 2
                        switch (index) {
                            // The entry index maps straight to none, slide and roll, so these
                            // cases must follow the order of the transition entries.
                            case 0:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_transition_type_none;
                                break;
                            case 1:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_transition_type_slide;
                                break;
                            case 2:
                                label = ViewerResources.StringIds.analytics_event_reader_settings_transition_type_roll;
                                break;
                        }

                        // The action is fixed to the transition type event; only the label depends
                        // on the chosen entry.
                        AnalyticsTracker.trackEvent(settingsActivity, ShopConfig.getInstance(settingsActivity), ViewerResources.StringIds.analytics_event_reader_settings, ViewerResources.StringIds.analytics_event_reader_settings_transition_type, label);
                    }
                }

            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true accepts the value, so it is stored and the summary set above stays.
            return true;
        }
    };

    /**
     * Masks the size bits out of screenLayout and compares them with the extra-large size, so a
     * large but not extra-large screen counts as false here.
     */
    private static boolean isLargeScreen(Context context) {
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK)
                >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if device doesn't have newer APIs like {@link PreferenceFragment}. or is not a large screen
     */

    private static boolean isSinglePane(Context context) {
        // True below API 11 or on anything smaller than extra-large; the activity then builds one
        // long screen itself instead of showing headers and fragments.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB || !isLargeScreen(context);
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @param preference
     * @see #preferenceChangeListener
     */
    private static void bindPreferenceSummary(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Stored statically so that the static listener and the fragments' bind methods can
        // resolve strings and track events.
        settingsActivity = this;

        // With no extras an empty bundle is used, so every getBoolean lookup is false and every
        // category is left out. Both are set before super.onCreate, which creates the fragments
        // that a restored two-pane screen had open.
        extras = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        super.onCreate(savedInstanceState);

        ShopConfig.lockPortrait(this);

        //for api >= 19 clear the system UI visibility flags
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = this.getWindow().getDecorView();
            decorView.setSystemUiVisibility(0);
        }

        //Analytics
        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), ViewerResources.StringIds.analytics_screen_reader_epub_settings_expanded);

        setupToolbar();

        //Reset booleans
        textChanged = false;
        // The flags are static and keep their values from earlier instances, so they are cleared
        // here; this comes after super.onCreate, where restored fragments may already have bound
        // their preferences.
        pageTransitionChanged = false;
        columnModeChanged = false;

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Keeps the option set in the saved state so that a recreated activity can rebuild the
        // same screen.
        outState.putParcelable("capacities", extras);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // The platform calls this after onCreate and before onPostCreate, so loadPreferences sees
        // the saved extras.
        extras = savedInstanceState.getParcelable("capacities");
    }

    private void setupToolbar() {
        ViewUtil.setupActionBar(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up button returns the change flags just as back does and then finishes; super is
        // still called for every item.
        if (item.getItemId() == android.R.id.home) {
            setResult(Activity.RESULT_OK, createResultIntent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // The result has to be set before super finishes the activity, or the caller would not
        // receive the flags.
        setResult(Activity.RESULT_OK, createResultIntent());
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Runs after onRestoreInstanceState, so the restored extras decide which categories
        // appear.
        loadPreferences();
    }

    private void loadPreferences() {
        // In two-pane mode nothing is added here; the headers and fragments take over.
        if (isSinglePane(this)) {
            // The blank resource gives a root screen that the categories and their items are
            // appended to; the order of the three calls below is the order on screen.
            addPreferencesFromResource(ViewerResources.XmlIds.pref_blank);
            addTextPreferences();
            addScreenPreferences();
            addReadingInfoPreferences();
        }
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {

        // Only the three nested fragments may be opened from headers; any other class name is
        // refused.
        return TextPreferenceFragment.class.getName().equals(fragmentName)
                || ScreenPreferenceFragment.class.getName().equals(fragmentName)
                || ReadingInfoPreferenceFragment.class.getName().equals(fragmentName);
    }

    @Override
    public boolean onIsMultiPane() {
        // Since isSinglePane is false on extra-large screens from API 11 up, this returns true
        // exactly in that case.
        return isLargeScreen(this) && !isSinglePane(this);
    }

    @Override
    @TargetApi(11)
    public void onBuildHeaders(List<Header> target) {
        // In single pane no headers are loaded, so the list stays empty and the screen built in
        // loadPreferences is shown instead.
        if (!isSinglePane(this))
            loadHeadersFromResource(ViewerResources.XmlIds.pref_headers_viewer, target);
    }

    @Override
    public Preference findPreferenceByKey(CharSequence charSequence) {
        // This method and the next let the static bind methods find and remove items the same way
        // here as inside a fragment.
        return findPreference(charSequence);
    }

    @Override
    public PreferenceScreen getRootPreferenceScreen() {
        return getPreferenceScreen();
    }


    private Intent createResultIntent() {
        // Carries the three flags as booleans under the public key names; the activity always
        // answers RESULT_OK with this intent.
        Intent result = new Intent();

        result.putExtra(categoryTextChangedKey, textChanged);
        result.putExtra(transitionChangedKey, pageTransitionChanged);
        result.putExtra(columnModeChangedKey, columnModeChanged);

        return result;
    }

    /**
     * add text pref
     */
    private void addTextPreferences() {
        // The category is shown if any of its four keys is true; the bind call then removes each
        // item whose key is false, so with only margins enabled the category holds the margins
        // item alone.
        if (extras.getBoolean(getString(ViewerResources.StringIds.pref_key_text_category_margins_string), false)
                || extras.getBoolean(getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string), false)
                || extras.getBoolean(getString(ViewerResources.StringIds.pref_key_text_category_alignment_string), false)
                || extras.getBoolean(getString(ViewerResources.StringIds.pref_key_text_category_column_mode_boolean), false)
                ) {

            // The header is added before the items are inflated because addPreferencesFromResource
            // appends to the existing root screen, which places the header above them.
            PreferenceCategory headerText = new PreferenceCategory(this);
            headerText.setTitle(ViewerResources.StringIds.setting_text_category);
            getRootPreferenceScreen().addPreference(headerText);
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_text);

            // Bind the summaries of the list preferences to their values.
            // When their values change, their summaries are updated to
            // reflect the new value.
            TextPreferenceFragment.bindTextPreferences(this, this);
        }
    }

    /**
     * add screen pref
     */
    private void addScreenPreferences() {
        // A single key, page transition, controls this whole category.
        if (extras.getBoolean(getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string), false)
                ) {

            PreferenceCategory headerScreen = new PreferenceCategory(this);
            headerScreen.setTitle(ViewerResources.StringIds.setting_screen_category);
            getRootPreferenceScreen().addPreference(headerScreen);
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_screen);

            // Binds the transition summary and listener exactly as the screen fragment does in
            // two-pane mode.
            ScreenPreferenceFragment.bindScreenPreferences(this, this);
        }
    }

    /**
     * add reading info pref
     */
    private void addReadingInfoPreferences() {
        // Shown if any of the three reading-info keys is true; the bind call then removes the
        // items whose keys are false.
        if (extras.getBoolean(getString(ViewerResources.StringIds.pref_key_reading_info_category_book_title_boolean), false)
                || extras.getBoolean(getString(ViewerResources.StringIds.pref_key_reading_info_category_percentage_boolean), false)
                || extras.getBoolean(getString(ViewerResources.StringIds.pref_key_reading_info_category_pages_until_end_chapter_boolean), false)) {

            PreferenceCategory headerReadingInfo = new PreferenceCategory(this);
            headerReadingInfo.setTitle(ViewerResources.StringIds.setting_reading_information_category);
            getRootPreferenceScreen().addPreference(headerReadingInfo);
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_reading_info);

            ReadingInfoPreferenceFragment.bindReadingInfoPreferences(this, this);
        }
    }

    /**
     * This fragment shows reading info preferences and make some actions on preference load
     */
    @TargetApi(11)
    public static class ReadingInfoPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface {
        /**
         * Inflates this fragment's own screen and then prunes it with the same rules as single
         * pane, using the hosting activity as the context.
         */
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_reading_info);
            // The bind call must come after inflation because it looks items up by key.
            bindReadingInfoPreferences(getActivity(), this);
        }

        /**
         * Only removes items; none of the reading-info preferences get the summary listener.
         */
        private static void bindReadingInfoPreferences(Context context, PreferenceActivityAndFragmentCommonInterface commonInterface) {
            //Book title, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_book_title_boolean), false)) {
                // The lookup runs against whichever root the interface wraps: the single-pane root
                // or the fragment's own screen.
                Preference hideBookTitle = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_book_title_boolean));
                commonInterface.getRootPreferenceScreen().removePreference(hideBookTitle);
            }

            //Percentage
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_percentage_boolean), false)) {
                Preference hidePercentage = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_percentage_boolean));
                commonInterface.getRootPreferenceScreen().removePreference(hidePercentage);
                // Returning false rejects every change, so no new value is stored for this
                // preference.
                hidePercentage.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                    @Override
                    public boolean onPreferenceChange(Preference preference, Object o) {
                        return false;
                    }
                });

            }

            //Pages until the end of the current chapter
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_pages_until_end_chapter_boolean), false)) {
                Preference hidePages = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_reading_info_category_pages_until_end_chapter_boolean));
                commonInterface.getRootPreferenceScreen().removePreference(hidePages);
            }
        }

        @Override
        public Preference findPreferenceByKey(CharSequence charSequence) {
            return findPreference(charSequence);
        }

        @Override
        public PreferenceScreen getRootPreferenceScreen() {
            return getPreferenceScreen();
        }
    }

    /**
     * This fragment shows screen preferences and make some actions on preference load
     */
    @TargetApi(11)
    public static class ScreenPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same steps as the reading-info fragment, using the screen resource; binding must
            // again follow inflation.
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_screen);
            bindScreenPreferences(getActivity(), this);
        }

        private static void bindScreenPreferences(Context context, PreferenceActivityAndFragmentCommonInterface commonInterface) {
            //Page transition, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string), false)) {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string));
                commonInterface.getRootPreferenceScreen().removePreference(preference);
            } else {
                // When enabled, the transition list gets the shared listener, which sets its
                // summary right away and records later changes.
                ViewerSettingsActivity.bindPreferenceSummary(commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_screen_category_page_transition_string)));
            }
        }

        @Override
        public Preference findPreferenceByKey(CharSequence charSequence) {
            return findPreference(charSequence);
        }

        @Override
        public PreferenceScreen getRootPreferenceScreen() {
            return getPreferenceScreen();
        }
    }

    /**
     * This fragment shows text preferences and make some actions on preference load
     */
    @TargetApi(11)
    public static class TextPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface {
        @Override
        public void onCreate(Bundle savedInstanceState) {
            super.onCreate(savedInstanceState);
            // Same steps as the other fragments, using the text resource.
            addPreferencesFromResource(ViewerResources.XmlIds.pref_viewer_text);
            bindTextPreferences(getActivity(), this);
        }

        private static void bindTextPreferences(Context context, PreferenceActivityAndFragmentCommonInterface commonInterface) {
            //Margins, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_text_category_margins_string), false)) {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_margins_string));
                commonInterface.getRootPreferenceScreen().removePreference(preference);
            } else {
                // Each enabled list gets the shared summary listener; margins, line spacing and
                // alignment all go through its text branch.
                ViewerSettingsActivity.bindPreferenceSummary(commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_margins_string)));
            }

            //Line spacing, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string), false)) {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string));
                commonInterface.getRootPreferenceScreen().removePreference(preference);
            } else {
                ViewerSettingsActivity.bindPreferenceSummary(commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_line_spacing_string)));
            }

            //Alignment, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_text_category_alignment_string), false)) {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_alignment_string));
                commonInterface.getRootPreferenceScreen().removePreference(preference);
            } else {
                ViewerSettingsActivity.bindPreferenceSummary(commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_alignment_string)));
            }

            //Column mode, remove if false
            if (!extras.getBoolean(context.getString(ViewerResources.StringIds.pref_key_text_category_column_mode_boolean), false)) {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_column_mode_boolean));
                commonInterface.getRootPreferenceScreen().removePreference(preference);
            } else {
                Preference preference = commonInterface.findPreferenceByKey(context.getString(ViewerResources.StringIds.pref_key_text_category_column_mode_boolean));

                // Small screens never show column mode, even when the extra enables it.
                if (ShopConfig.isSmallScreen(settingsActivity)) {
                    commonInterface.getRootPreferenceScreen().removePreference(preference);
                } else {
                    // Column mode is a checkbox, so it gets its own listener instead of the
                    // summary one.
                    preference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
                        @Override
                        public boolean onPreferenceChange(Preference preference, Object o) {

                            // Set on every change call, without comparing the new value to the old
                            // one.
                            columnModeChanged = true;

                            //Single or 2 columns
                            int action;
                            // The new value arrives as a boxed Boolean; true means two columns, so
                            // the two-column event id is chosen.
                            if (o.equals(true)) {
                                action = ViewerResources.StringIds.analytics_event_reader_settings_number_of_columns_two;
                            } else {
                                action = ViewerResources.StringIds.analytics_event_reader_settings_number_of_columns_one;
                            }
                            // Unlike the list branch, the fixed number-of-columns event goes in
                            // the action slot and the chosen column count goes in the label slot.
                            AnalyticsTracker.trackEvent(settingsActivity, ShopConfig.getInstance(settingsActivity), ViewerResources.StringIds.analytics_event_reader_settings, ViewerResources.StringIds.analytics_event_reader_settings_number_of_columns, action);
                            // Returning true lets the new checkbox state be stored.
                            return true;
                        }
                    });
                }
            }
        }

        @Override
        public Preference findPreferenceByKey(CharSequence charSequence) {
            return findPreference(charSequence);
        }

        @Override
        public PreferenceScreen getRootPreferenceScreen() {
            return getPreferenceScreen();
        }
    }

}
