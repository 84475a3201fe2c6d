/*
 * Carries an HTTP status code with the message, read back by describeError through getStatusCode.
 */
package com.beldaza.reader.core.util;

public class HttpException extends AppException {

    protected int statusCode;

    public HttpException(int statusCode, String message) {
        super(message);
        this.statusCode = statusCode;
    }

    public int getStatusCode() {
        return statusCode;
    }

}
