package com.beldaza.reader.core.view.epubr;

import android.content.res.Resources;

import com.beldaza.reader.core.model.FontFamily;
import com.beldaza.reader.core.model.ReadingMode;
import com.beldaza.reader.core.model.ReadingSettings;
import com.beldaza.reader.core.model.User;

import org.json.JSONObject;

/**
 * The reading settings as the chapter page's script takes them: JavaScript literals and CSS.
 */
public class ReaderStyles {

    /**
     * The reading mode's background colour as a JavaScript literal: a string, or null for the
     * book's own colours.
     */
    public static String getBackgroundColor(ReadingMode mode) {
        return mode.getColor() == null ? "null" : JSONObject.quote(mode.getColor());
    }

    /**
     * Left, top and right padding of the text in pixels, the reader's margins scaled by the margin
     * setting.
     */
    public static int[] getPadding(ChapterRenderer renderer) {
        EpubReaderView readerView = renderer.getActivity().getReaderView();
        int horizontal = (int) readerView.getReadAreaPaddingHoriz();
        return new int[] { horizontal, (int) readerView.getReadAreaPaddingTop(), horizontal };
    }

    /**
     * CSS for the chapter's text from the reading settings: font, size, line spacing, alignment
     * and, in night mode, light text. It has no double quotes, since it goes inside a JavaScript
     * string.
     */
    public static String getOrientationCss(ChapterRenderer renderer) {
        ReadingSettings settings = User.getInstance().getSettings();
        Resources resources = renderer.getActivity().getResources();
        float fontSize = settings.getFontSizePx(resources) / resources.getDisplayMetrics().density;
        StringBuilder css = new StringBuilder("body{font-size:" + fontSize + "px;line-height:"
                + ReadingSettings.lineSpacingPx(settings.getLineSpacingIndex()) + "%;");
        if (settings.getFontFamily() != FontFamily.ORIGINAL) {
            css.append("font-family:").append(settings.getFontFamily().getCssFamily()).append(";");
        }
        if (settings.getAlignment() == 1) {
            css.append("text-align:justify;");
        }
        if (settings.getReadingMode() == ReadingMode.NIGHT) {
            css.append("color:#e0e0e0;");
        }
        return css.append("}").toString();
    }
}
