/*
 * Runs the push SDK's user-facing jobs end to end against the test push server, after PushSdkTest
 * has started the app and registered the device. Pushes are built by push() and broadcast by
 * deliver(), which returns the first notification posted. A tap is imitated by building the
 * activity from the intent saved inside a PendingIntent. Each test then checks the screen shown
 * and polls the server with waitForEvent for the event the SDK reports. Screens that one activity
 * starts are read with getNextStartedActivity and built by the test itself.
 */
package com.melvarel.sdk;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;

/** The push SDK's jobs, from the app's start against the push stand-in. */
public class PushJobsTest extends PushSdkTest {

    @Test
    public void startRegistersTheDeviceWithItsTokenAndStoresItsId() throws Exception {
        // Exactly one device is registered, keyed by the id that the SDK stored under SMUniqueID
        // in its preferences.
        assertEquals(1, server.devices().size());
        assertTrue(server.devices().containsKey(deviceId()));
        JSONObject info = new JSONObject(server.devices().get(deviceId()));
        assertEquals("Android", info.getString("PlatformName"));
        assertEquals("2.1.0", info.getString("SDKVersion"));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), info.getString("DeviceToken"));
        NotificationManager notifications = app.getSystemService(NotificationManager.class);
        // Both notification channels already exist after start, before any push arrives.
        assertNotNull(notifications.getNotificationChannel("SMChannel001"));
        assertNotNull(notifications.getNotificationChannel("SMChannel002"));
    }

    @Test
    public void pushToTheReceiverPostsANotificationAndSendsPushReceived() throws Exception {
        // Type 0 with pushType 1 and no buttons is a plain text push; its title and body come from
        // the aps alert that push() builds.
        Notification notification = deliver(push("m1", 0, 1, null));

        assertEquals("New books", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("Three new titles this week", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // waitForEvent polls until the server holds at least one event with this Action and
        // returns the first one.
        assertEquals("m1", waitForEvent("PushReceived").getString("PushID"));
    }

    @Test
    public void tapShowsTheMessageInADialogAndSendsPushOpened() throws Exception {
        Notification notification = deliver(push("m2", 0, 1, null));

        // getSavedIntent recovers the intent wrapped in the notification's PendingIntent, and
        // building the activity with it stands in for the tap.
        Intent tap = shadowOf(notification.contentIntent).getSavedIntent();
        Robolectric.buildActivity(SMNotificationActivity.class, tap).setup();
        // The dialog is not there at once after setup, so the test polls until Robolectric records
        // one.
        waitFor(() -> ShadowDialog.getLatestDialog() != null);

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New books", ((TextView) dialog.findViewById(R.id.sm_dialog_title)).getText().toString());
        assertEquals("Three new titles this week", ((TextView) dialog.findViewById(R.id.sm_dialog_message)).getText().toString());
        assertEquals("m2", waitForEvent("PushOpened").getString("PushID"));
    }

    @Test
    public void tapOnAWebPushOpensTheWebScreen() throws Exception {
        // With type 2, push() puts the offer URL into the message body, and the web screen is
        // expected to load that URL.
        Notification notification = deliver(push("m3", 2, 1, null));

        SMNotificationActivity tapped = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        // The tap screen starts SMViewActivity instead of showing a dialog; the test only reads
        // the started intent, so it builds that activity next.
        Intent screen = shadowOf(tapped).getNextStartedActivity();
        assertEquals(SMViewActivity.class.getName(), screen.getComponent().getClassName());

        SMViewActivity view = Robolectric.buildActivity(SMViewActivity.class, screen).setup().get();
        assertEquals("http://localhost/offer.html", shadowOf((WebView) view.webView).getLastLoadedUrl());
        assertEquals("m3", waitForEvent("PushOpened").getString("PushID"));
    }

    @Test
    public void tapOnAMapPushOpensTheMapWithItsMarkers() throws Exception {
        // With type 4 the body is the MARKERS JSON: one marker at latitude 40.4, longitude -3.7,
        // titled "Madrid shop".
        Notification notification = deliver(push("m6", 4, 1, null));

        SMNotificationActivity tapped = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.contentIntent).getSavedIntent()).setup().get();
        SMMapActivity map = Robolectric.buildActivity(SMMapActivity.class, shadowOf(tapped).getNextStartedActivity()).setup().get();

        assertNotNull(map.map);
        // The map screen's message content holds the parsed markers as an SMMapMarker array.
        SMMapMarker marker = ((SMMapMarker[]) map.inAppMessage.content)[0];
        assertEquals("Madrid shop", marker.title);
        // A delta of 0 requires -3.7 to survive parsing exactly.
        assertEquals(-3.7, marker.longitude, 0);
        assertEquals("New books", map.getTitle().toString());
        assertEquals("m6", waitForEvent("PushOpened").getString("PushID"));
    }

    @Test
    public void buttonActionRunsAndIsReported() throws Exception {
        // Collects local broadcasts of the action that the button's value names, to prove the
        // button action ran.
        List<Intent> broadcasts = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                broadcasts.add(intent);
            }
        }, new IntentFilter("com.beldaza.reader.OPEN_STORE"));
        // pushType 0 with a button list gives the notification an action button; action 7
        // broadcasts the intent action given in value.
        Notification notification = deliver(push("m4", 0, 0,
                "[{\"label\":\"Store\",\"id\":\"b1\",\"type\":0,\"action\":7,\"value\":\"com.beldaza.reader.OPEN_STORE\"}]"));

        // Opening the activity from the first action's intent stands in for pressing the button,
        // not the notification body.
        Robolectric.buildActivity(SMNotificationActivity.class, shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup();

        // The button broadcast happened exactly once.
        assertEquals(1, broadcasts.size());
        JSONObject click = waitForEvent("ClickButton");
        assertEquals("b1", click.getString("BtnID"));
        assertEquals("Store", click.getString("BtnLabel"));
        assertEquals("m4", click.getString("PushID"));
    }

    @Test
    public void loginAndLogoutEventsReachTheServer() throws Exception {
        // These fields travel as the event's Data object, as the logout assertion reads back.
        Hashtable<String, String> fields = new Hashtable<>();
        fields.put("CODIGO_USUARIO", "u-7");
        List<String> answers = new ArrayList<>();
        // Records each callback's outcome, so both the success path and any error code show up in
        // one list.
        SMCallback callback = new SMCallback() {
            @Override
            public void onSuccess(String result) {
                answers.add("ok");
            }

            @Override
            public void onError(int code, Exception exception) {
                answers.add("error " + code);
            }
        };

        SMManager.getInstance().sendSMEvent(new SMEventUserLogin("reader@example.com", fields, callback));
        SMManager.getInstance().sendSMEvent(new SMEventUserLogout("reader@example.com", fields, callback));

        JSONObject login = waitForEvent("UserLogin");
        JSONObject logout = waitForEvent("UserLogout");
        assertEquals("reader@example.com", login.getString("Email"));
        assertEquals("u-7", logout.getJSONObject("Data").getString("CODIGO_USUARIO"));
        assertEquals(deviceId(), login.getString("DeviceID"));
        // Callbacks may arrive after the server has stored the events, so the test waits for both
        // before comparing.
        waitFor(() -> answers.size() == 2);
        assertEquals("[ok, ok]", answers.toString());
    }

    @Test
    public void eventSentOfflineIsStoredAndSentWhenTheNetworkReturns() throws Exception {
        Robolectric.buildActivity(SMNotificationActivity.class).setup();
        ConnectivityManager connectivity = app.getSystemService(ConnectivityManager.class);
        // The online network is kept so that it can be restored after the offline part.
        NetworkInfo online = connectivity.getActiveNetworkInfo();
        // A disconnected Wi-Fi network makes the SDK see no connection.
        shadowOf(connectivity).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, false, NetworkInfo.State.DISCONNECTED));

        SMManager.getInstance().sendSMEvent(new SMEventUserLogin("reader@example.com", null, null));
        // Offline, the event goes into the cache, and nothing reaches the server.
        assertEquals(1, SMManager.getInstance().getCacheManager().getEvents().size());
        assertTrue(events("UserLogin").isEmpty());

        shadowOf(connectivity).setActiveNetworkInfo(online);
        // Restoring the network alone is not enough: the connectivity broadcast is what makes the
        // SDK resend its cached events.
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));

        // TryCount 2 shows that the failed offline attempt counted as the first try.
        assertEquals(2, waitForEvent("UserLogin").getInt("TryCount"));
        // Once the resend succeeds, the cache empties.
        waitFor(() -> SMManager.getInstance().getCacheManager().getEvents().isEmpty());
    }

    @Test
    public void inAppMessagesAreFetchedAndShownWhenEnabled() throws Exception {
        // The server now holds one in-app message, iam1, for the SDK to fetch.
        server.addInAppMessage("iam1", "{\"id\":\"iam1\",\"title\":\"Summer sale\",\"body\":\"Half price on classics\",\"type\":0}");
        List<SMInAppMessage> received = new ArrayList<>();
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The extra is an Object array whose items are SMInAppMessage.
                for (Object message : (Object[]) intent.getSerializableExtra("SMDataInAppMessages")) received.add((SMInAppMessage) message);
            }
        }, new IntentFilter("SMReceivedInAppMessage"));

        // Enabling in-app messages with a refresh interval makes the SDK fetch them, which the
        // test sees through the local broadcast.
        SMManager.getInstance().enableInAppMessages(SMInAppRefreshType.Minutely);
        waitFor(() -> !received.isEmpty());
        assertEquals("Summer sale", received.get(0).title);
        // The fetch also reports a PushReceived event, marked with IsIAM true.
        assertTrue(waitForEvent("PushReceived").getBoolean("IsIAM"));

        SMNotificationActivity activity = Robolectric.buildActivity(SMNotificationActivity.class).setup().get();
        // A message fetched earlier is shown by its id on the given activity as the SDK's dialog.
        SMManager.getInstance().displayMessage("iam1", activity);
        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("Half price on classics", ((TextView) dialog.findViewById(R.id.sm_dialog_message)).getText().toString());
    }

    @Test
    public void answerScreenSendsATextAnswer() throws Exception {
        // Button action 8 opens the answer screen; its value is left empty.
        Notification notification = deliver(push("m5", 0, 0,
                "[{\"label\":\"Answer\",\"id\":\"b8\",\"type\":0,\"action\":8,\"value\":\"\"}]"));
        SMNotificationActivity tapped = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup().get();
        // Pressing the button starts SMResponseActivity, which the test then builds with that
        // intent.
        Intent answer = shadowOf(tapped).getNextStartedActivity();

        SMResponseActivity screen = Robolectric.buildActivity(SMResponseActivity.class, answer).setup().get();
        ((TextView) screen.findViewById(R.id.textField)).setText("Yes, more classics please");
        // Clicking the validation menu item sends the typed text as a MediaEvent.
        shadowOf(screen).clickMenuItem(R.id.sm_action_response_validation);

        JSONObject media = waitForEvent("MediaEvent");
        assertEquals("Yes, more classics please", media.getString("MediaText"));
        assertEquals("b8", media.getString("BtnID"));
        assertEquals("m5", media.getString("PushID"));
        // After sending, the answer screen finishes itself.
        assertTrue(screen.isFinishing());
    }

    @Test
    public void answerScreenUploadsAPictureAndSendsItsName() throws Exception {
        // The storage permission is granted before the picture flow begins.
        shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Notification notification = deliver(push("m7", 0, 0,
                "[{\"label\":\"Photo\",\"id\":\"b9\",\"type\":0,\"action\":9,\"value\":\"\"}]"));
        SMNotificationActivity tapped = Robolectric.buildActivity(SMNotificationActivity.class,
                shadowOf(notification.actions[0].actionIntent).getSavedIntent()).setup().get();
        SMResponseActivity screen = Robolectric.buildActivity(SMResponseActivity.class, shadowOf(tapped).getNextStartedActivity()).setup().get();

        // The gallery button must start an ACTION_PICK for a result; the test answers that request
        // itself.
        screen.findViewById(R.id.takePictureFromGallery).performClick();
        Intent pick = shadowOf(screen).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        Uri picture = Uri.parse("content://media/external/images/media/7");
        // An 8 by 6 PNG is served for the picked URI, so the screen can read real image bytes
        // through the content resolver.
        Bitmap bitmap = Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, png);
        shadowOf(app.getContentResolver()).registerInputStreamSupplier(picture, () -> new ByteArrayInputStream(png.toByteArray()));
        // Delivering the pick result gives the screen the chosen picture before the answer is
        // sent.
        shadowOf(screen).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));
        shadowOf(screen).clickMenuItem(R.id.sm_action_response_validation);

        JSONObject media = waitForEvent("MediaEvent");
        // One picture reached the server for this device, and the event names it by its path under
        // /Medias/<deviceId>/.
        assertEquals(1, server.media(deviceId()).size());
        assertTrue(media.getJSONArray("Medias").getString(0).endsWith("/Medias/" + deviceId() + "/1.jpg"));
        assertEquals("b9", media.getString("BtnID"));
    }
}
