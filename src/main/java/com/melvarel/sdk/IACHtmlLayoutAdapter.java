/*
 * Binds a list of in-app contents to card views in a RecyclerView. Each card shows the title, the
 * body rendered from HTML, and buttons for at most the first two links. Clicks go to a lazily
 * built ButtonFactory together with the content, and every bind reports the content to the
 * fragment as opened. Each holder keeps the parent width measured when it was created, which is
 * passed to the factory when sizing the buttons.
 */
package com.melvarel.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Build;
import android.support.v7.widget.CardView;
import android.support.v7.widget.RecyclerView;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

class IACHtmlLayoutAdapter extends RecyclerView.Adapter<IACHtmlLayoutAdapter.IACHtmlViewHolder> {
    Activity activity;

    ArrayList<SMInAppContent> contents;
    SMInAppContentFragment fragment;

    LayoutInflater createInflater(Context context) {
        return LayoutInflater.from(context);
    }

    /**
     * Created on first use with the adapter's activity and then shared by all bound items.
     */
    private ButtonFactory buttonFactory;

    ButtonFactory getButtonFactory() {
        if (buttonFactory == null) {
            buttonFactory = new ButtonFactory(activity);
        }
        return buttonFactory;
    }

    IACHtmlViewHolder createViewHolder(View view, int generalWidth) {
        return new IACHtmlViewHolder(view, generalWidth);
    }

    public IACHtmlLayoutAdapter(Activity activity, SMInAppContentFragment fragment, ArrayList<SMInAppContent> contents) {
        this.activity = activity;
        this.fragment = fragment;
        this.contents = contents;
    }

    @Override
    public int getItemCount() {
        return this.contents.size();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onBindViewHolder(IACHtmlViewHolder holder, int position) {

        final SMInAppContent inAppContent = this.contents.get(position);

        holder.titleView.setText(inAppContent.title);

        // The one-argument fromHtml is used below API 24, where the two-argument form does not
        // exist; legacy mode keeps the same rendering on newer versions.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.N) {
            //noinspection deprecation
            holder.bodyView.setText(Html.fromHtml(inAppContent.content.toString()));
        } else {
            holder.bodyView.setText(Html.fromHtml(inAppContent.content.toString(), Html.FROM_HTML_MODE_LEGACY));
        }

        // Holders are recycled, so both buttons are hidden and their listeners cleared before each
        // bind; otherwise a card could keep the buttons of the item it showed before.
        holder.firstButton.setVisibility(Button.GONE);
        holder.firstButton.setOnClickListener(null);
        holder.secondButton.setVisibility(Button.GONE);
        holder.secondButton.setOnClickListener(null);

        if (inAppContent.links != null) {
            final ButtonFactory factory = getButtonFactory();
            // The fallthrough is intentional. Two or more links set the second button and then
            // continue into case 1 for the first. Links after the second are never shown. An empty
            // array leaves both buttons hidden.
            switch (inAppContent.links.length) {
                default:
                    float[] width = factory.getButtonMaxWidths(R.layout.sm_iac_link, activity.getLayoutInflater(),
                            holder.width, inAppContent.links,
                            R.style.Melvarel_InAppContents_Html_CardLinkContainer,
                            R.style.Melvarel_InAppContents_Html_CardLink);
                    // Buttons stack vertically when the second value returned exceeds the first,
                    // for example {120, 180}, and sit in a row for {180, 120}.
                    int orientation = width[1] > width[0] ?
                            LinearLayout.VERTICAL : LinearLayout.HORIZONTAL;

                    holder.buttonContainer.setOrientation(orientation);
                    holder.secondButton.setVisibility(Button.VISIBLE);
                    holder.secondButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            factory.onButtonClick(inAppContent.links[1], inAppContent);
                        }
                    });
                    holder.secondButton.setText(inAppContent.links[1].label);
                    // falls through: the first button is set up as well
                case 1:
                    holder.firstButton.setVisibility(Button.VISIBLE);
                    holder.firstButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            factory.onButtonClick(inAppContent.links[0], inAppContent);
                        }
                    });
                    holder.firstButton.setText(inAppContent.links[0].label);
                case 0:
                    break;
            }
        }

        // Runs on every bind, so scrolling an item out and back reports it again.
        fragment.trackContentOpened(inAppContent);
    }

    @Override
    public IACHtmlViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        LayoutInflater inflater = createInflater(parent.getContext());
        View view = inflater.inflate(R.layout.iac_html_card_layout, parent, false);
        // A parent not yet laid out reports 0 here, and that value stays with the holder.
        int width = parent.getWidth();

        return createViewHolder(view, width);
    }

    /**
     * Custom class to retain the references to the views and
     * reduce the number of times findViewById is called.
     */
    static class IACHtmlViewHolder extends RecyclerView.ViewHolder {
        CardView cardView;
        TextView titleView;
        TextView bodyView;
        int width;

        LinearLayout buttonContainer;
        Button firstButton;
        Button secondButton;

        public IACHtmlViewHolder(View itemView, int generalWidth) {
            super(itemView);

            // The root of the inflated card layout must be a CardView or this cast throws.
            this.cardView = (CardView) itemView;

            this.titleView = itemView.findViewById(R.id.sm_iac_html_title);
            this.bodyView = itemView.findViewById(R.id.sm_iac_html_body);
            this.width = generalWidth;

            this.buttonContainer = itemView.findViewById(R.id.sm_iac_html_button_container);
            this.firstButton = itemView.findViewById(R.id.sm_iac_html_first_button);
            this.secondButton = itemView.findViewById(R.id.sm_iac_html_second_button);
        }
    }

}
