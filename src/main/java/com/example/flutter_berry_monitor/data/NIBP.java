package com.example.flutter_berry_monitor.data;

/**
 * SKELETON
 */
public class NIBP {
    public int getHighPressure() {
        return 0;
    }

    public int getMeanPressure() {
        return 0;
    }

    public int getLowPressure() {
        return 0;
    }

    public int getCuffPressure() {
        return 0;
    }
}
