package com.example.flutter_berry_monitor.data;

/**
 * One non-invasive blood pressure reading in mmHg: systolic (high), mean and diastolic (low)
 * pressure, and the cuff pressure.
 */
public class NIBP {
    private final int highPressure;
    private final int meanPressure;
    private final int lowPressure;
    private final int cuffPressure;

    NIBP(int highPressure, int meanPressure, int lowPressure, int cuffPressure) {
        this.highPressure = highPressure;
        this.meanPressure = meanPressure;
        this.lowPressure = lowPressure;
        this.cuffPressure = cuffPressure;
    }

    public int getHighPressure() {
        return highPressure;
    }

    public int getMeanPressure() {
        return meanPressure;
    }

    public int getLowPressure() {
        return lowPressure;
    }

    public int getCuffPressure() {
        return cuffPressure;
    }
}
