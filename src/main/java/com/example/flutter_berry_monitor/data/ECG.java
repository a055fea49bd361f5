package com.example.flutter_berry_monitor.data;

/**
 * SKELETON
 */
public class ECG {
    public int getHeartRate() {
        return 0;
    }

    public int getRestRate() {
        return 0;
    }
}
