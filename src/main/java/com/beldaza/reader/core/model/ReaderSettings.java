/*
 * Keeps app-wide reader state in a lazily created singleton: the current BookLibrary session
 * holding the book on the reader, a loading flag and an offline flag. Settings are persisted
 * through GlobalDataStore in the "global_data" preferences, and loadSettings returns the object
 * that store builds.
 */
package com.beldaza.reader.core.model;

import android.content.Context;
import android.content.SharedPreferences;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.storage.GlobalDataStore;

public class ReaderSettings {

    /**
     * 5 * 1024 * 1024 is 5,242,880 bytes, stored as a double.
     */
    public static double MAX_FILE_SIZE = 5 * 1024 * 1024;

    private static ReaderSettings instance = null;

    private BookLibrary session = new BookLibrary();

    protected boolean loading = false;

    private boolean offline = false;

    private ReaderSettings() {
        // Exists only to defeat instantiation.
    }

    /**
     * Creates the instance on the first call and returns that same object on every later call.
     */
    public static ReaderSettings getInstance(){
        if (ReaderSettings.instance == null) {
            ReaderSettings.instance = new ReaderSettings();
        }
        return ReaderSettings.instance;
    }

    /**
     * Writes through the "global_data" preferences file opened in MODE_PRIVATE (private to the app).
     */
    public void saveSettings(Context context, boolean asDefault) {
        SharedPreferences prefs = context.getSharedPreferences("global_data", Context.MODE_PRIVATE);
        GlobalDataStore.saveSettings(prefs, asDefault, context);
    }

    public static ReaderSettings loadSettings(Context context) {
        GlobalDataStore globalDataStore = new GlobalDataStore(context);
        return globalDataStore.getSettings();
    }

    public void setLoading(boolean loading) {
        this.loading = loading;
    }

    public BookLibrary getSession() {
        return session;
    }

    /**
     * Replaces the session with a fresh BookLibrary. References already held to the old session
     * keep its state, including its book on the reader.
     */
    public void resetSession() {
        session = new BookLibrary();
    }

    /**
     * Delegates to whichever session is current, so the result changes after resetSession swaps
     * the session.
     */
    public Book getCurrentBook() {
        return session.getBookOnReader();
    }

    public void setCurrentBook(Book book) {
        session.setBookOnReader(book);
    }

    public boolean isOffline() {
        return offline;
    }

    public void setOffline(boolean offline) {
        this.offline = offline;
    }

    /** Returns whether a non-empty PDF license string is configured. */
    public static boolean hasPdfLicense(Context context) {
        String licenseFileContents = context.getString(AppResources.StringIds.pdf_license);
        return !licenseFileContents.equals("");
    }

}
