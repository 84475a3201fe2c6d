/*
 * A list of books that adds filtering, persistence and download tracking. Filters work on a
 * snapshot from getBooksCopy, so the library itself is not changed while it is scanned. saveBooks
 * writes every book's JSON under "bookList" to a file in the user directory, and loadBooks
 * replaces the list's contents from that file. removeBook deletes a book's directory and can save
 * right away. Download tasks live in a separate list, and every access to it is synchronized on
 * that list.
 */
package com.beldaza.reader.core.model;

import android.content.Context;

import com.beldaza.reader.core.download.BookDownloadTask;
import com.beldaza.reader.core.util.AppException;
import com.beldaza.reader.core.util.BookEntry;
import com.beldaza.reader.core.util.JsonUtils;

import java.io.File;
import java.util.LinkedList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class BookLibrary extends LinkedList<Book>
{
    /**
     * Must be set through setBookOnReader before getBookOnReader is called, which otherwise throws
     * NullPointerException.
     */
    private Book bookOnReader;
    private File userBooksFile;
    private File booksDirectory;
    private LinkedList<BookDownloadTask> activeSessions = new LinkedList<BookDownloadTask>();

    public void setBookOnReader(Book bookOnReader)
    {
        this.bookOnReader = bookOnReader;
    }

    public Book getBookOnReader()
    {
        if (bookOnReader == null)
        {
            throw new NullPointerException("Avoid call getBookOnReader before setBookOnReader is called from Book.setOnReader");
        }
        return bookOnReader;
    }

    /**
     * A shallow copy: the Book objects are shared and only the list is new. Callers can remove
     * books from the library while iterating the copy without a ConcurrentModificationException.
     */
    public LinkedList<Book> getBooksCopy()
    {
        {
            LinkedList<Book> copy = new LinkedList<Book>();
            copy.addAll(this);
            return copy;
        }
    }

    /**
     * Keeps a book only if it is being read and is neither filed, expired nor almost complete.
     */
    public LinkedList<Book> getActiveBooks()
    {
        LinkedList<Book> all = getBooksCopy();
        LinkedList<Book> active = new LinkedList<Book>();

        for (Book book : all)
        {
            if (!book.isReading())
            {
                continue;
            }
            if (book.isFiled())
            {
                continue;
            }
            if (book.isExpired())
            {
                continue;
            }
            if (book.isAlmostComplete())
            {
                continue;
            }
            active.add(book);
        }
        return active;
    }

    /**
     * Starts from every book, then drops those that are expired, do not match the query, or can
     * transition to the given state. The rest are returned.
     */
    public LinkedList<Book> getBooksExcluding(String query, int filedOrCompleteState)
    {
        LinkedList<Book> all = getBooksCopy();
        LinkedList<Book> remaining = new LinkedList<Book>();
        // Removals happen on this second list while the loop walks the snapshot; the continue
        // after each removal stops a book from being removed twice.
        remaining.addAll(all);

        for (Book book : all)
        {
            if (book.isExpired())
            {
                remaining.remove(book);
                continue;
            }
            if (book.doesNotMatchQuery(query))
            {
                remaining.remove(book);
                continue;
            }
            if (book.canTransitionTo(filedOrCompleteState))
            {
                remaining.remove(book);
                continue;
            }
        }
        return remaining;
    }

    public LinkedList<Book> getVisibleBooks()
    {
        return getBooksExcluding(null, 9);
    }

    /**
     * True as soon as any book comes from a subscription; an empty library gives false.
     */
    public boolean hasPendingBooks()
    {
        for (Book book : this)
        {
            if (book.isFromSubscription())
            {
                return true;
            }
        }
        return false;
    }

    /**
     * Iterates a copy because removeBook takes file-source books out of this list. Each removal
     * skips its own save, and one saveBooks runs at the end, only if something was removed.
     */
    public void processPendingBooks(Context context)
    {
        boolean sync = false;
        for (Book book : getBooksCopy())
        {
            if (book.isStoreSource())
            {
                book.setState(1, false, context);
            }
            else if (book.isFileSource())
            {
                removeBook(context, book, false);
                sync = true;
            }
        }
        if (sync)
        {
            saveBooks(context);
        }
    }

    /**
     * The directory is deleted before the book leaves the list. With save false the caller must
     * call saveBooks later, or the file keeps listing the book.
     */
    public void removeBook(Context context, Book book, boolean save)
    {
        book.deleteBookDir(context);
        remove(book);
        if (save)
        {
            saveBooks(context);
        }
    }

    /**
     * Saves once after all removals, even when the given list is empty.
     */
    public void removeBooks(LinkedList<? extends Book> books, Context context)
    {
        for (Book book : books)
        {
            removeBook(context, book, false);
        }
        saveBooks(context);
    }

    /**
     * Entries whose book is null are skipped. Each other book is synced with its entry's source
     * and returned, but it is not added to the library here.
     */
    public LinkedList<Book> restoreBooks(LinkedList<BookEntry<Book>> selected, Context context)
    {
        LinkedList<Book> restored = new LinkedList<Book>();
        for (BookEntry<Book> entry : selected)
        {
            Book book = entry.getBook();
            if (book != null)
            {
                book.syncWith(entry.getSource(), context);
                restored.add(book);
            }
        }
        return restored;
    }

    /**
     * The whole file is rewritten from the current list, and a JSONException is wrapped in the
     * unchecked AppException.
     */
    public void saveBooks(Context context)
    {
        try
        {
            JSONArray array = new JSONArray();
            for (Book book : this)
            {
                array.put(book.toJson());
            }
            JSONObject json = new JSONObject();
            JsonUtils.put(json, "bookList", array);
            JsonUtils.writeFile(getBookListFile(context), json);
        }
        catch (JSONException e)
        {
            throw new AppException(e);
        }
    }

    /**
     * Saves each book's own data before adding it. The book list file is not rewritten, so
     * saveBooks is needed to persist the new membership.
     */
    public void addBooks(LinkedList<? extends Book> books, Context context)
    {
        for (Book book : books)
        {
            book.saveAll(context);
            add(book);
        }
    }

    /**
     * Calls saveAll on every book; the list file itself is not written.
     */
    public void persistBookStates(Context context)
    {
        for (Book book: this)
            book.saveAll(context);
    }

    /**
     * The array is read before clear(), so a file without "bookList" throws JSONException and
     * leaves the current list untouched. An entry that is malformed or fails to load is logged and
     * skipped, and the rest still load.
     */
    public void loadBooks(Context context) throws JSONException
    {
        File file = getBookListFile(context);
        JSONObject json = JsonUtils.readFile(file);
        JSONArray array = json.getJSONArray("bookList");
        clear();
        for (int i = 0; i < array.length(); i++)
        {
            try
            {
                JSONObject item = array.getJSONObject(i);
                Book book = new Book(item);
                book.loadFromDisk(context);
                add(book);
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * Cached on first call, and later calls return the same file without asking User again.
     */
    public File getBookListFile(Context context)
    {
        if (userBooksFile != null)
        {
            return userBooksFile;
        }
        userBooksFile = new File(User.getInstance().getUserDir(context), "user_books.txt");
        return userBooksFile;
    }

    /**
     * Cached after the first call. mkdir creates only the last directory level, and its result is
     * ignored.
     */
    public File getBooksDirectory(Context context)
    {
        if (booksDirectory != null)
        {
            return booksDirectory;
        }
        String path = User.getInstance().getUserDir(context).getAbsolutePath();
        booksDirectory = new File(path + '/' + "books");
        if (!booksDirectory.exists())
        {
            booksDirectory.mkdir();
        }
        return booksDirectory;
    }

    /**
     * Counts by iterating under the lock, which gives the same number as the list's size.
     */
    public int getActiveSessionCount()
    {
        synchronized (activeSessions)
        {
            int count = 0;
            for (BookDownloadTask task : activeSessions)
            {
                count++;
            }
            return count;
        }
    }

    /**
     * Clears the open-after-download flag on every tracked task; the tasks keep running and stay
     * in the list.
     */
    public void resetActiveSessions()
    {
        synchronized (activeSessions)
        {
            for (BookDownloadTask task : activeSessions)
            {
                task.setOpenAfterDownload(false);
            }
        }
    }

    public void addActiveSession(BookDownloadTask task)
    {
        synchronized (activeSessions)
        {
            activeSessions.add(task);
        }
    }

    public void removeActiveSession(BookDownloadTask task)
    {
        synchronized (activeSessions)
        {
            activeSessions.remove(task);
        }
    }

    /**
     * Cancels every tracked task; none is removed from the list here.
     */
    public void refreshActiveSessions()
    {
        synchronized (activeSessions)
        {
            for (BookDownloadTask task : activeSessions)
            {
                task.cancel();
            }
        }
    }

    /**
     * Tasks are matched by identity (==), and only the first task for the book is cancelled.
     */
    public void stopSessionForBook(Book b)
    {
        synchronized (activeSessions)
        {
            for (BookDownloadTask task : activeSessions)
            {
                if (task.getBook() == b)
                {
                    task.cancel();
                    break;
                }
            }
        }
    }

    public boolean hasSessionForBook(Book b)
    {
        synchronized (activeSessions)
        {
            for (BookDownloadTask task : activeSessions)
            {
                if (task.getBook() == b)
                {
                    return true;
                }
            }
            return false;
        }
    }

    /**
     * Returns null when no task holds that exact book object.
     */
    public BookDownloadTask getSessionForBook(Book b)
    {
        synchronized (activeSessions)
        {
            for (BookDownloadTask task : activeSessions)
            {
                if (task.getBook() == b)
                {
                    return task;
                }
            }
            return null;
        }
    }
}
