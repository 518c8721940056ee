/*
 * Holds an immutable result code and message that every listener event carries; the two factories
 * are shorthand for the constructor with a fixed code.
 */
package com.welvolor.android.bean;

/**
 * 事件结果状态
 */
public class BRSdkState {
    /**
     * 结果码
     */
    public enum Code {
        success, failure
    }

    /**
     * Both fields are final and set only in the constructor, so a state never changes after it is
     * made.
     */
    private final Code code;
    private final String message;

    public BRSdkState(Code code, String message) {
        this.code = code;
        this.message = message;
    }

    public static BRSdkState success(String message) {
        return new BRSdkState(Code.success, message);
    }

    public static BRSdkState failure(String message) {
        return new BRSdkState(Code.failure, message);
    }

    public Code getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }
}
