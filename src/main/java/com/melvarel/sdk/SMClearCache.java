package com.melvarel.sdk;

/**
 * How long cached in-app messages are kept. Auto keeps them a week with in-app messages on, a day
 * otherwise.
 */
public enum SMClearCache {
    Auto, None, Day, Week, Month, Quarter
}
