/*
 * Boolean on/off state reported for a device switch.
 */
package com.zenvemex.sdk.ecg.device.model;

public class DeviceSwitchState {
    public boolean state;
}
