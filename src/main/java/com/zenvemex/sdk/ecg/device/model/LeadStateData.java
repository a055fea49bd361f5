/*
 * Lead state carried as two raw bytes, low and high.
 */
package com.zenvemex.sdk.ecg.device.model;

public class LeadStateData {
    public byte low;
    public byte high;
}
