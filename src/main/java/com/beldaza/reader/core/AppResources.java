/*
 * Gives the core's resource ids fixed names, grouped by resource kind, for its code to refer to.
 * The unqualified R is the R class of this same package, which Java resolves without an import; it
 * is not the com.beldaza.reader.R that other packages use. Every id is a plain int, so nothing
 * stops passing one kind where another is expected. The group name is the only guide, and each
 * alias keeps its R field's name.
 */
package com.beldaza.reader.core;

/**
 * The core's resource ids under the names its code reads them by; each is an alias of R.
 */
public final class AppResources {

    /**
     * String resource ids; Context.getString or Resources.getString resolve them to the text for
     * the current locale.
     */
    public static final class StringIds {
        /**
         * A string that is missing from R or renamed there stops this class from compiling, so the
         * break shows up here before it reaches any caller.
         */
        public static final int analytics_appName = R.string.analytics_appName;
        public static final int analytics_event_library = R.string.analytics_event_library;
        public static final int analytics_event_library_no_disk_space_available = R.string.analytics_event_library_no_disk_space_available;
        public static final int language_all = R.string.language_all;
        public static final int analytics_event_library_stop_book_download = R.string.analytics_event_library_stop_book_download;
        public static final int analytics_event_reader = R.string.analytics_event_reader;
        public static final int analytics_event_reader_go_to_reading_point = R.string.analytics_event_reader_go_to_reading_point;
        public static final int analytics_event_reader_go_to_reading_point_accepted = R.string.analytics_event_reader_go_to_reading_point_accepted;
        public static final int analytics_event_reader_go_to_reading_point_rejected = R.string.analytics_event_reader_go_to_reading_point_rejected;
        public static final int analytics_event_subcription_messages = R.string.analytics_event_subcription_messages;
        public static final int analytics_event_subcription_messages_accept = R.string.analytics_event_subcription_messages_accept;
        public static final int analytics_event_subcription_messages_not_now = R.string.analytics_event_subcription_messages_not_now;
        public static final int analytics_event_subcription_messages_skip = R.string.analytics_event_subcription_messages_skip;
        public static final int analytics_event_subcription_messages_subscribe = R.string.analytics_event_subcription_messages_subscribe;
        public static final int analytics_event_subcription_messages_update_card = R.string.analytics_event_subcription_messages_update_card;
        public static final int analytics_screen_subscription_messages = R.string.analytics_screen_subscription_messages;
        /**
         * Being a string resource, the base address it holds can be overridden by another resource
         * set without any code change.
         */
        public static final int api_base_url = R.string.api_base_url;
        public static final int app_name = R.string.app_name;
        public static final int are_you_sure = R.string.are_you_sure;
        public static final int cancel = R.string.cancel;
        public static final int confirm = R.string.confirm;
        public static final int confirm_reading_point_changed = R.string.confirm_reading_point_changed;
        public static final int dialog_rating_rate_nok = R.string.dialog_rating_rate_nok;
        public static final int dialog_rating_rate_nok_noconnection = R.string.dialog_rating_rate_nok_noconnection;
        public static final int dialog_rating_rate_ok = R.string.dialog_rating_rate_ok;
        public static final int dialog_rating_title = R.string.dialog_rating_title;
        public static final int download_config_wifi = R.string.download_config_wifi;
        public static final int download_continue_anyway = R.string.download_continue_anyway;
        public static final int download_no_space_in_disk = R.string.download_no_space_in_disk;
        public static final int download_no_space_in_disk_available = R.string.download_no_space_in_disk_available;
        public static final int download_no_space_in_disk_required = R.string.download_no_space_in_disk_required;
        public static final int download_no_wifi = R.string.download_no_wifi;
        public static final int error_bad_saved_data = R.string.error_bad_saved_data;
        public static final int error_book_expired = R.string.error_book_expired;
        public static final int error_book_is_filed = R.string.error_book_is_filed;
        public static final int error_book_metadata_sync = R.string.error_book_metadata_sync;
        public static final int error_book_unfile_max_subscriptions_reached = R.string.error_book_unfile_max_subscriptions_reached;
        public static final int error_dictionary_not_activated = R.string.error_dictionary_not_activated;
        public static final int error_http_600 = R.string.error_http_600;
        public static final int error_no_network = R.string.error_no_network;
        public static final int error_no_network_to_file = R.string.error_no_network_to_file;
        public static final int error_sample_book_deleted = R.string.error_sample_book_deleted;
        public static final int error_unspecified = R.string.error_unspecified;
        public static final int fragment_book_details_file_size = R.string.fragment_book_details_file_size;
        public static final int fragment_library_long_press_menu_item_rate = R.string.fragment_library_long_press_menu_item_rate;
        public static final int fragment_store_search_results_filter_price_range_all = R.string.fragment_store_search_results_filter_price_range_all;
        public static final int fragment_store_search_results_filter_price_range_from = R.string.fragment_store_search_results_filter_price_range_from;
        public static final int fragment_store_search_results_filter_price_range_less_than = R.string.fragment_store_search_results_filter_price_range_less_than;
        public static final int fragment_store_search_results_filter_price_range_zero = R.string.fragment_store_search_results_filter_price_range_zero;
        public static final int lending_expired = R.string.lending_expired;
        public static final int ok = R.string.ok;
        public static final int pdf_license = R.string.pdf_license;
        public static final int shop = R.string.shop;
        public static final int shop_suggestion_author = R.string.shop_suggestion_author;
        public static final int shop_suggestion_title = R.string.shop_suggestion_title;
        public static final int shop_suggestion_unknown = R.string.shop_suggestion_unknown;
        public static final int shop_supported_locales = R.string.shop_supported_locales;
        public static final int subscription_expired = R.string.subscription_expired;
        /**
         * From here the entries are not in alphabetical order; order inside a group has no effect.
         */
        public static final int advice_ssl = R.string.advice_ssl;
        public static final int analytics_event_reader_bookmark = R.string.analytics_event_reader_bookmark;
        public static final int analytics_event_reader_bookmark_create = R.string.analytics_event_reader_bookmark_create;
        public static final int analytics_event_reader_bookmark_delete = R.string.analytics_event_reader_bookmark_delete;
        public static final int cancel_ssl = R.string.cancel_ssl;
        public static final int cant_start_text_selection_page_calculation = R.string.cant_start_text_selection_page_calculation;
        public static final int cant_start_text_selection_sync_metadata = R.string.cant_start_text_selection_sync_metadata;
        public static final int continue_ssl = R.string.continue_ssl;
        public static final int error_selected_text_hidden = R.string.error_selected_text_hidden;
        public static final int error_selected_text_not_contiguous = R.string.error_selected_text_not_contiguous;
        public static final int pages_finish_book_medium = R.string.pages_finish_book_medium;
        public static final int pages_finish_current_chapter_medium = R.string.pages_finish_current_chapter_medium;
        public static final int read = R.string.read;
    }

    /**
     * Read with Resources.getBoolean, which returns the value from the resource set matching the
     * current configuration.
     */
    public static final class BoolIds {
        public static final int has_ratings_enabled = R.bool.has_ratings_enabled;
        public static final int isIBiblio = R.bool.isIBiblio;
    }

    /**
     * A second boolean group under the lower-case name bool, holding ids of the same kind, so
     * Resources.getBoolean takes either. The R.bool inside it is qualified by R, so it does not
     * clash with this nested class.
     */
    public static final class bool {
        public static final int shop_has_premium_catalog = R.bool.shop_has_premium_catalog;
    }

    /**
     * Colour resource ids, not colour values. Resources.getColor or ContextCompat.getColor turns
     * one into an ARGB int; the id used as a colour is just a resource number.
     */
    public static final class ColorIds {
        public static final int beige_reading_mode_color = R.color.beige_reading_mode_color;
        public static final int day_reading_mode_color = R.color.day_reading_mode_color;
        public static final int gray_reading_mode_color = R.color.gray_reading_mode_color;
        public static final int night_reading_mode_color = R.color.night_reading_mode_color;
        public static final int gray_55 = R.color.gray_55;
        public static final int gray_dd = R.color.gray_dd;
        /**
         * Aliases this package's R.color.main_color; code in other packages, such as the page
         * indicator, reaches a colour of that name through its own R class instead.
         */
        public static final int main_color = R.color.main_color;
    }

    /**
     * Only dialog_rating here is a layout, inflated with a LayoutInflater. The rest come from
     * R.drawable and load with Resources.getDrawable or ContextCompat.getDrawable.
     */
    public static final class LayoutIds {
        public static final int dialog_rating = R.layout.dialog_rating;
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int epubr_viewer_bookmark_beige_mode_off = R.drawable.epubr_viewer_bookmark_beige_mode_off;
        public static final int epubr_viewer_bookmark_beige_mode_on = R.drawable.epubr_viewer_bookmark_beige_mode_on;
        public static final int epubr_viewer_bookmark_day_mode_off = R.drawable.epubr_viewer_bookmark_day_mode_off;
        public static final int epubr_viewer_bookmark_day_mode_on = R.drawable.epubr_viewer_bookmark_day_mode_on;
        public static final int epubr_viewer_bookmark_night_mode_off = R.drawable.epubr_viewer_bookmark_night_mode_off;
        public static final int epubr_viewer_bookmark_night_mode_on = R.drawable.epubr_viewer_bookmark_night_mode_on;
        public static final int fragment_viewer_progressbar = R.drawable.fragment_viewer_progressbar;
    }

    /**
     * View ids for findViewById on a view or activity whose inflated layout declares them; on any
     * other hierarchy the lookup returns null.
     */
    public static final class ViewIds {
        public static final int dialog_rating_bar = R.id.dialog_rating_bar;
        public static final int activity_epup_bottom_progress_bar = R.id.activity_epup_bottom_progress_bar;
        public static final int epubr_menu_text_selection_create_note = R.id.epubr_menu_text_selection_create_note;
        public static final int epubr_menu_text_selection_highlight = R.id.epubr_menu_text_selection_highlight;
        public static final int epubr_viewer_bottombar = R.id.epubr_viewer_bottombar;
        public static final int epubr_viewer_bottombar_page = R.id.epubr_viewer_bottombar_page;
        public static final int epubr_viewer_bottombar_page_percent = R.id.epubr_viewer_bottombar_page_percent;
        public static final int epubr_viewer_bottombar_page_value = R.id.epubr_viewer_bottombar_page_value;
        public static final int epubr_viewer_bottombar_seek_page = R.id.epubr_viewer_bottombar_seek_page;
        public static final int epubr_viewer_bottombar_seek_page_container = R.id.epubr_viewer_bottombar_seek_page_container;
        public static final int epubr_viewer_previous_position_button = R.id.epubr_viewer_previous_position_button;
        public static final int epubr_viewer_step_info_over_webview_bookmark = R.id.epubr_viewer_step_info_over_webview_bookmark;
        public static final int epubr_viewer_step_info_over_webview_wait_chapter_load = R.id.epubr_viewer_step_info_over_webview_wait_chapter_load;
        public static final int epubr_viewer_webview_curr = R.id.epubr_viewer_webview_curr;
        public static final int epubr_viewer_webview_next = R.id.epubr_viewer_webview_next;
        public static final int epubr_viewer_webview_pagecalc = R.id.epubr_viewer_webview_pagecalc;
        public static final int epubr_viewer_webview_prev = R.id.epubr_viewer_webview_prev;
    }

    /**
     * A style resource id, for APIs that take a theme or style id, such as an AlertDialog.Builder
     * constructor.
     */
    public static final class StyleIds {
        public static final int CustomAlertDialogStyle = R.style.CustomAlertDialogStyle;
    }

    /**
     * XML resource ids. Resources.getXml opens each as an XmlResourceParser, which the caller must
     * close.
     */
    public static final class XmlIds {
        public static final int app_tracker_dev = R.xml.app_tracker_dev;
        public static final int app_tracker_fake = R.xml.app_tracker_fake;
        public static final int app_tracker_pro = R.xml.app_tracker_pro;
        public static final int client_tracker_fake = R.xml.client_tracker_fake;
        public static final int client_tracker_pro = R.xml.client_tracker_pro;
        public static final int global_tracker = R.xml.global_tracker;
    }

    /**
     * This lower-case raw group and the capitalised Raw group below both hold R.raw ids.
     * Resources.openRawResource opens any of them as a stream, which the caller must close.
     */
    public static final class raw {
        public static final int epubreader_search_content = R.raw.epubreader_search_content;
    }

    public static final class Raw {
        public static final int epubreader_chapter_core_prepaged = R.raw.epubreader_chapter_core_prepaged;
        public static final int epubreader_chapter_core_reflowable = R.raw.epubreader_chapter_core_reflowable;
        public static final int epubreader_chapter_core_shared = R.raw.epubreader_chapter_core_shared;
        public static final int epubreader_chapter_to_read_prepaged = R.raw.epubreader_chapter_to_read_prepaged;
        public static final int epubreader_chapter_to_read_reflowable = R.raw.epubreader_chapter_to_read_reflowable;
    }

    /**
     * Another colour id under the lower-case name color, kept apart from ColorIds but resolved the
     * same way.
     */
    public static final class color {
        public static final int main_color_opacity_35 = R.color.main_color_opacity_35;
    }

    /**
     * Animation ids, loaded with AnimationUtils.loadAnimation.
     */
    public static final class AnimIds {
        public static final int page_move_current_to_left_100per = R.anim.page_move_current_to_left_100per;
        public static final int page_move_current_to_right_100per = R.anim.page_move_current_to_right_100per;
    }

    /**
     * A layout id, inflated with LayoutInflater like dialog_rating.
     */
    public static final class NoteLayouts {
        public static final int epubr_note = R.layout.epubr_note;
    }

    /**
     * Dimension ids. Resources.getDimension returns pixels as a float and getDimensionPixelSize
     * rounds them to an int, so the caller's choice decides the rounding whatever unit the
     * resource declares.
     */
    public static final class DimenIds {
        public static final int activity_epub_bookmark_custom_padding_right_pixels = R.dimen.activity_epub_bookmark_custom_padding_right_pixels;
        public static final int epub_web_view_info_overlay_horizontal_padding = R.dimen.epub_web_view_info_overlay_horizontal_padding;
        public static final int epub_web_view_info_overlay_padding_bottom = R.dimen.epub_web_view_info_overlay_padding_bottom;
        public static final int epub_web_view_info_overlay_text_size = R.dimen.epub_web_view_info_overlay_text_size;
        public static final int epub_web_view_info_overlay_title_padding_top_landscape = R.dimen.epub_web_view_info_overlay_title_padding_top_landscape;
        public static final int epub_web_view_info_overlay_title_padding_top_portrait = R.dimen.epub_web_view_info_overlay_title_padding_top_portrait;
        public static final int epub_web_view_info_overlay_title_text_size = R.dimen.epub_web_view_info_overlay_title_text_size;
    }

    /**
     * Two more string ids, resolved like those in StringIds.
     */
    public static final class Strings {
        public static final int analytics_event_reader_change_step_next = R.string.analytics_event_reader_change_step_next;
        public static final int analytics_event_reader_change_step_previous = R.string.analytics_event_reader_change_step_previous;
    }

    /**
     * Menu resource ids, inflated into a Menu with MenuInflater.inflate.
     */
    public static final class MenuIds {
        public static final int epubr_menu_text_selection = R.menu.epubr_menu_text_selection;
    }

    /**
     * Holds the same R.menu id as MenuIds, so MenuInflater.inflate gives the same result with
     * either constant.
     */
    public static final class Menus {
        public static final int epubr_menu_text_selection = R.menu.epubr_menu_text_selection;
    }
}
