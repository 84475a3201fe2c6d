/*
 * Checks the rules beneath the push jobs without the full flows: the shape of each event's JSON,
 * the JWT, when the cache clears and in-app messages are fetched, and how a push payload is read.
 * Sent captures each request's endpoint and body instead of sending it, so the JSON can be
 * inspected directly. Classes that depend on time are subclassed to override getCurrentDate, which
 * lets a test set the clock and step it by single milliseconds around a limit. The last two tests
 * check parsing of a push bundle and the dialog shown for a push of unknown type.
 */
package com.melvarel.sdk;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.util.Base64;
import android.widget.TextView;

import com.google.firebase.iid.FirebaseInstanceId;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;

/** The rules the push jobs rest on: the event JSON, the JWT, cache expiry, fetch timing and the push payload. */
public class PushRulesTest extends PushSdkTest {

    /** Keeps what sendEvent would send instead of sending it. */
    static class Sent extends WebServiceManager {
        /**
         * These lists hold the endpoint and parsed body of each request in call order, so tests
         * index them by send order.
         */
        final List<String> endPoints = new ArrayList<>();
        final List<JSONObject> bodies = new ArrayList<>();

        Sent(Context context) {
            super(context);
        }

        /**
         * Records the request instead of sending it; postData must be a JSON string, otherwise the
         * AssertionError fails the test.
         */
        @Override
        void sendRequest(String endPoint, String httpMethod, Object postData, String friendlyName, SMCallback completionHandler,
                         String extraParams, boolean persistent, boolean synchronously) {
            endPoints.add(endPoint);
            try {
                bodies.add(new JSONObject((String) postData));
            } catch (Exception e) {
                throw new AssertionError(e);
            }
        }
    }

    /**
     * Collects the keys in iteration order; the key-order assertion relies on JSONObject keeping
     * insertion order.
     */
    static List<String> keys(JSONObject json) {
        List<String> keys = new ArrayList<>();
        for (Iterator<String> it = json.keys(); it.hasNext(); ) keys.add(it.next());
        return keys;
    }

    @Test
    public void eventJsonCarriesTheKeysOfItsActionThenTheCommonOnes() throws Exception {
        Sent sent = new Sent(app);
        Hashtable<String, String> data = new Hashtable<>();
        data.put("shop", "es");
        Hashtable<String, String> buttonData = new Hashtable<>();
        buttonData.put("isbn", "9780000000011");
        // A button click carries both push-level data and button-level data; the button data
        // appears under BtnData.
        sent.sendEvent(new SMEventButtonClick("b1", "Buy", "m1", BaseMessage.LogicalType.push, data, buttonData));
        SMEventMedia media = new SMEventMedia("b2", "m2", BaseMessage.LogicalType.push, null, null, "a text answer");
        // mediaName holds a JSON array string, which the body carries as the parsed Medias array.
        media.mediaName = "[\"pictures/1.jpg\"]";
        sent.sendEvent(media);
        // An opened in-app content with a display mode; it is sent to /Events with IsIAC set.
        sent.sendEvent(new SMEventPushOpened("c1", null, SMInAppContent.DisplayMode.UntilReplaced));
        sent.sendEvent(new SMEventSetInfo());

        JSONObject click = sent.bodies.get(0);
        // The action's own keys come first, then the common ones: DeviceID, Time, LastTry and
        // TryCount.
        assertEquals("[Data, BtnLabel, BtnData, BtnID, PushID, Action, DeviceID, Time, LastTry, TryCount]", keys(click).toString());
        assertEquals("ClickButton", click.getString("Action"));
        assertEquals("9780000000011", click.getJSONObject("BtnData").getString("isbn"));
        assertEquals(deviceId(), click.getString("DeviceID"));
        // A first send counts as try 1.
        assertEquals(1, click.getInt("TryCount"));

        JSONObject answer = sent.bodies.get(1);
        assertFalse(answer.has("BtnLabel"));
        assertEquals("pictures/1.jpg", answer.getJSONArray("Medias").getString(0));
        assertEquals("a text answer", answer.getString("MediaText"));

        JSONObject opened = sent.bodies.get(2);
        assertTrue(opened.getBoolean("IsIAC"));
        // The display mode is sent as the enum's ordinal.
        assertEquals(SMInAppContent.DisplayMode.UntilReplaced.ordinal(), opened.getInt("DisplayMode"));
        assertEquals("/Events", sent.endPoints.get(2));

        JSONObject setInfo = sent.bodies.get(3);
        // SetInfo goes to the device registration endpoint and carries the current token and
        // opt-out flags.
        assertEquals("/Devices/Register", sent.endPoints.get(3));
        assertEquals(FirebaseInstanceId.getInstance().getToken(), setInfo.getString("DeviceToken"));
        assertEquals("0", setInfo.getString("OptOut"));
        assertEquals("1", setInfo.getString("IAMOptOut"));
    }

    @Test
    public void eventThatTheServerRefusesStaysStoredForARetry() throws Exception {
        // With a key that does not match, the server rejects the signed request; the test expects
        // 401.
        SMManager.privateKey = "another key";
        List<Integer> errors = new ArrayList<>();
        SMManager.getInstance().sendSMEvent(new SMEventUserLogin("reader@example.com", null, new SMCallback() {
            @Override
            public void onSuccess(String result) {
            }

            @Override
            public void onError(int code, Exception exception) {
                errors.add(code);
            }
        }));

        waitFor(() -> !errors.isEmpty());
        assertEquals(401, (int) errors.get(0));
        // The refused event stays as the first cached event, so it can be retried later.
        assertEquals(SMEventActionEnum.UserLogin, SMManager.getInstance().getCacheManager().getEvents().get(0).getActionType());
    }

    @Test
    public void jwtIsSignedWithThePrivateKeyForTheUrlAndMethodAndLastsFiveSeconds() throws Exception {
        CryptographyHelper helper = new CryptographyHelper() {
            @Override
            Date getCurrentDate() {
                // 1,000,500 ms becomes 1000 s in the claims once truncated, which is why nbf and
                // iat are 1000 and exp is 1005.
                return new Date(1_000_500L);
            }
        };
        String[] jwt = helper.createJwt("secret", "client", "http://localhost/api/Events/d1", "POST").split("\\.");

        // The JWT parts are base64url without padding or line breaks, so they are decoded with
        // these flags.
        int flags = Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP;
        assertEquals("HS256", new JSONObject(new String(Base64.decode(jwt[0], flags), StandardCharsets.UTF_8)).getString("alg"));
        JSONObject claims = new JSONObject(new String(Base64.decode(jwt[1], flags), StandardCharsets.UTF_8));
        assertEquals("2.1.0", claims.getString("iss"));
        assertEquals("client", claims.getString("aud"));
        assertEquals(1000, claims.getInt("nbf"));
        assertEquals(1000, claims.getInt("iat"));
        assertEquals(1005, claims.getInt("exp"));
        assertEquals("http://localhost/api/Events/d1", claims.getString("url"));
        assertEquals("POST", claims.getString("method"));
        // The signature is recomputed as HMAC-SHA256 of header.payload with the same secret and
        // must match the third part byte for byte.
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec("secret".getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
        assertArrayEquals(mac.doFinal((jwt[0] + "." + jwt[1]).getBytes(StandardCharsets.UTF_8)), Base64.decode(jwt[2], flags));
    }

    @Test
    public void cacheDropsInAppMessagesOlderThanItsIntervalOnceADayIsPast() {
        long day = 24L * 60 * 60 * 1000;
        // The clock sits in an array so that the override reads each later change; it starts two
        // days ahead of real time.
        long[] now = {System.currentTimeMillis() + 2 * day};
        CacheManager cache = new CacheManager(app) {
            @Override
            Date getCurrentDate() {
                return new Date(now[0]);
            }
        };
        // In Auto mode the cache clears daily while in-app messages are off and weekly once they
        // are enabled.
        assertEquals(SMClearCache.Day, cache.resolveClearMode());
        SMManager.inAppMessagesEnabled = true;
        assertEquals(SMClearCache.Week, cache.resolveClearMode());
        cache.clearMode = SMClearCache.Week;
        for (String id : new String[]{"old", "recent"}) {
            InternalInAppMessage message = new InternalInAppMessage("{\"sm\":{\"id\":\"" + id + "\"}}");
            cache.addInAppMessage(message);
        }
        // Under the weekly mode, the message 8 days old is expired and the one 6 days old is kept.
        cache.getInAppMessage("old").timestamp = now[0] - 8 * day;
        cache.getInAppMessage("recent").timestamp = now[0] - 6 * day;

        assertTrue(cache.isClearDue());
        cache.clearExpiredMessages();
        assertNull(cache.getInAppMessage("old"));
        assertEquals("recent", cache.getInAppMessage("recent").messageId);

        // Exactly one day after the clear, another clear is not due; one more millisecond makes it
        // due, so "past a day" is strict.
        now[0] += day;
        assertFalse(cache.isClearDue());
        now[0] += 1;
        assertTrue(cache.isClearDue());
    }

    @Test
    public void inAppFetchIsDueFirstThenOnlyOnceTheRefreshIntervalPassed() {
        long[] now = {10_000_000L};
        InAppMessageManager manager = new InAppMessageManager() {
            @Override
            Date getCurrentDate() {
                return new Date(now[0]);
            }
        };
        // With refresh None there is never a fetch; with no fetch saved yet, an Hourly refresh
        // gives the initial fetch time.
        assertEquals(manager.noFetchTime, manager.getFetchTimeIfDue(app, SMInAppRefreshType.None));
        assertEquals(manager.initialFetchTime, manager.getFetchTimeIfDue(app, SMInAppRefreshType.Hourly));

        // After a fetch at 10,000,000 ms, exactly one hour later is not due, while 3,600,001 ms
        // later is.
        manager.saveLastFetch(app, now[0]);
        now[0] += 3_600_000L;
        assertEquals(manager.noFetchTime, manager.getFetchTimeIfDue(app, SMInAppRefreshType.Hourly));
        now[0] += 1;
        // When due, the call returns the saved last-fetch time, 10,000,000.
        assertEquals(10_000_000L, manager.getFetchTimeIfDue(app, SMInAppRefreshType.Hourly));
    }

    @Test
    public void pushIsReadWithItsMediaAndMainActionAndTitleFallback() {
        Bundle data = new Bundle();
        data.putString("aps", "{\"alert\":{\"title\":\"Alert title\",\"body\":\"Alert body\"}}");
        data.putString("pushType", "7");
        // The main action takes its id from the sm object ("p1") and its value from mainAction.
        data.putString("mainAction", "{\"action\":4,\"value\":\"http://localhost/shop\"}");
        data.putString("media", "{\"url\":\"http://localhost/cover.png\",\"type\":\"png\"}");
        // sm has no title or body, so the title and content fall back to the aps alert.
        data.putString("sm", "{\"id\":\"p1\",\"type\":0}");

        NotificationMessage message = new NotificationMessage(data);

        assertEquals("http://localhost/cover.png", message.mediaUrl);
        assertEquals("png", message.mediaType);
        assertEquals("p1", message.mainAction.id);
        assertEquals("http://localhost/shop", message.mainAction.value);
        assertEquals("Alert title", message.title);
        assertEquals("Alert body", message.content);
        assertNull(message.displayType);
    }

    @Test
    public void pushOfAnUnknownTypeIsShownAsADialogInTheForeground() throws Exception {
        Robolectric.buildActivity(SMNotificationActivity.class).setup();

        // The raw broadcast is used instead of deliver(), because deliver() waits for a
        // notification and this push is expected to show a dialog.
        app.sendBroadcast(new Intent("com.google.android.c2dm.intent.RECEIVE").addCategory(app.getPackageName()).putExtras(push("u1", 99, 1, null)));

        waitFor(() -> ShadowDialog.getLatestDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals("New books", ((TextView) dialog.findViewById(R.id.sm_dialog_title)).getText().toString());
        // The dialog counts as opening the push, so PushOpened is reported for u1.
        assertEquals("u1", waitForEvent("PushOpened").getString("PushID"));
    }
}
