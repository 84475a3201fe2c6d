/*
 * Builds the reading-information settings list and removes each item the caller did not enable.
 * The fragment's onCreate inflates the reading-info XML into its own screen and then runs
 * hideUnselectedReadingInfo on itself. The single-pane activity inflates the same XML into its
 * root screen and calls the same static method with itself as both arguments. Which items stay
 * depends only on the static settingsBundle, which ViewerSettingsActivity fills from its launching
 * Intent extras.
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
 * This fragment shows Reading info preferences. It is used when
 * the activity is showing a two-pane settings UI.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class ViewerSettingsActivity$ReadingInfoPreferenceFragment extends PreferenceFragment implements PreferenceActivityAndFragmentCommonInterface
{

    @Override
    public void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        // The XML must be inflated before filtering, because the removal step looks each
        // preference up by key in this screen.
        addPreferencesFromResource(XmlResources.pref_viewer_reading_info);

        hideUnselectedReadingInfo(getActivity(), this);
    }

    /**
     * Each of the three keys is checked on its own, and a key missing from settingsBundle reads as
     * false, so its preference is removed. For example, extras holding only book title = true keep
     * the book-title item and drop percentage and pages-until-end-chapter.
     */
    static void hideUnselectedReadingInfo(Context context, PreferenceActivityAndFragmentCommonInterface paafci)
    {

        // Do not show behaviors which values indicate so
        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_reading_info_category_book_title_boolean), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_reading_info_category_book_title_boolean));
            // Removal goes through the root screen of whichever host was passed in, so the same
            // code serves both the fragment and the activity.
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        }

        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_reading_info_category_percentage_boolean), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_reading_info_category_percentage_boolean));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
        }

        if (!ViewerSettingsActivity.settingsBundle.getBoolean(context.getString(
                StringResources.pref_key_reading_info_category_pages_until_end_chapter_boolean), false))
        {

            Preference prefToBeRemoved = paafci.findPreferenceByKey(context.getString(
                    StringResources.pref_key_reading_info_category_pages_until_end_chapter_boolean));
            paafci.getRootPreferenceScreen().
                    removePreference(prefToBeRemoved);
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
