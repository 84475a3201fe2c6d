// Stand-in for Answers (com.crashlytics.android.answers.Answers), under the name that com.beldaza.reader.c.Analytics
// imports: the events service cannot be had here, so each event is written to the log.
package com.c.a.a;

import android.util.Log;

public class a_2 {

    private static final a_2 instance = new a_2();

    /** getInstance() */
    public static a_2 c() {
        return instance;
    }

    /** logLogin / logCustom / logContentView / logSearch */
    public void a(Event<?> event) {
        Log.i("Answers", event.toString());
    }
}
