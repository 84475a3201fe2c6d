/*
 * Shows store books in a grid, one cover and price per cell, and loads covers in the background.
 * getView reuses cells through a ViewHolder tag and shows a placeholder, optionally with title and
 * authors, until a cover arrives. It then shows a bitmap already on the book or starts a
 * CoverBitmapTask. Two shared maps track which positions have shown a cover and which have a load
 * running: setBooks clears both when the list changes, and cancelTasksOutside trims loads that
 * left the visible range. setBooks must be called before the grid asks for views, since getView
 * reads the list without a null check.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.booklanguage.CoverBitmapTask;
import com.beldaza.reader.core.model.Book;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

public class StoreGridAdapter extends BaseAdapter {
    private static final int ITEM_LAYOUT = AppResources.LayoutRes.fragment_store_gridview_item;
    private static final int PREMIUM_ITEM_LAYOUT = AppResources.LayoutRes.fragment_store_gridview_premium_item;
    private static final int COVER_ANIM = AppResources.AnimRes.store_cover_anim;
    private LayoutInflater inflater;
    private List<Book> books;
    private Context context;
    private int itemLayout;
    private boolean hidePurchased;
    /**
     * Positions whose cover has been shown at least once; used to skip the placeholder on rebind
     * and to animate a cover only the first time.
     */
    private HashMap<Integer, Boolean> loadedPositions = new HashMap<Integer, Boolean>();
    /**
     * Running cover loads keyed by position, so a position gets at most one load and loads can be
     * cancelled by position.
     */
    private HashMap<Integer, CoverBitmapTask> loadingTasks = new HashMap<Integer, CoverBitmapTask>();
    /**
     * A transparent drawable clears a recycled cell's previous cover while its own is loading.
     */
    private Drawable placeholder = new ColorDrawable(Color.TRANSPARENT);
    private boolean animate = true;

    public static class ViewHolder {
        LinearLayout root;
        LinearLayout wrapper;
        RelativeLayout placeholderLayout;
        TextView placeholderTitle;
        TextView placeholderAuthor;
        ImageView cover;
        TextView price;
        Animation coverAnim;
        /**
         * The position this holder currently displays; showCover compares it so a late bitmap
         * doesn't land in a cell that has since been reused.
         */
        int position;
    }

    /**
     * The premium flag chooses the premium item layout and also hides the price of filed books,
     * e.g. premium true uses PREMIUM_ITEM_LAYOUT with hidePurchased true.
     */
    public StoreGridAdapter(Context context,
                            boolean premium) {
        this(context, premium ? PREMIUM_ITEM_LAYOUT : ITEM_LAYOUT, premium);
    }

    public StoreGridAdapter(Context context,
                            boolean premium, boolean animate) {
        this(context, premium ? PREMIUM_ITEM_LAYOUT : ITEM_LAYOUT, premium, animate);
    }

    public StoreGridAdapter(Context context,
                            int itemLayout,
                            boolean hidePurchased) {
        // Animation is on unless a caller passes false.
        this(context, itemLayout, hidePurchased, true);
    }

    public StoreGridAdapter(Context context,
                            int itemLayout,
                            boolean hidePurchased, boolean animate) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
        this.itemLayout = itemLayout;
        this.hidePurchased = hidePurchased;
        this.animate = animate;
    }

    @Override
    public int getCount() {
        // A null list counts as empty, so the grid can be attached before setBooks.
        return books != null ? books.size() : 0;
    }

    @Override
    public Object getItem(int position) {
        return books.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder viewHolder;
        View view;
        Book book = books.get(position);

        if (convertView == null) {
            view = inflater.inflate(itemLayout, null);
            viewHolder = new ViewHolder();
            viewHolder.root = (LinearLayout) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_root);
            viewHolder.wrapper = (LinearLayout) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_wrapper);
            viewHolder.cover = (ImageView) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_cover_imageview);
            viewHolder.price = (TextView) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_price_textview);
            viewHolder.coverAnim = AnimationUtils.loadAnimation(context, COVER_ANIM);
            viewHolder.placeholderLayout = (RelativeLayout) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_placeholder_cover_layout);
            // Only some item layouts include the placeholder cover block; when it is absent, its
            // title and author views stay null and every placeholder step is skipped.
            if (viewHolder.placeholderLayout != null) {
                viewHolder.placeholderTitle = (TextView) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_placeholder_title);
                viewHolder.placeholderAuthor = (TextView) view.findViewById(AppResources.IdRes.fragment_store_gridview_item_placeholder_author);
            }
            view.setTag(viewHolder);
        } else {
            view = convertView;
            viewHolder = (ViewHolder) view.getTag();
        }

        ImageView cover = viewHolder.cover;
        TextView price = viewHolder.price;
        viewHolder.position = position;

        if (!loadedPositions.containsKey(position)) {
            cover.setImageDrawable(placeholder);
            if (viewHolder.placeholderLayout != null) {
                viewHolder.placeholderLayout.setVisibility(View.VISIBLE);
                viewHolder.placeholderTitle.setText(book.getTitle());
                viewHolder.placeholderAuthor.setText(book.joinAuthors(", "));
            }
        }

        if (price != null) {
            if (hidePurchased && book.isFiledFlag()) {
                price.setVisibility(View.GONE);
            } else {
                // The store price is a numeric string; a value that parses to zero, such as
                // "0.00", shows the free label, and a non-numeric value throws
                // NumberFormatException.
                if (Float.parseFloat(book.getStorePrice()) != 0) {
                    price.setText(book.getStorePriceDisplay());
                } else {
                    price.setText(context.getResources().getString(AppResources.StringRes.fragment_store_book_price_free));
                }
            }
        }

        if (book.getCover() != null) {
            showCover(context, viewHolder, book.getCover(), position);
        } else {
            // A load starts only when none is running for this position, so rebinding while
            // scrolling doesn't queue duplicates.
            if (loadingTasks.get(viewHolder.position) == null) {
                loadCover(book, viewHolder, position);
            }
        }

        viewHolder.root.setContentDescription(book.getIsbn());
        viewHolder.wrapper.setContentDescription(book.getTitle());

        return view;
    }

    private void showCover(Context context, ViewHolder viewHolder, Bitmap bmp, int position) {
        if (viewHolder.placeholderLayout != null) {
            viewHolder.placeholderLayout.setVisibility(View.GONE);
        }
        // A recycled bitmap is skipped, and so is one whose holder now shows another position,
        // e.g. a cover loaded for position 3 is dropped if the cell was reused for position 12.
        if (bmp != null && !bmp.isRecycled() && position == viewHolder.position) {
            BitmapDrawable drawable = new BitmapDrawable(context.getResources(), bmp);
            viewHolder.cover.setImageDrawable(drawable);
            boolean firstTime = !loadedPositions.containsKey(position);
            if (firstTime && animate) {
                viewHolder.cover.startAnimation(viewHolder.coverAnim);
            }
            // Marking the position afterwards makes the firstTime check above true only once per
            // position per list.
            loadedPositions.put(position, true);
        }
    }

    private void loadCover(Book book, final ViewHolder viewHolder, final int position) {
        // The list in use when the load starts; the callbacks compare by identity and ignore
        // results once setBooks has swapped in a different list, since positions then refer to
        // other books.
        final List<Book> taskBooks = books;
        CoverBitmapTask task = new CoverBitmapTask(context, book, false, false, new CoverBitmapTask.CoverListener() {
            @Override
            public void onLoaded(Bitmap bmp) {
                if (taskBooks != books) {
                    return;
                }
                showCover(context, viewHolder, bmp, position);
                loadingTasks.remove(position);
            }

            @Override
            public void onFailure() {
                if (taskBooks != books) {
                    return;
                }
                loadingTasks.remove(position);
            }
        });
        // Keyed by viewHolder.position, which getView set to this same position just before.
        loadingTasks.put(viewHolder.position, task);
        task.executeOnQueue(new Void[0]);
    }

    /**
     * Swaps the list. Callers must call notifyDataSetChanged. Per-position loaded and task state
     * is kept only when the same list is passed again.
     */
    public void setBooks(List<Book> books) {
        if (books != this.books) {
            for (CoverBitmapTask task : loadingTasks.values()) {
                task.cancelTask();
            }
            loadingTasks.clear();
            loadedPositions.clear();
        }
        this.books = books;
    }

    /**
     * Cancels and forgets loads for positions from startPosition up to, but not including,
     * startPosition plus occupiedScreens; e.g. 20 and 12 keep loads for 20 through 31. Removal
     * goes through the iterator to avoid a ConcurrentModificationException.
     */
    public void cancelTasksOutside(int startPosition, int occupiedScreens) {
        Iterator<Map.Entry<Integer, CoverBitmapTask>> iter = loadingTasks.entrySet().iterator();
        while (iter.hasNext()) {
            Map.Entry<Integer, CoverBitmapTask> entry = iter.next();
            Integer position = entry.getKey();
            CoverBitmapTask task = entry.getValue();

            if (position < startPosition || position >= startPosition + occupiedScreens) {
                task.cancelTask();
                iter.remove();
            }
        }
    }

    public int getItemLayout() {
        return itemLayout;
    }
}
