package com.beldaza.reader.viewers.pdfviewer.activities;

import static com.beldaza.reader.core.TestShop.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.SeekBar;
import android.widget.TextView;

import com.beldaza.bqviewercontrols.BottomBarView;
import com.beldaza.bqviewercontrols.ViewerResources;
import com.beldaza.reader.R;
import com.beldaza.reader.core.TestShop;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.viewers.pdfviewer.tracking.PdfEntryStore;
import com.beldaza.reader.viewers.pdfviewer.tracking.PdfSyncListener;
import com.beldaza.shopserver.ShopServer;
import com.beldaza.tracking.PageEntry;
import com.beldaza.tracking.SyncListener;
import com.radaee.pdf.Global;
import com.radaee.reader.PDFReader;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicBoolean;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * The PDF reader's jobs. Opening a PDF from the library stops at the licence check, which stays
 * (pdf_license is empty), so these start PDFViewerActivity as BookIntentFactory does with a licence:
 * the book of the shop's stand-in server in the library, made the current book, then the viewer.
 */
@RunWith(RobolectricTestRunner.class)
public class PdfViewerJobsTest {

    /**
     * Base64 text that encrypt decodes into the AES key; the same value encrypts the file and is
     * handed to the book, so the two match.
     */
    private static final String CEK = "CopjxB/+Iv/gWUwHuJQBbA==";

    private Context context;
    private Book book;
    /**
     * Kept so teardown can close the viewer; stays null when a test fails before open().
     */
    private ActivityController<PDFViewerActivity> controller;
    private PDFViewerActivity activity;

    @Before
    public void putBookInLibrary() throws Exception {
        context = TestShop.start(TestShop.EMAIL);
        ShopServer.addToLibrary(TestShop.EMAIL, TestShop.PDF, "purchase");
        book = libraryBook();
        LinkedList<Book> books = new LinkedList<Book>();
        books.add(book);
        ReaderSettings.getInstance().getSession().addBooks(books, context);
        // A static field of the engine, so a value left by the reading-mode test would otherwise
        // carry into the next test.
        Global.dark_mode = false;
    }

    /** The app's tasks share one queue: they are let finish before the server stops. No viewer is left open. */
    @After
    public void stopServer() {
        if (controller != null) {
            controller.close();
        }
        TestShop.finishTasks();
        ShopServer.stop();
    }

    @Test
    public void opensAPlainPdfWithItsPageCountOnTheBottomBar() throws Exception {
        write(pdf(5));
        open();
        assertEquals(5, bottomBar().getNumberOfPages());
        assertEquals("1 / 5", pageText());
        // The engine counts pages from zero while the label counts from one, so page 1 of 5 is
        // pageno 0.
        assertEquals(0, reader().PDFGetView().vGetNewPos().pageno);
    }

    @Test
    public void opensAnEncryptedPdfWithItsCek() throws Exception {
        write(encrypt(pdf(3), CEK));
        // The file on disk is ciphertext; three pages can only be counted if the viewer reads it
        // with the key the book carries.
        book.setAnnotationCek(CEK);
        open();
        assertEquals(3, bottomBar().getNumberOfPages());
        assertEquals("1 / 3", pageText());
    }

    @Test
    public void aWrongCekClosesTheViewer() throws Exception {
        write(encrypt(pdf(3), CEK));
        // A key other than CEK cannot turn the file back into the PDF, so the viewer is expected
        // to finish cancelled; open() stops waiting because its condition also accepts
        // isFinishing.
        book.setAnnotationCek("AAAAAAAAAAAAAAAAAAAAAA==");
        open();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void seekBarAndPageKeysTurnPages() throws Exception {
        write(pdf(5));
        open();
        // Progress 4 shows "4 / 5" and pageno 3, so the seek bar's progress is taken as a
        // one-based page number.
        seekTo(4);
        assertEquals(3, reader().PDFGetView().vGetNewPos().pageno);
        assertEquals("4 / 5", pageText());
        press(KeyEvent.KEYCODE_PAGE_UP);
        assertEquals("3 / 5", pageText());
        // From page 3, three PAGE_DOWN presses would go past the end; the label stops at "5 / 5"
        // and pageno at 4, the last page.
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        assertEquals("5 / 5", pageText());
        assertEquals(4, reader().PDFGetView().vGetNewPos().pageno);
    }

    /**
     * The viewer sets the engine to one page across the screen (the PDF viewer offers no column
     * setting); the reading mode's night darkens the page, day lightens it again.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void columnAndReadingModeReachTheEngine() throws Exception {
        write(pdf(5));
        open();
        // Blank pages render white in day mode and black in night mode, so one sampled pixel shows
        // which mode the engine drew with.
        assertEquals(Color.WHITE, pixelAtTopMiddle());
        activity.onReadingModeChanged(ReadingMode.NIGHT);
        assertTrue(Global.dark_mode);
        assertEquals(Color.BLACK, pixelAtTopMiddle());
        activity.onReadingModeChanged(ReadingMode.DAY);
        assertFalse(Global.dark_mode);
        assertEquals(Color.WHITE, pixelAtTopMiddle());
    }

    @Test
    public void progressIsSavedOnPauseAndRestored() throws Exception {
        write(pdf(5));
        open();
        seekTo(4);
        // The whole lifecycle runs down so the position is saved on pause and this activity is
        // gone before the next open.
        controller.pause().stop().destroy();
        // A fresh Book reads the stored usage state, so the restored page comes from what was
        // saved and not from the old object.
        book = libraryBook();
        book.readUsageState(context);
        open();
        assertEquals("4 / 5", pageText());
        assertEquals(3, reader().PDFGetView().vGetNewPos().pageno);
    }

    /**
     * A page read longer than the book's reading time per page (10 s over 5 pages) counts. The
     * span goes to the store that the main screen sends from, and leaves it once the server has it;
     * a span read after those were handed on stays for the next sync.
     */
    @Test
    @Config(instrumentedPackages = "com.beldaza.tracking")
    public void readingSpansAreRecordedAndHandedOn() throws Exception {
        write(pdf(5));
        open();
        // idleFor advances the main looper's clock by 5 s, more than the 2 s per page that 10 s
        // over 5 pages gives, so the first page counts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();

        PdfEntryStore store = new PdfEntryStore(context);
        Map<String, List<PageEntry>> entries = store.getAllEntries();
        // Both pages read before the pause are held in one entry for the book; the key is passed
        // as the failure message so a mismatch shows it.
        assertEquals(1, entries.get(TestShop.PDF).size());
        assertTrue(entries.get(TestShop.PDF).get(0).getKey(), entries.get(TestShop.PDF).get(0).getKey().matches("\\d+:0\\.0\\.\\.\\d+:0\\.4"));

        // The key of the entry from the first session; the wait below ends once the store's first
        // entry is no longer this one.
        String sent = entries.get(TestShop.PDF).get(0).getKey();

        controller.resume();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        press(KeyEvent.KEYCODE_PAGE_DOWN);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        controller.pause();
        // The second session adds its own entry beside the first one.
        assertEquals(2, store.getEntries(TestShop.PDF).size());

        final AtomicBoolean started = new AtomicBoolean();
        // entries was read before the second session, so only the first span is handed to the sync
        // and the second stays in the store.
        new PdfSyncListener(context).onEntriesReady(entries, new SyncListener.ListenerAdapter() {
            @Override
            public void onStart() {
                started.set(true);
            }
        });
        // Sending runs asynchronously, so the store is polled until the sent entry has been
        // removed.
        waitFor(() -> !sent.equals(store.getEntries(TestShop.PDF).get(0).getKey()));
        assertTrue(started.get());
        assertEquals(1, store.getEntries(TestShop.PDF).size());
        String kept = store.getEntries(TestShop.PDF).get(0).getKey();
        assertTrue(kept, kept.matches("\\d+:0\\.2\\.\\.\\d+:0\\.6"));
    }

    private Book libraryBook() throws Exception {
        // totalReadingTime 10 together with the page count gives the per-page threshold the spans
        // test relies on.
        return new Book(new JSONObject().put("isbn", TestShop.PDF).put("title", "Field Notes on Birds")
                .put("author", "Hannah Reed").put("format", "pdf").put("ownership", "purchase")
                .put("dateTimestamp", 1700000000000L).put("totalReadingTime", 10));
    }

    private void write(byte[] content) throws Exception {
        try (FileOutputStream out = new FileOutputStream(book.getContentFile(context))) {
            out.write(content);
        }
    }

    /** As MainAppActivity.openBook does once BookIntentFactory has found the licence. */
    private void open() throws InterruptedException {
        // onOpen runs first, as the app does, and the wait accepts finishing so the wrong-key test
        // returns instead of waiting for a label.
        book.onOpen(context);
        ReaderSettings.getInstance().setOffline(true);
        controller = Robolectric.buildActivity(PDFViewerActivity.class, new Intent(context, PDFViewerActivity.class)).setup();
        activity = controller.get();
        waitFor(() -> !pageText().isEmpty() || activity.isFinishing());
    }

    private static void idle() throws InterruptedException {
        // Runs everything queued on the main looper, then pauses 10 ms before returning.
        shadowOf(Looper.getMainLooper()).idle();
        Thread.sleep(10);
    }

    private BottomBarView bottomBar() {
        return (BottomBarView) activity.findViewById(R.id.activity_viewer_bottom_bar);
    }

    private String pageText() {
        return ((TextView) bottomBar().findViewById(ViewerResources.Id.secondary_text)).getText().toString();
    }

    private PDFReader reader() {
        return (PDFReader) activity.findViewById(R.id.activity_viewer_container);
    }

    /** Drags the bottom bar's seek bar to the page and lets go. */
    private void seekTo(int page) throws InterruptedException {
        SeekBar seekBar = (SeekBar) bottomBar().findViewById(ViewerResources.Id.seek_page);
        SeekBar.OnSeekBarChangeListener listener = shadowOf(seekBar).getOnSeekBarChangeListener();
        // The listener is called directly in the order of a real drag: start tracking, a user-made
        // change, then release.
        listener.onStartTrackingTouch(seekBar);
        seekBar.setProgress(page);
        listener.onProgressChanged(seekBar, page, true);
        listener.onStopTrackingTouch(seekBar);
        idle();
    }

    private void press(int keyCode) throws InterruptedException {
        // Both down and up are dispatched, as a physical key press delivers them.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, keyCode));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, keyCode));
        idle();
    }

    private int pixelAtTopMiddle() {
        PDFReader reader = reader();
        // Draws the whole reader into a bitmap; the NATIVE graphics mode on that test makes the
        // drawing produce real pixels.
        Bitmap bitmap = Bitmap.createBitmap(reader.getWidth(), reader.getHeight(), Bitmap.Config.ARGB_8888);
        reader.draw(new Canvas(bitmap));
        // Samples at half the width, 24 pixels below the top.
        return bitmap.getPixel(reader.getWidth() / 2, 24);
    }

    /** A PDF of that many blank pages under one page tree. */
    private static byte[] pdf(int pages) {
        StringBuilder kids = new StringBuilder();
        StringBuilder objects = new StringBuilder();
        for (int i = 0; i < pages; i++) {
            // Pages are numbered from object 3 because 1 is the catalog and 2 the page tree; for
            // two pages Kids becomes "3 0 R 4 0 R " and Count 2.
            kids.append(3 + i).append(" 0 R ");
            objects.append(3 + i).append(" 0 obj\n<< /Type /Page /Parent 2 0 R /MediaBox [0 0 300 300] >>\nendobj\n");
        }
        return ("%PDF-1.4\n1 0 obj\n<< /Type /Catalog /Pages 2 0 R >>\nendobj\n2 0 obj\n<< /Type /Pages /Kids [" + kids
                + "] /Count " + pages + " >>\nendobj\n" + objects + "trailer\n<< /Root 1 0 R >>\n%%EOF\n").getBytes(StandardCharsets.US_ASCII);
    }

    /** As the shop encrypts a book file for download: AES/ECB/PKCS5Padding with the book's key. */
    private static byte[] encrypt(byte[] content, String cek) throws Exception {
        // With PKCS5 padding the ciphertext is the content length rounded up to the next multiple
        // of 16, a whole extra block when it is already a multiple: 48 bytes become 64.
        Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
        cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(java.util.Base64.getDecoder().decode(cek), "AES"));
        return cipher.doFinal(content);
    }
}
