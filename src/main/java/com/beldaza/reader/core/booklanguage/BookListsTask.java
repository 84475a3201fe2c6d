/*
 * Loads the categories of a named layout, with their books, on a background thread and hands them
 * to a BookListsListener. loadLists first asks for the layout's categories. On an HTTP error or an
 * empty answer it falls back to at most three special categories, then fills in books for each
 * category that has none. The layout name is kept in a field during the background run so
 * deliverLists can pass it back with allBooks. A null result, from a connection or app failure,
 * becomes onNothingFound.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.Category;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

import java.util.ArrayList;
import java.util.LinkedList;

/**
 * Async task to load and display the main {@link Category} list.
 *
 */
public class BookListsTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	/**
	 * Passed to every ShopService call, and it also picks the fallback list type: "all" when true,
	 * "anyAndSale" when false.
	 */
	private boolean allBooks;
	private BookListsListener listener;
	/**
	 * Used only when searching books for categories that came back without any.
	 */
	private boolean includeSale;
	/**
	 * Set from params[0] in loadLists, so it stays null until the task has run.
	 */
	private String layoutName;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public BookListsTask(boolean allBooks, boolean includeSale, Context c, BookListsListener listener) {
		this.allBooks = allBooks;
		this.includeSale = includeSale;
		this.context = c;
		this.listener = listener;
	}

	/**
	 * Fetches the categories of the given layout from the server, falling back to the
	 * first special categories, and loads the books of categories that have none.
	 */
	protected ArrayList<Category> loadLists(String... params) {

		ArrayList<Category> categories = null;
		this.layoutName = params[0];
		boolean httpException = false;
		try {
			NetworkUtil.checkConnected(this.context);
			categories = ShopService.getLayoutCategories(this.context, layoutName, allBooks, true);
		} catch (ConnectionException e) {
			// Connection and app errors abort the whole load. Only an HTTP error falls through to
			// the special-category fallback.
			return null;
		} catch (HttpException e) {
			categories = null;
			httpException = true;
		} catch (AppException e) {
			return null;
		}
		
		if (httpException || categories == null || categories.size() <= 0) {
			try {
				String listType = allBooks ? "all" : "anyAndSale";
				categories = ShopService.getSpecialCategories(this.context, listType);
				// Keeps at most three categories: a list of 5 becomes its first 3, and a list of 2
				// stays at 2.
				int topNum = Math.min(3, categories.size());
				categories = new ArrayList<Category>(categories.subList(0, topNum));
			} catch (ConnectionException | HttpException e) {
				categories = null;
			} catch (AppException e) {
				categories = null;
			}
		}
		
		if (categories != null) {
			for (Category category : categories) {
				try {
					ArrayList<Book> books = category.getBooks();
					// Categories that arrived with books are left as they are. Only null or empty
					// lists trigger a search.
					if (books == null || books.size() <= 0) {
						LinkedList<Book> listBooks = ShopService.searchBooks(category, -1, null, null, allBooks, includeSale, context);
						if (listBooks != null) {
							// A null search result leaves the category's books unchanged.
							category.setBooks(new ArrayList<Book>(listBooks));
						}
					}
				} catch (ConnectionException | HttpException e) {
					// A failure while filling any one category discards every category already
					// loaded, and the listener gets onNothingFound.
					return null;
				} catch (AppException e) {
					return null;
				}
			}
		}
		return categories;
	}
	
	protected void deliverLists(ArrayList<Category> categories) {
		super.onPostExecute(categories);
		if (this.listener != null) {
			if (categories != null) {
				this.listener.onLists(allBooks, layoutName, categories);
			} else {
				this.listener.onNothingFound();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #loadLists(String...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return loadLists((String[])params);
	}
	
	@Override
	protected void onPostExecute(Object categories) {
		deliverLists((ArrayList<Category>)categories);
	}
	
	public interface BookListsListener {
		public void onLists(boolean allBooks, String layoutName, ArrayList<Category> categories);
		public void onNothingFound();
	}
	
}
