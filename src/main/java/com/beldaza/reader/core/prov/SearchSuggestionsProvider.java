/*
 * Serves the search box's suggestion rows from static state that screens set before a search:
 * scope picks the source, while premium and magazine shape the shop request. query reads the typed
 * text, matches it against the user's session books when the scope is "library" and asks
 * ShopService otherwise. Each match becomes a row whose query column is the text the search
 * submits. The provider is read-only, and writes throw.
 */
package com.beldaza.reader.core.prov;

import android.app.SearchManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.BaseColumns;

import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.ShopSuggestion;

import java.util.ArrayList;
import java.util.Locale;

/**
 * Suggestions for the search box of the screen that opened the search: titles and authors of the
 * user's books for "library", the shop's autocompletion (premium or not, books or magazines as the
 * shop screen last set) for "store".
 */
public class SearchSuggestionsProvider extends ContentProvider {

    private static final String[] COLUMNS = {BaseColumns._ID, SearchManager.SUGGEST_COLUMN_TEXT_1,
            SearchManager.SUGGEST_COLUMN_TEXT_2, SearchManager.SUGGEST_COLUMN_QUERY};

    /**
     * Shared by every query in the process until a screen changes it; any value other than
     * "library" is treated as the shop.
     */
    private static String scope = "store";
    private static boolean premium;
    private static boolean magazine;

    public static void openSearch(String searchScope) {
        scope = searchScope;
    }

    public static void setPremium(boolean isPremium) {
        premium = isPremium;
    }

    public static void setMagazine(boolean isMagazine) {
        magazine = isMagazine;
    }

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        // The typed text arrives as the first selection argument when the searchable config passes
        // it that way, and otherwise as the last path segment of the suggestion URI.
        String text = selectionArgs != null && selectionArgs.length > 0 ? selectionArgs[0] : uri.getLastPathSegment();
        MatrixCursor cursor = new MatrixCursor(COLUMNS);
        // With nothing typed, the URI ends in the suggest path itself rather than a query, so that
        // segment gives an empty cursor, just as blank text does.
        if (text == null || text.trim().isEmpty() || SearchManager.SUGGEST_URI_PATH_QUERY.equals(text)) {
            return cursor;
        }
        if ("library".equals(scope)) {
            // Case-insensitive substring match on the title or the joined authors, so "gil"
            // matches a book by "Ana Gil".
            String lower = text.toLowerCase(Locale.getDefault());
            for (Book book : ReaderSettings.getInstance().getSession()) {
                String authors = book.joinAuthors(", ");
                if (book.getTitle().toLowerCase(Locale.getDefault()).contains(lower)
                        || authors.toLowerCase(Locale.getDefault()).contains(lower)) {
                    // The row id is the number of rows added so far, so ids run 0, 1, 2 in match
                    // order.
                    cursor.addRow(new Object[]{cursor.getCount(), book.getTitle(), authors, book.getTitle()});
                }
            }
        } else {
            ArrayList<ShopSuggestion> suggestions = ShopService.getSuggestions(text, premium, magazine, getContext());
            for (ShopSuggestion suggestion : suggestions) {
                cursor.addRow(new Object[]{cursor.getCount(), suggestion.getQuery(),
                        suggestion.getLocalizedLabel(getContext()), suggestion.getQuery()});
            }
        }
        return cursor;
    }

    @Override
    public String getType(Uri uri) {
        return SearchManager.SUGGEST_MIME_TYPE;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
