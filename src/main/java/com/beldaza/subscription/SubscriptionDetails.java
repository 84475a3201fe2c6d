package com.beldaza.subscription;

import java.text.DateFormat;
import java.util.Date;

/**
 * The dates of the user's subscription, in seconds since the epoch; -1 stands for a date that is
 * not known.
 */
public class SubscriptionDetails {
    private final long now;
    private final long start;
    private final long end;

    public SubscriptionDetails(long now, long start, long end) {
        this.now = now;
        this.start = start;
        this.end = end;
    }

    /**
     * The end of the subscription, which the popup windows count down to.
     */
    public long getSubscriptionDate() {
        return end;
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
        return end != -1 && now >= end;
    }
}
