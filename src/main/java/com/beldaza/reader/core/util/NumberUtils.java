package com.beldaza.reader.core.util;

import android.util.Base64;

import java.util.Date;

public class NumberUtils {

    /**
     * Bytes as Base64 text on one line, e.g. a key sent in a request.
     */
    public static String encode(byte[] bytes) {
        return Base64.encodeToString(bytes, Base64.NO_WRAP);
    }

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

    /**
     * True when both are null or both hold the same text.
     */
    public static boolean isEqual(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    /**
     * The text cut to at most maxLength characters, the last ones being the ellipsis when it is
     * cut: ("abcdef", 5, "...") gives "ab...".
     */
    public static String ellipsize(String text, int maxLength, String ellipsis) {
        if (text == null || text.length() <= maxLength) {
            return text;
        }
        return text.substring(0, Math.max(0, maxLength - ellipsis.length())) + ellipsis;
    }
}
