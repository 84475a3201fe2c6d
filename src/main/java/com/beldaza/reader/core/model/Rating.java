/*
 * Holds a rating number with an optional comment and update time, built empty, from a number, or
 * from a JSON object whose lastUpdated string is parsed with a fixed date pattern.
 */
package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.JsonUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONException;
import org.json.JSONObject;

public class Rating {

    private int rating = 1;
    private Date lastUpdated = new Date();
    private String comment;

    public Rating() {
    }

    public Rating(int rating) {
        this();
        this.rating = rating;
    }

    public Rating(JSONObject ratingJson) {
        this();
        // A missing rating key gives -1. JSON and date parse errors are printed and swallowed, so
        // fields assigned before the failure keep their parsed values and the rest keep their
        // initializer defaults.
        try {
            this.rating = JsonUtils.getIntOrDefault(ratingJson, "rating", -1);
            this.comment = JsonUtils.getString(ratingJson, "comment");
            SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            this.lastUpdated = f.parse(JsonUtils.getString(ratingJson, "lastUpdated"));
        } catch (JSONException e) {
            e.printStackTrace();
        } catch (ParseException e) {
            e.printStackTrace();
        }
    }

    public int getRating() {
        return rating;
    }

}
