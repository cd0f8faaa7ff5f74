package com.zalrazo.battery.model;

/**
 * An HTTP answer: the status code and the raw body bytes.
 */
public class Result {
    private int code;
    private byte[] result;

    public Result(int code, byte[] data) {
        this.code = code;
        this.result = data;
    }

    public int getCode() {
        return code;
    }

    public byte[] getResult() {
        return result;
    }

    @Override
    public String toString() {
        return "Result{code=" + code + ", bytes=" + (result == null ? 0 : result.length) + '}';
    }
}
