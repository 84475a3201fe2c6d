/*
 * Fetches one book by ISBN, given as params[0], on a background thread and passes it to a
 * BookLoadListener. A null book, or a connection or HTTP failure, leads to onFailure.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

/**
 * Async task to load an Book
 *
 */
public class BookLoadTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	private BookLoadListener listener;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public BookLoadTask(Context c, BookLoadListener listener) {
		this.context = c;
		this.listener = listener;
	}

	protected Book loadBook(String... params) {

		Book book = null;
		try {
			// params must hold at least one string. An empty array throws
			// ArrayIndexOutOfBoundsException, which the catch below does not cover.
			String bookID = params[0];
			NetworkUtil.checkConnected(this.context);				
			book = ShopService.getBookByIsbn(bookID, 4, this.context);
		} catch (ConnectionException | HttpException e) {
			book = null;
		} 
		return book;
	}
	
	/**
	 * Calls the base onPostExecute first, then maps a null book to onFailure. A null listener gets
	 * no callback.
	 */
	protected void deliverBook(Book book) {
		super.onPostExecute(book);
		if (this.listener != null) {
			if (book != null) {
				this.listener.onLoaded(book);
			} else {
				this.listener.onFailure();
			}
		}
	}

	@Override
	protected Object doInBackground(Object... params) {
		return loadBook((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object book) {
		deliverBook((Book)book);
	}
	
	public interface BookLoadListener {
		public void onLoaded(Book book);
		public void onFailure();
	}
	
}
