package com.example.flutter_berry_monitor.data;

/**
 * SKELETON
 */
public class SpO2 {
    public static final int SPO2_INVALID = 127;
    public static final int PULSE_RATE_INVALID = 255;

    public int getSpO2() {
        return 0;
    }

    public int getPulseRate() {
        return 0;
    }
}
