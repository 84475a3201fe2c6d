/*
 * Base for JSON converters that store a record's id under "chapterIndex" and its date as a
 * millisecond "timestamp", leaving any further fields to subclasses through readFields. Its static
 * helpers read and write files that hold a list of times, keyed prefix_0, prefix_1 and so on under
 * a list tag.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class ChapterTimeStorage extends BaseStorage {

	public ChapterTimeStorage(Context context) {
		super(context);
	}

	public void readFrom(BaseRecord template, JSONObject json) throws JSONException {
		int chapterIndex = json.getInt("chapterIndex");
		long timestampStored = json.getLong("timestamp");
		
		// Subclasses receive the two shared values already parsed.
		readFields(template, json, chapterIndex, timestampStored);
	}
	
	protected abstract void readFields(BaseRecord template, JSONObject json, 
			int chapterIndex, long timestampStored) throws JSONException;
	
	public void writeTo(BaseRecord template, JSONObject json) throws JSONException {
		// The record's id is what gets stored under "chapterIndex".
		int chapterIndex = template.getId();
		long timestampStored = template.getDate().getTime();

		JsonUtils.put(json, "chapterIndex", chapterIndex);
		JsonUtils.put(json, "timestamp",   timestampStored);
	}

	
	protected static LinkedList<Long> readTimeList(File path, 
			String listTag, String idPrefix) {

		JSONObject jsonRoot = JsonUtils.readFile(path);
		try {
			JSONObject list = jsonRoot.getJSONObject(listTag);

			int num = list.length();
			LinkedList<Long> timeList;
			// An empty list gives null, the same result callers get when the file is missing.
			if (num == 0)
				timeList = null;
			else {
				timeList = new LinkedList<Long>();
				for(int i = 0; i < num; i++) {
					// With idPrefix "n" and i equal to 0, the key looked up is "n_0".
					JSONObject node = list.getJSONObject(idPrefix + "_" + i);
					long timeOfRemoval = node.getLong("time");
					timeList.add(timeOfRemoval);
				}
			}
			
			return timeList;
			
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}
	
	protected static void writeTimeList(LinkedList<Long> list, File path,  String listTag, String idPrefix) {
		// A list with more than 200 times is emptied in place before writing. The file then holds
		// an empty list, which readTimeList reads back as null.
		if (list.size() > 200)
			list.clear();

		JSONObject jsonRoot = new JSONObject();
		try {
			JSONObject array = new JSONObject();

			int index = 0;
			for(long time : list) {
				JSONObject node = new JSONObject();

				JsonUtils.put(node, "time", time);
				JsonUtils.put(array, idPrefix + "_" + index, node);

				index++;
			}
			
			JsonUtils.put(jsonRoot, listTag, array);
		} catch (JSONException e) {
			throw new AppException(e);
		}
		
		// The file is written only after the whole tree has been built.
		JsonUtils.writeFile(path, jsonRoot);
	}
}
