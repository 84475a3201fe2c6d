package com.beldaza.reader.viewers.pdfviewer.tracking;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldaza.tracking.EntryStore;
import com.beldaza.tracking.PageEntry;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Keeps the reading spans of PDF books in the app's preferences, one list per tracking key (the
 * book's id), until they are sent.
 */
public class PdfEntryStore implements EntryStore {

    private static final Type ENTRY_LIST = new TypeToken<List<PageEntry>>() {}.getType();

    private final SharedPreferences preferences;
    private final Gson gson = new Gson();

    public PdfEntryStore(Context context) {
        preferences = context.getSharedPreferences("pdf_page_entries", Context.MODE_PRIVATE);
    }

    @Override
    public List<PageEntry> getEntries(String key) {
        String json = preferences.getString(key, null);
        return json == null ? null : gson.<List<PageEntry>>fromJson(json, ENTRY_LIST);
    }

    @Override
    public Map<String, List<PageEntry>> getAllEntries() {
        Map<String, List<PageEntry>> entries = new HashMap<>();
        for (String key : preferences.getAll().keySet()) {
            entries.put(key, getEntries(key));
        }
        return entries;
    }

    /**
     * An empty list removes the key.
     */
    @Override
    public void putEntries(String key, List<PageEntry> entries) {
        if (entries.isEmpty()) {
            preferences.edit().remove(key).commit();
        } else {
            preferences.edit().putString(key, gson.toJson(entries)).commit();
        }
    }

    /**
     * Whether spans wait to be sent.
     */
    @Override
    public boolean isAvailable() {
        return !preferences.getAll().isEmpty();
    }
}
