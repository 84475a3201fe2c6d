package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.JsonUtils;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop category: {"id", "name", "sort", "order", "books": [Book…]}; type is "genre" or
 * "special". Its books are the ones the server sent with it, or those a search filled in later.
 */
public class Category {

    protected String id;
    protected String type;
    protected String sort;
    protected String order;
    protected ArrayList<Book> books = new ArrayList<Book>();

    public Category(JSONObject json, String type) throws JSONException {
        this.type = type;
        this.id = JsonUtils.getString(json, "id");
        this.sort = JsonUtils.getString(json, "sort");
        this.order = JsonUtils.getString(json, "order");
        JSONArray list = json.optJSONArray("books");
        for (int i = 0; list != null && i < list.length(); i++) {
            books.add(new Book(list.getJSONObject(i)));
        }
    }

    public String getId() {
        return id;
    }

    public String getSort() {
        return sort;
    }

    public String getOrder() {
        return order;
    }

    public ArrayList<Book> getBooks() {
        return books;
    }

    public void setBooks(ArrayList<Book> books) {
        this.books = books;
    }
}
