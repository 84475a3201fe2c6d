/*
 * Hosts the EPUB reader screen for the book held in the reader session. It passes most reading
 * work to the read, style and area controllers reached through EpubReaderView. On creation it
 * applies the orientation and brightness from the user's settings, opens the book unless the
 * activity is being restored, and checks the library online when the network is available. The
 * lifecycle methods pause and resume the read controller, run a periodic save while the reader is
 * offline, and save the position on stop. The finish methods return RESULT_OK with an extra that
 * names why the reader closed.
 */
package com.beldaza.reader.core.act.epubr;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.WindowManager;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterModel;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.ContentStore;
import com.beldaza.reader.core.model.PageLocation;
import com.beldaza.reader.core.model.Publication;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.startup.BookOpenTask;
import com.beldaza.reader.core.startup.BookTask;
import com.beldaza.reader.core.sync.lookup.BookLookupTask;
import com.beldaza.reader.core.util.NetworkUtil;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.EpubReaderView;
import com.beldaza.reader.core.view.epubr.locator.AnchorPercentLocator;
import com.beldaza.reader.core.view.epubr.locator.Locator;
import com.beldaza.reader.core.view.epubr.read.EpubChapterReadState;

import java.util.LinkedList;

public class EpubReaderActivity extends AppCompatActivity {

  // Definitions
  protected static int DIALOG_ID = 1;

  protected Book book;

  // Properties
  protected boolean restored;
  protected EpubReaderView readerView;
  /**
   * Set by setPendingDialog and read back through getPendingDialog.
   */
  protected BookTask pendingDialog;
  protected int pendingPage;
  /**
   * Rebuilt on each onResume and removed in onPause, so it only runs while the activity is in the
   * foreground.
   */
  protected Runnable periodicTask;
  /**
   * Only stored and returned by the accessors below.
   */
  private boolean layoutPending = false;

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Get current book
    try {
      // If the session or the book chain yields a NullPointerException, the activity finishes
      // before any setup runs.
      book = ReaderSettings.getInstance().getSession().getBookOnReader();
      // Set when the system recreates the activity from saved state.
      restored = savedInstanceState != null;
    }
    catch (NullPointerException e) {
      finish();
      return;
    }

    // Set orientation as specified in preferences
    ReadingSettings readingSettings = User.getInstance().getSettings();
    // 0 leaves the orientation unspecified, 1 forces landscape and 2 forces portrait. Any other
    // value changes nothing.
    setOrientation(readingSettings.getOrientation());

    // Set brightness as specified in preferences
    setBrightness(readingSettings.getBrightness());

    // Open book
    if (!restored) {
      // Only a fresh launch opens the book here. A restored activity skips it, and onRestart
      // reopens the book itself.
      book.openInStore(null, null, this);
    }

    loadBookData();
  }

  @Override
  protected void onResume() {
    super.onResume();

    schedulePeriodicTask();

    getReaderView().getEpubReaderAreaMgr().getReadController().resume();

    // Only expired lending and subscription books show a message, and its action closes the
    // reader. Other expired books stay open.
    if (book.isExpired()) {
      if (book.isLending()) {
        ViewUtil.showMessageWithAction(this, AppResources.StringIds.lending_expired, new Runnable() {
          public void run() { finish(); }
        });
      }
      else if (book.isSubscription()) {
        ViewUtil.showMessageWithAction(this, AppResources.StringIds.subscription_expired, new Runnable() {
          public void run() { finish(); }
        });
      }
    }
  }

  @Override
  protected void onPause() {
    super.onPause();
    cancelPeriodicTask();

    getReaderView().getEpubReaderAreaMgr().getReadController().pause();
  }

  @Override
  protected void onSaveInstanceState(Bundle savedInstanceState) {
    super.onSaveInstanceState(savedInstanceState);
    // The format is always saved. Then the ISBN is saved for store books, or the identifier for
    // file books.
    savedInstanceState.putString("currentBookFormat", book.getFormat());
    if (book.isStoreSource())
      savedInstanceState.putString("currentBookISBN", book.getIsbn());
    else if (book.isFileSource())
      savedInstanceState.putString("currentBookHash", book.getIdentifier());
  }

  public Book getBook() {
    return book;
  }

  private void schedulePeriodicTask() {
    // Each run reposts itself 300000 ms (5 minutes) ahead and then saves, but only while a book is
    // set and the reader is offline. Otherwise it removes itself and the cycle stops.
    periodicTask = new Runnable() {

      @Override
      public void run() {
        if (book != null && ReaderSettings.getInstance().isOffline()) {
          getReaderView().postDelayed(this, 300000);
          saveProgress();
        } else {
          cancelPeriodicTask();
        }
      }
    };
    getReaderView().postDelayed(periodicTask, 300000);
  }

  private void cancelPeriodicTask() {
    // Removes only the runnable currently held in periodicTask.
    getReaderView().removeCallbacks(periodicTask);
  }

  @Override
  protected void onStop() {
    super.onStop();

    // Tells a configuration change apart from a real stop, which handleStop treats differently.
    boolean changingConfigurations = isChangingConfigurations();

    handleStop(changingConfigurations);
  }

  @Override
  protected void onRestart() {
    super.onRestart();

    // Reopen as you're coming back
    book.openInStore(null, null, this);

    // The library lookup runs again on every restart, along with reopening the book.
    loadBookData();
  }

  @Override
  protected void onDestroy() {
    // Guarded because the view or its area manager may not exist when the activity is destroyed.
    if (getReaderView() != null && getReaderView().getEpubReaderAreaMgr() != null) getReaderView().getEpubReaderAreaMgr().destroy();
    super.onDestroy();
  }

  /**
   * Listeners are always removed. On a configuration change or while finishing, the positions are
   * reset and the current page and position are saved. On a plain stop, only store books run
   * BookOpenTask.open.
   */
  protected void handleStop(boolean changingConfigurations) {
    // Remove listeners
    getReaderView().getEpubReaderAreaMgr().removeListeners();

    if (changingConfigurations || isFinishing()) {
      // Update book before it's closed
      getBookStats().resetPositions();
      getReaderView().getEpubReaderAreaMgr().getReadController().savePosition(book);  // Save current page and position
    } else {
      if (book.isStoreSource()) {
        BookOpenTask.open(book, this);
      }
    }
  }

  /**
   * The controller saves reading progress first, then prepareBook writes the book's changed data.
   * It is called by the periodic task and by applyPreference.
   */
  public void saveProgress() {
    getReaderView().getEpubReaderAreaMgr().getReadController().saveProgress(book);
    ChapterTemplates.prepareBook(this, book);  // Save book changes
  }

  public EpubReaderView getReaderView() {
    return readerView;
  }

  public Publication getPublication() {
    return book.getFormatInfo();
  }

  public ContentStore getProgress() {
    return book.getFileFormat();
  }

  public ChapterLayout getReaderSettings() {
    // The layout is picked for the current orientation, so portrait and landscape keep separate
    // page totals.
    return book.getEpubSession().getLayout(ShopConfig.isLandscape(this));
  }

  public BookAnnotations getBookStats() {
    return book.getUserData();
  }

  public void applyPreference(int totalPages) {
    // The total is applied to the layout of the current orientation before the view position is
    // reset.
    getReaderSettings().setTotalPages(totalPages);
    getReaderView().resetPosition();

    // Only positive totals are saved. Zero or negative totals are applied and reset the position
    // without saving.
    if (totalPages > 0) saveProgress();
  }

  public void onPagesChanged(boolean[] pagesHidden) {
    getReaderView().setPages(pagesHidden);
  }

  public void resetReaderArea() {
    getReaderView().getEpubReaderAreaMgr().reset();
  }

  public void pauseReader() {
    getReaderView().stopTracking();
  }

  public void resumeReader() {
    getReaderView().startTracking();
  }

  public LaidOutChapter getCurrentPage() {
    return getReaderView().getEpubReaderAreaMgr().getReadController().getCurrentPage();
  }

  public void setPendingDialog(BookTask pendingDialog) {
    // The task is stored first, and the dialog is shown through runOnUiThread so this method can
    // be called from any thread.
    this.pendingDialog = pendingDialog;
    final Bundle args = new Bundle();
    runOnUiThread(new Runnable() {
      @Override
      public void run() {
        showDialog(DIALOG_ID, args);
      }
    } );
  }

  public void openChapter(int chapterIndex, Locator p, boolean async) {
    getReaderView().getEpubReaderAreaMgr().getReadController().openChapter(chapterIndex, p, async);
  }

  public void navigate(PageLocation target) {
    getReaderView().getEpubReaderAreaMgr().getReadController().navigate(target);
  }

  public void finishAfterPurchase() {
    Intent data = new Intent();
    // Each finish variant sets a different true boolean extra. The download variant also carries
    // the purchased book.
    data.putExtra("exitBuyBookISBN", true);
    setResult(RESULT_OK, data);
    finish();
  }

  public void finishNotInLibrary() {
    Intent data = new Intent();
    data.putExtra("exitBookNotLongerInLibrary", true);
    setResult(RESULT_OK, data);
    finish();
  }

  public void finishAfterDownload(Book purchasedBook) {
    Intent data = new Intent();
    data.putExtra("exitBookDownloadedGoToLibrary", true);
    data.putExtra("exitBookDownloadedGoToLibraryBook", purchasedBook);
    setResult(RESULT_OK, data);
    finish();
  }

  public void releaseArea() {
    getReaderView().getEpubReaderAreaMgr().release();
  }

  public void applyLocation(LaidOutChapter chapter, AnchorPercentLocator position) {
    getReaderView().getEpubReaderAreaMgr().restoreLocation(chapter, position);
  }

  public void finalizeReading(Runnable r) {
    // Release area
    EpubChapterReadState readState = getReaderView().getEpubReaderAreaMgr().getReadController().getReadState();
    LaidOutChapter chapter = readState.getChapter();
    AnchorPercentLocator position = readState.getReadingPosition();
    releaseArea();

    // The optional action runs while the area is released and before the chapter is reloaded.
    if (r != null) r.run();

    // Reload chapter
    book.getEpubSession().invalidate();
    getBookStats().resetPositions();
    applyLocation(chapter, position);
  }

  public void applyStyle(ChapterModel uiPreferences) {
    getReaderView().getEpubReaderAreaMgr().getStyleController().applyStyle(uiPreferences);
  }

  public void setBrightness(float brightness) {
    WindowManager.LayoutParams lp = getWindow().getAttributes();
    // A brightness of 0 is raised to 0.01f, so the window is never set to zero. Other values pass
    // through unchanged.
    lp.screenBrightness = (brightness == 0) ? 0.01f : brightness;
    getWindow().setAttributes(lp);
  }

  public void setOrientation(int orientation) {
    if (orientation == 0) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED);
    } else if (orientation == 1) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
    } else if (orientation == 2) {
      setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
    }
  }

  public BookTask getPendingDialog() {
    return pendingDialog;
  }

  @Override
  public void onConfigurationChanged(Configuration newConfig) {
    // When the controller needs it, the whole activity is recreated. Otherwise the change is
    // handled in place: the position is saved through handleStop(true) and the seek bar is shown
    // until the next layout.
    if (getReaderView().getEpubReaderAreaMgr().getReadController().requiresRecreate()) {
      super.onConfigurationChanged(newConfig);
      recreate();
      return;
    }

    handleStop(true);
    getReaderView().onSeekBarShown();

    final EpubReaderView reader = getReaderView();
    final LinkedList<Runnable> pendingRunnables = new LinkedList<>();

    super.onConfigurationChanged(newConfig);

    // A one-shot listener: on the first layout after the change it removes itself, runs the queued
    // runnables and hides the seek bar.
    reader.addOnLayoutChangeListener(new View.OnLayoutChangeListener() {
      @Override
      public void onLayoutChange(View v, int left, int top, int right, int bottom, int oldLeft, int oldTop, int oldRight, int oldBottom) {
        reader.removeOnLayoutChangeListener(this);
        for (Runnable runnable : pendingRunnables) {
          runnable.run();
        }
        reader.onSeekBarHidden();
      }
    });
  }

  public void goToPosition(LaidOutChapter position) {
    getReaderView().setChapter(position);
  }

  public void loadBookData() {
    // Without a network the lookup is skipped. If the lookup finds the book is not in the library,
    // the reader finishes with the matching result extra.
    if (NetworkUtil.isNetworkAvailable(this)) {
      Runnable onNotInLibrary = new Runnable() {
        @Override
        public void run() {
          finishNotInLibrary();
        }
      };
      new BookLookupTask(book, this, onNotInLibrary).executeOnQueue();
    }
  }

  public void onBeforeReady() {

  }

  public void onAfterReady() {

  }

  /**
   * While the toolbars are locked (search open), the reader does not hide them by itself.
   */
  public void lockToolbars() {
    getReaderView().cancelAutoHide();
  }

  public void unlockToolbars() {
    // Restores automatic hiding of the toolbars after lockToolbars.
    getReaderView().scheduleAutoHide();
  }

  public void applyPageTransition() {
    getReaderView().getEpubReaderAreaMgr().applyPageTransition();
  }

  public boolean isLayoutPending() {
    return layoutPending;
  }

  public void setLayoutPending(boolean layoutPending) {
    this.layoutPending = layoutPending;
  }

}
