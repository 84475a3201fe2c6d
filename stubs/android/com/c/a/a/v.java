// Stand-in for the search event of Answers (com.crashlytics.android.answers.SearchEvent), under the name that
// com.beldaza.reader.c.Analytics imports.
package com.c.a.a;

public class v extends Event<v> {

    public v() {
        super("search");
    }

    /** putQuery(String) */
    public v a(String query) {
        attributes.put("query", query);
        return this;
    }
}
