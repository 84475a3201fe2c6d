/*
 * Maps a snapshot of account flags to one display status. The constructor stores the state, the
 * network flag, the payment and card flags, the gift and coupon flags, the subscription details
 * and a payment code. getStatus then runs an ordered chain of checks for that state and picks a
 * SubscriptionStatus constant. Each constant carries the string resource ids and the next path a
 * caller needs to show that status. The order within each chain sets precedence, and a combination
 * that no chain matches ends in STATUS_UNKNOWN.
 */
package com.beldaza.subscription2;

import com.beldaza.subscription.SubscriptionDetails;
import com.beldaza.subscription.SubscriptionResourceIds.SubscriptionStrings;

public class SubscriptionStatusResolver {

	/**
	 * Each constant holds a short code, string resource ids for title, message and two buttons,
	 * and a path for the primary action. Every constant whose primary button is -1 has the OK
	 * button as secondary and a null path; all the others have a real primary button, the not-now
	 * button and a non-null path.
	 */
	public enum SubscriptionStatus {
		STATUS_TRIAL(
				"1A", SubscriptionStrings.subscription_status_trial,
				SubscriptionStrings.subscription_message_trial,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"),

		STATUS_TRIAL_EXPIRED_NO_NETWORK(
				"5A",
				SubscriptionStrings.subscription_status_trial_expired_no_netwok,
				SubscriptionStrings.subscription_message_trial_expired_no_netwok,
				-1, SubscriptionStrings.subscription_button_ok, null), STATUS_TRIAL_EXPIRED_NOT_SUBSCRIBED(
				"3A",
				SubscriptionStrings.subscription_status_trial_expired_not_subscribed,
				SubscriptionStrings.subscription_message_trial_expired_not_subscribed,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"),

		STATUS_SUBSCRIBED("2A",
				SubscriptionStrings.subscription_status_subscribed,
				SubscriptionStrings.subscription_message_subscribed, -1,
				SubscriptionStrings.subscription_button_ok, null),

		STATUS_SUBSCRIBED_BUT_CANCELLED(
				"2C",
				SubscriptionStrings.subscription_status_subscribed_but_cancelled,
				SubscriptionStrings.subscription_message_subscribed_but_cancelled,
				SubscriptionStrings.subscription_keep_premium,
				SubscriptionStrings.subscription_button_notnow, "micuenta/example-premium"),

		STATUS_SUBSCRIBED_CARD_CLOSE_TO_EXPIRE(
				"2D",
				SubscriptionStrings.subscription_status_subscribed_card_close_to_expire,
				SubscriptionStrings.subscription_message_subscribed_card_close_to_expire,
				SubscriptionStrings.subscription_update_card,
				SubscriptionStrings.subscription_button_notnow, "micuenta/datos-pago"),

		STATUS_SUBSCRIBED_NO_CARD(
				"2E",
				SubscriptionStrings.subscription_status_subscribed_no_card,
				SubscriptionStrings.subscription_message_subscribed_no_card,
				SubscriptionStrings.subscription_add_card,
				SubscriptionStrings.subscription_button_notnow, "micuenta/datos-pago"),

		STATUS_COURTESY_BUT_CANCELLED(
				"4A",
				SubscriptionStrings.subscription_status_courtesy_but_cancelled,
				SubscriptionStrings.subscription_message_courtesy_but_cancelled,
				SubscriptionStrings.subscription_reactivate_subscription,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_COURTESY_PENDING_PAYMENTS(
				"4B",
				SubscriptionStrings.subscription_status_courtesy_pending_payments,
				SubscriptionStrings.subscription_message_courtesy_pending_payments,
				SubscriptionStrings.subscription_update_card,
				SubscriptionStrings.subscription_button_notnow, "micuenta/datos-pago"), STATUS_COURTESY_BUT_SUBSCRIPTION_EXPIRED_NO_NETWORK(
				"5B",
				SubscriptionStrings.subscription_status_courtesy_but_subscription_expired_no_network,
				SubscriptionStrings.subscription_message_courtesy_but_subscription_expired_no_network,
				-1, SubscriptionStrings.subscription_button_ok, null),
		STATUS_SUBSCRIBED_WITH_GIFT(
				"2F",
				SubscriptionStrings.subscription_status_subscribed_with_gift,
				SubscriptionStrings.subscription_message_subscribed_with_gift,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_SUBSCRIBED_WITH_COUPON(
				"2G",
				SubscriptionStrings.subscription_status_subscribed_with_coupon,
				SubscriptionStrings.subscription_message_subscribed_with_coupon,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_COURTESY_WITH_GIFT(
				"4D",
				SubscriptionStrings.subscription_status_courtesy_with_gift,
				SubscriptionStrings.subscription_message_courtesy_with_gift,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_COURTESY_WITH_COUPON(
				"4E",
				SubscriptionStrings.subscription_status_courtesy_with_coupon,
				SubscriptionStrings.subscription_message_courtesy_with_coupon,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_NEVER_SUBSCRIBED(
				"3B",
				SubscriptionStrings.subscription_status_never_subscribed,
				SubscriptionStrings.subscription_message_never_subscribed,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_UNSUBSCRIBED_FROM_COURTESY(
				"3C",
				SubscriptionStrings.subscription_status_unsubscribed_from_courtesy,
				SubscriptionStrings.subscription_message_unsubscribed_from_courtesy,
				SubscriptionStrings.subscription_button_subscribe,
				SubscriptionStrings.subscription_button_notnow, "subscribe"), STATUS_UNSUBSCRIBED_FROM_COURTESY_NO_NETWORK(
				"3D",
				SubscriptionStrings.subscription_status_unsubscribed_from_courtesy_no_network,
				SubscriptionStrings.subscription_message_unsubscribed_from_courtesy_no_network,
				-1, SubscriptionStrings.subscription_button_ok, null), STATUS_UNKNOWN(
				"0", SubscriptionStrings.subscription_status_unexpected_error,
				SubscriptionStrings.subscription_message_unexpected_error, -1,
				SubscriptionStrings.subscription_button_ok, null), STATUS_COURTESY_WITH_GIFT_NO_NETWORK(
				"4F",
				SubscriptionStrings.subscription_status_courtesy_with_gift_no_network,
				SubscriptionStrings.subscription_message_courtesy_with_gift_no_network,
				-1, SubscriptionStrings.subscription_button_ok, null), STATUS_COURTESY_WITH_COUPON_NO_NETWORK(
				"4G",
				SubscriptionStrings.subscription_status_courtesy_with_coupon_no_network,
				SubscriptionStrings.subscription_message_courtesy_with_coupon_no_network,
				-1, SubscriptionStrings.subscription_button_ok, null), STATUS_UNSUBSCRIBED_NO_NETWORK(
				"3E",
				SubscriptionStrings.subscription_status_unsubscribed_no_network,
				SubscriptionStrings.subscription_message_unsubscribed_no_network,
				-1, SubscriptionStrings.subscription_button_ok, null);

		/**
		 * Codes are distinct across constants, e.g. "2C" identifies only
		 * STATUS_SUBSCRIBED_BUT_CANCELLED.
		 */
		public String code;
		public int titleRes;
		public int messageRes;
		public int primaryButtonRes;
		public int secondaryButtonRes;
		public String nextPath;

		/**
		 * lButton becomes primaryButtonRes and rButton becomes secondaryButtonRes.
		 */
		private SubscriptionStatus(final String code, int title, int message,
				int lButton, int rButton, String path) {
			this.code = code;
			titleRes = title;
			messageRes = message;
			primaryButtonRes = lButton;
			secondaryButtonRes = rButton;
			nextPath = path;
		}
	}

	/**
	 * All inputs are set once by the constructor, so getStatus decides over a fixed snapshot
	 * rather than live data.
	 */
	private boolean online;
	private SubscriptionState state;
	private boolean cancelled;
	private boolean pendingPayments, hasCard, cardNearExpiry;
	private boolean hasGift, hasCoupon;
	private SubscriptionDetails subscription;
	private boolean wasTrial;
	/**
	 * The constructor always overwrites this default. getStatus tests for -1, 0 and 1; any other
	 * value matters only in the "!= -1" checks.
	 */
	private int paymentCode = -1;

	public SubscriptionStatusResolver(boolean online,
			SubscriptionState state, boolean cancelled,
			boolean pendingPayments, boolean hasCard,
			boolean cardNearExpiry,boolean hasGift,boolean hasCoupon,
			SubscriptionDetails subscription, boolean wasTrial, int paymentCode) {
		this.online = online;
		this.state = state;
		this.cancelled = cancelled;
		this.pendingPayments = pendingPayments;
		this.hasCard = hasCard;
		this.cardNearExpiry = cardNearExpiry;
		this.hasGift = hasGift;
		this.hasCoupon = hasCoupon;
		this.subscription = subscription;
		this.wasTrial = wasTrial;
		this.paymentCode = paymentCode;
	}

	/**
	 * Decides which status applies to the current subscription data.
	 */
	public SubscriptionStatus getStatus() {
		// state must be non-null, since a switch on a null enum throws NullPointerException before
		// any case runs.
		switch (state) {
		case SUBSCRIBED:
            // There is no null guard here, so SUBSCRIBED, COURTESY and TRIAL need non-null
            // subscription details. An inactive subscription outranks every other flag.
            if (!subscription.isActive()) {
                return SubscriptionStatus.STATUS_UNSUBSCRIBED_FROM_COURTESY_NO_NETWORK;
            } else
            if (hasGift && subscription.isExpired()) {
                return SubscriptionStatus.STATUS_COURTESY_WITH_GIFT_NO_NETWORK;
            } else
            if (hasCoupon && subscription.isExpired()) {
                return SubscriptionStatus.STATUS_COURTESY_WITH_COUPON_NO_NETWORK;
            } else
            if (subscription.isExpired() && paymentCode != -1) {
                return SubscriptionStatus.STATUS_COURTESY_BUT_SUBSCRIPTION_EXPIRED_NO_NETWORK;
            } else 
            if (hasGift) {
            	return SubscriptionStatus.STATUS_SUBSCRIBED_WITH_GIFT;
            } else
            if (hasCoupon) {
            	return SubscriptionStatus.STATUS_SUBSCRIBED_WITH_COUPON;
            } else {
	            // Cancellation wins over every card and payment check.
	            if (cancelled) {
	                return SubscriptionStatus.STATUS_SUBSCRIBED_BUT_CANCELLED;
	            } else
	            if (!hasCard && paymentCode == 0) {
	                return SubscriptionStatus.STATUS_SUBSCRIBED_NO_CARD;
	            } else
	            if (paymentCode == 1) {
	                return SubscriptionStatus.STATUS_SUBSCRIBED;
	            } else
	            if (cardNearExpiry) {
	                return SubscriptionStatus.STATUS_SUBSCRIBED_CARD_CLOSE_TO_EXPIRE;
	            } else
	            if (paymentCode != -1) {
	                return SubscriptionStatus.STATUS_SUBSCRIBED;
	            }
            }
            // Reached when nothing matched, e.g. active and unexpired, with no gift, coupon,
            // cancellation or near-expiry card and paymentCode -1; the method then returns
            // STATUS_UNKNOWN.
            break;
		case COURTESY:
            if (!subscription.isActive()) {
                return SubscriptionStatus.STATUS_UNSUBSCRIBED_FROM_COURTESY_NO_NETWORK;
            } else
			if (!hasGift && !hasCoupon && !hasNetwork()) {
				return SubscriptionStatus.STATUS_COURTESY_BUT_SUBSCRIPTION_EXPIRED_NO_NETWORK;
            } else
            if( hasGift && !hasNetwork() ) {
            	return SubscriptionStatus.STATUS_COURTESY_WITH_GIFT_NO_NETWORK;
            } else
            if( hasGift ) {
            	return SubscriptionStatus.STATUS_COURTESY_WITH_GIFT;
            } else
            if( hasCoupon && !hasNetwork()) {
            	return SubscriptionStatus.STATUS_COURTESY_WITH_COUPON_NO_NETWORK;
            } else
            if( hasCoupon) {
            	return SubscriptionStatus.STATUS_COURTESY_WITH_COUPON;
            } else {
	            // Cancellation is checked before pending payments; with neither set, the case
	            // breaks out to STATUS_UNKNOWN.
	            if (cancelled) {
	                return SubscriptionStatus.STATUS_COURTESY_BUT_CANCELLED;
	            }
	            if (pendingPayments) {
	                return SubscriptionStatus.STATUS_COURTESY_PENDING_PAYMENTS;
	            }
            }
            break;
		case UNSUBSCRIBED:
			// Only this case tolerates missing details: a NullPointerException from a null
			// subscription is caught and mapped by network state.
			try {
				// This runs before the subscription is touched, so an online former trial user
				// gets this status even when the details are null.
				if (wasTrial && hasNetwork()) {
					return SubscriptionStatus.STATUS_TRIAL_EXPIRED_NOT_SUBSCRIBED;
				}
	            if (!subscription.isActive() && !hasNetwork()) {
	            	return SubscriptionStatus.STATUS_UNSUBSCRIBED_NO_NETWORK;
	            }
	            // An active subscription in this state matches nothing and ends in STATUS_UNKNOWN.
	            if (!subscription.isActive()) {
	            	return SubscriptionStatus.STATUS_UNSUBSCRIBED_FROM_COURTESY;
	            }
			} catch (NullPointerException exn) {
				// No subscription details available
				if (!hasNetwork()) {
					return SubscriptionStatus.STATUS_UNSUBSCRIBED_NO_NETWORK;
				} else {
					return SubscriptionStatus.STATUS_NEVER_SUBSCRIBED;
				}
			}
			break;
		case TRIAL:
            // Only an inactive subscription while offline leaves the trial status. Inactive but
            // online still returns STATUS_TRIAL, so this case never reaches STATUS_UNKNOWN.
            if (!subscription.isActive() && !hasNetwork()) {
                return SubscriptionStatus.STATUS_TRIAL_EXPIRED_NO_NETWORK;
            }
			return SubscriptionStatus.STATUS_TRIAL;
		default:
            break;
		}
		// Can't guess how you got here
		return SubscriptionStatus.STATUS_UNKNOWN;
	}

	/**
	 * Reports the flag passed to the constructor; no live connectivity check is made.
	 */
	private boolean hasNetwork() {
		return online;
	}
}
