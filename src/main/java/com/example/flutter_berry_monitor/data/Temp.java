package com.example.flutter_berry_monitor.data;

/**
 * SKELETON
 */
public class Temp {
    public double getTemperature() {
        return 0;
    }
}
