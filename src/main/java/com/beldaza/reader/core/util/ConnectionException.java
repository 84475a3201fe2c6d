package com.beldaza.reader.core.util;

/**
 * No network connectivity. It is no HttpException, so callers catch the two apart.
 */
public class ConnectionException extends AppException {

    public ConnectionException(String message) {
        super(message);
    }
}
