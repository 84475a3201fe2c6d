package com.melvarel.sdk;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.Resources;
import android.graphics.Point;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.text.method.ScrollingMovementMethod;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;
import android.widget.TextView;

/**
 * Dialog that shows an InternalInAppMessage as a title, scrollable content and rows of buttons.
 * Its width is 75% of the screen width.
 */
public class SMDialogFragment extends DialogFragment {
	private static final String NOTIFICATION_ARGUMENT = "Notification";
	Activity activity;
	InternalInAppMessage message;
    private final float SCREEN_WIDTH_PERCENTAGE = 0.75f;
	private ButtonFactory buttonFactory; //Factory pattern

    AlertDialog.Builder createAlertDialogBuilder() {
        return new AlertDialog.Builder(activity);
    }

    ButtonFactory getButtonFactory() {
        if(buttonFactory == null) buttonFactory = new ButtonFactory(getActivity());
        return buttonFactory;
    }

    /**
	 * @return View used to display a row of notification buttons
	 */
	LinearLayout createButtonRow() {
		return new LinearLayout(activity, null);
	}

	private LocalBroadcastManager getLocalBroadcastManager() {
		return LocalBroadcastManager.getInstance(activity);
	}

	StyleHelper createStyleHelper() {
		return new StyleHelper();
	}

	/**
	* Create a new instance of SMDialogFragment, this is the only means by which you can set the message of an SMDialogFragment.
	*
	* @param message The in-app message to display
	* @return The new DialogFragment.
	*/
	public static SMDialogFragment newInstance(InternalInAppMessage message) {
		// The message goes through the arguments bundle, so it survives fragment recreation. The
		// message and activity fields are only set in onCreateDialog.
		SMDialogFragment dialog = new SMDialogFragment();
		// Supply data input as an argument.
		Bundle args = new Bundle();
		args.putSerializable(NOTIFICATION_ARGUMENT, message);
		dialog.setArguments(args);
		return dialog;
	}

	@NonNull
    @Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		//Retrieve the arguments:
		message = (InternalInAppMessage)getArguments().getSerializable(NOTIFICATION_ARGUMENT);
		activity = getActivity();

		//Standard dialog creation code involving an AlertDialog.Builder:
        AlertDialog.Builder builder = createAlertDialogBuilder();
        LayoutInflater inflater = activity.getLayoutInflater();

        // Inflate and set the layout for the dialog
        // Pass null as the parent view because its going in the dialog layout
		View dlgView = null;
		// If inflation fails, the error is logged and the dialog is still built, without the
		// custom view, title, content or buttons.
		try {
            dlgView = inflater.inflate(R.layout.fragment_smdialog_material, null);

			builder.setView(dlgView);
		}catch (Exception e) {
			SMLog.e("SM_SDK",getString(R.string.sm_error_creating_fragment_layout),e);
		}

		AlertDialog alertDialog = builder.create();
		View decorView = alertDialog.getWindow().getDecorView();
		try {
			if(dlgView != null) {
				setTitle(dlgView, message);
				setMessage(dlgView, message);
				// Width left for buttons inside the dialog. Example: a 1080 px screen gives 810
				// px, and decor padding of 24 px on each side leaves 762 px.
				float availableWidth = getScreenWidth() * SCREEN_WIDTH_PERCENTAGE  - decorView.getPaddingLeft() - decorView.getPaddingRight();
				addButtons(dlgView, message, availableWidth);
			}
		}catch (Exception e) {
			SMLog.e("SM_SDK",getString(R.string.sm_error_creating_fragment_layout),e);
		}
		// Create the AlertDialog object and return it
		return builder.create();
	}

	@Override
	public void onResume(){
		// Must use the same 75% as onCreateDialog, or the button rows computed there may not fit.
		// Height wraps the content.
		getDialog().getWindow().setLayout((int)(getScreenWidth() * SCREEN_WIDTH_PERCENTAGE), ViewGroup.LayoutParams.WRAP_CONTENT);
		super.onResume();
	}

	float getScreenWidth() {
		//We want to apply a margin of the screen width on either side:
		Point size = new Point();
		// getSize fills the display size in pixels; only the width is used.
		getActivity().getWindowManager().getDefaultDisplay().getSize(size);
		return size.x;
	}

	@Override
	public void onDismiss(DialogInterface dialog) {
		// Create a new intent
		Intent intent = new Intent("SMEventWillDismissNotification");
		SMLog.i("SM_SDK", "Sending broadcast SMEventWillDismissNotification");
		LocalBroadcastManager manager = getLocalBroadcastManager();
		manager.sendBroadcast(intent);

		super.onDismiss(dialog);
	}

	void setTitle(View dialogView, InternalInAppMessage message) {
		TextView titleView = dialogView.findViewById(R.id.sm_dialog_title);
		// A null or empty title hides both the title view and the upper divider.
		if (!TextUtils.isEmpty(message.title)) { //check if null or empty
			titleView.setText(message.title);
		}else {
			titleView.setVisibility(View.GONE);
			dialogView.findViewById(R.id.sm_dialog_upper_divider).setVisibility(View.GONE);
		}
	}

	void setMessage(View dialogView, InternalInAppMessage message) {
		TextView msgView = dialogView.findViewById(R.id.sm_dialog_message);
		// message.content must be non-null; its toString() is what gets shown.
		msgView.setText(message.content.toString());
		msgView.setVerticalScrollBarEnabled(true);
		msgView.setMovementMethod(new ScrollingMovementMethod());
	}

	void addButtons(View dialogView, InternalInAppMessage message, float availableWidth) {
		Resources resources = getResources();
        ButtonFactory factory = getButtonFactory();
        SMNotificationButton [] buttons;

		// With no buttons, a single OK button is shown, with action 0 and id "#".
		if (message.buttons == null || message.buttons.length == 0) { //Without buttons, a single OK button is shown
			buttons = new SMNotificationButton[1];
            buttons[0] = new SMNotificationButton();
			buttons[0].action = 0;
			buttons[0].id = "#";
			buttons[0].label = resources.getString(R.string.button_ok);
		}else {
            buttons = message.buttons;
        }

		//Add the buttons to the dialog:
		LinearLayout containerView = dialogView.findViewById(R.id.sm_dialog_button_container);
		LinearLayout rowView = null;

		StyleHelper styleHelper = createStyleHelper();
		// Row width comes from the layout_width of the Melvarel_Dialog_ButtonRow style, falling
		// back to WRAP_CONTENT.
		LayoutParams containerParams = new LayoutParams( //This is the layout parameters used for the button row containers (not the buttons themselves)
				styleHelper.getStyledDimension(activity, android.R.attr.layout_width, R.style.Melvarel_Dialog_ButtonRow, ViewGroup.LayoutParams.WRAP_CONTENT),
                ViewGroup.LayoutParams.WRAP_CONTENT);

		LayoutParams params = new LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT); //Layout parameters for all buttons
		containerParams.weight = 1; // Make all rows share the screen equally (vertically)

        //Compute the number of buttons that will fit in a row (only work for buttons having the same width...)
        int buttonsInARow = computeButtonsPerRow(factory, buttons, availableWidth);
		for (int i = 0; i < buttons.length; i++) {
			// With one button per row, no row views are made and buttons go straight into the
			// container. Otherwise a new row starts every buttonsInARow buttons. Example: 5
			// buttons at 2 per row start rows at i = 0, 2 and 4, and the last row holds one
			// button.
			if (i % buttonsInARow == 0 && buttonsInARow>1) { //Start a new row when several buttons fit in a row
				rowView = createButtonRow();
				rowView.setLayoutParams(containerParams);
				rowView.setOrientation(LinearLayout.HORIZONTAL); //The weight only applies to the parent LinearLayout
				rowView.setGravity(Gravity.BOTTOM); //Align the buttons to the bottom of the row
				containerView.addView(rowView);
			}

			Button btn = factory.createButton(R.layout.sm_dialog_button, activity.getLayoutInflater(), buttons[i], message, this);
			btn.setLayoutParams(params);
            // Button labels wrap to at most two lines.
            btn.setMaxLines(2);
			if (rowView != null) rowView.addView(btn);
			else containerView.addView(btn);
		}
	}

    /**
     * Index 1 of the measured widths is compared with index 0. If it is larger, each button gets
     * its own row. Otherwise the count is floor(availableWidth / widths[1]). Example: 762 / 240 =
     * 3.17, so 3 buttons per row.
     */
    int computeButtonsPerRow(ButtonFactory factory, SMNotificationButton[] buttons, float availableWidth) {
        float[] buttonMaxWidth = factory.getButtonMaxWidths(R.layout.sm_dialog_button, activity.getLayoutInflater(), availableWidth, buttons
                                    ,R.style.Melvarel_Dialog_ButtonContainer, R.style.Melvarel_Dialog_Button);
        int buttonsInARow = 1;
        if (buttonMaxWidth[1] > buttonMaxWidth[0]) buttonsInARow = 1; //Too big for two buttons
        else buttonsInARow = (int)Math.floor(availableWidth / buttonMaxWidth[1]);
        return buttonsInARow;
    }
}
