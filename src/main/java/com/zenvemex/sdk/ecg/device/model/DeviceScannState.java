/*
 * Scan status for a device address; scannState starts at 1.
 */
package com.zenvemex.sdk.ecg.device.model;

public class DeviceScannState {
    public int scannState = 1;
    public String mac;
}
