/*
 * Carries two raw integer temperature values, data and data1.
 */
package com.zenvemex.sdk.ecg.device.model;

public class TempData {
    public int data;
    public int data1;
}
