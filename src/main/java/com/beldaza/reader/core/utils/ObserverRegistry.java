package com.beldaza.reader.core.utils;

import com.beldaza.reader.core.events.selection.TextSelectionEventObserver;

import java.util.LinkedList;

/**
 * The observers registered for the reader's events.
 */
public class ObserverRegistry {

    private static final LinkedList<TextSelectionEventObserver> observers = new LinkedList<TextSelectionEventObserver>();

    public static synchronized void register(TextSelectionEventObserver observer) {
        observers.add(observer);
    }
}
