package beldaza.reader.viewers.baseviewer.interfaces;

/**
 * This class wraps the Preference related methods of both PreferenceActivity and PreferenceFragment
 */
public interface PreferenceActivityAndFragmentCommonInterface {
    /**
     * Names end in 2, so each implementer forwards these to its own preference methods.
     */
    android.preference.PreferenceScreen getPreferenceScreen2 ();
    android.preference.Preference findPreference2 (CharSequence key);
}
