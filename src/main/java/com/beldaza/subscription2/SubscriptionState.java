/*
 * Lists the four account states that the status resolver switches on.
 */
package com.beldaza.subscription2;

public enum SubscriptionState {
	SUBSCRIBED,
	COURTESY, UNSUBSCRIBED, TRIAL
}
