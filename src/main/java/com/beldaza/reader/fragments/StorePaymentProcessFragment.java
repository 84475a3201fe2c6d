/*
 * Shows a book's cover, title, authors and price, and lets the user pay with a saved card and a
 * four-digit PIN, or start setting up quick payment when no card is saved. newInstance stores the
 * card and PIN state as flags in the arguments Bundle, onCreate reads them back, and onCreateView
 * uses them to choose which views and click handlers are active. Clicks go to the
 * PaymentProcessListener that onAttach looks up and onDetach clears. Back presses pop to a named
 * back-stack entry, but only after setBackStackEnabled(true) and setBackStackName have been
 * called.
 */
package com.beldaza.reader.fragments;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.CreditCard;
import com.beldaza.reader.core.model.Credentials;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.FragmentUtils;
import com.beldaza.reader.core.util.ViewUtil;

public class StorePaymentProcessFragment extends Fragment implements BackPressHandler {

	private PaymentProcessListener listener;
	private Book book;
	private boolean hasPaymentCard;
	private TextView priceText;
	private AppCompatActivity activity;
	private EditText pinText;
	private EditText pinRepeatText;
	private boolean hasPaymentPin;
	private String paymentCardNumber;
	private boolean premium;
	/**
	 * Null until setBackStackName is called; it is the entry name passed to popBackStackImmediate.
	 */
	private String backStackName;
	/**
	 * A boxed Boolean that is unboxed in onBackPressed; the setter takes a primitive, so it cannot
	 * become null that way.
	 */
	private Boolean backStackEnabled = false;

	public interface PaymentProcessListener {

		// Save pin & pay
		void savePinAndPay(Book book, String pin);

		// Pay with pin
		void payWithPin(Book book, String pin);

		// Configure payment info
		void configureQuickPayment(Book book);
	}

	/**
	 * The card and credentials are reduced to presence flags plus the card number. For example, a
	 * null paymentCard gives userHasPaymentCard false and a null userPaymentCardNumber.
	 */
	public static StorePaymentProcessFragment newInstance(Book book, CreditCard paymentCard, Credentials credentials, boolean premium) {
		StorePaymentProcessFragment f = new StorePaymentProcessFragment();
		Bundle b = new Bundle();
		b.putParcelable("book", book);
		b.putBoolean("userHasPaymentCard", paymentCard != null);
		b.putBoolean("userHasPaymentPIN", credentials != null);
		b.putString("userPaymentCardNumber", paymentCard != null ? paymentCard.getCardNumber() : null);
		b.putBoolean("isPremium", premium);
		f.setArguments(b);
		return f;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// Without arguments, every field keeps its default: false flags and a null book and card
		// number.
		if (getArguments() != null) {
			book = getArguments().getParcelable("book");
			hasPaymentCard = getArguments().getBoolean("userHasPaymentCard");
			paymentCardNumber = getArguments().getString("userPaymentCardNumber");
			hasPaymentPin = getArguments().getBoolean("userHasPaymentPIN");
			premium = getArguments().getBoolean("isPremium");
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View rootView = inflater.inflate(
				AppResources.LayoutRes.fragment_store_payment_process, container, false);

		// Cover image
		ImageView image = (ImageView) rootView.findViewById(AppResources.IdRes.
				fragment_store_payment_process_cover_imageview);
		image.setImageBitmap(BookCoverCache.getInstance().getCover(book.getIsbn()));

		// Title and authors
		TextView txtTitle = (TextView) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_title_textview);
		txtTitle.setText(book.getTitle());
		TextView txtAuthors = (TextView) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_author_textview);
		String authors = "";
		for (String author : book.getAuthors())
		{
			// Joins the authors with commas. ["A","B"] becomes "A" and then "A, B"; an empty
			// author list leaves the text empty.
			authors = authors.length() == 0 ? authors + author : authors + ", " + author;
		}
		txtAuthors.setText(authors);

		// Price text
		priceText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_price_textview);
		// Premium purchases show the formatted store price, and all others show the display price.
		if (premium) {
			priceText.setText(book.getStorePriceFormatted());
		} else {
			priceText.setText(book.getStorePriceDisplay());
		}

		// Payment methods
		final LinearLayout pinInfoLayout = (LinearLayout) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_bank_account_pin_layout);
		// Payment card
		TextView paymentCardText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_bank_account_textview);
		// The stored card number is shown after three masked groups.
		paymentCardText.setText("XXXX XXXX XXXX " + paymentCardNumber);
		// No quick payment configured
		TextView noAccountDefinedText = (TextView) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_no_account_defined_textview);
		pinText = (EditText) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_edittext);
		pinRepeatText = (EditText) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_pin_repeat_edittext);

		Button payButton = (Button) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_pay_button);
		final Button configureQuickPaymentButton = (Button) rootView.findViewById(AppResources.IdRes.fragment_store_payment_process_configure_quick_payment_button);

		if (hasPaymentCard) {
			// Pay with pin button
			configureQuickPaymentButton.setVisibility(View.GONE);
			noAccountDefinedText.setVisibility(View.GONE);
			// This handler applies when both a card and a PIN exist. Setting a new click listener
			// replaces the old one, so the branch below overrides it when no PIN is saved.
			payButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Only the length is checked here; exactly four characters are sent to
					// payWithPin.
					if (pinText.length() == 4) {
						listener.payWithPin(book, pinText.getText().toString());
					} else {
						showWrongPinDialog(pinText, activity);
					}
				}
			});

			// With no saved PIN, the user must enter a new PIN twice before it is saved and used.
			if (!hasPaymentPin) {
				// Define pin and pay button
				pinRepeatText.setVisibility(View.VISIBLE);
				payButton.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						// Both entries must match and both must be four characters long. For
						// example, "1234" and "1243" fail the match, so the dialog shows the
						// validation message, because the first field has four characters.
						if (pinText.getText().toString().equals(pinRepeatText.getText().toString()) && pinText.length() == 4 && pinRepeatText.length() == 4) {
							listener.savePinAndPay(book, pinText.getText().toString());
						} else {
							showWrongPinDialog(pinText, activity);
						}
					}
				});
			}
		} else {
			// No payment card configured
			pinInfoLayout.setVisibility(View.GONE);
			payButton.setVisibility(View.GONE);
			configureQuickPaymentButton.setVisibility(View.VISIBLE);
			configureQuickPaymentButton.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// The configure event is tracked before control is handed to the listener.
					AnalyticsTracker.trackEvent(activity, ShopConfig.getInstance(activity),
							AppResources.StringRes.analytics_event_premium_shop,
							AppResources.StringRes.analytics_event_premium_shop_configure_credit_card,
							AppResources.StringRes.analytics_event_premium_shop_configure_credit_card);
					listener.configureQuickPayment(book);
					int category;
					if (premium) {
						category = AppResources.StringRes.analytics_event_premium_shop;
					} else {
						category = AppResources.StringRes.analytics_event_shop;
					}
				}
			});
		}

		return rootView;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// The host must be an AppCompatActivity, or this cast throws ClassCastException. onResume
		// and the PIN dialogs rely on this field.
		this.activity = (AppCompatActivity) activity;

		listener = FragmentUtils.findListener(this, PaymentProcessListener.class);
		// A missing listener is only logged; no exception is thrown here.
		if (listener == null) {
			Log.w("onAttach", "Activity should implement StorePaymentProcessInteractionListener.");
		}

		// Needed so that onPrepareOptionsMenu is called for this fragment.
		setHasOptionsMenu(true);
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Clears the reference so the detached fragment no longer points at the listener.
		listener = null;
	}

	@Override
	public void onResume() {
		super.onResume();
		ActionBar actionBar = activity.getSupportActionBar();

		if (actionBar != null) {
			// Clears the action bar title while the payment screen is showing.
			actionBar.setNavigationMode(ActionBar.NAVIGATION_MODE_STANDARD);
			actionBar.setTitle("");
		}

		NavigationDrawerFragment navigationDrawerFragment = (NavigationDrawerFragment) activity.getSupportFragmentManager().findFragmentById(AppResources.IdRes.activity_mainapp_navigationdrawer);
		// The drawer indicator is turned off only if the drawer fragment is found under that id.
		if (navigationDrawerFragment != null) {
			navigationDrawerFragment.setDrawerIndicatorEnabled(false);
		}

		// A screen view is recorded on every resume, not only the first one.
		AnalyticsTracker.trackScreen(activity, ShopConfig.getInstance(activity), AppResources.StringRes.analytics_screen_payment_process);
	}

	@Override
	public boolean onBackPressed() {
		// Returning true tells the caller the back press was handled. False lets the activity
		// apply its default behaviour.
		boolean popped = true;
		if  (backStackEnabled) {
			// With flags 0, this pops down to the named entry and leaves that entry on the stack.
			// It returns false when nothing was popped, and in that case the whole stack is
			// cleared inclusively.
			if (!getFragmentManager().popBackStackImmediate(backStackName, 0)) {
				// Return to normal Activity behaviour
				getFragmentManager().popBackStackImmediate(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
			}
		} else {
			// Normal Activity
			popped = false;
		}

		return popped;
	}

	public void setBackStackEnabled(boolean backStackEnabled) {
		this.backStackEnabled = backStackEnabled;
	}

	public void setBackStackName(String backStackName) {
		this.backStackName = backStackName;
	}

	@Override
	public void onPrepareOptionsMenu(Menu menu) {
		// The menu must contain the search item; findItem returns null otherwise, and setVisible
		// would then throw.
		menu.findItem(AppResources.IdRes.fragment_store_menu_action_search).setVisible(false);
		super.onPrepareOptionsMenu(menu);
	}

	public void showWrongPinDialog(EditText pinText, AppCompatActivity activity) {
		int wrongMessage;
		// Chooses the message by length: 0 means empty, 1 to 3 means too short, and anything else,
		// such as four characters that do not match, gets the validation message. For example,
		// "12" gets the length message.
		if (pinText.length() == 0) {
			wrongMessage = AppResources.StringRes.fragment_store_payment_process_wrong_pin_empty;
		} else if (pinText.length() < 4) {
			wrongMessage = AppResources.StringRes.fragment_store_payment_process_wrong_pin_length;
		} else {
			wrongMessage = AppResources.StringRes.fragment_store_payment_process_wrong_pin_validation;
		}
		// The title and message are resolved through the given activity, so it must not be null
		// when this runs.
		ViewUtil.showMessage(activity, activity.getString(AppResources.StringRes.fragment_store_payment_process_wrong_pin_title), activity.getString(wrongMessage));}
}
