/*
 * Gathers the base viewer's resource ids into nested classes by kind, so callers write names such
 * as ViewerResources.StringIds.read instead of reaching into R. Each constant is a plain int
 * copied from the field of the same name in R. No import names another R, so that is the R of this
 * same package. All kinds share the int type, so only the group a constant sits in keeps a layout
 * id from being passed where a string id is wanted. Each id still has to be resolved through the
 * matching Resources or Context method.
 */
package com.beldaza.reader.viewers.baseviewer;

/**
 * Resource ids of the base viewer, under the group names its classes use. Each constant is the
 * id that aapt gives the resource in R.
 */
public final class ViewerResources {

    /**
     * String ids: texts, preference keys and analytics names.
     */
    public static final class StringIds {
        /**
         * This line is only as valid as R: if the resource is renamed or dropped, the line stops
         * compiling, so a resource change must be mirrored here. The value is an id, and the text
         * comes from getString at run time in the current locale.
         */
        public static final int analytics_event_reader = R.string.analytics_event_reader;
        public static final int analytics_event_reader_back_button = R.string.analytics_event_reader_back_button;
        public static final int analytics_event_reader_open_chapter = R.string.analytics_event_reader_open_chapter;
        public static final int analytics_event_reader_open_chapter_from_toc = R.string.analytics_event_reader_open_chapter_from_toc;
        public static final int analytics_event_reader_settings = R.string.analytics_event_reader_settings;
        /**
         * The settings constants run as a base name followed by one constant per choice, here
         * justified and original. A new option therefore needs both a string resource and a
         * constant beside its siblings.
         */
        public static final int analytics_event_reader_settings_alignment = R.string.analytics_event_reader_settings_alignment;
        public static final int analytics_event_reader_settings_alignment_justified = R.string.analytics_event_reader_settings_alignment_justified;
        public static final int analytics_event_reader_settings_alignment_original = R.string.analytics_event_reader_settings_alignment_original;
        public static final int analytics_event_reader_settings_line_height = R.string.analytics_event_reader_settings_line_height;
        public static final int analytics_event_reader_settings_line_height_double = R.string.analytics_event_reader_settings_line_height_double;
        public static final int analytics_event_reader_settings_line_height_medium = R.string.analytics_event_reader_settings_line_height_medium;
        public static final int analytics_event_reader_settings_line_height_single = R.string.analytics_event_reader_settings_line_height_single;
        public static final int analytics_event_reader_settings_margin = R.string.analytics_event_reader_settings_margin;
        public static final int analytics_event_reader_settings_margin_medium = R.string.analytics_event_reader_settings_margin_medium;
        public static final int analytics_event_reader_settings_margin_narrow = R.string.analytics_event_reader_settings_margin_narrow;
        public static final int analytics_event_reader_settings_margin_wide = R.string.analytics_event_reader_settings_margin_wide;
        public static final int analytics_event_reader_settings_number_of_columns = R.string.analytics_event_reader_settings_number_of_columns;
        public static final int analytics_event_reader_settings_number_of_columns_one = R.string.analytics_event_reader_settings_number_of_columns_one;
        public static final int analytics_event_reader_settings_number_of_columns_two = R.string.analytics_event_reader_settings_number_of_columns_two;
        public static final int analytics_event_reader_settings_transition_type = R.string.analytics_event_reader_settings_transition_type;
        public static final int analytics_event_reader_settings_transition_type_none = R.string.analytics_event_reader_settings_transition_type_none;
        public static final int analytics_event_reader_settings_transition_type_roll = R.string.analytics_event_reader_settings_transition_type_roll;
        public static final int analytics_event_reader_settings_transition_type_slide = R.string.analytics_event_reader_settings_transition_type_slide;
        public static final int analytics_event_reader_show_toolbars = R.string.analytics_event_reader_show_toolbars;
        /**
         * ResourceIds in the EPUB viewer also declares constants of this name, of
         * analytics_screen_reader_fixedlayout_main and of analytics_event_reader, but reads them
         * from com.beldaza.reader.R instead of this package's R. The two agree only if those R
         * classes give the name the same value, so compare ids taken from one table only.
         */
        public static final int analytics_screen_reader_epub_main = R.string.analytics_screen_reader_epub_main;
        public static final int analytics_screen_reader_epub_search = R.string.analytics_screen_reader_epub_search;
        public static final int analytics_screen_reader_epub_settings_expanded = R.string.analytics_screen_reader_epub_settings_expanded;
        public static final int analytics_screen_reader_epub_toc = R.string.analytics_screen_reader_epub_toc;
        public static final int analytics_screen_reader_fixedlayout_main = R.string.analytics_screen_reader_fixedlayout_main;
        public static final int analytics_screen_reader_pdf_main = R.string.analytics_screen_reader_pdf_main;
        public static final int analytics_user_timing_app_orientation_landscape = R.string.analytics_user_timing_app_orientation_landscape;
        public static final int analytics_user_timing_app_orientation_portrait = R.string.analytics_user_timing_app_orientation_portrait;
        /**
         * The strings from here to fragment_viewer_metadata_no_bookmarks_text are read with
         * getString, or handed straight to TextView.setText, which takes a string id as well as a
         * CharSequence.
         */
        public static final int dialog_book_downloaded_cancel = R.string.dialog_book_downloaded_cancel;
        public static final int dialog_book_downloaded_description = R.string.dialog_book_downloaded_description;
        public static final int dialog_book_downloaded_ok = R.string.dialog_book_downloaded_ok;
        public static final int dialog_book_downloaded_title = R.string.dialog_book_downloaded_title;
        public static final int fragment_search_results_results_for = R.string.fragment_search_results_results_for;
        public static final int fragment_viewer_chapter_index_notitle = R.string.fragment_viewer_chapter_index_notitle;
        public static final int fragment_viewer_data_tab_bookmarks = R.string.fragment_viewer_data_tab_bookmarks;
        public static final int fragment_viewer_data_tab_chapter_index = R.string.fragment_viewer_data_tab_chapter_index;
        public static final int fragment_viewer_data_tab_metadata = R.string.fragment_viewer_data_tab_metadata;
        public static final int fragment_viewer_metadata_bookmark = R.string.fragment_viewer_metadata_bookmark;
        /**
         * Only the id is held here; whatever pattern the string carries is read at run time, so a
         * translation can change it without touching this line.
         */
        public static final int fragment_viewer_metadata_default_dateformat = R.string.fragment_viewer_metadata_default_dateformat;
        public static final int fragment_viewer_metadata_no_bookmarks_description = R.string.fragment_viewer_metadata_no_bookmarks_description;
        public static final int fragment_viewer_metadata_no_bookmarks_text = R.string.fragment_viewer_metadata_no_bookmarks_text;
        public static final int pages_finish_book_medium = R.string.pages_finish_book_medium;
        /**
         * From here to pref_key_text_category_margins_string the constants are ids of preference
         * key strings, not the keys themselves. Look a preference up with getString of the id.
         * findPreferenceByKey of PreferenceActivityAndFragmentCommonInterface likewise takes that
         * CharSequence, never the int.
         */
        public static final int pref_key_brightness_float = R.string.pref_key_brightness_float;
        public static final int pref_key_font_size_int = R.string.pref_key_font_size_int;
        public static final int pref_key_font_type_string = R.string.pref_key_font_type_string;
        public static final int pref_key_reading_info_category_book_title_boolean = R.string.pref_key_reading_info_category_book_title_boolean;
        public static final int pref_key_reading_info_category_pages_until_end_chapter_boolean = R.string.pref_key_reading_info_category_pages_until_end_chapter_boolean;
        public static final int pref_key_reading_info_category_percentage_boolean = R.string.pref_key_reading_info_category_percentage_boolean;
        public static final int pref_key_reading_mode_beige_string = R.string.pref_key_reading_mode_beige_string;
        public static final int pref_key_reading_mode_day_string = R.string.pref_key_reading_mode_day_string;
        public static final int pref_key_reading_mode_night_string = R.string.pref_key_reading_mode_night_string;
        public static final int pref_key_screen_category_orientation_blocked_boolean = R.string.pref_key_screen_category_orientation_blocked_boolean;
        public static final int pref_key_screen_category_page_transition_string = R.string.pref_key_screen_category_page_transition_string;
        public static final int pref_key_text_category_alignment_string = R.string.pref_key_text_category_alignment_string;
        public static final int pref_key_text_category_column_mode_boolean = R.string.pref_key_text_category_column_mode_boolean;
        public static final int pref_key_text_category_line_spacing_string = R.string.pref_key_text_category_line_spacing_string;
        public static final int pref_key_text_category_margins_string = R.string.pref_key_text_category_margins_string;
        /**
         * read and untitled are plain texts, not keys, though they share this group with the
         * preference keys.
         */
        public static final int read = R.string.read;
        public static final int setting_reading_information_category = R.string.setting_reading_information_category;
        public static final int setting_screen_category = R.string.setting_screen_category;
        public static final int setting_text_category = R.string.setting_text_category;
        public static final int untitled = R.string.untitled;
    }

    /**
     * View and menu item ids.
     */
    public static final class Id {
        /**
         * Menu item ids and view ids share this group. findViewById with a menu item id compiles
         * but returns null, and a view id never matches in onOptionsItemSelected.
         */
        public static final int activity_baseviewer_menu_book_metadata = R.id.activity_baseviewer_menu_book_metadata;
        public static final int activity_baseviewer_menu_book_search = R.id.activity_baseviewer_menu_book_search;
        public static final int activity_baseviewer_menu_book_settings = R.id.activity_baseviewer_menu_book_settings;
        public static final int activity_epub_reader_fragments_container = R.id.activity_epub_reader_fragments_container;
        public static final int activity_viewer_bottom_bar = R.id.activity_viewer_bottom_bar;
        public static final int activity_viewer_reading_info_progress_bar = R.id.activity_viewer_reading_info_progress_bar;
        public static final int activity_viewer_reading_info_text_percentage_read = R.id.activity_viewer_reading_info_text_percentage_read;
        public static final int activity_viewer_reading_info_text_remaining_pages = R.id.activity_viewer_reading_info_text_remaining_pages;
        public static final int activity_viewer_reading_info_title = R.id.activity_viewer_reading_info_title;
        public static final int fragment_viewer_chapter_index_listview = R.id.fragment_viewer_chapter_index_listview;
        public static final int fragment_viewer_data_bq_reader_tab_strip = R.id.fragment_viewer_data_bq_reader_tab_strip;
        public static final int fragment_viewer_data_view_pager = R.id.fragment_viewer_data_view_pager;
        public static final int fragment_viewer_metadata_empty = R.id.fragment_viewer_metadata_empty;
        public static final int fragment_viewer_metadata_list_view = R.id.fragment_viewer_metadata_list_view;
        public static final int fragment_viewer_metadata_listview_item_linearlayout = R.id.fragment_viewer_metadata_listview_item_linearlayout;
        public static final int fragment_viewer_metadata_listview_item_textview = R.id.fragment_viewer_metadata_listview_item_textview;
        public static final int fragment_viewer_metadata_no_items_description = R.id.fragment_viewer_metadata_no_items_description;
        public static final int fragment_viewer_metadata_no_items_text = R.id.fragment_viewer_metadata_no_items_text;
        public static final int fragment_viewer_metadata_row_item_date = R.id.fragment_viewer_metadata_row_item_date;
        public static final int fragment_viewer_metadata_row_item_description = R.id.fragment_viewer_metadata_row_item_description;
        public static final int fragment_viewer_metadata_row_item_icon = R.id.fragment_viewer_metadata_row_item_icon;
        public static final int fragment_viewer_metadata_row_item_title = R.id.fragment_viewer_metadata_row_item_title;
        public static final int fragment_viewer_search_metadata_row_item_data = R.id.fragment_viewer_search_metadata_row_item_data;
        public static final int fragment_viewer_search_results_list = R.id.fragment_viewer_search_results_list;
        public static final int fragment_viewer_search_results_list_loading = R.id.fragment_viewer_search_results_list_loading;
        public static final int fragment_viewer_search_results_no_results = R.id.fragment_viewer_search_results_no_results;
    }

    /**
     * Layout ids.
     */
    public static final class Layout {
        /**
         * Layout ids go to setContentView or LayoutInflater.inflate. The views found by the Id
         * constants exist only after the layout that holds them has been inflated.
         */
        public static final int activity_base_viewer = R.layout.activity_base_viewer;
        public static final int fragment_viewer_chapter_index = R.layout.fragment_viewer_chapter_index;
        public static final int fragment_viewer_data = R.layout.fragment_viewer_data;
        public static final int fragment_viewer_metadata = R.layout.fragment_viewer_metadata;
        public static final int fragment_viewer_metadata_header_item = R.layout.fragment_viewer_metadata_header_item;
        public static final int fragment_viewer_metadata_listview_item = R.layout.fragment_viewer_metadata_listview_item;
        public static final int fragment_viewer_metadata_row_item = R.layout.fragment_viewer_metadata_row_item;
        public static final int fragment_viewer_search = R.layout.fragment_viewer_search;
        public static final int fragment_viewer_search_metadata_row_item = R.layout.fragment_viewer_search_metadata_row_item;
    }

    /**
     * Drawable ids.
     */
    public static final class Drawable2 {
        /**
         * Resolve these with Resources.getDrawable or ImageView.setImageResource; the int holds no
         * image.
         */
        public static final int ic_launcher = R.drawable.ic_launcher;
        public static final int ic_marcador_nm = R.drawable.ic_marcador_nm;
        public static final int ic_notas_nm = R.drawable.ic_notas_nm;
        public static final int ic_subrayado_nm = R.drawable.ic_subrayado_nm;
    }

    /**
     * Menu ids.
     */
    public static final class Menu2 {
        /**
         * The whole menu resource, for MenuInflater.inflate. The ids of single menu items are kept
         * with the view ids in Id, not here.
         */
        public static final int activity_base_viewer_menu = R.menu.activity_base_viewer_menu;
    }

    /**
     * Colour ids.
     */
    public static final class Color {
        /**
         * Inside ViewerResources the simple name Color means this nested class, so code here must
         * write android.graphics.Color in full. The constant is a colour id, not an ARGB value.
         * Pass it through getColor before setting it on a view, because setTextColor given the raw
         * id would show a wrong colour.
         */
        public static final int message_color_opacity_50 = R.color.message_color_opacity_50;
    }

    /**
     * String array ids.
     */
    public static final class ArrayResources {
        /**
         * Read with Resources.getStringArray; the constant holds the array's id, not its items or
         * its length.
         */
        public static final int analytics_screen_reader_epub_data_tabs = R.array.analytics_screen_reader_epub_data_tabs;
    }

    /**
     * Preference XML ids of the settings screen.
     */
    public static final class XmlIds {
        /**
         * Preference XML ids, loaded with addPreferencesFromResource or loadHeadersFromResource.
         * The keys inside those files must match the pref_key strings in StringIds, or
         * findPreference finds nothing for them.
         */
        public static final int pref_blank = R.xml.pref_blank;
        public static final int pref_headers_viewer = R.xml.pref_headers_viewer;
        public static final int pref_viewer_reading_info = R.xml.pref_viewer_reading_info;
        public static final int pref_viewer_screen = R.xml.pref_viewer_screen;
        public static final int pref_viewer_text = R.xml.pref_viewer_text;
    }
}
