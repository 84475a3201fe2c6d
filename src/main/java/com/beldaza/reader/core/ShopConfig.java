/*
 * Holds the app's shop settings as one lazily created instance: the first getInstance call reads
 * the shop name and supported locale list from string resources and URL-encodes the app and OS
 * versions for later use. The comma-separated locale list is parsed into Locale objects, with the
 * first entry serving as the default, and setLocale pushes a chosen locale into both the JVM
 * default and the app's resource configuration. Analytics trackers are built lazily per
 * TrackerType, cached in a map and refreshed with the app name and user id on every request.
 * Static helpers report the screen size class, orientation and a debug switch.
 */
package com.beldaza.reader.core;

import android.app.Activity;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.os.Build;
import android.util.DisplayMetrics;
import android.view.WindowManager;

import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;

import java.text.DecimalFormat;
import java.util.HashMap;
import java.util.Locale;

public class ShopConfig {


    /**
     * Process-wide switch changed only by enableDebug and disableDebug; it is independent of the
     * manifest flag that isDebuggable reads.
     */
    private static boolean debugEnabled = false;
	public enum TrackerType { APP_TRACKER, GLOBAL_TRACKER, CLIENT_TRACKER};

	/**
	 * Set by the first getInstance call and never replaced afterwards.
	 */
	private static ShopConfig instance;

	/**
	 * Stays null when the configured list is "default"; otherwise entry 0 is what getDefaultLocale
	 * returns.
	 */
	protected Locale[] supportedLocales;

	protected final String shopName;
	protected final Context appContext;
	protected String versionHash = null;
	protected String osVersionHash = null;
	/**
	 * Holds at most one tracker per TrackerType; every read and write goes through the
	 * synchronized getTracker methods.
	 */
	HashMap<ShopConfig.TrackerType, Tracker> trackers;
	//Google Analytics

	private ShopConfig(Context context) {
		// Keeping the application context means the singleton does not hold on to a short-lived
		// context such as an Activity.
		appContext = context.getApplicationContext();
		shopName = appContext.getResources().getString(AppResources.StringIds.shop);
		// This goes through getVersionName, so a failed package lookup throws AppException and
		// construction fails.
		versionHash = computeVersionHash();
		// For example, release "10" with SDK 29 gives "10##29" before URL encoding.
		osVersionHash = IOUtil.urlEncode(Build.VERSION.RELEASE + "##" + Build.VERSION.SDK_INT);
		initLocales(appContext.getResources().getString(AppResources.StringIds.shop_supported_locales));
		trackers = new HashMap<TrackerType, Tracker>();
	}

	/**
	 * Only the first caller's context is used, and later arguments are ignored; the null check is
	 * not synchronized, so two simultaneous first calls can each construct an instance.
	 */
	public static ShopConfig getInstance(Context appCtx) {
		if (instance == null) {
			instance = new ShopConfig(appCtx);
		}
		return instance;
	}

	public static String getPlatform() {
		return "android";
	}

	public static String getChannel() {
		return "channel2";
	}

	public String getShopName() {
		return shopName;
	}


	// //////////////////////////////////////////////////////////////////
	// locale methods
	// //////////////////////////////////////////////////////////////////

	public Locale getCurrentLocale() {
		return appContext.getResources().getConfiguration().locale;
	}

	public Locale getDefaultLocale() {
		if (supportedLocales == null || supportedLocales.length == 0) {
			return null;
		} else {
			return supportedLocales[0];
		}
	}

	public Locale[] getSupportedLocales() {
		return supportedLocales;
	}

	/**
	 * Scans the list in order and returns the first entry whose language code equals the argument
	 * exactly; returns null when nothing matches or when no list is configured.
	 */
	public Locale getLocaleByLanguage(String language) {
		if (supportedLocales != null) {
			for (int i = 0; i < supportedLocales.length; i++) {
				if (supportedLocales[i].getLanguage().equals(language)) {
					return supportedLocales[i];
				}
			}
			return null;
		} else {
			return null;
		}
	}

	public String getAppKey() {
		return InstallationKeys.getInstallationId();
	}

	// //////////////////////////////////////////////////////////////////
	// other methods
	// //////////////////////////////////////////////////////////////////

	public String getVersionHash() {
		return versionHash;
	}

	public String getOsVersionHash() {
		return osVersionHash;
	}

	/**
	 * Return the app version name in the AndroidManifest.xml file
	 */
	public String getVersionName() {
		try {
			return appContext.getPackageManager().getPackageInfo(appContext.getPackageName(), 0).versionName;
		} catch (PackageManager.NameNotFoundException e) {
			throw new AppException(e);
		}
	}

	/**
	 * Returns null for "default". Otherwise it splits on commas and trims each part, so " es, en "
	 * gives ["es", "en"], while an empty string gives one empty entry.
	 */
	private static String[] splitLocales(String localesConfig) {
		localesConfig = localesConfig.trim();

		String[] split = null;
		if (localesConfig.equals("default")) {
			split = null;
		} else {
			String[] rawSplit = localesConfig.split(",");
			split = new String[rawSplit.length];
			for (int i = 0; i < split.length; i++) {
				split[i] = rawSplit[i].trim();
			}
		}
		return split;
	}

	/**
	 * Receives a locale string of the language, or "system_default" to get the default system locale
	 * @param lang
	 */
	public void setLocale(String lang) {
		// Calling equals on lang means a null argument throws. With "system_default" the locale
		// changes only when the system language is not supported, and then it falls back to the
		// first supported locale; if the system language is supported, nothing is changed.
		if (lang.equals("system_default")) {
//			if the system locale is in the supported locales, use it, otherwise use the default locale
			if(getLocaleByLanguage(appContext.getResources().getConfiguration().locale.getLanguage()) == null) {
				Locale defaultLocale = getDefaultLocale();
				if(defaultLocale != null) {
					applyLocale(defaultLocale);
				}
			}
		} else {
			// An unsupported language takes the "system_default" path through a single recursive
			// call.
			Locale locale = getLocaleByLanguage(lang);
			if (locale != null) {
				applyLocale(locale);
			} else {
//				If the language was not found, it means is not supported, so use the system_default.
				setLocale("system_default");
			}
		}
	}

	private void applyLocale(Locale locale) {
		Configuration configuration = appContext.getResources().getConfiguration();
		// Only language codes are compared, so switching from es_ES to another es locale does
		// nothing.
		if(!locale.getLanguage().equals(configuration.locale.getLanguage())) {
			// Changing the JVM default also changes number formatting elsewhere, for example the
			// decimal separator that getDeviceInfoHash produces.
			Locale.setDefault(locale);
			configuration.locale = locale;
			appContext.getResources().updateConfiguration(configuration, null);
		}
	}

	private void initLocales(String localesConfig) {
		// A configuration that still holds this value makes construction throw, so the app cannot
		// start without a real locale list.
		if ("must_be_defined".equals(localesConfig)) {
			throw new AppException("MUST BE DEFINED IN SHOP CONF VARIABLE: shop_supported_locales");
		} else {
			String[] split = splitLocales(localesConfig);
			if (split != null) {
				supportedLocales = new Locale[split.length];
				for (int i = 0; i < split.length; i++) {
					String language = split[i];
					supportedLocales[i] = toLocale(language);
				}
			}
		}
	}


	/**
	 * The listed codes get a fixed country, for example "pt" becomes pt_PT; any other code becomes
	 * a Locale with only a language.
	 */
	private static Locale toLocale(String language) {
		Locale locale;
		if ("es".equals(language))
			locale = new Locale("es", "ES");
		else if ("eu".equals(language))
			locale = new Locale("eu", "ES");
		else if ("ca".equals(language))
			locale = new Locale("ca", "ES");
		else if ("gl".equals(language))
			locale = new Locale("gl", "ES");
		else if ("pt".equals(language))
			locale = new Locale("pt", "PT");
		else if ("en".equals(language))
			locale = Locale.US;
		else if ("fr".equals(language))
			locale = Locale.FRANCE;
		else if ("gr".equals(language))
			locale = Locale.GERMANY;
		else if ("it".equals(language))
			locale = Locale.ITALY;
		else
			locale = new Locale(language);

		return locale;
	}


	// //////////////////////////////////////////////////////////////////
	// other methods
	// //////////////////////////////////////////////////////////////////

	public String getDeviceInfoHash() {
		DisplayMetrics dm = new DisplayMetrics();
		WindowManager windowManager = (WindowManager) appContext.getSystemService(Context.WINDOW_SERVICE);
		windowManager.getDefaultDisplay().getMetrics(dm);
		// A 1080-pixel width at xdpi 420 gives 2.571…, which formats as "2.57"; the separator
		// follows the default locale.
		DecimalFormat df = new DecimalFormat("#.##");
		String widthInches = df.format(dm.widthPixels / dm.xdpi);
		String heightInches = df.format(dm.heightPixels / dm.ydpi);
		String dim = dm.widthPixels + "x" + dm.heightPixels;
		String sizeInInches = widthInches + "x" + heightInches;
		// Example raw value: "1080x1920##2.57x4.57##" followed by the manufacturer and model, each
		// separated by "##".
		String rawDeviceInfoHash = dim + "##" + sizeInInches + "##" + Build.MANUFACTURER + "##" + Build.MODEL;

		return IOUtil.urlEncode(rawDeviceInfoHash);
	}

	public static void lockPortrait(Activity activity) {
		// lock orientation for small screens
		int screenSize = activity.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		// Only the small and normal size classes are locked to portrait, which matches the sizes
		// isSmallScreen treats as small; large screens can still rotate.
		if ((screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL) || (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL)) {
			activity.setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}
	}

	public static boolean isSmallScreen(Context context) {
		int screenSize = context.getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
		return (screenSize == Configuration.SCREENLAYOUT_SIZE_SMALL) || (screenSize == Configuration.SCREENLAYOUT_SIZE_NORMAL);
	}

	public static boolean isLandscape(Context context) {
		return context.getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
	}

	private String computeVersionHash() {
		return IOUtil.urlEncode(getVersionName());
	}

	public static boolean isRatingsEnabled(Resources resources) {
		return resources.getBoolean(AppResources.BoolIds.has_ratings_enabled);
	}

	/**
	 * Use this method instead of the basic one since it synchronizes the tracker creation
	 * @param trackerType (APP_TRACKER, GLOBAL_TRACKER or CLIENT_TRACKER)
	 */
	public synchronized Tracker getTracker(Context context, TrackerType trackerType){
		// Fills in the manifest debuggable flag and the production-API flag; the nested call works
		// because the lock is reentrant.
		return getTracker(context, trackerType, isDebuggable(), ApiUrls.isProduction());
	}

	/**
	 * Use this method instead of the basic one since it synchronizes the tracker creation
	 * @param trackerType (APP_TRACKER, GLOBAL_TRACKER or CLIENT_TRACKER)
	 * @param isApiPro true if is using production api
	 */
	public synchronized Tracker getTracker(Context context,
			TrackerType trackerType,
			boolean isDebuggable,
			boolean isApiPro) {
		// A tracker is built only once per type, so flags passed on later calls do not change the
		// cached tracker.
		if( !trackers.containsKey(trackerType)){
			GoogleAnalytics analyticsInstance = GoogleAnalytics.getInstance(context);

			switch (trackerType) {

			case APP_TRACKER:
				int trackerId;
				// The debuggable check comes first, so a debuggable build uses the fake
				// configuration even against the production API, each branch with its own log
				// level.
				if (isDebuggable){
					trackerId = AppResources.XmlIds.app_tracker_fake;
					analyticsInstance.getLogger().setLogLevel(0);
				}
				else if (isApiPro) {
					trackerId = AppResources.XmlIds.app_tracker_pro;
					analyticsInstance.getLogger().setLogLevel(3);
				}
				else {
					trackerId = AppResources.XmlIds.app_tracker_dev;
					analyticsInstance.getLogger().setLogLevel(1);
				}
				trackers.put(TrackerType.APP_TRACKER, analyticsInstance.newTracker(trackerId));
				break;

			case GLOBAL_TRACKER:
				int globalTrackerId = AppResources.XmlIds.global_tracker;
				trackers.put(TrackerType.GLOBAL_TRACKER, analyticsInstance.newTracker(globalTrackerId));

				break;

			case CLIENT_TRACKER:
                // The production client configuration needs both a non-debuggable build and the
                // production API; every other combination uses the fake configuration.
                if (!isDebuggable && isApiPro) {
                    trackers.put(ShopConfig.TrackerType.CLIENT_TRACKER, analyticsInstance.newTracker(AppResources.XmlIds.client_tracker_pro));
                }
                else{
                    trackers.put(ShopConfig.TrackerType.CLIENT_TRACKER, analyticsInstance.newTracker(AppResources.XmlIds.client_tracker_fake));
                }

				break;
			}
		}

        // Runs on every call, including for cached trackers, so the app name and user id follow
        // the current state.
        trackers.get(trackerType).setAppName(context.getString(AppResources.StringIds.analytics_appName));
        if (User.getInstance().isLoggedIn()) {
            // The user id is sent as a SHA-1 hex digest rather than the raw id, and only while a
            // user is logged in.
            trackers.get(trackerType).set("&uid", IOUtil.sha1Hex(User.getInstance().getId()));
        }
		return trackers.get(trackerType);
	}

	public boolean isDebuggable(){
		ApplicationInfo mAI = appContext.getApplicationInfo();

		// Reads the debuggable bit of the installed application's flags.
		return (mAI.flags & ApplicationInfo.FLAG_DEBUGGABLE) != 0;
	}

	public static boolean isDebugEnabled(){
		return debugEnabled;
	}

	public static void enableDebug(){
		debugEnabled = true;
	}

	public static void disableDebug(){
		debugEnabled = false;
	}
}
