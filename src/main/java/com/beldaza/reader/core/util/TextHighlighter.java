package com.beldaza.reader.core.util;

import android.content.Context;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.widget.TextView;

import com.beldaza.reader.core.R;

import java.text.Normalizer;
import java.util.Locale;

public class TextHighlighter {

    /**
     * Lower case without accents, so "Canción" and "cancion" compare equal. A precomposed accented
     * letter stays one character, so indexes into the result match the original text.
     */
    public static String normalize(String text) {
        String decomposed = Normalizer.normalize(text, Normalizer.Form.NFD);
        return decomposed.replaceAll("\\p{M}", "").toLowerCase(Locale.ROOT);
    }

    /**
     * A query as the search compares it: normalized, with its surrounding spaces removed.
     */
    public static String strip(String query) {
        return normalize(query).trim();
    }

    /**
     * Shows the text with the part from start to end (exclusive) on the app's main colour.
     */
    public static void highlight(int start, int end, String text, TextView view, Context context) {
        SpannableString spannable = new SpannableString(text);
        int color = context.getResources().getColor(R.color.main_color_opacity_35);
        spannable.setSpan(new BackgroundColorSpan(color), Math.max(0, start), Math.min(end, text.length()), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        view.setText(spannable);
    }
}
