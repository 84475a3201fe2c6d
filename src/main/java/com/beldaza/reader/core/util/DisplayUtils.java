package com.beldaza.reader.core.util;

import android.content.res.Resources;

import com.beldaza.reader.core.AppResources;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;
import java.util.Set;

public class DisplayUtils {

    /**
     * The name of a language code ("es", "spa") in the language of the current configuration.
     */
    public static String getLanguageName(Resources resources, String code) {
        if ("all".equals(code)) {
            return resources.getString(AppResources.StringIds.language_all);
        }
        return new Locale(code).getDisplayLanguage(resources.getConfiguration().locale);
    }

    public static String[] getLanguageNames(Resources resources, String[] codes) {
        String[] names = new String[codes.length];
        for (int i = 0; i < codes.length; i++) {
            names[i] = getLanguageName(resources, codes[i]);
        }
        return names;
    }

    public static String[] getLanguageNames(Resources resources, List<String> codes) {
        return getLanguageNames(resources, codes.toArray(new String[codes.size()]));
    }

    /**
     * The codes ordered by their names in the default locale.
     */
    public static List<String> sortLanguages(List<String> codes) {
        List<String> sorted = new ArrayList<String>(codes);
        Collections.sort(sorted, new Comparator<String>() {
            @Override
            public int compare(String a, String b) {
                return new Locale(a).getDisplayLanguage().compareToIgnoreCase(new Locale(b).getDisplayLanguage());
            }
        });
        return sorted;
    }

    /**
     * The language codes of a search's language facet, in their names' order.
     */
    public static Collection<String> getLanguageCodes(Set<String> facetTerms) {
        return sortLanguages(new ArrayList<String>(facetTerms));
    }
}
