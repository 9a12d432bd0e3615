/*
 * Stand-in for the host framework's API exception: an HTTP status, an error code, and the i18n key
 * and arguments of its message. The server's DCAPIExceptionMapper turns it into the response.
 */
package com.me.dc.common.api.utils;

import javax.ws.rs.core.Response;

public class DCAPIException extends Exception {

    private final Response.Status status;
    private final Long errorCode;
    private final String errorMsgKey;
    private final String[] args;

    public DCAPIException(Response.Status status, Long errorCode, String errorMsgKey, String[] args) {
        super(errorMsgKey);
        this.status = status;
        this.errorCode = errorCode;
        this.errorMsgKey = errorMsgKey;
        this.args = args;
    }

    public Response.Status getStatus() {
        return status;
    }

    public Long getErrorCode() {
        return errorCode;
    }

    public String getErrorMsgKey() {
        return errorMsgKey;
    }

    public String[] getArgs() {
        return args;
    }
}
