/*
 * Text block that shows at most 14 lines, with a button to expand to the full text. After setText,
 * the next measure pass lays out the whole text to count its lines. It shows the button only when
 * there are more than 14, measuring again with the limit when collapsed. Empty text hides the
 * whole view.
 */
package com.beldaza.reader.components;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.beldaza.reader.R;

public class ExpandableTextView extends LinearLayout implements View.OnClickListener {
    /**
     * Set by setText, so only the first measure after a text change does the line count.
     */
    private boolean needsMeasure = false;
    TextView textView;
    ImageButton expandButton;
    private boolean collapsed = true;
    private int collapsedLines = 14;

    private Drawable expandIcon;
    private Drawable collapseIcon;

    public ExpandableTextView(Context context) {
        super(context);
        loadIcons();
    }

    public ExpandableTextView(Context context, AttributeSet attrs) {
        super(context, attrs, 0);
        loadIcons();
    }

    public ExpandableTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        loadIcons();
    }

    void loadIcons() {
        collapsedLines = 14;
        Resources resources = getResources();
        expandIcon = resources.getDrawable(R.drawable.ic_expand);
        collapseIcon = resources.getDrawable(R.drawable.ic_colapse);
    }

    @Override public void onClick(View v) {
        // Toggling works only once onMeasure has found the text too long; a click on the text does
        // the same as the button.
        if (expandButton.getVisibility() == VISIBLE) {
            collapsed = !collapsed;
            expandButton.setImageDrawable(collapsed ? expandIcon : collapseIcon);
            textView.setMaxLines(collapsed ? collapsedLines : Integer.MAX_VALUE);
        }
    }

    @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        if (!needsMeasure || getVisibility() == GONE) {
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
            return;
        }
        needsMeasure = false;
        expandButton.setVisibility(GONE);
        // Lifting the limit first gives the true line count of the new text at this width.
        textView.setMaxLines(Integer.MAX_VALUE);
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        // Example: 20 lines makes the button visible and, when collapsed, cuts the text to 14
        // lines before the second measure; 10 lines keeps the first measure.
        if (textView.getLineCount() > collapsedLines) {
            if (collapsed) {
                textView.setMaxLines(collapsedLines);
            }
            expandButton.setVisibility(VISIBLE);
            super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        }
    }

    private void findViews() {
        textView = (TextView) findViewById(R.id.expandable_text);
        textView.setOnClickListener(this);
        expandButton = (ImageButton) findViewById(R.id.expand_collapse);
        expandButton.setOnClickListener(this);
    }

    public void setText(String text) {
        needsMeasure = true;
        if (textView == null) {
            findViews();
        }
        text = text.trim();
        textView.setText(text);
        // Trimmed empty text makes the view GONE. onMeasure skips the line count while the view is
        // gone, leaving needsMeasure set.
        setVisibility(text.length() == 0 ? GONE : VISIBLE);
    }

    public CharSequence getText() {
        return textView == null ? "" : textView.getText();
    }
}
