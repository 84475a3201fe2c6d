/*
 * Turns phone numbers, email addresses, URLs and package names into system intents and starts them
 * from the stored context, and reports the device locale and identifier. Most actions first check
 * through isIntentResolvable that some activity answers, so an unhandled action silently does
 * nothing. openPass falls back to openUrl, launchApp to openPlayStore, and openPlayStore to a web
 * page through openUrl.
 */
package com.melvarel.sdk;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.provider.Settings;

class DeviceManager {
    private final Context context;

    /**
     * Every intent built by the action methods comes from here, so an override can supply the
     * instance.
     */
    Intent newIntent() {
        return new Intent();
    }

    public DeviceManager(Context context) {
        this.context = context;
    }

    boolean isIntentResolvable(Intent intent) {
        // Only activities matching the default category are counted, the same set startActivity
        // picks from for an implicit intent.
        return (context.getPackageManager().queryIntentActivities(intent, PackageManager.MATCH_DEFAULT_ONLY).size() > 0);
    }

    void dialNumber(String number) {
        Intent intent = newIntent();
        intent.setAction(Intent.ACTION_DIAL);
        intent.setData(Uri.parse("tel:" + number));
        if (isIntentResolvable(intent)) {
            context.startActivity(intent);
        }
    }

    void sendSms(String number) {
        Intent intent = newIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse("sms:" + number));
        if (isIntentResolvable(intent)) {
            context.startActivity(intent);
        }
    }

    void sendEmail(String emailAddress) {
        Intent intent = newIntent();
        intent.setAction(Intent.ACTION_SEND);
        intent.setType("plain/text");
        // EXTRA_EMAIL expects an array, so the single address is wrapped in a one-element array.
        intent.putExtra(Intent.EXTRA_EMAIL, new String[]{emailAddress});
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        if (isIntentResolvable(intent)) {
            context.startActivity(intent);
        }
    }

    void openUrl(String url) {
        Intent intent = newIntent();
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(url));
        if (isIntentResolvable(intent)) {
            context.startActivity(intent);
        }
    }

    void openPass(String url) {
        Intent intent = newIntent();
        intent.setAction(Intent.ACTION_VIEW);
        // If no activity handles this MIME type for the URL, the same URL is opened as an ordinary
        // view intent instead.
        intent.setDataAndType(Uri.parse(url), "application/vnd-com.apple.pkpass");
        if (isIntentResolvable(intent)) {
            context.startActivity(intent);
        } else {
            openUrl(url);
        }
    }

    void launchApp(String packageName) {
        // getLaunchIntentForPackage returns null when the package is not installed or has no
        // launcher activity.
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(packageName);
        if (intent != null) {
            context.startActivity(intent);
        } else {
            // Open the store if the app is not installed
            openPlayStore(packageName);
        }
    }

    void openPlayStore(String packageName) {
        String urlToOpen;
        try {
            urlToOpen = "market://details?id=" + packageName;
            // No resolvability check here: a missing handler for the market scheme throws, and the
            // catch switches to the web listing.
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(urlToOpen)));
        } catch (Exception e) {
            // Open the Google Play web page
            urlToOpen = "http://play.google.com/store/apps/details?id=" + packageName;
            openUrl(urlToOpen);
        }
    }

    String getLocale() {
        // Below API 24 the single configuration locale is used; from 24 on, the first entry of the
        // locale list, giving strings such as en_US.
        return getSdkVersion() < Build.VERSION_CODES.N ?
                context.getResources().getConfiguration().locale.toString() :
                getLocaleForNougatAndOver();
    }

    @TargetApi(Build.VERSION_CODES.N)
    private String getLocaleForNougatAndOver() {
        return context.getResources().getConfiguration().getLocales().get(0).toString();
    }

    static int getSdkVersion() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * Get the guid for this device (the android id in this case)
     *
     * @return the device guid.
     */
    public String getGuid() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
