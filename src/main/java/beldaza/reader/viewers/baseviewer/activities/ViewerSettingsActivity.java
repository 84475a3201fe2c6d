package beldaza.reader.viewers.baseviewer.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceCategory;
import android.preference.PreferenceManager;
import android.preference.PreferenceScreen;
import android.view.MenuItem;
import android.view.View;

import beldaza.reader.viewers.baseviewer.StringResources;
import beldaza.reader.viewers.baseviewer.XmlResources;
import beldaza.reader.viewers.baseviewer.interfaces.PreferenceActivityAndFragmentCommonInterface;

import com.beldaza.reader.core.ActivityHelper;
import com.beldaza.reader.core.analytics.AnalyticsTracker;

import java.util.List;

/**
 * A {@link PreferenceActivity} that presents a set of viewer settings. On
 * handset devices, settings are presented as a single list. On tablets,
 * settings are split by category, with category headers shown to the left of
 * the list of settings.
 */
public class ViewerSettingsActivity extends PreferenceActivity implements PreferenceActivityAndFragmentCommonInterface {

    // Used to receive information from the caller activity
    // The data is received on the bundle and it is packed on the original
    // Intent extras
    static Bundle settingsBundle;

    // Activity reference, used by the text preferences
    static PreferenceActivity activity;

    // Flags to check if preferences were modified
    static boolean categoryTextWasChanged = false;
    static boolean transitionWasChanged = false;
    static boolean columnModeWasChanged = false;

    // Extras that carry out information about change preferences to
    // the caller activity
    public static String categoryTextChangedExtra = "categoryTextChanged";
    public static String transitionChangedExtra = "transitionChanged";
    public static String columnModeChangedExtra = "columnModeChanged";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Kept in a static field so that TextPreferenceFragment.configureTextPreferences can pass
        // this activity to ActivityHelper.shouldHideColumnMode. It is set before any preference
        // screen is built, including the fragments that super.onCreate restores in two-pane mode.
        activity = this;

        // After this line settingsBundle is never null. When the caller passes no extras, every
        // flag lookup below returns its false default, so no category or preference is shown.
        settingsBundle = getIntent().getExtras() != null ? getIntent().getExtras() : new Bundle();

        super.onCreate(savedInstanceState);

        ActivityHelper.prepareActivity(this);

        if (Build.VERSION.SDK_INT >= 19) {
            getWindow().getDecorView().setSystemUiVisibility(View.SYSTEM_UI_FLAG_VISIBLE);
        }

        AnalyticsTracker.trackScreen(this, ActivityHelper.getTrackingSource(this), StringResources.analytics_screen_reader_epub_settings_expanded);

        setupActionBar();

        // Reset the change flags
        categoryTextWasChanged = false;
        transitionWasChanged = false;
        columnModeWasChanged = false;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The key "capacities" must match the one read in onRestoreInstanceState.
        outState.putParcelable("capacities", settingsBundle);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // This runs after onCreate and before onPostCreate. The single-pane screen is therefore
        // built from the restored bundle, not from the intent extras read in onCreate.
        settingsBundle = savedInstanceState.getParcelable("capacities");
    }

    /**
     * Set up the {@link android.app.ActionBar}, if the API is available.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    private void setupActionBar() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            getActionBar().setDisplayHomeAsUpEnabled(true);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == android.R.id.home) {
            // The result is set before finish() so the caller receives the change flags.
            setResult(RESULT_OK, createResultIntent());
            finish();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onBackPressed() {
        // setResult must come before super.onBackPressed(), which finishes the activity.
        setResult(RESULT_OK, createResultIntent());
        super.onBackPressed();
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);
        // Built here rather than in onCreate so that onRestoreInstanceState has already replaced
        // settingsBundle.
        setupSimplePreferencesScreen();
    }

    /**
     * Shows the simplified settings UI if the device configuration dictates
     * that a simplified, single-pane UI should be shown.
     */
    @SuppressWarnings("deprecation")
    private void setupSimplePreferencesScreen() {
        // In two-pane mode the headers and fragments show the settings, so this screen stays
        // empty.
        if (!isSinglePane(this)) {
            return;
        }

        // In the simplified UI, fragments are not used at all and we instead
        // use the older PreferenceActivity APIs.

        // Start from a blank preference screen.
        addPreferencesFromResource(XmlResources.pref_blank);

        addTextPreferences();

        addScreenPreferences();

        addReadingInfoPreferences();
    }

    @Override
    protected boolean isValidFragment(String fragmentName) {
        // Only these three fragment classes may be launched from a header. Any other name is
        // rejected.
        return ViewerSettingsActivity$TextPreferenceFragment.class.getName().equals(fragmentName) ||
                ViewerSettingsActivity$ScreenPreferenceFragment.class.getName().equals(fragmentName) ||
                ViewerSettingsActivity$ReadingInfoPreferenceFragment.class.getName().equals(fragmentName);
    }

    /**
     * Uses the two-pane layout only on extra-large screens that are not
     * shown as a single pane.
     */
    @Override
    public boolean onIsMultiPane() {
        // isSinglePane is true whenever the screen is not extra-large, so this reduces to an
        // extra-large screen on Honeycomb or later.
        return isXLargeScreen(this) && !isSinglePane(this);
    }

    /**
     * Show the list of preference headers if the device does not use the
     * simplified settings UI.
     */
    @TargetApi(Build.VERSION_CODES.HONEYCOMB)
    @Override
    public void onBuildHeaders(List<Header> target) {

        if (!isSinglePane(this)) {
            // In single-pane mode no headers are loaded, and the activity shows the screen built
            // in setupSimplePreferencesScreen instead.
            loadHeadersFromResource(XmlResources.pref_headers_viewer, target);
        }
    }

    /**
     * Adds finder method for Preferences
     */
    @SuppressWarnings("deprecation")
    @Override
    public Preference findPreferenceByKey(CharSequence key) {
        return findPreference(key);
    }

    /**
     * Adds finder method for PreferenceScreens
     */
    @SuppressWarnings("deprecation")
    @Override
    public PreferenceScreen getRootPreferenceScreen() {
        return getPreferenceScreen();
    }

    /**
     * Binds a preference's summary to its value. More specifically, when the
     * preference's value is changed, its summary (line of text below the
     * preference title) is updated to reflect the value. The summary is also
     * immediately updated upon calling this method. The exact display format is
     * dependent on the type of preference.
     *
     * @see #preferenceChangeListener
     */
    static void bindPreferenceSummaryToValue(Preference preference) {
        // Set the listener to watch for value changes.
        preference.setOnPreferenceChangeListener(preferenceChangeListener);

        // Trigger the listener immediately with the preference's
        // current value.
        preferenceChangeListener.onPreferenceChange(preference,
                PreferenceManager
                        .getDefaultSharedPreferences(preference.getContext())
                        .getString(preference.getKey(), ""));
    }

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new SummaryUpdateListener();

    /**
     * Whether the device has an extra-large screen.
     */
    private static boolean isXLargeScreen(Context context) {
        // The mask isolates the size bucket. For example, a large screen gives
        // SCREENLAYOUT_SIZE_LARGE (3), which is below XLARGE (4), so the result is false.
        return (context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Determines whether the simplified settings UI should be shown. This is
     * true if the device does not implement the Fragment API or does not
     * have an extra-large screen.
     */
    private static boolean isSinglePane(Context context) {
        // Below Honeycomb the result is always true, whatever the screen size.
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB
                || !isXLargeScreen(context);
    }

    private Intent createResultIntent() {
        Intent backIntent = new Intent();

        // The extra names are the public static fields, so the caller must read the results under
        // the same names.
        backIntent.putExtra(categoryTextChangedExtra, categoryTextWasChanged);
        backIntent.putExtra(transitionChangedExtra, transitionWasChanged);
        backIntent.putExtra(columnModeChangedExtra, columnModeWasChanged);

        return backIntent;
    }


    private void addTextPreferences() {
        // The category is shown if at least one of its four flags is true.
        // configureTextPreferences then removes each item whose own flag is false. For example, if
        // only margins is true, line spacing, alignment and column mode are removed.
        if (settingsBundle.getBoolean(getString(
                StringResources.pref_key_text_category_margins_string), false) ||

                settingsBundle.getBoolean(getString(
                        StringResources.pref_key_text_category_line_spacing_string), false) ||

                settingsBundle.getBoolean(getString(
                        StringResources.pref_key_text_category_alignment_string), false) ||

                settingsBundle.getBoolean(getString(
                        StringResources.pref_key_text_category_column_mode_boolean), false)) {

            // In single-pane mode there are no headers, so a category row stands in as the title.
            // It must be added before the XML so that it appears above the items.
            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(StringResources.setting_text_category);

            getRootPreferenceScreen().addPreference(fakeHeader);

            addPreferencesFromResource(XmlResources.pref_viewer_text);


            // The activity is passed both as the Context and as the lookup interface that the
            // fragments also implement.
            ViewerSettingsActivity$TextPreferenceFragment.configureTextPreferences(this, this);
        }
    }


    private void addScreenPreferences() {

        // This category has a single flag, so the category and its one item appear or disappear
        // together.
        if (settingsBundle.getBoolean(getString(
                StringResources.pref_key_screen_category_page_transition_string), false)) {

            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(StringResources.setting_screen_category);
            getRootPreferenceScreen().addPreference(fakeHeader);
            addPreferencesFromResource(XmlResources.pref_viewer_screen);

            ViewerSettingsActivity$ScreenPreferenceFragment.configureScreenPreferences(this, this);
        }
    }

    private void addReadingInfoPreferences() {

        // The category is shown if any of the three reading-info flags is true. Items whose flag
        // is false are removed by hideUnselectedReadingInfo.
        if (settingsBundle.getBoolean(getString(
                StringResources.pref_key_reading_info_category_book_title_boolean), false) ||

                settingsBundle.getBoolean(getString(
                        StringResources.pref_key_reading_info_category_percentage_boolean), false) ||

                settingsBundle.getBoolean(getString(
                        StringResources.pref_key_reading_info_category_pages_until_end_chapter_boolean), false)) {

            PreferenceCategory fakeHeader = new PreferenceCategory(this);
            fakeHeader.setTitle(StringResources.setting_reading_information_category);
            getRootPreferenceScreen().addPreference(fakeHeader);
            addPreferencesFromResource(XmlResources.pref_viewer_reading_info);

            ViewerSettingsActivity$ReadingInfoPreferenceFragment.hideUnselectedReadingInfo(this, this);
        }
    }
}
