package com.bbgame.sdk.api.model;

/**
 * Stand-in for the BBG vendor SDK: the result of a payment.
 */
public class ResultModel {
    private final String msg;

    public ResultModel(String msg) {
        this.msg = msg;
    }

    public String getMsg() {
        return msg;
    }
}
