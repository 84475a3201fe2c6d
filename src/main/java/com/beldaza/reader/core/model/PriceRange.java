/*
 * Parses a price filter key into a minimum and maximum price, where -1 means no bound. It then
 * builds a localized label and orders ranges by those bounds. Comparator and Comparable both use
 * the same ordering, so ranges sort the same way with or without a separate comparator.
 */
package com.beldaza.reader.core.model;

import android.content.res.Resources;

import com.beldaza.reader.core.AppResources;

import java.util.Comparator;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class PriceRange implements  Comparator, Comparable {

    private int minPrice = -1;
    private int maxPrice = -1;
    private String key;

    public int compare(Object first, Object second) {
        return compareRanges((PriceRange) first, (PriceRange) second);
    }

    @Override
    public int compareTo(Object another) {
        return compareWith((PriceRange) another);
    }

    /**
     * Keys must match a whole pattern: "10to20" gives 10 and 20, "from50" gives 50 and -1, "all"
     * gives -1 and -1, and "0price" gives 0 and -1. Any other key leaves both at -1.
     */
    public PriceRange(String key) {
        this.key = key;
        if (key.equals("all")) {
            minPrice = -1;
            maxPrice = -1;
        } else if (key.equals("0price")) {
            minPrice = 0;
            maxPrice = -1;
        } else {
            Pattern pattern1 = Pattern.compile("(\\d+)to(\\d+)");
            Pattern pattern2 = Pattern.compile("from(\\d+)");
            Matcher match1 = pattern1.matcher(key);
            Matcher match2 = pattern2.matcher(key);
            if (match1.matches()) {
                minPrice = Integer.parseInt(match1.group(1));
                maxPrice = Integer.parseInt(match1.group(2));
            } else if (match2.matches()) {
                minPrice = Integer.parseInt(match2.group(1));
                maxPrice = -1;
            }
        }
    }

    public int getMinPrice() {
        return minPrice;
    }

    public int getMaxPrice() {
        return maxPrice;
    }

    public String getKey() {
        return key;
    }

    /**
     * A range with an upper bound is labelled by its maximum alone, so "10to20" formats 20 with
     * the currency. Open ranges use the "from" string with the minimum.
     */
    public String getLabel(Resources resources, String currency) {
        if (key.equals("all")) {
            return resources.getString(AppResources.StringIds.fragment_store_search_results_filter_price_range_all);
        } else if (key.equals("0price")) {
            return resources.getString(AppResources.StringIds.fragment_store_search_results_filter_price_range_zero);
        } else {
            if (maxPrice != -1) {
                return String.format(resources.getString(AppResources.StringIds.fragment_store_search_results_filter_price_range_less_than), maxPrice, currency);
            } else {
                return String.format(resources.getString(AppResources.StringIds.fragment_store_search_results_filter_price_range_from), minPrice, currency);
            }
        }
    }

    /**
     * Orders by minimum, then by maximum, and -1 sorts lowest. So "all" comes before "0price", and
     * "from10" (10, -1) comes before "10to20" (10, 20). Ranges with equal bounds compare as 0 even
     * when their keys differ.
     */
    public int compareRanges(PriceRange first, PriceRange second) {
        int result = 0;
        if ((first.getMinPrice() != second.getMinPrice()) ||
                (first.getMaxPrice() != second.getMaxPrice()) ||
                (!first.getKey().equals(second.getKey())))  {
            if (first.getMinPrice() > second.getMinPrice()) {
                result = 1;
            } else if (first.getMinPrice() < second.getMinPrice()) {
                result = -1;
            } else if (first.getMaxPrice() > second.getMaxPrice()) {
                result = 1;
            } else if (first.getMaxPrice() < second.getMaxPrice()) {
                result = -1;
            }
        }

        return result;
    }

    public int compareWith(PriceRange other) {
        return compareRanges(this, other);
    }
}
