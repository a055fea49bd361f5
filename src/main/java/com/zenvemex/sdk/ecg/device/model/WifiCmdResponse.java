/*
 * Wraps the raw bytes of a Wi-Fi command reply.
 */
package com.zenvemex.sdk.ecg.device.model;

public class WifiCmdResponse {
    public byte[] data;
}
