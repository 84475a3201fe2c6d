/*
 * Converts a bookmark to and from JSON through NodeStorage, and keeps a per-book file of times for
 * removed bookmarks. The static helpers read and write that file under the "bookmarkList" tag with
 * "b_" keys. save merges the times of newly removed bookmarks into those already stored.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Annotation;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BaseRecord;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class BookmarkStorage extends NodeStorage {

	public BookmarkStorage(Context context) {
		super(context);
	}
	
	/**
	 * The stored chapterIndex is passed to restore as the id, and the millisecond timestamp is
	 * turned into a Date.
	 */
	@Override
	protected void readNodeFields(Annotation annotation, JSONObject json, int id, long timestampStored, String location, int offset) {
		((Bookmark)annotation).restore(id, new Date(timestampStored), location, offset);
	}
	
	/**
	 * Adds no fields of its own, so a bookmark node holds the chapter index, timestamp, node and
	 * offset written by the superclasses.
	 */
	@Override
	public void writeTo(BaseRecord template, JSONObject json) throws JSONException {
		super.writeTo(template, json);
	}

	protected static File getFile(Book book, Context context) {
		return book.getRemovedBookmarksFile(context);
	}
	
	public static void deleteFile(Book book, Context context) {
		File file = getFile(book, context);
		if (file.exists())
			file.delete();
	}
	
	private static LinkedList<Long> loadTimes(Book book, Context context) {
		File path = getFile(book, context);
		// A missing file gives null, not an empty list.
		if (!path.exists())
			return null;

		return readTimeList(path, "bookmarkList", "b");
	}
	
	public static HashSet<Long> loadTimeSet(Book book, Context context) {
		LinkedList<Long> list = loadTimes(book, context);
		
		HashSet<Long> set;
		// Null is passed on so callers can tell "nothing stored" apart from a set of times.
		// readTimeList also returns null for an empty stored list.
		if (list == null)
			set = null;
		else {
			set = new HashSet<Long>();
			set.addAll(list);
		}
		
		return set;
	}

	public static void save(Book book, LinkedList<Bookmark> removedBookmarks, Context context)
	{
		// When nothing was removed, the file is neither read nor written.
		if (removedBookmarks.isEmpty())
			return;

		LinkedList<Long> list = loadTimes(book, context);
		// collectTimeList receives the stored times, which may be null.
		list = BaseRecord.collectTimeList(removedBookmarks, list);
		
		saveTimes(book ,list, context);
	}
	
	private static void saveTimes(Book book, LinkedList<Long> list, Context context) {
		File path = getFile(book, context);
		writeTimeList(list, path, "bookmarkList", "b");
	}
}
