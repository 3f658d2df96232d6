/*
 * Unchecked exception that carries a numeric code. Three factories build the app-key (401),
 * empty-body (1) and data-format (2) errors, each with a fixed message.
 */
package com.midaza.gl.exception;

/**
 * Unchecked exception of the data sources, carrying a numeric code and a message.
 */
public class DataException extends RuntimeException {

    public static final int APP_KEY_ERROR = 401;

    public static final int SERVICE_BODY_NULL = 1;

    public static final int DATA_FORMAT_ERROR = 2;

    /**
     * Final code, read through getCode so a handler can branch on it instead of on the message.
     */
    private final int code;

    public DataException(int code, String message) {
        super(message);
        this.code = code;
    }

    public static DataException appKeyError() {
        return new DataException(APP_KEY_ERROR, "AppKey error");
    }

    public static DataException serviceBodyNull() {
        return new DataException(SERVICE_BODY_NULL, "Service body is null");
    }

    public static DataException dataFormatError() {
        return new DataException(DATA_FORMAT_ERROR, "Data format error");
    }

    public int getCode() {
        return code;
    }
}
