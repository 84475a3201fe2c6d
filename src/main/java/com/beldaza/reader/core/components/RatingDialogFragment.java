/*
 * Shows a five-star rating prompt for one book, identified by the ISBN passed to newInstance. The
 * rating bar starts disabled while a RecordTask fetches the user's existing rating, and it is
 * enabled again whether that fetch succeeds or fails. Button listeners are attached in onShow so
 * that a tap does not close the dialog by itself. The positive button passes the bar's value to
 * submitRating, which starts a VerifyTask only when the value is above zero and differs from the
 * fetched one. Both buttons record that the prompt should not be asked again and, inside the EPUB
 * reader, set a pending-layout flag; onPause cancels both tasks.
 */
package com.beldaza.reader.core.components;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.Button;
import android.widget.RatingBar;
import android.widget.Toast;

import com.beldaza.reader.core.booklanguage.RecordTask;
import com.beldaza.reader.core.booklanguage.VerifyTask;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.model.Rating;
import com.beldaza.reader.core.model.ReadingSettings;

public class RatingDialogFragment extends DialogFragment {

    /**
     * Stays 0 until the fetch returns a rating; submitRating compares against it so an unchanged
     * value is not sent again.
     */
    private int currentRating = 0;
    private String isbn;
    /**
     * Set in onAttach and used for the builder, string lookup, toasts and as the context of both
     * tasks.
     */
    private Activity activity;

    /**
     * Both tasks are kept as fields so onPause and a later submission can cancel them.
     */
    private RecordTask ratingFetchTask;
    private VerifyTask ratingSubmitTask;

    /**
     * The ISBN goes into the fragment arguments so it is still there when the fragment is
     * re-created, and onCreateDialog reads it back from there.
     */
    public static RatingDialogFragment newInstance(String isbn) {
        Bundle args = new Bundle();
        args.putString("isbn", isbn);
        RatingDialogFragment fragment = new RatingDialogFragment();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Save a reference to the host activity when the fragment is attached.
     */
    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        this.activity = activity;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        // Without arguments, isbn stays null and the null is passed on to both tasks.
        if (getArguments() != null) {
            isbn = getArguments().getString("isbn");
        }

        LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        AlertDialog.Builder builder = new AlertDialog.Builder(activity);

        View promptsView = inflater.inflate(AppResources.LayoutIds.dialog_rating, null);

        final RatingBar ratingBar = (RatingBar) promptsView.findViewById(AppResources.ViewIds.dialog_rating_bar);
        // The bar's integer progress, 0 to 5, is the value that gets submitted.
        ratingBar.setMax(5);

        // Initially, disable the rating bar since we do not know yet the current rating for this user
        ratingBar.setEnabled(false);

        builder.setView(promptsView);
        builder.setCancelable(true);
        builder.setTitle(activity.getString(AppResources.StringIds.dialog_rating_title));

        // We add buttons with null hooks for positive and negative to avoid automatic dismiss,
        // then we override them later
        builder.setPositiveButton(AppResources.StringIds.fragment_library_long_press_menu_item_rate, null);
        builder.setNegativeButton(AppResources.StringIds.cancel, null);

        // Fetch the current rating for this user so we can display it
        ratingFetchTask = new RecordTask(activity, new RecordTask.RecordListener() {
            @Override
            public void onLoaded(Rating rating) {
                if (rating != null) {
                    currentRating = rating.getRating();
                    ratingBar.setProgress(rating.getRating());
                }
                ratingBar.setEnabled(true);
            }

            @Override
            public void onFailure() {
                ratingBar.setEnabled(true);
            }
        });
        ratingFetchTask.executeOnQueue(new String[]{isbn});

        final AlertDialog dialog = builder.create();
        // Dialog buttons only exist once the dialog is shown. Replacing their click handlers here
        // means the dialog closes only through an explicit dismiss call.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(final DialogInterface di)
            {
                Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);

                positive.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v)
                    {
                        // The dialog is not dismissed here; submitRating dismisses it either at
                        // once or after the task reports back.
                        submitRating(isbn, ratingBar.getProgress(), di);
                        ReadingSettings.setNeverAskAgain(getActivity());
                        if ( activity instanceof EpubReaderActivity ) {
                            ((EpubReaderActivity)activity).setLayoutPending(true);
                        }
                    }
                });

                negative.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        di.dismiss();
                        ReadingSettings.setNeverAskAgain(getActivity());
                        if ( activity instanceof EpubReaderActivity ) {
                            ((EpubReaderActivity)activity).setLayoutPending(true);
                        }
                    }
                });
            }
        });

        return dialog;
    }

    /**
     * Cancelling on pause stops a task from running its callback against a dialog that is no
     * longer in front.
     */
    @Override
    public void onPause()
    {
        super.onPause();

        if (ratingFetchTask != null)
            ratingFetchTask.cancelTask();
        if (ratingSubmitTask != null)
            ratingSubmitTask.cancelTask();
    }

    /**
     * Worked cases: fetched 3 and bar 3, or bar 0, closes the dialog at once without a request.
     * Bar 4 starts a VerifyTask with the ISBN and "4", and the dialog closes only when that task
     * reports either a result or a failure.
     */
    private void submitRating(String isbn, int rate, final DialogInterface dialog) {
        // If there is an ongoing rating submission, cancel it
        if (ratingSubmitTask != null && !ratingSubmitTask.isCancelled())
            ratingSubmitTask.cancelTask();

        if (currentRating == rate || rate <= 0)
            dialog.dismiss();
        else {
            ratingSubmitTask = new VerifyTask(activity, new VerifyTask.VerifyListener() {
                @Override
                public void onVerified(boolean verified) {
                    // A verified result shows the success message; an unverified one shows the
                    // rejection message.
                    if (verified)
                        Toast.makeText(activity, AppResources.StringIds.dialog_rating_rate_ok, Toast.LENGTH_LONG).show();
                    else
                        Toast.makeText(activity, AppResources.StringIds.dialog_rating_rate_nok, Toast.LENGTH_LONG).show();
                    if (dialog != null)
                        dialog.dismiss();
                }

                @Override
                public void onFailure() {
                    // A failure gets its own no-connection message, distinct from a rejected
                    // rating.
                    Toast.makeText(activity, AppResources.StringIds.dialog_rating_rate_nok_noconnection, Toast.LENGTH_LONG).show();
                    if (dialog != null)
                        dialog.dismiss();
                }
            });
            ratingSubmitTask.executeOnQueue(new String[]{isbn, String.valueOf(rate)});
        }
    }
}
