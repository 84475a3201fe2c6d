package com.beldaza.reader.core.util;

import com.beldaza.reader.c.Analytics;
import com.beldaza.reader.core.model.Book;

import java.util.HashMap;

/**
 * Sends an error with what is known about it to the crash log (c.Analytics).
 */
public class ErrorReporter {

    public static void report(HashMap<String, Object> attributes, Exception e) {
        Analytics.logMessage(attributes.toString());
        Analytics.logException(e);
    }

    public static void report(Book book, Exception e, boolean fatal, boolean userVisible) {
        Analytics.logMessage("book " + book.getIsbn() + " (" + book.getFormat() + ")"
                + (fatal ? ", fatal" : "") + (userVisible ? ", shown to the user" : ""));
        Analytics.logException(e);
    }
}
