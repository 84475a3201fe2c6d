/*
 * Pairs a store search query with a suggestion type. The type is resolved to a localized label
 * through a static map of string resource ids that is filled once when the class loads.
 */
package com.beldaza.reader.core.model;

import android.content.Context;
import android.content.res.Resources;

import com.beldaza.reader.core.AppResources;

import java.util.HashMap;
import java.util.Map;

public class ShopSuggestion {

    private static final Map<String, Integer> SUGGESTION_LABEL_IDS = new HashMap<String, Integer>();

    static {
        SUGGESTION_LABEL_IDS.put("unknown", AppResources.StringIds.shop_suggestion_unknown);
        SUGGESTION_LABEL_IDS.put("title", AppResources.StringIds.shop_suggestion_title);
        SUGGESTION_LABEL_IDS.put("author", AppResources.StringIds.shop_suggestion_author);
    }

    private String type;
    private String query;

    public ShopSuggestion(String type, String query) {
        this.type = type;
        this.query = query;
    }

    public String getType() {
        return type;
    }

    /**
     * Types without a map entry, including null, fall back to the "unknown" label; for example,
     * type "publisher" yields the same text as "unknown".
     */
    public String getLocalizedLabel(Context context) {
        Resources resources = context.getResources();
        return SUGGESTION_LABEL_IDS.containsKey(getType()) ?
                resources.getString(SUGGESTION_LABEL_IDS.get(getType())) :
                resources.getString(SUGGESTION_LABEL_IDS.get("unknown"));
    }

    public String getQuery() {
        return query;
    }
}
