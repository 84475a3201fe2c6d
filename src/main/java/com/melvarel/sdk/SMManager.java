/*
 * Holds the SDK's shared state in one process-wide object and drives its setup, reconfiguration
 * and public API. start copies SMSettings into static fields, mostly only where they are still
 * empty. When a web service URL, client id and private key are all set it marks the SDK ready,
 * loads caches and sends a setInfo event if tracked device values changed or the first setInfo was
 * never acknowledged. It then fetches the push token. The first setInfo response carries a unique
 * id; once it is stored, stored events are retried and in-app contents and messages are fetched.
 * reload re-applies every setting through applySettings. The other public methods delegate to
 * helper managers and mostly log exceptions rather than throw them.
 */
package com.melvarel.sdk;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.webkit.WebSettings;
import android.webkit.WebView;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;
import com.google.android.gms.security.ProviderInstaller;
import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.google.firebase.iid.FirebaseInstanceId;
import com.google.firebase.iid.InstanceIdResult;
import com.plotprojects.retail.android.Plot;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

import org.json.JSONObject;

/**
 * Configuration read across the SDK lives in static fields, while helper managers and readiness
 * flags live on the singleton. Getters named get* cache their helper in a field, except
 * getDeviceManager; methods named create* build a new one on every call.
 */
public class SMManager {
    //region Constants
    @Deprecated
    public final static String BROADCAST_EVENT_RECEIVED_REMOTE_NOTIFICATION = "SMReceivedRemoteNotification";
    /**
     * Public string keys and values exposed to the host app; none of them is read elsewhere in
     * this class.
     */
    public final static String BROADCAST_DATA_GCM_TOKEN = "SMDataGCMToken";
    public final static String BROADCAST_EVENT_RECEIVED_GCM_TOKEN = "SMReceivedGCMToken";
    public final static String BROADCAST_DATA_BUTTON = "SMDataButton";
    public static final String BROADCAST_EVENT_BUTTON_CLICKED = "SMEventButtonClicked";
    public static final String BROADCAST_EVENT_WILL_DISPLAY_NOTIFICATION = "SMEventWillDisplayNotification";
    public static final String BROADCAST_EVENT_WILL_DISMISS_NOTIFICATION = "SMEventWillDismissNotification";
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_MESSAGE = "SMReceivedInAppMessage";
    public final static String BROADCAST_DATA_IN_APP_MESSAGES = "SMDataInAppMessages";
    public final static String BROADCAST_EVENT_RECEIVED_IN_APP_CONTENTS = "SMReceivedInAppContent";
    public final static String BROADCAST_DATA_IN_APP_CONTENTS = "SMDataInAppContents";
    /**
     * Sent as SMSDKVersion among the tracked values in start, so a new library version counts as a
     * change and triggers a setInfo on the next start.
     */
    public final static String VERSION_LIB = "2.1.0";
    //endregion Constants

    //region Variables
    @Deprecated
    public static boolean DISPLAY_ERROR_MESSAGE = false;
    public static Class NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
    @Deprecated
    public static boolean IS_LOCATIONTRACKER_ACTIF = false;
    public static boolean DEBUG = false;
    /**
     * Filled by updateUserAgent from the platform's default web user agent; static, so every user
     * in the process sees the latest value.
     */
    static String userAgent;

    /**
     * Preference keys and the marker value used to track device information; "sent" is stored
     * under SMFirstSetInfoStatus only after a first setInfo response yields a unique id.
     */
    final String sentValue = "sent";
    final String countryKey = "SMCountry";
    final String timeZoneKey = "SMTimeZone";
    final String sdkVersionKey = "SMSDKVersion";
    final String systemVersionKey = "SMSystemVersion";
    final String firstLaunchKey = "FirstLaunch";
    final String firstSetInfoStatusKey = "SMFirstSetInfoStatus";

    /**
     * Created lazily by their getters from the current application, then reused; application must
     * be set before the first call.
     */
    private NotificationManager notificationManager;
    private StorageManager storageManager;
    private WebServiceManager webServiceManager;
    private InAppContentManager inAppContentManager;
    private CacheManager cacheManager;
    /**
     * Created eagerly when the class loads, so getInstance never returns null.
     */
    private static final SMManager INSTANCE = new SMManager();

    /**
     * An empty string means "not set yet": start fills a value only while it is still empty, so a
     * later start cannot replace it and reload must be used instead.
     */
    static String googleApplicationId = "",
            privateKey = "",
            clientId = "",
            encryptionKey = "",
            webServiceUrl = "";
    /**
     * Auto also serves as start's "not set yet" marker, so only a value still at Auto is replaced
     * from the settings.
     */
    static SMClearCache clearCacheInterval = SMClearCache.Auto;
    static SMInAppRefreshType inAppContentRefreshType = SMInAppRefreshType.None;
    static SMInAppRefreshType inAppMessageRefreshType = SMInAppRefreshType.None;
    static SMRemoteMessageDisplayType remoteMessageDisplayType = SMRemoteMessageDisplayType.Automatic;
    /**
     * Shared flags. firstSetInfoSent mirrors the stored SMFirstSetInfoStatus marker.
     * geolocationAvailable is only read in this class, and every Plot call here needs it and
     * geolocationConfigured to be true.
     */
    static boolean firstSetInfoSent = false,
            inAppContentsEnabled = false,
            inAppMessagesEnabled = false,
            geolocationConfigured = false,
            geolocationAvailable = false,
            loadCacheAsynchronously = false,
            doNotFetchToken = false,
            doNotListenToPush = false;
    /**
     * Holds the status code of a repairable failure from ProviderInstaller in start and stays
     * SUCCESS otherwise.
     */
    static int playServicesErrorCode = ConnectionResult.SUCCESS;
    SMNotificationCallback notificationCallback;
    /**
     * The small icon defaults to the SDK's own drawable in the constructor; the large icon stays 0
     * until setNotificationLargeIcon is called.
     */
    int notificationSmallIcon, notificationLargeIcon;

    @Deprecated
    public static long MIN_TIME_BW_UPDATES = 1000 * 15;
    @Deprecated
    public static float MIN_DISTANCE_CHANGE_FOR_UPDATES = 5;

    /**
     * Set by start with a non-null application or by setApplication. Almost every method
     * dereferences it, for resource strings in error logs or to build managers, so it must be set
     * before they run.
     */
    Application application;
    private ApplicationStateHandler applicationStateHandler;

    /**
     * registrationAvailable starts true and is flipped once by registerDevice, so a device
     * registration is started at most once per process.
     */
    boolean sdkReady, registrationAvailable = true, reloadPending = false, pushEnabled = false;
    /**
     * Returned by getPendingCount and not changed in this class.
     */
    int pendingCount;
    //endregion Variables

    //region Initializators
    SMManager() {
        // The default small icon is set here so notifications have an icon before the host app
        // calls setNotificationSmallIcon.
        notificationSmallIcon = R.drawable.ic_stat_name;
    }

    TimeZone getTimeZone() {
        return TimeZone.getDefault();
    }

    String getVersionLib() {
        return VERSION_LIB;
    }

    String getSystemVersion() {
        return Build.VERSION.RELEASE;
    }

    StorageManager getStorageManager() {
        if (this.storageManager == null) {
            this.storageManager = new StorageManager(this.application);
        }
        return this.storageManager;
    }

    WebServiceManager getWebServiceManager() {
        if (this.webServiceManager == null) {
            this.webServiceManager = new WebServiceManager(this.application);
        }
        return this.webServiceManager;
    }

    /**
     * Each create* method returns a fresh object on every call, so nothing set on one instance is
     * seen by the next call.
     */
    RegistrationManager createRegistrationManager(Context context) {
        return new RegistrationManager(context);
    }

    ApplicationStateHandler createApplicationStateHandler() {
        return new ApplicationStateHandler();
    }

    NotificationManager getNotificationManager() {
        if (this.notificationManager == null) {
            this.notificationManager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        }
        return this.notificationManager;
    }

    InAppMessageManager createInAppMessageManager() {
        return new InAppMessageManager();
    }

    InAppContentManager getInAppContentManager() {
        if (this.inAppContentManager == null) {
            this.inAppContentManager = new InAppContentManager();
        }
        return this.inAppContentManager;
    }

    PermissionManager createPermissionManager(Context context) {
        return new PermissionManager(context);
    }

    NotificationMessageDisplayer createNotificationMessageDisplayer(Activity activity) {
        return new NotificationMessageDisplayer(activity);
    }

    CacheManager getCacheManager() {
        if (this.cacheManager == null) {
            this.cacheManager = new CacheManager(this.application);
        }
        return this.cacheManager;
    }

    /**
     * Unlike the other get* methods, a new DeviceManager is built on every call.
     */
    DeviceManager getDeviceManager() {
        return new DeviceManager(this.application);
    }

    SMEventPushOpened createPushOpenedEvent(String messageId, Hashtable<String, String> customData, SMInAppContent.DisplayMode displayMode) {
        return new SMEventPushOpened(messageId, customData, displayMode);
    }

    ButtonFactory createButtonFactory(Context context) {
        return new ButtonFactory(context);
    }

    SMNotificationManager createSMNotificationManager() {
        return new SMNotificationManager(application);
    }

    PushManager createPushManager() { return new PushManager(); }

    //endregion Initializators

    public static SMManager getInstance() {
        return INSTANCE;
    }

    //region SDK configuration
    //Start
    public void start(SMSettings settings) {
        // Passes a null application, so start keeps the current one; application must already be
        // set through setApplication or an earlier start.
        this.start(settings, null);
    }

    public void start(SMSettings settings, Application application) {
        try {
            SMLog.i("SM_SDK", "Starting Melvarel SDK...");

            // A single trailing slash is removed: for "api/" lastIndexOf gives 3, which equals
            // length 4 minus 1, so "api" is stored. "api//" becomes "api/".
            if (SMManager.webServiceUrl.equals("")) {
                if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length()-1) {
                    SMManager.webServiceUrl = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length()-1);
                }
                else
                    SMManager.webServiceUrl = settings.WebServiceUrl;
            }

            // Each key is copied only while still empty, so the first successful start fixes these
            // values for the process.
            if (SMManager.googleApplicationId.equals(""))
                SMManager.googleApplicationId = settings.GoogleApplicationId;
            if (SMManager.clientId.equals(""))
                SMManager.clientId = settings.ClientId;
            if (SMManager.privateKey.equals(""))
                SMManager.privateKey = settings.PrivateKey;
            if (SMManager.clearCacheInterval.equals(SMClearCache.Auto))
                SMManager.clearCacheInterval = settings.ClearCacheIntervalValue;

            // A null refresh type in the settings leaves the previous value in place.
            if (settings.InAppMessageRefreshType != null)
                SMManager.inAppMessageRefreshType = settings.InAppMessageRefreshType;

            if (settings.InAppContentRefreshType != null)
                SMManager.inAppContentRefreshType = settings.InAppContentRefreshType;

            // Unlike the values above, these five are overwritten on every start call.
            SMManager.geolocationConfigured = settings.ConfigureGeolocation;
            SMManager.loadCacheAsynchronously = settings.LoadCacheAsynchronously;
            SMManager.remoteMessageDisplayType = settings.RemoteMessageDisplayType;
            SMManager.doNotFetchToken = settings.DoNotFetchTheToken;
            SMManager.doNotListenToPush = settings.DoNotListenToThePush;

            // One lifecycle handler is kept and registered only with the latest application passed
            // to start.
            if (application != null) {
                if (this.applicationStateHandler == null) {
                    this.applicationStateHandler = createApplicationStateHandler();
                } else if (this.application != null) {
                    // Unregistering from the previous application before switching keeps the
                    // single handler from receiving callbacks from two applications.
                    this.application.unregisterActivityLifecycleCallbacks(this.applicationStateHandler);
                }
                this.application = application;
                this.application.registerActivityLifecycleCallbacks(this.applicationStateHandler);
            }

            // When the configuration is incomplete, sdkReady is not cleared here, so a value of
            // true from an earlier call is kept.
            if (this.isConfigured()) {
                this.sdkReady = true;
                SMLog.i("SM_SDK", this.application.getString(R.string.sm_sdk_ok));
            } else {
                SMLog.d("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok));
            }

            if (this.sdkReady) {
                this.updateUserAgent();

                // Only below Lollipop does the security provider get updated; Class.forName throws
                // when the Play Services security library is absent, which the last catch logs.
                if (DeviceManager.getSdkVersion() < Build.VERSION_CODES.LOLLIPOP) {
                    try {
                        Class.forName("com.google.android.gms.security.ProviderInstaller");
                        ProviderInstaller.installIfNeeded(this.application);
                    } catch (GooglePlayServicesRepairableException e) {
                        // A repairable failure only records its status code; start continues
                        // either way.
                        playServicesErrorCode = e.getConnectionStatusCode();
                    } catch (GooglePlayServicesNotAvailableException e) {
                        SMLog.e("SM_SDK", "SecurityException --- Google Play Services not available.", e);
                    } catch (Exception e) {
                        SMLog.e("SM_SDK", "Erro while trying to update the security provider.", e);
                    }
                }

                final WebServiceManager webService = this.getWebServiceManager();

                // In asynchronous mode the stored events are retried from the callback, after the
                // event cache has loaded; the notification cache loads on its own. The synchronous
                // branch loads every cache in one call and retries nothing here.
                if (loadCacheAsynchronously) {

                    this.getCacheManager().loadEventCache(new GlobalCallback() {
                        @Override
                        public void onAfterProcess(Object result) {
                            webService.retryStoredEvents();
                        }
                    });

                    this.getCacheManager().loadNotificationCache();
                } else {
                    this.getCacheManager().loadAllCaches();
                }

                this.updateUserAgent();
                StorageManager storage = this.getStorageManager();

                // These values are compared with the stored preferences to decide whether a
                // setInfo is needed. FirstLaunch is always "false", so it counts as changed only
                // until "false" has been stored once.
                HashMap<String, String> currentInfos = new HashMap<String, String>();
                currentInfos.put(this.firstLaunchKey, "false");
                currentInfos.put(this.sdkVersionKey, this.getVersionLib());
                currentInfos.put(this.systemVersionKey, this.getSystemVersion());
                currentInfos.put(this.countryKey, this.getDeviceManager().getLocale());
                // The long English name of the default zone, for example "Greenwich Mean Time", so
                // a zone change counts as a changed value.
                currentInfos.put(this.timeZoneKey, this.getTimeZone().getDisplayName(Locale.ENGLISH));
                PermissionManager permissionManager = this.createPermissionManager(this.application);
                // Stored as the string "true" or "false", so granting or revoking the fine
                // location permission between starts triggers a setInfo.
                boolean locationPermission = permissionManager.hasPermissions(new String[]{Manifest.permission.ACCESS_FINE_LOCATION});
                currentInfos.put("SMLocationPermission", (locationPermission) ? "true" : "false");

                Application app = this.application;

                HashMap<String, String> filteredInfos = this.filterChangedInfos(currentInfos);
                // Read from storage on each start, so a first setInfo whose response never arrived
                // is attempted again.
                SMManager.firstSetInfoSent = storage.getPreference(this.firstSetInfoStatusKey).equals(this.sentValue);

                // Example: if only SMSystemVersion differs from storage and the first setInfo was
                // acknowledged, filteredInfos has one entry and a plain setInfo is sent. If
                // nothing changed but the marker is missing, the first setInfo with its response
                // callback is sent instead.
                if (filteredInfos.size() > 0 || !SMManager.firstSetInfoSent) {
                    SMLog.i("SM_SDK", "Sending setInfo...");
                    if (SMManager.firstSetInfoSent)
                        webService.sendEvent(new SMEventSetInfo());
                    else
                        this.sendFirstSetInfo();

                    // The changed values are stored as soon as the event is handed over, without
                    // waiting for its outcome.
                    this.storeInfos(filteredInfos);
                } else {
                    SMLog.i("SM_SDK", "Infos did not change, setInfo not sent.");
                    SMLog.i("SM_SDK", "Currently stored token is: " + storage.getPreference("RegistrationID"));
                }

                // Asks for the push token on every start that reaches the ready state, unless
                // token fetching is turned off.
                this.retrieveFirebaseToken(this.application);

                // A stored "true" restores the user's in-app message choice, "" means no choice
                // was ever stored and the settings decide, and "false" leaves messages off.
                String inAppMessageEnable = storage.getPreference("InAppMessageEnabled");
                if (inAppMessageEnable.equals("true")) {
                    SMManager.inAppMessagesEnabled = true;
                    // valueOf needs the stored string to be the exact name of an
                    // SMInAppRefreshType constant; otherwise it throws and the outer catch marks
                    // the SDK not ready.
                    SMManager.inAppMessageRefreshType = SMInAppRefreshType.valueOf(storage.getPreference("InAppMessageRefreshType"));
                } else if (inAppMessageEnable.equals("") && settings.InAppMessageRefreshType != null) {
                    SMManager.inAppMessagesEnabled = true;
                    SMManager.inAppMessageRefreshType = settings.InAppMessageRefreshType;
                }

                // In-app contents are switched on whenever the settings carry a refresh type for
                // them; there is no stored opt-out here.
                if (settings.InAppContentRefreshType != null)
                    SMManager.inAppContentsEnabled = true;

                // Each call uses its own new SMNotificationManager instance.
                this.createSMNotificationManager().createChannel();
                this.createSMNotificationManager().ensureChannels();
            }
        } catch (Exception e) {
            // Any exception during start leaves the SDK not ready and is only logged.
            this.sdkReady = false;
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok), e);
        }
    }

    /**
     * True only when the URL, client id and private key are all non-null and non-empty; the Google
     * application id is not required.
     */
    boolean isConfigured() {
        return SMManager.webServiceUrl != null && !SMManager.webServiceUrl.equals("")
                && SMManager.clientId != null && !SMManager.clientId.equals("")
                && SMManager.privateKey != null && !SMManager.privateKey.equals("");
    }

    /**
     * From JELLY_BEAN_MR2 onward the static default user agent is read directly; on older versions
     * a WebView is built only to read its user agent string.
     */
    @TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR1)
    void updateUserAgent() {
        if (DeviceManager.getSdkVersion() >= Build.VERSION_CODES.JELLY_BEAN_MR2) {
            SMManager.userAgent = WebSettings.getDefaultUserAgent(this.application);
        } else {
            WebView wv = new WebView(this.application);
            SMManager.userAgent = wv.getSettings().getUserAgentString();
        }
    }

    /**
     * Returns only the entries whose value differs from the stored preference. Example: current
     * {SMSDKVersion: "2.1.0", SMCountry: "FR"} with stored "2.0.0" and "FR" yields {SMSDKVersion:
     * "2.1.0"}. Every value must be non-null, since equals is called on it.
     */
    HashMap<String, String> filterChangedInfos(HashMap<String, String> currentInfos) {
        final HashMap<String, String> changedInfos = new HashMap<String, String>();

        StorageManager storage = this.getStorageManager();

        for (HashMap.Entry<String, String> entry : currentInfos.entrySet()) {
            String oldValue = storage.getPreference(entry.getKey());
            if (!entry.getValue().equals(oldValue)) {
                changedInfos.put(entry.getKey(), entry.getValue());
            }
        }
        return changedInfos;
    }

    /**
     * Writes each entry as a preference, overwriting older values under the same key.
     */
    void storeInfos(HashMap<String, String> infos) {
        StorageManager storage = this.getStorageManager();

        for (HashMap.Entry<String, String> entry : infos.entrySet()) {
            storage.putPreference(entry.getKey(), entry.getValue());
        }
    }

    /**
     * The response callback stores the unique id. The error callback does nothing, so the marker
     * stays unset and the next start sends the first setInfo again.
     */
    void sendFirstSetInfo() {
        SMLog.d("SM_SDK", "Sending first SetInfo...");

        final SMEventSetInfo setInfo = new SMEventSetInfo(new SMCallback() {

            @Override
            public void onSuccess(String result) {
                handleSetInfoResponse(result);
            }

            @Override
            public void onError(int code, Exception e) {
            }
        }, true);
        this.getWebServiceManager().sendEvent(setInfo);
    }

    /**
     * Only a response with a non-empty "Id" counts as acknowledged; otherwise nothing is stored
     * and no follow-up work is started.
     */
    void handleSetInfoResponse(String response) {
        StorageManager storageManager = this.getStorageManager();
        final String uniqueId = this.extractUniqueId(response);

        // The order matters: the id and the "sent" marker are stored before retrying stored events
        // and fetching contents and messages, which are the steps that follow a registered device.
        if (!uniqueId.equals("")) {
            SMManager.firstSetInfoSent = true;
            storageManager.putPreference("SMUniqueID", uniqueId);
            storageManager.putPreference(this.firstSetInfoStatusKey, this.sentValue);

            this.getWebServiceManager().retryStoredEvents();
            this.getInAppContentManager().fetchContents(this.application);
            this.createInAppMessageManager().fetchMessages(this.application);

            // The unique id is also handed to the Plot library as a segmentation property, but
            // only when geolocation is both configured and available.
            if (SMManager.geolocationConfigured && SMManager.geolocationAvailable) {
                try {
                    Class.forName("com.plotprojects.retail.android.Plot");
                    Plot.setStringSegmentationProperty("MelvarelId", uniqueId);
                } catch (ClassNotFoundException e) {
                    SMLog.d("SM_SDK", "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
                } catch (Exception e) {
                    SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
                }
            }
        }
    }

    /**
     * Example: {"Id":"42"} gives "42". Unparseable JSON or a missing "Id" is logged and gives "",
     * which handleSetInfoResponse treats as no acknowledgement.
     */
    String extractUniqueId(String json) {
        String uniqueId = "";
        try {
            JSONObject jsonObject = new JSONObject(json);
            uniqueId = jsonObject.getString("Id");
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while parsing the json returned by the SetInfo", e);
        }

        return uniqueId;
    }

    /**
     * The parsed key is stored in the static encryptionKey before the caller's callback runs. A
     * parse failure still reaches onSuccess, with "".
     */
    void retrieveEncryptionKey(final SMCallback callback) {
        this.getWebServiceManager().getSecurityKey(new SMCallback() {
            @Override
            public void onSuccess(String result) {
                SMManager.encryptionKey = extractEncryptionKey(result);
                callback.onSuccess(SMManager.encryptionKey);
            }

            @Override
            public void onError(int code, Exception e) {
                SMLog.e("SM_SDK", "Could not retrieve the security key", e);
                callback.onError(code, e);
            }
        });
    }

    /**
     * Returns the "EncryptionKey" string from the JSON, or "" when parsing fails or the field is
     * missing.
     */
    String extractEncryptionKey(String data) {
        String key = "";
        try {
            JSONObject jsonObject = new JSONObject(data);
            key = jsonObject.getString("EncryptionKey");
        } catch (Exception e) {
            SMLog.e("SM_SDK", "Error while parsing the json containing the security key", e);
        }

        return key;
    }

    void retrieveFirebaseToken(final Context context) {
        if (!SMManager.doNotFetchToken) {
            try {
                // Fails when the Firebase dependency has no getInstanceId method
                Class<?> firebaseInstanceIdClass = Class.forName("com.google.firebase.iid.FirebaseInstanceId");
                // getMethod throws NoSuchMethodException when the method is absent, and the catch
                // below only logs it, so start goes on without a token.
                firebaseInstanceIdClass.getMethod("getInstanceId");
                FirebaseInstanceId firebaseInstanceId = FirebaseInstanceId.getInstance();

                // The listener runs later; on success the token is stored through a new
                // RegistrationManager built with the context given to this method.
                firebaseInstanceId.getInstanceId().addOnCompleteListener(new OnCompleteListener<InstanceIdResult>() {
                    @Override
                    public void onComplete(@NonNull Task<InstanceIdResult> task) {
                        if (task.isSuccessful()) {
                            InstanceIdResult result = task.getResult();
                            String token = result.getToken();

                            RegistrationManager registrationManager = createRegistrationManager(context);
                            registrationManager.storeRegistrationId(token);
                        } else {
                            SMLog.e("SM_SDK", "Token not retrieved", task.getException());
                        }
                    }
                });
            } catch (Exception e) {
                SMLog.d("SM_SDK", "Cannot retrieve token using FirebaseInstanceId.getInstanceId(), Firebase dependency probably too old");
            }
        }
    }

    //Reload
    public void reload(final SMSettings settings, final Activity activity) {

        // Unlike start, reload replaces every setting. When the URL changes and notifications are
        // on, the new settings are applied only after a setInfo reporting them as off has
        // finished.
        try {
            final boolean hasUrlChanged = !webServiceUrl.equals(settings.WebServiceUrl);
            boolean areNotificationEnabled = this.areNotificationEnabled();

            // A new URL clears the stored custom event parameters, so sendSMEvent sends every
            // value again to the new server.
            if (hasUrlChanged) {
                final SharedPreferences preferencesEvent = this.application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = preferencesEvent.edit();
                editor.clear();
                editor.apply();

                SMEventSetInfo setInfoEvent = new SMEventSetInfo();

                // The preference is set to "false" and the setInfo is sent while the old URL and
                // keys are still in the statics, because applySettings runs only in the callback.
                if (areNotificationEnabled) {
                    StorageManager storageManager = this.getStorageManager();
                    storageManager.putPreference("NotificationEnabled", "false");
                    // Both outcomes apply the settings with notificationEnabled true, so the
                    // preference is set back to "true" even if this setInfo failed.
                    setInfoEvent.Callback = new SMCallback() {

                        @Override
                        public void onSuccess(String result) {
                            applySettings(settings, activity, true);
                        }

                        @Override
                        public void onError(int code, Exception e) {
                            applySettings(settings, activity, true);
                        }
                    };
                    this.getWebServiceManager().sendEvent(setInfoEvent);
                } else {
                    this.applySettings(settings, activity, false);
                }
            } else {
                // With an unchanged URL the current notification state is passed through
                // unchanged.
                this.applySettings(settings, activity, areNotificationEnabled);
            }
        } catch (Exception e) {
            this.sdkReady = false;
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok), e);
        }
    }

    /**
     * Replaces every configuration static, including null refresh types, then reacts to a changed
     * client id or Google application id.
     */
    void applySettings(SMSettings settings, Activity activity, boolean notificationEnabled) {
        boolean clientIdHasChanged = !clientId.equals(settings.ClientId);
        // Null-aware comparison: old null with new "x" is a change, and old "x" with new null is a
        // change because "x".equals(null) is false.
        boolean googleIdHasChanged =
                (googleApplicationId == null && settings.GoogleApplicationId != null)
                        || (googleApplicationId != null && !googleApplicationId.equals(settings.GoogleApplicationId));

        StorageManager storageManager = this.getStorageManager();

        // Same trailing slash rule as in start: "api/" is stored as "api".
        if (settings.WebServiceUrl.lastIndexOf("/") == settings.WebServiceUrl.length()-1)
            webServiceUrl = settings.WebServiceUrl.substring(0, settings.WebServiceUrl.length()-1);
        else
            webServiceUrl = settings.WebServiceUrl;

        clientId = settings.ClientId;
        privateKey = settings.PrivateKey;
        googleApplicationId = settings.GoogleApplicationId;
        clearCacheInterval = settings.ClearCacheIntervalValue;
        remoteMessageDisplayType = settings.RemoteMessageDisplayType;
        inAppMessageRefreshType = settings.InAppMessageRefreshType;
        inAppContentRefreshType = settings.InAppContentRefreshType;
        loadCacheAsynchronously = settings.LoadCacheAsynchronously;
        doNotFetchToken = settings.DoNotFetchTheToken;
        doNotListenToPush = settings.DoNotListenToThePush;

        // Readiness is recomputed with the new values, but a false result does not clear an
        // earlier true sdkReady.
        if (this.isConfigured()) {
            this.sdkReady = true;
            SMLog.i("SM_SDK", this.application.getString(R.string.sm_sdk_ok));
            // NotificationEnabled is turned back on if it was on before the reload. A new client
            // id drops the cached events.
            if (notificationEnabled)
                storageManager.putPreference("NotificationEnabled", "true");

            // A new client id drops cached events and re-sends the in-app message opt-in with the
            // new refresh type.
            if (clientIdHasChanged) {
                this.getCacheManager().clearEvents();

                // The setInfo is skipped when the Google application id also changed, since that
                // case goes through device registration below.
                if (!googleIdHasChanged)
                    this.getWebServiceManager().sendEvent(new SMEventSetInfo());

                this.enableInAppMessages(inAppMessageRefreshType);
            }

            // The stored token is cleared before registering; registerDevice starts a registration
            // only while registrationAvailable is still true.
            if (googleIdHasChanged) {
                storageManager.putPreference("RegistrationID", "");
                this.registerDevice(activity);
            }
        } else {
            SMLog.d("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok));
        }
    }
    //endregion SDK configuration

    //region Registration Manager

    boolean isRegistrationAvailable() {
        // Stays true until registerDevice starts the first registration.
        return this.registrationAvailable;
    }

    void markRegistrationUnavailable() {
        this.registrationAvailable = false;
    }

    /**
     * Registers the device to Cloud Messaging (only the first call starts a registration)
     */
    @Deprecated
    public void registerDevice(Context context) {
        try {
            // No registration is attempted when token fetching is off or the Google application id
            // is null, "" or "0".
            if (SMManager.doNotFetchToken
                    || (SMManager.googleApplicationId == null || SMManager.googleApplicationId.equals("") || SMManager.googleApplicationId.equals("0")))
                return;

            if (this.isRegistrationAvailable()) {
                SMLog.i("SM_SDK", "Starting device registration to Cloud Messaging");
                // The flag is flipped before register is called, so later calls skip registration
                // even if this one fails.
                this.markRegistrationUnavailable();
                RegistrationManager registrationManager = this.createRegistrationManager(context);
                registrationManager.register();
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_registration_not_ok), e);
        }
    }

    /**
     * Retrieves the existing GCM token (use it after the SDK registered the device)
     *
     * @return the stored token, or an empty string
     */
    public String getGCMToken() {
        // Returns the stored RegistrationID, or "" when reading it throws.
        String registrationID = "";
        try {
            registrationID = this.getStorageManager().getPreference("RegistrationID");
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_getting_token), e);
        }

        return registrationID;
    }

    /**
     * Sets the token (use it with Firebase)
     * @param token the Firebase token to store
     */
    public void setFirebaseToken(String token) {
        try {
            // Stores the token through the same RegistrationManager path used after a Firebase
            // token fetch; application must already be set.
            RegistrationManager registrationManager = this.createRegistrationManager(this.application);
            registrationManager.storeRegistrationId(token);
        } catch (Exception e) {
            SMLog.e("SM_SDK", "An error occured while seeting the token", e);
        }
    }

    //endregion Registration Manager

    //region Message Manager
    /**
     * Check if a message is waiting to be displayed
     */
    public void checkAndDisplayMessage(Intent intent, Context context) {
        // Skipping intents launched from history keeps an activity reopened from recent apps from
        // handling the same notification again.
        String messageId = intent.getStringExtra("NotificationId");

        // Only intents with a non-empty NotificationId and without the FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY flag are
        // handled.
        if (messageId != null && !messageId.equals("") && ((intent.getFlags() & Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY) != Intent.FLAG_ACTIVITY_LAUNCHED_FROM_HISTORY)) { //if messageId is not null and not empty
            NotificationManager notificationManager = this.getNotificationManager();
            // Removes the status bar notification posted under the tag messageId with id 0.
            notificationManager.cancel(messageId, 0); // Dismiss the notification

            Bundle data = intent.getExtras();
            try {
                final NotificationMessage message = new NotificationMessage(data);
                final String buttonId = data.getString("buttonId", "");

                // The message is shown in the app only when the push asks for it and no button was
                // tapped; otherwise an opened event is sent right away. context must then be an
                // Activity for the cast.
                if (data.getBoolean("DisplayMessage") && buttonId.equals("")) {
                    this.createNotificationMessageDisplayer((Activity) context).display(message);
                } else {
                    SMEventPushOpened pushOpened = new SMEventPushOpened(message.messageId, message.logicalType, message.customData);
                    this.getWebServiceManager().sendEvent(pushOpened);
                }

                // Example: buttonId "b2" with buttons "b1" and "b2" stops at "b2". Action 13 only
                // sends a click event, any other action goes to ButtonFactory, and an unmatched id
                // does nothing.
                if (!buttonId.equals("") && message.notificationButtons != null) {
                    for (SMNotificationButton button : message.notificationButtons) {
                        if (button.id.equals(buttonId)) {
                            // Action 13: only the click is reported
                            if (button.action == 13) {
                                SMEventButtonClick eventClick = new SMEventButtonClick(buttonId, button.label, message.messageId, BaseMessage.LogicalType.push, message.customData, button.data);
                                this.getWebServiceManager().sendEvent(eventClick);
                            } else {
                                this.createButtonFactory(context).onButtonClick(button, message);
                            }
                            break;
                        }
                    }
                } else if (message.mainAction != null && message.mainAction.action != 13) {
                    // Without a tapped button, a main action other than 13 is run through
                    // ButtonFactory; no main action means nothing more happens.
                    this.createButtonFactory(context).onButtonClick(message.mainAction, message);
                } else if (message.mainAction != null) {
                    // A main action with action 13 only reports a click, with empty button id and
                    // label and no button data.
                    SMEventButtonClick eventClick = new SMEventButtonClick("", "", message.messageId, BaseMessage.LogicalType.push, message.customData, null);
                    this.getWebServiceManager().sendEvent(eventClick);
                }
                // Removing the extras drops NotificationId, so a later call with the same intent
                // fails the first check and does nothing.
                intent.replaceExtras((Bundle) null);
            } catch (Exception e) {
                SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_display_message), e);
            }
        }
    }
    //endregion Message Manager

    //region SDK Methods

    //region Notifications
    public void enableNotifications() {
        try {
            // Unlike disableNotifications, this requires a ready SDK.
            if (!this.sdkReady) {
                SMLog.d("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok));
                return;
            }

            StorageManager storageManager = this.getStorageManager();

            // Idempotent: a second call finds "true" and only logs, so no duplicate setInfo is
            // sent.
            String preferenceValue = storageManager.getPreference("NotificationEnabled");
            if (!preferenceValue.equals("true")) {
                SMLog.i("SM_SDK", "Enabling notifications...");

                storageManager.putPreference("NotificationEnabled", "true");
                this.getWebServiceManager().sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i("SM_SDK", "Notifications already enabled.");
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_enabling_notifications), e);
        }
    }

    /**
     * Sends a setInfo only when the stored value is "true"; it does not check sdkReady.
     */
    public void disableNotifications() {
        try {
            StorageManager storageManager = this.getStorageManager();

            String preferenceValue = storageManager.getPreference("NotificationEnabled");
            if (preferenceValue.equals("true")) {
                SMLog.i("SM_SDK", "Disabling notifications...");

                storageManager.putPreference("NotificationEnabled", "false");
                this.getWebServiceManager().sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i("SM_SDK", "Notifications already disabled.");
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_disabling_notifications), e);
        }
    }

    public boolean areNotificationEnabled() {
        boolean notificationEnabled = false;

        try {
            StorageManager storageManager = this.getStorageManager();

            // Any stored value other than "true", including "" when none was set, reads as
            // disabled.
            notificationEnabled = storageManager.getPreference("NotificationEnabled").equals("true");
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_getting_notification_status), e);
        }

        return notificationEnabled;
    }

    public void setNotificationSmallIcon(int imageRessourceId) {
        this.notificationSmallIcon = imageRessourceId;
    }

    public int getNotificationSmallIcon() {
        return this.notificationSmallIcon;
    }

    public void setNotificationLargeIcon(int imageRessourceId) {
        this.notificationLargeIcon = imageRessourceId;
    }

    public Bitmap getNotificationLargeIcon() {
        Bitmap notificationIcon = null;
        try {
            // Decoded again on every call; returns null when decoding throws.
            notificationIcon = BitmapFactory.decodeResource(this.application.getResources(), this.notificationLargeIcon);
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_decoding_notification_icon), e);
        }
        return notificationIcon;
    }

    public void displayLastReceivedRemotePushNotification(Activity activity) {
        // Shows the cached notification through a new displayer; an empty cache does nothing.
        try {
            NotificationMessage lastNotification = this.getCacheManager().getNotificationCache();
            if (lastNotification != null) {
                this.createNotificationMessageDisplayer(activity).display(lastNotification);
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_display_message), e);
        }
    }

    public HashMap<String, String> getLastRemotePushNotification() {
        // Returns null, not an empty map, when no notification is cached or reading fails;
        // otherwise the map holds "id" and "title".
        HashMap<String, String> notificationInfos = null;

        try {
            NotificationMessage lastNotification = this.getCacheManager().getNotificationCache();
            if (lastNotification != null) {
                notificationInfos = new HashMap<String, String>();
                notificationInfos.put("id", lastNotification.messageId);
                notificationInfos.put("title", lastNotification.notificationTitle);
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_getting_last_notification), e);
        }

        return notificationInfos;
    }

    public SMRemoteMessageDisplayType getRemoteMessagesDisplayType() {
        return SMManager.remoteMessageDisplayType;
    }

    /**
     * Read-only here; pendingCount is not changed in this class.
     */
    int getPendingCount() {
        return this.pendingCount;
    }

    @Deprecated
    public void setNotificationCallback(SMNotificationCallback callback) {
        this.notificationCallback = callback;
    }

    public void displayNotification(final Context context, final Intent intent){
        try {
            // Each push is handed to a new PushManager; its exceptions are logged, not rethrown.
            PushManager pushManager = this.createPushManager();
            pushManager.handlePush(intent, context);
        } catch (Exception ex) {
            SMLog.e("SM_SDK", "An error occured while treating the push.", ex);
        }
    }

    //endregion Notifications

    //region InAppMessage
    public void enableInAppMessages(SMInAppRefreshType type) {
        try {
            // Requires a ready SDK. applySettings calls this right after setting sdkReady to true.
            if (!this.sdkReady) {
                SMLog.d("SM_SDK", this.application.getString(R.string.sm_error_sdk_not_ok));
                return;
            }

            StorageManager storageManager = this.getStorageManager();
            String enabled = storageManager.getPreference("InAppMessageEnabled");
            // The opt-out and setInfo events go out only on the first switch from not enabled, so
            // repeated calls do not repeat them.
            if (!enabled.equals("true")) {
                SMLog.i("SM_SDK", "Enabling In-App messages..");
                WebServiceManager webService = this.getWebServiceManager();
                storageManager.putPreference("InAppMessageEnabled", "true");

                webService.sendEvent(new SMEventInAppOptOut());
                webService.sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i("SM_SDK", "In-App messages already enabled.");
            }
            // The refresh type is stored and messages are fetched on every call, even when in-app
            // messages were already enabled.
            storageManager.putPreference("InAppMessageRefreshType", type.toString());
            SMManager.inAppMessagesEnabled = true;
            SMManager.inAppMessageRefreshType = type;

            this.createInAppMessageManager().fetchMessages(this.application);
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_enabling_iam), e);
        }
    }

    public boolean areInAppMessagesEnabled() {
        boolean enabled;
        try {
            StorageManager storageManager = this.getStorageManager();
            // Reads the stored preference, not the inAppMessagesEnabled static, so it reflects the
            // choice saved on disk.
            enabled = storageManager.getPreference("InAppMessageEnabled").equals("true");
        } catch (Exception e) {
            enabled = false;
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_getting_iam_status), e);
        }
        return enabled;
    }

    public void disableInAppMessages() {
        try {
            StorageManager storageManager = this.getStorageManager();
            WebServiceManager webService = this.getWebServiceManager();

            String preferenceValue = storageManager.getPreference("InAppMessageEnabled");
            if (preferenceValue.equals("true")) {
                SMLog.i("SM_SDK", "Disabling In-App messages...");
                storageManager.putPreference("InAppMessageEnabled", "false");
                // "None" is the name of SMInAppRefreshType.None, so the stored value stays
                // parseable by valueOf.
                storageManager.putPreference("InAppMessageRefreshType", "None");
                SMManager.inAppMessagesEnabled = false;
                SMManager.inAppMessageRefreshType = SMInAppRefreshType.None;
                webService.sendEvent(new SMEventInAppOptOut());
                webService.sendEvent(new SMEventSetInfo());
            } else {
                SMLog.i("SM_SDK", "In-App messages already disabled.");
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_disabling_iam), e);
        }
    }

    /**
     * A new InAppMessageManager is built for each display request.
     */
    public void displayMessage(String messageId, Activity currentActivity) {
        try {
            InAppMessageManager inAppMessageManager = this.createInAppMessageManager();
            inAppMessageManager.showMessage(messageId, currentActivity);
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_display_message), e);
        }
    }
    //endregion InAppMessage

    //region In App Content
    public ArrayList<SMInAppContent> getInAppContents(String feed, SMContentType type, int maxNumberItems) {
        ArrayList<SMInAppContent> inAppContentList;

        // Synchronous form: returns an empty list, not null, when loading throws.
        try {
            InAppContentManager inAppContentManager = this.getInAppContentManager();
            inAppContentList = inAppContentManager.getContents(feed, type, maxNumberItems);
        } catch (Exception e) {
            inAppContentList = new ArrayList<SMInAppContent>();
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_iac_get_contents), e);
        }
        return inAppContentList;
    }

    public void getInAppContents(String feed, SMContentType type, int maxNumberItems, final SMInAppContentReturn callback) {
        try {
            InAppContentManager inAppContentManager = this.getInAppContentManager();
            // Asynchronous form: the result is cast to a content list unchecked, and a null
            // callback is allowed.
            inAppContentManager.loadContents(feed, type, maxNumberItems, new GlobalCallback() {

                @Override
                public void onAfterProcess(Object result) {
                    if (callback != null)
                        callback.onRetrieve((ArrayList<SMInAppContent>) result);

                }
            });
        } catch (Exception e) {
            // Here the callback receives null on failure, unlike the empty list returned by the
            // synchronous form.
            if (callback != null)
                callback.onRetrieve(null);
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_iac_get_contents), e);
        }
    }

    public void setInAppContentAsSeen(SMInAppContent content) {
        try {
            // Already seen content sends nothing; otherwise it is marked as displayed before its
            // opened event is sent.
            if (!content.seen) {
                InAppContentManager inAppContentManager = this.getInAppContentManager();
                inAppContentManager.markAsDisplayed(content);

                SMEventPushOpened eventPushOpened = this.createPushOpenedEvent(content.messageId, content.customData, content.displayMode);
                this.getWebServiceManager().sendEvent(eventPushOpened);
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_iac_mark_seen), e);
        }
    }

    public void executeLinkAction(Context context, SMLink link, SMInAppContent content) {
        // Link handling goes through the same ButtonFactory path used for notification buttons.
        try {
            this.createButtonFactory(context).onButtonClick(link, content);
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_iac_execute_link), e);
        }
    }
    //endregion In App Content

    //region Location
    /**
     * Enables the geolocation function (It will have no effect if geolocation wasn't activated on the start of the SDK)
     */
    public void enableGeolocation () {
        // Both flags must be true; the Plot library is then checked by reflection before it is
        // used.
        if (SMManager.geolocationConfigured && SMManager.geolocationAvailable) {
            try {
                // Throws ClassNotFoundException when the Plot library is missing
                Class.forName("com.plotprojects.retail.android.Plot");

                // Enabling an already enabled Plot does nothing, so the preference and the setInfo
                // change only on an actual switch.
                if (!Plot.isEnabled()) {
                    Plot.enable();
                    SMLog.i("SM_SDK", "Geolocation enabled");

                    StorageManager storageManager = this.getStorageManager();

                    // Stored as "1", mirrored by "0" in disableGeolocation.
                    storageManager.putPreference("SMLocationEnabled", "1");

                    SMEventSetInfo setInfo = new SMEventSetInfo();
                    this.getWebServiceManager().sendEvent(setInfo);
                }
            } catch (ClassNotFoundException e) {
                SMLog.d("SM_SDK", "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d("SM_SDK", "WARNING: You cannot enable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Disables the geolocation function (It will have no effect if geolocation wasn't activated on the start of the SDK)
     */
    public void disableGeolocation() {
        if (SMManager.geolocationConfigured && SMManager.geolocationAvailable) {
            try {
                // Throws ClassNotFoundException when the Plot library is missing
                Class.forName("com.plotprojects.retail.android.Plot");

                // Mirrors enableGeolocation: only an actual switch from enabled stores "0" and
                // sends a setInfo.
                if (Plot.isEnabled()) {
                    Plot.disable();
                    SMLog.i("SM_SDK", "Geolocation disabled");

                    StorageManager storageManager = this.getStorageManager();

                    storageManager.putPreference("SMLocationEnabled", "0");

                    SMEventSetInfo setInfo = new SMEventSetInfo();
                    this.getWebServiceManager().sendEvent(setInfo);
                }
            } catch (ClassNotFoundException e) {
                SMLog.d("SM_SDK", "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
            }
        } else {
            SMLog.d("SM_SDK", "WARNING: You cannot disable geolocation if it wasn't activated on SMSettings when starting the SDK");
        }
    }

    /**
     * Checks if the geolocation feature is enabled (It will have no effect if geolocation wasn't activated on the start of the SDK)
     * @return true if geolocation is enabled, false otherwise
     */
    public boolean isGeolocationEnabled() {
        boolean geolocationEnabled = false;

        // Returns false when geolocation is not configured or available, when the Plot library is
        // missing, or when the call throws.
        if (SMManager.geolocationConfigured && SMManager.geolocationAvailable) {
            try {
                // Throws ClassNotFoundException when the Plot library is missing
                Class.forName("com.plotprojects.retail.android.Plot");

                geolocationEnabled = Plot.isEnabled();
            } catch (ClassNotFoundException e) {
                SMLog.d("SM_SDK", "WARNING: The SDK tried use geolocation but it cannot find the necessary API. Are you missing a dependency to plot-android from PlotProjects? (cf. document 'Using the SDK')");
            } catch (Exception e) {
                SMLog.e("SM_SDK", "WARNING: an error occured when using the PlotProjects API.", e);
            }
        }

        return geolocationEnabled;
    }

    //endregion Location
    //endregion SDK Methods

    //region Device Manager
    @Deprecated
    public void sendDeviceInfos() { }

    public void sendDeviceInfos(SMDeviceInfos deviceInfo) {
        try {
            // A null argument does nothing. Only the external id is tracked, and it must be
            // non-null, since filterChangedInfos calls equals on it.
            if (deviceInfo != null) {
                HashMap<String, String> deviceInfos = new HashMap<String, String>();
                deviceInfos.put("SMExternalId", deviceInfo.ExternalId);

                // Example: stored SMExternalId "u1" with new "u2" stores "u2" and sends one
                // setInfo, while "u1" again sends nothing.
                HashMap<String, String> filteredInfos = this.filterChangedInfos(deviceInfos);
                if (filteredInfos.size() > 0) {
                    this.storeInfos(filteredInfos);

                    SMEventSetInfo setInfo = new SMEventSetInfo();
                    this.getWebServiceManager().sendEvent(setInfo);
                }
            }
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_sending_event), e);
        }
    }

    //endregion Device Manager

    @Deprecated
    public void sendEvent(SMEvent event) {
        // Sends with no readiness check, no deduplication and no exception handling.
        this.getWebServiceManager().sendEvent(event);
    }

    /**
     * Replaces the application without touching the lifecycle callbacks registered in start.
     */
    public void setApplication(Application application) {
        this.application = application;
    }

    public void sendSMEvent(SMEvent event) {
        try {
            // Only user custom events with data are deduplicated; every other event is sent
            // unconditionally.
            if(event.actionType == SMEventActionEnum.UserCustomEvent && event.Data != null) {
                boolean paramsNotChanged = true;

                SharedPreferences preferencesEvent = this.application.getSharedPreferences("SMEventParams", Context.MODE_PRIVATE);

                SharedPreferences.Editor editor = preferencesEvent.edit();
                for(Map.Entry<String, String> entry : event.Data.entrySet()){
                    // A value counts as changed when it differs from the stored one, with ""
                    // standing in for a missing key. Example: stored "gold" and sent "gold" skips
                    // the event, while "silver" is stored and sent. Values must be non-null.
                    if(!entry.getValue().equals(preferencesEvent.getString(entry.getKey(), ""))){
                        editor.putString(entry.getKey(), entry.getValue());
                        paramsNotChanged = false;
                    }
                }


                // An empty data map also leaves paramsNotChanged true, so such an event is not
                // sent.
                if(paramsNotChanged){
                    SMLog.i("SM_SDK", "No value changed since the last time they were sent so this custom event will not be sent");
                    return;
                }

                // Changed values are saved before the event is handed to the web service, whether
                // or not its sending later succeeds.
                editor.apply();
            }

            this.getWebServiceManager().sendEvent(event);
        } catch (Exception e) {
            SMLog.e("SM_SDK", this.application.getString(R.string.sm_error_sending_event), e);
        }

    }
}
