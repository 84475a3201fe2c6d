// Stand-in for the content view event of Answers (com.crashlytics.android.answers.ContentViewEvent), under the name
// that com.beldaza.reader.c.Analytics imports.
package com.c.a.a;

public class k extends Event<k> {

    public k() {
        super("content view");
    }

    /** putContentType(String) */
    public k a(String contentType) {
        attributes.put("type", contentType);
        return this;
    }

    /** putContentName(String) */
    public k b(String contentName) {
        attributes.put("name", contentName);
        return this;
    }
}
