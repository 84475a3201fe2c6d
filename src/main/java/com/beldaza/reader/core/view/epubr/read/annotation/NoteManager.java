/*
 * Creates, encodes, repositions, edits and deletes highlights and notes of the current chapter,
 * keeping the book's annotation store and the page script in step. Items are saved to and removed
 * from getNoteStore, while the list encoded and repositioned is the one the presenter returns from
 * getSearchResults. As with bookmarks, injectNotes sends the list to the script first, and
 * restoreNotePositions then applies the page offsets and top anchors the script reports back.
 * Creating a real note hands the host a dialog task whose callbacks lead to updateNote or
 * deleteNote.
 */
package com.beldaza.reader.core.view.epubr.read.annotation;

import android.os.Build;

import com.beldaza.reader.core.R;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.startup.BookTask;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** This class orchestrates notes in a chapter.
 * Note: this class does not handle other epub annotations. */
public class NoteManager {

    protected StepReadChapter presenter;

    public NoteManager(StepReadChapter presenter) {
        this.presenter = presenter;
    }

    /**
     * Notes are read from and written to whatever the host returns from getBookStats.
     */
    public BookAnnotations getNoteStore() {
        return presenter.getHost().getBookStats();
    }

    /** Creates a note. */
    public void createNote(int x, int y, int height, String startNodeId, int startOffset, String endNodeId, int endOffset, int uniqueKey, final String noteText, boolean realNote) {
        final EpubWebViewToRead webView = presenter.getWebView();
        final BookAnnotations store = getNoteStore();

        Highlight n = new Highlight(uniqueKey);

        LaidOutChapter chapter = presenter.getChapter();
        int chapterId = chapter.getChapterId();
        // The page starts from presenter.getPageCount(). For example, with a 1000-pixel-wide view
        // in layout type 2, a tap at x=700 lies on the right half and is filed under the following
        // page.
        int pageNum = presenter.getPageCount();
        // in two-column layout a note on the right half belongs to the next page
        if (chapter.getLayoutType() == 2 && x > webView.getWidth()/2) {
            pageNum++;
        }
        // The anchor is the bottom edge of the tapped area: y=120 and height=30 give 150.
        // restoreNotePositions later replaces it with the script's top value.
        int anchor = y+height;
        // The note text goes into the slot that updateNote reads back through getLabel; the last
        // slot, which updateNote fills with edited text, starts null.
        n.setValues(chapterId, new Date(), startNodeId, startOffset, endNodeId, endOffset, noteText, null);
        n.setPosition(pageNum);
        n.setAnchor(anchor);
        // The highlight is stored before the attach check, so it stays in the store even when that
        // check throws.
        store.updateHighlight(n);
        int eventId = (realNote) ? R.string.analytics_event_reader_highlights_and_notes_create_note : R.string.analytics_event_reader_highlights_and_notes_create_highligh;
        AnalyticsTracker.track(presenter.getHost(), ShopConfig.getInstance(presenter.getHost()), R.string.analytics_event_reader, R.string.analytics_event_reader_highlights_and_notes, eventId);
        if (!presenter.isChapterAttached()) throw new AppException("INTERNAL ERROR");

        webView.getEpubReaderAreaMgr().getOverlay().onWebViewLoaded(webView);

        // Only a real note opens the edit dialog; a plain highlight stops after the overlay
        // refresh.
        if (realNote) {
            pushNoteToPage(n);
        }
    }

    /** Lets the host edit the note: entered text updates it, deletion removes it. */
    private void pushNoteToPage(Highlight n) {
        // The task's deliver callback routes entered text to updateNote, and execute deletes the
        // task's item, so dialog edits take the same store and page paths as other changes.
        presenter.getHost().setPendingDialog(new BookTask(n, false) {
            @Override
            public void deliver(String text) {
                NoteManager.this.updateNote(text, item);
            }

            @Override
            public void execute() {
                NoteManager.this.deleteNote(item);
            }
        });
    }

    private static void writeNote(Highlight n, JSONObject target) throws JSONException {
        String startNode = n.getStartLocation();
        int startOffset = n.getStartOffset();
        String endNode = n.getEndLocation();
        int endOffset = n.getEndOffset();
        // The highlight flag is true when the item has no note text. The id is the order number
        // that the script echoes back as keys to restoreNotePositions.
        boolean isHighlight = n.isNoteEmpty();
        JsonUtils.put(target, "id", n.getOrder());
        JsonUtils.put(target, "startNode", (Object) startNode);
        JsonUtils.put(target, "startOffset", startOffset);
        JsonUtils.put(target, "endNode", (Object) endNode);
        JsonUtils.put(target, "endOffset", endOffset);
        JsonUtils.put(target, "highlight", isHighlight);
    }

    private static void putNote(Highlight n, String noteName, JSONObject target) throws JSONException {
        JSONObject outer = new JSONObject();
        writeNote(n, outer);
        JsonUtils.put(target, noteName, outer);
    }

    /** Returns the note list encoded as JSON.
     * @see #notesToJson(java.util.LinkedList) */
    public JSONObject toJson() {
        return notesToJson(presenter.getSearchResults());
    }

    /** Transform the list of notes to JSON
     * @param noteList list of notes
     * @return JSON {@link JSONObject} representing the notes.*/
    public static JSONObject notesToJson(LinkedList<Highlight> noteList) {
        // A null list returns null and reaches the script as the literal null. Otherwise entries
        // sit under noteList as note_0, note_1 and so on in list order, and an empty list gives
        // {"noteList":{}}.
        JSONObject ret = noteList == null ? null : new JSONObject();
        if (ret != null) {
            try {
                JSONObject noteArray = new JSONObject();
                int i = 0;
                for (Highlight n: noteList) {
                    putNote(n, "note_" + (i++), noteArray);
                }
                JsonUtils.put(ret, "noteList", noteArray);
            } catch (JSONException e) {
                throw new AppException(e);
            }
        }
        return ret;
    }

    /**
     * Pushes the note information to JS for further processing. (1st phase)
     */
    public void injectNotes(LinkedList<Highlight> noteList) {
        JSONObject content = noteList == null ? null : notesToJson(noteList);
        final String js = content != null ? content.toString() : "null";
        final EpubWebViewToRead webView = presenter.getWebView();
        presenter.runOnPage(new Runnable() {
            @Override
            public void run() {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:zenneNix.main.initBookEpubNotes(" + js + ",true);", null);
                } else {
                    webView.loadUrl("javascript:zenneNix.main.initBookEpubNotes(" + js + ",true);");
                }
            }
        });
    }

    /**
     * this is the second stage when JS will report back the position of each element in the found item list,
     * this data might get transformed into this method's arguments. This is where we'll store the found data.
     */
    public void restoreNotePositions(String locationsJson) {
        LinkedList<Highlight> highlightedList = presenter.getSearchResults();
        if (highlightedList != null) {
            try {
                JSONObject jsonObj = new JSONObject(locationsJson);
                JSONArray keys = jsonObj.names();
                if (keys != null) {
                    // Every key must be a numeric order number. parseInt throws an uncaught
                    // NumberFormatException on any other key, while a missing left or top throws
                    // JSONException, wrapped in AppException.
                    for (int i = 0; i < keys.length(); ++i) {
                        String key = (String) keys.get(i);
                        JSONObject location = jsonObj.getJSONObject(key);
                        int id = Integer.parseInt(key); // id
                        int offset = location.getInt("left");
                        int anchor = location.getInt("top");
                        Highlight found = null;

                        // The loop does not break, so when two items share an order number the
                        // last one gets the position; unmatched ids are ignored.
                        for (Highlight h: highlightedList) {
                            if (h.getOrder() == id) {
                                found = h;
                            }
                        }
                        if (found != null) {
                            found.setAnchor(anchor);
                            // left is a page offset converted to a page number, while top becomes
                            // the anchor unchanged.
                            found.setPosition(presenter.pageNumberForOffset(offset));
                        }
                    }
                }
            } catch (JSONException e) {
                throw new AppException(e);
            }
            EpubWebViewToRead webView = presenter.getWebView();
            webView.getEpubReaderAreaMgr().getOverlay().onWebViewLoaded(webView);
        }
    }

    /** Remove a highlight */
    public void deleteNote(Highlight highlight) {
        removeNote(highlight, true);
    }

    /** Remove a highlight */
    public void removeNote(Highlight highlight, boolean push) {
        // Single removals reuse the batch path by wrapping the item in a one-element list.
        LinkedList<Highlight> noteList = new LinkedList<>();
        noteList.add(highlight);
        removeNotes(noteList, push);
    }

    /** Remove a a collection of highlight */
    public void deleteNotes(LinkedList<Highlight> list) {
        removeNotes(list, true);
    }

    /** This method removes a highlight from the current page and (in the store).
     * @param push if <code>true</code>, then the removal is effective in the page.
     */
    public void removeNotes(LinkedList<Highlight> list, boolean push) {
        BookAnnotations noteStore = getNoteStore();
        final StringBuilder js = new StringBuilder();
        // All script calls are gathered into one string, so orders 3 and 7 give
        // "zenneNix.main.deleteHighlightNodeRange(3); zenneNix.main.deleteHighlightNodeRange(7);
        // ". An empty list removes nothing and, when push is set, sends just the javascript:
        // prefix.
        for(Highlight note: list) {
            noteStore.removeHighlight(note);
            js.append("zenneNix.main.deleteHighlightNodeRange(" + note.getOrder() + "); ");
        }
        final EpubWebViewToRead webView = presenter.getWebView();
        // With push false only the store changes and the page keeps its highlight nodes;
        // updateNote relies on this to swap an item without removing its highlight from the page.
        if (push) {
            presenter.runOnPage(new Runnable() {
                @Override
                public void run() {
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                        webView.evaluateJavascript("javascript:" + js.toString(), null);
                    } else {
                        webView.loadUrl("javascript:" + js.toString());
                    }
                }
            });
        }
        webView.getEpubReaderAreaMgr().getOverlay().onWebViewLoaded(webView);

    }

    /** This method removes and stores back modified highlights.
     * Here we create a new one, and delete the old one. */
    public void updateNote(String noteText, Highlight noteToChange) {
        BookAnnotations noteStore = getNoteStore();
        noteToChange.isNoteEmpty();
        String existingText = noteToChange.getNote();

        // An empty entry counts as no note, so clearing an already empty note is not a change.
        // noteText must not be null, since equals is called on it.
        if (noteText.equals("")) {
            noteText = null;
        }
        if (!NumberUtils.isEqual(existingText, noteText)) {
            // A copy with the same order number, position and anchor replaces the old item, so the
            // script can still find its highlight node by that order; only the note text and date
            // differ.
            Highlight updated = new Highlight(noteToChange.getOrder());
            updated.setValues(noteToChange.getId(), noteToChange .getDate(), noteToChange.getStartLocation(), noteToChange.getStartOffset(), noteToChange.getEndLocation(), noteToChange.getEndOffset(), noteToChange.getLabel(), noteText);
            updated.setPosition(noteToChange.getPosition());
            updated.setAnchor(noteToChange.getAnchor());
            updated.updateDate();
            removeNote(noteToChange, false);
            noteStore.updateHighlight(updated);


            final EpubWebViewToRead webView = presenter.getWebView();
            // The page is only told whether the note is now empty, instead of the node being
            // rebuilt. This call runs directly rather than through presenter.runOnPage.
            final String js =  "javascript:zenneNix.main.updateBookEpubNote(" + updated.getOrder() + "," + updated.isNoteEmpty() + ");";
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                webView.evaluateJavascript(js, null);
            } else {
                webView.loadUrl(js);
            }

            webView.getEpubReaderAreaMgr().getOverlay().onWebViewLoaded(webView);
        }


    }
}
