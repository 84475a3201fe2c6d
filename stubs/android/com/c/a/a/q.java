// Stand-in for the login event of Answers (com.crashlytics.android.answers.LoginEvent), under the name that
// com.beldaza.reader.c.Analytics imports.
package com.c.a.a;

public class q extends Event<q> {

    public q() {
        super("login");
    }

    /** putMethod(String) */
    public q a(String method) {
        attributes.put("method", method);
        return this;
    }

    /** putSuccess(boolean) */
    public q a(boolean success) {
        attributes.put("success", success);
        return this;
    }
}
