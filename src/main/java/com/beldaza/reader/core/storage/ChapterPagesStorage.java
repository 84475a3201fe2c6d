/*
 * Persists the paged layout of a book's chapters, for both landscape and portrait, in one JSON
 * file. Each layout node holds "totalPages" and a "chapterList" of "chapter_i" nodes. Each chapter
 * node stores its start page and, when they have been computed, its page and step counts. Loading
 * fills the existing chapter objects of the session's two layouts in place and then marks the
 * session not dirty. Saving writes the layouts from the given BookChapter.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.model.LaidOutChapter;
import com.beldaza.reader.core.model.ChapterLayout;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChapterPagesStorage extends BaseStorage {
	public ChapterPagesStorage(Context context) {
		super(context);
	}

	public void load(Book book)
	{
        File path = book.getPagedLayoutFile(this.context);
        
        JSONObject root = JsonUtils.readFile(path);
        
        try {
			// Both layout keys must be present, or the load throws AppException before setDirty is
			// reached.
			ChapterLayout landscapeLayout = book.getEpubSession().getLandscapeLayout();
			readLayout(root.getJSONObject("chaptersLandscape"), landscapeLayout);

			ChapterLayout verticalLayout = book.getEpubSession().getPortraitLayout();
			readLayout(root.getJSONObject("chaptersPortrait"), verticalLayout);
			
			book.getEpubSession().setDirty(false);
			
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}

	private void readLayout(JSONObject layoutRoot, ChapterLayout layout)
			throws JSONException {
		int totalPages = layoutRoot.getInt("totalPages");
		
		JSONObject chapterList = layoutRoot.getJSONObject("chapterList");
		ArrayList<LaidOutChapter> chapterArray = layout.getChapters();
		
		// The loop runs over the chapters already in memory, not over the file's entries. The file
		// must therefore hold chapter_0 to chapter_(size-1); extra entries are ignored, and a
		// missing one throws.
		for (int i=0; i<chapterArray.size(); i++) {
			LaidOutChapter chapter = chapterArray.get(i);
	        JSONObject node = chapterList.getJSONObject("chapter_" + i);
	        readChapter(node, chapter);
		}
		
		// The total is set after all chapters are read, so a failure part-way leaves the old total
		// in place.
		layout.setTotalPages(totalPages);
	}

	private void readChapter(JSONObject chapterRoot, LaidOutChapter chapter)
			throws JSONException {
		boolean pageCountCalculated = chapterRoot.getBoolean("pageCountCalculated");
		// The counts are read only when the flag is true, because writeChapter writes them only
		// then. Otherwise the chapter's page count is not set from the file.
		if (pageCountCalculated) {
			int numOfPagesReal = chapterRoot.getInt("numOfPagesReal");
			int numOfSteps = chapterRoot.getInt("numOfSteps");

			chapter.setPageCount(numOfPagesReal, numOfSteps);
		}
		
		// fromPage is stored for every chapter, whether or not its count was computed.
		int fromPage = chapterRoot.getInt("fromPage");
		
		chapter.setFromPage(fromPage);
	}
	
	public void save(Book book, BookChapter chapterMap)
	{		
		JSONObject root = new JSONObject();
		try {
			// Both layouts are built before the file is written, so a JSONException leaves the old
			// file untouched.
			JsonUtils.put(root, "chaptersLandscape", writeLayout(chapterMap.getLandscapeLayout()));
			JsonUtils.put(root, "chaptersPortrait",  writeLayout(chapterMap.getPortraitLayout()));
			
		} catch (JSONException e) {
			throw new AppException(e);
		}
		
        File path = book.getPagedLayoutFile(this.context);
		JsonUtils.writeFile(path, root);
	}

	private JSONObject writeLayout(ChapterLayout layout) throws JSONException {
		JSONObject chapterMapNode = new JSONObject();
		JsonUtils.put(chapterMapNode, "totalPages", layout.getTotalPages());

		JSONObject chapterList = new JSONObject();
		ArrayList<LaidOutChapter> chapters = layout.getChapters();
		// Keys follow the list index, so the third chapter is written as chapter_2, the same name
		// readLayout asks for.
		for (int i=0; i<chapters.size(); i++) {
			LaidOutChapter item = chapters.get(i);
			JSONObject node = writeChapter(item);
			JsonUtils.put(chapterList, "chapter_" + i, node);
		}
		
		JsonUtils.put(chapterMapNode, "chapterList", chapterList);
		
		return chapterMapNode;
	}
	
	private JSONObject writeChapter(LaidOutChapter chapter) throws JSONException {
		JSONObject chapterNode = new JSONObject();
		
		boolean pageCountCalculated = chapter.isPageCountCalculated();
		JsonUtils.put(chapterNode, "pageCountCalculated", pageCountCalculated);
		if (pageCountCalculated) {
			JsonUtils.put(chapterNode, "numOfPagesReal", chapter.getNumOfPagesReal());
			JsonUtils.put(chapterNode, "numOfSteps", chapter.getNumOfSteps());
		}
		JsonUtils.put(chapterNode, "fromPage", chapter.getFromPage());
				
		return chapterNode;
	}
}
