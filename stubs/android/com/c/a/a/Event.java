// Stand-in for the base event of Answers (com.crashlytics.android.answers.AnswersEvent): an event name and its
// attributes, written to the log by a_2.
package com.c.a.a;

import java.util.LinkedHashMap;
import java.util.Map;

public abstract class Event<T extends Event<T>> {

    private final String name;
    final Map<String, Object> attributes = new LinkedHashMap<>();

    Event(String name) {
        this.name = name;
    }

    /** putCustomAttribute(String, String) */
    @SuppressWarnings("unchecked")
    public T a(String key, String value) {
        attributes.put(key, value);
        return (T) this;
    }

    @Override
    public String toString() {
        return name + " " + attributes;
    }
}
