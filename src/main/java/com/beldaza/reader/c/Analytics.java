/*
 * Static facade that sends login, access, file, search, exception and text events to the com.c.a
 * reporting classes, and writes the same text to logcat when debug is on. Both flags come from the
 * single init argument: debug true logs to logcat only and sends nothing, while debug false sends
 * without logcat. Until init runs both flags are false, so calls already send. Event names and
 * attribute keys come from AnalyticsKeys.
 */
package com.beldaza.reader.c;

import a.a.a.a.c;

import android.content.Context;
import android.util.Log;

import com.c.a.a.k;
import com.c.a.a.l;
import com.c.a.a.q;
import com.c.a.a.v;

public class Analytics {
    private static String logTag = new AnalyticsKeys().tag;
    private static boolean disabled = false;
    private static boolean debugEnabled = false;

    public static void init(Context context, boolean debug) {
        // Disabling follows the debug flag, so in debug mode nothing goes through the library.
        disabled = debug;
        debugEnabled = debug;

        if (debugEnabled) {logDebug(logTag, "Fabric init");}

        if (!disabled) {
            c.a(context, new com.c.a.a_2());
        }
    }

    public static void logLogin(String user, boolean success) {
        if (debugEnabled) {logDebug(logTag, "Make login with " + user);}

        if (!disabled) {
            // trackLogin runs before the login event: it adds a text entry and passes the user
            // name to two a_2 calls.
            trackLogin(user);
            // The event carries the login event name, the success flag and the user name under the
            // User key.
            com.c.a.a.a_2
                    .c()
                    .a(new q()
                            .a(new AnalyticsKeys().loginEvent)
                            .a(success)
                            .a(new AnalyticsKeys().userKey, user));
        }
    }

    private static void trackLogin(String user) {
        logMessage(logTag + " - Make login with " + user);
        com.c.a.a_2.b(user);
        com.c.a.a_2.c(user);
    }

    public static void logAccess(String content) {
        if (debugEnabled) {logDebug(logTag, "Access to " + content);}

        if (!disabled) {
            logMessage(logTag + " - Access to " + content);
            com.c.a.a.a_2.c().a(new l(content)
                    .a(new AnalyticsKeys().actionKey, new AnalyticsKeys().accessValue));
        }
    }

    public static void logAccessInSection(String content, String section) {
        if (debugEnabled) {logDebug(logTag, "Access to " + content + " in section " + section);}

        if (!disabled) {
            logMessage(logTag + " - Access to " + content + " in section " + section);
            com.c.a.a.a_2.c().a(new l(content)
                .a(new AnalyticsKeys().actionKey, new AnalyticsKeys().accessValue)
                .a(new AnalyticsKeys().sectionKey, section));
        }
    }

    public static void logOpenFile(String type, String fileFormat) {
        // Only the format appears in the debug text; the type goes into the event alone.
        if (debugEnabled) {logDebug(logTag, "Access to open file : " + fileFormat);}

        if (!disabled) {
            logMessage(logTag + " - Access to open file : " + fileFormat);
            com.c.a.a.a_2.c()
                    .a(new k()
                    .a(type).b(fileFormat));
        }
    }

    public static void logSearch(String section, String queryText) {
        if (debugEnabled) {logDebug(logTag, "Search query : " + queryText + " - section: " + section);}

        if (!disabled) {
            logMessage(logTag + " - Search query : " + queryText + " - section: " + section);
            com.c.a.a.a_2.c().a(new v().a(queryText).a(new AnalyticsKeys().sectionKey, section));
        }
    }

    public static void logException(Exception ex) {
        if (debugEnabled) {logDebug(logTag, "Exception : " + ex);}

        if (!disabled) {
            logMessage(logTag + " - Exception : " + ex);
            // The text form of the exception is sent first, then the exception object itself is
            // passed on.
            com.c.a.a_2.a(ex);
        }
    }

    private static void logDebug(String logTag, String message) {
        Log.d(logTag, message);
    }

    /**
     * The event methods call this only in non-debug mode, so their text is sent once, through
     * here, and never reaches logcat.
     */
    public static void logMessage(String message) {
        if (debugEnabled) {logDebug(logTag, message);}

        if (!disabled) {
            com.c.a.a_2.a(message);
        }
    }

    public static void logCall(String classParent, String methodName, String path) {
        if (debugEnabled) {
            logDebug(logTag, "Class: " + classParent + " - Function: " + methodName + " - " + path);
        }

        if (!disabled) {
            // Unlike the other events, this bypasses logMessage and sends the prefixed text
            // directly.
            com.c.a.a_2.a(logTag + " - Class: " + classParent + " - Function: " + methodName + " - " + path);
        }
    }
}
