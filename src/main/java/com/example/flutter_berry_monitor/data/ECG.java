package com.example.flutter_berry_monitor.data;

/**
 * One ECG reading: heart rate in beats per minute and respiration rate in breaths per minute.
 */
public class ECG {
    private final int heartRate;
    private final int restRate;

    ECG(int heartRate, int restRate) {
        this.heartRate = heartRate;
        this.restRate = restRate;
    }

    public int getHeartRate() {
        return heartRate;
    }

    public int getRestRate() {
        return restRate;
    }
}
