package com.beldaza.reader.core;

import android.app.Activity;
import android.content.res.Resources;

/**
 * Shop settings as the reader's activities read them.
 */
public class ActivityHelper {

    public static ShopConfig getTracker(Activity activity) {
        return ShopConfig.getInstance(activity);
    }

    /**
     * Whether a full book can be bought from the reader (samples always can).
     */
    public static boolean isPurchaseEnabled(Resources resources) {
        return resources.getBoolean(R.bool.reader_purchase_enabled);
    }
}
