/*
 * Appends a highlight list's pending reading ranges to the book's ranges file and then clears them
 * from the list. The ranges are written as formatted UTF-8 entries, and a comma separates them
 * from any data already in the file. Before appending, a file over 4 MB is rewritten from the
 * range text extracted from the book's stored ranges. I/O failures are rethrown as AppException.
 */
package com.beldaza.reader.core.storage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.HighlightList;
import com.beldaza.reader.core.model.ScrollPosition;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;

import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.util.LinkedList;

public class AnnotationFileWriter extends BaseStorage {
	protected AnnotationFileWriter() { super(null); }
	
	public static void appendItems(HighlightList addedList, Context context) {
		LinkedList<ScrollPosition> addedItems = addedList.getRanges();
		// An empty list returns here, so the file is not touched and clearRanges is not called.
		if (addedItems.isEmpty())
			return;

		Book book = addedList.getBook();
		File rangesFile = book.getReadingRangesFile(context);

		boolean append = false;
		if (rangesFile.exists()) {
			// Rewrite the whole file once it grows past 4 MB
			if (rangesFile.length() > 1024*1024*4)
				rewriteRanges(book, rangesFile, context);
			
			// This check runs after the possible rewrite, which can change the length. A file that
			// exists but is empty gets no leading comma.
			if (rangesFile.length() > 0)
				append = true;
		}

		BufferedOutputStream output = null;
		try {
			// The second argument opens the file in append mode, so existing entries are kept.
			output = new BufferedOutputStream(new FileOutputStream(rangesFile, true));

			// Separate the new entries from those already in the file
			if (append)
				output.write(',');

			for (String entry : HighlightList.formatRanges(addedItems))
				output.write(entry.getBytes("UTF-8"));

		} catch (IOException e) {
			throw new  AppException(e);
		} finally {
			if (output != null)
				try {
					output.close();
				} catch (IOException e) {
					throw new  AppException(e);
				}
		}
				
		// This line is reached only if writing and closing did not throw, so a failed write leaves
		// the ranges in the list.
		addedList.clearRanges();
	}
	
	private static void rewriteRanges(Book book, File rangesFile, Context context) {
		String fileText = HighlightList.extractRangeText(book.readReadingRanges(context));

		try {
			IOUtil.writeBytes(rangesFile, fileText.getBytes("UTF-8"));
		} catch (UnsupportedEncodingException e) {
			throw new AppException(e);
		}
	}
}
