/*
 * Empty type for a one-key alert reply; it carries no data.
 */
package com.zenvemex.sdk.ecg.device.model;

public class OneKeyAlertResponse {
}
