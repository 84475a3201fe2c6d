package com.beldaza.reader.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.core.booklanguage.CoverBitmapTask;
import com.beldaza.reader.core.model.Book;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;

/**
 * Base for book adapters. Subclasses set context and books and implement bindView. Cover state is
 * keyed by list position, not by book.
 */
public abstract class BaseBookAdapter extends BaseAdapter {

    /**
     * The model book list
     */
    protected List<Book> books;

    /**
     * The application context
     */
    protected Context context;

    /**
     * Saves the loaded cover status
     */
    protected HashMap<Integer, Boolean> coverLoaded = new HashMap<>();

    /**
     * The pending cover loading task
     */
    protected HashMap<Integer, CoverBitmapTask> pendingCoverTasks = new HashMap<>();

    /**
     * Shown in coverImage until a real cover is set for that position.
     */
    protected Drawable placeholderDrawable = new ColorDrawable(Color.TRANSPARENT);

    public BaseBookAdapter() {
    }

    /**
     * The number of items in the adapter
     *
     * @return the entry count
     */
    @Override
    public int getCount() {
        // A null list counts as empty.
        return books != null ? books.size() : 0;
    }

    /**
     * Returns the item at a position
     *
     * @param position the position
     * @return the book at that position
     */
    @Override
    public Object getItem(int position) {
        // Throws if books is null or the position is outside 0..size-1.
        return books.get(position);
    }

    /**
     * The id is the position
     *
     * @param position the position
     * @return the position
     */
    @Override
    public long getItemId(int position) {
        // Ids equal positions, so they change whenever the list order changes.
        return position;
    }

    /**
     * The view
     *
     * @param position    the position
     * @param convertView an index view that migth be already created
     * @param parent      the parent
     * @return the view at given position
     */
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        return null;
    }

    /**
     * Set the book list to work with
     *
     * @param books the book model list
     */
    public void setBooks(LinkedList<Book> books) {
        // coverLoaded and pendingCoverTasks are left as they are, still keyed by position.
        this.books = books;
    }

    protected void loadCover(final Book book, final BookViewHolder holder, final int position) {
        CoverBitmapTask coverBitmapTask = new CoverBitmapTask(context, book, true, true, new CoverBitmapTask.CoverListener() {
            @Override
            public void onLoaded(final Bitmap coverBitmap) {
                showCover(context, holder, coverBitmap, position);
                pendingCoverTasks.remove(position);
            }

            @Override
            public void onFailure() {
                pendingCoverTasks.remove(position);
            }
        });

        // Recorded before executeOnQueue so a later bind at this position sees a pending task and
        // does not start a second one. The entry is removed on load and on failure.
        pendingCoverTasks.put(holder.position, coverBitmapTask);

        coverBitmapTask.executeOnQueue();
    }

    protected void showCover(final Context context, final BookViewHolder holder, final Bitmap coverBitmap, final int position) {

        if (holder.placeholderLayout != null) {
            holder.placeholderLayout.setVisibility(View.GONE);
        }

        // A recycled holder may now show another row. The cover is applied only while the holder
        // still has the position it was requested for, and only a non-recycled bitmap is used.
        if (coverBitmap != null && !coverBitmap.isRecycled() && position == holder.position) {
            // fill the view
            BitmapDrawable bitmapDrawable = new BitmapDrawable(context.getResources(), coverBitmap);
            holder.coverImage.setImageDrawable(bitmapDrawable);

            // mark this position as loaded
            coverLoaded.put(position, true);
        }
    }

    public abstract void bindView(int position, BookViewHolder holder, Book book);

    /**
     * Stored as the row view's tag. position is the list position last bound to this holder.
     */
    public static class BookViewHolder {
        LinearLayout container;
        View background;
        RelativeLayout coverLayout;
        ImageView plusIcon;
        ImageView coverImage;
        ImageView statusIcon;
        ImageView sampleIcon;
        ImageView premiumIcon;
        ProgressBar progressBar;
        TextView hintText;

        int position;

        RelativeLayout placeholderLayout;
        TextView placeholderTitle;

        TextView placeholderAuthor;

        TextView infoText;

        TextView titleText;

        TextView percentText;

        TextView authorText;

        TextView badgeText;
        ImageView badgeIcon;
    }

}
