/*
 * Unchecked exception carrying a numeric navigation error code and a message looked up from that
 * code. The codes are public int constants; a static SparseArray, filled once when the class
 * loads, maps codes to English messages. The constructor resolves the message immediately, so
 * getMsg and toString report what the table held for that code at construction.
 */
package com.midaza.gl.navigation.exception;

import android.util.SparseArray;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class NavigateException extends RuntimeException {

    public static final int UNKNOWN_ERROR = 0;

    public static final int FROM_FLOOR_ERROR = 1;

    public static final int TO_FLOOR_ERROR = 2;

    public static final int INTERNET_ERROR = 3;

    public static final int SERVER_ERROR = 4;

    public static final int NO_ROUTE_ERROR = 5;

    public static final int ANALYTIC_ROUTE_ERROR = 6;

    public static final int ROUTE_ERROR = 7;
    
    public static final int LOCAL_ROUTE_NOT_READY = 8;
    
    public static final int LOCAL_ROUTE_INIT_ERROR = 9;
    
    public static final int FROM_COORDINATE_ERROR = 16;
    
    public static final int TO_COORDINATE_ERROR = 17;



    /**
     * Marker for the constructor's code parameter, kept only in source and dropped from the
     * compiled class.
     */
    @Retention(RetentionPolicy.SOURCE)
    private @interface Code {}

    /**
     * SparseArray keys the int codes directly without boxing them into Integer objects.
     */
    private static final SparseArray<String> errorMessages = new SparseArray<>();

    static {
        errorMessages.put(UNKNOWN_ERROR, "unknown error");
        errorMessages.put(FROM_FLOOR_ERROR, "from floor id is invalid");
        errorMessages.put(TO_FLOOR_ERROR, "to floor id is invalid");
        errorMessages.put(INTERNET_ERROR, "internet error");
        errorMessages.put(SERVER_ERROR, "server error");
        errorMessages.put(NO_ROUTE_ERROR, "not found target route");
        errorMessages.put(ANALYTIC_ROUTE_ERROR, "analytic route data failed");
        errorMessages.put(ROUTE_ERROR, "route error");
    }

    private final int code;

    private final String msg;

    /**
     * The text is kept in msg and is not passed to RuntimeException, so getMessage() returns null
     * while getMsg() holds the text.
     */
    public NavigateException(@Code int code) {
        this.code = code;
        this.msg = errorMessages.get(this.code);
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }

    @Override
    public String toString() {
        return "NavigateException{" +
                "Code=" + code +
                ", Msg=" + msg +
                '}';
    }
}
