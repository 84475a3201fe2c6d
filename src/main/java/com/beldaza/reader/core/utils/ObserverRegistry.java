package com.beldaza.reader.core.utils;

import com.beldaza.reader.core.events.selection.TextSelectionEventObserver;

import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * The observers registered for the reader's events. They are held weakly, so a closed reader's
 * observer does not keep its activity.
 */
public class ObserverRegistry {

    private static final Set<TextSelectionEventObserver> observers =
            Collections.newSetFromMap(new WeakHashMap<TextSelectionEventObserver, Boolean>());

    public static synchronized void register(TextSelectionEventObserver observer) {
        observers.add(observer);
    }
}
