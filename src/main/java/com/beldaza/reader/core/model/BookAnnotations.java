/*
 * Holds one book's bookmarks and highlights in multi-value maps keyed by record id. The update
 * methods add a record and the remove methods take it out again. A removed record is appended to
 * the bookmarks or highlights list, so those lists collect removals until cleared. Each change
 * sets the dirty flag. indexByTime rebuilds a map from millisecond date to record, and
 * resetPositions clears layout values without removing anything.
 */
package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.MultiValueMap;

import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

public class BookAnnotations
{
    protected long timestamp = 0;
    protected MultiValueMap<Integer, Bookmark> bookmarkMap = new MultiValueMap<Integer, Bookmark>();
    protected MultiValueMap<Integer, Highlight> highlightMap = new MultiValueMap<Integer, Highlight>();

    /**
     * nextId pre-increments, so the first id handed out is 1.
     */
    protected int idCounter = 0;
    protected boolean dirty = false;
    protected LinkedList<Bookmark> bookmarks = new LinkedList<Bookmark>();
    protected LinkedList<Highlight> highlights = new LinkedList<Highlight>();
    protected Book book;

    public BookAnnotations(Book book)
    {
        this.book = book;
    }

    public Book getBook()
    {
        return book;
    }

    public boolean isDirty()
    {
        return dirty;
    }

    public void setDirty(boolean dirty)
    {
        this.dirty = dirty;
    }

    public long getTimestamp()
    {
        return timestamp;
    }

    public void setTimestamp(long timestamp)
    {
        this.timestamp = timestamp;
    }

    /**
     * Sets every highlight's position to 0 and anchor to -1, and every bookmark's offset to -1;
     * the records stay in the maps.
     */
    public void resetPositions()
    {
        for (Iterator<Map.Entry<Integer, LinkedList<Highlight>>> i = getHighlightMap().getMap().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Integer, LinkedList<Highlight>> entry = i.next();
            for (Highlight highlight : entry.getValue())
            {
                highlight.resetPosition();
            }
        }
        for (Iterator<Map.Entry<Integer, LinkedList<Bookmark>>> i = getBookmarkMap().getMap().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Integer, LinkedList<Bookmark>> entry = i.next();
            for (Bookmark bookmark : entry.getValue())
            {
                bookmark.resetOffset();
            }
        }
    }

    public MultiValueMap<Integer, Bookmark> getBookmarkMap()
    {
        return bookmarkMap;
    }

    public LinkedList<Bookmark> getBookmarks()
    {
        return bookmarks;
    }

    public void clearBookmarks()
    {
        bookmarks.clear();
    }

    /**
     * Returns null while the map is empty; otherwise the lookup goes to MultiValueMap.get with the
     * given key, matched against the ids used by updateBookmark.
     */
    public LinkedList<Bookmark> getBookmarksAt(int position)
    {
        return (bookmarkMap.getMap().isEmpty()) ? null : bookmarkMap.get(position);
    }

    public void clearBookmarkMap()
    {
        bookmarkMap.clear();
    }

    /**
     * Removes the entry stored under the bookmark's id and appends the bookmark to the bookmarks
     * list, so the list from getBookmarks grows with each removal.
     */
    public void removeBookmark(Bookmark bookmark)
    {
        bookmarkMap.remove(bookmark.getId(), bookmark);
        bookmarks.add(bookmark);
        setDirty(true);
    }

    /**
     * The parameter shadows the field: the loop walks the argument, while each removeBookmark call
     * appends to the field list.
     */
    public void removeBookmarks(LinkedList<Bookmark> bookmarks)
    {
        for (Bookmark bookmark : bookmarks)
        {
            removeBookmark(bookmark);
        }
    }

    public boolean updateBookmark(Bookmark bookmark)
    {
        // Bookmarks without text are not stored
        if (bookmark.getText() == null)
        {
            return false;
        }
        bookmarkMap.put(bookmark.getId(), bookmark);
        setDirty(true);
        return true;
    }

    public Map<Long, Bookmark> getBookmarksByTime()
    {
        return indexByTime(bookmarkMap);
    }

    public int nextId()
    {
        return ++idCounter;
    }

    public MultiValueMap<Integer, Highlight> getHighlightMap()
    {
        return highlightMap;
    }

    public LinkedList<Highlight> getHighlights()
    {
        return highlights;
    }

    public void clearHighlights()
    {
        highlights.clear();
    }

    public LinkedList<Highlight> getHighlightsAt(int position)
    {
        return (highlightMap.getMap().isEmpty()) ? null : highlightMap.get(position);
    }

    public void clearHighlightMap()
    {
        highlightMap.clear();
    }

    public void removeHighlight(Highlight highlight)
    {
        highlightMap.remove(highlight.getId(), highlight);
        highlights.add(highlight);
        setDirty(true);
    }

    public void removeHighlights(LinkedList<Highlight> highlights)
    {
        for (Highlight highlight : highlights)
        {
            removeHighlight(highlight);
        }
    }

    public void updateHighlight(Highlight highlight)
    {
        // The constructor sets the order and reset returns it to 0. A highlight whose order is 0
        // is refused with AppException before anything is stored.
        if (highlight.getOrder() == 0)
        {
            throw new AppException("INTERNAL ERROR");
        }
        highlightMap.put(highlight.getId(), highlight);
        setDirty(true);
    }

    public Map<Long, Highlight> getHighlightsByTime()
    {
        return indexByTime(highlightMap);
    }

    /**
     * If two records share the same millisecond time, the one visited later replaces the earlier
     * one, so the result can hold fewer entries than the multi-map.
     */
    private static <T extends BaseRecord> Map<Long, T> indexByTime(MultiValueMap<Integer, T> multiMap)
    {
        Map<Long, T> map = new HashMap<Long, T>();
        for (Iterator<Map.Entry<Integer, LinkedList<T>>> i = multiMap.getMap().entrySet().iterator(); i.hasNext();)
        {
            Map.Entry<Integer, LinkedList<T>> entry = i.next();
            for (T note : entry.getValue())
            {
                map.put(note.getDate().getTime(), note);
            }
        }
        return map;
    }
}
