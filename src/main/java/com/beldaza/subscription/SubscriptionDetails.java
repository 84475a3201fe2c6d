package com.beldaza.subscription;

import java.text.DateFormat;
import java.util.Date;

/**
 * The dates of the user's subscription, in seconds since the epoch; -1 stands for a date that is
 * not known. Without an end date there are no details: isActive then throws NullPointerException,
 * which SubscriptionStatusResolver reads as a user with no subscription details.
 */
public class SubscriptionDetails {
    private final long now;
    private final long start;
    private final Long end;

    public SubscriptionDetails(long now, long start, long end) {
        this.now = now;
        this.start = start;
        this.end = end == -1 ? null : end;
    }

    /**
     * The end of the subscription, which the popup windows count down to; -1 when not known.
     */
    public long getSubscriptionDate() {
        return end == null ? -1 : end;
    }

    /**
     * The end date as the status messages show it.
     */
    public String getMessageArgument() {
        return DateFormat.getDateInstance(DateFormat.LONG).format(new Date(end * 1000));
    }

    public boolean isActive() {
        return start <= now && now < end;
    }

    public boolean isExpired() {
        return end != null && now >= end;
    }
}
