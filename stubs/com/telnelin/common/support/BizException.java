package com.telnelin.common.support;

/**
 * Stand-in for the platform library's business exception: a numeric code and a message shown to
 * the caller.
 */
public class BizException extends RuntimeException {

    private final int code;

    public BizException(int code, String message) {
        super(message);
        this.code = code;
    }

    public int getCode() { return code; }
}
