/*
 * Finds one category with books for the home screen on a background thread and passes it to a
 * HomeRecommendedListener. It tries the first category of the "device.mainscreen" layout. On an
 * HTTP error or an empty layout it takes the first special category instead, and it searches books
 * for that category when it has none. params[0] sets allBooks, which is kept in a field so the
 * listener receives it with the category. Connection and app failures, and any failure during the
 * book search, yield null and onNothingFound.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;
import android.util.Log;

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
 * Async task to load the first "recommended" category of the device.mainscreen layout.
 *
 */
public class HomeRecommendedTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	/**
	 * Overwritten from params[0] at the start of each background run, so the false default holds
	 * only before that.
	 */
	private boolean allBooks = false;
	private HomeRecommendedListener listener;
	
	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public HomeRecommendedTask(Context c, HomeRecommendedListener listener) {
		this.context = c;
		this.listener = listener;
	}

	/**
	 * Fetches the layout categories from the server for the "device.mainscreen" layout,
	 * falling back to the first special category when the layout is unavailable or empty.
	 */
	protected Category loadRecommended(Boolean... params) {

		ArrayList<Category> listCategory = null;
		Category category = null;
		this.allBooks = params[0];
		boolean httpException = false;
		try {
			NetworkUtil.checkConnected(this.context);
			listCategory = ShopService.getLayoutCategories(this.context, "device.mainscreen", allBooks, true);
		} catch (ConnectionException e) {
			// A connection or app error ends the load at once. Only an HTTP error leads to the
			// special-category fallback.
			return null;
		} catch (HttpException e) {
			listCategory = null;
			httpException = true;
			Log.w("GetHomeRecommendedBooksAsyncTask:doInBackground", "The device main screen layout could not be retrieved");
		} catch (AppException e) {
			return null;
		}
		
		if (httpException || listCategory == null || listCategory.size() <= 0) {
			try {
				String listType = allBooks ? "all" : "anyAndSale";
				listCategory = ShopService.getSpecialCategories(this.context, listType);
				// Keeps at most one category: a list of 4 becomes its first element, and an empty
				// list stays empty and ends in onNothingFound below.
				int topNum = Math.min(1, listCategory.size());
				listCategory = new ArrayList<Category>(listCategory.subList(0, topNum));
			} catch (ConnectionException | HttpException e) {
				listCategory = null;
			} catch (AppException e) {
				listCategory = null;
			}
		}
		if (listCategory != null && listCategory.size() > 0) {
			category = listCategory.get(0);
			// Only the first category is used, and it gets a book search only when its list is
			// empty. The sixth argument is false here, where BookListsTask passes its includeSale
			// value.
			if (category.getBooks().size() == 0) {
				try {
					LinkedList<Book> books = ShopService.searchBooks(category, -1, null, null, this.allBooks, false, this.context);
					category.setBooks(new ArrayList<Book>(books));
				} catch (ConnectionException | HttpException e) {
					// A failed search drops the category entirely instead of returning it without
					// books.
					category = null;
				} catch (AppException e) {
					category = null;
				}
			}
		} else {
			category = null;
		}
		return category;
	}
	
	protected void deliverRecommended(Category category) {
		super.onPostExecute(category);
		if (this.listener != null) {
			if (category != null) {
				this.listener.onRecommended(allBooks, category);
			} else {
				this.listener.onNothingFound();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #loadRecommended(Boolean...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return loadRecommended((Boolean[])params);
	}
	
	@Override
	protected void onPostExecute(Object category) {
		deliverRecommended((Category)category);
	}
	
	public interface HomeRecommendedListener {
		public void onRecommended(boolean allBooks, Category category);
		public void onNothingFound();
	}
	
}
