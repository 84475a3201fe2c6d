/*
 * Fetches the user's info and whole library from the server, stores user info in the User
 * singleton, and reconciles a fetched library with the session's book list. syncLibrary keys old
 * and new books by identifier, then archives, adds and restores them in that order. Malformed
 * server JSON becomes an AppException, except in syncLibrary, where a JSONException is only
 * printed.
 */
package com.beldaza.reader.core.api;

import android.content.Context;

import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.BookEntry;
import com.beldaza.reader.core.model.ReaderSettings;
import com.beldaza.reader.core.model.User;
import com.beldaza.reader.core.util.AppException;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/** User service class.
 */
public class UserService
{
	protected Context context;
	
	public UserService(Context context)
	{
		this.context = context;
	}
	
	/** Get user, library and books information.
	 * @return User state information
	 */
	public JSONObject[] getUserState()
	{		
		// User info is fetched before the library, so index 0 holds user info and index 1 the
		// library; a failure in either throws and no array is returned.
		return new JSONObject[] { fetchUserInfo(), fetchLibrary() };
	}

	public void storeUserInfo(JSONObject json, boolean save)
	{		
		// The in-memory user is always updated; it is saved only when save is true.
		User.getInstance().updateFromJson(json);
		if (save) {
			User.getInstance().persist(context);
		}
	}

	private JSONObject fetchUserInfo()
	{
		String jsonResponse = ApiClient.fetch(context, "/user/info");
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}
	
	/** Get the user's book library.
	 * @return JSON with library information
	 */
	private JSONObject fetchLibrary()
	{
		// A null filter adds no isbn parameter, so the whole library is requested.
		return LibraryService.getLibrary((String) null, context);
	}

	public void syncLibrary(JSONObject newLibrary, boolean notify) {
		try {
			// The library is parsed from its text form, so parsing reads a separate object from
			// newLibrary.
			LinkedList<Book> newLibraryBooks = LibraryService.parseLibraryBooks(new JSONObject(newLibrary.toString()));

			Map<String, Book> newBooksMap = new HashMap<String, Book>();

			for (Book newBook : newLibraryBooks) {
				// If two books share an identifier, the later one replaces the earlier in the map.
				newBooksMap.put(newBook.getIdentifier(), newBook);
			}

			Map<String, Book> oldBooksMap = new HashMap<String, Book>();

			for (Book oldBook : ReaderSettings.getInstance().getSession().getBooksCopy()) {
				oldBooksMap.put(oldBook.getIdentifier(), oldBook);
			}

			LinkedList<Book> booksToArchive = new LinkedList<Book>();
			LinkedList<Book> booksToAdd = new LinkedList<Book>();
			LinkedList<BookEntry<Book>> booksToUpdate = new LinkedList<BookEntry<Book>>();

			for (Book oldBook : ReaderSettings.getInstance().getSession().getBooksCopy()) {
				// Books in the session but missing from the new library are archived.
				if (!newBooksMap.containsKey(oldBook.getIdentifier())) {
					booksToArchive.add(oldBook);
				}
			}

			for (Map.Entry<String, Book> e : newBooksMap.entrySet()) {
				String key = e.getKey();

				Book newBook = e.getValue();
				Book oldBook = oldBooksMap.get(key);

				// Example: old {A, B} and new {B, C} give A archived, C added, and the pair (old
				// B, new B) restored.
				if (oldBook == null) {
					booksToAdd.add(newBook);
				} else {
					booksToUpdate.add(new BookEntry<Book>(oldBook, newBook));
				}
			}

			ReaderSettings.getInstance().getSession().removeBooks(booksToArchive, context);
			ReaderSettings.getInstance().getSession().addBooks(booksToAdd, context);
			LinkedList<Book> newBooks = ReaderSettings.getInstance().getSession().restoreBooks(booksToUpdate, context);

			// The book list is saved only when something was archived or added, or restoreBooks
			// returned a non-empty list.
			if (notify && (!booksToArchive.isEmpty() || !booksToAdd.isEmpty() || !newBooks.isEmpty())) {
				ReaderSettings.getInstance().getSession().saveBooks(context);
			}
		} catch (JSONException e) {
			// The failure is only printed, so callers get no signal that the sync did not
			// complete.
			e.printStackTrace();
		}
	}

	public JSONObject unlink() {
		String jsonResponse = ApiClient.fetch(context, "/unlink");
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}
}
