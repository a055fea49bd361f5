package com.example.flutter_berry_monitor.data;

/**
 * One body temperature reading in degrees Celsius.
 */
public class Temp {
    private final double temperature;

    Temp(double temperature) {
        this.temperature = temperature;
    }

    public double getTemperature() {
        return temperature;
    }
}
