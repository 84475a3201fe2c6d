/*
 * Holds a fixed integer id for each subscription-related string name under the nested
 * SubscriptionStrings class. The values are written out here and assigned in one static
 * initializer, not declared inline.
 */
package com.beldaza.subscription;

public final class SubscriptionResourceIds {


    /**
     * There are 49 fields: button and action names, plus 21 message_ and 21 status_ names that
     * come in matching pairs by suffix, such as message_trial and status_trial.
     */
    public static final class SubscriptionStrings {
        /**
         * Each field is a blank final. It gets its value only in the static block below, and the
         * compiler rejects the class if any field is left unassigned or assigned twice.
         */
        public static final int subscription_add_card;
        public static final int subscription_button_notnow;
        public static final int subscription_button_ok;
        public static final int subscription_button_subscribe;
        public static final int subscription_keep_premium;
        /**
         * The message_ fields and the status_ fields list the same 21 suffixes in the same order,
         * so adding a state means adding one of each.
         */
        public static final int subscription_message_courtesy_but_cancelled;
        public static final int subscription_message_courtesy_but_subscription_expired_no_network;
        public static final int subscription_message_courtesy_pending_payments;
        public static final int subscription_message_courtesy_with_coupon;
        public static final int subscription_message_courtesy_with_coupon_no_network;
        public static final int subscription_message_courtesy_with_gift;
        public static final int subscription_message_courtesy_with_gift_no_network;
        public static final int subscription_message_never_subscribed;
        public static final int subscription_message_subscribed;
        public static final int subscription_message_subscribed_but_cancelled;
        public static final int subscription_message_subscribed_card_close_to_expire;
        public static final int subscription_message_subscribed_no_card;
        public static final int subscription_message_subscribed_with_coupon;
        public static final int subscription_message_subscribed_with_gift;
        public static final int subscription_message_trial;
        public static final int subscription_message_trial_expired_no_netwok;
        public static final int subscription_message_trial_expired_not_subscribed;
        public static final int subscription_message_unexpected_error;
        public static final int subscription_message_unsubscribed_from_courtesy;
        public static final int subscription_message_unsubscribed_from_courtesy_no_network;
        public static final int subscription_message_unsubscribed_no_network;
        public static final int subscription_reactivate_subscription;
        public static final int subscription_status_courtesy_but_cancelled;
        public static final int subscription_status_courtesy_but_subscription_expired_no_network;
        public static final int subscription_status_courtesy_pending_payments;
        public static final int subscription_status_courtesy_with_coupon;
        public static final int subscription_status_courtesy_with_coupon_no_network;
        public static final int subscription_status_courtesy_with_gift;
        public static final int subscription_status_courtesy_with_gift_no_network;
        public static final int subscription_status_never_subscribed;
        public static final int subscription_status_subscribed;
        public static final int subscription_status_subscribed_but_cancelled;
        public static final int subscription_status_subscribed_card_close_to_expire;
        public static final int subscription_status_subscribed_no_card;
        public static final int subscription_status_subscribed_with_coupon;
        public static final int subscription_status_subscribed_with_gift;
        public static final int subscription_status_trial;
        public static final int subscription_status_trial_expired_no_netwok;
        public static final int subscription_status_trial_expired_not_subscribed;
        public static final int subscription_status_unexpected_error;
        public static final int subscription_status_unsubscribed_from_courtesy;
        public static final int subscription_status_unsubscribed_from_courtesy_no_network;
        public static final int subscription_status_unsubscribed_no_network;
        public static final int subscription_update_card;

        static {
            // The values are consecutive, each one more than the last, in the alphabetical order
            // of the field names. Because they are set in a static block and not in the
            // declarations, they are not compile-time constants: they cannot be switch case
            // labels, and other classes read them at run time.
            subscription_add_card = 2131165740;
            subscription_button_notnow = 2131165741;
            subscription_button_ok = 2131165742;
            subscription_button_subscribe = 2131165743;
            subscription_keep_premium = 2131165744;
            subscription_message_courtesy_but_cancelled = 2131165745;
            subscription_message_courtesy_but_subscription_expired_no_network = 2131165746;
            subscription_message_courtesy_pending_payments = 2131165747;
            subscription_message_courtesy_with_coupon = 2131165748;
            subscription_message_courtesy_with_coupon_no_network = 2131165749;
            subscription_message_courtesy_with_gift = 2131165750;
            subscription_message_courtesy_with_gift_no_network = 2131165751;
            subscription_message_never_subscribed = 2131165752;
            subscription_message_subscribed = 2131165753;
            subscription_message_subscribed_but_cancelled = 2131165754;
            subscription_message_subscribed_card_close_to_expire = 2131165755;
            subscription_message_subscribed_no_card = 2131165756;
            subscription_message_subscribed_with_coupon = 2131165757;
            subscription_message_subscribed_with_gift = 2131165758;
            subscription_message_trial = 2131165759;
            subscription_message_trial_expired_no_netwok = 2131165760;
            subscription_message_trial_expired_not_subscribed = 2131165761;
            subscription_message_unexpected_error = 2131165762;
            subscription_message_unsubscribed_from_courtesy = 2131165763;
            subscription_message_unsubscribed_from_courtesy_no_network = 2131165764;
            subscription_message_unsubscribed_no_network = 2131165765;
            subscription_reactivate_subscription = 2131165766;
            subscription_status_courtesy_but_cancelled = 2131165767;
            subscription_status_courtesy_but_subscription_expired_no_network = 2131165768;
            subscription_status_courtesy_pending_payments = 2131165769;
            subscription_status_courtesy_with_coupon = 2131165770;
            subscription_status_courtesy_with_coupon_no_network = 2131165771;
            subscription_status_courtesy_with_gift = 2131165772;
            subscription_status_courtesy_with_gift_no_network = 2131165773;
            subscription_status_never_subscribed = 2131165774;
            subscription_status_subscribed = 2131165775;
            subscription_status_subscribed_but_cancelled = 2131165776;
            subscription_status_subscribed_card_close_to_expire = 2131165777;
            subscription_status_subscribed_no_card = 2131165778;
            subscription_status_subscribed_with_coupon = 2131165779;
            subscription_status_subscribed_with_gift = 2131165780;
            subscription_status_trial = 2131165781;
            subscription_status_trial_expired_no_netwok = 2131165782;
            subscription_status_trial_expired_not_subscribed = 2131165783;
            subscription_status_unexpected_error = 2131165784;
            subscription_status_unsubscribed_from_courtesy = 2131165785;
            subscription_status_unsubscribed_from_courtesy_no_network = 2131165786;
            subscription_status_unsubscribed_no_network = 2131165787;
            subscription_update_card = 2131165788;
        }
    }
}
