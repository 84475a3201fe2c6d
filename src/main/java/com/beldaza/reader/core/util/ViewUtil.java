/*
 * Static helpers for the reader's screens: dp/px conversion, local broadcasts for the wait spinner
 * and for finished downloads, alert dialogs, toasts and immersive-mode flags. Most message helpers
 * resolve string resource ids and pass them to showDialog, which themes, builds and shows the
 * dialog on the Activity's UI thread. The subscription popups take a second path through
 * showDialogWithBuilder. It returns a dialog that is not yet shown, and each of its buttons also
 * closes every popup registered with PopupTimeManager. The listener from
 * createSubscriptionListener shows and registers those dialogs. createSubscriptionController maps
 * the current User onto a new SubscriptionManager and refreshes it once.
 */
package com.beldaza.reader.core.util;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.view.ContextThemeWrapper;
import android.util.Log;
import android.util.TypedValue;
import android.view.MotionEvent;
import android.view.View;
import android.view.Window;
import android.widget.Toast;

import com.beldaza.reader.core.AppResources.BoolIds;
import com.beldaza.reader.core.AppResources.LayoutIds;
import com.beldaza.reader.core.AppResources.StringIds;
import com.beldaza.reader.core.AppResources.StyleIds;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.User;
import com.beldaza.subscription.PopupTimeManager;
import com.beldaza.subscription.SubscriptionDetails;
import com.beldaza.subscription.SubscriptionManager;
import com.beldaza.subscription2.SubscriptionState;

import java.util.Date;

public class ViewUtil {

	private static final String TAG = "ViewUtil";

    public static float dpToPxForView(View v, float dp) {
        return dpToPx(v.getResources(), dp);
    }

    /**
     * Multiplies by the display density: at density 2.0, 16 dp gives 32 px; at density 0.75, 16 dp
     * gives 12 px.
     */
    public static float dpToPx(Resources resources, float dp) {
        return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP,
                dp, resources.getDisplayMetrics());
    }

    /**
     * Inverse of dpToPx: 32 px at density 2.0 gives 16 dp.
     */
    public static float pxToDp(Resources resources, float px) {
        final float scale = resources.getDisplayMetrics().density;
        return px / scale;
    }

    /**
     * Sends an app-local broadcast. Only receivers registered with LocalBroadcastManager for this
     * exact action string react, and the call returns whether or not any receiver is registered.
     */
    public static void showWaitProgress(Context context) {
        Intent intent = new Intent("wait-progressbar-on");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Pairs with showWaitProgress; receivers must listen for both action strings to turn the
     * spinner on and off.
     */
    public static void hideWaitProgress(Context context) {
        Intent intent= new Intent("wait-progressbar-off");
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * Receivers must read the book from the extra under this same key; renaming either string
     * breaks them without any error.
     */
    public static void broadcastBookDownloaded(Context context, Book book) {
        Intent intent = new Intent("book-downloaded-event");
        intent.putExtra("book-parcelable", book);
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent);
    }

    /**
     * An unknown id becomes an AppException instead of the platform's NotFoundException, so
     * callers see one exception type for missing strings.
     */
    public static void showMessage(Context context, int messageId) {
        try {
            showMessage(context, context.getString(messageId));
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * One OK button with no callback and no title.
     */
    public static void showMessage(Context context, String message) {
        try {
            showDialog(context, null, message, context.getResources().getString(StringIds.ok), null, null, null, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * No buttons at all, so the user closes it with back or by touching outside, since cancelable
     * is true.
     */
    public static void showMessage(Context context, String title, String message) {
        showDialog(context, title, message, null, null, null, null, null, null, null, true);

    }

    /**
     * onOk runs after the dialog has been dismissed, because the positive handler in showDialog
     * dismisses first.
     */
    public static void showMessageWithAction(Context context, int messageId, final Runnable onOk) {
        try {
            showMessageWithAction(context, context.getResources().getString(messageId), onOk);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    public static void showMessageWithAction(Context context, String message, final Runnable onOk) {
        try {
            showDialog(context, null, message, context.getResources().getString(StringIds.ok), null, null, onOk, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * Shows a title, a message and one button with no callback.
     */
    public static void showThreeButtonMessage(Context context, int title, int message, int buttonPositive) {
        try {
            showDialog(context, context.getResources().getString(title), context.getResources().getString(message),
                    context.getResources().getString(buttonPositive), null, null, null, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * Only the positive button carries an action; the negative one just dismisses the dialog.
     */
    public static void showFourButtonMessage(Context context, int title, int message,
                                             int buttonPositive, int buttonNegative,
                                             final Runnable onButtonPositive) {
        try {
            showDialog(context, context.getResources().getString(title),
                    context.getResources().getString(message),
                    context.getResources().getString(buttonPositive),
                    context.getResources().getString(buttonNegative),
                    null, onButtonPositive, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * The message text goes into the title slot and the message slot stays null, so the dialog
     * shows a title and one button.
     */
    public static void showTwoButtonMessage(Context context, int message, int buttonPositive) {
        try {
            showDialog(context, context.getString(message), null, context.getString(buttonPositive), null, null, null, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * Same layout as the overload above, with onButtonPositive run after the dismiss.
     */
    public static void showTwoButtonMessage(Context context, int message, int buttonPositive, final Runnable onButtonPositive) {
        try {
            showDialog(context, context.getString(message), null, context.getString(buttonPositive), null, null, onButtonPositive, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }
    /**
     * Central dialog builder for the message helpers. A null label leaves that button out, and a
     * null callback makes its button only dismiss. The dialog is built on the calling thread and
     * shown on the UI thread.
     */
    public static void showDialog(final Context context, String title, String message,
                                  String buttonPositive, String buttonNegative, String buttonNeutral,
                                  final Runnable onPositive, final Runnable onNegative,
                                  final Runnable onNeutral, final Runnable onCancel,
                                  final boolean cancelable) {
        try {
            // The theme wrapper applies the custom alert style whatever theme the context has.
            AlertDialog.Builder builder = new AlertDialog.Builder(new ContextThemeWrapper(context, StyleIds.CustomAlertDialogStyle));
            // Back-press cancelling is always allowed here. The cancelable parameter only decides
            // touch-outside cancelling and whether cancelling finishes the Activity.
            builder.setCancelable(true);

            if (title != null)
                builder.setTitle(title);

            if (message != null)
                builder.setMessage(message);

            // The positive button dismisses first and then runs its callback; the negative and
            // neutral buttons run the callback first and then dismiss.
            if (buttonPositive != null)
                builder.setPositiveButton(buttonPositive, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                        if (onPositive != null) onPositive.run();
                    }
                });

            if (buttonNegative != null)
                builder.setNegativeButton(buttonNegative, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNegative != null) onNegative.run();
                        dialog.dismiss();
                    }
                });

            if (buttonNeutral != null)
                builder.setNeutralButton(buttonNeutral, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onNeutral != null) onNeutral.run();
                        dialog.dismiss();
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    // With cancelable false, a cancel finishes the whole Activity. The cast
                    // requires context to be an Activity, or it throws ClassCastException.
                    if(!cancelable) {
                        ((Activity)context).finish();
                    }
                    if (onCancel != null) onCancel.run();
                    dialog.dismiss();
                }
            });

            // create() runs on the calling thread; only show() is posted to the UI thread.
            final AlertDialog dialog = builder.create();
            try {
                // A non-Activity context throws just below and is caught by the handler here. The
                // dialog is then logged and dropped instead of crashing the caller.
                if (context instanceof Activity) {
                    ((Activity) context).runOnUiThread(new Runnable() {
                        public void run() {
                            dialog.show();
                            // Touch-outside cancelling follows the cancelable flag.
                            dialog.setCanceledOnTouchOutside(cancelable);
                        }
                    });
                    } else {
                        throw new AppException("Context is not an Activity, dialog could not be shown");
                    }
            } catch (Exception e) {
                Log.e(TAG, "Dialog could not be shown");
                e.printStackTrace();
            }
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    public static void showConfirmDialog(Context context, int question, final Runnable onConfirm) {
        showConfirmDialog(context, context.getResources().getString(question), onConfirm);
    }

    /**
     * The title is the are-you-sure string and the question is the message. Confirm runs
     * onConfirm, and cancel only dismisses.
     */
    private static void showConfirmDialog(Context context, String question, final Runnable onConfirm) {
        showDialog(context, context.getString(StringIds.are_you_sure), question,
                context.getString(StringIds.confirm), context.getString(StringIds.cancel),
                null, onConfirm, null, null, null, true);
    }

    /**
     * describeError fills the two one-element arrays as out parameters: one text for the user and
     * one for the log. The user text is shown first, then the technical text is logged with the
     * exception.
     */
    public static void showErrorDialog(Context context, Exception e, final Runnable onOk) {
        final String[] technicalError = new String[1];
        final String[] humanError = new String[1];
        IOUtil.describeError(context, e, technicalError, humanError);
        ViewUtil.showMessageWithAction(context, humanError[0], onOk);
        IOUtil.logThrowableWithMessage(e, technicalError[0], context);
    }

    /**
     * Builds, for example, the error text, a blank line, "java.io.IOException", then the message;
     * a null message prints as "null".
     */
    public static void showException(Context context, Exception e) {
        String message = context.getResources().getString(StringIds.error_bad_saved_data) + "\n\n" +
                e.getClass().getName() + "\n" + e.getMessage();
        ViewUtil.showMessage(context, message);
        e.printStackTrace(System.err);
    }

    /**
     * Same as the String overload after a resource lookup, but a missing id surfaces as
     * NotFoundException here rather than AppException.
     */
    public static void showToast(Context context, int messageId) {
        showToast(context, context.getResources().getString(messageId));
    }

    public static void showToast(Context context, String message) {
        // LENGTH_SHORT; Toast must be made on a thread with a Looper, normally the main thread.
        Toast.makeText(context, message, Toast.LENGTH_SHORT).show();
    }

    /**
     * Show information about the Android App
     */
    public static void showAppInfo(Context context) {
        String message = "";
        Resources resources = context.getResources();
        PackageManager packageManager = context.getPackageManager();
        String packageName = context.getPackageName();
        // These defaults stay in the message when the package lookup below fails.
        String versionName = "not available";
        int versionCode = -1;
        try {
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, 0);
            versionName = packageInfo.versionName;
            versionCode = packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            // The failure is logged with an empty message and the info dialog is still shown.
            IOUtil.logThrowableWithMessage(e, "", context);
        }
        message += "app_name: " + resources.getString(StringIds.app_name) + "\n";
        message += "versionName: " + versionName + "\n";
        message += "versionCode: " + versionCode + "\n";
        message += "isIBiblio: " + resources.getBoolean(BoolIds.isIBiblio) + "\n";
        message += "shop: " + resources.getString(StringIds.shop) + "\n";
        message += "shopURL: " +  ApiUrls.getShopUrl(context) + "\n";
        message += "landingPageURL: " +  ApiUrls.getLandingPageUrl(context) + "\n";
        message += "webservicesURL: " +  ApiUrls.getWebservicesUrl() + "\n";
        // Shown through the one-button dialog, so context must be an Activity for it to appear.
        showMessage(context, message);
    }

    // Lifting one of two fingers after holding them for more than three seconds shows the app info
    public static void handleTouchEvent(Context context, MotionEvent event) {
        // The check needs exactly two pointers; with three fingers down nothing happens.
        int nFingers = event.getPointerCount();
        if (nFingers == 2) {
            int kind = event.getActionMasked();
            // ACTION_POINTER_UP fires when a pointer lifts while another stays down, here one of
            // the two.
            if (kind == MotionEvent.ACTION_POINTER_UP) {
                long s = event.getDownTime();
                long e = event.getEventTime();
                // getDownTime is when the first finger touched down in this gesture, so delta is
                // milliseconds since the gesture began. Down at 10000 and lift at 13500 give 3500,
                // which shows the info; exactly 3000 does not.
                long delta = e - s;
                if (delta > 3000) {
                    showAppInfo(context);
                }
            }
        }
    }

    /**
     * Turns SubscriptionManager popup requests into dialogs. Each dialog is shown and then
     * registered with PopupTimeManager, and button or cancel actions send analytics events tagged
     * with the messageId. onDone runs only on the positive button of a "subscribe" popup.
     */
    public static SubscriptionManager.PopupListener createSubscriptionListener(final Context context, final Runnable onDone) {
        return new SubscriptionManager.PopupListener() {
            @Override
            public void showPopup(String messageId, String title, String message) {
                try {
                    AlertDialog dialog = createAcceptDialog(context, messageId, title, message);
                    dialog.show();
                    // Registration lets the dismissAll calls in showDialogWithBuilder close this
                    // dialog together with any other registered popups.
                    PopupTimeManager.getInstance().registerDialog(dialog);
                 } catch (Exception e) {
                     Log.e(TAG, "Dialog could not be shown");
                     e.printStackTrace();
                 }
            }

            @Override
            public void showPopupWithButtons(final String messageId, String title, final String message, String buttonPositive, String buttonNegative, final String action) {
                try {
                    Runnable onPositive = null;
                    Runnable onNegative = null;
                    Runnable onCancel = null;
                    // A null action throws here and falls to the catch below, so no dialog
                    // appears.
                    if (action.equals("subscribe")) {
                        onPositive = new Runnable() {
                            @Override
                            public void run() {
                                AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context), StringIds.analytics_event_subcription_messages,
                                        StringIds.analytics_event_subcription_messages_subscribe, messageId);
                                onDone.run();
                            }
                        };
                    } else {
                        onPositive = new Runnable() {
                        @Override
                        public void run() {
                            // Picks the analytics label from messageId: "2D", "2E" or "4B" give
                            // update-card and "2C" gives subscribe. Any other id leaves 0 and
                            // sends the event with label id 0.
                            int trackInt = 0;
                            if (messageId.equals("2D") ||
                                    messageId.equals("2E") ||
                                    messageId.equals("4B")) {
                                trackInt = StringIds.analytics_event_subcription_messages_update_card;
                            } else if (messageId.equals("2C")) {
                                trackInt = StringIds.analytics_event_subcription_messages_subscribe;
                            }
                            AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context), StringIds.analytics_event_subcription_messages,
                                    trackInt, messageId);
                            Intent mIntent = new Intent(Intent.ACTION_VIEW);
                            // The action is appended as-is to the account URL and opened by
                            // whichever app handles ACTION_VIEW. This runs later on click, outside
                            // this method's try block, so its exceptions are not caught here.
                            mIntent.setData(Uri.parse(ApiUrls.getAccountUrl(context) + action));
                            context.startActivity(mIntent);
                        }
                        };
                    }
                    onNegative = new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context), StringIds.analytics_event_subcription_messages,
                                    StringIds.analytics_event_subcription_messages_not_now, messageId);
                        }
                    };
                    // Cancelling by back or by touching outside counts as a skip, separate from
                    // the negative button's not-now event.
                    onCancel = new Runnable() {
                        @Override
                        public void run() {
                            AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context), StringIds.analytics_event_subcription_messages,
                                    StringIds.analytics_event_subcription_messages_skip, messageId);
                        }
                    };
                    // createDialog returns a dialog that is not yet shown; it is shown and then
                    // registered.
                    final AlertDialog dialog = createDialog(context, message, buttonPositive, buttonNegative, onPositive, onNegative, onCancel);
                    dialog.show();
                    PopupTimeManager.getInstance().registerDialog(dialog);
                    // The screen view is tracked only after the dialog was shown without an
                    // exception.
                    AnalyticsTracker.trackScreen(context, ShopConfig.getInstance(context), StringIds.analytics_screen_subscription_messages);

                } catch (Exception e) {
                    Log.e(TAG, "Dialog could not be shown");
                    e.printStackTrace();
                }
            }
        };
    }

    /**
     * Builds a SubscriptionManager from the User singleton and the current network state, and
     * calls refresh once before returning it.
     */
    public static SubscriptionManager createSubscriptionController(Context context,
                                                       final SubscriptionManager.PopupListener popupListener)
    {
        User user = User.getInstance();
        if (popupListener == null) {
            new SubscriptionManager.PopupListener() {
                @Override
                public void showPopup(String messageId, String title, String message) {
                }

                @Override
                public void showPopupWithButtons(String messageId, String title, String message, String buttonPositive, String buttonNegative, String action) {
                }
            };
        }
        SubscriptionManager controller = new SubscriptionManager(context, popupListener);
        // Times are seconds since the epoch, hence the division by 1000.
        long currentDate = new Date().getTime()/1000;
        long subscriptionStartDate = -1; // the server sends no start date
        // -1 marks a missing end date, matching the start date above.
        long subscriptionEndDate = user.getCanReadEndDate() != null ? user.getCanReadEndDate().getTime()/1000 : -1;
        SubscriptionDetails subscriptionDetails = new SubscriptionDetails(currentDate, subscriptionStartDate, subscriptionEndDate);
        // Each later match overrides the earlier one, but the three strings differ, so at most one
        // applies. Any other value stays UNSUBSCRIBED.
        SubscriptionState status = SubscriptionState.UNSUBSCRIBED;
        status = user.getSubscriptionStatus().equals("subscribed") ? SubscriptionState.SUBSCRIBED : status;
        status = user.getSubscriptionStatus().equals("courtesy") ? SubscriptionState.COURTESY : status;
        status = user.getSubscriptionStatus().equals("trial") ? SubscriptionState.TRIAL : status;
        boolean isPaymentPending = user.isCancelled();
        boolean isCancelPending = user.hasPendingPayments();
        boolean isAutoRenew = user.hasCard();
        boolean isPopupEnabled = user.isExpiring();
        boolean isTrialEligible = user.isGift();
        boolean isPaused = user.isCoupon();
        boolean isReminderSent = user.isFromTrial();
        int daysRemaining = user.getExternalPayments();
        // Network state is sampled once, at this moment.
        boolean isNetworkAvailable = NetworkUtil.isNetworkAvailable(context);
        controller.refresh(isNetworkAvailable, status, isPaymentPending, isCancelPending,
                isAutoRenew, isPopupEnabled, isTrialEligible, isPaused, subscriptionDetails,
                isReminderSent, daysRemaining, context);
        return controller;
    }

    /**
     * Unlike showDialog, this uses the context's own theme and returns the dialog without showing
     * it, so the caller must call show(). Every button and the cancel listener also call
     * dismissAll, which closes every registered popup, not just this one.
     */
    public static AlertDialog showDialogWithBuilder(final Context context, String title, String message, String button1,
                                  String button2, String button3,
                                  final Runnable onButton1, final Runnable onButton2, final Runnable onButton3, final Runnable onCancel,
                                  final boolean cancelable) {
        try {
            AlertDialog.Builder builder = new AlertDialog.Builder(context);
            // As in showDialog, back-press cancelling is always on; cancelable only affects
            // touch-outside and finishing the Activity.
            builder.setCancelable(true);

            if (title != null)
                builder.setTitle(title);

            if (message != null)
                builder.setMessage(message);

            if (button1 != null)
                builder.setPositiveButton(button1, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The positive button dismisses and clears the popups before running its
                        // callback; the other two buttons run their callback first.
                        dialog.dismiss();
                        PopupTimeManager.getInstance().dismissAll();
                        if (onButton1 != null) onButton1.run();
                    }
                });

            if (button2 != null)
                builder.setNegativeButton(button2, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onButton2 != null) onButton2.run();
                        dialog.dismiss();
                        PopupTimeManager.getInstance().dismissAll();
                    }
                });

            if (button3 != null)
                builder.setNeutralButton(button3, new OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        if (onButton3 != null) onButton3.run();
                        dialog.dismiss();
                        PopupTimeManager.getInstance().dismissAll();
                    }
                });

            builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
                @Override
                public void onCancel(DialogInterface dialog) {
                    if(!cancelable) {
                        ((Activity)context).finish();
                    }

                    if (onCancel != null) onCancel.run();
                    dialog.dismiss();
                    PopupTimeManager.getInstance().dismissAll();
                }
            });

            final AlertDialog dialog = builder.create();
            // A non-Activity context throws AppException out of this method, since only
            // NotFoundException is caught here.
            if (context instanceof Activity) {
                ((Activity) context).runOnUiThread(new Runnable() {
                    public void run() {
                        // runOnUiThread runs at once when already on the UI thread; otherwise it
                        // is queued and may apply after the caller's show().
                        dialog.setCanceledOnTouchOutside(cancelable);
                    }
                });
            } else {
                throw new AppException("Context is not an Activity, dialog could not be shown");
            }
            return dialog;
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * Builds an unshown dialog with the message and one OK button; OK sends an accept event tagged
     * with messageId.
     */
    public static AlertDialog createAcceptDialog(final Context context, final String messageId, String title,
                                                  String message) {
        try {
            Runnable onPositive = new Runnable() {
                @Override
                public void run() {
                    AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context), StringIds.analytics_event_subcription_messages,
                            StringIds.analytics_event_subcription_messages_accept, messageId);
                }

            };
            return showDialogWithBuilder(context, null, message, context.getResources().getString(StringIds.ok), null, null, onPositive, null, null, null, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    /**
     * Builds an unshown dialog with no title and no neutral button, always cancelable.
     */
    public static AlertDialog createDialog(Context context, String message, String button1, String button2,
                                             final Runnable onButton1, final Runnable onButton2, final Runnable onCancel) {
        try {
            return showDialogWithBuilder(context, null, message, button1, button2, null, onButton1, onButton2, null,
                    onCancel, true);
        } catch (Resources.NotFoundException e) {
            throw new AppException("Not found id String");
        }
    }

    public static void setupActionBar(ActionBar actionBar) {
        // Activities without an action bar pass null, which is ignored.
        if (actionBar != null) {
            actionBar.setHomeButtonEnabled(true);
            // setDisplayOptions replaces all display options with exactly these three, so any
            // other option, such as a custom view, is turned off.
            actionBar.setDisplayOptions(ActionBar.DISPLAY_SHOW_HOME
                    | ActionBar.DISPLAY_HOME_AS_UP
                    | ActionBar.DISPLAY_SHOW_TITLE);
            actionBar.setIcon(LayoutIds.ic_launcher);
            actionBar.show();
        }
    }

    /**
     * Enters immersive mode, i.e. the full screen mode that also hides the
     * status bar and extends the available screen area.
     */
    public static void enterImmersiveMode(Window window) {
        // These flags need API 19; on older versions the window is left as it is.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = window.getDecorView();
            // Non-sticky IMMERSIVE lets a swipe bring the bars back, and they stay until this runs
            // again. The LAYOUT flags keep content laid out as if the bars were hidden, so it does
            // not jump when they toggle.
            int flags =
                    View.SYSTEM_UI_FLAG_HIDE_NAVIGATION       |
                            View.SYSTEM_UI_FLAG_FULLSCREEN             |
                            View.SYSTEM_UI_FLAG_LAYOUT_STABLE          |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN      |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION |
                            View.SYSTEM_UI_FLAG_IMMERSIVE
                    ;
            decorView.setSystemUiVisibility(flags);
        }
    }

    /**
     * Exits immersive mode, i.e. full screen mode.
     */
    public static void exitImmersiveMode(Window window) {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.KITKAT) {
            View decorView = window.getDecorView();
            // Keeps the layout flags but drops the hide flags, so the bars reappear over the
            // content without changing its size.
            int flags =
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE |
                            View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN |
                            View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION;
            decorView.setSystemUiVisibility(flags);
        }
    }
}
