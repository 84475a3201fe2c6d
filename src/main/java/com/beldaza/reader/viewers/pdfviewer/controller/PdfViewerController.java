package com.beldaza.reader.viewers.pdfviewer.controller;

import android.app.Activity;

import com.beldaza.reader.viewers.pdfviewer.tracking.PdfEntryStore;

/**
 * The PDF viewer's store of reading spans: the same store that the main screen sends from.
 */
public class PdfViewerController extends PdfEntryStore {

    public PdfViewerController(Activity activity) {
        super(activity);
    }
}
