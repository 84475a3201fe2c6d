/*
 * Loads and saves a book's bookmarks and notes as one JSON user-data file. The root holds
 * "serverSyncTimestamp" and two objects, "bookmarkList" and "noteList", whose members are keyed
 * "bookmark_0", "bookmark_1", and so on, and "note_0" onward. BookmarkStorage and NoteStorage
 * convert each member. Loading clears the in-memory maps, looks entries up by index from 0 to the
 * object's length, and then marks the annotations not dirty. Saving walks every list in each map
 * and numbers the entries with one running counter. JSON errors are rethrown as AppException.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncStorage extends BaseStorage {

	public BookSyncStorage(Context context) {
		super(context);
	}
	
	public void load(BookAnnotations bookAnnotations)
	{
		Book book = bookAnnotations.getBook();
        File path = book.getUserDataFile(context);
        
        JSONObject root = JsonUtils.readFile(path);
        
        try {
			applyJson(bookAnnotations, root);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}

	protected void applyJson(BookAnnotations bookAnnotations, JSONObject root)
			throws JSONException {
		// getLong throws JSONException when the key is absent, so a file without a timestamp fails
		// the whole load.
		bookAnnotations.setTimestamp(root.getLong("serverSyncTimestamp"));

		readBookmarks(bookAnnotations, root);
        readNotes(bookAnnotations, root);
        
        // This runs only after every bookmark and note has been read, so a load that throws
        // part-way never reaches it.
        bookAnnotations.setDirty(false);
	}
	
	protected void readBookmarks(BookAnnotations bookAnnotations, JSONObject root)
			throws JSONException {
		bookAnnotations.clearBookmarkMap();

		JSONObject list = root.getJSONObject("bookmarkList");
		// Keys are looked up by position, so they must run from 0 to length-1 without gaps, and a
		// missing "bookmark_i" throws. For example, an object with 3 members is read as
		// bookmark_0, bookmark_1 and bookmark_2.
		for (int i=0; i<list.length(); i++) {
			// Each entry gets a new template with an id from nextId. readBookmark fills it in
			// before it is passed to updateBookmark.
			Bookmark template = new Bookmark(bookAnnotations.nextId());
    		readBookmark(template, "bookmark_" + i, list);

			bookAnnotations.updateBookmark(template);
		}
	}
	
	protected void readBookmark(Bookmark bookmark, String bookmarkName, JSONObject root) throws JSONException {
		JSONObject node = root.getJSONObject(bookmarkName);
		// A new BookmarkStorage is created for each entry and uses this store's context.
		BookmarkStorage storage = new BookmarkStorage(context);
		storage.readFrom(bookmark, node);
	}

	protected void readNotes(BookAnnotations bookAnnotations, JSONObject root)
			throws JSONException {
		// The note map is emptied first, so after a load it holds only the notes from the file.
		bookAnnotations.clearHighlightMap();

		JSONObject list = root.getJSONObject("noteList");
		for (int i=0; i<list.length(); i++) {
    		Highlight template = new Highlight(bookAnnotations.nextId());
    		readNote(template, "note_" + i, list);

			bookAnnotations.updateHighlight(template);
		}
	}

	protected void readNote(Highlight highlight, String noteName, JSONObject root) throws JSONException
	{
		JSONObject node = root.getJSONObject(noteName);
		NoteStorage storage = new NoteStorage(context);
		storage.readFrom(highlight, node);
	}

	public void save(BookAnnotations bookAnnotations)
	{		
		JSONObject root = new JSONObject();
		try {
			writeJson(bookAnnotations, root);
		} catch (JSONException e1) {
			throw new AppException(e1);
		}
		
		Book book = bookAnnotations.getBook();
        File path = book.getUserDataFile(context);

		// The whole JSON tree is built before the file is written, so a JSONException thrown above
		// leaves the existing file as it was.
		JsonUtils.writeFile(path, root);
	}

	protected void writeJson(BookAnnotations bookAnnotations, JSONObject root)
			throws JSONException {
		JsonUtils.put(root, "serverSyncTimestamp",  bookAnnotations.getTimestamp());

		writeBookmarks(bookAnnotations, root);
        writeNotes(bookAnnotations, root);
	}
	
	protected void writeBookmarks(BookAnnotations bookAnnotations, JSONObject root) throws JSONException {
		JSONObject list = new JSONObject();
		// One counter spans all map entries, so keys stay consecutive across lists. For example,
		// lists of sizes 2 and 1 give bookmark_0, bookmark_1 and bookmark_2, which is how
		// readBookmarks looks them up.
		int index = 0;
		Map<Integer, LinkedList<Bookmark>> map = bookAnnotations.getBookmarkMap().getMap();
		Iterator<Map.Entry<Integer, LinkedList<Bookmark>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, LinkedList<Bookmark>> entry = iterator.next();
			LinkedList<Bookmark> bookmarkList = entry.getValue();
			
			for (Bookmark item : bookmarkList) {
				writeBookmark(item, "bookmark_" + index, list);
				index ++;
			}
		}
		JsonUtils.put(root, "bookmarkList", list);
	}

	protected void writeBookmark(Bookmark bookmark, String bookmarkName,
			JSONObject root) throws JSONException {
		JSONObject node = new JSONObject();
		BookmarkStorage storage = new BookmarkStorage(context);
		storage.writeTo(bookmark, node);
		JsonUtils.put(root, bookmarkName, node);
	}

	protected void writeNotes(BookAnnotations bookAnnotations, JSONObject root) throws JSONException {
		JSONObject list = new JSONObject();
		// Notes are numbered in the same way as bookmarks: one counter runs across all lists,
		// matching the index-based lookup in readNotes.
		int index = 0;
		Map<Integer, LinkedList<Highlight>> map = bookAnnotations.getHighlightMap().getMap();
		Iterator<Map.Entry<Integer, LinkedList<Highlight>>> iterator = map.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Integer, LinkedList<Highlight>> entry = iterator.next();
			LinkedList<Highlight> highlightList = entry.getValue();

			for (Highlight item : highlightList) {
				writeNote(item, "note_" + index, list);
				index ++;
			}
		}
		JsonUtils.put(root, "noteList",    list);
	}

	protected void writeNote(Highlight highlight, String highlightName,
			JSONObject root) throws JSONException {
		JSONObject node = new JSONObject();
		NoteStorage storage = new NoteStorage(context);
		storage.writeTo(highlight, node);
		JsonUtils.put(root, highlightName, node);
	}

}
