/*
 * Builds an action-bar icon that opens a drop-down popup of quick reader settings: font type, font
 * size, brightness, reading mode, page transition, orientation lock and a see-more entry.
 * onCreateActionView creates the icon, inflates the popup layout, looks up each control, attaches
 * a listener object built with this provider, and hides rows according to the static capacities
 * Bundle. Each time the popup opens, showPopup reloads the controls from the default
 * SharedPreferences with settingsApplied held false, then shows the window under the icon and
 * notifies the registered listener. onCreateActionView must run before showPopup, and
 * setCapacities must run before onCreateActionView for its flags to shape the popup.
 */
package beldaza.reader.viewers.baseviewer.components;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.TypedArray;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.util.TypedValue;
import android.view.ActionProvider;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.SeekBar;
import android.widget.Spinner;
import android.widget.ToggleButton;

import java.util.ArrayList;
import java.util.Arrays;

import beldaza.reader.viewers.baseviewer.R;
import beldaza.reader.viewers.baseviewer.StringResources;

public class QuickSettingsActionProvider extends ActionProvider {
	public QuickSettingsActionProvider(Context context) {
		super(context);
		this.context = context;
	}

	@Override
	public boolean hasSubMenu() {
		// Returning false means the menu uses the custom view from onCreateActionView rather than
		// a submenu.
		return false;
	}

	@Override
	public View onCreateActionView() {
		LayoutInflater layoutInflater = LayoutInflater.from(context);

		ImageView actionView = new ImageView(context);

		// Measure the height of the action bar so we can apply that to our
		// action view
		int[] abSzAttr = { android.R.attr.actionBarSize };
		TypedValue tv = new TypedValue();
		// Reads actionBarSize from the context's theme; the TypedArray is recycled right after the
		// single read.
		TypedArray a = context.obtainStyledAttributes(tv.resourceId, abSzAttr);
		// If the attribute does not resolve, the -1 default becomes the view height, which is the
		// same value as MATCH_PARENT.
		int actionBarSize = a.getDimensionPixelSize(0, -1);
		a.recycle();
		actionView.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				actionBarSize));
		actionView.setImageDrawable(context.getResources().getDrawable(
				R.drawable.ic_action_txt));

		// Padding is in raw pixels, so the 20-pixel side margins do not scale with screen density.
		actionView.setPadding(20, 0, 20, 0);

		actionView.setOnClickListener(new ActionViewClickListener(this));
		// Kept so showPopup can drop the popup down beneath this icon.
		this.anchorView = actionView;

		// Inflated with no parent, so the content is not attached anywhere until showPopup wraps
		// it in the PopupWindow.
		popupContent = layoutInflater.inflate(R.layout.quick_settings_action_provider,
				null);

		// Assigned only here; every load method run by showPopup reads this, which is why the
		// action view must be created before the popup is shown.
		preferences = PreferenceManager
				.getDefaultSharedPreferences(context);

		// All lookups happen before the setup calls below, because those calls dereference these
		// fields.
		fontTypeSpinner = (Spinner) popupContent
				.findViewById(R.id.viewer_settings_action_provider_font_type_spinner);
		brightnessSeekBar = (SeekBar) popupContent
				.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar);
		brightnessAutoCheckBox = (CheckBox) popupContent
				.findViewById(R.id.viewer_settings_action_provider_brightness_auto_check_box);
		fontSizeSeekBar = (SeekBar) popupContent
				.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar);
		fontSizeAutoCheckBox = (CheckBox) popupContent
				.findViewById(R.id.viewer_settings_action_provider_font_size_auto_check_box);
		pageTransitionSpinner = (Spinner) popupContent
				.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner);
		orientationCheckBox = (CheckBox) popupContent
				.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox);
		readingModeGroup = (RadioGroup) popupContent
				.findViewById(R.id.viewer_settings_action_provider_reading_mode_toggle_group);
		dayButton = (ToggleButton) popupContent
				.findViewById(R.id.viewer_settings_action_provider_reading_mode_day_button);
		nightButton = (ToggleButton) popupContent
				.findViewById(R.id.viewer_settings_action_provider_reading_mode_night_button);
		beigeButton = (ToggleButton) popupContent
				.findViewById(R.id.viewer_settings_action_provider_reading_mode_beige_button);
		seeMoreSettingsLayout = (LinearLayout) popupContent
				.findViewById(R.id.viewer_settings_action_provider_see_more_settings_layout);
		fontTypeSpinnerContainer = popupContent.findViewById(R.id.viewer_settings_action_provider_font_type_spinner_container);
		fontTypeSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_font_type_spinner_container_separator);
		brightnessContainer = popupContent.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar_container);
		brightnessSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_brightness_seek_bar_container_separator);
		fontSizeContainer = popupContent.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar_container);
		fontSizeSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_font_size_seek_bar_container_separator);
		pageTransitionContainer = popupContent.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner_container);
		pageTransitionSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_page_transition_spinner_container_separator);
		orientationContainer = popupContent.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox_container);
		orientationSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_orientation_checkbox_container_separator);
		readingModeSeparator = popupContent.findViewById(R.id.viewer_settings_action_provider_reading_mode_toggle_group_separator);

		// The setup calls attach adapters and listeners once; the values shown are filled in
		// later, on each popup opening.
		setupFontTypeSpinner();
		setupBrightnessSeekBar();
		setupFontSizeSeekBar();
		setupReadingModeListeners();
		setupPageTransitionSpinner();
		setupOrientationCheckBox();
		setupSeeMoreListener();
		// Uses the static capacities, so flags set after this point do not change rows that are
		// already built.
		applyVisibility(capacities);

		return actionView;
	}

	public void setEpubSettingsActionProviderListener(
			EpubSettingsActionProviderListener listener) {
		// May stay null; showPopup checks for null before calling onPopupShown.
		epubSettingsListener = listener;

	}

	public void setCapacities(Bundle capacities) {
		// The field is static, so these flags are shared by every instance of this provider.
		QuickSettingsActionProvider.capacities = capacities;
	}

	private void applyVisibility(Bundle bundle) {
		// Each capability is looked up under the matching preference key string; a missing key
		// reads as false and hides the row, so the default empty Bundle hides every row and the
		// see-more entry.
		int fontTypeVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_font_type_string), false) ? View.VISIBLE : View.GONE;
		fontTypeSpinnerContainer.setVisibility(fontTypeVisibility);
		fontTypeSeparator.setVisibility(fontTypeVisibility);

		int fontSizeVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_font_size_int), false) ? View.VISIBLE : View.GONE;
		fontSizeContainer.setVisibility(fontSizeVisibility);
		fontSizeSeparator.setVisibility(fontSizeVisibility);

		int brightnessVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_brightness_float), false) ? View.VISIBLE : View.GONE;
		brightnessContainer.setVisibility(brightnessVisibility);
		brightnessSeparator.setVisibility(brightnessVisibility);

		int dayVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_reading_mode_day_string), false) ? View.VISIBLE : View.GONE;
		dayButton.setVisibility(dayVisibility);

		int nightVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_reading_mode_night_string), false) ? View.VISIBLE : View.GONE;
		nightButton.setVisibility(nightVisibility);

		int beigeVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_reading_mode_beige_string), false) ? View.VISIBLE : View.GONE;
		beigeButton.setVisibility(beigeVisibility);

		// The reading-mode group and its separator stay visible if at least one of the three mode
		// buttons is visible, e.g. only night enabled still shows the group with one button.
		int readingModeVisibility = dayVisibility == View.VISIBLE || nightVisibility == View.VISIBLE || beigeVisibility == View.VISIBLE ? View.VISIBLE : View.GONE;
		readingModeGroup.setVisibility(readingModeVisibility);
		readingModeSeparator.setVisibility(readingModeVisibility);

		int orientationVisibility = bundle.getBoolean(context.getString(StringResources.pref_key_screen_category_orientation_blocked_boolean), false) ? View.VISIBLE : View.GONE;
		orientationContainer.setVisibility(orientationVisibility);
		orientationSeparator.setVisibility(orientationVisibility);

		// The page transition row is hidden whenever the "see more settings" entry is shown
		if (bundle.getBoolean(context.getString(StringResources.pref_key_see_more_settings), false)) {
			pageTransitionContainer.setVisibility(View.GONE);
			pageTransitionSeparator.setVisibility(View.GONE);
		} else {
			// The page-transition flag matters only when see-more is off: see-more true hides the
			// row even if this flag is true.
			if (bundle.getBoolean(context.getString(StringResources.pref_key_screen_category_page_transition_string), false)) {
				pageTransitionContainer.setVisibility(View.VISIBLE);
				pageTransitionSeparator.setVisibility(View.VISIBLE);
			} else {
				pageTransitionContainer.setVisibility(View.GONE);
				pageTransitionSeparator.setVisibility(View.GONE);
			}
		}

		// The see-more flag is read a second time here to show or hide its own entry.
		seeMoreSettingsLayout.setVisibility(bundle.getBoolean(context.getString(StringResources.pref_key_see_more_settings), false) ? View.VISIBLE : View.GONE);
	}

	/**
	 * Call to dismiss the popup
	 */
	public void closePopup() {
		// Does nothing if the popup was never created or is already hidden.
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}

	/**
	 * Toggle the popup window
	 * 
	 * @return true
	 */
	final boolean togglePopup() {
		// Delegates to showPopup, which does the toggling; the result is always true.
		showPopup();
		return(true);
	}

	/**
	 * Shows the popup with the current settings, or dismisses it if it is
	 * already showing
	 */
	protected void showPopup() {
		// The window is created on first use and reused afterward, so the listeners and settings
		// below are set only once.
		if (popupWindow == null) {
			popupWindow = new PopupWindow(popupContent,
					PopupWindow.LayoutParams.WRAP_CONTENT,
					PopupWindow.LayoutParams.WRAP_CONTENT);

			// A background drawable is set alongside outside-touchable and focusable so that a
			// touch outside the window can dismiss it.
			popupWindow.setBackgroundDrawable(new BitmapDrawable(
					context.getResources(), ""));
			popupWindow.setOutsideTouchable(true);
			popupWindow.setFocusable(true);

			popupWindow.setOnDismissListener(new PopupDismissListener(this));
		}
		// A second call while the popup is visible closes it instead of reloading.
		if (popupWindow.isShowing()) {
			popupWindow.dismiss();
		} else {
			// settingsApplied is false only while the controls are being refilled from
			// preferences, and true again before the window appears.
			settingsApplied = false;
			loadBrightness();
			selectFontType();
			loadBrightnessAutoCheck();
			loadFontSize();
			loadFontSizeAutoCheck();
			selectReadingMode();
			selectPageTransition();
			loadOrientationLock();
			settingsApplied = true;

			// Shown only after all controls hold their stored values, and the listener is notified
			// after that.
			popupWindow.showAsDropDown(anchorView);

			if (epubSettingsListener != null) {
				epubSettingsListener.onPopupShown();
			}

		}
	}

	private void setupFontTypeSpinner() {

		// The options array supplies the labels shown; selectFontType finds the stored value by
		// position in a separate values array, so both arrays must keep the same order.
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(context,
						R.array.setting_font_type_options,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		fontTypeSpinner.setAdapter(adapter);
		fontTypeSpinner.setOnItemSelectedListener(new FontTypeSelectedListener(this));
	}

	private void selectFontType() {
		String fontTypePrefKey = context
				.getString(StringResources.pref_key_font_type_string);

		// With no stored font type, the sans value is used as the default.
		String fontTypeString = preferences.getString(fontTypePrefKey, context
				.getResources().getString(StringResources.setting_font_type_values_sans));

		String fontTypeStringArray[] = context.getResources().getStringArray(
				R.array.setting_font_type_values);
		ArrayList<String> fontTypeStringArrayList = new ArrayList<String>(
				Arrays.asList(fontTypeStringArray));

		// The stored value's position in the values array becomes the spinner selection.
		int index = fontTypeStringArrayList.indexOf(fontTypeString);
		fontTypeSpinner.setSelection(index);
	}

	private void setupBrightnessSeekBar() {
		// Progress runs from 0 to 100 and maps to brightness 0.00 to 1.00 through
		// brightnessToProgress and progressToBrightness.
		brightnessSeekBar.setMax(100);
		brightnessSeekBar.setOnSeekBarChangeListener(new BrightnessSeekBarListener(this));
	}

	private void loadBrightness() {
		String brightnessKey = context
				.getString(StringResources.pref_key_brightness_float);
		// A negative stored value, including the -1 default when nothing is stored, means
		// automatic brightness.
		float brightness = preferences.getFloat(brightnessKey, -1.0f);
		if (brightness >= 0) {
			brightnessSeekBar.setProgress(brightnessToProgress(brightness));
		} else {
			float systemBrightness = 0.5f;
			try {
				// System brightness runs from 0 to 255 and is scaled to 0 to 1, e.g. 128 gives
				// about 0.502, which is progress 50; if the setting is missing, 0.5 is kept, also
				// progress 50.
				systemBrightness = Settings.System.getInt(
						context.getContentResolver(),
						Settings.System.SCREEN_BRIGHTNESS) / 255.0f;
			} catch (Settings.SettingNotFoundException e) {
				// keep the default value
			}
			brightnessSeekBar.setProgress(brightnessToProgress(systemBrightness));
		}
	}

	private void loadBrightnessAutoCheck() {
		String brightnessKey = context
				.getString(StringResources.pref_key_brightness_float);
		float brightness = preferences.getFloat(brightnessKey, -1.0f);
		// Uses the same negative-means-automatic rule as loadBrightness, so the check box and
		// slider agree.
		if (brightness >= 0) {
			brightnessAutoCheckBox.setChecked(false);
		} else {
			brightnessAutoCheckBox.setChecked(true);
		}
	}

	private void setupSeeMoreListener() {
		seeMoreSettingsLayout.setOnClickListener(new SeeMoreClickListener(this));
	}

	private void setupFontSizeSeekBar() {
		// Font size is a level from 0 to 5.
		fontSizeSeekBar.setMax(5);
		fontSizeSeekBar.setOnSeekBarChangeListener(new FontSizeSeekBarListener(this));
	}

	private void loadFontSize() {
		String fontSizePrefKey = context
				.getString(StringResources.pref_key_font_size_int);
		int fontSize = preferences.getInt(fontSizePrefKey, 1);
		// A negative stored level means automatic; the slider then shows level 1 while
		// loadFontSizeAutoCheck ticks the auto box, e.g. -1 shows 1 with auto checked.
		if (fontSize < 0) {
			fontSize = 1;
		}
		fontSizeSeekBar.setProgress(fontSize);
	}

	private void loadFontSizeAutoCheck() {
		String fontKey = context
				.getString(StringResources.pref_key_font_size_int);
		int fontSize = preferences.getInt(fontKey, 1);
		// A missing key yields the default 1, which counts as a manual size, so the auto box
		// starts unchecked.
		if (fontSize >= 0) {
			fontSizeAutoCheckBox.setChecked(false);
		} else {
			fontSizeAutoCheckBox.setChecked(true);
		}
	}

	private void setupPageTransitionSpinner() {
		ArrayAdapter<CharSequence> adapter = ArrayAdapter
				.createFromResource(
						context,
						R.array.setting_screen_category_page_transition_dialog_options,
						android.R.layout.simple_spinner_item);

		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);

		pageTransitionSpinner.setAdapter(adapter);
		pageTransitionSpinner.setOnItemSelectedListener(new PageTransitionSelectedListener(this));
	}

	private void selectPageTransition() {
		String pageTransitionPrefKey = context
				.getString(StringResources.pref_key_screen_category_page_transition_string);
		// With no stored value, the "none" transition value is used.
		String pageTransitionString = preferences.getString(
				pageTransitionPrefKey,
				context.getString(StringResources.setting_screen_category_page_transition_value_none));
		String[] pageTransitionStringArray = context.getResources()
				.getStringArray(
						R.array.setting_screen_category_page_transition_values);
		ArrayList<String> pageTransitionStringArrayList = new ArrayList<String>(
				Arrays.asList(pageTransitionStringArray));

		// As with font type, the index in the values array must match the order of the options
		// array shown in the spinner.
		int index = pageTransitionStringArrayList.indexOf(pageTransitionString);
		pageTransitionSpinner.setSelection(index);
	}

	private void setupOrientationCheckBox() {
		orientationCheckBox.setOnCheckedChangeListener(new OrientationCheckedChangeListener(this));
	}

	private void loadOrientationLock() {
		String key = context
				.getString(StringResources.pref_key_screen_category_orientation_blocked_boolean);
		// The orientation lock defaults to off when nothing is stored.
		boolean value = preferences.getBoolean(key, false);

		orientationCheckBox.setChecked(value);
	}

	private void setupReadingModeListeners() {
		// The group gets a checked-change listener, and each mode button also gets its own click
		// listener.
		readingModeGroup.setOnCheckedChangeListener(new ReadingModeCheckedChangeListener(this));

		dayButton.setOnClickListener(new DayButtonClickListener(this));

		nightButton.setOnClickListener(new NightButtonClickListener(this));

		beigeButton.setOnClickListener(new BeigeButtonClickListener(this));
	}
	
	private void selectReadingMode() {
		String readingModePrefKey = context
				.getString(StringResources.pref_key_reading_mode_string);

		// Defaults to the day value when no reading mode is stored.
		String readingModeString = preferences.getString(readingModePrefKey, context
				.getResources().getString(StringResources.setting_reading_mode_values_day));
		
		// A stored value that matches none of the three modes leaves the group's current check
		// unchanged.
		if(readingModeString.equals(context
				.getResources().getString(StringResources.setting_reading_mode_values_day))) {
			readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_day_button);
		} else if(readingModeString.equals(context
				.getResources().getString(StringResources.setting_reading_mode_values_night))) {
			readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_night_button);
		} else if(readingModeString.equals(context
				.getResources().getString(StringResources.setting_reading_mode_values_beige))) {
			readingModeGroup.check(R.id.viewer_settings_action_provider_reading_mode_beige_button);	
		}
	}

	private int brightnessToProgress(float brightness) {
		// The cast truncates, e.g. 0.999 becomes 99, not 100.
		return (int) (brightness * 100);
	}

	private float progressToBrightness(int progress) {
		// Inverse of brightnessToProgress, e.g. progress 37 gives 0.37.
		return (float) progress / (float) 100;
	}

	/**
	 * Fields without private are visible to the whole package.
	 */
	Context context;

	SharedPreferences preferences;

	// Action and Popup Views
	private View anchorView;
	
	// Popup Content
	private View popupContent;

	// Popup
	private PopupWindow popupWindow;

	ToggleButton dayButton;

	ToggleButton nightButton;

	ToggleButton beigeButton;

	// Controllers (event listeners)
	EpubSettingsActionProviderListener epubSettingsListener;
	CheckBox fontSizeAutoCheckBox;

	CheckBox brightnessAutoCheckBox;

	// Controls
	private Spinner fontTypeSpinner;

	private LinearLayout seeMoreSettingsLayout;

	private View fontTypeSpinnerContainer;
	private View fontTypeSeparator;
	private View brightnessContainer;
	private View brightnessSeparator;
	private View fontSizeContainer;
	private View fontSizeSeparator;
	private View pageTransitionContainer;
	private View pageTransitionSeparator;
	private View orientationContainer;
	private View orientationSeparator;
	private View readingModeSeparator;

	private SeekBar brightnessSeekBar;

	private SeekBar fontSizeSeekBar;

	private Spinner pageTransitionSpinner;

	private CheckBox orientationCheckBox;

	RadioGroup readingModeGroup;

	/**
	 * Stays false until the first showPopup finishes loading, and is false again during each
	 * reload.
	 */
	boolean settingsApplied = false;

	boolean pendingUpdate = false;

	boolean dismissedByUser = false;

	private boolean popupShownOnce = false;

	/**
	 * Static and shared across instances; starts empty, so until setCapacities is called every
	 * optional row is hidden.
	 */
	private static Bundle capacities = new Bundle();
}
