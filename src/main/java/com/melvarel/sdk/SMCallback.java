package com.melvarel.sdk;

/**
 * Result of a call to the platform: onSuccess with the response body, or onError with the HTTP
 * status (or -1 when no answer came) and the exception.
 */
public interface SMCallback {
    void onSuccess(String result);

    void onError(int code, Exception exception);
}
