/*
 * Header with a collapsible description. A click on the view or any of its children flips the
 * collapsed state, which hides or shows the description and swaps the button icon, but only while
 * the expand button is visible. Children are looked up by id when first needed, since they exist
 * only after inflation, and onFinishInflate applies the starting collapsed state.
 */
package com.beldaza.reader.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.beldaza.reader.R;

public class ExpandableInfoView extends RelativeLayout implements View.OnClickListener {
    TextView headerText;
    TextView descriptionText;
    ImageView expandButton;
    View descriptionContainer;
    /**
     * Starts collapsed, so the description is hidden after inflation.
     */
    private boolean collapsed = true;

    private Drawable expandIcon;
    private Drawable collapseIcon;


    public ExpandableInfoView(Context context) {
        super(context);
        loadIcons();
    }

    public ExpandableInfoView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        loadIcons();
    }

    public ExpandableInfoView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadIcons();
    }

    void loadIcons() {
        Resources resources = getResources();
        expandIcon = resources.getDrawable(R.drawable.ic_mas);
        collapseIcon = resources.getDrawable(R.drawable.ic_menos);
        // The whole view listens for clicks, not only the button.
        setOnClickListener(this);
    }

    @Override public void onClick(View v) {
        // expandButton is found by onFinishInflate; toggling is ignored while the button is
        // hidden.
        if (expandButton.getVisibility() == VISIBLE) {
            collapsed = !collapsed;
            updateExpanded();
        }
    }

    @Override protected void onFinishInflate() {
        super.onFinishInflate();
        updateExpanded();
    }

    private void findViews() {
        headerText = (TextView) findViewById(R.id.info_header_text);
        // Each child gets this listener too, so taps on them also toggle; the layout must contain
        // all four ids.
        headerText.setOnClickListener(this);
        descriptionContainer = findViewById(R.id.info_description_container);
        descriptionContainer.setOnClickListener(this);
        descriptionText = (TextView) findViewById(R.id.info_description_text);
        descriptionText.setOnClickListener(this);
        expandButton = (ImageView) findViewById(R.id.expand_collapse_button);
        expandButton.setOnClickListener(this);
    }

    public void setHeaderText(String text) {
        if (headerText == null) {
            findViews();
        }
        // text must not be null; surrounding whitespace is dropped.
        text = text.trim();
        headerText.setText(text);
    }

    public CharSequence getHeaderText() {
        // Returns an empty string before the views have been looked up.
        return headerText == null ? "" : headerText.getText();
    }

    public void setDescriptionText(String text) {
        if (descriptionText == null) {
            findViews();
        }
        text = text.trim();
        descriptionText.setText(text);
    }

    public CharSequence getDescriptionText() {
        return descriptionText == null ? "" : descriptionText.getText();
    }

    private void updateExpanded() {
        if (descriptionContainer == null || expandButton == null) {
            findViews();
        }
        descriptionContainer.setVisibility(collapsed ? GONE : VISIBLE);
        expandButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);
    }
}
