// Stand-in for the custom event of Answers (com.crashlytics.android.answers.CustomEvent), under the name that
// com.beldaza.reader.c.Analytics imports.
package com.c.a.a;

public class l extends Event<l> {

    public l(String eventName) {
        super(eventName);
    }
}
