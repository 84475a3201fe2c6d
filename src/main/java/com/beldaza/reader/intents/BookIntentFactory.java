/*
 * Builds the intent that opens a book in the EPUB or PDF viewer. If the format is unsupported, or
 * a PDF has no license, it shows and reports an error and returns null. A successful intent is
 * logged as an open-book library event.
 */
package com.beldaza.reader.intents;

import android.content.Context;
import android.content.Intent;

import com.beldaza.reader.R;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.viewers.epubviewer.activities.EpubActivity;
import com.beldaza.reader.viewers.pdfviewer.activities.PDFViewerActivity;

/**
 * Utility to create intents to open a book in a viewer.
 */
public class BookIntentFactory {

    public static Intent createOpenBookIntent(Context context, Book book) {
        if (book == null)
            throw new NullPointerException("Tried to open a null book.");

        // Runs for every non-null book before the format check, so it also runs when no viewer can
        // open the book.
        book.onOpen(context);

        String errorMessage = null;
        Intent intent = null;
        if (book.isEpub()) {
            intent = new Intent(context, EpubActivity.class);
        } else if (book.isPdf()) {

            // PDFs open only with a PDF license; otherwise the message names the app through
            // app_name.
            if (ReaderSettings.hasPdfLicense(context)) {
                intent = new Intent(context, PDFViewerActivity.class);
            } else {
                errorMessage = String.format(context.getString(R.string.fragment_library_pdf_not_supported), context.getString(R.string.app_name));
            }
        } else {
            errorMessage = context.getString(R.string.fragment_library_format_not_supported);
        }

        // The user sees the message and it is reported; the caller gets null and must check for
        // it.
        if (intent == null && errorMessage != null) {
            ViewUtil.showMessage(context, errorMessage);
            ErrorReporter.report(book, new AppException(errorMessage), false, false);
        }

        // log "Open book" to analytics
        if (intent != null) {
            // The label joins the ISBN key and the title with " |-| ", giving "key |-| title".
            String eventLabel = book.getIsbnKey() + " |-| "  + book.getTitle();
            AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context),
                    R.string.analytics_event_library, R.string.analytics_event_library_open_book, eventLabel);
        }

        return intent;
    }

}
