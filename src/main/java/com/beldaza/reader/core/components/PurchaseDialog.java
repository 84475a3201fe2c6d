/*
 * Asks for a numeric PIN in an alert built from the current book of ReaderSettings, and runs a
 * PurchaseTask for that book when the buy button is pressed. The isbn comes from the fragment
 * arguments, while the title and price come from the current book, so the caller must pass the
 * isbn of the book being read. The task's listener reports back to the hosting EpubReaderActivity.
 */
package com.beldaza.reader.core.components;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.text.InputType;
import android.widget.EditText;

import com.beldaza.reader.core.R;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.booklanguage.PurchaseTask;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.ViewUtil;

import org.json.JSONObject;

/**
 * Buys the book being read, with the user's PIN, at its shop price. Once bought, the reader closes
 * so the library can get the whole book; a refusal is shown with the shop's error code.
 */
public class PurchaseDialog extends DialogFragment {

    /**
     * The isbn travels in the arguments Bundle, which the framework restores when it recreates the
     * fragment.
     */
    public static PurchaseDialog newInstance(String isbn) {
        PurchaseDialog dialog = new PurchaseDialog();
        Bundle args = new Bundle();
        args.putString("isbn", isbn);
        dialog.setArguments(args);
        return dialog;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        final EditText pin = new EditText(getActivity());
        // The password variation masks the digits while keeping the numeric keyboard.
        pin.setInputType(InputType.TYPE_CLASS_NUMBER | InputType.TYPE_NUMBER_VARIATION_PASSWORD);
        pin.setHint(R.string.purchase_dialog_pin);
        // Captured here and passed to buy, so the price sent is the one shown in the message.
        final Book book = ReaderSettings.getInstance().getCurrentBook();
        return new AlertDialog.Builder(getActivity())
                .setTitle(book.getTitle())
                .setMessage(getString(R.string.purchase_dialog_price, book.getStorePriceDisplay()))
                .setView(pin)
                .setPositiveButton(R.string.purchase_dialog_buy, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        buy(pin.getText().toString(), book);
                    }
                })
                .setNegativeButton(R.string.cancel, null)
                .create();
    }

    /**
     * The task takes the isbn, the PIN and the shop price, as the store passes them.
     */
    private void buy(String pin, Book book) {
        // The cast needs an EpubReaderActivity host; any other activity throws ClassCastException.
        final EpubReaderActivity activity = (EpubReaderActivity) getActivity();
        new PurchaseTask(activity, false, new PurchaseTask.PurchaseListener() {
            @Override
            public void onPurchased(boolean subscribed, JSONObject result) {
                activity.finishAfterPurchase();
            }

            @Override
            public void onPurchaseError(String errorCode) {
                // The shop's error code fills the placeholder in the message.
                ViewUtil.showMessage(activity, activity.getString(R.string.purchase_dialog_error, errorCode));
            }
        }).executeOnQueue(getArguments().getString("isbn"), pin, book.getStorePrice());
    }
}
