/*
 * Reads and clears the reader's display preferences in the app's default SharedPreferences, and
 * keeps a few rating-prompt values in a separate private preferences file. Once setContext has
 * bound a Context, most getters look up their key through a string resource on every call. They
 * convert the stored value to an index, a pixel size or an enum, and fall back to a default when
 * nothing is stored. The copy constructor snapshots another instance's getter results into the
 * protected fields, while the getters keep reading preferences; only isEnabledFlag returns a
 * field. Static helpers turn indexes into pixel values and margin factors and manage the
 * rating-prompt keys.
 */
package com.beldaza.reader.core.model;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.beldaza.reader.core.R;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ViewUtil;

import java.util.Date;

/**
 * User reading preferences (fonts, brightness, reading mode, etc.) backed by the default shared
 * preferences.
 */
public class ReadingSettings {

    /**
     * Snapshot fields filled by the copy constructor; apart from enabledFlag, the getters below
     * read preferences instead of these fields.
     */
    protected boolean showTitle = true;
    protected boolean showPercentage = true;
    protected boolean enabledFlag = false;
    protected int fontSize = 1;
    protected FontFamily fontFamily = FontFamily.getDefault();
    protected int lineSpacing = 0;
    protected int margins = 0;
    protected int alignment = 0;
    protected int columns = 2;
    protected int orientation = 0;
    protected int pageTransition = 0;
    protected int layoutMode = 0;
    /**
     * -1 matches what getBrightness returns when no brightness has been stored.
     */
    protected float brightness = -1;
    protected ReadingMode readingMode = ReadingMode.getDefault();
    protected SettingsSource source;
    protected boolean pagesUntilEndChapter = true;

    /**
     * Both stay null until setContext runs, so every preference-backed getter needs setContext (or
     * the copy constructor) first, otherwise it throws NullPointerException.
     */
    private SharedPreferences prefs;
    private Context context;

    public ReadingSettings() {
    }

    /**
     * Binds the context first so this instance can read preferences, then copies each value from
     * toCopy's getters; toCopy must already have a context because its getters read its own
     * preferences. The copies land in fields, not in SharedPreferences.
     */
    public ReadingSettings(SettingsSource source, ReadingSettings toCopy, Context context) {
        setContext(context);
        this.source = source;
        showTitle = toCopy.isShowTitle();
        showPercentage = toCopy.isShowPercentage();
        enabledFlag = toCopy.isEnabledFlag();
        fontSize = toCopy.getFontSizeIndex();
        fontFamily = toCopy.getFontFamily();
        lineSpacing = toCopy.getLineSpacingIndex();
        margins = toCopy.getMarginsIndex();
        alignment = toCopy.getAlignment();
        columns = toCopy.getColumns();
        orientation = toCopy.getOrientation();
        pageTransition = toCopy.getPageTransition();
        layoutMode = toCopy.getLayoutMode();
        brightness = toCopy.getBrightness();
        readingMode = toCopy.getReadingMode();
        pagesUntilEndChapter = toCopy.isPagesUntilEndChapter();
    }

    /**
     * Caches the default SharedPreferences for this context; calling it again rebinds both fields.
     */
    public void setContext(Context context) {
        this.context = context;
        this.prefs = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Removes every display key this class reads, plus the orientation-blocked and status-bar
     * keys, from the default preferences with commit, which writes synchronously; the two private
     * files below are edited with apply, which writes in the background.
     */
    public static void clearPreferences(Context context) {
        SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
        SharedPreferences.Editor editor = pref.edit();
        editor.remove(context.getString(R.string.pref_key_text_category_margins_string));
        editor.remove(context.getString(R.string.pref_key_text_category_line_spacing_string));
        editor.remove(context.getString(R.string.pref_key_text_category_alignment_string));
        editor.remove(context.getString(R.string.pref_key_screen_category_page_transition_string));
        editor.remove(context.getString(R.string.pref_key_screen_category_orientation_string));
        editor.remove(context.getString(R.string.pref_key_screen_category_orientation_blocked_boolean));
        editor.remove(context.getString(R.string.pref_key_screen_category_status_bar_string));
        editor.remove(context.getString(R.string.pref_key_reading_info_category_book_title_boolean));
        editor.remove(context.getString(R.string.pref_key_reading_info_category_percentage_boolean));
        editor.remove(context.getString(R.string.pref_key_reading_info_category_pages_until_end_chapter_boolean));
        editor.remove(context.getString(R.string.pref_key_font_type_string));
        editor.remove(context.getString(R.string.pref_key_font_size_int));
        editor.remove(context.getString(R.string.pref_key_brightness_float));
        editor.remove(context.getString(R.string.pref_key_reading_mode_string));
        editor.remove(context.getString(R.string.pref_key_text_category_column_mode_boolean));
        editor.commit();

        // Same private file and keys the static rating helpers use, so removing
        // ratings_last_date_accessed makes the next getLastAccessedDate call store the current
        // time again.
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        ratingPref.edit().remove("ratings_consecutive_days")
                .remove("ratings_non_consecutive_days")
                .remove("ratings_never_ask_again")
                .remove("ratings_should_show_rating_activity")
                .remove("ratings_last_date_accessed")
                .remove("ratings_user_renew_premium")
                .apply();

        // Clears popup bookkeeping in a separate private file that nothing else in this class
        // reads.
        context.getSharedPreferences("SubscriptionPrefs", Context.MODE_PRIVATE).edit()
                .remove("previousCase")
                .remove("lastTimePopup")
                .remove("popupCounter")
                .apply();
    }

    public boolean isShowTitle() {
        return prefs.getBoolean(context.getString(R.string.pref_key_reading_info_category_book_title_boolean), true);
    }

    public boolean isShowPercentage() {
        return prefs.getBoolean(context.getString(R.string.pref_key_reading_info_category_percentage_boolean), true);
    }

    public boolean isEnabledFlag() {
        return enabledFlag;
    }

    public float getFontSizePx(Resources r) {
        return getFontSizePx(r, getFontSizeIndex());
    }

    /**
     * The stored value is an index, not a size: a missing key yields 1 and any negative value is
     * coerced to 1.
     */
    public int getFontSizeIndex() {
        int fontSize = prefs.getInt(context.getString(R.string.pref_key_font_size_int), 1);
        return fontSize < 0 ? 1 : fontSize;
    }

    /**
     * Each index step adds 5 to a base of 15 before ViewUtil.dpToPx converts it; index 0 gives 15
     * and index 2 gives 25.
     */
    public static float getFontSizePx(Resources r, int index) {
        int fontSizeSp = 15 + 5 * index;
        return ViewUtil.dpToPx(r, fontSizeSp);
    }

    public FontFamily getFontFamily() {
        // Stored as one of the font-type value strings; unrecognised values resolve to SANS, the
        // same as the missing-key default.
        String fontFamilySetting = prefs.getString(context.getString(R.string.pref_key_font_type_string),
                context.getResources().getString(R.string.setting_font_type_values_sans));

        return fontFamilySetting.equals(context.getString(R.string.setting_font_type_values_original)) ? FontFamily.ORIGINAL
                : fontFamilySetting.equals(context.getString(R.string.setting_font_type_values_sans)) ? FontFamily.SANS
                : fontFamilySetting.equals(context.getString(R.string.setting_font_type_values_serif)) ? FontFamily.SERIF
                : fontFamilySetting.equals(context.getString(R.string.setting_font_type_values_monospace)) ? FontFamily.MONOSPACE
                : FontFamily.SANS;
    }

    public int getLineSpacingPx() {
        return lineSpacingPx(getLineSpacingIndex());
    }

    /**
     * The preference holds the index as a string, defaulting to the medium value resource; a
     * non-numeric stored string makes Integer.parseInt throw NumberFormatException.
     */
    public int getLineSpacingIndex() {
        String lineSpacingSetting = prefs.getString(context.getString(R.string.pref_key_text_category_line_spacing_string),
                context.getString(R.string.setting_text_category_line_spacing_value_medium));
        return Integer.parseInt(lineSpacingSetting);
    }

    /**
     * Maps index 0, 1, 2 to 130, 200, 300; any other index throws AppException.
     */
    public static int lineSpacingPx(int index) {
        if (index == 0) {
            return 130;
        } else if (index == 1) {
            return 200;
        } else if (index == 2) {
            return 300;
        } else {
            throw new AppException("INTERNAL ERROR");
        }
    }

    public int getMarginsIndex() {
        String margins = prefs.getString(context.getString(R.string.pref_key_text_category_margins_string), context.getString(R.string.setting_text_category_margins_value_normal));
        return Integer.parseInt(margins);
    }

    /**
     * Multiplies the width by a fixed factor per level: with width 100, level 1 returns 150 and
     * level 2 returns 230; levels outside 0 to 2 throw AppException.
     */
    public static float scaleByMargin(int marginLevel, float width) {
        if (marginLevel == 0) {
            return width;
        } else if (marginLevel == 1) {
            return width * 1.5f;
        } else if (marginLevel == 2) {
            return width * 2.3f;
        } else {
            throw new AppException("INTERNAL ERROR");
        }
    }

    public float scaleByMargin(float width) {
        return scaleByMargin(getMarginsIndex(), width);
    }

    /**
     * Alignment, orientation and page transition follow the margins pattern: a numeric string
     * parsed to int, with a string resource as default.
     */
    public int getAlignment() {
        String alignment = prefs.getString(context.getString(R.string.pref_key_text_category_alignment_string), context.getString(R.string.setting_text_category_alignment_value_left));
        return Integer.parseInt(alignment);
    }

    /**
     * Two columns only when the column-mode preference is on, the current configuration is
     * landscape and ShopConfig does not report a small screen; otherwise one. It is re-evaluated
     * per call, so rotating changes the result. The default resource goes through
     * Boolean.parseBoolean, so anything but a case-insensitive "true" means off.
     */
    public int getColumns() {
        Configuration configuration = context.getResources().getConfiguration();
        String column_mode_default = context.getResources().getString(R.string.setting_text_category_column_mode_value_default);
        boolean columnMode = prefs.getBoolean(context.getString(R.string.pref_key_text_category_column_mode_boolean), Boolean.parseBoolean(column_mode_default));
        boolean orientation_landscape = configuration.orientation == Configuration.ORIENTATION_LANDSCAPE;
        boolean smallScreen = ShopConfig.isSmallScreen(context);
        return columnMode && orientation_landscape && !smallScreen ? 2 : 1;
    }

    public int getOrientation() {
        String orientation = prefs.getString(context.getString(R.string.pref_key_screen_category_orientation_string), context.getString(R.string.setting_screen_category_orientation_value_auto));
        return Integer.parseInt(orientation);
    }

    public int getPageTransition() {
        String pageTransition = prefs.getString(context.getString(R.string.pref_key_screen_category_page_transition_string), context.getString(R.string.setting_screen_category_page_transition_value_none));
        return Integer.parseInt(pageTransition);
    }

    /**
     * Constant; no preference backs layout mode.
     */
    public int getLayoutMode() {
        return 1;
    }

    /**
     * Returns -1 when no brightness is stored.
     */
    public float getBrightness() {
        return prefs.getFloat(context.getString(R.string.pref_key_brightness_float), -1f);
    }

    public ReadingMode getReadingMode() {
        // Unknown stored values fall back to DAY, matching the missing-key default.
        String readingModeSetting = prefs.getString(context.getString(R.string.pref_key_reading_mode_string), context.getResources().getString(R.string.setting_reading_mode_values_day));
        return readingModeSetting.equals(context.getString(R.string.setting_reading_mode_values_day)) ? ReadingMode.DAY
                : readingModeSetting.equals(context.getString(R.string.setting_reading_mode_values_night)) ? ReadingMode.NIGHT
                : readingModeSetting.equals(context.getString(R.string.setting_reading_mode_values_beige)) ? ReadingMode.BEIGE
                : ReadingMode.DAY;
    }

    public boolean isPagesUntilEndChapter() {
        return prefs.getBoolean(context.getString(R.string.pref_key_reading_info_category_pages_until_end_chapter_boolean), true);
    }

    /**
     * These static rating helpers use the private force_update_rating_preferences file rather than
     * the default preferences, and their setters write with apply.
     */
    public static boolean isNeverAskAgain(Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        return ratingPref.getBoolean("ratings_never_ask_again", false);
    }

    public static void setNeverAskAgain(Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        ratingPref.edit().putBoolean("ratings_never_ask_again", true)
                .apply();
    }

    public static boolean shouldShowRatingActivity(Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        return ratingPref.getBoolean("ratings_should_show_rating_activity", false);
    }

    public static void setShouldShowRatingActivity(boolean shouldShow, Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        ratingPref.edit().putBoolean("ratings_should_show_rating_activity", shouldShow)
                .apply();
    }

    /**
     * A stored 0 counts as unset: with no entry, a call at time T stores and returns T, and later
     * calls keep returning T until setLastAccessedDate or clearPreferences changes it.
     */
    public static long getLastAccessedDate(Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        long lastDate = ratingPref.getLong("ratings_last_date_accessed", 0L);
        if (lastDate == 0L) {
            lastDate = new Date().getTime();
            setLastAccessedDate(lastDate, context);
        }
        return lastDate;
    }

    public static void setLastAccessedDate(long millis, Context context) {
        SharedPreferences ratingPref = context.getSharedPreferences("force_update_rating_preferences", Context.MODE_PRIVATE);
        ratingPref.edit().putLong("ratings_last_date_accessed", millis)
                .apply();
    }

    /**
     * Marker type with no members; it only types the source field set by the copy constructor.
     */
    public interface SettingsSource {
    }
}
