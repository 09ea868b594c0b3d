package com.telnelin.common.dto;

/**
 * Stand-in for the platform library's response envelope: code 0 with data on success, the
 * business code and message on failure.
 */
public class Result<T> {

    private final int code;
    private final String message;
    private final T data;

    public Result(int code, String message, T data) {
        this.code = code;
        this.message = message;
        this.data = data;
    }

    public static <T> Result<T> ok(T data) {
        return new Result<>(0, "ok", data);
    }

    public static <T> Result<T> fail(int code, String message) {
        return new Result<>(code, message, null);
    }

    public int getCode() { return code; }

    public String getMessage() { return message; }

    public T getData() { return data; }
}
