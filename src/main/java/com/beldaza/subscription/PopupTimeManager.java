/*
 * Decides whether a subscription popup should be shown now and counts how many have been shown
 * since the last reset. A single shared instance holds the counter, a listener and a list of open
 * dialogs. Each status maps to one of four show policies. When a check shows a popup it raises the
 * counter and reports the new value to the listener so the caller can store it. setListener must
 * be called before shouldShow or reset, or they throw. All times are whole seconds, since one day
 * is taken as 24*60*60.
 */
package com.beldaza.subscription;

import android.app.AlertDialog;

import com.beldaza.subscription2.SubscriptionStatusResolver.SubscriptionStatus;

import java.util.ArrayList;
import java.util.List;

public class PopupTimeManager {


    /**
     * Popups counted for the current status: 0 after reset, 1 after a first showing, and 2 after
     * the second stage of the trial and courtesy checks. It is public and settable so a stored
     * value can be restored.
     */
    public int shownCount;
    /**
     * Stays null until the first registerDialog call.
     */
    List<AlertDialog> dialogs;

    /**
     * Called with the new count after each change made by the show checks and by reset, so the
     * value can be saved across restarts.
     */
    public interface PopupTimeListener {
        void onCountChanged(int count);
    }

    private static PopupTimeManager instance = null;

    PopupTimeListener listener;

    private PopupTimeManager() {}

    /**
     * Created on the first call and reused after that, so every caller shares one counter,
     * listener and dialog list.
     */
    public static PopupTimeManager getInstance() {
        if (null == instance) {
            instance = new PopupTimeManager();
        }
        return instance;
    }

    /**
     * Statuses not listed fall to default and never show, and a null status makes the switch throw
     * NullPointerException. subscriptionDate must be in the same seconds unit as currentDate,
     * because the window checks subtract day lengths in seconds from it. A true result means the
     * popup should appear now.
     */
    public boolean shouldShow(SubscriptionStatus status, long currentDate, long subscriptionDate, long lastPopupTime) {
        switch (status) {
            case STATUS_NEVER_SUBSCRIBED:
                // lastPopupTime only matters once the first popup has been counted.
                if (shouldShowAfterDays(15, currentDate, lastPopupTime)) return true;
                break;
            case STATUS_UNSUBSCRIBED_FROM_COURTESY:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_UNSUBSCRIBED_FROM_COURTESY_NO_NETWORK:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_TRIAL:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_COURTESY_PENDING_PAYMENTS:
                if (checkCourtesyWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_COURTESY_BUT_CANCELLED:
                if (checkCourtesyWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_COURTESY_WITH_GIFT:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_COURTESY_WITH_COUPON:
                if (checkCourtesyWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_COURTESY_WITH_COUPON_NO_NETWORK:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_COURTESY_WITH_GIFT_NO_NETWORK:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_TRIAL_EXPIRED_NO_NETWORK:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_COURTESY_BUT_SUBSCRIPTION_EXPIRED_NO_NETWORK:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_TRIAL_EXPIRED_NOT_SUBSCRIBED:
                if (shouldShowOnce()) return true;
                break;
            case STATUS_SUBSCRIBED_BUT_CANCELLED:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_SUBSCRIBED_NO_CARD:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_SUBSCRIBED_CARD_CLOSE_TO_EXPIRE:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_SUBSCRIBED_WITH_COUPON:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            case STATUS_SUBSCRIBED_WITH_GIFT:
                if (checkTrialWindow(currentDate, subscriptionDate)) return true;
                break;
            default: return false;
        }
        return false;
    }

    /**
     * The first call after a reset shows the popup and sets the count to 1. After that it returns
     * true whenever at least days days have passed since lastPopupTime, without changing the
     * count, so spacing depends on the caller updating lastPopupTime. For 15 days the gap is
     * 1,296,000 s: last 1,000,000 and current 2,000,000 differ by 1,000,000, so false; current
     * 2,296,000 equals the gap, so true.
     */
    private boolean shouldShowAfterDays(int days, long currentDate, long lastPopupTime) {
        ensureListener();
        if (shownCount < 1) {
            shownCount++;
            listener.onCountChanged(shownCount);
            return true;
        } else { // ya se ha mostrado 1 vez
            if ((currentDate - lastPopupTime) < (days * 24 * 60 * 60)) return false;
        }
        return true;
    }

    /**
     * Runs before any count change, so a missing listener throws without touching shownCount.
     */
    private void ensureListener() {
        if (listener == null) {
            throw new RuntimeException("popupTimeManagerListener not set. Call PopupTimeManger.setListener");
        }
    }

    /**
     * Returns true only for the first check after a reset. Every later call returns false until
     * reset or setShownCount lowers the count again.
     */
    private boolean shouldShowOnce() {
        ensureListener();
        if (shownCount < 1) {
            shownCount++;
            listener.onCountChanged(shownCount);
            return true;
        } else return false;

    }

    /**
     * Shows at most twice: once between 10 and 5 days before subscriptionDate, then once within
     * the last 5 days before it. With subscriptionDate 10,000,000 the first window is (9,136,000,
     * 9,568,000) and the second is (9,568,000, 10,000,000). A current time of exactly 9,568,000
     * falls in neither, because the bounds are exclusive.
     */
    private boolean checkTrialWindow(long currentDate, long subscriptionDate) {
        ensureListener();
        if (shownCount == 0 && isInWindow(currentDate, subscriptionDate, 10, 5)) {
            shownCount=1;
            listener.onCountChanged(shownCount);
            return true;
        } else if (shownCount <= 1 && isInWindow(currentDate, subscriptionDate, 5, 0)) {
            shownCount=2;
            listener.onCountChanged(shownCount);
            return true;
        }
        return false;
    }

    /**
     * The first stage fires at any time outside the final 5 days before subscriptionDate, whether
     * earlier or after it. The second fires inside those 5 days. With a count of 0 inside the
     * window, the first test fails and the second sets the count to 2 directly.
     */
    private boolean checkCourtesyWindow(long currentDate, long subscriptionDate) {
        ensureListener();
        if (shownCount == 0 && !isInWindow(currentDate, subscriptionDate, 5, 0)) {
            shownCount++;
            listener.onCountChanged(shownCount);
            return true;
        } else if (shownCount <= 1 && isInWindow(currentDate, subscriptionDate, 5, 0)) {
            shownCount = 2;
            listener.onCountChanged(shownCount);
            return true;
        }
        return false;
    }

    /**
     * Needs the listener like the show checks do. It reports 0 so that stored copies of the count
     * restart too.
     */
    public void reset() {
        ensureListener();
        setShownCount(0);
        listener.onCountChanged(0);
    }

    /**
     * Does not notify the listener, so it suits restoring a saved value without writing it back.
     */
    public void setShownCount(int shownCount){
        this.shownCount = shownCount;
    }

    /**
     * Both bounds are exclusive, and lowerBound is the larger day count because more days back
     * gives an earlier time. For example, (10, 5) means after 10 days before and before 5 days
     * before.
     */
    private boolean isInWindow(long currentDate, long subscriptionDate, int lowerBound, int upperBound) {
        long lower = daysAgo(lowerBound, subscriptionDate);
        long higher = daysAgo(upperBound, subscriptionDate);
        return (lower < currentDate && currentDate < higher);
    }

    private long daysAgo(int days, long referenceDate) {
        // days*24*60*60 is computed in int before it is subtracted from the long. For the day
        // counts used here, at most 15 giving 1,296,000, this stays well in range.
        return referenceDate - days * 24 * 60 * 60;
    }

    public void setListener(PopupTimeListener listener) {
        this.listener = listener;
    }

    /**
     * The list is made on first use. Duplicates and nulls are kept, and dismissAll skips the
     * nulls.
     */
    public void registerDialog(AlertDialog dialog) {
        if (dialogs == null) {
            dialogs = new ArrayList<>();
        }
        dialogs.add(dialog);
    }

    public void dismissAll() {
        // Nothing registered yet
        if (dialogs == null) {
            return;
        }
        // Only dialogs still showing are dismissed. An IllegalArgumentException from one dismiss
        // is printed and the loop goes on to the rest.
        for (AlertDialog dialog : dialogs){
            if (dialog != null && dialog.isShowing()){
                try{
                    dialog.dismiss();
                } catch (IllegalArgumentException e){
                    e.printStackTrace();
                }
            }
        }
        // Every entry is dropped, showing or not, so a dialog must be registered again to be
        // covered by a later dismissAll.
        dialogs.clear();
    }
}
