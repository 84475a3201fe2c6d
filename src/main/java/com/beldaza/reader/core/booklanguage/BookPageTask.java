/*
 * Fetches one page of the user's book index with a facet filter on a background thread and passes
 * it to a PageListener. Every query input comes through the constructor and is turned into the
 * string arguments that searchBooksWithFacets takes; execute parameters are ignored. Any failure,
 * including non-exception Throwables, yields null, which the listener sees as onFailure.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;

import com.beldaza.reader.core.model.BookTermIndex;
import com.beldaza.reader.core.api.ShopService;
import com.beldaza.reader.core.task.BaseTask;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

public class BookPageTask extends BaseTask {

	/** Inner variables **/
	private Context context;
	private PageListener listener;
	private String userId;
	private String sessionKey;
	private String deviceId;
	private int offset;
	private int startIndex;
	private String filterType;
	private String filterValue;
	private int limit;
	/**
	 * Handed back to the listener in onPage along with the filter pair.
	 */
	private boolean withCover = false;
	private boolean forceRefresh = false;

	/**
	 * Inits the async task.
	 * @param c the current context.
	 */
	public BookPageTask(Context c, String userId, String sessionKey, String deviceId, int offset, int startIndex, String filterType, String filterValue, int limit, boolean withCover, boolean refresh, PageListener listener) {
		this.context = c;
		this.userId = userId;
		this.sessionKey = sessionKey;
		this.deviceId = deviceId;
		this.offset = offset;
		this.startIndex = startIndex;
		this.filterType = filterType;
		this.filterValue = filterValue;
		this.limit = limit;
		this.withCover = withCover;
		this.forceRefresh = refresh;
		this.listener = listener;
	}

	protected BookTermIndex fetchPage(Void... params) {

		BookTermIndex page = null;
		String user = this.userId;
		String session = this.sessionKey;
		String device = this.deviceId;
		// A non-positive offset is sent as null rather than as a number: 0 gives null, and 20
		// gives "20".
		String offset = this.offset > 0 ? String.valueOf(this.offset) : null;
		// Negative start indexes are clamped to "0": -5 gives "0", and 10 gives "10".
		String start = this.startIndex >= 0 ? String.valueOf(this.startIndex) : String.valueOf(0);
		String reference = this.filterType;
		String index = this.filterValue;
		// A non-positive limit falls back to a page size of 100: 0 gives "100", and 25 gives "25".
		String count = this.limit > 0 ? String.valueOf(this.limit) : String.valueOf(100);
		try {
			NetworkUtil.checkConnected(this.context);				
			page = ShopService.searchBooksWithFacets(user, session, device, offset, start, count, reference, index, withCover, forceRefresh, this.context);
		} catch (ConnectionException | HttpException e) {
			page = null;
		} catch (Throwable e) {
			page = null;
		}
		return page;
	}
	
	protected void deliverPage(BookTermIndex page) {
		super.onPostExecute(page);
		if (this.listener != null) {
			if (page != null) {
				// filterType and filterValue are returned unchanged, so the receiver can match the
				// page to the filter it asked for.
				this.listener.onPage(withCover, page, filterType, filterValue);
			} else {
				this.listener.onFailure();
			}
		}
	}

	/**
	 * Handles async invocation of {@link #fetchPage(Void...)} and return result.
	 */
	@Override
	protected Object doInBackground(Object... params) {
		return fetchPage();
	}

	@Override
	protected void onPostExecute(Object page) {
		deliverPage((BookTermIndex)page);
	}

	public interface PageListener {
		public void onPage(boolean withCover, BookTermIndex page, String filterType, String filterValue);
		public void onFailure();
	}

}
