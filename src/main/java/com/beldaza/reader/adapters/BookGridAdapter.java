/*
 * Builds the cells of the library grid, one per book. getView inflates a cell or reuses a recycled
 * one, keeps its views in a BookViewHolder stored as the view tag, records the current position in
 * the holder and then calls bindView. bindView chooses one visual state from the first book
 * predicate that matches, then handles the cover. A placeholder with title and author is shown
 * until the base class marks the position as loaded. A cached cover bitmap is shown directly;
 * otherwise one load task per position is started through the pendingCoverTasks map shared with
 * BaseBookAdapter. Content descriptions for the cell are set last.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.AppResources;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.NetworkUtil;

/**
 * The library grid adapter to present the grid view
 */
public class BookGridAdapter extends BaseBookAdapter {

    /**
     * The inflater
     */
    private LayoutInflater inflater;

    /**
     * The context is stored in the base class field because loadCover and showCover use it for the
     * cover task and for building the drawable.
     */
    public BookGridAdapter(Context context) {
        this.inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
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

        // get the related book
        Book book = books.get(position);

        // the view holder
        BookViewHolder holder;

        if (convertView == null) {
            // Inflated with no parent, so the root's layout_ attributes are not applied; the grid
            // lays the cell out itself.
            convertView = inflater.inflate(AppResources.LayoutRes.fragment_library_gridview_item, null);
            holder = new BookViewHolder();
            holder.container = (LinearLayout) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_linearlayout);

            holder.background = convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_relativelayout);
            holder.coverLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_cover);
            holder.plusIcon = (ImageView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_plusicon_imageview);
            holder.sampleIcon = (ImageView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_sample_imageview);
            holder.premiumIcon = (ImageView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_premium_imageview);
            holder.hintText = (TextView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_hint_textview);
            holder.coverImage = (ImageView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_cover_imageview);
            holder.statusIcon = (ImageView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_bookstatusicon_imageview);
            holder.progressBar = (ProgressBar) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_progressbar);
            holder.placeholderLayout = (RelativeLayout) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_placeholder_cover_layout);
            // findViewById returns null when a layout variant has no placeholder cover;
            // placeholder title and author are looked up only when it exists.
            if (holder.placeholderLayout != null) {
                holder.placeholderTitle = (TextView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_placeholder_title);
                holder.placeholderAuthor = (TextView) convertView.findViewById(AppResources.IdRes.fragment_library_gridview_item_placeholder_author);
            }
            // Stored on the view so the recycled branch can get the same holder back without
            // further lookups.
            convertView.setTag(holder);
        } else {
            // recycle the already inflated view
            holder = (BookViewHolder) convertView.getTag();
        }

        // update the item position (needed to know which item is used by loadCover and showCover)
        holder.position = position;

        // bind the view
        bindView(position, holder, book);

        return convertView;
    }

    /**
     * Bind the book to a viewHolder
     *
     * @param position   the item position
     * @param viewHolder the view holder
     * @param book       the book to show
     */
    @Override
    public void bindView(final int position, final BookViewHolder viewHolder, final Book book) {
        // A recycled row may have had its background hidden by the offline add item.
        viewHolder.background.setVisibility(View.VISIBLE);
        // Only the first matching branch applies, in this order: subscription entry, preorder,
        // downloading, has a download task, downloaded or open, and otherwise ready to download.
        // For example, a book that is downloading and also has a download task gets primary
        // progress, not secondary.
        if (book.isFromSubscription()) {
            // the plus button
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_libros_vertical);
            // The add cell gets a fixed width and height taken from dimension resources.
            viewHolder.background.setLayoutParams(new LinearLayout.LayoutParams(
                    context.getResources().getDimensionPixelSize(AppResources.DimenRes.generic_books_grid_item_container_width),
                    context.getResources().getDimensionPixelSize(AppResources.DimenRes.generic_books_grid_item_container_height)));
            viewHolder.plusIcon.setVisibility(View.VISIBLE);
            viewHolder.hintText.setText(context.getResources().getString(AppResources.StringRes.fragment_library_gridview_item_plusicon_hint));
            viewHolder.hintText.setVisibility(View.VISIBLE);
            viewHolder.coverImage.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
            viewHolder.placeholderLayout.setVisibility(View.GONE);
            // When offline, the whole add cell is hidden because the action needs the network.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                // hide the plusIcon button
                viewHolder.background.setVisibility(View.GONE);
                viewHolder.plusIcon.setVisibility(View.GONE);
                viewHolder.hintText.setVisibility(View.GONE);
            }
        } else if (book.isPublishedAfterCatalog()) {
            // preorder book
            viewHolder.placeholderLayout.setVisibility(View.VISIBLE);
            // The cover stays visible here, but while no cover has loaded the placeholder layout
            // above it shows the title and author.
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_biblioteca);
            viewHolder.plusIcon.setVisibility(View.GONE);
            viewHolder.hintText.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            // The status icon image is set again on each bind because recycled cells may hold
            // another branch's icon.
            viewHolder.statusIcon.setImageDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ic_icon_preventa));
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
        } else if (book.isDownloading()) {
            // downloading book
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_biblioteca);
            viewHolder.plusIcon.setVisibility(View.GONE);
            viewHolder.hintText.setVisibility(View.GONE);
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            // A maximum of 100 lets the percent be used directly; a book at 40 percent fills 40 of
            // 100.
            viewHolder.progressBar.setMax(100);
            viewHolder.progressBar.setProgress(book.getProgressPercent());
            viewHolder.progressBar.setSecondaryProgress(0);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
        } else if (book.getDownloadTask() != null) {
            // progress shown as secondary progress
            viewHolder.container.setContentDescription("downloaded");
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_biblioteca);
            viewHolder.plusIcon.setVisibility(View.GONE);
            viewHolder.hintText.setVisibility(View.GONE);
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setVisibility(View.VISIBLE);
            viewHolder.progressBar.setMax(100);
            viewHolder.progressBar.setProgress(0);
            // The progress goes in the secondary bar with the primary bar at 0, which keeps this
            // state visually distinct from an active download.
            viewHolder.progressBar.setSecondaryProgress(book.getProgressPercent());
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
        } else if (book.isDownloadedOrOpen()) {
            // no status icon
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_biblioteca);
            viewHolder.plusIcon.setVisibility(View.GONE);
            viewHolder.hintText.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.statusIcon.setVisibility(View.INVISIBLE);
        } else {
            // book ready to download
            viewHolder.coverImage.setVisibility(View.VISIBLE);
            viewHolder.background.setBackgroundResource(AppResources.DrawableRes.contenedor_biblioteca);
            viewHolder.plusIcon.setVisibility(View.GONE);
            viewHolder.hintText.setVisibility(View.GONE);
            viewHolder.progressBar.setVisibility(View.INVISIBLE);
            viewHolder.statusIcon.setImageDrawable(context.getResources().getDrawable(AppResources.DrawableRes.ic_descargar_grid));
            viewHolder.statusIcon.setVisibility(View.VISIBLE);
            // The test tag "not_downloaded" pairs with "downloaded" in the download task branch;
            // the other branches leave the container's previous description in place.
            viewHolder.container.setContentDescription("not_downloaded");
        }

        // The subscription add cell has no cover, so all cover handling is skipped for it.
        if (!book.isFromSubscription()) {
            // use a placeholder if this item didn't have a cover loaded yet
            if (!coverLoaded.containsKey(position)) {
                // coverLoaded is keyed by position and only filled in showCover, so a position
                // shows the placeholder until a cover has actually been drawn there.
                viewHolder.coverImage.setImageDrawable(placeholderDrawable);
                if (viewHolder.placeholderLayout != null) {
                    viewHolder.placeholderLayout.setVisibility(View.VISIBLE);
                    viewHolder.placeholderTitle.setText(book.getTitle());
                    viewHolder.placeholderAuthor.setText(book.joinAuthors(", "));
                }
            }

            //Set the covers, load them if not pre loaded
            if (book.getCover() != null) {
                // A bitmap already held by the book is shown at once; showCover also hides the
                // placeholder layout and marks the position as loaded.
                showCover(context, viewHolder, book.getCover(), position);
            } else {
                // fill holder
                if (pendingCoverTasks.get(viewHolder.position) == null) {
                    // The null check prevents a second task when a position is rebound before its
                    // load finishes. When the task ends, showCover draws the bitmap only if the
                    // holder still has the same position, so a cell recycled to another book does
                    // not get the wrong cover.
                    loadCover(book, viewHolder, position);
                }
            }
        }


        // The sample and premium checks run in sequence, so a book that is both ends with
        // "premium_book" as its cover description.
        if (book.isSample()) {
            viewHolder.sampleIcon.setVisibility(View.VISIBLE);
            viewHolder.coverImage.setContentDescription("sample_book");
        } else {
            viewHolder.sampleIcon.setVisibility(View.GONE);
        }

        if (book.isSubscription()) {
            viewHolder.premiumIcon.setVisibility(View.VISIBLE);
            viewHolder.coverImage.setContentDescription("premium_book");
        } else {
            viewHolder.premiumIcon.setVisibility(View.GONE);
        }

        if (!book.isSample() && !book.isSubscription()) {
            // Only books that are neither sample nor subscription get "shop_book", so exactly one
            // of the three descriptions ends up on the cover.
            viewHolder.coverImage.setContentDescription("shop_book");
        }

        // The identifier and title are set for every state, including the subscription add cell.
        viewHolder.background.setContentDescription(book.getIdentifier());
        viewHolder.coverLayout.setContentDescription(book.getTitle());
    }
}
