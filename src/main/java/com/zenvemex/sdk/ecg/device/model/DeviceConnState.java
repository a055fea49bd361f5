/*
 * Connection status for one device: state code, device type and MAC, both codes defaulting to 0.
 */
package com.zenvemex.sdk.ecg.device.model;

public class DeviceConnState {
    public int connState = 0;
    public int deviceType = 0;
    public String mac;
}
