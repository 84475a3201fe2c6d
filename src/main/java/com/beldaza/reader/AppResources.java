package com.beldaza.reader;

/**
 * The app screens' resource ids under the names their code reads them by; each is an alias of R.
 */
public final class AppResources {

    public static final class BoolRes {
        public static final int isIBiblio = R.bool.isIBiblio;
        public static final int shop_has_premium_catalog = R.bool.shop_has_premium_catalog;
    }

    public static final class DrawableRes {
        public static final int ic_launcher = R.drawable.ic_launcher;
    }

    public static final class StringRes {
        public static final int analytics_event_library = R.string.analytics_event_library;
        public static final int app_name = R.string.app_name;
        public static final int are_you_sure = R.string.are_you_sure;
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int dialog_rating_rate_nok = R.string.dialog_rating_rate_nok;
        public static final int dialog_rating_rate_nok_noconnection = R.string.dialog_rating_rate_nok_noconnection;
        public static final int dialog_rating_rate_ok = R.string.dialog_rating_rate_ok;
        public static final int error_book_unfile_max_subscriptions_reached = R.string.error_book_unfile_max_subscriptions_reached;
        public static final int error_no_network = R.string.error_no_network;
        public static final int fragment_book_details_file_size = R.string.fragment_book_details_file_size;
        public static final int fragment_library_long_press_menu_item_rate = R.string.fragment_library_long_press_menu_item_rate;
        public static final int ok = R.string.ok;
    }
}
