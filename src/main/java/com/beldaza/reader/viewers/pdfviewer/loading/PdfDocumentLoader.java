package com.beldaza.reader.viewers.pdfviewer.loading;

import android.os.AsyncTask;

import com.radaee.pdf.Document;

/**
 * Loads a pdf document in an {@link AsyncTask}
 */
public class PdfDocumentLoader extends AsyncTask<Document.PDFStream, Integer, Integer> {

    private LoadListener listener;
    private Document document;

    /**
     * Constructor of the class
     *
     * @param listener The listener that will be notified of a document opened event or an error
     */
    public PdfDocumentLoader(LoadListener listener) {
        this.listener = listener;
    }

    @Override
    protected Integer doInBackground(Document.PDFStream... params) {
        Integer result;
        Document.PDFStream stream = params[0];
        // The document is created on the worker thread and only passed to the listener, on the
        // main thread, when OpenStream returns 0.
        document = new Document();
        result = document.OpenStream(stream, null);
        return result;
    }

    @Override
    protected void onPostExecute(Integer result) {
        // All result handling is in deliverResult.
        deliverResult(result);
    }

    /**
     * Method that will handle the result of loading a new document. It will notify {@link #listener} of a document opened
     * event or an error, depending on the status of {@code result}
     *
     * @param result The result of the operation
     */
    protected void deliverResult(Integer result) {
        super.onPostExecute(result);

        // With no listener the result is dropped, including a successfully opened document.
        if (listener != null) {
            // Codes come from Document.OpenStream: 0 means opened; the listed negative codes get
            // specific messages, and any other value reports "ERROR". On failure the document is
            // never handed out.
            switch (result.intValue()) {
                case -2:
                    listener.onLoadError("Unknown encryption");
                    break;
                case -10:
                    listener.onLoadError("Access denied/invalid file path");
                    break;
                case -3:
                    listener.onLoadError("Damaged/invalid format");
                    break;
                case -1:
                    listener.onLoadError("Need input password");
                    break;
                case 0:
                    listener.onDocumentOpened(document);
                    break;
                default:
                    listener.onLoadError("ERROR");
                    break;
            }
        }
    }

    /**
     * Defines the listener of the {@link PdfDocumentLoader} loading task
     */
    public interface LoadListener {

        /**
         * Event that notifies of a document opened event
         *
         * @param document The document loaded
         */
        void onDocumentOpened(Document document);

        /**
         * Event that notifies of a load error
         *
         * @param errorMessage The error message
         */
        void onLoadError(String errorMessage);
    }
}
