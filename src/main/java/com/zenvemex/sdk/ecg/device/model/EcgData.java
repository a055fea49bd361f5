/*
 * Holds ECG sample lists keyed by integer, plus battery level and heart rate; either constructor
 * leaves the other fields at Java defaults.
 */
package com.zenvemex.sdk.ecg.device.model;

import java.util.ArrayList;
import java.util.Map;

public class EcgData {

    public int batteryLevel;
    public Map<Integer,ArrayList<Float>> maps;
    public int heartRate; //心率


    public EcgData(Map<Integer, ArrayList<Float>> maps) {
        this.maps = maps;
    }

    public EcgData() {
    }

}
