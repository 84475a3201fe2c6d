/*
 * Tests the subscription popups on the main screen and the status the subscription resolver
 * derives from the account data. The end-to-end tests set up the account on ShopServer, start the
 * main screen, and use awaitPopup to find the dialog by its message among all shown dialogs.
 * status feeds User a hand-built account JSON and reads back the status code and message from a
 * fresh SubscriptionManager. The last test calls PopupTimeManager directly and writes one digit
 * for each time it checks.
 */
package com.beldaza.reader.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.net.ConnectivityManager;

import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.shopserver.ShopServer;
import com.beldaza.subscription.PopupTimeManager;
import com.beldaza.subscription.SubscriptionManager;
import com.beldaza.subscription2.SubscriptionStatusResolver.SubscriptionStatus;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.text.DateFormat;
import java.util.Date;

/** The subscription status popups of the main screen and the subscription watcher. */
@RunWith(RobolectricTestRunner.class)
public class SubscriptionPopupTest {

    /**
     * Milliseconds in one day, used for end dates; the time-window test below works in seconds
     * instead.
     */
    private static final long DAY = 24L * 3600 * 1000;

    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** The popup with that message, once it is shown (other dialogs may come after it). */
    private static AlertDialog awaitPopup(String message) throws Exception {
        // The lambda cannot assign a local variable, so the match goes into a one-element array.
        // The loop does not break, so the last matching dialog wins.
        AlertDialog[] popup = new AlertDialog[1];
        waitFor(() -> {
            for (Dialog dialog : ShadowAlertDialog.getShownDialogs()) {
                // String.valueOf turns a null message into "null", so dialogs without a message do
                // not throw here.
                if (dialog instanceof AlertDialog && message.equals(String.valueOf(shadowOf((AlertDialog) dialog).getMessage()))) {
                    popup[0] = (AlertDialog) dialog;
                }
            }
            return popup[0] != null;
        });
        return popup[0];
    }

    private static String button(AlertDialog dialog, int which) {
        return dialog.getButton(which).getText().toString();
    }

    @Test
    public void aUserWhoNeverSubscribedIsAskedToAndSubscribeOpensThePremiumPurchase() throws Exception {
        // A fresh test shop account has never subscribed, so the first popup asks for a
        // subscription.
        AppTestSupport.startMainScreen(TestShop.EMAIL);

        AlertDialog popup = awaitPopup("Subscribe to read all the Premium books and magazines.");
        assertEquals("Subscribe", button(popup, DialogInterface.BUTTON_POSITIVE));
        assertEquals("Not now", button(popup, DialogInterface.BUTTON_NEGATIVE));
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        AppTestSupport.awaitStarted(BuyPremiumSubscriptionActivity.class);
    }

    @Test
    public void theWatcherTellsASubscriberWithoutACardBeforeTheEndAndOpensThePaymentPage() throws Exception {
        AppTestSupport.start();
        // A 7-day subscription on an account with no card puts the end date close enough for the
        // no-card popup.
        ShopServer.subscribe(TestShop.EMAIL, 7);
        AppTestSupport.logIn(TestShop.EMAIL);

        MainAppActivity main = AppTestSupport.startMainScreen();

        // The main screen must have created its session controller for the watcher's popup to
        // appear.
        assertTrue(main.sessionController != null);
        AlertDialog popup = awaitPopup("There is no card for your subscription. Add one to keep it.");
        assertEquals("Add a card", button(popup, DialogInterface.BUTTON_POSITIVE));
        popup.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Waiting for the dismissal first means the started activity is read after the button's
        // action has finished.
        waitFor(() -> !popup.isShowing());
        // The Add a card button opens the shop's payment page under the server's base URL.
        assertEquals(ShopServer.baseUrl() + "/shop/account/micuenta/datos-pago", shadowOf(main).getNextStartedActivity().getDataString());
    }

    /** The account state as the shop sends it, given to the resolver as the popups do; answers its code and message. */
    private static String status(String state, boolean cancelled, boolean pendingPayments, boolean card, boolean expiring,
                                 boolean gift, boolean coupon, boolean fromTrial, Long endMillis) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // A null end date goes in as JSONObject.NULL, because org.json's put with a null value
        // removes the key instead of storing a null.
        User.getInstance().updateFromJson(new JSONObject().put("user", new JSONObject().put("id", "u1").put("email", TestShop.EMAIL)
                .put("name", "Ana").put("surname", "Lector")
                .put("paymentData", new JSONObject().put("adyen", new JSONObject().put("card", card).put("expiring", expiring)))
                .put("subscription", new JSONObject().put("status", state).put("cancelled", cancelled).put("pendingPayments", pendingPayments)
                        .put("subscriptionEndDateTimestamp", endMillis == null ? JSONObject.NULL : endMillis)
                        .put("canReadSubscriptionBooksEndDateTimestamp", endMillis == null ? JSONObject.NULL : endMillis)
                        .put("maxSubscriptionBooks", 5)
                        .put("latestOperation", new JSONObject().put("isGift", gift).put("isCoupon", coupon).put("fromTrial", fromTrial))
                        .put("subscriptionPlan", new JSONObject().put("externalPayments", false)))));
        // The controller reads the User just updated, so each call to status sees only the state
        // built here.
        SubscriptionManager controller = ViewUtil.createSubscriptionController(context, null);
        return controller.getStatusName() + " " + controller.getStatusMessage(context);
    }

    @Test
    public void eachAccountStateGetsItsOwnStatus() throws Exception {
        // An end 20 days ahead is far enough that the active states do not switch to an ending
        // state.
        long end = System.currentTimeMillis() + 20 * DAY;
        // Truncating to whole seconds, for example 1700000000123 to 1700000000000, gives the date
        // the messages are expected to print, in the long date format.
        String date = DateFormat.getDateInstance(DateFormat.LONG).format(new Date(end / 1000 * 1000));

        assertEquals("2A Your subscription is active. Enjoy all the Premium books and magazines.",
                status("subscribed", false, false, true, false, false, false, false, end));
        // Each case below changes one flag from the active baseline on the line above: no card
        // gives 2E, an expiring card 2D, cancelled 2C, a gift 2F, and a coupon 2G.
        assertEquals("2E", status("subscribed", false, false, false, false, false, false, false, end).substring(0, 2));
        assertEquals("2D", status("subscribed", false, false, true, true, false, false, false, end).substring(0, 2));
        assertEquals("2C You have cancelled your subscription. It stays active until " + date + ".",
                status("subscribed", true, false, true, false, false, false, false, end));
        assertEquals("2F", status("subscribed", false, false, true, false, true, false, false, end).substring(0, 2));
        assertEquals("2G", status("subscribed", false, false, true, false, false, true, false, end).substring(0, 2));
        // Courtesy with pending payments gives 4B, and the same state cancelled gives 4A.
        assertEquals("4B", status("courtesy", false, true, true, false, false, false, false, end).substring(0, 2));
        assertEquals("4A", status("courtesy", true, true, true, false, false, false, false, end).substring(0, 2));
        assertEquals("1A Your free trial lasts until " + date + ". Subscribe to keep reading Premium books.",
                status("trial", false, false, false, false, false, false, false, end));
        // Unsubscribed accounts get 3A when the last operation came from a trial, 3B when there is
        // no end date, and 3C when the end date has passed.
        assertEquals("3A", status("unsubscribed", true, false, false, false, false, false, true, null).substring(0, 2));
        assertEquals("3B", status("unsubscribed", true, false, false, false, false, false, false, null).substring(0, 2));
        assertEquals("3C", status("unsubscribed", true, false, false, false, false, false, false, System.currentTimeMillis() - DAY).substring(0, 2));
        ConnectivityManager connectivity = RuntimeEnvironment.getApplication().getSystemService(ConnectivityManager.class);
        // Removing the active network comes last because it changes the outcome of any later
        // status call; without a connection, the resolver answers 3E.
        shadowOf(connectivity).setActiveNetworkInfo(null);
        assertEquals("3E Connect to the internet to check your subscription.",
                status("unsubscribed", true, false, false, false, false, false, false, null));
    }

    @Test
    public void popupsComeBackOnlyInTheirTimeWindows() {
        // The manager is a shared instance, so each status's run starts with setShownCount(0). The
        // no-op listener receives the count changes.
        PopupTimeManager popups = PopupTimeManager.getInstance();
        popups.setListener(count -> { });
        // Times in this test are in seconds: day is 86,400 and end is 8,640,000.
        long day = 24 * 3600;
        long end = 100 * day;
        StringBuilder shown = new StringBuilder();

        popups.setShownCount(0);
        // Never subscribed gives "101". The popup shows at 0, not again at 14 days, and shows
        // again one second after 15 days.
        for (long now : new long[]{0, 14 * day, 15 * day + 1}) {
            shown.append(popups.shouldShow(SubscriptionStatus.STATUS_NEVER_SUBSCRIBED, now, end, 0) ? 1 : 0);
        }
        shown.append(' ');
        popups.setShownCount(0);
        // Trial gives "010100". The popup shows at 8 and at 3 days before the end, and not at 12,
        // 7 or 2 days before or a day after the end.
        for (long now : new long[]{end - 12 * day, end - 8 * day, end - 7 * day, end - 3 * day, end - 2 * day, end + day}) {
            shown.append(popups.shouldShow(SubscriptionStatus.STATUS_TRIAL, now, end, 0) ? 1 : 0);
        }
        shown.append(' ');
        popups.setShownCount(0);
        // Courtesy with pending payments gives "1010". The popup shows at 8 and 3 days before the
        // end, and not at 7 or 2.
        for (long now : new long[]{end - 8 * day, end - 7 * day, end - 3 * day, end - 2 * day}) {
            shown.append(popups.shouldShow(SubscriptionStatus.STATUS_COURTESY_PENDING_PAYMENTS, now, end, 0) ? 1 : 0);
        }

        assertEquals("101 010100 1010", shown.toString());
    }
}
