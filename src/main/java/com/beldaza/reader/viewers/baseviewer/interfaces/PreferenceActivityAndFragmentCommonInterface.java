package com.beldaza.reader.viewers.baseviewer.interfaces;

import android.preference.Preference;
import android.preference.PreferenceScreen;

/**
 * What the settings activity and its preference fragments both offer, so the same code can bind
 * the preferences of either.
 */
public interface PreferenceActivityAndFragmentCommonInterface {
    Preference findPreferenceByKey(CharSequence key);

    PreferenceScreen getRootPreferenceScreen();
}
