/*
 * Builds the text settings list (margins, line spacing, alignment and column mode) and keeps only
 * the entries the caller enabled. onCreate inflates the text XML and configures this fragment. In
 * single-pane mode the activity inflates the same XML into its own root screen and calls
 * configureTextPreferences with itself as both arguments. The three string entries that stay get
 * their summaries bound to their values. The column-mode checkbox instead gets a
 * ColumnModeChangeListener, unless ActivityHelper says to hide it. All flags come from
 * ViewerSettingsActivity's static settingsBundle, so that bundle must be set before these screens
 * are built.
 */
package beldaza.reader.viewers.baseviewer.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.os.Build;
import android.os.Bundle;
import android.preference.Preference;
import android.preference.PreferenceFragment;
import android.preference.PreferenceScreen;

import beldaza.reader.viewers.baseviewer.StringResources;
import beldaza.reader.viewers.baseviewer.XmlResources;
import beldaza.reader.viewers.baseviewer.interfaces.PreferenceActivityAndFragmentCommonInterface;

import com.beldaza.reader.core.ActivityHelper;

/**
 * This fragment shows category text preferences. It is used when
 * the activity is showing a two-pane settings UI.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewerSettingsActivity$TextPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.pref_viewer_text);

        configureTextPreferences(getActivity(), this);
    }

    /**
     * Each of the four keys is tested separately, and an absent key counts as false. For example,
     * with margins = true and alignment = true, line spacing and column mode are removed, while
     * margins and alignment stay and show their current values as summaries.
     */
    static void configureTextPreferences(Context context, PreferenceActivityAndFragmentCommonInterface paafci)
    {
        // Do not show/configure behaviors if flags say so
        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_text_category_margins_string), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_margins_string));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        } else
        {

            // Binding happens only on this branch, since a removed preference is no longer on the
            // screen.
            ViewerSettingsActivity.bindPreferenceSummaryToValue(paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_margins_string)));
        }


        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_text_category_line_spacing_string), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_line_spacing_string));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        } else
        {

            ViewerSettingsActivity.bindPreferenceSummaryToValue(paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_line_spacing_string)));
        }


        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_text_category_alignment_string), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_alignment_string));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        } else
        {

            ViewerSettingsActivity.bindPreferenceSummaryToValue(paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_alignment_string)));
        }


        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_text_category_column_mode_boolean), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_column_mode_boolean));
            paafci.getRootPreferenceScreen().removePreference(prefToBeRemoved);
        } else
        {
            // An enabled flag is needed but not enough for column mode to stay; the helper check
            // below can still remove it.
            Preference prefToBeModified = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_text_category_column_mode_boolean));

            // This check uses the static activity field, which ViewerSettingsActivity.onCreate
            // sets before super.onCreate, rather than the context argument.
            if (ActivityHelper.shouldHideColumnMode(ViewerSettingsActivity.activity))
            {
                paafci.getRootPreferenceScreen().removePreference(
                        prefToBeModified);
            } else
            {
                // A new listener is attached each time the screen is built, and it replaces any
                // listener already set on the checkbox.
                prefToBeModified.setOnPreferenceChangeListener(
                        new ColumnModeChangeListener());
            }
        }
    }


    /**
     * Finds a preference of this fragment by its key
     */
    @Override
    public Preference findPreferenceByKey(CharSequence key)
    {
        // Lets the shared static configure method look keys up in this fragment's screen rather
        // than in the activity's.
        return findPreference(key);
    }

    /**
     * Returns the PreferenceScreen of this fragment
     */
    @Override
    public PreferenceScreen getRootPreferenceScreen()
    {
        return getPreferenceScreen();
    }
}
