/*
 * Lists the release notes from the releaseNotes intent extra in a text view, one per line, with an
 * action-bar up button that closes the screen.
 */
package com.beldaza.reader.activities;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.MenuItem;
import android.widget.TextView;

import com.beldaza.reader.R;

import java.util.ArrayList;

public class AppVersionCheckerReleaseNotesActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setTitle(getResources().getString(R.string.avc_release_notes_title));

        if (getSupportActionBar() != null) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        }

        setContentView(R.layout.activity_appversionchecker_details);

        Intent intent = getIntent();
        ArrayList<String> releaseNotes = intent.getStringArrayListExtra("releaseNotes");
        TextView seeDetailsTextView = (TextView) findViewById(R.id.avc_message_seedetails_textview);
        // Non-empty notes get a dash prefix. Empty ones still add a line break, so they appear as
        // blank lines between entries.
        for (String note : releaseNotes) {
            if (!note.equals("")) {
                seeDetailsTextView.append("- ");
            }
            seeDetailsTextView.append(note + "\n");
        }

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean retVal;

        // Up closes the screen and reports the item as handled; every other item goes to the
        // superclass.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                retVal = true;
                break;
            default:
                retVal = super.onOptionsItemSelected(item);
                break;
        }

        return retVal;
    }
}
