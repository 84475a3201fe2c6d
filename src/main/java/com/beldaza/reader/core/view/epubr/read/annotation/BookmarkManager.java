/*
 * Serializes the presenter's bookmarks to JSON, hands them to the page script, and then applies
 * the positions the script reports back. The work runs in two phases. First, injectBookmarks sends
 * the list through presenter.runOnPage. Later, restoreBookmarkPositions receives a JSON map keyed
 * by bookmark id, matches each key against getPageNumber of the presenter's current bookmarks, and
 * stores a step offset on the match. Both phases read the web view and the bookmark list from the
 * same presenter.
 */
package com.beldaza.reader.core.view.epubr.read.annotation;

import android.os.Build;

import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.view.epubr.read.EpubWebViewToRead;

import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkManager {

    protected StepReadChapter presenter;

    public BookmarkManager(StepReadChapter presenter) {
        this.presenter = presenter;
    }

    /**
     * Each bookmark is written as id (its page number), nodeLocation (its text) and nodeOffset
     * (its text index); restoreBookmarkPositions later matches the script's reply on that same id.
     */
    private static void writeBookmark(Bookmark b, JSONObject target) throws JSONException {
        String nodeLocation = b.getText();
        int nodeOffset = b.getTextIndex();
        JsonUtils.put(target, "id", b.getPageNumber());
        JsonUtils.put(target, "nodeLocation", (Object) nodeLocation);
        JsonUtils.put(target, "nodeOffset", nodeOffset);
    }

    private static void putBookmark(Bookmark b, String id, JSONObject target) throws JSONException {
        JSONObject content = new JSONObject();
        writeBookmark(b, content);
        JsonUtils.put(target, id, content);
    }

    /** Returns the bookmark list encoded as JSON.
     * @see #bookmarksToJson(LinkedList) */
    public JSONObject toJson() {
        return bookmarksToJson(presenter.getBookmarks());
    }

    /** Transform the list of bookmarks to JSON
     * @param bookmarkList list of bookmarks
     * @return JSON {@link JSONObject} representing the bookmarks.*/
    public static JSONObject bookmarksToJson(LinkedList<Bookmark> bookmarkList) {
        // A null list yields null rather than an empty object, so injectBookmarks passes the
        // literal null to the script. Two bookmarks give
        // {"bookmarkList":{"bookmark_0":{...},"bookmark_1":{...}}}, and an empty list gives
        // {"bookmarkList":{}}; the bookmark_N keys only follow list order, while each entry's id
        // carries its identity.
        JSONObject content = bookmarkList == null ? null : new JSONObject();
        if (content != null) {
            try {
                JSONObject boormarkArray = new JSONObject();
                int i = 0;
                for (Bookmark bookmark : bookmarkList) {
                    putBookmark(bookmark, "bookmark_" + (i++), boormarkArray);
                }

                JsonUtils.put(content, "bookmarkList", boormarkArray);
            } catch (JSONException e) {
                throw new AppException(e);
            }
        }
        return content;
    }

    /**
     * Pushes the bookmark information to JS for further processing. (1st phase)
     */
    public void injectBookmarks(LinkedList<Bookmark> bookmarkList) {
        JSONObject bookmarkListJson = bookmarkList == null ? null : bookmarksToJson(bookmarkList);
        final String js = bookmarkListJson != null ? bookmarkListJson.toString() : "null";
        final EpubWebViewToRead webView = presenter.getWebView();
        presenter.runOnPage(new Runnable() {
            @Override
            public void run() {
                // evaluateJavascript needs KitKat; older versions run the same call by loading it
                // as a javascript: URL, and both pass true as the second argument.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    webView.evaluateJavascript("javascript:zenneNix.main.initBookEpubBookmarks(" + js + ",true);", null);
                } else {
                    webView.loadUrl("javascript:zenneNix.main.initBookEpubBookmarks(" + js + ",true);");
                }
            }
        });
    }
    /**
     * This is the second stage when JS will report back the position of each element in the found item list,
     * this data might get transformed into this method's arguments. This is where we'll store the found data.
     */
    public void restoreBookmarkPositions(String bookmarkJson) {
        LinkedList<Bookmark> bookmarkList = presenter.getBookmarks();
        if (bookmarkList != null) {
            try {
                JSONObject jsonObj = new JSONObject(bookmarkJson);
                JSONArray keys = jsonObj.names();
                if (keys != null) {
                    // Each key must parse as an integer bookmark id; a non-numeric key makes
                    // parseInt throw NumberFormatException, which the JSONException handler does
                    // not catch, while a missing left value throws JSONException, wrapped in
                    // AppException.
                    for (int i = 0; i < keys.length(); ++i) {
                        String keys1 = (String) keys.get(i);
                        JSONObject location = jsonObj.getJSONObject(keys1);
                        int id = Integer.parseInt(keys1); // id
                        int offset = location.getInt("left");
                        Bookmark found = null;
                        // The scan does not stop at the first hit, so with duplicate page numbers
                        // the last matching bookmark receives the offset; an id with no match is
                        // skipped.
                        for (Bookmark bk : bookmarkList) {
                            if (bk.getPageNumber() == id) {
                                found = bk;
                            }
                        }
                        if (found != null) {
                            found.setOffset(presenter.offsetToStepIndex(offset));
                        }
                    }
                }
            } catch (JSONException e) {
                throw new AppException(e);
            }
            // The overlay is refreshed only after all offsets are set, and only when the presenter
            // has a bookmark list.
            EpubWebViewToRead webView = presenter.getWebView();
            webView.getEpubReaderAreaMgr().getOverlay().onWebViewReloaded(webView);

        }
    }
}
