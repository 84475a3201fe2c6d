package com.beldaza.reader.core;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.os.Looper;
import android.util.Base64;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.reader.core.util.ApiUrls;
import com.beldaza.reader.core.util.AsyncTaskExecutor;
import com.beldaza.shopserver.ShopServer;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.util.LinkedList;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicReference;

/**
 * The shop's stand-in server (stubs/server) started in-process for a test, the app pointed at it,
 * and this installation linked to the data's user as the login page does.
 */
public class TestShop {

    public static final String EMAIL = "reader@example.com";
    public static final String FREE_EPUB = "9780000000011";
    public static final String SAMPLE_EPUB = "9780000000028";
    public static final String SPANISH_EPUB = "9780000000035";
    public static final String PDF = "9780000000042";

    /** Starts the server and links this installation to the user with that email (made if new); null links nothing. */
    public static Context start(String email) throws IOException {
        Context context = RuntimeEnvironment.getApplication();
        ShopServer.start(0);
        ApiUrls.setBaseUrl(ShopServer.baseUrl());
        InstallationKeys.init(context);
        ReaderSettings.getInstance().resetSession();
        User.getInstance().logout(context);
        ShadowStatFs.registerStats(User.getInstance().getUserDir(context), 100000, 100000, 100000);
        if (email != null) {
            ShopServer.registerDevice(InstallationKeys.getInstallationId(),
                    Base64.encodeToString(InstallationKeys.getPublicKeyEncoded(), Base64.NO_WRAP), email, null, null);
        }
        return context;
    }

    /** Runs the main looper, as the app's UI thread does, until the condition holds; background tasks run on their own threads meanwhile. */
    public static void waitFor(Callable<Boolean> condition) {
        long end = System.currentTimeMillis() + 20000;
        try {
            while (true) {
                shadowOf(Looper.getMainLooper()).idle();
                if (condition.call()) {
                    return;
                }
                assertTrue("timed out", System.currentTimeMillis() < end);
                Thread.sleep(20);
            }
        } catch (RuntimeException e) {
            throw e;
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** Waits until a task has set the answer. */
    public static <T> T await(AtomicReference<T> answer) {
        waitFor(() -> answer.get() != null);
        return answer.get();
    }

    /** Lets the app's queued tasks finish (each waits for those before it), e.g. before the server stops. */
    public static void finishTasks() {
        LinkedList<?> tasks = ReflectionHelpers.getField(AsyncTaskExecutor.getInstance(), "tasks");
        waitFor(tasks::isEmpty);
    }

    public static Book find(String isbn) {
        for (Book book : ReaderSettings.getInstance().getSession().getBooksCopy()) {
            if (book.getIsbn().equals(isbn)) return book;
        }
        return null;
    }
}
