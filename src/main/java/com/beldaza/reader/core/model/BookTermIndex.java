/*
 * Pairs a list of books with a string-keyed map of TermCounts. The getters return the stored
 * collections themselves, so callers that modify them modify this index.
 */
package com.beldaza.reader.core.model;

import java.util.HashMap;
import java.util.LinkedList;

public class BookTermIndex {

    private LinkedList<Book> books;
    private HashMap<String, TermCounts> termCounts;

    public BookTermIndex(LinkedList<Book> books, HashMap<String, TermCounts> termCounts) {
        this.books = books;
        this.termCounts = termCounts;
    }

    public LinkedList<Book> getBooks() {
        return books;
    }

    public HashMap<String, TermCounts> getTermCounts() {
        return termCounts;
    }
}
