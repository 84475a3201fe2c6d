/*
 * Loads a book's cover as a Bitmap. It checks the shared BookCoverCache first, keyed by ISBN, and
 * otherwise downloads the cover from the book's cover URL and decodes it. A downloaded cover is
 * put in the cache and, when storeLocally is set, also written through the book. The result goes
 * to a CoverListener, which gets onFailure for a null or non-Bitmap result.
 */
package com.beldaza.reader.core.booklanguage;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.task.TrackedTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.BookCoverCache;
import com.beldaza.reader.core.util.ConnectionException;
import com.beldaza.reader.core.util.HttpException;
import com.beldaza.reader.core.util.NetworkUtil;

public class CoverBitmapTask extends TrackedTask {

	private Context context;
	private CoverListener listener;
	private Book book;
	private boolean storeLocally;

	public CoverBitmapTask(Context context, Book book, boolean storeLocally, boolean showTicker, CoverListener listener) {
		super(context, showTicker);
		this.context = context;
		this.listener = listener;
		this.book = book;
		this.storeLocally = storeLocally;
	}

	protected Bitmap loadBitmap(Void... params) {

		// Called before the cache lookup, so registration happens on every run, cache hits
		// included.
		registerTask();

		Bitmap bmp = null;
		try {
			BookCoverCache cache = BookCoverCache.getInstance();
			bmp = cache.get(book.getIsbn());
			if (bmp != null) {
				bmp = cache.get(book.getIsbn());
			} else {
				String url = book.getCoverUrl();
				NetworkUtil.checkConnected(context);
				byte[] bytes = NetworkUtil.fetchBytes(context, url);
				// decodeByteArray returns null for bytes it cannot decode. That null is still
				// passed to cache.put, and the listener gets onFailure.
				bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
				cache.put(book.getIsbn(), bmp);
				// Local storage keeps the raw downloaded bytes, not the decoded bitmap.
				if (storeLocally) {
					book.writeCover(bytes, context);
				}
			}
		} catch (ConnectionException | HttpException e) {
			bmp = null;
		} catch (AppException e) {
			bmp = null;
		}
		return bmp;
	}

	@Override
	protected Object doInBackground(Void... params) {
		return loadBitmap(params);
	}
	
	@Override
	protected void onPostExecute(Object result) {
		super.onPostExecute(result);
		if (this.listener != null) {
			if ((result != null) && (result instanceof Bitmap)) {
				this.listener.onLoaded((Bitmap)result);
			} else {
				this.listener.onFailure();
			}
		}
	}
	
	public interface CoverListener {
		public void onLoaded(Bitmap bitmap);
		public void onFailure();
	}
}
