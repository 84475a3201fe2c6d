/*
 * Extends the chapter-and-time JSON form with an annotation's text under "node" and its text index
 * under "nodeOffset". Subclasses get these back through readNodeFields and also write the base
 * fields.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Annotation;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.util.JsonUtils;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class NodeStorage extends ChapterTimeStorage {

	public NodeStorage(Context context) {
		super(context);
	}

	@Override
	protected void readFields(BaseRecord template, JSONObject json, 
			int id, long timestampStored) throws JSONException {
		// Both values are parsed here, so subclasses receive them as arguments instead of reading
		// the JSON themselves.
		String location = JsonUtils.getString(json, "node");
		int offset = json.getInt("nodeOffset");
		
		readNodeFields((Annotation)template, json, id, timestampStored, location, offset);
	}
	
	protected abstract void readNodeFields(Annotation bookmark, JSONObject json, 
			int id, long timestampStored, String location, int offset) 
					throws JSONException;
	
	@Override
	public void writeTo(BaseRecord template, JSONObject json) throws JSONException {
		// The base fields are written first, so every node carries chapterIndex and timestamp as
		// well as node and nodeOffset.
		super.writeTo(template, json);

		Annotation annotation = (Annotation)template;

		String location = annotation.getText();
		int offset = annotation.getTextIndex();
		JsonUtils.put(json, "node",   location, true);
		JsonUtils.put(json, "nodeOffset", offset);
	}
}
