package com.beldaza.reader.fragments;

/**
 * A component that wants to handle back press events.
 */
public interface BackPressHandler {

    /**
     * Implementer will respond to a back press event.
     * @return true if the event has been handled, false otherwise.
     */
    boolean onBackPressed();
}
