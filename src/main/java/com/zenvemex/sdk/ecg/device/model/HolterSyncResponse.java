/*
 * Holter sync reply with a mode, a time split into three fields, and a code.
 */
package com.zenvemex.sdk.ecg.device.model;

public class HolterSyncResponse {
    public int mode;

    public int hours; //小时
    public int minutes; //分
    public int sec; //秒

    public int code;
}
