/*
 * Synchronizes a book's reading position, PDF progress, bookmarks, highlights and reading ranges
 * with the "/book/metadata" endpoint. syncFromMetadata picks the server entry for the open book's
 * ISBN, or a default empty one, and hands it to applySyncState. The format-specific helpers
 * compare server and local values and report through one-element out-arrays and lists. Server-side
 * changes are not applied at once: they are queued as SyncTask runnables, which executeSyncActions
 * runs in insertion order before reporting success on the BookOpenTask. When nothing local has to
 * go back, the queue runs immediately and null is returned; otherwise the local payload is
 * returned and the queue is not run here.
 */
package com.beldaza.reader.core.api;

import android.app.Activity;
import android.content.Context;

import com.beldaza.reader.core.AppResources;
import com.beldaza.reader.core.ShopConfig;
import com.beldaza.reader.core.act.epubr.EpubReaderActivity;
import com.beldaza.reader.core.model.BaseRecord;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.model.BookAnnotations;
import com.beldaza.reader.core.model.BookChapter;
import com.beldaza.reader.core.model.Bookmark;
import com.beldaza.reader.core.model.Chapter;
import com.beldaza.reader.core.model.Highlight;
import com.beldaza.reader.core.model.HighlightList;
import com.beldaza.reader.core.model.ProgressModel;
import com.beldaza.reader.core.model.Publication;
import com.beldaza.reader.core.model.ReadingSession;
import com.beldaza.reader.core.model.ScrollPosition;
import com.beldaza.reader.core.model.SessionProgress;
import com.beldaza.reader.core.startup.BookOpenTask;
import com.beldaza.reader.core.storage.BookSyncStorage;
import com.beldaza.reader.core.storage.BookmarkStorage;
import com.beldaza.reader.core.storage.NoteStorage;
import com.beldaza.reader.core.util.AnalyticsTracker;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.IOUtil;
import com.beldaza.reader.core.util.JsonUtils;
import com.beldaza.reader.core.util.MultiValueMap;
import com.beldaza.reader.core.util.NumberUtils;
import com.beldaza.reader.core.util.ViewUtil;
import com.beldaza.reader.core.view.epubr.read.EpubReadPager;

import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookSyncClient
{
	/**
	 * Used for every request, storage access, dialog and analytics call made by this client.
	 */
	protected Context context;

	public BookSyncClient(Context context)
	{
		this.context=context;
	}

	//---------------------------------------------------------------------------------------

	public JSONObject fetchMetadata(String isbn)
	{
		// The ISBN is the only query parameter; a response that is not a JSON object becomes an
		// AppException, which is unchecked since no throws clause is declared.
		String responseText=ApiClient.request(context,"/book/metadata",new QueryParam("isbn",isbn));
		JSONObject rv;

		try
		{
			rv=new JSONObject(responseText);
		}
		catch(JSONException e)
		{
			throw new AppException(e);
		}

		return rv;
	}


	/**
	 * Expects syncData to hold a "metadata" object keyed by ISBN. Returns the payload to post
	 * back, or null when nothing needs sending or when applySyncState failed. A missing "metadata"
	 * key surfaces as an AppException.
	 */
	public JSONObject syncFromMetadata(BookOpenTask task, JSONObject syncData, boolean interactive, LinkedList<SyncTask> syncActions)
	{
		Book book=task.getBook();
		JSONObject rv;

		try
		{
			long timestamp;

			// An absent server timestamp becomes 0, and that value is later stored as the
			// annotations' sync timestamp.
			if (syncData.has("serverTimestamp"))
				timestamp=syncData.getLong("serverTimestamp");

			else
				timestamp=0;

			JSONObject bookSet=syncData.getJSONObject("metadata");
			JSONArray isbns=bookSet.names();
			JSONObject jsonObject=null;

			// org.json returns null from names() for an empty object, so an empty metadata set
			// falls through to the default state.
			if (isbns!=null)
			{
				for(int k=0;k<isbns.length();k++)
				{
					String isbn=isbns.getString(k);

					if (book.getIsbn().equals(isbn))
					{
						jsonObject=bookSet.getJSONObject(isbn);
						break;
					}
				}
			}

			// No entry for this ISBN means the server has nothing yet, so local state is compared
			// against zeroed defaults instead.
			if (jsonObject!=null)
				rv=applySyncState(task,jsonObject,timestamp,interactive,syncActions);

			else
				rv=createDefaultSyncState(task,timestamp,interactive,syncActions);
		}
		catch(JSONException e)
		{
			throw new AppException(e);
		}

		return rv;
	}

	//---------------------------------------------------------------------------------------

	private JSONObject applySyncState(BookOpenTask task, JSONObject jsonObject, long timestamp, boolean interactive, LinkedList<SyncTask> syncActions)
	{
		// Each helper runs against the local state as it is before any queued action, so the
		// payload built afterwards still carries the local values that won. Any exception is
		// logged, the task is told it failed, and null is returned without running the queue.
		JSONObject rv;

		try
		{
			// One-element arrays serve as out-parameters the helpers set; each true flag means
			// local data beats the server and must be posted.
			boolean[] needLocalMods=new boolean[1];
			boolean[] epubDisplaced=new boolean[1];
			boolean[] pdfDisplaced=new boolean[1];
			// Milliseconds of local reading time still to report; stays 0 for PDF.
			long[] readingPeriod={0};
			LinkedList<JSONObject> deletedBookmarks=new LinkedList<JSONObject>();
			LinkedList<Bookmark> bookmarks=new LinkedList<Bookmark>();
			LinkedList<JSONObject> deletedHighlights=new LinkedList<JSONObject>();
			LinkedList<Highlight> highlights=new LinkedList<Highlight>();
			// An empty string means there are no reading ranges; the PDF branch never changes it.
			String readingRange="";

			if (task.getBook().isEpub())
			{
				applyReadingPointFromServer(task,jsonObject,interactive,needLocalMods,readingPeriod,epubDisplaced,pdfDisplaced,syncActions);
				applyAnnotationsFromServer(task,jsonObject,timestamp,deletedBookmarks,bookmarks,deletedHighlights,highlights,interactive,syncActions);
				readingRange=resolveReadingRange(task,syncActions,context);
			}

			else if (task.getBook().isPdf())
				applyProgressFromServer(task,jsonObject,interactive,needLocalMods,readingPeriod,epubDisplaced,pdfDisplaced,syncActions);

			//nothing to send back: apply the server state right away
			if (!needLocalMods[0] && !epubDisplaced[0] && !pdfDisplaced[0] && deletedBookmarks.isEmpty() && bookmarks.isEmpty() && deletedHighlights.isEmpty() && highlights.isEmpty() && readingRange.isEmpty())
			{
				// Runs the queued server-side changes in order and then reports success to the
				// task.
				executeSyncActions(task,syncActions);
				// Null tells the caller that no payload has to be posted.
				rv=null;
			}

			else
				rv=buildLocalPayload(task,readingPeriod[0],deletedBookmarks,bookmarks,deletedHighlights,highlights,readingRange);
		}
		catch(Exception e)
		{
			// Reached for JSON errors, a chapter that cannot be found, or any other runtime
			// failure in the helpers.
			IOUtil.logThrowable(e,context);

			try
			{
				// notifyFinished can itself throw; that error is logged separately so the method
				// still returns null.
				task.notifyFinished(false);
			}
			catch(Exception ex)
			{
				IOUtil.logThrowable(ex,context);
			}

			rv=null;
		}

		return rv;
	}

	//---------------------------------------------------------------------------------------

	private void applyProgressFromServer(BookOpenTask task, JSONObject jsonObject, boolean interactive, boolean[] needLocalMods, long[] readingPeriod, boolean[] epubDisplaced, boolean[] pdfDisplaced, LinkedList<SyncTask> syncActions)
					throws JSONException
	{
		// PDF path. Local max progress ahead of the server sets epubDisplaced so it is sent;
		// otherwise the server maximum is queued. For example, local 0.4 and server 0.6 queue
		// setMaxProgress(0.6) and leave the flag false.
		Book book=task.getBook();
		ProgressModel progress=book.getPdfRenderer();
		final float serverMaxProgress=JsonUtils.getFloat(jsonObject,"readingPercentage");

		if (progress.getProgress()>serverMaxProgress)
			epubDisplaced[0]=true;

		else
		{
			epubDisplaced[0]=false;

			syncActions.add(new SyncTask()
			{
				@Override
				public void run()
				{
					progress.setMaxProgress(serverMaxProgress);
				}
			});
		}

		// Timestamps decide the current position: a newer server time queues the server position,
		// equal times need nothing, and an older server time marks local progress for sending.
		final long serverTimestamp=jsonObject.getLong("timestamp");
		final float serverProgress=JsonUtils.getFloat(jsonObject,"readingProgress");

		if (serverTimestamp>progress.getLastUpdate().getTime())
		{
			pdfDisplaced[0]=false;

			// With a success callback, a confirmation dialog is shown and the position is applied
			// only on confirm, followed by the callback; without one, it is applied straight away.
			syncActions.add(new SyncTask()
			{
				public void applyPosition()
				{
					progress.update(serverProgress,false,new Date(serverTimestamp));
				}

				@Override
				public void run()
				{
					if (task.getSuccessCallback()!=null)
					{
						Runnable runnable=new Runnable()
						{
							@Override
							public void run()
							{
								applyPosition();
								task.getSuccessCallback().run();
							}
						};

						ViewUtil.showConfirmDialog(context,AppResources.StringIds.confirm_reading_point_changed,runnable);
					}

					else
						applyPosition();
				}
			});
		}

		else if (serverTimestamp==progress.getLastUpdate().getTime())
			pdfDisplaced[0]=false;

		else
			pdfDisplaced[0]=true;

		// Queued after the progress updates so the persisted usage state includes them; it is
		// added on every branch.
		syncActions.add(new SyncTask()
		{
			@Override
			public void run()
			{
				book.writeUsageState(context);
			}
		});
	}

	//---------------------------------------------------------------------------------------

	public static void executeSyncActions(BookOpenTask task, LinkedList<SyncTask> syncActions)
	{
		// Actions run in the order they were queued; if one throws, the exception propagates and
		// the task is not marked finished.
		for(SyncTask actions:syncActions)
			actions.run();

		task.notifyFinished(true);
	}

	//---------------------------------------------------------------------------------------

	public JSONObject createDefaultSyncState(BookOpenTask task, long timestamp, boolean interactive, LinkedList<SyncTask> syncActions)
	{
		// Builds a server-shaped record with zero progress, empty lists and timestamp -1. For PDF,
		// any local update time above -1 is then newer, so local progress is marked for sending.
		JSONObject rv;

		try
		{
			// The literal uses unquoted keys, which the org.json parser accepts; the catch only
			// fires if this literal cannot be parsed.
			rv=new JSONObject("{ timestamp:-1,readingPercentage:0,readingProgress:0,readingPeriod:0,lastLinkRead:null,bookmarks:[],notes:[] }");
		}
		catch(JSONException e)
		{
			// Any parse failure of the fixed literal surfaces as this unchecked AppException.
			throw new AppException("INTERNAL ERROR");
		}

		return applySyncState(task,rv,timestamp,interactive,syncActions);
	}

	//---------------------------------------------------------------------------------------

	private JSONObject buildLocalPayload(BookOpenTask task, long readingPeriod, LinkedList<JSONObject> deletedBookmarks, LinkedList<Bookmark> bookmarks, LinkedList<JSONObject> deletedHighlights, LinkedList<Highlight> highlights, String readingRange)
					throws JSONException
	{
		// Reads the current local state rather than the flags, so the full position is sent
		// whichever flag triggered the payload. A book that is neither EPUB nor PDF yields an
		// empty object.
		Book book=task.getBook();
		BookChapter chapters=book.getEpubSession();
		JSONObject rv=new JSONObject();

		if (book.isEpub())
		{
			putReadingPosition(book.getRenderer(),chapters,readingPeriod,rv);
			putAnnotations(deletedBookmarks,bookmarks,deletedHighlights,highlights,chapters,rv);
			putReadingRange(readingRange,rv);
		}
		
		else if (book.isPdf())
		{
			putReadingProgress(book.getPdfRenderer(),rv);
		}

		return rv;
	}

	//---------------------------------------------------------------------------------------

	private void putReadingPosition(SessionProgress progress, BookChapter chapters, long readingPeriod, JSONObject jso) throws JSONException
	{
		// Position keys are written only when the session has an in-chapter text location;
		// otherwise the payload carries no position at all.
		ReadingSession session=progress.getSession();
		String chapterPath=session.getText();

		if (chapterPath!=null)
		{
			long tm=session.getDate().getTime();
			// Both progress values go through NumberUtils.round before sending.
			float maxProgress=NumberUtils.round(session.getMaxProgress());
			float progressp=NumberUtils.round(session.getCurrentProgress());
			// The session id is the chapter index; the chapter's resource path, without the local
			// prefix, identifies the chapter to the server.
			String chapterId=ApiClient.stripLocalPrefix(chapters.getItem(session.getId()).getResource().getPath());
			// lastLinkRead combines the chapter path, the in-chapter location and the text offset,
			// the same format applyReadingPointFromServer parses back.
			String lastLinkRead=BaseRecord.buildPointLocation(chapterId,chapterPath,session.getTextIndex());

			JsonUtils.put(jso,"timestamp",tm);
			JsonUtils.put(jso,"lastLinkRead",lastLinkRead);
			JsonUtils.put(jso,"readingPercentage",maxProgress);
			JsonUtils.put(jso,"readingProgress",progressp);
			JsonUtils.put(jso,"readingPeriod",readingPeriod);
		}
	}

	//---------------------------------------------------------------------------------------

	//Pdf
	private void putReadingProgress(ProgressModel progress, JSONObject jso) throws JSONException
	{
		// PDF payloads carry no lastLinkRead and no reading period.
		long tm=progress.getLastUpdate().getTime();
		float maxProgress=NumberUtils.round(progress.getProgress());
		float progressp=NumberUtils.round(progress.getCurrentProgress());

		JsonUtils.put(jso,"timestamp",tm);
		JsonUtils.put(jso,"readingPercentage",maxProgress);
		JsonUtils.put(jso,"readingProgress",progressp);
	}

	//---------------------------------------------------------------------------------------

	private void putAnnotations(LinkedList<JSONObject> deletedBookmarks, LinkedList<Bookmark> bookmarks, LinkedList<JSONObject> deletedHighlights, LinkedList<Highlight> highlights, BookChapter chapters, JSONObject jso) throws JSONException
	{
		// Deleted entries are the server's own JSON objects, marked DELETE and sent back. New
		// items are marked ADD, with lastUpdated as their identity key, because matching on both
		// sides is done by that time.
		JSONArray jsonArray=new JSONArray();

		for(JSONObject jsonObject:deletedBookmarks)
		{
			JsonUtils.put(jsonObject,"operation","DELETE");
			JsonUtils.put(jsonObject,"percentage","0");
			jsonArray.put(jsonObject);
		}

		for(Bookmark bookmark:bookmarks)
		{
			JSONObject jsonObject=new JSONObject();
			JsonUtils.put(jsonObject,"operation","ADD");
			long lastUpdated=bookmark.getDate().getTime();
			String locationHref=bookmark.getText();
			int locationOffset=bookmark.getTextIndex();
			// Same chapter-path plus location plus offset format that putReadingPosition uses for
			// lastLinkRead.
			String pointerLocation=BaseRecord.buildPointLocation(ApiClient.stripLocalPrefix(chapters.getItem(bookmark.getId()).getResource().getPath()),locationHref,locationOffset);
			JsonUtils.put(jsonObject,"lastUpdated",lastUpdated);
			JsonUtils.put(jsonObject,"path",pointerLocation);
			jsonArray.put(jsonObject);
		}

		JsonUtils.put(jso,"bookmarks",jsonArray);

		jsonArray=new JSONArray();

		for(JSONObject jsonHighlight:deletedHighlights)
		{
			JsonUtils.put(jsonHighlight,"operation","DELETE");
			JsonUtils.put(jsonHighlight,"text","blah blah");
			if(!jsonHighlight.isNull("note")) JsonUtils.put(jsonHighlight,"note","blah blah"); //highlight with note
			jsonArray.put(jsonHighlight);
		}

		for(Highlight highlight:highlights)
		{
			JSONObject jsonHighlight=new JSONObject();
			JsonUtils.put(jsonHighlight,"operation","ADD");
			long lastUpdated=highlight.getDate().getTime();
			// The highlight id is the chapter index used to look up the chapter resource.
			int chapterIndex=highlight.getId();
			String startLocation=highlight.getStartLocation();
			int startOffset=highlight.getStartOffset();
			String endLocation=highlight.getEndLocation();
			int endOffset=highlight.getEndOffset();
			String chapterHref=ApiClient.stripLocalPrefix(chapters.getItem(chapterIndex).getResource().getPath());
			// Both ends use the same chapter href, taken from the highlight's chapter index.
			String highlightLocation=BaseRecord.buildHighlightLocation(chapterHref,startLocation,startOffset,chapterHref,endLocation,endOffset);
			String highlightText=highlight.getLabel();
			String highlightNote = highlight.getNote();

			JsonUtils.put(jsonHighlight,"lastUpdated",lastUpdated);
			JsonUtils.put(jsonHighlight,"path",highlightLocation);
			JsonUtils.put(jsonHighlight,"text",highlightText);
			JsonUtils.put(jsonHighlight,"note",highlightNote,true);

			jsonArray.put(jsonHighlight);
		}

		JsonUtils.put(jso,"notes",jsonArray);
	}

	//---------------------------------------------------------------------------------------

	public JSONObject postMetadata(String isbn, JSONObject payload)
	{
		// The ISBN goes in the query and the whole payload as one serialized "metadata" body
		// parameter; the response is parsed like fetchMetadata's.
		LinkedList<QueryParam> queryParams=new LinkedList<QueryParam>();

		queryParams.add(new QueryParam("isbn",isbn));

		LinkedList<QueryParam> bodyParams=new LinkedList<QueryParam>();

		bodyParams.add(new QueryParam("metadata",payload.toString()));

		String responseText=ApiClient.request(context,"/book/metadata",queryParams,true,bodyParams);
		JSONObject rv;

		try
		{
			rv=new JSONObject(responseText);
		}
		catch(JSONException e)
		{
			throw new AppException(e);
		}

		return rv;
	}

	//---------------------------------------------------------------------------------------

	public interface SyncTask extends Runnable
	{
	}

	//---------------------------------------------------------------------------------------

	private void applyReadingPointFromServer(final BookOpenTask task, JSONObject jsonObject, final boolean interactive, boolean[] needLocalMods, long[] readingPeriod, boolean[] epubDisplaced, boolean[] pdfDisplaced, LinkedList<SyncTask> syncActions)
					throws JSONException
	{
		// EPUB path for reading time, max progress and the current reading point. The server point
		// wins when it is newer or when the local session has no text location; otherwise
		// pdfDisplaced marks the local point for sending.
		final Book book=task.getBook();
		Publication publication=book.getFormatInfo();
		final ReadingSession session=book.getRenderer().getSession();

		// Positive elapsed time is reported as readingPeriod; the queued reset clears it once the
		// queue runs.
		if (session.getElapsedMillis()>0)
		{
			needLocalMods[0]=true;
			readingPeriod[0]=session.getElapsedMillis();

			syncActions.add(new SyncTask()
			{
				@Override
				public void run()
				{
					session.resetElapsedMillis();
				}
			});
		}

		else
			needLocalMods[0]=false;

		// Same max-progress rule as the PDF path: local ahead is sent, otherwise the server value
		// is queued.
		final float serverMaxProgress=JsonUtils.getFloat(jsonObject,"readingPercentage");

		if (session.getMaxProgress()>serverMaxProgress)
			epubDisplaced[0]=true;

		else
		{
			epubDisplaced[0]=false;

			syncActions.add(new SyncTask()
			{
				@Override
				public void run()
				{
					session.setMaxProgress(serverMaxProgress);
				}
			});
		}

		final long serverTimestamp=jsonObject.getLong("timestamp");
		String serverLastLinkRead=JsonUtils.getString(jsonObject,"lastLinkRead");

		// Stripping before re-adding guarantees lastLinkRead ends up with exactly one local
		// prefix, whether or not the server echoed it.
		if (ApiClient.isLocalPath(serverLastLinkRead))
			serverLastLinkRead=ApiClient.stripLocalPrefix(serverLastLinkRead);

		final String lastLinkRead=ApiClient.addLocalPrefix(serverLastLinkRead);

		// A null lastLinkRead skips to the timestamp comparisons below, so equal times still need
		// nothing and an older server time still marks local data.
		if (lastLinkRead!=null && (serverTimestamp>session.getDate().getTime() || session.getText()==null))
		{
			pdfDisplaced[0]=false;
			final float serverProgress=JsonUtils.getFloat(jsonObject,"readingProgress");
			final String[] chapterId=new String[1];
			final String[] chapterHref=new String[1];
			final int[] chapterOffset=new int[1];
			BaseRecord.parsePointLocation(lastLinkRead,chapterId,chapterHref,chapterOffset);

			final Chapter chp=publication.getChapter(chapterId[0]);

			// A chapter unknown to this publication aborts the whole sync through applySyncState's
			// catch, which reports failure.
			if (chp==null)
				throw new AppException("Not found chapter:"+chapterId[0]);

			syncActions.add(new SyncTask()
			{
				// If the session already sits at the server's href and offset, the point is
				// applied without asking the user.
				protected boolean isAtReadingPoint()
				{
					int offset=chapterOffset[0];

					return (chapterHref[0].equals(session.getText()) && offset==session.getTextIndex());
				}

				@Override
				public void run()
				{
					final Runnable runnable=new Runnable()
					{
						@Override
						public void run()
						{
							// Moves the session to the server chapter index, time, location and
							// progress.
							session.restore(chp.getIndex(),new Date(serverTimestamp),0,chapterHref[0],chapterOffset[0],serverProgress,false);
							task.getBook().setLastUseDate(new Date());
						}
					};

					if (interactive)
					{
						// The interactive path assumes the task's activity is an
						// EpubReaderActivity.
						final EpubReaderActivity readerActivity=(EpubReaderActivity)task.getActivity();

						if (isAtReadingPoint())
							runnable.run();

						else
						{
							// On acceptance the point is applied, the current page is redrawn at
							// it and the accepted event is tracked.
							final Runnable goToReadingPointCallback=new Runnable()
							{
								@Override
								public void run()
								{
									runnable.run();

									readerActivity.getReaderView().getEpubReaderAreaMgr().getReadPager().showCurrentPage();

									AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context),AppResources.StringIds.analytics_event_reader,AppResources.StringIds.analytics_event_reader_go_to_reading_point,AppResources.StringIds.analytics_event_reader_go_to_reading_point_accepted);
								}
							};

							// Rejection only tracks the event; the local reading point stays, and
							// the server one is dropped for this sync.
							final Runnable cancelCallback=new Runnable()
							{
								@Override
								public void run()
								{
									AnalyticsTracker.trackEvent(context, ShopConfig.getInstance(context),AppResources.StringIds.analytics_event_reader,AppResources.StringIds.analytics_event_reader_go_to_reading_point,AppResources.StringIds.analytics_event_reader_go_to_reading_point_rejected);
								}
							};

							ViewUtil.showDialog(context,context.getString(AppResources.StringIds.are_you_sure),context.getString(AppResources.StringIds.confirm_reading_point_changed),context.getString(AppResources.StringIds.confirm),context.getString(AppResources.StringIds.cancel),null,goToReadingPointCallback,cancelCallback,null,null,true);
						}
					}

					else
						runnable.run();
				}
			});
		}

		else if (serverTimestamp==session.getDate().getTime())
			pdfDisplaced[0]=false;

		else
			pdfDisplaced[0]=true;

		// Persists usage state after any queued position changes, on every branch.
		syncActions.add(new SyncTask()
		{
			@Override
			public void run()
			{
				book.writeUsageState(context);
			}
		});
	}

	//---------------------------------------------------------------------------------------

	private void applyAnnotationsFromServer(final BookOpenTask task, JSONObject jsonObject, final long serverTimestamp, LinkedList<JSONObject> deletedBookmarks, final LinkedList<Bookmark> bookmarks, LinkedList<JSONObject> deletedHighlights, final LinkedList<Highlight> highlights, final boolean interactive, LinkedList<SyncTask> syncActions)
					throws JSONException
	{
		// Matches server and local annotations by their lastUpdated time. A server item with a
		// local twin and a non-local path is already in sync; a time in the pending set is sent
		// back for deletion; anything else is imported. An imported item whose path had the local
		// prefix is also deleted on the server and re-sent as ADD.
		final LinkedList<Bookmark> serverBookmarks=new LinkedList<Bookmark>();
		final LinkedList<Bookmark> staleBookmarks=new LinkedList<Bookmark>();
		final LinkedList<Highlight> serverHighlights=new LinkedList<Highlight>();
		final LinkedList<Highlight> staleHighlights=new LinkedList<Highlight>();
		final Activity activity=task.getActivity();
		final Book book=task.getBook();
		final BookAnnotations annotations=book.getUserData();
		Publication publication=book.getFormatInfo();
		// Time of the last sync; local items missing from the server are judged against it.
		long timestamp=annotations.getTimestamp();
		Map<Long,Bookmark> existentBookmarks=annotations.getBookmarksByTime();
		// Pending times come from the bookmark storage file plus the times collectTimes gathers
		// from the current bookmarks.
		HashSet<Long> pendingBookmarks=BookmarkStorage.loadTimeSet(book,context);
		BaseRecord.collectTimes(annotations.getBookmarks(),pendingBookmarks);
		JSONArray jsonArray=jsonObject.getJSONArray("bookmarks");

		for(int i=0;i<jsonArray.length();i++)
		{
			JSONObject jsonBookmark=jsonArray.getJSONObject(i);
			long lastUpdated=jsonBookmark.getLong("lastUpdated");
			Bookmark existentBookmark=existentBookmarks.get(lastUpdated);

			// Matched entries are removed from the map so only unmatched local bookmarks remain
			// for the loop below.
			if (existentBookmark!=null && !ApiClient.isLocalPath(jsonBookmark.getString("path")))
				existentBookmarks.remove(lastUpdated);

			else if (pendingBookmarks!=null && pendingBookmarks.contains(lastUpdated))
				deletedBookmarks.add(jsonBookmark);

			else
			{
				boolean localItem=false;
				String pointerLocation=JsonUtils.getString(jsonBookmark,"path");

				if (ApiClient.isLocalPath(pointerLocation))
				{
					deletedBookmarks.add(jsonBookmark);
					pointerLocation=ApiClient.stripLocalPrefix(pointerLocation);
					localItem=true;
				}

				pointerLocation=ApiClient.addLocalPrefix(pointerLocation);

				Bookmark newBookmark=new Bookmark(annotations.nextId());
				String[] chapterId=new String[1];
				String[] chapterHref=new String[1];
				int[] chapterOffset=new int[1];

				BaseRecord.parsePointLocation(pointerLocation,chapterId,chapterHref,chapterOffset);

				Chapter chp=publication.getChapter(chapterId[0]);

				// Bookmarks pointing at chapters this publication lacks are silently skipped.
				if (chp!=null)
				{
					newBookmark.restore(chp.getIndex(),new Date(lastUpdated),chapterHref[0],chapterOffset[0]);
					serverBookmarks.add(newBookmark);

					if (localItem)
						bookmarks.add(newBookmark);
				}
			}
		}

		// Unmatched local bookmarks at or before the last sync time were removed on the server and
		// are dropped locally; newer ones are sent. For example, with last sync at 1000, one at
		// 900 is removed and one at 1200 is sent. Bookmarks with no text location are neither
		// removed nor sent.
		for(Map.Entry<Long,Bookmark> entry:existentBookmarks.entrySet())
		{
			Bookmark bookmark=entry.getValue();

			if (bookmark.getDate().getTime()<=timestamp)
				staleBookmarks.add(bookmark);

			else if (bookmark.getText()==null)
				continue;

			else
				bookmarks.add(bookmark);
		}

		// Same matching as bookmarks, using the note storage file for pending times.
		Map<Long,Highlight> existentHighlights=annotations.getHighlightsByTime();
		HashSet<Long> pendingHighlights=NoteStorage.loadTimeSet(book,context);
		BaseRecord.collectTimes(annotations.getHighlights(),pendingHighlights);
		jsonArray=jsonObject.getJSONArray("notes");

		for(int i=0;i<jsonArray.length();i++)
		{
			JSONObject jsonHighlight=jsonArray.getJSONObject(i);
			long lastUpdated=jsonHighlight.getLong("lastUpdated");
			Highlight existentNote=existentHighlights.get(lastUpdated);

			if (existentNote!=null && !ApiClient.isLocalPath(jsonHighlight.getString("path")))
				existentHighlights.remove(lastUpdated);

			else if (pendingHighlights!=null && pendingHighlights.contains(lastUpdated))
				deletedHighlights.add(jsonHighlight);

			else
			{
				boolean localItem=false;
				String highlightLocation=JsonUtils.getString(jsonHighlight,"path");

				if (ApiClient.isLocalPath(highlightLocation))
				{
					deletedHighlights.add(jsonHighlight);
					highlightLocation=ApiClient.stripLocalPrefix(highlightLocation);
					localItem=true;
				}

				highlightLocation=ApiClient.addLocalPrefix(highlightLocation);

				String highlightText=JsonUtils.getString(jsonHighlight,"text");
				String highlightNote=JsonUtils.getString(jsonHighlight,"note");
				String[] chapterId=new String[1];
				String[] chapterHref=new String[1];
				int[] chapterOffset=new int[1];

				// The same location string is parsed twice: parseHighlight yields the start and
				// parseBookmark the end passed to setValues.
				BaseRecord.parseHighlight(highlightLocation,chapterId,chapterHref,chapterOffset);

				String[] chapterId2=new String[1];
				String[] chapterHref2=new String[1];
				int[] chapterOffset2=new int[1];

				BaseRecord.parseBookmark(highlightLocation,chapterId2,chapterHref2,chapterOffset2);

				Highlight highlight=new Highlight(annotations.nextId());
				Chapter chp=publication.getChapter(chapterId[0]);

				if (chp!=null)
				{
					highlight.setValues(chp.getIndex(),new Date(lastUpdated),chapterHref[0],chapterOffset[0],chapterHref2[0],chapterOffset2[0],highlightText,highlightNote);

					serverHighlights.add(highlight);

					if (localItem)
						highlights.add(highlight);
				}
			}
		}

		for(Map.Entry<Long,Highlight> entry:existentHighlights.entrySet())
		{
			Highlight highlight=entry.getValue();

			// Unlike bookmarks, highlights have no null-text skip: every newer unmatched highlight
			// is sent.
			if (highlight.getDate().getTime()<=timestamp)
				staleHighlights.add(highlight);

			else
				highlights.add(highlight);
		}

		// The queued merge stores the server timestamp, applies imports and removals, saves the
		// annotations and deletes both pending files. In the reader it then refreshes the affected
		// pages.
		syncActions.add(new SyncTask()
		{
			@Override
			public void run()
			{
				annotations.setTimestamp(serverTimestamp);

				for(Bookmark bookmark:serverBookmarks)
					annotations.updateBookmark(bookmark);

				for(Bookmark bookmark:staleBookmarks)
					annotations.removeBookmark(bookmark);

				for(Highlight highlight:serverHighlights)
					annotations.updateHighlight(highlight);

				for(Highlight highlight:staleHighlights)
					annotations.removeHighlight(highlight);

				BookSyncStorage storage=new BookSyncStorage(context);

				storage.save(annotations);
				// Pending-time files are deleted only after the merged annotations are saved.
				BookmarkStorage.deleteFile(book,context);
				NoteStorage.deleteFile(book,context);

				if (interactive)
				{
					EpubReaderActivity readerActivity=(EpubReaderActivity)activity;
					EpubReadPager readPager=readerActivity.getReaderView().getEpubReaderAreaMgr().getReadPager();
					// Grouping by chapter index lets each chapter page receive one replace or add
					// call.
					MultiValueMap<Integer,Bookmark> bookmarksMap=new MultiValueMap<Integer,Bookmark>();

					for(Bookmark bookmark:staleBookmarks)
						bookmarksMap.put(bookmark.getId(),bookmark);

					for(Map.Entry<Integer,LinkedList<Bookmark>> entry:bookmarksMap.getMap().entrySet())
						readPager.replaceHighlights(entry.getKey(),entry.getValue());

					bookmarksMap=new MultiValueMap<Integer,Bookmark>();

					for(Bookmark bookmark:serverBookmarks)
						bookmarksMap.put(bookmark.getId(),bookmark);

					for(Map.Entry<Integer,LinkedList<Bookmark>> entry:bookmarksMap.getMap().entrySet())
						readPager.addHighlights(entry.getKey(),entry.getValue());

					MultiValueMap<Integer,Highlight> highlightsMap=new MultiValueMap<Integer,Highlight>();

					for(Highlight highlight:staleHighlights)
						highlightsMap.put(highlight.getId(),highlight);

					for(Map.Entry<Integer,LinkedList<Highlight>> entry:highlightsMap.getMap().entrySet())
						readPager.replaceNotes(entry.getKey(),entry.getValue());

					highlightsMap=new MultiValueMap<Integer,Highlight>();

					for(Highlight highlight:serverHighlights)
						highlightsMap.put(highlight.getId(),highlight);

					for(Map.Entry<Integer,LinkedList<Highlight>> entry:highlightsMap.getMap().entrySet())
						readPager.addNotes(entry.getKey(),entry.getValue());
				}
			}
		});
	}

	//---------------------------------------------------------------------------------------

	private static String resolveReadingRange(BookOpenTask task, LinkedList<SyncTask> syncActions, final Context context)
	{
		final Book book=task.getBook();
		// Uses the book's own data store as the source of in-memory ranges.
		String readingRange=buildReadingRange(book,book.getDataStore(),syncActions,context);

		return readingRange;
	}

	//---------------------------------------------------------------------------------------

	public static String buildReadingRange(final Book book, final HighlightList dataStore, LinkedList<SyncTask> syncActions, final Context context)
	{
		// Merges the ranges stored for the book with any in-memory ranges. A null or empty result
		// returns "", which tells applySyncState there is nothing to send.
		String existentRange=book.readReadingRanges(context);

		if (dataStore!=null)
		{
			LinkedList<ScrollPosition> highlightRanges=dataStore.getRanges();

			existentRange=HighlightList.appendRanges(existentRange,highlightRanges);
		}

		String rv=null;

		if (existentRange==null || existentRange.isEmpty())
			rv="";

		else
		{
			rv=existentRange;

			// Both range sources are cleared only when the queue runs, so they remain if the sync
			// fails before that.
			syncActions.add(new SyncTask()
			{
				@Override
				public void run()
				{
					if (dataStore!=null)
						dataStore.clearRanges();

					book.deleteReadingRanges(context);
				}
			});
		}

		return rv;
	}

	//---------------------------------------------------------------------------------------

	private static void putReadingRange(String readingRange, JSONObject jsonReaderInfo) throws JSONException
	{
		// The merged range string is sent as is under "readingRange".
		JsonUtils.put(jsonReaderInfo,"readingRange",readingRange);
	}

	//---------------------------------------------------------------------------------------

	public JSONObject postMetadatas(JSONObject jsonBooks)
	{
		LinkedList<QueryParam> bodyParams=new LinkedList<QueryParam>();

		// Batch form: several books go in one "metadatas" body parameter, with no ISBN query.
		bodyParams.add(new QueryParam("metadatas",jsonBooks.toString()));

		String responseText=ApiClient.request(context,"/book/metadata",null,true,bodyParams);
		JSONObject rv;

		try
		{
			rv=new JSONObject(responseText);
		}
		catch(JSONException e)
		{
			throw new AppException(e);
		}

		return rv;
	}
}
