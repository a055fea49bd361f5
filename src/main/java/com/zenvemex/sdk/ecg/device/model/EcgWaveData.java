package com.zenvemex.sdk.ecg.device.model;

/**
 * One ECG sample: the channel it belongs to and its value.
 */
public class EcgWaveData {
    public int channel;
    public float value;

    public EcgWaveData(int channel, float value) {
        this.channel = channel;
        this.value = value;
    }
}
