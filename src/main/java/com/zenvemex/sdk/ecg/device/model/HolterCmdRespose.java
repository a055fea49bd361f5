/*
 * Carries two integer mode values from a Holter command reply.
 */
package com.zenvemex.sdk.ecg.device.model;

public class HolterCmdRespose {
    public int mode1;

    public int mode;

}
