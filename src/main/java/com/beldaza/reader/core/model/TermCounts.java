/*
 * Holds a named set of term counts in insertion order and returns ordered or filtered maps for
 * display. The JSON constructor fills the map, and getSortedTerms orders it by one of four
 * keywords. getNonZeroTerms builds on that ordering to drop empty terms.
 */
package com.beldaza.reader.core.model;

import java.io.Serializable;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class TermCounts implements Serializable {

    private String name = "";
    private int totalCount = 0;
    private LinkedHashMap<String, Integer> terms = new LinkedHashMap<String, Integer>();

    public TermCounts() {
    }

    /**
     * Reads "totalCount" and then each key of the "terms" object. A JSONException is printed and
     * swallowed, so values read before the failure stay and the rest keep their defaults.
     */
    public TermCounts(String term, JSONObject json) {
        this();
        name = term;

        try {

            totalCount = json.getInt("totalCount");
            JSONObject jsonTerms = json.getJSONObject("terms");

            Iterator<?> keys = jsonTerms.keys();
            while(keys.hasNext()) {
                String key = (String) keys.next();
                terms.put(key, jsonTerms.getInt(key));
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * With a null order, the internal map itself is returned, not a copy. Otherwise the entries
     * are copied into a list, sorted, and reinserted into a new LinkedHashMap so that iteration
     * follows the sorted order.
     */
    public LinkedHashMap<String, Integer> getSortedTerms(String order) {
        List<Map.Entry<String,Integer>> list = new LinkedList<Map.Entry<String,Integer>>(terms.entrySet());
        LinkedHashMap<String, Integer> sortedTerms = new LinkedHashMap<String, Integer>();

        if (order != null) {
            Collections.sort(list, createComparator(order));
            for (Map.Entry<String, Integer> entry : list) {
                sortedTerms.put(entry.getKey(), entry.getValue());
            }
        } else {
            sortedTerms = terms;
        }

        return sortedTerms;
    }

    public LinkedHashMap<String, Integer> getTerms() {
        return getSortedTerms(null);
    }

    /**
     * Keeps the sorted order and drops counts of zero or below; {a=0, b=3, c=1} with
     * "term_key_desc" gives {c=1, b=3}.
     */
    public LinkedHashMap<String, Integer> getNonZeroTerms(String termSortOrder) {
        LinkedHashMap<String, Integer> allTerms = getSortedTerms(termSortOrder);
        LinkedHashMap<String, Integer> nonZeroTerms = new LinkedHashMap<String, Integer>();

        for (String key : allTerms.keySet()) {
            int count = allTerms.get(key);
            if (count > 0) {
                nonZeroTerms.put(key, count);
            }
        }

        return nonZeroTerms;
    }

    /**
     * Recognizes "term_value_asc", "term_value_desc", "term_key_asc" and "term_key_desc"; for
     * example, {b=2, a=5} sorted by "term_value_desc" becomes {a=5, b=2}.
     */
    private Comparator<Map.Entry<String, Integer>> createComparator(final String sortOrder) {
        return new Comparator<Map.Entry<String, Integer>>() {
            @Override
            public int compare(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                return compareEntries(o1, o2);
            }

            public int compareEntries(Map.Entry<String, Integer> o1, Map.Entry<String, Integer> o2) {
                if (sortOrder.equals("term_value_asc")) {
                    return o1.getValue().compareTo(o2.getValue());
                } else if (sortOrder.equals("term_value_desc")) {
                    return o2.getValue().compareTo(o1.getValue());
                } else if (sortOrder.equals("term_key_asc")) {
                    return o1.getKey().compareTo(o2.getKey());
                } else if (sortOrder.equals("term_key_desc")) {
                    return o2.getKey().compareTo(o1.getKey());
                }

                return -1;
            }
        };
    }

}
