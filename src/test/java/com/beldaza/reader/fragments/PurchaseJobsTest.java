/*
 * Drives getting books from the store under Robolectric against ShopServer, with PostingWebView
 * installed as WebView's shadow. It covers free books, samples, buying with a saved card and PIN,
 * saving a card through the card page, and premium books for subscribers and non-subscribers.
 * Tests open the store with StoreJobsTest's helpers, reach a book through details, tap with press
 * and then check the local library with awaitOwnership or the dialog shown with assertDialog. Card
 * setup posts to the server's HTTP endpoints directly, doing the card page's part. pay is the
 * shared step from Buy to a finished payment attempt.
 */
package com.beldaza.reader.fragments;

import static com.beldaza.reader.core.TestShop.waitFor;
import static com.beldaza.reader.fragments.StoreJobsTest.PREMIUM_BOOKS;
import static com.beldaza.reader.fragments.StoreJobsTest.SHOP;
import static com.beldaza.reader.fragments.StoreJobsTest.openStore;
import static com.beldaza.reader.fragments.StoreJobsTest.shown;
import static com.beldaza.reader.AppTestSupport.post;
import static com.beldaza.reader.AppTestSupport.startMainScreen;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.AppTestSupport;
import com.beldaza.reader.activities.BuyPremiumSubscriptionActivity;
import com.beldaza.reader.activities.MainAppActivity;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.InstallationKeys;
import com.beldaza.shopserver.ShopServer;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowAlertDialog;

import java.time.Duration;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Getting books in the store: free books, samples, buying with the card's PIN, the card's page, premium books. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = PostingWebView.class)
public class PurchaseJobsTest {

    /**
     * JUnit runs this after every test, passing or failing, closing what AppTestSupport set up.
     */
    @After
    public void tearDown() {
        AppTestSupport.finish();
    }

    /** The details page of the book found by that search, as a tap on it in the results opens it. */
    private static Fragment details(MainAppActivity main, StoreFragment store, String query, String title) throws Exception {
        // Searches the store, waits for the title to appear in the results grid, taps it, then
        // resolves the details it opened.
        GridView results = StoreJobsTest.grid(StoreJobsTest.search(main, store, query));
        waitFor(() -> StoreJobsTest.titles(results).contains(title));
        StoreJobsTest.tap(results, title);
        return details(store);
    }

    /** The details shown: the page of the results' pager, or the book's own details screen after a payment. */
    private static Fragment details(StoreFragment store) throws Exception {
        // After a payment the book's own details screen is on top and is returned as it is.
        // Otherwise the details are the current page of the results' pager, once that page has a
        // view.
        Fragment top = shown(store, Fragment.class);
        if (top instanceof StoreBookDetailsFragment) {
            return top;
        }
        ViewPager pages = shown(store, StoreBookDetailsHostFragment.class).getView()
                .findViewById(AppResources.IdRes.fragment_store_book_details_host_view_pager);
        waitFor(() -> StoreJobsTest.page(pages).getView() != null);
        return StoreJobsTest.page(pages);
    }

    /** A user's tap: the store ignores a second tap within a second of the first. */
    private static void press(View button) throws Exception {
        // Moves the main looper's clock on one second first, so this tap is not ignored as a
        // repeat of the previous one.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        // Checks that the button is visible to the user, which performClick alone would not.
        assertTrue(button.isShown());
        button.performClick();
        waitFor(() -> true);
    }

    private static Button buyButton(Fragment details) {
        return details.getView().findViewById(AppResources.IdRes.fragment_store_book_details_buy);
    }

    private static void awaitOwnership(String isbn, String ownership) throws Exception {
        // find is checked for null first, because the book may not be in the local library yet.
        // ownership is compared with "purchase", "sample" or "subscription".
        waitFor(() -> TestShop.find(isbn) != null && ownership.equals(TestShop.find(isbn).getOwnership()));
    }

    private static String hidden(String page, String name) {
        // Extracts a hidden input's value from an HTML page. It expects the name attribute before
        // the value and double quotes; without a match the assertion fails and prints the page.
        Matcher value = Pattern.compile("name=\"" + name + "\" value=\"([^\"]*)\"").matcher(page);
        assertTrue(page, value.find());
        return value.group(1);
    }

    /** The card page's work for this device's user, with a token from the shop, as the card page does it. */
    private static void saveCard() throws Exception {
        // Gets a token for this installation's id from the shop API, then saves a card with it, so
        // the app later finds a card on file.
        saveCard(new JSONObject(AppTestSupport.get(ShopServer.baseUrl() + "/api/v2/shop/en/user/android/"
                + InstallationKeys.getInstallationId() + "/token")).getString("token"));
    }

    private static String saveCard(String token) throws Exception {
        // Posts fixed card details to the card store endpoint and returns the server's answer.
        // configuringQuickPaymentOpensTheCardPageWhoseSavedCardLeadsToThePin hands that answer to
        // the web view client as the next URL.
        return post(ShopServer.baseUrl() + "/adyen.gateway/store", "token=" + token
                + "&holderName=Ana+Lector&number=4111111111111111&expiryMonth=12&expiryYear=2030&cvc=737");
    }

    private static String string(int id) {
        // Resolves a string resource from the application, so texts are compared in the current
        // locale.
        return org.robolectric.RuntimeEnvironment.getApplication().getString(id);
    }

    private static void assertDialog(int title, int message) {
        // Checks the latest dialog's title and message against the resources, then dismisses it
        // before the test continues.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        assertEquals(string(title), shadowOf(dialog).getTitle().toString());
        assertEquals(string(message), shadowOf(dialog).getMessage().toString());
        dialog.dismiss();
    }

    @Test
    public void aFreeBookIsGotAndIsThenInTheLibrary() throws Exception {
        // A new account owns nothing, so the free book's button reads as the free offer.
        MainAppActivity main = startMainScreen("new.reader@example.com");
        StoreFragment shop = openStore(main, SHOP);
        Fragment details = details(main, shop, "lighthouse", "The Lighthouse Keeper");
        assertEquals(string(AppResources.StringRes.fragment_store_book_details_buy_free), buyButton(details).getText().toString());

        press(buyButton(details));

        awaitOwnership(TestShop.FREE_EPUB, "purchase");
        // Once owned, the same details button switches to going to the library.
        waitFor(() -> buyButton(details).getText().toString().equals(string(AppResources.StringRes.fragment_store_book_details_go_to_library)));
    }

    @Test
    public void aSampleIsAddedToTheLibraryWhichThenShowsIt() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        Fragment details = details(main, shop, "cuentos", "Cuentos del río");

        press(details.getView().findViewById(AppResources.IdRes.fragment_store_book_details_downloadsample));

        // A sample has ownership "sample", and the app then moves to the library screen.
        awaitOwnership(TestShop.SPANISH_EPUB, "sample");
        waitFor(() -> AppTestSupport.shown(main) instanceof LibraryFragment);
    }

    @Test
    public void buyingAsksForTheCardsPinAndShowsAWrongPinAndTheBillingsRefusalUntilTheUserHasPaid() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);
        // The card is saved before the store opens, so the payment screen shows it.
        saveCard();
        StoreFragment shop = openStore(main, SHOP);
        details(main, shop, "cuentos", "Cuentos del río");

        // 9999 is refused as a wrong PIN. 1234 passes the PIN check but billing refuses it until
        // markPaid, after which the third attempt buys the book.
        pay(shop, "9999");
        assertDialog(AppResources.StringRes.fragment_store_payment_process_wrong_pin_title, AppResources.StringRes.fragment_store_payment_process_wrong_pin_message);
        pay(shop, "1234");
        assertDialog(AppResources.StringRes.fragment_store_payment_process_payment_refused_title, AppResources.StringRes.fragment_store_payment_process_payment_refused_message);
        ShopServer.markPaid(TestShop.EMAIL);
        pay(shop, "1234");

        awaitOwnership(TestShop.SPANISH_EPUB, "purchase");
    }

    /** Buy, then the card and PIN screen: the card's last digits shown, the user's PIN typed in. */
    private static void pay(StoreFragment shop, String pin) throws Exception {
        // Buys from whichever details are shown, then works on the payment fragment that opens.
        press(buyButton(details(shop)));
        View payment = shown(shop, StorePaymentProcessFragment.class).getView();
        // Only the card's last four digits are shown; the rest is masked.
        assertEquals("XXXX XXXX XXXX 1111", ((TextView) payment.findViewById(AppResources.IdRes.fragment_store_payment_process_bank_account_textview)).getText().toString());
        // The repeat field is hidden because this user already has a PIN.
        assertFalse(payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_repeat_edittext).isShown());
        ((EditText) payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_edittext)).setText(pin);
        press(payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pay_button));
        // The progress dialog shows until the shop answers.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog && ShadowAlertDialog.getLatestAlertDialog().isShowing()));
    }

    @Test
    public void aUserWithoutAPinChoosesOneOnThePaymentScreen() throws Exception {
        // The new account has no PIN, so the payment screen shows both the PIN field and its
        // repeat.
        MainAppActivity main = startMainScreen("new.reader@example.com");
        saveCard();
        StoreFragment shop = openStore(main, SHOP);
        press(buyButton(details(main, shop, "cuentos", "Cuentos del río")));
        View payment = shown(shop, StorePaymentProcessFragment.class).getView();
        EditText pin = payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_edittext);
        EditText repeat = payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_repeat_edittext);
        View pay = payment.findViewById(AppResources.IdRes.fragment_store_payment_process_pay_button);

        // A two-digit PIN gets the length message; the mismatched pair next gets the validation
        // message.
        pin.setText("12");
        repeat.setText("12");
        press(pay);
        assertDialog(AppResources.StringRes.fragment_store_payment_process_wrong_pin_title, AppResources.StringRes.fragment_store_payment_process_wrong_pin_length);
        pin.setText("1234");
        repeat.setText("4321");
        press(pay);
        assertDialog(AppResources.StringRes.fragment_store_payment_process_wrong_pin_title, AppResources.StringRes.fragment_store_payment_process_wrong_pin_validation);
        repeat.setText("1234");
        press(pay);
        // Waits until the latest dialog is no longer the progress dialog, so assertDialog sees the
        // refusal.
        waitFor(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
        assertDialog(AppResources.StringRes.fragment_store_payment_process_payment_refused_title, AppResources.StringRes.fragment_store_payment_process_payment_refused_message);

        // The PIN is kept: the next payment asks for it once.
        press(buyButton(details(shop)));
        assertFalse(shown(shop, StorePaymentProcessFragment.class).getView()
                .findViewById(AppResources.IdRes.fragment_store_payment_process_pin_repeat_edittext).isShown());
    }

    @Test
    public void configuringQuickPaymentOpensTheCardPageWhoseSavedCardLeadsToThePin() throws Exception {
        // This user has no card yet: the pay button and card number are hidden, and the no-account
        // text is shown.
        MainAppActivity main = startMainScreen(TestShop.EMAIL);
        StoreFragment shop = openStore(main, SHOP);
        Fragment details = details(main, shop, "cuentos", "Cuentos del río");
        press(buyButton(details));
        Fragment noCard = shown(shop, StorePaymentProcessFragment.class);
        assertFalse(noCard.getView().findViewById(AppResources.IdRes.fragment_store_payment_process_pay_button).isShown());
        assertFalse(noCard.getView().findViewById(AppResources.IdRes.fragment_store_payment_process_bank_account_textview).isShown());
        assertTrue(noCard.getView().findViewById(AppResources.IdRes.fragment_store_payment_process_no_account_defined_textview).isShown());

        // Opening quick-payment configuration shows the card page in a web view.
        press(noCard.getView().findViewById(AppResources.IdRes.fragment_store_payment_process_configure_quick_payment_button));

        WebView web = shown(shop, StoreConfigurePaymentFragment.class).getView()
                .findViewById(AppResources.IdRes.fragment_store_configure_payment_web_view);
        // Shadow.extract gives the PostingWebView shadow, which recorded what the page posted.
        PostingWebView page = Shadow.extract(web);
        waitFor(() -> page.postedUrl != null);
        assertEquals(ShopServer.baseUrl() + "/adyen.gateway/add", page.postedUrl);
        // The post identifies the device by ending with its installation id as serial.
        assertTrue(page.postedData, page.postedData.endsWith("&serial=" + InstallationKeys.getInstallationId()));
        // Nothing loads the page in the web view, so the test posts the recorded data itself to
        // get the card form.
        String form = post(page.postedUrl, page.postedData);
        assertTrue(form, form.contains("<form method=\"post\" action=\"/adyen.gateway/store\">"));

        String saved = saveCard(hidden(form, "token"));
        // Passes the server's answer to the page's client as a navigation, as the card page would.
        page.getWebViewClient().shouldOverrideUrlLoading(web, saved);

        // A new payment fragment replaces noCard once a card exists, and it asks for the PIN.
        waitFor(() -> shown(shop, Fragment.class) instanceof StorePaymentProcessFragment && shown(shop, Fragment.class) != noCard);
        View withCard = shown(shop, StorePaymentProcessFragment.class).getView();
        assertTrue(withCard.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_edittext).isShown());
    }

    @Test
    public void aSubscriberTakesAPremiumBook() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL, true);
        StoreFragment premium = openStore(main, PREMIUM_BOOKS);
        Fragment details = details(main, premium, "cuentos", "Cuentos del río");

        press(buyButton(details));

        // Ownership "subscription" shows that the premium book came through the subscription, not
        // a purchase.
        awaitOwnership(TestShop.SPANISH_EPUB, "subscription");
    }

    @Test
    public void aNonSubscriberIsOfferedTheSubscriptionWhosePageReturnsToTheStoreWhenDone() throws Exception {
        MainAppActivity main = startMainScreen(TestShop.EMAIL);
        StoreFragment premium = openStore(main, PREMIUM_BOOKS);
        Fragment details = details(main, premium, "cuentos", "Cuentos del río");
        press(buyButton(details));
        AlertDialog offer = ShadowAlertDialog.getLatestAlertDialog();
        // A non-subscriber pressing the button gets the premium-account dialog instead of the
        // book.
        assertEquals(string(AppResources.StringRes.fragment_store_premium_account_needed_title), shadowOf(offer).getTitle().toString());

        offer.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor(() -> true);

        // The positive button starts the subscription activity; Robolectric records the intent,
        // which is opened here by hand.
        Intent subscribe = shadowOf(main).getNextStartedActivity();
        BuyPremiumSubscriptionActivity landing = AppTestSupport.open(BuyPremiumSubscriptionActivity.class, subscribe).get();
        WebView web = landing.findViewById(com.beldaza.reader.R.id.shop_view_new_webview);
        // The landing page loads by URL, so the standard shadow records it.
        waitFor(() -> shadowOf(web).getLastLoadedUrl() != null);
        String url = shadowOf(web).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ShopServer.baseUrl() + "/shop/user/landing-subscribe?token="));
        // The URL carries the installation id, the device type and the user's address, with its @
        // percent-encoded as %40.
        assertTrue(url, url.contains("&serialNumber=" + InstallationKeys.getInstallationId() + "&deviceType=android&email=reader%40example.com&"));
        String page = AppTestSupport.get(url);
        assertTrue(page, page.contains("Account: reader@example.com"));
        // Billing is a stand-in: the test subscribes the user, then the page's form is sent.
        ShopServer.subscribe(TestShop.EMAIL);
        // Sends the landing form's hidden token as the page would and keeps the server's answer as
        // the next URL.
        String done = post(ShopServer.baseUrl() + "/shop/user/landing-subscribe", "token=" + hidden(page, "token"));

        // true means the client handles this navigation itself, and the landing activity finishes.
        assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, done));

        assertTrue(landing.isFinishing());
        // Robolectric does not deliver results between activities, so the landing activity's
        // result is passed to the main screen by hand.
        shadowOf(main).receiveResult(subscribe, shadowOf(landing).getResultCode(), shadowOf(landing).getResultIntent());
        // The main screen then updates the user, who becomes subscribed.
        waitFor(() -> User.getInstance().isSubscribed());
    }
}
