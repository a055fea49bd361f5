package com.zenvemex.sdk.ecg.device.model;

/**
 * 返回文件名响应指令
 */
public class FileNameResponse {
    /**
     * 返回文件名
     */
    public byte[] fileName = new byte[8];
}
