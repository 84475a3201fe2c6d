package com.beldaza.reader;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.view.View;
import android.support.v4.app.Fragment;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ListView;
import android.widget.TextView;

import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.api.ApiClient;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.AsyncTaskExecutor;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.shopserver.PushServer;
import com.beldaza.shopserver.ShopServer;
import com.melvarel.sdk.SMInAppRefreshType;
import com.melvarel.sdk.SMManager;
import com.melvarel.sdk.SMSettings;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** Starts the app as Android does, on the shop's stand-in server, and waits for its background work. */
public final class AppTestSupport {

    /** The activities that the tests started here. */
    private static final List<ActivityController<?>> started = new ArrayList<>();

    private AppTestSupport() {
    }

    /** The stand-in server on a free port; the app's server address points at it. No user is logged in. */
    public static void start() throws Exception {
        // Tasks that an earlier test left queued would hold up this one's.
        AsyncTaskExecutor.getInstance().cancelOthers(null);
        TestShop.start(null);
        // nor a reader left open
        ReaderSettings.getInstance().setOffline(false);
        // The Application started the push SDK before this test could point it anywhere. reload gives it the app's
        // settings with the stand-in's address (it replaces every value: the in-app refresh types are the None that the
        // app's start left), and a second start, which keeps the values already set, registers the device there.
        SMSettings push = new SMSettings();
        push.WebServiceUrl = ShopServer.baseUrl() + PushServer.PATH + "/";
        push.ClientId = "YOUR_CLIENT_ID";
        push.PrivateKey = "YOUR_PRIVATE_KEY";
        push.InAppMessageRefreshType = push.InAppContentRefreshType = SMInAppRefreshType.None;
        // Its managers, made with an earlier test's application, would keep that one's device id.
        for (String manager : new String[]{"notificationManager", "storageManager", "webServiceManager", "inAppContentManager", "cacheManager"}) {
            ReflectionHelpers.setField(SMManager.getInstance(), manager, null);
        }
        // What the Application's start stored against the original host (device id, token, notifications on) goes,
        // so that the start against the stand-in is the device's first.
        RuntimeEnvironment.getApplication().getSharedPreferences("MelvarelSDK", Context.MODE_PRIVATE).edit().clear().commit();
        SMManager.getInstance().reload(push, null);
        SMManager.getInstance().start(new SMSettings());
        // Free space wherever the user's books go, for the downloads' space check.
        ShadowStatFs.registerStats("/", 1 << 20, 1 << 20, 1 << 20);
    }

    /** Leaves no screen started here, no queued task, no cached cover or shop list and no logged-in user to the tests that follow. */
    public static void finish() {
        for (int i = started.size() - 1; i >= 0; i--) {
            started.get(i).close();
        }
        started.clear();
        AsyncTaskExecutor.getInstance().cancelOthers(null);
        BookCoverCache.getInstance().clear();
        User.getInstance().logout(RuntimeEnvironment.getApplication());
    }

    /** Links this device to the user on the server, as the login page does, and syncs the user as the app does. */
    public static void logIn(String email) {
        ShopServer.registerDevice(InstallationKeys.getInstallationId(),
                NumberUtils.encode(InstallationKeys.getPublicKeyEncoded()), email, null, null);
        ApiClient.syncUser(RuntimeEnvironment.getApplication());
        assertTrue(User.getInstance().isLoggedIn());
    }

    /** Starts the activity with the intent, as Android does; finish closes it. */
    public static <T extends Activity> ActivityController<T> open(Class<T> type, Intent intent) {
        ActivityController<T> controller = Robolectric.buildActivity(type, intent);
        started.add(controller);
        return controller.setup();
    }

    /** The manifest's launcher, started with the intent a home screen sends. */
    public static Activity startLauncher() throws Exception {
        return startFor(launcher());
    }

    /** The intent a home screen sends to start the app. */
    public static Intent launcher() {
        return new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(RuntimeEnvironment.getApplication().getPackageName());
    }

    /** The manifest's activity for the intent, started with it. */
    public static Activity startFor(Intent intent) throws Exception {
        List<ResolveInfo> found = RuntimeEnvironment.getApplication().getPackageManager().queryIntentActivities(intent, 0);
        return open(Class.forName(found.get(0).activityInfo.name).asSubclass(Activity.class), intent).get();
    }

    public static MainAppActivity startMainScreen(String email) throws Exception {
        return startMainScreen(email, false);
    }

    /** The stand-in started, the user (perhaps subscribed) logged in, and the main screen that the launcher goes on to. */
    public static MainAppActivity startMainScreen(String email, boolean subscribed) throws Exception {
        start();
        if (subscribed) {
            ShopServer.subscribe(email);
        }
        logIn(email);
        return startMainScreen();
    }

    /**
     * The main screen that the launcher goes on to, for the user logged in on the stand-in already started, once the
     * work it queued at its start (the sync, then the subscription popup; covers) is done.
     */
    public static MainAppActivity startMainScreen() throws Exception {
        MainAppActivity main = startNext(startLauncher(), MainAppActivity.class);
        TestShop.finishTasks();
        return main;
    }

    /** The activity that the given one started last, started in turn. */
    public static <T extends Activity> T startNext(Activity from, Class<T> type) {
        Intent next = shadowOf(from).getNextStartedActivity();
        assertTrue("no activity started by " + from, next != null);
        assertTrue(next.getComponent().getClassName(), next.getComponent().getClassName().equals(type.getName()));
        return open(type, next).get();
    }

    /** Taps the drawer's item at that position; answers the fragment then shown in the main container. */
    public static Fragment select(MainAppActivity main, int position) throws Exception {
        ListView list = main.findViewById(R.id.navigation_drawer_list);
        list.performItemClick(list.getChildAt(position), position, position);
        waitFor(() -> true);
        return shown(main);
    }

    /** The fragment that the main screen shows in its main container. */
    public static Fragment shown(MainAppActivity main) {
        return main.getSupportFragmentManager().findFragmentById(AppResources.IdRes.activity_mainapp_container);
    }

    /** The first shown list or grid in the view, or null. */
    public static AbsListView shownList(View view) {
        if (view == null || view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof AbsListView) {
            return (AbsListView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                AbsListView list = shownList(((ViewGroup) view).getChildAt(i));
                if (list != null) {
                    return list;
                }
            }
        }
        return null;
    }

    /** Waits for the app to start an activity of that class and answers its intent; the others started meanwhile are passed over. */
    public static Intent awaitStarted(Class<? extends Activity> type) throws Exception {
        Intent[] found = new Intent[1];
        waitFor(() -> {
            for (Intent next; found[0] == null && (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null; ) {
                if (next.getComponent() != null && next.getComponent().getClassName().equals(type.getName())) {
                    found[0] = next;
                }
            }
            return found[0] != null;
        });
        return found[0];
    }

    public static String get(String url) throws Exception {
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
        try (InputStream in = connection.getInputStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }

    /** Posts a form as a web page does; answers the page, or the address that it redirects to. */
    public static String post(String url, String form) throws Exception {
        HttpURLConnection post = (HttpURLConnection) new URL(url).openConnection();
        post.setInstanceFollowRedirects(false);
        post.setDoOutput(true);
        try (OutputStream out = post.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        if (post.getResponseCode() / 100 == 3) {
            return post.getHeaderField("Location");
        }
        return new String(post.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
    }

    /** The texts of the shown views, in layout order. */
    public static String texts(View view) {
        StringBuilder texts = new StringBuilder();
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                texts.append(((TextView) view).getText()).append('\n');
            }
            if (view instanceof ViewGroup) {
                for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                    texts.append(texts(((ViewGroup) view).getChildAt(i)));
                }
            }
        }
        return texts.toString();
    }
}
