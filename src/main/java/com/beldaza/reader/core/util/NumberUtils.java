package com.beldaza.reader.core.util;

import java.util.Date;

public class NumberUtils {

    /**
     * Rounds to two decimals, e.g. 33.3333 gives 33.33.
     */
    public static float round(float value) {
        return Math.round(value * 100f) / 100f;
    }

    /**
     * True when both are null or both hold the same time.
     */
    public static boolean sameDate(Date a, Date b) {
        return a == null ? b == null : b != null && a.getTime() == b.getTime();
    }
}
