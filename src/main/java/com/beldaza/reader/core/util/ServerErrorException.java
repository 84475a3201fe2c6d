package com.beldaza.reader.core.util;

import java.net.HttpURLConnection;

/**
 *  An HTTP 500 error that carries an additional detail text.
 */
public class ServerErrorException extends HttpException {

    protected String detail;

    public ServerErrorException(String detail, String message) {
        super(HttpURLConnection.HTTP_INTERNAL_ERROR, message);
        this.detail = detail;
    }

    public String getDetail() {
        return detail;
    }
}
