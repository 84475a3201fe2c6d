/*
 * Builds the screen settings list, which holds a single page-transition preference, and either
 * removes it or ties its summary to its value. The fragment inflates the screen XML and configures
 * itself in onCreate. The single-pane activity inflates the same XML and calls
 * configureScreenPreferences with itself. The decision reads the page-transition flag from
 * ViewerSettingsActivity's static settingsBundle.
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

/**
 * This fragment shows transition preferences. It is used when
 * the activity is showing a two-pane settings UI.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewerSettingsActivity$ScreenPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface {

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(XmlResources.pref_viewer_screen);

        configureScreenPreferences(getActivity(), this);
    }

    /**
     * A missing or false flag removes the preference; a true flag keeps it and passes it to
     * bindPreferenceSummaryToValue.
     */
    static void configureScreenPreferences(Context context, PreferenceActivityAndFragmentCommonInterface paafci)
    {

        // Do not show/configure behaviors if flags say so
        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_screen_category_page_transition_string), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_screen_category_page_transition_string));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        } else
        {
            // bindPreferenceSummaryToValue installs the shared change listener and calls it at
            // once with the string stored under this key in the default shared preferences, so the
            // summary is filled before the user changes anything.
            ViewerSettingsActivity.bindPreferenceSummaryToValue(paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_screen_category_page_transition_string)));
        }
    }


    /**
     * Finds a preference of this fragment by its key
     */
    @Override
    public Preference findPreferenceByKey(CharSequence key)
    {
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
