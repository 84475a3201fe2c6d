/*
 * Watches a subscription end date on the main thread. obtain keeps, replaces or drops a watcher
 * based on the user's active subscription and end date, and a new watcher checks at once and then
 * every hour. Each check does anything only when the app's premium-catalog flag is on, and then
 * passes the context and cancel task to the subscription controller. Two notified flags are
 * restored from a Bundle and saved back to it across recreation, and cancel stops the hourly task.
 */
package com.beldaza.reader.core.startup;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.ViewUtil;

import java.util.Date;

/*
* Periodically checks the user subscription
* */
public class SubscriptionWatcher {
    // Keys
    private final String notifiedKey1 = "UserSubscriptionExpiredWasNotifiedRange_1";
    private final String notifiedKey2 = "UserSubscriptionExpiredWasNotifiedRange_2";
    // Constants
    private final long pollLimit = 10;
    private final long pollStart = 1;
    /**
     * 60 × 60 × 1000 = 3,600,000 ms, used both for the first delay and for each repeat.
     */
    private final long hourMillis = 60 * 60 * 1000;
    /**
     * 10 × 24 × 3,600,000 = 864,000,000 ms.
     */
    private final long tenDaysMillis = 10 * 24 * hourMillis;
    private final long dayMillis = 24 * hourMillis;
    // Attributes
    protected Handler handler;
    protected Runnable tickTask;
    protected Date expiryDate;
    protected boolean wasNotified = false;
    protected boolean notifiedRange1 = false;
    protected boolean notifiedRange2 = false;
    // Context
    private Context context;

    // Private constructor, instances are obtained through obtain()
    private SubscriptionWatcher(Context context, Date expiryDate, Bundle savedState, Runnable cancelTask) {
        // Store objects
        this.expiryDate = expiryDate;
        this.context = context;
        // Prepare timer
        this.handler = new Handler(Looper.getMainLooper());
        // Load state
        if (savedState != null) {
            notifiedRange1 = savedState.getBoolean(notifiedKey1, false);
            notifiedRange2 = savedState.getBoolean(notifiedKey2, false);
        }
        // Start periodic task
        schedulePoll(cancelTask);
        // Check right now
        notifyIfExpired(this.context, cancelTask);
    }

    /**
     * Returns current unchanged when its end date equals the user's. Otherwise it cancels current
     * and starts a new watcher, or returns null when there is no active subscription. The caller
     * must keep the returned watcher and pass it back on the next call, so that a replaced watcher
     * gets cancelled.
     */
    public static SubscriptionWatcher obtain(Context context, Bundle savedState, SubscriptionWatcher current, Runnable cancelTask) {
        if (User.getInstance().hasActiveSubscription()) {
            Date subscriptionExpiry = User.getInstance().getSubscriptionEndDate();
            if (current != null) {
                if (current.getExpiryDate().equals(subscriptionExpiry)) {
                    return current;
                } else {
                    current.cancel();
                }
            }
            return new SubscriptionWatcher(context, subscriptionExpiry, savedState, cancelTask);
        } else {
            if (current != null) {
                current.cancel();
            }
            return null;
        }
    }

    public void saveState(Bundle outState) {
        // Save watcher state
        outState.putBoolean(notifiedKey1, notifiedRange1);
        outState.putBoolean(notifiedKey2, notifiedRange2);
    }

    public Date getExpiryDate() {
        return expiryDate;
    }

    private void schedulePoll(Runnable cancelTask) {
        // The runnable posts itself again after each check, forming an hourly chain that cancel
        // breaks by removing the pending post.
        tickTask = new Runnable() {
            @Override
            public void run() {
                if (context != null) {
                    notifyIfExpired(context, cancelTask);
                    handler.postDelayed(this, hourMillis);
                }
            }
        };
        // Start task for the first time
        handler.postDelayed(tickTask, hourMillis);
    }

    /**
     * The resource flag is read on every check, so a build without a premium catalog never creates
     * the subscription controller.
     */
    private void notifyIfExpired(Context context, Runnable cancelTask) {
        // Specifies if the catalog application has premium content
        boolean hasPremiumCatalog = context.getResources().getBoolean(AppResources.bool.shop_has_premium_catalog);
        if (hasPremiumCatalog) {
            // Perform subscription check
            ViewUtil.createSubscriptionController(context, ViewUtil.createSubscriptionListener(context, cancelTask));
        }
    }

    public void cancel() {
        // Removes the pending tick, which ends the hourly chain for this watcher.
        handler.removeCallbacks(tickTask);
    }
}
