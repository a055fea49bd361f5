package com.torrolor.flutter_heart_listener.bluetoothssp;

import android.content.Context;

/**
 * SKELETON: the serial-port (RFCOMM) link of the stethoscope helpers.
 */
public class BluetoothSPP {

    protected BluetoothService mChatService;

    public BluetoothSPP(Context context) {
    }

    public void setupService() {
    }

    public void startService(boolean isAndroid) {
    }

    public void connect(String address) {
    }

    public boolean isBluetoothEnabled() {
        return false;
    }

    public boolean enable() {
        return false;
    }

    public int getServiceState() {
        return 0;
    }

    public void send(String text, boolean crlf) {
    }

    public void autoConnect(String name) {
    }

    public void setBluetoothConnectionListener(BluetoothConnectionListener listener) {
    }

    public void setBluetoothStateListener(BluetoothStateListener listener) {
    }

    public void setOnDataReceivedListener(OnDataReceivedListener listener) {
    }

    public interface BluetoothConnectionListener {
        void onDeviceConnected(String name, String address);

        void onDeviceDisconnected();

        void onDeviceConnectionFailed();
    }

    public interface BluetoothStateListener {
        void onServiceStateChanged(int state);
    }

    public interface OnDataReceivedListener {
        void onDataReceived(byte[] data, String message);
    }
}
