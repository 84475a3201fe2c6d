/*
 * Adapts the app's dialog helper to DialogCallback listeners: each callback is wrapped as a
 * Runnable and handed to ViewUtil.showDialog with the button texts.
 */
package com.beldaza.reader.core.utils;

import android.content.Context;

import com.beldaza.reader.core.util.ViewUtil;

/**
 * Dialogs whose answers come back through a DialogCallback.
 */
public class DialogUtils {

    public interface DialogCallback {
        void confirm();
    }

    /**
     * Title, message and button texts are string resource ids; only the ok button gets an action,
     * there is no neutral button, and cancel and dismissal get none.
     */
    public static void showConfirmDialog(Context context, int title, int message, int ok, int cancel, DialogCallback onConfirm) {
        showDialog(context, context.getString(title), context.getString(message), context.getString(ok),
                context.getString(cancel), null, onConfirm, null, null, null);
    }

    /**
     * Each button shows when its text is given; each callback may be null.
     */
    public static void showDialog(Context context, String title, CharSequence message, String positive, String negative,
                                  String neutral, DialogCallback onPositive, DialogCallback onNegative,
                                  DialogCallback onNeutral, DialogCallback onCancel) {
        // The message goes on as a plain String, so styling spans in a Spanned message are
        // dropped.
        ViewUtil.showDialog(context, title, message == null ? null : message.toString(), positive, negative, neutral,
                run(onPositive), run(onNegative), run(onNeutral), run(onCancel), true);
    }

    /**
     * A null callback stays null rather than becoming an empty Runnable.
     */
    private static Runnable run(final DialogCallback callback) {
        return callback == null ? null : new Runnable() {
            @Override
            public void run() {
                callback.confirm();
            }
        };
    }
}
