/*
 * Builds the HTML templates that chapters are rendered into and saves a book's pending reading
 * data. The templates are made by joining raw text resources and cached in one shared instance.
 * Each one starts with the shared part, then the core part for its layout, and for the
 * chapter-to-read variants a last chapter-specific part. Each raw resource is read at most once
 * per instance, since every built string is kept in a field that stays non-null once set. The
 * static prepareBook does not use the templates; it writes the book's changed state through
 * several storage classes.
 */
package com.beldaza.reader.core.act.epubr;

import android.content.Context;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.storage.AnnotationFileWriter;
import com.beldaza.reader.core.storage.BookSyncStorage;
import com.beldaza.reader.core.storage.BookmarkStorage;
import com.beldaza.reader.core.storage.ChapterPagesStorage;
import com.beldaza.reader.core.storage.NoteStorage;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.model.HighlightList;
import com.beldaza.reader.core.util.IOUtil;

public class ChapterTemplates {

  /**
   * Created by the first getInstance call. Its context is the only one the templates are ever read
   * from.
   */
  private static ChapterTemplates instance;
  protected Context context;
  /**
   * Each of these cache fields stays null until its getter or builder first runs, and is reused
   * from then on.
   */
  protected String chapterToReadReflowable;
  protected String chapterToReadPrepaged;
  protected String reflowableHtml;
  protected String prepagedHtml;
  protected String sharedHtml;

  private ChapterTemplates(Context context) {
    this.context = context;
  }

  /**
   * The first caller's context is kept. Later calls return the same instance and ignore the
   * context they pass.
   */
  public static ChapterTemplates getInstance(Context context) {
    if (instance == null) {
      instance = new ChapterTemplates(context);
    }
    return instance;
  }

  /**
   * Both the reflowable and the prepaged builds start with this prefix, so it is read once and
   * reused by both.
   */
  private String getSharedHtml() {
    if (sharedHtml == null) {
      sharedHtml = IOUtil.readText(context.getResources().openRawResource(AppResources.Raw.epubreader_chapter_core_shared));
    }
    return sharedHtml;
  }
  
  private String buildReflowableHtml() {
    if (reflowableHtml == null) {
      String coreContent = IOUtil.readText(context.getResources().openRawResource(AppResources.Raw.epubreader_chapter_core_reflowable));
      // The order is shared part first, then the reflowable core.
      reflowableHtml = getSharedHtml() + coreContent;
    }
    return reflowableHtml;
  }
  
  private String buildPrepagedHtml() {
    if (prepagedHtml == null) {
      String coreContent = IOUtil.readText(context.getResources().openRawResource(AppResources.Raw.epubreader_chapter_core_prepaged));
      prepagedHtml = getSharedHtml() + coreContent;
    }
    return prepagedHtml;
  }
  
  public String getChapterToReadReflowable() {
    if (chapterToReadReflowable == null) {
      String templateContent = IOUtil.readText(context.getResources().openRawResource(AppResources.Raw.epubreader_chapter_to_read_reflowable));
      // The result is shared + reflowable core + reflowable chapter-to-read text. A later call
      // returns the cached string without reading anything.
      chapterToReadReflowable = buildReflowableHtml() + templateContent;
    }
    return chapterToReadReflowable;
  }
  
  /**
   * Returns the template without the chapter-to-read part, and builds it on first use.
   */
  public String getReflowableTemplate() {
    return buildReflowableHtml();
  }
  
  public String getChapterToReadPrepaged() {
    if (chapterToReadPrepaged == null) {
      String templateContent = IOUtil.readText(context.getResources().openRawResource(AppResources.Raw.epubreader_chapter_to_read_prepaged));
      // The same as the reflowable variant, but using the prepaged core and the prepaged
      // chapter-to-read resource.
      chapterToReadPrepaged = buildPrepagedHtml() + templateContent;
    }
    return chapterToReadPrepaged;
  }
  
  /**
   * Saves the book in a fixed order: usage state, then chapter pages, then annotations, then store
   * highlight ranges. Every step after the first is skipped when it has nothing to write.
   */
  public static void prepareBook(Context context, Book book) {
    // Store usage state
    book.writeUsageState(context);
    
    // Save chapter pages
    BookChapter epubSession = book.getEpubSession();
    // Pages are written only when the session reports changes.
    if (epubSession.hasChanges())
      new ChapterPagesStorage(context).save(book, epubSession);
    
    // Save annotations
    BookAnnotations bookAnnotations = book.getUserData();
    if (bookAnnotations.isDirty()) {
      new BookSyncStorage(context).save(bookAnnotations);
      // Bookmarks and highlights are each saved before they are cleared from the in-memory
      // annotations, so each list is emptied only after it has been written.
      BookmarkStorage.save(book, bookAnnotations.getBookmarks(), context);
      bookAnnotations.clearBookmarks();
      NoteStorage.save(book, bookAnnotations.getHighlights(), context);
      bookAnnotations.clearHighlights();
    }
    
    // Save highlight ranges of store books
    if (book.isStoreSource()) {
      // Only store-source books append highlight ranges, and only when there are any.
      HighlightList highlightList = book.getDataStore();
      if (highlightList.hasRanges()) {
        AnnotationFileWriter.appendItems(highlightList, context);
      }
    }
  }
}
