/*
 * Works out the current subscription status from a set of flags, decides with the shared
 * PopupTimeManager whether to show a popup, and passes the localized title, message and button
 * texts to a PopupListener. The status, the last popup time and the popup counter are kept in the
 * SubscriptionPrefs SharedPreferences, so they survive restarts. The constructor loads that state
 * and connects the singleton to these prefs, and it has to run before refresh. Each refresh
 * records a status change, resets the counter when the status changes, then checks whether to
 * show.
 */
package com.beldaza.subscription;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldaza.subscription2.SubscriptionState;
import com.beldaza.subscription2.SubscriptionStatusResolver;
import com.beldaza.subscription2.SubscriptionStatusResolver.SubscriptionStatus;

public class SubscriptionManager {
    /**
     * Loaded from prefs when constructed, in the milliseconds produced by
     * System.currentTimeMillis.
     */
    private long lastPopupTime;
    /**
     * Set by refresh; getStatusMessage takes its message argument from here.
     */
    private SubscriptionDetails details;

    /**
     * Set by refresh. getStatusMessage, getDialogText and getStatusName all read it, so refresh
     * must have run first.
     */
    public SubscriptionStatus currentStatus = null;
    /**
     * The last stored status, compared with currentStatus to detect a change. It starts from
     * prefs, or STATUS_UNKNOWN when nothing is stored.
     */
    private SubscriptionStatus previousStatus = null;

    private PopupListener popupListener;
    private SharedPreferences prefs;

    /**
     * Stores each count reported by PopupTimeManager under popupCounter, where initState reads it
     * back on the next construction.
     */
    PopupTimeManager.PopupTimeListener popupTimeListener = new PopupTimeManager.PopupTimeListener() {
        @Override
        public void onCountChanged(int count) {
            prefs.edit().putInt("popupCounter", count).apply();
        }
    };

    /**
     * Because PopupTimeManager is a singleton, the SubscriptionManager constructed most recently
     * owns the listener that receives all count changes.
     */
    public SubscriptionManager(Context ctx, PopupListener popupListener) {
        prefs = initState(ctx);
        this.popupListener = popupListener;
    }

    private SharedPreferences initState(Context ctx){
        prefs = ctx.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE);
        // The status is stored as its enum ordinal, so reordering the SubscriptionStatus constants
        // changes what stored values mean.
        previousStatus = SubscriptionManager.statusFromOrdinal(prefs.getInt("previousCase", SubscriptionStatus.STATUS_UNKNOWN.ordinal()));
        lastPopupTime = prefs.getLong("lastTimePopup",0);
        int count = prefs.getInt("popupCounter", 0);
        // The listener is set first so later show checks find it. setShownCount then restores the
        // stored count without writing it again.
        PopupTimeManager.getInstance().setListener(popupTimeListener);
        PopupTimeManager.getInstance().setShownCount(count);
        return prefs;
    }

    public static SubscriptionStatus statusFromOrdinal(int ordinal) {
        // An ordinal outside the enum's range throws ArrayIndexOutOfBoundsException.
        return SubscriptionStatus.values()[ordinal];
    }


    /**
     * This method will decide what to do depending on the current status of
     * the subscription
     */
    public void refresh(boolean isOnline, SubscriptionState state, boolean hasAtLeastOnePendingPayment,  boolean isPremium, boolean needsNewCreditCard, boolean needsPaymentMethod, boolean isCourtesy, boolean paySubscription, SubscriptionDetails details, boolean isTrial, int trialDaysRemaining, Context context ){
        SubscriptionStatusResolver resolver = new SubscriptionStatusResolver(isOnline, state, hasAtLeastOnePendingPayment, isPremium, needsNewCreditCard, needsPaymentMethod, isCourtesy, paySubscription, details, isTrial, trialDaysRemaining);
        this.details = details;
        this.currentStatus = resolver.getStatus();
        // If the current status is unknown, fall back to the last known status.
        if (currentStatus.equals(SubscriptionStatus.STATUS_UNKNOWN) && previousStatus != SubscriptionStatus.STATUS_UNKNOWN) {
            currentStatus = previousStatus;
        }

        // The subscription date is passed unchanged to PopupTimeManager, whose window checks treat
        // it in seconds.
        showIfNeeded(details.getSubscriptionDate(), currentStatus, context);
    }


    private void showIfNeeded(long subscriptionDate, SubscriptionStatus currentStatus, Context context) {
        if (currentStatus != null && previousStatus != null && currentStatus != previousStatus) {
            // Status changed: persist it and restart the popup counter
            previousStatus = currentStatus;
            saveStatus(currentStatus);
            // The reset happens before the check below, so the new status starts its policy from a
            // count of 0.
            PopupTimeManager.getInstance().reset();
        }
        // shouldShow may raise the stored counter before popupListener is checked, so the count
        // moves on even when no listener is set.
        if (currentStatus != null &&  shouldShow(currentStatus, subscriptionDate, lastPopupTime)) {
            if (popupListener != null) {
                // Saved in milliseconds. shouldShow divides it by 1000 before comparing.
                saveLastPopupTime(System.currentTimeMillis());
                // A primaryButtonRes of -1 selects the plain popup. Otherwise secondaryButtonRes
                // is looked up as well, so it must also be a valid string id.
                if (currentStatus.primaryButtonRes != -1) {
                    popupListener.showPopupWithButtons(currentStatus.code,
                            context.getResources().getString(currentStatus.titleRes),
                            getStatusMessage(context),
                            context.getResources().getString(currentStatus.primaryButtonRes),
                            context.getResources().getString(currentStatus.secondaryButtonRes),
                            currentStatus.nextPath
                    );
                } else {
                    popupListener.showPopup(currentStatus.code, context.getResources().getString(currentStatus.titleRes), getStatusMessage(context));
                }
            }
        }
    }

    public  String getStatusMessage(final Context ctx) {
        // Only messages that contain the literal %1$s are looked up again with the argument from
        // details.
        String message = ctx.getString(currentStatus.messageRes);
        // Messages with a placeholder are formatted with the value from the details
        if (message.contains("%1$s")) {
            message = ctx.getString(currentStatus.messageRes, details.getMessageArgument());
        }

        return message;
    }

    public  String getDialogText(final Context ctx) {
        // The result is the title, a blank line, then the message, for example "Title" and "Msg"
        // give "Title\n\nMsg".
        String text = ctx.getString(this.currentStatus.titleRes);//it always shows title
        String message = this.getStatusMessage(ctx);
        text += "\n\n";
        text += message;
        return text;
    }


    public String getStatusName() {
        return this.currentStatus.code;
    }

    private boolean shouldShow(SubscriptionStatus status, long subscriptionDate, long lastPopupShownTime) {
        // Both times are turned into seconds by integer division, so 5,999 ms becomes 5.
        // subscriptionDate is passed as it is.
        return PopupTimeManager.getInstance().shouldShow(status, System.currentTimeMillis() / 1000, subscriptionDate, lastPopupShownTime / 1000);
    }


    private void saveStatus(SubscriptionStatus status) {
        if (status != null) {
            // Writes the ordinal that statusFromOrdinal turns back into a status. A null status is
            // ignored.
            prefs.edit().putInt("previousCase", status.ordinal()).apply();
        }
    }

    private void saveLastPopupTime(long l) {
        prefs.edit().putLong("lastTimePopup", l).apply();
    }

    /**
     * The status argument receives the status code. The button variant also gets the two button
     * titles and the status's nextPath.
     */
    public interface PopupListener {
        void showPopup(String status, String title, String message );
        void showPopupWithButtons(String status, String title, String message, String primaryTitle, String secondaryTitle, String nextPath);
    }
}
