/*
 * Binds each library book to a list row, choosing which row elements show from the book's state.
 * getView inflates a row once and caches its child views in a BookViewHolder stored as the view's
 * tag. It then hands every row, new or recycled, to bindView. bindView first picks one branch by
 * state in a fixed order: subscription entry, pre-order, downloaded or open, downloading, filed,
 * and otherwise not downloaded. It then fills cover, text and the sample and premium markers,
 * using the book list, context, placeholder, cover maps and cover helpers inherited from
 * BaseBookAdapter.
 */
package com.beldaza.reader.adapters;

import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.beldaza.reader.AppResources.BoolRes;
import com.beldaza.reader.AppResources.ColorRes;
import com.beldaza.reader.AppResources.DrawableRes;
import com.beldaza.reader.AppResources.IdRes;
import com.beldaza.reader.AppResources.LayoutRes;
import com.beldaza.reader.AppResources.StringRes;
import com.beldaza.reader.core.model.Book;
import com.beldaza.reader.core.util.NetworkUtil;

import java.text.NumberFormat;
import java.text.SimpleDateFormat;

public class BookListAdapter extends BaseBookAdapter {

    /**
     * Expiry threshold shared by all instances; a book gets the alert styling when its days until
     * expiry is below this, so with 0 only a negative count triggers it.
     */
    private static int alertDays = 0;
    private LayoutInflater inflater;


    /**
     * The context goes into the inherited field because bindView reads resources, flags and
     * network state through it on every bind.
     */
    public BookListAdapter(Context context) {
        inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        this.context = context;
    }

    @Override
    public View getView(int position, View v, ViewGroup viewGroup) {
        BookViewHolder h;
        Book book = books.get(position);
        if (v == null) {
            // Inflated with no parent, so layout attributes on the item layout's root are not
            // turned into layout parameters here.
            v = inflater.inflate(LayoutRes.fragment_library_listview_item, null);
            h = new BookViewHolder();
            h.background = v.findViewById(IdRes.fragment_library_listview_item_linearlayout);
            h.plusIcon = (ImageView) v.findViewById(IdRes.fragment_library_listview_item_plusicon_imageview);
            h.sampleIcon = (ImageView) v.findViewById(IdRes.fragment_library_gridview_item_sample_imageview);
            h.premiumIcon = (ImageView) v.findViewById(IdRes.fragment_library_gridview_item_premium_imageview);
            h.hintText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_hint_textview);
            h.coverImage = (ImageView) v.findViewById(IdRes.fragment_library_listview_item_cover_imageview);
            h.titleText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_title_textview);
            h.authorText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_author_textview);
            h.infoText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_bookstatus_textview);
            h.statusIcon = (ImageView) v.findViewById(IdRes.fragment_library_listview_item_bookstatus_imageview);
            // The isIBiblio flag picks a different progress bar and percentage label from the same
            // layout; bindView uses whichever pair is cached here.
            if (context.getResources().getBoolean(BoolRes.isIBiblio)) {
                h.progressBar = (ProgressBar) v.findViewById(IdRes.fragment_library_listview_item_ebiblio_progressbar);
                h.percentText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_percentage_ebiblio_textview);
            } else {
                h.progressBar = (ProgressBar) v.findViewById(IdRes.fragment_library_listview_item_progressbar);
                h.percentText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_percentage_textview);
            }
            h.badgeIcon = (ImageView) v.findViewById(IdRes.fragment_library_listview_item_ebiblio_daysleft_imageview);
            h.badgeText = (TextView) v.findViewById(IdRes.fragment_library_listview_item_daysleft_ebiblio_textview);
            // The holder is stored as the tag so a recycled row skips the findViewById lookups;
            // every recycled view passed in must have come from this method.
            v.setTag(h);
        } else {
            h = (BookViewHolder) v.getTag();
        }

        // Set before binding because bindView looks up pending cover tasks by h.position, and a
        // recycled holder may have shown another position before.
        h.position = position;

        bindView(position, h, book);

        return v;
    }


    @Override
    public void bindView(int position, BookViewHolder h, Book book) {
        // Reset first because the subscription branch can hide the row background when offline,
        // and a recycled row would otherwise stay hidden.
        h.background.setVisibility(View.VISIBLE);

        // Branch order matters: a book matching several checks gets only the first matching
        // branch's layout, e.g. a subscription entry is never laid out as pre-order.
        if (book.isFromSubscription()) {
            h.background.setBackgroundResource(DrawableRes.contenedor_libros_horizontal);
            h.plusIcon.setVisibility(View.VISIBLE);
            h.hintText.setText(context.getResources().getString(StringRes.fragment_library_gridview_item_plusicon_hint));
            h.hintText.setVisibility(View.VISIBLE);
            h.coverImage.setVisibility(View.GONE);
            h.statusIcon.setVisibility(View.GONE);
            h.progressBar.setVisibility(View.GONE);
            h.percentText.setVisibility(View.INVISIBLE);
            h.titleText.setVisibility(View.GONE);
            h.authorText.setVisibility(View.GONE);
            h.titleText.setVisibility(View.GONE);
            h.infoText.setVisibility(View.GONE);

            // Without a network the subscription entry collapses entirely, leaving no visible row
            // content.
            if (!NetworkUtil.isNetworkAvailable(context)) {
                h.background.setVisibility(View.GONE);
                h.plusIcon.setVisibility(View.GONE);
                h.hintText.setVisibility(View.GONE);
            }
        } else if (book.isPublishedAfterCatalog()) {
            // Pre-order books show the pre-order icon and info text instead of progress; the info
            // text itself is filled further down.
            h.coverImage.setVisibility(View.VISIBLE);
            h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca);
            h.plusIcon.setVisibility(View.GONE);
            h.hintText.setVisibility(View.GONE);
            h.progressBar.setVisibility(View.GONE);
            h.percentText.setVisibility(View.INVISIBLE);
            h.statusIcon.setImageDrawable(context.getResources().getDrawable(DrawableRes.ic_icon_preventa));
            h.statusIcon.setVisibility(View.VISIBLE);
            h.infoText.setVisibility(View.VISIBLE);

        } else if (book.isDownloadedOrOpen()) {
            h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca);
            h.plusIcon.setVisibility(View.GONE);
            h.hintText.setVisibility(View.GONE);
            h.coverImage.setVisibility(View.VISIBLE);
            h.percentText.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.VISIBLE);
            // Reading progress goes in the primary bar with secondary progress cleared, the
            // reverse of the downloading branch, so a recycled row doesn't keep a download bar.
            h.progressBar.setMax(100);
            h.progressBar.setSecondaryProgress(0);
            h.progressBar.setProgress(book.getReadingPercent());
            h.statusIcon.setVisibility(View.GONE);
            h.infoText.setVisibility(View.GONE);

            // When the isIBiblio flag is set and the book isn't a sample, the days-until-expiry
            // badge is shown, e.g. 7 days gives the text 7D.
            if (context.getResources().getBoolean(BoolRes.isIBiblio) && !book.isSample()) {
                h.badgeText.setText(book.getDaysUntilExpiry() + "D");
                h.badgeIcon.setVisibility(View.VISIBLE);
                h.badgeText.setVisibility(View.VISIBLE);

                // Below alertDays the row switches to the alarm background, the alert calendar
                // icon and the alert text colour, with author and percentage text in white.
                if (book.getDaysUntilExpiry() < alertDays) {
                    h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca_alarma);
                    h.badgeIcon.setImageResource(DrawableRes.ic_calendar_alrma);
                    h.badgeText.setTextColor(context.getResources().getColor(ColorRes.txt_alert));
                    h.authorText.setTextColor(Color.WHITE);
                    h.percentText.setTextColor(Color.WHITE);
                }
            }

        } else if (book.isDownloading()) {
            h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca);
            h.plusIcon.setVisibility(View.GONE);
            h.hintText.setVisibility(View.GONE);
            h.coverImage.setVisibility(View.VISIBLE);
            h.progressBar.setVisibility(View.VISIBLE);
            // While downloading, the download percentage is drawn as secondary progress and
            // primary progress is held at 0.
            h.progressBar.setMax(100);
            h.progressBar.setProgress(0);
            h.progressBar.setSecondaryProgress(book.getProgressPercent());
            h.statusIcon.setVisibility(View.GONE);
            h.infoText.setVisibility(View.GONE);

        } else if (book.isFiled()) {
            // Filed books keep their cover but hide progress, status and info; INVISIBLE rather
            // than GONE keeps their space in the row.
            h.coverImage.setVisibility(View.VISIBLE);
            h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca);
            h.plusIcon.setVisibility(View.GONE);
            h.hintText.setVisibility(View.GONE);
            h.progressBar.setVisibility(View.GONE);
            h.percentText.setVisibility(View.INVISIBLE);
            h.statusIcon.setVisibility(View.INVISIBLE);
            h.infoText.setVisibility(View.INVISIBLE);

        } else {
            // Any other book is laid out as not yet downloaded: it shows the download icon and
            // info text, hides the expiry badge and restores black author text.
            h.coverImage.setVisibility(View.VISIBLE);
            h.background.setBackgroundResource(DrawableRes.contenedor_biblioteca);
            h.authorText.setTextColor(Color.BLACK);
            h.plusIcon.setVisibility(View.GONE);
            h.hintText.setVisibility(View.GONE);
            h.progressBar.setVisibility(View.GONE);
            h.percentText.setVisibility(View.INVISIBLE);
            h.statusIcon.setVisibility(View.VISIBLE);
            h.statusIcon.setImageDrawable(context.getResources().getDrawable(DrawableRes.ic_descargar_lista));
            h.infoText.setVisibility(View.VISIBLE);
            h.badgeText.setVisibility(View.GONE);
            h.badgeIcon.setVisibility(View.GONE);

        }


        // Subscription entries have no cover or text to bind, so this whole block is skipped for
        // them.
        if (!book.isFromSubscription()) {
            // Only positions without a coverLoaded entry get the placeholder, which clears a
            // recycled row's old cover before a new one is shown or loaded.
            if (!coverLoaded.containsKey(position)) {
                h.coverImage.setImageDrawable(placeholderDrawable);
            }
            // A cover bitmap already on the book is shown directly; otherwise a load starts only
            // if no task is pending for this position, so repeated binds while scrolling don't
            // queue duplicates.
            if (book.getCover() != null) {
                showCover(context, h, book.getCover(), position);
            } else if (pendingCoverTasks.get(h.position) == null) {
                loadCover(book, h, position);
            }

            h.titleText.setText(book.getTitle());
            h.authorText.setText(book.getAuthor());
            h.titleText.setVisibility(View.VISIBLE);
            h.authorText.setVisibility(View.VISIBLE);

            // The reading percent is treated as a whole percentage and divided by 100 for the
            // percent formatter, e.g. 45 becomes 0.45 and formats as 45% in most locales, which
            // then fills the string resource's placeholder.
            h.percentText.setText(String.format(
                    context.getResources().getString(StringRes.fragment_library_read_percent),
                    NumberFormat.getPercentInstance().format((float) book.getReadingPercent() / 100)));

            // The info text is set for every non-subscription book even when the branch above hid
            // it; sample wording takes precedence over pre-order wording.
            if (book.isSample()) {

                h.infoText.setText(context.getResources().
                        getString(StringRes.fragment_library_listview_item_download_sample_text));

            } else if (book.isPublishedAfterCatalog()) {

                // The publish date is formatted as day/month/year in the default locale and
                // inserted into the pre-order string.
                h.infoText.setText(String.format(context.getResources().
                                getString(StringRes.fragment_library_listview_item_preorder_text),
                        new SimpleDateFormat("dd/MM/yyyy").format(book.getPublishDate())));

            } else {
                h.infoText.setText(context.getResources().
                        getString(StringRes.fragment_library_listview_item_download_text));


            }
        }

        // Sample and premium markers are set for every book, subscription entries included,
        // because both sit outside the block above.
        if (book.isSample()) {
            h.sampleIcon.setVisibility(View.VISIBLE);
        } else {
            h.sampleIcon.setVisibility(View.GONE);
        }


        if (book.isSubscription()) {

            h.premiumIcon.setVisibility(View.VISIBLE);
        } else {
            h.premiumIcon.setVisibility(View.GONE);
        }
    }
}
