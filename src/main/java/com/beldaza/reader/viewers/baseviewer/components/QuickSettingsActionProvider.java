/*
 * Shows a toolbar icon that opens a drop-down popup of reader quick settings: font family, font
 * size, brightness, reading mode, page transition, orientation lock and a see-more link. Each
 * change is saved into the default SharedPreferences and reported to an optional Listener.
 * onCreateActionView builds the icon, inflates the popup once, wires every control's handlers and
 * hides the rows whose flags are false in the static bundle given to setCapacities. Each time
 * showPopup opens the popup, it first copies the stored preferences back into the controls with
 * the initialized flag false, so the writes that restore causes are neither committed nor tracked.
 */
package com.beldaza.reader.viewers.baseviewer.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.support.v4.view.ActionProvider;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.viewers.baseviewer.R;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Every view field stays null until onCreateActionView runs, so showPopup and the restore methods
 * depend on that method having been called first.
 */
public class QuickSettingsActionProvider extends ActionProvider {

    private Context context;
    private View actionView;
    /**
     * Optional receiver of every change; each call site checks it for null, so the popup still
     * saves preferences when no listener is set.
     */
    private Listener listener;
    private View popupView;
    /**
     * Created lazily on the first showPopup and reused after that, so the dismiss listener is
     * attached only once.
     */
    private PopupWindow popup;
    /**
     * False while showPopup copies stored values into the controls and true otherwise. Handlers
     * that see false drop their editor without committing and skip analytics, so a restore does
     * not write back or count as a user change.
     */
    private boolean initialized = false;
    /**
     * Set by the first selection event of the font spinner and never reset, so only that one event
     * per instance is skipped.
     */
    private boolean fontTypeInitialized = false;
    /**
     * Plays the same role for the page transition spinner: only its first selection event is
     * skipped.
     */
    private boolean pageTransitionInitialized = false;
    private SharedPreferences prefs;
    private LinearLayout seeMoreLayout;
    private Spinner fontTypeSpinner, pageTransitionSpinner;
    private SeekBar brightnessSeekBar, fontSizeSeekBar;
    private RadioGroup readingModeGroup;
    private ToggleButton dayButton, nightButton, beigeButton;
    private View fontTypeContainer, fontTypeSeparator;
    private View brightnessContainer, brightnessSeparator;
    private View fontSizeContainer, fontSizeSeparator;
    private View pageTransitionContainer, pageTransitionSeparator;
    private CheckBox fontSizeAutoCheck;
    private CheckBox brightnessAutoCheck;
    private CheckBox orientationCheck;
    private View orientationContainer, orientationSeparator;
    private View readingModeSeparator;

    private boolean pendingFlag = false;

    /**
     * Static, so it is shared by every instance and outlives any one of them. The empty default
     * makes every getBoolean in applySettings return false, which hides all optional rows.
     */
    private static Bundle settingsBundle = new Bundle();

    public QuickSettingsActionProvider(Context context) {
        super(context);
        this.context = context;
    }

    @Override
    public boolean hasSubMenu() {
        return false;
    }

    @Override
    public View onCreateActionView() {
        LayoutInflater inflater = LayoutInflater.from(context);
        ImageView icon = new ImageView(context);

        // Reads the theme's action bar height in pixels, falling back to -1 when it cannot be
        // resolved. The icon uses it as its height so the tap target fills the bar.
        int[] abSzAttr = new int[] { android.R.attr.actionBarSize };
        TypedValue typedValue = new TypedValue();
        int attributeNameId = typedValue.resourceId;
        TypedArray styledAttributes = context.obtainStyledAttributes(attributeNameId, abSzAttr);
        int actionBarSizePixels = styledAttributes.getDimensionPixelSize(0, -1);
        styledAttributes.recycle();

        icon.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                actionBarSizePixels));
        icon.setImageDrawable(context.getResources().getDrawable(R.drawable.ic_action_txt));
        // Horizontal padding is given in raw pixels, not dp.
        icon.setPadding(20, 0, 20, 0);

        icon.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onIconClicked();
            }
        });

        actionView = icon;
        // Inflated with no parent; the PopupWindow later wraps it at WRAP_CONTENT size.
        popupView = inflater.inflate(R.layout.quick_settings_action_provider, null);
        prefs = PreferenceManager.getDefaultSharedPreferences(context);

        fontTypeSpinner = (Spinner) popupView.findViewById(R.id.viewer_settings_action_provider_font_type_spinner);
        brightnessSeekBar = (SeekBar) popupView.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar);
        brightnessAutoCheck = (CheckBox) popupView.findViewById(R.id.viewer_settings_action_provider_brightness_auto_check_box);
        fontSizeSeekBar = (SeekBar) popupView.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar);
        fontSizeAutoCheck = (CheckBox) popupView.findViewById(R.id.viewer_settings_action_provider_font_size_auto_check_box);
        pageTransitionSpinner = (Spinner) popupView.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner);
        orientationCheck = (CheckBox) popupView.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox);
        readingModeGroup = (RadioGroup) popupView.findViewById(R.id.viewer_settings_action_provider_reading_mode_toggle_group);
        dayButton = (ToggleButton) popupView.findViewById(R.id.viewer_settings_action_provider_reading_mode_day_button);
        nightButton = (ToggleButton) popupView.findViewById(R.id.viewer_settings_action_provider_reading_mode_night_button);
        beigeButton = (ToggleButton) popupView.findViewById(R.id.viewer_settings_action_provider_reading_mode_beige_button);
        seeMoreLayout = (LinearLayout) popupView.findViewById(R.id.viewer_settings_action_provider_see_more_settings_layout);
        fontTypeContainer = popupView.findViewById(R.id.viewer_settings_action_provider_font_type_spinner_container);
        fontTypeSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_font_type_spinner_container_separator);
        brightnessContainer = popupView.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar_container);
        brightnessSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar_container_separator);
        fontSizeContainer = popupView.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar_container);
        fontSizeSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar_container_separator);
        pageTransitionContainer = popupView.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner_container);
        pageTransitionSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner_container_separator);
        orientationContainer = popupView.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox_container);
        orientationSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox_container_separator);
        readingModeSeparator = popupView.findViewById(R.id.viewer_settings_action_provider_reading_mode_toggle_group_separator);

        // The setup calls need every view found above, so they must come after the lookups.
        setupFontTypeSpinner();
        setupBrightnessSeekBar();
        setupFontSizeSeekBar();
        setupReadingModes();
        setupPageTransition();
        setupOrientation();
        setupSeeMore();
        // Row visibility is decided once here from the current static bundle. A later
        // setCapacities call has no effect until the menu creates a new action view.
        applySettings(settingsBundle);

        return icon;
    }

    public void setEpubSettingsActionProviderListener(Listener listener) {
        this.listener = listener;
    }

    /**
     * Replaces the shared static bundle. Its keys are the same preference-key strings, and a true
     * value shows the matching row. Because only onCreateActionView reads the bundle, this must be
     * called before the menu builds the view.
     */
    public void setCapacities(Bundle bundle) {
        settingsBundle = bundle;
    }

    /**
     * Shows or hides each row together with its separator. For example, a bundle holding only the
     * font size key as true leaves just the font size row visible, while a missing key counts as
     * false and hides its row.
     */
    private void applySettings(Bundle bundle) {
        boolean fontType = bundle.getBoolean(context.getString(R.string.pref_key_font_type_string), false);
        int cVisibility = fontType ? View.VISIBLE : View.GONE;
        fontTypeContainer.setVisibility(cVisibility);
        fontTypeSeparator.setVisibility(cVisibility);

        boolean fontSize = bundle.getBoolean(context.getString(R.string.pref_key_font_size_int), false);
        cVisibility = fontSize ? View.VISIBLE : View.GONE;
        fontSizeContainer.setVisibility(cVisibility);
        fontSizeSeparator.setVisibility(cVisibility);

        boolean brightness = bundle.getBoolean(context.getString(R.string.pref_key_brightness_float), false);
        cVisibility = brightness ? View.VISIBLE : View.GONE;
        brightnessContainer.setVisibility(cVisibility);
        brightnessSeparator.setVisibility(cVisibility);

        boolean day = bundle.getBoolean(context.getString(R.string.pref_key_reading_mode_day_string), false);
        cVisibility = day ? View.VISIBLE : View.GONE;
        dayButton.setVisibility(cVisibility);
        boolean night = bundle.getBoolean(context.getString(R.string.pref_key_reading_mode_night_string), false);
        cVisibility = night ? View.VISIBLE : View.GONE;
        nightButton.setVisibility(cVisibility);
        boolean beige = bundle.getBoolean(context.getString(R.string.pref_key_reading_mode_beige_string), false);
        cVisibility = beige ? View.VISIBLE : View.GONE;
        beigeButton.setVisibility(cVisibility);
        // The mode group and its separator stay visible while at least one of the three mode
        // buttons is enabled; if none is, the whole group is hidden.
        cVisibility = (day || night || beige) ? View.VISIBLE : View.GONE;
        readingModeGroup.setVisibility(cVisibility);
        readingModeSeparator.setVisibility(cVisibility);

        boolean orientation = bundle.getBoolean(context.getString(R.string.pref_key_screen_category_orientation_blocked_boolean), false);
        cVisibility = orientation ? View.VISIBLE : View.GONE;
        orientationContainer.setVisibility(cVisibility);
        orientationSeparator.setVisibility(cVisibility);

        // the page transition row is hidden whenever "see more" is shown
        if (bundle.getBoolean(context.getString(R.string.pref_key_see_more_settings), false)) {
            cVisibility = View.GONE;
        } else {
            boolean transition = bundle.getBoolean(context.getString(R.string.pref_key_screen_category_page_transition_string), false);
            cVisibility = transition ? View.VISIBLE : View.GONE;
        }
        pageTransitionContainer.setVisibility(cVisibility);
        pageTransitionSeparator.setVisibility(cVisibility);

        // The see-more link uses the same key that hides the page transition row above, so at most
        // one of the two is ever visible.
        cVisibility = bundle.getBoolean(context.getString(R.string.pref_key_see_more_settings),
                false) ? View.VISIBLE : View.GONE;
        seeMoreLayout.setVisibility(cVisibility);
    }

    /**
     * Does nothing if the popup was never created or is already closed.
     */
    public void closePopup() {
        if (popup != null && popup.isShowing()) {
            popup.dismiss();
        }
    }

    private boolean onIconClicked() {
        showPopup();
        return true;
    }

    /**
     * Works as a toggle: a call while the popup is showing closes it, and any other call restores
     * the controls from preferences and then opens it.
     */
    protected void showPopup() {
        if (popup == null) {
            popup = new PopupWindow(popupView, ViewGroup.LayoutParams.WRAP_CONTENT,
                    ViewGroup.LayoutParams.WRAP_CONTENT);
            // A background drawable is set so that, together with outside-touchable, a touch
            // outside the window dismisses it.
            popup.setBackgroundDrawable(new BitmapDrawable(context.getResources(), ""));
            popup.setOutsideTouchable(true);
            popup.setFocusable(true);
            popup.setOnDismissListener(new PopupWindow.OnDismissListener() {
                @Override
                public void onDismiss() {
                    // Fires on every dismiss, whether it came from an outside touch, closePopup or
                    // a second showPopup.
                    if (listener != null)
                        listener.onPopupDismissed();
                }
            });
        }

        if (popup.isShowing()) {
            popup.dismiss();
        } else {
            // The restore calls below trigger control listeners, and this flag keeps those
            // listeners from committing what they read.
            initialized = false;
            // Brightness must be restored before its auto checkbox, and font size before its own,
            // because setProgress can fire onProgressChanged, which clears the auto box.
            restoreBrightness();
            restoreFontType();
            restoreBrightnessAuto();
            restoreFontSize();
            restoreFontSizeAuto();
            restoreReadingMode();
            restorePageTransition();
            restoreOrientation();
            initialized = true;

            // Anchors the popup just below the toolbar icon.
            popup.showAsDropDown(actionView);
            if (listener != null) {
                listener.onPopupShown();
            }
            AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                    R.string.analytics_screen_reader_epub_settings_quick);
        }
    }

    /**
     * The display options array and the values array are parallel, so the spinner position indexes
     * the stored value directly.
     */
    private void setupFontTypeSpinner() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(
                popupView.getContext(), R.array.setting_font_type_options, android.R.layout.simple_spinner_item
        );
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        fontTypeSpinner.setAdapter(adapter);
        fontTypeSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long l) {
                if (!fontTypeInitialized) {
                    // The spinner sends an event the first time; ignore it.
                    fontTypeInitialized = true;
                } else {
                    SharedPreferences.Editor editor = prefs.edit();

                    // For example, a selection at position 2 stores values[2]. An empty entry
                    // falls back to the sans value.
                    String value = context.getResources().getStringArray(R.array.setting_font_type_values)[position];
                    if (value == null || value.length() < 1) {
                        value = context.getString(R.string.setting_font_type_values_sans);
                    }

                    editor.putString(context.getString(R.string.pref_key_font_type_string), value);
                    // When initialized is false the editor is discarded, so the put above is lost,
                    // yet the listener below is still told about the change.
                    if (initialized) {
                        editor.commit();
                        AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                                R.string.analytics_event_reader_settings,
                                R.string.analytics_event_reader_settings_font_family, value);
                    }
                    if (listener != null) {
                        listener.onFontTypeChanged();
                    }
                }
            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // ignore
            }
        });
    }

    /**
     * Finds where the stored value, or sans if nothing is stored, sits in the values array, and
     * selects the option at that same index.
     */
    private void restoreFontType() {
        String value = prefs.getString(context.getString(R.string.pref_key_font_type_string),
                context.getResources().getString(R.string.setting_font_type_values_sans));

        String[] values = context.getResources().getStringArray(R.array.setting_font_type_values);
        List<String> valuesList = new ArrayList<String>(Arrays.asList(values));
        int position = valuesList.indexOf(value);

        fontTypeSpinner.setSelection(position);
    }

    /**
     * A range of 0 to 100 maps to the 0.0 to 1.0 float that the listener and preferences use.
     */
    private void setupBrightnessSeekBar() {
        brightnessSeekBar.setMax(100);
        brightnessSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Every progress change, including the ones setProgress causes during restore,
                // unchecks auto and previews the brightness through the listener without saving
                // it.
                brightnessAutoCheck.setChecked(false);
                if (listener != null) {
                    listener.onBrightnessChanged(toBrightness(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            // The value is saved only when the finger is lifted, so dragging does not write
            // preferences on each step.
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                brightnessAutoCheck.setChecked(false);
                int progress = seekBar.getProgress();

                float brightness = toBrightness(progress);
                SharedPreferences.Editor editor = prefs.edit();
                editor.putFloat(context.getString(R.string.pref_key_brightness_float), brightness);
                if (initialized) {
                    editor.commit();
                    AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                            R.string.analytics_event_reader_settings,
                            R.string.analytics_event_reader_settings_change_brightness, "true");
                }
                if (listener != null) {
                    listener.onBrightnessChanged(brightness);
                }
            }
        });
    }

    /**
     * A missing or negative stored value means automatic. In that case the bar shows the system
     * brightness scaled from 0 to 255, so 128 becomes 0.50196 and progress 50. If the system value
     * is missing, it shows 0.5, which is progress 50.
     */
    private void restoreBrightness() {
        float brightness = prefs.getFloat(context.getString(R.string.pref_key_brightness_float), -1);
        if (brightness >= 0) {
            brightnessSeekBar.setProgress(toProgress(brightness));
        } else {
            float brightnessInner = 0.5f;
            try {
                int currentBrightness = android.provider.Settings.System.getInt(context
                        .getContentResolver(), Settings.System.SCREEN_BRIGHTNESS);
                brightnessInner = currentBrightness / 255.0f;
            } catch (Settings.SettingNotFoundException e) {
                // keep the default value
            }

            brightnessSeekBar.setProgress(toProgress(brightnessInner));
        }
    }

    /**
     * Auto is checked only when no non-negative brightness is stored. This must run after
     * restoreBrightness, because that method's setProgress may have just cleared the box.
     */
    private void restoreBrightnessAuto() {
        float brightness = prefs.getFloat(context.getString(R.string.pref_key_brightness_float), -1);
        if (brightness >= 0) {
            brightnessAutoCheck.setChecked(false);
        } else {
            brightnessAutoCheck.setChecked(true);
        }
    }

    /**
     * The popup only forwards this click; it neither saves nor closes anything itself.
     */
    private void setupSeeMore() {
        seeMoreLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (listener != null) {
                    listener.onSeeMoreClicked();
                }
            }
        });
    }

    /**
     * Seven steps, 0 to 6, and the step index itself is the stored int.
     */
    private void setupFontSizeSeekBar() {
        fontSizeSeekBar.setMax(6);
        fontSizeSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress,
                                          boolean fromUser) {
                // Unlike brightness, dragging gives no live preview: it only clears the auto box.
                fontSizeAutoCheck.setChecked(false);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                fontSizeAutoCheck.setChecked(false);
                int progress = seekBar.getProgress();

                SharedPreferences.Editor editor = prefs.edit();
                editor.putInt(context.getString(R.string.pref_key_font_size_int), progress);
                if (initialized) {
                    editor.commit();
                    AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                            R.string.analytics_event_reader_settings,
                            R.string.analytics_event_reader_settings_font_size, progress + "");
                }
                // This listener call is gated on initialized, unlike the font type and page
                // transition handlers, so a restore-time change does not notify.
                if (listener != null && initialized) {
                    listener.onFontSizeChanged();
                }
            }
        });
    }

    /**
     * Falls back to 1 when nothing is stored, and a negative stored value, which means auto, is
     * also shown as step 1.
     */
    private void restoreFontSize() {
        int value = prefs.getInt(context.getString(R.string.pref_key_font_size_int), 1);

        value = value < 0 ? 1 : value;
        fontSizeSeekBar.setProgress(value);
    }

    /**
     * Auto is checked only when the stored size is negative. With nothing stored the default of 1
     * leaves it unchecked.
     */
    private void restoreFontSizeAuto() {
        int fontSize = prefs.getInt(context.getString(R.string.pref_key_font_size_int), 1);
        if (fontSize >= 0) {
            fontSizeAutoCheck.setChecked(false);
        } else {
            fontSizeAutoCheck.setChecked(true);
        }
    }

    /**
     * Its options and values arrays are parallel by index, as with the font type spinner.
     */
    private void setupPageTransition() {
        ArrayAdapter<CharSequence> adapter = ArrayAdapter.createFromResource(popupView.getContext(),
                R.array.setting_screen_category_page_transition_dialog_options,
                android.R.layout.simple_spinner_item);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        pageTransitionSpinner.setAdapter(adapter);
        pageTransitionSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> adapterView,
                                       View view, int position, long l) {
                if (!pageTransitionInitialized) {
                    // The spinner sends an event the first time; ignore it.
                    pageTransitionInitialized = true;
                } else {
                    SharedPreferences.Editor editor = prefs.edit();
                    String value = context.getResources()
                                    .getStringArray(R.array.setting_screen_category_page_transition_values)[position];
                    if (value == null || value.length() < 1) {
                        value = context.getString(R.string.setting_screen_category_page_transition_value_none);
                    }
                    editor.putString(context.getString(R.string.pref_key_screen_category_page_transition_string),
                            value);
                    // Commits only outside restore, and unlike the other controls it records no
                    // analytics event.
                    if (initialized) {
                        editor.commit();
                    }
                    if (listener != null) {
                        listener.onPageTransitionChanged();
                    }
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> adapterView) {
                // Ignore
            }
        });
    }

    /**
     * Falls back to the value named none when nothing is stored, then selects the index of the
     * matching entry in the values array.
     */
    private void restorePageTransition() {
        String value = prefs.getString(context
                        .getString(R.string.pref_key_screen_category_page_transition_string),
                context.getString(R.string.setting_screen_category_page_transition_value_none));

        String[] pageTransitionValues = context.getResources()
                .getStringArray(R.array.setting_screen_category_page_transition_values);
        List<String> valuesList = new ArrayList<String>(Arrays.asList(pageTransitionValues));

        int position = valuesList.indexOf(value);
        pageTransitionSpinner.setSelection(position);
    }

    /**
     * Checking the box locks the screen to its current orientation, and unchecking it returns
     * control to the sensor.
     */
    private void setupOrientation() {
        orientationCheck.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton compoundButton, boolean value) {
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean(context.getString(R.string.pref_key_screen_category_orientation_blocked_boolean), value);
                String orientationString;

                if (value) {
                    // A landscape configuration locks landscape; any other reported orientation
                    // locks portrait.
                    int orientation = context.getResources().getConfiguration().orientation;
                    if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                        orientationString = context.getString(R.string.setting_screen_category_orientation_value_landscape);
                        if (listener != null) {
                            listener.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                                    R.string.analytics_event_reader_settings,
                                    R.string.analytics_event_reader_settings_orientation,
                                    R.string.analytics_event_reader_settings_orientation_landscape);
                        }
                    } else {
                        orientationString = context.getString(R.string.setting_screen_category_orientation_value_portrait);
                        if (listener != null) {
                            listener.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                                    R.string.analytics_event_reader_settings,
                                    R.string.analytics_event_reader_settings_orientation,
                                    R.string.analytics_event_reader_settings_orientation_portrait);
                        }
                    }
                } else {
                    // Unchecking stores the auto string and asks for
                    // SCREEN_ORIENTATION_UNSPECIFIED. In every branch the analytics event is sent
                    // only when a listener is set.
                    orientationString = context.getString(R.string.setting_screen_category_orientation_value_auto);
                    if (listener != null) {
                        listener.onOrientationChanged(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
                        AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                                R.string.analytics_event_reader_settings,
                                R.string.analytics_event_reader_settings_orientation,
                                R.string.analytics_event_reader_settings_orientation_auto);
                    }
                }
                editor.putString(context.getString(R.string.pref_key_screen_category_orientation_string),
                        orientationString);

                // This commit is not gated on initialized, so a change that restoreOrientation
                // causes is saved as well.
                editor.commit();
            }
        });
    }

    /**
     * setChecked fires the listener above only when the checked state actually changes.
     */
    private void restoreOrientation() {
        boolean orientationBlocked = prefs.getBoolean(context.getString(R.string.pref_key_screen_category_orientation_blocked_boolean), false);
        orientationCheck.setChecked(orientationBlocked);
    }

    /**
     * The group listener keeps the three toggles mutually exclusive. Each button's click handler
     * then saves the chosen mode and notifies the listener.
     */
    private void setupReadingModes() {
        readingModeGroup.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup radioGroup, int checkedId) {
                // Every child of the group is cast to ToggleButton, so the layout must hold only
                // ToggleButtons here. Only the button whose id equals checkedId ends up checked.
                for (int j = 0; j < radioGroup.getChildCount(); j++) {
                    ToggleButton view = (ToggleButton) radioGroup.getChildAt(j);
                    view.setChecked(view.getId() == checkedId);

                }
            }
        });

        dayButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A click on an already checked ToggleButton unchecks it, so it is checked again
                // here to keep one mode always selected.
                if (!dayButton.isChecked())
                    dayButton.setChecked(true);
                // group.check runs the group listener, which unchecks the other two toggles.
                readingModeGroup.check(view.getId());

                SharedPreferences.Editor editor = prefs.edit();
                String value = context.getString(R.string.setting_reading_mode_values_day);
                editor.putString(context.getString(R.string.pref_key_reading_mode_string),
                        value);
                if (initialized) {
                    editor.commit();
                    AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                            R.string.analytics_event_reader_settings,
                            R.string.analytics_event_reader_settings_viewer_mode,
                            R.string.analytics_event_reader_settings_viewer_mode_day);
                }

                if (listener != null) {
                    listener.onReadingModeChanged(ReadingMode.DAY);
                    // Because showPopup closes the popup when it is showing, on API 23 and later
                    // picking a mode closes it, but only when a listener is set.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showPopup();
                    }
                }
            }
        });

        // Night repeats the day handler with night values, so keep the three handlers in step when
        // changing one.
        nightButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!nightButton.isChecked())
                    nightButton.setChecked(true);
                readingModeGroup.check(view.getId());

                SharedPreferences.Editor editor = prefs.edit();
                String value = context.getString(R.string.setting_reading_mode_values_night);
                editor.putString(context.getString(R.string.pref_key_reading_mode_string),
                        value);
                if (initialized) {
                    editor.commit();
                    AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                            R.string.analytics_event_reader_settings,
                            R.string.analytics_event_reader_settings_viewer_mode,
                            R.string.analytics_event_reader_settings_viewer_mode_night);
                }

                if (listener != null) {
                    listener.onReadingModeChanged(ReadingMode.NIGHT);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showPopup();
                    }
                }
            }
        });

        // Beige is saved with the beige value, while its analytics label is the sepia one.
        beigeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (!beigeButton.isChecked())
                    beigeButton.setChecked(true);
                readingModeGroup.check(view.getId());

                SharedPreferences.Editor editor = prefs.edit();
                String value = context.getString(R.string.setting_reading_mode_values_beige);
                editor.putString(context.getString(R.string.pref_key_reading_mode_string),
                        value);
                if (initialized) {
                    editor.commit();
                    AnalyticsTracker.track(context, ShopConfig.getInstance(context),
                            R.string.analytics_event_reader_settings,
                            R.string.analytics_event_reader_settings_viewer_mode,
                            R.string.analytics_event_reader_settings_viewer_mode_sepia);
                }

                if (listener != null) {
                    listener.onReadingModeChanged(ReadingMode.BEIGE);
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                        showPopup();
                    }
                }
            }
        });
    }

    /**
     * A stored value that matches none of the three modes leaves the group's current selection
     * unchanged.
     */
    private void restoreReadingMode() {
        String readingMode = prefs.getString(context.getString(R.string.pref_key_reading_mode_string),
                context.getResources().getString(R.string.setting_reading_mode_values_day));
        if (readingMode.equals(context.getResources()
                .getString(R.string.setting_reading_mode_values_day))) {
            readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_day_button);
        } else if (readingMode.equals(context.getResources()
                .getString(R.string.setting_reading_mode_values_night))) {
            readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_night_button);
        } else if (readingMode.equals(context.getResources()
                .getString(R.string.setting_reading_mode_values_beige))) {
            readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_beige_button);
        }
    }

    /**
     * Truncates rather than rounds, so 0.73 gives 73 and 0.505 gives 50.
     */
    private int toProgress(float brightness) {
        return (int) (brightness * 100);
    }

    /**
     * For example, progress 50 gives 0.5 and progress 100 gives 1.0.
     */
    private float toBrightness(int progress) {
        return (float) progress / 100;
    }

    /**
     * Callbacks from the popup. Except for onFontSizeChanged and onOrientationChanged, they may
     * also fire during the restore pass in showPopup.
     */
    public interface Listener {
        void onPopupShown();

        void onPopupDismissed();

        /**
         * Receives a value between 0.0 and 1.0 from the seek bar, both while dragging and on
         * release.
         */
        void onBrightnessChanged(float brightness);

        void onFontTypeChanged();

        void onFontSizeChanged();

        void onReadingModeChanged(ReadingMode readingMode);

        /**
         * Receives one of the ActivityInfo screen orientation constants: landscape, portrait or
         * unspecified.
         */
        void onOrientationChanged(int orientation);

        void onPageTransitionChanged();

        /**
         * Called when the see-more row is tapped; the popup stays open.
         */
        void onSeeMoreClicked();
    }
}
