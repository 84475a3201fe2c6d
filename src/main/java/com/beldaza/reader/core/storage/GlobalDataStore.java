/*
 * Keeps global reader settings in the "global_data" SharedPreferences. The "data" entry holds JSON
 * text with the preferred language, stored alongside the app's package name, version name and
 * version code. getSettings writes defaults when that entry is missing or cannot be read, then
 * applies the language to User and ShopConfig. Each write goes through PreferencesTransaction, so
 * it runs on one editor that is committed at the end.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.util.Log;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.sync.check.UserSyncTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public class GlobalDataStore {
    protected Context context;

    public GlobalDataStore(Context context)
    {
        this.context = context;
    }

    public static final java.lang.String DATA = "data";
    public static final String APP_VERSION_CODE = "appVersionCode";
    public static final String APP_VERSION_NAME = "appVersionName";
    public static final String APP_PACKAGE_NAME = "appPackageName";

    /**
     * With remote set to true, the write also queues a user sync when the user is logged in.
     */
    public static void saveSettings(SharedPreferences preferences, final boolean remote, final Context context) {
		PreferencesTransaction.transact(preferences, new PreferencesAction<Void>() {
			@Override
			public Void run(SharedPreferences preferences, SharedPreferences.Editor editor) {
				writeSettings(editor, remote, context);

				return null;
			}
		});		
    }
    
    /**
     * This method only fills the editor; committing is left to the caller, for example the
     * transaction in saveSettings.
     */
    public static void writeSettings(SharedPreferences.Editor editor, boolean remote, Context context) {

		try {
	        JSONObject root = new JSONObject();
	        putLanguage(root, remote, context);

	        editor.putString(DATA, root.toString());

			// The version fields come from the package manager for this app's own package; a
			// NameNotFoundException is rethrown as AppException.
			PackageManager manager = context.getPackageManager();
			PackageInfo info;
			try {
				info = manager.getPackageInfo(context.getPackageName(), 0);
			} catch (PackageManager.NameNotFoundException e) {
				throw new AppException(e);
			}

			editor.putString(APP_PACKAGE_NAME, info.packageName);
			editor.putString(APP_VERSION_NAME, info.versionName);
			editor.putInt(APP_VERSION_CODE, info.versionCode);

		} catch (JSONException e) {
			throw new AppException(e);
		}
    }

	public static void putLanguage(JSONObject root, boolean remote, Context context) throws JSONException {
        JsonUtils.put(root, "preferredLanguage", User.getInstance().getLanguage());
		// The language is put into the JSON in every case, but the sync task is queued only for
		// remote writes by a logged-in user.
		if (remote && User.getInstance().isLoggedIn()) {
			new UserSyncTask(context, false).executeOnQueue();
		}
	}

	public void clearData(SharedPreferences.Editor editor) {
		// Clearing removes every key in this preferences file, including the version fields,
		// before defaults are written again.
		editor.clear();
		
		User.getInstance().logout(this.context);
	}
    
    public ReaderSettings resetSettings(SharedPreferences preferences) {
		return PreferencesTransaction.transact(preferences, new PreferencesAction<ReaderSettings>() {
			@Override
			public ReaderSettings run(SharedPreferences preferences, SharedPreferences.Editor editor) {
				return createDefaults(preferences, editor);
			}

			public ReaderSettings createDefaults(SharedPreferences preferences, SharedPreferences.Editor editor) {
		        // The returned settings object is the singleton, not something read back from the
		        // editor.
		        ReaderSettings settings = ReaderSettings.getInstance();
				GlobalDataStore.this.clearData(editor);

				// This runs on the same editor as the clear. SharedPreferences applies the clear
				// before the puts at commit, so the new values are kept.
				writeSettings(editor, true, context);
				
				return settings;
			}
		});
	}

    public ReaderSettings getSettings()
    {
		SharedPreferences preferences = this.context.getSharedPreferences("global_data", Context.MODE_PRIVATE);
		String jsonText = preferences.getString(DATA, null);

		// A missing entry is filled with defaults first, so the read below has JSON to parse.
		if (jsonText == null)
			resetSettings(preferences);

		boolean[] loading = new boolean[1];
		// The preferences are fetched again after a possible reset. The one-element array lets
		// readSettings report that it had to fall back to a reset.
		ReaderSettings settings = readSettings(this.context.getSharedPreferences("global_data", Context.MODE_PRIVATE), loading);
		settings.setLoading(loading[0]);
		
		return settings;
    }

	private ReaderSettings readSettings(SharedPreferences preferences, boolean[] loading) {
		String jsonText;
		ReaderSettings settings;
		try {
            settings = ReaderSettings.getInstance();
			jsonText = preferences.getString(DATA, null);
			JSONObject root = new JSONObject(jsonText);

			readLanguage(root);
		} 
		catch (Exception e) {
			Log.e(this.getClass().getName(), "Error reading", e);
			settings = resetSettings(preferences);
			loading[0] = true;
		}
		return settings;
	}

	private void readLanguage(JSONObject root) throws JSONException {
		String language = root.getString("preferredLanguage");
	    User.getInstance().setLanguage(language);
	    // The same language also sets ShopConfig's locale.
	    ShopConfig.getInstance(this.context).setLocale(language);
	}
}
