/*
 * Shows the app-version check screen in one of several modes, chosen by the integer viewToShow
 * from the launching intent, and reports which button ended it through the buttonClicked result
 * extra. onCreate reads the intent extras and inflates the layout. displayVersionMessage then
 * binds every view and sets texts and visibility, and only after that are click listeners
 * attached. Modes 1 and 2 hide skip and never-ask-again and show the close button; other modes do
 * the reverse. Modes 2 and 4 show the update button, and the rest show a no-valid-OS note instead.
 * On small screens, a tappable see-details link opens the release notes activity.
 */
package com.beldaza.reader.activities;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.TextPaint;
import android.text.method.LinkMovementMethod;
import android.text.style.ClickableSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.TextView;

import com.beldaza.reader.R;
import com.beldaza.reader.core.ShopConfig;

import java.util.ArrayList;

public class AppVersionCheckerMainActivity extends Activity {

    /**
     * Stays 0 when the extra is missing, which selects the non-blocking, no-update branches of
     * applyViewState.
     */
    private int viewToShow;
    private String incomingVersion;
    private String message;
    /**
     * Null when the extra is absent. The span builder and applyViewState then add no see-details
     * link and no notes.
     */
    private ArrayList<String> releaseNotes;

    private TextView messageTextView;
    private TextView noValidOsTextView;
    private TextView seeDetailsTextView;
    private Button skipButton;
    private Button updateButton;
    private Button neverAskAgainButton;
    private ImageButton closeButton;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent intent = getIntent();

        if (intent.hasExtra("viewToShow")) {
            viewToShow = intent.getExtras().getInt("viewToShow");
        }

        if (intent.hasExtra("incomingVersion")) {
            incomingVersion = intent.getExtras().getString("incomingVersion");
        }

        if (intent.hasExtra("message")) {
            message = intent.getExtras().getString("message");
        }

        if (intent.hasExtra("releaseNotes")) {
            releaseNotes = intent.getExtras().getStringArrayList("releaseNotes");
        }

        setContentView(R.layout.activity_appversionchecker);

        displayVersionMessage(viewToShow, message);

        skipButton = (Button) findViewById(R.id.avc_skip_button);
        skipButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Result codes are 1 for skip, 2 for update, 3 for never ask again, and 5 for
                // close or back.
                finishWithResult("buttonClicked", 1);
            }
        });

        updateButton = (Button) findViewById(R.id.avc_update_button);
        updateButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // In mode 2, the update result also carries viewToShow set to 2. In every other
                // mode, only the button code is returned.
                if (viewToShow == 2) {
                    finishWithUpdate();
                } else {
                    finishWithResult("buttonClicked", 2);
                }
            }
        });

        neverAskAgainButton = (Button) findViewById(R.id.avc_never_ask_again);
        neverAskAgainButton.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Stores the incoming version through AvcPreferences before finishing with code 3.
                AvcPreferences.setAvcIncomingVersion(incomingVersion, getApplicationContext());

                finishWithResult("buttonClicked", 3);
            }
        });

        // closeButton is not looked up in onCreate; it was assigned by bindViews inside
        // displayVersionMessage, which therefore has to run before this line.
        closeButton.setOnClickListener(new ImageButton.OnClickListener() {

            public void onClick(View v) {
                finishWithResult("buttonClicked", 5);


            }
        });
    }

    private void displayVersionMessage(int viewToShow, String message) {
        bindViews();

        // Null and empty messages both count as absent, so the layout's own resource strings are
        // used instead.
        boolean hasMessage = (message != null && !message.equals(""));

        String messageToShow;
        if (hasMessage) {
            // Percent signs in the given message are doubled so that String.format prints them
            // literally, and two placeholders are appended for the app name and the see-details
            // text. For example, "50% off" becomes "50%% off%1$s %2$s", which formats with two
            // empty arguments to "50% off" followed by one space.
            messageToShow = message.replace("%", "%%") + "%1$s %2$s";
        } else {
            messageToShow = getResources().getString(R.string.avc_message_blocked);
        }
        SpannableString messageBlocked = buildMessageSpan(hasMessage, messageToShow, releaseNotes);

        // With a message, both spans come from the same pattern; only the fallback resource
        // differs between the blocked and unblocked text.
        if (hasMessage) {
            messageToShow = message.replace("%", "%%") + "%1$s %2$s";
        } else {
            messageToShow = getResources().getString(R.string.avc_message_notblocked);
        }
        SpannableString messageUnblocked = buildMessageSpan(hasMessage, messageToShow, releaseNotes);

        String appName = getResources().getString(R.string.app_name);
        String noValidOsMessage = getString(R.string.avc_no_valid_os_message);
        applyViewState(viewToShow, messageBlocked, messageUnblocked, appName, noValidOsMessage);

    }

    private void bindViews() {
        messageTextView = (TextView) findViewById(R.id.avc_message_textview);
        noValidOsTextView = (TextView) findViewById(R.id.avc_no_valid_os_textview);
        skipButton = (Button) findViewById(R.id.avc_skip_button);
        updateButton = (Button) findViewById(R.id.avc_update_button);
        neverAskAgainButton = (Button) findViewById(R.id.avc_never_ask_again);
        closeButton = (ImageButton) findViewById(R.id.avc_close_button);
        seeDetailsTextView = (TextView) findViewById(R.id.avc_see_details_textview);
    }


    private SpannableString buildMessageSpan(boolean hasMessage, String messageToShow, ArrayList<String> releaseNotes) {
        // Colors the clickable part with main_color and removes the default underline. A tap opens
        // the release notes.
        ClickableSpan span = new ClickableSpan() {
            @Override
            public void updateDrawState(TextPaint ds)
            {
                ds.setColor(getResources().getColor(R.color.main_color));
                ds.setUnderlineText(false);
            }

            @Override
            public void onClick(View widget) {
                openReleaseNotes();
            }
        };

        // A custom message gets an empty app name, so %1$s adds nothing; only the fallback
        // resources receive the real app name.
        String appName = hasMessage ? "" : getResources().getString(R.string.app_name);
        String seeDetails = "";


        // The see-details label is added only on small screens, and only when there is at least
        // one release note.
        if (ShopConfig.isSmallScreen(this)) {
            if (releaseNotes != null && releaseNotes.size() > 0) {
                seeDetails = getString(R.string.avc_see_details);
            }

        }

        int seeDetailsSize = seeDetails.length();
        // Fills %1$s with appName and %2$s with seeDetails. String.format ignores arguments that
        // the pattern has no placeholder for.
        String avcMessage = String.format(messageToShow, appName, seeDetails);
        int avcMessageSize = avcMessage.length();
        SpannableString messageSpan = new SpannableString(avcMessage);
        // The link covers the last seeDetailsSize characters, and with the appended pattern %2$s
        // sits at the very end. For a 40-character result with a 12-character label, both spans
        // run from 28 to 40.
        if (ShopConfig.isSmallScreen(this) && seeDetailsSize > 0) {
            messageSpan.setSpan(span, avcMessageSize - seeDetailsSize, avcMessageSize, 0);
            messageSpan.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.main_color)), avcMessageSize - seeDetailsSize, avcMessageSize, 0);
        }

        return messageSpan;
    }

    private void openReleaseNotes() {
        Intent releaseNotesIntent = new Intent(getApplicationContext(), AppVersionCheckerReleaseNotesActivity.class);
        releaseNotesIntent.putExtra("viewToShow", viewToShow);
        // Passes on the current mode and the notes list; the release notes activity reads only the
        // notes.
        releaseNotesIntent.putExtra("releaseNotes", releaseNotes);
        startActivity(releaseNotesIntent);
    }


    private void applyViewState(int viewToShow, SpannableString messageBlocked, SpannableString messageUnblocked, String appName, String noValidOsMsg) {

        if (viewToShow == 1 || viewToShow == 2) {
            // BufferType.SPANNABLE keeps the spans, and the LinkMovementMethod set below is what
            // lets the clickable span react to taps.
            messageTextView.setText(messageBlocked, TextView.BufferType.SPANNABLE);
            closeButton.setVisibility(View.VISIBLE);
            skipButton.setVisibility(View.GONE);
            neverAskAgainButton.setVisibility(View.GONE);
        } else {
            messageTextView.setText(messageUnblocked, TextView.BufferType.SPANNABLE);
            closeButton.setVisibility(View.GONE);
            skipButton.setVisibility(View.VISIBLE);
            neverAskAgainButton.setVisibility(View.VISIBLE);
        }

        messageTextView.setMovementMethod(LinkMovementMethod.getInstance());

        if (viewToShow == 2 || viewToShow == 4) {
            updateButton.setVisibility(View.VISIBLE);
            noValidOsTextView.setVisibility(View.GONE);
        } else {
            updateButton.setVisibility(View.GONE);
            // The no-valid-OS format string receives the app name for its placeholder.
            noValidOsTextView.setText(String.format(noValidOsMsg, appName));
            noValidOsTextView.setVisibility(View.VISIBLE);
        }

        // The null check allows layouts without an inline details view. When the view is present,
        // it lists each note with a dash prefix under the release notes title.
        if (seeDetailsTextView != null) {
            seeDetailsTextView.setText(getResources().getString(R.string.avc_release_notes_title) + "\n\n");
            if (releaseNotes != null) {
                for (String note : releaseNotes) {
                    seeDetailsTextView.append("- " + note + "\n");
                }
            }
        }
    }


    private void finishWithResult(String key, int value) {
        Intent data = new Intent();
        data.putExtra(key, value);
        setResult(RESULT_OK, data);
        finish();
    }

    /**
     * Same as finishWithResult with code 2, plus the viewToShow extra set to 2.
     */
    private void finishWithUpdate() {
        Intent data = new Intent();
        data.putExtra("buttonClicked", 2);
        data.putExtra("viewToShow", 2);
        setResult(RESULT_OK, data);
        finish();
    }

    @Override
    public void onBackPressed() {
        // Only modes 1 and 2 close on back, with code 5. In other modes, the back key is consumed
        // and the screen stays open.
        if (viewToShow == 1 || viewToShow == 2) {
            finishWithResult("buttonClicked", 5);
        }
    }

}
