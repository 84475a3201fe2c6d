/*
 * Builds a category tree from a shop JSON object. Scalar fields come through JsonUtils,
 * subcategories are parsed recursively with the parent's type, and any books listed under the
 * category are parsed too. Equality needs both id and type, while hashCode uses id alone; this
 * stays consistent because equal categories share an id. Books are transient and so are not
 * serialized with the tree.
 */
package com.beldaza.reader.core.model;

import com.beldaza.reader.core.util.JsonUtils;

import java.io.Serializable;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * A shop category: {"id", "name", "title", "sort", "order", "subcategories": [Category…], "books": [Book…]};
 * type is "genre" or "special"; its taxonomy id is the id, which the shop's search takes as categoryId. Its
 * books are the ones the server sent with it, or those a search filled in later. Categories sort and show by name.
 */
public class Category implements Comparable<Category>, Serializable {

    protected String id;
    protected String type;
    protected String sort;
    protected String order;
    protected String name;
    protected String title;
    protected int taxonomyType;
    protected ArrayList<Category> subcategories = new ArrayList<Category>();
    protected transient ArrayList<Book> books = new ArrayList<Book>();

    public Category(JSONObject json, String type) throws JSONException {
        this.type = type;
        this.id = JsonUtils.getString(json, "id");
        this.sort = JsonUtils.getString(json, "sort");
        this.order = JsonUtils.getString(json, "order");
        this.name = JsonUtils.getString(json, "name");
        // Any title key wins over the name; without one, the title is the name.
        this.title = json.has("title") ? JsonUtils.getString(json, "title") : name;
        // optInt reads the same id key as a number: 42 or "42" gives 42, and a non-numeric id
        // gives -1.
        this.taxonomyType = json.optInt("id", -1);
        JSONArray children = json.optJSONArray("subcategories");
        // The null check in the condition means a missing subcategories key, or a non-array value,
        // gives no children.
        for (int i = 0; children != null && i < children.length(); i++) {
            subcategories.add(new Category(children.getJSONObject(i), type));
        }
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
        // A deserialized category has null books, since transient fields skip their initializer.
        // The fresh empty list returned in that case is not kept, so additions to it are lost.
        return books != null ? books : new ArrayList<Book>();
    }

    public String getName() {
        return name;
    }

    public String getTitle() {
        return title;
    }

    public String getType() {
        return type;
    }

    public String getSortField() {
        return sort;
    }

    public String getSortOrder() {
        return order;
    }

    public int getTaxonomyType() {
        return taxonomyType;
    }

    public ArrayList<Category> getSubcategories() {
        return subcategories;
    }

    @Override
    public int compareTo(Category other) {
        // String.valueOf turns a null name into "null", so nameless categories sort as that word
        // instead of throwing.
        return String.valueOf(name).compareToIgnoreCase(String.valueOf(other.name));
    }

    @Override
    public boolean equals(Object other) {
        return other instanceof Category && String.valueOf(id).equals(String.valueOf(((Category) other).id))
                && String.valueOf(type).equals(String.valueOf(((Category) other).type));
    }

    @Override
    public int hashCode() {
        return String.valueOf(id).hashCode();
    }

    @Override
    public String toString() {
        return name;
    }

    public void setBooks(ArrayList<Book> books) {
        this.books = books;
    }
}
