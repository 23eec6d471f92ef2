/*
 * Immutable pair of code and message given to listeners. The tests give INVALID_INSTALL for
 * repeated or empty install answers, INVALID_INTENT for reused or foreign links, DATA_ERROR for
 * unreadable payloads and NETWORK_NULL when no network is active.
 */
package com.fm.openinstall.model;

/**
 * 调用失败时的错误码和信息<br>
 * The tasks also pass a server's HTTP status in as the code, so these constants are negative.
 *
 */
public class Error {

    public static final int INVALID_INSTALL = -1;
    public static final int INVALID_INTENT = -2;
    public static final int DATA_ERROR = -3;
    public static final int NETWORK_NULL = -4;
    public static final int NETWORK_ERROR = -5;

    private int code;
    private String message;

    public Error(int code, String message) {
        this.code = code;
        this.message = message;
    }

    public int getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
