package com.example.flutter_berry_monitor.data;

/**
 * One blood-oxygen reading: saturation in percent and pulse rate in beats per minute. The monitor
 * sends SPO2_INVALID or PULSE_RATE_INVALID when it has no reading, for example with no finger in
 * the probe.
 */
public class SpO2 {
    public static final int SPO2_INVALID = 127;
    public static final int PULSE_RATE_INVALID = 255;

    private final int spO2;
    private final int pulseRate;

    SpO2(int spO2, int pulseRate) {
        this.spO2 = spO2;
        this.pulseRate = pulseRate;
    }

    public int getSpO2() {
        return spO2;
    }

    public int getPulseRate() {
        return pulseRate;
    }
}
