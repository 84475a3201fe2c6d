/*
 * A dialog for writing, saving or deleting the note on a highlighted range, driven by the pending
 * BookTask held by the hosting EpubActivity. onCreate wires the Cancel, Delete and Save buttons
 * and the cancel and dismiss listeners, then inflates the layout. bindNote has to run after the
 * dialog is created, because it fills the range text and the note field from the pending task.
 * Save delivers the edited text to the task, while Delete, and Cancel for a new note, call the
 * task's execute instead. Every dismissal calls the activity's onAfterReady.
 */
package com.beldaza.reader.viewers.epubviewer.note;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.startup.BookTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.ColorIds;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.DrawableIds;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.LayoutIds;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.StringIds;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.StyleIds;
import com.beldaza.reader.viewers.epubviewer.ResourceIds.ViewIds;
import com.beldaza.reader.viewers.epubviewer.activities.EpubActivity;

/**
 * NoteDialog displays an annotation and allows the user to edit
 * its note text, save it or delete it.
 */
public class NoteDialog extends AlertDialog {

    private TextView rangeTextView;
    private EditText contentEditText;
    /**
     * Set by bindNote from the task's isCancelable. When true, the Cancel button and cancelling
     * skip the task's execute call.
     */
    private boolean isExistingNote = false;

    private Activity activity;

    public NoteDialog(Context context) {
        super(context,StyleIds.NoteDialogTheme);
        // A context that is not an activity leaves activity null, so getReaderActivity returns
        // null as well.
        Activity activity = context instanceof Activity ? (Activity) context:null;
        if (activity!=null) {
            this.activity = activity;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // Buttons, listeners and the view are set before super.onCreate, which builds the dialog
        // from them; the findViewById lookups only work after that call.
        setTitle(StringIds.note);
        setIcon(DrawableIds.transparent);
        setButton(DialogInterface.BUTTON_NEGATIVE, getContext().getString(StringIds.cancel), new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                // For a new note, cancelling ends the pending task through execute instead of
                // delivering any text.
                if (!isExistingNote) {
                    BookTask dialogBookTask = getReaderActivity().getPendingDialog();
                    if (dialogBookTask != null) {
                        dialogBookTask.execute();
                    }
                    dismiss();
                }
            }
        });
        setButton(DialogInterface.BUTTON_NEUTRAL, getContext().getString(StringIds.delete_action),  new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {

                // TRACK - selecting 'delete note' in a contextual menu
                int eventLabel =
                        (contentEditText.getText().toString().equals(""))?
                        StringIds.analytics_event_reader_highlights_and_notes_delete_highlight:
                        StringIds.analytics_event_reader_highlights_and_notes_delete_note;

                AnalyticsTracker.track(activity, ShopConfig.getInstance(activity),
                        StringIds.analytics_event_reader,
                        StringIds.analytics_event_reader_highlights_and_notes,
                        eventLabel);

                // Delete ends the task through execute, the same call Cancel makes for a new note,
                // rather than through deliver.
                BookTask dialogBookTask = getReaderActivity().getPendingDialog();
                if (dialogBookTask != null) {
                    dialogBookTask.execute();
                }
                dismiss();
            }
        });
         setButton(DialogInterface.BUTTON_POSITIVE, getContext().getString(StringIds.save_action),  new DialogInterface.OnClickListener(){
            @Override public void onClick(DialogInterface dialog, int which) {
                String content = contentEditText.getText().toString();
                BookTask dialogBookTask = getReaderActivity().getPendingDialog();
                if (dialogBookTask != null) {
                    // Save passes the field's text, which may be empty, to the task through
                    // deliver.
                    dialogBookTask.deliver(content);
                }
                dismiss();
            }
        });
        setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override public void onCancel(DialogInterface dialog) {
                if (!isExistingNote) {
                    BookTask dialogBookTask = getReaderActivity().getPendingDialog();
                    if (dialogBookTask != null) {
                        dialogBookTask.execute();
                    }
                    dismiss();
                }
            }
        });
        setOnDismissListener(new OnDismissListener(){
            @Override public void onDismiss(DialogInterface dialog) {
                // Runs on every dismissal, whether it comes from a button, from cancelling or from
                // dismiss(), and hands control back to the reader activity.
                getReaderActivity().onAfterReady();
            }
        });
        LayoutInflater inflater = (LayoutInflater) getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        // Inflated with no parent because setView places it inside the dialog's own layout.
        View noteView  = inflater.inflate(LayoutIds.note_dialog, null);
        setView(noteView);
        super.onCreate(savedInstanceState);
        rangeTextView = (TextView)findViewById(ViewIds.note_dialog_text_in_range_text_view);
        contentEditText = (EditText)findViewById(ViewIds.note_dialog_content_edit_text);
    }

    public void bindNote(){
        BookTask dialogBookTask = getReaderActivity().getPendingDialog();
        // Without a pending task or its item, the fields keep their contents and only the screen
        // view is tracked.
        if (dialogBookTask!=null&&dialogBookTask.getItem()!=null) {
            String rangeString = dialogBookTask.getItem().getLabel();
            rangeTextView.setText(rangeString);
            String noteTitle = dialogBookTask.getTitle();
            if (noteTitle==null){
                // Uses the task key when there is no title. The result may still be null, and the
                // colour choice below treats that like an empty title.
                noteTitle = dialogBookTask.getKey();
            }

            /*using property isCancelable to know wether we are modifying 
             * an existing note or creating a new one*/
            isExistingNote = dialogBookTask.isCancelable();
            // Delete is offered only when the task is cancelable; otherwise just Cancel and Save
            // show.
            if (dialogBookTask.isCancelable()) {
                getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.VISIBLE);
            }else{
                getButton(DialogInterface.BUTTON_NEUTRAL).setVisibility(View.GONE);
            }

            /*use the highlight background color if there 
             * is no text associated with the existing note */
            if(isExistingNote && (noteTitle == null || noteTitle.length() < 1)) {
                rangeTextView.setBackgroundColor(getContext().getResources().getColor(ColorIds.epub_highlight_color));
            }  else {
                rangeTextView.setBackgroundColor(getContext().getResources().getColor(ColorIds.epub_note_color));
            }

            contentEditText.setText(noteTitle);
            contentEditText.setOnFocusChangeListener(new View.OnFocusChangeListener() {
                @Override
                public void onFocusChange(View v, boolean hasFocus) {
                    if (hasFocus) {
                        // Keeps the soft keyboard shown once the note field gains focus.
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
                    }
                }
            });
        }

        // TRACK - editing a highlight or note (contextual menu)
        AnalyticsTracker.track(getReaderActivity(), ShopConfig.getInstance(getReaderActivity()), StringIds.analytics_screen_reader_epub_edit_note);
    } 

    @Override protected void onStop() {
        super.onStop();

        if (getReaderActivity() != null) {
            // Closing the dialog is tracked as a return to the main reader screen, named by
            // whether the book is fixed layout.
            int mainScreenString = getReaderActivity().getBook().isFixedLayout() ?
                    StringIds.analytics_screen_reader_fixedlayout_main :
                    StringIds.analytics_screen_reader_epub_main;
            AnalyticsTracker.track(getReaderActivity(), ShopConfig.getInstance(getReaderActivity()), mainScreenString);
        }
    }

    private EpubActivity getReaderActivity(){
        // Null unless the context given to the constructor was an EpubActivity.
        return activity instanceof EpubActivity ? (EpubActivity)activity : null;
    }

}
