package com.aliyun.player.bean;

/**
 * Stand-in for the AliPlayer SDK's error report: a code and a message.
 */
public class ErrorInfo {
    private final int code;
    private final String msg;

    public ErrorInfo(int code, String msg) {
        this.code = code;
        this.msg = msg;
    }

    public int getCode() {
        return code;
    }

    public String getMsg() {
        return msg;
    }
}
