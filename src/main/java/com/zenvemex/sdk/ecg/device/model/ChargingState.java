/*
 * Holds a device's charging state as one integer code.
 */
package com.zenvemex.sdk.ecg.device.model;

public class ChargingState {
    public int state;
}
