/*
 * Shows a pdf book in an activity. onResume opens the book's content file as a plain or decrypting
 * stream and loads a Document on a background PdfDocumentLoader. onDocumentOpened then hands the
 * Document to the PDFReader view, restores the saved page and starts per-page reading-time
 * tracking. The 1-based currentPage is kept in step with the reader's 0-based page callbacks, the
 * bottom-bar seek, the page keys and the next/previous actions. onPause saves progress and
 * tracking entries while a document is open, and onDestroy closes the reader, the document and the
 * stream.
 */
package com.beldaza.reader.viewers.pdfviewer.activities;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.SeekBar;

import com.beldaza.bqviewercontrols.BottomBarView;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.PageProgress;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.ErrorReporter;
import com.beldaza.reader.viewers.baseviewer.activities.BaseViewerActivity;
import com.beldaza.reader.viewers.pdfviewer.R;
import com.beldaza.reader.viewers.pdfviewer.controller.PdfViewerController;
import com.beldaza.reader.viewers.pdfviewer.loading.PdfDocumentLoader;
import com.beldaza.tracking.EntryStore;
import com.beldaza.tracking.PageTracker;
import com.beldaza.tracking.SimplePageTracker;
import com.beldaza.tracking.TrackingConfig;
import com.radaee.pdf.Document;
import com.radaee.pdf.Global;
import com.radaee.pdf.Page;
import com.radaee.reader.PDFReader;
import com.radaee.util.PDFAesEcbPkcs5PaddingStream;
import com.radaee.util.PDFFileStream;
import com.radaee.view.PDFVPage;
import com.radaee.view.PDFView;

import java.io.File;
import java.util.Date;

public class PDFViewerActivity extends BaseViewerActivity implements BottomBarView.BottomBarListener, PdfDocumentLoader.LoadListener, PDFReader.PDFReaderListener {

    /**
     * The pdf view that inflatePdfViewer put in place of the container; it is null after
     * onDestroy.
     */
    private PDFReader reader;
    /**
     * Cancelled in onPause if it is still running; onResume creates a new loader while document is
     * still null.
     */
    private AsyncTask<Document.PDFStream, Integer, Integer> loadTask;
    private BottomBarView bottomBar;
    /**
     * Stays null until the loader reports success; a non-null value skips reloading in onResume
     * and enables saving in onPause.
     */
    private Document document;
    private ProgressBar loadingProgressBar;
    /**
     * Kept open across pauses and reused by the next load, and closed only in onDestroy.
     */
    private Document.PDFStream currentStream;
    // 1 == first page, because the pdf viewer starts counting from 0
    private int currentPage;
    /**
     * Set while a seek jump is in flight, so that OnPageChanged ignores pages the reader passes
     * before it reaches the target.
     */
    private boolean jumpPending;
    /**
     * Rebuilt by every startTracking call; onPause uses it whenever a document is open.
     */
    private PageTracker progressTracker;
    /**
     * Holds tracking entries: they are loaded when tracking starts and saved on pause.
     */
    private EntryStore sessionStore;

    public PDFViewerActivity() {
        // Page 1 stands until onBookLoaded replaces it with the stored progress.
        currentPage = 1;
        jumpPending = false;
    }

    @Override
    @SuppressLint({"WrongViewCast"})
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        sessionStore = new PdfViewerController(this);
        // This must run before the lookup below, so that the cast to PDFReader gets the inflated
        // view and not the placeholder.
        inflatePdfViewer();
        // Sets up the pdf library with the license string before onResume opens any document.
        Global.Init(this, 1, "Example Publisher", "purchasing@publisher.example", getString(R.string.pdf_license));
        this.bottomBar = (BottomBarView) findViewById(R.id.activity_viewer_bottom_bar);
        this.bottomBar.setBackButtonEnabled(false);
        this.bottomBar.setBottomBarInteractionListener(this);
        this.bottomBar.setBackButtonVisibility(false);
        this.loadingProgressBar = (ProgressBar) findViewById(R.id.activity_viewer_loading_book_progress_bar);
        this.reader = (PDFReader) findViewById(R.id.activity_viewer_container);
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (!isFinishing()) {
            // Only pdf books are shown; anything else ends with RESULT_CANCELED.
            if (book != null && book.getFormat().equals("pdf")) {
                String absolutePath = book.getContentFile(this).getAbsolutePath();
                String password = book.getCek();
                // A non-null document means the activity was paused without being destroyed, so no
                // reload is needed.
                if (document == null) {
                    if (currentStream == null) {
                        // A null or blank content key selects a plain file stream; otherwise the
                        // file is read through an AES-decrypting stream with that key.
                        if (password == null || password.trim().equals("")) {
                            currentStream = new PDFFileStream(absolutePath);
                        } else {
                            currentStream = new PDFAesEcbPkcs5PaddingStream(absolutePath, password);
                        }
                        this.currentStream.open();
                    }

                    loadingProgressBar.setVisibility(View.VISIBLE);

                    loadTask = new PdfDocumentLoader(this);
                    // From Honeycomb on, execute runs tasks one at a time, so the thread pool
                    // keeps this load from waiting behind other AsyncTasks.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
                        loadTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR, currentStream);
                    } else {
                        loadTask.execute(currentStream);
                    }
                } else {
                    // The document stayed open; reading time is tracked again from the stored
                    // spans, as when it opened.
                    startTracking();
                }
                AnalyticsTracker.trackScreen(this, ShopConfig.getInstance(this), R.string.analytics_screen_reader_pdf_main);
            } else {
                setResult(RESULT_CANCELED);
                finish();
            }
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // The search and metadata menu entries are hidden for pdf books.
        boolean m = super.onCreateOptionsMenu(menu);
        setSearchVisible(false);
        setMetadataVisible(false);
        return m;
    }

    @Override
    protected void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putInt("current_page", currentPage);
    }

    @Override
    protected void initReader() {
        // Brightness plus the day and night modes are on, beige mode is off, and the orientation
        // is blocked.
        viewerSettings = new Bundle();
        viewerSettings.putBoolean(getString(R.string.pref_key_brightness_float), true);
        viewerSettings.putBoolean(getString(R.string.pref_key_reading_mode_day_string), true);
        viewerSettings.putBoolean(getString(R.string.pref_key_reading_mode_night_string), true);
        viewerSettings.putBoolean(getString(R.string.pref_key_reading_mode_beige_string), false);
        viewerSettings.putBoolean(getString(R.string.pref_key_screen_category_orientation_blocked_boolean), true);
    }

    @Override
    protected void onPause() {
        super.onPause();
        // A cancelled AsyncTask skips onPostExecute, so no late onDocumentOpened arrives; document
        // stays null and the next onResume loads again.
        if (loadTask != null && !loadTask.isCancelled()) {
            loadTask.cancel(true);
        }
        // With zero pages there is nothing to save, and the percentage below would divide by zero.
        if (document != null && document.GetPageCount() != 0) {
            // save current page and read date
            book.setLastUseDate(new Date());
            PageProgress pageProgress = (PageProgress) book.getPdfRenderer();
            pageProgress.touch();
            // Casting to float avoids integer division: page 5 of 20 gives 500 / 20.0 = 25.0
            // percent.
            pageProgress.updateProgress((100 * currentPage) / (float) document.GetPageCount());
            // Receives the zero-based index of the current page.
            pageProgress.setPageCount(currentPage - 1);
            book.writeUsageState(this);
            // The open page is stopped first so that its span is part of the saved entries.
            progressTracker.stopPage();
            progressTracker.saveEntries(sessionStore);
        }
    }

    @Override
    public void onDestroy() {

        // The reader is closed before the document it shows, and the document before the stream it
        // reads from.
        if (reader != null) {
            reader.PDFClose();
            reader = null;
        }
        if (document != null) {
            document.Close();
            document = null;
        }
        if (currentStream != null) {
            currentStream.close();
            currentStream = null;
        }
        super.onDestroy();
    }

    @Override
    public void OnPageModified(int pageno) {

    }

    @Override
    public void OnPageChanged(int pageno) {

        // Example: a seek to page 10 asks the reader for index 9; reports of indices 3, 4 and so
        // on are dropped, and index 9 (9 + 1 == 10) clears the flag and goes on.
        if (jumpPending) {
            if (pageno + 1 == currentPage) {
                jumpPending = false;
            } else {
                return;
            }
        }
        // Converts the reader's zero-based index into the one-based currentPage.
        setCurrentPage(pageno + 1);
        onPageChanged(currentPage, false);
        progressTracker.startPage(currentPage);
    }

    @Override
    public void OnAnnotClicked(PDFVPage pDFVPage, Page.Annotation annotation) {
        reader.PDFPerformAnnot();
    }

    @Override
    public void OnSelectEnd(String str) {

    }

    @Override
    public void OnOpenURI(String str) {
        try {
            // Opens the link in another app; if none can handle it, nothing happens.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(str)));
        } catch (ActivityNotFoundException e) {
            // No installed app can open this link.
        }
    }

    @Override
    public void OnOpenJS(String str) {

    }

    @Override
    public void OnOpenMovie(String str) {
        launchFileIntent(str, "video");
    }

    @Override
    public void OnOpenSound(int[] iArr, String str) {
        StringBuilder x = new StringBuilder();
        for (int i : iArr) {
            x.append(i).append(",");
        }
        launchFileIntent(str, "audio");
    }

    @Override
    public void OnOpenAttachment(String str) {
        launchFileIntent(str, "");
    }

    @Override
    public void OnOpen3D(String str) {

    }

    @Override
    public void OnSingleTap(float x, float y) {
        this.onCenterTap(x, y);
    }

    @Override
    public void OnLongPress(float x, float y) {

    }

    @Override
    public void OnDoubleTap(float x, float y) {
        onReaderTouch(x, y);
    }

    @Override
    public void onSeekChanged(SeekBar seekBar, int progress, boolean fromUser) {
        super.onSeekChanged(seekBar, progress, fromUser);
        // The seek value is stored as the page, raised to 1 if it is lower; the reader moves only
        // when the seek stops.
        setCurrentPage(progress);
    }

    @Override
    public void onSeekStarted() {
        super.onSeekStarted();
    }

    @Override
    public void onSeekStopped() {
        super.onSeekStopped();
        // The flag is set before the jump, so every page change the jump causes is filtered.
        jumpPending = true;
        reader.PDFGotoPage(currentPage - 1);
    }

    @Override
    public void onDocumentOpened(Document document) {
        // The field must be set before onBookLoaded, which returns early while document is null.
        this.document = document;
        this.bottomBar.setNumberOfPages(this.document.GetPageCount());
        // The reader must be opened before onBookLoaded, which reads its PDFView.
        this.reader.PDFOpen(this.document, false, this);
        this.reader.PDFSetView(3);
        this.loadingProgressBar.setVisibility(View.GONE);

        applyAllPreferences();
        onBookLoaded();
        // Tracking starts after onBookLoaded so that it begins at the restored page.
        startTracking();
    }

    /**
     * Starts tracking reading time from the stored spans, at the current page.
     */
    private void startTracking() {
        int totalPages = this.document.GetPageCount();
        // Example: 600 seconds of total reading time over 20 pages gives 30 per page.
        double secPerPage = book.getTotalReadingTime() / totalPages;
        progressTracker = new SimplePageTracker(
                new TrackingConfig(book.getIdentifier(), totalPages, secPerPage));
        // Earlier saved spans are loaded before the first page starts, so tracking continues
        // rather than restarting.
        progressTracker.loadEntries(sessionStore);
        progressTracker.startPage(currentPage);
    }

    @Override
    protected void onBookLoaded() {
        // The base viewer also calls this when the book's metadata arrives, which may be before
        // the document is open or after the book is released in onStop.
        if (book == null || document == null) {
            return;
        }
        // Example: 25.0 percent of 20 pages gives 0.25 * 20 = 5, so page 5; 0 percent gives 0,
        // which setCurrentPage raises to 1.
        setCurrentPage(Math.round(((PageProgress) book.getPdfRenderer())
                .getCurrentProgress() / 100.0F * document.GetPageCount()));
        PDFView view = reader.PDFGetView();
        PDFView.PDFPos pos = view.vGetNewPos();
        // The view position uses the zero-based index.
        pos.pageno = currentPage - 1;
        view.vSetPos(pos, -0, 0);

    }

    @Override
    public void onLoadError(String str) {
        // Every load error, whatever its message, cancels the activity.
        setResult(RESULT_CANCELED);
        finish();
    }

    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        String orientationString = "";
        if (configuration.orientation == Configuration.ORIENTATION_LANDSCAPE) {
            orientationString = getString(R.string.analytics_user_timing_app_orientation_portrait);
        } else if (configuration.orientation == Configuration.ORIENTATION_PORTRAIT) {
            orientationString = getString(R.string.analytics_user_timing_app_orientation_landscape);
        }
        // Reports the rotation together with the screen's analytics name.
        ErrorReporter.report(this, getString(R.string.analytics_screen_reader_pdf_main) + " - Rotated from " + orientationString);
    }

    @Override
    public void onFontTypeChanged() {

    }

    @Override
    public void onFontSizeChanged() {

    }

    @Override
    public void onPageTransitionChanged() {
    }

    @Override
    public void onReadingModeChanged(ReadingMode readingModePreference) {
        // Only the mode named "night" turns on the library's dark mode; the view is then redrawn
        // and laid out again.
        Global.dark_mode = readingModePreference.getName().equals("night");
        reader.invalidate();
        reader.requestLayout();
    }

    @Override
    protected void setColumnMode(boolean isOn) {
        // Switches between view modes 4 and 3; mode 3 is the one set when the document opens.
        reader.PDFSetView(isOn ? 4 : 3);
    }

    @Override
    protected void applyTextLayout() {

    }

    @Override
    protected void onNextPage() {
        // With no document yet there is no page count to clamp against, so the tap is ignored.
        if (document == null) {
            return;
        }
        super.onNextPage();
        setCurrentPage(currentPage + 1);
        // Example: on page 20 of 20, the step gives 21, which is clamped back to 20.
        if (currentPage > document.GetPageCount()) {
            setCurrentPage(document.GetPageCount());
        }
        showCurrentPage();
    }

    @Override
    protected void onPreviousPage() {
        super.onPreviousPage();
        // On page 1, setCurrentPage keeps the page at 1.
        setCurrentPage(currentPage - 1);
        showCurrentPage();
    }

    @Override
    public boolean dispatchKeyEvent(KeyEvent event) {
        // A key press comes as a down and an up event; the down event moves the page.
        if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PAGE_DOWN) {
            onNextPage();
        } else if (event.getAction() == KeyEvent.ACTION_DOWN && event.getKeyCode() == KeyEvent.KEYCODE_PAGE_UP) {
            onPreviousPage();
        }
        // The event still goes to the superclass, so default key handling also runs.
        return super.dispatchKeyEvent(event);
    }

    @Override
    protected void onMiddleTap(float touchX, float touchY) {
        if (reader != null) {
            // Zooms in by one library zoom step, centred on the tapped point.
            reader.PDFSetScale(reader.PDFGetScale() + Global.zoomStep, touchX, touchY);
        }
    }

    private void showCurrentPage() {
        // The reader counts pages from 0, so the one-based page is lowered by one.
        reader.PDFGotoPage(currentPage - 1);
        onPageChanged(currentPage, false);
    }

    private void setCurrentPage(int currentPage) {
        // Only the lower bound is enforced here; callers clamp to the page count where they need
        // to.
        this.currentPage = currentPage < 1 ? 1 : currentPage;
    }

    private void launchFileIntent(String filePath, String mimeType) {
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.fromFile(new File(filePath)), mimeType.isEmpty() ? "*/*" : mimeType + "/*");
        try {
            startActivity(intent);
        } catch (ActivityNotFoundException e) {
            // No installed app can open this file.
        }
    }

    /**
     * Replaces the viewer container with the inflated pdf viewer layout, keeping its id and position
     */
    private void inflatePdfViewer() {
        View viewById = findViewById(R.id.activity_viewer_container);
        int id = viewById.getId();
        ViewGroup viewGroup = (ViewGroup) viewById.getParent();
        int indexOfChild = viewGroup.indexOfChild(viewById);
        viewGroup.removeView(viewById);
        // The layout is not attached here so that it can be added at the old child's index instead
        // of at the end.
        View inflate = getLayoutInflater().inflate(R.layout.activity_pdfviewer, viewGroup, false);
        // Reusing the old id lets later findViewById calls for the container return the inflated
        // view.
        inflate.setId(id);
        viewGroup.addView(inflate, indexOfChild);
    }

}
