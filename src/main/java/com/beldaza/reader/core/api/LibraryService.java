package com.beldaza.reader.core.api;

import android.content.Context;

import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.JsonUtils;

import java.util.Date;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/** Library service class.
 */
public abstract class LibraryService
{
	/** Get library information.
	 * @param filter ISBN to filter by, null for the whole library
	 * @param context Android context
	 * @return JSON with library information
	 * @throws AppException Error in parsing the result JSON or in API call
	 */
	public static JSONObject getLibrary(String filter, Context context)
	{
		// The channel is always sent. The isbn parameter is added only for a non-null filter, so
		// null fetches the whole library.
		String channel = ShopConfig.getChannel();
		
		LinkedList<QueryParam> params = new LinkedList<QueryParam>();
		params.add(new QueryParam("channel", channel));
		if (filter != null)
			params.add(new QueryParam("isbn", filter));
		
		String jsonResponse = ApiClient.fetchWithParams(context, "/user/library", params);
		
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}

	/** Parse library information.
	 * @param libraryJSON JSON with library information got from server
	 * @return list of books in library
	 * @throws AppException Error in parsing library information
	 */
	public static LinkedList<Book> parseLibraryBooks(JSONObject libraryJSON)
	{
		LinkedList<Book> bookList = new LinkedList<Book>();
		bookList.clear();
		
		// Parse JSON
		try {
			
			// "library" is an object keyed by ISBN. If it is missing, the JSONException surfaces
			// as AppException.
			JSONObject library = libraryJSON.getJSONObject("library");
			// names() is null for an empty object, so an empty library yields an empty list.
			JSONArray isbns = library.names();
			
			if (isbns != null)
			{
				new Date();
				
				for (int i = 0 ; i < isbns.length() ; i++)
				{
					String isbn = isbns.getString(i);
					// Each key is passed on as the book's ISBN, because the book object itself is
					// looked up by that key.
					JSONObject b = library.getJSONObject(isbn);
					Book book = LibraryService.parseBook(b, isbn);
					
					if (book != null)
						bookList.add(book);
				}
			}
			
		} catch (JSONException e) { throw new AppException(e); }
		
		return bookList;
	}

	/**
	 * Builds a Book from one library entry, with the ISBN taken from the entry's key.
	 */
	protected static Book parseBook(JSONObject json, String isbn)
	{
		return new Book(json, isbn);
	}
	
	/** Get location of a book.
	 * @param book Book to get location for
	 * @param context Android context
	 * @return JSON with book location information
	 * @throws AppException Error in parsing the result JSON or in API call
	 */
	public static JSONObject getBookLocation(Book book, Context context)
	{
		String jsonResponse = ApiClient.fetch(context, "/book/" + book.getIsbn() + "/location");
		
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}

	/** Querying URL of a book location.
	 * @param json JSON with book location information
	 * @return The reported URL
	 * @throws JSONException Error in parsing the JSON
	 */
	public static String getUrl(JSONObject json) throws JSONException
	{
		return JsonUtils.getString(json, "url");
	}
	
	/**
	 * Unlike getUrl and getCek, a missing or non-numeric "size" is rethrown as the unchecked
	 * AppException.
	 */
	public static long getSize(JSONObject json)
	{
		try {
			return json.getLong("size");
		} catch (JSONException e) {
			
			throw new AppException(e);

		}
	}
	
	/** Querying CEK information in book location.
	 * @param json JSON with book location information
	 * @return The reported CEK
	 * @throws JSONException Error in parsing the JSON
	 */
	public static String getCek(JSONObject json) throws JSONException
	{
		return JsonUtils.getString(json, "cek");
	}

	public static JSONObject setLibraryFiled(String isbn, boolean filed, Context context)
	{
		// The ISBN goes through JSONObject.quote, so quotes and backslashes in it are escaped.
		// The boolean is written as a bare literal. Example: "123" and true give { operations: {
		// "123": { filed: true } } }.
		String filedOpJSON =	"{ operations: { " + 
								JSONObject.quote(isbn) + ": { " +
								"filed: " + filed +
								" } } }";
				
		LinkedList<QueryParam> params = new LinkedList<QueryParam>();
		params.add(new QueryParam("libraryFiledOperations", filedOpJSON));

		// The operation travels in the parameter list, not the query, to the same path that
		// getLibrary reads.
		String jsonResponse = ApiClient.sendRequest(context, "/user/library", null, true, params);
		
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}

	public static JSONObject setLibraryDeleted(String isbn, boolean deleted, Context context)
	{
		// Same shape as setLibraryFiled with a "deleted" key, sent under the same parameter name.
		String filedOpJSON =	"{ operations: { " + 
								JSONObject.quote(isbn) + ": { " +
								"deleted: " + deleted +
								" } } }";
				
		LinkedList<QueryParam> params = new LinkedList<QueryParam>();
		params.add(new QueryParam("libraryFiledOperations", filedOpJSON));

		String jsonResponse = ApiClient.sendRequest(context, "/user/library", null, true, params);
		
		try {
			return new JSONObject(jsonResponse);
		} catch (JSONException e) {
			throw new AppException(e);
		}
	}
}
