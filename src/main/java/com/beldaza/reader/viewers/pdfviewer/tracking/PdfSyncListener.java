package com.beldaza.reader.viewers.pdfviewer.tracking;

import android.content.Context;

import com.beldaza.reader.core.api.BookSyncClient.SyncTask;
import com.beldaza.reader.core.sync.update.BookListPostTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.tracking.PageEntry;
import com.beldaza.tracking.SyncListener;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Hands the PDF reading spans on to the shop: each book's spans go as its reading range in one
 * metadata post, and leave the store once the server has taken them.
 */
public class PdfSyncListener implements SyncListener {

    private final Context context;
    private final PdfEntryStore store;

    public PdfSyncListener(Context context) {
        this.context = context;
        this.store = new PdfEntryStore(context);
    }

    /**
     * The keys are the books' ISBNs. done is told once the post has started.
     */
    @Override
    public void onEntriesReady(final Map<String, List<PageEntry>> entries, ListenerAdapter done) {
        JSONObject request = new JSONObject();
        try {
            for (Map.Entry<String, List<PageEntry>> book : entries.entrySet()) {
                request.put(book.getKey(), new JSONObject()
                        .put("bookmarks", new JSONArray())
                        .put("notes", new JSONArray())
                        .put("readingRange", PageEntry.mergeEntries(book.getValue()).getKey()));
            }
        } catch (JSONException e) {
            throw new AppException(e);
        }
        LinkedList<SyncTask> callbacks = new LinkedList<>();
        callbacks.add(new SyncTask() {
            @Override
            public void run() {
                Map<String, List<PageEntry>> stored = store.getAllEntries();
                for (Map.Entry<String, List<PageEntry>> book : entries.entrySet()) {
                    List<PageEntry> current = stored.get(book.getKey());
                    List<PageEntry> remaining = current == null
                            ? Collections.<PageEntry>emptyList() : new LinkedList<>(current);
                    if (current != null) {
                        // The stored spans are read anew, so the sent ones are known by their keys.
                        Set<String> sent = new HashSet<>();
                        for (PageEntry entry : book.getValue()) {
                            sent.add(entry.getKey());
                        }
                        for (Iterator<PageEntry> it = remaining.iterator(); it.hasNext(); ) {
                            if (sent.contains(it.next().getKey())) {
                                it.remove();
                            }
                        }
                    }
                    store.putEntries(book.getKey(), remaining);
                }
            }
        });
        new BookListPostTask(context, request, callbacks).executeOnQueue();
        done.onStart();
    }

    /**
     * Back online, the spans that wait are sent. Returns whether any were.
     */
    @Override
    public boolean onNetworkChanged(boolean onlineMode) {
        Map<String, List<PageEntry>> entries = store.getAllEntries();
        if (!onlineMode || entries.isEmpty()) {
            return false;
        }
        onEntriesReady(entries, new ListenerAdapter() {
        });
        return true;
    }
}
