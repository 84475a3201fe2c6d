package com.beldaza.reader.core.util;

/**
 * A local item paired with the incoming copy it is to be synced with.
 */
public class BookEntry<T> {

    private final T book;
    private final T source;

    public BookEntry(T book, T source) {
        this.book = book;
        this.source = source;
    }

    public T getBook() {
        return book;
    }

    public T getSource() {
        return source;
    }
}
