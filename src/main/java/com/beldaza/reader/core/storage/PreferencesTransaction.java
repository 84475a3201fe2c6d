/*
 * Runs an action on a fresh editor while holding a lock on the preferences object, commits, and
 * returns the action's result. AppException is rethrown unchanged; any other exception is wrapped
 * in one.
 */
package com.beldaza.reader.core.storage;

import android.content.SharedPreferences;

import com.beldaza.reader.core.util.AppException;

public class PreferencesTransaction {
	public static <T> T transact(SharedPreferences preferences, PreferencesAction<T> action) {
		try {
			synchronized (preferences) {
				SharedPreferences.Editor editor = preferences.edit();
				T result = action.run(preferences, editor);
				// The commit happens only after run returns, so an action that throws leaves its
				// edits uncommitted.
				editor.commit();
				return result;
			}
		} catch (AppException t) {
			throw t;
		} catch (Exception t) {
			throw new AppException(t);
		}
	}
}
