package com.beldaza.reader.core.util;

/**
 * Unchecked base of the app's errors: HttpException, ConnectionException and the wrapped IO, JSON
 * and crypto failures.
 */
public class AppException extends RuntimeException {

    public AppException(String message) {
        super(message);
    }

    public AppException(Throwable cause) {
        super(cause);
    }

    public AppException(String message, Throwable cause) {
        super(message, cause);
    }
}
