package com.melvarel.sdk;

/**
 * Outcome of one HTTP call: the body read, the exception raised, the caller's name for the logs and
 * the HTTP status. The status stays -1 when no connection answered, so it never reads as 200.
 */
class CallReturn {
    String message;
    Exception exception;
    String origin;
    int responseCode = -1;
}
