/*
 * Shows the app's general settings screen, built from an XML preference resource. The language,
 * help and unsubscribe entries are adjusted or removed depending on shop configuration and user
 * state. A static listener keeps each bound preference's summary in step with its value. When the
 * language changes, it saves it to the user model and offers to restart the process. Remove-books
 * and unlink are not carried out here; they are returned to the caller as an activity result after
 * a confirmation dialog. Feedback opens a pre-filled email with device details.
 */
package com.beldaza.reader.activities;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Point;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.ListPreference;
import android.preference.Preference;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.Display;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.AppCompatPreferenceActivity;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.EmailUtil;
import com.beldaza.reader.core.util.ViewUtil;
import com.melvarel.sdk.SMCallback;
import com.melvarel.sdk.SMEventUserLogout;
import com.melvarel.sdk.SMManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.Locale;

public class GeneralSettingsActivity extends AppCompatPreferenceActivity {

    /**
     * A preference value change listener that updates the preference's summary
     * to reflect its new value.
     */
    private static Preference.OnPreferenceChangeListener preferenceChangeListener = new Preference.OnPreferenceChangeListener() {
        @Override
        public boolean onPreferenceChange(Preference preference, Object value) {

            // The value is the stored string, so a ListPreference's summary is derived by finding
            // that string's index among the entry values.
            String stringValue = value.toString();

            if (preference instanceof ListPreference) {
                // For list preferences, look up the correct display value in
                // the preference's 'entries' list.
                ListPreference listPreference = (ListPreference) preference;
                // Returns -1 when the value is not one of the entry values, which leaves the
                // summary null rather than throwing on the array lookup.
                int index = listPreference.findIndexOfValue(stringValue);

                // Set the summary to reflect the new value.
                preference.setSummary(
                        index >= 0
                                ? listPreference.getEntries()[index]
                                : null);

                // Only the language preference starts the save-and-restart flow; other list
                // preferences just get their summary updated.
                if (preference.getKey().equals(preference.getContext().getString(AppResources.StringRes.pref_key_language_string)) ) {
                    ReaderSettings settings = ReaderSettings.getInstance();
                    // Comparing against the user's current language means re-selecting the same
                    // language, or the immediate trigger from binding, shows no dialog.
                    if (!stringValue.equals(User.getInstance().getLanguage())) {
                        User.getInstance().setLanguage(value.toString());
                        // Uses the static activityContext, so this assumes an instance of this
                        // activity is currently created and has not been destroyed.
                        settings.saveSettings(activityContext, false);

                        Runnable onOk = new Runnable() {
                            @Override
                            public void run() {
                                // restart the application so changes take effect
                                Intent intent = new Intent(activityContext, GeneralSettingsActivity.class);
                                // FLAG_CANCEL_CURRENT cancels any earlier matching pending intent,
                                // so repeated restarts leave a single scheduled launch.
                                PendingIntent pi = PendingIntent.getActivity(activityContext, 123456, intent, PendingIntent.FLAG_CANCEL_CURRENT);
                                AlarmManager am = (AlarmManager) activityContext.getSystemService(Context.ALARM_SERVICE);
                                // The alarm fires about 100 ms after the process is killed on the
                                // next line and reopens this settings screen in a fresh process,
                                // where the new language is read at startup.
                                am.set(AlarmManager.RTC, System.currentTimeMillis() + 100, pi);
                                System.exit(0);
                            }
                        };

                        // The restart runnable is handed to the dialog helper together with the
                        // reboot-now and reboot-later labels; nothing here restarts the app
                        // directly.
                        ViewUtil.showFourButtonMessage(preference.getContext(), AppResources.StringRes.setting_language_change,
                                AppResources.StringRes.run_application_again,
                                AppResources.StringRes.setting_language_change_reboot_app,
                                AppResources.StringRes.setting_language_change_reboot_later,
                                onOk);
                    }
                }
            } else {
                // For all other preferences, set the summary to the value's
                // simple string representation.
                preference.setSummary(stringValue);
            }
            // Returning true lets the preference store the new value.
            return true;
        }
    };

    /*
     * Checks if current device screen size is xlarge.
     */
    private static boolean isXLargeScreen(Context context) {
        // Masks out the size bits of screenLayout and compares them, so xlarge or any larger size
        // class counts.
        return (context.getResources().getConfiguration().screenLayout
                & Configuration.SCREENLAYOUT_SIZE_MASK) >= Configuration.SCREENLAYOUT_SIZE_XLARGE;
    }

    /**
     * Whether the single preference screen is used; always enabled.
     *
     * @return boolean
     */
    private static boolean isPreferenceScreenEnabled(Context context) {
        // Because this is constant, setupPreferences always builds the single screen and
        // onIsMultiPane always returns false.
        return true;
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
    private static void bindPreferenceSummaryToValue(Preference preference) {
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
     * Static so the static change listener can reach the activity. It is set in onCreate and
     * cleared in onDestroy.
     */
    private static Context activityContext;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        ShopConfig.lockPortrait(this);

        setupToolbar();

        // Must be set before onPostCreate, because setupPreferences reads it to get the shop
        // configuration.
        activityContext = this;

        AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), AppResources.StringRes.analytics_screen_settings_main);
    }

    @Override
    protected void onDestroy() {
        // Cleared only if it still points to this instance: a newer instance may already have
        // replaced it, and clearing it would break that one's language change.
        if (activityContext == this) {
            activityContext = null;
        }
        super.onDestroy();
    }

    /**
     * Set up the {@link android.app.ActionBar}.
     */
    private void setupToolbar() {
        ViewUtil.setupActionBar(getSupportActionBar());
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Up navigation just closes the screen; the super call still runs afterwards.
        if (id == android.R.id.home) {
            finish();
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        // Preferences are set up here rather than in onCreate so that the list view already exists
        // for the padding change.
        super.onPostCreate(savedInstanceState);

        // setup additional elements
        View listView = findViewById(android.R.id.list);
        if (listView != null) {
            // Removes only the horizontal padding of the list and its parent, keeping the top and
            // bottom padding.
            listView.setPadding(0, listView.getPaddingTop(), 0, listView.getPaddingBottom());

            // Casts the parent to ViewGroup, so the list is expected to sit inside a view
            // container.
            ViewGroup parent = (ViewGroup) listView.getParent();
            parent.setPadding(0, parent.getPaddingTop(), 0, parent.getPaddingBottom());
        }

        setupPreferences();
    }

    private void setupPreferences()
    {
        if (isPreferenceScreenEnabled(this))
        {
            addPreferencesFromResource(AppResources.XmlRes.pref_general_configuration);

            // The cast requires the XML entry with this key to be a ListPreference; a missing key
            // would give null and fail on the next line.
            ListPreference languagePreference = (ListPreference)findPreference(getString(AppResources.StringRes.pref_key_language_string));
            languagePreference.setTitle(getString(AppResources.StringRes.setting_laguage_title));
            languagePreference.setDialogTitle(getString(AppResources.StringRes.setting_laguage_title));

            // change language list at runtime to hide languages if not present on the shop
            Locale[] supportedLocales = ShopConfig.getInstance(activityContext).getSupportedLocales();
            // The picker appears only when the shop supports more than one locale; with one or
            // none, the preference is removed.
            if (supportedLocales.length > 1) {
                // Display names and codes are built in parallel so that index i of entries matches
                // index i of entry values, as the listener's lookup requires.
                ArrayList<CharSequence> languagesDisplayNamesList = new ArrayList<CharSequence>();
                ArrayList<CharSequence> languageCodesList = new ArrayList<CharSequence>();
                // The system-default item is always first. For example, two supported locales give
                // three entries: system default, then one per locale in array order.
                languagesDisplayNamesList.add(getLanguageDisplayName("system_default"));
                languageCodesList.add("system_default");
                // Only the language part of each locale is used, so two locales sharing a language
                // produce duplicate entries, and index lookups pick the first.
                for (int i = 0; i < supportedLocales.length; i++) {
                    languagesDisplayNamesList.add(getLanguageDisplayName(supportedLocales[i].getLanguage()));
                    languageCodesList.add(supportedLocales[i].getLanguage());
                }
                CharSequence[] languagesDisplayNames = languagesDisplayNamesList.toArray(new CharSequence[languagesDisplayNamesList.size()]);
                CharSequence[] languagesLanguageCodes = languageCodesList.toArray(new CharSequence[languageCodesList.size()]);


                languagePreference.setEntries(languagesDisplayNames);
                languagePreference.setEntryValues(languagesLanguageCodes);

                String userLanguage = User.getInstance().getLanguage();
                // setValue persists the value, so the immediate listener call during binding
                // normally finds it equal to the user's language and shows no restart dialog.
                languagePreference.setValue(userLanguage);
                // Set here directly so the summary shows even if the user's language is not among
                // the entry values, which would otherwise leave it null.
                languagePreference.setSummary(getLanguageDisplayName(userLanguage));

                // Bind the summaries of EditText/List/Dialog/Ringtone preferences
                // to their values. When their values change, their summaries are
                // updated to reflect the new value, per the Android Design
                // guidelines.
                bindPreferenceSummaryToValue(findPreference(getString(AppResources.StringRes.pref_key_language_string)));
            } else {
                // if not present hide it
                getPreferenceScreen().removePreference(languagePreference);
            }

            Preference sendFeedbackPreference = findPreference(getString(AppResources.StringRes.pref_key_send_feedback));

            sendFeedbackPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    sendFeedbackEmail(preference.getContext());
                    AnalyticsTracker.trackEvent(getApplicationContext(), ShopConfig.getInstance(getApplicationContext()),
                            AppResources.StringRes.analytics_event_general_settings,
                            AppResources.StringRes.analytics_event_general_settings_send_feedback,
                            AppResources.StringRes.analytics_event_general_settings_send_feedback);
                    // Returning false leaves the click unhandled, so the framework may still run
                    // any default action defined for this preference.
                    return false;
                }
            });

            Preference helpPreference = findPreference(getString(AppResources.StringRes.pref_key_help));
            // A resource flag decides whether help is offered; without it, the entry is removed
            // from the screen rather than left inert.
            if(getResources().getBoolean(AppResources.BoolRes.has_help)) {
                helpPreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        startActivity(new Intent(GeneralSettingsActivity.this, HelpActivity.class));
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(helpPreference);
            }

            // Assumes the XML defines this key; findPreference would otherwise return null here.
            findPreference(getString(AppResources.StringRes.pref_key_remove_books_string)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Runnable onOk = new Runnable() {
                        @Override
                        public void run() {
                            // go back
                            Intent data = new Intent();
                            // The removal itself happens in whichever activity receives this
                            // result; the caller must check this extra's value.
                            data.putExtra("settingsResult", "settingsActionRemoveAllBooks");
                            setResult(Activity.RESULT_OK, data);
                            finish();
                        }
                    };

                    ViewUtil.showFourButtonMessage(GeneralSettingsActivity.this, AppResources.StringRes.are_you_sure, AppResources.StringRes.confirm_delete_all_books_from_device,
                            AppResources.StringRes.confirm, AppResources.StringRes.cancel, onOk);
                    return false;
                }
            });

            findPreference(getString(AppResources.StringRes.pref_key_unlink_string)).setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                @Override
                public boolean onPreferenceClick(Preference preference) {
                    Runnable onOk = new Runnable() {
                        @Override
                        public void run() {
                            // go back
                            Intent data = new Intent();
                            data.putExtra("settingsResult", "settingsActionUnlink");
                            data.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                            setResult(Activity.RESULT_OK, data);
                            // The logout event is sent before finish so it is queued while the
                            // activity is still alive.
                            sendMelvarelLogout();
                            finish();
                        }
                    };
                    ViewUtil.showFourButtonMessage(GeneralSettingsActivity.this, AppResources.StringRes.are_you_sure, AppResources.StringRes.confirm_unlink_text,
                            AppResources.StringRes.confirm, AppResources.StringRes.cancel, onOk);
                    return false;
                }
            });

            Preference unsubscribePreference = findPreference(getString(AppResources.StringRes.pref_key_unsubscribe_string));
            // Checked once during setup, so a subscription change while the screen is open is not
            // reflected until it is rebuilt.
            if(getResources().getBoolean(AppResources.BoolRes.shop_has_premium_catalog) && User.getInstance().isSubscribed()) {
                unsubscribePreference.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        // The link comes from a string resource and is opened with ACTION_VIEW, so
                        // it must be a URI that some installed app can view.
                        Uri unsubscribeUri = Uri.parse(getString(AppResources.StringRes.unsubscribe_link));
                        Intent unsubscribeIntent = new Intent(Intent.ACTION_VIEW, unsubscribeUri);

                        startActivity(unsubscribeIntent);
                        AnalyticsTracker.trackEvent(getApplicationContext(), ShopConfig.getInstance(getApplicationContext()),
                                AppResources.StringRes.analytics_event_general_settings,
                                AppResources.StringRes.analytics_event_general_settings_unsubscribe,
                                AppResources.StringRes.analytics_event_general_settings_unsubscribe_label);
                        return true;
                    }
                });
            } else {
                getPreferenceScreen().removePreference(unsubscribePreference);
            }
        }
    }

    /**
     * Public, so it needs an activity that has a window, because the screen size comes from this
     * activity's window manager.
     */
    public void sendFeedbackEmail(Context context) {

        String appVersion = getAppVersionName(context);
        Display display = getWindowManager().getDefaultDisplay();
        Point size = new Point();
        // getSize fills the point with the display size in pixels, reported as width x height in
        // the body.
        display.getSize(size);

        String availableStorage = User.getInstance().formatSize(2, context);
        String from = getString(AppResources.StringRes.dialog_mail_user_feedback_email_send_from);
        String to[] = new String[] { getString(AppResources.StringRes.feedback_email) };
        String subject = getString(AppResources.StringRes.dialog_mail_user_feedback_subject);
        // Three leading newlines leave space for the user's text above an indented block of
        // labelled device and app details.
        String body = "\n\n\n"
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_additional_information) + ":" + "\n"
                + "        " + getString(AppResources.StringRes.dialog_mail_user_feedback_email_name_of_app) + ": "
                + getString(AppResources.StringRes.app_name) + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_app_version) + ": " + appVersion + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_device) + ": " + Build.MODEL + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_os) + ": Android" + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_os_version) + ": " + Build.VERSION.RELEASE + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_screen_size) + ": " + size.x + " x " + size.y + "\n" + "        "
                + getString(AppResources.StringRes.dialog_mail_user_feedback_email_storage_space_available) + ": " + availableStorage;

        // The actual compose screen, or any chooser, is left to EmailUtil.
        EmailUtil.sendEmail(context, from, to, subject, body);
    }

    /**
     * Returns an empty string if the package lookup fails, so the email still gets built with a
     * blank version.
     */
    private String getAppVersionName(Context context) {
        String versionName = "";
        try {
            versionName = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return versionName;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public boolean onIsMultiPane() {
        // Multi-pane is used only on xlarge screens when the single screen is off, which the
        // constant above never allows.
        return isXLargeScreen(this) && !isPreferenceScreenEnabled(this);
    }

    /**
     * Maps only the sentinel and the codes held in resources. Any other code is returned
     * unchanged, so an unknown code shows as the raw code.
     */
    private String getLanguageDisplayName(String languageCode) {

        if (languageCode.equals("system_default")) {
            languageCode = getString(AppResources.StringRes.lang_system_default);
        } else if (languageCode.equals(getString(AppResources.StringRes.lang_es_code))) {
            languageCode = getString(AppResources.StringRes.lang_es);
        } else if (languageCode.equals(getString(AppResources.StringRes.lang_en_code))) {
            languageCode = getString(AppResources.StringRes.lang_en);
        } else if (languageCode.equals(getString(AppResources.StringRes.lang_ca_code))) {
            languageCode = getString(AppResources.StringRes.lang_ca);
        } else if (languageCode.equals(getString(AppResources.StringRes.lang_eu_code))) {
            languageCode = getString(AppResources.StringRes.lang_eu);
        } else if (languageCode.equals(getString(AppResources.StringRes.lang_gl_code))) {
            languageCode = getString(AppResources.StringRes.lang_gl);
        }

        return languageCode;
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // Logs every key code passing through the activity, then dispatches normally.
        Log.e("ARA EVENT", "tecla pulsada: "+String.valueOf(event.getKeyCode()));

        return super.dispatchKeyEvent(event);
    }

    private void sendMelvarelLogout() {
        String clientID = User.getInstance().getId();
        String email = User.getInstance().getEmail();
        // Sends nothing when the user has no id; the email is passed through even if empty.
        if (!TextUtils.isEmpty(clientID)) {
            final Hashtable<String, String> optFields = new Hashtable<>();
            optFields.put("CODIGO_USUARIO",clientID);

            // Both callbacks only log, so a failed logout does not change what the settings screen
            // does.
            SMEventUserLogout logout = new SMEventUserLogout(email, optFields, new SMCallback() {
                @Override
                public void onSuccess(String message) {
                    // Handle success
                    Log.d("Melvarel","Success Logout " + message);
                }

                @Override
                public void onError(int errorCode, Exception e) {
                    // Handle Error
                    Log.d("Melvarel","Error on logout",e);
                }
            });
            // Sending is asynchronous from here; finish runs right after without waiting for the
            // callback.
            SMManager.getInstance().sendSMEvent(logout);
        }
    }
}
