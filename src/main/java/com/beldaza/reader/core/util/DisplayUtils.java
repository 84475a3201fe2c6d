package com.beldaza.reader.core.util;

import android.content.res.Resources;

import java.util.Locale;

public class DisplayUtils {

    /**
     * The name of a language code ("es", "spa") in the language of the current configuration.
     */
    public static String getLanguageName(Resources resources, String code) {
        return new Locale(code).getDisplayLanguage(resources.getConfiguration().locale);
    }
}
