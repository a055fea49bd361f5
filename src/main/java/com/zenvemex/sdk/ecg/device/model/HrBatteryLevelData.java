/*
 * Pairs a battery level with a heart rate as plain integers.
 */
package com.zenvemex.sdk.ecg.device.model;

public class HrBatteryLevelData {
    public int batteryLevel;
    public int heartRate;
}
