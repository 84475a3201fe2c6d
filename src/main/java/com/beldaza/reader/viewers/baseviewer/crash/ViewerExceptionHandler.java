/*
 * Installs a process-wide default uncaught-exception handler tied to one book and context, which
 * reports any crash with the book's ISBN and then closes the reading screen. install replaces the
 * current default handler, and the new handler remembers the previous one; uninstall puts that
 * previous one back only while the current default is still this class. On the UI thread a crash
 * relaunches the app's launch activity with an error_isbn extra, finishes the activity if the
 * context is one, and ends the process. On another thread it finishes the activity, if any, and
 * uninstalls itself.
 */
package com.beldaza.reader.viewers.baseviewer.crash;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.ErrorReporter;

/**
 * Exception handler which reports crashes that happen while reading a book.
 * When the crash happens on the UI thread it relaunches the app and kills the process,
 * and when the context is an activity it finishes it with the book's ISBN as result.
 */
public class ViewerExceptionHandler implements Thread.UncaughtExceptionHandler {
    Book book;
    Context context;
    Thread.UncaughtExceptionHandler defaultHandler;

    private ViewerExceptionHandler(Book book, Context context) {
        this.book = book;
        this.context = context;
        // Captured in the constructor, which install calls before it replaces the default, so this
        // is the handler uninstall will restore.
        defaultHandler = Thread.getDefaultUncaughtExceptionHandler();
    }

    public void uncaughtException(Thread iAmDeadThread, Throwable exception) {
        // Compares the main looper's thread with the current thread, not with iAmDeadThread, to
        // choose between relaunching and exiting, or only removing this handler.
        boolean iAmRunningInUiThread = context.getMainLooper().getThread().equals(Thread.currentThread());
        Exception wrapException = new Exception("Caught exception while reading book: " + this.book.getIsbn(), exception);
        ErrorReporter.report(this.book, wrapException, true, true);
        if (iAmRunningInUiThread) {
            String packageName = context.getApplicationContext().getPackageName();
            Intent mainActivity = context.getPackageManager().getLaunchIntentForPackage(packageName);
            // The extra tells the relaunched entry activity which book was open when the crash
            // happened.
            mainActivity.putExtra("error_isbn", this.book.getIsbn());
            try {
                context.startActivity(mainActivity);
            } catch (ActivityNotFoundException e) {
                Log.e("ViewerUncaughtException", "Activity " + mainActivity.getComponent().toString() + " could not be found");
            }
        }

        if (context instanceof Activity) {
            Activity activity = (Activity)context;
            Intent data = new Intent();
            data.putExtra("error_isbn", book.getIsbn());
            activity.setResult(Activity.RESULT_CANCELED, data);
            activity.finish();
        }

        if (iAmRunningInUiThread) {
            // Kill the current process
            android.os.Process.killProcess(android.os.Process.myPid());
            System.exit(10);
        } else {
            // Off the UI thread the process keeps running, so the handler captured at construction
            // becomes the default again and later crashes no longer reach this class.
            uninstall();
        }
    }

    public static void install(Book book, Context context) {
        Thread.setDefaultUncaughtExceptionHandler(new ViewerExceptionHandler(book, context));
    }

    //Remove us as handlers
    public static void uninstall() {
        Thread.UncaughtExceptionHandler thisHandler = Thread.getDefaultUncaughtExceptionHandler();
        // The instanceof check leaves a handler set by other code untouched. If install ran twice,
        // each uninstall call removes one layer: the first restores the first
        // ViewerExceptionHandler, and the second restores the original default.
        if (thisHandler instanceof ViewerExceptionHandler) {
            ViewerExceptionHandler ourHandler = (ViewerExceptionHandler)thisHandler;
            Thread.setDefaultUncaughtExceptionHandler(ourHandler.defaultHandler);
        }
    }
}
