/*
 * Converts a reading session to and from JSON, adding to the node fields its chapter progress,
 * elapsed reading time, current and maximum progress, a flag, and the time of the last progress
 * update. Reading passes all values to restoreAll in one call and then sets the last update time
 * separately.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Annotation;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.util.JsonUtils;

import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class ProgressStorage extends NodeStorage {

	public ProgressStorage(Context context) {
		super(context);
	}
	
	@Override
	protected void readNodeFields(Annotation annotation, JSONObject json, int id, long timestampStored, String location, int offset) throws JSONException {
		
		// The three percentages are read as doubles and narrowed to float.
		float positionPercentInChapter = (float)json.getDouble("chapterPosPercent");
		long elapsedMillis = json.getLong("readingPeriod");
		float currentPosOfPeriod = (float)json.getDouble("absPosPercent");
		boolean positionPercentRough = json.getBoolean("isAbsPosPercentRough");
		float maxPositionPercent = (float)json.getDouble("absPosPercentMax");
		
		// The last update time is read through JsonUtils.getDate, unlike the millisecond timestamp
		// handled by the base class.
		Date timestampOfPosPercent = JsonUtils.getDate(json, "timestampOfPosPercent");

		((ReadingSession)annotation).restoreAll(id, new Date(timestampStored), 
				positionPercentInChapter, location, offset,
				currentPosOfPeriod, positionPercentRough, 
				maxPositionPercent, elapsedMillis);
		((ReadingSession)annotation).setLastUpdate(timestampOfPosPercent);
	}
	
	@Override
	public void writeTo(BaseRecord template, JSONObject json) throws JSONException {
		super.writeTo(template, json);
		
		ReadingSession readingSession = (ReadingSession)template;
		float positionPercentInChapter = readingSession.getProgress();
		long elapsedMillis = readingSession.getElapsedMillis();
		float currentPosOfPeriod = readingSession.getCurrentProgress();
		// The value of isFinished is what gets written under "isAbsPosPercentRough", and
		// readNodeFields passes it back as positionPercentRough.
		boolean positionPercentRough = readingSession.isFinished();
		Date timestampOfPosPercent = readingSession.getLastUpdate();
		float maxPositionPercent = readingSession.getMaxProgress();
		
		JsonUtils.put(json, "chapterPosPercent", positionPercentInChapter);
		JsonUtils.put(json, "readingPeriod", elapsedMillis);
		JsonUtils.put(json, "absPosPercent", currentPosOfPeriod);
		JsonUtils.put(json, "isAbsPosPercentRough", positionPercentRough);
		// The last update time goes through JsonUtils.put as a Date, paired with JsonUtils.getDate
		// when reading.
		JsonUtils.put(json, "timestampOfPosPercent", timestampOfPosPercent);
		JsonUtils.put(json, "absPosPercentMax", maxPositionPercent);
		
	}	
}
