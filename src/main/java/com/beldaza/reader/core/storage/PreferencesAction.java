/*
 * Callback that PreferencesTransaction runs with the preferences and an open editor, returning its
 * result.
 */
package com.beldaza.reader.core.storage;

import android.content.SharedPreferences;

public interface PreferencesAction<T> {
	T run(SharedPreferences preferences, SharedPreferences.Editor editor);
}
