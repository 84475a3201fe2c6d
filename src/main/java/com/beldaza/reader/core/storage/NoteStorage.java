/*
 * Converts a highlight and its note to and from JSON on top of the chapter-and-time fields. It
 * stores the start and end locations with their offsets, the selected text and the note. It also
 * keeps a per-book file of times for removed notes, under the "noteList" tag with "n_" keys, which
 * save extends with newly removed highlights.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public class NoteStorage extends ChapterTimeStorage {

	public NoteStorage(Context context) {
		super(context);
	}

	@Override
	protected void readFields(BaseRecord template, JSONObject json, int chapterIndex,
			long timestampStored) throws JSONException {
		// The offsets use getInt, which throws when a key is absent. The string fields go through
		// JsonUtils.getString.
		String startLocation = JsonUtils.getString(json, "startNode");
		int startOffset = json.getInt("startOffset");
		String endLocation = JsonUtils.getString(json, "endNode");
		int endOffset = json.getInt("endOffset");
		String selectedText = JsonUtils.getString(json, "selectedText");
		String note = JsonUtils.getString(json, "textNote");
		
		((Highlight)template).setValues(chapterIndex, new Date(timestampStored), 
				startLocation, startOffset, endLocation, endOffset, 
				selectedText, note);
	}
	
	@Override
	public void writeTo(BaseRecord template, JSONObject json) throws JSONException {
		super.writeTo(template, json);
		
		Highlight highlight = (Highlight)template;
		String startLocation = highlight.getStartLocation();
		int startOffset = highlight.getStartOffset();
		String endLocation = highlight.getEndLocation();
		int endOffset = highlight.getEndOffset();
		String selectedText = highlight.getLabel();
		// A null label is stored as an empty string.
		if (selectedText == null)
			selectedText = "";
		String note = highlight.getNote();
		
		JsonUtils.put(json, "startNode", startLocation);
		JsonUtils.put(json, "startOffset", 	startOffset);
		JsonUtils.put(json, "endNode",   endLocation);
		JsonUtils.put(json, "endOffset", 	endOffset);
		JsonUtils.put(json, "selectedText", selectedText, false);
		JsonUtils.put(json, "textNote", 	note, true);
	}

	protected static File getFile(Book book, Context context) {
		return book.getRemovedNotesFile(context);
	}
	
	public static void deleteFile(Book book, Context context) {
		File file = getFile(book, context);
		if (file.exists())
			file.delete();
	}

	private static LinkedList<Long> loadTimes(Book book, Context context) {
		File path = getFile(book, context);
		// A missing file gives null, which collectTimeList and loadTimeSet both receive as is.
		if (!path.exists())
			return null;

		return readTimeList(path, "noteList", "n");
	}
	
	public static HashSet<Long> loadTimeSet(Book book, Context context) {
		LinkedList<Long> list = loadTimes(book, context);
		
		HashSet<Long> set;
		// Null is returned when no times are stored, either because the file is missing or because
		// its list is empty.
		if (list == null)
			set = null;
		else {
			set = new HashSet<Long>();
			set.addAll(list);
		}
		
		return set;
	}
	
	public static void save(Book book, LinkedList<Highlight> removedHighlights, Context context)
	{
		// When nothing was removed, the file is neither read nor written.
		if (removedHighlights.isEmpty())
			return;

		LinkedList<Long> list = loadTimes(book, context);
		// The stored times, possibly null, are combined with those of the removed highlights
		// before the whole list is rewritten.
		list = BaseRecord.collectTimeList(removedHighlights, list);
		
		saveTimes(book, list, context);
	}
	
	private static void saveTimes(Book book, LinkedList<Long> list, Context context) {
		File path = getFile(book, context);
		writeTimeList(list, path, "noteList", "n");
	}

}
