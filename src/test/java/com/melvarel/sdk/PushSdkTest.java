package com.melvarel.sdk;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.shopserver.PushServer;
import com.beldaza.shopserver.ShopServer;
import com.google.firebase.iid.FirebaseInstanceId;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Starts the app as AppTestSupport does (the Application, the SDK pointed at the stand-in, then the launcher), on a
 * fresh SDK state for every test; the user then leaves the app, so pushes arrive in the background.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class PushSdkTest {
    PushServer server;
    Application app;

    @Before
    public void startSdk() throws Exception {
        resetSdk();
        AppTestSupport.start();
        server = ShopServer.push();
        app = RuntimeEnvironment.getApplication();
        AppTestSupport.startLauncher();
        AppTestSupport.finish();
        // The device is registered with the token that its start fetched (which turned notifications on), and no event
        // waits to be sent.
        waitFor(() -> !deviceId().isEmpty() && server.devices().get(deviceId()).contains(FirebaseInstanceId.getInstance().getToken())
                && SMManager.getInstance().getCacheManager().getEvents().isEmpty());
    }

    @After
    public void stopServer() {
        ShopServer.stop();
    }

    String deviceId() {
        return app.getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE).getString("SMUniqueID", "");
    }

    /** The events of one action that reached the server. */
    List<JSONObject> events(String action) throws Exception {
        List<JSONObject> found = new ArrayList<>();
        for (String event : server.events()) {
            JSONObject json = new JSONObject(event);
            if (json.getString("Action").equals(action)) found.add(json);
        }
        return found;
    }

    JSONObject waitForEvent(String action) throws Exception {
        waitFor(() -> !events(action).isEmpty());
        return events(action).get(0);
    }

    static final String MARKERS = "[{\\\"lat\\\":40.4,\\\"lng\\\":-3.7,\\\"title\\\":\\\"Madrid shop\\\",\\\"desc\\\":\\\"Open daily\\\"}]";

    /** A push as the push provider hands it to the manifest's receiver. */
    static Bundle push(String id, int type, int pushType, String buttons) {
        Bundle data = new Bundle();
        data.putString("aps", "{\"alert\":{\"title\":\"New books\",\"body\":\"Three new titles this week\"}}");
        data.putString("pushType", String.valueOf(pushType));
        data.putString("sm", "{\"id\":\"" + id + "\",\"title\":\"New books\",\"body\":\""
                + (type == 2 ? "http://localhost/offer.html" : type == 4 ? MARKERS : "Three new titles this week") + "\",\"type\":" + type + "}");
        if (buttons != null) data.putString("btn", buttons);
        return data;
    }

    /** Delivers the push to the receivers registered for it, and returns the notification posted. */
    Notification deliver(Bundle push) {
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(push));
        NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor(() -> !shadowOf(manager).getAllNotifications().isEmpty());
        return shadowOf(manager).getAllNotifications().get(0);
    }

    /**
     * The SDK keeps its state in statics, which outlive one test's application (AppTestSupport.start replaces its
     * address, keys and managers). A tap opens the SDK's own notification screen, which the tests tap through.
     */
    static void resetSdk() {
        SMManager.encryptionKey = "";
        SMManager.clearCacheInterval = SMClearCache.Auto;
        SMManager.inAppMessageRefreshType = SMInAppRefreshType.None;
        SMManager.inAppContentRefreshType = SMInAppRefreshType.None;
        SMManager.firstSetInfoSent = false;
        SMManager.inAppMessagesEnabled = false;
        SMManager.inAppContentsEnabled = false;
        SMManager.NOTIFICATION_ACTIVITY = SMNotificationActivity.class;
        ApplicationStateHandler.startedActivityCount = 0;
        ApplicationStateHandler.currentActivity = null;
        SMManager manager = SMManager.getInstance();
        manager.sdkReady = false;
        manager.reloadPending = false;
    }
}
