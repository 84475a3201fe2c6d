/*
 * Builds buttons for message dialogs, measures how wide they may be, and carries out a button's
 * action when it is tapped. createButton inflates a button whose click runs onButtonClick and then
 * dismisses the owning dialog. onButtonClick reports the click to the web service unless the id is
 * "#", performs the action chosen by the numeric action code through DeviceManager, a local
 * broadcast or SMResponseActivity, and then broadcasts SMEventButtonClicked. The getters build
 * collaborators from the stored context; the web service, device and style helpers are new
 * instances on each call.
 */
package com.melvarel.sdk;

import android.app.DialogFragment;
import android.content.Context;
import android.content.Intent;
import android.graphics.Paint;
import android.support.v4.content.LocalBroadcastManager;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;

import java.util.Hashtable;

class ButtonFactory {

    Context context;

    WebServiceManager getWebServiceManager() {
        return new WebServiceManager(context);
    }

    DeviceManager getDeviceManager() {
        return new DeviceManager(context);
    }

    SMEventButtonClick createButtonClickEvent(
            String buttonId,
            String buttonLabel,
            String messageId,
            BaseMessage.LogicalType logicalType,
            Hashtable<String, String> customData,
            Hashtable<String, String> buttonData) {
        return new SMEventButtonClick(buttonId, buttonLabel, messageId, logicalType, customData, buttonData);
    }

    LocalBroadcastManager getLocalBroadcastManager() {
        return LocalBroadcastManager.getInstance(context);
    }

    StyleHelper getStyleHelper() {
        return new StyleHelper();
    }

    public ButtonFactory(Context context) {
        this.context = context;
    }

    public Button createButton(int buttonLayout, LayoutInflater inflater, final SMNotificationButton button, final BaseMessage message, final DialogFragment dialog) {

        Button view = (Button) inflater.inflate(buttonLayout, null);

        // The view id comes from the hash of button.id, so buttons with the same id string get the
        // same view id.
        view.setId(button.id.hashCode());
        view.setText(button.label);

        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onButtonClick(button, message);
                // The action runs before the dialog is dismissed; with a null dialog the button
                // only performs its action.
                if (dialog != null) dialog.dismiss();
            }
        });

        return view;
    }

    /**
     * Returns two values: index 0 is half of the width left after container margins, container
     * padding and button margins; index 1 is the widest label plus a fixed 35 and the button's
     * horizontal padding.
     */
    public float[] getButtonMaxWidths(int buttonLayout, LayoutInflater inflater, float totalWidth, SMNotificationButton[] buttons, int containerStyle, int buttonStyle) {

        StyleHelper styleHelper = getStyleHelper();
        Button button = (Button) inflater.inflate(buttonLayout, null);
        Paint paint = button.getPaint();
        float longestText = 0f;
        float[] buttonWidths = new float[2];

        int containerHorizontalPadding = styleHelper.getStyleAttribute(context, android.R.attr.padding, containerStyle, 0);
        int containerLeftPadding = styleHelper.getStyleAttribute(context, android.R.attr.paddingLeft, containerStyle, 0);
        int containerRightPadding = styleHelper.getStyleAttribute(context, android.R.attr.paddingRight, containerStyle, 0);
        int containerHorizontalMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_margin, containerStyle, 0);
        int containerLeftMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_marginLeft, containerStyle, 0);
        int containerRightMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_marginRight, containerStyle, 0);

        int buttonHorizontalPadding = styleHelper.getStyleAttribute(context, android.R.attr.padding, buttonStyle, 0);
        int buttonLeftPadding = styleHelper.getStyleAttribute(context, android.R.attr.paddingLeft, buttonStyle, 0);
        int buttonRightPadding = styleHelper.getStyleAttribute(context, android.R.attr.paddingRight, buttonStyle, 0);
        int buttonHorizontalMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_margin, buttonStyle, 0);
        int buttonLeftMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_marginLeft, buttonStyle, 0);
        int buttonRightMargin = styleHelper.getStyleAttribute(context, android.R.attr.layout_marginRight, buttonStyle, 0);

        // For each pair of sides, a non-zero uniform value counts twice and takes priority over
        // left plus right. Example: totalWidth 1000, uniform container margin 16, container
        // padding 0 with left 8 and right 8, and button margins 0 gives (1000 - 32 - 16 - 0) / 2 =
        // 476.
        buttonWidths[0] = (totalWidth - (containerHorizontalMargin > 0 ? containerHorizontalMargin * 2 : containerLeftMargin + containerRightMargin) - (containerHorizontalPadding > 0 ? containerHorizontalPadding * 2 : containerLeftPadding + containerRightPadding) - (buttonHorizontalMargin > 0 ? buttonHorizontalMargin * 2 : buttonLeftMargin + buttonRightMargin)) / 2;

        for (int i = 0; i < buttons.length; i++) {
            // 2 * 5 * 3.5f adds 35 to each measured label; with no buttons the longest width stays
            // 0.
            float buttonWidth = paint.measureText(buttons[i].label) + (2 * 5 * 3.5f);
            if (buttonWidth > longestText) longestText = buttonWidth;
        }

        // Example: a longest label of 100 gives 135, and a uniform button padding of 10 adds 20,
        // for 155.
        buttonWidths[1] = longestText + (buttonHorizontalPadding > 0 ? buttonHorizontalPadding * 2 : buttonLeftPadding + buttonRightPadding);

        return buttonWidths;
    }

    public void onButtonClick(SMNotificationButton button, BaseMessage message) {

        WebServiceManager webServiceManager = getWebServiceManager();
        DeviceManager deviceManager = getDeviceManager();

        // A button id of "#" skips the click event, but its action and the final broadcast still
        // run.
        if (!button.id.equals("#")) {

            SMEventButtonClick evt = createButtonClickEvent(
                    button.id, button.label,
                    message.messageId,
                    message.logicalType,
                    message.customData,
                    button.data
            );

            webServiceManager.sendEvent(evt);
        }

        // Codes 4 and 13 share the URL action and codes 8 to 10 share the response screen; any
        // code not listed performs no action.
        switch (button.action) {
            case 1:
                deviceManager.dialNumber(button.value);
                break;
            case 2:
                deviceManager.sendSms(button.value);
                break;
            case 3:
                deviceManager.sendEmail(button.value);
                break;
            case 4:
            case 13:
                deviceManager.openUrl(button.value);
                break;
            case 5:
                deviceManager.launchApp(button.value);
                break;
            case 6:
                // A null or empty value opens this app's own package in the store.
                deviceManager.openPlayStore(button.value == null || button.value.equals("") ? context.getPackageName() : button.value);
                break;
            case 7:
                // The button value is used as the broadcast action.
                Intent broadcastIntent = new Intent(button.value);
                SMLog.i("SM_SDK", "Sending broadcast " + button.value);
                getLocalBroadcastManager().sendBroadcast(broadcastIntent);
                break;
            case 8:
            case 9:
            case 10:
                // For other message types these codes do nothing beyond the events.
                if (message instanceof NotificationMessage) {
                    Intent response = new Intent(context, SMResponseActivity.class);
                    response.putExtra("Notification", (NotificationMessage) message);
                    response.putExtra("NotificationButtonID", button.id);
                    context.startActivity(response);
                }
                break;
            case 11:
                deviceManager.openPass(button.value);
                break;
        }

        // Sent for every tap, whatever the action code, with the button as the SMDataButton extra.
        Intent clickedIntent = new Intent("SMEventButtonClicked");
        clickedIntent.putExtra("SMDataButton", button);
        SMLog.i("SM_SDK", "Sending broadcast SMEventButtonClicked");
        getLocalBroadcastManager().sendBroadcast(clickedIntent);
    }
}
