package com.torrolor.flutter_heart_listener.bluetoothssp;

/**
 * SKELETON: the connection service that BluetoothSPP holds.
 */
public class BluetoothService {

    public void clearBuffer() {
    }

    public void readByEnter() {
    }

    public void readBySize(int size) {
    }

    public void setCustomSplit(String marker) {
    }
}
